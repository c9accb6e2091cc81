package com.pribefen.guard;

import static org.junit.Assert.*;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pribefen.guard", "com.pribefen.guard.MainActivity");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher);
        return c.setup().get();
    }

    private void pin(MainActivity a, String pin) {
        ((EditText) a.findViewById(R.id.etPin)).setText(pin);
        a.findViewById(R.id.btnPinOk).performClick();
    }

    @Test public void startSetsPinThenAsksForIt() {
        MainActivity a = launch();
        Intent svc = Shadows.shadowOf(a).getNextStartedService();
        assertEquals(GuardService.class.getName(), svc.getComponent().getClassName());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pinGate).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.tvHint)).getText().toString().contains("设置"));
        pin(a, "12");
        assertEquals("PIN 至少 4 位", ShadowToast.getTextOfLatestToast());
        assertNull(Prefs.get(a).pinHash());
        pin(a, "2468");
        assertTrue(Prefs.get(a).checkPin("2468"));
        assertEquals(View.GONE, a.findViewById(R.id.pinGate).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.tvState)).getText().toString().contains("守护：已开启"));
        assertEquals(4, ((LinearLayout) a.findViewById(R.id.stepBox)).getChildCount());

        MainActivity b = launch();
        assertTrue(((TextView) b.findViewById(R.id.tvHint)).getText().toString().contains("输入"));
        pin(b, "1111");
        assertEquals("PIN 不正确", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, b.findViewById(R.id.pinGate).getVisibility());
        pin(b, "2468");
        assertEquals(View.VISIBLE, b.findViewById(R.id.content).getVisibility());
        b.findViewById(R.id.btnApps).performClick();
        assertEquals(AppsActivity.class.getName(),
                Shadows.shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }
}
