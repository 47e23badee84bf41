/*
 * Returns a new CrawlHttpClient with the default in-memory cookie store on each call.
 */
package com.fenrelia.http.client;

public class CrawlHttpEngineFactory {

	public static CrawlHttpClient getCrawlHttpEngine() {
		return new CrawlHttpClient();
	}
}
