/*
 * Contract for cookie storage keyed per thread. cookieKey is one thread-local shared by every
 * implementation, and cookieMap is one static map holding the cookie string for each key.
 */
package com.fenrelia.http.cookie;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * 管理cookie及其缓存
 * 
 * 用ThreadLocal管理cookieKey,将cookie放到静态内存中
 */
public interface CookieStore {

	/**
	 * A key set on one thread is not seen on other threads, so each thread must set its own key.
	 */
	static ThreadLocal<String> cookieKey = new ThreadLocal<String>();
	
	/**
	 * ConcurrentHashMap rejects null keys and values, so storing a null cookie throws.
	 */
	public static ConcurrentMap<String, String> cookieMap = new ConcurrentHashMap<String, String>();
	
	/**
	 * 返回当前线程的cookieKey
	 */
	public String getCookieKey();
	
	public void setCookieKey(String aCookieKey);
	
	/**
	 * 处理返回的cookie
	 * 
	 * 处理是以key-value的形式存在的累加形式
	 * @param aResponse
	 */
	public void handleCookie(CloseableHttpResponse aResponse);
	
	public void setCookieValue(String aCookieKey, String aCookieValue);
	
	public void setCookieValue(String aCookieValue);
	
	public String getCookieValue(String aCookieKey);
	
	public void clearCookie(String aCookieKey);
}
