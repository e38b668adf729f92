/*
 * Draws each package map as a cell with its name and a price prefixed by "¥". The cell at the
 * selection index gets the filled background with white text. The others get the plain background,
 * a black name and a red price. Cells are recycled through a ViewHolder tag.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareto.calligraphy.R;

import java.util.List;
import java.util.Map;

/**
 * VIP套餐适配器: one cell per package (SERV_NAME and "¥" + GOODSRMB_PRICE); the selected cell is
 * drawn filled.
 */
public class VipPackageAdapter extends BaseAdapter {
    Context context;
    List<Map<String, String>> list;
    /**
     * -1 matches no position, so no cell starts selected.
     */
    int selection = -1;

    public VipPackageAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Stores the index only; cells show it when next drawn, and any value outside 0..count-1
     * selects none.
     */
    public void setSelection(int position) {
        selection = position;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_vip_package, null);
            holder.ll_package = (LinearLayout) convertView.findViewById(R.id.ll_package);
            holder.txt_package_name = (TextView) convertView.findViewById(R.id.txt_package_name);
            holder.txt_package_price = (TextView) convertView.findViewById(R.id.txt_package_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Values are looked up by key each time a cell is bound.
        Map<String, String> item = list.get(position);
        holder.txt_package_name.setText(item.get("SERV_NAME"));
        holder.txt_package_price.setText("¥" + item.get("GOODSRMB_PRICE"));
        // Background and both colours below are set from this flag on every bind, so a recycled
        // cell never keeps another position's look.
        boolean selected = position == selection;
        holder.ll_package.setBackgroundResource(selected ? R.drawable.corner_cb_ed : R.drawable.corner_cb);
        int color = context.getResources().getColor(selected ? R.color.white : R.color.black);
        holder.txt_package_name.setTextColor(color);
        // When selected, the price reuses the name's white; otherwise it is red rather than the
        // name's black.
        holder.txt_package_price.setTextColor(selected ? color : context.getResources().getColor(R.color.red_9F191D));
        return convertView;
    }

    /**
     * Holds the cell layout and its two labels, found once per inflated view.
     */
    class ViewHolder {
        LinearLayout ll_package;
        TextView txt_package_name;
        TextView txt_package_price;
    }
}
