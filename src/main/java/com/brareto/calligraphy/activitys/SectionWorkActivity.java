/*
 * Fetches the character entries for one work from the server with an encrypted request, then shows
 * them in a grid 20 at a time. Each time the user stops scrolling at the bottom, up to 20 more are
 * appended. The full response array is kept in the static field array, and listDic holds the
 * flattened string maps the adapter displays. Tapping a cell records its position and sends a
 * second request to isStoreScan. DictionaryActivity opens only after a successful reply to that
 * request. A non-success response code hides the grid and shows the empty view instead.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.DictionaryAdapter;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.views.MarqueTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选题对应的作品列表
 */
public class SectionWorkActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Context context;
	private LinearLayout btn_back, ll_null;
	/**
	 * Static, so every instance shares it and other classes can read it; each successful getWorks
	 * replaces it.
	 */
	public  static JSONArray array;
	private GridView gv_work;//字典网格
	private MarqueTextView txt_title;//标题
	private DictionaryAdapter adapter;//字典适配器
	private Loading loading;//加载框
	private String userid = "";//用户id
	private String work_id = "";//选中的作品id
	private String work_name = "";//选中的作品名
	private String look = "";
	private String collect = "";//是否收藏
	private List<Map<String, String>> listDic = new ArrayList<Map<String, String>>();//字典
	private int select = 0;//选中的字典
	/**
	 * Also the next index in array that onPullUpToRefresh will read.
	 */
	private int upNum = 0;//已加载的数量
	boolean isLastRow = false;//判断当前的位置是不是到底

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_sectionwork);
		loading = new Loading(context, "", false);
		userid = Preference.GetPreference(context, "userId");
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// The "GOODS_CODE" extra becomes work_id, which getWorks sends to the server.
			work_id = bundle.getString("GOODS_CODE");
			work_name = bundle.getString("GOODS_NAME");
		}
		initView();
		// The request runs after initView because its reply writes to gv_work and ll_null.
		getWorks();
	}

	private void initView() {
		ll_null = (LinearLayout) findViewById(R.id.ll_null);
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		gv_work = (GridView)findViewById(R.id.gv_work);
		gv_work.setOnItemClickListener(this);
		txt_title = (MarqueTextView)findViewById(R.id.txt_title);
		txt_title.setText(work_name);
		gv_work.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					// Unlike the touch and fling states, only the idle state is handled, so a new
					// page loads only when scrolling stops at the bottom.
					if (isLastRow) {
						onPullUpToRefresh();
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if ((firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount > 0) {
					isLastRow = true;
				} else {
					isLastRow = false;
				}

			}
		});
	}

	/**
	 * 网络请求字典
	 */
	private void getWorks() {
		// The loading box is hidden first thing on both the failure path and the response path.
		loading.show();
		JSONObject object = new JSONObject();
		try {
			object.put("work_id", work_id);
			object.put("total", "ALL");
			object.put("tmnlType", "Android");
			object.put("tmnlId", SystemUtils.getIMEI(context));
			object.put("version", SystemUtils.getVerName(context));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Map<String, String> map = new HashMap<>();
		// The whole request object is encrypted with DESUtil and sent as the single form field
		// "json".
		map.put("json", DESUtil.encrypt(context, object.toString()));
		OkhttpUtil.okHttpPost(UrlUtils.getTextByWork, map, new CallBackUtil.CallBackString() {
			@Override
			public void onFailure(Call call, Exception e) {
				ToastBox.fail(context);
				loading.hide();
			}
			@Override
			public void onResponse(String response) {
				loading.hide();
				if (response.length() > 0) {
					try {
						JSONObject object2 = new JSONObject(response);
						// Only a response whose rspcode is "0000" fills the grid; any other code
						// switches to the empty view.
						if (object2.optString("rspcode").equals("0000")) {
							array = object2.optJSONArray("rspdesc");
							// Example with 55 entries: the first page shows 20, scrolling adds 20
							// more to reach 40, and then the last 15 to reach 55.
							if (array.length()>=20) {
								upNum = 20;
							} else {
								upNum = array.length();
							}
							for (int i = 0; i < upNum; i++) {
								JSONObject object3 = array.optJSONObject(i);
								String WORKS_ID = object3.optString("WORKS_ID");//作品id
								String GOODS_NAME = object3.optString("GOODS_NAME");//作品名
								String CGER_NAME = object3.optString("CGER_NAME");//作者
								String CGER_ID = object3.optString("CGER_ID");
								String TEXT_ID = object3.optString("TEXT_ID");
								String TEXT_CUT_ID = object3.optString("TEXT_CUT_ID");
								String TEXT = object3.optString("TEXT");//字
								String CGY_TYPE_NAME = object3.optString("CGY_TYPE_NAME");//作品类型
								String PAY_TYPE = object3.optString("PAY_TYPE");
								String TYPE = object3.optString("TYPE");
								String PHONETIC = object3.optString("PHONETIC");
								String WEXPLAIN = object3.optString("WEXPLAIN");
								String MINX_COORDINATE = object3.optString("MINX_COORDINATE");
								String MINY_COORDINATE = object3.optString("MINY_COORDINATE");
								String MAXX_COORDINATE = object3.optString("MAXX_COORDINATE");
								String MAXY_COORDINATE = object3.optString("MAXY_COORDINATE");
								Map<String, String> map = new HashMap<String, String>();
								// WORKS_ID is stored under GOODS_CODE and TEXT_CUT_ID under COVER,
								// and toWork reads both back by those keys.
								map.put("GOODS_CODE", WORKS_ID);
								map.put("GOODS_NAME", GOODS_NAME);
								map.put("CGER_NAME", CGER_NAME);
								map.put("COVER", TEXT_CUT_ID);
								map.put("TEXT", TEXT);
								map.put("TEXT_ID", TEXT_ID);
								map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
								map.put("PAY_TYPE", PAY_TYPE);
								map.put("TYPE", TYPE);
								map.put("work_name", work_name);
								map.put("PHONETIC", PHONETIC);
								map.put("WEXPLAIN", WEXPLAIN);
								map.put("MINX_COORDINATE", MINX_COORDINATE);
								map.put("MINY_COORDINATE", MINY_COORDINATE);
								map.put("MAXX_COORDINATE", MAXX_COORDINATE);
								map.put("MAXY_COORDINATE", MAXY_COORDINATE);
								listDic.add(map);
							}
							// The adapter exists only after a successful reply. Because isLastRow
							// needs a non-empty grid, onPullUpToRefresh can only run once this
							// line has set the adapter.
							adapter = new DictionaryAdapter(context, listDic);
							gv_work.setAdapter(adapter);
						}else {
							gv_work.setVisibility(View.GONE);
							ll_null.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastBox.setDataFail(context);
					}
				} else {
					ToastBox.setDataFail(context);
				}
			}
		});
	}

	private void getIsLook() {// 该接口主要用于判断用户是否已经收藏过该字典以及当前字典被收藏的总次数
		// Copies the tapped row when the request is built. The reply restores select from this
		// copy before calling toWork, so toWork uses the row this request was made for.
		final int row = select;
		// Current time in milliseconds as text, sent as "t" and also used as the prefix of "sign"
		// ahead of the entry's code.
		String t = String.valueOf(new Date().getTime());
		JSONObject object = new JSONObject();
		try {
			object.put("t", t);
			object.put("sign", t + listDic.get(select).get("GOODS_CODE"));
			object.put("userId", userid);
			object.put("collectId", listDic.get(select).get("GOODS_CODE"));
			object.put("type", "3");
			object.put("tmnlType", "Android");
			object.put("tmnlId", SystemUtils.getIMEI(context));
			object.put("version", SystemUtils.getVerName(context));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("json", DESUtil.encrypt(context, object.toString()));
		OkhttpUtil.okHttpPost(UrlUtils.isStoreScan, map, new CallBackUtil.CallBackString() {
			@Override
			public void onFailure(Call call, Exception e) {
				ToastBox.fail(context);
			}
			@Override
			public void onResponse(String response) {
				if (response.length() > 0) {
					try {
						JSONObject object = new JSONObject(response);
						// On an empty response or any other code nothing happens: no navigation
						// and no toast.
						if (object.optString("rspcode").equals("0000")) {
							look = object.optString("rspscan");
							collect = object.optString("rspcoll");
							select = row;
							toWork();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastBox.setDataFail(context);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			IntentClass.closeintent(context, SectionWorkActivity.class);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Stored before the request, which keeps it for its reply to pick the row.
		select = position;
		getIsLook();
	}

	/**
	 * 跳转至字典页
	 */
	private void toWork() {
		// IntentClass.mainintent is called before the Intent is built and started.
		IntentClass.mainintent(context, DictionaryActivity.class);
		Intent intent = new Intent(context, DictionaryActivity.class);
		Bundle bundle = new Bundle();
		// The entry code is passed twice, under GOODS_CODE and WORKS_ID. The COVER value goes out
		// as both CAMP_ID and COVER, and GOODS_NAME carries work_name from this screen's extras.
		bundle.putString("GOODS_CODE", listDic.get(select).get("GOODS_CODE"));
		bundle.putString("WORKS_ID", listDic.get(select).get("GOODS_CODE"));
		bundle.putString("CAMP_ID", listDic.get(select).get("COVER"));
		bundle.putString("GOODS_NAME", work_name);
		bundle.putString("CGER_NAME", listDic.get(select).get("CGER_NAME"));
		bundle.putString("COVER", listDic.get(select).get("COVER"));
		bundle.putString("TEXT", listDic.get(select).get("TEXT"));
		bundle.putString("CGY_TYPE_NAME", listDic.get(select).get("CGY_TYPE_NAME"));
		bundle.putString("PAY_TYPE", listDic.get(select).get("PAY_TYPE"));
		bundle.putString("TYPE", listDic.get(select).get("TYPE"));
		// collect holds the rspcoll value from the isStoreScan reply that triggered this call.
		bundle.putString("collect", collect);
		bundle.putString("witchPager", "work");
		// selectedNum is the tapped index in listDic.
		bundle.putInt("selectedNum", select);
		bundle.putString("listDic", "");
		bundle.putString("PHONETIC", listDic.get(select).get("PHONETIC"));
		bundle.putString("WEXPLAIN", listDic.get(select).get("WEXPLAIN"));
		bundle.putString("MINX_COORDINATE", listDic.get(select).get("MINX_COORDINATE"));
		bundle.putString("MINY_COORDINATE", listDic.get(select).get("MINY_COORDINATE"));
		bundle.putString("MAXX_COORDINATE", listDic.get(select).get("MAXX_COORDINATE"));
		bundle.putString("MAXY_COORDINATE", listDic.get(select).get("MAXY_COORDINATE"));
		bundle.putString("dicArray", "diclist");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 加载更多
	 */
	public void onPullUpToRefresh() {
		// Example with 55 entries: upNum 20 gives end 20 and upNum 40; then 40 + 20 > 55, so end
		// is 15 and upNum becomes 55; after that the toast appears.
		if (upNum==array.length()) {
			ToastBox.setMessage(context, "已经到底");
		}else {
			int end = 20;
			if (upNum+20 > array.length()) {
				end = array.length()-upNum;
			}
			for (int i = upNum; i < upNum + end; i++) {
				JSONObject object3 = array.optJSONObject(i);
				String WORKS_ID = object3.optString("WORKS_ID");//作品id
				String GOODS_NAME = object3.optString("GOODS_NAME");//作品名
				String CGER_NAME = object3.optString("CGER_NAME");//作者
				String CGER_ID = object3.optString("CGER_ID");
				String TEXT_ID = object3.optString("TEXT_ID");
				String TEXT_CUT_ID = object3.optString("TEXT_CUT_ID");
				String TEXT = object3.optString("TEXT");//字
				String CGY_TYPE_NAME = object3.optString("CGY_TYPE_NAME");//作品类型
				String PAY_TYPE = object3.optString("PAY_TYPE");
				String TYPE = object3.optString("TYPE");
				String PHONETIC = object3.optString("PHONETIC");
				String WEXPLAIN = object3.optString("WEXPLAIN");
				String MINX_COORDINATE = object3.optString("MINX_COORDINATE");
				String MINY_COORDINATE = object3.optString("MINY_COORDINATE");
				String MAXX_COORDINATE = object3.optString("MAXX_COORDINATE");
				String MAXY_COORDINATE = object3.optString("MAXY_COORDINATE");
				Map<String, String> map = new HashMap<String, String>();
				map.put("GOODS_CODE", WORKS_ID);
				map.put("GOODS_NAME", GOODS_NAME);
				map.put("CGER_NAME", CGER_NAME);
				map.put("COVER", TEXT_CUT_ID);
				map.put("TEXT", TEXT);
				map.put("TEXT_ID", TEXT_ID);
				map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
				map.put("PAY_TYPE", PAY_TYPE);
				map.put("TYPE", TYPE);
				map.put("PHONETIC", PHONETIC);
				map.put("WEXPLAIN", WEXPLAIN);
				map.put("MINX_COORDINATE", MINX_COORDINATE);
				map.put("MINY_COORDINATE", MINY_COORDINATE);
				map.put("MAXX_COORDINATE", MAXX_COORDINATE);
				map.put("MAXY_COORDINATE", MAXY_COORDINATE);
				listDic.add(map);
			}
			// This method notifies the adapter itself, so the new rows appear without help from
			// the scroll listener.
			adapter.notifyDataSetChanged();
			upNum += end;
		}
	}
}
