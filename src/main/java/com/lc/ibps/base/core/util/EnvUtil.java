/*
 * Spring hands the application context to this component, which stores it in a static field, and
 * the static helpers read configuration values and beans from that field. Calls made before the
 * component is set up return the supplied default or null.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 环境工具类：从Spring上下文获取配置与Bean
 */
@Component
public class EnvUtil implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Static so that static callers anywhere can reach the context once this bean has been
        // created.
        context = applicationContext;
    }

    /**
     * 配置值，上下文未就绪或没有配置时为默认值
     */
    public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
        return context == null ? defaultValue : context.getEnvironment().getProperty(key, type, defaultValue);
    }

    /**
     * 上下文中的Bean，没有时为null
     */
    public static <T> T getBean(Class<T> type) {
        return context == null ? null : context.getBeanProvider(type).getIfAvailable();
    }
}
