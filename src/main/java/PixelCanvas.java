/**
 * Software rendering into packed ARGB int arrays laid out row by row with a given width and
 * height. The fill and blit methods clip first to the buffer bounds and then to the ClipState clip
 * rectangle. They then walk the clipped area with an index that starts one before the first pixel
 * and is pre-incremented. Translucent writes either blend onto a destination treated as opaque, or
 * fully composite and compute the result's alpha. copyRegion clips only to the source bounds,
 * drawBorder delegates to ClipState.drawLine, and setOrigin stores an offset that none of these
 * methods read.
 */
public class PixelCanvas {
static void fillRectBlend(int pixels[], int width, int height, int mode,
   int x, int y, int w, int h, int color)
  {
    if(w <= 0 || h <= 0)
      return;
    // An area wholly outside the buffer or clip gives left > right or top > bottom and returns; an
    // exactly empty span gives zero iterations.
    int left = x <= 0 ? 0 : x;
    int right = x + w >= width ? width : x + w;
    int top = y <= 0 ? 0 : y;
    int bottom = y + h >= height ? height : y + h;
    if(left < ClipState.clipX) left = ClipState.clipX;
    if(right > ClipState.clipX + ClipState.clipWidth) right = ClipState.clipX + ClipState.clipWidth;
    if(top < ClipState.clipY) top = ClipState.clipY;
    if(bottom > ClipState.clipY + ClipState.clipHeight) bottom = ClipState.clipY + ClipState.clipHeight;
    if(left > right || top > bottom)
      return;
    int alpha = color >> 24 & 0xff;
    if(alpha == 0)
      return;
    w = right - left;
    h = bottom - top;
    // rowSkip moves pos from the end of one clipped row to just before the start of the next.
    int rowSkip = width - w;
    int pos = (top * width + left) - 1;
    int rows = h;
    if(alpha == 255)
    {
      while(--rows >= 0)
      {
        for(int col = w; --col >= 0;)
          pixels[++pos] = color;

        pos += rowSkip;
      }

    } else
    {
      // Red and blue are blended together in one int, with masks keeping each channel in its own
      // byte, so each pixel needs two multiplies rather than three.
      int redBlue = color & 0xff00ff;
      int green = color & 0xff00;
      // Mode 0 treats the destination as opaque: with alpha inverted, the result is color + (dest
      // - color) * (255 - a) >> 8 at full alpha. With a = 64, red 200 over 100 gives 200 + (-19100
      // >> 8) = 125.
      if(mode == 0)
      {
        alpha = 255 - alpha;
        while(--rows >= 0)
        {
          for(int col = w; --col >= 0;)
          {
            pos++;
            int destRedBlue = pixels[pos] & 0xff00ff;
            int destGreen = pixels[pos] & 0xff00;
            pixels[pos] = 0xff000000 | (redBlue + ((destRedBlue - redBlue) * alpha >> 8) & 0xff00ff) | (green + ((destGreen - green) * alpha >> 8) & 0xff00);
          }

          pos += rowSkip;
        }

      } else
      {
        while(--rows >= 0)
        {
          for(int col = w; --col >= 0;)
          {
            pos++;
            // Other modes keep destination alpha: a transparent pixel takes the color, and an
            // opaque one blends as in mode 0.
            int destAlpha = pixels[pos] >> 24 & 0xff;
            if(destAlpha == 0)
            {
              pixels[pos] = color;
              continue;
            }
            if(destAlpha == 255)
            {
              int inverse = 255 - alpha;
              pixels[pos] = 0xff000000 | (redBlue + (((pixels[pos] & 0xff00ff) - redBlue) * inverse >> 8) & 0xff00ff) | (green + (((pixels[pos] & 0xff00) - green) * inverse >> 8) & 0xff00);
              continue;
            }
            // Combined alpha is 65025 minus the product of both transparencies, shifted by 8; with
            // both alphas 128, (65025 - 127 * 127) >> 8 = 191.
            int outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8;
            if(outAlpha == 0)
            {
              pixels[pos] = 0;
              continue;
            }
            // Each channel adds the source weighted by its alpha to the destination weighted by
            // its alpha times the source transparency, then divides by the combined alpha and
            // clamps to 255.
            int destWeight = (255 - alpha) * destAlpha;
            int red = (alpha * (color >> 16 & 0xff) + (destWeight * (pixels[pos] >> 16 & 0xff) >> 8)) / outAlpha;
            int grn = (alpha * (color >> 8 & 0xff) + (destWeight * (pixels[pos] >> 8 & 0xff) >> 8)) / outAlpha;
            int blue = (alpha * (color & 0xff) + (destWeight * (pixels[pos] & 0xff) >> 8)) / outAlpha;
            if(red > 255)
              red = 255;
            if(grn > 255)
              grn = 255;
            if(blue > 255)
              blue = 255;
            pixels[pos] = outAlpha << 24 | red << 16 | grn << 8 | blue;
          }

          pos += rowSkip;
        }

      }
    }
  }
/**
 * Draws src, a srcW by srcH array, at (x, y) in one of eight orientations taken from the low three
 * bits of transform; colorKey is read only by blend 3.
 */
static void blitRegion(int pixels[], int width, int height, int destMode, int x, int y,
    int src[], int srcW, int srcH, int blend, int transform, int colorKey)
  {
    if(srcW <= 0 || srcH <= 0)
      return;
    // bit 4 of the transform swaps the axes
    if((transform & 4) != 0)
    {
      int tmp = srcW;
      srcW = srcH;
      srcH = tmp;
    }
    // Clipping uses the footprint on the destination, which for transposing orientations is srcH
    // wide and srcW tall.
    int left = x <= 0 ? 0 : x;
    int right = x + srcW >= width ? width : x + srcW;
    int top = y <= 0 ? 0 : y;
    int bottom = y + srcH >= height ? height : y + srcH;
    if(left < ClipState.clipX) left = ClipState.clipX;
    if(right > ClipState.clipX + ClipState.clipWidth) right = ClipState.clipX + ClipState.clipWidth;
    if(top < ClipState.clipY) top = ClipState.clipY;
    if(bottom > ClipState.clipY + ClipState.clipHeight) bottom = ClipState.clipY + ClipState.clipHeight;
    if(left > right || top > bottom)
      return;
    int step = 0;
    int lineSkip = 0;
    int dstPos = 0;
    int srcPos = 0;
    int cols = right - left;
    int rows = bottom - top;
    int srcSkip = srcW - cols;
    int orient = transform & 7;
    // The same bit swaps back, so srcW and srcH again describe the source array. cols and rows
    // then count along source rows, because these orientations fill destination columns.
    if((orient & 4) != 0)
    {
      int tmp = cols;
      cols = rows;
      rows = tmp;
      tmp = srcW;
      srcW = srcH;
      srcH = tmp;
      srcSkip = srcW - cols;
    }
    // Each case sets the destination start one step before the first write, the step per pixel and
    // lineSkip to the next line. The source index advances by one per pixel and by srcSkip per
    // row. With x = -3, reading starts at source column 3.
    if(orient == 0)
    {
      step = 1;
      lineSkip = width - cols;
      dstPos = (top * width + left) - 1;
      srcPos = ((top - y) * srcW + (left - x)) - 1;
    } else
    if(orient == 1)
    {
      // Mirrors left to right: writes run leftward from right - 1, and adding width + cols takes
      // the index from left back to the next row's right end.
      step = -1;
      lineSkip = width + cols;
      dstPos = top * width + right;
      srcPos = ((top - y) * srcW + (srcW - (right - x))) - 1;
    } else
    if(orient == 2)
    {
      // Orientation 2 starts on the bottom row and moves up a row per line; orientation 3 also
      // mirrors horizontally.
      step = 1;
      lineSkip = -(width + cols);
      dstPos = ((bottom - 1) * width + left) - 1;
      srcPos = (srcH - (bottom - y)) * srcW + (left - x) - 1;
    } else
    if(orient == 3)
    {
      step = -1;
      lineSkip = -(width - cols);
      dstPos = (bottom - 1) * width + right;
      srcPos = (srcH - (bottom - y)) * srcW + (srcW - (right - x)) - 1;
    } else
    if(orient == 4)
    {
      // Orientations 4 to 7 step by plus or minus width, so each source row becomes a destination
      // column, and lineSkip returns to that column's start shifted one pixel sideways.
      step = width;
      lineSkip = -(width * cols) - 1;
      dstPos = (top - 1) * width + right - 1;
      srcPos = (srcH - (right - x)) * srcW + (top - y) - 1;
    } else
    if(orient == 5)
    {
      step = -width;
      lineSkip = width * cols - 1;
      dstPos = bottom * width + right - 1;
      srcPos = (srcH - (right - x)) * srcW + (srcW - (bottom - y)) - 1;
    } else
    if(orient == 6)
    {
      step = width;
      lineSkip = -(width * cols) + 1;
      dstPos = (top - 1) * width + left;
      srcPos = (left - x) * srcW + (top - y) - 1;
    } else
    {
      step = -width;
      lineSkip = width * cols + 1;
      dstPos = bottom * width + left;
      srcPos = (left - x) * srcW + (srcW - (bottom - y)) - 1;
    }
    if(blend == 0)
    {
      while(--rows >= 0)
      {
        for(int col = cols; --col >= 0;)
          pixels[dstPos += step] = src[++srcPos];

        dstPos += lineSkip;
        srcPos += srcSkip;
      }

    } else
    if(blend == 1)
    {
      while(--rows >= 0)
      {
        for(int col = cols; --col >= 0;)
        {
          dstPos += step;
          srcPos++;
          // Blend 1 copies any pixel with nonzero alpha, partial alpha included.
          if((src[srcPos] & 0xff000000) != 0)
            pixels[dstPos] = src[srcPos];
        }

        dstPos += lineSkip;
        srcPos += srcSkip;
      }

    } else if(destMode == 0 && blend != 3)
    {
      while(--rows >= 0)
      {
        for(int col = cols; --col >= 0;)
        {
          dstPos += step;
          srcPos++;
          // Other blends onto a destMode 0 buffer treat it as opaque and always store alpha 255.
          // Blend 3 is kept out so it reaches the colour-key branch whatever destMode is.
          int srcAlpha = src[srcPos] >> 24 & 0xff;
          if(srcAlpha == 255)
          {
            pixels[dstPos] = src[srcPos];
            continue;
          }
          if(srcAlpha == 0)
            continue;
          pixels[dstPos] = 0xff000000 | ((pixels[dstPos] & 0xff00ff) + (((src[srcPos] & 0xff00ff) - (pixels[dstPos] & 0xff00ff)) * srcAlpha >> 8) & 0xff00ff) | ((pixels[dstPos] & 0xff00) + (((src[srcPos] & 0xff00) - (pixels[dstPos] & 0xff00)) * srcAlpha >> 8) & 0xff00);
        }

        dstPos += lineSkip;
        srcPos += srcSkip;
      }

    } else if(blend == 3)
    {
      while(--rows >= 0)
      {
        for(int col = cols; --col >= 0;)
        {
          dstPos += step;
          srcPos++;
          // Compares all 32 bits, alpha included.
          if(src[srcPos] != colorKey)
            pixels[dstPos] = src[srcPos];
        }

        dstPos += lineSkip;
        srcPos += srcSkip;
      }

    } else
    {
      while(--rows >= 0)
      {
        for(int col = cols; --col >= 0;)
        {
          dstPos += step;
          srcPos++;
          // Composites as fillRectBlend's non-zero mode does: empty destinations and opaque
          // sources copy directly, transparent sources leave the pixel, and opaque destinations
          // keep full alpha.
          int dstAlpha = pixels[dstPos] >> 24 & 0xff;
          int srcAlpha = src[srcPos] >> 24 & 0xff;
          if(dstAlpha == 0 || srcAlpha == 255)
          {
            pixels[dstPos] = src[srcPos];
            continue;
          }
          if(srcAlpha == 0)
            continue;
          if(dstAlpha == 255)
          {
            pixels[dstPos] = 0xff000000 | ((pixels[dstPos] & 0xff00ff) + (((src[srcPos] & 0xff00ff) - (pixels[dstPos] & 0xff00ff)) * srcAlpha >> 8) & 0xff00ff) | ((pixels[dstPos] & 0xff00) + (((src[srcPos] & 0xff00) - (pixels[dstPos] & 0xff00)) * srcAlpha >> 8) & 0xff00);
          } else
          {
            int outAlpha = 65025 - (255 - dstAlpha) * (255 - srcAlpha) >> 8;
            if(outAlpha == 0)
            {
              pixels[dstPos] = 0;
            } else
            {
              int destWeight = (255 - srcAlpha) * dstAlpha;
              int red = ((src[srcPos] >> 16 & 0xff) * srcAlpha + (destWeight * (pixels[dstPos] >> 16 & 0xff) >> 8)) / outAlpha;
              int green = ((src[srcPos] >> 8 & 0xff) * srcAlpha + (destWeight * (pixels[dstPos] >> 8 & 0xff) >> 8)) / outAlpha;
              int blue = ((src[srcPos] & 0xff) * srcAlpha + (destWeight * (pixels[dstPos] & 0xff) >> 8)) / outAlpha;
              if(red > 255)
                red = 255;
              if(green > 255)
                green = 255;
              if(blue > 255)
                blue = 255;
              pixels[dstPos] = outAlpha << 24 | red << 16 | green << 8 | blue;
            }
          }
        }

        dstPos += lineSkip;
        srcPos += srcSkip;
      }

    }
  }
/**
 * Copies the part of the w by h rectangle at (x, y) that lies inside src into dest, where
 * destOffset addresses the rectangle's (x, y) corner and destStride is dest's row length.
 */
static void copyRegion(int src[], int srcWidth, int srcHeight, int dest[], int destOffset, int destStride,
    int x, int y, int w, int h)
  {
    int left = x <= 0 ? 0 : x;
    int right = x + w >= srcWidth ? srcWidth : x + w;
    int top = y <= 0 ? 0 : y;
    int bottom = y + h >= srcHeight ? srcHeight : y + h;
    if(left > right || top > bottom)
      return;
    // Clipped-off rows and columns still occupy dest: with x = -2, writing starts two entries past
    // destOffset and leaves those two unchanged.
    int destPos = (left - x) + (top - y) * destStride - 1 + destOffset;
    int srcPos = left + top * srcWidth - 1;
    int cols = right - left;
    int rows = bottom - top;
    while(--rows >= 0)
    {
      for(int col = cols; --col >= 0;)
        dest[++destPos] = src[++srcPos];

      destPos += destStride - cols;
      srcPos += srcWidth - cols;
    }
  }

  /**
   * Each corner of (x, y) to (x + w, y + h) is an endpoint of two of the four lines.
   */
  static void drawBorder(int pixels[], int width, int height, int mode, int x, int y,
    int w, int h, int color)
  {
    ClipState.drawLine(pixels, width, height, mode, x, y, x + w, y, color);
    ClipState.drawLine(pixels, width, height, mode, x, y, x, y + h, color);
    ClipState.drawLine(pixels, width, height, mode, x + w, y, x + w, y + h, color);
    ClipState.drawLine(pixels, width, height, mode, x, y + h, x + w, y + h, color);
  }

  static final void setOrigin(int x, int y)
  {
    ClipState.originX = x;
    ClipState.originY = y;
  }
}
