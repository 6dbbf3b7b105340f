/*
 * Exposes an HTTPS request service to page JavaScript: doHttpRequest parses and checks the JSON
 * parameters, then executeRequest sends the request and wraps the body in a JSON result. When the
 * URL's host matches the current profile's host, credentials are added: a stored OAuth token, a
 * token obtained through the cookie login, or the session cookies themselves. Login state is
 * shared through the SessionManager registry and through the cachedToken and tokenExpiry fields,
 * which are guarded by this bridge's lock. An authentication failure drops the session and token
 * and retries once; a second failure asks the fragment to reload.
 */
package com.cylara.maj.view.bridge;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import com.cylara.maj.view.WebFragment;
import com.cylara.maj.view.bridge.session.SessionCookies;
import com.cylara.maj.view.bridge.session.SessionManager;
import com.cylara.maj.view.bridge.core.BridgeAction;
import com.cylara.maj.view.bridge.core.BridgeBase;
import com.cylara.maj.view.bridge.core.BridgeContext;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.util.RequestBuilder;
import com.cylara.mobiaudit.util.UrlUtils;
import com.cylara.mobiaudit.sync.AuthTokens;
import com.cylara.mobiaudit.sync.SessionLogin;
import com.cylara.mobiaudit.sync.exceptions.AuthRequiredException;
import com.cylara.mobiaudit.sync.exceptions.CookieFetchException;
import com.cylara.mobiaudit.sync.exceptions.HttpStatusException;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class NetworkManagerBridge extends BridgeBase {

	/**
	 * Upper-cased HTTP verbs accepted by doHttpRequest; any other method is rejected before a
	 * request is built.
	 */
	private final HashSet<Object> allowedMethods;
	private final WebFragment fragment;
	/**
	 * Set by the first reloadWebView call and never cleared here, so later calls skip the reload.
	 */
	private boolean reloading;
	/**
	 * Holds the token from the authorize redirect together with tokenExpiry in epoch milliseconds;
	 * both stay null until fetched and are reset together after an auth failure.
	 */
	private String cachedToken;
	private Long tokenExpiry;

	public NetworkManagerBridge(BridgeContext context, final WebView webView, WebFragment fragment) {
		super(context);
		this.fragment = fragment;
		allowedMethods = new HashSet<Object>();
		allowedMethods.add("POST");
		allowedMethods.add("PUT");
		allowedMethods.add("PATCH");
		allowedMethods.add("GET");
		allowedMethods.add("HEAD");
		allowedMethods.add("DELETE");
		allowedMethods.add("OPTIONS");
		allowedMethods.add("TRACE");
	}

	/**
	 * Builds and sends one request and returns {"data": body, "status": 200, "statusText": "OK"}
	 * as a string. Throws ServerUnreachableException when no status came back,
	 * AuthFailureException on a 401 or an auth-failure message or body, and ServerErrorException
	 * for any other failure.
	 */
	private String executeRequest(Profile profile, String url, String postBody, String method, HashMap<String, String> headers) {
		RequestBuilder req = new RequestBuilder();
		req.setUrl(url);

		// Credentials go only to the profile's own host, so requests to other hosts carry just the
		// caller's headers.
		if (profile != null && isProfileHost(url, profile)) {
			if (profile.isOAuth()) {
				// For OAuth profiles only /api/v... paths get the stored token; for example
				// /api/v2/items gets it and /open/data.asp does not.
				if (Uri.parse(url).getPath().startsWith("/api/v")) {
					String authToken = AuthTokens.getToken(profile.getId());
					req.addHeader("Content-Type", "application/json");
					req.addHeader("Authorization", "Bearer " + authToken);
				}
			}
			else if (Uri.parse(url).getPath().startsWith("/api/v1") || Uri.parse(url).getPath().startsWith("/api/v2")) {
				CookieStore store = obtainCookieStore(url, profile);
				req.addHeader("Authorization", "Bearer " + fetchOAuthToken(profile.getUrl(), store));

				if (Uri.parse(url).getPath().startsWith("/api/v2")) {
					req.addHeader("Content-Type", "application/json");
				}
			
				// These API calls accept 302 as well as 200 and 201.
				req.setExpectedStatusCodes(HttpStatus.SC_OK, HttpStatus.SC_CREATED, HttpStatus.SC_MOVED_TEMPORARILY);
			} else {
				// Other paths on the profile host are sent with the session cookie store itself.
				req.setCookieStore(obtainCookieStore(url, profile));
			}
		}
		
		// Caller-supplied headers are added after the credential headers.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			req.addHeader(header.getKey(), header.getValue());
		}
		
		req.setPostBody(postBody);
		req.setMethod(method);

		final String resultStr;
		// Only GET uses execute; every other allowed verb, including HEAD and DELETE, goes through
		// executePost with the method set above.
		if ("GET".equals(method)) {
			resultStr = req.execute();
		} else {
			resultStr = req.executePost();
		}

        // A null result is a failure. No status text means the server was never reached.
        if (resultStr == null) {
            if (req.getStatusText() == null) {
                throw new ServerUnreachableException(req.getException());
            } else if (req.getStatusCode() == HttpStatus.SC_UNAUTHORIZED || "Authentication Failure".equals(req.getErrorMessage())) {
                // The flag makes doHttpRequest drop the session and retry once.
                AuthFailureException ex = new AuthFailureException();
                ex.setAuthRequired(true);
                throw ex;
            } else {
                throw new ServerErrorException(req.getStatusCode(), req.getStatusText());
            }
        }

        // Special case for queries to data.asp to detect authentication error
        if (resultStr.contains("<Error>Authentication Failure</Error>") ||
                url.contains("/open/data.asp") && (resultStr.equals("{}") || resultStr.equals("[]"))) {
            // An empty {} or [] from data.asp is treated as a lost session rather than as empty
            // data.
            AuthFailureException ex = new AuthFailureException();
            ex.setAuthRequired(true);
            throw ex;
        }

        // At this point, we successfully executed the request, so construct the result
        JsonObject resultObj = new JsonObject();
        // The body goes in as an unparsed JSON string. Status is reported as 200 OK even when the
        // server answered 201 or 302.
        resultObj.addProperty("data", resultStr);
        resultObj.addProperty("status", HttpStatus.SC_OK);
        resultObj.addProperty("statusText", "OK");

		return resultObj.toString();
	}

    private static boolean isProfileHost(String url, Profile profile) {
        String profileUrl = profile.getUrl();
        if (profileUrl == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String profileHost = Uri.parse(profileUrl).getHost();
        return host != null && host.equalsIgnoreCase(profileHost);
    }

    /**
     * Returns the cached token while it is unexpired; otherwise it asks the profile's authorize
     * endpoint for a new one using the session cookies. The method holds this bridge's lock, so
     * concurrent requests wait for one fetch and then reuse its token.
     */
    private synchronized String fetchOAuthToken(String profileUrl, CookieStore store) {
        String accessToken = null;

        if (cachedToken != null && tokenExpiry > new Date().getTime()) {
            accessToken = cachedToken;
        }

        else {
            // Request the authorize endpoint without following redirects; the token comes back in the redirect
            String url = profileUrl + "/OAuth/connect/authorize?" +
                    "client_id=RM.Application&redirect_uri=" + UrlUtils.encode(profileUrl) + "%2FvNext%2FOAuth%2FRM.Application.html&" +
                    "response_type=token&scope=RM.API&state=52f25c0&prompt=none";

            RequestBuilder req = new RequestBuilder();
            req.setUrl(url);
            req.setExpectedStatusCodes(HttpStatus.SC_OK, HttpStatus.SC_MOVED_TEMPORARILY);
            // Redirects must not be followed, because the token is read from the 302 Location
            // header.
            req.setFollowRedirects(false);
            req.setCookieStore(store);

            String resultStr = req.execute();
            // A null body with a 302 is the normal success case. Any other failure without a body
            // is reported as unreachable, with the status attached.
            if (resultStr == null && req.getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY) {
                throw new ServerUnreachableException(new HttpStatusException(req.getStatusCode(), req.getStatusText()));
            }

            // Parse the Location response header for the access token URL
            try {
                resultStr = req.getHeader("Location");
            } catch (Exception e) {
                throw new CookieFetchException(resultStr);
            }

            try {
                // The token sits in the URL fragment; turning '#' into '?' lets getQueryParameter
                // read it. For example, ...html#access_token=abc&expires_in=3600 yields abc and
                // 3600.
                Uri result = Uri.parse(resultStr.replace('#', '?'));

                String error = result.getQueryParameter("error");
                if (error != null) {
                    AuthFailureException failure = new AuthFailureException(new Exception("Error getting OAuth token: " + error + "; " + resultStr));
                    failure.setAuthRequired(true);
                    throw failure;
                }

                // Cache the access token until it expires
                accessToken = result.getQueryParameter("access_token");
                String tokenType = result.getQueryParameter("token_type");
                int expiresIn = Integer.parseInt(result.getQueryParameter("expires_in"));
                this.cachedToken = accessToken;
                // Expiry is now plus expiresIn seconds, in milliseconds; expires_in=3600 gives now
                // + 3,600,000.
                this.tokenExpiry = new Date().getTime() + (expiresIn * 1000);
            } catch (AuthFailureException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new CookieFetchException(resultStr);
            }
        }
        return accessToken;
    }

    /**
     * Returns the profile's cookie store, logging in only when no unexpired cookie matches the
     * URL's host. HTTP and cookie failures during login become ServerUnreachableException.
     * Rejected credentials drop the session, request a reload and throw an AuthFailureException
     * whose authRequired flag stays false, so doHttpRequest does not retry it.
     */
    private synchronized CookieStore obtainCookieStore(String url, Profile profile) {
        SessionCookies session = SessionManager.getInstance().getOrCreateSession(profile.getId());
        boolean sessionValid = SessionManager.isSessionValid(session, url);

        CookieStore store = session.getCookieStore();

        // Check if there exists a cookie connected to this URL.
        if (findDomainCookie(url, store) != null) {
            return store;
        }

        try {
            // Login is given the session's own store, so later calls for this profile look up
            // cookies in the same place.
            SessionLogin.login(profile.getUsername(), profile.getPassword(), profile.getUrl(), store);
            return store;
        }
        catch (HttpStatusException ex) {
            throw new ServerUnreachableException();
        }
        catch (CookieFetchException ex) {
            throw new ServerUnreachableException();
        }
        catch (AuthRequiredException ex) {
            SessionManager.getInstance().removeSession(profile.getId());
            reloadWebView();
            throw new AuthFailureException();
        }
    }

	private Cookie findDomainCookie(String url, CookieStore store) {
		url = url.replace("https://","");
		final String domain;
		
		if (url.indexOf('/') > 0) {
			domain = url.substring(0, url.indexOf('/')).toLowerCase(Locale.US);
		} else {
			domain = url.toLowerCase(Locale.US);
		}
		
		Cookie appropriateCookie = null;

		if (store == null) {
			return null;
		}
		
		List<Cookie> cookies = store.getCookies();
        for (Cookie cookie : cookies) {
            // A cookie for the host itself or for a parent domain (".example.com") matches.
            String cookieDomain = cookie.getDomain().replaceFirst("^\\.", "");
            if ((domain.startsWith(cookieDomain) || domain.split(":")[0].endsWith("." + cookieDomain)) && !cookie.isExpired(new Date())) {
                appropriateCookie = cookie;
                break;
            }
        }

		return appropriateCookie;
	}

	/**
	 * Posts fragment.reload to the UI thread; the reloading flag lets only the first call do so.
	 */
	private void reloadWebView() {
		if (reloading) {
			return;
		}

		reloading = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fragment.reload();
			}
		});
	}
	
	@Override
	public String getBridgeName() {
		return "NetworkManagerBridgeAPI";
	}
	
	@Override
	public int getBridgeVersionCode() {
		// 1.0.0 gives 1*10000 = 10000.
		return 10000;
	}

	@Override
	public String getBridgeVersion() {
		return "1.0.0";
	}
	
	@JavascriptInterface
	public void doHttpRequest(int requestId, final String json) {
	    respond(requestId, new BridgeAction() {
		
            @SuppressWarnings("unchecked")
			@Override
		    public String execute() {
	            String method;
	            String url;
	            String postBody = null;
	            HashMap<String, String> headers = new HashMap<String, String>();

	            try {
                    JSONObject params = new JSONObject(json);
                    // A missing method becomes "" and is rejected below as unsupported; a missing
                    // url throws here and is reported as invalid parameters.
                    method = params.optString("method");
                    url = params.getString("url");
                    postBody = params.optString("postBody");

                    JSONObject config = params.optJSONObject("config");

                    if (config != null) {
                        JSONObject postHeaders = config.optJSONObject("headers");
                        if (postHeaders != null) {
                            Iterator<String> iter = postHeaders.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = postHeaders.getString(key);
                                headers.put(key, value);
                            }
                        }
                    }

                }
                catch (Exception ex) {
                    throw new InvalidParametersException("Could not parse parameters.", ex);
                }

	            // Only HTTPS URLs are accepted; findDomainCookie relies on this prefix when it
	            // strips the scheme.
	            if (!url.startsWith("https://")) {
	                throw new InvalidParametersException("URL must start with https://.");
	            }

	            // The check ignores case, so "post" becomes "POST" before it runs.
	            method = method.toUpperCase(Locale.US);
	            if (!allowedMethods.contains(method)) {
	                throw new InvalidParametersException("Unsupported method: " + method);
	            }

	            // The profile may be null; then no credentials are added and an auth failure is
	            // not retried.
	            final Profile profile = fragment.getProfile();
	            try {
	                return executeRequest(profile, url, postBody, method, headers);
                }
                catch (AuthFailureException e) {
                    // Retries only failures flagged authRequired, which come from a 401, the
                    // auth-failure body checks or an OAuth error redirect.
                    if (e.isAuthRequired() && profile != null) {
                        // Drop the cached session and token, then retry once
                        SessionManager.getInstance().removeSession(profile.getId());
                        // Under the same lock as fetchOAuthToken, so token and expiry change together.
                        synchronized (NetworkManagerBridge.this) {
                            cachedToken = null;
                            tokenExpiry = null;
                        }

                        try {
                            // The fresh empty session forces a new login, and the null token
                            // forces a new authorize call.
                            return executeRequest(profile, url, postBody, method, headers);
                        }
                        catch (AuthFailureException ex) {
                            // After a second failure the page is reloaded and the error is still
                            // reported.
                            reloadWebView();
                            throw ex;
                        }
                    }
                    else {
                        throw e;
                    }
                }
	        }
	    });
	}

}
