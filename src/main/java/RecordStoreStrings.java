import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * String tables come in two modes: a flat table in textOffsets and textBytes, or, with
 * Config.sectionIndexed, per-section tables indexed by the id byte read from each section's
 * stream.
 */
public class RecordStoreStrings
{
    static final void setEncoding( String enc )               { GameLoopCanvas.encoding = enc; }                                                  // set the string encoding
    static final String getLocalizedString( String key, String arg ) {return GameLoopCanvas.formatArgs(key, new String[]{arg});}    // localize a string with a single argument
    static final String replaceParam( String text, String arg )     { return getLocalizedString( text, arg ); }                        // the same, as MenuScreenController names it
    static void freeStringCache()
    {
        // In section mode only the sections are released, and the flat-table fields are left as
        // they are.
        if ( isSectionIndexed() )
        {
            // free all sections when section-based strings are indexed
            for ( int i = 0; i < Config.sectionCount; i++ )
                releaseSection( i );
            return;
        }

        if ( GameLoopCanvas.textCache != null )
        {
            // clear the cached strings
            for ( int i = 0; i < GameLoopCanvas.textCount; i++ )
                GameLoopCanvas.textCache[i] = null;
            GameLoopCanvas.textCache = null;
        }

        GameLoopCanvas.textOffsets = null;
        GameLoopCanvas.textBytes = null;
        GameLoopCanvas.textCount = 0;
    }
    private static boolean isSectionIndexed()
    {
        return Config.sectionIndexed;
    }
    static byte[] decryptWithKey( byte dstBytes[], String key ) // decrypt a byte array with a string key
    {
        byte[] keyBytes = null;

        if ( !"".equals( key ) && key != null )
            keyBytes = key.getBytes();

        return GameLoopCanvas.teaDecryptBytes( dstBytes, keyBytes );
    }
    static void closeRecordStore()
    {
        if ( GameLoopCanvas.recordStore == null )
            return;

        // close our open rms record store
        try { GameLoopCanvas.recordStore.closeRecordStore(); }
        catch ( RecordStoreException e ) { }
        GameLoopCanvas.recordStore = null;
    }
    static void buildStringTable()
    {
        if ( Config.sectionIndexed )
        {
            for ( int i = 0; i < Config.sectionCount; i++ )
                GameLoopCanvas.loadStringBlock( i );
            return;
        }

        String[] array = null;
        int stringSize = GameLoopCanvas.textCount;
        array = new String[stringSize];

        // getString runs while textCache is still unset, so it decodes from textOffsets and
        // textBytes. The cache is published only after the array is filled.
        for ( int i = 0; i < GameLoopCanvas.textCount; i++ )
            array[i] = getString( i );

        // create cache for our strings
        GameLoopCanvas.textCache = array;
        // Once the cache is set the raw offsets and bytes are dropped, and getString then reads
        // only from textCache.
        GameLoopCanvas.textOffsets = null;
        GameLoopCanvas.textBytes = null;
        GraphicsHelper.flushCache();
    }
    static void loadSectionIndexed( String sectionFileName, int sectionIndex )
    {
        // Old data for this section, or the whole flat table, is freed before reading so the old
        // and new tables are not held in memory together.
        if ( Config.sectionIndexed )
            releaseSection( sectionIndex );
        else freeStringCache();

        if ( Config.sectionIndexed && Engine.sectionIds == null )
        {
            // The per-section arrays are allocated once, on the first load, sized by
            // Config.sectionCount. A -1 in sectionIds marks a section that is not loaded.
            Engine.sectionIds = new int[Config.sectionCount];
            for ( int i = 0; i < Config.sectionCount; i++ )
                Engine.sectionIds[i] = -1;
            GameLoopCanvas.byteRows = new byte[Config.sectionCount][];
            GameLoopCanvas.recordGrid = new int[Config.sectionCount][];
            GameLoopCanvas.stringCounts = new int[Config.sectionCount];
            if ( Config.cacheStrings )
                GameLoopCanvas.stringGrid = new String[Config.sectionCount][];
        }

        // Load string indices and data from the section file.
        LzmaDecoder.openResource( sectionFileName );
        // In section mode the result is the id byte from the stream, which indexes recordGrid,
        // byteRows and stringCounts and may differ from sectionIndex. In flat mode it is the table
        // size and goes unused.
        int id = readStringTable( new ByteArrayInputStream( LzmaDecoder.readBytesAt( sectionIndex ) ) );

        if ( Config.sectionIndexed )
        {
            Engine.sectionIds[sectionIndex] = id;

            if ( Config.cacheStrings )
                GameLoopCanvas.loadStringBlock( Engine.sectionIds[sectionIndex] );
        }
        else if( Config.cacheStrings )
        {
            // cache all strings when not using section-indexing
            buildStringTable();
        }
        else if ( Config.useStringSlots )
            resetStringSlots();

        // finish pairs with openResource above and runs on every path through this method.
        LzmaDecoder.finish();
    }
    static void resetStringSlots()
    {
        if ( Engine.slotStrings == null )
        {
            Engine.slotStrings = new String[Config.stringSlotCount];
            Engine.slotOwner = new int[Config.stringSlotCount];
        }
        // slotIndex is regrown only when it is shorter than the current table; otherwise it is
        // cleared and reused.
        if ( Engine.slotIndex == null || Engine.slotIndex.length < GameLoopCanvas.textCount )
            Engine.slotIndex = new byte[GameLoopCanvas.textCount];

        for ( int i = 0; i < Engine.slotOwner.length; i++ )
            Engine.slotOwner[i] = -1;
        // Slot numbers are stored as bytes and read back with & 0xFF, and -1 (0xFF) marks a string
        // with no slot, so Config.stringSlotCount must stay at or below 255.
        for ( int i = 0; i < Engine.slotIndex.length; i++ )
            Engine.slotIndex[i] = -1;
        Engine.nextSlot = 0;
    }
    static int readStringTable( InputStream is )
    {
        if ( Config.sectionIndexed )
        {
            int id = 0;
            try
            {
                id = ByteUtil.readStreamByte( is );
                GameLoopCanvas.stringCounts[id] = ByteUtil.readInt( is );
                // The count is capped at 1 << sectionShift because getString masks the local index
                // to sectionShift bits and could not reach any string beyond that.
                if ( GameLoopCanvas.stringCounts[id] > (1 << Config.sectionShift) )
                    GameLoopCanvas.stringCounts[id] = 1 << Config.sectionShift;
                // The offsets array has count + 1 entries, with entry 0 left at 0, and entry i is
                // where string i ends. Reading 5 and 9 for two strings gives [0, 5, 9], so string
                // 1 spans bytes 5 to 9 and the data is 9 bytes.
                GameLoopCanvas.recordGrid[id] = new int[GameLoopCanvas.stringCounts[id] + 1];
                for ( int i = 1; i < GameLoopCanvas.stringCounts[id] + 1; i++ )
                    GameLoopCanvas.recordGrid[id][i] = ByteUtil.readInt( is );
                GameLoopCanvas.byteRows[id] = new byte[GameLoopCanvas.recordGrid[id][GameLoopCanvas.stringCounts[id]]];
                ByteUtil.readFully( is, GameLoopCanvas.byteRows[id], 0, GameLoopCanvas.byteRows[id].length );
            }
            catch ( Exception e ) { }
            // On a read error the id read so far is still returned, which is 0 if the first byte
            // failed.
            return id;
        }
        try
        {
            // Read a string table and all its string data.
            GameLoopCanvas.textCount = ByteUtil.readInt( is );
            GameLoopCanvas.textOffsets = new int[GameLoopCanvas.textCount + 1];
            for ( int i = 1; i < GameLoopCanvas.textCount + 1; i++ )
                GameLoopCanvas.textOffsets[i] = ByteUtil.readInt( is );
            GameLoopCanvas.textBytes = new byte[GameLoopCanvas.textOffsets[GameLoopCanvas.textCount]];
            ByteUtil.readFully( is, GameLoopCanvas.textBytes, 0, GameLoopCanvas.textBytes.length );
        }
        catch ( Exception e ) { }
        // The size is the string data plus four bytes per offset entry, so 2 strings with 9 data
        // bytes give 9 + 3 * 4 = 21.
        int size = GameLoopCanvas.textBytes.length + ((GameLoopCanvas.textCount + 1) << 2);
        return size;
    }
    static void saveRecord( String recordStoreId, byte[] recordData ) // save data to a record in a record store
    {
        GameLoopCanvas.saveWithDefault( recordStoreId, recordData, "" );
    }
    static void openRecordStore( String recordStoreId ) throws RecordStoreException // open the desired record store for use
    {
        // The three-argument form opens an existing store that belongs to another suite, named by
        // the two Engine strings, and never creates one.
        if ( Config.explicitAuth && Engine.authMode != null && Engine.writable != null )
            GameLoopCanvas.recordStore = RecordStore.openRecordStore( recordStoreId, Engine.authMode, Engine.writable );
        // default to this suite's store, created if necessary
        else
            GameLoopCanvas.recordStore = RecordStore.openRecordStore( recordStoreId, true );
    }
    static void loadSectionChunk( String sectionFileName, int sectionIndex )
    {
        if ( Config.indexedLoad )
            loadSectionIndexed( sectionFileName, sectionIndex );
        else
            loadSectionDirect( sectionFileName, sectionIndex );
    }
    static String decodeUtf8( byte[] bytes, int offset, int len )      // byte array to UTF-8 decoded string
    {
        // Each decoded char consumes at least one byte, so len chars are always enough.
        char[] chars = new char[len];
        int count = 0;
        int pos = offset, end = offset + len;

        // A byte that fits none of the forms, or a sequence cut off by the end of the range, makes
        // the whole result empty rather than partial.
        while ( pos < end )
        {
            // The three-byte test must come before the two-byte one, because any lead byte that
            // matches the 0xE0 mask also matches the 0xC0 mask.
            if ( (bytes[pos] & 0x80) == 0 )
                chars[count++] = (char) bytes[pos++];
            else if ( (bytes[pos] & 0xE0) == 0xE0 && (pos + 2 < end) && (bytes[pos + 1] & 0xC0) == 0x80 && (bytes[pos + 2] & 0xC0) == 0x80 )
            {
                // The bytes E2 82 AC decode to (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
                chars[count++] = (char) (((bytes[pos] & 0x0F) << 12) | ((bytes[pos + 1] & 0x3F) << 6) | (bytes[pos + 2] & 0x3F));
                pos += 3;
            }
            else if ( (bytes[pos] & 0xC0) == 0xC0 && (pos + 1 < end) && (bytes[pos + 1] & 0xC0) == 0x80 )
            {
                // The bytes C3 A9 decode to (3 << 6) | 0x29 = 0xE9.
                chars[count++] = (char) (((bytes[pos] & 0x1F) << 6) | (bytes[pos + 1] & 0x3F));
                pos += 2;
            }
            else return "";  // a UTF-8 decoding error happened
        }
        return new String( chars, 0, count );
    }
    static byte[] loadRecordBytes( String recordStoreId ) // return a record's data
    {
        return GameLoopCanvas.loadWithDefault( recordStoreId, "" );
    }
    static void releaseSection( int index )
    {
        if ( !Config.sectionIndexed ) return;
        if ( Engine.sectionIds == null ) return;
        // sectionIds maps the caller's section index to the id the data was stored under, and -1
        // means nothing is loaded.
        int i = Engine.sectionIds[index];
        if ( i == -1 )
            return;
        if ( Config.cacheStrings )
        {
            if ( GameLoopCanvas.stringGrid[i] != null )
            {
                for ( int j = 0; j < GameLoopCanvas.stringCounts[i]; j++ )
                    GameLoopCanvas.stringGrid[i][j] = null;
                GameLoopCanvas.stringGrid[i] = null;
            }
        }
        GameLoopCanvas.recordGrid[i] = null;
        GameLoopCanvas.byteRows[i] = null;
        GameLoopCanvas.stringCounts[i] = 0;
        Engine.sectionIds[index] = -1;
    }
    static void loadSectionDirect( String sectionFileName, int sectionIndex )
    {
        if ( Config.sectionIndexed )
            releaseSection( sectionIndex );
        else freeStringCache();

        // Load string indices and data from the section file.
        LzmaDecoder.openResource( sectionFileName );

        // select the entry for this section
        LzmaDecoder.readChunk( sectionIndex );

        if ( Config.sectionIndexed )
        {
            if ( Engine.sectionIds == null )
            {
                Engine.sectionIds = new int[Config.sectionCount];
                for ( int i = 0; i < Config.sectionCount; i++ )
                    Engine.sectionIds[i] = -1;
                GameLoopCanvas.byteRows = new byte[Config.sectionCount][];
                GameLoopCanvas.recordGrid = new int[Config.sectionCount][];
                GameLoopCanvas.stringCounts = new int[Config.sectionCount];
                if ( Config.cacheStrings )
                    GameLoopCanvas.stringGrid = new String[Config.sectionCount][];
            }
            // The cached path copies the whole section into memory first. Otherwise the table is
            // parsed directly from GameLoopCanvas.streamIn after readChunk has selected the entry.
            if ( Config.cachedLoad && Engine.cacheEnabled )
            {
                byte[] blob = null;
                // hold entire bundle in memory
                blob = LzmaDecoder.readBytesAt( sectionIndex );
                ByteArrayInputStream memStream = new ByteArrayInputStream( blob );
                Engine.sectionIds[sectionIndex] = readStringTable( memStream );
                memStream = null;
                blob = null;
            }
            else // non-cached stream-based load
            {
                Engine.sectionIds[sectionIndex] = readStringTable( GameLoopCanvas.streamIn );
            }

            LzmaDecoder.finish();

            if ( Config.cacheStrings )
                GameLoopCanvas.loadStringBlock( Engine.sectionIds[sectionIndex] );
        }
        else
        {
            if ( Config.cachedLoad && Engine.cacheEnabled )
            {
                byte[] blob = null;
                // hold entire bundle in memory
                blob = LzmaDecoder.readBytesAt( sectionIndex );
                ByteArrayInputStream memStream = new ByteArrayInputStream( blob );
                readStringTable( memStream );
                memStream = null;
                blob = null;
            }
            else // non-cached stream-based load
            {
                readStringTable( GameLoopCanvas.streamIn );
            }

            LzmaDecoder.finish();
            if ( Config.cacheStrings )
                buildStringTable();
            else if ( Config.useStringSlots )
                resetStringSlots();
        }
    }
    static byte[] readRecord( String recordStoreId, byte[] key )                                // read the contents of a record store, decrypted with the key
    {
        // the record data stays null if nothing can be read
        byte[] recordData = null;

        // Only record ID 1 is used. In a new store the first addRecord receives ID 1, which
        // saveRecordRange relies on.
        try
        {
            // open the record store
            openRecordStore( recordStoreId );

            // make sure we have a record
            if ( GameLoopCanvas.recordStore.getNumRecords() > 0 )
                recordData = GameLoopCanvas.recordStore.getRecord( 1 ); // we store data at ID 1
        }
        catch ( RecordStoreException e )
        {
            recordData = null;
        }

        // decrypt what was read with the key
        if ( Config.encryptRecords && key != null )
            recordData = GameLoopCanvas.teaDecryptBytes( recordData, key );

        // The store is closed on every path, including after a failed open, since closeRecordStore
        // checks for null.
        closeRecordStore();

        return recordData;
    }
    static InputStream openRecordStream( String recordStoreId ) // open a record and return a stream
    {
        // open and store the record for use with this stream
        GameLoopCanvas.recordBytes = null;
        // recordBytes holds the array behind the returned stream. Any exception leaves it null,
        // and the method then returns null.
        try { GameLoopCanvas.recordBytes = loadRecordBytes( recordStoreId ); }
        catch ( Exception e ) { }

        // if we have data, we can use it as a stream
        if ( GameLoopCanvas.recordBytes != null )
            return new ByteArrayInputStream( GameLoopCanvas.recordBytes );

        // if we did not read a valid stream, return null
        return null;
    }
    static void saveRecordRange( String recordStoreId, byte[] saveArray, int offset, int length, byte[] key ) // save data to a record in a record store, encrypted with the key
    {
        // do we want to encrypt the data with the key?
        if ( Config.encryptRecords && key != null )
        {
            // Only the requested range is encrypted. A partial range is copied out first, then
            // offset and length are reset to cover the whole encrypted array, whose length may
            // differ from the input.
            if ( saveArray != null && ( offset != 0 || length != saveArray.length ) )
            {
                byte[] range = new byte[length];
                System.arraycopy( saveArray, offset, range, 0, length );
                saveArray = range;
            }
            saveArray = GameLoopCanvas.teaEncryptBytes( saveArray, key );
            offset = 0;
            length = saveArray.length;
        }

        // If the store already has records, record 1 is overwritten; an empty store gets its first
        // record through addRecord. RecordStoreException is swallowed and the store is still
        // closed.
        try
        {
            // open the record store
            openRecordStore( recordStoreId );

            // see how many recs we've got in here
            if ( GameLoopCanvas.recordStore.getNumRecords() > 0 )
                GameLoopCanvas.recordStore.setRecord( 1, saveArray, offset, length );
            else
                GameLoopCanvas.recordStore.addRecord( saveArray, offset, length );
        }
        catch ( RecordStoreException e )
        {
        }

        // close the record store
        closeRecordStore();
    }
    static String formatNumber( int value, int format, String defSep )
    {
        // Every value below 1000, negatives included, is returned without grouping.
        if ( value < 1000 ) // no grouping needed
            return "" + value;
        String divider = "";

        // choose the thousands separator for the format
        switch ( format )
        {
            case 0 : case 7 : case 8 :
            case 9 : case 15 : case 17 : divider = ","; break;
            case 2 : case 4 : case 6 : case 10 :
                // Formats 2, 4, 6 and 10 use defSep, and 11 and 14 use ".", only from 10000 up.
                // Values from 1000 to 9999 keep an empty divider, so 5000 prints as 5000.
                if ( value >= 10000 )
                    divider = defSep;
            break;
            case 11 : case 14 :
                if ( value >= 10000 )
                    divider = ".";
            break;
            case 1 : case 3 : case 5 :
            case 16 : divider = "."; break;
            case 12 : case 13 : divider = defSep; break;
            default : return "" + value; // no separator desired
        }

        String result = "";
        int i = value % 1000;
        if (i < 0) i = -i;
        int j = value / 1000;

        // Groups are built from the right, three zero-padded digits at a time. For 1234567 with
        // "," this gives 567, then ,567, then 234,567, and the last step prefixes 1 to make
        // 1,234,567.
        while ( i != 0 || j != 0 )
        {
            if ( i < 10 )
                result = "00" + (i < 0 ? -i : i) + result;
            else if ( i < 100 )
                result = "0" + (i < 0 ? -i : i) + result;
            else                                             // no preceding zeros needed
                result = ( (i < 0 ? -i : i) + result );

            i = j % 1000;
            j = j / 1000;
            if ( j != 0 )
            {     // more groups follow
                result = divider + result;                   // add divider to old result
            }
            else if ( i != 0 )
            {                          // if remaining is not 0 then
                result = (i + divider) + result;             // add i and divider to old result
                i = 0;                                       // and i = 0, or else i was stored twice in result
            }
        }
        return result;
    }
    // get an indexed string value
    static String getString( int stringIndex )
    {
        // Outside section mode with useStringSlots set, resetStringSlots must have run for the
        // current table, because the slot lookup below sits outside the try.
        if ( Config.sectionIndexed )
        {
            // stringIndex is a global index - find the section we need and the local index in that section
            int section = stringIndex >> Config.sectionShift;
            // Section and local index are used straight as the stream id, not through sectionIds.
            // With sectionShift 8, index 773 gives section 3 and local 5.
            int local   = stringIndex & ( (1 << Config.sectionShift) - 1);

            // see if we have cached all strings - if not, decode on the fly
            if ( Config.cacheStrings && GameLoopCanvas.stringGrid != null && GameLoopCanvas.stringGrid[section] != null )
                return GameLoopCanvas.stringGrid[section][local];

            // not cached, decode it and return
            try
            {
                // get the length of this string
                int k = GameLoopCanvas.recordGrid[section][local+1] - GameLoopCanvas.recordGrid[section][local];

                // check for null strings
                if ( k == 0 )
                    return null;

                // create our string using the desired encoding
                if ( Config.utf8 )
                {
                    // decodeUtf8 is used only when encoding is exactly "UTF-8". Any other name,
                    // including a different spelling, goes to the String constructor.
                    if ( !GameLoopCanvas.encoding.equals( "UTF-8" ) )
                        return new String( GameLoopCanvas.byteRows[section], GameLoopCanvas.recordGrid[section][local], k, GameLoopCanvas.encoding );

                    return decodeUtf8( GameLoopCanvas.byteRows[section], GameLoopCanvas.recordGrid[section][local], k );
                }
                return new String( GameLoopCanvas.byteRows[section], GameLoopCanvas.recordGrid[section][local], k, GameLoopCanvas.encoding );
            }
            catch ( Exception e ) { return null; }
        }

        // not section-indexed, return pre-cached string
        if ( Config.cacheStrings && GameLoopCanvas.textCache != null )
            return GameLoopCanvas.textCache[stringIndex];

        // see if we're slot-caching dynamic strings
        if ( Config.useStringSlots && Engine.slotIndex[stringIndex] != -1 )
            return Engine.slotStrings[Engine.slotIndex[stringIndex] & 0xFF];

        // A zero-length entry returns null, so empty strings come back as null.
        String string;

        // retrieve the string from our string data
        try
        {
            // get the length of this string
            int k = GameLoopCanvas.textOffsets[stringIndex+1] - GameLoopCanvas.textOffsets[stringIndex];

            // check for null strings
            if ( k == 0 )
                return null;

            string = null;

            if ( Config.utf8 )
            {
                if ( !GameLoopCanvas.encoding.equals( "UTF-8" ) )
                    string = new String( GameLoopCanvas.textBytes, GameLoopCanvas.textOffsets[stringIndex], k, GameLoopCanvas.encoding );
                else
                    string = decodeUtf8(GameLoopCanvas.textBytes, GameLoopCanvas.textOffsets[stringIndex], k);
            }
            else
                string = new String( GameLoopCanvas.textBytes, GameLoopCanvas.textOffsets[stringIndex], k, GameLoopCanvas.encoding );

            // if we are slot-caching, add the string to our slot array
            if ( Config.useStringSlots )
            {
                // add the string to the current slot
                Engine.slotStrings[Engine.nextSlot] = string;
                // flag slot owner's slot as invalid
                if ( Engine.slotOwner[Engine.nextSlot] != -1 )
                    Engine.slotIndex[Engine.slotOwner[Engine.nextSlot]] = -1;
                // update the slot index for the provided string ID
                Engine.slotIndex[stringIndex] = (byte) Engine.nextSlot;
                // update the owner of this slot
                Engine.slotOwner[Engine.nextSlot] = stringIndex;

                // update the slot pointer and check for out of bounds
                Engine.nextSlot++;
                // Slots are reused round-robin. The previous owner's index was cleared above, so
                // it no longer points at a slot that now holds another string.
                if ( Engine.nextSlot >= Config.stringSlotCount )
                    Engine.nextSlot = 0;
            }

            // return the string
            return string;
        }
        catch ( Exception e ) { return null; }
    }

}
