/*
 * Screen for editing per-app rules, either the global set or one child's overrides, chosen by
 * currentProfile. Launchable apps load on a worker thread into full. filter copies the apps that
 * match the search box into shown, and shown is the list the adapter displays. Every edit dialog
 * writes through Prefs and then calls refresh, which recomputes each app's effective mode, minutes
 * and today's usage for the selected profile, sorts full and filters again. A negative child mode
 * means no override, so that child falls back to the global rule for that app. Time windows are
 * stored per package only.
 */
package com.pribefen.guard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AppsActivity extends Activity {

    /** 当前规则对象：null = 全局规则（所有孩子共用）；否则 = 该孩子的专属规则。 */
    private String currentProfile = null;

    /**
     * Holds every launchable app from the last load, and refresh sorts it in place. Batch actions
     * walk this list, so the search box never narrows them.
     */
    private final List<PkgUtil.App> full = new ArrayList<PkgUtil.App>();
    /**
     * Holds the subset of full that matches the search text, in full's order. The adapter displays
     * this exact list, so change it only on the UI thread and follow each change with
     * notifyDataSetChanged.
     */
    private final List<PkgUtil.App> shown = new ArrayList<PkgUtil.App>();
    private ArrayAdapter<PkgUtil.App> adapter;
    private EditText etSearch;
    private ListView lv;
    private TextView btnProfile;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_apps);
        lv = findViewById(R.id.lvApps);
        etSearch = findViewById(R.id.etSearch);
        btnProfile = findViewById(R.id.btnProfile);

        // 行布局：图标 + (应用名 / 规则说明)。纯代码构造。
        adapter = new ArrayAdapter<PkgUtil.App>(this, 0, shown) {
            // Builds a fresh row on every call and ignores convertView. The resource id 0 passed
            // to the adapter is never used, because this override never calls the superclass
            // getView.
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(AppsActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int p = dp(14);
                row.setPadding(p, dp(10), p, dp(10));

                PkgUtil.App a = getItem(position);
                ImageView iv = new ImageView(AppsActivity.this);
                if (a.icon != null) iv.setImageDrawable(a.icon);
                row.addView(iv, new LinearLayout.LayoutParams(dp(40), dp(40)));

                LinearLayout texts = new LinearLayout(AppsActivity.this);
                texts.setOrientation(LinearLayout.VERTICAL);
                texts.setPadding(dp(12), 0, 0, 0);
                TextView name = new TextView(AppsActivity.this);
                name.setTextSize(16);
                name.setTextColor(0xFF1A1A1A);
                // An app with no label shows its package name instead.
                name.setText(a.label != null ? a.label : a.pkg);
                TextView rule = new TextView(AppsActivity.this);
                rule.setTextSize(13);
                rule.setTextColor(0xFF6B6B6B);
                // The second line comes from ruleTextFor, so its text changes with the selected
                // profile.
                rule.setText(ruleTextFor(a));
                texts.addView(name);
                texts.addView(rule);
                // Zero width with weight 1 lets the text column take all the width left after the
                // 40dp icon.
                row.addView(texts, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                return row;
            }
        };
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // pos indexes the filtered list, which is the list the adapter shows, so it finds
                // the tapped app even while a search is active.
                showRule(shown.get(pos));
            }
        });
        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickProfile(); }
        });
        findViewById(R.id.btnBatchGame).setOnClickListener(new View.OnClickListener() {
            // Category 1 selects apps flagged as games. applyBatch treats any other value, here 2,
            // as the entertainment flag.
            @Override public void onClick(View v) { batchDialog(1); }
        });
        findViewById(R.id.btnBatchEnt).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { batchDialog(2); }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            // Filters again on every keystroke over the loaded list. Until loading finishes, full
            // is empty, so the list stays empty.
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) { filter(s.toString()); }
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        loadAsync();
    }

    private void loadAsync() {
        new Thread(new Runnable() { @Override public void run() {
            // The installed-app query runs off the main thread, and only the finished list is
            // passed back.
            final List<PkgUtil.App> apps = PkgUtil.launchableApps(AppsActivity.this);
            runOnUiThread(new Runnable() { @Override public void run() {
                // full and shown are only touched on the UI thread, so the swap happens inside
                // runOnUiThread. The current search text is applied again, so typing done during
                // the load still takes effect. Unlike refresh, this path does not sort.
                full.clear(); full.addAll(apps);
                filter(etSearch.getText().toString());
            }});
        }}).start();
    }

    private void filter(String q) {
        shown.clear();
        // The query is trimmed and lower-cased. An empty query keeps every app; otherwise an app
        // stays when its label or package name contains the query. For example, " Cam " becomes
        // "cam" and keeps any package whose name contains "camera".
        String s = q == null ? "" : q.trim().toLowerCase();
        for (PkgUtil.App a : full) {
            if (s.isEmpty()
                    || (a.label != null && a.label.toLowerCase().contains(s))
                    || (a.pkg != null && a.pkg.toLowerCase().contains(s))) {
                shown.add(a);
            }
        }
        adapter.notifyDataSetChanged();
    }

    // ---------------- 规则对象（谁的规则） ----------------

    private void pickProfile() {
        final Prefs p = Prefs.get(this);
        final List<String> profiles = FaceStore.profiles(p);
        // Menu layout: index 0 is global, indexes 1 to size are the profiles in FaceStore order,
        // and when a child is selected one extra clear entry goes last. With two profiles and a
        // selected child, n = 1 + 2 + 1 = 4 and items[3] is the clear entry.
        int n = 1 + profiles.size();
        boolean hasCur = currentProfile != null;
        if (hasCur) n += 1;
        final String[] items = new String[n];
        items[0] = "全局（所有孩子共用；无专属规则时生效）";
        for (int i = 0; i < profiles.size(); i++) {
            items[i + 1] = profiles.get(i) + "（" + childRuleCount(p, profiles.get(i)) + " 个专属规则）";
        }
        if (hasCur) items[n - 1] = "清除「" + currentProfile + "」的全部专属规则";

        new AlertDialog.Builder(this)
                .setTitle("为谁设置规则？")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        if (which == 0) {
                            currentProfile = null;
                        } else if (currentProfile != null && which == items.length - 1) {
                            // Reached only for the last index while a child is selected, because
                            // the clear entry exists only then.
                            confirmClearChildRules(currentProfile);
                            // Returns early. The selection stays on the same child, and the
                            // confirm dialog refreshes the list itself.
                            return;
                        } else {
                            // which - 1 maps a menu index back into profiles, skipping the global
                            // entry at 0.
                            currentProfile = profiles.get(which - 1);
                        }
                        updateProfileBtn();
                        refresh();
                    }
                }).show();
    }

    private void confirmClearChildRules(final String profile) {
        new AlertDialog.Builder(this)
                .setTitle("清除「" + profile + "」全部专属规则？")
                .setMessage("该孩子的所有应用专属规则将被清除（回到跟全局）。专属每日限额保留。")
                .setPositiveButton("清除", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // This call is the only write. currentProfile stays on this child, so the
                        // refreshed list still shows that child's view.
                        Prefs.get(AppsActivity.this).clearChildRules(profile);
                        Toast.makeText(AppsActivity.this, "已清除「" + profile + "」的全部专属规则",
                                Toast.LENGTH_SHORT).show();
                        refresh();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /** 该孩子已设专属规则的条数（显示在对象选择列表里）。 */
    private int childRuleCount(Prefs p, String profile) {
        int n = 0;
        // Counts every stored preference key that starts with rmc.<profile>. The trailing dot
        // stops profile A from also matching the keys of profile AB.
        for (String k : p.raw().getAll().keySet()) {
            if (k.startsWith("rmc." + profile + ".")) n++;
        }
        return n;
    }

    private void updateProfileBtn() {
        btnProfile.setText(currentProfile == null
                ? "规则对象：全局（所有孩子共用）"
                : "规则对象：「" + currentProfile + "」专属");
    }

    // ---------------- 单应用规则 ----------------

    private void showRule(final PkgUtil.App a) {
        final Prefs p = Prefs.get(this);
        if (currentProfile == null) {
            final String[] items = {"不受限", "禁止使用", "每日限时（分钟）", "设置生效时段…"};
            new AlertDialog.Builder(this).setTitle(a.label + "（全局规则）")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int which) {
                            // Choosing unrestricted deletes the global rule rather than storing an
                            // allow mode.
                            if (which == 0) { p.clearRule(a.pkg); refresh(); }
                            else if (which == 1) {
                                // Blocking passes the app's current minute value along as the
                                // stored minutes.
                                p.setRule(a.pkg, Prefs.RULE_BLOCK, a.ruleMin);
                                Toast.makeText(AppsActivity.this, a.label + " 已禁止",
                                        Toast.LENGTH_SHORT).show();
                                refresh();
                            } else if (which == 2) askMinutes(a);
                            else pickWindow(a.pkg);
                        }
                    }).show();
        } else {
            final String[] items = {"跟全局（清除专属规则）", "专属：不受限（豁免全局禁止）", "专属：禁止使用", "专属：每日限时（分钟）"};
            new AlertDialog.Builder(this).setTitle(a.label + "（「" + currentProfile + "」专属）")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int which) {
                            // Mode -1 marks no override: refresh and ruleTextFor treat any
                            // negative child mode as a fall-back to the global rule. This menu has
                            // no time-window entry, because windows are keyed by package only.
                            if (which == 0) {
                                // For modes other than LIMIT, the 30 is only a filler minute value.
                                p.setChildRule(currentProfile, a.pkg, -1, 30);
                                refresh();
                            } else if (which == 1) {
                                // Stores an explicit allow, which is not the same as index 0: the
                                // child is unrestricted even when the global rule blocks the app.
                                p.setChildRule(currentProfile, a.pkg, Prefs.RULE_ALLOW, 30);
                                Toast.makeText(AppsActivity.this,
                                        "「" + currentProfile + "」对该应用不受限", Toast.LENGTH_SHORT).show();
                                refresh();
                            } else if (which == 2) {
                                p.setChildRule(currentProfile, a.pkg, Prefs.RULE_BLOCK, 30);
                                Toast.makeText(AppsActivity.this,
                                        "「" + currentProfile + "」已禁止该应用", Toast.LENGTH_SHORT).show();
                                refresh();
                            } else askChildMinutes(a);
                        }
                    }).show();
        }
    }

    private void askMinutes(final PkgUtil.App a) {
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setHint("分钟，例如 30");
        // Prefilled with the app's current minutes, as set by refresh or by the initial load.
        et.setText(String.valueOf(a.ruleMin));
        new AlertDialog.Builder(this).setTitle(a.label + " · 每日限时")
                .setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        int min;
                        // Any text that cannot be parsed, including empty text or a number too big
                        // for int, falls back to 30. The result is then clamped to 1 to 1440, a
                        // whole day, so 0 becomes 1 and 2000 becomes 1440.
                        try { min = Integer.parseInt(et.getText().toString().trim()); }
                        catch (Exception e) { min = 30; }
                        if (min < 1) min = 1;
                        if (min > 1440) min = 1440;
                        Prefs.get(AppsActivity.this).setRule(a.pkg, Prefs.RULE_LIMIT, min);
                        Toast.makeText(AppsActivity.this, a.label + " 每日限 " + min + " 分钟",
                                Toast.LENGTH_SHORT).show();
                        refresh();
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void askChildMinutes(final PkgUtil.App a) {
        final Prefs p = Prefs.get(this);
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setHint("分钟，例如 30");
        // Prefilled from the child's stored minutes rather than a.ruleMin, which holds the global
        // value when the child has no override.
        et.setText(String.valueOf(p.childRuleMin(currentProfile, a.pkg)));
        new AlertDialog.Builder(this).setTitle(a.label + " ·「" + currentProfile + "」每日限时")
                .setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        int min;
                        // Uses the same fallback to 30 and the same clamp to 1 to 1440 as
                        // askMinutes.
                        try { min = Integer.parseInt(et.getText().toString().trim()); }
                        catch (Exception e) { min = 30; }
                        if (min < 1) min = 1;
                        if (min > 1440) min = 1440;
                        Prefs.get(AppsActivity.this).setChildRule(currentProfile, a.pkg, Prefs.RULE_LIMIT, min);
                        Toast.makeText(AppsActivity.this,
                                "「" + currentProfile + "」每日限 " + min + " 分钟", Toast.LENGTH_SHORT).show();
                        refresh();
                    }
                }).setNegativeButton("取消", null).show();
    }

    // ---------------- 生效时段（该应用的规则只在此窗内生效） ----------------

    private void pickWindow(final String pkg) {
        final String[] items = {"全天生效（清除时段）", "与锁机时段一致", "自定义…"};
        new AlertDialog.Builder(this).setTitle("规则生效时段（时段外该应用不受限）")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        Prefs p = Prefs.get(AppsActivity.this);
                        // Setting both ends to -1 clears the window, and ruleWinText shows nothing
                        // when either end is negative.
                        if (which == 0) { p.setRuleWindow(pkg, -1, -1); refresh(); }
                        else if (which == 1) {
                            // Copies the lock window's start and end minutes as they are at this
                            // moment.
                            p.setRuleWindow(pkg, p.lockStartMin(), p.lockEndMin());
                            refresh();
                        } else pickWindowStart(pkg);
                    }
                }).show();
    }

    private void pickWindowStart(final String pkg) {
        // Windows are stored as minutes since midnight, or -1 when unset. The picker opens at the
        // stored start, or at 21:00 if there is none, so a stored 1290 opens at 21:30.
        int cur = Prefs.get(this).ruleWinStart(pkg);
        TimePickerDialog dlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override public void onTimeSet(TimePicker view, int h, int m) {
                // Nothing is saved yet; the start only travels on to the end picker, so cancelling
                // either picker leaves the old window as it was.
                pickWindowEnd(pkg, h * 60 + m);
            }
        }, cur >= 0 ? cur / 60 : 21, cur >= 0 ? cur % 60 : 0, true);
        dlg.show();
    }

    private void pickWindowEnd(final String pkg, final int startMin) {
        // The end picker opens at 07:00 when no end is stored.
        int cur = Prefs.get(this).ruleWinEnd(pkg);
        TimePickerDialog dlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override public void onTimeSet(TimePicker view, int h, int m) {
                // Start and end are saved together. An end earlier than the start, such as 21:00
                // to 07:00, is stored as given.
                Prefs.get(AppsActivity.this).setRuleWindow(pkg, startMin, h * 60 + m);
                refresh();
            }
        }, cur >= 0 ? cur / 60 : 7, cur >= 0 ? cur % 60 : 0, true);
        dlg.show();
    }

    // ---------------- 批量一键（按类别：游戏 / 视频社交） ----------------

    private void batchDialog(final int category) {
        String cat = category == 1 ? "游戏类一键设置" : "视频/社交类一键设置";
        final String[] items = {"全部禁止使用", "全部每日限时 30 分钟", "全部每日限时 60 分钟", "全部不受限（清除规则）"};
        new AlertDialog.Builder(this)
                .setTitle((currentProfile != null ? cat + "（「" + currentProfile + "」专属）" : cat))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        int mode; int min;
                        // Each choice maps to a mode and a minute value. The 30 only matters for
                        // the limit choices and is a filler for block and allow.
                        if (which == 0) { mode = Prefs.RULE_BLOCK; min = 30; }
                        else if (which == 1) { mode = Prefs.RULE_LIMIT; min = 30; }
                        else if (which == 2) { mode = Prefs.RULE_LIMIT; min = 60; }
                        else { mode = Prefs.RULE_ALLOW; min = 30; }
                        // Uses the profile that is selected when the item is tapped.
                        int n = applyBatch(currentProfile, category, mode, min);
                        Toast.makeText(AppsActivity.this, (currentProfile == null ? "已批量设置 "
                                : "已为「" + currentProfile + "」批量设置 ") + n + " 个应用",
                                Toast.LENGTH_SHORT).show();
                        refresh();
                    }
                }).setNegativeButton("取消", null).show();
    }

    /** 对列表中属于某类的应用批量落规则（全局 / 该孩子专属）；返回数量。 */
    private int applyBatch(String who, int category, int mode, int min) {
        Prefs p = Prefs.get(this);
        int n = 0;
        for (PkgUtil.App a : full) {
            // Walks full, not shown, so apps hidden by the search box are changed too. n counts
            // every matching app, whether or not its rule actually changed.
            boolean match = category == 1 ? a.isGame : a.isEntertain;
            if (!match) continue;
            if (who == null) {
                // For the global set, allow means deleting the rule, the same as the single-app
                // unrestricted choice.
                if (mode == Prefs.RULE_ALLOW) p.clearRule(a.pkg); else p.setRule(a.pkg, mode, min);
            } else {
                // For a child, allow is written as -1, so batch unrestricted removes the child's
                // overrides and those apps follow the global rule. It does not exempt them the way
                // the single-app allow choice does.
                p.setChildRule(who, a.pkg, mode == Prefs.RULE_ALLOW ? -1 : mode, min);
            }
            n++;
        }
        return n;
    }

    // ---------------- 规则文案 / 刷新 ----------------

    private String ruleTextFor(PkgUtil.App a) {
        Prefs p = Prefs.get(this);
        // The window text is keyed by package only, so the global window also appears under a
        // child's block and limit rules.
        String win = ruleWinText(p, a.pkg);
        if (currentProfile == null) {
            return PkgUtil.ruleText(p, a) + win;
        }
        int cm = p.childRuleMode(currentProfile, a.pkg);
        // Without an override, the row shows the global rule text in parentheses and no window
        // suffix.
        if (cm < 0) return "未设专属（" + PkgUtil.ruleText(p, a) + "）";
        if (cm == Prefs.RULE_BLOCK) return "专属：禁止使用" + win;
        if (cm == Prefs.RULE_LIMIT) {
            // Today's usage is shown in whole minutes, rounded down: 150 seconds shows as 2.
            return "专属：每日限时 " + p.childRuleMin(currentProfile, a.pkg) + " 分钟"
                    + "（今日 " + (a.usedSec/60) + " 分）" + win;
        }
        // ALLOW, and any other unlisted value, ends here; no window text is appended.
        return "专属：不受限（豁免全局禁止）";
    }

    /** 有生效时段时追加「 · 生效 HH:MM - HH:MM」，全天生效则空串。 */
    private String ruleWinText(Prefs p, String pkg) {
        int s = p.ruleWinStart(pkg);
        int e = p.ruleWinEnd(pkg);
        // Equal start and end is also shown as all day.
        if (s < 0 || e < 0 || s == e) return "";
        return " · 生效 " + fmtT(s) + " - " + fmtT(e);
    }

    static String fmtT(int min) {
        // Turns minutes since midnight into HH:MM, so 1290 becomes 21:30. Locale.US keeps ASCII
        // digits whatever the device language.
        return String.format(Locale.US, "%02d:%02d", min / 60, min % 60);
    }

    /** 按当前规则对象刷新每个 App 的有效规则与今日用量，再排序。 */
    private void refresh() {
        Prefs p = Prefs.get(this);
        // Afterwards, a.ruleMode and a.ruleMin hold the effective values for the selected profile:
        // the child's override when its mode is zero or more, otherwise the global rule. The
        // minutes always come from the same source as the mode.
        for (PkgUtil.App a : full) {
            a.usedSec = p.usedSec(a.pkg);
            if (currentProfile == null) {
                a.ruleMode = p.ruleMode(a.pkg);
                a.ruleMin = p.ruleMin(a.pkg);
            } else {
                int cm = p.childRuleMode(currentProfile, a.pkg);
                a.ruleMode = cm >= 0 ? cm : p.ruleMode(a.pkg); // 没专属 → 看全局
                a.ruleMin = cm >= 0 ? p.childRuleMin(currentProfile, a.pkg) : p.ruleMin(a.pkg);
            }
        }
        // Sorting runs after the rule fields are updated, so any order SORTER bases on them sees
        // the new values. shown is then rebuilt from the sorted list.
        Collections.sort(full, PkgUtil.SORTER);
        filter(etSearch.getText().toString());
    }

    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        // The cast truncates: 14dp at density 2.75 is 38.5, which becomes 38.
        return (int) (v * d);
    }
}
