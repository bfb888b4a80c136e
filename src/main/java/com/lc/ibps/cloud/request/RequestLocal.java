/*
 * Attaches one RequestLocalModel to the HTTP request bound to the current thread. It is stored as
 * a request-scoped attribute, so repeated calls during the same request share it.
 */
package com.lc.ibps.cloud.request;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 请求本地变量：保存在当前线程绑定的请求的属性中
 */
public class RequestLocal {
    private static final String ATTRIBUTE = RequestLocalModel.class.getName();

    /**
     * 当前请求的本地数据，首次使用时创建；当前线程没有请求时为null
     */
    public static RequestLocalModel current() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Covers both cases where no model can exist: no request is bound, or the bound attributes
        // are not servlet-based.
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        RequestLocalModel model = (RequestLocalModel) attributes.getAttribute(ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        if (model == null) {
            // Created once per request with the servlet request's remote address, then stored so
            // that the next call finds it and sees the load-balance choices made earlier.
            model = new RequestLocalModel(((ServletRequestAttributes) attributes).getRequest().getRemoteAddr());
            attributes.setAttribute(ATTRIBUTE, model, RequestAttributes.SCOPE_REQUEST);
        }
        return model;
    }
}
