/*
 * Collects frame-rate and per-section timings and draws them as an overlay, and turns int ARGB
 * pixel arrays into faded, tiled, scaled, rotated, stretched or additively blended output. All
 * profiler state lives in static GameLoopCanvas fields. beginTick/endTick bracket a loop tick, and
 * beginSection/endSection bracket named work inside it: each opens an entry in a nested event list
 * and times a labelled stat slot. endFrame rolls the slot counters up once per frame and draws
 * whichever overlay mode a held key has selected. The scaling and rotation routines fill a
 * caller-supplied scratch buffer, publish the output size in GameLoopCanvas.outW/outH, and either
 * draw the buffer at once or return it; cacheTexture must select a tile before drawTiledRegion
 * fills with it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Profiler instrumentation and overlays, plus pixel-buffer drawing helpers:
// alpha gradients, tiled fills, scaling, rotation and additive blending.
public class ProfilerRenderer {

    /**
     * Opens an entry in the nested event list. It records the name, the start time and the current
     * depth, and stores the entry's index in sectionCalls at that depth so popProfilerEvent can
     * find it; the depth counter then rises. Nothing happens until beginTick has set
     * sectionsActive.
     */
    static void pushProfilerEvent(String name)
    {
        if (GameLoopCanvas.sectionsActive)
        {
            // Once all PROFILE_SLOTS entries are taken, the event is only logged and the depth is
            // not raised, so the list never writes past its arrays.
            if (GameLoopCanvas.sectionCount >= GameLoopCanvas.PROFILE_SLOTS) {
                DebugConsole.logMessage("Profiler: Too many events " + GameLoopCanvas.sectionCount);
            } else {
                GameLoopCanvas.profileSectionNames[GameLoopCanvas.sectionCount] = name;
                GameLoopCanvas.sectionStart[GameLoopCanvas.sectionCount] = GraphicsHelper.currentTimeMillis();
                // sectionDepth holds the nesting level before the push: the tick's own entry gets
                // 0, and a section opened inside it gets 1.
                GameLoopCanvas.sectionDepth[GameLoopCanvas.sectionCount] = (short) GameLoopCanvas.sectionCurrent;
                GameLoopCanvas.sectionCalls[GameLoopCanvas.sectionCurrent] = (short) GameLoopCanvas.sectionCount;
                GameLoopCanvas.sectionCount++;
                GameLoopCanvas.sectionCurrent++;

            }
        }
    }

    // Fades the alpha of non-transparent pixels from startAlpha to endAlpha;
    // directions 16/32 step row by row, 4/8 column by column.
    static final void applyGradient(int[] pixels, int width, int height, int direction, int startAlpha, int endAlpha, int startPercent, int endPercent)
    {
        int spanWidth;
        boolean vertical;
        // For 16 and 32 a line is a row and the span is the height; for 4 and 8 a line is a column
        // and the span is the width. Any other direction returns without touching the pixels.
        if (direction == 32 || direction == 16) {
            vertical = true;
            spanWidth = height;
            // A negative margin is a percentage of the span and a non-negative one is a pixel
            // count: -10 on a height of 200 becomes 20 rows, while 10 stays 10 rows.
            if (startPercent < 0) {
                int absStart;
                if (startPercent < 0) {
                    absStart = -startPercent;
                } else {
                    absStart = startPercent;
                }
                startPercent = absStart * height / 100;
            }
            if (endPercent < 0) {
                int absEnd;
                if (endPercent < 0) {
                    absEnd = -endPercent;
                } else {
                    absEnd = endPercent;
                }
                endPercent = absEnd * height / 100;
            }
            // Lines are walked from the last one back to the first, so without the swap startAlpha
            // sits at the bottom (16) or right edge (4). Directions 32 and 8 swap both the alphas
            // and the margins to put startAlpha at the top or left.
            if (direction == 32) {
                int temp4 = startAlpha;
                startAlpha = endAlpha;
                endAlpha = temp4;
                int temp5 = startPercent;
                startPercent = endPercent;
                endPercent = temp5;
            }
        } else if (direction != 4 && direction != 8) {
            return;
        } else {
            vertical = false;
            spanWidth = width;
            if (startPercent < 0) {
                int absStart2;
                if (startPercent < 0) {
                    absStart2 = -startPercent;
                } else {
                    absStart2 = startPercent;
                }
                startPercent = absStart2 * width / 100;
            }
            if (endPercent < 0) {
                int absEnd2;
                if (endPercent < 0) {
                    absEnd2 = -endPercent;
                } else {
                    absEnd2 = endPercent;
                }
                endPercent = absEnd2 * width / 100;
            }
            if (direction == 8) {
                int temp = startAlpha;
                startAlpha = endAlpha;
                endAlpha = temp;
                int temp2 = startPercent;
                startPercent = endPercent;
                endPercent = temp2;
            }
        }
        int stepSize = endAlpha - startAlpha;
        int startX = startAlpha;
        // fadeSpan counts the lines over which alpha changes. With height 200, a start margin of
        // 20 and an end margin of 10: fadeSpan = 199 - 19 - 9 = 171.
        int fadeSpan = (spanWidth - 1) - (startPercent - 1 >= 0 ? startPercent - 1 : 0) - (endPercent - 1 >= 0 ? endPercent - 1 : 0);
        int stepSize2 = (spanWidth - startPercent);
        // Per-line alpha step in 16.16 fixed point. A zero span gives a zero step, so one flat
        // alpha is used instead of dividing by zero.
        int stepPx2 = fadeSpan == 0 ? 0 : (stepSize << 16) / fadeSpan;
        int accum = startX << 16;
        // Shifting the 16.16 value left by 8 lands its integer part in the top byte: alpha 0x80 is
        // 0x800000 in 16.16 and becomes 0x80000000.
        int alphaVal = (accum << 8) & 0xff000000;
        // pixIdx starts one past the last pixel and only moves down, so the bottom row or the
        // right column is the first line painted.
        int pixIdx = width * height;
        int line = spanWidth;
        while (line > 0) {
            line--;
            if (vertical) {
                // one whole row, walking backwards
                int col = width;
                while (col > 0) {
                    col--;
                    pixIdx--;
                    if ((pixels[pixIdx] & 0xff000000) != 0) {
                        pixels[pixIdx] = (pixels[pixIdx] & 16777215) | alphaVal;
                    }
                }
            } else {
                // one whole column, walking up from the bottom row
                pixIdx--;
                // Starting at the bottom pixel of the current column, stepping back by width
                // climbs to row 0. The next pass starts one pixel further left, so width passes
                // cover every column.
                for (int colIdx = pixIdx; colIdx >= 0; colIdx -= width) {
                    if ((pixels[colIdx] & 0xff000000) != 0) {
                        pixels[colIdx] = (pixels[colIdx] & 16777215) | alphaVal;
                    }
                }
            }
            // Alpha steps only on lines from span - startPercent down to endPercent. Tracing the
            // numbers above: rows 199..180 keep startAlpha, 171 steps follow, and rows 9..0 hold
            // the final value, which is endAlpha or just under it because the step is truncated.
            if (line >= endPercent && line <= stepSize2) {
                accum += stepPx2;
                alphaVal = (accum << 8) & 0xff000000;
            }
        }
    }

    /**
     * Linear scan of the cache keys in profileColors. It returns the first slot holding id, or -1,
     * so lookup cost grows with Config.cacheSize.
     */
    static int findCacheIndex(int id)
    {
        for (int i = 0; i < GameLoopCanvas.profileColors.length; i++) {
            if (GameLoopCanvas.profileColors[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills a rectangle with the tile that GameLoopCanvas.profileRows currently selects, so
     * cacheTexture must have chosen that tile first.
     */
    static void drawTiledRegion(Graphics g, int x, int y, int width, int height)
    {
        // Coordinates are rescaled only when both flags are set: x and width go through
        // PngWriter.scaleCoord, and y and height through ClipState.scaleY.
        if (Config2.scaledCoords && ClipState.scaled) {
            x = PngWriter.scaleCoord(x);
            y = ClipState.scaleY(y);
            width = PngWriter.scaleCoord(width);
            height = ClipState.scaleY(height);

        }
        int clipX = GameLoopCanvas.getClipX(g);
        int clipY = GameLoopCanvas.getClipY(g);
        int clipW = GameLoopCanvas.getClipWidth(g);
        int clipH = GameLoopCanvas.getClipHeight(g);
        // Intersects the rectangle with the current clip. drawW and drawH hold the right and
        // bottom edges until the subtraction below turns them into sizes.
        int drawX = x > clipX ? x : clipX;
        int drawY = y > clipY ? y : clipY;
        int drawW = x + width < clipX + clipW ? x + width : clipX + clipW;
        int drawH = y + height < clipY + clipH ? y + height : clipY + clipH;
        drawW -= drawX;
        drawH -= drawY;
        if (drawW <= 0 || drawH <= 0) {
            return;
        }
        // Clipping to the intersection lets whole tiles at the edges overhang without drawing
        // outside it. The caller's clip is restored at the end.
        GameLoopCanvas.setClipRectExact(g, drawX, drawY, drawW, drawH);
        // In rotated mode the rectangle is turned a quarter turn: the new x mirrors the bottom
        // edge against GraphicsHelper.getColorValue(), the old x becomes y, and width and height
        // swap.
        if (Config2.rotateScreen) {
            int tempX = drawX;
            drawX = GraphicsHelper.getColorValue() - drawY - drawH;
            drawY = tempX;
            int tempW = drawW;
            drawW = drawH;
            drawH = tempW;
        }
        // When the area is smaller than one tile, a single blit of the tile buffer covers it.
        // Every entry holds the same colour, so reading it with scan length drawW for drawH rows
        // stays inside the tileSize² entries and still gives the right picture.
        if (!Config.useImages && (drawW * drawH) < (Config.tileSize * Config.tileSize)) {
            if (Config2.rotateScreen) {
                GameLoopCanvas.drawPixelsFull(g, GameLoopCanvas.profileGraph[GameLoopCanvas.profileRows], 0, drawW, drawX, drawY, drawW, drawH, true, true, 0, -1, false);
            } else {
                ByteUtil.drawRgbPixels(g, GameLoopCanvas.profileGraph[GameLoopCanvas.profileRows], 0, drawW, drawX, drawY, drawW, drawH, true);
            }
        } else {
            int right = drawW + drawX;
            int bottom = drawH + drawY;
            int tx = drawX;
            // Otherwise whole tiles are laid column by column on a grid starting at the clipped
            // corner. Anchor 20 is Graphics.TOP | Graphics.LEFT.
            while (tx < right) {
                for (int ty = drawY; ty < bottom; ty += Config.tileSize) {
                    if (Config.useImages) {
                        if (Config2.rotateScreen) {
                            GameLoopCanvas.drawImageTiled(g, GameLoopCanvas.images[GameLoopCanvas.profileRows], tx, ty, 20, false);
                        } else {
                            GameLoopCanvas.drawImageClipped(g, GameLoopCanvas.images[GameLoopCanvas.profileRows], tx, ty, 20);
                        }
                    } else if (Config2.rotateScreen) {
                        GameLoopCanvas.drawPixelsFull(g, GameLoopCanvas.profileGraph[GameLoopCanvas.profileRows], 0, Config.tileSize, tx, ty, Config.tileSize, Config.tileSize, true, true, 0, -1, false);
                    } else {
                        ByteUtil.drawRgbPixels(g, GameLoopCanvas.profileGraph[GameLoopCanvas.profileRows], 0, Config.tileSize, tx, ty, Config.tileSize, Config.tileSize, true);
                    }
                }
                tx += Config.tileSize;
            }
        }
        GameLoopCanvas.setClipRectExact(g, clipX, clipY, clipW, clipH);
    }

    /**
     * Scales a w×h ARGB source by scaleXPercent/scaleYPercent with nearest-pixel sampling, clipped
     * to the current clip. Output goes into scaleBuf in bands of as many rows as fit. A negative
     * alpha copies pixels unchanged; otherwise alpha replaces the alpha byte, colour-keys the
     * source, or scales each pixel's alpha. The method returns null if the result is empty or
     * fully clipped.
     */
    static final int[] renderScaledBitmap(Graphics g, int[] srcData, int[] scaleBuf, int dstX, int dstY, int w, int h, int scaleXPercent, int scaleYPercent, int alpha, boolean maskTransparent, boolean blendAlpha, int transform, boolean immediate)
    {
        int srcLen = srcData.length;
        int outPos = 0;
        // Bit 0 of transform is a horizontal mirror applied while sampling, and the other bits go
        // to PixelUtil.cropPixels. If bit 2 is set, all bits go to cropPixels and no mirroring is
        // done here.
        int xFlipMode = transform & -2;
        if ((transform & 4) != 0) {
            xFlipMode = transform;
            transform = 0;
        }
        if (xFlipMode != 0) {
            // With bit 2 set, w and h are swapped before cropPixels and ClipState.getPixelBuffer
            // receive them. GameLoopCanvas.regionW/regionH are left holding the incoming values.
            if ((xFlipMode & 4) != 0) {
                GameLoopCanvas.regionW = w;
                GameLoopCanvas.regionH = h;
                int origW = GameLoopCanvas.regionW;
                int origH = GameLoopCanvas.regionH;
                w = origH;
                h = origW;
            }
            srcData = PixelUtil.cropPixels(srcData, w, h, xFlipMode);
            // After cropping, the scratch buffer is replaced by the one getPixelBuffer returns, so
            // the caller's scaleBuf is not the array written.
            scaleBuf = ClipState.getPixelBuffer(srcData, w, h);
        }
        // Scaled sizes round up: 7 px at 50% is 3.5 and becomes 4, while 10 px at 150% is exactly
        // 15.
        int scaledW = ((w * scaleXPercent) / 100) + (((w * scaleXPercent) % 100) != 0 ? 1 : 0);
        int scaledH = ((h * scaleYPercent) / 100) + (((h * scaleYPercent) % 100) != 0 ? 1 : 0);
        // outW/outH are set before any early return, so they hold the scaled size even when
        // nothing is drawn.
        GameLoopCanvas.outW = scaledW;
        GameLoopCanvas.outH = scaledH;
        if (scaledW <= 0 || scaledH <= 0) {
            return null;
        }

        // Source pixels per output pixel, with Config2.fixedShift fraction bits; for example, w 10
        // scaled to 15 advances two thirds of a source pixel per output pixel.
        int stepX = (w << Config2.fixedShift) / scaledW;
        int stepY = (h << Config2.fixedShift) / scaledH;
        int renderX = 0;
        int renderY = 0;
        int renderW = scaledW;
        // one past the last visible column of the scaled image
        int renderEnd = scaledW;
        int renderH = scaledH;
        // clipRight and clipBottom act as the clip's left and top edges here. Output pixels left
        // of or above them are skipped by starting the sampling at renderX/renderY.
        int clipRight = GameLoopCanvas.clipXFor(g, false);
        int clipBottom = GameLoopCanvas.getClipYSwapped(g, false);
        int clipW = GameLoopCanvas.clipWidthFor(g, false);
        int clipH = GameLoopCanvas.clipHeightFor(g, false);
        if (dstX < clipRight) {
            renderX = clipRight - dstX;
            renderW -= renderX;
            if (renderW <= 0) {
                return null;
            }
            dstX = clipRight;
        }
        if (dstY < clipBottom) {
            renderY = clipBottom - dstY;
            renderH -= renderY;
            if (renderH <= 0) {
                return null;
            }
            dstY = clipBottom;
        }
        // Trimming the right side also moves renderEnd, which the bottom-up copy uses as its first
        // column.
        if (dstX + renderW > clipRight + clipW) {
            renderW = (clipRight + clipW) - dstX;
            if (renderW <= 0) {
                return null;
            }
            renderEnd = renderX + renderW;
        }
        if (dstY + renderH > clipBottom + clipH) {
            renderH = (clipBottom + clipH) - dstY;
            if (renderH <= 0) {
                return null;
            }
        }
        // The number of rows that fit in scaleBuf at the clipped width. Output is produced in
        // bands of this many rows, and each band is drawn as soon as it is full when immediate is
        // set. A buffer shorter than one row gives null.
        int bufRows = scaleBuf.length / renderW;
        if (bufRows <= 0) {
            return null;
        }

        int i = bufRows;
        int drawY = dstY;
        if (alpha < 0) {
            // plain copy, filled from the bottom up
            int rgbLen = bufRows * renderW;
            int stride;
            // Columns are written right to left because outPos counts down. Unmirrored sampling
            // starts at the last visible column, renderEnd - 1, and steps back; mirrored sampling
            // starts at scaledW - renderEnd and steps forward.
            int srcX = ((transform & 1) != 0 ? (scaledW - renderEnd) * stepX : (renderEnd - 1) * stepX);
            if ((transform & 1) != 0) {
                stride = stepX;
            } else {
                stride = -stepX;
            }
            // The partial band is done first, at the bottom, so every later band is full. For
            // example, with renderH 10 and bufRows 4: 2 rows are drawn at dstY+8, then 4 at
            // dstY+4, then 4 at dstY.
            int lastRows = renderH - (renderH / bufRows) * bufRows;
            if (lastRows == 0) {
                lastRows = bufRows;
            }
            int i2 = lastRows;
            int outPos2 = lastRows * renderW;
            int drawY2 = dstY + renderH - lastRows;
            int rowsLeft2 = renderH;
            // srcY starts one row past the last visible row and is decremented before use, so the
            // first row sampled is renderY + renderH - 1.
            int srcY = (renderH + renderY) * stepY;
            while (true) {
                rowsLeft2--;
                if (rowsLeft2 < 0) {
                    break;
                }
                int currentStride = stride;
                srcY = srcY - stepY;
                // The row start is shifted into fixed point too, so column and row sum into one
                // fixed-point offset that is shifted down per pixel.
                int srcOffset = srcX + ((srcY >> Config2.fixedShift) * w << Config2.fixedShift);
                int colsLeft2 = renderEnd;
                while (true) {
                    colsLeft2--;
                    if (colsLeft2 < renderX) {
                        break;
                    }
                    outPos2--;
                    scaleBuf[outPos2] = srcData[srcOffset >> Config2.fixedShift];
                    srcOffset += currentStride;
                }
                i2--;
                // A full band is drawn and the next band restarts at the buffer's end. Every band
                // is flushed inside this loop, so i stays at bufRows and the final flush below is
                // skipped on this path.
                if (i2 == 0) {
                    if (immediate) {
                        ColorFilters.drawPixelsRegion(g, scaleBuf, 0, renderW, dstX, drawY2, renderW, lastRows, maskTransparent);
                    }
                    lastRows = bufRows;
                    drawY2 -= bufRows;
                    i2 = bufRows;
                    outPos2 = rgbLen;
                }
            }
        } else {
            // The remaining paths fill top-down and left to right. Mirrored sampling starts at the
            // far column of the visible part and walks back.
            int startX = ((transform & 1) != 0 ? (scaledW - renderX - 1) * stepX : renderX * stepX);
            int stride = ((transform & 1) != 0 ? -stepX : stepX);
            boolean maskZero = true;
            if (!blendAlpha && !maskTransparent) {
                // Keeps each source colour and replaces its alpha with the low byte of alpha.
                int alphaMask = (alpha & 255) << 24;
                int rowsLeft = 0;
                int srcY1 = renderY * stepY;
                while (rowsLeft < renderH) {
                    int srcOffset1 = (srcY1 >> Config2.fixedShift) * w;
                    int colsLeft = 0;
                    int srcX1 = startX;
                    while (colsLeft < renderW) {
                        int srcIndex1 = srcOffset1 + (srcX1 >> Config2.fixedShift);
                        scaleBuf[outPos++] = alphaMask | (srcData[srcIndex1] & 16777215);
                        colsLeft++;
                        srcX1 += stride;
                    }
                    i--;
                    if (i == 0) {
                        if (immediate) {
                            ColorFilters.drawPixelsRegion(g, scaleBuf, 0, renderW, dstX, drawY, renderW, bufRows, maskZero);
                        }
                        drawY += bufRows;
                        i = bufRows;
                        outPos = 0;
                    }
                    rowsLeft++;
                    srcY1 += stepY;
                }
            } else if (!blendAlpha && maskTransparent) {
                // magenta and black become fully transparent
                int pixelMask = 0;
                int alphaMask = (alpha & 255) << 24;
                int rowsLeft3 = 0;
                int srcY2 = renderY * stepY;
                while (rowsLeft3 < renderH) {
                    int srcOffset2 = (srcY2 >> Config2.fixedShift) * w;
                    int outPosRow = alphaMask;
                    int colsLeft3 = 0;
                    int srcX2 = startX;
                    while (colsLeft3 < renderW) {
                        int srcIndex = srcOffset2 + (srcX2 >> Config2.fixedShift);
                        int r3 = srcData[srcIndex];
                        int pixel = r3 & 16777215;
                        // The key test ignores the source alpha byte and compares only the RGB
                        // part.
                        if (pixel == 16711935 || pixel == 0) {
                            scaleBuf[outPos++] = pixelMask;
                        } else {
                            scaleBuf[outPos++] = outPosRow | pixel;
                        }
                        colsLeft3++;
                        srcX2 += stride;
                    }
                    i--;
                    if (i == 0) {
                        if (immediate) {
                            ColorFilters.drawPixelsRegion(g, scaleBuf, 0, renderW, dstX, drawY, renderW, bufRows, maskZero);
                        }
                        drawY += bufRows;
                        i = bufRows;
                        outPos = 0;
                    }
                    rowsLeft3++;
                    srcY2 += stepY;
                }
            } else {
                // scale each pixel's own alpha by the given alpha
                int rowsLeft4 = 0;
                int srcY3 = renderY * stepY;
                while (rowsLeft4 < renderH) {
                    int srcOffset3 = (srcY3 >> Config2.fixedShift) * w;
                    int colsLeft4 = 0;
                    int srcX3 = startX;
                    while (colsLeft4 < renderW) {
                        int srcIndex2 = srcOffset3 + (srcX3 >> Config2.fixedShift);
                        // This path is taken whenever blendAlpha is set, whatever maskTransparent
                        // is. The source alpha is scaled by alpha/256: source 255 with alpha 128
                        // gives 127.
                        int blendedAlpha = (((((srcData[srcIndex2] >> 24) & 255) * alpha) >> 8) & 255) & 255;
                        int outColor = blendedAlpha << 24;
                        scaleBuf[outPos++] = outColor | (srcData[srcIndex2] & 16777215);
                        colsLeft4++;
                        srcX3 += stride;
                    }
                    i--;
                    if (i == 0) {
                        if (immediate) {
                            ColorFilters.drawPixelsRegion(g, scaleBuf, 0, renderW, dstX, drawY, renderW, bufRows, maskZero);
                        }
                        drawY += bufRows;
                        i = bufRows;
                        outPos = 0;
                    }
                    rowsLeft4++;
                    srcY3 += stepY;
                }
            }
        }
        // The top-down paths leave bufRows - i rows unflushed when renderH is not a multiple of
        // bufRows: with 10 rows and bands of 4, the last 2 rows are drawn here.
        if (immediate && i != bufRows) {
            ColorFilters.drawPixelsRegion(g, scaleBuf, 0, renderW, dstX, drawY, renderW, bufRows - i, true);
        }
        // When immediate is false nothing is drawn. The returned buffer holds the rows written
        // since the last band restart, which is the whole image only when it fits in one band.
        return immediate ? null : scaleBuf;
    }

    /**
     * Splits color into RGB and alpha and draws four anti-aliased lines with that alpha at both
     * ends. The top edge starts one pixel right of x, the right edge runs from bottom to top, and
     * the bottom edge runs back from x + w + 1 to x.
     */
    static void drawBorder(Graphics g, int x, int y, int w, int h, int color)
    {
        int alpha = (color >> 24) & 255;
        int rgb = color & 16777215;
        RenderStateHelper.drawAntialiasedLine(g, x + 1, y, x + w, y, rgb, alpha, alpha);
        RenderStateHelper.drawAntialiasedLine(g, x, y, x, y + h, rgb, alpha, alpha);
        RenderStateHelper.drawAntialiasedLine(g, x + w, y + h, x + w, y, rgb, alpha, alpha);
        RenderStateHelper.drawAntialiasedLine(g, x + w + 1, y + h, x, y + h, rgb, alpha, alpha);
    }

    /**
     * Rotates the source about its centre into scaleBuf, at the size computed by
     * computeRotatedDelta; output pixels with no source pixel become 0. It draws or returns the
     * buffer as renderScaledBitmap does. scaleBuf must hold neww*newh entries.
     */
    static final int[] rotateBitmap(Graphics g, int[] srcData, int[] scaleBuf, int dstX, int dstY, int w, int h, int angle, int transform, boolean immediate)
    {
        // Bit 2 is turned into an extra 90 degrees added to the angle, and the remaining bits go
        // to PixelUtil.cropPixels.
        if ((transform & 4) != 0) {
            transform &= -5;
            angle = MathResourceUtil.addInts(angle, DebugConsole.angleToIndex(90));
        }
        if (transform != 0) {
            srcData = PixelUtil.cropPixels(srcData, w, h, transform);
            scaleBuf = ClipState.getPixelBuffer(srcData, w, h);
        }
        // sinV and cosV are fixed-point values from the DebugConsole lookups. They are added per
        // pixel and turned back into whole pixels with fixedRound.
        int sinV = DebugConsole.fixedSinOf(angle);
        int cosV = DebugConsole.sinLookup(angle);
        GameLoopCanvas.computeRotatedDelta(sinV, cosV, w, h, ClipState.tmpPoint);
        int neww = ClipState.tmpPoint[0];
        int newh = ClipState.tmpPoint[1];
        int halfNeww = neww >> 1;
        int halfNewh = newh >> 1;
        // offX/offY centre the source inside the larger output, so baseX/baseY map the output
        // centre onto the source centre.
        int offX = (neww - w) >> 1;
        int offY = (newh - h) >> 1;
        int dxX = halfNewh * sinV;
        int dxY = (-halfNewh) * cosV;
        int dyX = halfNeww * sinV;
        int dyY = halfNeww * cosV;
        int baseX = halfNeww - offX;
        int baseY = halfNewh - offY;
        int startX = -dyY;
        int startY = -dyX;
        int dstIndex = 0;
        int srcIndex = 0;
        // Inverse mapping: each output pixel looks up the source position that rotates onto it, so
        // every output pixel is written exactly once and no gaps appear. The buffer is filled
        // column by column: dstIndex starts at dx and moves down by neww.
        for (int dx = 0; dx < neww; dx++) {
            int srcX = startX - dxX;
            int srcY = dxY - startY;
            dstIndex = dx;
            for (int dy = 0; dy < newh; dy++) {
                int locX = baseX + DebugConsole.fixedRound(srcX);
                int locY = baseY + DebugConsole.fixedRound(srcY);
                srcX += sinV;
                srcY += cosV;
                if (locX >= 0 && locY >= 0 && locX < w && locY < h) {
                    srcIndex = (locY * w) + locX;
                    scaleBuf[dstIndex] = srcData[srcIndex];
                } else {
                    scaleBuf[dstIndex] = 0;
                }
                dstIndex += neww;
            }
            startX += cosV;
            startY += sinV;
        }
        // The rotated size is published for callers that take the returned buffer.
        GameLoopCanvas.outW = neww;
        GameLoopCanvas.outH = newh;
        if (immediate) {
            ColorFilters.drawPixelsRegion(g, scaleBuf, 0, neww, dstX, dstY, neww, newh, true);
        }
        return immediate ? null : scaleBuf;
    }

    /**
     * Ends timing for label. Labels are compared with ==, so the same String instance passed to
     * startProfilerTimer must be used; equal string literals share one instance. The search runs
     * from the top down and never reaches slot 0, the FPS counter.
     */
    static void stopProfilerTimer(String label)
    {
        if(Config2.profiling) {
            if (GameLoopCanvas.profileSections && GameLoopCanvas.statCount > 0) {
                int i = GameLoopCanvas.statCount - 1;
                while (i > 0) {
                    if (GameLoopCanvas.sectionLabels[i] == label) {
                        // [5] is the start time set by startProfilerTimer. The elapsed time
                        // updates the single-run minimum [12] and maximum [13], adds to this
                        // frame's total [6], and counts the run in [2] (all time) and [3] (this
                        // frame).
                        long curTime = System.currentTimeMillis() - GameLoopCanvas.sectionHistory[i][5];
                        if (curTime < GameLoopCanvas.sectionHistory[i][12]) {
                            GameLoopCanvas.sectionHistory[i][12] = curTime;
                        }
                        if (curTime > GameLoopCanvas.sectionHistory[i][13]) {
                            GameLoopCanvas.sectionHistory[i][13] = curTime;
                        }
                        GameLoopCanvas.sectionHistory[i][6] += curTime;
                        GameLoopCanvas.sectionHistory[i][2]++;
                        GameLoopCanvas.sectionHistory[i][3]++;
                        return;
                    }
                    i--;
                }
            }
        }
    }

    /**
     * For each line y from startY to endY, fills one strip. The destination span between
     * destTopFixed and destBotFixed is clipped to [realTop, realBottom), cleared outside the span,
     * and filled by sampling srcHeight texels down source column srcOffset. The edges and column
     * step per line by topStepAmount, botStepAmount and stepAmount. The final column position is
     * returned so a following call can continue from it.
     */
    static int stretchRow(int[] scaleBuf, int[] srcData, int scaledCount, int scaledWidth, int srcWidth, int srcHeight, int srcOffsetFixed, int startY, int endY, int realTop, int realBottom, int destTopFixed, int destBotFixed, int stepAmount, int topStepAmount, int botStepAmount)
    {
        int srcOffset = srcOffsetFixed >> Config2.fixedShift;
        int idx = 0;
        int realTopInt = DebugConsole.fixedRound(destTopFixed);
        int realBottomInt = DebugConsole.fixedRound(destBotFixed);
        for (int y = startY; y < endY; y++) {
            // lines outside the clip range are not drawn but still advance the edges
            if (realBottomInt >= realTop && realTopInt < realBottom) {
                if (Config2.rotateScreen) {
                    // In rotated mode each line is a row of scaledWidth entries: it is cleared
                    // from both ends and then filled from the end backwards.
                    int baseIdx = (y - startY) * scaledWidth;
                    int idx2 = baseIdx;
                    for (int j2 = realBottom - realBottomInt - 1; j2 >= 0; j2--) {
                        scaleBuf[idx2] = 0;
                        idx2++;
                    }
                    int idx3 = baseIdx + scaledWidth;
                    for (int j3 = realTopInt - realTop - 1; j3 >= 0; j3--) {
                        idx3--;
                        scaleBuf[idx3] = 0;
                    }
                    idx = idx3 - 1;
                } else {
                    // Otherwise each line is a column with stride scaledCount: entry p, counted
                    // from realTop, sits at (y - startY) + p*scaledCount.
                    int idx4 = y - startY;
                    for (int j4 = realTopInt - realTop - 1; j4 >= 0; j4--) {
                        scaleBuf[idx4] = 0;
                        idx4 += scaledCount;
                    }
                    int idx5 = ((scaledWidth - 1) * scaledCount) + (y - startY);
                    for (int j5 = realBottom - realBottomInt - 1; j5 >= 0; j5--) {
                        scaleBuf[idx5] = 0;
                        idx5 -= scaledCount;
                    }
                }
                if (realTopInt < realBottomInt) {
                    int drawX = realTopInt;
                    int endX = realBottomInt;
                    if (!Config2.rotateScreen) {
                        idx = y - startY;
                    }
                    int error = 0;
                    int previousS = 0;
                    // Source rows per destination pixel in fixed point. For example, a span from
                    // 10 to 30 over a 40-texel column gives 2.0.
                    int sStep = DebugConsole.toFixed(srcHeight) / (realBottomInt - realTopInt);
                    // When the span starts above realTop, the skipped pixels' samples are added to
                    // error so the texture stays anchored. With realTop 15 in the example above,
                    // error starts at 10.0 and the first drawn pixel shows source row 10.
                    if (drawX < realTop) {
                        error += sStep * (realTop - drawX);
                        drawX = realTop;
                    } else if (!Config2.rotateScreen) {
                        idx += (drawX - realTop) * scaledCount;
                    }
                    if (endX > realBottom) {
                        endX = realBottom;
                    }
                    int color;
                    // In rotated mode the source is read transposed: srcOffset, taken as
                    // row*srcWidth + column, maps to column*srcHeight + (srcHeight - 1 - row).
                    if (Config2.rotateScreen) {
                        int offset2 = srcOffset / srcWidth;
                        color = srcData[((srcOffset - (offset2 * srcWidth)) * srcHeight) + ((srcHeight - 1) - offset2)];
                    } else {
                        color = srcData[srcOffset];
                    }
                    while (drawX < endX) {
                        int s = error >> Config2.fixedShift;
                        // A colour is fetched only when the integer sample row changes, and
                        // srcOffset then moves by whole source rows.
                        if (previousS != s) {
                            srcOffset += (s - previousS) * srcWidth;
                            if (Config2.rotateScreen) {
                                int offset3 = srcOffset / srcWidth;
                                color = srcData[((srcOffset - (offset3 * srcWidth)) * srcHeight) + ((srcHeight - 1) - offset3)];
                            } else {
                                color = srcData[srcOffset];
                            }
                            previousS = s;
                        }
                        scaleBuf[idx] = color;
                        if (Config2.rotateScreen) {
                            idx--;
                        } else {
                            idx += scaledCount;
                        }
                        error += sStep;
                        drawX++;
                    }
                }
            }
            destTopFixed += topStepAmount;
            destBotFixed += botStepAmount;
            srcOffsetFixed += stepAmount;
            realTopInt = destTopFixed >> Config2.fixedShift;
            realBottomInt = destBotFixed >> Config2.fixedShift;
            srcOffset = srcOffsetFixed >> Config2.fixedShift;
            // Clamping keeps both the next line and the returned position within columns
            // 0..srcWidth-1.
            if (srcOffset < 0) {
                srcOffset = 0;
                srcOffsetFixed = 0;
            } else if (srcOffset >= srcWidth) {
                srcOffset = srcWidth - 1;
                srcOffsetFixed = srcOffset << Config2.fixedShift;
            }
        }
        return srcOffsetFixed;
    }

    /**
     * Draws one block per labelled slot, lines profilePanelHeight apart, starting at
     * profilePanelY. Slot 0 shows FPS figures. Other slots show per-frame milliseconds ([10],
     * [14], [7], [8]) and the run count [4], plus per-run figures only when the section ran more
     * than once in the last frame. Unlabelled slots take no space.
     */
    static void drawProfilerStats()
    {
        if(Config2.profiling) {
            if (GameLoopCanvas.statCount <= 0) {
                return;
            }
            int i = 0;
            int ly = GameLoopCanvas.profilePanelY;
            GraphicsHelper.setColor(GameLoopCanvas.textColor);
            while (i < GameLoopCanvas.statCount) {
                int lx = 10;
                if (GameLoopCanvas.sectionLabels[i] != null) {
                    ByteUtil.drawText(GameLoopCanvas.sectionLabels[i], lx, ly, 20);
                    int lx2 = lx + 10;
                    if (i == 0) {
                        ly += GameLoopCanvas.profilePanelHeight;

                        ByteUtil.drawText("Cur FPS " + GameLoopCanvas.sectionHistory[i][10], lx2, ly, 20);
                        ly += GameLoopCanvas.profilePanelHeight;

                        ByteUtil.drawText("AVG FPS " + GameLoopCanvas.sectionHistory[i][9], lx2, ly, 20);
                        ly += GameLoopCanvas.profilePanelHeight;

                        ByteUtil.drawText("Min FPS " + GameLoopCanvas.sectionHistory[i][7], lx2, ly, 20);
                        ly += GameLoopCanvas.profilePanelHeight;

                        ByteUtil.drawText("Max FPS " + GameLoopCanvas.sectionHistory[i][8], lx2, ly, 20);
                    } else {
                        ly += GameLoopCanvas.profilePanelHeight;
                        ByteUtil.drawText("Cur Frame MS " + GameLoopCanvas.sectionHistory[i][10], lx2, ly, 20);
                        ly += GameLoopCanvas.profilePanelHeight;

                        ByteUtil.drawText("AVG Frame MS " + GameLoopCanvas.sectionHistory[i][14], lx2, ly, 20);
                        ly += GameLoopCanvas.profilePanelHeight;

                        ByteUtil.drawText("Min Frame MS " + GameLoopCanvas.sectionHistory[i][7], lx2, ly, 20);
                        ly += GameLoopCanvas.profilePanelHeight;

                        ByteUtil.drawText("Max Frame MS " + GameLoopCanvas.sectionHistory[i][8], lx2, ly, 20);
                        ly += GameLoopCanvas.profilePanelHeight;

                        ByteUtil.drawText("Exec Count " + GameLoopCanvas.sectionHistory[i][4], lx2, ly, 20);

                        if (GameLoopCanvas.sectionHistory[i][4] > 1) {
                            ly += GameLoopCanvas.profilePanelHeight;

                            ByteUtil.drawText("AVG Exec MS " + GameLoopCanvas.sectionHistory[i][9], lx2, ly, 20);
                            ly += GameLoopCanvas.profilePanelHeight;

                            ByteUtil.drawText("Min Exec MS " + GameLoopCanvas.sectionHistory[i][12], lx2, ly, 20);
                            ly += GameLoopCanvas.profilePanelHeight;

                            ByteUtil.drawText("Max Exec MS " + GameLoopCanvas.sectionHistory[i][13], lx2, ly, 20);
                        }
                    }
                    ly += GameLoopCanvas.profilePanelHeight;
                }
                i++;
            }
            // Auto-scrolling runs only outside the paused full-screen mode, where
            // updateProfilerInput moves the panel by key instead.
            if (!GameLoopCanvas.updateSuspended) {
                updateProfilerScroll();
            }
        }
    }

    /**
     * Clears all 15 columns of every slot but keeps the labels. The minimum columns [7] and [12]
     * start at 99999999 so the first real value replaces them.
     */
    static void resetProfilerStats()
    {
        if(Config2.profiling) {
            int i = GameLoopCanvas.statCount - 1;
            while (true) {
                int i2 = i;
                if (i2 >= 0) {
                    int i3 = 0;
                    while (i3 < 15) {
                        GameLoopCanvas.sectionHistory[i2][i3] = 0;
                        if (i3 == 7 || i3 == 12) {
                            GameLoopCanvas.sectionHistory[i2][i3] = 99999999;
                        }
                        i3++;
                    }
                    i = i2 - 1;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Compact mode: a black box with only the current FPS, slot 0 column [10], in white at (10,
     * 5).
     */
    static void drawFpsOverlay()
    {
        if(Config2.profiling) {
            if (GameLoopCanvas.profileOverlay && GameLoopCanvas.profileSections && GameLoopCanvas.statCount > 0) {
                int lx = 10;
                int ly = 5;
                GraphicsHelper.setColor(0);
                GraphicsHelper.fillRect(0, 0, GraphicsHelper.getFontSize() >> 1, ly + GameLoopCanvas.profilePanelHeight);
                GraphicsHelper.setColor(16777215);
                ByteUtil.drawText("Cur FPS " + GameLoopCanvas.sectionHistory[0][10], lx, ly, 20);
            }
        }
    }

    /**
     * Called once per frame from endFrame. It walks the slots from the highest down to 0 and skips
     * unlabelled ones.
     */
    static void updateProfilerStats()
    {
        if(Config2.profiling) {
            if (GameLoopCanvas.profileSections && GameLoopCanvas.statCount > 0) {
                int i = GameLoopCanvas.statCount - 1;
                while (true) {
                    int i2 = i;
                    if (i2 < 0) {
                        return;
                    }
                    if (GameLoopCanvas.sectionLabels[i2] != null) {
                        if (i2 == 0) {
                            long curTime = System.currentTimeMillis();
                            // On the first frame the previous time is taken as 1 ms earlier, so
                            // the first interval is not measured from zero.
                            if (GameLoopCanvas.sectionHistory[i2][5] == 0) {
                                GameLoopCanvas.sectionHistory[i2][5] = curTime - 1;
                            }
                            long[] iArr = GameLoopCanvas.sectionHistory[i2];
                            iArr[6] = iArr[6] + (curTime - GameLoopCanvas.sectionHistory[i2][5]);
                            GameLoopCanvas.sectionHistory[i2][5] = curTime;
                            long[] iArr2 = GameLoopCanvas.sectionHistory[i2];
                            iArr2[2] = iArr2[2] + 1;
                            long[] iArr3 = GameLoopCanvas.sectionHistory[i2];
                            iArr3[3] = iArr3[3] + 1;
                            // For slot 0, [3] counts frames in the current window and [6] holds
                            // its elapsed ms. Once a window passes 1000 ms, the frame count
                            // becomes current FPS [10] and updates min/max FPS [7]/[8]. The window
                            // time moves into the total [1], and average FPS is all frames
                            // [2]*1000 / total ms: 120 frames over 2015 ms gives 59.
                            if (GameLoopCanvas.sectionHistory[i2][6] > 1000) {
                                if (GameLoopCanvas.sectionHistory[i2][3] < GameLoopCanvas.sectionHistory[i2][7]) {
                                    GameLoopCanvas.sectionHistory[i2][7] = GameLoopCanvas.sectionHistory[i2][3];
                                }
                                if (GameLoopCanvas.sectionHistory[i2][3] > GameLoopCanvas.sectionHistory[i2][8]) {
                                    GameLoopCanvas.sectionHistory[i2][8] = GameLoopCanvas.sectionHistory[i2][3];
                                }
                                GameLoopCanvas.sectionHistory[i2][10] = GameLoopCanvas.sectionHistory[i2][3];
                                GameLoopCanvas.sectionHistory[i2][3] = 0;
                                long[] iArr4 = GameLoopCanvas.sectionHistory[i2];
                                iArr4[1] = iArr4[1] + GameLoopCanvas.sectionHistory[i2][6];
                                GameLoopCanvas.sectionHistory[i2][6] = 0;
                                GameLoopCanvas.sectionHistory[i2][9] = (GameLoopCanvas.sectionHistory[i2][2] * 1000) / GameLoopCanvas.sectionHistory[i2][1];
                            }
                        } else {
                            // For sections, [11] counts frames in which the section ran. This
                            // frame's ms [6] becomes the current value [10] and feeds min/max
                            // [7]/[8] and the total [1]. [9] is the total per run, [14] the total
                            // per frame run, and [4] keeps this frame's run count. For example, 3
                            // runs totalling 12 ms in the first frame give [10]=12, [9]=4, [14]=12
                            // and [4]=3.
                            if (GameLoopCanvas.sectionHistory[i2][3] > 0) {
                                long[] iArr5 = GameLoopCanvas.sectionHistory[i2];
                                iArr5[11] = iArr5[11] + 1;
                            }
                            if (GameLoopCanvas.sectionHistory[i2][6] < GameLoopCanvas.sectionHistory[i2][7]) {
                                GameLoopCanvas.sectionHistory[i2][7] = GameLoopCanvas.sectionHistory[i2][6];
                            }
                            if (GameLoopCanvas.sectionHistory[i2][6] > GameLoopCanvas.sectionHistory[i2][8]) {
                                GameLoopCanvas.sectionHistory[i2][8] = GameLoopCanvas.sectionHistory[i2][6];
                            }
                            long[] iArr6 = GameLoopCanvas.sectionHistory[i2];
                            iArr6[1] = iArr6[1] + GameLoopCanvas.sectionHistory[i2][6];
                            GameLoopCanvas.sectionHistory[i2][10] = GameLoopCanvas.sectionHistory[i2][6];
                            GameLoopCanvas.sectionHistory[i2][6] = 0;
                            GameLoopCanvas.sectionHistory[i2][9] = GameLoopCanvas.sectionHistory[i2][1] / GameLoopCanvas.sectionHistory[i2][2];
                            GameLoopCanvas.sectionHistory[i2][4] = GameLoopCanvas.sectionHistory[i2][3];
                            GameLoopCanvas.sectionHistory[i2][3] = 0;
                            GameLoopCanvas.sectionHistory[i2][14] = GameLoopCanvas.sectionHistory[i2][1] / GameLoopCanvas.sectionHistory[i2][11];
                        }
                    }
                    i = i2 - 1;
                }
            }
        }
    }

    /**
     * The panel height is estimated at six lines per labelled slot, and there is no scrolling
     * while it is not above GraphicsHelper.getClipX(). Otherwise, each time more than 1000 ms has
     * passed, the panel moves one line. The direction reverses when the top goes below 0 or past
     * the negative limit, so it sweeps back and forth between them.
     */
    static void updateProfilerScroll()
    {
        if(Config2.profiling) {
            if (GameLoopCanvas.statSlots * (GameLoopCanvas.profilePanelHeight * 6) <= GraphicsHelper.getClipX()) {
                return;
            }
            long curTime = System.currentTimeMillis();
            // On the first call the last time is taken as 1 ms ago, so elapsed time is not counted
            // from zero.
            if (GameLoopCanvas.scrollLastTime == 0) {
                GameLoopCanvas.scrollLastTime = curTime - 1;
            }
            GameLoopCanvas.scrollElapsed += curTime - GameLoopCanvas.scrollLastTime;
            GameLoopCanvas.scrollLastTime = curTime;
            if (GameLoopCanvas.scrollElapsed > 1000) {
                GameLoopCanvas.scrollTick = true;
                GameLoopCanvas.scrollElapsed = 0;
            }
            if (!GameLoopCanvas.scrollUp && GameLoopCanvas.profilePanelY < GraphicsHelper.getClipX() - (GameLoopCanvas.statSlots * (GameLoopCanvas.profilePanelHeight * 6))) {
                GameLoopCanvas.scrollUp = true;
            } else if (GameLoopCanvas.scrollUp && GameLoopCanvas.profilePanelY > 0) {
                GameLoopCanvas.scrollUp = false;
            }
            if (GameLoopCanvas.scrollTick) {
                if (GameLoopCanvas.scrollUp) {
                    GameLoopCanvas.profilePanelY += GameLoopCanvas.profilePanelHeight;
                } else {
                    GameLoopCanvas.profilePanelY -= GameLoopCanvas.profilePanelHeight;
                }
                GameLoopCanvas.scrollTick = false;
            }
        }
    }

    /**
     * Stamps the start time [5] for label. An unknown label claims the lowest free slot above 0,
     * because the top-down scan keeps overwriting slot with each free one it meets, and raises
     * statSlots. When no slot is free the call is ignored, so the matching stop finds nothing.
     */
    static void startProfilerTimer(String label)
    {
        if(Config2.profiling) {
            if (GameLoopCanvas.profileSections && GameLoopCanvas.statCount > 0) {
                int slot = -1;
                int i = GameLoopCanvas.statCount - 1;
                while (i > 0) {
                    if (GameLoopCanvas.sectionLabels[i] == label) {
                        GameLoopCanvas.sectionHistory[i][5] = System.currentTimeMillis();
                        return;
                    } else {
                        if (GameLoopCanvas.sectionLabels[i] == null) {
                            slot = i;
                        }
                        i--;
                    }
                }
                if (slot != -1) {
                    GameLoopCanvas.sectionLabels[slot] = label;
                    GameLoopCanvas.sectionHistory[slot][5] = System.currentTimeMillis();
                    GameLoopCanvas.statSlots++;
                }
            }
        }

    }

    /**
     * Lowers the depth, then uses sectionCalls at the new depth to find the entry opened there and
     * stores its end time in sectionTotal. Pushes and pops must pair for the indices to match.
     */
    static void popProfilerEvent()
    {
        if (GameLoopCanvas.sectionsActive)
        {
            GameLoopCanvas.sectionCurrent--;
            GameLoopCanvas.sectionTotal[GameLoopCanvas.sectionCalls[GameLoopCanvas.sectionCurrent]] = GraphicsHelper.currentTimeMillis();
        }
    }

    /**
     * Adds source colours onto dst per channel, clamping each at 255, and writes the given alpha.
     * dst is written in order from index 0 with lastCol+1 pixels per row. Source pixel j of a row
     * is at srcBase + srcOffset + j*srcColStep, and srcBase advances by srcRowStep per row. The
     * loop ends only when colIdx equals rowEnd exactly, so rowEnd - rowStart must be a multiple of
     * rowStep.
     */
    static final void additiveBlend(int[] src, int srcBase, int srcOffset, int srcRowStep, int[] dst, int rowStart, int rowStep, int rowEnd, int lastCol, int srcColStep, int alpha)
    {
        int row = 0;
        int alphaMask = (alpha & 255) << 24;
        int colIdx = rowStart;
        while (colIdx != rowEnd) {
            int srcIdx = srcBase + srcOffset;
            for (int j = lastCol; j >= 0; j--) {
                int sc = src[srcIdx];
                int dc = dst[row];
                // Channels are masked in place rather than shifted, so each sum is clamped against
                // its own mask. For 0xC08040 plus 0x808080: red 0xC0+0x80 clamps to 0xFF, green
                // 0x80+0x80 clamps to 0xFF, and blue gives 0xC0.
                int sr = sc & 16711680;
                int sg = sc & 65280;
                int sb = sc & 255;
                int dr = dc & 16711680;
                int dg = dc & 65280;
                int db = dc & 255;
                int outR = sr + dr;
                if (outR > 16711680) {
                    outR = 16711680;
                }
                int outG = sg + dg;
                if (outG > 65280) {
                    outG = 65280;
                }
                int res = outR | outG;
                int outB = sb + db;
                if (outB > 255) {
                    outB = 255;
                }
                dst[row] = alphaMask | res | outB;
                srcIdx += srcColStep;
                row++;
            }
            colIdx += rowStep;
            srcBase += srcRowStep;
        }
    }

    /**
     * Makes a tileSize² tile whose every entry is txId, used as an ARGB colour, the current tile
     * in profileRows. The arrays are created on first use with Config.cacheSize slots. A miss
     * takes the next slot after the current one, round-robin: with cacheSize 4 and current slot 3,
     * it uses slot 0 and replaces that key. A hit whose buffer or image is missing is rebuilt in
     * place.
     */
    static void cacheTexture(int txId)
    {
        // Lazily initialize cache arrays on first use
        if (GameLoopCanvas.profileColors == null) {
            GameLoopCanvas.profileColors = new int[Config.cacheSize];
            GameLoopCanvas.profileGraph = new int[Config.cacheSize][];
            if (Config.useImages) {
                GameLoopCanvas.images = new Image[Config.cacheSize];
            }
        }

        // Check if the value is already cached
        int slot = findCacheIndex(txId);

        // Need to create new cache entry if not found or if required resources are missing
        if (slot == -1 ||
            (Config.useImages && GameLoopCanvas.images[slot] == null) ||
            (!Config.useImages && GameLoopCanvas.profileGraph[slot] == null)) {
            if (slot == -1) {
                GameLoopCanvas.profileRows++;
                slot = GameLoopCanvas.profileRows % Config.cacheSize;
            }
            GameLoopCanvas.profileColors[slot] = txId;

            // Reuse the shared buffer for small tiles in image mode
            if (Config.useImages && (Config.tileSize * Config.tileSize) < Config.cacheBufferLimit) {
                // In image mode, small tiles all point at ClipState.sharedBuffer, which every
                // rebuild refills before creating that slot's image.
                GameLoopCanvas.profileGraph[slot] = ClipState.sharedBuffer;
            }

            // Allocate buffer if not already assigned
            if (GameLoopCanvas.profileGraph[slot] == null) {
                GameLoopCanvas.profileGraph[slot] = new int[Config.tileSize * Config.tileSize];
            }

            // Fill the whole tile with the cached value
            int i = Config.tileSize * Config.tileSize;
            while (i > 0) {
                i--;
                GameLoopCanvas.profileGraph[slot][i] = txId;
            }

            // Create image if image mode is enabled
            if (Config.useImages) {
                GameLoopCanvas.images[slot] = ByteUtil.createRgbImage(GameLoopCanvas.profileGraph[slot], Config.tileSize, Config.tileSize, true);
            }
        }
        // profileRows ends as the chosen slot. drawTiledRegion reads it, and the next miss counts
        // on from it.
        GameLoopCanvas.profileRows = slot;
    }

    /**
     * Picks the overlay mode. Sections off while paused gives the full-screen list, sections on
     * without the overlay flag gives the scrolling list, and sections on with it gives the FPS
     * box. Sections off and not paused draws nothing.
     */
    static void drawProfiler()
    {
        if(Config2.profiling) {
            if (GameLoopCanvas.statCount <= 0) {
                return;
            } else if (!GameLoopCanvas.profileSections) {
                if (GameLoopCanvas.updateSuspended) {
                    drawProfilerFullScreen();
                }
            } else if (!GameLoopCanvas.profileOverlay) {
                drawProfilerStats();
            } else {
                drawFpsOverlay();
            }
        }
    }

    /**
     * Paints a black backdrop, forces white text for the list, and then restores the previous
     * textColor.
     */
    static void drawProfilerFullScreen()
    {
        if(Config2.profiling) {
            if (GameLoopCanvas.statCount <= 0) {
                return;
            }
            GraphicsHelper.setColor(0);
            GraphicsHelper.fillRect(0, 0, GraphicsHelper.getFontSize(), GraphicsHelper.getClipX());
            int i = GameLoopCanvas.textColor;
            GameLoopCanvas.textColor = 16777215;
            drawProfilerStats();
            GameLoopCanvas.textColor = i;
        }
    }

    /**
     * Holding key index 16 for more than 2000 ms steps the mode: off, then section stats (with the
     * stats reset), then paused full screen. A single press of 16 while paused returns to off.
     * Held time accumulates across calls and resets when any other key is held.
     */
    static void updateProfilerInput()
    {
        if(Config2.profiling) {
            if (GameLoopCanvas.statCount <= 0) {
                return;
            }
            if (DebugConsole.isSingle(16)) {
                // keyLastTime is set on the press, so the first held interval is counted from the
                // press.
                GameLoopCanvas.keyLastTime = System.currentTimeMillis();
                if (!GameLoopCanvas.profileSections && GameLoopCanvas.updateSuspended) {
                    GameLoopCanvas.updateSuspended = false;
                    GameLoopCanvas.profileSections = false;
                    GameLoopCanvas.keyHeldTime = 0;
                    return;
                }
            }
            int keyHeld = DebugConsole.lastSetIndex();
            if (keyHeld == 16) {
                long curTime = System.currentTimeMillis();
                GameLoopCanvas.keyHeldTime += curTime - GameLoopCanvas.keyLastTime;
                GameLoopCanvas.keyLastTime = curTime;
                if (GameLoopCanvas.keyHeldTime > 2000) {
                    if (!GameLoopCanvas.profileSections && !GameLoopCanvas.updateSuspended) {
                        GameLoopCanvas.profileSections = true;
                        resetProfilerStats();
                    } else if (GameLoopCanvas.profileSections && !GameLoopCanvas.updateSuspended) {
                        GameLoopCanvas.updateSuspended = true;
                        GameLoopCanvas.profileSections = false;
                    }
                    GameLoopCanvas.keyHeldTime = 0;
                }
            } else {
                GameLoopCanvas.keyHeldTime = 0;
            }
            // While paused, keys 1 and 8 move the panel down 3 px at a time until its top reaches
            // 0. Keys 2 and 14 move it up until the same negative limit that auto-scrolling uses.
            if (GameLoopCanvas.updateSuspended) {
                if (keyHeld == 1 || keyHeld == 8) {
                    if (GameLoopCanvas.profilePanelY < 0) {
                        GameLoopCanvas.profilePanelY += 3;
                    }
                } else if (keyHeld == 2 || keyHeld == 14) {
                    if (GameLoopCanvas.profilePanelY > GraphicsHelper.getClipX() - (GameLoopCanvas.statSlots * (GameLoopCanvas.profilePanelHeight * 6))) {
                        GameLoopCanvas.profilePanelY -= 3;
                    }
                }
            }
        }
    }

    // Start of a loop tick (GameLoopCanvas.run): sets the profiler up on first use, starts a new
    // event list when no event is open, opens the tick's own event and reads the profiler keys.
    static void beginTick()
    {
        // The null label array marks first use; the profiler arrays and the FPS slot are set up
        // once here.
        if (GameLoopCanvas.sectionLabels == null) {
            GameLoopCanvas.profileSectionNames = new String[GameLoopCanvas.PROFILE_SLOTS];
            GameLoopCanvas.sectionStart = new long[GameLoopCanvas.PROFILE_SLOTS];
            GameLoopCanvas.sectionTotal = new long[GameLoopCanvas.PROFILE_SLOTS];
            GameLoopCanvas.sectionCalls = new short[GameLoopCanvas.PROFILE_SLOTS];
            GameLoopCanvas.sectionDepth = new short[GameLoopCanvas.PROFILE_SLOTS];
            GameLoopCanvas.sectionsActive = true;
            // slot 0 counts frames (FPS); the others are timed sections
            GameLoopCanvas.statCount = GameLoopCanvas.PROFILE_SLOTS;
            GameLoopCanvas.sectionLabels = new String[GameLoopCanvas.statCount];
            GameLoopCanvas.sectionHistory = new long[GameLoopCanvas.statCount][15];
            GameLoopCanvas.sectionLabels[0] = "FPS";
            GameLoopCanvas.statSlots = 1;
            // Each stat line advances by the default font's height.
            GameLoopCanvas.profilePanelHeight = Font.getDefaultFont().getHeight();
            resetProfilerStats();
        }
        // The event list restarts each tick only when no event is still open.
        if (GameLoopCanvas.sectionCurrent == 0) {
            GameLoopCanvas.sectionCount = 0;
        }
        pushProfilerEvent("TICK");
        updateProfilerInput();
    }

    // End of a loop tick: closes the tick's event.
    static void endTick()
    {
        // The guard keeps the depth from going below zero when no event is open.
        if (GameLoopCanvas.sectionCurrent > 0) {
            popProfilerEvent();
        }
    }

    // A named section ("UPDATE", "RENDER"): an event in the tick's list and a timed stat.
    static void beginSection(String name)
    {
        pushProfilerEvent(name);
        startProfilerTimer(name);
    }

    static void endSection(String name)
    {
        // The stat timer is stopped before the event closes; both use the same name, which must be
        // the instance passed to beginSection.
        stopProfilerTimer(name);
        if (GameLoopCanvas.sectionCurrent > 0) {
            popProfilerEvent();
        }
    }

    // After a frame is drawn: counts it, rolls the section stats up and draws the overlay on it.
    static void endFrame()
    {
        // Stats are updated before drawing, so the overlay shows the frame just counted.
        updateProfilerStats();
        drawProfiler();
    }

    /**
     * Same arguments, result and side effects as renderScaledBitmap.
     */
    static final int[] drawZoomed(Graphics g, int[] srcData, int[] scaleBuf, int dstX, int dstY, int w, int h, int scaleXPercent, int scaleYPercent, int alpha, boolean maskTransparent, boolean blendAlpha, int transform, boolean immediate)
    {
        return renderScaledBitmap(g, srcData, scaleBuf, dstX, dstY, w, h, scaleXPercent, scaleYPercent, alpha, maskTransparent, blendAlpha, transform, immediate);
    }

    /**
     * Same arguments, result and side effects as rotateBitmap.
     */
    static final int[] drawRotated(Graphics g, int[] srcData, int[] scaleBuf, int dstX, int dstY, int w, int h, int angle, int transform, boolean immediate)
    {
        return rotateBitmap(g, srcData, scaleBuf, dstX, dstY, w, h, angle, transform, immediate);
    }

}
