// Stand-in for PersistentCookieJar's SetCookieCache (not served): the cookies in memory, one per
// identity (name, domain, path, secure, host-only), a newer cookie replacing an older one.
package service.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {
    /**
     * Cookies iterate in first-insertion order here, whereas the library's SetCookieCache keeps
     * them in a HashSet with no set order.
     */
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    /**
     * A cookie's identity: the url it belongs to, then ';', host-only flag, ';', name. Neither a
     * domain nor a cookie path can hold ';', so the url can be read back from the front.
     */
    public static String key(Cookie cookie) {
        return (cookie.secure() ? "https://" : "http://") + cookie.domain() + cookie.path()
                + (cookie.hostOnly() ? ";host;" : ";domain;") + cookie.name();
    }

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(key(cookie), cookie);
        }
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }
}
