/*
 * Handles WeChat SDK callbacks for WeChat login and share, and carries a successful login on to
 * the app's own server. The SDK routes an intent into onCreate or onNewIntent, and handleIntent
 * dispatches it to onResp. A successful auth response starts a chain of three POSTs: exchange the
 * code for a token, fetch the WeChat profile, then send that profile encrypted to the app's login
 * endpoint. The last reply is stored in preferences and decides whether the user is logged in or
 * sent to phone verification. Every network failure ends in fail().
 */
package com.brareto.calligraphy.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.brareto.calligraphy.activitys.LoginActivity;
import com.brareto.calligraphy.activitys.MyApplication;
import com.brareto.calligraphy.activitys.RegisterActivity;
import com.brareto.calligraphy.activitys.VerifyPhoneNumActivity;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

	/**
	 * SDK handle, created and registered in onCreate; the other callbacks use it and assume
	 * onCreate has run.
	 */
	private IWXAPI api;
	private Context context;
	/**
	 * Terminal id read from preferences in onCreate and sent as tmnlId in WXLogin.
	 */
	private String IMEI;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		IMEI = "";
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");
		// Read before handleIntent so the value is set before any response handler can reach
		// WXLogin.
		IMEI = Preference.GetPreference(context, "IMEI");
		try {
			Intent intent = getIntent();
			// A false result means the SDK did not recognise the intent, so no callback will
			// arrive and the activity closes itself.
			boolean result = api.handleIntent(intent, this);
			if (!result) {
				Log.d("WXAPI", "参数不合法，未被SDK处理，退出");
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		api.handleIntent(data, this);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent now being handled, and the activity
		// finishes right after dispatch.
		setIntent(intent);
		api.handleIntent(intent, this);
		finish();
	}
	@Override
	public void onReq(BaseReq baseReq) {
		// Only logs the request as JSON; no incoming request is acted on.
		String str = JSON.toJSONString(baseReq);
		Log.d("WXAPI", "baseReq:" + str);
	}
	@Override
	public void onResp(BaseResp resp) {
		try {
			// The response is serialised with fastjson and parsed again with org.json only to read
			// the auth code. A response with no code field, such as a share result, yields an
			// empty string from optString.
			String s = JSON.toJSONString(resp);
			JSONObject object = new JSONObject(s);
			String code = object.optString("code");
			switch (resp.errCode) {
				// Listed first, but it still only catches codes not matched below. A failed auth
				// shows a login-failed toast, a failed share a share-failed toast, and any other
				// type only closes the activity.
				default:
					// any error code other than success or user cancel
					switch (resp.getType()) {
						case ConstantsAPI.COMMAND_SENDAUTH:
							ToastBox.setMessage(context,"登录失败");
							break;
						case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
							ToastBox.setMessage(context,"分享失败");
							break;
						default:
							break;
					}
					finish();
					break;
				// Only a cancelled login gets a toast; a cancelled share closes silently.
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					switch (resp.getType()) {
						case ConstantsAPI.COMMAND_SENDAUTH:
							ToastBox.setMessage(context,"取消登录");
							break;
						case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
							break;
						default:
							break;
					}
					finish();
					break;
				case BaseResp.ErrCode.ERR_OK:
					switch (resp.getType()) {
						case ConstantsAPI.COMMAND_SENDAUTH:
							// Starts the asynchronous token request. The finish() below runs at
							// once, so the callback chain completes after the activity has been
							// asked to close.
							getWXAccess_token(code);
							break;
						case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
							break;
						default:
							break;
					}
					finish();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastBox.setMessage(context,"微信调启失败");
			finish();
		}


	}

	/**
	 * Posts the auth code with the app id and secret to WeChat's OAuth token endpoint. A non-empty
	 * reply gives access_token and openid, which go on to getWXUserInfo. An empty reply or a JSON
	 * error ends the chain here with no toast and no finish().
	 */
	private void getWXAccess_token(String code) {
		Map<String, String> map = new HashMap<>();
		map.put("appid", "YOUR_WX_APP_ID");
		map.put("secret", "YOUR_WECHAT_APP_SECRET");
		map.put("code", code);
		map.put("grant_type", "authorization_code");
		OkhttpUtil.okHttpPost("https://api.weixin.qq.com/sns/oauth2/access_token", map, new CallBackUtil.CallBackString() {
			@Override
			public void onFailure(Call call, Exception e) {
				fail();
			}

			@Override
			public void onResponse(String response) {
				if (response.length() > 0) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						String access_token = jsonObject.optString("access_token");
						// optString returns "" for a missing key, so an error reply still calls
						// getWXUserInfo with empty values.
						String openid = jsonObject.optString("openid");
						getWXUserInfo(access_token, openid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Fetches the WeChat profile for the token and openid and hands the raw reply text, unparsed,
	 * to WXLogin.
	 */
	private void getWXUserInfo(String access_token, String openid) {
		Map<String, String> map = new HashMap<>();
		map.put("access_token", access_token);
		map.put("openid", openid);
		OkhttpUtil.okHttpPost("https://api.weixin.qq.com/sns/userinfo", map, new CallBackUtil.CallBackString() {
			@Override
			public void onFailure(Call call, Exception e) {
				fail();
			}

			@Override
			public void onResponse(String response) {
				WXLogin(response);
			}
		});

	}

	/**
	 * Wraps the raw WeChat profile string with a stored state, city, terminal type, terminal id
	 * and app version. The whole object is DES-encrypted into one form field named json and posted
	 * to the app's WeChat login URL.
	 */
	private void WXLogin(String response) {
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("wxuser",response);
			jsonObject.put("state",Preference.GetPreference(context,"wxwbstate"));
			jsonObject.put("adddress",Preference.GetPreference(context,"city"));
			jsonObject.put("tmnlType","Android");
			jsonObject.put("tmnlId",IMEI);
			jsonObject.put("version",SystemUtils.getVerName(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String,String> params=new HashMap<>();
		params.put("json",DESUtil.encrypt(context,jsonObject.toString()));
		OkhttpUtil.okHttpPost(UrlUtils.wxLogin, params, new CallBackUtil.CallBackString() {
			@Override
			public void onFailure(Call call, Exception e) {
				fail();
			}

			@Override
			public void onResponse(String response) {
				if(response.length()>0){
					try {
						JSONObject jsonObject=new JSONObject(response);
						String rspcode = jsonObject.optString("rspcode");
						// Only rspcode "0000" counts as success; any other code, or an empty body,
						// shows a login-failed toast.
						if(rspcode.equals("0000")){
							String isRegist = jsonObject.optString("isRegist");
							String rspdesc = jsonObject.optString("rspdesc");
							JSONObject userinfo = jsonObject.optJSONObject("userinfo");
                                // Must run before the next line, because it writes phoneNum from
                                // the server's phoneNo. The phone check below therefore reflects
                                // this login's reply, not an older session.
                                setUserInfo(userinfo);
								String phoneNum = Preference.GetPreference(context, "phoneNum");
							// A stored phone number completes login: isLogin is set and the
							// register and login screens are closed. Without one, the user goes to
							// VerifyPhoneNumActivity.
							if (phoneNum != null && phoneNum.length() > 0) {
								ToastBox.setMessage(context, "登录成功");
								Preference.SetBoolean(context, "isLogin", true);
								IntentClass.closeintent(context, RegisterActivity.class);
								IntentClass.closeintent(context, LoginActivity.class);
								IntentClass.closeintent(context, WXEntryActivity.class);
								MyApplication.finishSingleActivityByClass(RegisterActivity.class);
								MyApplication.finishSingleActivityByClass(LoginActivity.class);
								finish();
							} else {
								Intent intent = new Intent(context, VerifyPhoneNumActivity.class);
								startActivity(intent);
								finish();
							}
						}else{
							ToastBox.setMessage(context, "登录失败");
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					ToastBox.setMessage(context, "登录失败");
					finish();
				}
			}
		});
	}

	/**
	 * Copies selected user fields from the server reply into preferences. Several fields are read
	 * here but never stored.
	 */
	private void setUserInfo(JSONObject jsonObject) {
		String acptAddr = jsonObject.optString("acptAddr");
		String acptPersnContactPhone = jsonObject.optString("acptPersnContactPhone");
		String acptPersnName = jsonObject.optString("acptPersnName");
		String adsSwtch = jsonObject.optString("adsSwtch");
		String age = jsonObject.optString("age");
		String birthDay = jsonObject.optString("birthDay");
		String city = jsonObject.optString("city");
		String country = jsonObject.optString("country");
		String createTime = jsonObject.optString("createTime");
		String dealTime = jsonObject.optString("dealTime");
		String gender = jsonObject.optString("gender");
		String head = jsonObject.optString("head");
		String isSecondCert = jsonObject.optString("isSecondCert");
		String mblogAcct = jsonObject.optString("mblogAcct");
		String mbox = jsonObject.optString("mbox");
		String mmsgAcct = jsonObject.optString("mmsgAcct");
		String nickname = jsonObject.optString("nickname");
		String phoneNo = jsonObject.optString("phoneNo");
		String province = jsonObject.optString("province");
		String pushSwtch = jsonObject.optString("pushSwtch");
		String sourceAppUserId = jsonObject.optString("sourceAppUserId");
		String specInviteCode = jsonObject.optString("specInviteCode");
		String statusTime = jsonObject.optString("statusTime");
		String userId = jsonObject.optString("userId");
		String userStatus = jsonObject.optString("userStatus");
		String zipCode = jsonObject.optString("zipCode");
		Preference.SetPreference(context,"phoneNum",phoneNo);
		Preference.SetPreference(context,"userId",userId);
		Preference.SetPreference(context,"nickname",nickname);
		// city is written only when non-empty, so an empty value keeps the city already stored,
		// which WXLogin also sends as adddress.
		if(city!=null&&city.length()>0){
			Preference.SetPreference(context,"city",city);
		}
		Preference.SetPreference(context,"age",age);
		Preference.SetPreference(context,"birthDay",birthDay);
		Preference.SetPreference(context,"gender",gender);
		Preference.SetPreference(context,"headUrl",head);
		Preference.SetPreference(context,"specInviteCode",specInviteCode);
		Preference.SetPreference(context,"password","123456");
	}

	/**
	 * Shared by all three requests' onFailure handlers: shows the generic failure toast and closes
	 * the activity.
	 */
	private void fail(){
		ToastBox.fail(context);
		finish();
	}

}
