/*
 * Static logging facade over android.util.Log with three families: public* methods always log,
 * while v/d/i/w/e and private* log only when SHOW_STATE or SHOW_STATE_SDCARD is true. Every family
 * ends in log(), which prefixes the tag with "FNSdk_". log() then offers the text to registered
 * listeners, whose first regex match may swallow it. Otherwise it writes to Logcat in chunks of at
 * most 3000 characters. Toast helpers use the same gating and post to the UI thread, and
 * markDebugTipsByDay uses SharedPreUtil flags to log a tip at INFO once per day.
 */
package com.fensatec.common.log;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.fensatec.common.data.SharedPreUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** 日志工具类 */
public class FNLog {
	
	/** 日志显示状态 */
	private static boolean SHOW_STATE = false;
	/** 系统日志等级是否允许 VERBOSE 输出 (Log.isLoggable) */
	private static final boolean SHOW_STATE_SDCARD = isDebug();

	/**
	 * 日志过滤监听器集合
	 * <p>具体匹配逻辑,参考: {@link #dispatchIntercept(int, String, String, String)}</p>
	 */
	private static final CopyOnWriteArrayList<LogListener> LOG_LISTENERS = new CopyOnWriteArrayList<>();

	/**
	 * Null is ignored; duplicates are kept and appended at the end. Order matters because
	 * dispatchIntercept stops at the first listener whose regex matches.
	 */
	public static void addListener(LogListener listener) {
		if (listener == null) {
			return;
		}
		Log.i(TAG_LOG, "addInterceptListener >> isIntercept:" + listener.isIntercept() + " regex:" + listener.getMessageRegex());
		LOG_LISTENERS.add(listener);
	}

	/**
	 * List.remove drops only the first occurrence, so a listener added twice needs two calls.
	 */
	public static void removeListener(LogListener listener) {
		if (listener == null) {
			return;
		}
		LOG_LISTENERS.remove(listener);
	}

	public static void clearListeners() {
		LOG_LISTENERS.clear();
	}

	/**
	 * Runs once during class initialisation to fix SHOW_STATE_SDCARD. TAG_LOG is a compile-time
	 * constant, so it is usable here even though it is declared further down.
	 */
	private static boolean isDebug(){
		if(Log.isLoggable(TAG_LOG,Log.VERBOSE)){
			Log.d(TAG_LOG, "FN LOG >> isLoggable:" + true);
			return true;
		}
		Log.w(TAG_LOG, "FN LOG >> Formal Model ~");
		return false;
	}
	
	/** 设置是否在控制台显示日志*/
	public static void setDebug(boolean debug) {
		Log.d(TAG_LOG, "FN LOG setDebug = " + debug);
		SHOW_STATE = debug;
	}
	
	/** 手动检测是否显示调试日志 */
	public static void checkDebug(){
		// 已经开启调试日志时,不再检测
		if (SHOW_STATE || SHOW_STATE_SDCARD) {
			return;
		}
		Log.v(TAG_LOG, "FN LOG checkDebug >>");
		// Re-reads the device log level at call time, so a level raised after class load can still
		// enable gated output. This line is reached only while SHOW_STATE is false, so it can only
		// switch logging on.
		SHOW_STATE = Log.isLoggable(TAG_LOG,Log.VERBOSE);
        if(SHOW_STATE) {
        	Log.i(TAG_LOG, "FN LOG checkDebug >> isLoggable:" + true);
        }
	}
	
	/** 日志标签 */
	private static final String TAG_LOG = "FNSdk", MARK_DEBUG_TIPS = "[DebugTips]";

	/** 标识是调试时需要注意的提示日志 */
	public static void markDebugTips(String tag,String msg) {
		// Goes through the gated path, so these tips vanish when debug is off.
		protectedLog(Log.WARN, tag, MARK_DEBUG_TIPS + " " + msg);
	}

