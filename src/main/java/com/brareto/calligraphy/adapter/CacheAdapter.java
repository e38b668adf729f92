/*
 * Binds a list of cached items to rows showing a name, a size string and a check icon. Each row
 * reads its data from the map at the same index in `list` and its checked state from `list_cb`,
 * which must be at least as long as `list`. Tapping a row's check area flips that flag in place
 * and reports the change through `CacheActivity.setDelNum`. The caller can read the flags back
 * through `getList_cb`. `getImg` downloads an item's cover into a given directory and shows it in
 * the given view.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.activitys.CacheActivity;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.UrlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheAdapter extends BaseAdapter {

    Context context;
    List<Map<String, String>> list;
    /**
     * One flag per row, by index. Row clicks mutate this same list instance, so the caller sees
     * the changes without any copying.
     */
    List<Boolean> list_cb;

    public CacheAdapter(Context context, List<Map<String, String>> list, List<Boolean> list_cb) {
        this.context = context;
        this.list = list;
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
        // Rows are recycled. A new view is inflated and its children are looked up only once, then
        // cached in the tag for later binds.
        if (convertView == null) {
            finalViewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_cache, null);

            finalViewHolder.txt_workname = (TextView) convertView.findViewById(R.id.txt_workname);
            finalViewHolder.txt_cgname = (TextView) convertView.findViewById(R.id.txt_cgname);
            finalViewHolder.txt_size = (TextView) convertView.findViewById(R.id.txt_size);
            finalViewHolder.iv_fengmian = (ImageView) convertView.findViewById(R.id.iv_fengmian);
            finalViewHolder.cb_check = (ImageView) convertView.findViewById(R.id.cb_check);
            finalViewHolder.btn_check = (RelativeLayout) convertView.findViewById(R.id.btn_check);
            convertView.setTag(finalViewHolder);
        } else {
            finalViewHolder = (ViewHolder) convertView.getTag();
        }

        String txt1 = list.get(position).get("workName");
        String txt2 = list.get(position).get("cgName");

        // `workName` must be non-null, since `equals` is called on it. A `workName` equal to this
        // literal is shown alone. Otherwise a non-empty `cgName` other than the excluded literal
        // is appended after a middle dot. For example, names A and B give "A·B".
        if (txt1.equals("其他")) {
            finalViewHolder.txt_workname.setText(txt1);
        } else {
            if (txt2 != null && txt2.length() > 0 && !txt2.equals("佚名")) {
                txt2 = "·" + txt2;
                finalViewHolder.txt_workname.setText(txt1 + txt2);
            } else {
                finalViewHolder.txt_workname.setText(txt1);
            }
        }

        String size = list.get(position).get("size");

        finalViewHolder.txt_size.setText(size);

        // The icon is set on every bind because a recycled view still carries the previous row's
        // icon.
        if (list_cb.get(position)) {
            finalViewHolder.cb_check.setImageResource(R.mipmap.cb_checked);
        } else {
            finalViewHolder.cb_check.setImageResource(R.mipmap.cb_check);
        }

        // The listener is replaced on every bind so that a recycled view toggles the flag of its
        // current `position`, not an earlier one.
        finalViewHolder.btn_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (list_cb.get(position)) {
                    finalViewHolder.cb_check.setImageResource(R.mipmap.cb_check);
                    list_cb.set(position, false);
                    // Passes the direction of the change, `false` for unchecking and `true` for
                    // checking, so the activity can keep its count in step with `list_cb`.
                    CacheActivity.setDelNum(false);
                } else {
                    finalViewHolder.cb_check.setImageResource(R.mipmap.cb_checked);
                    list_cb.set(position, true);
                    CacheActivity.setDelNum(true);
                }
            }
        });

        return convertView;
    }


    class ViewHolder {
        TextView txt_workname;
        TextView txt_cgname;
        TextView txt_size;
        RelativeLayout btn_check;
        ImageView cb_check;
        ImageView iv_fengmian;
    }

    /**
     * Puts `userId`, `goodsId` and `goodsType` into a JSON object and encrypts it with `DESUtil`
     * into the single `json` parameter. It then downloads from `UrlUtils.downCoverPic` into
     * directory `des` as `goodsid + ".jpg"`. On failure the view is left as it was.
     */
    private void getImg(final String goodsid, final String des, String goodsType, final ImageView iv_fengmian) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", Preference.GetPreference(context, "userId"));
            json.put("goodsId", goodsid);
            json.put("goodsType", goodsType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, params, new CallBackUtil.CallBackFile(des, goodsid + ".jpg") {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(File response) {
                // If no file exists at the returned path, the default image is shown instead of an
                // empty view.
                if (!SdCardTool.fileIsExists(response.toString())) {
                    iv_fengmian.setImageResource(R.mipmap.default_img);
                } else {
                    Uri uri = Uri.parse(response.toString());
                    iv_fengmian.setImageURI(uri);
                }
            }
        });
    }

    /**
     * Returns the live flag list, not a copy.
     */
    public List<Boolean> getList_cb() {
        return list_cb;
    }
}
