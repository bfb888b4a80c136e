package com.lc.ibps.api.base.validation;

import java.util.List;

/**
 * 国际化消息解析器，由服务提供实现（如从数据库读取）
 */
public interface IMessageResolver {

    /**
     * 消息编码在所有语言下的消息
     */
    List<LocaleMessage> getMessages(String code);

    /**
     * 消息编码在指定语言下的消息
     */
    LocaleMessage getMessages(String language, String code);
}
