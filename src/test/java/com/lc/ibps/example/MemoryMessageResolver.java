/*
 * Keeps messages in a map from code to rows in insertion order, and put returns this so calls can
 * be chained. The all-languages lookup returns a code's rows and increments asked. The
 * single-language lookup returns the first row whose tag equals the language ignoring case, or
 * null.
 */
package com.lc.ibps.example;

import com.lc.ibps.api.base.validation.IMessageResolver;
import com.lc.ibps.api.base.validation.LocaleMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 内存中的消息解析器，代替服务的数据库；asked记录按编码查询的次数
 */
public class MemoryMessageResolver implements IMessageResolver {
    private final Map<String, List<LocaleMessage>> rows = new HashMap<>();
    public int asked;

    public MemoryMessageResolver put(String code, String locale, String message) {
        rows.computeIfAbsent(code, key -> new ArrayList<>()).add(new LocaleMessage(locale, message));
        return this;
    }

    @Override
    public List<LocaleMessage> getMessages(String code) {
        asked++;
        // An unknown code yields an empty list, and the counter rises either way.
        return rows.getOrDefault(code, Collections.emptyList());
    }

    @Override
    public LocaleMessage getMessages(String language, String code) {
        for (LocaleMessage row : rows.getOrDefault(code, Collections.emptyList())) {
            // Only an exact match ignoring case counts, so zh-CN does not match zh_cn.
            if (row.getLocale().equalsIgnoreCase(language)) {
                return row;
            }
        }
        return null;
    }
}
