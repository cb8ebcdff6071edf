/*
 * Writes small packs and records through the test helpers and reads them back through LzmaDecoder,
 * RecordStoreStrings and GameLoopCanvas. Each pack test calls open before getEntry or getObject,
 * and closePack closes the decoder after every test, so no open pack carries over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PackTest {
    @BeforeClass
    public static void device() throws Exception {
        Emulator.start();
    }

    @After
    public void closePack() {
        LzmaDecoder.close();
    }

    static byte[] pattern(int length) {
        byte[] data = new byte[length];
        // i * 7 / 3 cast to byte gives a repeating run of values past 127, such as 0, 2, 4, 7, 9.
        for (int i = 0; i < length; i++) data[i] = (byte) (i * 7 / 3);
        return data;
    }

    @Test
    public void entriesComeBackPlainCompressedAndFromLaterSections() throws Exception {
        byte[] big = pattern(5000);
        Packs.write("/t1", new byte[][][] {
            {Packs.plain(3, "abc".getBytes()), Packs.lzma(2, big)},
            {Packs.plain(5, "second section".getBytes()), new byte[0]}});
        // Entries are numbered across sections: section 0 holds entries 0 and 1 and section 1
        // holds 2 and 3. The reads go 1, 2, 0, so the decoder has to step forward into a later
        // section and back again; entry 3 is stored empty and comes back with length 0.
        LzmaDecoder.open("/t1");
        assertArrayEquals(big, LzmaDecoder.getEntry(1));
        assertArrayEquals("second section".getBytes(), LzmaDecoder.getEntry(2));
        assertArrayEquals("abc".getBytes(), LzmaDecoder.getEntry(0));
        assertEquals(0, LzmaDecoder.getEntry(3).length);
    }

    @Test
    public void objectEntriesComeBackAsTheirArrays() throws Exception {
        ByteArrayOutputStream ints = new ByteArrayOutputStream();
        ints.write(0x22);
        ints.write(3);
        for (int v : new int[] {7, -2, 100000}) Packs.le(ints, v, 4);
        // A 0x01 header, then the count 3, then one byte per value, sign-extended into the shorts
        // 5, -1 and 127.
        byte[] shorts = {0x01, 3, 5, -1, 127};
        Packs.write("/t2", new byte[][][] {{Packs.plain(0, ints.toByteArray()), Packs.lzma(0, shorts)}});
        LzmaDecoder.open("/t2");
        assertArrayEquals(new int[] {7, -2, 100000}, (int[]) LzmaDecoder.getObject(0));
        assertArrayEquals(new short[] {5, -1, 127}, (short[]) LzmaDecoder.getObject(1));
    }

    @Test
    public void textStringsComeBackByIdAndEmptyOnesAsNull() throws Exception {
        byte[] text = "OneGr\u00f6\u00dfe".getBytes("UTF-8");
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        // The text chunk goes into entry 1 after a five-byte entry 0; its first three UTF-8 bytes
        // come back as string 0 and the rest as string 1.
        chunk.write(1);
        Packs.le(chunk, 3, 4);
        Packs.le(chunk, 3, 4);
        Packs.le(chunk, text.length, 4);
        Packs.le(chunk, text.length, 4);
        chunk.write(text);
        Packs.write("/t3", new byte[][][] {{Packs.plain(0, new byte[] {0, 0, 0, 0, 0}), Packs.plain(0, chunk.toByteArray())}});
        RecordStoreStrings.loadSectionChunk("/t3", 1);
        // A string id is the section shifted left by 12 and ORed with the index, so (1 << 12) | 1
        // is string 1 of section 1; index 2 is beyond the chunk and gives null.
        assertEquals("One", RecordStoreStrings.getString(1 << 12));
        assertEquals("Gr\u00f6\u00dfe", RecordStoreStrings.getString((1 << 12) | 1));
        assertNull(RecordStoreStrings.getString((1 << 12) | 2));
    }

    @Test
    public void numbersAreGroupedAsTheFormatSays() {
        // Format 0 groups with commas and format 1 with dots. Format 2 uses the given separator
        // but leaves four-digit numbers like 5000 ungrouped. Format 99 does no grouping.
        assertEquals("999", RecordStoreStrings.formatNumber(999, 0, " "));
        assertEquals("1,000,005", RecordStoreStrings.formatNumber(1000005, 0, " "));
        assertEquals("1.234.567", RecordStoreStrings.formatNumber(1234567, 1, " "));
        assertEquals("5000", RecordStoreStrings.formatNumber(5000, 2, " "));
        assertEquals("12 345", RecordStoreStrings.formatNumber(12345, 2, " "));
        assertEquals("1234567", RecordStoreStrings.formatNumber(1234567, 99, " "));
    }

    @Test
    public void aSavedRecordIsReadBackAndAMissingOneIsNull() {
        byte[] data = pattern(300);
        GameLoopCanvas.saveWithDefault("town", data, "key");
        assertArrayEquals(data, GameLoopCanvas.loadWithDefault("town", "key"));
        // A second save under the same name and key replaces the first, and a name never saved
        // reads back null.
        GameLoopCanvas.saveWithDefault("town", "again".getBytes(), "key");
        assertArrayEquals("again".getBytes(), GameLoopCanvas.loadWithDefault("town", "key"));
        assertNull(GameLoopCanvas.loadWithDefault("nothing saved", ""));
    }
}
