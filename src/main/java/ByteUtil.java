import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// byte array, int, and primitive manipulation
public class ByteUtil
{
    // parse and display
    static final void drawImageRegion( Image srcImage, int dstX, int dstY, int srcX, int srcY, int width, int height, int anchor, int align )
    {
        GameLoopCanvas.drawSubImage( srcImage, dstX, dstY, srcX, srcY, width, height, anchor, align, true );
    }
    
    // data storage
    // copy a byte array to another byte array.
    static int writeByteArray( byte dstArray[], int offset, byte srcArray[] )
    {
        // The destination must have room for srcArray.length bytes from offset, and the returned
        // offset is just past the copied bytes.
        copyArray( srcArray, 0, dstArray, offset, srcArray.length );
        return offset + srcArray.length;
    }
    
    
    // parse and display
    // convert RGB pixel data to a displayable image
    static final Image createRgbImage( int[] pixels, int width, int height, boolean hasAlpha )
    {
        Image image = null;
        // Config.forceAlpha overrides hasAlpha, so every image is then created with its alpha
        // channel kept.
        if( Config.forceAlpha )  image = Image.createRGBImage( pixels, width, height, true );
        else                     image = Image.createRGBImage( pixels, width, height, hasAlpha );
        
        return image;
    }
    
    
    // data storage
    // write a short to a byte array
    static int writeShort( byte array[], int offset, short value )
    {
        // The low byte is written first, matching readShortAt. 0x1234 becomes 34 12, and the
        // returned offset is two past the start.
        array[offset++] = (byte) (value & 255);
        array[offset++] = (byte) ((value >>> 8) & 255);
        return offset;
    }

    // ext. image support (alpha, png)
    // translate a color value to the color the display shows
    static final int mapDisplayColor( int color )
    {
        // Masking with 16777215 drops the alpha byte, so the key colour matches whatever its
        // alpha. The substitution is off when transparentColor is -1.
        if ( Config.transparentColor != -1 && ((color & 16777215) == 16711935) )
            return Config.transparentColor;
        
        // currentGraphics must be set, since the display mapping comes from that context.
        return GameLoopCanvas.currentGraphics.getDisplayColor( color );
    }
    
    
    // data storage
    // write an int to a byte array
    static int writeInt( byte array[], int offset, int value )
    {
        // a 32 bit value can be broken into 4 bytes for writing.
        // the byte at the lowest position is ANDed with 0xff to get
        // the last 8 data bits. the other bytes are shifted to lower bytes,
        // then ANDed with 0xff to get the next 8 data bits.
        array[offset++] = (byte) (value & 255);
        array[offset++] = (byte) ((value >>> 8) & 255);
        array[offset++] = (byte) ((value >>> 16) & 255);
        array[offset++] = (byte) ((value >>> 24) & 255);
        // 0x12345678 is written as 78 56 34 12. The returned offset is the first free index, four
        // past the start, so writes can be chained.
        return offset;
    }

    // read single byte from a byte array at an offset
    static byte readByte( byte[] src, int offset )
    {
        return src[offset];
    }
    
    // read a (4 byte) int from a byte array at an offset (little endian)
    static int readIntAt( byte[] src, int offset )
    {
        // Each byte is masked with 0xff before shifting so a negative byte does not sign-extend
        // over the higher bytes. The bytes 78 56 34 12 give 0x12345678.
        return (((int) src[offset++] & 0xff)) |
               (((int) src[offset++] & 0xff) << 8) |
               (((int) src[offset++] & 0xff) << 16) |
               (((int) src[offset++] & 0xff) << 24);
    }
    
    
    // parse and display
    // read RGB pixel data for an image  
    static final void readRgbPixels( Image srcImage, int[] pixels, int offset, int scanlength, int srcX, int srcY, int width, int height )
    {
        srcImage.getRGB( pixels, offset, scanlength, srcX, srcY, width, height );
        if ( Config.colorKeying )
        {
            // make every magenta pixel fully transparent
            int pos = offset + width * height;
            // The loop walks backwards from offset + width * height and treats the region as
            // contiguous, so it covers exactly the pixels just read only when scanlength equals
            // width. Storing 16711935 clears the alpha byte of the key colour.
            while ( pos-- > offset )
                if ( (pixels[pos] & 16777215) == 16711935 )
                    pixels[pos] = 16711935;
        }
    }

