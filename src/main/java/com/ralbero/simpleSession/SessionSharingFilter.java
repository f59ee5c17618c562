/*
 * Routes each request's session through an external cache when one is available and active, and
 * otherwise through the container's own session. init reads the filter parameters into fields,
 * substituting defaults, and doFilter reads those fields on every request. With an active cache,
 * the request is wrapped, the wrapped session's cache expiry is reset, and the wrapped request
 * goes down the chain. Afterwards, an invalid requested session id causes the session cookie to be
 * expired and the cached entry cleared. Without an active cache, the request passes through
 * untouched.
 */
package com.ralbero.simpleSession;

import com.ralbero.simpleSession.data.SessionCache;
import com.ralbero.simpleSession.data.SessionCacheManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionSharingFilter implements Filter{

    private Logger logger = LoggerFactory.getLogger(SessionSharingFilter.class);

    private ServletContext servletContext;

    /**
     * Configuration set in init and read by every request; the setters below replace it for all
     * later requests.
     */
    private int cookiesMaxAge;
    private String cookiesDomain;
    private String jsessionId;
    private int sessionMaxAge;
    private String prefix;

    public void init(FilterConfig filterConfig) throws ServletException {
        servletContext = filterConfig.getServletContext();
        String cookiesMaxAgeStr = filterConfig.getInitParameter("cookiesMaxAge");
        if (StringUtils.isNotEmpty(cookiesMaxAgeStr)) {
            // A non-numeric value makes parseInt throw NumberFormatException, failing init rather
            // than falling back to 0.
            cookiesMaxAge = Integer.parseInt(cookiesMaxAgeStr);
        } else {
            cookiesMaxAge = 0;
        }
        cookiesDomain = filterConfig.getInitParameter("cookiesDomain");
        if (StringUtils.isEmpty(cookiesDomain)) {
            // An absent domain stays empty, so cookies are sent without a Domain attribute.
            cookiesDomain = "";
        }
        jsessionId = filterConfig.getInitParameter("jsessionId");
        if(StringUtils.isEmpty(jsessionId)){
            // Default cookie name; the same name is used when the cookie is expired after the
            // chain.
            jsessionId = "jsid";
        }

        String sessionMaxAgeStr = filterConfig.getInitParameter("sessionMaxAge");
        if (StringUtils.isNotEmpty(sessionMaxAgeStr)) {
            // Seconds handed to the cache as each session's expiry; e.g. 1800 resets entries to
            // half an hour on every request.
            sessionMaxAge = Integer.parseInt(sessionMaxAgeStr);
        } else {
            sessionMaxAge = 0;
        }

        prefix = filterConfig.getInitParameter("prefix");
        if (StringUtils.isEmpty(prefix)) {
            prefix = "B2C";
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest)request;
        HttpServletResponse httpServletResponse = (HttpServletResponse)response;
        // Looked up per request, so a cache that is missing or reports inactive just falls back to
        // the container session.
        SessionCache sessionCache = SessionCacheManager.getSessionCache();
        if(sessionCache!=null && sessionCache.isJedisActive()) {
            logger.debug("using cache's session");
            SessionHttpServletRequestWrapper sessionHttpServletRequestWrapper =
                    new SessionHttpServletRequestWrapper(httpServletRequest,httpServletResponse,
                            servletContext,cookiesMaxAge,cookiesDomain,sessionMaxAge, jsessionId, prefix);
            // Runs before the chain so the session's cache expiry is reset to sessionMaxAge before
            // the application uses the session.
            refreshSessionCache(sessionHttpServletRequestWrapper.getSession().getId(),sessionCache);
            try {
                // Exceptions from the chain are printed and rethrown after the cleanup in finally.
                chain.doFilter(sessionHttpServletRequestWrapper, httpServletResponse);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }finally {
                // expire the session cookie and clear the cached session once it was invalidated during the request
                if(!sessionHttpServletRequestWrapper.isRequestedSessionIdValid()){
                    // Max age 0 with the same name, path and domain makes the browser delete its
                    // stored cookie.
                    Cookie cookie = new Cookie(jsessionId, null);
                    cookie.setMaxAge(0);
                    cookie.setPath("/");
                    cookie.setDomain(cookiesDomain);
                    cookie.setHttpOnly(true);
                    httpServletResponse.addCookie(cookie);
                    // getSession(false) avoids creating a session just to clean up; the existing
                    // id's cache entry is overwritten with null and expiry 0.
                    HttpSession httpSession =sessionHttpServletRequestWrapper.getSession(false);
                    if(httpSession!=null) {
                        SessionCacheManager.getSessionCache().put(httpSession.getId(), null, 0);
                    }
                }
            }
        }else{
            logger.debug("using container's session");
            // The original, unwrapped request is passed on.
            chain.doFilter(request, response);
        }
    }

    public void destroy() {

    }

    private void refreshSessionCache(String sessionId,SessionCache sessionCache){
        // Skips the refresh when either the id or the cache is null.
        if(null != sessionId && null != sessionCache) {
            sessionCache.setMaxInactiveInterval(sessionId,sessionMaxAge);
        }
    }

    public int getCookiesMaxAge() {
        return cookiesMaxAge;
    }

    public void setCookiesMaxAge(int cookiesMaxAge) {
        this.cookiesMaxAge = cookiesMaxAge;
    }

    public String getCookiesDomain() {
        return cookiesDomain;
    }

    public void setCookiesDomain(String cookiesDomain) {
        this.cookiesDomain = cookiesDomain;
    }

    public String getJsessionId() {
        return jsessionId;
    }

    public void setJsessionId(String jsessionId) {
        this.jsessionId = jsessionId;
    }

    public int getSessionMaxAge() {
        return sessionMaxAge;
    }

    public void setSessionMaxAge(int sessionMaxAge) {
        this.sessionMaxAge = sessionMaxAge;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
