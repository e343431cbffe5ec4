/*
 * Stand-in for the guideview library's Guide (not served here): an overlay over the activity's
 * window that darkens everything except the target view (cut out as a rounded rectangle, unless
 * the builder set overlayTarget), shows each component's view at its anchor and offsets, and goes
 * away on a tap, on dismiss() or dismiss2(). dismiss() and a tap tell the listener (onDismiss);
 * dismiss2() removes the overlay quietly, for a screen that is replacing its layout.
 */
package com.blog.www.guideview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one MaskView per show() from the builder's settings and adds it over the activity's decor
 * view; show() does nothing while a mask is already up or when the activity is finishing.
 * Component views are added in builder order, and onLayout pairs child i with components.get(i).
 * It places each child beside the target's padded rectangle, then shifts it by its offsets times
 * the screen density. A tap reaches the child views first, and the dismiss is posted to run
 * afterwards, only if that same mask is still current. Both dismiss paths go through remove(),
 * which clears maskView so show() can run again.
 */
public class Guide {
    private final GuideBuilder config;
    private MaskView maskView;

    Guide(GuideBuilder config) {
        this.config = config;
    }

    public void show(Activity activity) {
        if (maskView != null || activity == null || activity.isFinishing()) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        maskView = new MaskView(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Component c : config.components) {
            View v = c.getView(inflater);
            if (v != null) {
                maskView.addComponent(c, v);
            }
        }
        decor.addView(maskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (config.listener != null) {
            config.listener.onShown();
        }
    }

    public void dismiss() {
        if (remove() && config.listener != null) {
            config.listener.onDismiss();
        }
    }

    public void dismiss2() {
        remove();
    }

    private boolean remove() {
        if (maskView == null) {
            return false;
        }
        ViewGroup parent = (ViewGroup) maskView.getParent();
        if (parent != null) {
            parent.removeView(maskView);
        }
        maskView = null;
        return true;
    }

    private class MaskView extends ViewGroup {
        private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF targetRect = new RectF();
        private final Path path = new Path();
        private final List<Component> components = new ArrayList<>();
        private final int[] location = new int[2];
        private final float density;

        MaskView(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(true);
            maskPaint.setColor(Color.argb(config.alpha, 0, 0, 0));
            density = context.getResources().getDisplayMetrics().density;
        }

        void addComponent(Component c, View v) {
            components.add(c);
            addView(v);
        }

        /**
         * The target's bounds in this view's coordinates, grown by the padding; empty without a
         * target that is laid out.
         */
        private void updateTargetRect() {
            View target = config.targetView;
            if (target == null || target.getWidth() == 0 || target.getHeight() == 0) {
                targetRect.setEmpty();
                return;
            }
            target.getLocationInWindow(location);
            int tx = location[0];
            int ty = location[1];
            getLocationInWindow(location);
            float l = tx - location[0];
            float t = ty - location[1];
            targetRect.set(l - config.padding, t - config.padding,
                    l + target.getWidth() + config.padding, t + target.getHeight() + config.padding);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                child.measure(childSpec(lp.width, w), childSpec(lp.height, h));
            }
        }

        private int childSpec(int size, int max) {
            if (size >= 0) {
                return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            }
            if (size == ViewGroup.LayoutParams.MATCH_PARENT) {
                return MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY);
            }
            return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            updateTargetRect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Component c = components.get(i);
                int cw = child.getMeasuredWidth();
                int ch = child.getMeasuredHeight();
                float x;
                float y;
                RectF rect = targetRect;
                boolean vertical = c.getAnchor() == Component.ANCHOR_TOP || c.getAnchor() == Component.ANCHOR_BOTTOM;
                // Along the side: START lines up the near edges, END the far edges, CENTER the middles.
                float along;
                if (vertical) {
                    along = fit(c.getFitPosition(), rect.left, rect.right, cw);
                } else {
                    along = fit(c.getFitPosition(), rect.top, rect.bottom, ch);
                }
                switch (c.getAnchor()) {
                    case Component.ANCHOR_LEFT:
                        x = rect.left - cw;
                        y = along;
                        break;
                    case Component.ANCHOR_RIGHT:
                        x = rect.right;
                        y = along;
                        break;
                    case Component.ANCHOR_TOP:
                        x = along;
                        y = rect.top - ch;
                        break;
                    case Component.ANCHOR_BOTTOM:
                        x = along;
                        y = rect.bottom;
                        break;
                    default:
                        x = rect.centerX() - cw / 2f;
                        y = rect.centerY() - ch / 2f;
                        break;
                }
                x += c.getXOffset() * density;
                y += c.getYOffset() * density;
                child.layout((int) x, (int) y, (int) x + cw, (int) y + ch);
            }
        }

        private float fit(int fitPosition, float start, float end, int size) {
            if (fitPosition == Component.FIT_START) {
                return start;
            } else if (fitPosition == Component.FIT_END) {
                return end - size;
            }
            return (start + end - size) / 2f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (!config.overlayTarget && !targetRect.isEmpty()) {
                path.addRoundRect(targetRect, config.corner, config.corner, Path.Direction.CCW);
                path.setFillType(Path.FillType.EVEN_ODD);
            }
            canvas.drawPath(path, maskPaint);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            boolean handled = super.dispatchTouchEvent(ev);
            // Any tap ends the guide; a component's own click still runs first.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (maskView == MaskView.this) {
                            dismiss();
                        }
                    }
                });
            }
            return handled;
        }
    }
}
