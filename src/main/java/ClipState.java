import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        for (int src = 0; src < width * height; src++)
            out[transformedIndex(src, width, height, transform)] = pixels[src];
        return out;
    }

    // where source pixel `src` of a width x height result turned by transform lands in it (the source is
    // height x width when bit 2 turns it)
    static int transformedIndex(int src, int width, int height, int transform) {
        int srcW = (transform & 4) != 0 ? height : width;
        int srcH = (transform & 4) != 0 ? width : height;
        int row = src / srcW;
        int col = src % srcW;
        int y = (transform & 2) != 0 ? srcH - 1 - row : row;
        int x = (transform & 1) != 0 ? srcW - 1 - col : col;
        return (transform & 4) != 0 ? x * width + srcH - 1 - y : y * width + x;
    }

    // palette indices turned by transform, as cropRegion
    static byte[] transformIndices(byte[] indices, int width, int height, int transform) {
        byte[] out = new byte[width * height];
        for (int src = 0; src < width * height; src++)
            out[transformedIndex(src, width, height, transform)] = indices[src];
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

    // ---- the sprite sheet (Game.sprites[i]) ----
    // An image of palette indices cut into modules (rectangles); frames made of modules placed around a
    // pivot, with hit boxes; animations made of frames shown for some ms each; the palettes the image can
    // be drawn with (setPalette). A module's image is built (Image.createRGBImage) for a palette when it is
    // first drawn with it, or at load (buildImages), and kept. A sheet also serves as a bitmap font: a
    // character is drawn as the frame its char map gives (setCharMap).
    //
    // Sprite entry (Game.loadSprite reads it from the open pack with LzmaDecoder.getEntry), little-endian:
    //   u8 P palettes, u8 C colours per palette (0: 256); P x C x u32 colour 0xAARRGGBB (alpha 0: transparent)
    //   u16 W, u16 H; W x H x u8 the image: the palette index of each pixel, row after row from the top
    //   u16 M modules; M x (u16 x, u16 y, u16 w, u16 h): the module's rectangle in the image
    //   u16 F frames; each: u8 n, n x (u16 module, s16 x, s16 y, u8 flags): the module's top-left from the
    //       frame's pivot; flags 1 flip x, 2 flip y, 4 turn 90 degrees clockwise (after the flips);
    //       then u8 r, r x (s16 x, s16 y, u16 w, u16 h): hit boxes from the pivot
    //   u16 A animations; each: u8 n, n x (u16 frame, u16 ms, s16 x, s16 y, u8 flags): the frames shown in
    //       turn, each for ms (0: it stays), moved by x, y and turned by flags
    //   font: u8 width of ' ', s8 space after each character, u8 gap between lines, u16 L, L x s16: the frame
    //       of character code i (-1 none); L = 0: character c is frame c - 32
    // The palette colours decide transparency (alpha 0), never the index: a sheet with flat-colour
    // palettes draws each module as a filled rectangle of its colour.

    // width of the last measured text (measure); its height is recordCapacity (RecordTable.getCapacity)
    static int textWidth;

    // alpha 0..255 the next frames are drawn with (Pauser.setAlpha), -1 opaque
    static int drawAlpha = -1;

    // transform flags (1 flip x, 2 flip y, 4 turn clockwise) as a Sprite.TRANS_* of drawRegion
    static final int[] MIDP_TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};

    // COMPOSE[a][b]: the transform of applying b, then a
    static final int[][] COMPOSE = new int[8][8];

    static {
        for (int a = 0; a < 8; a++) {
            for (int b = 0; b < 8; b++) {
                int[] m = multiply(matrix(a), matrix(b));
                for (int t = 0; t < 8; t++) {
                    int[] n = matrix(t);
                    if (n[0] == m[0] && n[1] == m[1] && n[2] == m[2] && n[3] == m[3]) {
                        COMPOSE[a][b] = t;
                    }
                }
            }
        }
    }

    // the 2x2 matrix (row-major, y down) of transform t: the flips, then the turn
    static int[] matrix(int t) {
        int[] m = {1, 0, 0, 1};
        if ((t & 1) != 0) {
            m = multiply(new int[] {-1, 0, 0, 1}, m);
        }
        if ((t & 2) != 0) {
            m = multiply(new int[] {1, 0, 0, -1}, m);
        }
        if ((t & 4) != 0) {
            m = multiply(new int[] {0, -1, 1, 0}, m);
        }
        return m;
    }

    static int[] multiply(int[] a, int[] b) {
        return new int[] {a[0] * b[0] + a[1] * b[2], a[0] * b[1] + a[1] * b[3], a[2] * b[0] + a[3] * b[2], a[2] * b[1] + a[3] * b[3]};
    }

    int[][] palettes;

    // the palette frames are drawn with
    int palette;

    // the image's palette indices, null once dropped (Game.loadSprite keepIndices false)
    byte[] pixels;

    int imageWidth;

    int imageHeight;

    short[] moduleX;

    short[] moduleY;

    short[] moduleW;

    short[] moduleH;

    // frame f's modules are frameModules[frameStart[f] .. frameStart[f + 1] - 1]
    int[] frameStart;

    short[] frameModules;

    short[] frameX;

    short[] frameY;

    byte[] frameFlags;

    // the frame's box around its pivot (untransformed): left, top, right, bottom
    short[] frameBox;

    int[] hitStart;

    short[] hitBoxes;

    // animation a's frames are animFrames[animStart[a] .. animStart[a + 1] - 1]
    int[] animStart;

    short[] animFrames;

    short[] animTimes;

    short[] animX;

    short[] animY;

    byte[] animFlags;

    int spaceWidth;

    int charSpacing;

    int lineSpacing;

    // frame of each character code (setCharMap), null: code - 32
    short[] charMap;

    // the glyphs' top and bottom around their pivots (fontHeight), computed when first needed
    int glyphTop;

    int glyphBottom = -1;

    // images[palette][module]
    Image[][] images;

    // the sheet's images have no transparent pixels (Game.loadSprite opaque)
    boolean opaque;

    // transform flags the sheet's frames are drawn with when nobody says otherwise (Actor.computeBounds)
    int _flags;

    static int readPos;

    static int u8(byte[] data) {
        return data[readPos++] & 0xff;
    }

    static int u16(byte[] data) {
        int value = (data[readPos] & 0xff) | (data[readPos + 1] & 0xff) << 8;
        readPos += 2;
        return value;
    }

    static int s16(byte[] data) {
        return (short) u16(data);
    }

    // reads a sheet from a sprite entry (format above)
    ClipState(byte[] data) {
        readPos = 0;
        int paletteCount = u8(data);
        int colors = u8(data);
        if (colors == 0) {
            colors = 256;
        }
        palettes = new int[paletteCount][colors];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colors; c++) {
                palettes[p][c] = u16(data) | u16(data) << 16;
            }
        }
        imageWidth = u16(data);
        imageHeight = u16(data);
        pixels = new byte[imageWidth * imageHeight];
        System.arraycopy(data, readPos, pixels, 0, pixels.length);
        readPos += pixels.length;
        int modules = u16(data);
        moduleX = new short[modules];
        moduleY = new short[modules];
        moduleW = new short[modules];
        moduleH = new short[modules];
        for (int m = 0; m < modules; m++) {
            moduleX[m] = (short) u16(data);
            moduleY[m] = (short) u16(data);
            moduleW[m] = (short) u16(data);
            moduleH[m] = (short) u16(data);
        }
        int frames = u16(data);
        frameStart = new int[frames + 1];
        hitStart = new int[frames + 1];
        frameBox = new short[frames * 4];
        int start = readPos;
        int parts = 0;
        int boxes = 0;
        for (int f = 0; f < frames; f++) {
            int n = u8(data);
            parts += n;
            readPos += n * 7;
            int r = u8(data);
            boxes += r;
            readPos += r * 8;
        }
        frameModules = new short[parts];
        frameX = new short[parts];
        frameY = new short[parts];
        frameFlags = new byte[parts];
        hitBoxes = new short[boxes * 4];
        readPos = start;
        parts = 0;
        boxes = 0;
        for (int f = 0; f < frames; f++) {
            frameStart[f] = parts;
            int n = u8(data);
            for (int i = 0; i < n; i++, parts++) {
                frameModules[parts] = (short) u16(data);
                frameX[parts] = (short) s16(data);
                frameY[parts] = (short) s16(data);
                frameFlags[parts] = (byte) u8(data);
            }
            hitStart[f] = boxes;
            int r = u8(data);
            for (int i = 0; i < r * 4; i++) {
                hitBoxes[boxes * 4 + i] = (short) s16(data);
            }
            boxes += r;
        }
        frameStart[frames] = parts;
        hitStart[frames] = boxes;
        for (int f = 0; f < frames; f++) {
            measureFrame(f);
        }
        int anims = u16(data);
        animStart = new int[anims + 1];
        start = readPos;
        parts = 0;
        for (int a = 0; a < anims; a++) {
            int n = u8(data);
            parts += n;
            readPos += n * 9;
        }
        animFrames = new short[parts];
        animTimes = new short[parts];
        animX = new short[parts];
        animY = new short[parts];
        animFlags = new byte[parts];
        readPos = start;
        parts = 0;
        for (int a = 0; a < anims; a++) {
            animStart[a] = parts;
            int n = u8(data);
            for (int i = 0; i < n; i++, parts++) {
                animFrames[parts] = (short) u16(data);
                animTimes[parts] = (short) u16(data);
                animX[parts] = (short) s16(data);
                animY[parts] = (short) s16(data);
                animFlags[parts] = (byte) u8(data);
            }
        }
        animStart[anims] = parts;
        spaceWidth = u8(data);
        charSpacing = (byte) u8(data);
        lineSpacing = u8(data);
        int mapLength = u16(data);
        if (mapLength > 0) {
            charMap = new short[mapLength];
            for (int i = 0; i < mapLength; i++) {
                charMap[i] = (short) s16(data);
            }
        }
        images = new Image[paletteCount][modules];
    }

    // the box of frame f's modules around its pivot
    void measureFrame(int f) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        for (int i = frameStart[f]; i < frameStart[f + 1]; i++) {
            int m = frameModules[i];
            boolean turned = (frameFlags[i] & 4) != 0;
            int x2 = frameX[i] + (turned ? moduleH[m] : moduleW[m]);
            int y2 = frameY[i] + (turned ? moduleW[m] : moduleH[m]);
            if (i == frameStart[f] || frameX[i] < left) {
                left = frameX[i];
            }
            if (i == frameStart[f] || frameY[i] < top) {
                top = frameY[i];
            }
            if (i == frameStart[f] || x2 > right) {
                right = x2;
            }
            if (i == frameStart[f] || y2 > bottom) {
                bottom = y2;
            }
        }
        frameBox[f * 4] = (short) left;
        frameBox[f * 4 + 1] = (short) top;
        frameBox[f * 4 + 2] = (short) right;
        frameBox[f * 4 + 3] = (short) bottom;
    }

    int frameCount() {
        return frameStart.length - 1;
    }

    int moduleCount() {
        return moduleX.length;
    }

    int paletteCount() {
        return palettes.length;
    }

    // ---- palettes and images ----

    // the palette frames are drawn with from now on (one the sheet lacks draws with palette 0)
    void setPalette(int p) {
        palette = p >= 0 && p < palettes.length ? p : 0;
    }

    // builds the images of modules first .. first + count - 1 (count 0: to the last) for the palettes of
    // mask (bit p: palette p)
    void buildImages(int mask, int first, int count) {
        int end = count <= 0 ? moduleCount() : Math.min(moduleCount(), first + count);
        for (int p = 0; p < palettes.length; p++) {
            if ((mask & 1 << p) != 0) {
                for (int m = first; m < end; m++) {
                    moduleImage(m, p);
                }
            }
        }
    }

    // forgets the images of the palettes of mask; true when no image is left
    boolean releaseImages(int mask) {
        boolean empty = true;
        for (int p = 0; p < palettes.length; p++) {
            for (int m = 0; m < images[p].length; m++) {
                if ((mask & 1 << p) != 0) {
                    images[p][m] = null;
                } else if (images[p][m] != null) {
                    empty = false;
                }
            }
        }
        return empty;
    }

    // the module's pixels in palette p (0xAARRGGBB), into out when it is large enough
    int[] modulePixels(int m, int p, int[] out) {
        int w = moduleW[m];
        int h = moduleH[m];
        if (out == null || out.length < w * h) {
            out = new int[w * h];
        }
        int[] colors = palettes[p];
        int i = 0;
        for (int y = 0; y < h; y++) {
            int src = (moduleY[m] + y) * imageWidth + moduleX[m];
            for (int x = 0; x < w; x++) {
                int index = pixels[src++] & 0xff;
                int color = index < colors.length ? colors[index] : 0;
                out[i++] = opaque ? color | 0xff000000 : color;
            }
        }
        return out;
    }

    // the module's image in palette p, built when first asked; without the indices (dropped at load), the
    // image of another palette that was built
    Image moduleImage(int m, int p) {
        Image image = images[p][m];
        if (image == null) {
            if (pixels == null) {
                for (int q = 0; q < images.length && image == null; q++) {
                    image = images[q][m];
                }
                return image;
            }
            image = Image.createRGBImage(modulePixels(m, p, null), moduleW[m], moduleH[m], !opaque);
            images[p][m] = image;
        }
        return image;
    }

    // the frame's pixels in the current palette (0xAARRGGBB, its box row after row, transparent where no
    // module is), null when the palette indices were dropped
    int[] framePixels(int frame) {
        if (pixels == null || frame < 0 || frame >= frameCount()) {
            return null;
        }
        int w = frameWidth(frame);
        int[] out = new int[w * frameHeight(frame)];
        for (int i = frameStart[frame]; i < frameStart[frame + 1]; i++) {
            int m = frameModules[i];
            int t = frameFlags[i] & 7;
            boolean turned = (t & 4) != 0;
            int tw = turned ? moduleH[m] : moduleW[m];
            int th = turned ? moduleW[m] : moduleH[m];
            int[] src = modulePixels(m, palette, null);
            if (t != 0) {
                src = cropRegion(src, tw, th, t, null);
            }
            int ox = frameX[i] - frameOffsetX(frame);
            int oy = frameY[i] - frameOffsetY(frame);
            for (int y = 0; y < th; y++) {
                for (int x = 0; x < tw; x++) {
                    int argb = src[y * tw + x];
                    if ((argb >>> 24) != 0) {
                        out[(oy + y) * w + ox + x] = argb;
                    }
                }
            }
        }
        return out;
    }

    // makes the images of frame's modules in the current palette now
    void selectFrame(int frame) {
        if (frame < 0 || frame >= frameCount()) {
            return;
        }
        for (int i = frameStart[frame]; i < frameStart[frame + 1]; i++) {
            moduleImage(frameModules[i], palette);
        }
    }

    // ---- drawing ----

    // draws module m turned by t with its top-left corner at (x, y), translucent when drawAlpha is set
    void drawModule(Graphics g, int m, int x, int y, int t) {
        int w = moduleW[m];
        int h = moduleH[m];
        if (w <= 0 || h <= 0) {
            return;
        }
        if (drawAlpha >= 0 && pixels != null) {
            if (drawAlpha == 0) {
                return;
            }
            int[] argb = modulePixels(m, palette, null);
            for (int i = 0; i < w * h; i++) {
                argb[i] = ((argb[i] >>> 24) * drawAlpha / 255) << 24 | argb[i] & 0xffffff;
            }
            boolean turned = (t & 4) != 0;
            if (t != 0) {
                argb = cropRegion(argb, turned ? h : w, turned ? w : h, t, null);
            }
            drawPixels(g, argb, turned ? h : w, turned ? w : h, x, y);
            return;
        }
        Image image = moduleImage(m, palette);
        if (image == null) {
            return;
        }
        if (t == 0) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(image, 0, 0, w, h, MIDP_TRANSFORMS[t], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws w x h pixels (0xAARRGGBB, blended by their alpha) with their top-left corner at (x, y). Through
    // an image: MicroEmulator's drawRGB ignores the alpha of the pixels.
    static void drawPixels(Graphics g, int[] argb, int w, int h, int x, int y) {
        g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws frame with its pivot at (x, y), turned by flags (1 flip x, 2 flip y, 4 turn clockwise); a
    // frame the sheet lacks (-1: none) draws nothing.
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameCount()) {
            return;
        }
        flags &= 7;
        for (int i = frameStart[frame]; i < frameStart[frame + 1]; i++) {
            int m = frameModules[i];
            boolean turned = (frameFlags[i] & 4) != 0;
            int[] r = transformRect(frameX[i], frameY[i], turned ? moduleH[m] : moduleW[m], turned ? moduleW[m] : moduleH[m], flags);
            drawModule(g, m, x + r[0], y + r[1], COMPOSE[flags][frameFlags[i] & 7]);
        }
    }

    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags);
    }

    static int[] rect = new int[4];

    // the rectangle x, y, w, h around a pivot turned by flags about the pivot: its new x, y, w, h (in rect)
    static int[] transformRect(int x, int y, int w, int h, int flags) {
        if ((flags & 1) != 0) {
            x = -(x + w);
        }
        if ((flags & 2) != 0) {
            y = -(y + h);
        }
        if ((flags & 4) != 0) {
            int turnedX = -(y + h);
            y = x;
            x = turnedX;
            int size = w;
            w = h;
            h = size;
        }
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
        return rect;
    }

    // ---- frames ----

    int frameOffsetX(int frame) {
        return frame < 0 || frame >= frameCount() ? 0 : frameBox[frame * 4];
    }

    int frameOffsetY(int frame) {
        return frame < 0 || frame >= frameCount() ? 0 : frameBox[frame * 4 + 1];
    }

    int frameWidth(int frame) {
        return frame < 0 || frame >= frameCount() ? 0 : frameBox[frame * 4 + 2] - frameBox[frame * 4];
    }

    int frameHeight(int frame) {
        return frame < 0 || frame >= frameCount() ? 0 : frameBox[frame * 4 + 3] - frameBox[frame * 4 + 1];
    }

    // out = left, top, right, bottom of frame drawn at (x, y) turned by flags
    void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        int[] r = transformRect(frameOffsetX(frame), frameOffsetY(frame), frameWidth(frame), frameHeight(frame), flags);
        out[0] = x + r[0];
        out[1] = y + r[1];
        out[2] = x + r[0] + r[2];
        out[3] = y + r[1] + r[3];
    }

    int getHitBoxCount(int frame) {
        return frame < 0 || frame >= frameCount() ? 0 : hitStart[frame + 1] - hitStart[frame];
    }

    // out = x, y, w, h of hit box i of frame turned by flags
    void getHitBox(int frame, int i, int[] out, int flags) {
        int b = (hitStart[frame] + i) * 4;
        int[] r = transformRect(hitBoxes[b], hitBoxes[b + 1], hitBoxes[b + 2], hitBoxes[b + 3], flags);
        out[0] = r[0];
        out[1] = r[1];
        out[2] = r[2];
        out[3] = r[3];
    }

    // ---- animations ----

    int animCount() {
        return animStart.length - 1;
    }

    // frames in animation anim (0 when the sheet lacks it)
    int getAnimLength(int anim) {
        return anim < 0 || anim >= animCount() ? 0 : animStart[anim + 1] - animStart[anim];
    }

    // the frame shown at step i of animation anim
    int getAnimFrame(int anim, int i) {
        return i < 0 || i >= getAnimLength(anim) ? -1 : animFrames[animStart[anim] + i];
    }

    int getFrame(int anim, int i) {
        return getAnimFrame(anim, i);
    }

    // ms step i of animation anim shows (0: it stays)
    int getAnimTime(int anim, int i) {
        return i < 0 || i >= getAnimLength(anim) ? 0 : animTimes[animStart[anim] + i];
    }

    // how far step i of animation anim moves its frame down
    int getAnimOffset(int anim, int i) {
        return i < 0 || i >= getAnimLength(anim) ? 0 : animY[animStart[anim] + i];
    }

    // step i of animation anim with its pivot at (x, y), turned by flags
    void drawAnimFrame(Graphics g, int anim, int i, int x, int y, int flags) {
        if (i < 0 || i >= getAnimLength(anim)) {
            return;
        }
        int k = animStart[anim] + i;
        flags &= 7;
        int[] r = transformRect(animX[k], animY[k], 0, 0, flags);
        drawFrame(g, animFrames[k], x + r[0], y + r[1], COMPOSE[flags][animFlags[k] & 7]);
    }

    // out = left, top, right, bottom of step i of animation anim drawn at (x, y) turned by flags
    void getAnimFrameBounds(int[] out, int anim, int i, int x, int y, int flags) {
        if (i < 0 || i >= getAnimLength(anim)) {
            out[0] = out[2] = x;
            out[1] = out[3] = y;
            return;
        }
        int k = animStart[anim] + i;
        flags &= 7;
        int[] r = transformRect(animX[k], animY[k], 0, 0, flags);
        getFrameBounds(out, animFrames[k], x + r[0], y + r[1], COMPOSE[flags][animFlags[k] & 7]);
    }

    // ---- the sheet as a font ----

    // the character frames' map (pack "/2" entry 0, GameController.loadCharMap): frame of each char code
    void setCharMap(short[] map) {
        charMap = map;
        glyphBottom = -1;
    }

    // the frame of character c, -1 none
    int glyph(char c) {
        if (charMap != null) {
            return c < charMap.length ? charMap[c] : -1;
        }
        int frame = c - 32;
        return frame >= 0 && frame < frameCount() ? frame : -1;
    }

    // how far the pen moves after character c
    int charWidth(char c) {
        if (c == ' ') {
            return spaceWidth;
        }
        if (c == zeroWidthChar) {
            return 0;
        }
        int frame = glyph(c);
        return frame < 0 ? 0 : frameWidth(frame) + charSpacing;
    }

    // height of a line of text: from the highest glyph top to the lowest glyph bottom
    int fontHeight() {
        if (glyphBottom < 0) {
            glyphTop = 0;
            glyphBottom = 0;
            boolean first = true;
            for (int f = 0; f < frameCount(); f++) {
                if (frameStart[f + 1] > frameStart[f]) {
                    if (first || frameBox[f * 4 + 1] < glyphTop) {
                        glyphTop = frameBox[f * 4 + 1];
                    }
                    if (first || frameBox[f * 4 + 3] > glyphBottom) {
                        glyphBottom = frameBox[f * 4 + 3];
                    }
                    first = false;
                }
            }
        }
        return glyphBottom - glyphTop;
    }

    int getHeight() {
        return fontHeight();
    }

    // pixels between two lines of text
    int lineGap() {
        return lineSpacing;
    }

    // width of text's characters start .. end - 1
    int textWidth(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    // Measures text (its lines split at '\n'; null: no text): width of the widest line into textWidth
    // (lastWidth()), height of all its lines into recordCapacity (RecordTable.getCapacity()).
    void measure(String text) {
        if (text == null) {
            text = "";
        }
        int lines = 1;
        int widest = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                int width = textWidth(text, start, i);
                if (width > widest) {
                    widest = width;
                }
                if (i < text.length()) {
                    lines++;
                }
                start = i + 1;
            }
        }
        textWidth = widest;
        recordCapacity = lines * fontHeight() + (lines - 1) * lineSpacing;
    }

    void measureText(String text) {
        measure(text);
    }

    void setText(String text) {
        measure(text);
    }

    static int lastWidth() {
        return textWidth;
    }

    static int getTextWidth() {
        return textWidth;
    }

    // characters start .. end - 1 of text from the pen at x, the line's top at y
    void drawChars(Graphics g, String text, int start, int end, int x, int y) {
        fontHeight();
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c != ' ') {
                int frame = glyph(c);
                if (frame >= 0) {
                    drawFrame(g, frame, x - frameOffsetX(frame), y - glyphTop, 0);
                }
            }
            x += charWidth(c);
        }
    }

    // one line start .. end - 1 placed at x as anchor says (HCENTER, RIGHT or LEFT), its top at y
    void drawLine(Graphics g, String text, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(text, start, end) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(text, start, end);
        }
        drawChars(g, text, start, end, x, y);
    }

    // the top of a block of height h placed at y as anchor says (VCENTER, BOTTOM or BASELINE, else TOP)
    static int blockTop(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (h >> 1);
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - h;
        }
        return y;
    }

    // Draws text (lines split at '\n') in the current palette, placed at (x, y) by the Graphics anchor
    // bits; each line is placed on its own horizontally.
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        measure(text);
        int top = blockTop(y, recordCapacity, anchor);
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                drawLine(g, text, start, i, x, top, anchor);
                top += fontHeight() + lineSpacing;
                start = i + 1;
            }
        }
    }

    void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text, x, y, anchor);
    }

    // Splits text into lines no wider than width: at '\n', else at the last space that fits, else before
    // the character that does not fit (a space that does not fit ends the line and is dropped).
    // mode 1: a line's width counts the space after its last character.
    // Returns [0] the line count, then the start and end (exclusive) of each line.
    short[] wrapLines(String text, int width, int mode) {
        short[] lines = new short[1 + 2 * 8];
        int count = 0;
        int start = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        int i = 0;
        int length = text == null ? 0 : text.length();
        while (i <= length) {
            int end = -1;
            int next = 0;
            if (i == length || text.charAt(i) == '\n') {
                end = i;
                next = i + 1;
            } else {
                char c = text.charAt(i);
                int w = charWidth(c);
                int fit = mode == 1 ? w : w - (c == ' ' ? 0 : charSpacing);
                if (lineWidth + fit > width && i > start) {
                    if (lastSpace > start) {
                        end = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        end = i;
                        next = c == ' ' ? i + 1 : i;
                    }
                } else {
                    if (c == ' ') {
                        lastSpace = i;
                    }
                    lineWidth += w;
                    i++;
                }
            }
            if (end >= 0) {
                if (1 + 2 * count + 2 > lines.length) {
                    short[] grown = new short[lines.length * 2];
                    System.arraycopy(lines, 0, grown, 0, lines.length);
                    lines = grown;
                }
                lines[1 + 2 * count] = (short) start;
                lines[2 + 2 * count] = (short) end;
                count++;
                start = next;
                i = next;
                lastSpace = -1;
                lineWidth = 0;
                if (next > length) {
                    break;
                }
            }
        }
        lines[0] = (short) count;
        short[] result = new short[1 + 2 * count];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    short[] splitLines(String text, int width, int mode) {
        return wrapLines(text, width, mode);
    }

    // Draws lines first .. first + count - 1 of text as wrapLines split it, as one block placed at (x, y) by
    // the anchor bits (each line placed on its own horizontally).
    void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        int last = Math.min(lines[0], first + count);
        if (first < 0) {
            first = 0;
        }
        if (last <= first) {
            return;
        }
        int lineHeight = fontHeight() + lineSpacing;
        int top = blockTop(y, (last - first) * lineHeight - lineSpacing, anchor);
        for (int i = first; i < last; i++) {
            drawLine(g, text, lines[1 + 2 * i], lines[2 + 2 * i], x, top, anchor);
            top += lineHeight;
        }
    }

    void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        drawLines(g, text, lines, x, y, first, count, anchor);
    }
}
