package com.welvaren.common.param;

/**
 * Builds an ordered "key=value&key=value" string; values are written as given (null as "").
 */
public class ParamsBuilder {

    private final StringBuilder params = new StringBuilder();

    public ParamsBuilder put(String key, String value) {
        if (params.length() > 0) {
            params.append('&');
        }
        params.append(key).append('=').append(value == null ? "" : value);
        return this;
    }

    public String build() {
        return params.toString();
    }
}
