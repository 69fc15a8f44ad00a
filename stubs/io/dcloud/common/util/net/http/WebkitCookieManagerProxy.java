/*
 * Stand-in for the app runtime SDK (io.dcloud), which is not served: a java.net.CookieHandler that
 * keeps its cookies in android.webkit.CookieManager, so that pages and java.net share them.
 */
package io.dcloud.common.util.net.http;

import android.webkit.CookieManager;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebkitCookieManagerProxy extends CookieHandler {
    private final CookiePolicy mPolicy;

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy policy) {
        mPolicy = policy == null ? CookiePolicy.ACCEPT_ORIGINAL_SERVER : policy;
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())
                    && !"Set-Cookie2".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String value : header.getValue()) {
                if (mPolicy.shouldAccept(uri, HttpCookie.parse(value).get(0))) {
                    CookieManager.getInstance().setCookie(uri.toString(), value);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        Map<String, List<String>> cookies = new HashMap<>();
        String cookie = CookieManager.getInstance().getCookie(uri.toString());
        if (cookie != null) {
            cookies.put("Cookie", Collections.singletonList(cookie));
        }
        return cookies;
    }
}
