/*
 * Shows the logged-in user's points balance and a list of point-earning tasks, and lets the user
 * sign in for points or share an invitation link to WeChat friends, WeChat Moments or Weibo. Each
 * onResume reads userId, phone and cached points from Preference, then calls loadIntegral, which
 * posts an encrypted request. A successful reply updates the balance and chains into loadTasks,
 * which rebuilds the tasks list that TaskAdapter draws by row position. The sign-in row calls
 * signIn, whose reply calls loadIntegral again, so points and then tasks refresh in that order.
 * The invite row opens a popup whose buttons build the invite link and set shareInProgress, so the
 * resume after coming back from the other app skips one reload.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.util.ApiUrls;
import com.brareto.calligraphy.util.DialogUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.IsInstallingSoftware;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.WXShareUtil;
import com.brareto.calligraphy.views.AutoScaleTextView;
import com.brareto.calligraphy.views.MyListView;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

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
 * Implements WbShareCallback so the Weibo SDK can report share results back to this activity
 * through doResultIntent in onActivityResult.
 */
public class IntegralActivity extends BaseActivity implements WbShareCallback {

	/**
	 * Set to this in onCreate and used by the network callbacks, the adapter and the share
	 * helpers.
	 */
	Context context;
	/**
	 * Recreated with an empty message on each onResume; loadTasks and signIn set their own text
	 * before showing it, and their callbacks hide it.
	 */
	private Loading loadingDialog;

    private LinearLayout backButton;
	private MyListView taskList;
	private TaskAdapter taskAdapter;
	/**
	 * One map per task row, all values kept as strings; only loadTasks fills it, and TaskAdapter
	 * reads it by position on every getView.
	 */
	private List<Map<String, String>> tasks = new ArrayList<>();
	private String userId = "";
	private String phoneNum = "";
	/**
	 * Seeded from the cached "jifen" preference in onResume and replaced after each successful
	 * loadIntegral.
	 */
	private String points  = "";
    /**
     * "1" while a share to another app is under way; the next onResume skips the points reload
     * and sets it back to "0", as do signIn and the 20102/20104 branches of loadTasks.
     */
    private String shareInProgress = "0";

	AutoScaleTextView phoneView;
	AutoScaleTextView pointsView;
	TextView explainView;

    PopupWindow invitePopup;
    LinearLayout wxInviteButton;
    LinearLayout pyqInviteButton;
    LinearLayout wbInviteButton;
    View closeInviteButton;

    // 微博分享
    WbShareHandler shareHandler;

