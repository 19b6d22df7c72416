/*
 * Lists the cache key prefixes. getKey puts a constant's prefix directly in front of the given
 * key, with no separator between them.
 */
package com.pelvevan.enums;

import org.apache.commons.lang3.StringUtils;

public enum RedisPrefixes {
    SEO_FLIGHT("SEO_FLIGHT"), SEO_FLIGHT_ADDED_SECTOR("SEO_FLIGHT_ADDED_SECTOR");

    private String prefix;

    RedisPrefixes(String prefix) {
        this.prefix = prefix;
    }

    public String getKey(String key) {
        return StringUtils.join(this.getPrefix(), key);
    }

    public String getPrefix() {
        return prefix;
    }
}
