/*
 * Lazily created singleton handler. init must run before any crash, because saveException reads
 * the stored Context to open ACache. Each uncaught exception is logged, recorded as one more
 * ExceptionMessage appended to the cached list, and then passed to the default handler that
 * existed before init.
 */
package com.dortenix.bbqunhu;

import android.content.Context;

import com.dortenix.bbqunhu.cache.ACache;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.calnotia.modules.hessian.entity.ExceptionMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 全局异常捕获: 把未捕获的异常保存为ExceptionMessage列表放入ACache(key为ExceptionMessage.TAG),
 * 由Receiver上传至服务器, 然后交给系统默认的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = CrashHandler.class.getName();

	private static CrashHandler instance;
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * 初始化, 设置为程序默认的异常处理器
	 */
	public void init(Context context) {
		this.context = context;
		// The identity check stops a second init call from recording this handler as its own
		// predecessor, which would make uncaughtException call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		BaseLog.log(TAG, "uncaughtException:" + ex);
		// The save runs before delegating, because on Android the platform default handler usually
		// ends the process.
		saveException(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 保存异常信息, 追加到缓存中尚未上传的列表
	 */
	@SuppressWarnings("unchecked")
	private void saveException(Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.close();

		ExceptionMessage em = new ExceptionMessage();
		em.setMessage(ex.getMessage());
		em.setLocalizedMessage(ex.getLocalizedMessage());
		em.setStackTraceMessage(sw.toString());
		em.setHappenTime(BFTimeUtil.getDateTime());
		em.setPvCode(MApplication.P2V_CODE);// 平台和版本

		ACache cache = ACache.get(context);
		ArrayList<ExceptionMessage> ems = null;
		Object object = cache.getAsObject(ExceptionMessage.TAG);
		if (object != null) {
			// The cached list is copied into a new ArrayList, so appending never changes the
			// object the cache returned; the whole list is then written back under the same key.
			ems = new ArrayList<ExceptionMessage>((List<ExceptionMessage>) object);
		} else {
			ems = new ArrayList<ExceptionMessage>();
		}
		ems.add(em);
		cache.put(ExceptionMessage.TAG, ems);
	}
}
