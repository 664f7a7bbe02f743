package io.intercom.okhttp3;

import okhttp3.ResponseBody;

/** Part of the io.intercom.okhttp3 stand-in (see OkHttpClient): wraps an okhttp3 response. */
public class Response {

    private final okhttp3.Response response;

    Response(okhttp3.Response response) {
        this.response = response;
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public ResponseBody body() {
        return response.body();
    }
}
