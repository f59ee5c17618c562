/*
 * Stores session maps in Redis through a Jedis pool, saving each map in Java-serialized form as
 * bytes under the session id. Every operation borrows a connection through run.
 */
package com.ralbero.simpleSession.data;

import java.util.function.Function;

import org.apache.commons.lang3.SerializationUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisException;

public class JedisSessionCache implements SessionCache {

    private JedisPool jedisPool;

    public JedisSessionCache(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }

    private <T> T run(Function<Jedis, T> command) {
        // try-with-resources closes the Jedis, returning it to the pool even when the command
        // throws.
        try (Jedis jedis = jedisPool.getResource()) {
            return command.apply(jedis);
        }
    }

    public boolean put(String key, SessionMap sessionMap, int expire) {
        byte[] value = SerializationUtils.serialize(sessionMap);
        // A positive expire uses SETEX, so put(id, map, 100) gives the key a TTL of 100 seconds.
        // Otherwise a plain SET stores it with no expiry. The method returns true only on Redis's
        // "OK" reply.
        return "OK".equals(run(jedis -> expire > 0 ? jedis.setex(key.getBytes(), expire, value)
                : jedis.set(key.getBytes(), value)));
    }

    public SessionMap get(String key) {
        // A missing or expired key returns null, which callers treat as no session.
        byte[] value = run(jedis -> jedis.get(key.getBytes()));
        return value == null ? null : SerializationUtils.deserialize(value);
    }

    public boolean isJedisActive() {
        try {
            // An unreachable server makes getResource throw a JedisException, which is reported as
            // false instead.
            return "PONG".equals(run(Jedis::ping));
        } catch (JedisException e) {
            return false;
        }
    }

    public void setMaxInactiveInterval(String key, int seconds) {
        // Zero or a negative value clears any expiry with PERSIST.
        run(jedis -> seconds > 0 ? jedis.expire(key, seconds) : jedis.persist(key));
    }

    public void destroy(String key) {
        run(jedis -> jedis.del(key));
    }
}
