/*
 * Tests the session filter and session classes against a live Redis, using mocked servlet objects.
 * filter() builds a filter from init parameters, and doFilter() runs one request with an optional
 * incoming cookie, returning the single cookie added to the response or null. Tests replay the
 * returned cookie on the next request, as a browser would, so state passes between requests only
 * through the cache.
 */
package com.ralbero.simpleSession;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.ralbero.simpleSession.data.JedisSessionCache;
import com.ralbero.simpleSession.data.SessionCacheManager;

import javax.servlet.*;
import javax.servlet.http.*;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class SimpleSessionTest {

    private SessionSharingFilter filter(String... params) throws Exception {
        FilterConfig config = mock(FilterConfig.class);
        // Parameters are read as alternating name and value, e.g. ("prefix", "P").
        for (int i = 0; i < params.length; i += 2) {
            when(config.getInitParameter(params[i])).thenReturn(params[i + 1]);
        }
        SessionSharingFilter filter = new SessionSharingFilter();
        filter.init(config);
        return filter;
    }

    private Cookie doFilter(SessionSharingFilter filter, Cookie cookie, FilterChain chain) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // A null array models a request with no cookies at all.
        when(request.getCookies()).thenReturn(cookie == null ? null : new Cookie[]{cookie});
        HttpServletResponse response = mock(HttpServletResponse.class);
        filter.doFilter(request, response, chain);
        ArgumentCaptor<Cookie> added = ArgumentCaptor.forClass(Cookie.class);
        // atMost(1) fails the test if more than one cookie is added; an empty capture list means
        // none was added.
        verify(response, atMost(1)).addCookie(added.capture());
        return added.getAllValues().isEmpty() ? null : added.getValue();
    }

    private HttpSession session(Object request) {
        // The chain receives a plain ServletRequest, so it is cast to reach getSession().
        return ((HttpServletRequest) request).getSession();
    }

    @Test
    public void sessionIsCreatedReadBackAndInvalidated() throws Exception {
        // With no init parameters, the test expects a cookie named jsid, an empty domain, a B2C id
        // prefix and the default max age of -1.
        SessionSharingFilter filter = filter();
        Cookie cookie = doFilter(filter, null, (req, res) -> session(req).setAttribute("user", "ann"));
        assertEquals("jsid", cookie.getName());
        assertEquals("", cookie.getDomain());
        assertTrue(cookie.getValue().startsWith("B2C"));
        assertEquals(-1, cookie.getMaxAge());
        Object[] user = new Object[1];
        // The replayed cookie finds the stored map, so no new cookie is expected and the attribute
        // set on the first request reads back.
        assertNull(doFilter(filter, cookie, (req, res) -> user[0] = session(req).getAttribute("user")));
        assertEquals("ann", user[0]);
        // Invalidating is expected to add a cookie with max age 0 and to delete the cache entry
        // under that id.
        assertEquals(0, doFilter(filter, cookie, (req, res) -> session(req).invalidate()).getMaxAge());
        assertNull(SessionCacheManager.getSessionCache().get(cookie.getValue()));
    }

    @Test
    public void initParamsReachCookieAndExpiry() throws Exception {
        Cookie cookie = doFilter(filter("prefix", "P", "jsessionId", "sid", "cookiesMaxAge", "60",
                "sessionMaxAge", "100"), null, (req, res) -> {});
        assertEquals("sid", cookie.getName());
        assertTrue(cookie.getValue().startsWith("P"));
        assertEquals(60, cookie.getMaxAge());
        // new Jedis() connects to localhost:6379 directly. A TTL between 1 and 100 shows that
        // sessionMaxAge became the SETEX expiry.
        long ttl = new Jedis().ttl(cookie.getValue());
        assertTrue(ttl > 0 && ttl <= 100);
    }

    @Test(expected = ServletException.class)
    public void chainExceptionReachesContainer() throws Exception {
        doFilter(filter(), null, (req, res) -> {
            throw new ServletException();
        });
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericInitParamFailsInit() throws Exception {
        filter("sessionMaxAge", "half");
    }

    @Test
    public void cacheIsInactiveWhenRedisCannotBeReached() {
        // Port 1 is expected to refuse connections, so isJedisActive returns false instead of
        // throwing.
        assertFalse(new JedisSessionCache(new JedisPool("localhost", 1)).isJedisActive());
    }

    @Test
    public void sessionCreatedSetsEightHours() {
        HttpSession session = mock(HttpSession.class);
        new SessionListener().sessionCreated(new HttpSessionEvent(session));
        // 28800 seconds is 8 × 3600, eight hours.
        verify(session).setMaxInactiveInterval(28800);
    }
}
