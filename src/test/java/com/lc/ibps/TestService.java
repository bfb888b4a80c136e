/*
 * Boots a non-web Spring Boot context that scans com.lc.ibps the way a calling service would, with
 * a DbMessageSource backed by classpath:i18n/messages as the messageSource bean. Tests call start
 * with an optional IMessageResolver and extra key=value properties. The resolver is registered
 * before beans are created, so components that look for one can find it. The message cache period
 * comes from test.cache-seconds.
 */
package com.lc.ibps;

import com.lc.ibps.api.base.validation.IMessageResolver;
import com.lc.ibps.cloud.hibernate.validation.DbMessageSource;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.env.Environment;

/**
 * 测试用服务：像调用方一样扫描com.lc.ibps，以DbMessageSource为messageSource（缓存秒数取test.cache-seconds）
 */
@EnableAutoConfiguration
@ComponentScan("com.lc.ibps")
public class TestService {

    @Bean
    public DbMessageSource messageSource(Environment environment) {
        DbMessageSource messageSource = new DbMessageSource();
        messageSource.setBasename("classpath:i18n/messages");
        // -1 is used when test.cache-seconds is absent; the cache test sets 60 to check that
        // repeated lookups skip the resolver.
        messageSource.setCacheSeconds(environment.getProperty("test.cache-seconds", Integer.class, -1));
        return messageSource;
    }

    /**
     * 启动服务；resolver不为null时作为IMessageResolver的Bean
     */
    public static ConfigurableApplicationContext start(IMessageResolver resolver, String... properties) {
        // Properties are passed as key=value strings, so callers switch features on and off with
        // entries such as com.lc.messages.db.enabled=true.
        return new SpringApplicationBuilder(TestService.class).web(WebApplicationType.NONE)
                .properties("spring.main.banner-mode=off")
                .properties(properties)
                .initializers((ApplicationContextInitializer<ConfigurableApplicationContext>) context -> {
                    // Initializers run before the context refreshes, so the resolver already
                    // exists as the bean named messageResolver when other beans are created. A
                    // null resolver leaves no such bean, which the tests use to check the case
                    // without a resolver.
                    if (resolver != null) {
                        context.getBeanFactory().registerSingleton("messageResolver", resolver);
                    }
                })
                .run();
    }
}
