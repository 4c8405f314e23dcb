// Stand-in for the product's persistence framework (outside code): the cache of table reads. The in-memory
// store of this build answers every read from its own tables and keeps no copies, so after a write there is
// nothing stale to drop.
package com.adventnet.persistence.cache;

import java.util.List;

public class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getCacheRepository() {
        return INSTANCE;
    }

    /** Drops what is cached of the named tables: nothing is, see above. */
    public void removeCachedData(List tableNames) {
    }
}
