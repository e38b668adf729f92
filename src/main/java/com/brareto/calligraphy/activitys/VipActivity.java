/*
 * Runs the membership purchase screen: each time it resumes it loads the signed-in user's profile
 * and points, then the package list, lets the user pick a package, optionally take 5 yuan off with
 * points, and pay through Alipay or WeChat Pay. Every server call builds a JSON body carrying a
 * timestamp "t" and a "sign", encrypts it with DESUtil into a single "json" form field, posts it
 * with OkhttpUtil and handles the reply in a callback. An order id is saved in preferences under
 * userId + "orders_id" when an order is created and removed once the server reports it settled or
 * cancelled, so a pay click first checks any leftover order before creating a new one. Alipay
 * results return through a Handler message and are then verified with the server. Failures open a
 * non-cancelable dialog that allows one retry before it only tells the user to contact support.
 */
package com.brareto.calligraphy.activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.VipPackageAdapter;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.pay.PayResult;
import com.brareto.calligraphy.util.ApiUrls;
import com.brareto.calligraphy.util.DeviceInfo;
import com.brareto.calligraphy.util.DialogUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.views.AutoScaleTextView;
import com.brareto.calligraphy.views.CircleImageView;
import com.brareto.calligraphy.views.MyGridView;
import com.brareto.calligraphy.views.MyListView;
import com.brareto.calligraphy.views.XRadioGroup;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.text.DecimalFormat;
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
 * VIP页面
 */
public class VipActivity extends BaseActivity implements View.OnClickListener, XRadioGroup.OnCheckedChangeListener {
    /**
     * Set to this activity in onCreate and used by every toast, dialog, preference read and
     * request, including those made from the Handler and the network callbacks, so it must be
     * assigned before any of them can run.
     */
    private Context context;
    //头部
    private LinearLayout backButton;
    private CircleImageView headImage;
    private AutoScaleTextView nicknameText;
    private ImageView vipImage;
    private TextView finishTimeText;
    private LinearLayout phoneLayout;
    //套餐类型
    private TextView packageText;
    private TextView vipTipsText;
    private TextView svipTipsText;
    private TextView vip1Text;
    private TextView vip2Text;
    private TextView svip1Text;
    private TextView svip2Text;
    //套餐列表
    private MyGridView packageGrid;
    /**
     * One map per package from the package-list reply, keyed by the server's field names such as
     * SERV_CODE and GOODSRMB_PRICE. selectPackage reads entries by grid position, so this list and
     * the adapter built from it must stay in the same order.
     */
    private List<Map<String, String>> packageList = new ArrayList<Map<String, String>>();
    private VipPackageAdapter packageAdapter;
    //价格
    private TextView priceText;
    private LinearLayout pointsLayout;
    private RelativeLayout pointsDeductLayout;
    private TextView userPointsText;
    private TextView deductRmbText;
    private TextView deductPointsText;
    private TextView goodsPriceText;
    private TextView reduceText;
    private ImageView pointsToggle;
    //支付方式
    private RelativeLayout alipayButton;
    private TextView alipayText;
    private RelativeLayout wxpayButton;
    private TextView wxpayText;
    private RadioButton alipayRadio;
    private RadioButton wxpayRadio;
    private LinearLayout payButton;
    //权益列表
    private MyListView explainList;
    private List<Map<String, String>> explainData = new ArrayList<Map<String, String>>();
    //其他
    private TextView privilegeText;//权益
    /**
     * Created and registered again on every WeChat payment in startWxPay, then used from the
     * background payment thread.
     */
    IWXAPI wxApi;
    /**
     * Shared progress dialog; each request sets its message and shows it, and the response,
     * failure or error-dialog path is what hides it.
     */
    private Loading loadingDialog;
    private ImageView bottomVipImage;
    private ImageView bottomSvipImage;
    private XRadioGroup payGroup;
    //变量参数
    private String headUrl = "";
    private String nickname = "";
    private String userId = "";
    private String phoneNum = "";
    /**
     * Kept in sync by the radio group listener and by taps on the payment rows. When an order is
     * created, the prepay request is chosen from this field, not from the string passed to
     * createOrder.
     */
    private String payType = "1";//支付方式 1alipay 2wxpay
    /**
     * SERV_CODE of the selected package. Empty means nothing is selected, which blocks the pay
     * button; resetPriceState clears it whenever user info is reloaded.
     */
    private String servId = "";//服务类型
    /**
     * Order being paid: filled from the create-order reply or, on a pay click, from the order id
     * saved in preferences, and sent as orderNo by the prepay, status and settle requests.
     */
    private String ordersId = "";
    /**
     * Sent as servType when creating an order and as vipType when fetching the package list.
     */
    private String vipType = "vip";
    /**
     * Points balance from the CURNT_INTEGRAL field of the user-info reply; selectPackage parses it
     * with Integer.valueOf, so it must hold a whole number once a package can be tapped.
     */
    private String points = "";//积分
    private String pendingValue = "";
    /**
     * Undiscounted price of the selected package as text; toggleUsePoints subtracts 5 from it to
     * show the deducted price and restores it when turned off.
     */
    private String priceValue = "0";
    private String exchangeUnit = "";
    /**
     * "1" while the points deduction is on, "0" otherwise; sent as isIntegralExchange when the
     * order is created.
     */
    private String useIntegral = "0";
    /**
     * "5" while the deduction is on, "0" otherwise; resetPriceState sets it to "0" on every
     * resume, before any order can be created.
     */
    private String exchangeRmbValue = "1";
    /**
     * INTEGRAL_EXCHANGE_ONE of the selected package; five times this value is the number of points
     * the deduction uses.
     */
    private String exchangePoints = "";
    /**
     * State of the points toggle. Only toggleUsePoints flips it; loadUserInfo forces it back to
     * false together with the toggle image and the reduction text.
     */
    private boolean pointsDeducted = false;
    private boolean isVip = false;
    /**
     * Created with the no-argument constructor during activity construction, so it runs on the
     * main thread; startAlipay hands its result here so toasts and follow-up requests happen on
     * that thread.
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1001 is the code startAlipay puts on its message; other messages are ignored.
            if (msg.what == 1001) {
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                Log.i("Pay", "Pay:" + payResult.getResult());
                String resultInfo = payResult.getResultStatus();
                // On "9000" the stored order id is kept, because checkAlipayResult and then
                // checkAlipayCancel still have to confirm the order with the server. Every other
                // status drops the stored id, so the next pay click creates a fresh order instead
                // of querying this one.
                if (TextUtils.equals(resultInfo, "9000")) {
                    ToastBox.setMessage(context, "支付成功");
                    checkAlipayResult();
                } else {
                    if (TextUtils.equals(resultInfo, "6001")) {
                        ToastBox.setMessage(context, "取消支付");
                        Preference.RemovePreference(context, userId + "orders_id");
                    } else {
                        ToastBox.setMessage(context, "支付失败");
                        Preference.RemovePreference(context, userId + "orders_id");
                    }
                }
            }
        }
    };
    /**
     * "0" until the retry on a network-error dialog has been used, then "1"; handleNetworkError
     * picks its message and button from it, and each pay click resets it to "0", giving every
     * attempt one retry.
     */
    String errorType = "0";
    AlertDialog errorDialog = null;
    /**
     * Same one-retry flag as errorType, but for the dialog about a leftover order from an earlier
     * payment.
     */
    AlertDialog orderErrorDialog = null;
    String orderErrorState = "0";
    /**
     * paymentMethod value from the order-query reply; onOrderErrorAction uses it to choose which
     * status check to retry.
     */
    String paymentMethod = "";

