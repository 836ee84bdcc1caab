// Stand-in for the Facebook SDK enum com.facebook.HttpMethod, written for this project: the method
// of a stand-in GraphRequest.
package com.facebook;

public enum HttpMethod {
    GET
}
