/*
 * Builds Apache HttpClient requests and clients for the crawler, all sharing one static pooled
 * connection manager. A static initializer registers plain and TLS socket factories, sets pool
 * limits and sets default 30-second timeouts. getHttpRequest creates a GET or POST with headers, a
 * Cookie header read from or saved to the cookie store, per-call timeouts and optional proxy
 * settings. That call stores the built RequestConfig and any proxy credentials in instance fields,
 * so getHttpClient must run after it to pick them up. Clients mark the manager as shared, so
 * closing a client leaves the pool open for the others.
 */
package com.fenrelia.http.client;

import com.fenrelia.http.cookie.CookieStore;
import com.fenrelia.http.cookie.InternalMemoryCookieStore;
import com.fenrelia.http.model.HttpMethod;
import com.fenrelia.http.proxy.CrawlHttpProxy;
import com.fenrelia.http.proxy.CrawlHttpServer;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

@SuppressWarnings("deprecation")
public abstract class AbstractCrawlHttp implements CrawlHttpInterface {

	/**
	 * Default timeouts in milliseconds, set once by the static initializer and used whenever a
	 * call passes a timeout of zero or less.
	 */
	private static int socketTimeout;
	private static int connectTimeout;
	private static int requestTimeout;
	/**
	 * One pool for every instance in the JVM; with max total and max per route both 500, requests
	 * to a single host can take the whole pool.
	 */
	protected static PoolingHttpClientConnectionManager phcm = null;
	
	private CrawlHttpProxy httpProxy = null;
	
	protected CookieStore cookieStore = new InternalMemoryCookieStore();
	/**
	 * Stays null until a request is built through a proxy; once set it is kept, and
	 * setHttpProxy(null) does not reset it, so getHttpClient keeps attaching it.
	 */
	protected CredentialsProvider  credentialsProvider = null;
	
	/**
	 * Last config built by getHttpRequest on this instance; getHttpClient uses it as the client
	 * default, so it is null until getHttpRequest has run.
	 */
	private RequestConfig requestConfig;
	
	static {
		//https请求跳过证书校验
		SSLConnectionSocketFactory scsf = null;
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			
			X509TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(
						X509Certificate[] xcs, String string)
						throws CertificateException {
				}

				public void checkServerTrusted(
						X509Certificate[] xcs, String string)
						throws CertificateException {
				}
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
			
			ctx.init(null, new TrustManager[]{tm}, null);
			
			scsf = new SSLConnectionSocketFactory(ctx,
					NoopHostnameVerifier.INSTANCE);//不校验主机名
				
		} catch (KeyManagementException e) {
			// A RuntimeException thrown from the static initializer surfaces as
			// ExceptionInInitializerError, and later uses of the class then fail to load it.
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
				.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.INSTANCE)
				.register("https", scsf)
				.build();
		
		phcm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		int maxTotal = 500;
		int maxPerRoute = 500;
		socketTimeout = 30000;
		connectTimeout = 30000;
		requestTimeout = 30000;
		phcm.setMaxTotal(maxTotal);
		phcm.setDefaultMaxPerRoute(maxPerRoute);
	}
	
	/**
	 * A timeout above zero replaces all three timeouts for this request only: 5000 gives 5000 ms
	 * for socket read, connect and pool lease, while 0 keeps 30000 for each. headers is iterated
	 * directly, so it must not be null.
	 */
	public HttpRequestBase getHttpRequest(HttpMethod method, String url,
			Map<String, String> headers, int timeout, String acookie) {
		
		// 只对本次请求生效，静态值是默认超时
		int callSocketTimeout = socketTimeout;
		int callConnectTimeout = connectTimeout;
		int callRequestTimeout = requestTimeout;
		if(timeout > 0) {
			callSocketTimeout = timeout;
			callConnectTimeout = timeout;
			callRequestTimeout = timeout;
		}
		
		HttpRequestBase httpRequest  = null;
		// Any method other than POST produces a GET, and a null method throws here.
		if(method.equals(HttpMethod.POST)){
			httpRequest = new HttpPost(url);
		}else{
			httpRequest = new HttpGet(url);
		}
		
		for(Map.Entry<String, String> e:headers.entrySet()){
			httpRequest.addHeader(e.getKey(), e.getValue());
		}
		
		String cookie = "";
		// A non-blank cookie argument is sent and also saved under the current thread's cookie
		// key, replacing the stored value; a blank one falls back to the stored value.
		if(StringUtils.isNotBlank(acookie)) {
			cookie = acookie;
			cookieStore.setCookieValue(cookieStore.getCookieKey(), acookie);
		} else {
			cookie = cookieStore.getCookieValue(cookieStore.getCookieKey());
		}
		
		if(StringUtils.isNotBlank(cookie)) {
			httpRequest.addHeader("Cookie", cookie);
		}
		
		// IGNORE_COOKIES stops HttpClient from handling Set-Cookie itself, so cookies are tracked
		// only through the cookie store.
		RequestConfig.Builder builder = RequestConfig.custom()
				.setSocketTimeout(callSocketTimeout)
				.setConnectTimeout(callConnectTimeout)
				.setConnectionRequestTimeout(callRequestTimeout)
				//不管服务器传回来啥cookie都忽略处理
				.setCookieSpec(CookieSpecs.IGNORE_COOKIES)
				.setExpectContinueEnabled(true);
		if(getHttpProxy() != null) {
			CrawlHttpServer chs = getHttpProxy().getHttpProxyHost();
			// The port is held as a string; a non-numeric port throws NumberFormatException here,
			// before any request is sent.
			HttpHost proxy = new HttpHost(chs.getIp(),
					Integer.parseInt(chs.getPort()));
			
			builder.setProxy(proxy);
			
			//用户名密码认证
			credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope(chs.getIp(),
					Integer.parseInt(chs.getPort())), 
					new UsernamePasswordCredentials(chs.getName(), chs.getPassword()));
		}
		
		// Kept in the field as well as set on the request, so the next getHttpClient call on this
		// instance uses the same config as its default.
		requestConfig = builder.build();
		// 注入setProxy()
		httpRequest.setConfig(requestConfig);
		
		return httpRequest;
	}

	/**
	 * Builds a new client on each call over the shared pool, adding the proxy credentials only
	 * when a proxied request has set them.
	 */
	public CloseableHttpClient getHttpClient(String charset, int timeout) {
		
		CloseableHttpClient httpClient = null;
		if(credentialsProvider != null) {
			httpClient = HttpClients.custom()
					.setConnectionManager(phcm)
					.setConnectionManagerShared(true)
					.setDefaultRequestConfig(requestConfig)
					.setDefaultCredentialsProvider(credentialsProvider)
					.build();
		} else {
			httpClient = HttpClients.custom()
					.setConnectionManager(phcm)
					.setConnectionManagerShared(true)
					.setDefaultRequestConfig(requestConfig)
					.build();
		}
		
		return httpClient;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public CrawlHttpProxy getHttpProxy() {
		return httpProxy;
	}

	public void setHttpProxy(CrawlHttpProxy aHttpProxy) {
		httpProxy = aHttpProxy;
	}
}
