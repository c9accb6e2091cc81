package com.pribefen.guard;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 崩溃日志：files/crash.log，追加「时间 位置 + 堆栈」，只留最后 8 KB（反馈时带上尾部）。 */
public class CrashLog {
    private static final int KEEP = 8 * 1024;

    public static File file(Context c) { return new File(c.getFilesDir(), "crash.log"); }

    public static synchronized void save(Context c, String where, Throwable t) {
        try {
            StringWriter sw = new StringWriter();
            sw.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
              .append(' ').append(where).append('\n');
            t.printStackTrace(new PrintWriter(sw, true));
            File f = file(c);
            byte[] add = sw.toString().getBytes("UTF-8");
            byte[] old = new byte[0];
            if (f.exists()) {
                RandomAccessFile raf = new RandomAccessFile(f, "r");
                long keep = Math.max(0, Math.min(raf.length(), KEEP - add.length));
                old = new byte[(int) keep];
                raf.seek(raf.length() - keep);
                raf.readFully(old);
                raf.close();
            }
            FileOutputStream out = new FileOutputStream(f);
            out.write(old);
            out.write(add, Math.max(0, add.length - KEEP), Math.min(add.length, KEEP));
            out.close();
        } catch (Throwable ignored) {}
    }
}
