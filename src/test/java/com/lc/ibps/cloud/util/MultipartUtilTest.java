package com.lc.ibps.cloud.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lc.ibps.cloud.entity.APIResult;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;

/**
 * Feeds different exceptions to MultipartUtil.createExceptionResult with default multipart limits
 * and checks the resulting cause text. Upload-size failures from Spring or a servlet container
 * become a per-file or total-size message with state 500. Other multipart failures keep the
 * exception's own text, and unrelated exceptions give null.
 */
class MultipartUtilTest {
    /**
     * 1048576 and 10485760 are the 1MB per-file and 10MB per-request defaults of
     * MultipartProperties.
     */
    private static final String FILE = "上传文件过大[单文件大小不得超过1048576]";
    private static final String REQUEST = "上传文件过大[总上传文件大小不得超过10485760]";
    private static final String UNDERTOW = "UT000020: Connection terminated as request was larger than 1000";

    private final MultipartProperties limits = new MultipartProperties();

    /**
     * Every non-null result is expected to carry state 500, so this helper asserts that once and
     * returns only the text.
     */
    private String cause(Throwable t) {
        APIResult<Object> result = MultipartUtil.createExceptionResult(limits, t);
        assertEquals(500, result.getState());
        return result.getCause();
    }

    @Test
    void springUploadSizeGivesPerFileLimit() {
        assertEquals(FILE, cause(new MaxUploadSizeExceededException(2048)));
        // Spring's size exception is also found when it is wrapped one level down.
        assertEquals(FILE, cause(new IllegalStateException("upload", new MaxUploadSizeExceededException(2048))));
    }

    @Test
    void multipartExceptionIsMatchedOnItsWholeCauseChain() {
        IOException root = new IOException("io.undertow.server.RequestTooBigException: " + UNDERTOW);
        // The container message sits two causes deep inside a MultipartException and is still
        // matched.
        assertEquals(FILE, cause(new MultipartException("parse failed", new IOException("read failed", root))));
        // A message about the whole stream maps to the total-size text instead of the per-file
        // one.
        assertEquals(REQUEST, cause(new MultipartException("UT000020: Stream as request was larger than 10485760")));
        // A MultipartException without a size message falls back to its toString, which is the
        // class name followed by the message.
        assertEquals("org.springframework.web.multipart.MultipartException: no boundary",
                cause(new MultipartException("no boundary")));
    }

    @Test
    void containerMessagesOnExceptionOrDirectCause() {
        assertEquals(FILE, cause(new RuntimeException(UNDERTOW)));
        // Outside a MultipartException, the message of the direct cause is checked as well.
        assertEquals(FILE, cause(new RuntimeException("upload failed", new IOException(UNDERTOW))));
        assertEquals(FILE, cause(new IllegalStateException("Multipart Mime part file exceeds max filesize")));
        assertNull(MultipartUtil.createExceptionResult(limits, new RuntimeException("database down")));
        assertNull(MultipartUtil.createExceptionResult(limits, new NullPointerException()));
        // A cause without a size message, here with a null message, still gives null.
        assertNull(MultipartUtil.createExceptionResult(limits, new RuntimeException("upload failed", new NullPointerException())));
    }
}
