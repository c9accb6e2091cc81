/*
 * Shows full-screen overlay windows for a device guard: a block notice, a rest-period lockout, a
 * rate-limit countdown, a fake loading-then-network-error screen, and two parent PIN prompts. One
 * prompt lifts restrictions and the other grants 15 extra minutes to one package. Each window is
 * kept under an integer ID in a shared map, and show removes any window with that ID before adding
 * the new one. The delayed callbacks compare the map entry with their own root view before acting,
 * so a window that has since been replaced is left alone. Both PIN prompts share the ID_PIN slot
 * and a wrong-PIN counter that locks both for a minute after five failures.
 */
package com.pribefen.guard;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/** 全局覆盖层（TYPE_APPLICATION_OVERLAY）：
 *  - showBlock：拦截原因说明
 *  - showLockout：进入休息时段提示（无关闭按钮，只能家长验证）
 *  - showPin：家长验证 → 临时 parent 模式（限时）
 *  - showWait：X 秒倒计时，结束自动消失
 *  - showFakeNet：模拟加载后弹出网络异常提示
 *  - showPinForBonus：家长 PIN 校验后给本机应用加时；showBlock 里也可向家长发送远程加时申请 */
public class OverlayManager {
    /**
     * showWait and showFakeNet share ID_WAIT, and showPin and showPinForBonus share ID_PIN, so
     * within each pair one call replaces or blocks the other.
     */
    public static final int ID_BLOCK = 1;
    public static final int ID_PIN = 2;
    public static final int ID_LOCK = 3;
    public static final int ID_WAIT = 4;

    /**
     * Maps each ID to the root view added to the window manager. An entry is added only after
     * addView succeeds and is removed before removeView, so isShowing reflects what show actually
     * attached.
     */
    private static final Map<Integer, View> shown = new HashMap<>();
    /**
     * Main-looper handler for the delayed auto-dismiss, countdown and fake-error callbacks.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    // ---- PIN 暴力破解防护：连续 5 次错误锁 1 分钟 ----
    private static volatile long pinLockUntil = 0;
    /**
     * Wrong-PIN count shared by both PIN prompts. It resets on a correct PIN, and also when it
     * reaches five, at which point pinLockUntil is set one minute ahead.
     */
    private static int pinTries = 0;

    public static boolean canOverlay(Context c) { return Settings.canDrawOverlays(c); }
    public static boolean isShowing(int id) { return shown.containsKey(id); }

