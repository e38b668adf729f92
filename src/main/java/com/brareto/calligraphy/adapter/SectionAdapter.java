/*
 * Fills a grid with exactly num section tiles from a list of string maps. When num is 6, the sixth
 * tile is a fixed tile whose built-in image depends on order. Every other tile shows the
 * calligrapher name, a title split into two vertical columns, and a cover cached under
 * Cover/Section_IMG. That cover is decoded from disk or downloaded with encrypted parameters. Each
 * image view is tagged with the File it expects, so late downloads skip recycled tiles, and the
 * scroll callbacks only record and log the visible range.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class SectionAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * getCount returns this, so the list must hold at least num entries; getView reads TYPE at
     * every position, the fixed sixth tile included.
     */
    int num;
    Context context;
    /**
     * Chooses the fixed tile's image: 0 to 7 map to the images below, and any other value keeps
     * the default placeholder.
     */
    int order;
    List<Map<String, String>> list;
    /**
     * start and end hold the last visible range reported by onScroll, with end exclusive.
     */
    private int start;
    private int end;
    /**
     * Cleared by the first onScroll that reports any visible items.
     */
    private boolean isFrist = true;

    public SectionAdapter(Context context, List<Map<String, String>> list, int num, int order) {
        this.context = context;
        this.list = list;
        this.num = num;
        this.order = order;

    }

    @Override
    public int getCount() {
        return num;
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            //创建小容器
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_section_gridview, null);
            holder.txt_callgrapher = (TextView) convertView.findViewById(R.id.txt_callgrapher);
            holder.txt_section1 = (TextView) convertView.findViewById(R.id.txt_section1);
            holder.txt_section2 = (TextView) convertView.findViewById(R.id.txt_section2);
            holder.iv_section = (ImageView) convertView.findViewById(R.id.iv_section);


            //利用tag做成一一对应
            convertView.setTag(holder);
        } else {
            //复用,把容器拿出来
            holder = (ViewHolder) convertView.getTag();
        }


        // Set first so a recycled tile never shows the previous tile's cover while its own loads;
        // a cached cover or the fixed tile's image replaces it below.
        holder.iv_section.setImageResource(R.mipmap.default_img);//设置默认图片

        // 创建目录
        String  path = SdCardTool.getPath() + "Cover" + File.separator + "Section_IMG" + File.separator;
        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        String type = list.get(i).get("TYPE");


        // Position 5 becomes the fixed tile only when exactly 6 tiles are requested; with num 5 or
        // 7 every tile shows a normal cover.
        if (num == 6 && i == 5) {

            // order: 先秦、两汉、魏晋、隋唐五代、宋、元、明、清
            if (order == 0) {
                holder.iv_section.setImageResource(R.mipmap.shutie_xianqin);
            } else if (order == 1) {
                holder.iv_section.setImageResource(R.mipmap.shutie_lianghan);
            } else if (order == 2) {
                holder.iv_section.setImageResource(R.mipmap.shutie_weijin);
            } else if (order == 3) {
                holder.iv_section.setImageResource(R.mipmap.shutie_suitang);
            } else if (order == 4) {
                holder.iv_section.setImageResource(R.mipmap.shutie_song);
            } else if (order == 5) {
                holder.iv_section.setImageResource(R.mipmap.shutie_yuan);
            } else if (order == 6) {
                holder.iv_section.setImageResource(R.mipmap.shutie_ming);
            } else if (order == 7) {
                holder.iv_section.setImageResource(R.mipmap.shutie_qing);
            }
            holder.txt_section2.setText("更多书帖");
            holder.txt_section1.setText("");
            holder.txt_callgrapher.setText("");
            // Clearing the tag makes any pending download for this recycled view fail the equals
            // check in its callback, so it cannot overwrite the fixed image.
            holder.iv_section.setTag(R.id.iv_section, null);

        } else {

            String cover = list.get(i).get("COVER");//封面名称
            holder.txt_callgrapher.setText(list.get(i).get("CGER_NAME"));
            // Brackets become vertical forms, and each column holds up to 6 characters. A
            // 9-character title splits 6 and 3. A 14-character title keeps characters 0-5 and 6-11
            // and drops two. A title of 6 or fewer hides txt_section1.
            String tit=list.get(i).get("GOODS_NAME").replace("（", "︵").replace("）", "︶").replace("《","︽").replace("》","︾");
            if (tit.length() > 6) {
                String first = tit.substring(0, 6);
                //防止部分古籍名称超过12字
                String second;
                if (tit.length() > 12) {
                    second = tit.substring(6, 12);
                } else {
                    second = tit.substring(6);
                }

                holder.txt_section2.setText(first);
                holder.txt_section1.setVisibility(View.VISIBLE);
                holder.txt_section1.setText(second);
            } else {
                holder.txt_section1.setVisibility(View.GONE);
                holder.txt_section2.setText(tit);
            }
            //创建图片在sd卡中的位置
            String absoluteFilePath = path + cover + ".jpg";
            // The tag and the download target are both path + cover + ".jpg", so File.equals in
            // getImg's callback matches only while this view still expects this cover.
            holder.iv_section.setTag(R.id.iv_section, new File(absoluteFilePath));

            if(!SdCardTool.fileIsExists(absoluteFilePath)){

                //从网络加载图片
                getImg(cover, path, type, holder.iv_section);

            }
            else{
                getImgLocal(absoluteFilePath,holder.iv_section);
            }
        }
        return convertView;

    }


    /**
     * Decodes a cached cover on the calling thread and shows it center-cropped.
     */
    private void getImgLocal(String absoluteFilePath,ImageView imageView) {
        Bitmap map = BitmapFactory.decodeFile(absoluteFilePath);
        imageView.setImageBitmap(map);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }


    //利用容器的方式给变量起个别名,在这里可以起个随意的名字
    class ViewHolder {

        TextView txt_callgrapher;
        TextView txt_section1;
        TextView txt_section2;
        ImageView iv_section;


    }

    /**
     * Fetches the cover from downCoverPic, sending the row's TYPE as goodsType, and saves it as
     * cover + ".jpg" in path. onFailure draws nothing, so the placeholder set in getView stays.
     */
    private void getImg(String cover, String path, String type, ImageView iv_section) {
        //获取公共参数
        JSONObject object = new JSONObject();
        try {
            object.put("userId", Preference.GetPreference(context, "userId"));
            object.put("goodsId", cover);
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
                        if (!response.equals(iv_section.getTag(R.id.iv_section))) {
                            return;
                        }
                        Bitmap bm = BitmapFactory.decodeFile(String.valueOf(response));
                        iv_section.setImageBitmap(bm);
                        iv_section.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }


                    @Override
                    public void onFailure(Call call, Exception e) {

                    }
                });

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Only logs the stored range, and the idle case logs it once more.
        Log.d("listview-----", "start" + start + " end" + end);
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                Log.d("listview-----", "start" + start + " end" + end);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // end is exclusive: firstVisibleItem 4 with 6 visible items gives start 4 and end 10.
        this.start = firstVisibleItem;
        this.end = firstVisibleItem + visibleItemCount;
        Log.d("listview-----", "start" + start + " end" + end);
        if (isFrist && visibleItemCount > 0) {
            Log.d("listview-----", "start" + start + " end" + end);
            isFrist = false;
        }
    }



}
