package com.dortenix.bbqunhu.service;

import com.calnotia.modules.hessian.HessianInterface;
import com.caucho.hessian.client.HessianProxyFactory;
import com.dortenix.bbqunhu.core.BaseLog;

import java.net.MalformedURLException;

/**
 * Hessian 远程服务的代理工厂。服务器地址是一个设置：默认指向本机的服务器（127.0.0.1:PORT），
 * 可用 setUrl 改指他处。
 */
public class Hessian {
	private static final String TAG = Hessian.class.getName();
	public static final int PORT = 8099;
	private static String url = "http://127.0.0.1:" + PORT + "/hessian";

	private HessianProxyFactory factory;
	private ClassLoader classLoader;
	private int timeOut = 10 * 1000;

	public Hessian(ClassLoader classLoader) {
		this.classLoader = classLoader;
		factory = new HessianProxyFactory(classLoader);
		setTimeOut(timeOut);
	}

	public static String getUrl() {
		return url;
	}

	public static void setUrl(String url) {
		Hessian.url = url;
	}

	/**
	 * 获取远程服务的代理；地址有误时返回 null
	 */
	public HessianInterface getServiceHessianInstance() {
		try {
			return (HessianInterface) factory.create(HessianInterface.class, url, classLoader);
		} catch (MalformedURLException e) {
			BaseLog.log(TAG, "url:" + url);
			e.printStackTrace();
			return null;
		}
	}

	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * 连接与读取的超时（毫秒），对已取得的代理的后续请求同样生效
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
		factory.setConnectTimeout(timeOut);
		factory.setReadTimeout(timeOut);
	}
}
