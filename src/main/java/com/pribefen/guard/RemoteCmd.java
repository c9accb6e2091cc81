package com.pribefen.guard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 远程指令：从服务器拉取家长下发的指令并执行，以及向服务器上报审批请求（见 sendRequestAsync）。
 *
 * 指令格式（服务器 /cmd 返回 {id,cmd}）：
 *   approve-bonus:<pkg>:<分钟>   家长批准加时
 *   reset-pin                    远程重置 PIN（清除本地 PIN）
 * 以下指令仅 Pro 生效：
 *   set-numbers:...              远程改守护数字
 *   set-live-real / set-child-rule / set-app-window ...  远程改专属规则
 *   diag                         远程回传诊断包
 *   msg:<文本>                   家长发来留言（直接弹出提示）
 */
public class RemoteCmd {

    private static volatile boolean polling = false;

    public static void pollAsync(final Context ctx) {
        if (polling) return;
        polling = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    final Context app = ctx.getApplicationContext();
                    final Prefs p = Prefs.get(app);
                    JSONObject j = Net.withFallback(p, new Net.Call<JSONObject>() {
                        public JSONObject run(String base) throws Exception {
                            return Net.getJson(base + "/cmd/" + p.deviceId(), 3000, 3000);
                        }
                    });
                    if (j == null) return;
                    long id = j.optLong("id", 0);
                    if (id <= 0 || id <= p.lastCmdId()) return;
                    String cmd = j.optString("cmd", "");
                    p.setLastCmdId(id);
                    execute(app, cmd);
                } catch (Throwable ignore) {
                } finally {
                    polling = false;
                }
            }
        }).start();
    }

    private static void execute(Context ctx, String cmd) {
        try {
            Prefs p = Prefs.get(ctx);
            // 远程重置 PIN：只清除本地 PIN，下次打开时引导设新 PIN。
            if ("reset-pin".equals(cmd)) {
                p.raw().edit().remove("pin").apply();
                toast(ctx, "已收到家长指令：PIN 已重置，下次打开将引导设置新 PIN");
                return;
            }
            if (cmd.startsWith("approve-bonus:")) {
                String[] parts = cmd.substring(14).split(":");
                if (parts.length >= 2) {
                    String pkg = parts[0].trim();
                    int min = Integer.parseInt(parts[1].trim());
                    if (min > 0 && min <= 240) {
                        p.addBonusMin(pkg, min);
                        toast(ctx, "家长已批准：加时 " + min + " 分钟");
                    }
                }
                return;
            }
            if (!p.isPro()) return;
            if ("diag".equals(cmd)) {
                FeedbackSender.sendAsync(ctx, "（远程指令：家长请求诊断数据）",
                        new FeedbackSender.Cb() { public void onDone(boolean ok, String d) { } });
                toast(ctx, "已收到家长指令：正在回传诊断");
            } else if (cmd.startsWith("set-numbers:")) {
                String[] a = cmd.substring(12).split(":");
                if (a.length >= 7) {
                    p.setNumbers(Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()),
                            Float.parseFloat(a[2].trim()), Integer.parseInt(a[3].trim()),
                            Integer.parseInt(a[4].trim()), Integer.parseInt(a[5].trim()),
                            Integer.parseInt(a[6].trim()));
                    toast(ctx, "已收到家长指令：守护设置已更新");
                }
            } else if (cmd.startsWith("set-child-rule:")) {
                String[] a = cmd.substring(15).split(":");
                if (a.length >= 4) {
                    int mode = Integer.parseInt(a[2].trim());
                    if (mode >= -1 && mode <= 2) {
                        p.setChildRule(a[0].trim(), a[1].trim(), mode, Integer.parseInt(a[3].trim()));
                        toast(ctx, "已收到家长指令：孩子专属规则已更新");
                    }
                }
            } else if (cmd.startsWith("set-app-window:")) {
                String[] a = cmd.substring(15).split(":");
                if (a.length >= 3) {
                    int s = Integer.parseInt(a[1].trim()), e = Integer.parseInt(a[2].trim());
                    if (s >= -1 && s < 1440 && e >= -1 && e < 1440) {
                        p.setRuleWindow(a[0].trim(), s, e);
                        toast(ctx, "已收到家长指令：应用时段已更新");
                    }
                }
            } else if (cmd.startsWith("msg:")) {
                // 家长发来留言：直接弹出提示
                toast(ctx, cmd.substring(4));
            } else if (cmd.startsWith("set-live-real:")) {
                // 活体判定类别：只接受 0..2，非法值忽略
                int v = Integer.parseInt(cmd.substring(14).trim());
                if (v >= 0 && v <= 2) {
                    p.setLiveRealLabel(v);
                    toast(ctx, "已收到家长指令：活体判定类别已更新");
                }
            }
        } catch (Throwable ignore) { }
    }

    /**
     * 向服务器 /request 上报审批请求。
     * pkg 可为 null；min 为请求的加时分钟数。异步、失败静默。
     */
    public static void sendRequestAsync(final Context ctx, final String pkg, final int min) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Context app = ctx.getApplicationContext();
                    Prefs p = Prefs.get(app);
                    JSONObject j = new JSONObject();
                    j.put("deviceId", p.deviceId());
                    j.put("pkg", pkg == null ? "" : pkg);
                    j.put("app", pkg == null ? "" : PkgUtil.labelOf(app, pkg));
                    j.put("min", min);
                    j.put("ver", Prefs.VERSION);
                    final byte[] body = j.toString().getBytes("UTF-8");
                    Net.withFallback(p, new Net.Call<Boolean>() {
                        public Boolean run(String base) throws Exception {
                            return Net.post(base + "/request", body, 5000, 5000) ? Boolean.TRUE : null;
                        }
                    });
                } catch (Throwable ignore) { }
            }
        }).start();
    }

    private static void toast(final Context ctx, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show(); } catch (Throwable ignore) { }
            }
        });
    }
}
