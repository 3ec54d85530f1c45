/*
 * Builds a city pack byte by byte, stores it under the city's record key, and checks what the
 * program's pack readers make of it. The helper pack writes six length-prefixed parts and can cut
 * the result short, and load stores it and marks city 1 as downloaded before reloading. The last
 * test feeds a city list of 33 entries to check per-city bits past the 32nd. It restores the
 * bundled list afterwards so later tests see the usual cities.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pack readers, on a pack of city 1 written here and stored as if downloaded. */
public class CityDataTest {
    /**
     * Emulator.start only starts the program on its first call in a JVM; waiting for state 9 lets
     * the city list appear before any pack is loaded.
     */
    @BeforeClass
    public static void startTheProgram() throws Exception {
        Emulator.start();
        Emulator.await(9);
    }

    /**
     * Returns the whole pack when cut is negative, else only its first cut bytes. Each part is
     * written to its own stream first so its byte length is known before the length prefix goes
     * out.
     */
    private static byte[] pack(int cut) throws Exception {
        ByteArrayOutputStream[] parts = new ByteArrayOutputStream[6];
        DataOutputStream[] out = new DataOutputStream[6];
        for (int i = 0; i < 6; i++) {
            parts[i] = new ByteArrayOutputStream();
            out[i] = new DataOutputStream(parts[i]);
        }
        int[][] lines = {{1, 0xFF0000}, {2, 0x00FF00}};
        for (int i = 0; i < lines.length; i++) {
            out[0].writeByte(lines[i][0]);
            out[0].writeUTF("");
            out[0].writeUTF("Линия " + lines[i][0]);
            out[0].writeUTF("");
            out[0].writeUTF("");
            out[0].writeInt(lines[i][1]);
        }
        String[] names = {"Первая", "Вторая", "Третья"};
        int[] line = {1, 1, 2};
        for (int i = 0; i < 3; i++) {
            out[1].writeShort(i);
            out[1].writeByte(line[i]);
            out[1].writeUTF(names[i]);
            out[1].writeUTF("");
            for (int v = 0; v < 4; v++) {
                out[1].writeShort(10 * i + v);
            }
            // For i = 2 these two shorts are 102 and 202; the test expects 102 back as centerX,
            // and the four shorts above start at 20, expected back as left.
            out[1].writeShort(100 + i);
            out[1].writeShort(200 + i);
            // The closing byte 200 is past the signed byte range; the test expects order to come
            // back as 200, not -56.
            out[1].writeByte(200);
        }
        // Part 2 holds two links as time, a false flag, then two station indices; the second link,
        // 240 between stations 1 and 2, is read back by its time.
        int[][] links = {{120, 0, 1}, {240, 1, 2}};
        for (int i = 0; i < links.length; i++) {
            out[2].writeShort(links[i][0]);
            out[2].writeBoolean(false);
            out[2].writeShort(links[i][1]);
            out[2].writeShort(links[i][2]);
        }
        // Part 3 holds two entries: the first, kind 0, carries slot 2 and delta -3; the second
        // carries the four shorts 5 to 8, which the test expects back as four points.
        out[3].writeByte(0);
        out[3].writeShort(0);
        out[3].writeShort(1);
        out[3].writeByte(2);
        out[3].writeByte(-3);
        out[3].writeByte(1);
        out[3].writeShort(1);
        out[3].writeShort(2);
        out[3].writeByte(1);
        out[3].writeShort(5);
        out[3].writeShort(6);
        out[3].writeShort(7);
        out[3].writeShort(8);
        // Part 4 stays empty; part 5 is one group of two stations, 1 and 2, which makes station 2
        // list station 1 as linked and leaves station 0 with none.
        out[5].writeByte(2);
        out[5].writeShort(1);
        out[5].writeShort(2);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(whole);
        // Each part goes out as a big-endian int length and its bytes, so a reader can find a
        // part's end, or see that a cut pack ends inside it.
        for (int i = 0; i < 6; i++) {
            byte[] bytes = parts[i].toByteArray();
            pack.writeInt(bytes.length);
            pack.write(bytes);
        }
        byte[] all = whole.toByteArray();
        // A negative cut keeps all bytes; a non-negative one larger than the pack would make
        // arraycopy throw.
        byte[] cutOff = new byte[cut < 0 ? all.length : cut];
        System.arraycopy(all, 0, cutOff, 0, cutOff.length);
        return cutOff;
    }

    /**
     * setBits(2) sets only bit 1, so city 1 counts as downloaded; resetTo(1) then loads city 1
     * from the record just written.
     */
    private static void load(byte[] pack) throws Exception {
        RecordStore.writeRecord("pak:1", pack);
        CityData.setBits(2);
        CityData.resetTo(1);
    }

