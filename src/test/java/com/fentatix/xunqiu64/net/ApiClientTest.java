/*
 * Checks ApiClient's static helpers without a server: reading success and msg from a reply, and
 * resolving media URLs against the base address in the xunqiu.api system property.
 */
package com.fentatix.xunqiu64.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ApiClientTest {
    @Test
    public void successAndMessageAreReadFromTheReply() throws Exception {
        assertTrue(ApiClient.isSuccess(new JSONObject("{\"success\":true}")));
        assertFalse(ApiClient.isSuccess(new JSONObject("{\"success\":false,\"msg\":\"已关注\"}")));
        // A null reply counts as failure.
        assertFalse(ApiClient.isSuccess(null));
        assertEquals("已关注", ApiClient.messageOf(new JSONObject("{\"msg\":\"已关注\"}"), "关注完成"));
        // The fallback is used when msg is JSON null or blank.
        assertEquals("关注完成", ApiClient.messageOf(new JSONObject("{\"msg\":null}"), "关注完成"));
        assertEquals("关注完成", ApiClient.messageOf(new JSONObject("{\"msg\":\"  \"}"), "关注完成"));
    }

    @Test
    public void mediaUrlsBecomeAbsoluteAgainstTheServer() {
        // Sets the base address that relative media paths are joined to.
        System.setProperty("xunqiu.api", "http://127.0.0.1:9999");
        assertEquals("", ApiClient.normalizeMediaUrl(null));
        // Null and the trimmed text null both become an empty string.
        assertEquals("", ApiClient.normalizeMediaUrl(" null "));
        assertEquals("https://cdn.example/a.png", ApiClient.normalizeMediaUrl("https://cdn.example/a.png"));
        assertEquals("http://127.0.0.1:9999/media/1-a.png", ApiClient.normalizeMediaUrl("/media/1-a.png"));
        // Relative paths with or without a leading slash join the base with one slash; absolute
        // URLs pass unchanged.
        assertEquals("http://127.0.0.1:9999/media/b.png", ApiClient.normalizeMediaUrl("media/b.png"));
    }
}
