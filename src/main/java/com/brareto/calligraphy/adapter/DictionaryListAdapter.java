/*
 * Binds dictionary works into cells that show a placeholder view (iv_mi) until an encrypted cover
 * image is ready, and give the selected cell a framed background. getView resets the cell to its
 * loading state, then either decrypts a cover already cached in the Dictionary_IMG folder or calls
 * getImg, whose download callback decodes the file later. selectedNum, changed through
 * setSelection, is read each time a cover is shown, in getView or in the callback, to pick the
 * framed or transparent background. A File tag on iv_dictionary matches each finished download to
 * the cell still bound to it.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

public class DictionaryListAdapter extends BaseAdapter {
    Context context;
    List<Map<String, String>> listDic;
    /**
     * Position of the highlighted cell; the initial -1 matches no position, so nothing is framed
     * until setSelection is called.
     */
    int selectedNum = -1;

    public DictionaryListAdapter(Context context, List<Map<String, String>> listDic) {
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
        // Child views are looked up only for a newly inflated cell; a recycled cell brings its
        // ViewHolder back through the view tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(context, R.layout.item_dic_work, null);
            viewHolder.iv_dictionary = (ImageView) view.findViewById(R.id.iv_dictionary);
            viewHolder.iv_mi = (ImageView) view.findViewById(R.id.iv_mi);
            viewHolder.rl_box = (RelativeLayout) view.findViewById(R.id.rl_box);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        String GOODS_CODE = listDic.get(i).get("GOODS_CODE");
        String COVER = listDic.get(i).get("COVER");

        String path = SdCardTool.getPath() + "Cover" + File.separator + "Dictionary_IMG" + File.separator;
        File destDir = new File(path);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // Each bind starts in the loading state, placeholder shown and cover hidden, so a recycled
        // cell never displays the previous item's cover.
        viewHolder.iv_mi.setVisibility(View.VISIBLE);
        viewHolder.iv_dictionary.setVisibility(View.GONE);
        // Set before the name check and the download, so every bind replaces the File that an
        // older pending download would match.
        viewHolder.iv_dictionary.setTag(R.id.iv_dictionary, new File(path + COVER));
        // A COVER that is null, empty or outside the cache folder leaves the cell in its loading
        // state with no request made.
        if (!isInsideDir(destDir, COVER)) {
            return view;
        }
        String paths = path + COVER;
        // No cached copy: the cell stays in its loading state until getImg's callback decodes the
        // downloaded file.
        if (!SdCardTool.fileIsExists(paths)) {
            getImg(GOODS_CODE, COVER, path, viewHolder.iv_dictionary, viewHolder.iv_mi, i, viewHolder.rl_box);
        } else {
            //sd卡内部有图片
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The views are switched only after decryption and decoding succeed, so an
                // exception leaves the placeholder showing.
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", new FileInputStream(paths))), null, opt);
                viewHolder.iv_mi.setVisibility(View.GONE);
                // The background is chosen only when a cover is shown: after setSelection(3), the
                // cell at position 3 gets corner_zidian and every other shown cell a transparent
                // background.
                if (selectedNum == i) {
                    viewHolder.rl_box.setBackgroundResource(R.drawable.corner_zidian);
                } else {
                    viewHolder.rl_box.setBackgroundResource(R.color.transparency);
                }
                viewHolder.iv_dictionary.setVisibility(View.VISIBLE);
                viewHolder.iv_dictionary.setImageBitmap(bitmap);
                viewHolder.iv_dictionary.setScaleType(ImageView.ScaleType.CENTER_CROP);   //填满
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    class ViewHolder {
        ImageView iv_dictionary, iv_mi;
        RelativeLayout rl_box;
    }

    /**
     * True only when name, resolved against dir, stays inside dir: "a.jpg" passes and "../x.jpg"
     * fails, and the appended separator stops a sibling folder name from matching the prefix.
     * Null, empty names and I/O errors give false.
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
     * The cell's views and its bind position i are captured, so the callback can update the same
     * cell once the download ends.
     */
    private void getImg(String GOODS_CODE, final String COVER, final String path, final ImageView iv_showImage, final ImageView mi, final int i, final RelativeLayout rl_box) {
        JSONObject json = new JSONObject();
        String t = String.valueOf(new Date().getTime());
        String sign;
        try {
            json.put("t", t);
            // sign is the timestamp string followed by the cover name, e.g. "123" and "b.png" give
            // "123b.png".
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
        // The JSON text is encrypted with DESUtil and sent as the one form field "json" to
        // downSTextPic.
        params.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downSTextPic, params, new CallBackUtil.CallBackFile(path, COVER) {
            @Override
            public void onFailure(Call call, Exception e) {


            }

            // File.equals compares paths; a cell rebound to another cover since the request holds
            // a different tag, so the result is ignored.
            @Override
            public void onResponse(File response) {
                // The view may have been reused for another item meanwhile.
                if (!response.equals(iv_showImage.getTag(R.id.iv_dictionary))) {
                    return;
                }
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", new FileInputStream(response))), null, opt);
                    mi.setVisibility(View.GONE);
                    // selectedNum is read when the download finishes, so a selection made
                    // meanwhile is honoured; i is the position captured at request time.
                    if (selectedNum == i) {
                        rl_box.setBackgroundResource(R.drawable.corner_zidian);
                    } else {
                        rl_box.setBackgroundResource(R.color.transparency);
                    }
                    iv_showImage.setVisibility(View.VISIBLE);
                    iv_showImage.setImageBitmap(bitmap);
                    iv_showImage.setScaleType(ImageView.ScaleType.CENTER_CROP);   //填满
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only stores the position; cells read it when they are next bound or a pending download
     * completes, so visible cells show the new frame only after the adapter is refreshed, e.g.
     * with notifyDataSetChanged.
     */
    public void setSelection(int num) {
        selectedNum = num;
    }
}
