/*
 * Produces the MD5 digest of a byte array as lowercase hexadecimal text through Spring's
 * DigestUtils.
 */
package com.lc.ibps.base.core.encrypt;

import org.springframework.util.DigestUtils;

/**
 * 加密工具类
 */
public class EncryptUtil {

    /**
     * MD5摘要，十六进制小写文本
     */
    public static String encryptMd5(byte[] bytes) {
        return DigestUtils.md5DigestAsHex(bytes);
    }
}
