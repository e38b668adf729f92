/*
 * Fills a section grid with one tile per list entry. Each tile shows the calligrapher name, a
 * title split into two vertical columns, and a cover cached under Cover/Section_IMG that is
 * decoded from disk or downloaded with encrypted parameters. Each image view is tagged with the
 * File it expects, so a download that finishes after its view was recycled is dropped. The scroll
 * callbacks record and log the visible range, and setScrollState stores a flag.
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

public class SectionAdapter1 extends BaseAdapter implements AbsListView.OnScrollListener  {

    Context context;
    /**
     * Each map is read for TYPE, COVER, CGER_NAME and GOODS_NAME, and GOODS_NAME must be present
     * because replace is called on it with no null check.
     */
    List<Map<String, String>> list;

    private int start;
    private int end;
    private boolean isFrist = true;

    private boolean scrollState = false;

    public void setScrollState(boolean scrollState) {
        this.scrollState = scrollState;
    }

    public SectionAdapter1(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;

    }

    @Override
    public int getCount() {
        return list.size();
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

        // 创建目录
        String  path = SdCardTool.getPath() + "Cover" + File.separator + "Section_IMG" + File.separator;
        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        String type = list.get(i).get("TYPE");

            String cover = list.get(i).get("COVER");//封面名称
            holder.txt_callgrapher.setText(list.get(i).get("CGER_NAME"));
            // Same column split as SectionAdapter: up to 6 characters per column, so a 9-character
            // title splits 6 and 3, and anything past 12 characters is dropped.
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
            Log.d("position=======",""+i);
        // The placeholder is set on every bind, so a recycled tile drops its old cover until this
        // row's cover is decoded or downloaded.
        holder.iv_section.setImageResource(R.mipmap.default_img);


                //创建图片在sd卡中的位置
                String absoluteFilePath = path + cover + ".jpg";
                // The tag matches the file getImg saves, path + cover + ".jpg", which lets its
                // callback ignore a view that has since been rebound.
                holder.iv_section.setTag(R.id.iv_section, new File(absoluteFilePath));
                if(!SdCardTool.fileIsExists(absoluteFilePath)){
                    //从网络加载图片
                    getImg(cover, path, type, holder.iv_section);

                }
                else{
                    getImgLocal(absoluteFilePath,holder.iv_section);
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
     * Downloads the cover from downCoverPic into path as cover + ".jpg" and draws it only if the
     * view's tag still equals the saved file; onFailure leaves the placeholder.
     */
    private void getImg(String cover, String path, String type, ImageView iv_section) {
        //获取公共参数
        JSONObject object = new JSONObject();
        try {
            object.put("userId",  Preference.GetPreference(context, "userId"));
            object.put("goodsId", cover);
            object.put("goodsType",type);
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



    /**
     * The int parameter hides the boolean field scrollState, so the switch tests the list's scroll
     * state, not the flag set by setScrollState.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        Log.d("listview-----", "start" + start + " end" + end);
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                Log.d("listview-----", "start" + start + " end" + end);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // end is exclusive: firstVisibleItem 2 with 4 visible items gives start 2 and end 6.
        this.start = firstVisibleItem;
        this.end = firstVisibleItem + visibleItemCount;
        Log.d("listview-----", "start" + start + " end" + end);
        if (isFrist && visibleItemCount > 0) {
            Log.d("listview-----", "start" + start + " end" + end);
            isFrist = false;
        }
    }


}
