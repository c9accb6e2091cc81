/*
 * Checks, under Robolectric, that the report screen built from stored usage draws one chart, lists
 * only apps with a minute or more of use in the last seven days, shows the check log, and on
 * opening removes the twenty-day-old day total but keeps the three-day-old one.
 */
package com.pribefen.guard;

import static org.junit.Assert.*;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    /**
     * Gives the yyyyMMdd stamp of the day that is back days before today; the day-keyed prefs
     * entries below embed this stamp.
     */
    private static String day(int back) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -back);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime());
    }

    @Test public void chartTopAppsLogAndTrim() {
        ReflectionHelpers.setStaticField(Prefs.class, "inst", null);
        Prefs p = Prefs.get(RuntimeEnvironment.getApplication());
        p.addUsedSec("com.example.game", 200);
        p.addUsedSec("com.example.short", 59);
        // The game has 100 s three days back plus 200 s today, which makes 300 s, listed as 5 min
        // 0 s; the 59 s app and the twenty-day-old app are not listed.
        p.raw().edit().putInt("u" + day(3) + ".com.example.game", 100).putInt("T" + day(3), 100)
                .putInt("u" + day(20) + ".com.example.old", 9000).putInt("T" + day(20), 9000).apply();
        p.addCheckLog("12-16 20:00 手动检测：识别为孩子「小明」");

        ReportActivity a = Robolectric.buildActivity(ReportActivity.class).setup().get();
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.chartBox)).getChildCount());
        String top = ((TextView) a.findViewById(R.id.tvTop)).getText().toString();
        assertEquals("• com.example.game　5 分0 秒\n", top);   // 7 天内合计；不满 1 分钟和 7 天外的不列
        assertTrue(((TextView) a.findViewById(R.id.tvLog)).getText().toString().contains("手动检测：识别为孩子「小明」"));
        assertFalse(p.raw().contains("T" + day(20)));         // 超过 14 天的逐日记录已清理
        assertTrue(p.raw().contains("T" + day(3)));
    }
}