    /**
     * Button action once the retry has been used: the dialog only closes and no request is made.
     */
    private void dismissOrderErrorDialog(View v) {
        orderErrorDialog.dismiss();
    }

    /**
     * Grid taps pass only the position on; the package data comes from packageList.
     */
    private void onPackageItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
        selectPackage(position);
    }

    /**
     * s is the code that handleOrderError was called with. With "1" the order status is queried
     * again, by checkWxResult when paymentMethod is "alipay" and by checkAlipayOrderStatus
     * otherwise; any other code retries the settle request through checkWxCancel. orderErrorState
     * is set first, so if the retry fails too, the next dialog offers only a dismiss button.
     */
    private void onOrderErrorAction(String s, View v) {
        orderErrorState = "1";
        orderErrorDialog.dismiss();
        if (s.equals("1")) {
            if (paymentMethod.equals("alipay")) {
                checkWxResult();
            } else {
                checkAlipayOrderStatus();
            }
        } else {
            checkWxCancel();
        }
    }

    /**
     * s is the message shown and s2 the code forwarded to onNetworkErrorAction. The dialog is kept
     * in errorDialog so the button handlers can close it.
     */
    private void showNetworkErrorDialog(String s, String s2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogLayout = View.inflate(context,
                R.layout.pop_yichang, null);
        TextView dialogText = (TextView) dialogLayout.findViewById(R.id.txt_yichangtishi);
        dialogText.setText(s);
        Button dialogButton = (Button) dialogLayout.findViewById(R.id.btn_yichang);
        if (errorType.equals("0")) {
            dialogButton.setText("重试");
            dialogButton.setOnClickListener(v -> onNetworkErrorAction(s2, v));
        } else {
            dialogButton.setText("确定");
            dialogButton.setOnClickListener(v -> dismissErrorDialog(v));
        }
        builder.setView(dialogLayout);
        errorDialog = builder.create();
        // With cancel disabled, back or an outside tap cannot close it; the user has to press the
        // retry or confirm button.
        errorDialog.setCancelable(false);
        errorDialog.show();
    }

    /**
     * map is the prepayinfo object from the WeChat prepay reply. optString returns an empty string
     * for any missing key, so the request is still built and sent; the WeChat app receives it
     * through sendReq.
     */
    private void startWxPay(JSONObject map) {
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        wxApi.registerApp("YOUR_WX_APP_ID");
        String nonceStr = map.optString("noncestr");
        String packageValue = map.optString("package");
        String aSign = map.optString("sign");
        String pId = map.optString("partnerid");
        String pre = map.optString("prepayid");
        String appId = map.optString("appid");
        String mTimestamp = map.optString("timestamp");
        // The request is sent from a new thread; the not-installed toast is posted back with
        // runOnUiThread because this code runs off the main thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                if (wxApi.isWXAppInstalled()) {
                    PayReq request = new PayReq();
                    request.appId = appId;
                    request.partnerId = pId;
                    request.prepayId = pre;
                    request.packageValue = packageValue;
                    request.nonceStr = nonceStr;
                    request.timeStamp = mTimestamp;
                    request.sign = aSign;
                    wxApi.sendReq(request);
                } else {
                    runOnUiThread(() -> ToastBox.setMessage(context, "请先安装最新版微信应用"));
                }
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void dismissErrorDialog(View v) {
        errorDialog.dismiss();
    }

    /**
     * s ("alipay" or "wxpay") is sent as the order's payType. On rspcode "0000" the new order id
     * is saved, then the prepay request is chosen from the payType field. Code 20102 shows the
     * server's message in a dialog, 20104 opens the login screen, and any other code shows rspdesc
     * as a toast.
     */
    private void createOrder(String s) {
        loadingDialog.ChangeDlgMsg("订单生成中，请稍等…");
        loadingDialog.show();
        JSONObject bizContent = new JSONObject();
        try {
            // The sign is the timestamp string followed by userId, e.g. t "123" with userId "u9"
            // gives "123u9"; every request in this class builds the same t/sign pair.
            String timeStmp = String.valueOf(new Date().getTime());
            bizContent.put("t", timeStmp);
            bizContent.put("sign", timeStmp + userId);
            bizContent.put("userId", userId);
            bizContent.put("servId", servId);
            bizContent.put("servType", vipType);
            bizContent.put("payType", s);
            // These two fields carry the points toggle state into the order: "1" and "5" when the
            // deduction is on, "0" and "0" when it is off.
            bizContent.put("isIntegralExchange", useIntegral);
            bizContent.put("exchangeRmb", exchangeRmbValue);
            bizContent.put("tmnlIp", DeviceInfo.getIpAddress(context));
            bizContent.put("tmnlType", "Android");
            bizContent.put("tmnlId", SystemUtils.getIMEI(context));
            bizContent.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 提交数据
        Map<String, String> params = new HashMap<>();
        // The whole JSON body travels encrypted in one form field named "json"; the server replies
        // in plain JSON with rspcode and rspdesc.
        params.put("json", DESUtil.encrypt(context, bizContent.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.CREATE_ORDER, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                loadingDialog.hide();
                if (response.length() > 0) {
                    try {
                        JSONObject tJason = new JSONObject(response);
                        String rspCode = tJason.optString("rspcode");
                        String errDesc = tJason.optString("rspdesc");
                        if (rspCode.equals("0000")) {
                            JSONObject orderInfo = tJason.optJSONObject("orderinfo");
                            ordersId = orderInfo.optString("ordersId");
                            String goods_code = orderInfo.optString("goods_code");
                            String product_id = orderInfo.optString("product_id");
                            String money = orderInfo.optString("money");
                            String nonce_str = orderInfo.optString("nonce_str");
                            // Saved before the payment app opens, so if the payment is interrupted
                            // the next pay click finds this id and checks its status through
                            // checkPendingOrder instead of creating a duplicate order.
                            Preference.SetPreference(context, userId + "orders_id", ordersId);
                            if (payType.equals("1")) {
                                requestAlipayOrder();
                            } else {
                                requestWxPrepay();
                            }
                        } else {
                            loadingDialog.hide();
                            if (rspCode.equals("20102")) {
                                DialogUtil.showMessageDialog(errDesc, VipActivity.this);
                            } else if (rspCode.equals("20104")) {
                                // Response code 20104 sends the user to the login screen with type
                                // "login".
                                IntentClass.mainintent(context, LoginActivity.class);
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("type", "login");
                                startActivity(intent);
                            } else {
                                ToastBox.setMessage(context, errDesc);
                            }
                        }
                    } catch (JSONException e) {
                        loadingDialog.hide();
                        ToastBox.fail(context);
                        e.printStackTrace();
                    }
                } else {
                    loadingDialog.hide();
                    ToastBox.fail(context);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                ToastBox.fail(context);
                loadingDialog.hide();
            }
        });
    }

    /**
     * s "1" repeats the Alipay result query; any other code repeats the settle request. errorType
     * becomes "1" first, so a second failure shows the contact-support message with only a dismiss
     * button.
     */
    private void onNetworkErrorAction(String s, View v) {
        errorType = "1";
        errorDialog.dismiss();
        if (s.equals("1")) {
            checkAlipayResult();
        } else {
            checkAlipayCancel();
        }
    }

    /**
     * orderNo here is not an order id but the retry code ("1" or "2") that handleOrderError
     * received, passed through to onOrderErrorAction.
     */
    private void showOrderErrorDialog(String s, String orderNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogLayout = View.inflate(context,
                R.layout.pop_yichang, null);
        TextView dialogText = (TextView) dialogLayout.findViewById(R.id.txt_yichangtishi);
        dialogText.setText(s);
        Button dialogButton = (Button) dialogLayout.findViewById(R.id.btn_yichang);
        if (orderErrorState.equals("0")) {
            dialogButton.setText("重试");
            dialogButton.setOnClickListener(v -> onOrderErrorAction(orderNo, v));
        } else {
            dialogButton.setText("确定");
            dialogButton.setOnClickListener(v -> dismissOrderErrorDialog(v));
        }
        builder.setView(dialogLayout);
        orderErrorDialog = builder.create();
        orderErrorDialog.setCancelable(false);
        orderErrorDialog.show();
    }

    /**
     * Marks the tapped cell, copies its code and price into the order fields, and hides the points
     * rows, showing them again only if this package qualifies. It qualifies when the balance
     * covers five exchange units, the exchange type is "1" and the code is "serv_Avip_12".
     * Example: points "600" and INTEGRAL_EXCHANGE_ONE "100" give 600 >= 500, so the row reads
     * "可用500积分", and with the deduction on, a price of "98" shows "93.00".
     */
    private void selectPackage(int position) {
        packageAdapter.setSelection(position);
        packageAdapter.notifyDataSetChanged();
        servId = packageList.get(position).get("SERV_CODE");
        priceValue = packageList.get(position).get("GOODSRMB_PRICE");
        priceText.setText(packageList.get(position).get("GOODSRMB_PRICE"));
        goodsPriceText.setText("¥" + packageList.get(position).get("GOODSRMB_PRICE"));
        pointsLayout.setVisibility(View.GONE);
        pointsDeductLayout.setVisibility(View.GONE);
        String exchangeType = packageList.get(position).get("INTEGRAL_EXCHANGE_TYPE");
        exchangePoints = packageList.get(position).get("INTEGRAL_EXCHANGE_ONE");
        DecimalFormat fNum = new DecimalFormat("0.00");
        // 控制显示
        if (Integer.valueOf(points) >= Integer.valueOf(exchangePoints) * 5) {
            if (exchangeType.equals("1") && servId.equals("serv_Avip_12")) {
                pointsLayout.setVisibility(View.VISIBLE);
                pointsDeductLayout.setVisibility(View.VISIBLE);
                userPointsText.setText(exchangePoints);
                deductRmbText.setText("抵¥5.00");
                deductPointsText.setText("共" + points + "积分，可用" + Integer.valueOf(exchangePoints) * 5 + "积分，抵¥5.00");
                // 积分
                exchangeUnit = exchangePoints;
                // If the deduction was already on from a previous package, the discounted price is
                // shown directly without changing the toggle state.
                if (pointsDeducted) {
                    reduceText.setText("-¥5.00");
                    priceText.setText(fNum.format(Double.valueOf(priceValue).doubleValue() - 5) + "");
                }
            }
        }
        // Keeps the order fields consistent: if the deduction was on but this package does not
        // show the points row, turning it off resets useIntegral and exchangeRmbValue to "0" and
        // restores the full price.
        if (pointsDeducted && pointsLayout.getVisibility() == View.GONE) {
            toggleUsePoints();
        }
    }

    private void onPointsToggleClick(View v) {
        toggleUsePoints();
    }

    /**
     * s is only forwarded to the dialog's retry action ("1" repeats the result query, anything
     * else repeats the settle request); the message depends on whether the retry was already used.
     */
    private void handleNetworkError(String s) {
        if (loadingDialog.isShowing()) {
            loadingDialog.hide();
        }
        String errorDesc = "";
        if (errorType.equals("0")) {
            errorDesc = "网络异常，请重试！！！";
        } else {
            errorDesc = "交易异常，请联系客服！！！";
        }
        showNetworkErrorDialog(errorDesc, s);
    }

    /**
     * Works like handleNetworkError but for a leftover order: s "1" leads to a status re-query on
     * retry, "2" to a settle retry.
     */
    private void handleOrderError(String s) {
        if (loadingDialog.isShowing()) {
            loadingDialog.hide();
        }
        String errorDesc = "";
        if (orderErrorState.equals("0")) {
            errorDesc = "上次订单交易异常，请重试！！！";
        } else {
            errorDesc = "交易异常，请联系客服！！！";
        }
        showOrderErrorDialog(errorDesc, s);
    }

    /**
     * s is the order id found in preferences. Status code "1" opens the order-error dialog whose
     * retry re-queries the status, and "3" opens one whose retry settles the order. Any other
     * status drops the stored id and creates a new order for the current selection, or asks the
     * user to pick a package if none is selected.
     */
    private void checkPendingOrder(String s) {
        loadingDialog.ChangeDlgMsg("数据加载中…");
        loadingDialog.show();
        String timeStmp = String.valueOf(new Date().getTime());
        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("t", timeStmp);
            bizContent.put("sign", timeStmp + userId);
            bizContent.put("userId", userId);
            bizContent.put("orderNo", s);
            bizContent.put("tmnlType", "Android");
            bizContent.put("tmnlId", SystemUtils.getIMEI(context));
            bizContent.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 提交数据
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", DESUtil.encrypt(context, bizContent.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.QUERY_ORDER, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                loadingDialog.hide();
                if (response.length() > 0) {
                    try {
                        JSONObject tJason = new JSONObject(response);
                        String rspCode = tJason.optString("rspcode");
                        // Read before the rspcode check but used only on success.
                        JSONObject orderInfo = tJason.optJSONObject("orderInfo");
                        if (rspCode.equals("0000")) {
                            String orderStatusCode = orderInfo.optString("orderStatusCode");
                            paymentMethod = orderInfo.optString("paymentMethod");
                            if (orderStatusCode.equals("1")) {
                                handleOrderError("1");
                            } else if (orderStatusCode.equals("3")) {
                                handleOrderError("2");
                            } else {
                                Preference.RemovePreference(context, userId + "orders_id");
                                if (servId.length() > 0) {
                                    if (payType.equals("1")) {
                                        createOrder("alipay");
                                    } else {
                                        createOrder("wxpay");
                                    }
                                } else {
                                    ToastBox.setMessage(context, "请选择套餐类型");
                                }
                            }
                        } else {
                            ToastBox.fail(context);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.fail(context);
                    }
                } else {
                    ToastBox.fail(context);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                loadingDialog.hide();
                ToastBox.fail(context);
            }
        });
    }

    /**
     * Binds every view and listener. The Alipay radio starts checked so the UI matches payType's
     * default "1".
     */
    private void initViews() {
        phoneLayout = (LinearLayout) findViewById(R.id.ll_vip_phone);
        backButton = (LinearLayout) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        payButton = (LinearLayout) findViewById(R.id.btn_pay);
        payButton.setOnClickListener(this);
        headImage = (CircleImageView) findViewById(R.id.iv_head);
        vipImage = (ImageView) findViewById(R.id.iv_isvip);
        nicknameText = (AutoScaleTextView) findViewById(R.id.txt_nickname);
        finishTimeText = (TextView) findViewById(R.id.txt_finishtime);
        vipTipsText = (TextView) findViewById(R.id.txt_tips_vip);
        svipTipsText = (TextView) findViewById(R.id.txt_tips_svip);
        packageGrid = (MyGridView) findViewById(R.id.gv_vippackage);
        packageGrid.setOnItemClickListener((parent, view, position, id) -> onPackageItemClick(parent, view, position, id));
        priceText = (TextView) findViewById(R.id.txt_price);
        explainList = (MyListView) findViewById(R.id.lv_explained);
        alipayText = (TextView) findViewById(R.id.txt_alipay);
        wxpayText = (TextView) findViewById(R.id.txt_wxpay);
        payGroup = (XRadioGroup) findViewById(R.id.rg_pay);
        payGroup.setOnCheckedChangeListener(this);
        alipayRadio = (RadioButton) findViewById(R.id.rb_alipay);
        alipayRadio.setChecked(true);
        wxpayRadio = (RadioButton) findViewById(R.id.rb_wxpay);
        alipayButton = (RelativeLayout) findViewById(R.id.btn_alipay);
        alipayButton.setOnClickListener(this);
        wxpayButton = (RelativeLayout) findViewById(R.id.btn_wxpay);
        wxpayButton.setOnClickListener(this);
        packageText = (TextView) findViewById(R.id.txt_viptaocan);
        vip1Text = (TextView) findViewById(R.id.txt_vip1);
        vip2Text = (TextView) findViewById(R.id.txt_vip2);
        svip1Text = (TextView) findViewById(R.id.txt_svip1);
        svip2Text = (TextView) findViewById(R.id.txt_svip2);
        bottomVipImage = (ImageView) findViewById(R.id.iv_bottom_vip);
        bottomSvipImage = (ImageView) findViewById(R.id.iv_bottom_svip);
        privilegeText = (TextView) findViewById(R.id.txt_tequan);
        pointsLayout = (LinearLayout) findViewById(R.id.ll_usejfdk);
        pointsDeductLayout = (RelativeLayout) findViewById(R.id.rl_userjfdk);
        userPointsText = (TextView) findViewById(R.id.txt_userjf);
        deductRmbText = (TextView) findViewById(R.id.txt_dkrmb);
        deductPointsText = (TextView) findViewById(R.id.txt_userjfdk);
        goodsPriceText = (TextView) findViewById(R.id.txt_goodsrmb);
        reduceText = (TextView) findViewById(R.id.txt_jianrmb);
        pointsToggle = (ImageView) findViewById(R.id.tb_jfdk);
        pointsToggle.setOnClickListener(v -> onPointsToggleClick(v));
    }

    /**
     * Flips between deduction on and off. Turning it on sets useIntegral "1" and exchangeRmbValue
     * "5" and shows the price minus 5, e.g. priceValue "128" shows "123.00". Turning it off
     * restores "0", "0" and the raw price text. The state flag is flipped last, after the branch
     * that reads it.
     */
    private void toggleUsePoints() {
        String exchangeRmb = "0";
        if (!pointsDeducted) {
            useIntegral = "1";
            exchangeRmb = "5";
            pointsToggle.setImageResource(R.mipmap.vip_jfdk_s);
            DecimalFormat format = new DecimalFormat("0.00");
            reduceText.setText("-¥5.00");
            priceText.setText(format.format(Double.valueOf(priceValue) - 5) + "");
        } else {
            useIntegral = "0";
            exchangeRmb = "0";
            pointsToggle.setImageResource(R.mipmap.vip_jfdk_n);
            reduceText.setText("-¥0.00");
            priceText.setText(priceValue);
        }
        exchangeRmbValue = exchangeRmb;
        pointsDeducted = !pointsDeducted;
    }

    /**
     * Clears the fields taken from a package selection so no order can be created from stale data.
     * The toggle flag and image are left alone; loadUserInfo resets those itself.
     */
    private void resetPriceState() {
        useIntegral = "0";
        exchangeRmbValue = "0";
        servId = "";
        priceText.setText("0");
        goodsPriceText.setText("¥0.00");
    }

    /**
     * The first image found in the local Head folder is shown at once, or the default avatar if
     * there is none. The folder is then created, or passed to SdCardTool.delete if it already
     * exists, and a fresh copy is downloaded under a timestamp file name. A relative headUrl is
     * prefixed with UrlUtils.URL. On download failure nothing changes, so the image already set
     * stays.
     */
    private void loadHeadImage() {
        String timeStmp = String.valueOf(new Date().getTime());
        String headPath = SdCardTool.getPath() + "Head" + File.separator;
        List<String> headList = SdCardTool.getImagePathFromSD(headPath);
        if (headList != null && headList.size() > 0 && headList.get(0).length() > 0) {
            BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
            Bitmap bitMap = BitmapFactory.decodeFile(headList.get(0), factoryOptions);
            headImage.setImageBitmap(bitMap);
        } else {
            headImage.setImageResource(R.mipmap.user_head_default);
        }
        File isExist = new File(headPath);
        if (!isExist.exists()) {
            isExist.mkdirs();
        } else {
            SdCardTool.delete(headPath, false);
        }
        OkhttpUtil.okHttpDownloadFile(headUrl.contains("http") ? headUrl : UrlUtils.URL + headUrl,
                new CallBackUtil.CallBackFile(headPath, timeStmp + ".jpg") {
                    @Override
                    public void onResponse(File file) {
                        BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
                        Bitmap bitMap = BitmapFactory.decodeFile(String.valueOf(file),
                                factoryOptions);
                        headImage.setImageBitmap(bitMap);
                    }

                    @Override
                    public void onFailure(Call call, Exception e) {

                    }
                });
    }

    /**
     * The points rows, toggle and price are reset first because the package list is about to be
     * rebuilt and any previous selection becomes invalid. On success the reply updates the
     * nickname, the points and the role; for role_id "role002" it shows the VIP header and expiry
     * date. It then requests the package list, so packages arrive only after points is known,
     * which selectPackage depends on. A network failure is ignored silently.
     */
    private void loadUserInfo() {
        // 重置积分
        pointsLayout.setVisibility(View.GONE);
        pointsDeductLayout.setVisibility(View.GONE);
        pointsToggle.setImageResource(R.mipmap.vip_jfdk_n);
        reduceText.setText("-¥0.00");
        resetPriceState();
        pointsDeducted = false;
        String timeStmp = String.valueOf(new Date().getTime());
        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("t", timeStmp);
            bizContent.put("sign", timeStmp + userId);
            bizContent.put("userId", userId);
            bizContent.put("tmnlType", "Android");
            bizContent.put("tmnlId", SystemUtils.getIMEI(context));
            bizContent.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 提交数据
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", DESUtil.encrypt(context, bizContent.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.USER_INFO, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject tJason = new JSONObject(response);
                        String rspCode = tJason.optString("rspcode");
                        if (rspCode.equals("0000")) {
                            JSONObject data = tJason.optJSONObject("data");
                            String nick = data.optString("nickname");
                            nicknameText.setText(nick);
                            JSONObject roleInfo = data.optJSONObject("roleInfo");
                            JSONObject userAccInfo = data.optJSONObject("userAccInfo");
                            points = userAccInfo.optString("CURNT_INTEGRAL");
                            // Points, role id and the VIP flag are also stored in preferences
                            // under "jifen", "role_id" and "isVip".
                            Preference.SetPreference(context, "jifen", points);
                            String finishTime = roleInfo.optString("finishTime");
                            String role_id = roleInfo.optString("role_id");
                            Preference.SetPreference(context, "role_id", role_id);
                            if (role_id.equals("role002")) {
                                // VIP
                                isVip = true;
                                vipImage.setImageResource(R.mipmap.vip_yes);
                                packageText.setText("VIP套餐");
                                privilegeText.setText("VIP特权");
                                phoneLayout.setVisibility(View.VISIBLE);
                                vipTipsText.setVisibility(View.VISIBLE);
                                svipTipsText.setVisibility(View.GONE);
                                // Keeps the text before the first space, so a finishTime of "X Y"
                                // is shown as "X到期".
                                finishTimeText.setText(finishTime.split(" ")[0] + "到期");
                                Preference.SetBoolean(context, "isVip", true);
                            } else {
                                isVip = false;
                                vipImage.setImageResource(R.mipmap.vip_no);
                                finishTimeText.setText("");
                                Preference.SetBoolean(context, "isVip", false);
                            }
                            loadPackageList();
                        } else if (rspCode.equals("20102")) {
                            DialogUtil.showMessageDialog(tJason.optString("rspdesc"), VipActivity.this);
                        } else if (rspCode.equals("20104")) {
                            IntentClass.mainintent(context, LoginActivity.class);
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("type", "login");
                            startActivity(intent);
                        } else {
                            ToastBox.setMessage(context, tJason.optString("rspdesc"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.fail(context);
                    }
                } else {
                    ToastBox.fail(context);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {

            }
        });
    }

    /**
     * The list is cleared before the request, and a new adapter is created on every successful
     * reply, so no cell stays selected after a reload. Entries keep the order of the server's
     * vipdata array.
     */
    private void loadPackageList() {
        loadingDialog.ChangeDlgMsg("正在加载套餐类型，请稍等…");
        loadingDialog.show();
        // 清空Grid
        packageList.clear();
        String timeStmp = String.valueOf(new Date().getTime());
        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("t", timeStmp);
            bizContent.put("sign", timeStmp + userId);
            bizContent.put("userId", userId);
            bizContent.put("vipType", vipType);
            bizContent.put("tmnlType", "Android");
            bizContent.put("tmnlId", SystemUtils.getIMEI(context));
            bizContent.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 提交数据
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", DESUtil.encrypt(context, bizContent.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.VIP_PACKAGE_LIST, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                loadingDialog.hide();
                if (response.length() > 0) {
                    try {
                        JSONObject tJason = new JSONObject(response);
                        String rspCode = tJason.optString("rspcode");
                        String errDesc = tJason.optString("rspdesc");
                        if (rspCode.equals("0000")) {
                            JSONArray vipData = tJason.optJSONArray("vipdata");
                            for (int i = 0; i < vipData.length(); i++) {
                                JSONObject vipItem = vipData.optJSONObject(i);
                                String servCode = vipItem.optString("SERV_CODE");
                                String servName = vipItem.optString("SERV_NAME");
                                String servDesc = vipItem.optString("SERV_DESC");
                                String effTime = vipItem.optString("EFF_TIME");
                                String expTime = vipItem.optString("EXP_TIME");
                                String priceKnife = vipItem.optString("GOODS_KNIFE_PRICE");
                                String priceRmb = vipItem.optString("GOODSRMB_PRICE");
                                String statusId = vipItem.optString("STATUS_ID");
                                String exchangeType = vipItem.optString("INTEGRAL_EXCHANGE_TYPE");
                                String exchangeRatio = vipItem.optString("INTEGRAL_EXCHANGE_RATIO");
                                String exchangeOne = vipItem.optString("INTEGRAL_EXCHANGE_ONE");
                                String originalPrice = vipItem.optString("ORIGINAL_PRICE");
                                Map<String, String> packageMap = new HashMap<String, String>();
                                packageMap.put("SERV_CODE", servCode);
                                packageMap.put("SERV_NAME", servName);
                                packageMap.put("SERV_DESC", servDesc);
                                packageMap.put("EFF_TIME", effTime);
                                packageMap.put("EXP_TIME", expTime);
                                packageMap.put("GOODS_KNIFE_PRICE", priceKnife);
                                packageMap.put("GOODSRMB_PRICE", priceRmb);
                                packageMap.put("STATUS_ID", statusId);
                                packageMap.put("INTEGRAL_EXCHANGE_TYPE", exchangeType);
                                packageMap.put("INTEGRAL_EXCHANGE_RATIO", exchangeRatio);
                                packageMap.put("INTEGRAL_EXCHANGE_ONE", exchangeOne);
                                packageMap.put("ORIGINAL_PRICE", originalPrice);
                                packageList.add(packageMap);
                            }
                            packageAdapter = new VipPackageAdapter(context, packageList);
                            packageGrid.setAdapter(packageAdapter);
                        } else {
                            ToastBox.setMessage(context, errDesc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.fail(context);
                    }
                } else {
                    ToastBox.fail(context);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                ToastBox.fail(context);
                loadingDialog.hide();
            }
        });
    }

    /**
     * Asks the server to sign the Alipay order for ordersId; the prepayinfo string in a "0000"
     * reply is handed to startAlipay unchanged, and any other code shows rspdesc.
     */
    private void requestAlipayOrder() {
        String timeStmp = String.valueOf(new Date().getTime());
        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("t", timeStmp);
            bizContent.put("sign", timeStmp + userId);
            bizContent.put("userId", userId);
            bizContent.put("orderNo", ordersId);
            bizContent.put("tmnlType", "Android");
            bizContent.put("tmnlId", SystemUtils.getIMEI(context));
            bizContent.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 提交数据
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, bizContent.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.ALIPAY_PREPAY, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                loadingDialog.hide();
                if (response.length() > 0) {
                    try {
                        JSONObject tJason = new JSONObject(response);
                        String rspCode = tJason.optString("rspcode");
                        String errDesc = tJason.optString("rspdesc");
                        if (rspCode.equals("0000")) {
                            String payInfo = tJason.optString("prepayinfo");
                            startAlipay(payInfo);
                        } else {
                            ToastBox.setMessage(context, errDesc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.fail(context);
                    }
                } else {
                    ToastBox.fail(context);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                loadingDialog.hide();
                ToastBox.fail(context);
            }
        });
    }

    /**
     * Same request shape as requestAlipayOrder, but the reply's prepayinfo is an object whose
     * fields startWxPay copies into a WeChat PayReq.
     */
    private void requestWxPrepay() {
        String timeStmp = String.valueOf(new Date().getTime());
        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("t", timeStmp);
            bizContent.put("sign", timeStmp + userId);
            bizContent.put("userId", userId);
            bizContent.put("orderNo", ordersId);
            bizContent.put("tmnlType", "Android");
            bizContent.put("tmnlId", SystemUtils.getIMEI(context));
            bizContent.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", DESUtil.encrypt(context, bizContent.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.WXPAY_PREPAY, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject tJason = new JSONObject(response);
                        String rspCode = tJason.optString("rspcode");
                        String errDesc = tJason.optString("rspdesc");
                        if (rspCode.equals("0000")) {
                            JSONObject prepayInfo = tJason.optJSONObject("prepayinfo");
                            startWxPay(prepayInfo);
                        } else {
                            ToastBox.setMessage(context, errDesc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.fail(context);
                    }
                } else {
                    ToastBox.fail(context);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                ToastBox.fail(context);
            }
        });
    }

    /**
     * Verifies an Alipay payment the SDK reported as successful. Only orderStatusCode "3" moves on
     * to checkAlipayCancel. Any other code, a non-"0000" reply, unparsable JSON, an empty body or
     * a network failure goes to handleNetworkError("1"), whose retry runs this query again. The
     * loading dialog stays up until that dialog or the next request's response hides it.
     */
    private void checkAlipayResult() {
        loadingDialog.ChangeDlgMsg("订单结果查询中，请稍等…");
        loadingDialog.show();
        String timeStmp = String.valueOf(new Date().getTime());
        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("t", timeStmp);
            bizContent.put("sign", timeStmp + userId);
            bizContent.put("userId", userId);
            bizContent.put("orderNo", ordersId);
            bizContent.put("tmnlType", "Android");
            bizContent.put("tmnlId", SystemUtils.getIMEI(context));
            bizContent.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 提交数据
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", DESUtil.encrypt(context, bizContent.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.ALIPAY_ORDER_STATUS, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject tJason = new JSONObject(response);
                        String rspCode = tJason.optString("rspcode");
                        String errDesc = tJason.optString("rspdesc");
                        if (rspCode.equals("0000")) {
                            String orderStatus = tJason.optString("orderStatus");
                            String orderStatusCode = tJason.optString("orderStatusCode");
                            if (orderStatusCode.equals("3")) {
                                checkAlipayCancel();
                            } else {
                                handleNetworkError("1");
                            }
                        } else {
                            handleNetworkError("1");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handleNetworkError("1");
                    }
                } else {
                    handleNetworkError("1");
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                handleNetworkError("1");
            }
        });
    }

    /**
     * Asks the server to settle the order. handleResult "2" or "4" removes the stored order id;
     * any other outcome opens the network-error dialog with code "2", whose retry repeats this
     * call, so the id stays stored until a settle succeeds.
     */
    private void checkAlipayCancel() {
        String timeStmp = String.valueOf(new Date().getTime());
        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("t", timeStmp);
            bizContent.put("sign", timeStmp + userId);
            bizContent.put("userId", userId);
            bizContent.put("orderNo", ordersId);
            bizContent.put("tmnlType", "Android");
            bizContent.put("tmnlId", SystemUtils.getIMEI(context));
            bizContent.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 提交数据
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", DESUtil.encrypt(context, bizContent.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.HANDLE_ORDER, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                loadingDialog.hide();
                if (response.length() > 0) {
                    try {
                        JSONObject tJason = new JSONObject(response);
                        String rspCode = tJason.optString("rspcode");
                        String errDesc = tJason.optString("rspdesc");
                        if (rspCode.equals("0000")) {
                            String handleResult = tJason.optString("handleResult");
                            ToastBox.setMessage(context, errDesc);
                            if (handleResult.equals("2") || handleResult.equals("4")) {
                                Preference.RemovePreference(context, userId + "orders_id");
                            } else {
                                handleNetworkError("2");
                            }
                        } else {
                            handleNetworkError("2");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handleNetworkError("2");
                    }
                } else {
                    handleNetworkError("2");
                }
                // Runs after every response that arrives, even one that opened the error dialog,
                // refreshing role, expiry and points; a transport failure skips it.
                loadUserInfo();
            }

            @Override
            public void onFailure(Call call, Exception e) {
                handleNetworkError("2");
            }
        });
    }

    /**
     * Unlike the other status checks, userId and the order id are read from preferences instead of
     * the fields, and the request goes to WXPAY_ORDER_STATUS. Code "3" leads to checkAlipayCancel;
     * every other outcome opens the leftover-order dialog with code "1".
     */
    private void checkAlipayOrderStatus() {
        loadingDialog.ChangeDlgMsg("订单结果查询中，请稍等…");
        loadingDialog.show();
        String timeStmp = String.valueOf(new Date().getTime());
        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("t", timeStmp);
            bizContent.put("sign", timeStmp + Preference.GetPreference(context, "userId"));
            bizContent.put("userId", Preference.GetPreference(context, "userId"));
            bizContent.put("orderNo", Preference.GetPreference(context, Preference.GetPreference(context, "userId") + "orders_id"));
            bizContent.put("tmnlType", "Android");
            bizContent.put("tmnlId", SystemUtils.getIMEI(context));
            bizContent.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 提交数据
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", DESUtil.encrypt(context, bizContent.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.WXPAY_ORDER_STATUS, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject tJason = new JSONObject(response);
                        String rspCode = tJason.optString("rspcode");
                        String errDesc = tJason.optString("rspdesc");
                        if (rspCode.equals("0000")) {
                            String orderStatus = tJason.optString("orderStatus");
                            String orderStatusCode = tJason.optString("orderStatusCode");
                            if (orderStatusCode.equals("3")) {
                                checkAlipayCancel();
                            } else {
                                handleOrderError("1");
                            }
                        } else {
                            handleOrderError("1");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handleOrderError("1");
                    }
                } else {
                    handleOrderError("1");
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                handleOrderError("1");
            }
        });
    }

    /**
     * Posts ordersId to ALIPAY_ORDER_STATUS; orderStatusCode "3" continues to checkWxCancel, and
     * every other outcome, including failures, opens the leftover-order dialog with code "1".
     */
    private void checkWxResult() {
        loadingDialog.ChangeDlgMsg("订单结果查询中，请稍等…");
        loadingDialog.show();
        String timeStmp = String.valueOf(new Date().getTime());
        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("t", timeStmp);
            bizContent.put("sign", timeStmp + userId);
            bizContent.put("userId", userId);
            bizContent.put("orderNo", ordersId);
            bizContent.put("tmnlType", "Android");
            bizContent.put("tmnlId", SystemUtils.getIMEI(context));
            bizContent.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 提交数据
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", DESUtil.encrypt(context, bizContent.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.ALIPAY_ORDER_STATUS, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject tJason = new JSONObject(response);
                        String rspCode = tJason.optString("rspcode");
                        String errDesc = tJason.optString("rspdesc");
                        if (rspCode.equals("0000")) {
                            String orderStatus = tJason.optString("orderStatus");
                            String orderStatusCode = tJason.optString("orderStatusCode");
                            if (orderStatusCode.equals("3")) {
                                checkWxCancel();
                            } else {
                                handleOrderError("1");
                            }
                        } else {
                            handleOrderError("1");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handleOrderError("1");
                    }
                } else {
                    handleOrderError("1");
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                handleOrderError("1");
            }
        });
    }

    /**
     * Same settle request as checkAlipayCancel, but failures open the leftover-order dialog with
     * code "2" instead of the network-error dialog; handleResult "2" or "4" removes the stored
     * order id.
     */
    private void checkWxCancel() {
        String timeStmp = String.valueOf(new Date().getTime());
        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("t", timeStmp);
            bizContent.put("sign", timeStmp + userId);
            bizContent.put("userId", userId);
            bizContent.put("orderNo", ordersId);
            bizContent.put("tmnlType", "Android");
            bizContent.put("tmnlId", SystemUtils.getIMEI(context));
            bizContent.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 提交数据
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", DESUtil.encrypt(context, bizContent.toString()));
        OkhttpUtil.okHttpPost(ApiUrls.HANDLE_ORDER, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                loadingDialog.hide();
                if (response.length() > 0) {
                    try {
                        JSONObject tJason = new JSONObject(response);
                        String rspCode = tJason.optString("rspcode");
                        String errDesc = tJason.optString("rspdesc");
                        if (rspCode.equals("0000")) {
                            String handleResult = tJason.optString("handleResult");
                            ToastBox.setMessage(context, errDesc);
                            if (handleResult.equals("2") || handleResult.equals("4")) {
                                Preference.RemovePreference(context, userId + "orders_id");
                            } else {
                                handleOrderError("2");
                            }
                        } else {
                            handleOrderError("2");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handleOrderError("2");
                    }
                } else {
                    handleOrderError("2");
                }
                loadUserInfo();
            }

            @Override
            public void onFailure(Call call, Exception e) {
                handleOrderError("2");
            }
        });
    }

    /**
     * Keeps payType in step with the radio group: rb_alipay gives "1", rb_wxpay gives "2", and any
     * other id leaves it unchanged.
     */
    @Override
    public void onCheckedChanged(XRadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_alipay:
                payType = "1";
                break;
            case R.id.rb_wxpay:
                payType = "2";
                break;
            default:
                break;
        }
    }

    /**
     * PayTask.payV2 blocks until the Alipay flow finishes, so it runs on its own thread; its
     * result map goes back as message 1001 to payHandler, where resultStatus decides the next
     * step.
     */
    public void startAlipay(final String payInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(VipActivity.this);
                Map<String, String> result = alipay.payV2(payInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = 1001;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void onClick(View v) {
        // btn_back closes this screen through MyApplication; btn_pay starts or resumes a payment;
        // the two payment rows only change the selected method.
        switch (v.getId()) {
            case R.id.btn_back:
                MyApplication.finishActivity(VipActivity.class);
                break;
            case R.id.btn_pay:
                // Both retry flags are reset so that each pay attempt gets one retry on every
                // error dialog it opens.
                errorType = "0";
                orderErrorState = "0";
                // A stored order id means an earlier payment was never confirmed; its status is
                // checked first, and a new order is created only if that check finds it in a
                // status other than "1" or "3".
                String OrdersId = Preference.GetPreference(context, userId + "orders_id");
                if (OrdersId != null && OrdersId.length() > 0) {
                    ordersId = OrdersId;
                    checkPendingOrder(OrdersId);
                } else {
                    if (servId.length() > 0) {
                        if (payType.equals("1")) {
                            createOrder("alipay");
                        } else {
                            createOrder("wxpay");
                        }
                    } else {
                        ToastBox.setMessage(context, "请选择套餐类型");
                    }
                }
                break;
            case R.id.btn_alipay:
                payType = "1";
                alipayRadio.setChecked(true);
                break;
            case R.id.btn_wxpay:
                payType = "2";
                wxpayRadio.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * context is assigned before the Loading dialog and views are created because both use it;
     * data loading is left to onResume so it runs on every return to the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = VipActivity.this;
        setContentView(R.layout.activity_vip);
        // 新建Loading
        loadingDialog = new Loading(context, "", false);
        // 初始化
        initViews();
    }

    /**
     * Preferences are read again on every resume, so returning from login or from a payment app
     * shows current data. With an empty userId the screen shows a login prompt and closes itself;
     * otherwise prices are reset and user info, which then triggers the package list, is reloaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 获取
        headUrl = Preference.GetPreference(context, "headUrl");
        userId = Preference.GetPreference(context, "userId");
        nickname = Preference.GetPreference(context, "nickname");
        phoneNum = Preference.GetPreference(context, "phoneNum");
        if (userId.length() > 0) {
            resetPriceState();
            loadUserInfo();
            if (headUrl.length() > 0) {
                loadHeadImage();
            } else {
                headImage.setImageResource(R.mipmap.user_head_default);
            }
            nicknameText.setText(nickname);
        } else {
            ToastBox.setMessage(context, "请先登录");
            MyApplication.finishActivity(VipActivity.class);
        }
    }
}
