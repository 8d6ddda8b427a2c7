/*
 * Shared logger that prefixes each message with "MTPSDK:" and a caller tag, then writes it under
 * one fixed tag at the chosen level. The caller tag holds the current thread id and the source
 * file and line of the first stack frame outside Thread and this class. The public d, e, i, v and
 * w methods lock on the instance and forward to private helpers for each level.
 */
package com.mirenix.zyousdk.common.log;

import android.util.Log;

public class MTPLog {

    private static String TAG = "com.mirenix.zyousdk";
    private static MTPLog log = null;

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static MTPLog getInstance() {
        if (log == null) {
            log = new MTPLog();
        }
        return log;
    }

    private void debug(Object msg) {
        String str = getFunName() + ":" + msg.toString();
        Log.d(TAG, "MTPSDK:" + str);
    }

    private void error(Exception e) {
        try {
            Log.e(TAG, "MTPSDK:", e);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Unlike the other message methods, a null message is dropped here; in debug, verbose, warn
     * and i, msg.toString() throws for null.
     */
    private void error(Object msg) {
        if (msg == null) {
            return;
        }
        try {
            String str = getFunName() + ":" + msg.toString();
            Log.e(TAG, "MTPSDK:" + str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getFunName() {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        if (sts == null) {
            return null;
        }
        for (StackTraceElement st : sts) {
            if (st.isNativeMethod()) {
                continue;
            }
            if (st.getClassName().equals(Thread.class.getName())) {
                continue;
            }
            if (st.getClassName().equals(this.getClass().getName())) {
                continue;
            }

            Log.i("tag", "sssssss:" + st.getFileName());
            return "[" + Thread.currentThread().getId() + ":" + st.getFileName() + ":" + st.getLineNumber() + "]";
        }
        return null;
    }

    private synchronized void verbose(Object msg) {
        String str = getFunName() + ":" + msg.toString();
        Log.v(TAG, "MTPSDK:" + str);
    }

    private synchronized void warn(Object msg) {
        String str = getFunName() + ":" + msg.toString();
        Log.w(TAG, "MTPSDK:" + str);
    }

    public synchronized void d(Object msg) {
        debug(msg);
    }

    public synchronized void e(Exception e) {
        error(e);
    }

    public synchronized void e(Object msg) {
        error(msg);
    }

    public synchronized void i(Object msg) {
        String str = getFunName() + ":" + msg.toString();
        Log.i(TAG, "MTPSDK:" + str);
    }

    public synchronized void v(Object msg) {
        verbose(msg);
    }

    public synchronized void w(Object msg) {
        warn(msg);
    }

}
