/*
 * Holds a pool of proxy servers and hands them out one after another. Each init method builds a
 * fresh map from IP to CrawlHttpServer, from "ip:port[:weight]" strings, from a properties stream
 * or from a single host, and wraps it in a PollingScheduler. getHttpProxyHost asks that scheduler
 * for the next server, cycling through the pool. The map and scheduler are shared state: each init
 * call rebuilds both under the object's lock, and getHttpProxyHost reads them under the same lock.
 */
package com.fenrelia.http.proxy;

import com.fenrelia.http.scheduler.PollingScheduler;
import com.fenrelia.http.scheduler.Scheduler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CrawlHttpProxy implements CrawlHttpProxyInterface {
    /**
     * Keyed by IP, so two entries with the same IP but different ports leave only the later one.
     */
    private Map<String, CrawlHttpServer> httpServerMap = null;
    private Scheduler<CrawlHttpServer> pollingScheduler = null;

    @Override
    public synchronized void initConfig(List<String> ipList) {
        httpServerMap = new HashMap<String, CrawlHttpServer>();

        String[] serverProperties = null;
        CrawlHttpServer httpServer = null;
        for (String server : ipList) {
            serverProperties = server.split(":");
            httpServer = new CrawlHttpServer();
            httpServer.setIp(serverProperties[0]);
            httpServer.setPort(serverProperties[1]);
            if (serverProperties.length > 2) {
                httpServer.setWeight(Integer.parseInt(serverProperties[2]));
            }
            httpServerMap.put(httpServer.getIp(), httpServer);
        }

        // Rotation follows the HashMap's iteration order, not the order of the input list.
        pollingScheduler = new PollingScheduler<CrawlHttpServer>(httpServerMap);
    }

    public synchronized void initIpPort(CrawlHttpServer httpServer) {
        // Replaces any earlier pool with this single server, so every later request gets it.
        httpServerMap = new HashMap<String, CrawlHttpServer>();

        httpServerMap.put(httpServer.getIp(), httpServer);

        pollingScheduler = new PollingScheduler<CrawlHttpServer>(httpServerMap);
    }

    public synchronized void initIpPort(String ip, String port) {
        httpServerMap = new HashMap<String, CrawlHttpServer>();

        CrawlHttpServer httpServer = new CrawlHttpServer();
        httpServer.setIp(ip);
        httpServer.setPort(port);

        httpServerMap.put(httpServer.getIp(), httpServer);

        pollingScheduler = new PollingScheduler<CrawlHttpServer>(httpServerMap);
    }

    @Override
    public synchronized void initConfig(InputStream is) {
        httpServerMap = new HashMap<String, CrawlHttpServer>();
        Properties properties = new Properties();

        try {
            properties.load(is);

            String httpServers = properties.getProperty("httpServer1");
            // servers are separated by a literal '|'
            String[] servers = httpServers.split("\\|");
            CrawlHttpServer httpServer = null;
            String[] serverProperties = null;
            for (String server : servers) {
                serverProperties = server.split(":");
                httpServer = new CrawlHttpServer();
                httpServer.setIp(serverProperties[0]);
                httpServer.setPort(serverProperties[1]);
                if (serverProperties.length > 2) {
                    httpServer.setWeight(Integer.parseInt(serverProperties[2]));
                }
                httpServerMap.put(httpServer.getIp(), httpServer);
            }

            pollingScheduler = new PollingScheduler<CrawlHttpServer>(httpServerMap);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed here whether loading succeeded or not, so callers must not
            // reuse it.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void blockedIpHandle(String ip) {

    }

    /**
     * An init method must run first, because until then the scheduler field is null.
     */
    @Override
    public synchronized CrawlHttpServer getHttpProxyHost() {
        // The servers are handed out in turn.
        return pollingScheduler.getNextObject();
    }
}
