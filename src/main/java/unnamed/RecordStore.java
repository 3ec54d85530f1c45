package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Where the program's data is read from and kept: bundled resources ("/name"), records of the
 * program's record store ("rms:N", written by writeRecord) and downloaded city packs ("pak:N", a
 * store of their own). A pack holds six parts, each an int length and its bytes.
 */
public final class RecordStore {
    /** Whether the saved city list and versions in the record store are used. */
    public static boolean useRms = true;
    private static final String STORE = "metro";
    private static javax.microedition.rms.RecordStore store;
    private static int lastNewsId = -1;
    /** The pack last read by readPart, kept for its other parts. */
    private static String packName;
    private static byte[] packBytes;

    /** The bytes of a resource, a record or a pack, or null when there is none. */
    public static byte[] loadBytes(String name) {
        try {
            if (name.startsWith("/")) {
                InputStream in = RecordStore.class.getResourceAsStream(name);
                if (in == null) {
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                return out.toByteArray();
            }
            synchronized (RecordStore.class) {
                if (name.startsWith("pak:")) {
                    javax.microedition.rms.RecordStore pack = javax.microedition.rms.RecordStore
                            .openRecordStore("pak" + name.substring(4), false);
                    try {
                        return pack.getRecord(1);
                    } finally {
                        pack.closeRecordStore();
                    }
                }
                return open().getRecord(Integer.parseInt(name.substring(4)));
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes record id ("2") of the program's store, or a whole pack ("pak:N"). */
    public static synchronized void writeRecord(String id, byte[] data) throws Exception {
        if (id.startsWith("pak:")) {
            String name = "pak" + id.substring(4);
            try {
                javax.microedition.rms.RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            javax.microedition.rms.RecordStore pack = javax.microedition.rms.RecordStore
                    .openRecordStore(name, true);
            try {
                pack.addRecord(data, 0, data.length);
            } finally {
                pack.closeRecordStore();
            }
            if (id.equals(packName)) {
                reset();
            }
            return;
        }
        int record = Integer.parseInt(id);
        javax.microedition.rms.RecordStore rs = open();
        while (rs.getNextRecordID() <= record) {
            rs.addRecord(new byte[0], 0, 0);
        }
        rs.setRecord(record, data, 0, data.length);
    }

    /** Part part of a pack, or null when the pack is missing or ends before it. */
    public static synchronized byte[] readPart(String name, int part) {
        if (!name.equals(packName)) {
            packBytes = loadBytes(name);
            packName = name;
        }
        if (packBytes == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packBytes));
            for (int i = 0; i < part; i++) {
                in.skipBytes(in.readInt());
            }
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    /** Forgets the pack kept by readPart. */
    public static synchronized void reset() {
        packName = null;
        packBytes = null;
    }

    private static javax.microedition.rms.RecordStore open() throws Exception {
        if (store == null) {
            store = javax.microedition.rms.RecordStore.openRecordStore(STORE, true);
        }
        return store;
    }

    /** Closes the program's store; delete also removes it with all it holds. */
    public static synchronized void closeStore(boolean delete) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
            if (delete) {
                javax.microedition.rms.RecordStore.deleteRecordStore(STORE);
            }
        } catch (Exception e) {
        }
        store = null;
    }

    /** The id of the last news shown. */
    public static int getLastNewsId() {
        return lastNewsId;
    }

    public static void setLastNewsId(int id) {
        lastNewsId = id;
    }

    /** The space-separated words of text. */
    public static Vector splitWords(String text) {
        Vector words = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == ' ') {
                if (i > start) {
                    words.addElement(text.substring(start, i));
                }
                start = i + 1;
            }
        }
        return words;
    }

    /** Mixes value into hash. */
    public static int hash(int hash, int value) {
        return hash ^ ((hash << 5) + value + (hash >> 2));
    }

    /** Whether two boxes {left, top, right, bottom} share any point. */
    public static boolean overlaps(int[] a, int[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** The common part of two overlapping boxes. */
    public static int[] intersect(int[] a, int[] b) {
        return new int[] {Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.min(a[2], b[2]), Math.min(a[3], b[3])};
    }

    /** The line id that colorIndex stands for. */
    public static int lineIdOf(int colorIndex) {
        return colorIndex - KeyCodes.levelColorBase;
    }

    /** A colour index from a line id that lineIdOf could not give plainly. */
    public static int resolveColorIndex(int lineId) {
        return KeyCodes.levelColorBase + (lineId & 0x7f);
    }
}
