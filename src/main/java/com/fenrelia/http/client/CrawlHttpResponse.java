/*
 * Wraps an HttpClient response as a status code plus a body string decoded with the given charset.
 */
package com.fenrelia.http.client;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 请求结果：状态码和按charset解码的响应内容
 * 
 * 响应随后即被关闭，所以在构造时读取
 */
public class CrawlHttpResponse {

	private int statusCode;
	private String body;
	
	public CrawlHttpResponse(CloseableHttpResponse aResponse, String aCharset) throws IOException {
		statusCode = aResponse.getStatusLine().getStatusCode();
		// A response without an entity leaves body null, so getBody can return null.
		if(aResponse.getEntity() != null) {
			body = EntityUtils.toString(aResponse.getEntity(), aCharset);
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}
}
