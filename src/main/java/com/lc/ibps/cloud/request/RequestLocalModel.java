/*
 * Data for one request: the client ip, fixed at construction, and a mutable map of load-balance
 * choices keyed by strings the caller chooses.
 */
package com.lc.ibps.cloud.request;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次请求的本地数据：客户端ip与负载均衡选择
 */
public class RequestLocalModel {
    private final String ip;
    /**
     * Putting the same key again replaces the earlier value; keys never put read back as null.
     */
    private final Map<String, String> loadBalance = new HashMap<>();

    public RequestLocalModel(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public void putLoadBalance(String key, String value) {
        loadBalance.put(key, value);
    }

    public String getLoadBalance(String key) {
        return loadBalance.get(key);
    }
}
