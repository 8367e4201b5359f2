/*
 * Stand-in for xUtils' ResponseInfo, which no package registry serves: the body and the headers of
 * one answer, only the members this app calls.
 */
package com.lidroid.xutils.http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class ResponseInfo<T> {
    final HttpResponse response;
    public final T result;

    public ResponseInfo(HttpResponse response, T result) {
        this.response = response;
        this.result = result;
    }

    public Header[] getHeaders(String name) {
        return response.getHeaders(name);
    }
}