    // ext. image support
    // render RGB pixel data to a graphics context
    static final void drawRgbPixels( Graphics g, int[] pixels, int offset, int scanlength, int dstX, int dstY, int width, int height, boolean hasAlpha )
    {
        GameLoopCanvas.drawPixels( g, pixels, offset, scanlength, dstX, dstY, width, height, hasAlpha, true, 0 );
    }
    
    // io
    // read the next byte from an input stream
    static int readStreamByte( InputStream is ) throws IOException
    {
        int data;
        // At end of stream read() returns -1, which is passed back unchanged and not counted in
        // lastRead. Masked with 0xff by readShort or readInt, a missing byte becomes 255.
        if ( (data = is.read()) >= 0 )
            GameLoopCanvas.lastRead++;
        
        return data;
    }
    
    // parse and display
    // draw a string at the given location
    static final void drawText( String str, int dstX, int dstY, int align )
    {
        // The anchor flags are normalised first, because drawString throws on an invalid anchor
        // combination.
        align = GameLoopCanvas.fixAlphaFlags( align );

        // Coordinates are scaled only when scaling is both configured and active, and x and y go
        // through separate scale functions.
        if ( Config.useScaling && ClipState.scaled )
        {
            dstX = PngWriter.scaleCoord(  dstX );
            dstY = ClipState.scaleY( dstY );
        }

        // Any exception from drawing, including one from a null string, is swallowed and nothing
        // is drawn.
        try { GameLoopCanvas.currentGraphics.drawString( str, dstX, dstY, align ); }
        catch( Exception e ) { }
    }
    
    // copy elements from one array to another
    static void copyArray( Object src, int srcPos, Object dst, int dstPos, int length )
    {
        // call the desired System.arraycopy() method
        System.arraycopy( src, srcPos, dst, dstPos, length );
    }
    
    
    // ext. object loading
    // load an object from the data resource at the given offset
    protected static Object loadObjectAt( int fileoffset )
    {
        Object obj = null;

        // On IOException the stack trace is printed and null is returned. auxStreamPos is advanced
        // by the drop in available() across readObject, so it is exact only when available()
        // reports every remaining byte.
        try
        {
            // open a stream to the resource (if nothing is open or the offset lies behind the current position)
            if ( GameLoopCanvas.auxStream == null || fileoffset < GameLoopCanvas.auxStreamPos )
            {
                // close any stream that is already here
                if ( GameLoopCanvas.auxStream != null )
                    GameLoopCanvas.auxStream.close();
                
                // open a stream on the data resource
                GameLoopCanvas.auxStream = ResourceLoader.open( "/888" );
                // auxStreamPos counts the bytes consumed since opening. The stream only moves
                // forward, so an earlier offset forces a reopen from position 0.
                GameLoopCanvas.auxStreamPos = 0;
            }

            // seek to the offset specified
            long toSkip = fileoffset - GameLoopCanvas.auxStreamPos;
            while ( toSkip > 0 )
            {
                // skip() may return fewer bytes than asked for, or zero without being at the end,
                // so the loop repeats until the offset is reached.
                long skipped = GameLoopCanvas.auxStream.skip( toSkip );
                if ( skipped <= 0 )
                {
                    // When skip makes no progress, a single read tells the two cases apart: end of
                    // stream stops the seek, otherwise one byte of progress is counted.
                    if ( GameLoopCanvas.auxStream.read() < 0 )
                        break;
                    skipped = 1;
                }
                toSkip -= skipped;
            }
            
            // remember the bytes available before reading
            int availableBytes = GameLoopCanvas.auxStream.available();

            // read the object at the current stream position
            obj = readObject( GameLoopCanvas.auxStream );

            // record the new position of the stream
            GameLoopCanvas.auxStreamPos = fileoffset + (availableBytes - GameLoopCanvas.auxStream.available());
        }
        catch ( IOException e ) { e.printStackTrace(); }

        return obj;
    }
    
    // streams
    // read a (2 byte) short from an input stream
    static int readShort( InputStream is ) throws IOException
    {
        // return data appropriately shifted out of the 2 bytes read
        return ((readStreamByte(is) & 0xff)) | ((readStreamByte(is) & 0xff) << 8);
    }

    // open a platform-specific URL
    static final boolean openPlatformUrl( String url )
    {
        try
        {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // handled. Any exception, such as one for an unsupported URL, yields false.
            return GameLoopCanvas.midlet.platformRequest( url );
        }
        catch ( Exception e ) { }
        
        return false;
    }

