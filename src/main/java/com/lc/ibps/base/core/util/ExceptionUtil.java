/*
 * Turns an exception and its chain of causes into multi-line text.
 */
package com.lc.ibps.base.core.util;

/**
 * 异常工具类
 */
public class ExceptionUtil {

    /**
     * 异常及其各层原因的类名与消息，一层一行，直到根原因
     */
    public static String analysisCause(Throwable t) {
        StringBuilder builder = new StringBuilder();
        // Follows getCause until it returns null. The trailing newline is trimmed, and a null
        // argument gives an empty string.
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            builder.append(cause).append('\n');
        }
        return builder.toString().trim();
    }
}
