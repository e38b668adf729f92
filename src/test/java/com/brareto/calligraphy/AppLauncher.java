package com.brareto.calligraphy;

import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brareto.calligraphy.activitys.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The README's start command: {@code mvn -q -B test -Dtest=AppLauncher -Dredirect.output=false}. Launches the
 * start screen as the launcher does, grants the permissions it asks for, lets it open the main screen and prints
 * what that shows.
 */
public class AppLauncher extends ServerTestBase {

    @Test
    public void launch() throws Exception {
        MainActivity main = StartTest.main(StartTest.boot());
        StartTest.waitForHome(main);
        settle();
        StringBuilder out = new StringBuilder("\n=== Main screen ===\n");
        RadioGroup rg = main.findViewById(R.id.rg);
        out.append("Tab: ").append(((RadioButton) main.findViewById(rg.getCheckedRadioButtonId())).getText()).append('\n');
        out.append("Banner: ").append(((TextView) main.findViewById(R.id.txt_vpname)).getText()).append('\n');
        int[][] sections = {{R.id.ll_tj_shujia, R.id.gv_home_shujia}, {R.id.ll_tj_shutie, R.id.gv_home_shutie},
                {R.id.ll_tj_zidian, R.id.gv_home_zidian}, {R.id.ll_tj_heji, R.id.gv_home_heji}};
        for (int[] s : sections) {
            LinearLayout block = main.findViewById(s[0]);
            GridView grid = main.findViewById(s[1]);
            List<String> names = new ArrayList<>();
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                names.add(String.valueOf(((Map<?, ?>) grid.getAdapter().getItem(i)).get("GOODS_NAME")));
            }
            out.append(((TextView) block.getChildAt(0)).getText()).append(": ").append(String.join("、", names)).append('\n');
        }
        System.out.println(out);
    }
}
