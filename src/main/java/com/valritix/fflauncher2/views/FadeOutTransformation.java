/*
 * Fades ViewPager pages by offset: alpha is 1 - |position|, so position 0.25 gives alpha 0.75.
 */
package com.valritix.fflauncher2.views;

import android.support.v4.view.ViewPager;
import android.view.View;

public class FadeOutTransformation implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(1 - Math.abs(position));
    }
}
