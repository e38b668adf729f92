/*
 * Exercises the VIP purchase screen and the WeChat pay result screen against the test server: a
 * user is logged in, a package is picked from the grid, the pay button is pressed, and the outcome
 * is read from toasts, the app's own dialogs, the pending order stored under userId + "orders_id",
 * and the server's log. The static PayTask.answer field sets the Alipay result code used in a test
 * and is reset to "6001" after each test. lastOrder finds an order's number from the server's
 * creation log line, and sent counts the requests that carried that number, so tests can check
 * exactly which status calls each path made.
 */
package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.brareto.calligraphy.activitys.VipActivity;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VipTest extends ServerTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by login() in each test; lastOrder and the pending-order preference key both depend on
     * it.
     */
    private String userId;

    @After
    public void unpaid() {
        // Resetting after each test keeps a test that sets a paid answer from leaking it into the
        // next.
        PayTask.answer = "6001";
    }

    @Test
    public void vipPageShowsUserPackagesAndPayChoice() throws Exception {
        userId = login();
        // The head path is stored before the page opens so the page can load the uploaded image.
        Preference.SetPreference(app, "headUrl", uploadHead(7, 5));
        VipActivity a = openVip();
        ImageView head = a.findViewById(R.id.iv_head);
        // Waiting for width 7 ties the shown bitmap to the 7 by 5 image uploaded above.
        waitFor(() -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 7);
        assertEquals(Preference.GetPreference(app, "nickname"), text(a, R.id.txt_nickname));
        assertEquals("", text(a, R.id.txt_finishtime));
        // A user who has not bought VIP has an empty finish time and the vip_no icon.
        assertEquals(R.mipmap.vip_no, resId(a, R.id.iv_isvip));
        GridView grid = a.findViewById(R.id.gv_vippackage);
        assertEquals(3, grid.getAdapter().getCount());
        // Position 2 is the 128.00 package, shown as the price and with a ¥ sign as the goods
        // amount.
        pick(a, 2);
        assertEquals("128.00", text(a, R.id.txt_price));
        assertEquals("¥128.00", text(a, R.id.txt_goodsrmb));
        TextView cell = grid.getAdapter().getView(2, null, grid).findViewById(R.id.txt_package_name);
        assertEquals("VIP年卡", cell.getText().toString());
        // The picked cell's name is drawn in white.
        assertEquals(app.getResources().getColor(R.color.white), cell.getCurrentTextColor());
        // For this fresh user the points row stays hidden even with the 128.00 package picked.
        assertEquals(View.GONE, a.findViewById(R.id.ll_usejfdk).getVisibility());
        // Alipay is the pay choice checked by default.
        assertTrue(((RadioButton) a.findViewById(R.id.rb_alipay)).isChecked());
    }

    @Test
    public void buyingWithAlipayEndsUnpaid() throws Exception {
        userId = login();
        VipActivity a = openVip();
        pick(a, 0);
        a.findViewById(R.id.btn_pay).performClick();
        // With the default answer "6001" the pay attempt ends with the cancel toast.
        waitFor(() -> "取消支付".equals(ShadowToast.getTextOfLatestToast()));
        String order = lastOrder("serv_Avip_1 15.00 by alipay");
        assertEquals(1, sent("aliPrepay", order));
        // After a cancel no pending order is kept for the user.
        assertEquals("", Preference.GetPreference(app, userId + "orders_id"));
    }

    @Test
    public void weChatPaySuccessIsCheckedAndFoundUnpaid() throws Exception {
        userId = login();
        String order = payWithWeChat();
        // The pay result screen is started with the intent the WeChat SDK channel produced for a
        // success answer.
        Activity w = Robolectric.buildActivity(WXPayEntryActivity.class, weChatAnswer(BaseResp.ErrCode.ERR_OK))
                .setup().get();
        waitFor(() -> "网络异常，请重试！！！".equals(dialogText()));
        // A success answer is checked with the server by one queryOrderStatus request for this
        // order.
        assertEquals(1, sent("queryOrderStatus", order));
        clickDialog("重试");
        waitFor(() -> "交易异常，请联系客服！！！".equals(dialogText()));
        clickDialog("确定");
        assertTrue(w.isFinishing());
        // Because the check never confirmed payment, the order stays stored as pending.
        assertEquals(order, Preference.GetPreference(app, userId + "orders_id"));
    }

    @Test
    public void weChatPaySuccessReachingTheOpenPayPageKeepsItForTheCheck() throws Exception {
        userId = login();
        String order = payWithWeChat();
        ActivityController<WXPayEntryActivity> w = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent(app, WXPayEntryActivity.class)).setup();
        w.newIntent(weChatAnswer(BaseResp.ErrCode.ERR_OK));
        waitFor(() -> "网络异常，请重试！！！".equals(dialogText()));
        // The screen stays open while the check dialog is showing.
        assertFalse(w.get().isFinishing());
        assertEquals(1, sent("queryOrderStatus", order));
    }

    @Test
    public void weChatCancelAndFailureShowTheirMessageAndDropTheOrder() throws Exception {
        userId = login();
        // Each row pairs a WeChat error code with the toast it must produce.
        Object[][] cases = {{BaseResp.ErrCode.ERR_USER_CANCEL, "取消支付"}, {BaseResp.ErrCode.ERR_COMM, "支付失败"}};
        for (Object[] c : cases) {
            // A pending order is seeded first so its removal can be seen.
            Preference.SetPreference(app, userId + "orders_id", "ORD1");
            Activity w = Robolectric.buildActivity(WXPayEntryActivity.class, weChatAnswer((Integer) c[0]))
                    .setup().get();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertEquals("", Preference.GetPreference(app, userId + "orders_id"));
            assertTrue(w.isFinishing());
        }
    }

    @Test
    public void pendingOrderIsOfferedForRecoveryWithItsOwnNumber() throws Exception {
        userId = login();
        String order = payWithWeChat();
        VipActivity fresh = openVip();
        fresh.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> "上次订单交易异常，请重试！！！".equals(dialogText()));
        // Pressing pay on a fresh page first asks about the pending order by its own number, with
        // one queryOrder request.
        assertEquals(1, sent("queryOrder", order));
        clickDialog("重试");
        waitFor(() -> "交易异常，请联系客服！！！".equals(dialogText()));
        // Retrying checks the same order once through wxOrderStatus, and the order stays pending.
        assertEquals(1, sent("wxOrderStatus", order));
        assertEquals(order, Preference.GetPreference(app, userId + "orders_id"));
    }

    @Test
    public void alipayPaidAnswerIsCheckedWithTheServerWhichSaysUnpaidAndLaterRecovered() throws Exception {
        userId = login();
        // "9000" makes the Alipay step report a paid result, which the app then checks with the
        // server.
        PayTask.answer = "9000";
        VipActivity a = openVip();
        pick(a, 0);
        a.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> "网络异常，请重试！！！".equals(dialogText()));
        // The success toast is shown even though the server check that follows reports a problem.
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        String order = lastOrder("by alipay");
        assertEquals(1, sent("aliOrderStatus", order));
        clickDialog("重试");
        waitFor(() -> "交易异常，请联系客服！！！".equals(dialogText()));
        assertEquals(order, Preference.GetPreference(app, userId + "orders_id"));
        // a fresh page offers the pending Alipay order for recovery, by its own number
        a.finish();
        VipActivity fresh = openVip();
        fresh.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> "上次订单交易异常，请重试！！！".equals(dialogText()));
        clickDialog("重试");
        waitFor(() -> "交易异常，请联系客服！！！".equals(dialogText()));
        // Three aliOrderStatus requests for this one order are counted across both pages, so the
        // fresh page checked the same order number.
        assertEquals(3, sent("aliOrderStatus", order));
    }

    @Test
    public void pointsDeductionOnlyForTheYearCardAndNotCarriedToAnother() throws Exception {
        userId = login();
        // The user's invite code is read from the server's user info reply.
        String code = post(UrlUtils.getUserInfo, new JSONObject().put("userId", userId)).getJSONObject("data")
                .getString("specInviteCode");
        for (int i = 0; i < 5; i++) {
            // Five users registered with this code give the 100 points the page shows below.
            register(code);
        }
        VipActivity a = openVip();
        pick(a, 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_usejfdk).getVisibility());
        // 100 points are worth ¥5.00, so with deduction turned on the 128.00 year card costs
        // 128.00 - 5.00 = 123.00.
        assertEquals("共100积分，可用100积分，抵¥5.00", text(a, R.id.txt_userjfdk));
        a.findViewById(R.id.tb_jfdk).performClick();
        assertEquals("123.00", text(a, R.id.txt_price));
        assertEquals("-¥5.00", text(a, R.id.txt_jianrmb));
        pick(a, 0);
        // Switching to position 0 hides the points row and its price, 15.00, has no deduction.
        assertEquals(View.GONE, a.findViewById(R.id.ll_usejfdk).getVisibility());
        assertEquals("15.00", text(a, R.id.txt_price));
        a.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> "取消支付".equals(ShadowToast.getTextOfLatestToast()));
        // The order for position 0 is logged at 15.00.
        lastOrder("serv_Avip_1 15.00 by alipay");
        pick(a, 2);
        // Returning to the year card shows 128.00 again, so the deduction turned on earlier was
        // not kept.
        assertEquals("128.00", text(a, R.id.txt_price));
        a.findViewById(R.id.tb_jfdk).performClick();
        // The toast is reset so the wait below needs the toast from this second attempt, not the
        // earlier one.
        ShadowToast.reset();
        a.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> "取消支付".equals(ShadowToast.getTextOfLatestToast()));
        // With deduction turned on again, the year card order is logged at 123.00.
        lastOrder("serv_Avip_12 123.00 by alipay");
    }

    @Test
    public void payNeedsAPackageAndThePageALogin() throws Exception {
        VipActivity out = Robolectric.buildActivity(VipActivity.class, new Intent(app, VipActivity.class)).setup().get();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // Without a login the page shows a toast and finishes at once.
        assertTrue(out.isFinishing());
        userId = login();
        VipActivity a = openVip();
        a.findViewById(R.id.btn_pay).performClick();
        // Pressing pay with no package picked only shows a toast.
        assertEquals("请选择套餐类型", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    /** Registers a new user invited by the given code, as the register screen does. */
    private static void register(String inviteCode) throws Exception {
        String phone = newPhone();
        // The msgid from the SMS request and the code smsCode reads for the phone are both sent to
        // the register call, along with the invite code.
        String msgid = post(UrlUtils.sendSMSCode, new JSONObject().put("telnum", phone)).getString("msgid");
        post(UrlUtils.userRegister, new JSONObject().put("phoneNo", phone).put("secret", "secret1").put("msgid", msgid)
                .put("code", smsCode(phone)).put("shareCode", inviteCode));
    }

    /** Uploads a head image of the given size for the user, as the profile screen does; returns its path. */
    private String uploadHead(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An empty bitmap of the given size is compressed to PNG for the upload.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The multipart form carries the user id as a JSON part and the image as the headImg file
        // part.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("json", new JSONObject().put("userId", userId).toString())
                .addFormDataPart("headImg", "head.png", RequestBody.create(MediaType.parse("image"), png.toByteArray()))
                .build();
        Response r = new OkHttpClient().newCall(new Request.Builder().url(SERVER.url() + "uploadHeadImg").post(body)
                .build()).execute();
        // The head path comes from the headsrc field of the reply.
        return new JSONObject(r.body().string()).getString("headsrc");
    }

    /** VipActivity started as My center starts it, once its packages are shown. */
    private VipActivity openVip() throws Exception {
        VipActivity a = Robolectric.buildActivity(VipActivity.class, new Intent(app, VipActivity.class)).setup().get();
        GridView grid = a.findViewById(R.id.gv_vippackage);
        // Tests pick packages by position, so the page is returned only once the grid's adapter
        // has items.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return a;
    }

    private static void pick(VipActivity a, int position) {
        GridView grid = a.findViewById(R.id.gv_vippackage);
        // A null view is passed to the click, and the position also serves as the item id.
        grid.performItemClick(null, position, position);
    }

    /** Buys the first package with WeChat Pay, which is not installed here; returns the order left pending. */
    private String payWithWeChat() throws Exception {
        VipActivity a = openVip();
        pick(a, 0);
        // WeChat is chosen before pay is pressed, and the attempt ends with the install-WeChat
        // toast.
        a.findViewById(R.id.btn_wxpay).performClick();
        a.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> "请先安装最新版微信应用".equals(ShadowToast.getTextOfLatestToast()));
        String order = lastOrder("by wxpay");
        assertEquals(1, sent("wxPrepay", order));
        // The order was created and logged, and is kept as pending for the user.
        assertEquals(order, Preference.GetPreference(app, userId + "orders_id"));
        // Finishing this page lets later steps open a fresh one.
        a.finish();
        return order;
    }

    /** The intent WeChat sends back through the SDK's channel with a pay response. */
    private Intent weChatAnswer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        // The response is written into a bundle in the form the SDK's channel sends, plus the
        // token key the channel adds.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = bundle;
        // send starts the target activity through the application context, so the intent is read
        // back from the application shadow.
        assertTrue(MMessageActV2.send(app, args));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The number of the last order the server logged for this user whose line ends with tail. */
    private String lastOrder(String tail) {
        // Matches a server line for an order created for this user, with the tail quoted so its
        // characters are taken literally.
        Pattern p = Pattern.compile("order (ORD\\d+) created for user " + userId + ": .*" + Pattern.quote(tail));
        // Searching from the end returns the most recent match; if none matches, the test fails
        // with the tail in the message.
        for (int i = SERVER.log().size() - 1; i >= 0; i--) {
            Matcher m = p.matcher(SERVER.log().get(i));
            if (m.find()) {
                return m.group(1);
            }
        }
        throw new AssertionError("no order logged: " + tail);
    }

    /** How many requests to endpoint the server logged for this order number. */
    private static int sent(String endpoint, String order) {
        int n = 0;
        for (String line : SERVER.log()) {
            // A request counts only if its logged body holds the order number as the orderNo JSON
            // field.
            if (line.startsWith("POST " + endpoint + " ") && line.contains("\"orderNo\":\"" + order + "\"")) {
                n++;
            }
        }
        return n;
    }

    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when there is no dialog, it is not showing, or it has no message
        // view, so wait conditions can compare without null checks.
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.txt_yichangtishi);
        return t == null ? "" : t.getText().toString();
    }

    private static void clickDialog(String label) {
        TextView b = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_yichang);
        // The label is asserted before the click so a dialog in an unexpected state fails here.
        assertEquals(label, b.getText().toString());
        b.performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int resId(Activity a, int id) {
        // Gives the resource id the shown drawable was created from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
