/*
 * Runs a four-page onboarding pager with a row of indicator dots below it. instantiateItem picks
 * each page's image and texts by position. onPageSelected moves the dot highlight, shows the skip
 * label only on the last page and stores the page in mSelect. Skip, or next on the last page,
 * saves IS_SHOW_GUIDE as true through SPUtils, opens MainActivity with the data URI this activity
 * was launched with, and finishes so back does not return here.
 */
package com.calvirio.commonlib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.SPUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.adapter.GuidePointAdapter;
import com.calvirio.commonlib.base.BaseAppCompatActivity;

public class GuideActivity extends BaseAppCompatActivity {
    /**
     * Page count for both the pager and the dot adapter; instantiateItem fills pages 0 to 3 only,
     * so a larger value would give pages with the layout's default content.
     */
    public final static int PAGE_MAX = 4;
    private RecyclerView mRecyclerView;
    private ViewPager mViewPager;
    private TextView mTvSkip;
    private TextView mTvNext;
    /**
     * Index of the shown page, updated in onPageSelected; it starts at 0, the first page.
     */
    private int mSelect;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        mViewPager = findViewById(R.id.viewPager);
        // ImmersionBar treats the pager as the title bar, so it is offset for the status bar, and
        // switches to dark status-bar text.
        ImmersionBar.with(this).titleBar(mViewPager,false).statusBarDarkFont(true).init();
        mRecyclerView = findViewById(R.id.recyclerView_point);
        mTvSkip = findViewById(R.id.tv_skip);
        mTvNext = findViewById(R.id.tv_next);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Inflated with no parent and added to the container by hand, as PagerAdapter
                // expects from instantiateItem; the view itself is the key returned to the pager.
                View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_guide, null);
                ImageView imgGuide = view.findViewById(R.id.iv_guide);
                TextView tvTitle = view.findViewById(R.id.tv_guide_title);
                TextView tvContent = view.findViewById(R.id.tv_guide_content);
                if (position==0){
                    imgGuide.setImageResource(R.drawable.p11286);
                    tvTitle.setText(getString(R.string.guide_title_1));
                    tvContent.setText(getString(R.string.guide_content_1));
                }
                if (position==1){
                    imgGuide.setImageResource(R.drawable.p11287);
                    tvTitle.setText(getString(R.string.guide_title_2));
                    tvContent.setText(getString(R.string.guide_content_2));
                }
                if (position==2){
                    imgGuide.setImageResource(R.drawable.p11288);
                    tvTitle.setText(getString(R.string.guide_title_3));
                    tvContent.setText(getString(R.string.guide_content_3));
                }
                if (position==3){
                    imgGuide.setImageResource(R.drawable.p11289);
                    tvTitle.setText(getString(R.string.guide_title_4));
                    tvContent.setText(getString(R.string.guide_content_4));
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Removes a page view the pager no longer keeps; object is the view returned by
                // instantiateItem.
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return PAGE_MAX;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                // Matches because instantiateItem returns the page view as its key.
                return view == o;
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Horizontal layout so the dots line up in a row under the pager.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);
        GuidePointAdapter adapter = new GuidePointAdapter(this,PAGE_MAX);
        mRecyclerView.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                adapter.setSelectItem(position);
                // Skip is shown only on the last page, index 3.
                if (position==3){
                    mTvSkip.setVisibility(View.VISIBLE);
                }else {
                    mTvSkip.setVisibility(View.GONE);
                }
                mSelect = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void doClick(View v){
        if (v.getId() ==R.id.tv_skip){
            // The seen flag is written before MainActivity starts, and the launch intent's data
            // URI is passed on to it; finish() takes the guide off the back stack.
            Intent intent = new Intent(this,MainActivity.class);
            SPUtils.getInstance().put("IS_SHOW_GUIDE",true);
            intent.setData(getIntent().getData());
            startActivity(intent);
            finish();
        }
        if (v.getId()==R.id.tv_next){
            // On the last page next does the same as skip; otherwise it moves one page on, and
            // onPageSelected then updates mSelect.
            if (mSelect==3){
                Intent intent = new Intent(this,MainActivity.class);
                SPUtils.getInstance().put("IS_SHOW_GUIDE",true);
                intent.setData(getIntent().getData());
                startActivity(intent);
                finish();
            }else {
                mViewPager.setCurrentItem(mSelect+1);
            }
        }
    }
}
