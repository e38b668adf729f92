/*
 * Lets the user pick either a calligrapher or a work from a search box, and hands the pick back to
 * the starting screen as an activity result. The extra "type" chooses the mode. With "sj", the
 * whole calligrapher list is loaded once into the shared results list and filtered locally on each
 * keystroke. With any other value, works are searched on the server and the last reply is kept in
 * the same list as a cache for local filtering. Filtering matches Chinese text by substring and
 * input made only of Latin letters by pinyin. Each request carries t, a sign and the user ID,
 * passed through DESUtil.encrypt in the single form field "json".
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.SearchResultAdapter;
import com.brareto.calligraphy.util.ApiUrls;
import com.brareto.calligraphy.util.PinyinBuffer;
import com.brareto.calligraphy.util.PinyinUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pick ends the screen through MyApplication.finishActivity after setResult(RESULT_OK, ...), so
 * the caller receives name plus either cgerId or workId.
 */
public class HighSearchSJSTActivity extends BaseActivity {
	Context context;
	Loading loadingDialog;
	// 顶部布局
	LinearLayout btnBack, btnClean;
	// 搜索
	EditText searchEdit;
	// 搜索结果布局
	LinearLayout resultLayout;
	// 搜索结果标题
	TextView resultText;
	// 搜索结果列表
	ListView resultList;
	/**
	 * A new adapter replaces this one each time a list is shown, and it is null until the first
	 * one, which is why the response handlers check it before notifying.
	 */
	SearchResultAdapter resultAdapter;
	// 搜索结果列表数据
	List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	// 数据
	String authorId="ALL",workId="ALL";
	// 选中的名称
	String selectedName = "";
	// 来源类型
	String sourceType = "", searchType = "";
	// 类别集合
	JSONArray cgyTypeIds = new JSONArray();
	// 朝代集合
	JSONArray dynastyIds = new JSONArray();
	// 用户ID
	String userId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_highsearchsjst);
		loadingDialog = new Loading(context, "", false);
		// 用户ID
		userId = Preference.GetPreference(context, "userId");
		// 获取传值
		Bundle extras = getIntent().getExtras();
		
		// Without extras the defaults stay: empty types, author "ALL" and empty filter arrays, so
		// the screen runs in work mode.
		if (extras != null) {
			sourceType = extras.getString("TYPE");
			searchType = extras.getString("type");
			// Replaces the "ALL" default with the caller's value, which is later sent as cgerId in
			// work searches.
			authorId=extras.getString("cgerId");
			try {
				// Both arrays are parsed in one try, so if cgyTypeIds fails to parse, dynastyIds
				// keeps its empty default too.
				cgyTypeIds=new JSONArray(extras.getString("cgyTypeIds"));
				dynastyIds=new JSONArray(extras.getString("dynastyIds"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 控件初始
		initViews();
		// Only author mode preloads data; work mode waits for the first keystroke.
		if (searchType.equals("sj")) {
			// 提示
			searchEdit.setHint("请输入要搜索的书家");
			loadAuthorList();
		}else{
			// 提示
			searchEdit.setHint("请输入要搜索的书帖");
		}
	}

	/**
	 * 加载作者数据
	 */
	private void loadAuthorList() {
		// Appends every calligrapher the server returns to results without touching the list view;
		// rows appear only once typing calls showAuthorResults. It is called once, from onCreate,
		// since rows are added, not replaced.
		loadingDialog.show();
		
		String t = String.valueOf(new Date().getTime());
		JSONObject obj = new JSONObject();
		try {
			obj.put("t", t);
			// The sign is the millisecond timestamp text and userId joined with no separator.
			obj.put("sign", t + userId);
			obj.put("userId", userId);
			// Sent empty here; the caller's dynastyIds array is used only by searchWorksRemote.
			obj.put("dynastyId", "");
			obj.put("tmnlType", "Android");
			// 终端ID
			obj.put("tmnlId", SystemUtils.getIMEI(context));
			// APP版本号
			obj.put("version", SystemUtils.getVerName(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("json", DESUtil.encrypt(context, obj.toString()));

		OkhttpUtil.okHttpPost(UrlUtils.calligrapherList, params,
				new CallBackUtil.CallBackString() {
					@Override
					public void onResponse(String content) {
						loadingDialog.hide();
						if (content.length() > 0) {
							try {
								JSONObject responseObj = new JSONObject(content);
								String rspcode = responseObj.optString("rspcode");
								String rspdesc = responseObj.optString("rspdesc");
								// On success rspdesc is read as an array of records; on any other
								// code the same key is read as message text and toasted.
								if (rspcode.equals("0000")) {
									JSONArray resultArr = responseObj
											.getJSONArray("rspdesc");
									for (int i = 0; i < resultArr.length(); i++) {
										JSONObject temp = resultArr
												.optJSONObject(i);
										String id = temp.optString("CGER_ID");
										String name = temp.optString("CGER_NAME");
										String dynastyName = temp.optString("DYNASTY_NAME");

										Map<String, String> itemMap = new HashMap<String, String>();
										// Rows use the keys ID, NAME and DYNASTY_NAME, which
										// filterResults copies.
										itemMap.put("ID", id);
										itemMap.put("NAME", name);
										itemMap.put("DYNASTY_NAME",
												dynastyName);
										results.add(itemMap);
									}
								} else {
									ToastBox.setMessage(context, rspdesc);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					@Override
					public void onFailure(Call call, Exception e) {
						loadingDialog.hide();
						ToastBox.fail(context);
					}
				});
	}

	/**
	 * 搜索作品（远程）
	 * 
	 * @param keyword
	 */
	private void searchWorksRemote(final String keyword) {

		// Asks the server for works matching keyword under the caller's dynasty, category and
		// author filters, and on reply replaces results with them and shows them all unfiltered:
		// type "12", up to 999 rows from page 1 in one request.
		loadingDialog.show();
		
		String t = String.valueOf(new Date().getTime());
		JSONObject obj = new JSONObject();

		try {
			obj.put("t", t);
			obj.put("sign", t + userId);
			obj.put("userId", userId);
			obj.put("type", "12");
			obj.put("words", keyword);
			obj.put("total", "999");
			obj.put("page", "1");
			obj.put("dynastyIds", dynastyIds);
			obj.put("cgyTypeIds", cgyTypeIds);
			obj.put("cgerId", authorId);
			// Stays "ALL" unless a row was picked earlier on this screen.
			obj.put("workId", workId);
			obj.put("tmnlType", "Android");
			// 终端ID
			obj.put("tmnlId", SystemUtils.getIMEI(context));
			// APP版本号
			obj.put("version", SystemUtils.getVerName(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("json", DESUtil.encrypt(context, obj.toString()));

		OkhttpUtil.okHttpPost(ApiUrls.SEARCH_WORKS, params,
				new CallBackUtil.CallBackString() {
					@Override
					public void onResponse(String content) {
						loadingDialog.hide();
						// Clearing before parsing means a failed, empty or non-success reply
						// leaves the cache empty, so the next keystroke of two or more characters
						// goes to the server again.
						results.clear();
						if (resultAdapter != null) {
							resultAdapter.notifyDataSetChanged();
						}
						if (content.length() > 0) {
							try {
								JSONObject obj = new JSONObject(content);
								String rspcode = obj.optString("rspcode");
								if (rspcode.equals("0000")) {
									JSONArray resultArr = obj
											.optJSONArray("rspdesc");
									for (int i = 0; i < resultArr.length(); i++) {
										JSONObject temp = resultArr
												.optJSONObject(i);
										String id = temp.optString("GOODS_CODE");
										String name = temp.optString("GOODS_NAME");
										Map<String, String> itemMap = new HashMap<String, String>();
										itemMap.put("ID", id);
										itemMap.put("NAME", name);
										// Works have no dynasty name; "ALL" fills the key so
										// filterResults can copy it like an author row.
										itemMap.put("DYNASTY_NAME", "ALL");
										results.add(itemMap);
									}
									// 显示作品列表数据
									resultLayout.setVisibility(View.VISIBLE);

									resultText.setText("找到" + results.size()
											+ "帖书帖");

									// This adapter is bound to results itself, not to a filtered
									// copy, so a later clear() plus notifyDataSetChanged empties
									// the shown list.
									resultAdapter = new SearchResultAdapter(context,
											results);
									resultList.setAdapter(resultAdapter);
									resultList
											.setOnItemClickListener(new AdapterView.OnItemClickListener() {

												@Override
												public void onItemClick(
														AdapterView<?> parent,
														View view, int position,
														long id) {
													resultLayout
															.setVisibility(View.GONE);
													selectedName = results
															.get(position).get(
																	"NAME");
													workId = results.get(position).get(
															"ID");
													// The starting intent is reused with a fresh bundle
													// holding only name and workId; putExtras merges it
													// into the intent's existing extras.
													Intent intent = getIntent();
													Bundle bundle = new Bundle();
													bundle.putString("name",
															selectedName);
													bundle.putString("workId",
															workId);
													intent.putExtras(bundle);
													setResult(RESULT_OK, intent);

													MyApplication
															.finishActivity(HighSearchSJSTActivity.class);

												}

											});

								} else {
									resultLayout.setVisibility(View.VISIBLE);
									resultText.setText("找到0帖书帖");
								}

							} catch (JSONException e) {
								e.printStackTrace();
								resultLayout.setVisibility(View.VISIBLE);
								resultText.setText("找到0帖书帖");
							}
						} else {
							resultLayout.setVisibility(View.VISIBLE);
							resultText.setText("找到0帖书帖");
						}
					}

					
					@Override
					public void onFailure(Call call, Exception e) {
						// On network failure the cache is emptied too, so the next keystroke
						// retries on the server.
						results.clear();
						if (resultAdapter != null) {
							resultAdapter.notifyDataSetChanged();
						}
						loadingDialog.hide();
						ToastBox.fail(context);
					}
				});
	}

	/**
	 * 显示作家结果列表
	 * 
	 * @param s
	 */
	private void showAuthorResults(CharSequence s) {
		// 显示结果列表数据
		final List<Map<String, String>> filtered = filterResults(s, results);

		// Filters the preloaded author list by s. Example: s "王" keeps names containing 王, while s
		// "wang" is matched by pinyin.
		if (filtered.size() > 0) {
			// 显示作家列表数据
			resultLayout.setVisibility(View.VISIBLE);

			resultText.setText("找到" + filtered.size() + "个书家");

			resultAdapter = new SearchResultAdapter(context, filtered);
			resultList.setAdapter(resultAdapter);

			resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					resultLayout.setVisibility(View.GONE);
					// filtered is captured by the listener, so position indexes the same list the
					// adapter shows.
					selectedName = filtered.get(position).get("NAME");
					authorId = filtered.get(position).get("ID");
					Intent intent = getIntent();
					// Unlike the work path, the caller's extras are carried back, with name and
					// cgerId added to them.
					Bundle bundle = intent.getExtras();
					bundle.putString("name", selectedName);
					bundle.putString("cgerId", authorId);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					
					MyApplication.finishActivity(HighSearchSJSTActivity.class);

				}

			});
		} else {
			// An empty adapter still replaces the old one, so stale rows do not stay on screen.
			resultAdapter = new SearchResultAdapter(context, filtered);
			resultList.setAdapter(resultAdapter);
			resultLayout.setVisibility(View.VISIBLE);
			resultText.setText("找到0个书家");
		}
	}

	/**
	 * 显示作品结果列表
	 * 
	 * @param s
	 */
	private void showWorkResults(CharSequence s) {

		// A single character always goes to the server, and longer text filters the cached reply
		// locally. Example: typing 王 fetches works for 王, then 王羲 filters that reply by substring
		// without a request.
		if (s.length() == 1) {
			// search by remote
			searchWorksRemote(s.toString());
		} else {
			// filter works from local data list
			if (results.size() == 0) {
				// The request is asynchronous, so the filtering below still sees the empty cache
				// and shows zero until the reply arrives and searchWorksRemote redraws with the
				// server's rows.
				searchWorksRemote(s.toString());
			}
			// 显示结果列表数据
			final List<Map<String, String>> filtered = filterResults(s, results);
			if (filtered.size() > 0) {
				// 显示作品列表数据
				resultLayout.setVisibility(View.VISIBLE);

				resultText.setText("找到" + filtered.size() + "帖书帖");

				resultAdapter = new SearchResultAdapter(context, filtered);
				resultList.setAdapter(resultAdapter);
				resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						resultLayout.setVisibility(View.GONE);
						selectedName = filtered.get(position).get("NAME");
						workId = filtered.get(position).get("ID");
						Intent intent = getIntent();
						Bundle bundle = new Bundle();
						bundle.putString("name", selectedName);
						bundle.putString("workId", workId);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);

						MyApplication.finishActivity(HighSearchSJSTActivity.class);

					}

				});
			} else {
				// Emptying the cache on a miss makes the next keystroke of two or more characters
				// search remotely instead of filtering an empty list. An empty adapter is set, as for
				// authors, so the list keeps no rows of the emptied cache.
				results.clear();
				resultAdapter = new SearchResultAdapter(context, filtered);
				resultList.setAdapter(resultAdapter);
				resultLayout.setVisibility(View.VISIBLE);
				resultText.setText("找到0帖书帖");
			}
		}
	}

	/**
	 * 检查是否有符合条件的（中文/拼音）作者或作品
	 * 
	 * @param condition
	 * @param data
	 */
	public List<Map<String, String>> filterResults(
			CharSequence condition, List<Map<String, String>> data) {
		// Returns new row maps copied from data, in data's order, for names that match condition;
		// this local list shadows the results field, so data is left unchanged. Input made only of
		// Latin letters is matched by pinyin, and any other input, such as 王 or 王a, must appear as
		// a substring of NAME.
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();

		PinyinBuffer pinyinBuffer = PinyinBuffer.getInstance();
		for (int i = 0; i < data.size(); i++) {
			// PinyinBuffer is a shared instance, and it is reset to the condition on every pass
			// because matchesPinyin loads a name into the same instance.
			pinyinBuffer.setText(condition.toString());
			String word = pinyinBuffer.getText();
			String name = data.get(i).get("NAME");
			// With matches(), this accepts only strings made entirely of ASCII letters, e.g. "wxz"
			// but not "wx1".
			String pattern = "^[a-zA-Z]*";
			if (Pattern.compile(pattern).matcher(condition.toString())
					.matches()) {
				if (matchesPinyin(name, word)) {
					Map<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("ID", data.get(i).get("ID"));
					dataMap.put("NAME", name);
					dataMap.put("DYNASTY_NAME", data.get(i)
							.get("DYNASTY_NAME"));
					results.add(dataMap);
				}
			} else {
				if (name.contains(condition)) {
					Map<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("ID", data.get(i).get("ID"));
					dataMap.put("NAME", name);
					dataMap.put("DYNASTY_NAME", data.get(i)
							.get("DYNASTY_NAME"));
					results.add(dataMap);
				}
			}

		}
		return results;
	}

	// （拼音）是否符合条件
	private boolean matchesPinyin(String name, String condition) {

		// Both tries treat condition as a case-insensitive regular expression found anywhere in a
		// pinyin form of name. A condition under 6 characters is first tried against
		// PinyinUtil.toPinyin(name). If that misses, or the condition has 6 or more characters,
		// the PinyinBuffer text for name is tried.
		boolean matches = false;
		if (condition.length() < 6) {
			String nameP = PinyinUtil.toPinyin(name);
			Pattern p = Pattern.compile(condition, Pattern.CASE_INSENSITIVE);
			matches = p.matcher(nameP).find();
		}
		if (!matches) {
			// Overwrites the shared instance's text, which is why filterResults sets the condition
			// again on each pass.
			PinyinBuffer pinyinBuffer = PinyinBuffer.getInstance();
			pinyinBuffer.setText(name);
			String nameP = pinyinBuffer.getText();
			Pattern p = Pattern.compile(condition, Pattern.CASE_INSENSITIVE);
			matches = p.matcher(nameP).find();
		}
		return matches;

	}

	// 初始化控件
	private void initViews() {
		// 顶部布局
		btnBack = (LinearLayout) findViewById(R.id.btn_back);
		// onBackClicked is static and ignores v; it only finishes this screen.
		btnBack.setOnClickListener(v -> onBackClicked(v));
		btnClean = (LinearLayout) findViewById(R.id.btn_clean);
		btnClean.setOnClickListener(v -> onCleanClicked(v));
		// 搜索
		searchEdit = (EditText) findViewById(R.id.et_highsearch);
		// 搜索结果布局
		resultLayout = (LinearLayout) findViewById(R.id.ll_find_sjst);
		// 搜索结果标题
		resultText = (TextView) findViewById(R.id.txt_find_sjst);
		// 搜索结果列表
		resultList = (ListView) findViewById(R.id.lv_hsearch_sjst);

		// 获取焦点，弹出软键盘
		Handler handler = new Handler();
		// Posted 300 ms later on this thread's Handler instead of run inline in onCreate; it
		// focuses the search box and asks for the soft keyboard.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				searchEdit.setFocusable(true);
				searchEdit.setFocusableInTouchMode(true);
				searchEdit.requestFocus();
				searchEdit.setSelection(0);
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchEdit, 0);

			}
		}, 300);
		
		// Listeners are attached only after searchEdit, btnClean and the result views are found,
		// because the handlers use them.
		setListeners();
	}

	private void clearSearchText() {
		// Setting empty text fires onTextChanged with length 0, which hides the clean button and
		// the result layout; the cached results are kept.
		searchEdit.setText("");
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEdit, 0);
	}

	private static void onBackClicked(View v) {
		// do back event
		MyApplication.finishActivity(HighSearchSJSTActivity.class);
	}

	private void onCleanClicked(View v) {
		// clear text
		clearSearchText();
	}
	
	private void setListeners(){
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
				// Only the Done action hides the keyboard, and returning false leaves the editor's
				// default handling of the action in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) { 
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
					} 
				return false; 
			} 
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Every change reruns the search for the whole current text, so in work mode a
				// one-character text sends a request each time it is entered.
				if (s.length() > 0) {
					btnClean.setVisibility(View.VISIBLE);
					if (searchType.equals("sj")) {
						// 显示作家列表数据
						showAuthorResults(s);
					} else {
						// 显示作品列表数据
						showWorkResults(s);
					}
				} else {
					btnClean.setVisibility(View.GONE);
					// 隐藏结果列表布局
					resultLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
}
