/*
 * Confirms the outcome of a WeChat payment and shows it to the user. The SDK hands the launching
 * intent to onResp. A reported success starts a chain of two encrypted server calls:
 * queryOrderStatus first, then queryPayResult only if the order status code is "3". A failure in
 * either call goes through showError, which offers one retry of the failed step and after that
 * only a final message. The order number is stored in preferences under the key userId +
 * "orders_id". It is removed on cancel, on failure reported by WeChat, and on confirmed success.
 */
package com.brareto.calligraphy.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.util.ApiUrls;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
    private IWXAPI api;
	private Loading loading;
	private Context context;
	/**
	 * "0" until the first retry click, then "1"; it chooses both the dialog text and whether the
	 * button retries or closes.
	 */
	String errorState="0";//重试状态
	/**
	 * Holds the most recent error dialog so the button handlers can dismiss it.
	 */
	AlertDialog dialog = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		context = this;
		loading = new Loading(context, "", false);
        
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

        // Parses the launching intent and, when it carries an SDK response, calls back onResp on
        // this activity.
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        api.handleIntent(intent, this);
		// While a query is running the activity stays open so its callback can still show the
		// result; otherwise it closes at once.
		if (!loading.isShowing()) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq arg0) {
	}

	@Override
	public void onResp(BaseResp resp) {

		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			// A code of 0 is only the client's report, so the server is asked to confirm before
			// anything is shown.
			if (resp.errCode == 0){//支付成功，确认交易状态
				queryOrderStatus();
			}
			else {
				if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {//用户取消
					ToastBox.setMessage(this, "取消支付");
					// With userId "42" the key is "42orders_id"; removing it drops the stored
					// order number.
					Preference.RemovePreference(context, Preference.GetPreference(context, "userId") + "orders_id");
				}
				else {
					ToastBox.setMessage(this, "支付失败");
					Preference.RemovePreference(context, Preference.GetPreference(context, "userId") + "orders_id");
				}
				// Every code other than 0 ends the flow here, after the message.
				finish();//结束交易流程
			}
		}
	}

	private void queryOrderStatus(){//查询订单状态
		this.loading.ChangeDlgMsg("订单结果查询中，请稍等…");
		// The loading dialog stays up across queryPayResult until that call's response or
		// showError hides it.
		this.loading.show();

		String time = String.valueOf(new Date().getTime());
		JSONObject data = new JSONObject();
		try {
			//公共部分
			data.put("t", time);
			// The sign is the timestamp followed by the user id, e.g. t "1000" and userId "42"
			// give "100042".
			data.put("sign", time + Preference.GetPreference(context, "userId"));
			data.put("userId", Preference.GetPreference(context, "userId"));
			// The order number is looked up with the user-specific key described above.
			data.put("orderNo", Preference.GetPreference(context, Preference.GetPreference(context, "userId") + "orders_id"));
			data.put("tmnlType", "Android");
			data.put("tmnlId", SystemUtils.getIMEI(context));
			data.put("version", SystemUtils.getVerName(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String,String> params = new HashMap<>();
		// The whole JSON body is DES-encrypted and sent as a single form field named "json".
		params.put("json", DESUtil.encrypt(context, data.toString()));
		OkhttpUtil.okHttpPost(ApiUrls.QUERY_ORDER_STATUS, params, new CallBackUtil.CallBackString() {
			@Override
			public void onResponse(String response) {
				// An empty body, a rspcode other than "0000", or unparsable JSON all fall through
				// to showError("1").
				if(response.length() > 0) {
					try {
						JSONObject res = new JSONObject(response);
						String rspcode = res.optString("rspcode");
						String rspdesc = res.optString("rspdesc");

						if(rspcode.equals("0000")) {
							String orderStatus = res.optString("orderStatus");
							String orderStatusCode = res.optString("orderStatusCode");
							// Only status code "3" continues; any other value, including a missing
							// one (optString gives ""), counts as failure.
							if(orderStatusCode.equals("3")){//支付成功，查询支付结果
								queryPayResult();
							}else {//支付失败
								showError("1");
							}
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Type "1" makes a retry repeat the order-status query.
				showError("1");
			}

			@Override
			public void onFailure(Call call, Exception e) {
				showError("1");
			}
		});
	}

	private void queryPayResult(){//查询支付结果
		String time = String.valueOf(new Date().getTime());
		JSONObject data = new JSONObject();
		try {
			//公共部分
			data.put("t", time);
			data.put("sign", time + Preference.GetPreference(context, "userId"));
			data.put("userId", Preference.GetPreference(context, "userId"));
			data.put("orderNo", Preference.GetPreference(context, Preference.GetPreference(context, "userId") + "orders_id"));
			data.put("tmnlType", "Android");
			data.put("tmnlId", SystemUtils.getIMEI(context));
			data.put("version", SystemUtils.getVerName(context));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String,String> params = new HashMap<>();
		params.put("json", DESUtil.encrypt(context, data.toString()));
		OkhttpUtil.okHttpPost(ApiUrls.QUERY_PAY_RESULT, params, new CallBackUtil.CallBackString() {
			@Override
			public void onResponse(String response) {
				loading.hide();
				if(response.length() > 0) {
					try {
						JSONObject res = new JSONObject(response);
						String rspcode = res.optString("rspcode");
						String rspdesc = res.optString("rspdesc");

						if (rspcode.equals("0000")) {
							String handleResult = res.optString("handleResult");
							// Results "2" and "4" both count as success, and the toast shows the
							// server's rspdesc.
							if (handleResult.equals("2") || handleResult.equals("4")) {//支付成功
								ToastBox.setMessage(context, rspdesc);
								finish();
								Preference.RemovePreference(context, Preference.GetPreference(context, "userId") + "orders_id");
								return;
							} else { //支付失败
								showError("2");
							}
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Type "2" makes a retry repeat only the pay-result query, not the order-status
				// step.
				showError("2");
			}

			@Override
			public void onFailure(Call call, Exception e) {
				showError("2");
			}
		});
	}

	private void showError(String type){
		if(loading.isShowing()){
			loading.hide();
		}
		// The first failure offers a retry; once a retry has been made, any later failure shows
		// the contact-support message.
		if(errorState.equals("0")){
			showErrorDialog("网络异常，请重试！！！", type);
		}else {
			showErrorDialog("交易异常，请联系客服！！！", type);
		}
	}

	private void showErrorDialog(String errorMsg, String type){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = View.inflate(context, R.layout.pop_yichang, null);
		TextView txt_yichangtishi = view.findViewById(R.id.txt_yichangtishi);
		txt_yichangtishi.setText(errorMsg);
		Button btn_yichang =  view.findViewById(R.id.btn_yichang);
		if(errorState.equals("0")){
			btn_yichang.setText("重试");
			// The lambda captures type so the retry restarts at the step that failed.
			btn_yichang.setOnClickListener(view1 -> onRetryClicked(type, view1));
		}else {
			btn_yichang.setText("确定");
			btn_yichang.setOnClickListener(view1 -> onConfirmClicked(view1));
		}
		builder.setView(view);
		dialog = builder.create();
		// Not cancelable, so the user has to press the button to leave it.
		dialog.setCancelable(false);
		dialog.show();
	}

	private void onRetryClicked(String type, View v){
		// Set before re-querying so that a second failure shows the final dialog instead of
		// another retry.
		errorState = "1";
		dialog.dismiss();
		if(type.equals("1")){
			queryOrderStatus();
		}else {
			queryPayResult();
		}
	}

	private void onConfirmClicked(View v){
		dialog.dismiss();
		// Closes the activity without removing the stored order number.
		finish();
	}
}
