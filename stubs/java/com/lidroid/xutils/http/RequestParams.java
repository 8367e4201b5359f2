/*
 * Stand-in for xUtils' RequestParams, which no package registry serves: headers and form fields for
 * HttpUtils.send, only the members this app calls.
 */
package com.lidroid.xutils.http;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    final List<BasicHeader> headers = new ArrayList<BasicHeader>();
    final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();

    public void addHeader(String name, String value) {
        headers.add(new BasicHeader(name, value));
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new BasicNameValuePair(name, value));
    }

    /** Puts the headers on the request, and the form fields, UTF-8 encoded, in its body. */
    public void fill(HttpRequestBase request) throws UnsupportedEncodingException {
        for (BasicHeader header : headers) request.addHeader(header);
        if (request instanceof HttpEntityEnclosingRequestBase && !bodyParams.isEmpty())
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(bodyParams, "UTF-8"));
    }
}
