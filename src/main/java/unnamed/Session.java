package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The cache of drawn map tiles, sized for what one screen shows.
 */
public final class Session {
    private static CacheEntry[] entries = new CacheEntry[0];
    private static int next;

    /** Sizes the cache for a w by h view of tileSize tiles, emptying it. */
    public static void begin(int w, int h, int tileSize) {
        entries = new CacheEntry[(w / tileSize + 2) * (h / tileSize + 2)];
        next = 0;
    }

    static Image find(Integer key) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null && entries[i].key.equals(key)) {
                return entries[i].image;
            }
        }
        return null;
    }

    /** Keeps a tile in place of the oldest one. */
    static void keep(Integer key, Image image) {
        if (entries.length > 0) {
            entries[next] = new CacheEntry(image, key, next);
            next = (next + 1) % entries.length;
        }
    }

    static void clear() {
        entries = new CacheEntry[entries.length];
        next = 0;
    }
}
