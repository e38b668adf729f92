/*
 * Binds collected items of mixed types to rows in the item_dictionary layout, each with a name
 * split across two text views, a BOTTOM caption and an encrypted cover image. GOOD_TYPE picks the
 * cover folder under Cover on external storage. A cover on disk is decrypted and decoded at once,
 * while a missing one shows the default image as getImg downloads it. When isCheck is set, each
 * row shows a checkbox backed by list_cb, which is indexed like list, and every toggle is reported
 * to CollectDicActivity.setDelNum. The cover view's tag holds the expected file, so a late
 * download lands only on the row still waiting for it.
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
import com.brareto.calligraphy.activitys.CollectDicActivity;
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

public class CollectDicItemAdapter extends BaseAdapter {
    Context context;
    List<Map<String, String>> list;
    /**
     * Checkbox state per row position, shared with the caller and returned by getList_cb; it must
     * cover every position of list whenever isCheck is true.
     */
    List<Boolean> list_cb;

    /**
     * Fixed at construction; decides for all rows whether the checkbox is shown.
     */
    boolean isCheck;

    public CollectDicItemAdapter(Context context, List<Map<String, String>> list, List<Boolean> list_cb, boolean isCheck) {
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
        final ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_dictionary, null);

            holder.txt_imgbottom = (TextView) convertView.findViewById(R.id.txt_imgbottom);

            holder.txt_left_name1 = (TextView) convertView.findViewById(R.id.txt_left_name1);
            holder.txt_left_name2 = (TextView) convertView.findViewById(R.id.txt_left_name2);
            holder.iv_fengmian = (ImageView) convertView.findViewById(R.id.iv_fengmian);
            holder.cb_check = (ImageView)convertView.findViewById(R.id.cb_check);
            holder.btn_check = (LinearLayout) convertView.findViewById(R.id.btn_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // GOOD_TYPE must be present because equals is called on it. 1 maps to Section_IMG, 2 to
        // Collection_IMG, 3 to Dictionary_IMG, and any other value to Calligrapher_IMG.
        String type = list.get(position).get("GOOD_TYPE");
        String dir = "";
        if (type.equals("1")) {
            dir = "Section_IMG";
        } else if (type.equals("2")){
            dir = "Collection_IMG";
        } else if (type.equals("3")){
            dir = "Dictionary_IMG";
        } else {
            dir = "Calligrapher_IMG";
        }
        if (isCheck) {
            holder.cb_check.setVisibility(View.VISIBLE);
            // The icon is taken from list_cb because a recycled view may still carry another row's
            // icon.
            if (list_cb.get(position)) {
                holder.cb_check.setImageResource(R.mipmap.cb_checked);
            } else {
                holder.cb_check.setImageResource(R.mipmap.cb_check);
            }
            // Set anew on each bind so the click acts on the position and holder this possibly
            // recycled view now shows.
            holder.btn_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (list_cb.get(position)) {
                        holder.cb_check.setImageResource(R.mipmap.cb_check);
                        list_cb.set(position,false);
                        // Reports the new state to the activity: false after unchecking, true
                        // after checking.
                        CollectDicActivity.setDelNum(false);
                    } else {
                        holder.cb_check.setImageResource(R.mipmap.cb_checked);
                        list_cb.set(position,true);
                        CollectDicActivity.setDelNum(true);
                    }
                }
            });
        } else {
            holder.cb_check.setVisibility(View.GONE);
        }

        // GOODS_NAME must be present, since contains is called on it.
        String text = list.get(position).get("GOODS_NAME");
        //替换标点符号的位置
        if (text.contains("（")) {
            // Full-width brackets become their vertical presentation forms, e.g. （ to ︵ and 《 to
            // ︽, so they suit text set in columns.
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
        //最多显示14个字，前7个显示在txt_left_name2，后7个显示在txt_left_name1
        if (text.length() > 7) {
            //截取字符长度
            String text1 = text.substring(0,7);
            String text2 = "";
            // For a 10-character name this yields characters 0 to 6 and 7 to 9; for 20 characters
            // it yields 0 to 6 and 7 to 13, and the last 6 are not shown.
            if (text.length() > 14) {
                text2 = text.substring(7,14);
            } else {
                text2 = text.substring(7);
            }
            holder.txt_left_name2.setText(text1);
            holder.txt_left_name1.setVisibility(View.VISIBLE);
            holder.txt_left_name1.setText(text2);

        } else {
            // Hidden for names of seven characters or fewer, so a recycled row does not keep the
            // second column of an earlier item.
            holder.txt_left_name1.setVisibility(View.GONE);
            holder.txt_left_name2.setText(text);
        }
        // The caption is taken as is from BOTTOM; a missing key gives a null text.
        holder.txt_imgbottom.setText(list.get(position).get("BOTTOM"));
        // Uses the folder chosen from GOOD_TYPE. The folder is created if missing so the download
        // has somewhere to write.
        String path = SdCardTool.getPath() + "Cover" + File.separator + dir + File.separator;
        File file = new File(path);
        if (!file.exists()){
            file.mkdirs();
        }
        // Records the file this row expects; the download callback compares against it before
        // touching the view.
        holder.iv_fengmian.setTag(R.id.iv_fengmian, new File(path + list.get(position).get("COVER")));
        if (!SdCardTool.fileIsExists(path + list.get(position).get("COVER"))) {
            // The default image first, so the previous item's cover does not linger on a recycled
            // view while the download runs.
            holder.iv_fengmian.setImageResource(R.mipmap.default_img);
            //图片文件获取
            getImg(list.get(position).get("GOODS_CODE"), list.get(position).get("COVER"), path, holder.iv_fengmian);
        } else {
            try {
                //解密图片
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The cached cover is stored encrypted: it is decrypted in full with the fixed key
                // and decoded from memory. Errors are printed and leave the view as it was.
                byte[] b1 = FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", new FileInputStream(path + list.get(position).get("COVER")));
                ByteArrayInputStream bais1 = new ByteArrayInputStream(b1);
                Bitmap bitmap = BitmapFactory.decodeStream(bais1, null, options);
                holder.iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.iv_fengmian.setImageBitmap(bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    /**
     * Downloads cover Picname for worksId from downSTextPic, sending the DES-encrypted JSON in the
     * single field json. The callback saves it as path + Picname, matching the name checked in
     * getView.
     */
    private void getImg(String worksId, String Picname, String path, final ImageView imageView) {
        JSONObject jo = new JSONObject();
        String t = String.valueOf(new Date().getTime());
        try {
            jo.put("t", t);
            // sign joins the millisecond timestamp and the picture name, e.g. t 123 and picName
            // a.jpg give 123a.jpg.
            jo.put("sign", t + Picname);
            jo.put("userId", Preference.GetPreference(context, "userId"));
            jo.put("worksId", worksId);
            jo.put("picName", Picname);
            jo.put("tmnlId", SystemUtils.getIMEI(context));
            jo.put("tmnlType", "Android");
            jo.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            // Only printed; the request still goes out with the fields already put.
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
                if (!response.equals(imageView.getTag(R.id.iv_fengmian))) {
                    return;
                }
                try {
                    //解密图片
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Same decrypt-then-decode steps as for a cover already on disk.
                    byte[] b1 = FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", new FileInputStream(response));
                    ByteArrayInputStream bais1 = new ByteArrayInputStream(b1);
                    Bitmap bitmap = BitmapFactory.decodeStream(bais1, null, options);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the same list given to the constructor, so checkbox changes made here are visible to
     * the caller.
     */
    public List<Boolean> getList_cb() {
        return list_cb;
    }

    /**
     * Row views cached on first inflate and reused when the view is recycled.
     */
    class ViewHolder{
        TextView txt_imgbottom;
        TextView txt_left_name1;
        TextView txt_left_name2;
        ImageView iv_fengmian;
        LinearLayout btn_check;
        ImageView cb_check;
    }
}
