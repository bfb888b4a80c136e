/*
 * Resolves Spring message codes from an IMessageResolver bean instead of resource bundles when the
 * com.lc.messages.db.enabled property is true and that bean exists; otherwise it defers to the
 * inherited bundle lookup. resolveCode fetches every locale's text for a code in one call, parses
 * each locale tag, and wraps each text in a MessageHolder keyed by Locale.
 * resolveCodeWithoutArguments reuses that path and returns the raw pattern. When a positive cache
 * period is set, the per-code locale map is kept in a shared Caffeine cache whose entries expire
 * after that period.
 */
package com.lc.ibps.cloud.hibernate.validation;

import com.github.benmanes.caffeine.cache.Cache;
import com.lc.ibps.api.base.validation.IMessageResolver;
import com.lc.ibps.api.base.validation.LocaleMessage;
import com.lc.ibps.base.core.cache.LocalCaffeineCacheEngine;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.lang.Nullable;

/**
 * ClassName: DbMessageSource <br/>
 * Description: 提供新的国际化消息源，基于IMessageResolver，从数据库获得国际化信息 <br/>
 */
public class DbMessageSource extends ReloadableResourceBundleMessageSource {
    private static final Logger log = LoggerFactory.getLogger(DbMessageSource.class);
    /**
     * 是否启用数据库国际化
     * Database lookup is switched on per call through com.lc.messages.db.enabled, so the flag is
     * read on every resolve and defaults to false.
     */
    private boolean enabled() {
        return EnvUtil.getProperty("com.lc.messages.db.enabled", Boolean.class, false);
    }

    /**
     * 是否启用缓存
     */
    private boolean cachable() {
        // Caching of database messages follows the inherited cache period: with a zero or negative
        // value nothing is stored, and every resolve goes back to the resolver.
        return getCacheMillis() > 0;
    }

    /**
     * 创建缓存
     */
    private Cache<String, Object> getOrCreateCaffeineCache() {
        // One named cache serves all codes; its size cap comes from com.lc.messages.maximum-size
        // (5000 entries if unset), and entries expire after the same millisecond period the parent
        // uses.
        String cacheName = "com.lc.messages";
        long maximumSize = EnvUtil.getProperty("com.lc.messages.maximum-size", Long.class, 5000L);
        long duration = getCacheMillis();
        return LocalCaffeineCacheEngine.getOrCreateCache(cacheName, maximumSize, duration, TimeUnit.MILLISECONDS);
    }

    /**
     * 重写：从{@link IMessageResolver}获得国际化，若没有启用则调用父类方法
     */
    @Override
    protected String resolveCodeWithoutArguments(String code, Locale locale) {
        if (enabled()) {
            IMessageResolver messageResolver = EnvUtil.getBean(IMessageResolver.class);
            // With the flag on but no resolver bean registered, lookups fall back to the resource
            // bundles.
            if (BeanUtils.isEmpty(messageResolver)) {
                return super.resolveCodeWithoutArguments(code, locale);
            }
            // Goes through resolveCode so both methods share the database lookup and cache;
            // returns the stored pattern text, or null when nothing resolved.
            MessageFormat messageFormat = resolveCode(code, locale);
            return (messageFormat != null ? messageFormat.toPattern() : null);
        }
        return super.resolveCodeWithoutArguments(code, locale);
    }

