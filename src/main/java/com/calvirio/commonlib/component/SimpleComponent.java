/*
 * Builds one guide-overlay layer for the guideview library. The setters fill in the layout,
 * anchor, fit position, offsets and click listener, and the library reads them back through the
 * Component getters and getView. getView inflates the layout and starts an animated hint if the
 * layout has one. It also narrows the text bubble so it fits the guide string. Defaults are the
 * first add-camera guide layout, anchor 2 and fit position 32, whose meaning is defined by the
 * Component interface.
 */
package com.calvirio.commonlib.component;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blog.www.guideview.Component;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.controller.GifView;

@SuppressWarnings("unused")
public class SimpleComponent implements Component {

    /**
     * Offsets, anchor and fit position are stored as given and only returned by the getters;
     * nothing here checks their ranges.
     */
    private int xOffset = 0;
    private int yOffset = 0;
    private int layoutId = R.layout.layer_guide_first_add_camera;
    private int anchor = 2;
    private int fitPosition = 32;
    private View.OnClickListener listner = null;

    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public void setFitPosition(int fitPosition) {
        this.fitPosition = fitPosition;
    }

    public void setOnClick(View.OnClickListener listner)
    {
        this.listner = listner;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Inflation happens only for a nonzero layout id, and the root is cast to LinearLayout, so
        // the layout used must have a LinearLayout at its root.
        LinearLayout ret = null;
        if(0 != layoutId)
        {
            ret = (LinearLayout) inflater.inflate(layoutId, null);
        }
        // The animated view is optional; layouts without this id skip the movie.
        GifView gifView = (GifView) ret.findViewById(R.id.gif_liveview_port_audio);
        if(null != gifView)
        {
            gifView.setMovieResource(R.raw.guide_portrait_hand_audio);
        }
        // The listener given to setOnClick is attached to the whole inflated layer, not to any
        // child view.
        ret.setOnClickListener( listner );

        LinearLayout llContainerAddCameraGuide = ret.findViewById(R.id.ll_container);
        TextView txtAddCameraGuide = ret.findViewById(R.id.txt_guide_text);
        ViewGroup.LayoutParams mLayoutParams ;
        if(null != llContainerAddCameraGuide && null != txtAddCameraGuide)
        {
            // The screen width minus 30dp is the widest the bubble may become.
            int width = TwsTools.getScreenWidth( inflater.getContext() ) - TwsTools.dip2px(inflater.getContext() , 30);
            L.i( "guidewidth" , "screenwidth:" + width );

            float txt_width = 0;
            String txtString = inflater.getContext().getString( R.string.guide_add_camera1 );
            Rect rect = new Rect();
            // The guide string is measured with the TextView's own paint, so the width matches how
            // the text will be drawn.
            txtAddCameraGuide.getPaint().getTextBounds(txtString, 0, txtString.length(), rect);
            txt_width = rect.width();
            L.i( "guidewidth" , "txt_width:" + txt_width );

            // Shrink to the text only when it fits. For example, with a 990px cap, text measuring
            // 600px gives 600px plus the 35dp padding, while text measuring 1200px keeps 990px. A
            // zero measurement also keeps the cap.
            if( txt_width > 0 && txt_width < width )
            {
                width = (int)txt_width + TwsTools.dip2px( inflater.getContext() , 35); // extra room for horizontal padding
            }

            // The same width goes to the container and to the TextView, so the bubble and its text
            // wrap at the same edge.
            mLayoutParams = llContainerAddCameraGuide.getLayoutParams();
            mLayoutParams.width = width;
            llContainerAddCameraGuide.setLayoutParams(mLayoutParams);

            L.i( "guidewidth" , "after_width:" + width );

            txtAddCameraGuide.setWidth( width );

            txtAddCameraGuide.invalidate();
        }
        return ret;
    }

    @Override
    public int getAnchor() {
        return anchor;
    }

    @Override
    public int getFitPosition() {
        return fitPosition;
    }

    @Override
    public int getXOffset() {
        return xOffset;
    }

    @Override
    public int getYOffset() {
        return yOffset;
    }

}
