/*
 * Shows a picker where each label in bushouBihua heads a one-row grid of the strings at the same
 * index in bushous, and returns the tapped string to the caller. The grids are built on the main
 * thread 100 ms after onCreate, filling gridViews and adapters in index order. A tap in any grid
 * highlights that cell, clears the highlight in every other grid and stores the string in
 * selected. OK returns selected under the key "bushou" in the result intent, or shows a toast if
 * nothing was tapped; back finishes without setting a result here.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.RadicalGridAdapter;
import com.brareto.calligraphy.utils.ScreenUtils;
import com.brareto.calligraphy.utils.ToastBox;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节作品-部首选择
 */
public class SectionWorkRadicalsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    LinearLayout btnBack;
    LinearLayout btnOk;
    LinearLayout llBushou;
    /**
     * One header label per inner array of bushous; the build loop and onItemClick run over this
     * array's length and index bushous with it, so both arrays must keep the same length and
     * order.
     */
    String[] bushouBihua = new String[]{
            "【一笔】", "【二笔】", "【三笔】", "【四笔】", "【五笔】", "【六笔】", "【七笔】", "【八笔】", "【九笔】",
            "【十笔】", "【十一笔】", "【十二笔】", "【十三笔】", "【十四笔】", "【十五笔】", "【十六笔】", "【十七笔】"
    };
    String[] bihua1 = new String[]{"\u4e00", "\u4e28", "\u4e36", "\u4e3f", "\u4e59", "\u4e5a", "\u4e85"};
    String[] bihua2 = new String[]{"\u4e37", "\u4e8c", "\u4ea0", "\u4eba", "\u4ebb", "\u513f", "\u5165", "\u516b",
            "\u5182", "\u5196", "\u51ab", "\u51e0", "\u51f5", "\u5200", "\u5202", "\u529b", "\u52f9", "\u5315", "\u531a",
            "\u5338", "\u5341", "\u535c", "\u5369", "\u5382", "\u53b6", "\u53c8", "\u5ef4", "\u8ba0", "\u961d"};
    String[] bihua3 = new String[]{"\u5140", "\u53e3", "\u56d7", "\u571f", "\u58eb", "\u5902", "\u5915", "\u5927",
            "\u5973", "\u5b50", "\u5b80", "\u5bf8", "\u5c0f", "\u5c22", "\u5c38", "\u5c6e", "\u5c71", "\u5ddb", "\u5ddd",
            "\u5de5", "\u5df1", "\u5df3", "\u5dfe", "\u5e72", "\u5e7a", "\u5e7f", "\u5efe", "\u5f0b", "\u5f13", "\u5f50",
            "\u5f51", "\u5f61", "\u5f73", "\u5fc4", "\u624c", "\u6c35", "\u72ad", "\u7e9f", "\u8279", "\u8fb6", "\u95e8",
            "\u98de", "\u9963", "\u9a6c"};
    String[] bihua4 = new String[]{"\u535d", "\u5384", "\u5c23", "\u5fc3", "\u6208", "\u6237", "\u624b", "\u652f",
            "\u6534", "\u6535", "\u6587", "\u6597", "\u65a4", "\u65b9", "\u65e1", "\u65e5", "\u66f0", "\u6708", "\u6728",
            "\u6b20", "\u6b62", "\u6b79", "\u6bb3", "\u6bcb", "\u6bd4", "\u6bdb", "\u6c0f", "\u6c14", "\u6c34", "\u706b",
            "\u706c", "\u722a", "\u722b", "\u7236", "\u723b", "\u723f", "\u7247", "\u7259", "\u725b", "\u725c", "\u72ac",
            "\u738b", "\u74e6", "\u793b", "\u8002", "\u8080", "\u89c1", "\u8d1d", "\u8f66", "\u957f", "\u97e6", "\u98ce"};
    String[] bihua5 = new String[]{"\u4e1a", "\u6b7a", "\u6bcd", "\u7384", "\u7389", "\u74dc", "\u7518", "\u751f",
            "\u7528", "\u7530", "\u758b", "\u7592", "\u7676", "\u767d", "\u76ae", "\u76bf", "\u76ee", "\u77db", "\u77e2",
            "\u77f3", "\u793a", "\u79be", "\u7a74", "\u7acb", "\u7f52", "\u8864", "\u9485", "\u9e1f", "\u9f99"};
    String[] bihua6 = new String[]{"\u5148", "\u7af9", "\u7c73", "\u7cf8", "\u7cf9", "\u7f36", "\u7f8a", "\u7fbd",
            "\u800c", "\u8012", "\u8033", "\u807f", "\u8089", "\u81e3", "\u81ea", "\u81f3", "\u81fc", "\u820c", "\u821f",
            "\u826e", "\u8272", "\u8278", "\u864d", "\u866b", "\u8840", "\u884c", "\u8863", "\u8980", "\u9875", "\u9f50"};
    String[] bihua7 = new String[]{"\u514b", "\u5364", "\u898b", "\u89d2", "\u8a00", "\u8c37", "\u8c46", "\u8c55",
            "\u8c78", "\u8c9d", "\u8d64", "\u8d70", "\u8db3", "\u8eab", "\u8eca", "\u8f9b", "\u8fb0", "\u8fb5", "\u9091",
            "\u9149", "\u91c7", "\u91cc", "\u9578", "\u9ea6"};
    String[] bihua8 = new String[]{"\u91d1", "\u91d2", "\u9577", "\u9580", "\u961c", "\u96b6", "\u96b9", "\u96e8",
            "\u9751", "\u9752", "\u975e", "\u9763", "\u98e0", "\u9c7c", "\u9f7f"};
    String[] bihua9 = new String[]{"\u9762", "\u9769", "\u97cb", "\u97ed", "\u97f3", "\u9801", "\u98a8", "\u9996",
            "\u9999", "\u9aa8", "\u9b3c"};
    String[] bihua10 = new String[]{"\u99ac", "\u9ad8", "\u9adf", "\u9b25", "\u9b2f", "\u9b32"};
    String[] bihua11 = new String[]{"\u9b5a", "\u9ce5", "\u9e75", "\u9e7f", "\u9ea5", "\u9ebb", "\u9ec4"};
    String[] bihua12 = new String[]{"\u9ecd", "\u9ed1", "\u9ef9", "\u9efd", "\u9f0e"};
    String[] bihua13 = new String[]{"\u9f13", "\u9f20"};
    String[] bihua14 = new String[]{"\u9f3b", "\u9f4a"};
    String[] bihua15 = new String[]{"\u9f52"};
    String[] bihua16 = new String[]{"\u9f8d"};
    String[] bihua17 = new String[]{"\u9fa0"};
    /**
     * Index i here matches bushouBihua[i], adapters.get(i) and the grid with view id i + 1000.
     */
    String[][] bushous = new String[][]{
            bihua1, bihua2, bihua3, bihua4, bihua5, bihua6, bihua7, bihua8, bihua9, bihua10,
            bihua11, bihua12, bihua13, bihua14, bihua15, bihua16, bihua17
    };
    /**
     * Both lists stay empty until the delayed runnable runs, then hold one entry per grid, added
     * in the same order as bushous.
     */
    List<GridView> gridViews = new ArrayList<GridView>();
    List<RadicalGridAdapter> adapters = new ArrayList<RadicalGridAdapter>();
    /**
     * Empty means no cell has been tapped yet; onOkClick relies on this to refuse an empty result.
     */
    String selected = "";
    /**
     * Set in onCreate before initViews, so the runnable and the toast see a non-null value.
     */
    Context context;

    private void initViews() {
        btnBack = (LinearLayout) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> onBackClick(view));
        btnOk = (LinearLayout) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view -> onOkClick(view));
        llBushou = (LinearLayout) findViewById(R.id.ll_bushou);

        // A no-argument Handler binds to the calling thread's looper, here the main thread, so the
        // grids are inflated and added to llBushou on the UI thread 100 ms after the layout is
        // set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < bushouBihua.length; i++) {
                    int count = bushous[i].length;
                    // one row per stroke count; each column is a fifth of the display width minus 15
                    int colWidth = ScreenUtils.getScreenWidth() / 5 - ScreenUtils.dp2px(15);
                    // The total width is count columns plus count - 1 gaps. For example, with a
                    // 1080 px screen where dp2px(15) gives 45 and dp2px(10) gives 30, colWidth is
                    // 216 - 45 = 171, and seven items give 171 * 7 + 30 * 6 = 1377 px.
                    int allColWidth = colWidth * count + ScreenUtils.dp2px(10) * (count - 1);

                    // The explicit width, together with NO_STRETCH and one column per item, keeps
                    // every item of the array on a single row at exactly colWidth.
                    LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(allColWidth,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    View view = View.inflate(context, R.layout.layout_radicals, null);
                    TextView txtBihua = (TextView) view.findViewById(R.id.txt_bihua);
                    txtBihua.setText(bushouBihua[i]);
                    GridView gridView = (GridView) view.findViewById(R.id.gv_bushou);
                    gridView.setLayoutParams(gridParams);
                    gridView.setColumnWidth(colWidth);
                    gridView.setHorizontalSpacing(ScreenUtils.dp2px(10));
                    gridView.setStretchMode(GridView.NO_STRETCH);
                    gridView.setNumColumns(count);
                    // onItemClick recovers the grid's index by subtracting this 1000 offset, so
                    // both places must use the same offset.
                    gridView.setId(i + 1000);
                    // One listener serves all grids; it tells them apart only by the view id set
                    // above.
                    gridView.setOnItemClickListener(SectionWorkRadicalsActivity.this);
                    RadicalGridAdapter adapter = new RadicalGridAdapter(context, bushous[i]);
                    adapters.add(adapter);
                    gridView.setAdapter(adapter);
                    gridViews.add(gridView);
                    llBushou.addView(view);
                }
            }
        }, 100);
    }

    private static void onBackClick(View view) {
        // No setResult call happens on this path, unlike returnSelectedRadical.
        MyApplication.finishActivity(SectionWorkRadicalsActivity.class);
    }

    /**
     * 确定部首
     */
    private void onOkClick(View view) {
        if (selected.length() > 0) {
            returnSelectedRadical();
        } else {
            ToastBox.setMessage(context, "请选择要查询的偏旁部首");
        }
    }

    /**
     * 返回选中的部首
     */
    private void returnSelectedRadical() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Intent.getExtras returns a copy, so the new key reaches the intent only through the
        // putExtras call that follows. The caller gets back its own extras plus "bushou".
        bundle.putString("bushou", selected);
        intent.putExtras(bundle);
        // The result is set before finishing so that it travels back with this activity's close.
        this.setResult(RESULT_OK, intent);
        MyApplication.finishActivity(SectionWorkRadicalsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_sectionworkradicals);
        initViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every grid is visited, so after a tap exactly one adapter keeps a selected position. For
        // example, tapping position 2 in the grid with id 1003 gives i = 3, so selected becomes
        // bushous[3][2] and the other 16 adapters get -1.
        for (int i = 0; i < bushouBihua.length; i++) {
            if (parent.getId() == i + 1000) {
                adapters.get(i).setSelectedPosition(position);
                adapters.get(i).notifyDataSetChanged();
                // position indexes the same array that was handed to this grid's adapter, so it
                // always falls inside bushous[i].
                selected = bushous[i][position];
            } else {
                adapters.get(i).setSelectedPosition(-1);
                adapters.get(i).notifyDataSetChanged();
            }
        }
    }
}
