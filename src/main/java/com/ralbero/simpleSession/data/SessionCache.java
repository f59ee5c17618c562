package com.ralbero.simpleSession.data;

public interface SessionCache {

    /**
     * 存入Session
     * @param key   sessionId
     * @param sessionMap   sessionAttiributeList
     * @param expire 过期时间
     */
    boolean put(String key, SessionMap sessionMap,int expire);

    /**
     * 根据sessionId获取所有的SessionAttiribute
     * @param key sessionId
     */
    SessionMap get(String key);

    /**
     * When this is false, SessionSharingFilter skips the cache and uses the container session.
     */
    boolean isJedisActive();

    /**
     * The filter passes its sessionMaxAge here as seconds.
     */
    void setMaxInactiveInterval(String key,int seconds);

    void destroy(String key);
}
