// Stand-in for com.lzy.okgo.request.base.Request of the OkGo 3.x library (not served here): the URL
// and tag of one request, sent with the okhttp3 client given to OkGo.

package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public abstract class Request<T, R extends Request<T, R>> {

    protected String url;
    protected Object tag;

    public Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public String getUrl() {
        return url;
    }

    public abstract okhttp3.Request generateRequest();

    protected okhttp3.Request.Builder newRequestBuilder() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url);
        if (tag != null) {
            builder.tag(tag);
        }
        return builder;
    }

    // Sends the request on the calling thread and returns the response; a request that fails with
    // an I/O error is sent again up to OkGo's retry count.
    public Response execute() throws IOException {
        OkGo okGo = OkGo.getInstance();
        OkHttpClient client = okGo.getOkHttpClient();
        IOException failure = null;
        for (int i = 0; i <= okGo.getRetryCount(); i++) {
            try {
                return client.newCall(generateRequest()).execute();
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }
}
