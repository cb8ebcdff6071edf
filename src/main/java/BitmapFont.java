/*
 * Draws single characters from a packed bitmap font in which each glyph pixel is stored as a small
 * code, and finds glyphs by the character's position in charset. drawChar is the entry point: it
 * handles space and the zero-width character itself, then picks one of three renderers from
 * Config2 flags. These are a ring cache of glyph images shared by all fonts, per-pixel line
 * drawing, or decoding into glyphPixels and drawing that as RGB. Each path returns the horizontal
 * advance, which charWidth reports without drawing. A font that is not loaded draws nothing and
 * advances 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    int spaceWidth;

    /**
     * Space advance returned instead of spaceWidth when Config2.useAltCharWidths is set.
     */
    byte spaceWidthAlt;

    int glyphHeight;

    /**
     * Per-glyph advance used only when Config2.useAltCharWidths is set; indexed like charset.
     */
    byte[] glyphWidths;

    /**
     * Per-glyph width of the stored bitmap, indexed like charset; it is the row length when
     * decoding and the default advance.
     */
    byte[] advanceWidths;

    /**
     * Index in packedBitmap of the byte holding each glyph's first sample.
     */
    int[] glyphOffsets;

    byte[] packedBitmap;

    /**
     * Sample i of a glyph sits in byte i >> rowShift at bit (i & rowMask) << bitShift, masked by
     * bitMask; with 2-bit samples (rowShift 2, rowMask 3, bitShift 1, bitMask 3), sample 6 is byte
     * 1, bits 4 to 5.
     */
    int rowShift;

    int rowMask;

    int bitMask;

    int bitShift;

    boolean hasShadow;

    boolean loaded = false;

    int textColor;

    int shadowColor;

    /**
     * A character's glyph index is its position in this string; characters absent from it draw
     * nothing and measure 0.
     */
    String charset;

    /**
     * Scratch ARGB buffer reused by the image and RGB paths; it must hold glyphHeight times the
     * widest advanceWidths entry.
     */
    int[] glyphPixels;

    /**
     * Number of ring slots, and the cached path runs only when it is above 0; cacheKeys must be at
     * least this long and cacheStyles and glyphCache at least this size.
     */
    static int cacheSize;

    static int cacheCursor;

    static Image[] glyphCache;

    /**
     * Holds the character cached in each slot at the same index, so indexOf finds a slot by
     * character.
     */
    static String cacheKeys;

    /**
     * Style id of each slot, so one character drawn by different fonts or styles keeps separate
     * images.
     */
    static int[] cacheStyles;

    static int instanceCounter;

    /**
     * Set by setStyleKey; a negative value keeps this font off the image cache.
     */
    int styleKey;

    int instanceId;

    /**
     * Gives each font a distinct id, which drawCachedChar folds into its cache style id.
     */
    public BitmapFont() {
        BitmapFont.instanceCounter++;

        this.instanceId = BitmapFont.instanceCounter;
    }

    void setTextColor(int textColor) {
        // Alpha is forced to opaque so decoded pixels show when drawn with alpha processing.
        this.textColor = (textColor | 0xFF000000);
    }

    void setShadowColor(int shadowColor) {
        // hasShadow is set only here, so shadow pixels appear once any shadow colour is given.
        this.hasShadow = true;

        this.shadowColor = (shadowColor | 0xFF000000);
    }

    int drawChar(Graphics g, char ch, int x, int y) {
        if (ch == ' ') {
            if (Config2.useAltCharWidths) {
                return this.spaceWidthAlt;
            } else {
                return this.spaceWidth;
            }
        }

        if (ch == ClipState.zeroWidthChar) {
            return 0;
        }

        // The cache path needs the flag, a non-empty ring and a non-negative styleKey.
        if (Config2.cacheGlyphImages && cacheSize > 0 && this.styleKey >= 0) {
            return drawCachedChar(g, ch, x, y);
        } else if (Config2.drawGlyphsPerPixel) {
            return drawShadowedChar(g, ch, x, y);
        } else {
            return drawPlainChar(g, ch, x, y);
        }
    }

    void setStyleKey(int key) {
        this.styleKey = key;
    }

    /**
     * Draws from the static ring of glyph images, building an image in the next slot when no slot
     * holds this character with this font's style id.
     */
    int drawCachedChar(Graphics g, char ch, int x, int y) {
        if (!this.loaded) {
            if (Config2.debug) {
            }

            return 0;
        }

        int glyphIndex = this.indexOfChar(ch);

        if (glyphIndex == -1) {
            return 0;
        }

        byte charWidth = this.advanceWidths[glyphIndex];

        int bufferIndex = BitmapFont.cacheKeys.indexOf(ch);

        // The combination of instance-ID and key-style ensures we cache our own.
        int styleId = (this.styleKey | (this.instanceId << 8));

        // Example: styleKey 3 on the font with instanceId 2 gives styleId 3 | (2 << 8) = 515, so
        // ids stay distinct while styleKey is below 256.
        boolean needsRedraw = false;

        // A hit with another style is not reused; the loop searches later slots for this character
        // with this style.
        if (bufferIndex >= 0 && BitmapFont.cacheStyles[bufferIndex] != styleId) {

            // Style mismatch at current address - scan buffer until we
            // encounter our own buffered image, or we hit the end, whichever
            // occurs first.
            needsRedraw = true;

            while (bufferIndex >= 0 && bufferIndex < BitmapFont.cacheSize) {

                // Resumes at bufferIndex, already stepped past the last mismatch, so each slot is
                // checked once; -1 ends the loop.
                bufferIndex = BitmapFont.cacheKeys.indexOf(ch, bufferIndex);

                if (bufferIndex >= 0) {

                    if (BitmapFont.cacheStyles[bufferIndex] == styleId) {
                        // found our one
                        needsRedraw = false;

                        break;
                    } else {
                        bufferIndex++;
                    }
                }
            }

            if (needsRedraw) {
                // We hit the end without finding any, don't use one.
                bufferIndex = -1;
            }
        }

        if (bufferIndex < 0) {
            // Advances the cursor before writing, overwriting slots in turn; with cacheSize 4 and
            // cursor 3 the next slot is 0.
            BitmapFont.cacheCursor = (BitmapFont.cacheCursor + 1)
                    % BitmapFont.cacheSize;

            // Strings are immutable, so the key string is rebuilt with the new character in the
            // claimed slot.
            StringBuffer keys = new StringBuffer(BitmapFont.cacheKeys);

            keys.setCharAt(BitmapFont.cacheCursor, ch);

            BitmapFont.cacheKeys = keys.toString();

            BitmapFont.cacheStyles[BitmapFont.cacheCursor] = styleId;

            this.renderGlyph(glyphIndex, this.glyphPixels);

            try {
                BitmapFont.glyphCache[BitmapFont.cacheCursor] = ByteUtil
                        .createRgbImage(this.glyphPixels, charWidth,
                                this.glyphHeight, true);
            } catch (Exception e) {
            }

            g.drawImage(BitmapFont.glyphCache[BitmapFont.cacheCursor], x, y,
                    0);
        } else {
            g.drawImage(BitmapFont.glyphCache[bufferIndex], x, y,
                    0);
        }

        // The image is advanceWidths wide either way, but the returned advance follows the
        // alternate table when selected.
        if (Config2.useAltCharWidths) {
            return this.glyphWidths[glyphIndex];
        }

        return charWidth;
    }

    int drawPlainChar(Graphics g, char ch, int x, int y) {
        if (!this.loaded) {
            if (Config2.debug) {
            }

            return 0;
        }

        int glyphIndex = this.indexOfChar(ch);

        if (glyphIndex == -1) {
            return 0;
        }

        // Decodes on every call and draws with row stride equal to the glyph width.
        this.renderGlyph(glyphIndex, this.glyphPixels);

        byte charWidth = this.advanceWidths[glyphIndex];

        ByteUtil.drawRgbPixels(g, this.glyphPixels, 0, charWidth, x, y,
                charWidth, this.glyphHeight, true);

        if (Config2.useAltCharWidths) {
            return this.glyphWidths[glyphIndex];
        }

        return charWidth;
    }

    /**
     * Plots each text or shadow pixel as a one-pixel line, switching colour as needed, and
     * restores the caller's colour at the end.
     */
    int drawShadowedChar(Graphics g, char ch, int x, int y) {
        if (!this.loaded) {
            if (Config2.debug) {
            }

            return 0;
        }

        int glyphIndex = this.indexOfChar(ch);

        if (glyphIndex == -1) {
            return 0;
        }

        byte charWidth = this.advanceWidths[glyphIndex];

        int sampleCount = this.glyphHeight * charWidth;

        int palIndex = 0, alpha = 0;

        int currentX = x, currentY = y;

        int clr = g.getColor();

        g.setColor(this.textColor);

        for (int i = 0; i < sampleCount; i++) {

            palIndex = (i >> this.rowShift);

            alpha = ((i & this.rowMask) << this.bitShift);

            alpha = ((this.packedBitmap[this.glyphOffsets[glyphIndex]
                    + palIndex] >> alpha) & this.bitMask) - 1;

            // Subtracting 1 above maps sample 0 to -1 (transparent), 1 to 0 (text) and larger
            // values to shadow.
            if (alpha == 0) {
                // Fully src opaque.
                g.drawLine(currentX, currentY, currentX, currentY);
            } else if (this.hasShadow && alpha > 0) {
                g.setColor(this.shadowColor);

                g.drawLine(currentX, currentY, currentX, currentY);

                g.setColor(this.textColor);
            }

            currentX++;

            // Samples are row-major, so x wraps to the left edge after charWidth pixels.
            if ((currentX - x) >= charWidth) {
                // Next line
                currentX = x;

                currentY++;
            }
        }

        g.setColor(clr);

        if (Config2.useAltCharWidths) {
            return this.glyphWidths[glyphIndex];
        }

        return charWidth;
    }

    int charWidth(char ch) {
        if (ch == ' ') {
            if (Config2.useAltCharWidths) {
                return this.spaceWidthAlt;
            } else {
                return this.spaceWidth;
            }
        }

        if (ch == ClipState.zeroWidthChar) {
            return 0;
        }

        int glyphIndex = this.indexOfChar(ch);

        if (glyphIndex == -1) {
            return 0;
        }

        if (Config2.useAltCharWidths) {
            return this.glyphWidths[glyphIndex];
        }

        return this.advanceWidths[glyphIndex];
    }

    int indexOfChar(char ch) {
        return this.charset.indexOf(ch);
    }

    /**
     * Fills buffer row-major: text colour for sample 1, shadow colour for larger samples when
     * hasShadow, else 0, which is fully transparent.
     */
    void renderGlyph(int glyphIndex, int[] buffer) {
        byte charWidth = this.advanceWidths[glyphIndex];

        int sampleCount = this.glyphHeight * charWidth;

        int palIndex = 0, alpha = 0;

        if (buffer == null) {
            buffer = new int[sampleCount];
        }

        for (int i = sampleCount - 1; i >= 0; --i) {

            palIndex = (i >> this.rowShift);

            alpha = ((i & this.rowMask) << this.bitShift);

            // Apply bitmask, to get actual pixel value.
            alpha = ((this.packedBitmap[this.glyphOffsets[glyphIndex]
                    + palIndex] >> alpha) & this.bitMask) - 1;

            if (alpha == 0) {
                // Fully src opaque.
                buffer[i] = (this.textColor | 0x0F000000);
            } else if (this.hasShadow && alpha > 0) {
                // Shadow instead
                buffer[i] = (this.shadowColor | 0x0F000000);
            } else {
                buffer[i] = 0;
            }
        }
    }
}
