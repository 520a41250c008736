// Stand-in for the cookie store of the OkGo 3.x library that takes a Context (named cookie.a.b in
// the build the app was written against; not served here). This one keeps the cookies in memory
// for the life of the process; the Context is not needed for that.

package com.lzy.okgo.cookie.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class b {

    private final List<Cookie> cookies = new ArrayList<Cookie>();

    public b(Context context) {
    }

    // A cookie replaces the one with the same name, domain and path.
    public synchronized void saveCookies(List<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            Iterator<Cookie> iterator = cookies.iterator();
            while (iterator.hasNext()) {
                Cookie old = iterator.next();
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                        && old.path().equals(cookie.path())) {
                    iterator.remove();
                }
            }
            cookies.add(cookie);
        }
    }

    // The unexpired cookies that apply to the url.
    public synchronized List<Cookie> loadCookies(HttpUrl url) {
        long now = System.currentTimeMillis();
        List<Cookie> result = new ArrayList<Cookie>();
        Iterator<Cookie> iterator = cookies.iterator();
        while (iterator.hasNext()) {
            Cookie cookie = iterator.next();
            if (cookie.expiresAt() < now) {
                iterator.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }
}
