/*
 * Stand-in for the old T store IAP plug-in's response, under the names the calling code uses:
 * a() is the content length in bytes, b() the content (JSON text).
 */
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class c {
    private final String content;

    c(String content) {
        this.content = content;
    }

    public int a() {
        return content.getBytes(StandardCharsets.UTF_8).length;
    }

    public String b() {
        return content;
    }
}
