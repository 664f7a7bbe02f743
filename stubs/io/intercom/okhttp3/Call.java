package io.intercom.okhttp3;

import java.io.IOException;

/**
 * Part of the io.intercom.okhttp3 stand-in (see OkHttpClient): enqueues the okhttp3 call, so the
 * callback runs on OkHttp's dispatcher threads as it does with the bundled client.
 */
public class Call {

    private final okhttp3.Call call;

    Call(okhttp3.Call call) {
        this.call = call;
    }

    public void enqueue(final Callback callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.onFailure(Call.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                callback.onResponse(Call.this, new Response(response));
            }
        });
    }
}