    // the same, as MenuScreenController names it
    static final boolean openLink( String url )
    {
        return openPlatformUrl( url );
    }

    
    // streams
    // read a (2 byte) short from a byte array at an offset (little endian)
    static short readShortAt( byte[] src, int offset )
    {
        // The cast to short restores the sign: the bytes FF FF read back as -1 here, while
        // readShort returns the same bytes as 65535.
        return (short) ((((int) src[offset++] & 0xff)) |
                        (((int) src[offset++] & 0xff) << 8));
    }
    
    
    // io
    // read a given length of bytes from an input stream to a given byte array at a given offset
    static int readFully( InputStream is, byte[] buffer, int offset, int length )
    {
        try
        {
            // create a loop counter to track bytes read
            int bytesRead = 0;

            // loop until the desired length of bytes has been read
            while ( bytesRead < length )
            {
                // read up to the number of bytes remaining in this loop
                // the return value is how many were read
                int lastRead = is.read( buffer, offset + bytesRead, length - bytesRead );
                // A negative count means end of stream, so the loop stops and the buffer keeps
                // what was read so far.
                if ( lastRead < 0 )
                    break;

                // increase the loop count of bytes read
                bytesRead += lastRead;
            }
        }
        catch ( Exception e ) { };
        
        // update the stream read counter
        // (the full length is counted even if reading failed)
        GameLoopCanvas.lastRead += length;

        // return the total bytes read (this is the same as the length provided)
        return length;
    }
    
    
    // data storage
    // writing
    // write a long to a byte array
    static int writeLong( byte array[], int offset, long value )
    {
        // a 64 bit value can be broken into 8 bytes for writing.
        array[offset++] = (byte) (value & 255);
        array[offset++] = (byte) ((value >>> 8) & 255);
        array[offset++] = (byte) ((value >>> 16) & 255);
        array[offset++] = (byte) ((value >>> 24) & 255);
        array[offset++] = (byte) ((value >>> 32) & 255);
        array[offset++] = (byte) ((value >>> 40) & 255);
        array[offset++] = (byte) ((value >>> 48) & 255);
        array[offset++] = (byte) ((value >>> 56) & 255);
        return offset;
    }
    

    // streams
    // read a (4 byte) int from an input stream
    static int readInt( InputStream is ) throws IOException
    {
        // return data appropriately shifted out of the 4 bytes read
        return ((readStreamByte(is) & 0xff)) | ((readStreamByte(is) & 0xff) << 8) |
               ((readStreamByte(is) & 0xff) << 16) | ((readStreamByte(is) & 0xff) << 24);
    }
    
    // write a byte to a byte array
    static int writeByte( byte array[], int offset, byte value )
    {
        array[offset++] = value;
        return offset;
    }
    
    // data storage
    // writing
    // encrypt a byte array with a string key
    static byte[] encryptWithKey( byte[] srcArray, String key )
    {
        byte[] keyBytes = null;
        
        // An empty or null key passes null key bytes to the cipher. The "".equals test comes first
        // because it handles null, and getBytes uses the platform default encoding.
        if ( !"".equals( key ) && key != null )
            keyBytes = key.getBytes();
        
        return GameLoopCanvas.teaEncryptBytes( srcArray, keyBytes );
    }
    
    
    // data storage
    // read bytes from a byte array at an offset into another byte array
    static int appendByteArray( byte srcArray[], int offset, byte dstArray[] )
    {
        // The number of bytes copied is dstArray.length, read from srcArray starting at offset
        // into dstArray from index 0. The returned offset points past the bytes consumed.
        copyArray( srcArray, offset, dstArray, 0, dstArray.length );
        return offset + dstArray.length;
    }

    // parse and display
    // retrieve the Graphics object from an image
    static final Graphics getImageGraphics( Image image )
    {
        return image.getGraphics();
    }
    
    // streams
    // read a (8 byte) long from a byte array at an offset (little endian)
    static long readLongAt( byte[] src, int offset )
    {
        // Each byte is widened to long before shifting, since an int shift by 32 or more uses only
        // the low five bits of the count.
        return (((long) src[offset++] & 0xffL)) |
               (((long) src[offset++] & 0xffL) << 8) |
               (((long) src[offset++] & 0xffL) << 16) |
               (((long) src[offset++] & 0xffL) << 24) |
               (((long) src[offset++] & 0xffL) << 32) |
               (((long) src[offset++] & 0xffL) << 40) |
               (((long) src[offset++] & 0xffL) << 48) |
               (((long) src[offset++] & 0xffL) << 56);
    }
    
