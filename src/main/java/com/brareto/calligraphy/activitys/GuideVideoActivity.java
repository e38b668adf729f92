/*
 * Plays a four-page intro. Pages 0 to 2 each hold a bundled raw video; page 3 hides its video and
 * shows buttons to enter the main screen or to register. onCreate marks the guide as seen in
 * preferences, then initViews builds all pages and dots up front, keeping videoViews, pageViews
 * and the pointGroup children aligned by index. When a clip ends the pager moves on one page.
 * onPageSelected then moves the dot highlight, pauses the previous clip and starts the new one.
 * currentIndex tracks the visible page so that onResume can resume its clip.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.views.CustomVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导视频
 */
public class GuideVideoActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private Context context;		//上下文对象
    private ViewPager viewPager;

    private LinearLayout pointGroup;

    /**
     * Shares its indexes with pageViews and the dots. Entry 3 is the hidden video view of the
     * button page and is never given a URI.
     */
    private List<CustomVideoView> videoViews = new ArrayList<CustomVideoView>();

    private List<View> pageViews = new ArrayList<View>();

    /**
     * Three clips for pages 0 to 2. Page 3 has no entry, which is why the loop reads this array
     * only when i is not 3.
     */
    private int[] guideVideoRes = new int[] {R.raw.video_guide1, R.raw.video_guide2, R.raw.video_guide3};

    /**
     * The page whose dot and clip were last active. onPageSelected resets that dot and pauses that
     * clip.
     */
    protected int lastPosition = 0;				//上一个位置

    /**
     * Index of the visible page. onVideoCompletion advances from it, and onResume resumes its
     * clip.
     */
    private int currentIndex = 0;

    private void initViews(){

        String videoUrl = "";

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        pointGroup = (LinearLayout)findViewById(R.id.point_group);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Builds four pages: indexes 0 to 2 are video pages and index 3 is the closing page with
        // the two buttons.
        for (int i = 0; i < 4; i++) {

            View v = inflater.inflate(R.layout.item_guidevideo, null);

            CustomVideoView videoView = (CustomVideoView)v.findViewById(R.id.video);

            if(i == 3){
                videoView.setVisibility(View.GONE);

                RelativeLayout rlGoto = (RelativeLayout)v.findViewById(R.id.rl_goto);
                rlGoto.setVisibility(View.VISIBLE);

                Button btnWelcome = (Button)v.findViewById(R.id.btn_welcome);
                btnWelcome.setOnClickListener(this::gotoMain);

                Button btnRegister = (Button)v.findViewById(R.id.btn_register);
                btnRegister.setOnClickListener(this::gotoRegister);

            }else{
                videoUrl = "android.resource://" + this.getPackageName() + "/" + guideVideoRes[i];

                videoView.setVideoURI(Uri.parse(videoUrl));

                videoView.setOnCompletionListener(this::onVideoCompletion);

                // Only the first clip starts here. The others start when their page is selected.
                if(i == 0)videoView.start();
            }

            videoViews.add(videoView);
            pageViews.add(v);

            // One dot per page. The first starts pressed and enabled and the rest start plain and
            // disabled, which matches lastPosition 0.
            ImageView imageview = new ImageView(context);
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = 20;
            layoutParams.gravity = Gravity.CENTER_VERTICAL;

            imageview.setLayoutParams(layoutParams);
            imageview.setBackgroundResource(R.mipmap.dot);

            if (i == 0) {
                imageview.setBackgroundResource(R.mipmap.dot_press);
                imageview.setEnabled(true);
            } else {
                imageview.setEnabled(false);
            }

            pointGroup.addView(imageview);
        }

        //设置适配器
        viewPager.setAdapter(new GuideVideoPagerAdapter());
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(this);

    }

    /**
     * Moves on one page when the current clip ends. After the clip at index 2 finishes, this lands
     * on the button page.
     */
    private void onVideoCompletion(MediaPlayer mp){


        viewPager.setCurrentItem(currentIndex+1);

    }

    private void gotoRegister(View v){
        //进入注册页面
        IntentClass.mainintent(context, RegisterActivity.class);

        Intent intent = new Intent(context,RegisterActivity.class);
        intent.putExtra("type","guidevideo");

        startActivity(intent);

        // Build.VERSION.SDK is a string, so it is parsed first. The fade transition is applied
        // when it is at least ECLAIR.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }

        // The guide is closed through MyApplication after the register screen has been started.
        MyApplication.finishActivity(GuideVideoActivity.class);
    }

    private void gotoMain(View v){
        //进入首页
        IntentClass.mainintent(context, MainActivity.class);
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        startActivity(intent);

        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }

        MyApplication.finishActivity(GuideVideoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_guidevideo);

        // Marks the guide as seen as soon as it opens, before any page has been watched.
        Preference.SetBoolean(context, "isGuideVideo", true);

        currentIndex = 0;

        initViews();

    }

    @Override
    protected void onResume(){
        super.onResume();

        // Resumes playback of the visible page's clip when the screen comes back to the front.
        if(videoViews.get(currentIndex) != null){
            videoViews.get(currentIndex).start();
        }

    }

    /**
     * Moves the highlighted dot from lastPosition to position and pauses the previous page's clip.
     * The new page's clip then restarts from the beginning unless it is already playing.
     */
    @Override
    public void onPageSelected(int position) {

        currentIndex = position;

        pointGroup.getChildAt(position).setEnabled(true);
        pointGroup.getChildAt(position).setBackgroundResource(R.mipmap.dot_press);

        pointGroup.getChildAt(lastPosition).setEnabled(false);
        pointGroup.getChildAt(lastPosition).setBackgroundResource(R.mipmap.dot);

        videoViews.get(lastPosition).pause();

        //设置lastPosition的变化
        lastPosition = position;

        // Index 3, the button page, is excluded, so its hidden view is never started here.
        if(videoViews.get(currentIndex).isPlaying() == false && currentIndex < 3){
            videoViews.get(currentIndex).seekTo(0);
            videoViews.get(currentIndex).start();
        }

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    /**
     * 页面管理器
     */
    private class GuideVideoPagerAdapter extends PagerAdapter {

        /**
         * pageViews is filled in initViews before the adapter is set, so the count is 4.
         */
        @Override
        public int getCount() {
            return pageViews != null ? pageViews.size() : 0;
        }

        /**
         * Pages are built once and reused. The pager adds and removes the same View objects, and
         * because the View itself is the page key, isViewFromObject compares by identity.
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
