package com.calvirio.commonlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 带字母索引条的 ListView。
 * setFastScrollEnabled(true) puts a letter bar along the right edge instead of the system fast
 * scroller. The letters are the adapter's SectionIndexer sections; touching or dragging over a
 * letter shows it large in the middle and jumps to getPositionForSection of that letter. Without
 * a SectionIndexer adapter no bar is drawn.
 */
public class IndexableListView extends ListView {

    // No initializers: AbsListView's constructor may already call setFastScrollEnabled.
    private boolean mIsFastScrollEnabled;
    private IndexScroller mScroller;

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFastScrollEnabled() {
        return mIsFastScrollEnabled;
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        mIsFastScrollEnabled = enabled;
        if (mIsFastScrollEnabled) {
            if (mScroller == null) {
                mScroller = new IndexScroller(getContext(), this);
                mScroller.setAdapter(getAdapter());
                mScroller.onSizeChanged(getWidth(), getHeight());
            }
        } else {
            mScroller = null;
        }
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mScroller != null) {
            mScroller.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mScroller != null && mScroller.onTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A press on the letter bar is never passed to a row.
        if (mScroller != null && mScroller.contains(ev.getX(), ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (mScroller != null) {
            mScroller.setAdapter(adapter);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mScroller != null) {
            mScroller.onSizeChanged(w, h);
        }
    }

    /**
     * The letter bar: drawn on the list, handles touches on itself.
     */
    private static class IndexScroller {

        private final float mDensity;
        private final float mScaledDensity;
        private final float mIndexbarWidth;
        private final float mIndexbarMargin;
        private final float mPreviewPadding;
        private int mListViewWidth;
        private int mListViewHeight;
        private int mCurrentSection = -1;
        private boolean mIsIndexing = false;
        private final ListView mListView;
        private SectionIndexer mIndexer = null;
        private String[] mSections = null;
        private RectF mIndexbarRect;
        private final Paint indexbarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint indexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint previewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        IndexScroller(Context context, ListView lv) {
            mDensity = context.getResources().getDisplayMetrics().density;
            mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
            mListView = lv;
            mIndexbarWidth = 20 * mDensity;
            mIndexbarMargin = 4 * mDensity;
            mPreviewPadding = 5 * mDensity;

            indexbarPaint.setColor(Color.BLACK);
            indexPaint.setColor(Color.GRAY);
            indexPaint.setTextSize(12 * mScaledDensity);
            previewPaint.setColor(Color.BLACK);
            previewPaint.setAlpha(96);
            previewTextPaint.setColor(Color.WHITE);
            previewTextPaint.setTextSize(50 * mScaledDensity);
        }

        void setAdapter(Adapter adapter) {
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (adapter instanceof SectionIndexer) {
                mIndexer = (SectionIndexer) adapter;
            } else {
                mIndexer = null;
            }
            mSections = null;
        }

        /**
         * The sections are read from the adapter each time, so a list that is filled later still
         * gets its letters.
         */
        private String[] sections() {
            mSections = null;
            if (mIndexer != null && mListView.getCount() > 0) {
                Object[] objects = mIndexer.getSections();
                if (objects != null) {
                    mSections = new String[objects.length];
                    for (int i = 0; i < objects.length; i++) {
                        mSections[i] = String.valueOf(objects[i]);
                    }
                }
            }
            return mSections;
        }

        void onSizeChanged(int w, int h) {
            mListViewWidth = w;
            mListViewHeight = h;
            mIndexbarRect = new RectF(w - mIndexbarMargin - mIndexbarWidth, mIndexbarMargin,
                    w - mIndexbarMargin, h - mIndexbarMargin);
        }

        boolean contains(float x, float y) {
            String[] sections = sections();
            return mIndexbarRect != null && sections != null && sections.length > 0
                    && x >= mIndexbarRect.left && y >= mIndexbarRect.top && y <= mIndexbarRect.bottom;
        }

        void draw(Canvas canvas) {
            String[] sections = sections();
            if (mIndexbarRect == null || sections == null || sections.length == 0) {
                return;
            }
            indexbarPaint.setAlpha(mIsIndexing ? 64 : 0);
            canvas.drawRoundRect(mIndexbarRect, 5 * mDensity, 5 * mDensity, indexbarPaint);

            if (mIsIndexing && mCurrentSection >= 0 && mCurrentSection < sections.length) {
                String letter = sections[mCurrentSection];
                float previewTextWidth = previewTextPaint.measureText(letter);
                float previewSize = 2 * mPreviewPadding + previewTextPaint.descent() - previewTextPaint.ascent();
                RectF previewRect = new RectF((mListViewWidth - previewSize) / 2,
                        (mListViewHeight - previewSize) / 2,
                        (mListViewWidth - previewSize) / 2 + previewSize,
                        (mListViewHeight - previewSize) / 2 + previewSize);
                canvas.drawRoundRect(previewRect, 5 * mDensity, 5 * mDensity, previewPaint);
                canvas.drawText(letter, previewRect.left + (previewSize - previewTextWidth) / 2 - 1,
                        previewRect.top + mPreviewPadding - previewTextPaint.ascent() + 1, previewTextPaint);
            }

            float sectionHeight = (mIndexbarRect.height() - 2 * mIndexbarMargin) / sections.length;
            float paddingTop = (sectionHeight - (indexPaint.descent() - indexPaint.ascent())) / 2;
            for (int i = 0; i < sections.length; i++) {
                float paddingLeft = (mIndexbarWidth - indexPaint.measureText(sections[i])) / 2;
                canvas.drawText(sections[i], mIndexbarRect.left + paddingLeft,
                        mIndexbarRect.top + mIndexbarMargin + sectionHeight * i + paddingTop - indexPaint.ascent(),
                        indexPaint);
            }
        }

        boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (contains(ev.getX(), ev.getY())) {
                        mIsIndexing = true;
                        jumpTo(ev.getY());
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mIsIndexing) {
                        jumpTo(ev.getY());
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mIsIndexing) {
                        mIsIndexing = false;
                        mCurrentSection = -1;
                        mListView.invalidate();
                        return true;
                    }
                    break;
            }
            return false;
        }

        private void jumpTo(float y) {
            String[] sections = sections();
            if (sections == null || sections.length == 0) {
                return;
            }
            int section = getSectionByPoint(y);
            if (section != mCurrentSection) {
                mCurrentSection = section;
                mListView.setSelection(mIndexer.getPositionForSection(section) + mListView.getHeaderViewsCount());
            }
            mListView.invalidate();
        }

        private int getSectionByPoint(float y) {
            String[] sections = sections();
            if (y < mIndexbarRect.top + mIndexbarMargin) {
                return 0;
            }
            if (y >= mIndexbarRect.top + mIndexbarRect.height() - mIndexbarMargin) {
                return sections.length - 1;
            }
            int section = (int) ((y - mIndexbarRect.top - mIndexbarMargin)
                    / ((mIndexbarRect.height() - 2 * mIndexbarMargin) / sections.length));
            return Math.max(0, Math.min(sections.length - 1, section));
        }
    }
}
