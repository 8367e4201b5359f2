/*
 * Stand-in for xUtils' HttpRequest, which no package registry serves: only the methods this app uses.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }
}
