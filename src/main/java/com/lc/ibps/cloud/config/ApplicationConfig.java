/*
 * Holds the app.* settings bound by Spring Boot: a switch for preferring a service node on the
 * client's own ip, and a map from host to weight. getOrderedWeight returns that map sorted from
 * heaviest to lightest.
 */
package com.lc.ibps.cloud.config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 应用配置：app.*
 */
@Component
@ConfigurationProperties(prefix = "app")
public class ApplicationConfig {
    /**
     * 是否优先使用与客户端同ip的服务节点
     */
    private boolean ribbonLocalProxy;
    /**
     * 主机与权重，如app.weight.127.0.0.3=5
     */
    private Map<String, Integer> weight = new HashMap<>();

    public boolean isRibbonLocalProxy() {
        return ribbonLocalProxy;
    }

    public void setRibbonLocalProxy(boolean ribbonLocalProxy) {
        this.ribbonLocalProxy = ribbonLocalProxy;
    }

    public Map<String, Integer> getWeight() {
        return weight;
    }

    /**
     * 按权重从高到低排序的主机与权重
     */
    public Map<String, Integer> getOrderedWeight() {
        Map<String, Integer> ordered = new LinkedHashMap<>();
        weight.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(entry -> ordered.put(entry.getKey(), entry.getValue()));
        return ordered;
    }
}
