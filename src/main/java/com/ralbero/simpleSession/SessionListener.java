/*
 * Sets every new HTTP session's inactivity timeout to eight hours.
 */
package com.ralbero.simpleSession;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener{


    private static final int MAX_INACTIVE_INTERVAL = 60 * 60 * 8 * 1000;

    public void sessionCreated(HttpSessionEvent httpSessionEvent) {
        // setMaxInactiveInterval takes seconds: 28,800,000 ms / 1000 = 28,800 s.
        httpSessionEvent.getSession().setMaxInactiveInterval(MAX_INACTIVE_INTERVAL / 1000);
    }

    public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {

    }
}
