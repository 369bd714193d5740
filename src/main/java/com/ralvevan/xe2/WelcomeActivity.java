/*
 * Configures the four-page introduction shown through the WelcomeHelper in MainActivity: a titled
 * page using the app's xe2.ttf header font, two further text pages, one with a parallax layout,
 * and a closing title page.
 */
package com.ralvevan.xe2;

import com.stephentuso.welcome.BasicPage;
import com.stephentuso.welcome.ParallaxPage;
import com.stephentuso.welcome.TitlePage;
import com.stephentuso.welcome.WelcomeConfiguration;

public class WelcomeActivity extends com.stephentuso.welcome.WelcomeActivity {

    @Override
    protected WelcomeConfiguration configuration() {
        // The user can only leave by swiping past the pages, since skipping is off. The screen
        // fades out on exit, and the parallax layers of the third page move at up to twice the
        // scroll rate.
        return new WelcomeConfiguration.Builder(this)
                .page(new BasicPage(R.drawable.s1,
                        "图 糖",
                        "全世界最好的人工智能风格相机")
                        .background(R.color.s1)
                        .headerTypeface("xe2.ttf")
                )

                .page(new BasicPage(R.drawable.s2,
                        "一键风格化",
                        "免去繁琐的调整")
                        .background(R.color.blue_background)
                )

                .page(new ParallaxPage(R.layout.welcome_parallax,
                        "内置多个风格",
                        "在线更新附加风格")
                        .lastParallaxFactor(2f)
                        .background(R.color.purple_background)
                )

                .page(new TitlePage(R.drawable.s4,
                        "赶快在艺术的海洋里冲浪吧！")
                        .background(R.color.s4)
                )
                .swipeToDismiss(true)
                .canSkip(false)
                .exitAnimation(android.R.anim.fade_out)
                .build();
    }
}
