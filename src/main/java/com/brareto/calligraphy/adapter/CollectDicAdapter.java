/*
 * Binds collected dictionary entries to list rows, each showing a name with its collect count and
 * an encrypted cover image cached under Cover/Dictionary_IMG on external storage. getView reuses
 * row views through ViewHolder. When isCheck is set, it shows a checkbox whose state lives in
 * list_cb, which is indexed like list and readable through getList_cb. A cover already on disk is
 * decrypted with FileDesUtil and decoded in place. A missing cover gets the default image while
 * getImg downloads it, and the download callback decodes the file only if the row's tag still
 * names it.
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
import com.brareto.calligraphy.utils.FileDesUtil;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectDicAdapter extends BaseAdapter {
    Context context;
    List<Map<String, String>> list;
    /**
     * Checkbox state by row position, read and written by index, so whenever isCheck is true it
     * needs at least as many entries as list.
     */
    List<Boolean> list_cb;
    /**
     * Fixed in the constructor: true shows the selection checkbox on every row, false hides it.
     */
    boolean isCheck;
    public CollectDicAdapter(Context context, List<Map<String, String>> list, List<Boolean> list_cb, boolean isCheck) {
        this.context = context;
        this.list = list;
        this.isCheck = isCheck;
        this.list_cb= list_cb;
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
        final ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_collect_dic, null);
            holder.txt_dicname = (TextView) convertView.findViewById(R.id.txt_dicname);
            holder.iv_collect_dic = (ImageView) convertView.findViewById(R.id.iv_collect_dic);
            holder.cb_check = (ImageView)convertView.findViewById(R.id.cb_check);
            holder.btn_check = (LinearLayout) convertView.findViewById(R.id.btn_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (isCheck) {
            holder.cb_check.setVisibility(View.VISIBLE);
            // The icon is chosen from list_cb rather than from the view, because a recycled view
            // may still show the previous row's icon.
            if (list_cb.get(position)) {
                holder.cb_check.setImageResource(R.mipmap.cb_checked);
            } else {
                holder.cb_check.setImageResource(R.mipmap.cb_check);
            }
            // A new listener is set on every bind so the captured position and holder belong to
            // the row now shown, not to an item this recycled view held earlier.
            holder.btn_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (list_cb.get(position)) {
                        holder.cb_check.setImageResource(R.mipmap.cb_check);
                        list_cb.set(position,false);
                        // Each toggle is reported to CollectActivity.setDelNum with the new state:
                        // false after unchecking, true after checking.
                        CollectActivity.setDelNum(false);
                    } else {
                        holder.cb_check.setImageResource(R.mipmap.cb_checked);
                        list_cb.set(position,true);
                        CollectActivity.setDelNum(true);
                    }
                }
            });
        } else {
            holder.cb_check.setVisibility(View.GONE);
        }
        // The label is TEXT followed by COLLECT_NUM in parentheses, e.g. TEXT 楷 and COLLECT_NUM 12
        // give 楷(12); a missing key is printed as null.
        holder.txt_dicname.setText(list.get(position).get("TEXT")+"("+list.get(position).get("COLLECT_NUM")+")");
        String goodsCode = list.get(position).get("GOODS_CODE");
        String name = list.get(position).get("COVER");
        String path = SdCardTool.getPath() + "Cover" + File.separator + "Dictionary_IMG" + File.separator;
        File file = new File(path);
        // Created up front so the download started by getImg has a directory to write the cover
        // into.
        if (!file.exists()){
            file.mkdirs();
        }
        // Tags the image view with the exact file this row expects; the download callback compares
        // against it and drops results for rows that were rebound to another item.
        holder.iv_collect_dic.setTag(R.id.iv_collect_dic, new File(path + name));
        if (!SdCardTool.fileIsExists(path + name)){
            // The default image goes in first so a recycled view does not keep showing the
            // previous item's cover while the download runs.
            holder.iv_collect_dic.setImageResource(R.mipmap.default_img);
            //图片文件获取
            getImg(goodsCode, name, path, holder.iv_collect_dic);
        } else {
            try {
                //解密图片
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Cached covers are stored encrypted: the whole file is decrypted to bytes with
                // the fixed key, then decoded from memory. Any failure is only printed, and the
                // view keeps what it showed before.
                byte[] b1 = FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", new FileInputStream(path + name));
                ByteArrayInputStream bais1 = new ByteArrayInputStream(b1);
                Bitmap bitmap1 = BitmapFactory.decodeStream(bais1, null, options);


                holder.iv_collect_dic.setImageBitmap(bitmap1);
                holder.iv_collect_dic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    /**
     * Requests the cover named Picname for worksId, sending the JSON as one DES-encrypted string
     * in the form field json. The callback saves the response as path + Picname, the same file
     * getView checks and tags.
     */
    private void getImg(String worksId, String Picname, String path, final ImageView imageView) {
        JSONObject jo = new JSONObject();
        String t = String.valueOf(new Date().getTime());
        try {
            jo.put("t", t);
            // sign is the timestamp string followed by the picture name, e.g. t 123 and picName
            // a.jpg give 123a.jpg.
            jo.put("sign", t + Picname);
            jo.put("userId", Preference.GetPreference(context, "userId"));
            jo.put("worksId", worksId);
            jo.put("picName", Picname);
            jo.put("tmnlId", SystemUtils.getIMEI(context));
            jo.put("tmnlType", "Android");
            jo.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, jo.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downSTextPic, params, new CallBackUtil.CallBackFile(path, Picname) {

            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(File response) {
                // The view may have been reused for another item meanwhile.
                if (!response.equals(imageView.getTag(R.id.iv_collect_dic))) {
                    return;
                }
                // Decrypts and decodes the downloaded file the same way getView does for a cover
                // already on disk.
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    byte[] b1 = FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", new FileInputStream(response));
                    ByteArrayInputStream bais1 = new ByteArrayInputStream(b1);
                    Bitmap bitmap1 = BitmapFactory.decodeStream(bais1, null, options);

                    imageView.setImageBitmap(bitmap1);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the list instance held since construction, so the caller sees every toggle made
     * through the row checkboxes.
     */
    public List<Boolean> getList_cb() {
        return list_cb;
    }

    /**
     * Holds the four row views found after the first inflate, so rebinding a recycled row skips
     * findViewById.
     */
    class ViewHolder{
        LinearLayout btn_check;
        ImageView cb_check;
        TextView txt_dicname;
        ImageView iv_collect_dic;
    }
}
