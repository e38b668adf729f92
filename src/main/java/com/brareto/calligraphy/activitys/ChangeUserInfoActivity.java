/*
 * Lets a user edit nickname, gender, city, birthday and avatar, and sends the changes to the
 * server. onCreate loads the saved profile from Preference, builds the date picker arrays and
 * starts getCity, which first fetches provinces and then the cities of the first province. Three
 * popups share the fields their pickers write (provinceId, city, YEAR, MONTH, DAY) and the window
 * dimming that backgroundAlpha sets and onDismiss undoes; onClick copies the picked city or date
 * into the text views. The avatar path runs from a permission check to the camera or gallery, then
 * to crop, a local JPEG save and upload, while updateUserInfo posts the text fields and stores
 * them locally on success. The city, avatar-upload and profile requests each send a DES-encrypted
 * JSON body under the key json.
 */
package com.brareto.calligraphy.activitys;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.FormatDate;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.views.CircleImageView;
import com.brareto.calligraphy.views.NumberPickerView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserInfoActivity extends BaseActivity implements View.OnClickListener, PopupWindow.OnDismissListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Request codes that onActivityResult uses to tell the gallery pick, the camera capture and
     * the crop result apart. Each one is passed to its matching startActivityForResult call.
     */
    private static final int CODE_GALLERY_REQUEST = 0xa0;
    private static final int CODE_CAMERA_REQUEST = 0xa1;
    private static final int CODE_RESULT_REQUEST = 0xa2;

    // 裁剪后图片的宽(X)和高(Y),480 X 480的正方形。
    private static int output_X = 480;
    /**
     * Both sizes go to the crop intent as outputX and outputY in cropRawPhoto.
     */
    private static int output_Y = 480;
    /**
     * Root of external storage, read once in onCreate. The camera temp file and each crop output
     * file are written directly inside it.
     */
    private String mExtStorDir;
    private Context context;
    /**
     * Province rows keyed PROVINCE_CHN_NAME and PROVINCE_ENG_NAME. The English name is what
     * getCity sends as province, and a province wheel index maps directly onto this list's index.
     */
    private List<Map<String, String>> listProvince = new ArrayList<>();
    /**
     * City rows keyed CITY_CHN_NAME and CITY_ID for the province in provinceId. getCity clears and
     * refills this list whenever cities arrive, and refreshes the city wheel from it at the same
     * time, so the two stay aligned by index.
     */
    private List<Map<String, String>> listCity = new ArrayList<>();

    private String userid = "";
    private String nickname = "";
    private String phoneNum = "";
    /**
     * Empty until the province list arrives. getCity uses this emptiness to decide whether it is
     * asking for provinces or for cities.
     */
    private String provinceId = "";
    private String province = "";
    private String cityId = "";
    private String city = "";
    /**
     * City saved by an earlier successful update and shown as is in txt_city; city holds only the
     * current wheel choice.
     */
    private String saveCity = "";
    /**
     * Gender code sent to the server: "1" for rb_nan, "2" for rb_nv and "0" when neither is
     * checked. onCreate overwrites it from Preference.
     */
    private String gender = "0";
    /**
     * Filled by updateUserInfo just before sending; it is saved to Preference only on success.
     */
    private String age = "";
    private String birthDay = "";
    private String headUrl = "";
    /**
     * YEAR, MONTH and DAY are indices into the picker arrays, not calendar values. Index i of
     * every month or day array holds the zero-padded number i + 1, so index 4 means "05" in any of
     * them.
     */
    private int YEAR = 0;
    private int MONTH = 0;
    private int DAY = 0;
    /**
     * Year from FormatDate.getYearInt, captured by setYearDate and reused by updateUserInfo to
     * work out the age.
     */
    private int nowYear = 0;
    private int pickerTpye = 0;
    private boolean isLogin = false;
    private LinearLayout btn_back;
    private Button btn_change;
    private RelativeLayout btn_head, btn_address, btn_date;
    private TextView txt_city, txt_date;
    private CircleImageView headImage = null;
    private EditText et_nickname;

    private RadioGroup rg_gender;
    private RadioButton rb_nan, rb_nv;

    /**
     * Each popup is created on first need and kept for reuse, so its picker views and selections
     * persist from one opening to the next.
     */
    PopupWindow popupWindowD;
    NumberPickerView npv_date_year;
    NumberPickerView npv_date_month;
    NumberPickerView npv_date_day;
    /**
     * Value arrays built in onCreate. valueMonth and valueDay are the shortened lists that replace
     * the full ones when the year (and month) match the FormatDate values.
     */
    String[] valueYear;
    String[] valueMonth;
    String[] valueDay;
    PopupWindow popupWindowP;
    NumberPickerView npv_address_provinceId;
    NumberPickerView npv_address_city;
    PopupWindow popupWindowH;
    LinearLayout btn_take;
    LinearLayout btn_album;
    View btn_close_picture;
    LinearLayout btn_cancle_picture;

    /**
     * One dialog shared by all three requests. Its message is changed before each show, and each
     * callback hides it.
     */
    private Loading loading;

    /**
     * Output URI of the latest crop request. cropRawPhoto sets it, and the CODE_RESULT_REQUEST
     * branch of onActivityResult reads the cropped image back from it.
     */
    private Uri mUriPath;
    private static final String CROP_IMAGE_FILE_NAME = "bala_crop.jpg";    //裁剪后存储的文件名
    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";   //选择头像后存储的文件名


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_changeuserinfo);
        mExtStorDir = Environment.getExternalStorageDirectory().toString();
        // Values from earlier sessions seed both the views and the picker indices. nickname, city,
        // gender and birthDay are written by updateUserInfo on success, and headUrl by upLoadHead.
        userid = Preference.GetPreference(context, "userId");
        nickname = Preference.GetPreference(context, "nickname");
        phoneNum = Preference.GetPreference(context, "phoneNum");
        saveCity = Preference.GetPreference(context, "city");
        gender = Preference.GetPreference(context, "gender");
        birthDay = Preference.GetPreference(context, "birthDay");
        headUrl = Preference.GetPreference(context, "headUrl");
        isLogin = Preference.GetBoolean(context, "isLogin");
        if (isLogin)
            userid = Preference.GetPreference(context, "userId");
        // Created before getCity runs, because getCity shows this dialog at once.
        loading = new Loading(context, "", false);
        // A saved birthday must have three dash-separated parts, year-month-day, which is the form
        // the date confirm button writes. The parts are kept as strings for the lookup below.
        if (birthDay != null && birthDay.length() > 0) {
            String[] dates = birthDay.split("-");
            strYear = dates[0];
            strMouth = dates[1];
            strDay = dates[2];
        }
        // Each setter leaves its index at its list's last entry. With no usable saved birthday,
        // the pickers therefore start at the newest year and at the last month and day of the
        // short lists.
        setYearDate();
        setMonthDate();
        setDayDate();
        // The saved date replaces those defaults only when its year is one of the 100 offered.
        // Month and day strings become zero-based indices, so "07" becomes 6.
        if (Arrays.asList(valueYear).contains(strYear)) {
            YEAR = Arrays.asList(valueYear).indexOf(strYear);
            MONTH = Integer.parseInt(strMouth) - 1;
            DAY = Integer.parseInt(strDay) - 1;
        }
        // initView needs birthDay, headUrl and the other values loaded above. getCity then starts
        // the province request that leads to building the city popup.
        initView();
        getCity();
    }

    /**
     * Binds the views and fills them from the loaded preference values. Every button click is
     * routed to onClick.
     */
    private void initView() {
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_change = (Button) findViewById(R.id.btn_change);
        btn_change.setOnClickListener(this);
        btn_head = (RelativeLayout) findViewById(R.id.btn_head);
        btn_head.setOnClickListener(this);
        btn_address = (RelativeLayout) findViewById(R.id.btn_address);
        btn_address.setOnClickListener(this);
        txt_city = (TextView) findViewById(R.id.txt_city);
        btn_date = (RelativeLayout) findViewById(R.id.btn_date);
        btn_date.setOnClickListener(this);
        txt_date = (TextView) findViewById(R.id.txt_date);
        if (birthDay != null && birthDay.length() > 0) {
            txt_date.setText(birthDay);
        }
        headImage = (CircleImageView) findViewById(R.id.iv_head);
        // A known server path means the avatar is downloaded. Otherwise the first image already in
        // the local Head folder is shown, or the default picture when the folder has none.
        if (headUrl.length() > 0) {
            getHeadImg();
        } else {
            List<String> listUrl = SdCardTool.getImagePathFromSD(SdCardTool.getPath() + "Head" + File.separator);
            if (listUrl != null && listUrl.size() > 0) {
                if (listUrl.get(0).length() > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(listUrl.get(0), options);
                    headImage.setImageBitmap(bitmap);
                } else {
                    headImage.setImageResource(R.mipmap.user_head_default);
                }
            } else {
                headImage.setImageResource(R.mipmap.user_head_default);
            }
        }
        et_nickname = (EditText) findViewById(R.id.et_nickname);
        if (nickname != null && nickname.length() > 0) {
            et_nickname.setText(nickname);
        }
        // Handles only the keyboard Done action. With text present, it hides the keyboard and
        // returns false so normal handling continues. With an empty nickname, it warns, keeps
        // focus and returns true to consume the action; true is also returned for every other
        // action.
        et_nickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().length() != 0) {
                        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        mInputMethodManager.hideSoftInputFromWindow(et_nickname.getWindowToken(), 0);
                        return false;
                    } else {
                        ToastBox.setMessage(context, "请填写昵称");
                        et_nickname.requestFocus();
                    }
                }
                return true;
            }
        });
        rg_gender = (RadioGroup) findViewById(R.id.rg_gender);
        rg_gender.setOnCheckedChangeListener(this);
        rb_nan = (RadioButton) findViewById(R.id.rb_nan);
        rb_nv = (RadioButton) findViewById(R.id.rb_nv);
        // Checking a button here fires onCheckedChanged, which writes the same code back into
        // gender. Any other stored code leaves both buttons unchecked.
        if (gender.equals("1")) {
            rb_nan.setChecked(true);
        } else if (gender.equals("2")) {
            rb_nv.setChecked(true);
        }
        // Without a saved city, a fixed default name is shown, so the empty-city check on the save
        // button does not trigger on first use.
        if (saveCity != null && saveCity.length() > 0) {
            txt_city.setText(saveCity);
        } else {
            txt_city.setText("北京");
        }
    }

    /**
     * Text parts of the saved birthday. They stay empty when none is saved, so the year lookup in
     * onCreate finds no match.
     */
    String strYear = "";
    String strMouth = "";
    String strDay = "";

    /**
     * Fills 100 years ending the year before nowYear. With nowYear N, index 0 holds N-100 and
     * index 99 holds N-1, which is the default selection.
     */
    private void setYearDate() {
        nowYear = FormatDate.getYearInt();
        valueYear = new String[100];
        for (int i = 0; i < 100; i++) {
            valueYear[i] = i + nowYear - 100 + "";
        }
        YEAR = valueYear.length - 1;
    }

    /**
     * Builds as many zero-padded months as FormatDate.getMondelInt returns, because i + 1 + mouth
     * - mouth is just i + 1. A value of 3 gives "01", "02", "03". The year listener uses this
     * short list when the chosen year matches FormatDate's year.
     */
    private void setMonthDate() {
        int mouth = FormatDate.getMondelInt();
        valueMonth = new String[mouth];
        for (int i = 0; i < mouth; i++) {
            int month = i + 1 + mouth - mouth;
            if (month < 10) {
                valueMonth[i] = "0" + month;
            } else {
                valueMonth[i] = month + "";
            }
        }
        MONTH = valueMonth.length - 1;
    }

    /**
     * Builds zero-padded days "01" up to FormatDate.getDayInt, the same way as setMonthDate.
     * setDay switches to this list when both the year and the month match FormatDate's values.
     */
    private void setDayDate() {
        int day = FormatDate.getDayInt();
        valueDay = new String[day];
        for (int i = 0; i < day; i++) {
            int d = i + 1 + day - day;
            if (d < 10) {
                valueDay[i] = "0" + d;
            } else {
                valueDay[i] = d + "";
            }
        }
        DAY = valueDay.length - 1;
    }

    /**
     * Shows the locally stored avatar at once, then downloads the server copy into the same folder
     * and shows it when the download completes. The folder is created when absent; otherwise it is
     * passed to SdCardTool.delete before the new file is written.
     */
    private void getHeadImg() {
        // Millisecond timestamp used as the downloaded file's name, giving t.jpg.
        final String t = String.valueOf(new Date().getTime());
        String path = SdCardTool.getPath() + "Head" + File.separator;
        List<String> listUrl = SdCardTool.getImagePathFromSD(path);
        if (listUrl != null && listUrl.size() > 0) {
            if (listUrl.get(0).length() > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(listUrl.get(0), options);
                headImage.setImageBitmap(bitmap);
            } else {
                headImage.setImageResource(R.mipmap.user_head_default);
            }
        } else {
            headImage.setImageResource(R.mipmap.user_head_default);
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        } else {
            SdCardTool.delete(path, false);
        }
        // A headUrl that contains http is used as a full URL; otherwise it is appended to
        // UrlUtils.URL. A failed download is ignored and leaves whatever image was set above.
        OkhttpUtil.okHttpDownloadFile(headUrl.contains("http") ? headUrl : UrlUtils.URL + headUrl, new CallBackUtil.CallBackFile(path, t + ".jpg") {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(File response) {
                // The callback receives the saved File, and its string form is the path used here
                // for decoding.
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(response), options);
                headImage.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the checked button to the gender code. The default case covers a cleared group,
        // which reports id -1.
        switch (checkedId) {
            case R.id.rb_nan:
                gender = "1";
                break;
            case R.id.rb_nv:
                gender = "2";
                break;
            default:
                gender = "0";
                break;
        }
    }

    /**
     * Runs in two passes. With provinceId empty, data1 in the reply is read as the province list,
     * the first province is selected, and getCity calls itself. With provinceId set, data2 is read
     * as that province's cities. The first city becomes the current choice, and the city popup is
     * either built or has its city wheel refreshed. Later province changes from the wheel enter
     * directly at the second pass.
     */
    private void getCity() {
        loading.ChangeDlgMsg("正在加载数据，请稍等。。。");
        loading.show();
        String t = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            // sign is the timestamp followed by the user id, the same scheme that upLoadHead and
            // updateUserInfo use.
            json.put("sign", t + userid);
            json.put("userId", userid);
            json.put("province", provinceId);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        // The whole JSON body is encrypted with DESUtil and sent as a single form field named
        // json.
        map.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getCitysCode, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                try {
                    // provinceId is read when the reply arrives, so the branch follows the latest
                    // value set before this callback.
                    if (provinceId.length() > 0) {
                        if (response.length() > 0) {
                            JSONObject object = new JSONObject(response);
                            // Only rspcode 0000 counts as success. Any other code is dropped here
                            // without a toast.
                            if (object.optString("rspcode").equals("0000")) {
                                // Cleared first, so loading cities for another province replaces
                                // the old rows rather than appending to them.
                                listCity.clear();
                                JSONArray data = object.optJSONArray("data2");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject json = data.optJSONObject(i);
                                    String CITY_CHN_NAME = json.optString("CITY_CHN_NAME");
                                    String CITY_ID = json.optString("CITY_ID");
                                    Map<String, String> recy = new HashMap<>();
                                    recy.put("CITY_CHN_NAME", CITY_CHN_NAME);
                                    recy.put("CITY_ID", CITY_ID);
                                    listCity.add(recy);
                                }
                                // cityId and city are reset to the first entry, so confirming
                                // without scrolling picks that city.
                                cityId = listCity.get(0).get("CITY_ID");
                                city = listCity.get(0).get("CITY_CHN_NAME");
                                // On the first load the popup does not exist yet, so it is built
                                // from both lists now. Afterwards only the city wheel's values are
                                // swapped.
                                if (popupWindowP == null) {
                                    initPopupWindowP();
                                } else {
                                    String[] citysCn = new String[listCity.size()];
                                    for (int i = 0; i < listCity.size(); i++) {
                                        citysCn[i] = listCity.get(i).get("CITY_CHN_NAME");
                                    }
                                    npv_address_city.refreshByNewDisplayedValues(citysCn);
                                }
                            }
                        } else {
                            ToastBox.setDataFail(context);
                        }
                    } else {
                        if (response.length() > 0) {
                            JSONObject object = new JSONObject(response);
                            if (object.optString("rspcode").equals("0000")) {
                                JSONArray data = object.optJSONArray("data1");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject json = data.optJSONObject(i);
                                    String PROVINCE_CHN_NAME = json.optString("PROVINCE_CHN_NAME");
                                    String PROVINCE_ENG_NAME = json.optString("PROVINCE_ENG_NAME");
                                    Map<String, String> recy = new HashMap<>();
                                    recy.put("PROVINCE_CHN_NAME", PROVINCE_CHN_NAME);
                                    recy.put("PROVINCE_ENG_NAME", PROVINCE_ENG_NAME);
                                    // Rows are appended without clearing. provinceId is set just
                                    // below, so the recursive call and later calls take the city
                                    // branch instead.
                                    listProvince.add(recy);
                                }
                                provinceId = listProvince.get(0).get("PROVINCE_ENG_NAME");
                                province = listProvince.get(0).get("PROVINCE_CHN_NAME");
                                // Second pass: fetch the cities of the first province.
                                getCity();
                            }
                        } else {
                            ToastBox.setDataFail(context);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON ends, like an empty reply, with the generic data-failure
                    // toast.
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    /**
     * Builds the two-wheel city popup from whatever the lists hold at that moment. getCity calls
     * it once cities arrive; showPopupWindowP calls it only if that has not happened yet.
     */
    private void initPopupWindowP() {
        View topView = LayoutInflater.from(this).inflate(R.layout.picker_city, null, false);
        popupWindowP = new PopupWindow(topView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindowP.setFocusable(true);
        popupWindowP.setOutsideTouchable(true);
        popupWindowP.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        popupWindowP.setOnDismissListener(this);

        npv_address_provinceId = (NumberPickerView) topView.findViewById(R.id.npv_address_province);
        // Both wheels use a font loaded from the app's assets folder.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/FZWBJW.TTF");
        npv_address_provinceId.setContentTextTypeface(typeface);
        String[] provinceCn = new String[listProvince.size()];
        for (int i = 0; i < listProvince.size(); i++) {
            provinceCn[i] = listProvince.get(i).get("PROVINCE_CHN_NAME");
        }
        npv_address_provinceId.refreshByNewDisplayedValues(provinceCn);
        // Wrapping is off, so the first and last entries stay at the ends of the wheel.
        npv_address_provinceId.setWrapSelectorWheel(false);
        npv_address_city = (NumberPickerView) topView.findViewById(R.id.npv_address_city);
        npv_address_city.setContentTextTypeface(typeface);
        String[] citysCn = new String[listCity.size()];
        for (int i = 0; i < listCity.size(); i++) {
            citysCn[i] = listCity.get(i).get("CITY_CHN_NAME");
        }
        npv_address_city.refreshByNewDisplayedValues(citysCn);
        npv_address_city.setWrapSelectorWheel(false);
        eventP();
        View btn_confirm_city = topView.findViewById(R.id.btn_confirm_city);
        btn_confirm_city.setOnClickListener(this);
        View btn_close_picker_city = topView.findViewById(R.id.btn_close_picker_city);
        btn_close_picker_city.setOnClickListener(this);
    }

    /**
     * Connects the wheels to the selection fields. Scroll callbacks on the main thread update the
     * fields directly. Callbacks on any other thread are posted to mHandler with arg1 set to 0 for
     * province or 1 for city, and the same updates run there.
     */
    private void eventP() {
        npv_address_provinceId.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    provinceId = listProvince.get(newVal).get("PROVINCE_ENG_NAME");
                    province = listProvince.get(newVal).get("PROVINCE_CHN_NAME");
                    // A province change triggers a new city request. Its reply refreshes the city
                    // wheel and resets the current city to the first entry of the new list.
                    getCity();
                } else {
                    Message msg = Message.obtain();
                    msg.obj = newVal;
                    msg.arg1 = 0;
                    mHandler.sendMessage(msg);
                }
            }
        });
        npv_address_city.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    cityId = listCity.get(newVal).get("CITY_ID");
                    city = listCity.get(newVal).get("CITY_CHN_NAME");
                } else {
                    Message msg = Message.obtain();
                    msg.obj = newVal;
                    msg.arg1 = 1;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Dims the window to half opacity until onDismiss restores it, then shows the popup centred. A
     * freshly inflated copy of the activity layout is passed as the parent view argument.
     */
    private void showPopupWindowP() {
        if (popupWindowP == null) {
            initPopupWindowP();
        }
        fitPopupWindowOverStatusBar(popupWindowP, true);
        // 背景变黑
        backgroundAlpha(0.5f);
        View rootview = LayoutInflater.from(context).inflate(R.layout.activity_changeuserinfo, null);
        popupWindowP.showAtLocation(rootview, Gravity.CENTER, 0, 0);
    }

    private void closePopupWindowP() {
        popupWindowP.dismiss();
    }

    /**
     * Builds the date popup. The year wheel starts at YEAR, the month wheel holds all twelve
     * months at MONTH, and setDay then fills the day wheel for that month. npv_date_day must
     * therefore be assigned before setDay runs.
     */
    private void initPopupWindowD() {
        View topView = LayoutInflater.from(this).inflate(R.layout.picker_date, null, false);
        popupWindowD = new PopupWindow(topView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindowD.setFocusable(true);
        popupWindowD.setOutsideTouchable(true);
        popupWindowD.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        popupWindowD.setOnDismissListener(this);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/FZWBJW.TTF");
        npv_date_year = (NumberPickerView) topView.findViewById(R.id.npv_date_year);
        npv_date_year.setContentTextTypeface(typeface);
        npv_date_year.refreshByNewDisplayedValues(valueYear);
        npv_date_year.setWrapSelectorWheel(false);
        npv_date_year.setValue(YEAR);
        npv_date_month = (NumberPickerView) topView.findViewById(R.id.npv_date_month);
        npv_date_month.setContentTextTypeface(typeface);
        // The popup opens with the full month list, whatever year is selected. The short list is
        // swapped in only by the year listener.
        npv_date_month.refreshByNewDisplayedValues(valuesMonth);
        npv_date_month.setWrapSelectorWheel(false);
        npv_date_month.setValue(MONTH);
        npv_date_day = (NumberPickerView) topView.findViewById(R.id.npv_date_day);
        npv_date_day.setContentTextTypeface(typeface);
        npv_date_day.setWrapSelectorWheel(false);
        setDay(valuesMonth);
        eventD();
        View btn_confirm_date = topView.findViewById(R.id.btn_confirm_date);
        btn_confirm_date.setOnClickListener(this);
        View btn_close_picker_date = topView.findViewById(R.id.btn_close_picker_date);
        btn_close_picker_date.setOnClickListener(this);
    }

    /**
     * Keeps the month and day wheels consistent with the chosen year. Changes that arrive off the
     * main thread go through mHandler with arg1 set to 2 for year, 3 for month or 4 for day.
     */
    private void eventD() {
        npv_date_year.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    YEAR = newVal;
                    // When the chosen year differs from FormatDate.getYearString, all twelve
                    // months are offered and setDay picks the month's length.
                    if (!valueYear[YEAR].equals(FormatDate.getYearString())) {
                        npv_date_month.refreshByNewDisplayedValues(valuesMonth);
                        npv_date_month.setValue(MONTH);
                        setDay(valuesMonth);
                    } else {
                        // Otherwise the short month list is used, and MONTH is clamped to its last
                        // index. For example, MONTH 11 with a three-entry list becomes 2.
                        npv_date_month.refreshByNewDisplayedValues(valueMonth);
                        if (MONTH > valueMonth.length - 1) {
                            MONTH = valueMonth.length - 1;
                            npv_date_month.setValue(MONTH);
                        } else {
                            npv_date_month.setValue(MONTH);
                        }
                        // If the clamped month also equals FormatDate's month, the day wheel gets
                        // the short day list, with DAY clamped the same way.
                        if (valueYear[YEAR].equals(FormatDate.getYearString()) && valueMonth[MONTH].equals(FormatDate.getMondelString())) {
                            npv_date_day.refreshByNewDisplayedValues(valueDay);
                            if (DAY > valueDay.length - 1) {
                                DAY = valueDay.length - 1;
                                npv_date_day.setValue(DAY);
                            } else {
                                npv_date_day.setValue(DAY);
                            }
                        }
                    }
                } else {
                    Message msg = Message.obtain();
                    msg.obj = newVal;
                    msg.arg1 = 2;
                    mHandler.sendMessage(msg);
                }
            }
        });
        npv_date_month.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    MONTH = newVal;
                    // Rebuilds the day wheel from whichever month list the current year uses, so
                    // the month string that setDay reads matches what the wheel shows.
                    if (!valueYear[YEAR].equals(FormatDate.getYearString())) {
                        setDay(valuesMonth);
                    } else {
                        setDay(valueMonth);
                    }
                } else {
                    Message msg = Message.obtain();
                    msg.obj = newVal;
                    msg.arg1 = 3;
                    mHandler.sendMessage(msg);
                }
            }
        });
        npv_date_day.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    DAY = newVal;
                } else {
                    Message msg = Message.obtain();
                    msg.obj = newVal;
                    msg.arg1 = 4;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * The fixed month list and one day list for each possible month length. setDay chooses among
     * the day lists. The confirm button reads its strings from valuesMonth and valuesDay31, which
     * works because index i holds i + 1 in every list.
     */
    String[] valuesMonth = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    String[] valuesDay31 = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
    String[] valuesDay30 = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30"};
    String[] valuesDay29 = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29"};
    String[] valuesDay28 = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28"};

    /**
     * Chooses the day list for the month found at MONTH in the given month list and pushes it into
     * the day wheel, clamping DAY to the new list's last index. April, June, September and
     * November get 30 days, February gets 29 or 28, and the rest get 31. When the year and month
     * both match FormatDate's values, valueDay is used instead. Example: DAY 30 (the 31st) moved
     * to "04" becomes 29, shown as "30".
     */
    private void setDay(String[] valuesMOUTH) {
        String month = valuesMOUTH[MONTH];
        if (month.equals("04") || month.equals("06") || month.equals("09") || month.equals("11")) {
            if (valueYear[YEAR].equals(FormatDate.getYearString()) && month.equals(FormatDate.getMondelString())) {
                npv_date_day.refreshByNewDisplayedValues(valueDay);
                if (DAY > valueDay.length - 1) {
                    DAY = valueDay.length - 1;
                    npv_date_day.setValue(DAY);
                } else {
                    npv_date_day.setValue(DAY);
                }
            } else {
                npv_date_day.refreshByNewDisplayedValues(valuesDay30);
                if (DAY > valuesDay30.length - 1) {
                    DAY = valuesDay30.length - 1;
                    npv_date_day.setValue(DAY);
                } else {
                    npv_date_day.setValue(DAY);
                }
            }
        } else if (month.equals("02")) {
            if (valueYear[YEAR].equals(FormatDate.getYearString()) && month.equals(FormatDate.getMondelString())) {
                npv_date_day.refreshByNewDisplayedValues(valueDay);
                if (DAY > valueDay.length - 1) {
                    DAY = valueDay.length - 1;
                    npv_date_day.setValue(DAY);
                } else {
                    npv_date_day.setValue(DAY);
                }
            } else {
                // February gets 29 days when the year number is divisible by 4 and 28 days
                // otherwise.
                if (Integer.valueOf(valueYear[YEAR]) % 4 == 0) {
                    npv_date_day.refreshByNewDisplayedValues(valuesDay29);
                    if (DAY > valuesDay29.length - 1) {
                        DAY = valuesDay29.length - 1;
                        npv_date_day.setValue(DAY);
                    } else {
                        npv_date_day.setValue(DAY);
                    }
                } else {
                    npv_date_day.refreshByNewDisplayedValues(valuesDay28);
                    if (DAY > valuesDay28.length - 1) {
                        DAY = valuesDay28.length - 1;
                        npv_date_day.setValue(DAY);
                    } else {
                        npv_date_day.setValue(DAY);
                    }
                }
            }
        } else {
            if (valueYear[YEAR].equals(FormatDate.getYearString()) && month.equals(FormatDate.getMondelString())) {
                npv_date_day.refreshByNewDisplayedValues(valueDay);
                if (DAY > valueDay.length - 1) {
                    DAY = valueDay.length - 1;
                    npv_date_day.setValue(DAY);
                } else {
                    npv_date_day.setValue(DAY);
                }
            } else {
                // No clamp here: 31 is the longest list, so a DAY index from any other list fits.
                npv_date_day.refreshByNewDisplayedValues(valuesDay31);
                npv_date_day.setValue(DAY);
            }
        }
    }

    /**
     * Uses the same dimming and centring as the city popup. The date popup is built on first use
     * from the indices current at that moment.
     */
    private void showPopupWindowD() {
        if (popupWindowD == null) {
            initPopupWindowD();
        }
        fitPopupWindowOverStatusBar(popupWindowD, true);
        // 背景变黑
        backgroundAlpha(0.5f);
        View rootview = LayoutInflater.from(context).inflate(R.layout.activity_changeuserinfo, null);
        popupWindowD.showAtLocation(rootview, Gravity.CENTER, 0, 0);
    }

    private void closePopupWindowD() {
        popupWindowD.dismiss();
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the activity; it replays wheel changes that arrived off that thread. msg.obj
     * carries the new wheel index, and arg1 selects the field: 0 is province (which also reloads
     * cities), 1 city, 2 year, 3 month and 4 day.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int pos = (int) msg.obj;
            switch (msg.arg1) {
                case 0:
                    provinceId = listProvince.get(pos).get("PROVINCE_ENG_NAME");
                    province = listProvince.get(pos).get("PROVINCE_CHN_NAME");
                    getCity();
                    break;
                case 1:
                    cityId = listCity.get(pos).get("CITY_ID");
                    city = listCity.get(pos).get("CITY_CHN_NAME");
                    break;
                case 2:
                    // For a year or month change, the day wheel is rebuilt using the month list
                    // that matches the current year.
                    YEAR = pos;
                    if (!valueYear[YEAR].equals(FormatDate.getYearString())) {
                        setDay(valuesMonth);
                    } else {
                        setDay(valueMonth);
                    }
                    break;
                case 3:
                    MONTH = pos;
                    if (!valueYear[YEAR].equals(FormatDate.getYearString())) {
                        setDay(valuesMonth);
                    } else {
                        setDay(valueMonth);
                    }
                    break;
                case 4:
                    DAY = pos;
                    break;
                default:
            }
        }
    };
    /**
     * Request codes for the two permission requests, matched in onRequestPermissionsResult.
     */
    private final int PERMISSION_READ_AND_CAMERA = 0;
    private final int PERMISSION_READ = 1;
    private int new_icon = 163;

    /**
     * Builds the avatar-source popup. Its take, album, close and cancel buttons all report to
     * onClick.
     */
    private void initPopupWindowH() {
        View topView = LayoutInflater.from(this).inflate(R.layout.pop_picture, null, false);
        popupWindowH = new PopupWindow(topView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindowH.setFocusable(true);
        popupWindowH.setOutsideTouchable(true);
        popupWindowH.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        popupWindowH.setOnDismissListener(this);

        btn_take = (LinearLayout) topView.findViewById(R.id.btn_take);
        btn_take.setOnClickListener(this);
        btn_album = (LinearLayout) topView.findViewById(R.id.btn_album);
        btn_album.setOnClickListener(this);
        btn_close_picture = topView.findViewById(R.id.btn_close_picture);
        btn_close_picture.setOnClickListener(this);
        btn_cancle_picture = (LinearLayout) topView.findViewById(R.id.btn_cancle_picture);
        btn_cancle_picture.setOnClickListener(this);
    }

    private void showPopupWindowH() {
        if (popupWindowH == null) {
            initPopupWindowH();
        }
        fitPopupWindowOverStatusBar(popupWindowH, true);
        // 背景变黑
        backgroundAlpha(0.5f);
        View rootview = LayoutInflater.from(context).inflate(R.layout.activity_changeuserinfo, null);
        popupWindowH.showAtLocation(rootview, Gravity.CENTER, 0, 0);
    }

    private void closePopupWindowH() {
        popupWindowH.dismiss();
    }

    /**
     * 设置屏幕透明度
     * 0.0-1.0
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window. Each popup show passes 0.5 and onDismiss
        // passes 1.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /*
     * 通过反射设置mLayoutInScreen，让弹窗覆盖状态栏
     * */
    public void fitPopupWindowOverStatusBar(PopupWindow popupWindow, boolean needFullScreen) {
        // Below Lollipop the field is left untouched, and the popup keeps its default placement.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            // If the field is absent or cannot be set, the error is printed and the popup is shown
            // without the change.
            Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
            mLayoutInScreen.setAccessible(true);
            mLayoutInScreen.set(popupWindow, needFullScreen);
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * A single dispatcher for the activity's own buttons and for those inside all three popups,
     * since each popup registers this activity as its listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_head:
                showPopupWindowH();
                break;
            case R.id.btn_album:
                checkReadPermission();
                break;
            case R.id.btn_take:
                checkStoragePermission();
                break;
            case R.id.btn_close_picture:
                closePopupWindowH();
                break;
            case R.id.btn_cancle_picture:
                closePopupWindowH();
                break;
            case R.id.btn_change:
                // Checks nickname, then city, then birthday, and shows one message for the first
                // empty field. The update is sent only when all three have text.
                if (et_nickname.getText().toString().length() == 0) {
                    ToastBox.setMessage(context, "请填写昵称");
                } else if (txt_city.getText().toString().length() == 0) {
                    ToastBox.setMessage(context, "请填写城市");
                } else if (txt_date.getText().toString().length() == 0) {
                    ToastBox.setMessage(context, "请填写生日");
                } else {
                    updateUserInfo();
                }
                break;
            case R.id.btn_close_picker_city:
                closePopupWindowP();
                break;
            case R.id.btn_confirm_city:
                // city holds the latest wheel choice, or the first city of the last loaded list if
                // the wheel was not moved.
                txt_city.setText(city);
                closePopupWindowP();
                break;
            case R.id.btn_close_picker_date:
                closePopupWindowD();
                break;
            case R.id.btn_confirm_date:
                // Builds year-month-day from the indices. With nowYear N, YEAR 99, MONTH 4 and DAY
                // 8 give year N-1 followed by -05-09. onCreate splits this same format on the next
                // visit.
                txt_date.setText(valueYear[YEAR] + "-" + valuesMonth[MONTH] + "-" + valuesDay31[DAY]);
                closePopupWindowD();
                break;
            case R.id.btn_back:
                // The on-screen back button closes through IntentClass and finishes, as the system
                // back key does when no popup is open.
                IntentClass.closeintent(context, ChangeUserInfoActivity.class);
                finish();
                break;
            case R.id.btn_address:
                pickerTpye = 0;
                showPopupWindowP();
                break;
            case R.id.btn_date:
                pickerTpye = 1;
                showPopupWindowD();
                break;
        }
    }

    /**
     * 从相册获得图片
     */
    private void choseHeadImageFromGallery() {
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        // 设置文件类型
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The result returns with CODE_GALLERY_REQUEST, and its data URI goes straight to the crop
        // step.
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }

    /**
     * 从相机获取图片
     */
    private void choseHeadImageFromCameraCapture() {
        // Does nothing when external storage is not mounted. Otherwise the camera writes to
        // temp_head_image.jpg at the storage root. From Android N on, the URI is a FileProvider
        // content URI with authority packageName.fileprovider; older versions get a plain file
        // URI.
        Intent intentFromCapture;
        if (hasSdcard()) {
            File cameradir = new File(mExtStorDir);
            if (!cameradir.exists()) {
                cameradir.mkdirs();
            }
            File actualFile = new File(mExtStorDir, IMAGE_FILE_NAME);
            Uri uriForFile;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String authority = getApplicationContext().getPackageName() + ".fileprovider";
                uriForFile = FileProvider.getUriForFile(this, authority, actualFile);
            } else {
                intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uriForFile = Uri.fromFile(actualFile);
            }
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
            startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
        }
    }

    public Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result from any of the three steps ends the flow with a toast. The avatar
        // popup stays open in that case.
        if (resultCode == RESULT_CANCELED) {
            Toast.makeText(getApplication(), "取消操作", Toast.LENGTH_LONG).show();
            return;
        }
        switch (requestCode) {
            case CODE_GALLERY_REQUEST:
                // Gallery pick: the returned image URI is cropped directly.
                cropRawPhoto(data.getData());
                break;
            case CODE_CAMERA_REQUEST:
                if (hasSdcard()) {
                    // Camera: the photo is in the fixed temp file named in EXTRA_OUTPUT. It is
                    // mapped to a content URI before cropping.
                    File tempFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
                    cropRawPhoto(getImageContentUri(tempFile));
                } else {
                    Toast.makeText(getApplication(), "没有SDCard!", Toast.LENGTH_LONG).show();
                }
                break;
            case CODE_RESULT_REQUEST:
                try {
                    // Crop: the cropped JPEG is read from mUriPath, not from the intent's extras,
                    // because cropRawPhoto ends with return-data set to false.
                    Bitmap newBit = BitmapFactory.decodeStream(getContentResolver().openInputStream(mUriPath));
                    setImageToHeadView(data, newBit);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 检查是否获取到拍照权限和存储权限
     */
    private void checkStoragePermission() {
        // Camera capture needs both WRITE_EXTERNAL_STORAGE and CAMERA. If either is missing, both
        // are requested, and capture continues from onRequestPermissionsResult.
        int hasReadPermission = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasCameraPermission = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA);
        if (hasReadPermission != PackageManager.PERMISSION_GRANTED
                || hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_READ_AND_CAMERA);
            return;
        } else {
            choseHeadImageFromCameraCapture();
        }

    }

    /**
     * Gallery access needs READ_EXTERNAL_STORAGE. Without it, the permission is requested and the
     * gallery opens from onRequestPermissionsResult once it is granted.
     */
    private void checkReadPermission() {
        int hasReadPermission = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // 没有获得读取权限，就需要弹出Dialog征求用户同意
        if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ);
            return;
        } else {
            choseHeadImageFromGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For the camera request, every requested permission must be granted; one denial shows a
        // toast and stops. For the read request, only the first result is checked, and a denial
        // gives no message.
        switch (requestCode) {
            case PERMISSION_READ_AND_CAMERA:
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) { // 这一个权限没有通过，所以我们不开启此服务
                        Toast.makeText(this, "需赋予手机拍照权限才能使用拍照功能", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                choseHeadImageFromCameraCapture();
                break;
            case PERMISSION_READ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choseHeadImageFromGallery();
                }
                break;
        }
    }

    /*拍照或从相册选择图片进行裁剪*/
    public void cropRawPhoto(Uri uri) {
        // Asks a crop activity for a square 480 by 480 JPEG. return-data is put twice, and the
        // later false replaces the earlier true, so the result is written to mUriPath instead of
        // coming back in the intent. mUriPath is a timestamped file at the storage root and must
        // stay set until onActivityResult reads it.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        intent.putExtra("return-data", true);
        // 将裁剪结果保存到Uri中，之后再从Uri读取Bitmap
        String fileDir = System.currentTimeMillis() + CROP_IMAGE_FILE_NAME;
        mUriPath = Uri.parse("file://" + new File(mExtStorDir, fileDir).getAbsolutePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriPath);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    /**
     * 保存裁剪之后的图片数据
     *
     * @param BitmapBig
     */
    private void setImageToHeadView(Intent intent, Bitmap BitmapBig) {
        // Closes the avatar popup, then acts only when the result intent is non-null. It writes
        // the bitmap as a quality-100 JPEG named by the current millisecond time into the Head
        // folder and uploads it with that same time value. A failed compress skips the upload. A
        // null bitmap or a write error lands in the catch block and is only printed.
        closePopupWindowH();
        if (intent != null) {
            try {
                String t = String.valueOf(new Date().getTime());
                String path = SdCardTool.getPath() + "Head" + File.separator;
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                } else {
                    SdCardTool.delete(path, false);
                }
                String Path = path + t + ".jpg";
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(Path));
                if (BitmapBig.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
                    bos.flush();
                    bos.close();
                    upLoadHead(t, Path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the saved file as multipart field headImg along with the encrypted JSON, whose t
     * matches the file name. On rspcode 0000, the local file is shown in headImage and the
     * server's headsrc is saved as headUrl, so the next visit downloads it. On any failure, the
     * Head folder is passed to SdCardTool.delete and a failure toast is shown.
     */
    private void upLoadHead(String t, final String path) {
        loading.ChangeDlgMsg("正在上传，请稍等。。。");
        loading.show();
        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            json.put("sign", t + userid);
            json.put("userId", userid);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, json.toString()));
        File file = new File(path);
        OkhttpUtil.okHttpUploadFile(UrlUtils.uploadHeadImg, file, "headImg", "image", map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                SdCardTool.delete(SdCardTool.getPath() + "Head" + File.separator, false);
                loading.hide();
                ToastBox.setMessage(context, "上传失败");
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                try {
                    if (response.length() > 0) {
                        JSONObject data = new JSONObject(response);
                        if (data.optString("rspcode").equals("0000")) {
                            String headsrc = data.optString("headsrc");
                            ToastBox.setMessage(context, "上传成功");
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                            headImage.setImageBitmap(bitmap);
                            Preference.SetPreference(context, "headUrl", headsrc);
                        } else {
                            SdCardTool.delete(SdCardTool.getPath() + "Head" + File.separator, false);
                            ToastBox.setMessage(context, "上传失败");
                        }
                    } else {
                        SdCardTool.delete(SdCardTool.getPath() + "Head" + File.separator, false);
                        ToastBox.setMessage(context, "上传失败");
                    }
                } catch (JSONException e) {
                    SdCardTool.delete(SdCardTool.getPath() + "Head" + File.separator, false);
                    e.printStackTrace();
                    ToastBox.setMessage(context, "上传失败");
                }
            }
        });
    }


    /**
     * True only when the external storage state is MEDIA_MOUNTED, so a read-only mount counts as
     * absent.
     */
    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shrinks a bitmap whose quality-100 JPEG exceeds 1000 KB. The KB count uses integer division
     * before widening to double. Dividing each side by the square root of the size ratio cuts the
     * pixel count by that ratio and keeps the aspect ratio: 4000 KB gives a ratio of 4, so both
     * sides are halved.
     */
    private Bitmap imageZoom(Bitmap BitmapBig) {
        //图片允许最大空间   单位：KB
        double maxSize = 1000.00;
        //将bitmap放至数组中，意在bitmap的大小（与实际读取的原文件要大）
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BitmapBig.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        //将字节换成KB
        double mid = b.length / 1024;
        //判断bitmap占用空间是否大于允许最大空间  如果大于则压缩 小于则不压缩
        if (mid > maxSize) {
            //获取bitmap大小 是允许最大大小的多少倍
            double i = mid / maxSize;
            //开始压缩  此处用到平方根 将宽带和高度压缩掉对应的平方根倍 （1.保持刻度和高度和原bitmap比率一致，压缩后也达到了最大大小占用空间的大小）
            return zoomImage(BitmapBig, BitmapBig.getWidth() / Math.sqrt(i), BitmapBig.getHeight() / Math.sqrt(i));
        }
        return BitmapBig;
    }

    /***
     * 图片的缩放方法
     * @param bgimage   ：源图片资源
     * @param newWidth  ：缩放后宽度
     * @param newHeight ：缩放后高度
     * @return
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
                                   double newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        // Scales with a matrix whose factors are the target size over the source size on each
        // axis, with filtering on. For example, 960 by 960 to 480 by 480 uses 0.5 on both axes.
        float height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
        return bitmap;
    }


    /**
     * Back closes one open popup at a time, checked in the order city, date, avatar. It leaves the
     * activity only when none is showing.
     */
    @Override
    public void onBackPressed() {
        if (popupWindowP != null && popupWindowP.isShowing()) {
            closePopupWindowP();
        } else if (popupWindowD != null && popupWindowD.isShowing()) {
            closePopupWindowD();
        } else if (popupWindowH != null && popupWindowH.isShowing()) {
            closePopupWindowH();
        } else {
            IntentClass.closeintent(context, ChangeUserInfoActivity.class);
            finish();
        }
    }

    /**
     * Shared dismiss listener for all three popups. It undoes the 0.5 dimming set when each popup
     * was shown.
     */
    @Override
    public void onDismiss() {
        backgroundAlpha(1f);
    }

    /**
     * Sends the edited profile. Age is nowYear minus 1 minus the year at index YEAR, so with
     * nowYear N and a chosen year of N-30 the age is 29. YEAR is the index last scrolled to or
     * loaded from the saved birthday; it is not parsed from txt_date.
     */
    private void updateUserInfo() {
        int Age = nowYear - 1 - Integer.valueOf(valueYear[YEAR]);
        age = "" + Age;
        loading.ChangeDlgMsg("正在提交，请稍等。。。");
        loading.show();
        String t = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        //json格式字符串
        try {
            json.put("t", t);
            json.put("sign", t + userid);
            json.put("userId", userid);
            json.put("tmnlType", "Android");
            // tmnlId and tmnlType are each put twice. JSONObject.put replaces the earlier value,
            // so the later SystemUtils.getIMEI value is the one sent.
            json.put("tmnlId", Preference.GetPreference(context, "IMEI"));
            json.put("nickname", et_nickname.getText().toString());
            json.put("gender", gender);
            json.put("birthDay", txt_date.getText().toString());
            json.put("age", age);
            json.put("city", txt_city.getText().toString());
            // Fields this screen does not edit are sent as empty strings. The avatar is sent
            // separately through upLoadHead.
            json.put("country", "");
            json.put("province", "");
            json.put("mbox", "");
            json.put("acptAddr", "");
            json.put("acptPersnName", "");
            json.put("acptPersnContactPhone", "");
            json.put("zipCode", "");
            json.put("head", "");
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        //键值对
        map.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.updateUserInfo, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                if (response.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // The server's rspdesc is shown for every reply that parses, whether it
                        // reports success or not.
                        ToastBox.setMessage(context, object.optString("rspdesc"));
                        if (object.optString("rspcode").equals("0000")) {
                            //保存个人信息到首选项
                            Preference.SetPreference(context, "nickname", et_nickname.getText().toString());
                            Preference.SetPreference(context, "city", txt_city.getText().toString());
                            Preference.SetPreference(context, "age", age);
                            Preference.SetPreference(context, "birthDay", txt_date.getText().toString());
                            Preference.SetPreference(context, "gender", gender);
                            IntentClass.closeintent(context, ChangeUserInfoActivity.class);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setMessage(context, "上传失败");
                    }
                } else {
                    ToastBox.setMessage(context, "上传失败");
                }
            }
        });
    }
}