    @Test
    public void aStoredPackGivesLinesStationsLinksIndexAndInterchanges() throws Exception {
        // pack(-1) gives the uncut pack, so all six parts are present.
        load(pack(-1));
        assertEquals(2, CityData.getLines().size());
        assertEquals(0x00FF00, CityData.findLine(2).color);
        CityDetail third = (CityDetail) CityData.records.elementAt(2);
        assertEquals("Третья", third.name);
        assertEquals(2, third.lineId);
        assertEquals(200, third.order);
        assertEquals(102, third.centerX);
        assertEquals(20, third.left);
        assertEquals(KeyCodes.levelColorBase + 2, third.colorIndex);
        assertArrayEquals(new int[] {1}, third.linkedStations);
        assertNull(((CityDetail) CityData.records.elementAt(0)).linkedStations);
        assertEquals(240, ((Link) CityData.links.elementAt(1)).time);
        // getNode(1, 0) finds the first entry of part 3 and getNode(1, 2) the second, with its
        // four points.
        Node shift = CityData.getNode(1, 0);
        assertEquals(0, shift.kind);
        assertEquals(2, shift.slot);
        assertEquals(-3, shift.delta);
        assertEquals(4, CityData.getNode(1, 2).points.size());
        assertEquals(1, CityData.getTotal());
        assertEquals("Вторая", CityData.getName(1));
        assertArrayEquals(new byte[] {2, 6, 6}, new byte[] {CityData.nameBytes[1][0], CityData.nameBytes[1][3], CityData.nameBytes[1][1]});
    }

    @Test
    public void aPackCutInsideTheStationsKeepsTheWholeOnesOnly() throws Exception {
        byte[] whole = pack(-1);
        // Reads part 0's big-endian length from the first four bytes; adding the 4 prefix bytes
        // gives the offset of part 1's length prefix.
        int stationsEnd = 4 + ((whole[0] & 0xff) << 24 | (whole[1] & 0xff) << 16 | (whole[2] & 0xff) << 8 | (whole[3] & 0xff));
        byte[] cut = pack(-1);
        // Part 1's length is rewritten so the part holds one station and a half.
        int length = 2 + 1 + 2 + "Первая".getBytes("UTF-8").length + 2 + 14 + 1;
        // The sum is meant as one station's size; 10 more bytes make a part length that ends past
        // the first station record and inside the second.
        int newLength = length + 10;
        // Writes newLength as a big-endian int over part 1's old length; only the low two bytes
        // can be non-zero here.
        cut[stationsEnd] = 0;
        cut[stationsEnd + 1] = 0;
        cut[stationsEnd + 2] = (byte) (newLength >> 8);
        cut[stationsEnd + 3] = (byte) newLength;
        // The array ends exactly where the shortened part 1 ends, so parts 2 to 5 are absent: the
        // links then come out empty and only the whole station is kept.
        byte[] shorter = new byte[stationsEnd + 4 + newLength];
        System.arraycopy(cut, 0, shorter, 0, shorter.length);
        load(shorter);
        assertEquals(2, CityData.getLines().size());
        assertEquals(1, CityData.records.size());
        assertEquals(0, CityData.links.size());
    }

    @Test
    public void aListOfMoreThan32CitiesKeepsTheBitOfEachDownload() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The list begins with a city count of 33, so city index 32 needs a bit beyond a 32-bit
        // int.
        out.writeByte(33);
        out.writeShort(128);
        for (int i = 0; i < 33; i++) {
            out.writeUTF("Город " + i);
        }
        // Zero bytes fill the per-city fields the test doesn't read; the 33 ints after them give
        // each city a saved version of 7.
        out.write(new byte[33 * 8]);
        out.write(new byte[33]);
        for (int i = 0; i < 33; i++) {
            out.writeInt(7);
        }
        try {
            CityData.updateVersions(bytes.toByteArray());
            // Clearing all bits first makes the later isBitSet(0) check meaningful; bits 31 and 32
            // straddle the 32-bit boundary.
            CityData.setBits(0);
            CityData.setBit(31, true);
            CityData.setBit(32, true);
            assertTrue(CityData.isBitSet(31));
            assertTrue(CityData.isBitSet(32));
            assertFalse(CityData.isBitSet(0));
            assertEquals(7, CityData.getSavedVersion(32));
            CityData.setBit(0, true);
            // Clearing bit 32 must not touch bit 0, and setting bit 0 must not touch bit 32, which
            // a mask wrapping at 32 would confuse.
            CityData.setBit(32, false);
            assertFalse(CityData.isBitSet(32));
            assertTrue(CityData.isBitSet(0));
        } finally {
            // Reloads the city list the program ships with, so the 33-city list does not leak into
            // later tests in this JVM.
            CityData.updateVersions(RecordStore.loadBytes("/1"));
        }
    }
}
