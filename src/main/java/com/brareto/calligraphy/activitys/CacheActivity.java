/*
 * Storage-cleanup screen that shows the device's total and free space. It lists one row per folder
 * under File_IMG whose name has stored work details, plus an optional 其他 row for the Cover and
 * Head folders. Rows carry a parallel list of tick flags passed to CacheAdapter; tick changes
 * adjust the static counter DELNUM through setDelNum, and the select-all button flips isAll.
 * Deleting removes the chosen folders and their stored details, resets the counters and rebuilds
 * the list with setData. When File_IMG is missing, an empty-state view replaces the edit bar.
 */
package com.brareto.calligraphy.activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.CacheAdapter;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.views.AutoScaleTextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout btn_back;
    private static Button btn_allcheck,btn_delcheck;
    private ProgressBar progress_cache;
    private AutoScaleTextView txt_cache;
    private ListView lv_cache;
    private Context context;
    private CacheAdapter cacheAdapter;
    /**
     * Row maps with workId, workName, cgName and a formatted size; list_cb holds one tick per row
     * at the same index.
     */
    private List<Map<String,String>> list = new ArrayList<>();
    private List<Boolean> list_cb = new ArrayList<>();
    private LinearLayout ll_edit,ll_null;
    /**
     * isAll, DELNUM and the two buttons are static so the static setDelNum can reach them. Opening
     * another instance overwrites them, and onCreate resets isAll and DELNUM.
     */
    private static boolean isAll;

    private Loading loading;
    private static int DELNUM;
    private String PATH = "";  //书帖图片存储路径
    /**
     * Cover and Head folders whose combined size makes up the 其他 row; set in setData.
     */
    String otherPath1 = "",otherPath2 = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_cache);
        loading = new Loading(context,"",false);
        DELNUM = 0;
        isAll = false;
        initView();
    }

    private void initView() {
        btn_back=(LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_allcheck=(Button) findViewById(R.id.btn_allcheck);
        btn_allcheck.setOnClickListener(this);
        btn_delcheck=(Button) findViewById(R.id.btn_delcheck);
        btn_delcheck.setOnClickListener(this);

        progress_cache=(ProgressBar) findViewById(R.id.progress_cache);
        txt_cache=(AutoScaleTextView) findViewById(R.id.txt_cache);
        lv_cache=(ListView) findViewById(R.id.lv_cache);
        ll_edit=(LinearLayout) findViewById(R.id.ll_edit);
        ll_null=(LinearLayout) findViewById(R.id.ll_null);

        setData();
    }

    private void setData() {
        // Progress runs from 0 to the total size in whole units. For example, total 64.0 and free
        // 20.5 give used 43.5, formatted as "43.50" and truncated to 43.
        progress_cache.setMax((int) SdCardTool.getTotalSize());
        double used=SdCardTool.getTotalSize()-SdCardTool.getAvailableSize();
        DecimalFormat df = new DecimalFormat("#.00");
        String usedText = df.format(used);
        progress_cache.setProgress((int) Double.valueOf(usedText).doubleValue());
        txt_cache.setText("手机存储：总空间"+SdCardTool.getTotalSize()+"G/剩余"+SdCardTool.getAvailableSize()+"G");
        PATH = SdCardTool.getPath()+"File_IMG"+File.separator;
        // A missing File_IMG folder means nothing is listed, so the 其他 folders are not checked and
        // the empty view shows.
        if (new File(PATH).exists()) {
            List<String> pathList = SdCardTool.getFilesAllName(PATH);
            list.clear();
            list_cb.clear();
            for (int j=0;j<pathList.size();j++) {
                String filePath = pathList.get(j);
                String[] str = filePath.split("/");
                // The last path segment is the folder name, used both as workId and as the
                // preference key holding "workName@cgName"; folders with no stored value are left
                // out of the list.
                String workId = str[str.length-1];
                String detailInfo = Preference.GetPreference(context,workId);
                if (detailInfo!=null && detailInfo.length()>0) {
                    // The stored value must contain '@'; without it, info[1] throws
                    // ArrayIndexOutOfBoundsException.
                    String[] info = detailInfo.split("@");
                    String workName = info[0];
                    String cgName = info[1];
                    Map<String,String> map = new HashMap<>();
                    map.put("workId",workId);
                    map.put("workName",workName);
                    map.put("cgName",cgName);
                    map.put("size",SdCardTool.getFormatSize(SdCardTool.getFolderSize(new File(filePath))));
                    list.add(map);
                    list_cb.add(false);
                    Log.d("name-----Id",str[str.length-1]);
                    Log.d("name-----",Preference.GetPreference(context,str[str.length-1]));
                }
            }

            // The 其他 row has an empty workId and is added only when Cover and Head have a combined
            // size above zero.
            Map<String,String> mapx = new HashMap<>();
            mapx.put("workId","");
            mapx.put("workName","其他");
            mapx.put("cgName","");
            otherPath1 = SdCardTool.getPath()+"Cover"+File.separator;
            otherPath2 = SdCardTool.getPath()+"Head"+File.separator;
            mapx.put("size",SdCardTool.getFormatSize(SdCardTool.getFolderSize(new File(otherPath1))+SdCardTool.getFolderSize(new File(otherPath2))));
            if ((SdCardTool.getFolderSize(new File(otherPath1))+SdCardTool.getFolderSize(new File(otherPath2)))>0) {
                list.add(mapx);
                list_cb.add(false);
            }

            // A new adapter is built on every refresh, so it always works on the current list and
            // list_cb.
            upDateCache();
        } else {
            ll_null.setVisibility(View.VISIBLE);
            ll_edit.setVisibility(View.GONE);
        }

    }

    /**
     * Drops the first '.' and parses the rest, e.g. "1.25" becomes 125; a string with no '.' makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public int stringToInt(String str){
        int intNum = Integer.parseInt(str.substring(0,str.indexOf(".")) + str.substring(str.indexOf(".")+1));
        return intNum;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                IntentClass.closeintent(context,CacheActivity.class);
                this.finish();
                break;

            case R.id.btn_allcheck:
                // setAllcheck reads isAll before it is flipped, so false selects every row and
                // true clears them.
                setAllcheck();
                isAll = !isAll;
                break;

            case R.id.btn_delcheck:
                // DELNUM, not list_cb, decides whether anything is ticked, so setDelNum and
                // setAllcheck must keep the two in step.
                if (DELNUM>0) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(context);
                    }
                    builder.setTitle("确定清理")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                  setDel();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .create().show();
                    builder.setCancelable(false);
                } else {
                    ToastBox.setMessage(context,"请选择需要清理的书帖");
                }
                break;
        }

    }

    /**
     * Sets every tick to the same value and DELNUM to the row count or zero, then rebuilds the
     * adapter so the checkboxes redraw.
     */
    private void setAllcheck() {
        if (!isAll) {
            btn_allcheck.setText("取消全选");
            for (int i=0;i<list.size();i++) {
                list_cb.set(i,true);
            }
            DELNUM = list.size();
            btn_delcheck.setText("删除("+DELNUM+")");
        } else {
            btn_allcheck.setText("全选");
            for (int i=0;i<list.size();i++) {
                list_cb.set(i,false);
            }
            DELNUM = 0;
            btn_delcheck.setText("删除");
        }
        upDateCache();
    }

    private void setDel() {
        loading.ChangeDlgMsg("正在清理，正稍等。。。");
        loading.show();
        // Takes the tick list from the adapter, so the checks below use the adapter's tick states.
        list_cb = cacheAdapter.getList_cb();
        // Select-all deletes the whole SdCardTool.getPath() folder, which holds File_IMG, Cover
        // and Head because all three paths are built under it. It also removes every row's stored
        // details.
        if (isAll==true) {
            SdCardTool.deleteDir(SdCardTool.getPath());
            for (int i=0;i<list.size();i++) {
                Preference.RemovePreference(context,list.get(i).get("workId"));
            }
            list.clear();
            list_cb.clear();
            ll_null.setVisibility(View.VISIBLE);
            ll_edit.setVisibility(View.GONE);
        } else {
            // When every row was ticked by hand, the File_IMG folder and the "其他" folders are deleted.
            if (DELNUM==list.size()) {
                SdCardTool.deleteDir(PATH);
                SdCardTool.deleteDir(otherPath1);
                SdCardTool.deleteDir(otherPath2);
                for (int i=0;i<list.size();i++) {
                    Preference.RemovePreference(context,list.get(i).get("workId"));
                }
                list.clear();
                list_cb.clear();
                ll_null.setVisibility(View.VISIBLE);
                ll_edit.setVisibility(View.GONE);
            } else {
                // Partial delete: a ticked 其他 row removes Cover and Head, and any other ticked row
                // removes its stored details and its own folder under File_IMG. Each tick is
                // cleared as it is handled.
                for (int i=0;i<list_cb.size();i++) {
                    if (list_cb.get(i)==true) {
                        if (list.get(i).get("workName").equals("其他")) {
                            SdCardTool.deleteDir(otherPath1);
                            SdCardTool.deleteDir(otherPath2);
                        } else {
                            Preference.RemovePreference(context,list.get(i).get("workId"));
                            SdCardTool.deleteDir(PATH+list.get(i).get("workId")+File.separator);
                        }
                        list_cb.set(i,false);
                    }
                }

            }
        }
        // Counters and button text are reset before setData rebuilds list and list_cb from what is
        // left on disk.
        DELNUM=0;
        isAll = false;
        btn_delcheck.setText("删除");

        loading.hide();
        setData();

    }

    /**
     * Adjusts DELNUM by one per call and cancels select-all on any change; e.g. two ticks then one
     * untick leave DELNUM at 1 and the button reading 删除(1).
     */
    public static void setDelNum(boolean isChecked) {
        isAll = false;
        btn_allcheck.setText("全选");
        if (isChecked) {
            DELNUM+=1;
        } else {
            DELNUM-=1;
        }
        if (DELNUM==0) {
            btn_delcheck.setText("删除");
        } else {
            btn_delcheck.setText("删除("+DELNUM+")");
        }
    }

    private void upDateCache() {
        cacheAdapter = new CacheAdapter(context,list,list_cb);
        lv_cache.setAdapter(cacheAdapter);
    }

    /**
     * Created as a field on the UI thread, so handleMessage runs there; message 0 reloads the list
     * through setData.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                setData();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Posts message 0 every 100 ms until the thread is interrupted. The catch restores the
     * interrupt flag, which Thread.sleep clears, so the loop condition sees it and ends.
     */
    class myThread implements Runnable {
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                Message message = new Message();
                message.what = 0;
                myHandler.sendMessage(message);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }


}
