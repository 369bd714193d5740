/*
 * Stand-in for the welcome-screen library, which is not served: an inflated layout whose children
 * move at speeds from 1 to the last parallax factor as the page scrolls, a title and a description.
 */
package com.stephentuso.welcome;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ParallaxPage extends WelcomePage<ParallaxPage> {
    private final int layoutResId;
    private final String title;
    private final String description;
    private float lastParallaxFactor = 1f;

    public ParallaxPage(int layoutResId, String title, String description) {
        this.layoutResId = layoutResId;
        this.title = title;
        this.description = description;
    }

    public ParallaxPage lastParallaxFactor(float factor) {
        this.lastParallaxFactor = factor;
        return this;
    }

    @Override
    void addContent(LinearLayout page) {
        page.addView(LayoutInflater.from(page.getContext()).inflate(layoutResId, page, false));
        addText(page, title, 28);
        addText(page, description, 16);
    }

    @Override
    void onScroll(View view, float position) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) view).getChildAt(0);
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            float factor = count == 1 ? lastParallaxFactor : 1 + (lastParallaxFactor - 1) * i / (count - 1);
            layout.getChildAt(i).setTranslationX(position * view.getWidth() * (factor - 1));
        }
    }
}
