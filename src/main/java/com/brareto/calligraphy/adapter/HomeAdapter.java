/*
 * Binds a list of string maps to rows that show a title split into up to two vertical text
 * columns, a caption, and a cover image. The class code in RECOM_CONTENT_SCLASS_N picks the
 * caption source and the cover subfolder under SdCardTool.getPath() + "Cover". A cover already on
 * disk is decoded directly, and class "3" files are first decrypted with FileDesUtil. A missing
 * cover shows a placeholder and starts a download through fengmian or getImg. Each ImageView is
 * tagged with the File it expects, so a download callback draws only if the view still belongs to
 * the same row.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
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

/**
 * Rows are read from list on every call, so getCount and getView follow whatever that list holds
 * at the time of the call.
 */
public class HomeAdapter extends BaseAdapter {

	private Context context;
	List<Map<String, String>> list;

	public HomeAdapter(Context context, List<Map<String, String>> list) {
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
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Child views are looked up only when a new row view is inflated. A recycled view reuses
		// the ViewHolder in its tag, so the code below must reset every property it changes, such
		// as the visibility of txt_left_name1.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_home_public, null);
			viewHolder.txt_imgbottom= (TextView) convertView.findViewById(R.id.txt_imgbottom);
			viewHolder.txt_left_name1 = (TextView) convertView.findViewById(R.id.txt_left_name1);
			viewHolder.txt_left_name2 = (TextView) convertView.findViewById(R.id.txt_left_name2);
			viewHolder.iv_fengmian= (ImageView) convertView.findViewById(R.id.iv_fengmian);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Full-width parentheses and book-title marks are swapped for their vertical presentation
		// forms so they read correctly in vertical text. GOODS_NAME must be present, because
		// toString is called on it directly.
		String content2 = list.get(position).get("GOODS_NAME").toString();
		String content2_1 = content2.replace("（", "︵");
		String content2_2 = content2_1.replace("）", "︶");
		String content2_3 = content2_2.replace("《", "︽");
		String content2_4 = content2_3.replace("》", "︾");
		// Names longer than five characters are split: characters 0–4 go to txt_left_name2 and
		// characters 5–9 go to txt_left_name1, and anything past ten is dropped. For example, a
		// 12-character name shows 0–4 and 5–9, while a 7-character name shows 0–4 and 5–6.
		if (content2_4.length() > 5) {
			String content = content2_4.substring(0, 5);
			String content1 = "";
			if (content2_4.length() > 10) {
				content1 = content2_4.substring(5, 10);
			} else {
				content1 = content2_4.substring(5);
			}
			viewHolder.txt_left_name2.setText(content);
			viewHolder.txt_left_name1.setVisibility(View.VISIBLE);
			viewHolder.txt_left_name1.setText(content1);

		} else {
			// GONE rather than an empty text, so a recycled row that showed two columns collapses
			// to one.
			viewHolder.txt_left_name1.setVisibility(View.GONE);
			viewHolder.txt_left_name2.setText(content2_4);
		}
		// For any code other than "1" to "4", dizi stays empty, so the folder is the Cover folder
		// itself and the caption is empty.
		String classid= list.get(position).get("RECOM_CONTENT_SCLASS_N");
		String caption="";
		String dizi="";
		if(classid.equals("1")){
			dizi="Section_IMG";
			caption=list.get(position).get("CGER_NAME");
		}else if(classid.equals("2")){
			dizi="Collection_IMG";
			// For example, NUM "12" gives the caption "(12帖)".
			caption="("+list.get(position).get("NUM")+"帖)";
		}else if(classid.equals("3")) {
			dizi="Dictionary_IMG";
			caption= list.get(position).get("TEXT");
		}else if(classid.equals("4")){
			dizi="Calligrapher_IMG";
			caption=list.get(position).get("DYNASTY_NAME");
		}
		viewHolder.txt_imgbottom.setText(caption);
		// The folder is created before the file checks below, so those checks and any download
		// refer to an existing directory.
		String save=SdCardTool.getPath()+"Cover"+File.separator+ dizi +File.separator;
		File file=new File( save);
		if(!file.exists()){
			file.mkdirs();
		}
		final  String goodid= list.get(position).get("GOODS_CODE");
		// Class 3 covers use the COVER value as the whole file name with nothing appended and are
		// stored encrypted. Other classes use GOODS_CODE + ".jpg" and are decoded as plain images.
		if(classid.equals("3")){
			String path= save+ list.get(position).get("COVER");
			// The tag records the file this view now expects. A download started for an earlier
			// row that used this recycled view will see a different File and leave the image
			// alone.
			viewHolder.iv_fengmian.setTag(R.id.iv_fengmian, new File(path));
			// A COVER name that resolves outside save, such as "../x", leaves the view blank and
			// starts no download.
			if(!isInsideFolder(save, list.get(position).get("COVER"))){
				viewHolder.iv_fengmian.setImageBitmap(null);
			}else if(!SdCardTool.fileIsExists(path))
			{
				// The placeholder stays until getImg's callback replaces it, which happens only if
				// the tag still matches.
				viewHolder.iv_fengmian.setImageResource(R.mipmap.default_img);
				getImg(goodid, list.get(position).get("COVER"),save,viewHolder.iv_fengmian);
			}else{
				Bitmap bitmap = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The whole file is decrypted into memory with the fixed key, and the bytes
                    // are then decoded. Any exception is printed, and the view keeps whatever
                    // image it already had.
                    bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d",new FileInputStream(path))), null, options);
                	Log.d("e----=========", bitmap.getWidth()+" "+bitmap.getHeight());
                    viewHolder.iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    viewHolder.iv_fengmian.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		}else{
			String path =save+goodid+".jpg";
			viewHolder.iv_fengmian.setTag(R.id.iv_fengmian, new File(path));
			if(!isInsideFolder(save, goodid+".jpg")){
				viewHolder.iv_fengmian.setImageBitmap(null);
			}else if(!SdCardTool.fileIsExists(path))
			{
				viewHolder.iv_fengmian.setImageResource(R.mipmap.default_img);
				fengmian(goodid,classid,save,viewHolder.iv_fengmian);
			}else{
				// decodeFile returns null for a file it cannot decode, which clears the view.
				Bitmap bm = BitmapFactory.decodeFile(path);
				viewHolder.iv_fengmian.setImageBitmap(bm);
				viewHolder.iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}
		return convertView;
	}

	/**
	 * Caches the child views found at inflate time, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView txt_left_name1, txt_left_name2,txt_imgbottom;
		ImageView iv_fengmian;
	}

	/**
	 * Canonicalizes the folder and the folder plus name, which resolves "..", and accepts the name
	 * only if the result lies strictly below the folder. For example, dir "/sd/Cover/A/" with
	 * "b.jpg" passes, "../b.jpg" becomes "/sd/Cover/b.jpg" and fails, and an empty name gives the
	 * folder itself and fails. A null name becomes the text "null", and an IOException counts as
	 * outside.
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
     * Builds the request JSON and encrypts it with DESUtil into the single "json" form value. The
     * reply from UrlUtils.downCoverPic is saved in save as goodsId + ".jpg", the same path getView
     * tests. A JSONException is only printed, so the request still goes out with the fields
     * already set.
     */
    private void fengmian(String goodsId, final String classId, final String save, final ImageView iv_fengmian) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId",Preference.GetPreference(context,"userId"));
            jsonObject.put("goodsId",goodsId);
            jsonObject.put("goodsType",classId);
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> paramsMap=new HashMap<>();
        paramsMap.put("json", DESUtil.encrypt(context,jsonObject.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, paramsMap, new  CallBackUtil.CallBackFile(save,goodsId+".jpg") {
            // Failures are ignored and the placeholder stays. If no file was written, the next
            // bind of this row sees it missing and downloads again.
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(File response) {
                // The view may have been reused for another item meanwhile.
                if (!response.equals(iv_fengmian.getTag(R.id.iv_fengmian))) {
                    return;
                }
                // The saved file is decoded as-is, with no decryption step, unlike the class 3
                // path.
                Bitmap bm =BitmapFactory.decodeFile(String.valueOf(response));
                iv_fengmian.setImageBitmap(bm);
                iv_fengmian.setScaleType(ImageView.ScaleType.CENTER_CROP);

            }
        });

    }
    /**
     * Requests a class 3 cover from UrlUtils.downSTextPic, keyed by works id and picture name. t
     * is the current time in milliseconds, and sign is t followed by picName; for example, t "123"
     * and picName "p" give sign "123p".
     */
    private void getImg(String goodsId, final String picName, final String save, final ImageView imageView) {
        JSONObject jsonObject = new JSONObject();
         String str = new Date().getTime() + "";
        try {
            jsonObject.put("t",str);
            jsonObject.put("sign",str+picName);
            jsonObject.put("userId",Preference.GetPreference(context,"userId"));
            jsonObject.put("worksId",goodsId);
            jsonObject.put("picName",picName);
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> paramsMap=new HashMap<>();
        paramsMap.put("json", DESUtil.encrypt(context,jsonObject.toString()));
        // The file is saved under picName, the same name getView appends to save, so the next bind
        // finds it.
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downSTextPic, paramsMap, new CallBackUtil.CallBackFile(save, picName) {
            @Override
            public void onFailure(Call call, Exception e) {
            }
            @Override
            public void onResponse(File response) {
                // The view may have been reused for another item meanwhile.
                if (!response.equals(imageView.getTag(R.id.iv_fengmian))) {
                    return;
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The downloaded bytes go through the same decrypt-then-decode step as the
                    // cached class 3 branch in getView, and any exception is printed and ignored.
                    Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d",new FileInputStream(response))), null, options);
                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }
}
