/*
 * Runs GET and POST calls through the request and client built by the base class, passes each
 * response to the cookie store and wraps it in a CrawlHttpResponse. The short overloads pass
 * timeout 0, which keeps the default timeouts, and an empty cookie, which sends the stored one.
 * Each call closes the response and aborts the request in a finally block, then rethrows any
 * caught exception.
 */
package com.fenrelia.http.client;

import com.fenrelia.http.cookie.CookieStore;
import com.fenrelia.http.model.HttpMethod;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class CrawlHttpClient extends AbstractCrawlHttp {

	public CrawlHttpResponse doPost(String url, Map<String, String> headers,String data,
			String charset) throws Exception {
		return this.doPost(url, headers, data, charset, 0, "");
	}

	public CrawlHttpResponse doPost(String url, Map<String, String> headers,
			String data, String charset, int timeout, String cookie) throws Exception {

		CrawlHttpResponse httpResponse = null;
		Exception ex = null;
		
		// A null cookie becomes empty so that getHttpRequest falls back to the stored cookie.
		if(cookie == null)
			cookie = "";
		HttpRequestBase httpRequest = this.getHttpRequest(HttpMethod.POST,url, headers, timeout, cookie);
		CloseableHttpResponse response = null;
		try {
			CloseableHttpClient aHttpClient = this.getHttpClient(charset, timeout);
			
			// Blank data sends the POST with no body; any other data is encoded with the given
			// charset.
			if (StringUtils.isNotBlank(data)) {
				StringEntity httpEntity = new StringEntity(data,charset);
				((HttpPost) httpRequest).setEntity(httpEntity);
			}
			
			response = aHttpClient.execute(httpRequest);
			// Set-Cookie values are merged into the stored cookie before wrapping, so the next
			// call on this thread sends them.
			cookieStore.handleCookie(response);
			
			httpResponse = new CrawlHttpResponse(response, charset);
		} catch (Exception e) {
			ex = e;
		} finally {
			
			// The response is closed after the wrapper is built, so anything the wrapper needs
			// from the entity has to be read in its constructor.
			if(response != null) {
				response.close();
			}
			if(response != null && response.getEntity() != null) {
				EntityUtils.consume(response.getEntity());
			}
			if (httpRequest != null) {
				httpRequest.abort();
			}
			// Rethrown only after cleanup, so the caller sees the original exception; the return
			// below is reached only on success.
			if (ex != null) {
				throw ex;
			}
		}
		
		return httpResponse;
	}

	public CrawlHttpResponse doGet(String targetUrl,
			Map<String, String> headers, String charset) throws Exception {
		return this.doGet(targetUrl, headers, charset, 0, "");
	}
	
	public CrawlHttpResponse doGet(String targetUrl,
			Map<String, String> headers, String charset, int timeout, String cookie) throws Exception {
		Exception ex = null;
		CrawlHttpResponse httpResponse = null;
		if(cookie == null)
			cookie = "";
		HttpRequestBase httpRequest = this.getHttpRequest(HttpMethod.GET,
				targetUrl, headers, timeout, cookie);
		CloseableHttpResponse response = null;
		try {
			CloseableHttpClient aHttpClient = this.getHttpClient(charset, timeout);
			
			response = aHttpClient.execute(httpRequest);
			cookieStore.handleCookie(response);
			
			httpResponse = new CrawlHttpResponse(response, charset);
		} catch (Exception e) {
			ex = e;
		} finally {
			
			if(response != null) {
				response.close();
			}
			if(response != null && response.getEntity() != null) {
				EntityUtils.consume(response.getEntity());
			}
			if (httpRequest != null) {
				httpRequest.abort();
			}
			
			if(ex != null) {
				throw ex;
			}
		}
		
		return httpResponse;
	}
	
	/**
	 * A null store keeps the default in-memory store from the base class.
	 */
	public CrawlHttpClient(CookieStore aCookieStore) {
		if(aCookieStore != null)
			cookieStore = aCookieStore;
	}
	
	public CrawlHttpClient() {
		
	}
}
