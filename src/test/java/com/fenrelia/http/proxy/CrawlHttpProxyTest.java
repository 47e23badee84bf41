/*
 * Runs CrawlHttpClient through fake proxy servers that reply with their own name, the request URI
 * they received and any Proxy-Authorization header. One test loads two servers from a
 * properties-style config and checks that successive requests alternate between them. The other
 * gives a single server with credentials and checks that the client answers the proxy's 407 Basic
 * challenge. Target hosts use the reserved .invalid domain, so responses can only come from the
 * proxies.
 */
package com.fenrelia.http.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fenrelia.http.client.CrawlHttpClient;
import com.fenrelia.http.client.CrawlHttpClientTest;
import com.fenrelia.http.client.CrawlHttpEngineFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CrawlHttpProxyTest {

    private static final Map<String, String> NO_HEADERS = Collections.<String, String>emptyMap();

    /** A proxy that answers with its name and the request URI it saw. */
    private static HttpServer proxy(String ip, String name) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(ip, 0), 0);
        server.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
            // The "auth" proxy rejects any request without credentials. It sends 407 with a Basic
            // challenge, and -1 means no body.
            if ("auth".equals(name) && auth == null) {
                ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                ex.sendResponseHeaders(407, -1);
                ex.close();
                return;
            }
            CrawlHttpClientTest.reply(ex, name + " " + ex.getRequestURI() + " " + auth);
        });
        server.start();
        return server;
    }

    @Test
    public void requestsGoThroughEachServerInTurn() throws Exception {
        HttpServer one = proxy("127.0.0.1", "one");
        HttpServer two = proxy("127.0.0.2", "two");
        try {
            CrawlHttpProxy httpProxy = new CrawlHttpProxy();
            // Entries are separated by '|' as ip:port, and the second entry carries an extra third
            // field.
            httpProxy.initConfig(new ByteArrayInputStream(("httpServer1=127.0.0.1:" + one.getAddress().getPort()
                    + "|127.0.0.2:" + two.getAddress().getPort() + ":5").getBytes("ISO-8859-1")));
            CrawlHttpClient client = CrawlHttpEngineFactory.getCrawlHttpEngine();
            client.setHttpProxy(httpProxy);
            List<String> seen = new ArrayList<String>();
            for (int i = 0; i < 4; i++) {
                seen.add(client.doGet("http://example.invalid/page" + i, NO_HEADERS, "UTF-8").getBody());
            }
            // Which server goes first is not fixed, so the test only requires that the two differ
            // and then alternate over the four requests.
            String first = seen.get(0).split(" ")[0];
            String second = seen.get(1).split(" ")[0];
            assertNotEquals(first, second);
            assertEquals(Arrays.asList(first + " http://example.invalid/page0 null",
                    second + " http://example.invalid/page1 null", first + " http://example.invalid/page2 null",
                    second + " http://example.invalid/page3 null"), seen);
        } finally {
            one.stop(0);
            two.stop(0);
        }
    }

    @Test
    public void proxyChallengeIsAnsweredWithServerCredentials() throws Exception {
        HttpServer auth = proxy("127.0.0.1", "auth");
        try {
            CrawlHttpServer server = new CrawlHttpServer();
            server.setIp("127.0.0.1");
            server.setPort(String.valueOf(auth.getAddress().getPort()));
            server.setName("user");
            server.setPassword("pass");
            CrawlHttpProxy httpProxy = new CrawlHttpProxy();
            // The client must retry after the 407 and send this server's name and password, which
            // the proxy echoes back.
            httpProxy.initIpPort(server);
            CrawlHttpClient client = CrawlHttpEngineFactory.getCrawlHttpEngine();
            client.setHttpProxy(httpProxy);
            // "user:pass" in Base64
            assertEquals("auth http://example.invalid/ Basic dXNlcjpwYXNz",
                    client.doGet("http://example.invalid/", NO_HEADERS, "UTF-8").getBody());
        } finally {
            auth.stop(0);
        }
    }
}
