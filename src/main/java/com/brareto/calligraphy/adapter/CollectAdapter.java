/*
 * Binds a list of favourited goods to cells with a two-column vertical title, a bottom caption and
 * a cover image. The `GOOD_TYPE` field decides which local cover folder is used. A cover missing
 * from that folder is downloaded, and it is shown only if the view still expects that file. When
 * `isCheck` is set, each cell shows a check icon backed by `list_cb`, and tapping it flips the
 * flag and reports the change to `CollectActivity.setDelNum`. The caller reads the flags back
 * through `getList_cb`.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.activitys.CollectActivity;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.UrlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectAdapter extends BaseAdapter {

    Context context;
    List<Map<String, String>> list;
    List<Boolean> list_cb;
    /**
     * Fixed at construction. It decides for all cells whether the check icon is shown and whether
     * the tap listener is attached.
     */
    boolean isCheck;

    public CollectAdapter(Context context, List<Map<String, String>> list, List<Boolean> list_cb, boolean isCheck) {
        this.context = context;
        this.list = list;
        this.isCheck = isCheck;
        this.list_cb = list_cb;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder finalViewHolder;
        if (convertView == null) {
            finalViewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_dictionary, null);

            finalViewHolder.txt_imgbottom = (TextView) convertView.findViewById(R.id.txt_imgbottom);
            finalViewHolder.txt_left_name1 = (TextView) convertView.findViewById(R.id.txt_left_name1);
            finalViewHolder.txt_left_name2 = (TextView) convertView.findViewById(R.id.txt_left_name2);
            finalViewHolder.iv_fengmian = (ImageView) convertView.findViewById(R.id.iv_fengmian);
            finalViewHolder.cb_check = (ImageView) convertView.findViewById(R.id.cb_check);
            finalViewHolder.btn_check = (LinearLayout) convertView.findViewById(R.id.btn_check);
            convertView.setTag(finalViewHolder);
        } else {
            finalViewHolder = (ViewHolder) convertView.getTag();
        }

        // `GOOD_TYPE` must be present, because `equals` is called on it. "1", "2" and "3" pick
        // their own folders, and every other value, such as "4", falls back to `Calligrapher_IMG`.
        // The raw type is also sent with the download.
        String goodstype = list.get(position).get("GOOD_TYPE");

        String upload_file;
        if (goodstype.equals("1")) {
            upload_file = "Section_IMG";
        } else if (goodstype.equals("2")) {
            upload_file = "Collection_IMG";
        } else if (goodstype.equals("3")) {
            upload_file = "Dictionary_IMG";
        } else {
            upload_file = "Calligrapher_IMG";
        }

        // In check mode the icon is refreshed on every bind, because recycled views keep the
        // previous row's icon. The listener is also replaced so that it toggles the current
        // `position`.
        if (isCheck) {
            finalViewHolder.cb_check.setVisibility(View.VISIBLE);
            if (list_cb.get(position)) {
                finalViewHolder.cb_check.setImageResource(R.mipmap.cb_checked);
            } else {
                finalViewHolder.cb_check.setImageResource(R.mipmap.cb_check);
            }

            finalViewHolder.btn_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (list_cb.get(position)) {
                        finalViewHolder.cb_check.setImageResource(R.mipmap.cb_check);
                        list_cb.set(position, false);
                        // Reports the direction of the change, `false` for unchecking and `true`
                        // for checking, so the activity's count stays in step with `list_cb`.
                        CollectActivity.setDelNum(false);
                    } else {
                        finalViewHolder.cb_check.setImageResource(R.mipmap.cb_checked);
                        list_cb.set(position, true);
                        CollectActivity.setDelNum(true);
                    }
                }
            });
        } else {
            // Outside check mode the icon is hidden. Any listener left on `btn_check` from an
            // earlier bind is not removed.
            finalViewHolder.cb_check.setVisibility(View.GONE);
        }

        // `GOODS_NAME` must be present. Full-width parentheses and book-title brackets are swapped
        // for their vertical presentation forms, because the title is laid out vertically.
        String goods_name = list.get(position).get("GOODS_NAME").replace("（", "︵")
                .replace("）", "︶").replace("《", "︽").replace("》", "︾");

        // Titles are split into columns of at most 7 characters, and anything past 14 is dropped.
        // The first 7 go to `txt_left_name2` and the rest to `txt_left_name1`. For example, a
        // 10-character title gives columns of 7 and 3. A 20-character title gives 7 and 7, and the
        // last 6 characters are lost.
        if (goods_name.length() > 7) {
            String name1 = goods_name.substring(0, 7);
            String name2;
            if (goods_name.length() > 14) {
                name2 = goods_name.substring(7, 14);
            } else {
                name2 = goods_name.substring(7);
            }
            finalViewHolder.txt_left_name2.setText(name1);
            finalViewHolder.txt_left_name1.setVisibility(View.VISIBLE);
            finalViewHolder.txt_left_name1.setText(name2);
        } else {
            finalViewHolder.txt_left_name1.setVisibility(View.GONE);
            finalViewHolder.txt_left_name2.setText(goods_name);
        }

        finalViewHolder.txt_imgbottom.setText(list.get(position).get("BOTTOM"));

        // The cover folder is created on demand. Covers are named `GOODS_CODE` plus ".jpg".
        String path = SdCardTool.getPath() + "Cover" + File.separator + upload_file + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        String goodscode = list.get(position).get("GOODS_CODE");
        // The tag records the file this view expects. It is set before loading so that a late
        // download meant for a previous row fails the check in `onResponse`.
        finalViewHolder.iv_fengmian.setTag(R.id.iv_fengmian, new File(path + goodscode + ".jpg"));
        // A missing cover shows the default image until the download finishes. An existing cover
        // is decoded synchronously on this thread.
        if (!SdCardTool.fileIsExists(path + goodscode + ".jpg")) {
            finalViewHolder.iv_fengmian.setImageResource(R.mipmap.default_img);
            fengmian(goodscode, goodstype, path, finalViewHolder.iv_fengmian);
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(path + goodscode + ".jpg");
            finalViewHolder.iv_fengmian.setImageBitmap(bitmap);
            finalViewHolder.iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        return convertView;
    }

    class ViewHolder {
        TextView txt_imgbottom;
        TextView txt_left_name1;
        TextView txt_left_name2;
        ImageView iv_fengmian;
        ImageView cb_check;
        LinearLayout btn_check;
    }

    /**
     * Sends `userId`, goods id and type, terminal fields and the app version as DES-encrypted JSON
     * in the `json` parameter. The cover is saved as `id + ".jpg"` in `path`. Failures leave the
     * default image.
     */
    private void fengmian(String id, String type, final String path, final ImageView iv_fengmian) {
        //下载封面并显示
        JSONObject json = new JSONObject();
        try {
            json.put("userId", Preference.GetPreference(context, "userId"));
            json.put("goodsId", id);
            json.put("goodsType", type);
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("tmnlType", "Android");
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, params, new CallBackUtil.CallBackFile(path, id + ".jpg") {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(File response) {

                // The view may have been reused for another item meanwhile.
                if (!response.equals(iv_fengmian.getTag(R.id.iv_fengmian))) {
                    return;
                }
                // Reached only if the view's tag equals the returned `File` by path name. The
                // cover is decoded and cropped to fill the view.
                Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(response));
                iv_fengmian.setImageBitmap(bitmap);
                iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        });
    }

    /**
     * Returns the live flag list that the click handlers mutate, not a copy.
     */
    public List<Boolean> getList_cb() {
        return list_cb;
    }
}
