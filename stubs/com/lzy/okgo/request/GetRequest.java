// Stand-in for com.lzy.okgo.request.GetRequest of the OkGo 3.x library (not served here).

package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    public okhttp3.Request generateRequest() {
        return newRequestBuilder().get().build();
    }
}
