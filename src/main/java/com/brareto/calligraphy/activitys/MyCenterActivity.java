/*
 * Drives the user-centre screen. It reads the stored login state on each resume to fill the
 * header, routes taps to other screens, checks for app updates and offers image sharing through a
 * popup. Every request is built as JSON, encrypted with DESUtil into a single json form field and
 * posted through OkhttpUtil, and replies arrive on callbacks that update fields and views. The
 * update check stores the server's verdict in fields that checkIsAndroidO and onActivityResult
 * read again after the install-permission round trip through system settings. A promotions pager
 * is built from a list of maps, with its images cached on disk in a form that is decrypted in
 * memory before display.
 */
package com.brareto.calligraphy.activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.FileDesUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.IsInstallingSoftware;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UpdateApp;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.utils.WXShareUtil;
import com.brareto.calligraphy.views.CircleImageView;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, page-change, popup-dismiss and Weibo share listener, so every button, the
 * pager and the invite popup report back into methods of this one instance.
 */
public class MyCenterActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, PopupWindow.OnDismissListener, WbShareCallback {
    private LinearLayout ll_mycenter_point;
    private LinearLayout ll_ktvip;
    private LinearLayout btn_back;
    private ViewPager viewPager;
    private TextView btn_about;
    private LinearLayout btn_collect;
    private LinearLayout btn_buy;
    private LinearLayout btn_cache;
    private LinearLayout btn_invite;
    private LinearLayout btn_setting;
    private LinearLayout btn_feedback;
    private LinearLayout btn_exit;
    private TextView txt_nickname;
    private CircleImageView iv_head;
    private Button btn_login;
    private Button btn_register;
    private TextView btn_update;
    /**
     * Set false when a drag starts and true once the pager settles; onPageScrollStateChanged reads
     * it at idle to tell a drag that moved nothing from one that changed page.
     */
    private boolean mIsScrolled;

    /**
     * One map per promotion, keyed by the server's field names; getHuoDong appends to it and
     * initViewPager builds one page per entry, in the same order.
     */
    private List<Map<String, String>> list = new ArrayList<>();
    /**
     * Parallel to viewList: entry i is the image inside page i, and its size is the divisor in
     * onPageSelected.
     */
    private ArrayList<ImageView> imageList;
    private ArrayList<View> viewList;
    /**
     * Index of the dot currently drawn as selected; onPageSelected resets that dot before storing
     * the new index.
     */
    protected int lastPosition = 0;
    /**
     * Created on the first invite tap and reused afterwards; the share button fields below are set
     * only once it has been built.
     */
    PopupWindow popupWindow;
    LinearLayout btn_invite_wx;
    LinearLayout btn_invite_pyq;
    LinearLayout btn_invite_wb;
    View btn_closeinvite;
    WbShareHandler wbShareHandler;
    Context context;

