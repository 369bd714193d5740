/*
 * Stand-in for the welcome-screen library, which is not served: shows the configured pages in a
 * ViewPager. With swipeToDismiss, swiping past the last page closes it with the exit animation and
 * marks the intro seen, so WelcomeHelper does not show it again.
 */
package com.stephentuso.welcome;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

public abstract class WelcomeActivity extends AppCompatActivity {
    private WelcomeConfiguration configuration;

    protected abstract WelcomeConfiguration configuration();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configuration = configuration();
        final int pageCount = configuration.pages.size();
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // With swipeToDismiss an empty page follows the last one; reaching it dismisses.
                return configuration.swipeToDismiss ? pageCount + 1 : pageCount;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = position < pageCount
                        ? configuration.pages.get(position).createView(WelcomeActivity.this)
                        : new View(WelcomeActivity.this);
                view.setTag(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == pageCount) {
                    dismiss();
                }
            }
        });
        pager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                int index = (Integer) page.getTag();
                if (index < pageCount) {
                    configuration.pages.get(index).onScroll(page, position);
                }
            }
        });
        setContentView(pager);
    }

    private void dismiss() {
        WelcomeHelper.preferences(this).edit().putBoolean(getClass().getName(), true).apply();
        finish();
        overridePendingTransition(0, configuration.exitAnimation);
    }
}
