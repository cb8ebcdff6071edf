/*
 * Pixel filters and a per-effect parameter store for a screen layer whose state lives in static
 * fields of GameLoopCanvas. resetDisplayState rebuilds featureParams with one int array per effect
 * slot whose Config2 switch is on, fills each slot's defaults through resetSlotDefaults, and then
 * picks or creates the background image and Graphics for the layer. The filter methods take ARGB
 * int arrays, walk them from the last index down to 0, write into dst and return the array holding
 * the result; most of them also set GameLoopCanvas.regionAlpha. Two bit masks record effect state:
 * dirtyBits (set and cleared per bit, read by hasPendingChanges together with bgFrame) and
 * featureFlags (tested per bit or read and cleared through the 0x3f7e0 mask). getParam and
 * setParam index the slot arrays directly, so resetDisplayState must have allocated a slot before
 * either is used on it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ColorFilters {

  /**
   * Zeroes the flag and state fields, reads the two screen dimensions and builds a new 18-slot
   * featureParams on every call, so earlier parameter values are dropped. Slots whose switch is
   * off stay null, and slot ids 2, 3 and 4 are never allocated. Array sizes can exceed what
   * resetSlotDefaults fills: slot 11 gets 20 ints but only indices 0..14 get defaults, and the
   * rest stay 0.
   */
  static void resetDisplayState() {
    GameLoopCanvas.featureFlags = 0;
    GameLoopCanvas.stateA = 0;
    GameLoopCanvas.stateB = 0;
    GameLoopCanvas.stateC = 0;
    GameLoopCanvas.fontSize = GraphicsHelper.getFontSize();
    GameLoopCanvas.clipX = GraphicsHelper.getClipX();
    GameLoopCanvas.featureParams = new int[18][];
    if (Config2.feature0Enabled)  { GameLoopCanvas.featureParams[0]  = new int[5]; resetSlotDefaults(0); }
    if (Config2.feature1Enabled)  { GameLoopCanvas.featureParams[1]  = new int[6]; resetSlotDefaults(1); }
    if (Config2.feature9Enabled)  { GameLoopCanvas.featureParams[9]  = new int[3]; resetSlotDefaults(9); }
    if (Config2.feature10Enabled) { GameLoopCanvas.featureParams[10] = new int[6]; resetSlotDefaults(10); }
    if (Config2.layerFeatureExtra) { GameLoopCanvas.featureParams[11] = new int[20]; resetSlotDefaults(11); }
    if (Config2.feature12Enabled) { GameLoopCanvas.featureParams[12] = new int[2]; resetSlotDefaults(12); }
    if (Config2.feature13Enabled) { GameLoopCanvas.featureParams[13] = new int[5]; resetSlotDefaults(13); }
    if (Config2.feature17Enabled) { GameLoopCanvas.featureParams[17] = new int[6]; resetSlotDefaults(17); }
    if (Config2.feature16Enabled) { GameLoopCanvas.featureParams[16] = new int[1]; resetSlotDefaults(16); }
    if (Config2.feature14Enabled) { GameLoopCanvas.featureParams[14] = new int[1]; resetSlotDefaults(14); }
    if (Config2.feature15Enabled) { GameLoopCanvas.featureParams[15] = new int[7]; resetSlotDefaults(15); }
    if (Config2.feature5Enabled)  { GameLoopCanvas.featureParams[5]  = new int[1]; resetSlotDefaults(5); }
    if (Config2.feature6Enabled)  { GameLoopCanvas.featureParams[6]  = new int[1]; resetSlotDefaults(6); }
    if (Config2.feature7Enabled)  { GameLoopCanvas.featureParams[7]  = new int[2]; resetSlotDefaults(7); }
    if (Config2.feature8Enabled)  { GameLoopCanvas.featureParams[8]  = new int[2]; resetSlotDefaults(8); }
    if (GameLoopCanvas.EFFECT_LAYER) {
      // With a back buffer or rotated blit the layer reuses backBuffer2 and backGraphics instead
      // of allocating its own image.
      if (Config2.useBackBuffer || Config2.rotatedBlit) {
        GameLoopCanvas.bgImage      = GameLoopCanvas.backBuffer2;
        GameLoopCanvas.bgGraphics   = GameLoopCanvas.backGraphics;
      } else {
        // The swap stays in the fields, so with fontSize 240 and clipX 320 the image is created
        // 320 by 240 and the two fields keep the swapped values afterwards.
        if (Config2.rotateScreen) {
          int _tmp = GameLoopCanvas.fontSize;
          GameLoopCanvas.fontSize = GameLoopCanvas.clipX;
          GameLoopCanvas.clipX = _tmp;
        }
        GameLoopCanvas.bgImage      = Image.createImage(GameLoopCanvas.fontSize, GameLoopCanvas.clipX);
        GameLoopCanvas.bgGraphics   = GameLoopCanvas.bgImage.getGraphics();
      }
    }
    // Cleared only after the slots and image are ready, and the layer is marked active last.
    GameLoopCanvas.dirtyBits = 0;
    GameLoopCanvas.effectLayerActive = true;
  }

  static void redrawSlot(int slotId) {
    GameLoopCanvas.enableFeature(slotId, false);
  }

  /**
   * When intensity is 255 or more and lastAlpha is negative, the returned array is src itself and
   * dst is not written, so callers must use the return value. Only the lastAlpha >= 0 branches set
   * regionAlpha.
   */
  static int[] scaleAlpha(int[] src, int[] dst, int count, int intensity, int lastAlpha, boolean keyColorMode, boolean outOfRange) {
    int index = count;
    if(lastAlpha < 0)
    {
      // No alpha given: copy the red channel into green and blue, blended by intensity
      if(intensity <= 0)
      {
        while(index != 0)
        {
          index--;
          int pixel = src[index];
          int red = (pixel & 0xff0000) >> 16 & 0xff;
          // Keeping the top two bytes keeps alpha and red, and green and blue both become red:
          // 0xFF804020 gives 0xFF808080.
          dst[index] = pixel & ~0xffff | red << 8 | red;
        }
      } else
      if(intensity < 255)
      {
        while(index != 0)
        {
          index--;
          int pixel = src[index];
          int red = (pixel & 0xff0000) >> 16 & 0xff;
          dst[index] = pixel & ~0xffff;
          // Each channel moves from red toward its own value by intensity / 256: red 128, green
          // 64, intensity 128 gives 128 + (-64 * 128 >> 8) = 96; the arithmetic shift keeps
          // negative differences negative.
          dst[index] |= (red + ((((pixel & 0xff00) >> 8 & 0xff) - red) * intensity >> 8) & 0xff) << 8;
          dst[index] |= red + (((pixel & 0xff) - red) * intensity >> 8) & 0xff;
        }
      } else
      {
        dst = src;
      }
    } else
    {
      GameLoopCanvas.regionAlpha = true;
      if(outOfRange)
      {
        // Gray from red, source alpha scaled by lastAlpha
        while(index != 0)
        {
          index--;
          int red = (src[index] & 0xff0000) >> 16 & 0xff;
          // New alpha is source alpha times lastAlpha / 256: source alpha 255 with lastAlpha 128
          // gives 127, and a transparent source stays transparent.
          dst[index] = ((src[index] >> 24 & 0xff) * lastAlpha >> 8 & 0xff) << 24 | red << 16 | red << 8 | red;
        }
      } else
      if(keyColorMode)
      {
        // Magenta key color becomes fully transparent
        int alphaBits = lastAlpha << 24;
        while(index != 0)
        {
          index--;
          int pixel = src[index];
          // Only the low 24 bits are compared, so the key matches whatever the pixel's alpha.
          // lastAlpha is shifted into the top byte unmasked, so only its low 8 bits survive.
          if((pixel & 0xffffff) != 16711935)
          {
            int red = (pixel & 0xff0000) >> 16 & 0xff;
            dst[index] = alphaBits | red << 16 | red << 8 | red;
            continue;
          }
          dst[index] = 0;
        }
      } else
      {
        // Every pixel gets the same alpha here, transparent source pixels included.
        int alphaBits = lastAlpha << 24;
        while(index != 0)
        {
          index--;
          int red = (src[index] & 0xff0000) >> 16 & 0xff;
          dst[index] = alphaBits | red << 16 | red << 8 | red;
        }
      }
    }
    return dst;
  }

  /**
   * Keeps the alpha byte and bits 16..23 and copies bits 16..23 into the low two bytes: 0x80FF1020
   * gives 0x80FFFFFF.
   */
  static int toGrayPixel(int argbPixel) {
    int green = (argbPixel & 0xff0000) >> 16 & 0xff;
    return argbPixel & 0xffff0000 | green << 8 | green;
  }

  static int getParam(int slotId, int paramIdx) {
    // No null or range check; an unallocated slot throws NullPointerException.
    return GameLoopCanvas.featureParams[slotId][paramIdx];
  }

  /**
   * Returns null unless feature 10 is on. It first draws src to g, then fills dst with slot 10's
   * color, whose alpha falls off linearly from the band center. Both arrays are indexed row by row
   * from 0, so they need at least width * height entries. Slot 10 holds band start [1], band width
   * [2], color [3], a centering switch [4] and the level shift [5].
   */
  static int[] fillPixels(Graphics g, int[] src, int[] dst, int x, int y, int width, int height, int offset, boolean mode) {
    if(Config2.feature10Enabled) {
      int bandStart = GameLoopCanvas.featureParams[10][1];
      int bandWidth = GameLoopCanvas.featureParams[10][2];
      int color = GameLoopCanvas.featureParams[10][3] & 0xffffff;
      int shift = GameLoopCanvas.featureParams[10][5];
      // The default shift of 8 gives a top level of 255.
      int maxLevel = (1 << shift) - 1;
      int index = 0;
      if(GameLoopCanvas.featureParams[10][4] != 0)
        bandStart = bandStart - x - (bandWidth >> 1);
      // Drawn with offset 0 and scan length width, before src is read for the mask.
      drawPixelsRegion(g, src, 0, width, x, y, width, height, true);
      if(!mode) {
        for(int row = 0; row < height; row++) {
          for(int col = 0; col < width; col++) {
            int level = 0;
            // Level falls off with distance from the band's center
            if(col > bandStart && col < bandStart + bandWidth && (src[index] & 0xff000000) != 0) {
              // d is the distance from the band center and the level is maxLevel - ((d << shift) -
              // 1) / half, truncated toward zero. With width 40 (half 20) and shift 8: d 0 gives
              // 255, d 10 gives 255 - 2559 / 20 = 128, d 19 gives 12. The strict comparisons leave
              // both band edges at level 0.
              level = maxLevel - (((col - (bandStart + (bandWidth >> 1)) < 0 ? -(col - (bandStart + (bandWidth >> 1)))
                      : col - (bandStart + (bandWidth >> 1))) << shift) - 1) / (bandWidth >> 1);
            }
            // Pixels outside the band, or transparent in src, still get the color, with alpha 0.
            dst[index] = (level & 255) << 24 | color;
            index++;
          }

        }

      } else {
        for(int row = 0; row < height; row++) {
          for(int col = 0; col < width; col++) {
            int level = 0;
            if(col > bandStart && col < bandStart + bandWidth && (src[index] & 0xff000000) != 0) {
              // Same falloff without the -1 term (d 10 gives 127), then scaled by the source
              // alpha: source alpha 128 and level 127 give 128 * 127 >> 8 = 63.
              level = maxLevel - ((col - (bandStart + (bandWidth >> 1)) < 0 ? -(col - (bandStart + (bandWidth >> 1)))
                      : col - (bandStart + (bandWidth >> 1))) << shift) / (bandWidth >> 1);
            }
            level = (src[index] >> 24 & 0xff) * level >> 8 & 0xff;
            dst[index] = level << 24 | color;
            index++;
          }

        }

      }
      GameLoopCanvas.regionAlpha = true;
      return dst;
    } else {
      return null;
    }
  }

  static void setParam(int slotId, int paramIdx, int paramValue) {
    // Same unchecked indexing as getParam.
    GameLoopCanvas.featureParams[slotId][paramIdx] = paramValue;
  }

  static void setDirtyBit(int bitIdx) {
    // Java uses only the low five bits of an int shift count, so bit index 32 sets bit 0.
    GameLoopCanvas.dirtyBits |= 1 << bitIdx;
  }

  /**
   * The alpha is clamped first, so 300 becomes 255 and -5 becomes 0. flag is checked before mode,
   * so when both are set, mode has no effect.
   */
  static int[] tintPixels(int[] src, int[] dst, int count, int alpha, boolean mode, boolean flag) {
    int v = (alpha < 0 ? 0 : alpha > 255 ? 255 : alpha) & 0xff;
    if(flag) {
      // Scale each pixel's own alpha
      while(count > 0) {
        count--;
        int srcAlpha = src[count] >> 24 & 0xff;
        if(srcAlpha != 0) {
          // Source alpha 255 with v 128 gives 127; a pixel with alpha 0 becomes 0, which clears
          // its color too.
          dst[count] = src[count] & 0xffffff | (srcAlpha * v >> 8 & 0xff) << 24;
          continue;
        }
        dst[count] = 0;
      }

    } else if(mode) {
      // Replace alpha only where the source is not transparent
      int alphaBits = v << 24;
      while(count > 0) {
        count--;
        if((src[count] & 0xff000000) != 0) {
          dst[count] = src[count] & 0xffffff | alphaBits;
          continue;
        }
        dst[count] = 0;
      }

    } else {
      int alphaBits = v << 24;
      while(count > 0) {
        count--;
        // No transparency test here: fully transparent pixels also get alpha v and keep their
        // color bytes.
        dst[count] = src[count] & 0xffffff | alphaBits;
      }

    }
    GameLoopCanvas.regionAlpha = true;
    return dst;
  }

  static void clearFlags() {
    // The mask covers bits 5..10 and 12..17; bits 0..4, 11 and 18 upward are kept.
    GameLoopCanvas.featureFlags &= ~0x3f7e0;
  }

  static boolean hasPendingChanges() {
    // bgFrame counts as pending on its own, even with no dirty bits.
    return GameLoopCanvas.bgFrame != 0 || GameLoopCanvas.dirtyBits != 0;
  }

  /**
   * dst is walked from index 0, (lastCol + 1) pixels per row. src starts each row at srcRowOff +
   * srcColOff and moves by srcStep per pixel, so a negative step reads a row backwards. The row
   * loop ends only when row equals rowEnd exactly, so rowEnd must be rowStart plus a whole number
   * of rowStep steps.
   */
  static void blendMultiply(int[] src, int srcRowOff, int srcColOff, int srcRowStride, int[] dst, int rowStart, int rowStep, int rowEnd, int lastCol, int srcStep, int alpha) {
    int dstIndex = 0;
    int alphaBits = (alpha & 0xff) << 24;
    for(int row = rowStart; row != rowEnd; row += rowStep)
    {
      int srcIndex = srcRowOff + srcColOff;
      for(int col = lastCol; col >= 0; col--)
      {
        int srcPixel = src[srcIndex];
        int dstPixel = dst[dstIndex];
        int srcRed = (srcPixel & 0xff0000) >> 16;
        int srcGreen = (srcPixel & 0xff00) >> 8;
        int srcBlue = srcPixel & 0xff;
        int dstRed = (dstPixel & 0xff0000) >> 16;
        int dstGreen = (dstPixel & 0xff00) >> 8;
        int dstBlue = dstPixel & 0xff;
        // Each channel becomes dst + src * dst / 64, capped at 255: src 32 and dst 100 give 150,
        // src 64 and dst 128 give 256, capped to 255, and src 0 leaves dst unchanged.
        int red = (srcRed * dstRed >> 6) + dstRed;
        if(red > 255)
          red = 255;
        int green = (srcGreen * dstGreen >> 6) + dstGreen;
        if(green > 255)
          green = 255;
        int blue = (srcBlue * dstBlue >> 6) + dstBlue;
        if(blue > 255)
          blue = 255;
        // Every written pixel takes alpha & 0xff, whatever alpha dst or src had.
        dst[dstIndex] = alphaBits | red << 16 | green << 8 | blue;
        srcIndex += srcStep;
        dstIndex++;
      }

      srcRowOff += srcRowStride;
    }

  }

  static void setBackBuffer(Image image) {
    // Without backBufferEnabled the image is ignored and backBuffer2 keeps its old value.
    if(Config2.backBufferEnabled)
      GameLoopCanvas.backBuffer2 = image;
  }

  static void drawPixelsRegion(Graphics graphics, int[] pixels, int offset, int scanLength, int regionX, int regionY, int regionWidth, int regionHeight, boolean mode) {
    if(Config2.rotateScreen) {
      // The rotated path passes fixed extra arguments (true, 0, -1, false) to drawPixelsFull.
      GameLoopCanvas.drawPixelsFull(graphics, pixels, offset, scanLength, regionX, regionY, regionWidth, regionHeight, mode, true, 0, -1, false);
    } else {
      ByteUtil.drawRgbPixels(graphics, pixels, offset, scanLength, regionX, regionY, regionWidth, regionHeight, mode);
    }
  }

  /**
   * Returns null unless feature 14 is on. Every non-transparent pixel becomes the single ARGB
   * value alpha, and transparent pixels are copied unchanged.
   */
  static int[] fillPixelsAlt(Graphics graphics, int[] src, int[] dst, int count, int alpha, boolean flag, boolean mode) {
    if(Config2.feature14Enabled) {
      for(; count > 0; ) {
        count--;
        if((src[count] & 0xff000000) != 0)
          dst[count] = alpha;
        else
          dst[count] = src[count];
      }

      // regionAlpha is set only when the alpha byte of the fill value is below 0xFF.
      if((alpha & 0xff000000) != 0xff000000)
        GameLoopCanvas.regionAlpha = true;
      return dst;
    } else {
      return null;
    }
  }

  static void blitToScreen(int[] targetBuffer, int offset, int scanLength, int endX, int endY, int width, int height) {
    // Reads pixels into targetBuffer from the first source that exists: backBuffer2, then the clip
    // image with its offsets, then bgImage. If none applies, targetBuffer is left as it was.
    if(Config2.backBufferEnabled && GameLoopCanvas.backBuffer2 != null)
      ByteUtil.readRgbPixels(GameLoopCanvas.backBuffer2, targetBuffer, offset, scanLength, endX, endY, width, height);
    else if(Config2.clipImageEnabled && ClipState.clipImage != null)
      PixelCanvas.copyRegion(ClipState.clipImage, ClipState.clipOffsetX, ClipState.clipOffsetY, targetBuffer, offset, scanLength, endX, endY, width, height);
    else if(GameLoopCanvas.EFFECT_LAYER)
      ByteUtil.readRgbPixels(GameLoopCanvas.bgImage, targetBuffer, offset, scanLength, endX, endY, width, height);
  }

  static boolean isFlagSet(int flagIdx) {
    return (GameLoopCanvas.featureFlags & 1 << flagIdx) != 0;
  }

  static int getFlagMask() {
    // Reads the same bits that clearFlags clears.
    return GameLoopCanvas.featureFlags & 0x3f7e0;
  }

  static void clearDirtyBit(int bitIdx) {
    GameLoopCanvas.dirtyBits &= ~(1 << bitIdx);
  }

  static void resetSlotDefaults(int slotId)
  {
    // Each case checks its own switch again, so a call for a slot that was never allocated does
    // nothing instead of throwing. Ids with no case, such as 2, 3 and 4, fall to default and
    // change nothing.
    switch(slotId) {
      case 0:
      if(Config2.feature0Enabled)
      {
        GameLoopCanvas.featureParams[0][4] = 250;
      }
      break;

      case 1:
      if(Config2.feature1Enabled)
      {
        GameLoopCanvas.featureParams[1][3] = 250;
      }
      break;

      case 10:
      if(Config2.feature10Enabled)
      {
        GameLoopCanvas.featureParams[10][1] = 0;
        GameLoopCanvas.featureParams[10][2] = 40;
        // 16777215 is 0xFFFFFF, white once fillPixels masks it to 24 bits.
        GameLoopCanvas.featureParams[10][3] = 16777215;
        GameLoopCanvas.featureParams[10][4] = 0;
        // A shift of 8 gives fillPixels a top level of 255.
        GameLoopCanvas.featureParams[10][5] = 8;
        // Index 0 is set here but is not read by fillPixels.
        GameLoopCanvas.featureParams[10][0] = -1;
      }
      break;

      case 15:
      if(Config2.feature15Enabled)
      {
        GameLoopCanvas.featureParams[15][0] = 0;
        GameLoopCanvas.featureParams[15][1] = -1;
        GameLoopCanvas.featureParams[15][2] = -1;
        GameLoopCanvas.featureParams[15][3] = -1;
        GameLoopCanvas.featureParams[15][4] = -1;
        GameLoopCanvas.featureParams[15][5] = -1;
        GameLoopCanvas.featureParams[15][6] = -1;
      }
      break;

      case 9:
      if(Config2.feature9Enabled) {
        GameLoopCanvas.featureParams[9][1] = -1;
        GameLoopCanvas.featureParams[9][0] = -1;
        GameLoopCanvas.featureParams[9][2] = 0;
      }
      break;

      case 11:
      if(Config2.layerFeatureExtra) {
        GameLoopCanvas.featureParams[11][0] = 172;
        GameLoopCanvas.featureParams[11][1] = 104;
        GameLoopCanvas.featureParams[11][2] = 2;
        GameLoopCanvas.featureParams[11][3] = 0;
        GameLoopCanvas.featureParams[11][4] = 0;
        GameLoopCanvas.featureParams[11][5] = 0;
        GameLoopCanvas.featureParams[11][6] = DebugConsole.toFixed(1);
        GameLoopCanvas.featureParams[11][7] = DebugConsole.toFixed(2);
        GameLoopCanvas.featureParams[11][8] = 4;
        GameLoopCanvas.featureParams[11][9] = 4;
        GameLoopCanvas.featureParams[11][10] = 16;
        GameLoopCanvas.featureParams[11][11] = 112;
        GameLoopCanvas.featureParams[11][12] = 64;
        GameLoopCanvas.featureParams[11][13] = 72;
        GameLoopCanvas.featureParams[11][14] = 3;
      }
      break;

      case 13:
      if(Config2.feature13Enabled) {
        GameLoopCanvas.featureParams[13][1] = 100;
        GameLoopCanvas.featureParams[13][2] = -1;
        GameLoopCanvas.featureParams[13][0] = -1;
        GameLoopCanvas.featureParams[13][3] = 100;
        GameLoopCanvas.featureParams[13][4] = 100;
      }
      break;

      case 12:
      if(Config2.feature12Enabled) {
        GameLoopCanvas.featureParams[12][1] = 255;
        GameLoopCanvas.featureParams[12][0] = -1;
      }
      break;

      case 16:
      if(Config2.feature16Enabled) {
        GameLoopCanvas.featureParams[16][0] = 0;
      }
      break;

      case 14:
      if(Config2.feature14Enabled) {
        // -16777216 is 0xFF000000: opaque black.
        GameLoopCanvas.featureParams[14][0] = -16777216;
      }
      break;

      case 17:
      if(Config2.feature17Enabled) {
        GameLoopCanvas.featureParams[17][1] = 100;
        GameLoopCanvas.featureParams[17][2] = -1;
        GameLoopCanvas.featureParams[17][0] = -1;
        GameLoopCanvas.featureParams[17][3] = 100;
        GameLoopCanvas.featureParams[17][4] = 100;
        GameLoopCanvas.featureParams[17][5] = 0;
      }
      break;

      case 5:
      if(Config2.feature5Enabled) {
        GameLoopCanvas.featureParams[5][0] = 255;
      }
      break;

      case 6:
      if(Config2.feature6Enabled) {
        GameLoopCanvas.featureParams[6][0] = 255;
      }
      break;

      case 7:
      if(Config2.feature7Enabled) {
        GameLoopCanvas.featureParams[7][0] = 255;
        GameLoopCanvas.featureParams[7][1] = 0;
      }
      break;

      case 8:
      if(Config2.feature8Enabled) {
        GameLoopCanvas.featureParams[8][0] = 255;
      }
      break;

      default:
      break;
    }
  }

  static void reloadSlot(int slotId) {
    GameLoopCanvas.disableFeature(slotId, false);
  }

  // Tints pixels toward color, by amount / 256 (0..255) or wholly when amount is negative.
  // Pixels with no alpha, and the magenta key when alpha is set, stay transparent; the others
  // keep their own alpha when useAlpha is set, else become opaque.
  static int[] tint(int[] src, int[] dst, int count, int color, int amount, boolean alpha, boolean useAlpha) {
    int red = color >> 16 & 0xff;
    int green = color >> 8 & 0xff;
    int blue = color & 0xff;
    while(count > 0) {
      count--;
      int pixel = src[count];
      // The transparency test runs first, so the key test only sees pixels with some alpha.
      if((pixel & 0xff000000) == 0 || alpha && (pixel & 0xffffff) == 0xff00ff) {
        dst[count] = 0;
        continue;
      }
      int alphaBits = useAlpha ? pixel & 0xff000000 : 0xff000000;
      if(amount < 0) {
        dst[count] = alphaBits | color & 0xffffff;
        continue;
      }
      int r = pixel >> 16 & 0xff;
      int g = pixel >> 8 & 0xff;
      int b = pixel & 0xff;
      // Arithmetic shift moves each channel toward the target in both directions: r 0 toward 255
      // at amount 128 gives 127, and r 200 toward 0 at amount 128 gives 100.
      r += (red - r) * amount >> 8;
      g += (green - g) * amount >> 8;
      b += (blue - b) * amount >> 8;
      dst[count] = alphaBits | r << 16 | g << 8 | b;
    }
    // Set even when useAlpha is false and every written pixel is opaque or 0.
    GameLoopCanvas.regionAlpha = true;
    return dst;
  }

  // GameLoopCanvas's names for the members above: the screen-layer effects (0..4) in use,
  // whether the frame is drawn through the layer, an effect's parameters back to their defaults
  static void enableEffect(int effect) {
    setDirtyBit(effect);
  }

  static void disableEffect(int effect) {
    clearDirtyBit(effect);
  }

  static boolean isLayerActive() {
    return hasPendingChanges();
  }

  static void refreshEffect(int effect) {
    resetSlotDefaults(effect);
  }

  static int[] drawFiltered(Graphics g, int[] src, int[] dst, int x, int y, int width, int height, int offset, boolean mode) {
    // Inherits fillPixels' null result when feature 10 is off.
    return fillPixels(g, src, dst, x, y, width, height, offset, mode);
  }

  static int[] drawBlended(Graphics graphics, int[] src, int[] dst, int count, int alpha, boolean flag, boolean mode) {
    // Inherits fillPixelsAlt' null result when feature 14 is off.
    return fillPixelsAlt(graphics, src, dst, count, alpha, flag, mode);
  }

  static void drawPixels(Graphics graphics, int[] pixels, int offset, int scanLength, int regionX, int regionY, int regionWidth, int regionHeight, boolean mode) {
    drawPixelsRegion(graphics, pixels, offset, scanLength, regionX, regionY, regionWidth, regionHeight, mode);
  }
}
