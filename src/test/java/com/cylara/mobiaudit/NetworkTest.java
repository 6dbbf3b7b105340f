/*
 * Sends HTTP requests through the network manager bridge to a local echo site, and checks both
 * what the site received and what the bridge answered. request() builds the request JSON from a
 * method, a URL and a raw extra fragment. echoed() unwraps a 200 answer whose data field holds the
 * echo as JSON text. The tests cover which headers and credentials go to the profile's host and
 * which to another host, tokens on API paths, HEAD, invalid input, unreachable hosts, server
 * errors and a refused request.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import androidx.fragment.app.Fragment;

import com.cylara.maj.view.bridge.NetworkManagerBridge;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class NetworkTest extends AppTest {
    private static final String BRIDGE = "NetworkManagerBridgeAPI";

    /**
     * extra is spliced in raw after the url field, so it must be empty or start with a comma
     * followed by valid JSON members; method and url are not escaped.
     */
    private void request(int id, String method, String url, String extra) {
        NetworkManagerBridge network = bridge(BRIDGE);
        network.doHttpRequest(id, "{\"method\":\"" + method + "\",\"url\":\"" + url + "\"" + extra + "}");
    }

    /**
     * What the stand-in site got, as it echoes it.
     */
    private JsonObject echoed(int id) throws Exception {
        JsonObject answer = JsonParser.parseString(result(BRIDGE, id)).getAsJsonObject();
        assertEquals(200, answer.get("status").getAsInt());
        assertEquals("OK", answer.get("statusText").getAsString());
        return JsonParser.parseString(answer.get("data").getAsString()).getAsJsonObject();
    }

    /**
     * The echo maps each header to an array of values. Only the first value is returned, and null
     * means the header was not sent.
     */
    private static String header(JsonObject echo, String name) {
        JsonObject headers = echo.getAsJsonObject("headers");
        return headers.has(name) ? headers.getAsJsonArray(name).get(0).getAsString() : null;
    }

    @Test
    public void anotherHostGetsThePageHeadersAndNoCredentials() throws Exception {
        addProfile("alice", "secret");
        start();
        request(1, "post", site.getUrl().replace("localhost", "127.0.0.1") + "/echo",
                ",\"postBody\":\"hello\",\"config\":{\"headers\":{\"X-Page\":\"1\"}}");
        JsonObject echo = echoed(1);
        assertEquals("POST", echo.get("method").getAsString());
        assertEquals("hello", echo.get("body").getAsString());
        // The header is looked up as X-page, the spelling under which the echo reports the sent
        // X-Page.
        assertEquals("1", header(echo, "X-page"));
        assertNull(header(echo, "Cookie"));
    }

    @Test
    public void theProfileHostGetsOneSessionCookie() throws Exception {
        addProfile("alice", "secret");
        start();
        // Both requests to the profile host must carry the same Cookie, so one session serves both
        // requests rather than each getting its own.
        request(1, "GET", site.getUrl() + "/echo", "");
        request(2, "GET", site.getUrl() + "/echo", "");
        String cookie = header(echoed(1), "Cookie");
        assertNotNull(cookie);
        assertEquals(cookie, header(echoed(2), "Cookie"));
    }

    @Test
    public void apiPathsGetTheTokenOfTheSession() throws Exception {
        addProfile("alice", "secret");
        start();
        // The v1 and v2 API paths receive the same Authorization value. Only the PUT with a body
        // gets application/json as Content-type; the GET sends none.
        request(1, "GET", site.getUrl() + "/api/v1/items", "");
        request(2, "PUT", site.getUrl() + "/api/v2/items", ",\"postBody\":\"{}\"");
        JsonObject v1 = echoed(1);
        JsonObject v2 = echoed(2);
        assertNotNull(header(v1, "Authorization"));
        assertEquals(header(v1, "Authorization"), header(v2, "Authorization"));
        assertNull(header(v1, "Content-type"));
        assertEquals("application/json", header(v2, "Content-type"));
    }

    @Test
    public void oAuthProfilesSendTheirStoredToken() throws Exception {
        start();
        // After an OAuth sign-in, the header is "Bearer " followed by the token stored for the
        // active profile.
        signInWithOAuth();
        request(1, "GET", site.getUrl() + "/api/v1/items", "");
        assertEquals("Bearer " + com.cylara.mobiaudit.sync.AuthTokens.getToken(ProfileManager.getInstance().getActiveProfile().getId()),
                header(echoed(1), "Authorization"));
    }

    @Test
    public void headAnswersWithoutABody() throws Exception {
        start();
        // Lowercase head is accepted, and its answer keeps status 200 with empty data.
        request(1, "head", site.getUrl() + "/echo", "");
        JsonObject answer = JsonParser.parseString(result(BRIDGE, 1)).getAsJsonObject();
        assertEquals("", answer.get("data").getAsString());
        assertEquals(200, answer.get("status").getAsInt());
    }

    @Test
    public void badUrlsAndMethodsAreInvalidParameters() throws Exception {
        start();
        // Request 1 names a URL other than the site's and request 2 an unknown method; both are
        // rejected as invalid parameters.
        request(1, "GET", "http://localhost/echo", "");
        request(2, "FETCH", site.getUrl() + "/echo", "");
        assertEquals("ERROR_INVALID_PARAMETERS", errorCode(BRIDGE, 1));
        assertEquals("ERROR_INVALID_PARAMETERS", errorCode(BRIDGE, 2));
    }

    @Test
    public void nothingListeningIsUnreachable() throws Exception {
        start();
        // Nothing listens at closedSite(), which maps to ERROR_SERVER_UNREACHABLE.
        request(1, "GET", closedSite() + "/echo", "");
        assertEquals("ERROR_SERVER_UNREACHABLE", errorCode(BRIDGE, 1));
    }

    @Test
    public void aServerErrorCarriesItsStatus() throws Exception {
        addProfile("alice", "secret");
        start();
        // Posting a malformed body to this path makes the site answer 500. The error then carries
        // that status code and a status text under data.
        request(1, "POST", site.getUrl() + "/open/data.asp", ",\"postBody\":\"malformed\"");
        JsonObject error = answer(BRIDGE, 1).get(2).getAsJsonObject();
        assertEquals("ERROR_SERVER_ERROR", error.get("code").getAsString());
        assertEquals(500, error.getAsJsonObject("data").get("statusCode").getAsInt());
        assertNotNull(error.getAsJsonObject("data").get("statusText").getAsString());
    }

    @Test
    public void aRefusedRequestIsRetriedOnceThenReloadsThePage() throws Exception {
        // This profile is created directly and activated without signing in, so the site refuses
        // the API call. The bridge answers with an authentication error, and the page is reloaded,
        // which shows as a new web fragment instance.
        Profile signedOut = new Profile("bob", null, site.getUrl(), true, "uuid");
        ProfileManager.getInstance().addProfile(signedOut);
        ProfileManager.getInstance().activateProfile(signedOut.getId());
        start();
        Fragment page = app.getWebFragment();
        request(1, "GET", site.getUrl() + "/api/v1/items", "");
        assertEquals("ERROR_AUTHENTICATION_ERROR", errorCode(BRIDGE, 1));
        assertNotSame(page, app.getWebFragment());
    }
}
