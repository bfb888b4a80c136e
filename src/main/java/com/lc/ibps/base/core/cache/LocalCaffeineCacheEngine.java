/*
 * Keeps one Caffeine cache per name in a static registry, built on the first request for that name
 * and returned as-is on later calls. The get and put helpers are thin wrappers over a cache
 * obtained this way.
 */
package com.lc.ibps.base.core.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 本地Caffeine缓存：每个名称一个缓存，创建一次后复用
 */
public class LocalCaffeineCacheEngine {
    private static final Map<String, Cache<String, Object>> CACHES = new ConcurrentHashMap<>();

    /**
     * 获取或创建缓存；duration大于0时写入后过期，否则不过期
     */
    public static Cache<String, Object> getOrCreateCache(String name, long maximumSize, long duration, TimeUnit unit) {
        // computeIfAbsent builds a cache only for a name it has not seen, so the size and expiry
        // given by later calls with the same name are ignored. For example, a duration of 0 gives
        // a cache that evicts by size only.
        return CACHES.computeIfAbsent(name, key -> {
            Caffeine<Object, Object> builder = Caffeine.newBuilder().maximumSize(maximumSize);
            if (duration > 0) {
                builder.expireAfterWrite(duration, unit);
            }
            return builder.build();
        });
    }

    public static Object get(Cache<String, Object> cache, String key) {
        return cache.getIfPresent(key);
    }

    public static void put(Cache<String, Object> cache, String key, Object value) {
        cache.put(key, value);
    }
}
