/*
 * Static logging helper over android.util.Log, controlled by global switches that init turns off.
 * Every debug-level log overload goes through _log. _log drops output unless debug mode is on,
 * prefixes the caller's file and line through _make_message, and falls back to System.out when the
 * Log class cannot be loaded. info, logError and logException write whatever the debug switch
 * says.
 */
package jp.co.evrevan.framework.auth;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class Debug {
    // デバッグモードの設定（falseでLogが出力されない）
    private static boolean is_debug_mode;
    // Logにappnameを出力（区別しやすいようにアプリの名前を追加しておくと吉）
    private static String appName;
    // Logのスレッド情報を出力
    private static boolean is_print_thread_id = false;
    // Logの発行時にスタックトレースを出力
    private static boolean is_print_stacktrace = false;

    public static void init() {
        appName = "default_log";
        setDebugMode(false);
        setPrintThreadId(false);
        setPrintStacktrace(false);
    }

    public static void init(Context context) {
        appName = "default_log";
        // The default name set above is replaced at once, so log tags carry the app's package
        // name.
        setAppName(context.getPackageName());
        setDebugMode(false);
        setPrintThreadId(false);
        setPrintStacktrace(false);
    }

    private static void setAppName(String name) {
        appName = name;
    }

    public static void setDebugMode(boolean newMode) {
        is_debug_mode = newMode;
    }

    public static boolean isDebugMode() {
        return is_debug_mode;
    }
    
    public static void setPrintThreadId(boolean newMode) {
	is_print_thread_id = newMode;
    }

    public static void setPrintStacktrace(boolean newMode) {
	is_print_stacktrace = newMode;
    }    

	//////////////////////////////////////////////////////////////// 以下、ログ出力系
	

	// デバッグログの出力
    public static void log(Object printText) { 
	_log(printText.toString()); 
    }
    
    public static void log(byte[] printBytes) {
	// Each byte becomes two lowercase hex digits with no separator; for bytes 0x0A and 0xFF the
	// output is 0aff, because the formatter treats a negative byte as unsigned.
	StringBuilder sb = new StringBuilder();
	for (byte b : printBytes) {
	    sb.append(String.format("%02x", b));
	}
	_log(sb.toString());
    }
    
    public static void log(ArrayList<?> printArray) { 
	// Each non-null element goes out as its own log line; null elements are skipped.
	for (Object ele : printArray) {
	    if (ele == null)
		continue;
	    _log(ele.toString());
	} 
    }
    
    public static void log(Map<?, ?> printMap) {
	for (Map.Entry<?,?> entry : printMap.entrySet()){
	    Object key = entry.getKey();
	    Object value = entry.getValue();
	    
	    // Entries whose value is null are skipped, and each other entry is logged as "key :
	    // value".
	    if (value == null)
		continue;
	    _log(key.toString() + " : " + value.toString());
	}
    }

    public static void log(String []strings) {
	for (String s : strings) {
	    if (s == null)
		continue;
	    _log(s);
	}
    }

    private static void _log(String logtext) {
	if (is_debug_mode == false)
	    return;

	logtext = _make_message(logtext);
	try {
	    Log.d(appName, logtext);
	} catch (NoClassDefFoundError e) {
	    System.out.println(logtext);
	}

	// The stack trace follows the message only in debug mode, since _log has already returned
	// otherwise.
	if (is_print_stacktrace) {
	    printStackTrace();
	}
    }

    public static void info(String logtext) {
	logtext = _make_message(logtext);
	try {
	    Log.i(appName, logtext);
	} catch (NoClassDefFoundError e) {
	    System.out.println(logtext);
	}
    }

    public static void printStackTrace() {
	new Throwable().printStackTrace();
    }    

    // エラーログの出力
    public static void logError(String logtext) { 
	try {
	    // Formatting sits inside the try, so when Log is missing the caller prefix is still kept
	    // in the fallback.
	    logtext = _make_message(logtext);
	    Log.e(appName, logtext);
	} catch (NoClassDefFoundError e) {
	    // Without android Log, the message is wrapped in an Exception and its stack trace goes to
	    // standard error.
	    Exception ex = new Exception(logtext);
	    ex.printStackTrace();
	}
    }

    // 例外ログの出力
    public static void logException(Exception printException) { 
	try {
	    // No caller prefix is added here; Log.e attaches the exception's own trace.
	    Log.e(appName, "", printException);
	} catch (NoClassDefFoundError e) {
	    printException.printStackTrace();
	}
    }
    
    
    
    // 文字列の整形
    private static String _make_message(String body) {
	if (body == null)
	    body = "";

	// traces[0] is this method inside Debug, so class_name is Debug. The loop skips every Debug
	// frame and any reflection frame, and takes the first remaining frame as the caller.
	StackTraceElement traces[] = new Throwable().getStackTrace();

	String prefix = "";
	String class_name = traces[0].getClassName();
	for (StackTraceElement trace : traces) {

	    String trace_class_name = trace.getClassName();
	    if (trace_class_name.equals(class_name))
		continue;
	    /* Reflectionなどが呼んだものを除外 */
	    if (trace_class_name.equals("java.lang.reflect.Method"))
		continue;

	    // The thread id prefix is added only when a caller frame is found; if none is found, body
	    // comes back unchanged.
	    if (is_print_thread_id) {
		prefix += "[" +  Thread.currentThread().getId() + "]";
	    }
	    body = prefix + "[" + trace.getFileName() + ":" + trace.getLineNumber() + "] " + body;
	    break;
	}

	return body;
    }
}
