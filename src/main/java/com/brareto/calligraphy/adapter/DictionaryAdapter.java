/*
 * Binds dictionary entries, each a map of string fields, into list rows that show a cover image, a
 * caption and a name split across two vertical text columns. getView fills the texts from the map,
 * then works out the cover file under the Dictionary_IMG folder on external storage. A cover
 * already on disk is decrypted and decoded at once; otherwise getImg requests it, and its download
 * callback decodes it later. The File stored as a tag on the image view ties each late result to
 * the row it was requested for, so the tag is set on every bind before any download starts.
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
import com.brareto.calligraphy.utils.FileDesUtil;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryAdapter extends BaseAdapter {
    Context context;
    /**
     * Held by reference, not copied; getCount and getView read it live, so the caller's changes
     * show after the adapter is notified.
     */
    List<Map<String, String>> listDic;

    public DictionaryAdapter(Context context, List<Map<String, String>> listDic) {
        this.context = context;
        this.listDic = listDic;
    }

    @Override
    public int getCount() {
        return listDic.size();
    }

    @Override
    public Object getItem(int i) {
        return listDic.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Child views are looked up only when a new row is inflated; a recycled row carries its
        // ViewHolder in its tag, so findViewById runs once per row view.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(context, R.layout.item_dictionary, null);
            viewHolder.txt_imgbottom = (TextView) view.findViewById(R.id.txt_imgbottom);
            viewHolder.txt_left_name1 = (TextView) view.findViewById(R.id.txt_left_name1);
            viewHolder.txt_left_name2 = (TextView) view.findViewById(R.id.txt_left_name2);
            viewHolder.iv_fengmian = (ImageView) view.findViewById(R.id.iv_fengmian);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Reset to the placeholder first so a recycled row never shows the previous item's cover
        // while this one loads or when its cover cannot be found.
        viewHolder.iv_fengmian.setImageResource(R.mipmap.default_img);
        viewHolder.txt_imgbottom.setText(listDic.get(i).get("TEXT"));
        String left_name = listDic.get(i).get("GOODS_NAME");
        // Full-width brackets become their vertical presentation forms because the name is laid
        // out as vertical text; GOODS_NAME must be present, since replace is called on it
        // directly.
        left_name = left_name.replace("（", "︵").replace("）", "︶");
        left_name = left_name.replace("《", "︽").replace("》", "︾");
        // Names over seven characters fill two columns of at most seven each: for a 10-character
        // name txt_left_name2 gets characters 0–6 and txt_left_name1 gets 7–9; for a 20-character
        // name characters 14–19 are not shown.
        if (left_name.length() > 7) {
            String left_name1 = "";
            String left_name2 = left_name.substring(0, 7);
            if (left_name.length() > 14) {
                left_name1 = left_name.substring(7, 14);
            } else {
                left_name1 = left_name.substring(7);
            }

            viewHolder.txt_left_name2.setText(left_name2);
            viewHolder.txt_left_name1.setVisibility(View.VISIBLE);
            viewHolder.txt_left_name1.setText(left_name1);
        } else {
            // The second column is hidden so a recycled row does not keep an earlier name's
            // overflow text.
            viewHolder.txt_left_name1.setVisibility(View.GONE);
            viewHolder.txt_left_name2.setText(left_name);
        }
        String GOODS_CODE = listDic.get(i).get("GOODS_CODE");
        String COVER = listDic.get(i).get("COVER");
        // Covers are cached as Cover/Dictionary_IMG/<COVER> under the SdCardTool path; the folder
        // is created on first use.
        String path = SdCardTool.getPath() + "Cover" + File.separator + "Dictionary_IMG" + File.separator;
        File destDir = new File(path);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // Set before the name check and the download, so each bind replaces the File that an older
        // pending download would match in onResponse.
        viewHolder.iv_fengmian.setTag(R.id.iv_fengmian, new File(path + COVER));
        // A COVER that is null, empty or resolves outside the folder leaves the placeholder and
        // skips both the cache and the network.
        if (!isInsideDir(destDir, COVER)) {
            return view;
        }
        String paths = path + COVER;
        if (!SdCardTool.fileIsExists(paths)) {
            getImg(GOODS_CODE, COVER, path, viewHolder.iv_fengmian);
        } else {
            //sd卡内部有图片
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Cached covers are stored encrypted: the whole file is decrypted in memory and
                // then decoded; decodeStream returns null for bytes that are not an image, and any
                // exception leaves the placeholder showing.
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", new FileInputStream(paths))), null, opt);
                viewHolder.iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);   //填满
                viewHolder.iv_fengmian.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    class ViewHolder {
        TextView txt_imgbottom, txt_left_name1, txt_left_name2;
        ImageView iv_fengmian;
    }

    /**
     * True only when name, resolved against dir, stays inside dir. Canonical paths resolve "..",
     * so "../x.jpg" gives false and "a.jpg" gives true; the appended separator stops a sibling
     * such as Dictionary_IMG2 from passing the prefix test. Null or empty names and I/O errors
     * give false.
     */
    private static boolean isInsideDir(File dir, String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return new File(dir, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends a request for one cover to downSTextPic, passing path and COVER to CallBackFile as the
     * download target, and shows the result only if the view is still bound to that cover.
     */
    private void getImg(String GOODS_CODE, final String COVER, final String path, final ImageView iv_showImage) {
        JSONObject json = new JSONObject();
        String t = String.valueOf(new Date().getTime());
        String sign;
        try {
            json.put("t", t);
            // sign is t followed directly by the cover name: t "123" and COVER "a.jpg" give
            // "123a.jpg".
            sign = t + COVER;
            json.put("sign", sign);
            json.put("userId", Preference.GetPreference(context, "userId"));
            json.put("worksId", GOODS_CODE);
            json.put("picName", COVER);
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("tmnlType", "Android");
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        // The whole JSON text is encrypted with DESUtil and sent as the single form field "json".
        params.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downSTextPic, params, new CallBackUtil.CallBackFile(path, COVER) {
            @Override
            public void onFailure(Call call, Exception e) {


            }

            // File.equals compares paths, so a row rebound to another cover since the request
            // carries a different tag, and this result is dropped instead of overwriting that
            // cover.
            @Override
            public void onResponse(File response) {
                // The view may have been reused for another item meanwhile.
                if (!response.equals(iv_showImage.getTag(R.id.iv_fengmian))) {
                    return;
                }
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // Decoded the same way as a cover found on disk in getView.
                    Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", new FileInputStream(response))), null, opt);
                    iv_showImage.setScaleType(ImageView.ScaleType.CENTER_CROP);   //填满
                    iv_showImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
