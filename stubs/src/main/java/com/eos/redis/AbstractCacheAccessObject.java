package com.eos.redis;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the maker's Redis cache library: one pooled Jedis connection to a real Redis
 * server, with the calls the SEO job makes.
 */
public abstract class AbstractCacheAccessObject {

    private final Jedis jedis;

    protected AbstractCacheAccessObject(Jedis jedis) {
        this.jedis = jedis;
    }

    public void deleteKey(String key) {
        jedis.del(key);
    }

    public void rPush(String key, String value) {
        jedis.rpush(key, value);
    }

    public boolean sismember(String key, String member) {
        return jedis.sismember(key, member);
    }

    public void addInSet(String key, String member) {
        jedis.sadd(key, member);
    }

    /**
     * Hands the connection back to the pool.
     */
    public void free() {
        jedis.close();
    }
}
