/*
 * Binds collection entries to rows in the item_dictionary layout, showing the name split into two
 * columns, a caption and a cover image. GOOD_TYPE 1 rows use Section_IMG, the AUTHOR caption and
 * WORKS_ID as the key. All other rows use Collection_IMG, a NUM count caption and GOODS_CODE.
 * Covers are cached as key + .jpg and decoded straight from the file. A missing cover shows the
 * default image while fengmian downloads it, and the callback fills the view only if its tag still
 * names that file.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareto.calligraphy.R;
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

public class CollectionAdapter extends BaseAdapter {

    Context context;
    List<Map<String, String>> list;

    public CollectionAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_dictionary, null);
            holder.txt_imgbottom = (TextView) convertView.findViewById(R.id.txt_imgbottom);
            holder.txt_left_name1 = (TextView) convertView.findViewById(R.id.txt_left_name1);
            holder.txt_left_name2 = (TextView) convertView.findViewById(R.id.txt_left_name2);
            holder.iv_fengmian = (ImageView) convertView.findViewById(R.id.iv_fengmian);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // GOODS_NAME must be present, since contains is called on it.
        String text = list.get(position).get("GOODS_NAME");
        //替换标点符号的位置
        if (text.contains("（")) {
            // Full-width brackets are swapped for their vertical presentation forms, e.g. （ to ︵,
            // to suit text set in columns.
            text = text.replace("（", "︵");
        }
        if (text.contains("）")) {
            text = text.replace("）", "︶");
        }
        if (text.contains("《")) {
            text = text.replace("《", "︽");
        }
        if (text.contains("》")) {
            text = text.replace("》", "︾");
        }
        // First seven characters go to txt_left_name2, the next up to seven to txt_left_name1: a
        // 9-character name gives 0–6 and 7–8, a 16-character one 0–6 and 7–13 with two dropped.
        if (text.length() > 7) {
            //截取字符长度
            String text1 = text.substring(0,7);
            String text2 = "";
            if (text.length() > 14) {
                text2 = text.substring(7,14);
            } else {
                text2 = text.substring(7);
            }
            holder.txt_left_name2.setText(text1);
            holder.txt_left_name1.setVisibility(View.VISIBLE);
            holder.txt_left_name1.setText(text2);

        } else {
            // Hidden for short names so a recycled row loses the second column of an earlier,
            // longer name.
            holder.txt_left_name1.setVisibility(View.GONE);
            holder.txt_left_name2.setText(text);
        }
        String name = "";
        String path = "";
        String uid = "";
        // GOOD_TYPE must be present; only the exact value 1 takes the section branch, and every
        // other value is treated as a collection.
        String type = list.get(position).get("GOOD_TYPE");
        if (type.equals("1")){
            name = "Section_IMG";
            holder.txt_imgbottom.setText(list.get(position).get("AUTHOR"));
            uid = list.get(position).get("WORKS_ID");
        } else {
            name = "Collection_IMG";
            // Caption shows the count with 帖, e.g. NUM 8 gives (8帖).
            holder.txt_imgbottom.setText("(" + list.get(position).get("NUM") + "帖)");
            uid = list.get(position).get("GOODS_CODE");
        }
        //下载封面图
        path = SdCardTool.getPath() + "Cover" + File.separator + name + File.separator;
        // The cache file name is the key plus .jpg, e.g. WORKS_ID 305 gives 305.jpg in
        // Section_IMG. fengmian saves under the same name.
        String filename = uid + ".jpg";
        File file = new File(path);
        if (!file.exists()){
            file.mkdirs();
        }
        // Records the expected cover file; the download callback compares against it before
        // setting the image.
        holder.iv_fengmian.setTag(R.id.iv_fengmian, new File(path + filename));
        if (!SdCardTool.fileIsExists(path + filename)) {
            // Default image first, so a recycled row never shows the previous item's cover while
            // waiting.
            holder.iv_fengmian.setImageResource(R.mipmap.default_img);
            //图片文件获取
            fengmian(uid, type, path, holder.iv_fengmian);
        } else {
            // Covers in this adapter are read as plain image files with no decryption; if decoding
            // fails, decodeFile returns null and the view is left empty.
            Bitmap bitmap = BitmapFactory.decodeFile(path + filename);
            holder.iv_fengmian.setImageBitmap(bitmap);
            holder.iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        return convertView;
    }

    /**
     * Posts userId, goodsId, goodsType, the SystemUtils.getIMEI value, the platform and the
     * version name to downCoverPic as DES-encrypted JSON in the field json. Unlike the dictionary
     * adapters, it sends no t or sign. The result is saved as path + uid.jpg.
     */
    private void fengmian(String uid, String type, String path, final ImageView imageView) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("userId", Preference.GetPreference(context, "userId"));
            jo.put("goodsId", uid);
            jo.put("goodsType", type);
            jo.put("tmnlId", SystemUtils.getIMEI(context));
            jo.put("tmnlType", "Android");
            jo.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, jo.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, params, new CallBackUtil.CallBackFile(path, uid + ".jpg") {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(File response) {
                // The view may have been reused for another item meanwhile.
                if (!response.equals(imageView.getTag(R.id.iv_fengmian))) {
                    return;
                }
                // The response File is turned into its path string and decoded directly.
                Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(response));
                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        });
    }

    class ViewHolder{
        TextView txt_imgbottom;
        TextView txt_left_name1;
        TextView txt_left_name2;
        ImageView iv_fengmian;
    }
}
