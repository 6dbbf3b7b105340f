/*
 * Posts the URL-encoded username and password to the site's /login path using the given cookie
 * store. Cookies set during the exchange, redirects included, stay in the store for later
 * requests. A failed request throws HttpStatusException with the status, which is 0 when no
 * response arrived. An answer containing <Error> throws AuthRequiredException. A successful answer
 * that leaves the store without cookies throws the unchecked CookieFetchException, carrying the
 * body.
 */
package com.cylara.mobiaudit.sync;

import com.cylara.mobiaudit.sync.exceptions.AuthRequiredException;
import com.cylara.mobiaudit.sync.exceptions.CookieFetchException;
import com.cylara.mobiaudit.sync.exceptions.HttpStatusException;
import com.cylara.mobiaudit.util.RequestBuilder;
import com.cylara.mobiaudit.util.UrlUtils;

import org.apache.http.client.CookieStore;

/**
 * Logs in to a site with a username and password; the session cookies land in the store.
 */
public class SessionLogin {

    public static void login(String username, String password, String siteUrl, CookieStore store)
            throws AuthRequiredException, HttpStatusException {
        RequestBuilder req = new RequestBuilder();
        req.setUrl(siteUrl + "/login");
        req.setMethod("POST");
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        req.setPostBody("username=" + UrlUtils.encode(username) + "&password=" + UrlUtils.encode(password));
        req.setCookieStore(store);

        String result = req.executePost();
        if (result == null) {
            throw new HttpStatusException(req.getStatusCode(), req.getStatusText());
        }
        if (result.contains("<Error>")) {
            throw new AuthRequiredException();
        }
        if (store.getCookies().isEmpty()) {
            throw new CookieFetchException(result);
        }
    }
}
