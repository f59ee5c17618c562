/*
 * Implements HttpSession over a SessionMap loaded from the shared cache. Reads use this in-memory
 * map. Each setAttribute or removeAttribute writes the whole map back under the id with the
 * current max inactive interval, which restarts its cache expiry. A value changed in place after
 * being set reaches the cache only with the next write-back. invalidate deletes the cache entry
 * and clears the valid flag that SessionHttpServletRequestWrapper checks before reusing the
 * session.
 */
package com.ralbero.simpleSession;

import com.ralbero.simpleSession.data.SessionCacheManager;
import com.ralbero.simpleSession.data.SessionMap;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class SessionHttpSession implements HttpSession {

    private String id;
    private SessionMap sessionMap;
    private ServletContext servletContext;
    /**
     * Seconds; passed as the expiry on every write-back to the cache.
     */
    private int maxInactiveInterval;
    private boolean isNew;
    private boolean valid = true;
    /**
     * Set when this object is built, that is, when the current request loaded or created the
     * session; nothing shown here updates it later.
     */
    private long lastAccessedTime = System.currentTimeMillis();

    public SessionHttpSession(String id, SessionMap sessionMap, ServletContext servletContext,
            int maxInactiveInterval, boolean isNew) {
        this.id = id;
        this.sessionMap = sessionMap;
        this.servletContext = servletContext;
        this.maxInactiveInterval = maxInactiveInterval;
        this.isNew = isNew;
    }

    public long getCreationTime() {
        // Taken from the map, so it keeps the original creation time after the map is serialized
        // and reloaded on later requests.
        return sessionMap.getCreationTime();
    }

    public String getId() {
        return id;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
        // The cache entry's expiry changes immediately; in JedisSessionCache, zero or a negative
        // value removes the expiry altogether.
        SessionCacheManager.getSessionCache().setMaxInactiveInterval(id, interval);
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public HttpSessionContext getSessionContext() {
        return null;
    }

    public Object getAttribute(String name) {
        return sessionMap.get(name);
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public Enumeration<String> getAttributeNames() {
        // Enumerates the live key set, so changing attributes while enumerating can fail with
        // ConcurrentModificationException.
        return Collections.enumeration(sessionMap.keySet());
    }

    public String[] getValueNames() {
        return Collections.list(getAttributeNames()).toArray(new String[0]);
    }

    public void setAttribute(String name, Object value) {
        sessionMap.put(name, value);
        // The whole map is serialized again; for example, with an interval of 100, the entry
        // expires 100 seconds after this write.
        SessionCacheManager.getSessionCache().put(id, sessionMap, maxInactiveInterval);
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        sessionMap.remove(name);
        SessionCacheManager.getSessionCache().put(id, sessionMap, maxInactiveInterval);
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    public void invalidate() {
        // Only the cache entry is deleted; getAttribute on this object still reads the local map
        // afterwards.
        SessionCacheManager.getSessionCache().destroy(id);
        valid = false;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isValid() {
        return valid;
    }
}
