/*
 * Collects a request's URL, method, headers, body and cookie store through setters, then sends it
 * with a fresh HttpClient on each call. The response is kept in a field, so the status, reason and
 * header getters read the last response after send returns. A body comes back only for an expected
 * status; otherwise send records the site's first <Error> text or the exception and returns null.
 */
package com.cylara.mobiaudit.util;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP request on Apache HttpClient. execute() and executePost() answer the body, or null
 * on failure: then the status (none when no response arrived), the site's &lt;Error&gt; text or
 * the exception tell why.
 */
public class RequestBuilder {
    /**
     * The match is non-greedy and spans lines, so "<Error>Bad\npassword</Error><Error>x</Error>"
     * yields "Bad\npassword".
     */
    private static final Pattern ERROR = Pattern.compile("<Error>(.*?)</Error>", Pattern.DOTALL);

    private String url;
    private String method = "GET";
    private String postBody;
    private final ArrayList<String[]> headers = new ArrayList<>();
    private CookieStore cookieStore;
    private boolean followRedirects = true;
    private int[] expectedStatusCodes;
    private HttpResponse response;
    private String errorMessage;
    private Exception exception;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void setPostBody(String postBody) {
        this.postBody = postBody;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /**
     * Without them, any 2xx status is expected.
     */
    public void setExpectedStatusCodes(int... expectedStatusCodes) {
        this.expectedStatusCodes = expectedStatusCodes;
    }

    public String execute() {
        return send(false);
    }

    /**
     * Sends postBody but does not set the method, so a caller that posts must also call
     * setMethod("POST").
     */
    public String executePost() {
        return send(true);
    }

    private String send(boolean withBody) {
        // An entity-enclosing request whose method is taken from the method field, so any method
        // name can carry a body.
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return method;
            }
        };
        request.setURI(URI.create(url));
        request.setConfig(RequestConfig.custom().setRedirectsEnabled(followRedirects).build());
        for (String[] header : headers) {
            request.addHeader(header[0], header[1]);
        }
        // execute() never sends postBody, even when one is set.
        if (withBody && postBody != null) {
            request.setEntity(new StringEntity(postBody, StandardCharsets.UTF_8));
        }
        HttpClientContext context = HttpClientContext.create();
        if (cookieStore != null) {
            context.setCookieStore(cookieStore);
        }
        // useSystemProperties takes proxy and TLS settings from the JVM's system properties. The
        // client is closed after each call, so cookies outlive a request only through the cookie
        // store.
        try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build()) {
            response = client.execute(request, context);
            // A response without an entity reads as an empty string, so an expected 204 returns
            // "", and null from send means failure.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (isExpected(getStatusCode())) {
                return body;
            }
            Matcher error = ERROR.matcher(body);
            errorMessage = error.find() ? error.group(1) : null;
        } catch (Exception e) {
            // Connection failures and body-reading errors land here. On a builder with no earlier
            // response, getStatusCode then answers 0 and getStatusText answers null.
            exception = e;
        }
        return null;
    }

    private boolean isExpected(int statusCode) {
        if (expectedStatusCodes == null) {
            // Integer division makes 204 / 100 equal 2, so any 2xx passes; a 302 with redirects
            // off fails unless it is listed.
            return statusCode / 100 == 2;
        }
        for (int expected : expectedStatusCodes) {
            if (expected == statusCode) {
                return true;
            }
        }
        return false;
    }

    public int getStatusCode() {
        return response == null ? 0 : response.getStatusLine().getStatusCode();
    }

    public String getStatusText() {
        return response == null ? null : response.getStatusLine().getReasonPhrase();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Reads the first header with that name from the last response, so call it only after a send
     * that got one.
     */
    public String getHeader(String name) {
        Header header = response.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }
}
