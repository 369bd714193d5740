/*
 * Stand-in for the welcome-screen library, which is not served: an image, a title and a
 * description.
 */
package com.stephentuso.welcome;

import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BasicPage extends WelcomePage<BasicPage> {
    private final int drawableResId;
    private final String title;
    private final String description;
    private String headerTypeface;

    public BasicPage(int drawableResId, String title, String description) {
        this.drawableResId = drawableResId;
        this.title = title;
        this.description = description;
    }

    /**
     * The title's font, a path in the assets.
     */
    public BasicPage headerTypeface(String typefacePath) {
        this.headerTypeface = typefacePath;
        return this;
    }

    @Override
    void addContent(LinearLayout page) {
        addImage(page, drawableResId);
        TextView header = addText(page, title, 28);
        if (headerTypeface != null) {
            header.setTypeface(Typeface.createFromAsset(page.getContext().getAssets(), headerTypeface));
        }
        addText(page, description, 16);
    }
}
