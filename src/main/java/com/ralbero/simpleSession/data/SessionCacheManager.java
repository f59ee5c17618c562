/*
 * Holds one process-wide SessionCache, created at class load against Redis at the redis.host and
 * redis.port system properties, with defaults localhost and 6379.
 */
package com.ralbero.simpleSession.data;

import redis.clients.jedis.JedisPool;

public class SessionCacheManager {

    private static final SessionCache sessionCache = new JedisSessionCache(new JedisPool(
            System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379)));

    public static SessionCache getSessionCache() {
        return sessionCache;
    }
}
