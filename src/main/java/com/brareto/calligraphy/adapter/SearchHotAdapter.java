/*
 * Binds rows, each a map of strings, to one of two layouts chosen by the RECOM_CONTENT_SCLASS_N
 * value, then fills each row's text and cover image. Covers are cached in a subdirectory of Cover
 * picked by that type. A cached cover is decoded from disk; a missing one shows a placeholder and
 * is fetched by a download whose JSON parameters are encrypted. Type 3 covers are stored encrypted
 * and go through FileDesUtil before decoding, while the other types are decoded straight from
 * their .jpg file. Each image view is tagged with the File it expects, and download callbacks
 * compare the saved file with that tag before drawing.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchHotAdapter extends BaseAdapter {

    Context context;
    /**
     * Every map must hold RECOM_CONTENT_SCLASS_N, and rows of any type other than 4 also need
     * GOODS_NAME, because getView calls methods on both values with no null check.
     */
    List<Map<String, String>> list;

    public SearchHotAdapter(Context context, List<Map<String, String>> list, String keyword) {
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns only 0 or 1, so both values stay below this count of two.
        return 2;
    }

    /**
     * Type "4" rows have their own layout, so a list only hands a row the view of a row of its kind.
     */
    @Override
    public int getItemViewType(int i) {
        return list.get(i).get("RECOM_CONTENT_SCLASS_N").equals("4") ? 1 : 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;



        String type = list.get(i).get("RECOM_CONTENT_SCLASS_N");
        // The list only offers a convertView from a row of the same view type, so a recycled view
        // already has the layout for this type and a holder with the matching fields.
        if (convertView == null) {
            //创建小容器
            holder = new ViewHolder();
            // The type-4 layout has no title columns, so txt_left_name1 and txt_left_name2 stay
            // null in its holder and are used only in the non-4 branch below.
            if(type.equals("4")){
                convertView = View.inflate(context, R.layout.item_hot_gridview, null);
                holder.txt_imgbottom = (TextView) convertView.findViewById(R.id.txt_callgrapher);
                holder.iv_fengmian = (ImageView) convertView.findViewById(R.id.iv_head);
            }
            else{
                convertView = View.inflate(context, R.layout.item_dictionary, null);
                holder.txt_imgbottom = (TextView) convertView.findViewById(R.id.txt_imgbottom);
                holder.txt_left_name1 = (TextView) convertView.findViewById(R.id.txt_left_name1);
                holder.txt_left_name2 = (TextView) convertView.findViewById(R.id.txt_left_name2);
                holder.iv_fengmian = (ImageView) convertView.findViewById(R.id.iv_fengmian);
            }



            //利用tag做成一一对应
            convertView.setTag(holder);
        } else {
            //复用,把容器拿出来
            holder = (ViewHolder) convertView.getTag();
        }
        if(type.equals("4")){
            holder.txt_imgbottom.setText(list.get(i).get("GOODS_NAME"));


        }
        else{
            // Type 2 rows show NUM in the caption, so NUM "12" gives "(12帖)". The other non-4
            // types show CGER_NAME, and for type 3 that caption is replaced by TEXT further down.
            if(type.equals("2")){
                holder.txt_imgbottom.setText("("+list.get(i).get("NUM")+"帖)");
            }
            else{
                holder.txt_imgbottom.setText(list.get(i).get("CGER_NAME"));
            }
            // Full-width brackets and double angle quotes become their vertical presentation
            // forms, and the title is split into two columns of up to 7 characters each. A
            // 10-character title puts characters 0-6 in txt_left_name2 and 7-9 in txt_left_name1.
            // A 16-character title keeps 0-6 and 7-13 and drops the last two. A title of 7 or
            // fewer hides the second column.
            String tit = list.get(i).get("GOODS_NAME").replace("（", "︵").replace("）", "︶").replace("《","︽").replace("》","︾");
            if (tit.length() > 7) {
                String first = tit.substring(0, 7);
                //防止部分古籍名称超过14字
                String second;
                if (tit.length() > 14) {
                    second = tit.substring(7, 14);

                } else {
                    second = tit.substring(7);
                }


                holder.txt_left_name2.setText(first);
                holder.txt_left_name1.setVisibility(View.VISIBLE);
                holder.txt_left_name1.setText(second);
            } else {
                holder.txt_left_name1.setVisibility(View.GONE);
                holder.txt_left_name2.setText(tit);
            }
        }

        // Chooses the cache subdirectory by type; any other type leaves wname empty, so its covers
        // go directly under the Cover directory.
        String wname="";
        if (type.equals("1")) {

            wname="Section_IMG";
        } else if (type.equals("2")) {

            wname="Collection_IMG";
        } else if (type.equals("3")) {
            wname="Dictionary_IMG";
        } else if (type.equals("4")){
            wname="Calligrapher_IMG";
        }
        String cover1 = list.get(i).get("GOODS_CODE");//封面名称

        //创建目录
        String path = SdCardTool.getPath() + "Cover" + File.separator + wname + File.separator;
        // Created on demand so that both the cache lookup and a download have a directory to use.
        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }
        //创建图片在sd卡中的位置
        String absoluteFilePath = path + cover1 + ".jpg";

        // Type 3 covers are named by COVER as it stands, with no ".jpg" added, and are stored
        // encrypted. The other types are named GOODS_CODE plus ".jpg" and BitmapFactory reads them
        // directly.
        if (type.equals("3")) {
            holder.txt_imgbottom.setText(list.get(i).get("TEXT"));
            // The tag is path + COVER, the same file getWorkImg saves to, so File.equals in its
            // callback matches only while this view still expects this cover.
            holder.iv_fengmian.setTag(R.id.iv_fengmian, new File(path + list.get(i).get("COVER")));
            if(!SdCardTool.fileIsExists(path + list.get(i).get("COVER"))){


                holder.iv_fengmian.setImageResource(R.mipmap.default_img);
                // The download is asynchronous. Its callback writes into the ImageView captured at
                // this moment only if that view still shows this row's cover.
                getWorkImg(list.get(i).get("GOODS_CODE"), list.get(i).get("COVER"), path,holder.iv_fengmian);

            }
            else{
                try {
                    FileInputStream fis=new FileInputStream(path + list.get(i).get("COVER"));
                    // getWorkImg decrypts fresh downloads with the same key string, so a cover
                    // decodes the same way when downloaded and when later read from the cache.
                    String keyStr="da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d";
                    //使用密钥解密，返回解密后的数据
                    byte[] cleartext = FileDesUtil.decryptFile(keyStr,fis);
                    ByteArrayInputStream bis=new ByteArrayInputStream(cleartext);
                    //进行图片流数据的读取
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // Any failure while opening, decrypting or decoding is caught below and only
                    // printed, and the view keeps whatever image it already had.
                    Bitmap map = BitmapFactory.decodeStream(bis,null,op);


                    holder.iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.iv_fengmian.setImageBitmap(map);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Tag and cache path are the same string, path + GOODS_CODE + ".jpg", which is the
            // file getImg saves to and compares against.
            holder.iv_fengmian.setTag(R.id.iv_fengmian, new File(absoluteFilePath));
            if(!SdCardTool.fileIsExists(absoluteFilePath)){


                holder.iv_fengmian.setImageResource(R.mipmap.default_img);
                getImg(cover1, path, holder.iv_fengmian,type);
            }
            else{
                // The cached cover is decoded during binding, on the thread that calls getView.
                Bitmap map = BitmapFactory.decodeFile(absoluteFilePath);
                holder.iv_fengmian.setImageBitmap(map);

                holder.iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);

            }
        }


        return convertView;
    }




    //利用容器的方式给变量起个别名,在这里可以起个随意的名字
    class ViewHolder {

        ImageView iv_fengmian;
        TextView txt_imgbottom;
        TextView txt_left_name1;
        TextView txt_left_name2;



    }


    /**
     * Downloads one cover into path as cover + ".jpg", then shows it. The JSON below is encrypted
     * with DESUtil and sent as the single "json" parameter. onFailure does nothing, so the view
     * keeps the placeholder.
     */
    private void getImg(String cover, String path, ImageView iv_fengmian,String type) {

        //获取公共参数
        JSONObject object = new JSONObject();
        // goodsType carries the row's type string, and the user id, device id and app version come
        // from the same helpers the section adapters use.
        try {
            object.put("userId", Preference.GetPreference(context,"userId"));
            object.put("goodsId",cover );
            object.put("goodsType", type);
            object.put("tmnlId", SystemUtils.getIMEI(context));
            object.put("tmnlType", "Android");
            object.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params1 = new HashMap<>();
        params1.put("json", DESUtil.encrypt(context, object.toString()));


        OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, params1,
                new CallBackUtil.CallBackFile(path, cover + ".jpg") {
                    @Override
                    public void onResponse(File response) {
                        // The view may have been reused for another item meanwhile.
                        if (!response.equals(iv_fengmian.getTag(R.id.iv_fengmian))) {
                            return;
                        }
                        Bitmap bm = BitmapFactory.decodeFile(String.valueOf(response));
                        iv_fengmian.setImageBitmap(bm);
                        iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }


                    @Override
                    public void onFailure(Call call, Exception e) {

                    }
                });
    }
    /**
     * Downloads one encrypted type-3 cover, saved under picName in path; cover is sent as worksId.
     * If the view still expects that file, the cover is decrypted and shown. onFailure does
     * nothing, so the placeholder stays.
     */
    private void getWorkImg(String cover, String picName, String path, ImageView iv_fengmian) {

        JSONObject object = new JSONObject();
// 获取当前时间戳
         String currentTime = String.valueOf(new Date().getTime());
        try {
            // t is the current time in milliseconds as a decimal string, and sign is that string
            // with picName appended; t "123" with picName "a.dat" gives sign "123a.dat".
            object.put("t", currentTime);
            object.put("sign", currentTime+picName);
            object.put("userId", Preference.GetPreference(context, "userId"));
            object.put("worksId", cover);
            object.put("picName", picName);
            object.put("tmnlId", SystemUtils.getIMEI(context));
            object.put("tmnlType", "Android");
            object.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, object.toString()));

        // The saved name is picName itself, matching the path + COVER tag set in getView, so the
        // File comparison in onResponse can succeed.
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downSTextPic, params,
                new CallBackUtil.CallBackFile(path, picName ) {
                    @Override
                    public void onResponse(File response) {
                        // The view may have been reused for another item meanwhile.
                        if (!response.equals(iv_fengmian.getTag(R.id.iv_fengmian))) {
                            return;
                        }
                        try {
                            // Same decryption as the cached branch in getView; any error is
                            // printed and the placeholder stays.
                            FileInputStream fis=new FileInputStream(response);
                            String keyStr="da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d";
                            //使用密钥解密，返回解密后的数据
                            byte[] cleartext = FileDesUtil.decryptFile(keyStr,fis);
                            ByteArrayInputStream bis=new ByteArrayInputStream(cleartext);
                            //进行图片流数据的读取
                            BitmapFactory.Options op = new BitmapFactory.Options();
                            Bitmap map = BitmapFactory.decodeStream(bis,null,op);
                            iv_fengmian.setImageBitmap(map);
                            iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }


                    @Override
                    public void onFailure(Call call, Exception e) {

                    }
                });
    }
}
