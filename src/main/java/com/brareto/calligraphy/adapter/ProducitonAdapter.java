/*
 * Lists works, each row showing WORKS_NAME and a cover named WORKS_ID + ".jpg" in the Section_IMG
 * folder. Binding decodes a cached file, blanks the image when the name would escape the folder,
 * or shows a placeholder and calls showImg. showImg's download callback draws the result only if
 * the view's tag still points to the same file.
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
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ProducitonAdapter extends BaseAdapter {

	Context context;
	List<Map<String, String>> list;

	public ProducitonAdapter(Context context, List<Map<String, String>> list) {
		this.context = context;
		this.list = list;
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
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Child views are found once per inflated view and reused through the tag on recycled
		// ones.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_calligrapher_production, null);
			viewHolder.txt_production_name = (TextView) convertView.findViewById(R.id.txt_production_name);
			viewHolder.iv_production = (ImageView) convertView.findViewById(R.id.iv_production);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String tName=list.get(position).get("WORKS_NAME");
		viewHolder.txt_production_name.setText(tName);
		String picName=list.get(position).get("WORKS_ID");
		// The path ends with a separator, so file + picName + ".jpg" forms a full path. The folder
		// is created first so the checks and download refer to an existing directory.
		final String file=SdCardTool.getPath() +"Cover"+ File.separator +"Section_IMG"+ File.separator ;
		File file1=new File(file);
		if (!file1.exists()) {
			file1.mkdirs();
		}
		// The tag marks the file this view now waits for, so a download for an earlier row bound
		// to this recycled view is ignored.
		viewHolder.iv_production.setTag(R.id.iv_production, new File(file+picName+".jpg"));
		// A WORKS_ID that resolves outside the folder, such as "../x", blanks the image and starts
		// no download.
		if(!isInsideFolder(file, picName+".jpg")){
			viewHolder.iv_production.setImageBitmap(null);
		}else if(!SdCardTool.fileIsExists(file+picName+".jpg")){
			// The placeholder remains until showImg's callback, if still matching, replaces it.
			viewHolder.iv_production.setImageResource(R.mipmap.default_img);
			showImg(file, picName,viewHolder.iv_production);
		}else {
			// decodeFile returns null for a file it cannot decode, which clears the view.
			Bitmap bm =BitmapFactory.decodeFile(file+picName+".jpg");
			viewHolder.iv_production.setImageBitmap(bm);
			viewHolder.iv_production.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		return convertView;
	}

	class ViewHolder {
		TextView txt_production_name;
		ImageView iv_production;
	}

	/**
	 * Passes only if the canonical path of folder plus name lies strictly below the canonical
	 * folder; for example, "../a.jpg" or an empty name fails, and so does an IOException.
	 */
	private static boolean isInsideFolder(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, String.valueOf(name)).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

    /**
     * goodsType is always "1" here, the code HomeAdapter maps to Section_IMG, matching the folder
     * getView uses. The JSON is encrypted with DESUtil and sent as the "json" form value.
     */
    private void showImg(final String file, final String pictName,final ImageView iv_production) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId",Preference.GetPreference(context,"userId"));
            jsonObject.put("goodsId",pictName);
            jsonObject.put("goodsType","1");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> paramsMap=new HashMap<>();
        paramsMap.put("json", DESUtil.encrypt(context,jsonObject.toString()));
        // The reply is saved as pictName + ".jpg" in the Section_IMG folder, the exact path
        // getView checks, so later binds use the cached file.
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, paramsMap, new  CallBackUtil.CallBackFile(file, pictName+".jpg") {
            // Failures are ignored and the placeholder stays. If no file was written, the row
            // downloads again on its next bind.
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(File response) {
                // The view may have been reused for another item meanwhile.
                if (!response.equals(iv_production.getTag(R.id.iv_production))) {
                    return;
                }
                Bitmap bm =BitmapFactory.decodeFile(String.valueOf(response));
                iv_production.setImageBitmap(bm);
                iv_production.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        });
    }
}
