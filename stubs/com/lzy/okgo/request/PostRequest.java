// Stand-in for com.lzy.okgo.request.PostRequest of the OkGo 3.x library (not served here): a POST
// whose body is set with upJson.

package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");

    private RequestBody requestBody;

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest<T> upJson(JSONObject jsonObject) {
        requestBody = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        return this;
    }

    @Override
    public okhttp3.Request generateRequest() {
        RequestBody body = requestBody != null ? requestBody : RequestBody.create(null, new byte[0]);
        return newRequestBuilder().post(body).build();
    }
}
