/*
 * Runs an advanced search screen in one of two modes, chosen by the TYPE extra: "3" selects
 * character mode and any other value selects works mode. On start it requests dynasties, then
 * script categories, and separately calligraphers, each as an encrypted JSON form post, and caches
 * the replies in lists that later turn chosen names into ID lists. The user types a keyword,
 * toggles five script-style chips plus a select-all box, and can pick a calligrapher or a work in
 * a selector screen whose choice returns through onActivityResult. A search builds category and
 * dynasty filters from this shared state, may first ask the server whether anything matches, and
 * then opens the result screen.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.util.ApiUrls;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;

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
 * Implements both listener interfaces itself: onClick serves the back and search buttons, and
 * onCheckedChanged serves only the select-all box, while the other views use lambdas.
 */
public class HighSearchActivity extends BaseActivity implements View.OnClickListener , CompoundButton.OnCheckedChangeListener {

	private Context context;
	/**
	 * One dialog shared by every request; each response or failure hides it, so it closes when
	 * whichever reply comes first arrives.
	 */
	private Loading loadingDialog;
	
	private LinearLayout backButton;
	private Button searchButton;
	private LinearLayout cleanStzdButton;
	private TextView stzdLabel;
	private EditText stzdEdit;
	private RelativeLayout firstSearchButton;
	private TextView firstSearchText;
	private LinearLayout secondSearchRow;
	private LinearLayout firstSearchRow;
	private RelativeLayout secondSearchButton;
	private TextView secondSearchText;
	private TextView titleView;
	private TextView secondSearchLabel;
	
	private LinearLayout firstCleanButton;
	private LinearLayout secondCleanButton;
	
	private TextView zhuanShuView;
	private TextView liShuView;
	private TextView kaiShuView;
	private TextView xingShuView;
	private TextView caoShuView;
	
	private CheckBox selectAllCheckBox;
	
	/**
	 * Per-style flags read by buildCategoryIds; every toggle keeps them in step with selectedCount
	 * and the chip background.
	 */
	private boolean zhuanShuSelected = false;
	private boolean liShuSelected  = false;
	private boolean kaiShuSelected = false;
	private boolean xingShuSelected = false;
	private boolean caoShuSelected = false;
	
	/**
	 * Mirrors the select-all box; written by onCheckedChanged and syncSelectAll.
	 */
	private boolean allSelected = false;
	
	/**
	 * Filled by loadCategories with CGY_TYPE_ID and CGY_TYPE_NAME maps; it stays empty until that
	 * reply arrives, so category lookups made earlier add nothing.
	 */
	private List<Map<String, String>> categoryList = new ArrayList<Map<String, String>>();
	/**
	 * Filled by loadDynasties with DYNASTY_CODE and DYNASTY_NAME maps and searched by
	 * appendDynastyByName.
	 */
	private List<Map<String, String>> dynastyList = new ArrayList<Map<String, String>>();
	/**
	 * Maps keyed ID, NAME and DYNASTY_NAME, appended by loadCalligrapherList.
	 */
	private List<Map<String, String>> calligrapherList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> workList = new ArrayList<Map<String, String>>();
	
	/**
	 * Array of {"dynastyId": code} objects, built by loadDynastyIds and sent with every search and
	 * selector request.
	 */
	private JSONArray dynastyJsonArray = new JSONArray();
	/**
	 * Array of {"cgyTypeId": id} objects, rebuilt by buildCategoryJson and, for the work picker,
	 * by openSearchSelector; it holds whatever the latest rebuild produced.
	 */
	private JSONArray categoryJsonArray = new JSONArray();
	
	/**
	 * Comma-joined IDs; each build replaces the builder, so nothing carries over from an earlier
	 * build.
	 */
	private StringBuilder categoryIdsBuilder = new StringBuilder();
	private StringBuilder dynastyIdsBuilder = new StringBuilder();
	private StringBuilder dynastyNamesBuilder = new StringBuilder();
	
	private String searchType = "1"; // 1--书帖，3--汉字
	private String userId = "";
	
	/**
	 * "ALL" means no calligrapher filter; the selector result replaces it and clearFirstSearch
	 * restores it.
	 */
	private String calligrapherId = "ALL";
	
