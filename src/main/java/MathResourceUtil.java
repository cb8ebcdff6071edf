/*
 * Fixed-point arithmetic, a table-driven angle lookup, a binary search over
 * GameLoopCanvas.calcDelay, and loaders that read scripts, objects and byte blocks through
 * LzmaDecoder. The loaders share GameLoopCanvas stream state. readChunk positions the stream for
 * an id. Data is then read straight from streamIn, advancing streamPos, unless
 * Config.compressionEnabled and pendingFlag are both set, in which case the compressed path is
 * used. The math helpers treat Config2.fixedShift as the number of fraction bits.
 */
import java.io.ByteArrayInputStream;

public class MathResourceUtil {

  static final void sortInts(int[] arr) { GameLoopCanvas.sortInts(arr,0,arr.length - 1); }

  /**
   * Returns the largest index in lo..hi whose calcDelay does not exceed target, assuming calcDelay
   * rises with its index; lo + hi >> 1 parses as (lo + hi) >> 1. If calcDelay(i) were 10 * i, with
   * lo 0, hi 8 and target 35: mid 4 sets hi to 4, mid 2 sets lo to 2, mid 3 sets lo to 3, and
   * since 35 < 40 it returns 3. A target below calcDelay(lo) still returns lo.
   */
  static int binarySearchIndex(int lo, int hi, int target) {
    int mid = (lo + hi >> 1);
    while (lo + 1 < hi) {
      mid = (lo + hi >> 1);
      if (target > GameLoopCanvas.calcDelay(mid)) {lo = mid;} else {hi = mid;}
    }
    if (target >= GameLoopCanvas.calcDelay(hi)) return hi;
    return lo;
  }
  static final int minInt(int a, int b) { return Math.min(a, b); }

  /**
   * Rounded fixed-point x / y: x is shifted by fixedShift plus one bit, divided, incremented and
   * halved. With fixedShift 8, x 2 and y 3: 1024 / 3 is 341, plus 1 is 342, halved gives 171, the
   * nearest value to 170.67. A y of zero throws ArithmeticException.
   */
  static final int scaleDivide(int x, int y) { return (int)((((long)x << Config2.fixedShift << 1) / y + 1L)) >> 1; }

  static void loadScript(String id) {
    if (!Config2.externalResources) {
      return;
    } else {
      GameLoopCanvas.loadMode = 2;
      LzmaDecoder.setData(id,null,0);
    }
  }

  static Object readObject(int id) {
    LzmaDecoder.readChunk(id);
    // Zeroed so that the streamPos update below adds only what this read leaves in lastRead.
    GameLoopCanvas.lastRead = 0;
    Object obj;
    if (!Config.compressionEnabled || !GameLoopCanvas.pendingFlag) {
      obj = ByteUtil.readObject(GameLoopCanvas.streamIn);
      GameLoopCanvas.streamPos += GameLoopCanvas.lastRead;
    } else {
      byte[] data = LzmaDecoder.readBytesAt(id);
      obj = ByteUtil.readObject(new ByteArrayInputStream(data));
      data = null;
    }
    return obj;
  }

  /**
   * The table holds the angle for each first-octant slope i / angleSteps. Each branch divides the
   * smaller magnitude by the larger to get an index in 0..angleSteps, then mirrors the entry into
   * its octant. With angleSteps 64, dx 10 and dy 5 give index 32, and the method returns
   * atanTable[32].
   */
  static int lookupAngle(int dx, int dy) {
    if (!Config2.useFastTable) return GameLoopCanvas.angleFromSlope(dx,dy);
    int idx;
    if (GameLoopCanvas.atanTable == null) {
      GameLoopCanvas.atanTable = new int[GameLoopCanvas.angleSteps + 1];
      for (int i = 0; i < GameLoopCanvas.angleSteps + 1; i++) GameLoopCanvas.atanTable[i] = GameLoopCanvas.angleFromSlope(GameLoopCanvas.angleSteps,i);
    }
    if (dx == 0) {
      if (dy > 0) return GameLoopCanvas.ANG90;
      if (dy == 0) return 0;
      return GameLoopCanvas.ANG270;
    }
    if (dx > 0) {
      if (dy >= 0) {
        if (dx >= dy) {
          idx = GameLoopCanvas.angleSteps * dy / dx;
          return GameLoopCanvas.atanTable[idx];
        } else {
          idx = GameLoopCanvas.angleSteps * dx / dy;
          return GameLoopCanvas.ANG90 - GameLoopCanvas.atanTable[idx];
        }
      } else {
        int negDy = -1 * dy;
        if (dx >= negDy) {
          idx = GameLoopCanvas.angleSteps * negDy / dx;
          return GameLoopCanvas.ANG360 - GameLoopCanvas.atanTable[idx];
        } else {
          idx = GameLoopCanvas.angleSteps * dx / negDy;
          return GameLoopCanvas.ANG270 + GameLoopCanvas.atanTable[idx];
        }
      }
    } else {
      int negDx = -1 * dx;
      if (dy >= 0) {
        if (negDx >= dy) {
          idx = GameLoopCanvas.angleSteps * dy / negDx;
          return GameLoopCanvas.ANG180 - GameLoopCanvas.atanTable[idx];
        } else {
          idx = GameLoopCanvas.angleSteps * negDx / dy;
          return GameLoopCanvas.ANG90 + GameLoopCanvas.atanTable[idx];
        }
      } else {
        int negDy = -1 * dy;
        if (negDx >= negDy) {
          idx = GameLoopCanvas.angleSteps * negDy / negDx;
          return GameLoopCanvas.ANG180 + GameLoopCanvas.atanTable[idx];
        } else {
          idx = GameLoopCanvas.angleSteps * negDx / negDy;
          return GameLoopCanvas.ANG270 - GameLoopCanvas.atanTable[idx];
        }
      }
    }
  }

