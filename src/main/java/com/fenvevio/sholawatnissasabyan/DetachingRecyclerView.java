/*
 * A RecyclerView that drops its adapter and recycles its current item views whenever it is removed
 * from the window, so the adapter is not kept after detach.
 */
package com.fenvevio.sholawatnissasabyan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Drops its adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true removes and recycles the existing item
        // views instead of keeping them for a new adapter.
        swapAdapter(null, true);
    }
}
