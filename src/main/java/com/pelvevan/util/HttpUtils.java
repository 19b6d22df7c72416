/*
 * Describes one outgoing HTTP request and carries it out. Callers set the URL, method, headers, an
 * optional body and a Referer through HttpUtilsBuilder, then build() passes those six values into
 * an HttpUtils whose fields are set once and only read afterwards. getExternalAPIResponse opens a
 * connection from those fields, sends headers and body, checks the status and decodes a 2xx JSON
 * body with Gson into the requested type, giving an empty Optional on I/O failure or any other
 * status.
 */
package com.pelvevan.util;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {
    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    public static final String REQ_METHOD_POST = "POST";
    public static final String REQ_METHOD_GET = "GET";
    /**
     * Stays false unless the builder sets it, so a 3xx answer is not followed and, failing the 2xx
     * check, ends as an empty Optional.
     */
    private boolean isFollowRedirection;
    private Map<String, String> headerParams;
    private String requestMethod;
    private String urlString;
    private String postData;
    private String refererUrl;

    /**
     * Sends the described request and reads the JSON answer into typeOfT. A failed call or an
     * answer other than 2xx gives an empty Optional.
     */
    public <T> Optional<T> getExternalAPIResponse(Class<T> typeOfT) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            // Method and headers must be set before the body is written, because getOutputStream
            // opens the connection and HttpURLConnection rejects request settings after that.
            connection.setRequestMethod(requestMethod);
            connection.setInstanceFollowRedirects(isFollowRedirection);
            if (headerParams != null) {
                headerParams.forEach(connection::setRequestProperty);
            }
            if (refererUrl != null) {
                connection.setRequestProperty("Referer", refererUrl);
            }
            if (postData != null) {
                // setDoOutput(true) has to come before getOutputStream, which otherwise throws;
                // with postData null nothing is written and the request goes out without a body.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postData.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The status is read before getInputStream because that call throws IOException on
            // error codes, which would skip the status log below.
            int status = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, while 301
            // gives 3 and 404 gives 4, both returning empty.
            if (status / 100 != 2) {
                log.error("{} {} answered {}", requestMethod, urlString, status);
                return Optional.empty();
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // An empty body makes Gson return null, which ofNullable turns into an empty
                // Optional; malformed JSON throws an unchecked exception that this method does not
                // catch.
                return Optional.ofNullable(new Gson().fromJson(reader, typeOfT));
            }
        } catch (IOException e) {
            log.error("Unable to call {}", urlString, e);
            return Optional.empty();
        }
    }
    /**
     * Package-private, so code outside com.pelvevan.util must use builder().
     */
    HttpUtils(boolean isFollowRedirection, Map<String, String> headerParams, String requestMethod, String urlString, String postData, String refererUrl) {
        this.isFollowRedirection = isFollowRedirection;
        // The header map reference is stored as given, so later changes to that map by the caller
        // show up in this request.
        this.headerParams = headerParams;
        this.requestMethod = requestMethod;
        this.urlString = urlString;
        this.postData = postData;
        this.refererUrl = refererUrl;
    }

    public static HttpUtilsBuilder builder() {
        return new HttpUtilsBuilder();
    }

    public boolean isFollowRedirection() {
        return this.isFollowRedirection;
    }

    public Map<String, String> getHeaderParams() {
        return this.headerParams;
    }

    public String getRequestMethod() {
        return this.requestMethod;
    }

    public String getUrlString() {
        return this.urlString;
    }

    public String getPostData() {
        return this.postData;
    }

    public String getRefererUrl() {
        return this.refererUrl;
    }

    public static class HttpUtilsBuilder {
        private boolean isFollowRedirection;
        private Map<String, String> headerParams;
        private String requestMethod;
        private String urlString;
        private String postData;
        private String refererUrl;

        HttpUtilsBuilder() {
        }

        public HttpUtils.HttpUtilsBuilder isFollowRedirection(boolean isFollowRedirection) {
            this.isFollowRedirection = isFollowRedirection;
            return this;
        }

        public HttpUtils.HttpUtilsBuilder headerParams(Map<String, String> headerParams) {
            this.headerParams = headerParams;
            return this;
        }

        public HttpUtils.HttpUtilsBuilder requestMethod(String requestMethod) {
            this.requestMethod = requestMethod;
            return this;
        }

        public HttpUtils.HttpUtilsBuilder urlString(String urlString) {
            this.urlString = urlString;
            return this;
        }

        public HttpUtils.HttpUtilsBuilder postData(String postData) {
            this.postData = postData;
            return this;
        }

        public HttpUtils.HttpUtilsBuilder refererUrl(String refererUrl) {
            this.refererUrl = refererUrl;
            return this;
        }

        public HttpUtils build() {
            return new HttpUtils(this.isFollowRedirection, this.headerParams, this.requestMethod, this.urlString, this.postData, this.refererUrl);
        }

        @Override
        public String toString() {
            return "HttpUtils.HttpUtilsBuilder(isFollowRedirection=" + this.isFollowRedirection + ", headerParams=" + this.headerParams + ", requestMethod=" + this.requestMethod + ", urlString=" + this.urlString + ", postData=" + this.postData + ", refererUrl=" + this.refererUrl + ")";
        }
    }
}
