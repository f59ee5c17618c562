/*
 * Wraps a servlet request so that getSession resolves sessions from the shared cache in
 * SessionCacheManager, keyed by a cookie, instead of from the container. The first call reads the
 * cookie named by jsessionId and loads that id's SessionMap into a SessionHttpSession. If no map
 * is found and creation is allowed, it stores a new empty map under a prefixed random id and adds
 * a cookie carrying that id to the response. The session is kept on the wrapper, so later calls in
 * the same request return it until it is invalidated.
 */
package com.ralbero.simpleSession;

import com.ralbero.simpleSession.data.SessionCacheManager;
import com.ralbero.simpleSession.data.SessionMap;

import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SessionHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private HttpServletResponse response;
    private ServletContext servletContext;
    /**
     * Cookie lifetime in seconds; it is applied only when positive, otherwise the cookie keeps the
     * servlet default of -1.
     */
    private int cookiesMaxAge;
    private String cookiesDomain;
    /**
     * Seconds used both as the cache expiry of a new entry and as the session's max inactive
     * interval.
     */
    private int sessionMaxAge;
    /**
     * Name of the cookie that carries the session id.
     */
    private String jsessionId;
    private String prefix;
    private SessionHttpSession session;

    public SessionHttpServletRequestWrapper(HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext, int cookiesMaxAge, String cookiesDomain, int sessionMaxAge,
            String jsessionId, String prefix) {
        super(request);
        this.response = response;
        this.servletContext = servletContext;
        this.cookiesMaxAge = cookiesMaxAge;
        this.cookiesDomain = cookiesDomain;
        this.sessionMaxAge = sessionMaxAge;
        this.jsessionId = jsessionId;
        this.prefix = prefix;
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    public HttpSession getSession(boolean create) {
        // A cached, still-valid session is reused; after invalidate() this falls through to a
        // fresh lookup, and the cookie's old id now misses in the cache.
        if (isRequestedSessionIdValid()) {
            return session;
        }
        String id = null;
        // getCookies() may return null when the request has none. The loop does not break, so if
        // several cookies share the name, the last one wins.
        for (Cookie cookie : getCookies() == null ? new Cookie[0] : getCookies()) {
            if (jsessionId.equals(cookie.getName())) {
                id = cookie.getValue();
            }
        }
        // No cookie, an unknown id and an expired entry all give null here.
        SessionMap sessionMap = id == null ? null : SessionCacheManager.getSessionCache().get(id);
        if (sessionMap != null) {
            session = new SessionHttpSession(id, sessionMap, servletContext, sessionMaxAge, false);
        } else if (create) {
            sessionMap = new SessionMap();
            // The id is the prefix followed by the 36-character UUID text, e.g. prefix "P" gives
            // "P" plus that text.
            session = new SessionHttpSession(prefix + UUID.randomUUID(), sessionMap, servletContext, sessionMaxAge,
                    true);
            // The empty map is stored at once, so the id resolves on the next request even if no
            // attribute is ever set.
            SessionCacheManager.getSessionCache().put(session.getId(), sessionMap, sessionMaxAge);
            Cookie cookie = new Cookie(jsessionId, session.getId());
            cookie.setPath("/");
            cookie.setDomain(cookiesDomain);
            cookie.setHttpOnly(true);
            if (cookiesMaxAge > 0) {
                cookie.setMaxAge(cookiesMaxAge);
            }
            response.addCookie(cookie);
        } else {
            // With create false and nothing found, the session field stays null.
            return null;
        }
        return session;
    }

    public boolean isRequestedSessionIdValid() {
        return session != null && session.isValid();
    }
}
