// Static drawing state shared by the engine: the software render target and its clip,
// the screen scaling, the pooled pixel buffers, the PNG writer's buffers and the sprite slots.
class ClipState {
    // software render target (GameLoopCanvas draws into it instead of a Graphics when set)
    static int[] target;

    static int targetWidth;

    static int targetHeight;

    // blend mode of the target's pixels, passed to PixelCanvas as its mode (0: opaque)
    static int targetStride;

    // clip of the software target, also applied by PixelCanvas
    static int clipX;

    static int clipY;

    static int clipWidth;

    static int clipHeight;

    static int originX;

    static int originY;

    static boolean showDebug;

    // screen scaling: source (game) size to destination (screen) size
    static boolean scaled;

    static int srcW;

    static int srcH;

    static int[] srcPixels;

    static int destW;

    static int destH;

    static int[] destPixels;

    // scale by shifts when the sizes differ by powers of two
    static boolean useShift;

    static int shiftX;

    static int shiftY;

    static int[] tmpPoint = new int[2];

    // ViewClip's scratch for a rotated size
    static int[] tmp = new int[2];

    static int flags;

    // pooled pixel work buffers (BufferPool)
    static int[] primaryBuffer;

    static int[] secondaryBuffer;

    static int[] sharedBuffer;

    static int stateFlags;

    // two pixels of an antialiased line
    static int[] scratchRow = new int[2];

    // pooled byte buffer (BufferCache)
    static byte[] cache;

    // PNG writer
    static int[] crcTable = new int[256];

    static byte[] outBuffer;

    static int outPos;

    // sprite slots (ImageScaler)
    static short[][] slots;

    static ClipState[][] slotStates;

    static int[] slotFlags;

    static int[] slotCounts;

    // background pixels of clipOffsetX x clipOffsetY, copied behind the effect layer
    static int[] clipImage;

    static int clipOffsetX;

    static int clipOffsetY;

    // a character drawn with no width
    static char zeroWidthChar = '\u200B';

    // height of the last measured text
    static int recordCapacity;

    // y from the game's size to the screen's (x: PngWriter.scaleCoord)
    static int scaleY(int y) {
        if (useShift)
            return y << shiftY;
        return (y * destH) / srcH;
    }

    // a pooled work buffer other than the given one, holding at least width * height pixels
    static int[] getPixelBuffer(int[] exclude, int width, int height) {
        int[] buf = BufferPool.selectBuffer(exclude);
        int size = width * height;
        if (buf.length < size) {
            int[] grown = new int[size];
            if (buf == primaryBuffer)
                primaryBuffer = grown;
            else if (buf == secondaryBuffer)
                secondaryBuffer = grown;
            else
                sharedBuffer = grown;
            buf = grown;
        }
        return buf;
    }

    // Copies pixels turned by transform into out (a new array when null); width x height is the
    // size after the transform. Bit 0 flips x, bit 1 flips y, bit 2 then turns the image
    // 90 degrees clockwise, as PixelCanvas.blitRegion draws it.
    static int[] cropRegion(int[] pixels, int width, int height, int transform, int[] out) {
        if (out == null)
            out = new int[width * height];
        int srcW = width;
        int srcH = height;
        if ((transform & 4) != 0) {
            srcW = height;
            srcH = width;
        }
        int src = 0;
        for (int row = 0; row < srcH; row++) {
            int y = (transform & 2) != 0 ? srcH - 1 - row : row;
            for (int col = 0; col < srcW; col++) {
                int x = (transform & 1) != 0 ? srcW - 1 - col : col;
                if ((transform & 4) != 0)
                    out[x * width + srcH - 1 - y] = pixels[src++];
                else
                    out[y * width + x] = pixels[src++];
            }
        }
        return out;
    }

    // palette indices turned by transform, as cropRegion
    static byte[] transformIndices(byte[] indices, int width, int height, int transform) {
        byte[] out = new byte[width * height];
        int srcW = width;
        int srcH = height;
        if ((transform & 4) != 0) {
            srcW = height;
            srcH = width;
        }
        int src = 0;
        for (int row = 0; row < srcH; row++) {
            int y = (transform & 2) != 0 ? srcH - 1 - row : row;
            for (int col = 0; col < srcW; col++) {
                int x = (transform & 1) != 0 ? srcW - 1 - col : col;
                if ((transform & 4) != 0)
                    out[x * width + srcH - 1 - y] = indices[src++];
                else
                    out[y * width + x] = indices[src++];
            }
        }
        return out;
    }

    // a line with both ends into a pixel buffer, clipped and blended as PixelCanvas.fillRectBlend
    static void drawLine(int[] pixels, int width, int height, int mode, int x1, int y1, int x2, int y2, int color) {
        int dx = x2 > x1 ? x2 - x1 : x1 - x2;
        int dy = y2 > y1 ? y2 - y1 : y1 - y2;
        if (dx == 0 || dy == 0) {
            PixelCanvas.fillRectBlend(pixels, width, height, mode, x1 < x2 ? x1 : x2, y1 < y2 ? y1 : y2, dx + 1, dy + 1, color);
            return;
        }
        int stepX = x1 < x2 ? 1 : -1;
        int stepY = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        while (true) {
            PixelCanvas.fillRectBlend(pixels, width, height, mode, x1, y1, 1, 1, color);
            if (x1 == x2 && y1 == y2)
                break;
            int err2 = err << 1;
            if (err2 > -dy) {
                err -= dy;
                x1 += stepX;
            }
            if (err2 < dx) {
                err += dx;
                y1 += stepY;
            }
        }
    }
}
