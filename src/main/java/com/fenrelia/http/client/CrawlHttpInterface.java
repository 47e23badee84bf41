/*
 * Declares what a crawl client offers: GET and POST with a per-call timeout and cookie, building a
 * request, building a client, and reading or setting the proxy.
 */
package com.fenrelia.http.client;

import com.fenrelia.http.model.HttpMethod;
import com.fenrelia.http.proxy.CrawlHttpProxy;
import com.fenrelia.http.proxy.CrawlHttpProxyInterface;

import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

public interface CrawlHttpInterface {
	
	public CrawlHttpResponse doPost(String targetUrl,
			Map<String, String> headers,String data, String charset,
			int timeout, String cookie) throws Exception;
	
	public CrawlHttpResponse doGet(String targetUrl,
			Map<String, String> headers, String charset, 
			int timeout, String cookie) throws Exception;
	
	public HttpRequestBase getHttpRequest(HttpMethod method, String url,
			Map<String, String> headers, int timeout, String cookie);
	
	public CloseableHttpClient getHttpClient(String charset, int timeout);
	
	/**
	 * AbstractCrawlHttp returns CrawlHttpProxy here, so that type must be a
	 * CrawlHttpProxyInterface.
	 */
	public CrawlHttpProxyInterface getHttpProxy();
	
	public void setHttpProxy(CrawlHttpProxy aHttpProxy);
}
