/*
 * Wraps an okhttp3 client and builder; unlike OkHttp's builder, this one can set only the connect,
 * read and write timeouts.
 */
package io.intercom.okhttp3;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the HTTP client bundled in the Intercom SDK (not served): hands every call on to
 * the served OkHttp (okhttp3), which really sends it.
 */
public class OkHttpClient {

    private final okhttp3.OkHttpClient client;

    public OkHttpClient() {
        this(new okhttp3.OkHttpClient());
    }

    private OkHttpClient(okhttp3.OkHttpClient client) {
        this.client = client;
    }

    public Builder newBuilder() {
        return new Builder(client.newBuilder());
    }

    public Call newCall(Request request) {
        return new Call(client.newCall(request.request));
    }

    public static class Builder {

        private final okhttp3.OkHttpClient.Builder builder;

        public Builder() {
            this(new okhttp3.OkHttpClient.Builder());
        }

        private Builder(okhttp3.OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public OkHttpClient build() {
            return new OkHttpClient(builder.build());
        }
    }
}
