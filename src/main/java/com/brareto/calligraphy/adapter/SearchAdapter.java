/*
 * Binds search results to rows with a vertically split title, a caption, and a cover. The TYPE
 * code picks the cover subfolder, and type "3" rows use an encrypted cover named by COVER with a
 * TEXT caption. Other rows use COVER + ".jpg" with a BOTTOM_NAME caption. Cached covers are
 * decoded from disk, and missing ones show a placeholder while getWorkImg or getImg downloads
 * them. Each ImageView is tagged with the File it expects, so the callbacks draw only into views
 * still showing the same row.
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
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter {
	Context context;
	List<Map<String, String>> list;

	public SearchAdapter(Context context, List<Map<String, String>> list) {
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
		// Views are looked up only for a freshly inflated row; recycled rows reuse the holder, so
		// every property changed below must be set on each bind.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_dictionary, null);
			viewHolder.txt_imgbottom= (TextView) convertView.findViewById(R.id.txt_imgbottom);
			viewHolder.view_bottom = convertView.findViewById(R.id.view_bottom);
			viewHolder.txt_left_name1 = (TextView) convertView.findViewById(R.id.txt_left_name1);
			viewHolder.txt_left_name2 = (TextView) convertView.findViewById(R.id.txt_left_name2);
			viewHolder.iv_fengmian= (ImageView) convertView.findViewById(R.id.iv_fengmian);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Full-width parentheses and book-title marks become vertical presentation forms.
		// GOODS_NAME must be present, because toString is called on it.
		String content2 = list.get(position).get("GOODS_NAME").toString();
		String content2_1 = content2.replace("（", "︵");
		String content2_2 = content2_1.replace("）", "︶");
		String content2_3 = content2_2.replace("《", "︽");
		String content2_4 = content2_3.replace("》", "︾");
		// Names longer than seven characters are split: characters 0–6 go to txt_left_name2 and
		// 7–13 go to txt_left_name1, and the rest is dropped. For example, a 16-character name
		// shows 0–6 and 7–13, while a 9-character name shows 0–6 and 7–8.
		if (content2_4.length() > 7) {
			String content = content2_4.substring(0, 7);
			String content1 = "";
			if (content2_4.length() > 14) {
				content1 = content2_4.substring(7, 14);
			} else {
				content1 = content2_4.substring(7);
			}
			viewHolder.txt_left_name2.setText(content);
			viewHolder.txt_left_name1.setVisibility(View.VISIBLE);
			viewHolder.txt_left_name1.setText(content1);
		} else {
			// GONE resets a recycled row that previously showed two columns.
			viewHolder.txt_left_name1.setVisibility(View.GONE);
			viewHolder.txt_left_name2.setText(content2_4);

		}
		String coverid=list.get(position).get("COVER");
		// The class code comes from TYPE here. For any value other than "1" to "4", dizi stays
		// empty and covers sit directly in the Cover folder.
		final String classid=list.get(position).get("TYPE");
		String dizi="";
		if(classid.equals("1")){
			dizi="Section_IMG";
		}else if(classid.equals("2")){
			dizi="Collection_IMG";
		}else if(classid.equals("3")) {
			dizi="Dictionary_IMG";
		}else if(classid.equals("4")){
			dizi="Calligrapher_IMG";
		}

		final String save=SdCardTool.getPath()+"Cover"+File.separator+dizi +File.separator;
		File file=new File(save);
		if(!file.exists()){
			file.mkdirs();
		}
		// path is used only by the non-class-3 branch; class 3 builds its own path from COVER
		// alone.
		final String path=save+coverid+".jpg";
		// Class 3 covers are named by COVER with nothing appended and stored encrypted.
		if(classid.equals("3")){
			viewHolder.txt_imgbottom.setText(list.get(position).get("TEXT"));
			String path1= save+ list.get(position).get("COVER");
			// The tag records the expected file, so a late download for a previous row on this
			// recycled view is ignored.
			viewHolder.iv_fengmian.setTag(R.id.iv_fengmian, new File(path1));
			// A COVER value escaping save, such as "../x", blanks the image and starts no
			// download.
			if(!isInsideFolder(save, list.get(position).get("COVER"))){
				viewHolder.iv_fengmian.setImageBitmap(null);
			}else if(!SdCardTool.fileIsExists(path1))
			{
				viewHolder.iv_fengmian.setImageResource(R.mipmap.default_img);
				// GOODS_CODE is sent as the works id and COVER as the picture name; the reply is
				// saved under COVER, where this branch looks next time.
				getWorkImg(list.get(position).get("GOODS_CODE"), list.get(position).get("COVER"),save,viewHolder.iv_fengmian);
			}else{
				Bitmap bitmap = null;
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The file is decrypted into memory with the fixed key, then decoded. Any
					// exception is printed, and the view keeps its previous image.
					bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d",new FileInputStream(path1))), null, options);
					viewHolder.iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);
					viewHolder.iv_fengmian.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}else{
			// Non-class-3 rows take their caption from BOTTOM_NAME and their cover from COVER +
			// ".jpg".
			viewHolder.txt_imgbottom.setText(list.get(position).get("BOTTOM_NAME"));
			viewHolder.iv_fengmian.setTag(R.id.iv_fengmian, new File(path));
			// An escaping name blanks the image instead of downloading.
			if(!isInsideFolder(save, coverid+".jpg")){
				viewHolder.iv_fengmian.setImageBitmap(null);
			}else if(!SdCardTool.fileIsExists(path))
			{
				viewHolder.iv_fengmian.setImageResource(R.mipmap.default_img);
				// COVER is sent as goodsId, so the reply saved as goodsId + ".jpg" matches path.
				getImg(coverid,classid,save,viewHolder.iv_fengmian);
			}else{
				// decodeFile returns null for an undecodable file, which clears the view.
				Bitmap bm = BitmapFactory.decodeFile(path);
				viewHolder.iv_fengmian.setImageBitmap(bm);
				viewHolder.iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}

		return convertView;
	}

	class ViewHolder {
		TextView txt_left_name1, txt_left_name2,txt_imgbottom;
		View view_bottom;
		ImageView iv_fengmian;
	}

	/**
	 * Canonicalizes folder and folder plus name and requires the target to lie strictly below the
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
     * Sends the DESUtil-encrypted request to downCoverPic. A JSONException is only printed, so the
     * request goes out with the fields set so far.
     */
    private void getImg(String goodsId, String classid, final String save, final ImageView iv) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId",Preference.GetPreference(context,"userId"));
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
        // The reply is saved as goodsId + ".jpg" in save, the file getView looks for on later
        // binds.
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, paramsMap, new  CallBackUtil.CallBackFile(save, goodsId+".jpg") {
            // Failures are ignored and the placeholder stays; if no file was written, the next
            // bind retries.
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(File response) {
                // The view may have been reused for another item meanwhile.
                if (!response.equals(iv.getTag(R.id.iv_fengmian))) {
                    return;
                }
                Bitmap bm =BitmapFactory.decodeFile(String.valueOf(response));
                iv.setImageBitmap(bm);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        });
    }

