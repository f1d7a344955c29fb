// Stand-in for the host server's class: an in-memory cache, one value per key.
package com.me.devicemanagement.framework.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheAccess {
    private static final CacheAccess INSTANCE = new CacheAccess();

    public final OrgCache OrgCache = new OrgCache();

    public static CacheAccess getIntegerImpl() {
        return INSTANCE;
    }

    public static CacheAccess getLongImpl() {
        return INSTANCE;
    }

    public static class OrgCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public Entry key(String key) {
            return new Entry(values, key);
        }
    }

    public static class Entry {
        private final Map<String, Object> values;
        private final String key;

        Entry(Map<String, Object> values, String key) {
            this.values = values;
            this.key = key;
        }

        public Object get() {
            return values.get(key);
        }

        public void set(Object value) {
            values.put(key, value);
        }
    }
}
