package io.intercom.okhttp3;

import java.io.IOException;

/** Part of the io.intercom.okhttp3 stand-in (see OkHttpClient). */
public interface Callback {

    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response) throws IOException;
}
