/*
 * Stand-in for the PhotoView library's PhotoView (not served here): an image view that shows its
 * picture, fitted into the view. Only what the project uses: it is inflated from a layout and
 * given its picture through the ImageView calls.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
