/*
 * Stand-in for the welcome-screen library, which is not served: one page of the intro, a column
 * on its background colour.
 */
package com.stephentuso.welcome;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class WelcomePage<T extends WelcomePage<T>> {
    private int backgroundColor;

    @SuppressWarnings("unchecked")
    public T background(int colorResId) {
        this.backgroundColor = colorResId;
        return (T) this;
    }

    View createView(Context context) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        if (backgroundColor != 0) {
            page.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
        }
        addContent(page);
        return page;
    }

    abstract void addContent(LinearLayout page);

    /**
     * Called as the page scrolls, position going from 0 (shown) to -1 or 1 (gone to either side).
     */
    void onScroll(View view, float position) {
    }

    static ImageView addImage(LinearLayout page, int drawableResId) {
        ImageView image = new ImageView(page.getContext());
        image.setImageResource(drawableResId);
        page.addView(image);
        return image;
    }

    static TextView addText(LinearLayout page, String text, float size) {
        TextView view = new TextView(page.getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(32, 16, 32, 0);
        page.addView(view);
        return view;
    }
}
