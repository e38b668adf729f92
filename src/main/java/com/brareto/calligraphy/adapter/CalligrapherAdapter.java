/*
 * Fills a grid of calligrapher cells, each with a name and a head image. Each image is loaded from
 * a local cover folder when the file exists and is otherwise downloaded into that folder. When
 * exactly six cells are requested and `isShowMore` is set, the sixth cell becomes a fixed "more"
 * entry. That cell's picture is chosen by `order`. Every image view is tagged with the `File` it
 * expects, and a download result is applied only if the view's tag still matches.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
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

public class CalligrapherAdapter extends BaseAdapter {

    Context context;
    List<Map<String, String>> list;
    /**
     * The cell count reported by `getCount`, independent of `list.size()`. The list must hold at
     * least `num` entries, because `getView` reads `list.get(position)` for every cell.
     */
    int num;
    /**
     * Selects the "more" cell's picture. Values 0 to 7 each map to one image, and any other value
     * leaves the default image set earlier in `getView`.
     */
    int order;
    /**
     * Maps each cover path to the last view bound for it. Entries are added on every bind.
     */
    Map<String, ImageView> imageViewMap = new HashMap<>();
    boolean isShowMore;

    public CalligrapherAdapter(Context context, List<Map<String, String>> list, int num, boolean moreShow, int order) {
        this.context = context;
        this.list = list;
        this.num = num;
        this.order = order;
        this.isShowMore = moreShow;
    }

    @Override
    public int getCount() {
        return num;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder finalViewHolder;
        if (convertView == null) {
            finalViewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_gridview, null);

            finalViewHolder.txt_callgrapher = (TextView) convertView.findViewById(R.id.txt_callgrapher);
            finalViewHolder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
            convertView.setTag(finalViewHolder);
        } else {
            finalViewHolder = (ViewHolder) convertView.getTag();
        }

        // Resets the image before anything is loaded, so a recycled cell never briefly shows the
        // previous calligrapher's head.
        finalViewHolder.iv_head.setImageResource(R.mipmap.default_img);
        finalViewHolder.txt_callgrapher.setText(list.get(position).get("CGER_NAME"));
        final String cgerid = list.get(position).get("CGER_ID");
        // All heads share one folder under `SdCardTool.getPath()`, which is created on demand. The
        // file name is the `CGER_ID` plus ".jpg".
        String path = SdCardTool.getPath() + "Cover" + File.separator + "Calligrapher_IMG" + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        String imgPath = path + cgerid + ".jpg";
        //更多书家
        if (num == 6 && position == 5 && isShowMore) {
            // This branch is reached only when `num` is 6, `position` is 5 and `isShowMore` is
            // true. For example, `order` 2 shows `shujia_weijin`, and `order` 8 keeps
            // `default_img`. The name from `list.get(5)` is set first and is then overwritten with
            // the fixed label.
            if (order == 0) {
                finalViewHolder.iv_head.setImageResource(R.mipmap.shujia_xianqin);
            } else if (order == 1) {
                finalViewHolder.iv_head.setImageResource(R.mipmap.shujia_lianghan);
            } else if (order == 2) {
                finalViewHolder.iv_head.setImageResource(R.mipmap.shujia_weijin);
            } else if (order == 3) {
                finalViewHolder.iv_head.setImageResource(R.mipmap.shujia_suitang);
            } else if (order == 4) {
                finalViewHolder.iv_head.setImageResource(R.mipmap.shujia_song);
            } else if (order == 5) {
                finalViewHolder.iv_head.setImageResource(R.mipmap.shujia_yuan);
            } else if (order == 6) {
                finalViewHolder.iv_head.setImageResource(R.mipmap.shujia_ming);
            } else if (order == 7) {
                finalViewHolder.iv_head.setImageResource(R.mipmap.shujia_qing);
            }
            finalViewHolder.txt_callgrapher.setText("更多书家");
            // Clears the expected-file tag, so that a download still pending for this recycled
            // view fails the tag check in `onResponse` and does not overwrite the "more" picture.
            finalViewHolder.iv_head.setTag(R.id.iv_head, null);
        } else {
            imageViewMap.put(imgPath, finalViewHolder.iv_head);
            // The tag records which file this view now expects. The download callback compares
            // against it with `File.equals`, which compares path names.
            finalViewHolder.iv_head.setTag(R.id.iv_head, new File(imgPath));
            if (!SdCardTool.fileIsExists(imgPath)) {
                getImg(cgerid, path, finalViewHolder.iv_head);
            } else {
                getImgLocal(imgPath, finalViewHolder.iv_head);
            }
        }
        return convertView;
    }

    /**
     * Decodes the whole file synchronously on the calling thread, then crops it to fill the view.
     */
    private void getImgLocal(String imgPath, ImageView iv_head) {
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        iv_head.setImageBitmap(bitmap);
        iv_head.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    class ViewHolder {
        TextView txt_callgrapher;
        ImageView iv_head;
    }

    /**
     * Sends the same request fields as the other cover downloads, with goods type "4" plus
     * `version`, `tmnlId` and `tmnlType`. The request is DES-encrypted into the `json` parameter,
     * and the result is saved as `cgerid + ".jpg"` in `path`. A failure leaves the default image
     * in place.
     */
    private void getImg(final String cgerid, final String path, final ImageView iv_head) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", Preference.GetPreference(context, "userId"));
            json.put("goodsId", cgerid);
            json.put("goodsType", "4");
            json.put("version", SystemUtils.getVerName(context));
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("tmnlType", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, params, new CallBackUtil.CallBackFile(path, cgerid + ".jpg") {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(File response) {
                // The view may have been reused for another item meanwhile.
                if (!response.equals(iv_head.getTag(R.id.iv_head))) {
                    return;
                }
                // Reached only when the view still expects this exact file. The saved file is
                // decoded from its path and cropped to fill the view.
                Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(response));
                iv_head.setImageBitmap(bitmap);
                iv_head.setScaleType(ImageView.ScaleType.CENTER_CROP);

            }
        });

    }

    Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {


        }
    };
}
