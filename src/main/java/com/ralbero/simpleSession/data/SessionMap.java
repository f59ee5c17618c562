/*
 * Session attribute map that also records its creation time in milliseconds, which is serialized
 * along with the entries.
 */
package com.ralbero.simpleSession.data;

import java.util.HashMap;

public class SessionMap extends HashMap<String, Object> {

    private long creationTime = System.currentTimeMillis();

    public long getCreationTime() {
        return creationTime;
    }
}