  /**
   * Shift-and-subtract loop: bit starts at 0x40000000 >> (16 - fixedShift) and halves down to 256,
   * each step settling one bit of q against the doubling remainder r. y only caps the number of
   * steps, dropping by one per step, so y <= 0 returns 0.
   */
  static int approxDivide(int x, int y) {
    int r = x;
    int d = y;
    int q = 0;
    for (int bit = 0x40000000 >> 16 - Config2.fixedShift; bit >= 256; --d, bit >>= 1) {
      if (d <= 0) break;
      int t = q + bit;
      if (r >= t) {
        r -= t;
        q = t + bit;
      }
      r <<= 1;
    }
    return q >> 8;
  }

  static final int absInt(int a) { return Math.abs(a); }

  static final int maxInt(int a, int b) { return Math.max(a, b); }

  /**
   * The long product is biased by half a unit, 1 << (fixedShift - 1), before shifting back. With
   * fixedShift 8, 384 (1.5) times 640 (2.5) gives (245760 + 128) >> 8 = 960, which is 3.75.
   */
  static final int fixedMultiply(int a, int b) { return (int)(a * (long)b + (1 << Config2.fixedShift - 1) >> Config2.fixedShift); }

  static final int addInts(int a, int b) { return a + b; }

  /**
   * readChunk supplies the block length; a failure on the compressed path returns null.
   */
  static byte[] readBytes(int id) {
    int len = LzmaDecoder.readChunk(id);
    if (!Config.compressionEnabled || !GameLoopCanvas.pendingFlag) {
      byte[] data = new byte[len];
      LzmaDecoder.readInto(data, 0, data.length);
      return data;
    }
    byte[] result = null;
    try {
      LzmaDecoder.initDecoder(GameLoopCanvas.streamIn, len);
      GameLoopCanvas.streamPos += len;
      result = Engine.outBuf;
      Engine.outBuf = null;
    } catch (Exception ex) {}
    return result;
  }

  /**
   * Shifts val down an even number of bits into index 64..255 (or uses val itself below 256), then
   * shifts the table entry by half that amount. Each factor of 4 in val is thus one factor of 2 in
   * the result. For example, 20000 reads scaleTable[78], and 5000 reads scaleTable[78] >> 1.
   * Negative val returns 0.
   */
  static int scaledTableLookup(int val) {
    if (val >= 65536) {
      if (val >= 16777216) {
        if (val >= 268435456) {
          if (val >= 1073741824) return GameLoopCanvas.scaleTable[val >> 24] << 8; else return GameLoopCanvas.scaleTable[val >> 22] << 7;
        } else if (val >= 67108864) return GameLoopCanvas.scaleTable[val >> 20] << 6; else return GameLoopCanvas.scaleTable[val >> 18] << 5;
      } else if (val >= 1048576) {
        if (val >= 4194304) return GameLoopCanvas.scaleTable[val >> 16] << 4; else return GameLoopCanvas.scaleTable[val >> 14] << 3;
      } else if (val >= 262144) return GameLoopCanvas.scaleTable[val >> 12] << 2; else return GameLoopCanvas.scaleTable[val >> 10] << 1;
    } else if (val >= 256) {
      if (val >= 4096) {
        if (val >= 16384) return GameLoopCanvas.scaleTable[val >> 8]; else return GameLoopCanvas.scaleTable[val >> 6] >> 1;
      } else if (val >= 1024) return GameLoopCanvas.scaleTable[val >> 4] >> 2; else return GameLoopCanvas.scaleTable[val >> 2] >> 3;
    } else if (val >= 0) return GameLoopCanvas.scaleTable[val] >> 4;
    return 0;
  }

  static void loadResource(String name) {
    if (!Config2.externalResources || name.startsWith("/")) {
      GameLoopCanvas.loadMode = 1;
      LzmaDecoder.setData(name,null,0);
    } else {
      LzmaDecoder.openStream(name);
    }
  }


  /**
   * Edges are inclusive: boxes that only share a border, such as ax2 10 and bx1 10, count as
   * overlapping.
   */
  static final boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
    if (ax2 < bx1) return false;
    if (ax1 > bx2) return false;
    if (ay2 < by1) return false;
    if (ay1 > by2) return false;
    return true;
  }
}