	/** 一天以内只显示一次的DebugTips */
	public static void markDebugTipsByDay(Context context,String simpleTag,String tag,String msg) {
		// The key is the prefix plus an 8-digit yyyyMMdd string in the default locale and local
		// time zone. For simpleTag "Pay" the key is "DebugTipsByDay_Pay_" followed by eight
		// digits. The first call of a day logs at INFO and stores the flag; later calls that day
		// drop to gated VERBOSE.
		Date date = new Date();
		String dateStr = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
		String prefix = "DebugTipsByDay_" + simpleTag + "_";
		String key = prefix + dateStr;
		boolean contains = SharedPreUtil.getBoolean(context,key, false);
		if(contains){
			privateLog(Log.VERBOSE,tag,"[" + key + "] " + msg);
		}else{
			protectedLog(Log.INFO,tag,"[" + key + "] " + msg);
			Map<String, ?> all = SharedPreUtil.getAll(context);
			if(all != null){
				Set<String> set = all.keySet();
				if(!set.isEmpty()){
					// 移除非当日的SP值,避免SP文件持续膨胀的情况
					for(String k : set){
						// A key with the same prefix and the same length differs only in its 8
						// date digits, so this removes earlier days' flags for this simpleTag.
						// Today's key is written only after this loop.
						if(k.startsWith(prefix)){
							if(k.length() == key.length()){
								SharedPreUtil.removeKey(context,k);
							}
						}
					}
				}
			}
			SharedPreUtil.putBoolean(context,key, true);
		}
	}

	//************************************
	//*     日志输出(强制打印日志)          *
	//************************************

	/**
     * 强制性输出调试日志<br>
	 * <p>不受debug开关控制,会在上线后打印,使用时请确保未上线忘记删除的情况下不会带来影响</p>
     */

	public static void publicV(String msg) {
		publicV(null, msg);
	}

	/**
	 * A call with two String arguments binds to the (tag, msg) overload, not this one, because
	 * String is more specific than Object; the same holds for every family below.
	 */
	public static void publicV(String msg, Object obj) {
		publicV(null, msg, obj);
	}

	public static void publicV(String tag, String msg) {
		publicLog(Log.VERBOSE, tag, msg);
	}

	public static void publicV(String tag, String msg, Object obj) {
		// Example: msg "count" with obj 5 becomes "count 5 ", and a null obj adds " null ".
		publicLog(Log.VERBOSE, tag, msg + getObjectToString(obj));
	}

	public static void publicD(String msg) {
		publicD(null, msg);
	}

	public static void publicD(String msg, Object obj) {
		publicD(null, msg, obj);
	}

	public static void publicD(String tag, String msg) {
		publicLog(Log.DEBUG, tag, msg);
	}

	public static void publicD(String tag, String msg, Object obj) {
		publicLog(Log.DEBUG, tag, msg + getObjectToString(obj));
	}

	public static void publicI(String msg) {
		publicI(null, msg);
	}

	public static void publicI(String msg, Object obj) {
		publicI(null, msg, obj);
	}

	public static void publicI(String tag, String msg) {
		publicLog(Log.INFO, tag, msg);
	}

	public static void publicI(String tag, String msg, Object obj) {
		publicLog(Log.INFO, tag, msg + getObjectToString(obj));
	}

	public static void publicW(String msg) {
		publicW(null, msg);
	}

	public static void publicW(String msg, Object obj) {
		publicW(null, msg, obj);
	}

	public static void publicW(String tag, String msg) {
		publicLog(Log.WARN, tag, msg);
	}

	public static void publicW(String tag, String msg, Object obj) {
		publicLog(Log.WARN, tag, msg + getObjectToString(obj));
	}

	public static void publicE(String msg) {
		publicE(null, msg);
	}

	public static void publicE(String msg, Object obj) {
		publicE(null, msg, obj);
	}

	public static void publicE(String tag, String msg) {
		publicLog(Log.ERROR, tag, msg);
	}

	public static void publicE(String tag, String msg, Object obj) {
		publicLog(Log.ERROR, tag, msg + getObjectToString(obj));
	}

	//************************************
	//*       业务内容的输出				   *
	//************************************

	/** 
     * 业务内容用的日志显示<br>
     * 受{@link #SHOW_STATE}或{@link #SHOW_STATE_SDCARD}控制<br>
     * 
     */

	public static void v(String msg) {
		// The flags are read on every call, so setDebug takes effect immediately for all gated
		// methods.
		v(null, msg);
	}

	public static void v(String msg, Object obj) {
		v(null, msg, obj);
	}

	public static void v(String tag, String msg) {
		protectedLog(Log.VERBOSE, tag, msg);
	}

	public static void v(String tag, String msg, Object obj) {
		protectedLog(Log.VERBOSE, tag, msg + getObjectToString(obj));
	}

	public static void d(String msg) {
		d(null, msg);
	}

	public static void d(String msg, Object obj) {
		d(null, msg, obj);
	}

	public static void d(String tag, String msg) {
		protectedLog(Log.DEBUG, tag, msg);
	}

	public static void d(String tag, String msg, Object obj) {
		protectedLog(Log.DEBUG, tag, msg + getObjectToString(obj));
	}

	public static void i(String msg) {
		i(null, msg);
	}

