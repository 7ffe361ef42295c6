/*
 * Sets up a ViewPager from values collected by the Builder: the page margin, plus a page
 * transformer that shrinks and shifts pages by their distance from the centre. All of it happens
 * when build() runs the constructor, and the object keeps no further role. Builder values left
 * unset stay 0, which means no scaling, no shift and no margin.
 */
package com.quaviro.weex.component.coverflow.core;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Makes a ViewPager look like a cover flow: side pages are scaled down by scale and pulled in by
 * spaceSize, with pagerMargin between pages.
 */
public class CoverFlow {
    private final ViewPager viewPager;
    private final float scaleValue;
    private final float pagerMargin;
    private final float spaceSize;

    private CoverFlow(Builder builder) {
        viewPager = builder.viewPager;
        scaleValue = builder.scaleValue;
        pagerMargin = builder.pagerMargin;
        spaceSize = builder.spaceSize;
        // Checked after the fields are copied, so build() fails unless with() was given a pager.
        if (viewPager == null)
            throw new IllegalArgumentException("A ViewPager is required (Builder.with)");
        // The cast truncates, so a margin of 12.7 becomes 12 pixels.
        viewPager.setPageMargin((int) pagerMargin);
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // position is 0 for the centred page and ±1 for its neighbours. Clamping at 1
                // gives pages further away the same look as the neighbours.
                float offset = Math.min(1f, Math.abs(position));
                // For example, with scale 0.3 a page at position -0.5 is drawn at 0.85, and one at
                // ±1 at 0.7.
                float scale = 1f - scaleValue * offset;
                page.setScaleX(scale);
                page.setScaleY(scale);
                float shift = spaceSize * offset;
                // Left pages move right and right pages move left, both toward the centre. For
                // example, with spaceSize 40 the page at position 1 gets translationX -40.
                page.setTranslationX(position < 0 ? shift : -shift);
            }
        });
    }

    public static class Builder {
        private ViewPager viewPager;
        private float scaleValue;
        private float pagerMargin;
        private float spaceSize;

        public Builder with(ViewPager viewPager) {
            this.viewPager = viewPager;
            return this;
        }

        public Builder scale(float scaleValue) {
            this.scaleValue = scaleValue;
            return this;
        }

        public Builder pagerMargin(float pagerMargin) {
            this.pagerMargin = pagerMargin;
            return this;
        }

        public Builder spaceSize(float spaceSize) {
            this.spaceSize = spaceSize;
            return this;
        }

        public CoverFlow build() {
            return new CoverFlow(this);
        }
    }
}
