/*
 * Binds a ranking list of cover items, given as string maps, to rows that show a medal icon for
 * the top three, a title, a count and a cover image. getView reuses row views through a ViewHolder
 * and looks for the cover as a JPEG in a local cache folder. If the file is absent, it shows a
 * placeholder and calls getImg, which requests the cover from the server and writes it into that
 * folder. The download callback uses the File stored in the image view's tag to decide whether the
 * row still wants that picture.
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

public class TopAdapter extends BaseAdapter {
    Context context;
    /**
     * Each map is one row, read through the keys GOODS_NAME, CGER_NAME, CLICK_CNT, COVER and TYPE;
     * the adapter keeps this list rather than a copy of it.
     */
    List<Map<String, String>> list;

    public TopAdapter(Context context, List<Map<String, String>> list) {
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
        // A new row is inflated only when there is no view to recycle; a recycled row brings its
        // ViewHolder back through the view tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_top, null);
            holder.rl_number = (LinearLayout) convertView.findViewById(R.id.rl_number);
            holder.iv_number = (ImageView) convertView.findViewById(R.id.iv_number);
            holder.iv_cover = (ImageView) convertView.findViewById(R.id.iv_cover);
            holder.txt_topname = (TextView) convertView.findViewById(R.id.txt_topname);
            holder.txt_topnum = (TextView) convertView.findViewById(R.id.txt_topnum);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon is made visible again first because a recycled row may have been hidden for a
        // rank of four or lower.
        holder.iv_number.setVisibility(View.VISIBLE);
        if (position == 0) {
            holder.iv_number.setImageResource(R.mipmap.top_one);
        } else if (position == 1) {
            holder.iv_number.setImageResource(R.mipmap.top_two);
        } else if (position == 2) {
            holder.iv_number.setImageResource(R.mipmap.top_three);
        } else {
            holder.iv_number.setVisibility(View.GONE);
        }

        // With GOODS_NAME "A" and CGER_NAME "B" the title is "A·B"; an empty CGER_NAME gives just
        // "A".
        String cger = list.get(position).get("CGER_NAME");
        if(cger.length() > 0){
            holder.txt_topname.setText(list.get(position).get("GOODS_NAME")+"·"+cger);
        }else {
            holder.txt_topname.setText(list.get(position).get("GOODS_NAME"));
        }
        holder.txt_topnum.setText(list.get(position).get("CLICK_CNT"));

        //获取封面
        final String goodsId = list.get(position).get("COVER");
        final String goodsType = list.get(position).get("TYPE");

        // Covers are cached under Cover/Section_IMG, and the folder is created before anything is
        // looked up or written there.
        String paths = SdCardTool.getPath() + "Cover" + File.separator + "Section_IMG" + File.separator;
        File f = new File(paths);
        if (!f.exists()) {
            f.mkdirs();
        }
        String file = paths + goodsId + ".jpg";
        // The expected cover file is stored in the view's tag before any download starts, so the
        // callback can later compare against it.
        holder.iv_cover.setTag(R.id.iv_cover, new File(file));
        if (!SdCardTool.fileIsExists(file)) {
            // The placeholder replaces whatever cover a recycled row last showed, and stays in
            // place until a download for this row succeeds.
            holder.iv_cover.setImageResource(R.mipmap.default_img);
            getImg(goodsId, paths, goodsType, holder.iv_cover);
        } else {
            // A cover already on disk is decoded on the calling thread each time the row is bound,
            // with no network request.
            Bitmap bt = BitmapFactory.decodeFile(file);
            holder.iv_cover.setImageBitmap(bt);
            holder.iv_cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        return convertView;
    }

    class ViewHolder {
        LinearLayout rl_number;
        ImageView iv_number;
        ImageView iv_cover;
        TextView txt_topname;
        TextView txt_topnum;
    }

    /**
     * 根据书法文章id获取封面
     *
     * @param goodsId
     * @param path
     */
    private void getImg(String goodsId, final String path, String goodsType, final ImageView iv) {
        // The request body holds the user id, the cover id, its type, the device id, the platform
        // and the app version.
        JSONObject json = new JSONObject();
        try {
            json.put("userId", Preference.GetPreference(context, "userId"));
            json.put("goodsId", goodsId);
            json.put("goodsType", goodsType);
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("tmnlType", "Android");
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> param = new HashMap<>();
        // The JSON is encrypted with DESUtil and sent as the single "json" parameter.
        param.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, param,
                new CallBackUtil.CallBackFile(path, goodsId + ".jpg") {
                    // A failed download is ignored, so the placeholder stays until the row is
                    // bound again.
                    @Override
                    public void onFailure(Call call, Exception e) {
                    }

                    @Override
                    public void onResponse(File response) {
                        // The view may have been reused for another item meanwhile.
                        if (!response.equals(iv.getTag(R.id.iv_cover))) {
                            return;
                        }
                        // The File is turned into its path string for decoding.
                        Bitmap bt = BitmapFactory.decodeFile(response + "");
                        iv.setImageBitmap(bt);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });
    }
}
