/*
 * Single-constant enum pairing the VIEW value with the list_view layout resource id, which
 * getLayoutRes returns.
 */
package com.melnerex.openwifiseeker.view;

import androidx.annotation.LayoutRes;

import com.melnerex.openwifiseeker.R;

public enum ViewLayout {
    VIEW(R.layout.list_view);

    private final int layoutRes;

    ViewLayout(@LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
    }

    @LayoutRes
    public int getLayoutRes() {
        return this.layoutRes;
    }
}
