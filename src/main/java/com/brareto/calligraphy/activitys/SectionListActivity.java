/*
 * Shows a grid of entries from a JSON array, 45 at a time, and appends up to 45 more each time the
 * user stops scrolling at the bottom. The array is one of eight static arrays on SectionFragment,
 * chosen by the "num" extra, or is otherwise parsed from the "list" extra. Each JSON object is
 * flattened into a string map in list1. The adapter and the item click handler both read list1 by
 * position, so grid position and list index always match. Tapping an entry opens SectionActivity
 * with that entry's fields.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareto.calligraphy.Fragment.SectionFragment;
import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.SectionAdapter1;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.ToastBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选题
 */
public class SectionListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	LinearLayout btn_back, btn_search;
	TextView txt_gauge_point;
	GridView gv_more;
	Context context;
	private String title = "";
	private String dynastyId = "";
	private String list = "";
	List<Map<String, String>> list1 = new ArrayList<Map<String,String>>();
	SectionAdapter1 adapter;
	/**
	 * Picks the source in setDate: values 0 to 7 select a SectionFragment array, and any other
	 * value parses the "list" extra.
	 */
	int num = 0;
	JSONArray array;
	/**
	 * How many entries of array are already copied into list1, which is also the next index
	 * onPullUpToRefresh reads.
	 */
	private int upNum = 0;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_sjst_list);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			title = bundle.getString("title");
			list = bundle.getString("list");
			// Bundle.getInt returns 0 for a missing key, so a missing "num" selects arrayXQ.
			num = bundle.getInt("num");
		}
		initView();
	}

	private void initView() {
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_search = (LinearLayout) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		txt_gauge_point = (TextView) findViewById(R.id.txt_gauge_point);
		txt_gauge_point.setText(title);
		gv_more = (GridView) findViewById(R.id.gv_more);
		gv_more.setOnItemClickListener(this);
		gv_more.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {  
				// Touch and fling both mark the adapter as scrolling; only the idle state clears
				// the flag.
				case SCROLL_STATE_TOUCH_SCROLL:   
					adapter.setScrollState(true);
					break;  
				case SCROLL_STATE_FLING:  
					adapter.setScrollState(true);  
					break;  
				case SCROLL_STATE_IDLE:  
					adapter.setScrollState(false);  
					// isLastRow comes from onScroll, so more entries load once per stop at the
					// bottom rather than on every scroll callback.
					if (isLastRow) {
						onPullUpToRefresh();
					}
					// onPullUpToRefresh adds to list1 without notifying the adapter, so this call
					// is what makes newly appended rows appear.
					adapter.notifyDataSetChanged();  
					break;  
				}  

			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: first visible 40, 6 visible, 46 total gives 46 >= 46, so the grid is at
				// the bottom; the totalItemCount > 0 check keeps an empty grid from counting as
				// the bottom.
				if ((firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount > 0) {
					isLastRow = true;
				} else {
					isLastRow = false;
				}

			}
		});
		// Nothing loads unless the "list" extra is non-empty, even when num selects one of the
		// static arrays.
		if (list.length() > 0) {
			setDate();
		}
	}

	private void setDate() {
		try {
			if (num==0) {
				array = SectionFragment.arrayXQ;
			}else if (num==1) {
				array = SectionFragment.arrayLH;
			}else if (num==2) {
				array = SectionFragment.arrayWJ;
			}else if (num==3) {
				array = SectionFragment.arrayST;
			}else if (num==4) {
				array = SectionFragment.arraySD;
			}else if (num==5) {
				array = SectionFragment.arrayYD;
			}else if (num==6) {
				array = SectionFragment.arrayMD;
			}else if (num==7) {
				array = SectionFragment.arrayQD;
			}else {
				array = new JSONArray(list);
			}
			// The first page is capped at 45: an array of 100 gives upNum 45, and an array of 30
			// gives 30.
			if (array.length() >= 45) {
				upNum = 45;
			}else {
				upNum = array.length();
			}
			for (int i = 0; i < upNum; i++) {
				JSONObject obj = array.optJSONObject(i);
				String GOODS_CODE = obj.optString("GOODS_CODE");
				String GOODS_NAME = obj.optString("GOODS_NAME");
				String CGER_ID = obj.optString("CGER_ID");
				String CGER_NAME = obj.optString("CGER_NAME");
				String CGY_TYPE_NAME = obj.optString("CGY_TYPE_NAME");
				String PAY_TYPE = obj.optString("PAY_TYPE");
				String COVER = obj.optString("COVER");
				String TYPE = obj.optString("TYPE");
				Map<String, String> map = new HashMap<String, String>();
				map.put("GOODS_CODE", GOODS_CODE);
				map.put("GOODS_NAME", GOODS_NAME);
				map.put("CGER_ID", CGER_ID);
				map.put("CGER_NAME", CGER_NAME);
				map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
				map.put("PAY_TYPE", PAY_TYPE);
				map.put("COVER", COVER);
				map.put("TYPE", TYPE);
				list1.add(map);
			}
			// The adapter is created once and wraps list1 itself, so later additions to list1 only
			// need a notify.
			if (adapter == null) {
				adapter = new SectionAdapter1(context, list1);
			}else {
				adapter.notifyDataSetChanged();
			}
			gv_more.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			IntentClass.closeintent(context, SectionListActivity.class);
			finish();
			break;
		case R.id.btn_search:
			IntentClass.mainintent(context, SearchActivity.class);
			Intent intent = new Intent(context, SearchActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", "1");
			intent.putExtras(bundle);
			startActivity(intent);
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		IntentClass.mainintent(context, SectionActivity.class);
		Intent intent = new Intent(context, SectionActivity.class);
		Bundle bundle = new Bundle();
		// The entry's GOODS_CODE is passed on under the key WORKS_ID.
		bundle.putString("WORKS_ID", list1.get(position).get("GOODS_CODE"));
		bundle.putString("WORKS_NAME", list1.get(position).get("GOODS_NAME"));
		bundle.putString("CGER_ID", list1.get(position).get("CGER_ID"));
		bundle.putString("CGER_NAME", list1.get(position).get("CGER_NAME"));
		bundle.putString("CGY_TYPE_NAME", list1.get(position).get("CGY_TYPE_NAME"));
		bundle.putString("PAY_TYPE", list1.get(position).get("PAY_TYPE"));
		bundle.putString("COVER", list1.get(position).get("COVER"));
		bundle.putString("TYPE", list1.get(position).get("TYPE"));
		bundle.putString("whichPage", "section");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	boolean isLastRow = false;
	/**
	 * 加载更多
	 */
	public void onPullUpToRefresh() {
		// Example with 100 entries: upNum 45 gives end 45 and upNum 90; the next call finds 90 +
		// 45 > 100, so end is 10 and upNum becomes 100; after that only the toast is shown.
		if (upNum != array.length()) {
			int end = 45;
			if (upNum + 45 > array.length()) {
				end = array.length() - upNum;
			}
			for (int i = upNum; i < upNum + end; i++) {
				JSONObject obj = array.optJSONObject(i);
				String GOODS_CODE = obj.optString("GOODS_CODE");
				String GOODS_NAME = obj.optString("GOODS_NAME");
				String CGER_ID = obj.optString("CGER_ID");
				String CGER_NAME = obj.optString("CGER_NAME");
				String CGY_TYPE_NAME = obj.optString("CGY_TYPE_NAME");
				String PAY_TYPE = obj.optString("PAY_TYPE");
				String COVER = obj.optString("COVER");
				String TYPE = obj.optString("TYPE");
				Map<String, String> map = new HashMap<String, String>();
				map.put("GOODS_CODE", GOODS_CODE);
				map.put("GOODS_NAME", GOODS_NAME);
				map.put("CGER_ID", CGER_ID);
				map.put("CGER_NAME", CGER_NAME);
				map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
				map.put("PAY_TYPE", PAY_TYPE);
				map.put("COVER", COVER);
				map.put("TYPE", TYPE);
				list1.add(map);
			}
			upNum += end;
		}else {
			ToastBox.setMessage(context, "已经到底");
		}
	}
	class myHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message, whatever its content, triggers one more page load.
			onPullUpToRefresh();
		}
	}
}