	public static void i(String msg, Object obj) {
		i(null, msg, obj);
	}

	public static void i(String tag, String msg) {
		protectedLog(Log.INFO, tag, msg);
	}

	public static void i(String tag, String msg, Object obj) {
		protectedLog(Log.INFO, tag, msg + getObjectToString(obj));
	}

	public static void w(String msg) {
		w(null, msg);
	}

	public static void w(String msg, Object obj) {
		w(null, msg, obj);
	}

	public static void w(String tag, String msg) {
		protectedLog(Log.WARN, tag, msg);
	}

	public static void w(String tag, String msg, Object obj) {
		protectedLog(Log.WARN, tag, msg + getObjectToString(obj));
	}

	public static void e(String msg) {
		e(null, msg);
	}

	public static void e(String msg, Object obj) {
		e(null, msg, obj);
	}

	public static void e(String tag, String msg) {
		protectedLog(Log.ERROR, tag, msg);
	}

	public static void e(String tag, String msg, Object obj) {
		protectedLog(Log.ERROR, tag, msg + getObjectToString(obj));
	}

	//************************************
	//*              内部用日志显示             *
	//************************************

	/**
	 * 内部用的日志显示
	 * <p>受{@link #SHOW_STATE}或{@link #SHOW_STATE_SDCARD}控制</p>
	 */

	public static void privateV(String msg) {
		// privateLog and protectedLog use the same condition, so these behave exactly like
		// v/d/i/w/e.
		privateV(null, msg);
	}

	public static void privateV(String msg, Object obj) {
		privateV(null, msg, obj);
	}

	public static void privateV(String tag, String msg) {
		privateLog(Log.VERBOSE, tag, msg);
	}

	public static void privateV(String tag, String msg, Object obj) {
		privateLog(Log.VERBOSE, tag, msg + getObjectToString(obj));
	}

	public static void privateD(String msg) {
		privateD(null, msg);
	}

	public static void privateD(String msg, Object obj) {
		privateD(null, msg, obj);
	}

	public static void privateD(String tag, String msg) {
		privateLog(Log.DEBUG, tag, msg);
	}

	public static void privateD(String tag, String msg, Object obj) {
		privateLog(Log.DEBUG, tag, msg + getObjectToString(obj));
	}

	public static void privateI(String msg) {
		privateI(null, msg);
	}

	public static void privateI(String msg, Object obj) {
		privateI(null, msg, obj);
	}

	public static void privateI(String tag, String msg) {
		privateLog(Log.INFO, tag, msg);
	}

	public static void privateI(String tag, String msg, Object obj) {
		privateLog(Log.INFO, tag, msg + getObjectToString(obj));
	}

	public static void privateW(String msg) {
		privateW(null, msg);
	}

	public static void privateW(String msg, Object obj) {
		privateW(null, msg, obj);
	}

	public static void privateW(String tag, String msg) {
		privateLog(Log.WARN, tag, msg);
	}

	public static void privateW(String tag, String msg, Object obj) {
		privateLog(Log.WARN, tag, msg + getObjectToString(obj));
	}

	public static void privateE(String msg) {
		privateE(null, msg);
	}

	public static void privateE(String msg, Object obj) {
		privateE(null, msg, obj);
	}

	public static void privateE(String tag, String msg) {
		privateLog(Log.ERROR, tag, msg);
	}

	public static void privateE(String tag, String msg, Object obj) {
		privateLog(Log.ERROR, tag, msg + getObjectToString(obj));
	}

	/** 强制显示日志 */
	protected static void publicLog(int logLevel, String tag, String msg) {
		// Passes true, so only a listener intercept can stop this output.
		log(logLevel, tag, msg, true);
	}
	/** 业务日志 SHOW_STATE 或 SHOW_STATE_SDCARD > log */
	protected static void protectedLog(int logLevel, String tag, String msg) {
		log(logLevel, tag, msg, SHOW_STATE || SHOW_STATE_SDCARD);
	}

	/** 内部日志 SHOW_STATE 或 SHOW_STATE_SDCARD > log */
	protected static void privateLog(int logLevel, String tag, String msg) {
		log(logLevel, tag, msg, SHOW_STATE || SHOW_STATE_SDCARD);
	}

