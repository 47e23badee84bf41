package com.fenrelia.http.client;

public class CrawlHttpEngineFactory {

	public static CrawlHttpClient getCrawlHttpEngine() {
		CrawlHttpClient crawlHttp = new CrawlHttpClient();
		
		return crawlHttp;
	}
}
