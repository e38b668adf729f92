/*
 * Shows a list of string maps as rows of a name with an optional bracketed dynasty. Row views are
 * reused through a ViewHolder stored as the view's tag.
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
 * Rows of the calligrapher / work picker: NAME, and DYNASTY_NAME beside it. Work rows carry
 * DYNASTY_NAME "ALL", which is not shown.
 */
public class SearchResultAdapter extends BaseAdapter {
	Context context;
	List<Map<String, String>> list;

	public SearchResultAdapter(Context context, List<Map<String, String>> list) {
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
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_hsearch_sjst, null);
			viewHolder.txt_name = (TextView) convertView.findViewById(R.id.txt_sjst_name);
			viewHolder.txt_dynasty = (TextView) convertView.findViewById(R.id.txt_sjst_dynasty);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Values are read by key on every bind, so a missing NAME sets a null text.
		Map<String, String> item = list.get(position);
		viewHolder.txt_name.setText(item.get("NAME"));
		String dynasty = item.get("DYNASTY_NAME");
		// The dynasty is hidden when missing, empty or "ALL"; otherwise "Tang", for example, is
		// shown as "[Tang]".
		if (dynasty == null || dynasty.length() == 0 || dynasty.equals("ALL")) {
			// GONE takes the label out of the layout instead of leaving a blank gap.
			viewHolder.txt_dynasty.setVisibility(View.GONE);
		} else {
			// VISIBLE is set again because a recycled row may have hidden this label for an
			// earlier item.
			viewHolder.txt_dynasty.setVisibility(View.VISIBLE);
			viewHolder.txt_dynasty.setText("[" + dynasty + "]");
		}
		return convertView;
	}

	/**
	 * Holds the two labels looked up once per inflated row.
	 */
	class ViewHolder {
		TextView txt_name, txt_dynasty;
	}
}