    /**
     * 重写：从{@link IMessageResolver}获得国际化，若没有启用则调用父类方法
     */
    @Override
    protected MessageFormat resolveCode(String code, Locale locale) {
        if (enabled()) {
            IMessageResolver messageResolver = EnvUtil.getBean(IMessageResolver.class);
            if (BeanUtils.isEmpty(messageResolver)) {
                return super.resolveCode(code, locale);
            }
            Cache<String, Object> localeCache = getOrCreateCaffeineCache();
            // 已经加载的缓存
            @SuppressWarnings("unchecked")
            Map<Locale, MessageHolder> localeMap = (Map<Locale, MessageHolder>) LocalCaffeineCacheEngine.get(localeCache, code);
            log.info(">>>>>>>>>>>>>>>>>>>>>localeMap={}", localeMap);
            // 获取全部国际化，若启用缓存则加入缓存
            Map<Locale, MessageHolder> loadedLocaleMap = new ConcurrentHashMap<>(4);
            // An empty map is treated like a miss, so the resolver is asked again for all locales
            // of the code.
            if (localeMap == null || localeMap.size() == 0) {
                List<LocaleMessage> localeMessages = messageResolver.getMessages(code);
                if (BeanUtils.isEmpty(localeMessages)) {
                    return super.resolveCode(code, locale);
                }
                for (LocaleMessage localeMessage : localeMessages) {
                    Locale messageLocale;
                    String sourceLocale = localeMessage.getLocale();
                    // Locale tags are parsed by separator: "zh-CN" becomes language zh with
                    // country CN, "en_us" becomes en with US, and a plain "fr" becomes a
                    // language-only locale.
                    if (sourceLocale.contains("-")) {
                        String array[] = sourceLocale.split("-");
                        messageLocale = new Locale(array[0].toLowerCase(), array[1].toUpperCase());
                    } else if (sourceLocale.contains("_")) {
                        String array[] = sourceLocale.split("_");
                        messageLocale = new Locale(array[0].toLowerCase(), array[1].toUpperCase());
                    } else {
                        messageLocale = new Locale(sourceLocale.toLowerCase());
                    }

                    String msg = localeMessage.getMessage();
                    // A later row that parses to the same locale replaces the earlier one in the
                    // map.
                    loadedLocaleMap.put(messageLocale, new MessageHolder(msg, messageLocale));
                    if (cachable() && logger.isDebugEnabled()) {
                        log.debug("Added message [" + msg + "] for code [" + code + "] and Locale [" + messageLocale + "]");
                    }
                }
                localeMap = loadedLocaleMap;
                // The whole map for the code is cached only when a positive cache period is set;
                // otherwise it lives for this call only.
                if (cachable()) {
                    LocalCaffeineCacheEngine.put(localeCache, code, loadedLocaleMap);
                }
            }

            // 当前Locale对应的国际化
            MessageHolder holder = localeMap.get(locale);
            if (holder == null) {
                // On a miss for the requested locale, the resolver is asked once more by language
                // only (for example "en" for en_US), and the result is held under the full
                // requested locale.
                LocaleMessage localeMessage = messageResolver.getMessages(locale.getLanguage(), code);
                if (BeanUtils.isEmpty(localeMessage)) {
                    return super.resolveCode(code, locale);
                }
                String msg = localeMessage.getMessage();
                MessageHolder messageHolder = new MessageHolder(msg, locale);
                if (cachable()) {
                    // The single-locale result is added to this code's locale map only when
                    // caching is on.
                    localeMap.put(locale, messageHolder);
                    if (logger.isDebugEnabled()) {
                        log.debug("Added message [" + msg + "] for code [" + code + "] and Locale [" + locale + "]");
                    }
                }
                return messageHolder.getMessageFormat();
            }
            return holder.getMessageFormat();
        }
        return super.resolveCode(code, locale);
    }

    /**
     * Holds one message text with its locale and builds the MessageFormat for it on demand.
     */
    protected class MessageHolder {
        private final String message;
        private final Locale locale;
        /**
         * Stays null until the first getMessageFormat call; it is volatile so that a format built
         * by one thread is visible to the others.
         */
        @Nullable
        private volatile MessageFormat cachedFormat;

        public MessageHolder(String message, Locale locale) {
            this.message = message;
            this.locale = locale;
        }

        public String getMessage() {
            return this.message;
        }

        public MessageFormat getMessageFormat() {
            // The field is read once into a local. Concurrent first calls may each build a format,
            // and the field keeps whichever was written last. createMessageFormat is the parent's
            // factory and uses this holder's locale.
            MessageFormat messageFormat = this.cachedFormat;
            if (messageFormat == null) {
                messageFormat = createMessageFormat(this.message, this.locale);
                this.cachedFormat = messageFormat;
            }
            return messageFormat;
        }

        @Override
        public String toString() {
            return this.message;
        }
    }
}