	/**
	 * Same "ALL" convention for the work filter, restored by clearSecondSearch.
	 */
	private String workId = "ALL";
	/**
	 * Keyword passed in under the "search" extra and shown in the input box at start.
	 */
	private String initialSearch = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_highsearch);
		
		loadingDialog = new Loading(context, "正在查询，请稍等…", false);
		userId = Preference.GetPreference(context, "userId");
		// Both extras are read only when a bundle exists; without one, searchType stays "1" and
		// the box starts empty.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			searchType = extras.getString("TYPE");
			initialSearch = extras.getString("search");
		}
		
		// initViews reads searchType and initialSearch, so it must follow the extras;
		// loadDynasties then chains loadCategories on success, while loadCalligrapherList runs
		// alongside it.
		initViews();
		loadDynasties();
		loadCalligrapherList();
	}
	
	/*获取书法家*/
	private void loadCalligrapherList() {
		// Request body: t is the current time in milliseconds and sign is t with userId appended
		// directly, the same pair every request here sends.
		String time = String.valueOf(new Date().getTime());

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("t", time);
			jsonObject.put("sign", time + userId);
			jsonObject.put("userId", userId);
			// An empty dynastyId is sent, so the request is not narrowed to one dynasty.
			jsonObject.put("dynastyId", "");
			jsonObject.put("tmnlType", "Android");
			jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
			jsonObject.put("version", SystemUtils.getVerName(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> params = new HashMap<String, String>();
		// The whole JSON text goes through DESUtil.encrypt and travels as the single "json" form
		// field, the envelope used by every request in this class.
		params.put("json", DESUtil.encrypt(context, jsonObject.toString()));
		OkhttpUtil.okHttpPost(UrlUtils.calligrapherList, params,
				new CallBackUtil.CallBackString() {

					@Override
					public void onResponse(String result) {
						loadingDialog.hide();
						// Three outcomes: code "0000" appends one map per array entry, any other
						// code toasts the server's rspdesc, and an empty body or a JSON error
						// falls through to the generic fail toast; the return after the try keeps
						// the first two cases from also showing it.
						if (result.length() > 0) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result);
								String rspCode = jsonObject.optString("rspcode");
								String rspDesc = jsonObject.optString("rspdesc");
								if(rspCode.equals("0000")){
									// On success rspdesc holds an array, not text; getJSONArray
									// throws if it is not one, which lands in the catch and the
									// fail toast.
									JSONArray subArray = jsonObject.getJSONArray("rspdesc");
									for(int i=0; i<subArray.length(); i++){
										JSONObject jb = subArray.optJSONObject(i);
										String cgerId = jb.optString("CGER_ID");
										String cgerName = jb.optString("CGER_NAME");
										String dynasty = jb.optString("DYNASTY_NAME");
										Map<String, String> cgerMap = new HashMap<String, String>();
										cgerMap.put("ID", cgerId);
										cgerMap.put("NAME", cgerName);
										cgerMap.put("DYNASTY_NAME", dynasty);
										calligrapherList.add(cgerMap);
									}
								}
								else{
									ToastBox.setMessage(context, rspDesc);
								}
								return;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						ToastBox.fail(context);
					}

					@Override
					public void onFailure(Call call, Exception e) {
						loadingDialog.hide();
						ToastBox.fail(context);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			MyApplication.finishActivity(HighSearchActivity.class);
			break;
		// In character mode an empty box only toasts, several characters open the result screen at
		// once without a server check, and exactly one character is first checked by
		// searchWorksByWords; every other mode always runs that check.
		case R.id.btn_highsearch:
			String wordString = stzdEdit.getText().toString();
			if(searchType.equals("3")){
				if(wordString == null || wordString.length() <= 0){
					ToastBox.setMessage(context, "请输入要查的字");
				}
				else if(wordString.length() != 1){
					openResultActivity(wordString);
				}
				else{
					buildCategoryIds();
					searchWorksByWords(wordString);
				}
			}
			else{
				buildCategoryIds();
				searchWorksByWords(wordString);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Runs for user taps and also for setChecked calls from syncSelectAll, since
		// CompoundButton notifies its listener whenever the checked state changes.
		if(buttonView.getId() == R.id.cb_all_st){
			selectAllChecked = true;
			allSelected = isChecked;
			// Checking selects all five styles and paints every chip selected; the count jumps to
			// 5 however many were on before.
			if(allSelected){
				selectedCount = 5;
				zhuanShuSelected = true;
				liShuSelected = true;
				kaiShuSelected = true;
				xingShuSelected = true;
				caoShuSelected = true;
				zhuanShuView.setBackgroundResource(R.drawable.corner_cb_ed);
				liShuView.setBackgroundResource(R.drawable.corner_cb_ed);
				kaiShuView.setBackgroundResource(R.drawable.corner_cb_ed);
				xingShuView.setBackgroundResource(R.drawable.corner_cb_ed);
				caoShuView.setBackgroundResource(R.drawable.corner_cb_ed);
			}
			else{
				// 由单个书体取消引起时，保留其他选择
				if(selectedCount != 5){
					return;
				}
				// Reached only when the box is cleared while all five are on, which means the user
				// unticked select-all; e.g. with five on, every style is cleared and the count
				// becomes 0, whereas deselecting one chip drops the count to 4 and the early
				// return above keeps the other four.
				selectedCount = 0;
				zhuanShuSelected = false;
				liShuSelected = false;
				kaiShuSelected = false;
				xingShuSelected = false;
				caoShuSelected = false;
				zhuanShuView.setBackgroundResource(R.drawable.corner_cb);
				liShuView.setBackgroundResource(R.drawable.corner_cb);
				kaiShuView.setBackgroundResource(R.drawable.corner_cb);
				xingShuView.setBackgroundResource(R.drawable.corner_cb);
				caoShuView.setBackgroundResource(R.drawable.corner_cb);
			}
		}
	}
	
	/**
	 * Styles currently on, from 0 to 5; toggles and select-all keep it, and syncSelectAll compares
	 * it with 5.
	 */
	int selectedCount = 0; //选中的个数
	boolean selectAllChecked = false;
	
	private void initViews(){
		
		backButton = (LinearLayout) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		cleanStzdButton = (LinearLayout) findViewById(R.id.btn_clean_stzd);
		cleanStzdButton.setOnClickListener(v -> onCleanStzdClicked(v));
		titleView = (TextView) findViewById(R.id.txt_title);
		searchButton = (Button) findViewById(R.id.btn_highsearch);
		searchButton.setOnClickListener(this);
		
		firstSearchRow = (LinearLayout) findViewById(R.id.ll_sjst1);
		// Both rows reuse the same child IDs, so each child is found inside its own row rather
		// than through the activity.
		firstSearchButton = (RelativeLayout) firstSearchRow.findViewById(R.id.btn_hsearch);
		firstSearchButton.setOnClickListener(v -> onFirstSearchClicked(v));
		firstSearchText = (TextView) firstSearchRow.findViewById(R.id.txt_search_name);
		firstCleanButton = (LinearLayout) firstSearchRow.findViewById(R.id.btn_clean_name);
		firstCleanButton.setOnClickListener(v -> onFirstCleanClicked(v));
		
		secondSearchRow = (LinearLayout) findViewById(R.id.ll_sjst2);
		secondSearchLabel = (TextView) secondSearchRow.findViewById(R.id.txt_sjst);
		secondSearchButton = (RelativeLayout) secondSearchRow.findViewById(R.id.btn_hsearch);
		secondSearchButton.setOnClickListener(v -> onSecondSearchClicked(v));
		secondSearchText = (TextView) secondSearchRow.findViewById(R.id.txt_search_name);
		secondCleanButton = (LinearLayout) secondSearchRow.findViewById(R.id.btn_clean_name);
		secondCleanButton.setOnClickListener(v -> onSecondCleanClicked(v));
		
		stzdLabel = (TextView) findViewById(R.id.txt_stzd);
		stzdEdit = (EditText) findViewById(R.id.et_high_stzd);
		
		// Any type other than "3" gets the works layout; only "3" shows the second, work-picking
		// row and the character hints.
		if(searchType.equals("1") || !searchType.equals("3")){
			titleView.setText("高级搜索-书帖");
			
			stzdLabel.setText("书帖");
			stzdEdit.setHint("请输入书帖关键字");
		}
		else{
			titleView.setText("高级搜索-字典");
			
			secondSearchRow.setVisibility(View.VISIBLE);
			secondSearchLabel.setText("书帖");
			
			stzdLabel.setText("搜字");
			stzdEdit.setHint("请输入要查的字");
		}
		
		// Runs before setupInputListeners attaches the length filter and the text watcher, so the
		// passed keyword is shown exactly as given.
		stzdEdit.setText(initialSearch);
		bindCategoryViews();
		setupInputListeners();
	}
	
	private void onSecondSearchClicked(View v) {
		// Request code 101 opens the selector in works mode "st", 100 in calligrapher mode "sj";
		// onActivityResult branches on these codes.
		openSearchSelector("st", 101);
	}
	
	private void onSecondCleanClicked(View v) {
		clearSecondSearch();
	}
	
	private void onFirstSearchClicked(View v) {
		openSearchSelector("sj", 100);
	}
	
	private void onFirstCleanClicked(View v) {
		clearFirstSearch();
	}
	
	private void onCleanStzdClicked(View v) {
		clearStzdInput();
	}

	private void clearFirstSearch() {
		// Puts back the placeholder and grey colour, hides the clear button and resets the filter
		// to "ALL".
		firstCleanButton.setVisibility(View.GONE);
		firstSearchText.setText("请输入搜索内容");
		firstSearchText.setTextColor(getResources().getColor(R.color.gray_84));
		calligrapherId = "ALL";
	}

	private void clearSecondSearch() {
		secondCleanButton.setVisibility(View.GONE);
		secondSearchText.setText("请输入搜索内容");
		secondSearchText.setTextColor(getResources().getColor(R.color.gray_84));
		workId = "ALL";
	}

	private void clearStzdInput() {
		// Empties the box and asks the input method to show the keyboard on it so the user can
		// type again.
		stzdEdit.setText("");
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(stzdEdit, 0);
	}
	
	private void setupInputListeners() {
		// Caps the box at 30 characters through WordLengthFilter, which also toasts when it is
		// full.
		stzdEdit.setFilters(new InputFilter[] { new WordLengthFilter(30, context) });
		stzdEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button shows only while the box holds text.
				if(s.length()>0){
					cleanStzdButton.setVisibility(View.VISIBLE);
				}
				else{
					cleanStzdButton.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String editable = stzdEdit.getText().toString();
				// Strips every character outside U+4E00 to U+9FA5, the common CJK ideograph block,
				// so "a书1法" becomes "书法"; the watcher is removed around replace because editing
				// the Editable would call this method again and recurse.
				String str = removeMatches("[^\u4e00-\u9fa5]", editable);
				stzdEdit.removeTextChangedListener(this);
				s.replace(0, s.length(), str.trim());
				stzdEdit.addTextChangedListener(this);
			}
		});
		
		stzdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action repeats onClick's branching and then hides the
				// keyboard; returning false leaves the default handling in place as well.
				if(actionId==EditorInfo.IME_ACTION_SEARCH) {
					String wordString = v.getText().toString();
					if(searchType.equals("3")){
						if(wordString == null || wordString.length() <= 0){
							ToastBox.setMessage(context, "请输入要查的字");
							// Empty input returns before the keyboard is hidden, so it stays open
							// for typing.
							return false;
						}
						
						if(wordString.length() != 1){
							openResultActivity(wordString);
						}
						else{
							buildCategoryIds();
							searchWorksByWords(wordString);
						}
					}
					else{
						buildCategoryIds();
						searchWorksByWords(wordString);
					}
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(stzdEdit.getWindowToken(), 0);
				}
				return false;
			}
		});
	}
	
	/**
	 * Deletes every match of regex from str.
	 */
	private String removeMatches(String regex, String str) {
		return str.replaceAll(regex, "");
	}
	
	/**
	 * A length cap working like the platform's LengthFilter, but it toasts when no room is left.
	 */
	class WordLengthFilter implements InputFilter {

		private final int maxLength;
		private Context context;

		public WordLengthFilter(int maxLength, Context context) {
			this.maxLength = maxLength;
			this.context = context;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// keep is the room left once the replaced span is removed; e.g. with maxLength 30 and
			// 28 characters present, inserting at a point (dstart equal to dend) gives keep 2.
			int keep = maxLength - (dest.length() - (dend - dstart));
			// No room: insert nothing and toast.
			if (keep <= 0) {
				ToastBox.setMessage(context, "查询字数不得超过30个字");
				return "";
			} else if (keep >= end - start) {
				// The whole insertion fits; null tells the framework to accept source unchanged.
				return null;
			} else {
				// Partial fit: pasting 5 characters with keep 2 returns the first 2; the cut moves
				// back one if it would split a surrogate pair, giving an empty result when that
				// leaves nothing.
				keep += start;
				if (Character.isHighSurrogate(source.charAt(keep - 1))) {
					--keep;
					if (keep == start) {
						return "";
					}
				}
				return source.subSequence(start, keep);
			}
		}

	}
	
	/**
	 * The five style chips are plain TextViews toggled by click; only select-all is a real
	 * CheckBox.
	 */
	private void bindCategoryViews(){
		zhuanShuView = (TextView) findViewById(R.id.cb_zs);
		zhuanShuView.setOnClickListener(v -> onZhuanShuClicked(v));
		liShuView = (TextView) findViewById(R.id.cb_ls);
		liShuView.setOnClickListener(v -> onLiShuClicked(v));
		kaiShuView = (TextView) findViewById(R.id.cb_ks);
		kaiShuView.setOnClickListener(v -> onKaiShuClicked(v));
		xingShuView = (TextView) findViewById(R.id.cb_xs);
		xingShuView.setOnClickListener(v -> onXingShuClicked(v));
		caoShuView = (TextView) findViewById(R.id.cb_cs);
		caoShuView.setOnClickListener(v -> onCaoShuClicked(v));
		
		selectAllCheckBox = (CheckBox) findViewById(R.id.cb_all_st);
		selectAllCheckBox.setOnCheckedChangeListener(this);
	}
	
	private void onZhuanShuClicked(View v) {
		toggleZhuanShu();
	}
	
	private void onLiShuClicked(View v) {
		toggleLiShu();
	}
	
	private void onKaiShuClicked(View v) {
		toggleKaiShu();
	}
	
	private void onXingShuClicked(View v) {
		toggleXingShu();
	}
	
	private void onCaoShuClicked(View v) {
		toggleCaoShu();
	}
	
	/**
	 * Flips one flag, moves selectedCount by one, swaps the background between corner_cb_ed for
	 * selected and corner_cb for not, then syncs the select-all box; the other four toggles follow
	 * the same steps.
	 */
	private void toggleZhuanShu() {
		if(!zhuanShuSelected) {
			selectedCount++;
			zhuanShuView.setBackgroundResource(R.drawable.corner_cb_ed);
		} else {
			selectedCount--;
			zhuanShuView.setBackgroundResource(R.drawable.corner_cb);
		}
		zhuanShuSelected = !zhuanShuSelected;
		syncSelectAll();
	}
	
	private void toggleLiShu() {
		if(!liShuSelected) {
			selectedCount++;
			liShuView.setBackgroundResource(R.drawable.corner_cb_ed);
		} else {
			selectedCount--;
			liShuView.setBackgroundResource(R.drawable.corner_cb);
		}
		liShuSelected = !liShuSelected;
		syncSelectAll();
	}
	
	private void toggleKaiShu() {
		if(!kaiShuSelected) {
			selectedCount++;
			kaiShuView.setBackgroundResource(R.drawable.corner_cb_ed);
		} else {
			selectedCount--;
			kaiShuView.setBackgroundResource(R.drawable.corner_cb);
		}
		kaiShuSelected = !kaiShuSelected;
		syncSelectAll();
	}
	
	private void toggleXingShu() {
		if(!xingShuSelected) {
			selectedCount++;
			xingShuView.setBackgroundResource(R.drawable.corner_cb_ed);
		} else {
			selectedCount--;
			xingShuView.setBackgroundResource(R.drawable.corner_cb);
		}
		xingShuSelected = !xingShuSelected;
		syncSelectAll();
	}
	
	private void toggleCaoShu() {
		if(!caoShuSelected) {
			selectedCount++;
			caoShuView.setBackgroundResource(R.drawable.corner_cb_ed);
		} else {
			selectedCount--;
			caoShuView.setBackgroundResource(R.drawable.corner_cb);
		}
		caoShuSelected = !caoShuSelected;
		syncSelectAll();
	}
	
	/**
	 * The box is checked exactly when all five styles are on; its setChecked calls re-enter
	 * onCheckedChanged when the state changes, and that handler's early return then keeps a
	 * partial selection.
	 */
	private void syncSelectAll() {
		if(selectedCount == 5) {
			selectAllCheckBox.setChecked(true);
			allSelected = true;
		} else {
			selectAllCheckBox.setChecked(false);
			allSelected = false;
		}
	}
	
	/**
	 * Scans the whole dynastyList, so every entry with this exact name adds its code; the first
	 * join starts the builders, later ones add "," between IDs and "、" between names. Names
	 * holding "代" keep only the text before it, so "宋代" gives "宋" and "先秦" stays whole; with codes
	 * 1 and 5 the result would be "1,5" and "先秦、宋".
	 */
	private void appendDynastyByName(String name){
		for(int i=0; i<dynastyList.size(); i++){
			if(dynastyList.get(i).get("DYNASTY_NAME").equals(name)){
				String id = dynastyList.get(i).get("DYNASTY_CODE");
				if(dynastyIdsBuilder.length() == 0){
					dynastyIdsBuilder.append(id);
					if(name.contains("代")){
						dynastyNamesBuilder.append(name.split("代")[0]);
					}
					else{
						dynastyNamesBuilder.append(name);
					}
				}
				else{
					dynastyIdsBuilder.append("," + id);
					if(name.contains("代")){
						dynastyNamesBuilder.append("、" + name.split("代")[0]);
					}
					else{
						dynastyNamesBuilder.append("、" + name);
					}
				}
			}
		}
	}
	
	/**
	 * Always looks up these eight names in this order, independent of any UI choice; names the
	 * server did not return add nothing.
	 */
	private void loadDynastyIds(){
		dynastyIdsBuilder = new StringBuilder();
		dynastyNamesBuilder = new StringBuilder();
		appendDynastyByName("先秦");
		appendDynastyByName("两汉");
		appendDynastyByName("魏晋南北朝");
		appendDynastyByName("隋唐");
		appendDynastyByName("宋代");
		appendDynastyByName("元代");
		appendDynastyByName("明代");
		appendDynastyByName("清代");
		dynastyJsonArray = new JSONArray();
		try{
			// An empty builder leaves the array empty instead of one entry with a blank ID, since
			// splitting "" yields one empty string.
			if(dynastyIdsBuilder.toString().length() > 0){
				String[] dynastyArray = dynastyIdsBuilder.toString().split(",");
				for(int i=0; i<dynastyArray.length; i++){
					JSONObject data = new JSONObject();
					data.put("dynastyId", dynastyArray[i]);
					dynastyJsonArray.put(data);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same matching as appendDynastyByName: each entry with this name appends its ID,
	 * comma-joined.
	 */
	private void appendCategoryIdByName(String name){
		for(int i=0; i<categoryList.size(); i++){
			if(categoryList.get(i).get("CGY_TYPE_NAME").equals(name)){
				String id = categoryList.get(i).get("CGY_TYPE_ID");
				if(categoryIdsBuilder.length() == 0){
					categoryIdsBuilder.append(id);
				}
				else{
					categoryIdsBuilder.append("," + id);
				}
			}
		}
	}
			
	/**
	 * IDs come in the fixed order 篆书, 隶书, 楷书, 行书, 草书 whatever the tap order; with no style on, the
	 * builder stays empty.
	 */
	private void buildCategoryIds(){
		categoryIdsBuilder = new StringBuilder();
		if(zhuanShuSelected){
			appendCategoryIdByName("篆书");
		}
		if(liShuSelected){
			appendCategoryIdByName("隶书");
		}
		if(kaiShuSelected){
			appendCategoryIdByName("楷书");
		}
		if(xingShuSelected){
			appendCategoryIdByName("行书");
		}
		if(caoShuSelected){
			appendCategoryIdByName("草书");
		}
	}
	
	/**
	 * Turns the chips into categoryJsonArray; when none is on it falls back to every ID in
	 * categoryList in server order, so with IDs 1 to 5 and nothing ticked it yields "1,2,3,4,5"
	 * and searches all categories.
	 */
	private void buildCategoryJson(){
		buildCategoryIds();
		if(!zhuanShuSelected && !caoShuSelected && !xingShuSelected && !kaiShuSelected && !liShuSelected){
			// 全不选
			for(int i=0; i<categoryList.size(); i++){
				String id = categoryList.get(i).get("CGY_TYPE_ID");
				if(categoryIdsBuilder.length() == 0){
					categoryIdsBuilder.append(id);
				}
				else{
					categoryIdsBuilder.append("," + id);
				}
			}
		}
		categoryJsonArray = new JSONArray();
		try{
			if(categoryIdsBuilder.toString().length() > 0){
				String[] categoryArray = categoryIdsBuilder.toString().split(",");
				for(int i=0; i<categoryArray.length; i++){
					JSONObject data = new JSONObject();
					data.put("cgyTypeId", categoryArray[i]);
					categoryJsonArray.put(data);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The type string tells the selector what to list; it also receives the current mode,
	 * calligrapher, category array and dynasty array.
	 */
	private void openSearchSelector(String type, int REQUEST_CODE){
		IntentClass.mainintent(context, HighSearchSJSTActivity.class);
		
		Intent intent = new Intent(context, HighSearchSJSTActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putString("TYPE", searchType);
		bundle.putString("cgerId", calligrapherId);
		// For the work picker the category array is rebuilt from ticked chips only, without the
		// all-categories fallback, so no chips sends "[]"; the calligrapher picker gets the array
		// from the latest buildCategoryJson, empty before any search.
		if(REQUEST_CODE == 101){
			// 书帖选择
			buildCategoryIds();
			categoryJsonArray = new JSONArray();
			try{
				if(categoryIdsBuilder.toString().length() > 0){
					String[] categoryArray = categoryIdsBuilder.toString().split(",");
					for(int i=0; i<categoryArray.length; i++){
						JSONObject data = new JSONObject();
						data.put("cgyTypeId", categoryArray[i]);
						categoryJsonArray.put(data);
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		bundle.putString("cgyTypeIds", categoryJsonArray.toString());
		bundle.putString("dynastyIds", dynastyJsonArray.toString());
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the filters as they were; 100 fills the first row and
		// calligrapherId, 101 the second row and workId, from the extras "name" plus "cgerId" or
		// "workId".
		if (resultCode == RESULT_OK) {
			if(requestCode == 100){
				firstCleanButton.setVisibility(View.VISIBLE);
				firstSearchText.setText(data.getStringExtra("name"));
				firstSearchText.setTextColor(getResources().getColor(R.color.gray_txt));
				calligrapherId = data.getStringExtra("cgerId");
			}
			else if(requestCode == 101){
				secondCleanButton.setVisibility(View.VISIBLE);
				secondSearchText.setText(data.getStringExtra("name"));
				secondSearchText.setTextColor(getResources().getColor(R.color.gray_txt));
				workId = data.getStringExtra("workId");
			}
		}
	}
	
	/*获取书体类型*/
	private void loadCategories() {
		
		// Same envelope as the other requests, without a dynastyId field.
		String time = String.valueOf(new Date().getTime());

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("t", time);
			jsonObject.put("sign", time+userId);
			jsonObject.put("userId", userId);
			jsonObject.put("tmnlType", "Android");
			jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
			jsonObject.put("version", SystemUtils.getVerName(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("json", DESUtil.encrypt(context, jsonObject.toString()));

		OkhttpUtil.okHttpPost(UrlUtils.getWorkTypes, params,
				new CallBackUtil.CallBackString() {

					@Override
					public void onResponse(String result) {
						loadingDialog.hide();
						// Same three-way handling as loadCalligrapherList: success fills
						// categoryList, another code toasts rspdesc, an empty or unparsable body
						// toasts a generic failure.
						if (result.length() > 0) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result);
								String rspCode = jsonObject.optString("rspcode");
								String rspDesc = jsonObject.optString("rspdesc");
								if(rspCode.equals("0000")){
									JSONArray subArray = jsonObject.optJSONArray("rspdesc");
									for(int i=0; i<subArray.length(); i++){
										JSONObject j = subArray.optJSONObject(i);
										String id = j.optString("CGY_TYPE_ID");
										String name = j.optString("CGY_TYPE_NAME");
										Map<String, String> cgyMap = new HashMap<String, String>();
										cgyMap.put("CGY_TYPE_ID", id);
										cgyMap.put("CGY_TYPE_NAME", name);
										categoryList.add(cgyMap);
									}
								}
								else{
									ToastBox.setMessage(context, rspDesc);
								}
								return;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						ToastBox.fail(context);
					}

					@Override
					public void onFailure(Call call, Exception e) {
						loadingDialog.hide();
						ToastBox.fail(context);
					}
				});
	}
	
	private void loadDynasties() {
		// Shown here and hidden by the first reply that arrives, this one or the calligrapher
		// request.
		loadingDialog.show();
		String time = String.valueOf(new Date().getTime());

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("t", time);
			jsonObject.put("sign", time+userId);
			jsonObject.put("userId", userId);
			jsonObject.put("tmnlType", "Android");
			jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
			jsonObject.put("version", SystemUtils.getVerName(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("json", DESUtil.encrypt(context, jsonObject.toString()));
		OkhttpUtil.okHttpPost(UrlUtils.dynastyList, params,
				new CallBackUtil.CallBackString() {

					@Override
					public void onResponse(String result) {
						loadingDialog.hide();
						if (result.length() > 0) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result);
								String rspCode = jsonObject.optString("rspcode");
								String rspDesc = jsonObject.optString("rspdesc");
								if(rspCode.equals("0000")){
									JSONArray subArray = jsonObject.getJSONArray("rspdesc");
									for(int i=0; i<subArray.length(); i++){
										JSONObject j = subArray.optJSONObject(i);
										String id = j.optString("DYNASTY_CODE");
										String name = j.optString("DYNASTY_NAME");
										Map<String, String> dynastyMap = new HashMap<String, String>();
										dynastyMap.put("DYNASTY_CODE", id);
										dynastyMap.put("DYNASTY_NAME", name);
										dynastyList.add(dynastyMap);
									}
									// Dynasty IDs are built as soon as the list is filled, and
									// categories are requested only after this success, so a
									// failed dynasty request leaves categoryList empty too.
									loadDynastyIds();
								}
								else{
									ToastBox.setMessage(context, rspDesc);
									return;
								}
								loadCategories();
								return;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						ToastBox.fail(context);
					}

					@Override
					public void onFailure(Call call, Exception e) {
						loadingDialog.hide();
						ToastBox.fail(context);
					}
				});
	}
	
	/*根据文字，检索*/
	private void searchWorksByWords(final String words) {
		// Rebuilds the category filter first so the payload matches the chips as they are now.
		buildCategoryJson();
		loadingDialog.show();
		String time = String.valueOf(new Date().getTime());

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("t", time);
			jsonObject.put("sign", time+userId);
			jsonObject.put("userId", userId);
			// Only mode "1" sends "12"; every other mode, "3" included, sends "32", with total and
			// page both "1".
			jsonObject.put("type", searchType.equals("1") ? "12" : "32");
			jsonObject.put("words", words);
			jsonObject.put("total", "1");
			jsonObject.put("page", "1");
			// The filters travel as JSON arrays here, while openResultActivity passes them as
			// comma-joined strings.
			jsonObject.put("dynastyIds", dynastyJsonArray);
			jsonObject.put("cgyTypeIds", categoryJsonArray);
			jsonObject.put("cgerId", calligrapherId);
			jsonObject.put("workId", workId);
			jsonObject.put("tmnlType", "Android");
			jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
			jsonObject.put("version", SystemUtils.getVerName(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("json", DESUtil.encrypt(context, jsonObject.toString()));
		OkhttpUtil.okHttpPost(ApiUrls.SEARCH_WORKS, params,
				new CallBackUtil.CallBackString() {

					@Override
					public void onResponse(String result) {
						loadingDialog.hide();
						if (result.length() > 0) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result);
								String rspCode = jsonObject.optString("rspcode");
								// Works as an existence check: the result screen opens only for
								// code "0000" with a non-empty array, and any other code toasts a
								// not-found message worded for the current mode.
								if(rspCode.equals("0000")){
									JSONArray dataArray = jsonObject.optJSONArray("rspdesc");
									if(dataArray.length() > 0){
										openResultActivity(words);
									}
								}
								else{
									if(searchType.equals("1")){
										ToastBox.setMessage(context, "没有搜到相关书帖");
									}
									else{
										ToastBox.setMessage(context, "没有搜到相关字");
									}
								}
								return;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						ToastBox.fail(context);
					}

					@Override
					public void onFailure(Call call, Exception e) {
						loadingDialog.hide();
						ToastBox.fail(context);
					}
				});
	}
	
	private void openResultActivity(String words){
		// Recomputes categoryIdsBuilder with the all-categories fallback, then hands on the
		// keyword, mode, comma-joined dynasty and category IDs, calligrapherId and workId.
		buildCategoryJson();
		IntentClass.mainintent(context, HighSearchResultActivity.class);
		
		Intent intent = new Intent(context, HighSearchResultActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("search", words);
		bundle.putString("TYPE", searchType);
		bundle.putString("dynastyIds", dynastyIdsBuilder.toString());
		bundle.putString("cgyTypeIds", categoryIdsBuilder.toString());
		bundle.putString("cgerId", calligrapherId);
		bundle.putString("workId", workId);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
