/*
 * Turns upload-size failures from Spring's multipart handling, Undertow or Jetty into an APIResult
 * with state 500 and a cause text naming the configured limit in bytes. createExceptionResult
 * tries the detectors in a fixed order: Spring's MaxUploadSizeExceededException, then any
 * MultipartException, then Undertow's size message text, then Jetty's size message text. It hands
 * whatever the matching parser extracts to the builder for that source. Each detector looks only
 * at the throwable and its direct cause, and anything unrecognized yields null.
 */
package com.lc.ibps.cloud.util;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.util.unit.DataSize;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;

/**
 * 文件上传工具类
 */
public class MultipartUtil {

    /**
     * 获取异常响应对象
     */
    public static APIResult<Object> createExceptionResult(MultipartProperties multipartProperties, Throwable t) {
        // Springboot的异常
        if (isWebMultipartException(t)) {
            // The Spring check runs first because MaxUploadSizeExceededException is itself a
            // MultipartException and would otherwise be taken by the next branch.
            return createWebMultipartExceptionResult(multipartProperties, parseWebMultipartException(t));
        }


        // Undertow的异常类型
        if (isUndertowMultipartException(t)) {
            // Any other MultipartException on t or its cause ends here, and its text is derived
            // through ExceptionUtil.analysisCause.
            return createUndertowMultipartExceptionResult(multipartProperties, parseUndertowMultipartException(t));
        }

        // This branch is reached only when no MultipartException is present, so the match comes
        // from the Undertow phrase in the message of t or its cause.
        if (isUndertowMultipartExceptionMessage(t)) {
            return createUndertowMultipartExceptionResult(multipartProperties, parseUndertowMultipartExceptionMessage(t));
        }


        // Jetty的异常类型
        if (isJettyMultipartExceptionMessage(t)) {
            return createJettyMultipartExceptionResult(multipartProperties, parseJettyMultipartExceptionMessage(t));
        }
        // Null tells the caller the throwable is not a recognized upload-size failure.
        return null;
    }

    private static APIResult<Object> createJettyMultipartExceptionResult(MultipartProperties multipartProperties, String exMessage) {
        APIResult<Object> result = new APIResult<>();
        result.setState(500);
        StringBuilder errBuilder = new StringBuilder();

        // Multipart Mime part file.txt exceeds max filesize
        // Multipart content exceeds max request size
        if (exMessage.contains("exceeds max filesize")) {
            DataSize maxFileSize = multipartProperties.getMaxFileSize();
            String msg = "上传文件过大[单文件大小不得超过%s]";
            // The limit is printed as a plain byte count, so a 10MB max-file-size appears as
            // 10485760.
            errBuilder.append(String.format(msg, maxFileSize.toBytes() + ""));
        } else if (exMessage.contains("exceeds max request size")) {
            DataSize maxRequestSize = multipartProperties.getMaxRequestSize();
            String msg = "上传文件过大[总上传文件大小不得超过%s]";
            errBuilder.append(String.format(msg, maxRequestSize.toBytes() + ""));
        } else {
            errBuilder.append(exMessage);
        }
        result.setCause(errBuilder.toString());
        return result;
    }

    private static APIResult<Object> createUndertowMultipartExceptionResult(MultipartProperties multipartProperties, String exMessage) {
        APIResult<Object> result = new APIResult<>();
        result.setState(500);
        StringBuilder errBuilder = new StringBuilder();

        // io.undertow.server.RequestTooBigException: UT000020: Connection terminated as request was larger than 1000 (f(1:1;p:1000);err:false)
        // Connection terminated as request was larger than 1000 (f(1:1;p:1000);err:false)
        if (exMessage.contains("Connection terminated as request was larger than")) {
            DataSize maxFileSize = multipartProperties.getMaxFileSize();
            String msg = "上传文件过大[单文件大小不得超过%s]";
            errBuilder.append(String.format(msg, maxFileSize.toBytes() + ""));

        } else if (exMessage.contains("as request was larger than")) {
            DataSize maxRequestSize = multipartProperties.getMaxRequestSize();
            String msg = "上传文件过大[总上传文件大小不得超过%s]";
            errBuilder.append(String.format(msg, maxRequestSize.toBytes() + ""));
        } else {
            errBuilder.append(exMessage);
        }
        result.setCause(errBuilder.toString());
        return result;
    }

    private static APIResult<Object> createUndertowMultipartExceptionResult(MultipartProperties multipartProperties, MultipartException ex) {
        APIResult<Object> result = new APIResult<>();
        result.setState(500);
        StringBuilder errBuilder = new StringBuilder();
        // The text to match comes from ExceptionUtil.analysisCause on the exception, and it is
        // used verbatim as the cause when no phrase matches.
        String error = ExceptionUtil.analysisCause(ex);
        // io.undertow.server.RequestTooBigException: UT000020: Connection terminated as request was larger than 1000 (f(1:1;p:1000);err:false)
        // Connection terminated as request was larger than 1000 (f(1:1;p:1000);err:false)
        if (error.contains("Connection terminated as request was larger than")) {
            DataSize maxFileSize = multipartProperties.getMaxFileSize();
            String msg = "上传文件过大[单文件大小不得超过%s]";
            errBuilder.append(String.format(msg, maxFileSize.toBytes() + ""));

        } else if (error.contains("as request was larger than")) {
            DataSize maxRequestSize = multipartProperties.getMaxRequestSize();
            String msg = "上传文件过大[总上传文件大小不得超过%s]";
            errBuilder.append(String.format(msg, maxRequestSize.toBytes() + ""));

        } else {
            errBuilder.append(error);
        }

        result.setCause(errBuilder.toString());
        return result;
    }


