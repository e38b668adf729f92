/*
 * Shows one help topic, chosen by the type extra. Three types page through a fixed set of images
 * in a ViewPager with one dot per page, while "vip" shows a single image in a scroll view instead.
 * initViews dispatches on type, initPager builds every page and dot up front, and onPageSelected
 * keeps the pressed dot in step with the visible page through lastPosition. An empty, null or
 * unknown type sets only the title.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.views.MyImageView;

import java.util.ArrayList;
import java.util.List;

public class HelpGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;

    private MyImageView imageView;

    private LinearLayout pointGroup;

    private Context context;

    /**
     * Images for the "shutie" topic, one per page: five pages.
     */
    private int[] stepImages = new int[] {R.mipmap.help_st1, R.mipmap.help_st2, R.mipmap.help_st3, R.mipmap.help_st4, R.mipmap.help_st5};

    /**
     * Images for the "sousuo" topic: two pages.
     */
    private int[] searchImages = new int[] {R.mipmap.help_search1, R.mipmap.help_search2};

    /**
     * Images for the "jifen" topic: four pages.
     */
    private int[] pointsImages = new int[] {R.mipmap.help_jf1, R.mipmap.help_jf2, R.mipmap.help_jf3, R.mipmap.help_jf4};

    /**
     * Filled only by initPager. It stays empty for "vip" or an unknown type, and in those cases no
     * pager adapter is set.
     */
    private List<View> pageViews = new ArrayList<View>();

    /**
     * Both stay "" when the intent has no extras. A bundle without these keys sets them to null,
     * and the null check in initViews allows for that for type.
     */
    private String type = "";

    private String title = "";

    protected int lastPosition = 0;				//上一个位置

    private int currentIndex = 0;

    private static void goBack(View v){
        MyApplication.finishActivity(HelpGuideActivity.class);
    }

    /**
     * Creates one page and one dot per image in the same order, so dot i belongs to page i.
     * initViews calls it at most once, for a single type.
     */
    private void initPager(int[] images){
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        pointGroup = (LinearLayout)findViewById(R.id.point_group);

        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < images.length; i++) {

            View v = inflater.inflate(R.layout.item_help, null);
            ImageView imgView = (ImageView)v.findViewById(R.id.iv_help);

            imgView.setImageResource(images[i]);

            pageViews.add(v);

            ImageView imageview = new ImageView(context);
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = 20;
            layoutParams.gravity = Gravity.CENTER_VERTICAL;

            imageview.setLayoutParams(layoutParams);
            imageview.setBackgroundResource(R.mipmap.dot);

            // The first dot starts pressed, to match page 0 and lastPosition 0.
            if (i == 0) {
                imageview.setBackgroundResource(R.mipmap.dot_press);
                imageview.setEnabled(true);
            } else {
                imageview.setEnabled(false);
            }

            pointGroup.addView(imageview);
        }
        //设置适配器
        viewPager.setAdapter(new HelpGuidePagerAdapter());
        // The listener is added only after this call, so this initial selection does not reach
        // onPageSelected.
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);
    }

    private void initViews(){
        View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(HelpGuideActivity::goBack);

        TextView txtTitle = (TextView)findViewById(R.id.txt_title);
        txtTitle.setText(title);

        if(type != null && type.length() > 0){
            if(type.equals("shutie")){
                initPager(stepImages);
            }else if(type.equals("sousuo")){
                initPager(searchImages);
            }else if(type.equals("jifen")){
                initPager(pointsImages);
            }else if(type.equals("vip")){
                // The vip topic shows the layout's scroll view and MyImageView instead of the
                // pager.
                findViewById(R.id.sv_help).setVisibility(View.VISIBLE);
                imageView = (MyImageView)findViewById(R.id.iv_jianjie);
                imageView.setImageResource(R.mipmap.help_vip1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_helpguide);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            type = bundle.getString("type");
            title = bundle.getString("title");
        }

        initViews();
    }

    /**
     * Moves the highlighted dot from lastPosition to position. lastPosition starts at 0, the dot
     * highlighted in initPager.
     */
    @Override
    public void onPageSelected(int position) {
        pointGroup.getChildAt(position).setEnabled(true);
        pointGroup.getChildAt(position).setBackgroundResource(R.mipmap.dot_press);

        pointGroup.getChildAt(lastPosition).setEnabled(false);
        pointGroup.getChildAt(lastPosition).setBackgroundResource(R.mipmap.dot);

        //设置lastPosition的变化
        lastPosition = position;

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    /**
     * 页面管理器
     */
    private class HelpGuidePagerAdapter extends PagerAdapter {

        /**
         * Equals the length of the image array passed to initPager, since one page view is added
         * per image.
         */
        @Override
        public int getCount() {
            return pageViews != null ? pageViews.size() : 0;
        }

        /**
         * Page views are built once and then added and removed as the pager needs them.
         * isViewFromObject matches by identity because this method returns the View itself.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }
    }
}
