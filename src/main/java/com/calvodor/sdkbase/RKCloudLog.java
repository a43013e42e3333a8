/*
 * Static logger. When debug is on, it prefixes each message with the calling method and line
 * number, prints it to Logcat, appends it to a daily file under external storage, and passes it to
 * an optional RKCloudLogCallBack. Every file write goes through the synchronized writeBytes. That
 * method opens the file lazily, closes and reopens it when the date changes or the file
 * disappears, and flushes on every fifth write. setContext must be called before anything reaches
 * the file, because the directory path contains the app package name. Opening the file when the
 * log directory already exists first deletes files dated ten or more days back.
 */
package com.calvodor.sdkbase;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RKCloudLog {
    private static final String TAG = RKCloudLog.class.getSimpleName();
    /**
     * Compared against the disk on every write, so a log file deleted while the stream is open
     * triggers a reopen.
     */
    private static String logFilePath;// 日志文件路径
    private static Context context;// 上下文
    /**
     * Null whenever no file is open. writeBytes treats null as a failed open, skips that write,
     * and retries on the next call.
     */
    private static FileOutputStream fileOutputStream = null;// 文件输出流对象
    private static boolean initialized = false;// 日志是否初始化完成
    private static boolean debug = false;// 是否为调试状态（只有调试状态才输出日志到控制台和日志文件）
    private static int writeCount = 0;// 写入文件的计数(写满5次刷新磁盘)
    private static RKCloudLogCallBack callback;// 日志回调接口
    /**
     * Date the open file is named after. Each write compares it with today and rolls over to a new
     * file once they differ.
     */
    private static String currentDate;// 当前的时间(yyyy-MM-dd)

    public static void setRKCloudLogCallBack(RKCloudLogCallBack callback) {
        RKCloudLog.callback = callback;
    }

    // 是否为调试状态（只有调试状态才输出日志到控制台和日志文件）
    public static void setDebug(boolean flag) {
        RKCloudLog.debug = flag;
    }

    /**
     * 设置上下文，用于确定日志文件目录
     *
     * @param context 上下文
     */
    public static void setContext(Context context) {
        RKCloudLog.context = context;
    }

    /**
     * 打印详细信息
     *
     * @param tag 标签
     * @param msg 日志信息
     */
    public static void v(String tag, String msg) {
        // With debug off, nothing is logged anywhere, including the callback.
        if (!debug) {
            return;
        }
        int level = Log.VERBOSE;
        // Must run directly inside this public method. getCallerInfo reads a fixed stack depth, so
        // adding a wrapper layer would report the wrong caller.
        msg = getCallerInfo() + " : " + msg;
        // Writes only to the file. Logcat output and the callback follow as separate steps.
        log(tag, msg);
        Log.v(tag, msg);
        // 输出给第三方
        if (callback != null) {
            callback.onLog(level, tag, msg);
        }
    }

    /**
     * 打印调试信息
     *
     * @param tag 标签
     * @param msg 日志信息
     */
    public static void d(String tag, String msg) {
        if (!debug) {
            return;
        }
        int level = Log.DEBUG;
        msg = getCallerInfo() + " : " + msg;
        log(tag, msg);
        Log.d(tag, msg);
        // 输出给第三方
        if (callback != null) {
            callback.onLog(level, tag, msg);
        }
    }

    /**
     * 打印核心信息
     *
     * @param tag 标签
     * @param msg 日志信息
     */
    public static void i(String tag, String msg) {
        if (!debug) {
            return;
        }
        int level = Log.INFO;
        msg = getCallerInfo() + " : " + msg;
        log(tag, msg);
        Log.i(tag, msg);
        // 输出给第三方
        if (callback != null) {
            callback.onLog(level, tag, msg);
        }
    }

    /**
     * 打印错误信息
     *
     * @param tag 标签
     * @param msg 日志信息
     */
    public static void e(String tag, String msg) {
        if (!debug) {
            return;
        }
        int level = Log.ERROR;
        msg = getCallerInfo() + " : " + msg;
        log(tag, msg);
        Log.e(tag, msg);
        // 输出给第三方
        if (callback != null) {
            callback.onLog(level, tag, msg);
        }
    }

    /**
     * 打印错误信息
     *
     * @param tag 标签
     * @param msg 日志信息
     */
    public static void e(String tag, String msg, Throwable t) {
        if (!debug) {
            return;
        }
        int level = Log.ERROR;
        msg = getCallerInfo() + " : " + msg;
        // The file line gets the formatted stack trace. Logcat receives the Throwable itself, and
        // the callback gets only the message without any trace.
        log(tag, msg + "\n"
                + getStackTraceString(t));
        Log.e(tag, msg, t);
        // 输出给第三方
        if (callback != null) {
            callback.onLog(level, tag, msg);
        }
    }

    // 过滤掉一些不需要打印堆栈的信息
    public static String getStackTraceString(Throwable tr) {
        // A null throwable yields an empty string, so callers can append the result without
        // checking.
        if (tr == null) {
            return "";
        }

        // Walks the whole cause chain. An UnknownHostException at any depth suppresses the entire
        // trace, so an IOException wrapping a DNS failure logs no trace at all.
        for (Throwable t = tr; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException) {
                return "";
            }
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * 打印警告信息
     *
     * @param tag 标签
     * @param msg 日志信息
     */
    public static void w(String tag, String msg) {
        if (!debug) {
            return;
        }
        int level =  Log.WARN;
        msg = getCallerInfo() + " : " + msg;
        log(tag, msg);
        Log.w(tag, msg);
        // 输出给第三方
        if (callback != null) {
            callback.onLog(level, tag, msg);
        }
    }

    /**
     * 打印警告信息
     *
     * @param tag 标签
     * @param msg 日志信息
     */
    public static void w(String tag, String msg, Throwable t) {
        if (!debug) {
            return;
        }
        int level = Log.WARN;
        msg = getCallerInfo() + " : " + msg;
        log(tag, msg + "\n"
                + getStackTraceString(t));
        Log.w(tag, msg, t);
        // 输出给第三方
        if (callback != null) {
            callback.onLog(level, tag, msg);
        }
    }

    /**
     * 按优先级输出到日志文件、控制台和第三方
     *
     * @param priority 优先级
     * @param tag      标签
     * @param msg      信息
     */
    public static void log(int priority, String tag, String msg) {
        log(priority, tag, msg, null);
    }

    /**
     * 按优先级输出到日志文件、控制台和第三方
     *
     * @param priority 优先级
     * @param tag      标签
     * @param msg      信息
     */
    public static void log(int priority, String tag, String msg, Throwable tr) {
        // Unlike v, d, i, w and e, this overload has no debug check up front and adds no caller
        // info. The file write is still blocked inside writeBytes when debug is off, but the
        // callback at the end runs whatever the debug setting.
        if (tr != null) {
            // The trace is appended with no separator between the message and the trace.
            msg += getStackTraceString(tr);
        }
        // 写入文件
        String info = String.format("[%s] (%s): %s\n", timeFormat.get().format(new Date()), tag, msg);
        writeLogLine(info);

        // Priorities without a case, such as Log.ASSERT, go to default and print at debug level.
        switch (priority) {
            case Log.VERBOSE:
                if (debug) {
                    if (tr == null) {
                        Log.v(tag, msg);
                    } else {
                        Log.v(tag, msg, tr);
                    }
                }
                break;
            case Log.DEBUG:
                if (debug) {
                    if (tr == null) {
                        Log.d(tag, msg);
                    } else {
                        Log.d(tag, msg, tr);
                    }
                }
                break;
            case Log.INFO:
                if (debug) {
                    if (tr == null) {
                        Log.i(tag, msg);
                    } else {
                        Log.i(tag, msg, tr);
                    }
                }
                break;
            case Log.WARN:
                if (debug) {
                    if (tr == null) {
                        Log.w(tag, msg);
                    } else {
                        Log.w(tag, msg, tr);
                    }
                }
                break;
            case Log.ERROR:
                if (debug) {
                    if (tr == null) {
                        Log.e(tag, msg);
                    } else {
                        Log.e(tag, msg, tr);
                    }
                }
                break;
            default:
                if (debug) {
                    if (tr == null) {
                        Log.d(tag, msg);
                    } else {
                        Log.d(tag, msg, tr);
                    }
                }
                break;
        }

        // 第三方日志回调
        if (callback != null) {
            callback.onLog(priority, tag, msg);
        }
    }

    /**
     * 给外部使用的输出方法，输出到日志文件中
     *
     * @param tag 标签
     * @param msg 日志信息
     */
    public static void log(String tag, String msg) {
        // 写入文件
        String info = String.format("[%s] (%s): %s\n",
                timeFormat.get().format(new Date()), tag, msg);
        // Goes to the file only, with no Logcat output and no callback. It is still dropped when
        // debug is off or no context has been set.
        writeLogLine(info);
    }

    /**
     * One SimpleDateFormat per thread, because SimpleDateFormat is not thread-safe and logging can
     * come from any thread.
     */
    private static ThreadLocal<DateFormat> timeFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createTimeFormat();
        }

        protected DateFormat createTimeFormat() {
            return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        }
    };

    private static void writeLogLine(String info) {
        // 写入文件
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // expected to run.
            writeBytes(info.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Produces the yyyy-MM-dd string used both in the log file name and for the day-rollover
     * check.
     */
    private static ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createDateFormat();
        }

        protected DateFormat createDateFormat() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };

    /**
     * 写入日志(同步方式写入)
     *
     * @param buffer 日志内容
     */
    private synchronized static void writeBytes(byte[] buffer) {
        // Drops output when debug is off, or when setContext was never called, because the
        // directory path needs the package name.
        if (!debug || context == null) {
            return;
        }
        if (!initialized) {
            try {
                // Open failures are swallowed. The null check below then skips this write, and the
                // next call tries to open again.
                openLogFile();
            } catch (Exception ex) {
            }
        }
        // 文件输出流为空
        if (fileOutputStream == null) {
            initialized = false;
            return;
        }

        // 如果日期跟当前日期不匹配或则当前文件不存在,关闭流,重新写
        String today = dateFormat.get().format(System.currentTimeMillis());
        File logFile = new File(logFilePath);
        // On a new day, or after the file was removed, the stream is closed and the same buffer is
        // written through one recursive call. That call reopens a file for today's date. The
        // recursion stops after one level: the reopen either creates today's file and sets
        // currentDate, or fails and leaves the stream null.
        if (!currentDate.equals(today) || !logFile.exists()) {
            closeLogStream();
            writeBytes(buffer);
            return;
        }

        FileLock flock = null;
        try {
            writeCount++;// 每写五次就刷新磁盘
            // Takes an exclusive FileLock on the channel so processes that also lock this file do
            // not interleave bytes. The synchronized method already serialises threads within this
            // process.
            flock = fileOutputStream.getChannel().lock();
            fileOutputStream.write(buffer);
            if (writeCount % 5 == 0) {
                writeCount = 0;
                fileOutputStream.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            closeLogStream();
        } finally {
            // The lock is released in finally so a failed write does not leave the file locked.
            if (flock != null) {
                try {
                    flock.release();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 打开日志流对象(应该在同步环境中使用)
     *
     * @throws IOException 创建日志文件或打开输出流失败
     */
    private static void openLogFile() throws IOException {
        // 文件路径
        File dir = new File(String.format(
                "%s/Android/data/%s/com.calvodor.conference.sdk/log/",
                getExternalStoragePath(),context.getPackageName()));
        // The directory is <external
        // storage>/Android/data/<package>/com.calvodor.conference.sdk/log/.
        if(debug)Log.i(TAG,"log dir path = " + dir.getAbsolutePath());
        // 文件夹不存在则创建,创建失败则返回;文件夹已存在则删除旧日志
        if (!dir.exists()) {
            // If the directory cannot be created, this returns with the stream still null, which
            // writeBytes treats as not open.
            if (!dir.mkdirs()) {
                return;
            }
        } else {
            // Pruning runs only when the directory already existed. That includes each daily
            // rollover, since every rollover goes through this method again.
            deleteOldLogs(dir);
        }

        String today = dateFormat.get().format(System.currentTimeMillis());

        // 文件路径以及创建的文件
        File logFile = new File(String.format(Locale.US, "%s/%s%s.log", dir.getAbsolutePath(), "", today));
        // The file is named with today's date followed by .log, the same pattern deleteOldLogs
        // builds for its cutoff.
        if(debug)Log.i(TAG,"log file path = " + logFile.getAbsolutePath());

        // 如果当前文件不存在,创建文件,创建失败则返回
        if (!logFile.exists()) {
            if (!logFile.createNewFile()) {
                return;
            }
        }

        logFilePath = logFile.getAbsolutePath();
        // 赋值给当前时间
        currentDate = today;
        // Opened in append mode, so a second open on the same day adds to the existing file
        // instead of truncating it.
        fileOutputStream = new FileOutputStream(logFile, true);
        // Set only after the stream exists, so initialized being true implies fileOutputStream,
        // logFilePath and currentDate are all set.
        initialized = true;
        if(debug)Log.i(TAG,"init sucess");
    }

    /**
     * 删除十天之前的本应用的日志文件
     *
     * @param dir 文件夹目录
     */
    private static void deleteOldLogs(File dir) {
        // listFiles returns null on an I/O error or when the path is not a directory. Both cases,
        // and an empty directory, skip pruning.
        File[] logFiles = dir.listFiles();
        if (logFiles == null || logFiles.length <= 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // The cutoff is ten days back from now. Calendar carries the subtraction across month and
        // year boundaries.
        calendar.add(Calendar.DAY_OF_MONTH, -10);
        // 得到十天之前的文件名称
        String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
        String datePrefix = String.format("%s%s.log", "", dateString);
        // 比较进行删除
        for (File logFile : logFiles) {
            if (logFile.isFile()) {
                // Case-insensitive string comparison matches date order, because yyyy-MM-dd is
                // zero-padded and most-significant first. With cutoff D, the file D.log and every
                // earlier one is deleted. Any other file in the directory whose name sorts at or
                // below D.log is deleted too.
                if (logFile.getName().compareToIgnoreCase(datePrefix) <= 0) {
                    logFile.delete();
                }
            }
        }
    }

    /**
     * 关闭文件输出流
     */
    private static void closeLogStream() {
        // Clearing initialized makes the next writeBytes call reopen the file. Close errors are
        // ignored because the stream is discarded either way.
        initialized = false;
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
            }
        }
        fileOutputStream = null;
    }

    // 获取外部存储目录
    private static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();

    }

    /**
     * Return caller info with line number
     */
    private static String getCallerInfo() {
        // On Android, index 0 of the array is the VM's own stack frame and index 1 is
        // Thread.getStackTrace. Index 2 is this method and 3 is the public logging method, so
        // index 4 is the code that called it. The stack is fetched twice, once for the name and
        // once for the line number.
        return Thread.currentThread().getStackTrace()[4].getMethodName() + "[" + Thread.currentThread().getStackTrace()[4].getLineNumber() + "]";
    }
}
