/*
 * Shows the about text in a FullLineTextView and closes the screen from its back button.
 */
package com.brareto.calligraphy.activitys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.views.FullLineTextView;

public class AboutActivity extends BaseActivity {

    private FullLineTextView ftv_about;
    private LinearLayout btn_back;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ftv_about=(FullLineTextView)findViewById(R.id.ftv_about);

        String orgStr = getResources().getString(R.string.about);
        // Prefixes two full-width spaces so the first line is indented like a paragraph of Chinese
        // text.
        ftv_about.setText("　　"+orgStr);

        btn_back=(LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IntentClass.closeintent runs before finish(), so whatever it does for this
                // screen happens while the activity is still alive.
                IntentClass.closeintent(AboutActivity.this, AboutActivity.class);
                AboutActivity.this.finish();
            }
        });

    }

}
