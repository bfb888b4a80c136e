package com.lc.ibps.cloud.ribbon.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lc.ibps.TestService;
import com.netflix.loadbalancer.Server;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Drives the load-balancing rule inside a booted context, binding mock servlet requests with
 * chosen client ips. It checks the order in which proxy picks a server: first a live server on the
 * client's own ip, then the heaviest live weighted host, then the server passed in. It also checks
 * that a choice is kept for the rest of the request, and that app.ribbon-proxy=false removes the
 * bean.
 */
class BasicLoadBalancerRandomRuleTest {
    private final Server one = server("127.0.0.1");
    private final Server two = server("127.0.0.2");
    private final Server three = server("127.0.0.3");
    private final List<Server> servers = Arrays.asList(one, two, three);

    private static Server server(String host) {
        Server server = new Server(host, 8080);
        // Servers start alive; tests toggle setAlive so that the rule passes over a server.
        server.setAlive(true);
        return server;
    }

    private static void bindRequest(String clientIp) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr(clientIp);
        // Binding a request lets RequestLocal.current see this ip. Each bindRequest creates a
        // fresh request, so no earlier choice carries over.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @AfterEach
    void unbindRequest() {
        // Clears the thread's binding so that a request from one test cannot leak into the next.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void beanIsPresentUnlessSwitchedOff() {
        try (ConfigurableApplicationContext context = TestService.start(null)) {
            assertNotNull(context.getBeanProvider(BasicLoadBalancerRandomRule.class).getIfAvailable());
        }
        try (ConfigurableApplicationContext context = TestService.start(null, "app.ribbon-proxy=false")) {
            assertNull(context.getBeanProvider(BasicLoadBalancerRandomRule.class).getIfAvailable());
        }
    }

    @Test
    void choosesLocalThenWeightedThenGivenServerAndKeepsItForTheRequest() {
        try (ConfigurableApplicationContext context = TestService.start(null, "app.ribbon-local-proxy=true",
                "app.weight.127.0.0.3=5", "app.weight.127.0.0.1=1")) {
            BasicLoadBalancerRandomRule rule = context.getBean(BasicLoadBalancerRandomRule.class);
            assertSame(one, rule.proxy(servers, one));

            bindRequest("127.0.0.2");
            assertSame(three, rule.proxy(Collections.singletonList(three), three));

            bindRequest("127.0.0.2");
            assertSame(two, rule.proxy(servers, one));
            // Same request: the earlier choice, two, is returned even though three is passed.
            assertSame(two, rule.proxy(servers, three));

            two.setAlive(false);
            bindRequest("127.0.0.2");
            // A dead server on the client's ip is passed over in favour of the heaviest weighted
            // one.
            assertSame(three, rule.proxy(servers, one));
            two.setAlive(true);

            bindRequest("127.0.0.9");
            // The client ip matches no server, so the host with weight 5 wins over the passed
            // server, and the choice is kept for the next call.
            assertSame(three, rule.proxy(servers, two));
            assertSame(three, rule.proxy(servers, one));

            three.setAlive(false);
            bindRequest("127.0.0.9");
            assertSame(one, rule.proxy(servers, two));

            one.setAlive(false);
            bindRequest("127.0.0.9");
            // No live weighted host remains, so the passed server two is returned.
            assertSame(two, rule.proxy(servers, two));
        }
    }
}
