import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** Writes packs in the layout LzmaDecoder reads (see LzmaDecoder.setData) into the test classpath's root. */
final class Packs {
    private Packs() {
    }

    /** A plain entry: its type byte, then its bytes. */
    static byte[] plain(int type, byte[] data) {
        byte[] entry = new byte[data.length + 1];
        entry[0] = (byte) type;
        System.arraycopy(data, 0, entry, 1, data.length);
        return entry;
    }

    /** An LZMA entry: type + 127, then the .lzma stream (13-byte header with the real size, then the data). */
    static byte[] lzma(int type, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Adding 127 to the type byte marks the entry as LZMA-compressed.
        out.write(type + 127);
        // Giving the size makes LZMAOutputStream write the .lzma header with the real length, not
        // an unknown-size end marker.
        LZMAOutputStream lzma = new LZMAOutputStream(out, new LZMA2Options(), data.length);
        lzma.write(data);
        lzma.close();
        return out.toByteArray();
    }

    /** Writes "/name" (section 0 with the header) and "/name.k" for each later section. */
    static void write(String name, byte[][][] sections) throws Exception {
        int total = 0;
        for (int s = 0; s < sections.length; s++) total += sections[s].length;
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Header is three parts, 2 bytes each, little-endian: total entries, section count, then
        // each section's first entry index. Two sections of 2 entries give 4, 2, 0, 2.
        le(header, total, 2);
        le(header, sections.length, 2);
        for (int s = 0, first = 0; s < sections.length; first += sections[s].length, s++) le(header, first, 2);
        for (int s = 0; s < sections.length; s++) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            byte[] head = s == 0 ? header.toByteArray() : new byte[0];
            file.write(head);
            // There is one offset per entry plus a final end offset, all counted from the file's
            // start, header included. For a later section of 2 entries, the offsets start at 12.
            int offset = head.length + 4 * (sections[s].length + 1);
            for (int e = 0; e <= sections[s].length; e++) {
                le(file, offset, 4);
                if (e < sections[s].length) offset += sections[s][e].length;
            }
            for (int e = 0; e < sections[s].length; e++) file.write(sections[s][e]);
            // Later sections go in "name.1", "name.2" and so on.
            FileOutputStream f = new FileOutputStream(new File(root(), name + (s == 0 ? "" : "." + s)));
            f.write(file.toByteArray());
            f.close();
        }
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        // Low byte first; write keeps only the low 8 bits of each shifted value.
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }

    static File root() throws Exception {
        // The classpath root, so the game finds the pack by a resource path such as "/t1".
        return new File(Packs.class.getResource("/").toURI());
    }
}
