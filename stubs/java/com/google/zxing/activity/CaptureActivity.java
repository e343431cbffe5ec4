/*
 * Stand-in for the zxing scanning screen com.google.zxing.activity.CaptureActivity (not served
 * here). The phone camera is a device, so this is a plain dark screen with a scan square and a
 * close button; it opens and closes (close button or Back) and scans nothing.
 */
package com.google.zxing.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class CaptureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        View scanRect = new View(this);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke((int) (3 * density), Color.WHITE);
        scanRect.setBackground(frame);
        int side = (int) (240 * density);
        root.addView(scanRect, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));

        ImageButton close = new ImageButton(this);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        int size = (int) (56 * density);
        root.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START));
        setContentView(root);
    }
}