    // read an object of any type from a stream, including other arrays
    static Object readObject( InputStream is )
    {
        Object obj = null;

        // The type byte holds the format in its high nibble, the length width in bit 3 and the
        // element type in its low three bits. For 0x1A the format is 1, the length is a short, and
        // type 2 gives an int[] whose elements are stored as two-byte shorts.
        try
        {
            // read the "type" byte from the stream
            int type = readStreamByte( is );

            // the upper 4 bits give the stored element width, or the dimension count of a nested array
            int format = type >> 4;

            // bit 3 of the type, value ( 1 << 3 ) == 8, will be set if the length is stored as a short rather than a byte
            boolean useShorts = ( (type & 8) != 0 );

            // read the array length (a short or a byte)
            int arrayLength = 0;
            // A short length is unsigned, up to 65535, because readShort returns the two bytes
            // without sign extension.
            if ( useShorts )
                arrayLength = readShort( is );
            else
                arrayLength = readStreamByte( is );

            // the lowest 3 bits of the type, value ( 7 ) == 0b111, give the element type
            switch ( (type & 7) )
            {
            // allocate an array of bytes
            case 0:
            
                // create a container array for our bytes
                byte[] byteArray = new byte[arrayLength];

                for ( int i = 0; i < arrayLength; i++ )
                {
                    // read a byte from the stream
                    int data = readStreamByte( is );

                    byteArray[i] = (byte) data;
                }

                // return our created array
                obj = byteArray;

                break;

            // allocate an array of shorts
            case 1:
            
                // create a container array for our shorts
                short[] shortArray = new short[arrayLength];

                // Format 0 stores each short as one byte, and the (byte) cast sign-extends it, so
                // 0xFF becomes -1.
                if ( format == 0 )
                    for ( int i = 0; i < arrayLength; i++ )
                        shortArray[i] = (byte) readStreamByte( is );
                else
                    for ( int i = 0; i < arrayLength; i++ )
                        shortArray[i] = (short) readShort( is );

                // return our created array
                obj = shortArray;

                break;

            // allocate an array of ints
            case 2:
            
                // create a container array for our ints
                int[] intArray = new int[arrayLength];

                // The format picks the stored width: 0 is one signed byte, 1 is one signed short,
                // and anything else is a full four-byte int.
                if ( format == 0 )
                    for ( int i = 0; i < arrayLength; i++ )
                        intArray[i] = (byte) readStreamByte( is );
                else if ( format == 1 )
                    for ( int i = 0; i < arrayLength; i++ )
                        intArray[i] = (short) readShort( is );
                else
                    for ( int i = 0; i < arrayLength; i++ )
                        intArray[i] = readInt( is );

                // return our created array
                obj = intArray;

                break;

            // allocate an array of some other data type
            default:
            
                // Element types 3 to 7 nest arrays. type & 3 picks byte, short or int (3 falls to
                // int), and format 2 builds a two-level array while any other format builds a
                // three-level one.
                Object[] typeArray = null;;

                // create the type of array for the current dimension (byte, short, OR int)
                switch ( type & 3 )
                {
                // Each nested element read below must be an array of the component type chosen
                // here, because stores into typeArray are type-checked at runtime.
                case 0:
                    if ( format != 2 )
                        typeArray = new byte[arrayLength][][];
                    else
                        typeArray = new byte[arrayLength][];
                    break;
                    
                case 1:
                    if ( format != 2 )
                        typeArray = new short[arrayLength][][];
                    else
                        typeArray = new short[arrayLength][];
                    break;

                default:
                    if ( format != 2 )
                        typeArray = new int[arrayLength][][];
                    else
                        typeArray = new int[arrayLength][];
                }

                // fill the multidimensional array with other sub-arrays
                for ( int i = 0; i < arrayLength; i++ )
                {
                    // read the next object from the stream
                    obj = readObject( is );
                    
                    // add the object to this array
                    typeArray[i] = obj;
                }
                
                // return our multidimensional array
                obj = typeArray;

                break;
            }
        }
        catch ( Exception e ) { }

        return obj;
    }
}
