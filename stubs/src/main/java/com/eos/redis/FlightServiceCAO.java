package com.eos.redis;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the maker's flight service cache handle.
 */
public class FlightServiceCAO extends AbstractCacheAccessObject {

    FlightServiceCAO(Jedis jedis) {
        super(jedis);
    }
}
