/*
 * Runnable demo of how a service uses the library. It boots a non-web context with the database
 * message switch on and two host weights, then maps size exceptions to result texts. It also
 * resolves a greeting through DbMessageSource and the in-memory resolver, and lets the
 * load-balancing rule pick a server twice within one mock request. Output goes to standard output,
 * and the mock request is unbound before the context closes.
 */
package com.lc.ibps.example;

import com.lc.ibps.api.base.validation.IMessageResolver;
import com.lc.ibps.cloud.hibernate.validation.DbMessageSource;
import com.lc.ibps.cloud.ribbon.loadbalancer.BasicLoadBalancerRandomRule;
import com.lc.ibps.cloud.util.MultipartUtil;
import com.netflix.loadbalancer.Server;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/**
 * 示例：一个调用方服务如何使用本库（mvn -q test-compile exec:java）
 */
@EnableAutoConfiguration
@ComponentScan("com.lc.ibps")
public class Example {

    @Bean
    public DbMessageSource messageSource() {
        DbMessageSource messageSource = new DbMessageSource();
        // The bundle supplies texts the resolver lacks, such as the English greeting.
        messageSource.setBasename("classpath:i18n/messages");
        return messageSource;
    }

    /**
     * 代替服务的数据库
     */
    @Bean
    public IMessageResolver messageResolver() {
        // Only a zh-CN row is stored, so the English lookup below is answered by the bundle.
        return new MemoryMessageResolver().put("greeting", "zh-CN", "你好，{0}（来自数据库）");
    }

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Example.class)
                .web(WebApplicationType.NONE)
                .properties("spring.main.banner-mode=off", "logging.level.root=warn",
                        "com.lc.messages.db.enabled=true", "app.weight.127.0.0.3=5", "app.weight.127.0.0.1=1")
                .run(args)) {
            MultipartProperties limits = new MultipartProperties();
            // Spring's size exception maps to the per-file text.
            System.out.println("spring:    " + MultipartUtil.createExceptionResult(limits, new MaxUploadSizeExceededException(2048)).getCause());
            System.out.println("undertow:  " + MultipartUtil.createExceptionResult(limits,
                    new IOException("UT000020: Connection terminated as request was larger than 1000")).getCause());
            // The result is printed without getCause because an exception unrelated to upload size
            // is expected to give null.
            System.out.println("unrelated: " + MultipartUtil.createExceptionResult(limits, new IOException("disk full")));

            System.out.println("zh_CN:     " + context.getMessage("greeting", new Object[]{"Tom"}, Locale.SIMPLIFIED_CHINESE));
            // No en row is stored, so this text comes from the bundle.
            System.out.println("en:        " + context.getMessage("greeting", new Object[]{"Tom"}, Locale.ENGLISH));

            MockHttpServletRequest request = new MockHttpServletRequest();
            request.setRemoteAddr("127.0.0.9");
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
            BasicLoadBalancerRandomRule rule = context.getBean(BasicLoadBalancerRandomRule.class);
            List<Server> servers = Arrays.asList(new Server("127.0.0.1", 8080), new Server("127.0.0.3", 8080));
            servers.forEach(server -> server.setAlive(true));
            System.out.println("call 1:    " + rule.proxy(servers, servers.get(0)));
            // The second call in the same request returns the same server as the first.
            System.out.println("call 2:    " + rule.proxy(servers, servers.get(0)));
            // Unbinding keeps the mock request from staying attached to the main thread.
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