	private static void log(int logLevel, String tag, String msg, boolean enableFlag) {
		if(!enableFlag) {
			return;
		}
		// The "null" substitute applies only without a tag. With a tag, text is rebuilt from the
		// raw msg, so a null msg yields "tag : null".
		String text = TextUtils.isEmpty(msg) ? "null" : msg;
		String finalTag;
		if (!TextUtils.isEmpty(tag)) {
			// Example: tag "Pay" with msg "ok" gives the Logcat tag "FNSdk_Pay" and the text "Pay
			// : ok".
			finalTag = TAG_LOG + "_" + tag;
			text = tag + " : " + msg;
		} else {
			finalTag = TAG_LOG;
		}
		/*日志拦截过滤机制最低侵入,仅能过滤通过此 FNLog 方式打印的日志*/
		if (dispatchIntercept(logLevel, finalTag, tag, text)) {
			return;
		}
		// 按 LOG_MAX_LENGTH 分段输出,避免单条日志过长被截断
		while (!TextUtils.isEmpty(text)) {
			int length = text.length();
			// Example: 7000 characters print as 3000, 3000 and 1000. The final substring(len)
			// returns "", which ends the loop.
			int len = Math.min(length, LOG_MAX_LENGTH);
			String sub = text.substring(0, len);
			switch (logLevel) {
				case Log.VERBOSE:
					Log.v(finalTag, sub);
					break;
				case Log.DEBUG:
					Log.d(finalTag, sub);
					break;
				case Log.INFO:
					Log.i(finalTag, sub);
					break;
				case Log.WARN:
					Log.w(finalTag, sub);
					break;
				case Log.ERROR:
					Log.e(finalTag, sub);
					break;
				case Log.ASSERT:
					Log.wtf(finalTag, sub);
					break;
				// An unrecognised level prints nothing, but the text is still consumed, so the
				// loop ends.
				default:
					break;
			}
			try {
				text = text.substring(len);
			}catch (Exception e){
				text = null;
			}
		}
	}

