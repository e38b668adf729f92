/*
 * Binds a list of member-arrival cover items, given as string maps, to rows that show a caption, a
 * title split into two short columns, and a cover image. getView reuses row views through a
 * ViewHolder. It looks for the cover as a JPEG in a local cache folder and, if the file is absent,
 * shows a placeholder and calls getImg to download it there. The download callback checks the File
 * stored in the image view's tag, so a recycled row is not given another item's picture.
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

/**
 * 会员到馆适配器
 */

public class VIPArrivalAdapter extends BaseAdapter {
    Context context;
    /**
     * Each map is one row, read through the keys CGER_NAME, GOODS_NAME, COVER and TYPE.
     */
    List<Map<String, String>> list;

    public VIPArrivalAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_home_public, null);
            holder.txt_imgbottom = (TextView) convertView.findViewById(R.id.txt_imgbottom);
            holder.txt_left_name1 = (TextView) convertView.findViewById(R.id.txt_left_name1);
            holder.txt_left_name2 = (TextView) convertView.findViewById(R.id.txt_left_name2);
            holder.iv_vip = (ImageView) convertView.findViewById(R.id.iv_fengmian);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        // CGER_NAME is shown unchanged as the caption under the image.
        holder.txt_imgbottom.setText(list.get(position).get("CGER_NAME"));
        // Full-width brackets and book-title marks are swapped for their vertical presentation
        // forms, so they read correctly when the title is laid out in columns.
        String name = list.get(position).get("GOODS_NAME").replace("（", "︵").replace("）", "︶").replace("《", "︽").replace("》", "︾");
        // The title is cut into columns of five characters. A 12-character name puts characters
        // 1–5 in txt_left_name2 and 6–10 in txt_left_name1, and drops 11–12. A 7-character name
        // gives 1–5 and 6–7.
        if(name.length() > 5){
            String str1 = name.substring(0, 5);
            String str2 = "";
            if(name.length() > 10){
                str2 = name.substring(5, 10);
            }else {
                str2 = name.substring(5);
            }
            holder.txt_left_name2.setText(str1);
            holder.txt_left_name1.setVisibility(View.VISIBLE);
            holder.txt_left_name1.setText(str2);
        }else {
            // Short titles use only txt_left_name2; the other column is hidden, and later rows
            // that need it make it visible again.
            holder.txt_left_name1.setVisibility(View.GONE);
            holder.txt_left_name2.setText(name);
        }

        String goodsid = list.get(position).get("COVER");
        String goodsType = list.get(position).get("TYPE");

        //生成自己的路径
        String paths = SdCardTool.getPath() + "Cover" + File.separator + "Section_IMG" + File.separator;
        //创建文件夹
        File f = new File(paths);
        if (!f.exists()) {
            f.mkdirs();
        }
        //图片文件地址
        String file = paths + goodsid + ".jpg";
        // The expected cover file is recorded on the image view before the download, so the
        // callback can tell whether the row still wants it.
        holder.iv_vip.setTag(R.id.iv_fengmian, new File(file));
        //判断图片是否已经存在文件路径里
        if (!SdCardTool.fileIsExists(file)) {
            holder.iv_vip.setImageResource(R.mipmap.default_img);
            getImg(goodsid, paths, goodsType, holder.iv_vip);
        } else {
            Bitmap bt = BitmapFactory.decodeFile(file);
            holder.iv_vip.setImageBitmap(bt);
            holder.iv_vip.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        return convertView;
    }
    class ViewHolder{
        TextView txt_imgbottom;
        TextView txt_left_name1;
        TextView txt_left_name2;
        ImageView iv_vip;
    }

    /**
     * 根据书法文章id获取封面
     *
     * @param goodsId
     * @param path
     */
    private void getImg(String goodsId, final String path, String goodsType, final ImageView iv) {
        // The request JSON carries the user id, cover id, type, device id, platform and app
        // version, and is sent DES-encrypted as the "json" parameter.
        JSONObject json = new JSONObject();
        try {
            json.put("userId", Preference.GetPreference(context, "userId"));
            json.put("goodsId", goodsId);
            json.put("goodsType", goodsType);
            json.put("tmnlId",SystemUtils.getIMEI(context));
            json.put("tmnlType","Android");
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            // The exception is only logged, and the request still goes out with whichever fields
            // were already added.
            e.printStackTrace();
        }
        Map<String, String> param = new HashMap<>();
        param.put("json", DESUtil.encrypt(context,json.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, param,
                new CallBackUtil.CallBackFile(path, goodsId + ".jpg") {
                    // Download errors are dropped and the placeholder stays.
                    @Override
                    public void onFailure(Call call, Exception e) {
                    }

                    @Override
                    public void onResponse(File response) {

                        // The view may have been reused for another item meanwhile.
                        if (!response.equals(iv.getTag(R.id.iv_fengmian))) {
                            return;
                        }
                        // The downloaded File is turned into its path string and decoded.
                        Bitmap bt = BitmapFactory.decodeFile(response + "");
                        iv.setImageBitmap(bt);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });
    }
}
