package com.fenrelia.http.proxy;

import java.io.InputStream;
import java.util.List;

/**
 * Loads a proxy server list and hands out one proxy per request.
 */
public interface CrawlHttpProxyInterface {
    /**
     * 初始化IP:PORT
     *
     * @param ipList
     */
    void initConfig(List<String> ipList);

    /**
     * 读取IP:PORT列表代理配置文件
     *
     * @param is
     */
    void initConfig(InputStream is);

    /**
     * 返回一个下一个请求所需的代理
     * 注意处理哈希散列后指向同一个代理的场景
     *
     * @return
     */
    CrawlHttpServer getHttpProxyHost();

    /**
     * 封锁IP处理方法
     *
     * @param ip
     */
    void blockedIpHandle(String ip);
}
