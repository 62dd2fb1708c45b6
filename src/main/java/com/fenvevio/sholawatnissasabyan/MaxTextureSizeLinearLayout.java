/*
 * A LinearLayout that reads the hardware canvas's maximum bitmap width and height into
 * TextureLimits the first time it draws, then stops drawing.
 */
package com.fenvevio.sholawatnissasabyan;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false); // Ensures onDraw is called
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false); // See above
    }

    // Records the hardware canvas's maximum bitmap size, then stops drawing.
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // isHardwareAccelerated and the maximum-bitmap getters need API 14 here; on a software
        // canvas TextureLimits keeps its previous values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Set whether or not the limits were read, so onDraw runs only once.
        setWillNotDraw(true);
    }
}