    /**
     * Icons are picked by row position, not by TASK_TYPE, so this order must match the order the
     * server sends tasks; a sixth row would make getView throw ArrayIndexOutOfBoundsException.
     */
    int[] taskIcons = {R.mipmap.jf_signin, R.mipmap.jf_read, R.mipmap.jf_share, R.mipmap.jf_invite, R.mipmap.jf_comment};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_integral);

        // Created and registered in onCreate so it exists before any Weibo share or any
        // onActivityResult call.
        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();

		initViews();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the returned intent to the Weibo SDK, which then calls one of the onWbShare
        // callbacks below.
        shareHandler.doResultIntent(data, this);
    }

    @Override
	protected void onResume() {
		super.onResume();
		// A new dialog on every resume, so the dialog shown by later requests always belongs to
		// the current resume.
		loadingDialog = new Loading(context, "", false);

		userId = Preference.GetPreference(context, "userId");
		phoneNum = Preference.GetPreference(context, "phoneNum");
		points = Preference.GetPreference(context, "jifen");
		if(userId.length() > 0){
            // Keeps the first three characters and everything from index 7, e.g. "12345678901"
            // becomes "123****8901"; a phoneNum shorter than 7 characters makes substring throw
            // StringIndexOutOfBoundsException.
            phoneView.setText(phoneNum.substring(0, 3) + "****" + phoneNum.substring(7));
            // Right after a share the reload is skipped once and the flag is cleared, so the
            // following resume loads as normal.
            if(shareInProgress.equals("0")) {
                loadIntegral();
            } else {
                shareInProgress = "0";
            }
		}else{
		    ToastBox.setMessage(context, "请先登录");
            // With no stored userId the page cannot load anything, so it closes itself through
            // MyApplication.
            MyApplication.finishActivity(IntegralActivity.class);
        }
	}

	private void initViews(){
		backButton = (LinearLayout)findViewById(R.id.btn_back);
		backButton.setOnClickListener( v -> onBackClick(v));
		taskList = (MyListView)findViewById(R.id.lv_task);
		phoneView = (AutoScaleTextView)findViewById(R.id.txt_usernum);
		pointsView = (AutoScaleTextView)findViewById(R.id.txt_userjifen);
		explainView = (TextView)findViewById(R.id.txt_explain);
	}

    /**
     * 后退按钮点击事件
     */
    private static void onBackClick(View view){
        MyApplication.finishActivity(IntegralActivity.class);
    }

    /**
     * 获取积分信息
     */
    private void loadIntegral(){
        // t is the current time in milliseconds, and sign is t with userId appended, e.g. t "123"
        // and userId "45" give "12345".
        String t = String.valueOf(new Date().getTime());
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("t", t);
            reqObj.put("sign",t+userId);
            reqObj.put("userId", userId);
            reqObj.put("tmnlType", "Android");
            reqObj.put("tmnlId", SystemUtils.getIMEI(context));
            reqObj.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        // The whole JSON body is encrypted with DESUtil and sent as the single form field "json";
        // loadTasks and signIn send their requests the same way.
        params.put("json", DESUtil.encrypt(context, reqObj.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.INTEGRAL_URL, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String result) {
                // Every reply that parses returns inside the try, so only an empty body or a
                // JSONException reaches ToastBox.fail below.
                if(result.length() > 0){
                    try {
                        JSONObject object = new JSONObject(result);
                        String rspcode = object.optString("rspcode");
                        String rspdesc = object.optString("rspdesc");
                        if(rspcode.equals("0000")){
                            JSONObject dataObject = object.optJSONObject("data");
                            // The balance is read as a string from data.CURNT_INTEGRAL, shown, and
                            // cached under "jifen" so the next onResume starts from it.
                            points = dataObject.optString("CURNT_INTEGRAL");
                            pointsView.setText(points);
                            Preference.SetPreference(context, "jifen", points);
                            // The task list is requested only after a successful points reply, so
                            // it never refreshes when the points call fails.
                            loadTasks();
                        }else if(rspcode.equals("20102")) {
                            // Code 20102 shows the server's rspdesc in a dialog, and code 20104
                            // sends the user to LoginActivity with type "login"; neither loads
                            // tasks.
                            DialogUtil.showMessageDialog(rspdesc, IntegralActivity.this);
                        } else if(rspcode.equals("20104")){
                            IntentClass.mainintent(context, LoginActivity.class);
                            Intent intent = new Intent(context, LoginActivity .class);
                            intent.putExtra("type", "login");
                            IntegralActivity.this.startActivity(intent);
                        }else{
                            ToastBox.setMessage(context, rspdesc);
                        }
                        return;
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                ToastBox.fail(context);
            }

            @Override
            public void onFailure(Call call, Exception error) {
            }
        });
    }

    /**
     * 加载任务列表
     */
	private void loadTasks(){
        // The message is set before each show because the same dialog is reused by signIn with
        // different text.
        loadingDialog.ChangeDlgMsg("获取任务列表中，请稍等…");
		loadingDialog.show();
		String t = String.valueOf(new Date().getTime());
		JSONObject reqObj = new JSONObject();
		try {
			reqObj.put("t", t);
			reqObj.put("sign",t+userId);
			reqObj.put("userId", userId);
			reqObj.put("tmnlType", "Android");
			reqObj.put("tmnlId", SystemUtils.getIMEI(context));
			reqObj.put("version", SystemUtils.getVerName(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> params = new HashMap<>();
		params.put("json", DESUtil.encrypt(context, reqObj.toString()));
		OkhttpUtil.okHttpPost(ApiUrls.TASK_LIST_URL, params, new CallBackUtil.CallBackString() {
			@Override
			public void onResponse(String result) {
				// Hidden first, so the dialog closes on every path through this callback.
				loadingDialog.hide();
				if(result.length() > 0){
					try {
                        // The old rows are dropped before parsing, so a failed parse or error code
                        // leaves the adapter's list empty; the shown list is told of it.
                        tasks.clear();
                        if (taskAdapter != null) {
                            taskAdapter.notifyDataSetChanged();
                        }
						JSONObject object = new JSONObject(result);
						String rspcode = object.optString("rspcode");
						String rspdesc = object.optString("rspdesc");
						if(rspcode.equals("0000")){
							JSONObject dataObject = object.optJSONObject("data");
                            // The explanation text comes from the top-level "desc", while the task
                            // array comes from data.tasks.
                            String desc = object.optString("desc");
                            explainView.setText(desc);
							JSONArray taskLst = dataObject.optJSONArray("tasks");
							// Each task's fields are copied into a map; with org.json optString, a
							// missing field is stored as "".
							for(int i=0; i<taskLst.length(); i++){
								JSONObject lst = taskLst.optJSONObject(i);
                                String GET_CNT_LIMIT = lst.optString("GET_CNT_LIMIT");
                                String TASK_TYPE = lst.optString("TASK_TYPE");
                                String TASK_DESC = lst.optString("TASK_DESC");
                                String PERCALL_INTEGRAL_VAL = lst.optString("PERCALL_INTEGRAL_VAL");
                                String FNSH_CNT = lst.optString("FNSH_CNT");
                                String CHNL_NAME = lst.optString("CHNL_NAME");

                                Map<String, String> task = new HashMap<String, String>();
                                task.put("GET_CNT_LIMIT", GET_CNT_LIMIT);
                                task.put("TASK_TYPE", TASK_TYPE);
                                task.put("TASK_DESC", TASK_DESC);
                                task.put("PERCALL_INTEGRAL_VAL", PERCALL_INTEGRAL_VAL);
                                task.put("FNSH_CNT", FNSH_CNT);
                                task.put("CHNL_NAME", CHNL_NAME);
                                tasks.add(task);
							}
                            // A fresh adapter is set after each load, so the list is redrawn from
                            // the rebuilt tasks.
                            taskAdapter = new TaskAdapter();
                            taskList.setAdapter(taskAdapter);

						} else if(rspcode.equals("20102")) {
                            // Both error branches clear the share flag so the next resume reloads
                            // normally.
                            shareInProgress = "0";
							DialogUtil.showMessageDialog(rspdesc, IntegralActivity.this);
						} else if(rspcode.equals("20104")){
                            shareInProgress = "0";
							IntentClass.mainintent(context, LoginActivity.class);
							Intent intent = new Intent(context, LoginActivity .class);
							intent.putExtra("type", "login");
							IntegralActivity.this.startActivity(intent);
						}else{
							ToastBox.setMessage(context, rspdesc);
						}
						return;
					}catch (JSONException e){
						e.printStackTrace();
					}
				}
				ToastBox.fail(context);
			}

			@Override
			public void onFailure(Call call, Exception error) {
                loadingDialog.hide();
				ToastBox.fail(context);
			}
		});
	}

    /**
     * 签到
     */
    private void signIn(){
		// Cleared before the request so the resume after a sign-in does a normal reload.
		shareInProgress = "0";
        loadingDialog.ChangeDlgMsg("签到中…");
        loadingDialog.show();
        JSONObject reqObj = new JSONObject();
        String t = String.valueOf(new Date().getTime());
        try {
            reqObj.put("t", t);
            reqObj.put("sign",t+userId);
            reqObj.put("userId", userId);
            reqObj.put("tmnlId", SystemUtils.getIMEI(context));
            reqObj.put("tmnlType","Android");
            reqObj.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, reqObj.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.SIGN_IN_URL, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String result) {
                loadingDialog.hide();
                if (result.length() > 0) {
                    try {
                        JSONObject responseObj = new JSONObject(result);
                        String rspcode = responseObj.optString("rspcode");
                        String rspdesc = responseObj.optString("rspdesc");
                        if (rspcode.equals("0000")) {
                            // When the reply carries a non-empty gameScore object, the toast shows
                            // "+" with its ScoreNum; otherwise it shows rspdesc.
                            JSONObject obj = responseObj.optJSONObject("gameScore");
                            if(obj != null && obj.length() > 0) {
                                String ScoreNum = obj.optString("ScoreNum");
                                obj.optString("chnlId");
                                obj.optString("gameScore");
                                ToastBox.setMessage(context, "签到：+" + ScoreNum);

                            }else{
                                ToastBox.setMessage(context, rspdesc);
                            }
                            // Reloads the points, which then chains into loadTasks, so the balance
                            // and the sign-in row reflect the new state.
                            loadIntegral();

                        } else if (rspcode.equals("20102")) {
                            DialogUtil.showMessageDialog(rspdesc, IntegralActivity.this);

                        } else if (rspcode.equals("20104")) {
                            IntentClass.mainintent(context, LoginActivity.class);
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("type", "login");
                            IntegralActivity.this.startActivity(intent);

                        } else {
                            ToastBox.setMessage(context, rspdesc);
                            // Other codes still reload after showing rspdesc, so the balance and
                            // rows are refreshed even when the sign-in is refused.
                            loadIntegral();
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ToastBox.fail(context);
            }

            @Override
            public void onFailure(Call call, Exception error) {
                loadingDialog.hide();
                ToastBox.fail(context);
            }
        });
    }

	/**
	 * Binds rows straight from the outer tasks list; row 0 is treated as sign-in and row 3 as
	 * invite purely by position.
	 */
	class TaskAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return tasks.size();
		}

		@Override
		public Object getItem(int position) {
			return tasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TaskViewHolder holder ;
			// New rows inflate the item layout and keep their child views in a TaskViewHolder tag;
			// recycled rows reuse the tag and skip the lookups.
			if(convertView == null){
				holder = new TaskViewHolder();
                convertView = View.inflate(context, R.layout.item_integraltask, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.txt_task);
				holder.descView = (TextView)convertView.findViewById(R.id.txt_task_con);
				holder.progressTextView = (AutoScaleTextView)convertView.findViewById(R.id.txt_progress);
				holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress_task);
				holder.iconView = (ImageView)convertView.findViewById(R.id.iv_task);
				convertView.setTag(holder);

			}else{
				holder = (TaskViewHolder) convertView.getTag();
			}

            // Both counts are parsed with Integer.valueOf, so an empty or non-numeric value throws
            // NumberFormatException while the row is drawn.
            int getCntLimit = Integer.valueOf(tasks.get(position).get("GET_CNT_LIMIT"));
            int fnshCnt = Integer.valueOf(tasks.get(position).get("FNSH_CNT"));
            String chnlName = tasks.get(position).get("CHNL_NAME");
            // The title joins channel name and points per completion, e.g. name "X" and value "5"
            // give "X+5".
            holder.titleView.setText(chnlName + "+" + tasks.get(position).get("PERCALL_INTEGRAL_VAL"));
            holder.descView.setText(tasks.get(position).get("TASK_DESC"));
            holder.iconView.setImageResource(taskIcons[position]);
            // The invite row shows only a "去邀请" button and never sets its progress bar.
            if(position != 3) {
                holder.progressBar.setMax(getCntLimit);
                holder.progressBar.setProgress(fnshCnt);
                // With limit 3 and 3 done the row shows "完成"; with limit 1 and 0 done it shows
                // "签到" on row 0 and "未完成" on any other row; with limit 3 and 1 done it shows
                // "1/3".
                if (getCntLimit == fnshCnt) {
                    holder.progressTextView.setText("完成");
                    holder.progressTextView.setClickable(false);
                } else if (getCntLimit == 1) {
                    holder.progressTextView.setText("未完成");
                    if (position == 0) {
                        holder.progressTextView.setText("签到");
                        holder.progressTextView.setClickable(true);
                        // Only row 0, with a limit of 1 and not yet finished, gets a click that
                        // starts signIn.
                        holder.progressTextView.setOnClickListener(view -> onSignInClick(view));
                    }
                } else {
                    holder.progressTextView.setText(fnshCnt + "/" + getCntLimit);
                }
            }else {
                holder.progressTextView.setText("去邀请");
                holder.progressTextView.setClickable(true);
                holder.progressTextView.setOnClickListener(view -> onInviteClick(view));
            }
			return convertView;
		}

        private void onSignInClick(View view) {
            signIn();
        }

        private void onInviteClick(View view) {
            showInvitePopup();
        }

        class TaskViewHolder{
			TextView titleView;
			TextView descView;
            AutoScaleTextView progressTextView;
			ProgressBar progressBar;
			ImageView iconView;
		}
	}

    /**
     * 创建邀请PopupWindow
     */
    private void createInvitePopup(){
        // Built once and reused by later shows; the popup fills the screen, and being focusable
        // and outside-touchable lets a touch outside it or the back key dismiss it.
        View popview = LayoutInflater.from(this).inflate(R.layout.pop_invite, null, false);
        invitePopup = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        invitePopup.setFocusable(true);
        invitePopup.setOutsideTouchable(true);
        invitePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Every dismissal, whether from a button, the back key or an outside touch, undims the
        // activity window.
        invitePopup.setOnDismissListener(() -> onPopupDismiss());

        wxInviteButton = (LinearLayout) popview.findViewById(R.id.btn_invite_wx);
        // All three share buttons pass the same title; each share method also closes the popup.
        wxInviteButton.setOnClickListener( v -> shareToWechat("邀请好友学书法", v));
        pyqInviteButton = (LinearLayout) popview.findViewById(R.id.btn_invite_pyq);
        pyqInviteButton.setOnClickListener( v -> shareToMoments("邀请好友学书法", v));
        wbInviteButton = (LinearLayout) popview.findViewById(R.id.btn_invite_wb);
        wbInviteButton.setOnClickListener( v -> shareToWeibo("邀请好友学书法", v) );
        closeInviteButton = popview.findViewById(R.id.btn_closeinvite);
        closeInviteButton.setOnClickListener( v -> onCloseInviteClick(v) );

    }

    /**
     * 显示邀请PopupWindow
     */
    private void showInvitePopup(){
        // The popup and its buttons are created lazily on the first invite tap.
        if(invitePopup == null){
            createInvitePopup();
        }
        // Lets the popup lay out over the whole screen before it is shown, and the activity window
        // is dimmed to half opacity behind it.
        setPopupLayoutInScreen(true);
        setWindowAlpha(0.5f);
        View popView = LayoutInflater.from(context).inflate(R.layout.activity_mycenter, null);
        invitePopup.showAtLocation(popView, Gravity.CENTER, 0, 0);
    }

    /**
     * 隐藏邀请PopupWindow
     */
    private void dismissInvitePopup(){
        invitePopup.dismiss();
    }

    private void onPopupDismiss(){
        setWindowAlpha(1f);
    }

    private void onCloseInviteClick(View view) {
        dismissInvitePopup();
    }

    /**
     * 分享至微信好友
     */
    private void shareToWechat(String title, View v) {
		// Marks a share in progress so the onResume after returning from WeChat skips the points
		// reload.
		shareInProgress = "1";
        // The wxShare preference is set to false before each WeChat share.
        Preference.SetBoolean(context,"wxShare", false);
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.invitation);
        String inviteCode = Preference.GetPreference(context, ("specInviteCode"));
        // The link is INVITE_URL followed by the DES-encrypted specInviteCode; creating
        // WXShareUtil with target "friend" starts the share.
        new WXShareUtil(context, ApiUrls.INVITE_URL + DESUtil.encrypt(context, inviteCode), "本心书法", title, "friend", thumb);
        dismissInvitePopup();
    }

    /**
     * 分享至朋友圈
     */
    private void shareToMoments(String title, View v) {
		shareInProgress = "1";
        Preference.SetBoolean(context,"wxShare", false);
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.invitation);
        String inviteCode = Preference.GetPreference(context, ("specInviteCode"));
        // Identical to shareToWechat except for the "pengyouquan" target passed to WXShareUtil.
        new WXShareUtil(context, ApiUrls.INVITE_URL + DESUtil.encrypt(context, inviteCode), "本心书法", title, "pengyouquan", thumb);
        dismissInvitePopup();
    }

    /**
     * 分享至微博
     */
    private void shareToWeibo(String title, View v){
		shareInProgress = "1";
        // Weibo sharing goes through the installed "com.sina.weibo" app; without it only a toast
        // is shown.
        boolean wbInstalled = IsInstallingSoftware.installingSoftware(context, "com.sina.weibo");
        if (!wbInstalled) {
            ToastBox.setMessage(context, "请先安装最新版微博应用");
        }else {
            WeiboMultiMessage message = new WeiboMultiMessage();
            TextObject textObject = new TextObject();
            textObject.text = title;
            textObject.title = "本心书法";
            WebpageObject pageObject = new WebpageObject();
            // A new GUID identifies each web page object, so repeated shares are not treated as
            // the same object.
            pageObject.identify = Utility.generateGUID();
            pageObject.title = "本心书法";
            pageObject.description = title;
            String inviteCode = Preference.GetPreference(context, ("specInviteCode"));
            // Uses the same invite link as the WeChat shares.
            pageObject.actionUrl = ApiUrls.INVITE_URL + DESUtil.encrypt(context, inviteCode);
            pageObject.defaultText = "本心书法";
            pageObject.setThumbImage(BitmapFactory.decodeResource(getResources(), R.mipmap.invitation));
            message.textObject = textObject;
            message.mediaObject = pageObject;
            shareHandler.shareMessage(message, true);
        }
        // The popup is dismissed whether or not Weibo was found.
        dismissInvitePopup();
    }

    /**
     * Sets the opacity of the whole activity window; showInvitePopup uses 0.5 and the dismiss
     * listener restores 1.
     */
    public void setWindowAlpha(float alpha){
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    public void setPopupLayoutInScreen(boolean layoutInScreen){
        // The popup's private mLayoutInScreen field is written by reflection only on Lollipop and
        // later; if the field is missing or inaccessible, the stack trace is printed and the popup
        // is shown without it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try {
                Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                mLayoutInScreen.setAccessible(true);
                mLayoutInScreen.set(invitePopup, layoutInScreen);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The Weibo share results, delivered through doResultIntent, change neither the points nor
     * shareInProgress; the next onResume clears the flag.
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
