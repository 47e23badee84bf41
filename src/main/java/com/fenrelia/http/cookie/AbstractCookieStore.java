/*
 * Shared cookie handling for stores. The cookie key comes from the thread-local in CookieStore,
 * and Set-Cookie headers from a response are parsed and merged into the value stored under that
 * key. Subclasses decide how values are saved and read.
 */
package com.fenrelia.http.cookie;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.client.methods.CloseableHttpResponse;

public abstract class AbstractCookieStore implements CookieStore {

	public void handleCookie(CloseableHttpResponse aResponse) {
		
		String cookie  = analysisCookie(aResponse);
		if(StringUtils.isNotBlank(cookie)) {
			setCookieValue(getCookieKey(), cookie);
		}
	}
	
	public String getCookieKey() {
		// Returns empty instead of null when unset or blank, so threads that never set a key all
		// share one entry.
		return StringUtils.isBlank(cookieKey.get())?"":cookieKey.get();
	}
	public void setCookieKey(String aCookieKey) {
		cookieKey.set(aCookieKey);
	}
	
	/** 
	 * 解析响应中的Set-Cookie，与已保存的cookie合并
	 *  
	 * @return 合并后的cookie字符串
	 */
	private String analysisCookie(CloseableHttpResponse aResponse) {
		HeaderIterator it = aResponse.headerIterator("Set-Cookie");  
		// 不需要保存的cookie字段
		String uncheckedName = "expires|max-age|path|domain|version|p3p|cp"; 
		String aCookieKey = getCookieKey();
		
		if(aCookieKey != null && it != null) {
			
			// Starts from the stored cookie, so new names are added and same names are
			// overwritten: stored "a=1;b=2" with Set-Cookie "b=3; Path=/" gives a=1 and b=3.
			CrawlHttpCookie aHttpCookie = new CrawlHttpCookie(getCookieValue(aCookieKey));
			
			while (it.hasNext()) {  
				Header h = (Header) it.next();  
				// Set-Cookie处理  
				// 例子:WULV=80088D0C5AD2C22EED5FCFCCAFFYYB2B;  
				// Version=1;Path=/;Domain=baidu.com  
				String[] cookies = h.getValue().split(";");  
				for (String kv : cookies) {// 循环取出cookie  
					String[] arr = kv.split("=", 2);  
					if (arr.length == 2) {  
						String key = arr[0].trim();
						// 过滤无需保存的cookie字段
						if(("|" + uncheckedName + "|").indexOf("|" + key.toLowerCase() + "|") != -1) {
							continue;
						}
						aHttpCookie.setCookie(key, arr[1].trim());
					}  
				}
			}
			
			return aHttpCookie.toString();
		}
		
		return "";
	}  
}
