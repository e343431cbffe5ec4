package com.calvirio.commonlib.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 带可点击关键字的 TextView：refresh 把文本中的关键字染色，点击关键字时回调它的序号。
 * Terms are given comma-separated; the index is the term's place in that list. Each term is marked
 * where it first occurs. A disabled view shows the links but ignores clicks.
 */
public class AutoLinkStyleTextView extends AppCompatTextView {

    public interface ClickCallBack {
        void onClick(int index);
    }

    private ClickCallBack mClickCallBack;

    public AutoLinkStyleTextView(Context context) {
        super(context);
    }

    public AutoLinkStyleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLinkStyleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param text  the whole text
     * @param terms the linked words, separated by ','
     * @param color colour of the linked words
     */
    public void refresh(String text, String terms, final int color) {
        if (text == null) {
            text = "";
        }
        SpannableString spannable = new SpannableString(text);
        if (terms != null && terms.length() > 0) {
            String[] termArray = terms.split(",");
            for (int i = 0; i < termArray.length; i++) {
                String term = termArray[i];
                if (term.length() == 0) {
                    continue;
                }
                int start = text.indexOf(term);
                if (start < 0) {
                    continue;
                }
                final int index = i;
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (isEnabled() && mClickCallBack != null) {
                            mClickCallBack.onClick(index);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);
                        ds.setUnderlineText(false);
                    }
                }, start, start + term.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
        setMovementMethod(LinkMovementMethod.getInstance());
        // No grey block behind a link while it is pressed.
        setHighlightColor(0);
    }

    public void setOnClickCallBack(ClickCallBack callBack) {
        mClickCallBack = callBack;
    }
}
