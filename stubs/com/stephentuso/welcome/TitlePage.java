/*
 * Stand-in for the welcome-screen library, which is not served: an image and a title.
 */
package com.stephentuso.welcome;

import android.widget.LinearLayout;

public class TitlePage extends WelcomePage<TitlePage> {
    private final int drawableResId;
    private final String title;

    public TitlePage(int drawableResId, String title) {
        this.drawableResId = drawableResId;
        this.title = title;
    }

    @Override
    void addContent(LinearLayout page) {
        addImage(page, drawableResId);
        addText(page, title, 24);
    }
}
