/*
 * Binds each row to a single cover image kept in the Section_IMG folder and named by the row's
 * COVER value plus ".jpg". A cached file is decoded straight from disk. Otherwise a placeholder is
 * shown and getImg downloads the cover, whose callback draws it only if the view's tag still names
 * that file.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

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

public class HomeShuTieAdapter extends BaseAdapter {

	Context context;
	List<Map<String, String>> list;

	public HomeShuTieAdapter(Context context, List<Map<String, String>> list) {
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
		// Only a newly inflated view looks up its ImageView; a recycled view reuses the holder
		// from its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_home_shutie, null);
			viewHolder.iv_shutie_fm = (ImageView) convertView.findViewById(R.id.iv_shutie_fm);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every row uses Section_IMG whatever its class code; the code is only forwarded to the
		// server as goodsType.
		final String save= SdCardTool.getPath()+"Cover"+File.separator+"Section_IMG"+File.separator;
		File file=new File(save);
		if(!file.exists()){
			file.mkdirs();
		}
		// goodid holds the COVER value, not GOODS_CODE. It serves as both the file name stem and
		// the goodsId sent to the server.
		final String goodid=list.get(position).get("COVER");
		final String classid=list.get(position).get("RECOM_CONTENT_SCLASS_N");
		final String path=save+ goodid + ".jpg";
		// Tagging the view with its expected file lets a late download for a previous row on this
		// recycled view be ignored.
		viewHolder.iv_shutie_fm.setTag(R.id.iv_shutie_fm, new File(path));
		// A name that escapes save, such as "../x", blanks the image and skips the download.
		if(!isInsideFolder(save, goodid + ".jpg")){
			viewHolder.iv_shutie_fm.setImageBitmap(null);
		}else if(!SdCardTool.fileIsExists(path)){
			viewHolder.iv_shutie_fm.setImageResource(R.mipmap.default_img);
			getImg(goodid,save,classid,viewHolder.iv_shutie_fm);
		}else {
			// decodeFile returns null for an unreadable file, which clears the view.
			Bitmap bm = BitmapFactory.decodeFile(path);
			viewHolder.iv_shutie_fm.setImageBitmap(bm);
			viewHolder.iv_shutie_fm.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		return convertView;
	}

	class ViewHolder {
		ImageView iv_shutie_fm;
	}

	/**
	 * Accepts the name only when the canonical path of folder plus name lies strictly below the
	 * folder's canonical path; an IOException counts as outside.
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
	 * Posts the DESUtil-encrypted request to downCoverPic and saves the reply as goodsId + ".jpg"
	 * in save, matching the path getView checks.
	 */
	private void getImg(String goodsId, final String save, final String classid, final ImageView iv_fm) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", Preference.GetPreference(context,"userId"));
			jsonObject.put("goodsId",goodsId);
			jsonObject.put("goodsType",classid);
			jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
			jsonObject.put("tmnlType", "Android");
			jsonObject.put("version", SystemUtils.getVerName(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        Map<String,String> paramsMap=new HashMap<>();
        paramsMap.put("json", DESUtil.encrypt(context,jsonObject.toString()));
		OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, paramsMap, new CallBackUtil.CallBackFile(save, goodsId+".jpg") {
			@Override
			public void onResponse(File response) {
				// The view may have been reused for another item meanwhile.
				if (!response.equals(iv_fm.getTag(R.id.iv_shutie_fm))) {
					return;
				}
				Bitmap bm = BitmapFactory.decodeFile(String.valueOf(response));
				iv_fm.setImageBitmap(bm);
				iv_fm.setScaleType(ImageView.ScaleType.CENTER_CROP);

			}

			// Failures are ignored, leaving the placeholder. If no file was written, the next bind
			// tries again.
			@Override
			public void onFailure(Call call, Exception e) {
			}
		});

	}
}
