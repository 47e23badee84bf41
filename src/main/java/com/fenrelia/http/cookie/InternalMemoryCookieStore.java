/*
 * Keeps cookie strings in the static cookieMap, so every instance shares the value stored under
 * the same key.
 */
package com.fenrelia.http.cookie;

/**
 * 内部缓存cookie的地方
 */
public class InternalMemoryCookieStore extends AbstractCookieStore {

	/**
	 * Removes the entry, then stores the new value; a null value throws NullPointerException from
	 * the map.
	 */
	public void setCookieValue(String aCookieKey, String aCookieValue) {
		clearCookie(aCookieKey);
		cookieMap.put(aCookieKey, aCookieValue);
	}

	public void setCookieValue(String aCookieValue) {
		clearCookie(getCookieKey());
		cookieMap.put(getCookieKey(), aCookieValue);
	}
	
	public String getCookieValue(String aCookieKey) {
		return cookieMap.get(aCookieKey);
	}

	public void clearCookie(String aCookieKey) {
		cookieMap.remove(aCookieKey);
	}

	public void clearCookieAndMemcache(String aCookieKey) {
		cookieMap.remove(aCookieKey);
	}
}
