/*
 * Chooses which instance of a service a call goes to, and keeps that choice sticky for a client
 * within the current request context. proxy takes the candidate list and the server a default rule
 * already picked; without a RequestLocal context it returns that pick unchanged. Otherwise it keys
 * the choice by an MD5 of the client ip and service name. It reuses a server recorded under that
 * key if the server is still in the list; if not, it picks one with putCloseServer and records it
 * through putServer. The record is an MD5 of the chosen host:port and service name, which
 * getServer matches back against the candidates.
 */
package com.lc.ibps.cloud.ribbon.loadbalancer;

import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * ClassName: BasicLoadBalancerRandomRule <br/>
 * Description: 重写随机负载均衡规则  <br/>
 */
@Component
@ConditionalOnProperty(prefix = "app", name = "ribbon-proxy", havingValue = "true", matchIfMissing = true)
public class BasicLoadBalancerRandomRule {
    private Logger logger = LoggerFactory.getLogger(BasicLoadBalancerRandomRule.class);
    /**
     * Supplies the local-proxy switch and the host weight map used by putCloseServer.
     */
    @Autowired
    private ApplicationConfig applicationConfig;

    public Server proxy(List<Server> servers, Server server) {
        // With no candidates or no default pick there is nothing to choose between, so the default
        // is returned as is.
        if (BeanUtils.isEmpty(servers) || BeanUtils.isEmpty(server)) {
            return server;
        }
        // 类似负载均衡的主动回调方法指定一个服务[优先接近ip]，若指定的服务不可用则不考虑指定的服务
        if (logger.isDebugEnabled()) {
            logger.debug("loadbalance server for {} in {}", server.getMetaInfo().getAppName(), servers);
        }
        RequestLocalModel requestLocal = RequestLocal.current(); // 本地线程变量
        // With no request-local context there is nowhere to remember a choice, so the default pick
        // is used.
        if (requestLocal == null) {
            String serviceName = server.getMetaInfo().getAppName();
            String address = server.getHostPort();
            if (logger.isDebugEnabled()) {
                logger.debug("default loadbalance server for {} of {}", serviceName, address);
            }
            return server;
        }
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("start");
            }
            String ip = requestLocal.getIp();    // 回调客户端；当前分布式系统的客户端
            if (logger.isDebugEnabled()) {
                logger.debug("loadbalance server from {} for {}", ip, server.getMetaInfo().getAppName());
            }
            String appName = server.getMetaInfo().getAppName();

            String key = EncryptUtil.encryptMd5((ip + "_" + appName).getBytes());
            // 若只有一个服务节点直接使用该节点
            if (servers.size() == 1) {
                putServer(key, requestLocal, server);
                if (logger.isDebugEnabled()) {
                    logger.debug("only one server available");
                }
                return server;
            }
            // 尝试从本地线程获得负载均衡
            Server oldServer = getServer(key, requestLocal, servers);
            if (oldServer != null) {
                // 负载均衡有效则使用本地线程的负载均衡，不要每次不同的server，否则服务调用用户很混乱，期望调用A返回正确的那个值
                if (logger.isDebugEnabled()) {
                    logger.debug("load old server");
                }
                return oldServer;
            }
            // 优先使用与当前分布式系统客户端最近的服务节点；非ribbon远程调用服务的服务正常服务节点就在自己的客户端
            server = putCloseServer(key, requestLocal, servers, server);
            if (logger.isDebugEnabled()) {
                logger.debug("load new server");
            }
            return server;
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("end");
            }
        }
    }

    private void putServer(String key, RequestLocalModel requestLocal, Server server) {
        String serviceName = server.getMetaInfo().getAppName();
        String address = server.getHostPort();

        String md5 = EncryptUtil.encryptMd5((address + "_" + serviceName).getBytes());
        requestLocal.putLoadBalance(key, md5);
        if (logger.isDebugEnabled()) {
            logger.debug("loadbalance server for {} of {}", serviceName, address);
        }
    }

    private Server putCloseServer(String key, RequestLocalModel requestLocal, List<Server> servers, Server server) {
        String ip = requestLocal.getIp();

        Server closeServer = null;
        List<Server> closeServers = new ArrayList<>();
        // 本地代理
        if (applicationConfig.isRibbonLocalProxy()) {
            for (Server tserver : servers) {
                String host = tserver.getHost();
                // 过滤不能服务的实例
                if (ip.equals(host) && tserver.isAlive() && tserver.isReadyToServe()) {
                    closeServers.add(tserver);
                    if (logger.isDebugEnabled()) {
                        logger.debug("loadbalance for local server {} of {}", tserver.getMetaInfo().getAppName(), host);
                    }
                }
            }
        }
        if (BeanUtils.isEmpty(closeServers)) {
            // 加权负载均衡
            Map<String, Integer> weight = applicationConfig.getOrderedWeight();
            if (logger.isDebugEnabled()) {
                logger.debug("loadbalance server weight map {}", weight);
            }
            // Servers are indexed by host only, so when two instances share a host, only the later
            // one in the list can be found by the weight lookup.
            Map<String, Server> serversMap = new LinkedHashMap<>();
            for (Server tserver : servers) {
                String host = tserver.getHost();
                serversMap.put(host, tserver);
            }
            for (String weightHost : weight.keySet()) {
                // 取首个
                closeServer = serversMap.get(weightHost);
                if (BeanUtils.isEmpty(closeServer) || !closeServer.isAlive()) {
                    closeServer = null;
                    continue;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("loadbalance for server {} of {} weight={}.", weightHost, weight.get(weightHost));
                }
                break;
            }
            // 自带负载均衡
            if (BeanUtils.isEmpty(closeServer)) {
                closeServer = server;
            }
        } else if (closeServers.size() == 1) { // 与客户端同ip服务唯一的节点；非ribbon远程调用时，服务端和客户端是一个ip
            closeServer = closeServers.get(0);
        } else { // 在与客户端同ip的服务节点中选一个
            // When several candidates share the client's ip, one is chosen uniformly at random.
            Random rand = new Random();
            int idx = rand.nextInt(closeServers.size());
            closeServer = closeServers.get(idx);
        }
        // Every branch records the chosen server, so later calls in the same context with the same
        // key reuse it.
        putServer(key, requestLocal, closeServer);
        return closeServer;
    }

    private Server getServer(String key, RequestLocalModel requestLocal, List<Server> servers) {
        String val = requestLocal.getLoadBalance(key);
        if (StringUtil.isEmpty(val)) {
            return null;
        }

        // Each candidate's MD5 is recomputed and compared with the stored value; the first match
        // is returned.
        for (Server server : servers) {
            String address = server.getHostPort();
            String serviceName = server.getMetaInfo().getAppName();
            String md5 = EncryptUtil.encryptMd5((address + "_" + serviceName).getBytes());
            if (!val.equals(md5)) {
                continue;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("loadbalance server for {} of {}", serviceName, address);
            }
            return server;
        }
        return null;
    }
}