    private static WindowManager wm(Context c) {
        return (WindowManager) c.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private static WindowManager.LayoutParams params(boolean focusable) {
        // TYPE_PHONE is used below API 26, where TYPE_APPLICATION_OVERLAY does not exist.
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        int flags;
        // Only a focusable window omits FLAG_NOT_FOCUSABLE. The PIN prompts need this so the
        // EditText can take keyboard input, while the other overlays leave focus with the app
        // underneath.
        if (focusable) flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        else flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type, flags, PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.START;
        return p;
    }

    private static void show(Context ctx, int id, View v, boolean focusable) {
        // Without overlay permission nothing is shown and the map is unchanged, so isShowing stays
        // false.
        if (!canOverlay(ctx)) return;
        // Removing any previous window under this ID first keeps one view per ID and lets a new
        // call replace an old one.
        dismiss(ctx, id);
        try {
            wm(ctx).addView(v, params(focusable));
            // The view is recorded only after addView succeeds, so a failed add leaves the ID
            // absent.
            shown.put(id, v);
        } catch (Throwable ignored) {}
    }

    public static void dismiss(Context ctx, int id) {
        // The entry leaves the map even if removeView then fails, so a later show under this ID is
        // not blocked.
        View v = shown.remove(id);
        if (v != null) { try { wm(ctx).removeView(v); } catch (Throwable ignored) {} }
    }

    public static void dismissAll(Context ctx) {
        // Closes all four IDs; an ID that is not showing is a no-op.
        dismiss(ctx, ID_BLOCK); dismiss(ctx, ID_PIN); dismiss(ctx, ID_LOCK); dismiss(ctx, ID_WAIT);
    }

    // ---- 样式帮助 ----
    private static LinearLayout root(Context c, int color) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(color);
        l.setGravity(Gravity.CENTER);
        int pad = dp(c, 20);
        l.setPadding(pad, pad, pad, pad);
        return l;
    }
    private static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(0xF0222630);
        int pad = dp(c, 22);
        l.setPadding(pad, pad, pad, pad);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        return l;
    }
    private static TextView title(Context c, String s) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(22); t.setTextColor(0xFFFFFFFF);
        t.setGravity(Gravity.CENTER); return t;
    }
    private static TextView body(Context c, String s) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(15); t.setTextColor(0xFFD0D4DC);
        t.setGravity(Gravity.CENTER); t.setPadding(0, dp(c, 10), 0, dp(c, 4)); return t;
    }
    private static Button btn(Context c, String s, View.OnClickListener l) {
        Button b = new Button(c); b.setText(s); b.setAllCaps(false); b.setOnClickListener(l); return b;
    }
    private static LinearLayout row(Context c) {
        LinearLayout r = new LinearLayout(c); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER); r.setPadding(0, dp(c, 14), 0, 0); return r;
    }
    /**
     * Converts dp to pixels by screen density, truncating the result; at density 2.0, 20 dp gives
     * 40 px.
     */
    private static int dp(Context c, int v) {
        return (int) (v * c.getResources().getDisplayMetrics().density);
    }

    // ---- 拦截说明浮层（可申请加时 / 远程发给家长）----
    public static void showBlock(Context ctx, String reason, String detail, final String bonusPkg) {
        final Context app = ctx.getApplicationContext();
        // root 供定时器判断"本浮层是否仍在显示"（见下）
        final LinearLayout root = root(app, 0xCC000000);
        LinearLayout card = card(app);
        card.addView(title(app, reason));
        card.addView(body(app, detail));
        LinearLayout r = row(app);
        // Both extra-time buttons, local and remote, appear only when a package is given.
        if (bonusPkg != null) {
            r.addView(btn(app, "申请加时 15 分钟", new View.OnClickListener() {
                @Override public void onClick(View v) { showPinForBonus(app, bonusPkg); }
            }));
        }
        r.addView(btn(app, "家长验证", new View.OnClickListener() {
            @Override public void onClick(View v) { OverlayManager.showPin(app); }
        }));
        r.addView(btn(app, "知道了", new View.OnClickListener() {
            @Override public void onClick(View v) { OverlayManager.dismiss(app, ID_BLOCK); }
        }));
        card.addView(r);
        if (bonusPkg != null) {
            LinearLayout r2 = row(app);
            r2.addView(btn(app, "远程申请加时（发给家长）", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Asks the parent remotely for 15 extra minutes for bonusPkg. The toast
                    // appears as soon as the call is made, without waiting for a result.
                    RemoteCmd.sendRequestAsync(app, bonusPkg, 15);
                    Toast.makeText(app, "申请已发送给家长", Toast.LENGTH_SHORT).show();
                }
            }));
            card.addView(r2);
        }
        root.addView(card);
        show(app, ID_BLOCK, root, false);
        // 只在本浮层仍在显示时才自动关闭，避免误关后来替换上的同 ID 浮层
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (shown.get(ID_BLOCK) == root) dismiss(app, ID_BLOCK);
            }
        }, 4000);
    }

    /** 家长 PIN 校验后（本机）给该应用加时 */
    public static void showPinForBonus(Context ctx, final String pkg) {
        final Context app = ctx.getApplicationContext();
        // While a lockout is active, the prompt is refused with a toast and nothing is shown.
        if (System.currentTimeMillis() < pinLockUntil) {
            Toast.makeText(app, "验证次数过多，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout root = root(app, 0xEE000000);
        LinearLayout card = card(app);
        card.addView(title(app, "申请加时"));
        card.addView(body(app, "请家长输入 PIN，本次给「" + PkgUtil.labelOf(app, pkg) + "」加时 15 分钟"));
        final EditText input = new EditText(app);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("家长 PIN");
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0xFF888888);
        card.addView(input);
        final TextView error = body(app, "");
        error.setTextColor(0xFFFF7A7A);
        card.addView(error);
        LinearLayout r = row(app);
        r.addView(btn(app, "确定加时", new View.OnClickListener() {
            @Override public void onClick(View v) {
                Prefs p = Prefs.get(app);
                String pin = input.getText().toString();
                // When no PIN hash is stored, the attempt is not counted as a failure.
                if (p.pinHash() == null) {
                    error.setText("未设置家长 PIN：请先到主界面设置");
                } else if (p.checkPin(pin)) {
                    pinTries = 0;
                    // Grants 15 minutes to this package, then closes every overlay, including the
                    // block notice that opened this prompt.
                    p.addBonusMin(pkg, 15);
                    dismissAll(app);
                    Toast.makeText(app, "已加时 15 分钟", Toast.LENGTH_SHORT).show();
                } else {
                    pinTries++;
                    // The fifth consecutive failure, counted across both prompts, locks them for
                    // 60 seconds and closes this prompt. Earlier failures clear the input and show
                    // the tries left, so after the second failure it shows 3.
                    if (pinTries >= 5) {
                        pinTries = 0;
                        pinLockUntil = System.currentTimeMillis() + 60_000;
                        dismiss(app, ID_PIN);
                        Toast.makeText(app, "验证次数过多，请 1 分钟后再试", Toast.LENGTH_LONG).show();
                    } else {
                        error.setText("PIN 不正确（还剩 " + (5 - pinTries) + " 次）"); input.setText("");
                    }
                }
            }
        }));
        r.addView(btn(app, "取消", new View.OnClickListener() {
            @Override public void onClick(View v) { dismiss(app, ID_PIN); }
        }));
        card.addView(r);
        root.addView(card);
        // Focusable, unlike the other overlays, so the PIN field receives input.
        show(app, ID_PIN, root, true);
        input.requestFocus();
    }

    // ---- 休息时段锁定（无关闭按钮，只能家长验证）----
    public static void showLockout(Context ctx, String until) {
        final Context app = ctx.getApplicationContext();
        // A lockout that is already showing is left as it is, so a later call with new until text
        // does not update it.
        if (isShowing(ID_LOCK)) return;
        LinearLayout root = root(app, 0xFF0E1216);
        LinearLayout card = card(app);
        card.addView(title(app, "已进入休息时段"));
        card.addView(body(app, until));
        card.addView(body(app, "请放下手机休息。家长可通过面部或 PIN 解锁。"));
        LinearLayout r = row(app);
        r.addView(btn(app, "家长验证", new View.OnClickListener() {
            @Override public void onClick(View v) { OverlayManager.showPin(app); }
        }));
        card.addView(r);
        root.addView(card);
        show(app, ID_LOCK, root, false);   // 不获取焦点
    }

    // ---- 限速：X 秒倒计时，结束自动消失 ----
    public static void showWait(Context ctx, int sec, String reason) {
        final Context app = ctx.getApplicationContext();
        if (isShowing(ID_WAIT)) return;
        final LinearLayout root = root(app, 0xCC000000);                // 供计时器判身份
        LinearLayout card = card(app);
        card.addView(title(app, "限速中"));
        final TextView countdown = body(app, "");
        card.addView(countdown);
        // Clamped to at least one second. With sec 3 the text reads 3, then 2 and 1 one second
        // apart, and the third tick dismisses the window about three seconds after it appeared.
        final int[] secs = {Math.max(1, sec)};
        // A one-element holder lets the runnable re-post itself.
        final Runnable[] tick = new Runnable[1];
        tick[0] = new Runnable() {
            @Override public void run() {
                if (shown.get(ID_WAIT) != root) return;            // 已被换掉/关闭则停
                secs[0]--;
                if (secs[0] <= 0) { dismiss(app, ID_WAIT); return; }
                countdown.setText("请稍候 " + secs[0] + " 秒后再使用");
                handler.postDelayed(tick[0], 1000);
            }
        };
        countdown.setText("请稍候 " + secs[0] + " 秒后再使用");
        root.addView(card);
        show(app, ID_WAIT, root, false);                               // 不抢焦点
        // If show failed, the first tick finds no matching map entry and stops.
        handler.postDelayed(tick[0], 1000);
    }

    /** 假网络异常拦截（fakeNet）：先显示全屏白色"正在加载"页，sec 秒（至少 2 秒）后
     *  变成半透明深色遮罩，上面叠加一个网络异常提示面板。 */
    public static void showFakeNet(Context ctx, int sec, String reason) {
        final Context app = ctx.getApplicationContext();
        // Shares ID_WAIT with showWait, so while either is shown the other call does nothing.
        if (isShowing(ID_WAIT)) return;
        final LinearLayout root = root(app, 0xFFFFFFFF);
        // 不用 card()——这里需要的是纯白平面块。
        final LinearLayout loading = new LinearLayout(app);
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setGravity(Gravity.CENTER);
        ProgressBar spinner = new ProgressBar(app);
        TextView label = new TextView(app);
        label.setText("正在加载…");
        label.setTextSize(14);
        label.setTextColor(0xFF757575);
        label.setPadding(0, dp(app, 14), 0, 0);
        loading.addView(spinner);
        loading.addView(label);
        root.addView(loading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        show(app, ID_WAIT, root, false);
        // At least two seconds, so sec 0 or 1 shows the error panel after 2000 ms.
        final int s = Math.max(2, sec);
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (shown.get(ID_WAIT) != root) return;   // 已被其他浮层替换/关闭则不落地
                // 外层 root 变成半透明深色遮罩，错误提示块作为居中控件叠加上去
                try { root.setBackgroundColor(0x99000000); root.removeView(loading); } catch (Throwable ignored) {}
                // The loading block is removed first, so the error panel becomes the only child
                // centred on the dimmed root.
                root.addView(buildFakeError(app));
            }
        }, s * 1000L);
    }

    /** 网络错误面板：白色 4dp 圆角卡片，标题 + 说明文案，右下「取消」（关闭浮层并回到桌面）/
     *  「重试」（仅关闭浮层）两个按钮。 */
    private static View buildFakeError(final Context app) {
        LinearLayout root = new LinearLayout(app);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(app, 28), 0, dp(app, 28), 0);
        LinearLayout panel = new LinearLayout(app);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(dp(app, 4));
        panel.setBackground(bg);
        int pad = dp(app, 20);
        panel.setPadding(pad, pad, pad, dp(app, 6));
        TextView titleTv = new TextView(app);
        titleTv.setText("网络异常");
        titleTv.setTextSize(17);
        titleTv.setTextColor(0xFF222222);
        TextView msgTv = new TextView(app);
        // 每分钟轮换几条常见文案，避免每次都一样
        String[] msgs = new String[] {
            "网络连接失败，请检查网络设置后重试",
            "无法连接到服务器（代码 -118），请稍后重试",
            "内容加载失败，当前网络状况不佳",
            "存储空间不足，无法完成加载，请清理空间后重试"
        };
        // The index is whole minutes since the epoch modulo four, so minute 10 selects the third
        // message.
        msgTv.setText(msgs[(int) ((System.currentTimeMillis() / 60000L) % msgs.length)]);
        msgTv.setTextSize(14);
        msgTv.setTextColor(0xFF555555);
        msgTv.setPadding(0, dp(app, 12), 0, dp(app, 4));
        panel.addView(titleTv);
        panel.addView(msgTv);
        LinearLayout br = new LinearLayout(app);
        br.setOrientation(LinearLayout.HORIZONTAL);
        br.setGravity(Gravity.END);
        br.setPadding(0, dp(app, 14), 0, 0);
        Button btnCancel = btn(app, "取消", new View.OnClickListener() {
            @Override public void onClick(View v) {
                OverlayManager.dismiss(app, ID_WAIT);
                GuardAccessibilityService.goHome();
            }
        });
        // 无背景、蓝色文字，避免按钮在白色卡片里看不清
        btnCancel.setTextColor(0xFF1976D2);
        // A background colour of 0 is fully transparent.
        btnCancel.setBackgroundColor(0);
        Button btnRetry = btn(app, "重试", new View.OnClickListener() {
            @Override public void onClick(View v) {
                OverlayManager.dismiss(app, ID_WAIT);
            }
        });
        btnRetry.setTextColor(0xFF1976D2);
        btnRetry.setBackgroundColor(0);
        br.addView(btnCancel); br.addView(btnRetry);
        panel.addView(br);
        root.addView(panel);
        return root;
    }

    // ---- 家长 PIN（解除限制：进入 parent 模式） ----
    public static void showPin(Context ctx) {
        final Context app = ctx.getApplicationContext();
        // Shares the lockout and counter with showPinForBonus, so failures in either prompt count
        // toward the same five.
        if (System.currentTimeMillis() < pinLockUntil) {
            Toast.makeText(app, "验证次数过多，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout root = root(app, 0xEE000000);
        LinearLayout card = card(app);
        card.addView(title(app, "家长验证"));
        card.addView(body(app, "请输入家长 PIN"));
        final EditText input = new EditText(app);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("PIN");
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0xFF888888);
        card.addView(input);
        final TextView error = body(app, "");
        error.setTextColor(0xFFFF7A7A);
        card.addView(error);
        LinearLayout r = row(app);
        r.addView(btn(app, "确定", new View.OnClickListener() {
            @Override public void onClick(View v) {
                Prefs p = Prefs.get(app);
                String pin = input.getText().toString();
                if (p.pinHash() == null) {
                    error.setText("未设置家长 PIN：请先到主界面设置");
                } else if (p.checkPin(pin)) {
                    pinTries = 0;
                    // A correct PIN switches to free mode and sets a manual parent deadline of at
                    // least 60 seconds. A parentTtlSec of 30 gives 60 s, and 900 gives 15 minutes.
                    p.setMode(Prefs.MODE_FREE);
                    p.setModeReason("家长验证解除");
                    p.setManualParentUntil(System.currentTimeMillis()
                            + Math.max(60, p.parentTtlSec()) * 1000L);
                    // Closes every overlay, including the lockout and block notices, since the
                    // restrictions are now lifted.
                    dismissAll(app);
                    Toast.makeText(app, "已解除限制（自由使用）", Toast.LENGTH_SHORT).show();
                } else {
                    pinTries++;
                    // The same five-strike, one-minute lockout applies as in the extra-time
                    // prompt.
                    if (pinTries >= 5) {
                        pinTries = 0;
                        pinLockUntil = System.currentTimeMillis() + 60_000;
                        dismiss(app, ID_PIN);
                        Toast.makeText(app, "验证次数过多，请 1 分钟后再试", Toast.LENGTH_LONG).show();
                    } else {
                        error.setText("PIN 不正确（还剩 " + (5 - pinTries) + " 次）"); input.setText("");
                    }
                }
            }
        }));
        r.addView(btn(app, "取消", new View.OnClickListener() {
            @Override public void onClick(View v) { dismiss(app, ID_PIN); }
        }));
        card.addView(r);
        root.addView(card);
        show(app, ID_PIN, root, true);
        input.requestFocus();
    }
}