    public static APIResult<Object> createWebMultipartExceptionResult(MultipartProperties multipartProperties, MaxUploadSizeExceededException ex) {
        APIResult<Object> result = new APIResult<>();
        result.setState(500);
        StringBuilder errBuilder = new StringBuilder();

        // The cause always quotes the max file size, whatever the exception carries.
        String msg = "上传文件过大[单文件大小不得超过%s]";
        DataSize maxFileSize = multipartProperties.getMaxFileSize();
        errBuilder.append(String.format(msg, maxFileSize.toBytes() + ""));
        result.setCause(errBuilder.toString());
        return result;
    }

    private static boolean isWebMultipartException(Throwable t) {
        // Only t and its immediate cause are examined; a size exception nested deeper is not
        // detected.
        return BeanUtils.isInherit(t.getClass(), MaxUploadSizeExceededException.class) ||
                (t.getCause() != null && BeanUtils.isInherit(t.getCause().getClass(), MaxUploadSizeExceededException.class));
    }

    private static MaxUploadSizeExceededException parseWebMultipartException(Throwable t) {
        // Returns whichever of t or its cause passes the type test, preferring t itself; it
        // returns null only where isWebMultipartException would be false.
        if (BeanUtils.isInherit(t.getClass(), MaxUploadSizeExceededException.class)) {
            return (MaxUploadSizeExceededException) t;
        } else if (t.getCause() != null && BeanUtils.isInherit(t.getCause().getClass(), MaxUploadSizeExceededException.class)) {
            return (MaxUploadSizeExceededException) t.getCause();
        }
        return null;
    }

    private static boolean isUndertowMultipartException(Throwable t) {
        return BeanUtils.isInherit(t.getClass(), MultipartException.class) ||
                (t.getCause() != null && BeanUtils.isInherit(t.getCause().getClass(), MultipartException.class));
    }

    private static MultipartException parseUndertowMultipartException(Throwable t) {
        if (BeanUtils.isInherit(t.getClass(), MultipartException.class)) {
            return (MultipartException) t;
        } else if (t.getCause() != null && BeanUtils.isInherit(t.getCause().getClass(), MultipartException.class)) {
            return (MultipartException) t.getCause();
        }
        return null;
    }

    private static boolean isUndertowMultipartExceptionMessage(Throwable t) {
        // String.valueOf turns a null message into "null", so a missing message fails the phrase
        // check instead of throwing.
        return isUndertowMultipartException(t) || String.valueOf(t.getMessage()).contains("Connection terminated as request was larger than")
                || (t.getCause() != null && String.valueOf(t.getCause().getMessage()).contains("Connection terminated as request was larger than"));
    }

    private static String parseUndertowMultipartExceptionMessage(Throwable t) {
        // The type-based branches come first; the phrase-based ones cover exceptions of other
        // types whose message carries the Undertow text.
        if (BeanUtils.isInherit(t.getClass(), MultipartException.class)) {
            return t.getMessage();
        } else if (t.getCause() != null && BeanUtils.isInherit(t.getCause().getClass(), MultipartException.class)) {
            return t.getCause().getMessage();
        }

        if (String.valueOf(t.getMessage()).contains("Connection terminated as request was larger than")) {
            return t.getMessage();

        } else if (t.getCause() != null && String.valueOf(t.getCause().getMessage()).contains("Connection terminated as request was larger than")) {
            return t.getCause().getMessage();
        }
        return null;
    }

    private static boolean isJettyMultipartExceptionMessage(Throwable t) {
        // The per-file phrase for any part name, or the request phrase, on t or its direct cause.
        return isJettySizeMessage(t.getMessage())
                || (t.getCause() != null && isJettySizeMessage(t.getCause().getMessage()));
    }

    /**
     * Returns the first message carrying a Jetty size phrase, checking t before its cause, so on
     * this path the builder never receives null.
     */
    private static String parseJettyMultipartExceptionMessage(Throwable t) {
        if (isJettySizeMessage(t.getMessage())) {
            return t.getMessage();
        } else if (t.getCause() != null && isJettySizeMessage(t.getCause().getMessage())) {
            return t.getCause().getMessage();
        }
        return null;
    }

    private static boolean isJettySizeMessage(String message) {
        // A null message counts as no match.
        return message != null && (message.contains("exceeds max filesize") || message.contains("exceeds max request size"));
    }
}
