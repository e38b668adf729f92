/*
 * Binds comment entries to rows of the item_comment layout, showing NICK, TIME and COMMENT with
 * emoji restored through EmojiUtil.emojiRecovery. Row views are reused via ViewHolder, and each
 * bind forces the comment block visible and txt_notmore hidden.
 */
package com.brareto.calligraphy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.utils.EmojiUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class CommentAdapter extends BaseAdapter {

    Context context;
    List<Map<String, String>> list;

    public CommentAdapter(Context context, List<Map<String, String>> list) {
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_comment, null);
            holder.ll_comment = (LinearLayout) convertView.findViewById(R.id.ll_comment);
            holder.txt_usernick = (TextView) convertView.findViewById(R.id.txt_usernick);
            holder.txt_date = (TextView) convertView.findViewById(R.id.txt_date);
            holder.txt_comment = (TextView) convertView.findViewById(R.id.txt_comment);
            holder.txt_notmore = (TextView) convertView.findViewById(R.id.txt_notmore);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
            // Reset on every bind so a recycled row starts with known visibility, whatever an
            // earlier use left.
            holder.ll_comment.setVisibility(View.VISIBLE);
            holder.txt_notmore.setVisibility(View.GONE);

        String nick = list.get(position).get("NICK");
        // The raw COMMENT is kept as the fallback: if emojiRecovery throws
        // UnsupportedEncodingException, the stored text is shown unchanged.
        String comment = list.get(position).get("COMMENT");
        try {
            nick = list.get(position).get("NICK");
            comment = EmojiUtil.emojiRecovery(list.get(position).get("COMMENT"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        holder.txt_usernick.setText(nick);
        // TIME is shown exactly as stored, with no formatting.
        holder.txt_date.setText(list.get(position).get("TIME"));
        holder.txt_comment.setText(comment);
        return convertView;
    }

    /**
     * Holds the five row views found on first inflate, so rebinding a recycled row skips
     * findViewById.
     */
    class ViewHolder{
        LinearLayout ll_comment;
        TextView txt_usernick;
        TextView txt_date;
        TextView txt_notmore;
        TextView txt_comment;
    }
}
