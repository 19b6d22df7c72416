package com.eos.redis;

import redis.clients.jedis.JedisPool;

/**
 * Stand-in for the maker's cache factory. One pool to the Redis server at the settings redis.host
 * and redis.port, by default this machine's 6379.
 */
public class CacheFactory {

    private static final JedisPool POOL =
            new JedisPool(System.getProperty("redis.host", "127.0.0.1"), Integer.getInteger("redis.port", 6379));

    /**
     * This stand-in has one server and one pool, so the two flags change nothing.
     */
    public static FlightServiceCAO getFlightServiceCAO(boolean master, boolean pooled) {
        return new FlightServiceCAO(POOL.getResource());
    }
}
