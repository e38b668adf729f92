package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.SearchResultAdapter2;
import com.brareto.calligraphy.adapter.WordTabAdapter;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.util.ApiUrls;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.views.HorizontalListView;
import com.brareto.calligraphy.views.XRadioGroup;
import com.brareto.calligraphy.views.XRadioGroup.OnCheckedChangeListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 搜索结果页面
public class HighSearchResultActivity extends BaseActivity implements OnItemClickListener, OnCheckedChangeListener{
	private LinearLayout backButton;
	private SmartRefreshLayout refreshLayout;
	private TextView findResultText;
	private GridView resultGrid;
	private SearchResultAdapter2 resultAdapter;
	HorizontalListView allWordsList;

	private RelativeLayout moreWordsLayout,dictTypeLayout;
	private XRadioGroup dicRadioGroup;
	private RadioButton dicRadio1,dicRadio2,dicRadio3,dicRadio4,dicRadio5,dicRadio6;
	private LinearLayout dicLayout1,dicLayout2,dicLayout3,dicLayout4,dicLayout5,dicLayout6;


	private Context context;
	private Loading loadingDialog;
	
	private String searchWords="";
	private String searchType="";
	private String cgerId ="";
	private String workId = "";
	private JSONArray dynastyIds = new JSONArray();
	private JSONArray  cgyTypeIds = new JSONArray();

	private String dynastyIdsText = "";
	private String cgyTypeIdsText = "";

	private String searchMode="0";

	/**
	 * Static so other screens can read the results. It is reassigned in onCreate so a new instance
	 * does not start with an earlier search's entries.
	 */
	public static List<Map<String,String>> searchResults=new ArrayList<Map<String,String>>();
	public static JSONArray resultArray = new JSONArray();
	private List<Map<String,String>> wordList = new ArrayList<Map<String,String>>();
	private WordTabAdapter wordTabAdapter;
	
