/*
 * Parses a "name=value;name=value" cookie string into a map and writes the map back in the same
 * form.
 */
package com.fenrelia.http.cookie;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CrawlHttpCookie extends HashMap<String, String> {
	
	private static final long serialVersionUID = 1L;
	
	public CrawlHttpCookie() {
		
	}
	
	public CrawlHttpCookie(String aCookie) {
		if(StringUtils.isNotBlank(aCookie)) {
			String[] cookies = aCookie.split(";");
			for(String kv:cookies) {
				// Limit 2 keeps any '=' inside a value; parts without '=' are dropped.
				String[] arr = kv.split("=", 2);
				if(arr.length == 2) {
					put(arr[0].trim(), arr[1].trim());
				}
			}
		}
	}
	
	public void setCookie(String key, String value) {
		put(key, value);
	}
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		int i = 0;
		int size = entrySet().size();
		// Entries come out in HashMap order, so the output order may differ from the input order.
		for(Map.Entry<String, String> e:entrySet()) {
			sb.append(e.getKey() + "=" + e.getValue());
			i++;
			if(i < size) {
				sb.append(";");
			}
		}
		
		return sb.toString();
	}
}
