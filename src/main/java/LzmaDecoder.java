/*
 * Reads numbered entries out of packed resource files and inflates LZMA-compressed ones. setData
 * parses a pack header and its first section's offset table. readChunk maps an entry number to its
 * section file and byte range, seeks there through seekTo and skipBytes, and reads the entry's
 * type byte via setCurrentByte; with Config.resourcesFromStream, skipToOffset does this from
 * GameLoopCanvas.streamOffsets instead. initDecoder parses the LZMA header and runs decodeData,
 * whose range decoder (decodeBit and its tree helpers) fills Engine.outBuf. State lives in static
 * fields of Engine and GameLoopCanvas, with GameLoopCanvas.streamPos tracking how far into the
 * open file reads have gone.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class LzmaDecoder {

    /**
     * Gives match lengths 0..271 before the +2 that decodeData adds. A choice bit at pos and a
     * second at pos+1 pick one of three trees: a 3-bit tree at pos+2+8*posState for 0..7, another
     * at pos+130+8*posState for 8..15, or a shared 8-bit tree at pos+258 for 16..271. Example:
     * bits 1, 0 and tree value 5 give 13, so 15 bytes are copied.
     */
    static int decodeLength(int pos, int posState) {
        if (decodeBit(pos + 0) == 0) return decodeBitTree(pos + 2 + (posState << 3), 3);
        if (decodeBit(pos + 1) == 0) return 8 + decodeBitTree(pos + 130 + (posState << 3), 3);
        return 16 + decodeBitTree(pos + 258, 8);
    }

    /**
     * Starts at node 1 and appends each decoded bit, so m ends in [2^bits, 2^(bits+1)) and
     * subtracting 2^bits leaves the value. Example: with bits 3, decoding 1, 0, 1 takes m through
     * 1, 3, 6, 13, and 13 - 8 = 5.
     */
    static int decodeBitTree(int pos, int bits) {
        int m = 1;
        for (int i = bits; i > 0; i--) m = (m << 1) + decodeBit(pos + m);
        return m - (1 << bits);
    }

    static byte[] readBytes(int offset) {
        return GameLoopCanvas.readStreamBytes(GameLoopCanvas.resourceName, offset, false);
    }

    /**
     * Byte-wise mode returns how many bytes arrived before end of stream, or len when all did.
     * Block mode returns what one read call gives, which may be fewer than len. Any exception
     * makes the result -1.
     */
    static int readStream(InputStream js, byte[] buf, int off2, int len) {
        try {
            if (Config.readByteWise) {
                int mlen = off2 + len;
                int i = off2;
                for (; i < mlen; i++) {
                    int b = js.read();
                    if (b == -1) return i - off2;
                    buf[i] = (byte) b;
                }
                return len;
            }
            return js.read(buf, off2, len);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Returns how many bytes of entry offset remain after its type byte, with the stream
     * positioned at them. In stream mode skipToOffset does the seek, and the result is capped by
     * the stream's available() count.
     */
    static int readChunk(int offset) {
        if (Config.resourcesFromStream) {
            int res = skipToOffset(offset);
            int b = 0;
            GameLoopCanvas.streamIn = GameLoopCanvas.resourceStream;
            try {
                b = GameLoopCanvas.resourceStream.available();
            } catch (Throwable t) {
            }
            if (res > b) res = b;
            return res;
        }
        int sc;
        // Scans down from the last section for the first whose starting entry is at most offset;
        // since section 0 starts at entry 0, every non-negative offset finds one. Example: starts
        // {0, 40, 90} with offset 57 give section 1.
        for (sc = Engine.sectionCount - 1; sc >= 0; sc--) {
            if (Engine.sectionStarts[sc] <= offset) break;
        }
        // Moving to another section closes the current file first. Sections above 0 live in their
        // own file "name.k", and buildIndex reads that file's offset table from its start before
        // any entry is reached.
        if (Engine.currentSection != sc) {
            Engine.currentSection = sc;
            finish();
            if (Engine.currentSection == 0) {
                String s = Engine.baseName;
                Engine.baseName = null;
                openResource(s);
            } else {
                GameLoopCanvas.streamIn = openInput(Engine.baseName + "." + Engine.currentSection);
                buildIndex();
            }
        } else {
            // Same section but no open stream: reopen the section's file without rereading its
            // offset table.
            if (GameLoopCanvas.streamIn == null) {
                if (Engine.currentSection == 0) {
                    String s = Engine.baseName;
                    Engine.baseName = null;
                    openResource(s);
                } else GameLoopCanvas.streamIn = openInput(Engine.baseName + "." + Engine.currentSection);
            }
        }
        // d is the entry's place within its section, and the next offset bounds it. Example: a
        // section starting at entry 40 with offset 57 gives d = 17, file offset offsets[17] and
        // length offsets[18] - offsets[17].
        int d = offset - Engine.sectionStarts[Engine.currentSection];
        int off = Engine.offsets[d];
        int len = Engine.offsets[d + 1] - Engine.offsets[d];
        seekTo(off);
        // Cleared before the type byte is read, so setCurrentByte alone decides whether this entry
        // is compressed. That byte is then taken off len.
        GameLoopCanvas.pendingFlag = false;
        if (len > 0) {
            setCurrentByte(readByte() & 0xff);
            len--;
        }
        return len;
    }

    static final void openResource(String s) {
        if (Config.resourcesFromStream) openFile(s);
        else MathResourceUtil.loadResource(s);
    }

    /**
     * With compression enabled, a type byte of 127 or more marks an LZMA entry: 127 is removed and
     * pendingFlag is set. Example: 130 becomes type 3 with the flag on, while 5 stays 5 and leaves
     * the flag as it was.
     */
    static final void setCurrentByte(int v) {
        Engine.curByte = v;
        if (Config.compressionEnabled) {
            if (Engine.curByte >= 127) {
                Engine.curByte -= 127;
                GameLoopCanvas.pendingFlag = true;
            }
        }
    }

    static final byte[] readBytesAt(int offset) {
        if (Config.resourcesFromStream) return readBytes(offset);
        else return MathResourceUtil.readBytes(offset);
    }

    /**
     * A section holds entries up to the next section's start, or up to totalLength for the last
     * one. count + 1 u32 offsets are read so that entry i spans offsets[i] to offsets[i+1].
     * Example: starts {0, 20} with totalLength 50 give section 1 30 entries and 31 offsets.
     */
    static void buildIndex() {
        int len;
        if (Engine.currentSection == (Engine.sectionCount - 1)) {
            len = Engine.totalLength - Engine.sectionStarts[Engine.currentSection];
        } else {
            len = Engine.sectionStarts[Engine.currentSection + 1] - Engine.sectionStarts[Engine.currentSection];
        }
        Engine.offsets = new int[len + 1];
        for (int i = 0; i < len + 1; i++) Engine.offsets[i] = readInt();
    }

    /**
     * Returns -1 at end of stream, as InputStream.read does, and 0 if the read throws; streamPos
     * advances by one either way.
     */
    static int readByte() {
        int i = 0;
        try {
            i = GameLoopCanvas.streamIn.read();
        } catch (Exception e) {
        }
        GameLoopCanvas.streamPos++;
        return i;
    }

    /**
     * Walks the tree the way decodeBitTree does to choose probabilities, but puts bit i at
     * position i of the result, so the first bit decoded is the lowest. Example: with limit 2,
     * decoding 1 then 0 gives result 1 while symbol goes 1, 3, 6.
     */
    static int decodeReverseBits(int pos, int limit) {
        int symbol = 1;
        int result = 0;
        for (int i = 0; i < limit; i++) {
            int bit = decodeBit(pos + symbol);
            symbol = (symbol << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    // Pack "name", little-endian: u16 entry count, u16 section count S, S x u16 first entry of each section
    // (0 first), then section 0's offsets: (its entry count + 1) x u32, then its entries. Section k > 0 is the
    // file "name.k": its own offsets, then its entries. Offsets count from the start of their file; an entry is
    // a type byte (plus 127 when LZMA-compressed: 13-byte .lzma header, then the range-coded data) and its bytes.
    static void setData(String bn, byte[] bytes, int offset) {
        // Only a first or different pack name rereads the header; calling again with the same name
        // keeps the open section and its offsets. The reads must come in this order, since each
        // readShort and buildIndex's readInt continue where the previous read stopped.
        if (Engine.baseName == null || bn == null || bn.compareTo(Engine.baseName) != 0) {
            finish();
            Engine.baseName = bn;
            Engine.dataBytes = bytes;
            Engine.dataOffset = offset;
            GameLoopCanvas.streamIn = openInput(Engine.baseName);
            Engine.totalLength = (short) readShort();
            Engine.sectionCount = (short) readShort();
            Engine.sectionStarts = new short[Engine.sectionCount];
            for (int i = 0; i < Engine.sectionCount; i++) {
                Engine.sectionStarts[i] = (short) readShort();
            }
            Engine.currentSection = 0;
            buildIndex();
        }
    }

    /**
     * A forward move skips only the gap; a target behind the current position reopens the
     * section's file and skips from its start. Example: at 100, target 150 skips 50, while target
     * 40 reopens and skips 40.
     */
    static void seekTo(int off) {
        if (GameLoopCanvas.streamPos == off) return;
        if (GameLoopCanvas.streamPos > off) {
            reset();
            if (Engine.currentSection == 0) GameLoopCanvas.streamIn = openInput(Engine.baseName);
            else GameLoopCanvas.streamIn = openInput(Engine.baseName + "." + Engine.currentSection);
        } else {
            off -= GameLoopCanvas.streamPos;
        }
        skipBytes(off);
    }

    /**
     * Loops because read may return fewer bytes than asked, and stops at end of stream. streamPos
     * still advances by the full len, and len is returned even when fewer bytes came or a read
     * threw.
     */
    static int readInto(byte[] data, int off, int len) {
        int d = off;
        int remaining = len;
        try {
            while (remaining > 0) {
                int l = GameLoopCanvas.streamIn.read(data, d, remaining);
                if (l < 0) break;
                d += l;
                remaining -= l;
            }
        } catch (Exception e) {
        }
        GameLoopCanvas.streamPos += len;
        return len;
    }

    static final Object getObject(int index) {
        if (Config.resourcesFromStream) return ByteUtil.readObject(new ByteArrayInputStream(readBytesAt(index)));
        else return MathResourceUtil.readObject(index);
    }

    /**
     * Loads the string table once; later calls return at once. The current stream and streamPos
     * are saved and put back, so a pack read in progress continues after this call. The count and
     * each length are single bytes, so the table holds at most 255 strings of at most 255 bytes.
     */
    static void loadIndex(String i) {
        if (Engine.cache != null) return;
        InputStream cis = GameLoopCanvas.streamIn;
        int cpos = GameLoopCanvas.streamPos;
        GameLoopCanvas.streamIn = openInput(i);
        int count = readByte();
        Engine.cache = new byte[count][];
        for (int i1 = 0; i1 < count; i1++) {
            int l = readByte();
            Engine.cache[i1] = new byte[l];
            readInto(Engine.cache[i1], 0, l);
        }
        try {
            GameLoopCanvas.streamIn.close();
        } catch (Exception e) {
        }
        GameLoopCanvas.streamIn = cis;
        GameLoopCanvas.streamPos = cpos;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    static int readShort() {
        return (readByte() & 0xff) | ((readByte() & 0xff) << 8);
    }

    /**
     * Probabilities are 11-bit (2048 is a certain 0), and the range is split at bound = (range >>
     * 11) * p. Below bound gives 0 and p moves up by 1/32 of its gap to 2048; otherwise the result
     * is 1 and p drops by p/32. Example: p 1024 and range 0xFFFFFFFF give bound 0x7FFFFC00, and a
     * 0 raises p to 1056. Once range falls under 2^24, a byte is shifted into code.
     */
    static int decodeBit(int probIndex) {
        long bound = (Engine.range >> 11) * Engine.probs[probIndex];
        if (Engine.code < bound) {
            Engine.range = bound;
            Engine.probs[probIndex] += (2048 - Engine.probs[probIndex]) >> 5;
            if (Engine.range < 0x1000000) {
                Engine.code = (Engine.code << 8) | (Engine.inBuf[Engine.inPos++] & 0xff);
                Engine.range <<= 8;
            }
            return 0;
        } else {
            Engine.range -= bound;
            Engine.code -= bound;
            Engine.probs[probIndex] -= Engine.probs[probIndex] >> 5;
            if (Engine.range < 0x1000000) {
                Engine.code = (Engine.code << 8) | (Engine.inBuf[Engine.inPos++] & 0xff);
                Engine.range <<= 8;
            }
            return 1;
        }
    }

    /**
     * Sets loadMode 2, which openInput reads to choose ExternalSource, and does so only when the
     * secondary source is enabled.
     */
    static void prepare(String name) {
        if (Config.secondarySourceEnabled) {
            GameLoopCanvas.loadMode = 2;
            openEntry(name, 0);
        }
    }

    /**
     * Data starts after the 13-byte header (1 properties byte, 4 dictionary-size bytes, 8 size
     * bytes), and the next five bytes fill code. The last array slot, which initDecoder allocates
     * one beyond the input, is set to 0xff.
     */
    static void initRangeDecoder(byte[] data, int total) {
        Engine.inBuf = data;
        Engine.bufLen = total;
        Engine.inPos = 1 + 4 + 8;
        Engine.outPos = 0;
        Engine.code = 0;
        Engine.range = 0xffffffffL;
        data[Engine.bufLen - 1] = (byte) 0xff;
        for (int i = 0; i < 5; i++) Engine.code = (Engine.code << 8) | (Engine.inBuf[Engine.inPos++] & 0xff);
    }

    /**
     * Builds 8 bits from node 1 and stops once symbol passes 0xFF, so the result is 0x100 to 0x1FF
     * and callers keep the low byte.
     */
    static int decodeLiteral(int pos) {
        int symbol = 1;
        do symbol = (symbol << 1) | decodeBit(pos + symbol);
        while (symbol < 0x100);
        return symbol;
    }

    /**
     * Stream-mode seek: streamOffsets[offset] is where the entry starts, and size excludes its
     * type byte. The data is split over entries of streamAvail bytes each, and the loop turns the
     * absolute offset into an entry number plus an offset within it. Example: streamAvail 1000 and
     * start 2500 give entry 2, offset 500.
     */
    static int skipToOffset(int offset) {
        int off1 = GameLoopCanvas.streamOffsets[offset];
        int size = GameLoopCanvas.streamOffsets[offset + 1] - off1 - 1;
        InputStream js;
        int idx = 0;
        try {
            while (off1 >= GameLoopCanvas.streamAvail) {
                off1 -= GameLoopCanvas.streamAvail;
                idx++;
            }
            js = openEntry(GameLoopCanvas.resourceName, idx);
            js.available();
            // Already past the target: rewind with reset when supported, otherwise close and
            // reopen the entry.
            if (GameLoopCanvas.streamPos > off1) {
                if (Config.resetSupported && GameLoopCanvas.markSupported) {
                    js.reset();
                    GameLoopCanvas.streamPos = 0;
                } else {
                    closeStream();
                    js = openEntry(GameLoopCanvas.resourceName, idx);
                }
            }
            long n = off1 - GameLoopCanvas.streamPos;
            // skip may move nothing; one read() then advances a byte, and end of stream ends the
            // loop.
            while (n > 0) {
                long k = js.skip(n);
                if (k <= 0) {
                    if (js.read() < 0) break;
                    k = 1;
                }
                n -= k;
            }
            setCurrentByte(((byte) js.read()) & 0xff);
            GameLoopCanvas.pendingFlag = false;
            // streamPos now counts the type byte just read. If anything above throws, size is
            // still returned.
            GameLoopCanvas.streamPos = off1 + 1;
        } catch (Throwable t) {
        }

        return size;
    }

    static void openStream(String name) {
        if (Config.resourcesFromStream) prepare(name);
        else MathResourceUtil.loadScript(name);
    }

    /**
     * Stream mode forgets the whole pack through release; otherwise only GameLoopCanvas closes its
     * stream.
     */
    static final void reset() {
        if (Config.resourcesFromStream) release();
        else GameLoopCanvas.closeStream();
    }

    static InputStream openEntry(String name, int index) {
        return GameLoopCanvas.openStreamEntry(name, index, null, 0);
    }

    static int readInt() {
        return ((readByte() & 0xff)) | ((readByte() & 0xff) << 8) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 24);
    }

    /**
     * The byte rep0 back is the context. While decoded bits agree with its bits, MSB first,
     * probabilities come from pos + 0x100 + symbol for match bit 0 or pos + 0x200 + symbol for
     * match bit 1. At the first disagreement the rest decode as a plain literal. Example: match
     * byte 0x80 and a first bit 0 differ, so the next seven bits use pos + symbol.
     */
    static int decodeMatchedLiteral(int pos, byte matchByte) {
        int symbol = 1;
        do {
            int matchBit = (matchByte >> 7) & 1;
            matchByte <<= 1;
            int bit = decodeBit(pos + ((1 + matchBit) << 8) + symbol);
            symbol = (symbol << 1) | bit;
            if (matchBit != bit) {
                while (symbol < 0x100) symbol = (symbol << 1) | decodeBit(pos + symbol);
                break;
            }
        }
        while (symbol < 0x100);
        return symbol;
    }

    /**
     * With resourceStream gone after closeStream, the next openFile opens the pack anew, even
     * under the same name.
     */
    static void release() {
        closeStream();
        GameLoopCanvas.resourceName = null;
        GameLoopCanvas.streamOffsets = null;
        GameLoopCanvas.blockData = null;
    }

    /**
     * Decodes bits of even probability, MSB first: range is halved and 1 is taken when code is at
     * least the half. Local copies of range and code are written back at the end.
     */
    static int decodeDirectBits(int numTotalBits) {
        long range = Engine.range;
        long code = Engine.code;
        int result = 0;
        for (int i = numTotalBits; i > 0; i--) {
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 0x1000000) {
                range <<= 8;
                code = (code << 8) | (Engine.inBuf[Engine.inPos++] & 0xff);
            }
        }
        Engine.range = range;
        Engine.code = code;
        return result;
    }

    /**
     * With skipChunkSize 0 or a byte-array source (loadMode 3), skip() runs until done and
     * streamPos is bumped up front. Otherwise bytes are read into a reused buffer through
     * readInto, which counts streamPos itself. Example: chunk 256 and length 600 read 256, 256,
     * then 88.
     */
    static void skipBytes(int length) {
        if (length == 0) return;
        if (Config.skipChunkSize == 0 || GameLoopCanvas.loadMode == 3) {
            GameLoopCanvas.streamPos += length;
            try {
                while (length > 0) {
                    length -= GameLoopCanvas.streamIn.skip(length);
                }
            } catch (Exception e) {
            }
        } else {
            if (Engine.skipBuf == null) {
                Engine.skipBuf = new byte[Config.skipChunkSize];
            }
            while (length > Config.skipChunkSize) {
                readInto(Engine.skipBuf, 0, Config.skipChunkSize);
                length -= Config.skipChunkSize;
            }
            if (length > 0) {
                readInto(Engine.skipBuf, 0, length);
            }
        }
    }

    /**
     * Closes the stream, then drops the current source's buffer: Engine.dataBytes for loadMode 3,
     * Engine.secondaryData for loadMode 2.
     */
    static final void finish() {
        reset();
        if (GameLoopCanvas.loadMode == 3) Engine.dataBytes = null;
        else if ((GameLoopCanvas.loadMode == 2) && (Config.secondarySourceEnabled)) Engine.secondaryData = null;
        GraphicsHelper.flushCache();
    }

    /**
     * decoderStamp is twice the probability count from initDecoder, and a value under 2 * numProbs
     * returns with nothing decoded. Output goes to Engine.outBuf, which must hold nOutSize bytes,
     * and decoding ends when nOutSize bytes exist. rep0 to rep3 keep the last four distances plus
     * one, so a copy reads outBuf[curPos - rep0]. state runs 0..11, and values under 7 follow a
     * literal.
     */
    static void decodeData(int decoderStamp, int literalContextBits, int literalPosBits, int nStateIdx, byte[] d, int nOutSize) {
        int numPosBits = nStateIdx;
        int posStateMask = (1 << numPosBits) - 1;
        int numLitPosStateBits = literalPosBits;
        int numLitContextBits = literalContextBits;
        int prevMatch = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int state = 0;
        int posState = 0;
        int length = 0;
        int literal = 0;
        // 1846 fixed models followed by 768 probabilities per literal coder
        int numProbs = 1846 + (768 << (numLitContextBits + numLitPosStateBits));
        short[] probs = Engine.probs;

        if (decoderStamp < numProbs << 1) return;
        // Every probability starts at 1024, half of 2048, so both bit values begin equally likely.
        for (int i = 0; i < numProbs; i++) probs[i] = 1024;
        int curPos = 0;

        initRangeDecoder(d, d.length);
        while (curPos < nOutSize) {
            posState = curPos & posStateMask;
            // Probability (state << 4) + posState chooses a literal (0) or some kind of match (1).
            if (decodeBit((state << 4) + posState) == 0) {
                // The low lp bits of the position and the top lc bits of the previous byte pick
                // one 768-entry literal table. Example: lc 3, lp 0 and previous byte 0x41 give
                // 0x41 >> 5 = 2, so pos = 1846 + 1536 = 3382.
                int pos = 1846 + (768 *
                        ((((curPos & ((1 << numLitPosStateBits)) - 1)) << numLitContextBits) +
                                ((literal & 0xFF) >> (8 - numLitContextBits))));
                if (state < 4) state = 0;
                else if (state < 10) state = state - 3;
                else state = state - 6;
                // Right after any match, rep or short rep, the byte rep0 back guides this literal.
                if (prevMatch != 0) {
                    literal = decodeMatchedLiteral(pos, Engine.outBuf[curPos - rep0]) & 0xff;
                    prevMatch = 0;
                } else literal = decodeLiteral(pos) & 0xff;
                Engine.outBuf[curPos++] = (byte) literal;
                continue;
            }
            prevMatch = 1;
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    // Short rep: one byte is copied from distance rep0, and no length is decoded.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        if (state < 7) state = 9;
                        else state = 11;
                        literal = Engine.outBuf[curPos - rep0] & 0xff;
                        Engine.outBuf[curPos++] = (byte) literal;
                        continue;
                    }
                } else {
                    // Picks rep1, rep2 or rep3 and moves it to the front, shifting the ones ahead
                    // of it back one place; a G0 bit of 0 above keeps rep0 as is.
                    int distance;
                    if (decodeBit(216 + state) == 0) distance = rep1;
                    else {
                        if (decodeBit(228 + state) == 0) distance = rep2;
                        else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                length = decodeLength(1332, posState);
                if (state < 7) state = 8;
                else state = 11;
            } else {
                // New match: the history shifts down, and the length before the +2, capped at 3,
                // chooses among four 64-entry slot trees at 432.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                if (state < 7) state = 7;
                else state = 10;
                length = decodeLength(818, posState);
                int posSlot = decodeBitTree(432 +
                        (Math.min(length, 3) << 6), 6);
                // Slots 0..3 are the distance itself. Higher slots give a base of (2 or 3) <<
                // numDirectBits plus extra bits, reverse-coded from 688 below slot 14; above that
                // they are direct bits, with the low four from the align tree at 802. Example:
                // slot 9 gives 3 extra bits, base 24, tree at 702, and distance 24..31, stored
                // plus one.
                if (posSlot >= 4) {
                    int numDirectBits = (posSlot >> 1) - 1;
                    rep0 = ((2 | (posSlot & 1)) << numDirectBits);
                    if (posSlot < 14) {
                        rep0 += decodeReverseBits(688 + rep0 - posSlot - 1, numDirectBits);
                    } else {
                        rep0 += decodeDirectBits(numDirectBits - 4) << 4;
                        rep0 += decodeReverseBits(802, 4);
                    }
                } else rep0 = posSlot;
                rep0++;
            }
            // Lengths are coded minus 2. Copying byte by byte lets a match overlap its own output,
            // and the copy stops at nOutSize even if length remains.
            length += 2;
            do {
                literal = Engine.outBuf[curPos - rep0] & 0xff;
                Engine.outBuf[curPos++] = (byte) literal;
            }
            while (--length > 0 && curPos < nOutSize);
        }
    }

    static void closeStream() {
        try {
            // streamIn is cleared only when resourceStream is present; a failing close is ignored.
            if (GameLoopCanvas.resourceStream != null) {
                try {
                    GameLoopCanvas.resourceStream.close();
                } catch (Throwable t) {
                }
                GameLoopCanvas.resourceStream = null;
                GameLoopCanvas.streamIn = null;
            }
        } catch (Throwable t) {
        }
    }

    static void openFile(String name) {
        // The same name with a stream still open keeps it; anything else sets loadMode 1 and opens
        // entry 0.
        if (GameLoopCanvas.resourceStream != null && name != null && name.compareTo(GameLoopCanvas.resourceName) == 0) return;
        GameLoopCanvas.loadMode = 1;
        openEntry(name, 0);
    }

    /**
     * Chooses the source by GameLoopCanvas.loadMode: 3 wraps Engine.dataBytes from dataOffset, 2
     * asks ExternalSource when enabled, and 1 reads a resource file. Any other mode returns null.
     */
    static InputStream openInput(String name) {
        InputStream stream = null;
        if (GameLoopCanvas.loadMode == 3) {
            stream = new ByteArrayInputStream(Engine.dataBytes, Engine.dataOffset, Engine.dataBytes.length - Engine.dataOffset);
        } else if (GameLoopCanvas.loadMode == 2) {
            if (Config.secondarySourceEnabled) {
                stream = ExternalSource.open(name);
            }
        } else if (GameLoopCanvas.loadMode == 1) {
            if (Config.cacheFiles) {
                // the "/999" index lists every file name with its size
                if (Engine.fileIndices == null) {
                    Engine.fileIndices = new Hashtable<>();
                    Engine.fileSizes = new Hashtable<>();
                    try {
                        // The index holds a u32 file count, then for each file a u32 name length,
                        // the name bytes (platform charset) and a u32 size; names are keyed with a
                        // leading "/". readInt reads from GameLoopCanvas.streamIn, hence this
                        // assignment.
                        GameLoopCanvas.streamIn = ResourceLoader.open("/999");
                        int count = readInt();
                        Engine.fileCache = new byte[count][];
                        for (int i = 0; i < count; i++) {
                            byte[] bs = new byte[readInt()];
                            ByteUtil.readFully(GameLoopCanvas.streamIn, bs, 0, bs.length);
                            String fileName = new String(bs);
                            int fileSize = readInt();
                            Engine.fileIndices.put("/" + fileName, new Integer(i));
                            Engine.fileSizes.put("/" + fileName, new Integer(fileSize));
                        }
                        finish();
                    } catch (Exception e) {
                        DebugConsole.logMessage("   Exception while reading file INDEX");
                    }
                }
                // name must be in the index. Each file is read whole once into fileCache, and
                // later opens wrap that array, so the file stays in memory.
                int index = (Integer) Engine.fileIndices.get(name);
                if (Engine.fileCache[index] == null) {
                    int size = (Integer) Engine.fileSizes.get(name);
                    Engine.fileCache[index] = new byte[size];
                    try {
                        GameLoopCanvas.streamIn = ResourceLoader.open(name);
                        ByteUtil.readFully(GameLoopCanvas.streamIn, Engine.fileCache[index], 0, size);
                        GameLoopCanvas.streamIn.close();
                        GameLoopCanvas.streamIn = null;
                    } catch (Exception e) {
                    }
                }
                stream = new ByteArrayInputStream(Engine.fileCache[index]);
            } else {
                stream = ResourceLoader.open(name);
            }
        }
        return stream;
    }

    static String getString(int i) {
        // Reads the table loaded by loadIndex, which must run first. An index past the table, or
        // an exception while decoding UTF-8, gives an empty string.
        if (i >= Engine.cache.length) {
            return "";
        }
        try {
            return new String(Engine.cache[i], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static void initDecoder(InputStream fis, int inSize) {
        // Reads the whole compressed entry plus one spare byte. Bytes 5..8 give the unpacked size
        // little-endian, and byte 0 packs (pb * 5 + lp) * 9 + lc. Example: 93 gives pb 2, lp 0, lc
        // 3, and 1846 + (768 << 3) = 7990 probabilities. Without compression enabled, nothing is
        // read.
        if (Config.compressionEnabled) {
            byte[] encodedData = new byte[inSize + 1];
            int outSize = 0;
            ByteUtil.readFully(fis, encodedData, 0, inSize);
            for (int i = 0; i < 4; i++) outSize += (encodedData[i + 5] & 0xff) << (i << 3);
            int lc = encodedData[0] & 0xff;
            int pb = lc / 45;
            lc %= 45;
            int lp = lc / 9;
            lc %= 9;
            int decoderStamp = 1846 + (768 << (lc + lp));
            Engine.outBuf = new byte[outSize];
            Engine.probs = new short[decoderStamp];

            decodeData(decoderStamp * 2, lc, lp, pb, encodedData, outSize);

            // Only Engine.outBuf is kept, holding the decoded entry for the caller.
            Engine.probs = null;
            Engine.inBuf = null;
            encodedData = null;

            GraphicsHelper.flushCache();
        }
    }

    // the game's pack calls (GameController): open a pack, read an entry's bytes, close the pack
    static void open(String name) {
        openResource(name);
    }

    static byte[] getEntry(int index) {
        return readBytesAt(index);
    }

    // closes the stream and forgets the pack, so the next open reads its header again
    static void close() {
        finish();
        Engine.baseName = null;
        Engine.offsets = null;
        Engine.sectionStarts = null;
    }

    // reads every sound of the pack into Engine.soundData, with its type byte in Engine.soundTypes
    // Pack "/0", one entry per sound id (0..50): the type byte is the sound's MIME type (Audio.SOUND_TYPES):
    // 0 "audio/x-wav", 1 "audio/midi", 2 "audio/mpeg", 3 "audio/amr"; the bytes are the whole file of that type
    static void openSounds(String name) {
        openResource(name);
        // Stream mode counts entries from streamOffsets, which has one more offset than entries;
        // otherwise the pack's total entry count is used.
        int count = Config.resourcesFromStream ? GameLoopCanvas.streamOffsets.length - 1 : Engine.totalLength;
        Engine.soundData = new byte[count][];
        Engine.soundTypes = new int[count];
        for (int i = 0; i < count; i++) {
            Engine.soundData[i] = readBytesAt(i);
            // Takes Engine.curByte as it stands right after reading entry i, so these two lines
            // keep this order.
            Engine.soundTypes[i] = Engine.curByte;
        }
        close();
    }
}
