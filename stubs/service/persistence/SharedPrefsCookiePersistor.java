// Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor (not served): keeps persistent
// cookies in the "CookiePersistence" preferences, keyed by identity, as Set-Cookie strings.
package service.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import service.cache.SetCookieCache;

public class SharedPrefsCookiePersistor {
    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            HttpUrl url = HttpUrl.parse(key.substring(0, Math.max(0, key.indexOf(';'))));
            Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(entry.getValue()));
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void save(Cookie cookie) {
        // Stores a Set-Cookie string under this stub's own key, whereas the library stores a
        // hex-encoded serialized cookie, so neither reads the other's entries.
        prefs.edit().putString(SetCookieCache.key(cookie), cookie.toString()).apply();
    }

    public void remove(Cookie cookie) {
        prefs.edit().remove(SetCookieCache.key(cookie)).apply();
    }
}
