/*
 * Adapts a string array of radicals to grid cells of one TextView each. The selected cell gets the
 * filled background with white text, and the rest get the plain background with black text.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brareto.calligraphy.R;

/**
 * One row of radicals with the same stroke count. The radical at the selected position is
 * highlighted; -1 selects none.
 */
public class RadicalGridAdapter extends BaseAdapter {
	Context context;
	String[] radicals;
	/**
	 * No cell matches -1, so nothing is highlighted until setSelectedPosition is called.
	 */
	int selectedPosition = -1;

	public RadicalGridAdapter(Context context, String[] radicals) {
		this.context = context;
		this.radicals = radicals;
	}

	/**
	 * Stores the index only; the highlight moves when cells are next drawn, for example after
	 * notifyDataSetChanged.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		return radicals.length;
	}

	@Override
	public Object getItem(int position) {
		return radicals[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txt_bushou;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_radical, null);
			txt_bushou = (TextView) convertView.findViewById(R.id.txt_radical);
			// The TextView itself is the tag, so a recycled cell reaches it without another
			// findViewById.
			convertView.setTag(txt_bushou);
		} else {
			txt_bushou = (TextView) convertView.getTag();
		}
		txt_bushou.setText(radicals[position]);
		// Both branches set background and colour, because a recycled cell may still carry the
		// look of another position.
		if (position == selectedPosition) {
			txt_bushou.setBackgroundResource(R.drawable.corner_cb_ed);
			txt_bushou.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			txt_bushou.setBackgroundResource(R.drawable.corner_cb);
			txt_bushou.setTextColor(context.getResources().getColor(R.color.black));
		}
		return convertView;
	}
}
