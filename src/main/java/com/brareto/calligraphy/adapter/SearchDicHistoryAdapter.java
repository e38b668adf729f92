/*
 * Shows a list of strings, one per row, in the item_dic_history layout, each drawn with the MSYH
 * font loaded from the app's assets. Rows are recycled through a ViewHolder kept in the view's
 * tag, so binding a reused row only sets its text and font again.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brareto.calligraphy.R;

import java.util.List;

public class SearchDicHistoryAdapter extends BaseAdapter {
    /**
     * The adapter holds this list itself, not a copy, and every row reads it by position.
     */
    List<String> listDic;
    Context context;

    public SearchDicHistoryAdapter(Context context, List<String> listDic) {

        this.context = context;
        this.listDic = listDic;
    }

    @Override
    public int getCount() {
        return listDic.size();
    }

    @Override
    public Object getItem(int i) {
        return listDic.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            //创建小容器
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.item_dic_history, null);
            holder.txt_dic_history = (TextView) view.findViewById(R.id.txt_dic_history);

            //利用tag做成一一对应
            view.setTag(holder);
        } else {
            //复用,把容器拿出来
            holder = (ViewHolder) view.getTag();
        }


            holder.txt_dic_history.setText(listDic.get(i));


        // A new Typeface is built from the asset file each time a row is bound, recycled rows
        // included.
        Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MSYH.TTF");//根据路径得到Typeface
        holder.txt_dic_history.setTypeface(mTypeface);//设置字体

        return view;
    }

    //利用容器的方式给变量起个别名,在这里可以起个随意的名字
    class ViewHolder {

        TextView txt_dic_history;


    }


}
