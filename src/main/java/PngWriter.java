/**
 * Checksum and output helpers: a table-driven CRC-32, Adler-32, and big-endian appends to
 * ClipState.outBuffer at outPos. initCrcTable must run first, because it fills the table and
 * allocates the buffer. CRC needs checksumEnabled or crcEnabled; the others need checksumEnabled.
 * scaleCoord maps a coordinate by drawScaledImage's ratio.
 */
public class PngWriter {
static int crc32Update(byte data[], int offset, int length, int crc)
  {
    if(!Config2.checksumEnabled && !Config2.crcEnabled)
      return 0;
    // Inverting on entry and exit lets a checksum start from 0 and continue over more data; zero
    // length returns crc unchanged.
    crc = ~crc;
    do
    {
      if(length-- == 0)
        break;
      crc = ClipState.crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
    } while(true);
    return ~crc;
  }
static void writeBytes(byte data[])
  {
    if(Config2.checksumEnabled)
    {
      System.arraycopy(data, 0, ClipState.outBuffer, ClipState.outPos, data.length);
      ClipState.outPos += data.length;
    }
  }
static final int scaleCoord(int value)
  {
    if(Config2.fitToScreen)
    {
      if(ClipState.useShift)
        return value << ClipState.shiftX;
      return (value * ClipState.destW) / ClipState.srcW;
    } else
    {
      return value;
    }
  }
static void writeInt(int value)
  {
    if(Config2.checksumEnabled)
    {
      ClipState.outBuffer[ClipState.outPos++] = (byte)(value >> 24 & 0xff);
      ClipState.outBuffer[ClipState.outPos++] = (byte)(value >> 16 & 0xff);
      ClipState.outBuffer[ClipState.outPos++] = (byte)(value >> 8 & 0xff);
      ClipState.outBuffer[ClipState.outPos++] = (byte)(value & 0xff);
    }
  }
static long adler32Update(long adler, byte data[], int offset, int length)
  {
    if(Config2.checksumEnabled)
    {
      long s1 = adler & 0xffff;
      long s2 = adler >> 16 & 0xffff;
      int block;
      while(length > 0)
      {
        // 5552 bytes is the longest run before s2 could exceed 32 bits, so the modulo by 65521
        // runs once per block.
        block = length < 5552 ? length : 5552;
        length -= block;
        // Bytes are masked because Java bytes are signed.
        for(; block-- > 0; s2 += s1 += data[offset++] & 0xff);
        s1 %= 65521L;
        s2 %= 65521L;
      }
      return s2 << 16 | s1;
    } else
    {
      return 0L;
    }
  }
static void initCrcTable()
  {
    if(Config2.checksumEnabled || Config2.crcEnabled)
    {
      if(Config2.checksumEnabled)
        ClipState.outBuffer = new byte[Config2.outSize];
      for(int n = 0; n < 256; n++)
      {
        int[] table = ClipState.crcTable;
        int c = n;
        int bit = 8;
        do
        {
          if(bit <= 0)
            break;
          // This uses the reflected CRC-32 polynomial. ClipState.crcTable is not allocated here
          // and must already hold 256 entries.
          if((c & 1) == 1)
            c = c >>> 1 ^ 0xedb88320;
          else
            c >>>= 1;
          bit--;
        } while(true);
        table[n] = c;
      }

    }
  }
}
