// Stand-in for com.lzy.okgo.cookie.CookieJarImpl of the OkGo 3.x library (not served here): the
// okhttp3 CookieJar that keeps cookies in a cookie store.

package com.lzy.okgo.cookie;

import com.lzy.okgo.cookie.a.b;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookieJarImpl implements CookieJar {

    private final b cookieStore;

    public CookieJarImpl(b cookieStore) {
        if (cookieStore == null) {
            throw new IllegalArgumentException("cookieStore == null");
        }
        this.cookieStore = cookieStore;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cookieStore.saveCookies(cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return cookieStore.loadCookies(url);
    }
}
