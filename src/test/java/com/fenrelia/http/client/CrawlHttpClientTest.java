/*
 * Tests CrawlHttpClient against an embedded JDK HTTP server started once on a random local port.
 * The server has an echo endpoint, a GBK body endpoint, a cookie endpoint and a slow endpoint.
 * Replies are always GBK-encoded, so charset decoding is exercised. Cookies live in CookieStore's
 * static map keyed by a per-thread cookie key, so the reset method after each test clears both to
 * keep tests independent. Extra cases cover timeouts, refused connections and HTTPS against a
 * certificate that matches neither the trust store nor the host.
 */
package com.fenrelia.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fenrelia.http.cookie.CookieStore;
import com.fenrelia.http.cookie.CrawlHttpCookie;
import com.fenrelia.http.cookie.InternalMemoryCookieStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.ssl.SSLContexts;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CrawlHttpClientTest {

	private static final Map<String, String> NO_HEADERS = Collections.<String, String>emptyMap();
	private static HttpServer server;
	private static String base;
	/**
	 * Each test instance takes its client from the factory, but cookie state is shared through
	 * CookieStore's static fields.
	 */
	private CrawlHttpClient client = CrawlHttpEngineFactory.getCrawlHttpEngine();

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 lets the system pick a free port; base records the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets the second /slow request run while the first handler is still
		// sleeping.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/echo", ex -> reply(ex, ex.getRequestHeaders().getFirst("X-Name") + ":中文"));
		// The "\\A" delimiter makes Scanner return the whole request body as one token, decoded as
		// GBK.
		server.createContext("/post", ex -> reply(ex, new Scanner(ex.getRequestBody(), "GBK").useDelimiter("\\A").next()));
		server.createContext("/cookie", ex -> {
			if ("set".equals(ex.getRequestURI().getQuery())) {
				// The first cookie carries Path, Domain, Max-Age, Version and Expires attributes,
				// so the tests can check that only name=value pairs are stored.
				ex.getResponseHeaders().add("Set-Cookie", "a=1; Path=/; Domain=127.0.0.1; Max-Age=60; Version=1; Expires=Wed, 21 Oct 2037 07:28:00 GMT");
				ex.getResponseHeaders().add("Set-Cookie", "b=2");
			}
			// When no Cookie header was sent, String.valueOf turns the null into the text "null",
			// which several assertions expect.
			reply(ex, String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
		});
		server.createContext("/slow", ex -> {
			try {
				// Three seconds is well above the 300 ms timeout used in the timeout test.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			reply(ex, "late");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@After
	public void reset() {
		// This clears the shared cookies and the calling thread's cookie key, so no test sees
		// cookies or keys left by another.
		CookieStore.cookieMap.clear();
		CookieStore.cookieKey.remove();
	}

	/**
	 * Content length is the GBK byte count rather than the character count, for example 6 bytes
	 * for "名字" plus "=值". Closing the body stream finishes the exchange.
	 */
	public static void reply(HttpExchange aExchange, String aBody) throws IOException {
		byte[] bytes = aBody.getBytes("GBK");
		aExchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = aExchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	@Test
	public void getSendsHeadersAndDecodesBodyWithCharset() throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Name", "crawler");
		CrawlHttpResponse response = client.doGet(base + "/echo", headers, "GBK");
		assertEquals(200, response.getStatusCode());
		assertEquals("crawler:中文", response.getBody());
	}

	@Test
	public void postSendsDataEncodedWithCharset() throws Exception {
		assertEquals("名字=值", client.doPost(base + "/post", NO_HEADERS, "名字=值", "GBK").getBody());
	}

	@Test
	public void cookiesAreKeptPerThreadCookieKey() throws Exception {
		CookieStore store = client.getCookieStore();
		store.setCookieKey("one");
		client.doGet(base + "/cookie?set", NO_HEADERS, "GBK");
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("a", "1");
		expected.put("b", "2");
		// The parsed stored cookie string equals the plain map {a=1, b=2}, so none of the
		// attributes of cookie a became cookies.
		assertEquals(expected, new CrawlHttpCookie(store.getCookieValue("one")));
		assertEquals(expected, new CrawlHttpCookie(client.doGet(base + "/cookie", NO_HEADERS, "GBK").getBody()));

		// 另一个cookieKey的线程看不到这些cookie
		String[] other = new String[1];
		// A new thread with key "two" has no stored cookies, so the server receives no Cookie
		// header and answers "null".
		Thread thread = new Thread(() -> {
			store.setCookieKey("two");
			try {
				other[0] = client.doGet(base + "/cookie", NO_HEADERS, "GBK").getBody();
			} catch (Exception e) {
				other[0] = e.toString();
			}
		});
		thread.start();
		thread.join();
		assertEquals("null", other[0]);

		// 传入的cookie替换已保存的cookie
		assertEquals("c=3", client.doGet(base + "/cookie", NO_HEADERS, "GBK", 0, "c=3").getBody());
		assertEquals("c=3", client.doGet(base + "/cookie", NO_HEADERS, "GBK").getBody());
		// 没有'='的分段被跳过
		client.doGet(base + "/cookie?set", NO_HEADERS, "GBK", 0, "c=3;; d=4");
		expected.put("c", "3");
		expected.put("d", "4");
		assertEquals(expected, new CrawlHttpCookie(store.getCookieValue("one")));

		store.clearCookie("one");
		assertNull(store.getCookieValue("one"));
		assertEquals("null", client.doGet(base + "/cookie", NO_HEADERS, "GBK").getBody());
	}

	@Test
	public void clientUsesTheCookieStoreHandedIn() throws Exception {
		// The anonymous store always returns "own=1", which proves the client reads cookies from
		// the store it was built with.
		CrawlHttpClient own = new CrawlHttpClient(new InternalMemoryCookieStore() {
			@Override
			public String getCookieValue(String aCookieKey) {
				return "own=1";
			}
		});
		assertEquals("own=1", own.doGet(base + "/cookie", NO_HEADERS, "GBK").getBody());
	}

	@Test
	public void timeoutShorterThanServerDelayThrowsAndHoldsForThatCallOnly() throws Exception {
		try {
			// A 300 ms timeout against a 3000 ms delay must raise SocketTimeoutException, and
			// reaching fail means it did not.
			client.doGet(base + "/slow", NO_HEADERS, "GBK", 300, "");
			fail();
		} catch (SocketTimeoutException e) {
		}
		// This call gives no timeout and waits the full delay, which shows the 300 ms setting did
		// not persist.
		assertEquals("late", client.doGet(base + "/slow", NO_HEADERS, "GBK").getBody());
	}

	@Test(expected = IOException.class)
	public void nothingListeningThrows() throws Exception {
		int port;
		// The socket is bound to get a free port and then closed, so the connection is refused and
		// surfaces as an IOException.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		client.doGet("http://127.0.0.1:" + port + "/", NO_HEADERS, "GBK");
	}

	@Test
	public void httpsSkipsCertificateChecks() throws Exception {
		File keystore = File.createTempFile("other-host", ".p12");
		// The empty temp file is deleted so keytool creates a new store at that path instead of
		// reading an empty file.
		keystore.delete();
		keystore.deleteOnExit();
		// The key pair is self-signed for CN=other.example, so neither the chain nor the host name
		// matches 127.0.0.1.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "other",
				"-keyalg", "RSA", "-dname", "CN=other.example", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start().waitFor();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContexts.custom()
				.loadKeyMaterial(keystore, "secret".toCharArray(), "secret".toCharArray()).build()));
		https.createContext("/", ex -> reply(ex, "secure"));
		https.start();
		try {
			String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
			// Success here means the client skipped both certificate and host name checks.
			assertEquals("secure", client.doGet(url, NO_HEADERS, "GBK").getBody());

			// A separate plain JDK connection, built with AnyTrustStrategy and a no-op host name
			// verifier, checks that the server itself serves TLS correctly.
			SSLContext anyTrust = SSLContexts.custom().loadTrustMaterial(null, new AnyTrustStrategy()).build();
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.setSSLSocketFactory(anyTrust.getSocketFactory());
			connection.setHostnameVerifier(NoopHostnameVerifier.INSTANCE);
			assertEquals(200, connection.getResponseCode());
		} finally {
			https.stop(0);
		}
	}
}
