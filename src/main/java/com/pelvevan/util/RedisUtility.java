/*
 * Thin helpers over a cache object: one removes a key, the other stores a value as its Gson JSON
 * text via rPush under a key.
 */
package com.pelvevan.util;

import com.eos.redis.AbstractCacheAccessObject;
import com.google.gson.Gson;

public class RedisUtility {

    public static void deleteKey(AbstractCacheAccessObject cao, String key) {
         cao.deleteKey(key);
    }

    public static <T> void pushValueInQueue(AbstractCacheAccessObject cao, String key, T value) {
        cao.rPush(key, new Gson().toJson(value));
    }
}
