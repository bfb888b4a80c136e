package com.lc.ibps.cloud.hibernate.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.TestService;
import com.lc.ibps.example.MemoryMessageResolver;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Checks, through the context's getMessage, which source answers a message code. The in-memory
 * resolver's rows answer when the database switch is on and a resolver bean exists; otherwise the
 * classpath bundle answers. It also checks how many resolver calls a cache period saves. The rows
 * use differently written tags (zh-CN, zh_cn, en), and lookups by Locale still find them.
 */
class DbMessageSourceTest {
    private static final Object[] TOM = {"Tom"};

    /**
     * JUnit creates a new test instance for each test method, so rows added in one test do not
     * reach the others.
     */
    private final MemoryMessageResolver resolver = new MemoryMessageResolver()
            .put("greeting", "zh-CN", "你好，{0}")
            .put("greeting", "en", "Hello {0}, from the database")
            .put("farewell", "zh_cn", "再见");

    @Test
    void resolverAnswersWhenEnabled() {
        try (ConfigurableApplicationContext context = TestService.start(resolver, "com.lc.messages.db.enabled=true")) {
            assertEquals("你好，Tom", context.getMessage("greeting", TOM, Locale.SIMPLIFIED_CHINESE));
            assertEquals("Hello Tom, from the database", context.getMessage("greeting", TOM, Locale.ENGLISH));
            // The row is stored as zh_cn, yet Locale.SIMPLIFIED_CHINESE finds it, just as it finds
            // zh-CN for greeting.
            assertEquals("再见", context.getMessage("farewell", null, Locale.SIMPLIFIED_CHINESE));
            // en_US is not stored: asked again by its language
            assertEquals("Hello Tom, from the database", context.getMessage("greeting", TOM, Locale.US));
            // neither locale nor language stored, and no rows at all: the bundle or the default message
            assertEquals("none", context.getMessage("farewell", null, "none", Locale.FRANCE));
            // bundle.only has no resolver rows, so the text comes from the classpath bundle.
            assertEquals("Only in the bundle", context.getMessage("bundle.only", null, Locale.ENGLISH));
            // A code found in neither source yields the supplied default rather than an exception.
            assertEquals("none", context.getMessage("missing", TOM, "none", Locale.ENGLISH));
        }
    }

    @Test
    void bundleAnswersWhenDisabledOrWithoutResolver() {
        try (ConfigurableApplicationContext context = TestService.start(resolver, "com.lc.messages.db.enabled=false")) {
            // With the switch off, the bundle answers even though the resolver holds an English
            // greeting.
            assertEquals("Hello Tom, from the bundle", context.getMessage("greeting", TOM, Locale.ENGLISH));
        }
        // A null resolver registers no bean, so the bundle answers even though the switch is on.
        try (ConfigurableApplicationContext context = TestService.start(null, "com.lc.messages.db.enabled=true")) {
            assertEquals("Hello Tom, from the bundle", context.getMessage("greeting", TOM, Locale.ENGLISH));
        }
    }

    @Test
    void resolverIsAskedOnceOnlyWithCachePeriod() {
        resolver.put("cached", "en", "Cached");
        try (ConfigurableApplicationContext context = TestService.start(resolver, "com.lc.messages.db.enabled=true")) {
            context.getMessage("cached", null, Locale.ENGLISH);
            context.getMessage("cached", null, Locale.ENGLISH);
            // Without test.cache-seconds, both lookups reach the resolver; asked counts only calls
            // to the by-code method.
            assertEquals(2, resolver.asked);
        }
        // Reset because the same resolver instance carries its count into the second context.
        resolver.asked = 0;
        try (ConfigurableApplicationContext context = TestService.start(resolver,
                "com.lc.messages.db.enabled=true", "test.cache-seconds=60")) {
            assertEquals("Cached", context.getMessage("cached", null, Locale.ENGLISH));
            assertEquals("Cached", context.getMessage("cached", null, Locale.ENGLISH));
            // With a 60 second period, the second lookup is answered without asking the resolver
            // again.
            assertEquals(1, resolver.asked);
        }
    }
}
