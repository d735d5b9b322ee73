package com.torvevio.najwa.farouq.app.ma;

/**
 * A store of cached tracks. AudioCacheStore gives its members.
 */
interface CacheStore {
}
