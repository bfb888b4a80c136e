/*
 * Immutable pair of a stored language tag and its text, returned by IMessageResolver lookups for a
 * message code.
 */
package com.lc.ibps.api.base.validation;

/**
 * 一条国际化消息：存储的语言标记（如zh-CN、zh_cn、en）与消息文本
 */
public class LocaleMessage {
    /**
     * Kept exactly as passed in, with no normalizing, so zh-CN and zh_cn stay distinct values.
     */
    private final String locale;
    private final String message;

    public LocaleMessage(String locale, String message) {
        this.locale = locale;
        this.message = message;
    }

    public String getLocale() {
        return locale;
    }

    public String getMessage() {
        return message;
    }
}
