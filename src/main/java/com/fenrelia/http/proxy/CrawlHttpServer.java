/*
 * Holds one proxy server's address, weight and optional credentials as strings set through plain
 * setters, with no validation of the IP or port text.
 */
package com.fenrelia.http.proxy;

/**
 * 代理服务器：IP、端口、权重，以及可选的认证用户名和密码
 */
public class CrawlHttpServer {
    private String ip;
    private String port;
    private int weight;
    /**
     * 无认证时为空串，UsernamePasswordCredentials不接受null用户名
     */
    private String name = "";
    /**
     * Stays null until setPassword is called.
     */
    private String password;

    public String getIp() {
        return ip;
    }

    public void setIp(String aIp) {
        ip = aIp;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String aPort) {
        port = aPort;
    }

    public void setWeight(int aWeight) {
        weight = aWeight;
    }

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String aPassword) {
        password = aPassword;
    }
}
