/*
 * Shows a collection's long description as a stack of indented paragraphs under the collection
 * name. onCreate reads the text and the name from the extras, binds the views, then showExpatiate
 * adds one text view per non-empty line; the back button finishes the screen.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.views.FullLineTextView;
import com.brareto.calligraphy.views.MarqueTextView;

public class CollectionExpatiateActivity extends BaseActivity {
    private LinearLayout btn_back;
    private Context context;
    private MarqueTextView txt_title;
    private LinearLayout ll_expatiate;
    private String expatiate;
    private String title;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        context = CollectionExpatiateActivity.this;
        setContentView(R.layout.activity_collection_expatiate);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            expatiate = extras.getString("expatiate");
            title = extras.getString("GOODS_NAME");
        }

        initView();
        showExpatiate();

    }

    private void initView(){
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentClass.closeintent(context,CollectionExpatiateActivity.class);
                finish();
            }
        });
        ll_expatiate = (LinearLayout) findViewById(R.id.ll_expatiate);
        txt_title = (MarqueTextView) findViewById(R.id.txt_title);
        txt_title.setText(title);
    }

    /**
     * The text is split on "\n" and empty lines are dropped, so "a\n\nb" yields two views; an
     * empty description adds none.
     */
    private void showExpatiate(){
        if(expatiate.length() > 0){
            String[] strings = expatiate.split("\n");
            for (int i = 0;i < strings.length;i ++){
                if(strings[i].length() != 0) {
                    FullLineTextView textView = new FullLineTextView(context);
                    // Two full-width spaces indent the start of each paragraph.
                    textView.setText("　　" + strings[i]);
                    textView.setTextColor(getResources().getColor(R.color.gray_txt));
                    // The size 22 uses sp, the default unit of setTextSize(float), and
                    // setLineSpacing adds 30 pixels of extra spacing with a multiplier of 1.
                    textView.setTextSize(22);
                    textView.setLineSpacing(30, 1);
                    ll_expatiate.addView(textView);
                }
            }
        }
    }
}
