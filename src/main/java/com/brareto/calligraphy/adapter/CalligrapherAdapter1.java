/*
 * Binds every entry of `list` to a grid cell showing the calligrapher's name and head image. The
 * image comes from a shared local cover folder if cached there, and is otherwise downloaded into
 * it. Each image view is tagged with its expected `File`, and a finished download is shown only if
 * the tag still matches, so recycled cells keep the right picture. `setScrollState` stores a flag
 * for callers.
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

public class CalligrapherAdapter1 extends BaseAdapter {

    private boolean scrollState = false;
    Context context;
    List<Map<String, String>> list;

    public CalligrapherAdapter1(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    public void setScrollState(boolean scrollState) {
        this.scrollState = scrollState;
    }

    @Override
    public int getCount() {
        return list.size();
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

        // Shows the default image first, so a recycled cell does not display the previous head
        // while loading.
        finalViewHolder.iv_head.setImageResource(R.mipmap.default_img);
        finalViewHolder.txt_callgrapher.setText(list.get(position).get("CGER_NAME"));
        final String cgerid = list.get(position).get("CGER_ID");
        // Creates the shared head folder on demand. Each head is stored as `CGER_ID` plus ".jpg",
        // for example "12.jpg" for id 12.
        String path = SdCardTool.getPath() + "Cover" + File.separator + "Calligrapher_IMG" + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        String imgPath = path + cgerid + ".jpg";
        // The expected file is set before any loading starts, so an older download for this view
        // is rejected when it completes.
        finalViewHolder.iv_head.setTag(R.id.iv_head, new File(imgPath));
        // Existing files are decoded synchronously. Missing ones are fetched asynchronously, and
        // the default image stays until then.
        if (!SdCardTool.fileIsExists(imgPath)) {
            getImg(cgerid, path, finalViewHolder.iv_head);
        } else {
            getImgLocal(imgPath, finalViewHolder.iv_head);
        }
        return convertView;
    }

    /**
     * Decodes the full file on the calling thread and crops it to fill the view.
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
     * Builds the request JSON with goods type "4", terminal fields and the app version. It
     * encrypts the JSON with `DESUtil` into the `json` parameter and downloads the file into
     * `path` as `cgerid + ".jpg"`. Failures leave the default image.
     */
    private void getImg(String cgerid, final String path, final ImageView iv_head) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", Preference.GetPreference(context, "userId"));
            json.put("goodsId", cgerid);
            json.put("goodsType", "4");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("tmnlType", "Android");
            json.put("version", SystemUtils.getVerName(context));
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
                // Runs only when the view's tag equals the downloaded `File`. `File.equals`
                // compares path names, so the file path given by the callback must match `path +
                // cgerid + ".jpg"` for the image to be applied.
                Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(response));
                iv_head.setImageBitmap(bitmap);
                iv_head.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        });
    }
}