    /**
     * Filled from preferences by loginState and sent as userId in the requests; stays empty while
     * logged out.
     */
    String userid = "";
    String nickname = "";
    String headUrl = "";
    boolean isLogin = false;
    Loading loading;
    /**
     * Update-check results are kept in fields because the detour through system settings returns
     * through onActivityResult, which needs them again to show the prompt.
     */
    String verifyResult = "";
    String newestVersion = "";
    String updateContent = "";
    /**
     * Kept so checkIsAndroidO can refuse to stack a second permission dialog over one still
     * showing, and so its button can dismiss it.
     */
    AlertDialog installDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is set first because Loading and the views built next all read it.
        context = this;
        setContentView(R.layout.activity_mycenter);
        loading = new Loading(context, "", false);
        // Registered once at creation; the Weibo share button and onActivityResult both use this
        // same handler.
        wbShareHandler = new WbShareHandler(this);
        wbShareHandler.registerApp();
        // initView only finds and wires views; the header contents are filled in onResume.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a login or logout done in another activity shows
        // up here without recreating this one.
        loginState();
    }

    /**
     * Looks up the header, menu rows and pager and makes this activity the click listener for
     * each; the pager's page listener is added later, in initViewPager.
     */
    private void initView() {
        ll_mycenter_point = (LinearLayout) findViewById(R.id.ll_mycenter_point);
        ll_ktvip = (LinearLayout) findViewById(R.id.ll_ktvip);
        ll_ktvip.setOnClickListener(this);
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_setting = (LinearLayout) findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.vp_mycenter);
        btn_about = (TextView) findViewById(R.id.btn_about);
        btn_about.setOnClickListener(this);
        btn_collect = (LinearLayout) findViewById(R.id.btn_collect);
        btn_collect.setOnClickListener(this);
        btn_buy = (LinearLayout) findViewById(R.id.btn_buy);
        btn_buy.setOnClickListener(this);
        btn_cache = (LinearLayout) findViewById(R.id.btn_cache);
        btn_cache.setOnClickListener(this);
        btn_invite = (LinearLayout) findViewById(R.id.btn_invite);
        btn_invite.setOnClickListener(this);
        btn_feedback = (LinearLayout) findViewById(R.id.btn_feedback);
        btn_feedback.setOnClickListener(this);
        btn_exit = (LinearLayout) findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(this);
        txt_nickname = (TextView) findViewById(R.id.txt_nickname);
        iv_head = (CircleImageView) findViewById(R.id.iv_head);
        iv_head.setOnClickListener(this);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);
        btn_update = (TextView) findViewById(R.id.btn_update);
        // The label is built from the installed version name, so a version name of 2.1 shows as
        // 本心书法V2.1.
        btn_update.setText("本心书法V" + SystemUtils.getVerName(context));
        btn_update.setOnClickListener(this);

    }

    /**
     * Asks the server whether the installed version is current. The request carries terminal type,
     * device id and version name; the spinner shown here is hidden first thing in both callbacks,
     * so it never outlives the request.
     */
    private void checkVersion() {
        loading.show();
        loading.ChangeDlgMsg("版本检测中。。。");
        JSONObject subForm = new JSONObject();
        try {
            subForm.put("tmnlType", "Android");
            subForm.put("tmnlId", SystemUtils.getIMEI(context));
            subForm.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> json = new HashMap<String, String>();
        json.put("json", DESUtil.encrypt(context, subForm.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.checkVersion, json, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            public void onResponse(String response) {
                loading.hide();
                // An empty body counts as failure; a rspcode other than 0000 is dropped with
                // neither toast nor dialog.
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String rspcode = jsonObject.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            // Stored in the field rather than a local because checkIsAndroidO and
                            // onActivityResult decide the alertUpdate flag from it later.
                            verifyResult = jsonObject.optString("verifyResult");
                            String verifyMsg = jsonObject.optString("verifyMsg");
                            String newestVersionId = jsonObject.optString("newestVersionId");
                            newestVersion = jsonObject.optString("newestVersion");
                            updateContent = jsonObject.optString("updateContent");
                            // Both the unavailable and the notnewest verdicts lead to the update
                            // prompt, but only through the install-permission check; any other
                            // verdict goes to UpdateApp.upDateProgress with "0" and an empty
                            // string.
                            if (verifyResult.equals("unavailable") || verifyResult.equals("notnewest")) {
                                //判断安装未知来源权限
                                checkIsAndroidO();
                            }else{
                                UpdateApp.upDateProgress(MyCenterActivity.this, "0", "");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.fail(context);
                    }
                } else {
                    ToastBox.fail(context);
                }
            }
        });

    }

    /**
     * Shows the update prompt only once the app may install packages. Below API 26 it prompts
     * straight away; from API 26 it checks canRequestPackageInstalls and, when not granted, shows
     * a dialog whose button opens settings instead. The flag given to alertUpdate is "1" when
     * verifyResult is unavailable and "0" otherwise, the same rule as in onActivityResult.
     */
    private void checkIsAndroidO() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean b = context.getPackageManager().canRequestPackageInstalls();
            if (b) {
                if (verifyResult.equals("unavailable")) {
                    UpdateApp.alertUpdate(MyCenterActivity.this, updateContent, "1", newestVersion);
                } else {
                    UpdateApp.alertUpdate(MyCenterActivity.this, updateContent, "0", newestVersion);
                }
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (context == null) {
                        return;
                    }
                    // Returning here keeps repeated calls, such as the one from onActivityResult
                    // after a refused grant, from stacking dialogs.
                    if (installDialog != null && installDialog.isShowing()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    View inflate = View.inflate(context, R.layout.pop_install, null);

                    Button btn_install = (Button) inflate.findViewById(R.id.btn_install);
                    btn_install.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            // The package: URI points the settings screen at this app's own entry.
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            } else {
                                intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
                            }
                            // Request code 1200 is what onActivityResult matches to resume the
                            // update flow.
                            startActivityForResult(intent, 1200);
                            installDialog.dismiss();
                        }
                    });

                    builder.setView(inflate);
                    installDialog = builder.create();
                    installDialog.show();
                    // Back and outside taps cannot dismiss it, so the settings button is the only
                    // way out of the dialog.
                    installDialog.setCancelable(false);
                }
            }
        } else {
            if (verifyResult.equals("unavailable")) {
                UpdateApp.alertUpdate(MyCenterActivity.this, updateContent, "1", newestVersion);
            } else {
                UpdateApp.alertUpdate(MyCenterActivity.this, updateContent, "0", newestVersion);
            }
        }
    }

    /**
     * Every result is first handed to the Weibo handler with this activity as callback, whatever
     * its request code. For 1200, RESULT_OK shows the update prompt directly; any other result
     * runs checkIsAndroidO again, which re-reads the permission and shows the settings dialog anew
     * if it is still missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        wbShareHandler.doResultIntent(data, this);
        if (requestCode == 1200) {
            if (resultCode == RESULT_OK) {
                if (verifyResult.equals("unavailable")) {
                    UpdateApp.alertUpdate(MyCenterActivity.this, updateContent, "1", newestVersion);
                } else {
                    UpdateApp.alertUpdate(MyCenterActivity.this, updateContent, "0", newestVersion);
                }
            } else {
                checkIsAndroidO();
            }
        }
    }

    /**
     * Fetches the current promotions. t is the current time in milliseconds and sign is t followed
     * by the user id as plain string concatenation, so t "123" and user "u1" give "123u1".
     */
    private void getHuoDong() {
        String t = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            json.put("sign", t + userid);
            json.put("userId", userid);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));

        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getSalesPromotions, map, new CallBackUtil.CallBackString() {

            public void onFailure(Call call, Exception e) {

            }

            public void onResponse(String response) {

                // Each item in data becomes one map of 22 string fields; optString yields an empty
                // string for an absent key, so every map carries all 22 keys. The pager is built
                // once, after the whole array has been appended.
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String rspcode = jsonObject.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            JSONArray data = jsonObject.optJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.optJSONObject(i);
                                String campCode = item.optString("campCode");
                                String campDesc = item.optString("campDesc");
                                String campEffType = item.optString("campEffType");
                                String campMethod = item.optString("campMethod");
                                String campName = item.optString("campName");
                                String campRate = item.optString("campRate");
                                String campType = item.optString("campType");
                                String dealTime = item.optString("dealTime");
                                String effTime = item.optString("effTime");
                                String expTime = item.optString("expTime");
                                String h5Src = item.optString("h5Src");
                                String integralExchangeRatio = item.optString("integralExchangeRatio");
                                String integralExchangeType = item.optString("integralExchangeType");
                                String isHivePic = item.optString("isHivePic");
                                String isHiveh5 = item.optString("isHiveh5");
                                String leavCnt = item.optString("leavCnt");
                                String loopGapDur = item.optString("loopGapDur");
                                String loopGapDurUnit = item.optString("loopGapDurUnit");
                                String operId = item.optString("operId");
                                String percallEffRestBuyCnt = item.optString("percallEffRestBuyCnt");
                                String picSrc = item.optString("picSrc");
                                String statusId = item.optString("statusId");

                                // This map shadows the request map of the same name and is created
                                // fresh for each item.
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("campCode", campCode);
                                map.put("campDesc", campDesc);
                                map.put("campEffType", campEffType);
                                map.put("campMethod", campMethod);
                                map.put("campName", campName);
                                map.put("campRate", campRate);
                                map.put("campType", campType);
                                map.put("dealTime", dealTime);
                                map.put("effTime", effTime);
                                map.put("expTime", expTime);
                                map.put("h5Src", h5Src);
                                map.put("integralExchangeRatio", integralExchangeRatio);
                                map.put("integralExchangeType", integralExchangeType);
                                map.put("isHivePic", isHivePic);
                                map.put("isHiveh5", isHiveh5);
                                map.put("leavCnt", leavCnt);
                                map.put("loopGapDur", loopGapDur);
                                map.put("loopGapDurUnit", loopGapDurUnit);
                                map.put("operId", operId);
                                map.put("percallEffRestBuyCnt", percallEffRestBuyCnt);
                                map.put("picSrc", picSrc);
                                map.put("statusId", statusId);
                                list.add(map);
                            }
                            initViewPager();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Confirms that fileName names a file directly inside folder once both are resolved to
     * canonical paths. For folder /a/b, "x.jpg" resolves to /a/b/x.jpg whose parent is /a/b,
     * giving true; "../x.jpg" resolves to /a/x.jpg and "c/x.jpg" to /a/b/c/x.jpg, both false. An
     * IOException during resolution returns false.
     */
    private static boolean isInsideFolder(String folder, String fileName) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads one promotion image into newPath as goodsId.jpg and shows it in imageView when the
     * download finishes. The name check runs before anything else, so a campCode carrying path
     * parts never becomes a download target. worksId and type "5" travel in the same encrypted
     * json field as the other requests.
     */
    private void getImg(final String goodsId, final String newPath, final ImageView imageView) {
        if (goodsId == null || !isInsideFolder(newPath, goodsId + ".jpg")) {
            return;
        }
        JSONObject subForm = new JSONObject();
        try {
            subForm.put("userId", userid);
            subForm.put("worksId", goodsId);
            subForm.put("type", "5");
            subForm.put("tmnlType", "Android");
            subForm.put("tmnlId", SystemUtils.getIMEI(context));
            subForm.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> json = new HashMap<String, String>();
        json.put("json", DESUtil.encrypt(context, subForm.toString()));
        // CallBackFile receives the directory and file name to save into; onResponse is handed the
        // saved file.
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downWorkSPic, json, new CallBackUtil.CallBackFile(newPath, goodsId + ".jpg") {

            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(File response) {


                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    // The saved file is decrypted in memory with this key before decoding;
                    // initViewPager reads cached files with the same key, so the two must stay
                    // equal.
                    final String desStr = "da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d";
                    InputStream ins = null;
                    try {
                        ins = new FileInputStream(response);
                        byte[] decryFileByteArr = FileDesUtil.decryptFile(desStr, ins);
                        ByteArrayInputStream bytein = new ByteArrayInputStream(decryFileByteArr);
                        // ARGB_8888 keeps full colour and alpha for every pixel.
                        Bitmap bmp = BitmapFactory.decodeStream(bytein, null, options);
                        imageView.setImageBitmap(bmp);
                        // Center-crop is applied only if the file is found at the joined path;
                        // otherwise the image keeps the scale type from its layout.
                        if (SdCardTool.fileIsExists(newPath + goodsId + ".jpg")) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                        e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds one page per promotion in list. Each page's image comes from the cache folder when a
     * file named after campCode exists, or is fetched by getImg and filled in later; an invalid
     * campCode is logged and its page left without an image. Page indicators are added only when
     * there are two or more pages.
     */
    private void initViewPager() {
        imageList = new ArrayList<>();
        viewList = new ArrayList<>();
        View view1;
        ImageView imageView;
        ImageView dotImg;
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < list.size(); i++) {
            view1 = inflater.inflate(R.layout.item_tuijian, null);
            imageView = (ImageView) view1.findViewById(R.id.img_tuijian);

            // Cache folder for promotion images, created on demand on each loop pass.
            String path = SdCardTool.getPath() + "Cover" + File.separator + "Activity_IMG" + File.separator;
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
            String goodCode = list.get(i).get("campCode");
            String imgPath = path + goodCode + ".jpg";
            // The same containment check as in getImg also guards the read path here.
            if (goodCode == null || !isInsideFolder(path, goodCode + ".jpg")) {
                Log.w("MyCenterActivity", "invalid campCode: " + goodCode);
            } else if (!SdCardTool.fileIsExists(imgPath)) {
                getImg(goodCode, path, imageView);
            } else {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    final String desStr = "da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d";
                    InputStream ins = null;
                    try {
                        ins = new FileInputStream(new File(imgPath));
                        byte[] decryFileByteArr = FileDesUtil.decryptFile(desStr, ins);
                        ByteArrayInputStream bytein = new ByteArrayInputStream(decryFileByteArr);
                        Bitmap bmp = BitmapFactory.decodeStream(bytein, null, options);
                        imageView.setImageBitmap(bmp);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Page and image are added for every entry, invalid ones included, so indexes in
            // imageList and viewList keep matching list.
            imageList.add(imageView);
            viewList.add(view1);
            // With one promotion no dots are drawn; with three, dot 0 starts pressed and enabled
            // while dots 1 and 2 are plain and disabled.
            if (list.size() > 1) {
                dotImg = new ImageView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.rightMargin = 20;
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                dotImg.setLayoutParams(layoutParams);
                dotImg.setBackgroundResource(R.mipmap.dot);
                if (i == 0) {
                    dotImg.setBackgroundResource(R.mipmap.dot_press);
                    dotImg.setEnabled(true);
                } else {
                    dotImg.setEnabled(false);
                }
                ll_mycenter_point.addView(dotImg);
            }
        }
        // The adapter is set only after viewList is complete, since getCount reads its size.
        viewPager.setAdapter(new MyPageAdapter());
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Moves the pressed dot from lastPosition to the new page. Positions stay below getCount,
     * which equals imageList's size, so the modulo leaves them unchanged; moving from page 0 to
     * page 2 of three presses dot 2, clears dot 0 and stores 2.
     */
    @Override
    public void onPageSelected(int position) {
        int targetIndex = position % imageList.size();
        ll_mycenter_point.getChildAt(targetIndex).setEnabled(true);
        ll_mycenter_point.getChildAt(targetIndex).setBackgroundResource(R.mipmap.dot_press);
        ll_mycenter_point.getChildAt(lastPosition).setEnabled(false);
        ll_mycenter_point.getChildAt(lastPosition).setBackgroundResource(R.mipmap.dot);
        lastPosition = targetIndex;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Reaching idle from a drag without a settle phase means the pager did not move. From the
        // last page it then jumps to the first; from any other page it jumps to the last. With 3
        // pages, pulling past page 2 goes to page 0, and pulling back from page 0 goes to page 2.
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                if (!mIsScrolled) {
                    Log.d("onPageScrollState", "" + lastPosition);
                    if (viewPager.getCurrentItem() == list.size() - 1) {
                        viewPager.setCurrentItem(0);
                    } else {
                        viewPager.setCurrentItem(list.size() - 1);
                    }
                }
                break;
            case ViewPager.SCROLL_STATE_DRAGGING: //滑动状态
                mIsScrolled = false;
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                mIsScrolled = true;
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches every tap by view id, covering both the activity's views and the invite popup's
     * buttons. Collect and settings require login and send a logged-out user to LoginActivity with
     * type login; the login button logs out instead when already logged in. IntentClass.mainintent
     * is called before each startActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                checkVersion();
                break;
            case R.id.btn_invite:
                showPopupWindow();
                break;
            // The friend and pengyouquan cases differ only in the target string given to
            // WXShareUtil; both share the bx_code image and close the popup.
            case R.id.btn_invite_wx:
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.bx_code);
                new WXShareUtil(context, "friend", bmp);
                closePopupWindow();
                break;
            case R.id.btn_invite_pyq:
                Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.mipmap.bx_code);
                new WXShareUtil(context, "pengyouquan", bmp1);
                closePopupWindow();
                break;
            case R.id.btn_invite_wb:
                // Weibo sharing runs only if the package com.sina.weibo is installed; otherwise a
                // toast asks for it. The popup closes either way.
                boolean isInstall = IsInstallingSoftware.installingSoftware(context, "com.sina.weibo");

                if (!isInstall) {
                    ToastBox.setMessage(context, "请先安装最新版微博应用");
                } else {
                    WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                    ImageObject imageObject = new ImageObject();
                    Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.mipmap.bx_code);
                    imageObject.setImageObject(bmp2);
                    weiboMessage.imageObject = imageObject;
                    wbShareHandler.shareMessage(weiboMessage, true);
                }
                closePopupWindow();
                break;
            case R.id.btn_closeinvite:
                closePopupWindow();
                break;
            case R.id.btn_about:
                IntentClass.mainintent(context, AboutActivity.class);
                Intent intent = new Intent(context, AboutActivity.class);
                startActivity(intent);
                break;

            case R.id.btn_back:
                IntentClass.closeintent(context, MyCenterActivity.class);
                // finish ends this screen and returns to the one below it.
                finish();
                break;
            case R.id.btn_register:
                IntentClass.mainintent(context, RegisterActivity.class);
                Intent rintent = new Intent(context, RegisterActivity.class);
                // The type extra is mycenter here, while each LoginActivity opened from this
                // screen gets login.
                rintent.putExtra("type", "mycenter");
                startActivity(rintent);
                break;
            case R.id.btn_login:
                if (isLogin) {
                    exitLogin();
                } else {
                    IntentClass.mainintent(context, LoginActivity.class);
                    Intent lintent = new Intent(context, LoginActivity.class);
                    lintent.putExtra("type", "login");
                    startActivity(lintent);
                }
                break;
            case R.id.btn_collect:
                if (isLogin) {
                    IntentClass.mainintent(context, CollectActivity.class);
                    Intent cintent = new Intent(context, CollectActivity.class);
                    startActivity(cintent);
                } else {
                    IntentClass.mainintent(context, LoginActivity.class);
                    Intent lintent = new Intent(context, LoginActivity.class);
                    lintent.putExtra("type", "login");
                    startActivity(lintent);
                }
                break;
            case R.id.btn_cache:
                //清理缓存
            {
                IntentClass.mainintent(context, CacheActivity.class);
                Intent cintent = new Intent(context, CacheActivity.class);
                startActivity(cintent);
            }

            break;
            case R.id.btn_setting:
                if (isLogin) {
                    IntentClass.mainintent(context, SettingActivity.class);
                    Intent cintent = new Intent(context, SettingActivity.class);
                    startActivity(cintent);
                } else {
                    IntentClass.mainintent(context, LoginActivity.class);
                    Intent lintent = new Intent(context, LoginActivity.class);
                    lintent.putExtra("type", "login");
                    startActivity(lintent);
                }
                break;
            case R.id.ll_ktvip:
                IntentClass.mainintent(context, VipActivity.class);
                startActivity(new Intent(context, VipActivity.class));
                break;
            case R.id.btn_feedback:
                IntentClass.mainintent(context, FeedBackActivity.class);
                Intent intent_fd = new Intent(context, FeedBackActivity.class);
                startActivity(intent_fd);
                break;

            // Tapping the avatar while logged in does nothing.
            case R.id.iv_head:
                if (!isLogin) {
                    IntentClass.mainintent(context, LoginActivity.class);
                    Intent lintent = new Intent(context, LoginActivity.class);
                    lintent.putExtra("type", "login");
                    startActivity(lintent);
                }
                break;
        }
    }

    /**
     * Asks for confirmation, then on OK blanks nine stored profile strings and sets isLogin false
     * before opening LoginActivity. Cancel does nothing; the header picks up the cleared values
     * through loginState on the next resume.
     */
    private void exitLogin() {
        if (isLogin) {
            AlertDialog.Builder builder;
            // From Lollipop the dialog uses the AppCompat light alert theme; older versions get
            // the default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(context);
            }
            builder.setTitle("确定退出登录").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Preference.SetPreference(context, "phoneNum", "");
                    Preference.SetPreference(context, "userId", "");
                    Preference.SetPreference(context, "nickname", "");
                    Preference.SetPreference(context, "city", "");
                    Preference.SetPreference(context, "age", "");
                    Preference.SetPreference(context, "birthDay", "");
                    Preference.SetPreference(context, "gender", "");
                    Preference.SetPreference(context, "headUrl", "");
                    Preference.SetPreference(context, "password", "");
                    Preference.SetBoolean(context, "isLogin", false);
                    IntentClass.mainintent(context, LoginActivity.class);
                    Intent lintent = new Intent(context, LoginActivity.class);
                    lintent.putExtra("type", "login");
                    startActivity(lintent);
                }
            }).setNegativeButton("取消", null).create().show();
            builder.setCancelable(false);
        }
    }

    /**
     * Fills the header from stored preferences. Logged in, it hides register, labels the button
     * 退出, shows the stored nickname or 游客 when that is empty, shows the avatar, then calls
     * getUserInfo to refresh preferences from the server. Logged out, it resets the four header
     * views to their guest state.
     */
    private void loginState() {
        isLogin = Preference.GetBoolean(context, "isLogin");
        if (isLogin) {
            btn_register.setVisibility(View.GONE);
            btn_login.setText("退出");
            userid = Preference.GetPreference(context, "userId");
            nickname = Preference.GetPreference(context, "nickname");
            headUrl = Preference.GetPreference(context, "headUrl");
            if (txt_nickname != null) {
                if (nickname == null || nickname.length() <= 0) {
                    txt_nickname.setText("游客");
                } else {
                    txt_nickname.setText(nickname);
                }
            }
            // A stored headUrl means the avatar is downloaded afresh; without one, the first image
            // found in the Head folder is shown, falling back to the default avatar when there is
            // none or its path is empty.
            if (headUrl.length() > 0) {
                getHeadImg();
            } else {
                List<String> headList = SdCardTool.getImagePathFromSD(SdCardTool.getPath() + "Head" + File.separator);
                if (headList != null && headList.size() > 0) {
                    if (headList.get(0).length() > 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(headList.get(0), options);
                        iv_head.setImageBitmap(bitmap);
                    } else {
                        iv_head.setImageResource(R.mipmap.user_head_default);
                    }
                } else {
                    iv_head.setImageResource(R.mipmap.user_head_default);
                }
            }
            getUserInfo();
        } else {
            btn_register.setVisibility(View.VISIBLE);
            btn_login.setText("登录");
            txt_nickname.setText("游客");
            iv_head.setImageResource(R.mipmap.user_head_default);
        }
    }

    /**
     * Requests the profile for userid and hands the data object to setUserInfo on rspcode 0000. An
     * empty body or unparsable JSON shows the data-failure toast; a network failure or any other
     * rspcode stays silent.
     */
    private void getUserInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userid);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getUserInfo, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String rspcode = jsonObject.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            setUserInfo(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                    }
                } else {
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    /**
     * Copies the server profile into preferences and refreshes the nickname. Of the 26 fields
     * read, nine are written: phoneNo under phoneNum, head under headUrl, and userId, nickname,
     * city, age, birthDay, gender and specInviteCode under their own names. The local nickname
     * shadows the field of the same name, so the field keeps the value loginState read.
     */
    private void setUserInfo(JSONObject data) {
        String acptAddr = data.optString("acptAddr");
        String acptPersnContactPhone = data.optString("acptPersnContactPhone");
        String acptPersnName = data.optString("acptPersnName");
        String adsSwtch = data.optString("adsSwtch");
        String age = data.optString("age");
        String birthDay = data.optString("birthDay");
        String city = data.optString("city");
        String country = data.optString("country");
        String createTime = data.optString("createTime");
        String dealTime = data.optString("dealTime");
        String gender = data.optString("gender");
        String head = data.optString("head");
        String isSecondCert = data.optString("isSecondCert");
        String mblogAcct = data.optString("mblogAcct");
        String mbox = data.optString("mbox");
        String mmsgAcct = data.optString("mmsgAcct");
        String nickname = data.optString("nickname");
        String phoneNo = data.optString("phoneNo");
        String province = data.optString("province");
        String pushSwtch = data.optString("pushSwtch");
        String sourceAppUserId = data.optString("sourceAppUserId");
        String specInviteCode = data.optString("specInviteCode");
        String statusTime = data.optString("statusTime");
        String userId = data.optString("userId");
        String userStatus = data.optString("userStatus");
        String zipCode = data.optString("zipCode");
        Preference.SetPreference(context, "phoneNum", phoneNo);
        Preference.SetPreference(context, "userId", userId);
        Preference.SetPreference(context, "nickname", nickname);
        // City is written only when non-empty, so an empty server value keeps the stored city
        // instead of blanking it.
        if (city != null && city.length() > 0) {

            Preference.SetPreference(context, "city", city);
        }

        Preference.SetPreference(context, "age", age);
        Preference.SetPreference(context, "birthDay", birthDay);
        Preference.SetPreference(context, "gender", gender);
        // The stored headUrl is what loginState passes on to getHeadImg on the next resume.
        Preference.SetPreference(context, "headUrl", head);
        Preference.SetPreference(context, "specInviteCode", specInviteCode);
        if (txt_nickname != null) {
            if (nickname == null || nickname.length() <= 0) {
                txt_nickname.setText("游客");
            } else {
                txt_nickname.setText(nickname);
            }
        }
    }

    /**
     * Shows the cached avatar at once, then prepares the Head folder and downloads headUrl into it
     * under a millisecond-timestamp name, replacing the view's bitmap when the file arrives. The
     * cached bitmap is decoded before the folder is touched, so preparing it does not blank the
     * view.
     */
    private void getHeadImg() {
        String t = String.valueOf(new Date().getTime());
        String headPath = SdCardTool.getPath() + "Head" + File.separator;
        List<String> headList = SdCardTool.getImagePathFromSD(headPath);
        if (headList != null && headList.size() > 0) {
            if (headList.get(0).length() > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(headList.get(0), options);
                iv_head.setImageBitmap(bitmap);
            } else {
                iv_head.setImageResource(R.mipmap.user_head_default);

            }
        } else {
            iv_head.setImageResource(R.mipmap.user_head_default);
        }
        // The folder is created if absent, otherwise passed to SdCardTool.delete before the new
        // download is saved into it.
        File f = new File(headPath);
        if (!f.exists()) {
            f.mkdirs();
        } else {
            SdCardTool.delete(headPath, false);
        }
        // A headUrl containing http is used as is; anything else, such as a relative path, is
        // appended to UrlUtils.URL.
        OkhttpUtil.okHttpDownloadFile(headUrl.contains("http") ? headUrl : UrlUtils.URL + headUrl, new CallBackUtil.CallBackFile(headPath, t + ".jpg") {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(File response) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Concatenating with "" turns the File into its path string for decodeFile.
                Bitmap bitmap = BitmapFactory.decodeFile(response + "", options);
                iv_head.setImageBitmap(bitmap);

            }
        });
    }

    /**
     * Serves the prebuilt views in viewList; each view is its own key object, which is why
     * isViewFromObject compares by identity.
     */
    private class MyPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return viewList.size(); //页数
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // position is below getCount, so the modulo returns position itself; the same view is
            // added to the container and returned as the page key.
            container.addView(viewList.get(position % viewList.size())); //添加view到ViewGroup
            return viewList.get(position % viewList.size());

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object); //从ViewGroup移除view
        }
    }

    /**
     * Builds the full-screen invite popup once. Being focusable and outside-touchable, it closes
     * on back and on outside taps, and every close runs onDismiss to restore the window alpha. Its
     * four buttons route to onClick like the activity's own views.
     */
    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_invite, null, false);
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setOnDismissListener(this);
        btn_invite_wx = (LinearLayout) contentView.findViewById(R.id.btn_invite_wx);
        btn_invite_wx.setOnClickListener(this);
        btn_invite_pyq = (LinearLayout) contentView.findViewById(R.id.btn_invite_pyq);
        btn_invite_pyq.setOnClickListener(this);
        btn_invite_wb = (LinearLayout) contentView.findViewById(R.id.btn_invite_wb);
        btn_invite_wb.setOnClickListener(this);
        btn_closeinvite = contentView.findViewById(R.id.btn_closeinvite);
        btn_closeinvite.setOnClickListener(this);
    }

    /**
     * Shows the invite popup centred, with the activity window dimmed to half opacity.
     * fitPopupWindowOverStatusBar runs after the lazy init because it writes into the popup
     * instance.
     */
    private void showPopupWindow() {
        if (popupWindow == null) {
            initPopupWindow();
        }
        fitPopupWindowOverStatusBar(true);
        backgroundAlpha(0.5f);
        // A fresh inflation of the activity layout serves as the parent view given to
        // showAtLocation.
        View rootView = LayoutInflater.from(context)
                .inflate(R.layout.activity_mycenter, null);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    /**
     * Relies on popupWindow existing; it is reached only from the popup's own buttons, which are
     * wired in initPopupWindow.
     */
    private void closePopupWindow() {
        popupWindow.dismiss();
    }

    /**
     * Sets the whole activity window's alpha: 0.5 dims it behind the popup and 1.0 restores it.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * Sets PopupWindow's private mLayoutInScreen flag by reflection on API 21 and up, so the popup
     * can lay out over the status bar. If the field is missing or inaccessible the error is
     * printed and the popup shows with its default layout.
     */
    public void fitPopupWindowOverStatusBar(boolean needFullScreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                mLayoutInScreen.setAccessible(true);
                mLayoutInScreen.set(popupWindow, needFullScreen);

            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Undoes the dimming from showPopupWindow whenever the popup closes, whether by a button, back
     * or an outside tap.
     */
    @Override
    public void onDismiss() {
        backgroundAlpha(1.0f);
    }

    /**
     * Weibo share outcomes reach these callbacks through doResultIntent in onActivityResult; none
     * of the three takes any action.
     */
    @Override
    public void onWbShareSuccess() {

    }

    @Override
    public void onWbShareCancel() {

    }

    @Override
    public void onWbShareFail() {

    }
}
