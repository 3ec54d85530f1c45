/*
 * Reads a city's container of named byte entries, decodes them lazily into images, and draws map
 * tiles. load replaces the entries and the image cache and empties the tile cache kept by Session.
 * loadImage and loadScaled decode an entry at first use and keep the result by name. loadTile
 * looks a tile up in Session by a hashed key. Otherwise it draws links, then station circles and
 * labels, onto a white tile, may pale it outside the route and stop boxes, and keeps it in
 * Session. CityData's links, records, tileSize and mapSizes must be loaded before a tile is drawn.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The city's resource container (short count, then per entry a UTF name, an int length and the
 * bytes of a PNG image) and the drawing of map tiles from the stations and links.
 */
public final class ResourceLoader {
    private static Hashtable entries = new Hashtable();
    private static Hashtable images = new Hashtable();

    public static void load(byte[] container) {
        Hashtable read = new Hashtable();
        // If the data is cut short or malformed, reading stops, and the entries read before the
        // failure are kept.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(container));
            for (int n = in.readShort(); n > 0; n--) {
                String name = in.readUTF();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                read.put(name, bytes);
            }
        } catch (Exception e) {
        }
        // Both tables are replaced together, so no image decoded from the previous container is
        // served under the same name.
        entries = read;
        images = new Hashtable();
        clear();
    }

    public static Image loadImage(int n) {
        return image(String.valueOf(n));
    }

    private static Image image(String name) {
        // A decoded image is kept by name, so each entry is decoded at most once between loads.
        Image img = (Image) images.get(name);
        byte[] bytes = (byte[]) entries.get(name);
        if (img == null && bytes != null) {
            img = Image.createImage(bytes, 0, bytes.length);
            images.put(name, img);
        }
        return img;
    }

    /** Image name stretched to w by h, or null when the container has no such image. */
    public static Image loadScaled(String name, int w, int h) {
        // The size is part of the key, for example "12@40x30", so each size is cached separately
        // in the same table as the plain images.
        String key = name + "@" + w + "x" + h;
        Image scaled = (Image) images.get(key);
        Image src = image(name);
        if (scaled == null && src != null && w > 0 && h > 0) {
            int sw = src.getWidth();
            int sh = src.getHeight();
            int[] from = new int[sw * sh];
            src.getRGB(from, 0, sw, 0, 0, sw, sh);
            int[] to = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Nearest-neighbour sampling: with sh 100 and h 50, target row 10 reads source
                    // row 10*100/50 = 20.
                    to[y * w + x] = from[(y * sh / h) * sw + x * sw / w];
                }
            }
            scaled = Image.createRGBImage(to, w, h, true);
            images.put(key, scaled);
        }
        return scaled;
    }

    /** The colour index of the first line that has colour color, or -1. */
    public static int colorIndexOf(int color) {
        for (int i = 0; i < CityData.getLines().size(); i++) {
            CityInfo line = (CityInfo) CityData.getLines().elementAt(i);
            if (line.color == color) {
                // This is the inverse of RecordStore.lineIdOf.
                return KeyCodes.levelColorBase + line.id;
            }
        }
        return -1;
    }

    /** Drops the drawn tiles. */
    public static void clear() {
        Session.clear();
    }

    /**
     * Draws tile index whose top left is (mapX, mapY) on the map of city mapId, or on its overview.
     * A faded tile is paled except within the boxes of route and stops, {left, top, right,
     * bottom, ...} in map pixels, so the route stands out in full colour.
     */
    public static Image loadTile(int mapId, boolean overview, int index, int mapX, int mapY,
            int[][] route, int[][] stops, boolean faded) {
        // The key mixes the map, tile index, overview, fade and the identity of the route and stop
        // arrays. A new array, even one holding equal boxes, therefore draws a fresh tile.
        int hash = RecordStore.hash(RecordStore.hash(mapId, index), overview ? 1 : 0);
        hash = RecordStore.hash(RecordStore.hash(hash, faded ? 1 : 0),
                System.identityHashCode(route) ^ System.identityHashCode(stops));
        Integer key = new Integer(hash);
        Image tile = Session.find(key);
        if (tile != null) {
            return tile;
        }
        int size = CityData.tileSize;
        // On the overview, coordinates scale by mapSizes[mapId][2] / mapSizes[mapId][0]: with 200
        // and 800, x 1000 becomes 250.
        int num = overview ? CityData.mapSizes[mapId][2] : 1;
        int den = overview ? CityData.mapSizes[mapId][0] : 1;
        tile = Image.createImage(size, size);
        Graphics g = tile.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, size, size);
        // Translating lets map coordinates be drawn as they are; it is undone once the stations
        // are drawn.
        g.translate(-mapX, -mapY);
        for (int i = 0; i < CityData.links.size(); i++) {
            Link link = (Link) CityData.links.elementAt(i);
            CityDetail a = (CityDetail) CityData.records.elementAt(link.from);
            CityDetail b = (CityDetail) CityData.records.elementAt(link.to);
            int ax = a.centerX * num / den;
            int ay = a.centerY * num / den;
            int bx = b.centerX * num / den;
            int by = b.centerY * num / den;
            // A link between stations of different lines is drawn as a thin grey line. A same-line
            // link is drawn three pixels thick in the line colour, using the offsets d.
            if (a.lineId != b.lineId) {
                g.setColor(0xA0A0A0);
                g.drawLine(ax, ay, bx, by);
                continue;
            }
            g.setColor(ImageCache.getColor(KeyCodes.levelColorBase + a.lineId));
            for (int d = -1; d <= 1; d++) {
                g.drawLine(ax + d, ay, bx + d, by);
                g.drawLine(ax, ay + d, bx, by + d);
            }
        }
        int r = overview ? 3 : 5;
        for (int i = 0; i < CityData.records.size(); i++) {
            CityDetail s = (CityDetail) CityData.records.elementAt(i);
            int cx = s.centerX * num / den;
            int cy = s.centerY * num / den;
            g.setColor(ImageCache.getColor(KeyCodes.levelColorBase + s.lineId));
            // A colour disk of diameter 2r+1 with a white disk of 2r-3 inside leaves a two-pixel
            // ring.
            g.fillArc(cx - r, cy - r, 2 * r + 1, 2 * r + 1, 0, 360);
            g.setColor(0xFFFFFF);
            g.fillArc(cx - r + 2, cy - r + 2, 2 * r - 3, 2 * r - 3, 0, 360);
            if (!overview) {
                // The label goes just right of the circle when the station's right edge lies
                // beyond it; otherwise it starts at the station's left edge.
                int tx = s.right > cx + r ? cx + r + 2 : s.left;
                BitmapFont.drawString(g, s.name, tx, cy - BitmapFont.lineHeight() / 2, 0x000000);
            }
        }
        g.translate(mapX, mapY);
        if (faded) {
            int[] px = new int[size * size];
            tile.getRGB(px, 0, size, 0, 0, size, size);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (!inside(route, mapX + x, mapY + y) && !inside(stops, mapX + x, mapY + y)) {
                        int c = px[y * size + x];
                        // Each channel is halved and raised by 0x7F. The 0xFEFEFE mask keeps the
                        // shift from carrying bits between channels: 0xFF0000 becomes 0xFE7F7F and
                        // black becomes 0x7F7F7F.
                        px[y * size + x] = 0xFF000000 | ((c & 0xFEFEFE) >> 1) + 0x7F7F7F;
                    }
                }
            }
            tile = Image.createRGBImage(px, size, size, false);
        }
        Session.keep(key, tile);
        return tile;
    }

    private static boolean inside(int[][] boxes, int x, int y) {
        for (int i = 0; boxes != null && i < boxes.length; i++) {
            // Box edges are inclusive on all four sides.
            if (x >= boxes[i][0] && y >= boxes[i][1] && x <= boxes[i][2] && y <= boxes[i][3]) {
                return true;
            }
        }
        return false;
    }
}