	private int pageNum=1;
	int selectedIndex=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_highsearchresult);
		loadingDialog = new Loading(context, "正在搜索，请稍等…", false);
		searchResults = new ArrayList<Map<String,String>>();
		initViews();
		Bundle extras = this.getIntent().getExtras();
		if(extras!=null) {
			searchType=extras.getString("TYPE");
			searchWords = extras.getString("search");
			cgerId = extras.getString("cgerId");
			workId = extras.getString("workId");
			dynastyIdsText = extras.getString("dynastyIds");
			cgyTypeIdsText = extras.getString("cgyTypeIds");
			try {
				// A comma-separated id list becomes an array of objects. For example, "3,5" gives
				// [{"dynastyId":"3"},{"dynastyId":"5"}].
				if(dynastyIdsText.length()>0){
					String[] dynastyArray = dynastyIdsText.split(",");
					for(int i=0;i<dynastyArray.length;i++) {
						JSONObject dic = new JSONObject();
						dic.put("dynastyId", dynastyArray[i]);
						dynastyIds.put(dic);
					}
				}
				if(cgyTypeIdsText.length()>0){
					String[] cgyArray = cgyTypeIdsText.split(",");
					for(int i=0;i<cgyArray.length;i++) {
						JSONObject dic = new JSONObject();
						dic.put("cgyTypeId", cgyArray[i]);
						cgyTypeIds.put(dic);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// In type "3", a query longer than one character is split into per-character tabs, and
		// each tab is searched on its own. A single character is searched directly.
		if(searchType.equals("3")){
			if(searchWords!=null) {
				if(searchWords.length()>1) {
					searchMode="1";
					initWordTabs();
				}else {
					searchMode="0";
					requestSearch();
				}
			}
			// The dictionary filter row appears only when more than one cgyTypeId was passed in.
			if(cgyTypeIds.length()>1){
				showDicFilters();
			}
		}else {
			requestSearch();
		}
	}
	
	private void initViews() {
		backButton = (LinearLayout)this.findViewById(R.id.btn_back);
		backButton.setOnClickListener(v->onBackClicked(v));
		findResultText = (TextView)this.findViewById(R.id.txt_findresult);
		refreshLayout = (SmartRefreshLayout)this.findViewById(R.id.refresh_highsearch);
		refreshLayout.setEnableRefresh(false);
		refreshLayout.setOnLoadMoreListener(refreshLayout -> {
			HighSearchResultActivity.this.onRefresh(refreshLayout);
		});
		resultGrid = (GridView)this.findViewById(R.id.gv_findresult);
		resultGrid.setOnItemClickListener(this);
		allWordsList = (HorizontalListView)this.findViewById(R.id.gv_allwords);
		moreWordsLayout = (RelativeLayout)this.findViewById(R.id.ll_morewords_search);
		dictTypeLayout = (RelativeLayout)this.findViewById(R.id.ll_search_dictype);

		dicRadioGroup = (XRadioGroup)this.findViewById(R.id.rg_search_dic);
		dicRadioGroup.setOnCheckedChangeListener(this);
		dicRadio1 = (RadioButton)this.findViewById(R.id.rb_search_dic1);//默认cgyTypeId按搜索多选框
		dicRadio2 = (RadioButton)this.findViewById(R.id.rb_search_dic2);
		dicRadio3 = (RadioButton)this.findViewById(R.id.rb_search_dic3);
		dicRadio4 = (RadioButton)this.findViewById(R.id.rb_search_dic4);
		dicRadio5 = (RadioButton)this.findViewById(R.id.rb_search_dic5);
		dicRadio6 = (RadioButton)this.findViewById(R.id.rb_search_dic6);

		dicLayout1 = (LinearLayout)this.findViewById(R.id.ll_search_dic1);//默认
		dicLayout2 = (LinearLayout)this.findViewById(R.id.ll_search_dic2);
		dicLayout3 = (LinearLayout)this.findViewById(R.id.ll_search_dic3);
		dicLayout4 = (LinearLayout)this.findViewById(R.id.ll_search_dic4);
		dicLayout5 = (LinearLayout)this.findViewById(R.id.ll_search_dic5);
		dicLayout6 = (LinearLayout)this.findViewById(R.id.ll_search_dic6);

	}

	/**
	 * Option 1 stays visible as the combined choice. Each other option is shown only if its id is
	 * among the passed cgyTypeIds. Unknown ids show nothing.
	 */
	private void showDicFilters() {
		dictTypeLayout.setVisibility(View.VISIBLE);

		dicRadio1.setChecked(true);//默认单选栏选中

		dicLayout2.setVisibility(View.GONE);
		dicLayout3.setVisibility(View.GONE);
		dicLayout4.setVisibility(View.GONE);
		dicLayout5.setVisibility(View.GONE);
		dicLayout6.setVisibility(View.GONE);
		for (int i=0;i<cgyTypeIds.length();i++){
			String cgyTypeId = cgyTypeIds.optJSONObject(i).optString("cgyTypeId");
			if(cgyTypeId.equals("ZS")){
				dicLayout2.setVisibility(View.VISIBLE);
			}
			if(cgyTypeId.equals("LS")){
				dicLayout3.setVisibility(View.VISIBLE);
			}
			if(cgyTypeId.equals("KS")){
				dicLayout4.setVisibility(View.VISIBLE);
			}
			if(cgyTypeId.equals("XS")){
				dicLayout5.setVisibility(View.VISIBLE);
			}
			if(cgyTypeId.equals("CS")){
				dicLayout6.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds one tab per character of the query, with the first tab checked. For example, "永字"
	 * gives "永" with YES and "字" with NO. The search resets to page 1.
	 */
	private void initWordTabs() {
		pageNum = 1;
		searchResults.clear();
		wordList.clear();
		selectedIndex=0;
		String text = searchWords;
		for(int i=0;i<text.length();i++) {
			Map<String,String> map = new HashMap<String, String>();
			map.put("checked", i==0?"YES":"NO");
			// Both branches store the single character at position i.
			if(i==text.length()-1) {
				map.put("word", text.substring(text.length()-1));
			}else {
				map.put("word", text.substring(i,i+1));
			}
			wordList.add(map);
		}
		if(text.length()>1) {
			moreWordsLayout.setVisibility(View.VISIBLE);
			wordTabAdapter = new WordTabAdapter(context, wordList);
			allWordsList.setAdapter(wordTabAdapter);
			allWordsList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
					// Clicking the tab that is already selected does nothing. Otherwise the old
					// and new tabs get new maps with swapped checked flags, and results restart
					// from page 1.
					if(selectedIndex!=arg2) {
						// This restores the full input first. requestSearch then narrows it back
						// to the newly selected character.
						searchWords = text;
						pageNum = 1;
						searchResults.clear();
						Map<String,String> map = new HashMap<String, String>();
						map.put("checked", "NO");
						map.put("word", wordList.get(selectedIndex).get("word"));
						wordList.set(selectedIndex, map);
						selectedIndex = arg2;
						Map<String,String> map2 = new HashMap<String, String>();
						map2.put("checked", "YES");
						map2.put("word", wordList.get(arg2).get("word"));
						wordList.set(arg2, map2);
						wordTabAdapter.notifyDataSetChanged();
						requestSearch();
					}
				}
				
			});
		}else {
			moreWordsLayout.setVisibility(View.GONE);
		}
		requestSearch();
	}
	
	private static void onBackClicked(View v) {
		MyApplication.closeActivity(HighSearchResultActivity.class);
	}

	private void onRefresh(RefreshLayout refreshLayout) {
		loadNextPage();
	}
	/**
	 * Every pull moves to the next page. onFailure and a "9999" reply move it back.
	 */
	private void loadNextPage() {
		pageNum++;
		requestSearch();
	}
	private void requestSearch() {
		// Only the first page shows the dialog and clears old results. Later pages append to
		// searchResults.
		if(pageNum==1) {
			loadingDialog.show();
			searchResults.clear();
		}
		if(searchMode.equals("1")) {
			// In character mode the query is only the selected tab's character, not the full
			// input, so this overwrites searchWords before every request.
			searchWords = wordList.get(selectedIndex).get("word");
		}
		String time = String.valueOf(new Date().getTime());
		JSONObject dic = new JSONObject();
		try {
			dic.put("t", time);
			// The sign is the timestamp followed directly by the user id. For example, t "1000"
			// with userId "42" gives "100042".
			dic.put("sign", time+Preference.GetPreference(context, "userId"));
			dic.put("userId", Preference.GetPreference(context, "userId"));
			// Search type "1" is sent as "12". Every other type is sent as "32".
			String type = searchType.equals("1") ?"12":"32";
			dic.put("type", type);
			dic.put("words", searchWords);
			// Pages hold 20 items. The page number comes from pageNum, which starts at 1.
			dic.put("total", "20");
			dic.put("page", ""+pageNum);
			dic.put("dynastyIds", dynastyIds);
			dic.put("cgyTypeIds", cgyTypeIds);
			dic.put("cgerId", cgerId);
			dic.put("workId", workId);
			dic.put("tmnlType", "Android");
			dic.put("tmnlId", SystemUtils.getIMEI(context));
			dic.put("version",SystemUtils.getVerName(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String,String> params = new HashMap<>();
		// The whole request object is encoded and sent as a single form field named "json".
		params.put("json", DESUtil.encrypt(context,dic.toString()));
		OkhttpUtil.okHttpPost(ApiUrls.SEARCH_WORKS, params, new CallBackUtil.CallBackString() {

			@Override
			public void onResponse(String response) {
				// 解析返回值，更新列表
				if(loadingDialog.isShowing()) {
					loadingDialog.hide();
				}
				refreshLayout.finishLoadMore(true);
				if(response.length()>0) {
					try {
						JSONObject responseObject = new JSONObject(response);
						String rspCode = responseObject.optString("rspcode");
						if(rspCode.equals("0000")) {
							JSONArray rspDesc = responseObject.optJSONArray("rspdesc");
							findResultText.setText("");
							for(int i=0;i<rspDesc.length();i++) {
								String numText = ""+rspDesc.length();
								String resultText = searchType.equals("1")?"以下是为您找到符合的书帖":"以下是为您找到符合的汉字";
								findResultText.setText(resultText);
								JSONObject obj = rspDesc.optJSONObject(i);
								if(searchType.equals("1")) {
									//书帖类
									String workId = obj.optString("GOODS_CODE");
									String workName = obj.optString("GOODS_NAME");
									String cgerId = obj.optString("CGER_ID");
									String cgerName = obj.optString("CGER_NAME");
									String cover = obj.optString("COVER");
									String payType = obj.optString("PAY_TYPE");
									String num = obj.optString("NUM");
									String size = obj.optString("SIZE");
									String coverMd5 = obj.optString("COVER_MD5");
									Map<String,String> itemMap = new HashMap<String, String>();
									itemMap.put("GOODS_CODE", workId);
									itemMap.put("GOODS_NAME", workName);
									itemMap.put("CGER_ID", cgerId);
									itemMap.put("BOTTOM_NAME", cgerName);
									itemMap.put("CGER_NAME", cgerName);
									itemMap.put("COVER", cover);
									itemMap.put("PAY_TYPE", payType);
									itemMap.put("NUM", num);
									itemMap.put("TYPE", searchType);
									itemMap.put("SIZE", size);
									itemMap.put("COVER_MD5", coverMd5);
									searchResults.add(itemMap);
								}else if(searchType.equals("3")) {
									//汉字类
									resultArray = rspDesc;
									String sectionId = obj.optString("GOODS_CODE");
									String sectionName = obj.optString("GOODS_NAME");
									String cgerId = obj.optString("CGER_ID");
									String cgerName = obj.optString("CGER_NAME");
									String cover = obj.optString("COVER");
									String textId = obj.optString("TEXT_ID");
									String textCutId = obj.optString("TEXT_CUT_ID");
									String text = obj.optString("TEXT");
									String cgyTypeName = obj.optString("CGY_TYPE_NAME");
									String payType = obj.optString("PAY_TYPE");
									// The work id is the part of GOODS_CODE before "_DD". For
									// example, "W12_DD3" gives "W12". A code without "_DD" is used
									// whole.
									String workId = sectionId.split("_DD")[0];
									String minXCoor = obj.optString("MINX_COORDINATE");
									String minYCoor = obj.optString("MINY_COORDINATE");
									String maxXCoor = obj.optString("MAXX_COORDINATE");
									String maxYCoor = obj.optString("MAXY_COORDINATE");
									String coverMd5 = obj.optString("COVER_MD5");
									String thumbnailMd5 = obj.optString("THUMBNAIL_MD5");
									Map<String,String> itemMap = new HashMap<String, String>();
									itemMap.put("GOODS_CODE", sectionId);
									itemMap.put("WORKS_ID", workId);
									itemMap.put("GOODS_NAME", sectionName);
									itemMap.put("CGER_ID", cgerId);
									itemMap.put("BOTTOM_NAME", cgerName);
									itemMap.put("CGER_NAME", cgerName);
									itemMap.put("COVER", cover);
									itemMap.put("TEXT_ID", textId);
									itemMap.put("TEXT_CUT_ID", textCutId);
									itemMap.put("TEXT", text);
									itemMap.put("CGY_TYPE_NAME", cgyTypeName);
									itemMap.put("PAY_TYPE", payType);
									itemMap.put("TYPE", searchType);
									itemMap.put("MINX_COORDINATE", minXCoor);
									itemMap.put("MINY_COORDINATE", minYCoor);
									itemMap.put("MAXX_COORDINATE", maxXCoor);
									itemMap.put("MAXY_COORDINATE", maxYCoor);
									itemMap.put("COVER_MD5", coverMd5);
									itemMap.put("THUMBNAIL_MD5", thumbnailMd5);
									searchResults.add(itemMap);
								}
							}
							// Page 1, or the first page to succeed, builds a fresh adapter on
							// searchResults. Later pages only notify it.
							if(pageNum==1 || resultAdapter==null) {
								resultAdapter = new SearchResultAdapter2(context,searchResults);
								resultGrid.setAdapter(resultAdapter);
							}else {
								resultAdapter.notifyDataSetChanged();
							}
						}else if(rspCode.equals("9999")){
							//数据已到底
							if(pageNum>1) {
								pageNum--;
								ToastBox.setMessage(context, "数据已经到底");
							}else {
								searchResults.clear();
								if(resultAdapter!=null) {
									resultAdapter.notifyDataSetChanged();
								}
								if(searchType.equals("3")) {
									ToastBox.setMessage(context, "暂无相关文字");
									findResultText.setText("没有找到符合的汉字");
								}
							}
						}else {
							ToastBox.fail(context);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastBox.fail(context);
					}
				}else {
					ToastBox.fail(context);
				}
			}

			@Override
			public void onFailure(Call call, Exception e) {
				if(loadingDialog.isShowing()) {
					loadingDialog.hide();
				}
				// This undoes the increment from loadNextPage, so the next pull retries the same
				// page. A failed page 1 goes to 0, so the next pull asks for page 1 again.
				pageNum--;
				ToastBox.fail(context);
				refreshLayout.finishLoadMore(false);
			}
			
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;
		Bundle bundle;
		if(searchType.equals("1")) {
			//跳转到SectionActivity
			IntentClass.mainintent(context, SectionActivity.class);
			intent = new Intent(context,SectionActivity.class);
			bundle = new Bundle();
			bundle.putString("WORKS_ID", searchResults.get(position).get("GOODS_CODE"));
			bundle.putString("WORKS_NAME", searchResults.get(position).get("GOODS_NAME"));
			bundle.putString("CGER_NAME", searchResults.get(position).get("CGER_NAME"));
			bundle.putString("PAY_TYPE", searchResults.get(position).get("PAY_TYPE"));
			bundle.putString("whichPage", "section");
		}else {
			//跳转到DictionaryActivity
			IntentClass.mainintent(context, DictionaryActivity.class);
			intent = new Intent(context,DictionaryActivity.class);
			bundle = new Bundle();
			bundle.putString("GOODS_CODE",searchResults.get(position).get("GOODS_CODE"));
			bundle.putString("GOODS_NAME",searchResults.get(position).get("GOODS_NAME"));
			bundle.putString("CGER_NAME",searchResults.get(position).get("CGER_NAME"));
			bundle.putString("CAMP_ID",searchResults.get(position).get("COVER"));
			bundle.putString("COVER",searchResults.get(position).get("COVER"));
			bundle.putString("TEXT",searchResults.get(position).get("TEXT"));
			bundle.putString("CGY_TYPE_NAME",searchResults.get(position).get("CGY_TYPE_NAME"));
			bundle.putString("PAY_TYPE",searchResults.get(position).get("PAY_TYPE"));
			bundle.putString("TYPE",searchResults.get(position).get("TYPE"));
			bundle.putString("WORKS_ID",searchResults.get(position).get("WORKS_ID"));
			bundle.putString("RECOM_CONTENT_SCLASS_N","");
			bundle.putString("collect","");
			bundle.putString("witchPager","");
			// Passes the tapped position so the dictionary view knows which entry was chosen.
			bundle.putInt("selectedNum",position);
			bundle.putString("listDic","");
			bundle.putString("MINX_COORDINATE", searchResults.get(position).get("MINX_COORDINATE"));
			bundle.putString("MINY_COORDINATE", searchResults.get(position).get("MINY_COORDINATE"));
			bundle.putString("MAXX_COORDINATE", searchResults.get(position).get("MAXX_COORDINATE"));
			bundle.putString("MAXY_COORDINATE", searchResults.get(position).get("MAXY_COORDINATE"));
			bundle.putString("THUMBNAIL_MD5", searchResults.get(position).get("THUMBNAIL_MD5"));
			bundle.putString("COVER_MD5", searchResults.get(position).get("COVER_MD5"));
			bundle.putString("dicArray","highsearch");
		}
		intent.putExtras(bundle);
		startActivity(intent);
		
	}

	/**
	 * Any filter change restarts at page 1 and replaces the id list rather than adding to it.
	 */
	@Override
	public void onCheckedChanged(XRadioGroup group, int checkedId) {
		pageNum = 1;
		cgyTypeIds = new JSONArray();
		String cgyTypeId = "";
		switch (checkedId){
			// Option 1 rebuilds the full list from the ids originally passed in, so the search
			// covers every requested type again.
			case R.id.rb_search_dic1:
				String[] cgyArray = cgyTypeIdsText.split(",");
				for(int i=0;i<cgyArray.length;i++) {
					JSONObject dic = new JSONObject();
					try {
						dic.put("cgyTypeId", cgyArray[i]);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					cgyTypeIds.put(dic);
				}
				requestSearch();
				return;
			case R.id.rb_search_dic2:
				cgyTypeId = "ZS";
				break;
			case R.id.rb_search_dic3:
				cgyTypeId = "LS";
				break;
			case R.id.rb_search_dic4:
				cgyTypeId = "KS";
				break;
			case R.id.rb_search_dic5:
				cgyTypeId = "XS";
				break;
			case R.id.rb_search_dic6:
				cgyTypeId = "CS";
				break;
			// Unknown ids leave cgyTypeIds empty and send no request.
			default:
				return;
		}
		addCgyTypeId(cgyTypeId);
	}

	/**
	 * Callers reset cgyTypeIds first, so after this call the list holds exactly this one id.
	 */
	private void addCgyTypeId(String cgyTypeId){
		JSONObject dic = new JSONObject();
		try {
			dic.put("cgyTypeId", cgyTypeId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cgyTypeIds.put(dic);
		requestSearch();
	}
}