	/**
	 * 日志过滤拦截分发
	 */
	private static boolean dispatchIntercept(int logLevel, String finalTag, String tag, String msg) {
		// With no listeners, the event object is not even allocated.
		if (LOG_LISTENERS.isEmpty()) {
			return false;
		}
		LogEvent event = new LogEvent(logLevel, finalTag, tag, msg);
		// The iteration runs over a snapshot of the copy-on-write list, so listeners added or
		// removed meanwhile do not affect this pass. Null entries are skipped.
		for (LogListener listener : LOG_LISTENERS) {
			if (listener == null) {
				continue;
			}
			try {
				String regex = listener.getMessageRegex();
				// The regex sees the text with any "tag : " prefix. A listener without a regex
				// never matches.
				if (!TextUtils.isEmpty(regex) && msg != null && isRegexMatched(msg, regex)) {
					listener.onFilterLog(event);
					// The first match decides: later listeners are not consulted even if their
					// regex would also match. If getMessageRegex or onFilterLog throws, the catch
					// below prints it and the loop moves on to the next listener.
					return listener.isIntercept();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return false;
	}

	private static boolean isRegexMatched(String msg, String regex) {
		try {
			// The pattern is compiled on every call. find() accepts a partial match, so "timeout"
			// matches "Net : timeout after 5s".
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(msg);
			return matcher.find();
		} catch (PatternSyntaxException e) {
			// An invalid regex is reported straight to Log, bypassing the debug flags, and counts
			// as no match.
			Log.e(TAG_LOG, "Invalid log regex: " + regex, e);
			return false;
		}
	}

	//************************************
	//*               Toast提示             *
	//************************************
	/**
	 * 强制显示Toast<br>
	 * 不受{@link #SHOW_STATE}控制<br>
	 * {@link android.widget.Toast#LENGTH_SHORT}
	 */
	public static void toast(Activity activity, int stringId){
		// Always shown, in short duration.
		toast(activity, stringId,false);
	}

	/**
	 * 强制显示Toast<br>
	 * 不受{@link #SHOW_STATE}控制<br>
	 */
	public static void toast(Activity activity, int stringId,boolean isLongTime){
		toast(activity, stringId,isLongTime,true);
	}

	/**
	 * 显示Toast
	 * 可按enableFlag控制开关，不按{@link #SHOW_STATE}控制<br>
	 */
	public static void toast(Activity activity, int stringId,boolean isLongTime,boolean enableFlag){
		// getString runs before the null check in the private overload, so activity must be
		// non-null here.
		toast(activity, activity.getString(stringId),isLongTime,enableFlag);
	}

	/**
	 * 强制显示Toast<br>
	 * 不受debug开关控制,会在上线后打印,使用时请确保未上线忘记删除的情况下不会带来影响<br>
	 * {@link android.widget.Toast#LENGTH_SHORT}
	 */
	public static void toast(Activity activity,String msg){
		toast(activity, msg,false);
	}

	/**
	 * 强制显示Toast<br>
	 * 不受debug开关控制,会在上线后打印,使用时请确保未上线忘记删除的情况下不会带来影响<br>
	 */
	public static void toast(final Activity activity, String msg, boolean isLongTime){
		toast(activity, msg,isLongTime,true);
	}

	/**
	 * 业务内容用的Toast<br>
	 * 受{@link #SHOW_STATE}或{@link #SHOW_STATE_SDCARD}控制<br>
	 * {@link android.widget.Toast#LENGTH_SHORT}
	 */
	public static void protectedToast(final Activity activity, int stringId){
		protectedToast(activity, stringId,false);
	}

	/**
	 * 业务内容用的Toast<br>
	 * 受{@link #SHOW_STATE}或{@link #SHOW_STATE_SDCARD}控制<br>
	 */
	public static void protectedToast(final Activity activity, int stringId,boolean isLongTime){
		protectedToast(activity, activity.getString(stringId),isLongTime);
	}

	/**
	 * 业务内容用的Toast<br>
	 * 受{@link #SHOW_STATE}或{@link #SHOW_STATE_SDCARD}控制<br>
	 * {@link android.widget.Toast#LENGTH_SHORT}
	 */
	public static void protectedToast(final Activity activity, String msg){
		protectedToast(activity, msg,false);
	}

	/**
	 * 业务内容用的Toast<br>
	 * 受{@link #SHOW_STATE}或{@link #SHOW_STATE_SDCARD}控制<br>
	 */
	public static void protectedToast(final Activity activity, String msg, boolean isLongTime){
		// The flags are evaluated at call time, the same as for protectedLog.
		toast(activity, msg,isLongTime,SHOW_STATE || SHOW_STATE_SDCARD);
	}

	/**
	 * 在UI线程居中显示Toast
	 * 可按enableFlag控制开关，不按{@link #SHOW_STATE}控制<br>
	 */
	private static void toast(final Activity activity, final String msg, final boolean isLongTime, final boolean enableFlag){
		if(!enableFlag)
			return;
		// The toast text also goes to the gated INFO log under tag "Toast", so forced toasts are
		// logged only when debug is on.
		i("Toast",msg);
		// A null activity still gets the log line but no toast.
		if(activity == null)
			return;

		// A Toast must be created on a thread with a Looper; runOnUiThread runs the task at once
		// if the caller is already on the UI thread, otherwise it posts it.
		activity.runOnUiThread(new Runnable() { 
	        @Override 
	        public void run() {
	        	Toast toast = Toast.makeText(activity, msg, isLongTime?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
	        	toast.show();
	        } 
	    }); 
	}
	
	/**
	 * The surrounding spaces keep obj apart from msg when the two are concatenated.
	 */
	private static String getObjectToString(Object obj){
		if(obj == null)
			return " null ";
		return " " + obj + " ";
	}

	//************************************
	//*               日志监听器定义             *
	//************************************

	private static final int LOG_MAX_LENGTH = 3000;

	/**
	 * 日志监听器
	 * <p>基于这里的监听器自行对日志进行判断并重定向,满足条件后不会进入下面的 Logcat 输出</p>
	 */
	public interface LogListener {

		/** 接收日志事件并处理 */
		void onFilterLog(LogEvent event);

		/** 日志全消息内容的正则匹配 */
		String getMessageRegex();

		/**
		 * 过滤操作是否拦截后续的日志输出动作
		 *
		 * <ul>
		 * <li>{@code true}：后续指定Logcat日志打印不再执行</li>
		 * <li>{@code false}：后续指定Logcat日志还打印</li>
		 * </ul>
		 *
		 */
		boolean isIntercept();
	}

	/**
	 * Immutable snapshot built once per dispatch and handed only to the matching listener. tag is
	 * the full "FNSdk…" tag, addTag is the caller's tag and may be null, and message is the text
	 * after prefixing.
	 */
	public static final class LogEvent {

		/** 日志等级 {@link Log} */
		public final int logLevel;

		/** 原始完整Tag */
		public final String tag;

		/** Add Tag 添加Tag */
		public final String addTag;

		/** 之前的原始输出日志 */
		public final String message;

		/**
		 * The constructor is private, so only FNLog creates events; listeners just read the final
		 * fields.
		 */
		private LogEvent(int logLevel, String originFullTag, String addTag, String message) {
			this.logLevel = logLevel;
			this.tag = originFullTag;
			this.addTag = addTag;
			this.message = message;
		}
	}
}
