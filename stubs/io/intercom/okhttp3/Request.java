/*
 * Unlike OkHttp's Request, this offers no getters, and its builder sets only the url, method and
 * headers.
 */
package io.intercom.okhttp3;

/** Part of the io.intercom.okhttp3 stand-in (see OkHttpClient): wraps an okhttp3 request. */
public class Request {

    final okhttp3.Request request;

    private Request(okhttp3.Request request) {
        this.request = request;
    }

    public static class Builder {

        private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        public Builder method(String method, okhttp3.RequestBody body) {
            builder.method(method, body);
            return this;
        }

        public Builder header(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public Request build() {
            return new Request(builder.build());
        }
    }
}
