/*
 * Turns a list of maps into tabs showing each map's "word". A map whose "checked" is "YES" is
 * drawn filled with white text; any other value, or none, is drawn plain with black text.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brareto.calligraphy.R;

import java.util.List;
import java.util.Map;

/**
 * One tab per character of a multi-character dictionary query. Rows: "word" (the character) and
 * "checked" ("YES" for the tab being searched, else "NO").
 */
public class WordTabAdapter extends BaseAdapter {
	Context context;
	List<Map<String, String>> list;

	public WordTabAdapter(Context context, List<Map<String, String>> list) {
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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txt_word;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_word_tab, null);
			txt_word = (TextView) convertView.findViewById(R.id.txt_word);
			// The TextView is stored as the tag, so a recycled tab skips findViewById.
			convertView.setTag(txt_word);
		} else {
			txt_word = (TextView) convertView.getTag();
		}
		txt_word.setText(list.get(position).get("word"));
		// The constant is compared first, so a missing "checked" value compares false instead of
		// throwing.
		if ("YES".equals(list.get(position).get("checked"))) {
			txt_word.setBackgroundResource(R.drawable.corner_cb_ed);
			txt_word.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			txt_word.setBackgroundResource(R.drawable.corner_cb);
			txt_word.setTextColor(context.getResources().getColor(R.color.black));
		}
		return convertView;
	}
}
