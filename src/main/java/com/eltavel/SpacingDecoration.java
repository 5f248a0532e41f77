/*
 * RecyclerView insets each child by the rect that getItemOffsets fills in; every row gets the same
 * one, whatever its position.
 */
package com.eltavel;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces each row by the given pixels: horizontal at both sides, vertical below.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int horizontal;
    private final int vertical;

    public SpacingDecoration(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With (8, 4), a row is inset 8 on the left and right and 4 below, so rows stand 4 apart.
        outRect.set(horizontal, 0, horizontal, vertical);
    }
}