/**
 * t is the current time in milliseconds, and sign is t followed by the picture name; for example,
 * t "123" and content "p" give sign "123p". The request goes to downSTextPic.
 */
private void getWorkImg(String workid, String content, final String save, final ImageView iv) {
	JSONObject jsonObject = new JSONObject();
	String str = new Date().getTime() + "";
	try {
		jsonObject.put("t",str);
		jsonObject.put("sign",str+content);
		jsonObject.put("userId",Preference.GetPreference(context,"userId"));
		jsonObject.put("worksId",workid);
		jsonObject.put("picName",content);
		jsonObject.put("tmnlId",SystemUtils.getIMEI(context));
		jsonObject.put("tmnlType", "Android");
		jsonObject.put("version",SystemUtils.getVerName(context));
	} catch (JSONException e) {
		e.printStackTrace();
	}
    Map<String,String> paramsMap=new HashMap<>();
    paramsMap.put("json", DESUtil.encrypt(context,jsonObject.toString()));
    // The reply is saved under content, the same COVER name getView appends to save.
    OkhttpUtil.okHttpDownloadFile(UrlUtils.downSTextPic, paramsMap, new  CallBackUtil.CallBackFile(save, content) {
        @Override
        public void onFailure(Call call, Exception e) {
        }

        @Override
        public void onResponse(File response) {
            // The view may have been reused for another item meanwhile.
            if (!response.equals(iv.getTag(R.id.iv_fengmian))) {
                return;
            }
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Downloaded bytes go through the same decrypt-then-decode step as the cached
                // class 3 branch, and any exception is printed and ignored.
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d",new FileInputStream(response))), null, options);
                iv.setImageBitmap(bitmap);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
 }
}
