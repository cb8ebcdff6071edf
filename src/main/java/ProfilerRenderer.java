import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Profiler instrumentation and overlays, plus pixel-buffer drawing helpers:
// alpha gradients, tiled fills, scaling, rotation and additive blending.
public class ProfilerRenderer {

    static void pushProfilerEvent(String name)
    {
        if (RenderState.profilerOn)
        {
            if (RenderState.eventCount >= RenderState.maxEvents) {
                Util.log("Profiler: Too many events " + RenderState.eventCount);
            } else {
                RenderState.eventNames[RenderState.eventCount] = name;
                RenderState.eventStartTimes[RenderState.eventCount] = Screen.currentTime();
                RenderState.eventStackIndex[RenderState.eventCount] = (short) RenderState.stackDepth;
                RenderState.eventStack[RenderState.stackDepth] = (short) RenderState.eventCount;
                RenderState.eventCount++;
                RenderState.stackDepth++;

            }
        }
    }

    // Fades the alpha of non-transparent pixels from startAlpha to endAlpha;
    // directions 16/32 step row by row, 4/8 column by column.
    static final void applyGradient(int[] pixels, int width, int height, int direction, int startAlpha, int endAlpha, int startPercent, int endPercent)
    {
        int spanWidth;
        boolean vertical;
        if (direction == 32 || direction == 16) {
            vertical = true;
            spanWidth = height;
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
        int fadeSpan = (spanWidth - 1) - (startPercent - 1 >= 0 ? startPercent - 1 : 0) - (endPercent - 1 >= 0 ? endPercent - 1 : 0);
        int stepSize2 = (spanWidth - startPercent);
        int stepPx2 = fadeSpan == 0 ? 0 : (stepSize << 16) / fadeSpan;
        int accum = startX << 16;
        int alphaVal = (accum << 8) & 0xff000000;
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
                for (int colIdx = pixIdx; colIdx >= 0; colIdx -= width) {
                    if ((pixels[colIdx] & 0xff000000) != 0) {
                        pixels[colIdx] = (pixels[colIdx] & 16777215) | alphaVal;
                    }
                }
            }
            if (line >= endPercent && line <= stepSize2) {
                accum += stepPx2;
                alphaVal = (accum << 8) & 0xff000000;
            }
        }
    }

    static int findCacheIndex(int id)
    {
        for (int i = 0; i < RenderState.cacheKeys.length; i++) {
            if (RenderState.cacheKeys[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static void drawTiledRegion(Graphics g, int x, int y, int width, int height)
    {
        if (Config.scaleEnabled && Shared.screenScaled) {
            x = Scaling.scaleCoord(x);
            y = Shared.scaleCoordY(y);
            width = Scaling.scaleCoord(width);
            height = Shared.scaleCoordY(height);

        }
        int clipX = RenderState.getClipX(g);
        int clipY = RenderState.getClipY(g);
        int clipW = RenderState.getClipWidth(g);
        int clipH = RenderState.getClipHeight(g);
        int drawX = x > clipX ? x : clipX;
        int drawY = y > clipY ? y : clipY;
        int drawW = x + width < clipX + clipW ? x + width : clipX + clipW;
        int drawH = y + height < clipY + clipH ? y + height : clipY + clipH;
        drawW -= drawX;
        drawH -= drawY;
        if (drawW <= 0 || drawH <= 0) {
            return;
        }
        RenderState.setClipBounds(g, drawX, drawY, drawW, drawH);
        if (Config.flipped) {
            int tempX = drawX;
            drawX = Screen.getColorValue() - drawY - drawH;
            drawY = tempX;
            int tempW = drawW;
            drawW = drawH;
            drawH = tempW;
        }
        if (!Config.useImages && (drawW * drawH) < (Config.tileSize * Config.tileSize)) {
            if (Config.flipped) {
                RenderState.drawBufferRegion(g, RenderState.cacheBuffers[RenderState.cacheIndex], 0, drawW, drawX, drawY, drawW, drawH, true, true, 0, -1, false);
            } else {
                DrawUtil.drawRgbPixels(g, RenderState.cacheBuffers[RenderState.cacheIndex], 0, drawW, drawX, drawY, drawW, drawH, true);
            }
        } else {
            int right = drawW + drawX;
            int bottom = drawH + drawY;
            int tx = drawX;
            while (tx < right) {
                for (int ty = drawY; ty < bottom; ty += Config.tileSize) {
                    if (Config.useImages) {
                        if (Config.flipped) {
                            RenderState.drawImageTiled(g, RenderState.cacheImages[RenderState.cacheIndex], tx, ty, 20, false);
                        } else {
                            RenderState.drawImageClipped(g, RenderState.cacheImages[RenderState.cacheIndex], tx, ty, 20);
                        }
                    } else if (Config.flipped) {
                        RenderState.drawBufferRegion(g, RenderState.cacheBuffers[RenderState.cacheIndex], 0, Config.tileSize, tx, ty, Config.tileSize, Config.tileSize, true, true, 0, -1, false);
                    } else {
                        DrawUtil.drawRgbPixels(g, RenderState.cacheBuffers[RenderState.cacheIndex], 0, Config.tileSize, tx, ty, Config.tileSize, Config.tileSize, true);
                    }
                }
                tx += Config.tileSize;
            }
        }
        RenderState.setClipBounds(g, clipX, clipY, clipW, clipH);
    }

    static final int[] renderScaledBitmap(Graphics g, int[] srcData, int[] scaleBuf, int dstX, int dstY, int w, int h, int scaleXPercent, int scaleYPercent, int alpha, boolean maskTransparent, boolean blendAlpha, int transform, boolean immediate)
    {
        int srcLen = srcData.length;
        int outPos = 0;
        int xFlipMode = transform & -2;
        if ((transform & 4) != 0) {
            xFlipMode = transform;
            transform = 0;
        }
        if (xFlipMode != 0) {
            if ((xFlipMode & 4) != 0) {
                RenderState.regionW = w;
                RenderState.regionH = h;
                int origW = RenderState.regionW;
                int origH = RenderState.regionH;
                w = origH;
                h = origW;
            }
            srcData = PixelOps.cropPixels(srcData, w, h, xFlipMode);
            scaleBuf = Shared.createBuffer(srcData, w, h);
        }
        int scaledW = ((w * scaleXPercent) / 100) + (((w * scaleXPercent) % 100) != 0 ? 1 : 0);
        int scaledH = ((h * scaleYPercent) / 100) + (((h * scaleYPercent) % 100) != 0 ? 1 : 0);
        RenderState.outW = scaledW;
        RenderState.outH = scaledH;
        if (scaledW <= 0 || scaledH <= 0) {
            return null;
        }

        int stepX = (w << Config.fixedShift) / scaledW;
        int stepY = (h << Config.fixedShift) / scaledH;
        int renderX = 0;
        int renderY = 0;
        int renderW = scaledW;
        // one past the last visible column of the scaled image
        int renderEnd = scaledW;
        int renderH = scaledH;
        int clipRight = RenderState.getClipXSwapped(g, false);
        int clipBottom = RenderState.getClipYSwapped(g, false);
        int clipW = RenderState.getClipWidthSwapped(g, false);
        int clipH = RenderState.getClipHeightSwapped(g, false);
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
            int srcX = ((transform & 1) != 0 ? (scaledW - renderEnd) * stepX : (renderEnd - 1) * stepX);
            if ((transform & 1) != 0) {
                stride = stepX;
            } else {
                stride = -stepX;
            }
            int lastRows = renderH - (renderH / bufRows) * bufRows;
            if (lastRows == 0) {
                lastRows = bufRows;
            }
            int i2 = lastRows;
            int outPos2 = lastRows * renderW;
            int drawY2 = dstY + renderH - lastRows;
            int rowsLeft2 = renderH;
            int srcY = (renderH + renderY) * stepY;
            while (true) {
                rowsLeft2--;
                if (rowsLeft2 < 0) {
                    break;
                }
                int currentStride = stride;
                srcY = srcY - stepY;
                int srcOffset = srcX + ((srcY >> Config.fixedShift) * w << Config.fixedShift);
                int colsLeft2 = renderEnd;
                while (true) {
                    colsLeft2--;
                    if (colsLeft2 < renderX) {
                        break;
                    }
                    outPos2--;
                    scaleBuf[outPos2] = srcData[srcOffset >> Config.fixedShift];
                    srcOffset += currentStride;
                }
                i2--;
                if (i2 == 0) {
                    if (immediate) {
                        RgbBlit.drawPixels(g, scaleBuf, 0, renderW, dstX, drawY2, renderW, lastRows, maskTransparent);
                    }
                    lastRows = bufRows;
                    drawY2 -= bufRows;
                    i2 = bufRows;
                    outPos2 = rgbLen;
                }
            }
        } else {
            int startX = ((transform & 1) != 0 ? (scaledW - renderX - 1) * stepX : renderX * stepX);
            int stride = ((transform & 1) != 0 ? -stepX : stepX);
            boolean maskZero = true;
            if (!blendAlpha && !maskTransparent) {
                int alphaMask = (alpha & 255) << 24;
                int rowsLeft = 0;
                int srcY1 = renderY * stepY;
                while (rowsLeft < renderH) {
                    int srcOffset1 = (srcY1 >> Config.fixedShift) * w;
                    int colsLeft = 0;
                    int srcX1 = startX;
                    while (colsLeft < renderW) {
                        int srcIndex1 = srcOffset1 + (srcX1 >> Config.fixedShift);
                        scaleBuf[outPos++] = alphaMask | (srcData[srcIndex1] & 16777215);
                        colsLeft++;
                        srcX1 += stride;
                    }
                    i--;
                    if (i == 0) {
                        if (immediate) {
                            RgbBlit.drawPixels(g, scaleBuf, 0, renderW, dstX, drawY, renderW, bufRows, maskZero);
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
                    int srcOffset2 = (srcY2 >> Config.fixedShift) * w;
                    int outPosRow = alphaMask;
                    int colsLeft3 = 0;
                    int srcX2 = startX;
                    while (colsLeft3 < renderW) {
                        int srcIndex = srcOffset2 + (srcX2 >> Config.fixedShift);
                        int r3 = srcData[srcIndex];
                        int pixel = r3 & 16777215;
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
                            RgbBlit.drawPixels(g, scaleBuf, 0, renderW, dstX, drawY, renderW, bufRows, maskZero);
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
                    int srcOffset3 = (srcY3 >> Config.fixedShift) * w;
                    int colsLeft4 = 0;
                    int srcX3 = startX;
                    while (colsLeft4 < renderW) {
                        int srcIndex2 = srcOffset3 + (srcX3 >> Config.fixedShift);
                        int blendedAlpha = (((((srcData[srcIndex2] >> 24) & 255) * alpha) >> 8) & 255) & 255;
                        int outColor = blendedAlpha << 24;
                        scaleBuf[outPos++] = outColor | (srcData[srcIndex2] & 16777215);
                        colsLeft4++;
                        srcX3 += stride;
                    }
                    i--;
                    if (i == 0) {
                        if (immediate) {
                            RgbBlit.drawPixels(g, scaleBuf, 0, renderW, dstX, drawY, renderW, bufRows, maskZero);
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
        if (immediate && i != bufRows) {
            RgbBlit.drawPixels(g, scaleBuf, 0, renderW, dstX, drawY, renderW, bufRows - i, true);
        }
        return immediate ? null : scaleBuf;
    }

    static void drawBorder(Graphics g, int x, int y, int w, int h, int color)
    {
        int alpha = (color >> 24) & 255;
        int rgb = color & 16777215;
        Lines.drawAlphaLine(g, x + 1, y, x + w, y, rgb, alpha, alpha);
        Lines.drawAlphaLine(g, x, y, x, y + h, rgb, alpha, alpha);
        Lines.drawAlphaLine(g, x + w, y + h, x + w, y, rgb, alpha, alpha);
        Lines.drawAlphaLine(g, x + w + 1, y + h, x, y + h, rgb, alpha, alpha);
    }

    static final int[] rotateBitmap(Graphics g, int[] srcData, int[] scaleBuf, int dstX, int dstY, int w, int h, int angle, int transform, boolean immediate)
    {
        if ((transform & 4) != 0) {
            transform &= -5;
            angle = MathUtil.addInts(angle, Util.angleToIndex(90));
        }
        if (transform != 0) {
            srcData = PixelOps.cropPixels(srcData, w, h, transform);
            scaleBuf = Shared.createBuffer(srcData, w, h);
        }
        int sinV = Util.fixedSinOf(angle);
        int cosV = Util.sinLookup(angle);
        RenderState.rotateBounds(sinV, cosV, w, h, Shared.boundsOut);
        int neww = Shared.boundsOut[0];
        int newh = Shared.boundsOut[1];
        int halfNeww = neww >> 1;
        int halfNewh = newh >> 1;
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
        for (int dx = 0; dx < neww; dx++) {
            int srcX = startX - dxX;
            int srcY = dxY - startY;
            dstIndex = dx;
            for (int dy = 0; dy < newh; dy++) {
                int locX = baseX + Util.fixedRound(srcX);
                int locY = baseY + Util.fixedRound(srcY);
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
        RenderState.outW = neww;
        RenderState.outH = newh;
        if (immediate) {
            RgbBlit.drawPixels(g, scaleBuf, 0, neww, dstX, dstY, neww, newh, true);
        }
        return immediate ? null : scaleBuf;
    }

    static void stopProfilerTimer(String label)
    {
        if(Config.profilerEnabled) {
            if (RenderState.statsOn && RenderState.statCount > 0) {
                int i = RenderState.statCount - 1;
                while (i > 0) {
                    if (RenderState.statNames[i] == label) {
                        long curTime = System.currentTimeMillis() - RenderState.statValues[i][5];
                        if (curTime < RenderState.statValues[i][12]) {
                            RenderState.statValues[i][12] = curTime;
                        }
                        if (curTime > RenderState.statValues[i][13]) {
                            RenderState.statValues[i][13] = curTime;
                        }
                        RenderState.statValues[i][6] += curTime;
                        RenderState.statValues[i][2]++;
                        RenderState.statValues[i][3]++;
                        return;
                    }
                    i--;
                }
            }
        }
    }

    static int stretchRow(int[] scaleBuf, int[] srcData, int scaledCount, int scaledWidth, int srcWidth, int srcHeight, int srcOffsetFixed, int startY, int endY, int realTop, int realBottom, int destTopFixed, int destBotFixed, int stepAmount, int topStepAmount, int botStepAmount)
    {
        int srcOffset = srcOffsetFixed >> Config.fixedShift;
        int idx = 0;
        int realTopInt = Util.fixedRound(destTopFixed);
        int realBottomInt = Util.fixedRound(destBotFixed);
        for (int y = startY; y < endY; y++) {
            // once a line falls outside the clip range nothing advances any more
            if (realBottomInt >= realTop && realTopInt < realBottom) {
                if (Config.flipped) {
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
                    if (!Config.flipped) {
                        idx = y - startY;
                    }
                    int error = 0;
                    int previousS = 0;
                    int sStep = Util.toFixed(srcHeight) / (realBottomInt - realTopInt);
                    if (drawX < realTop) {
                        error += sStep * (realTop - drawX);
                        drawX = realTop;
                    } else if (!Config.flipped) {
                        idx += (drawX - realTop) * scaledCount;
                    }
                    if (endX > realBottom) {
                        endX = realBottom;
                    }
                    int color;
                    if (Config.flipped) {
                        int offset2 = srcOffset / srcWidth;
                        color = srcData[((srcOffset - (offset2 * srcWidth)) * srcHeight) + ((srcHeight - 1) - offset2)];
                    } else {
                        color = srcData[srcOffset];
                    }
                    while (drawX < endX) {
                        int s = error >> Config.fixedShift;
                        if (previousS != s) {
                            srcOffset += (s - previousS) * srcWidth;
                            if (Config.flipped) {
                                int offset3 = srcOffset / srcWidth;
                                color = srcData[((srcOffset - (offset3 * srcWidth)) * srcHeight) + ((srcHeight - 1) - offset3)];
                            } else {
                                color = srcData[srcOffset];
                            }
                            previousS = s;
                        }
                        scaleBuf[idx] = color;
                        if (Config.flipped) {
                            idx--;
                        } else {
                            idx += scaledCount;
                        }
                        error += sStep;
                        drawX++;
                    }
                }
                destTopFixed += topStepAmount;
                destBotFixed += botStepAmount;
                srcOffsetFixed += stepAmount;
                realTopInt = destTopFixed >> Config.fixedShift;
                realBottomInt = destBotFixed >> Config.fixedShift;
                srcOffset = srcOffsetFixed >> Config.fixedShift;
                if (srcOffset < 0) {
                    srcOffset = 0;
                    srcOffsetFixed = 0;
                } else if (srcOffset >= srcWidth) {
                    srcOffset = srcWidth - 1;
                    srcOffsetFixed = srcOffset << Config.fixedShift;
                }
            }
        }
        return srcOffsetFixed;
    }

    static void drawProfilerStats()
    {
        if(Config.profilerEnabled) {
            if (RenderState.statCount <= 0) {
                return;
            }
            int i = 0;
            int ly = RenderState.scrollPos;
            Screen.setColor(RenderState.textColor);
            while (i < RenderState.statCount) {
                int lx = 10;
                if (RenderState.statNames[i] != null) {
                    DrawUtil.drawText(RenderState.statNames[i], lx, ly, 20);
                    int lx2 = lx + 10;
                    if (i == 0) {
                        ly += RenderState.rowHeight;

                        DrawUtil.drawText("Cur FPS " + RenderState.statValues[i][10], lx2, ly, 20);
                        ly += RenderState.rowHeight;

                        DrawUtil.drawText("AVG FPS " + RenderState.statValues[i][9], lx2, ly, 20);
                        ly += RenderState.rowHeight;

                        DrawUtil.drawText("Min FPS " + RenderState.statValues[i][7], lx2, ly, 20);
                        ly += RenderState.rowHeight;

                        DrawUtil.drawText("Max FPS " + RenderState.statValues[i][8], lx2, ly, 20);
                    } else {
                        ly += RenderState.rowHeight;
                        DrawUtil.drawText("Cur Frame MS " + RenderState.statValues[i][10], lx2, ly, 20);
                        ly += RenderState.rowHeight;

                        DrawUtil.drawText("AVG Frame MS " + RenderState.statValues[i][14], lx2, ly, 20);
                        ly += RenderState.rowHeight;

                        DrawUtil.drawText("Min Frame MS " + RenderState.statValues[i][7], lx2, ly, 20);
                        ly += RenderState.rowHeight;

                        DrawUtil.drawText("Max Frame MS " + RenderState.statValues[i][8], lx2, ly, 20);
                        ly += RenderState.rowHeight;

                        DrawUtil.drawText("Exec Count " + RenderState.statValues[i][4], lx2, ly, 20);

                        if (RenderState.statValues[i][4] > 1) {
                            ly += RenderState.rowHeight;

                            DrawUtil.drawText("AVG Exec MS " + RenderState.statValues[i][9], lx2, ly, 20);
                            ly += RenderState.rowHeight;

                            DrawUtil.drawText("Min Exec MS " + RenderState.statValues[i][12], lx2, ly, 20);
                            ly += RenderState.rowHeight;

                            DrawUtil.drawText("Max Exec MS " + RenderState.statValues[i][13], lx2, ly, 20);
                        }
                    }
                    ly += RenderState.rowHeight;
                }
                i++;
            }
            if (!RenderState.paused) {
                updateProfilerScroll();
            }
        }
    }

    static void resetProfilerStats()
    {
        if(Config.profilerEnabled) {
            int i = RenderState.statCount - 1;
            while (true) {
                int i2 = i;
                if (i2 >= 0) {
                    int i3 = 0;
                    while (i3 < 15) {
                        RenderState.statValues[i2][i3] = 0;
                        if (i3 == 7 || i3 == 12) {
                            RenderState.statValues[i2][i3] = 99999999;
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

    static void drawFpsOverlay()
    {
        if(Config.profilerEnabled) {
            if (RenderState.fpsOverlay && RenderState.statsOn && RenderState.statCount > 0) {
                int lx = 10;
                int ly = 5;
                Screen.setColor(0);
                Screen.fillCircle(0, 0, Screen.getFontSize() >> 1, ly + RenderState.rowHeight);
                Screen.setColor(16777215);
                DrawUtil.drawText("Cur FPS " + RenderState.statValues[0][10], lx, ly, 20);
            }
        }
    }

    static void updateProfilerStats()
    {
        if(Config.profilerEnabled) {
            if (RenderState.statsOn && RenderState.statCount > 0) {
                int i = RenderState.statCount - 1;
                while (true) {
                    int i2 = i;
                    if (i2 < 0) {
                        return;
                    }
                    if (RenderState.statNames[i2] != null) {
                        if (i2 == 0) {
                            long curTime = System.currentTimeMillis();
                            if (RenderState.statValues[i2][5] == 0) {
                                RenderState.statValues[i2][5] = curTime - 1;
                            }
                            long[] iArr = RenderState.statValues[i2];
                            iArr[6] = iArr[6] + (curTime - RenderState.statValues[i2][5]);
                            RenderState.statValues[i2][5] = curTime;
                            long[] iArr2 = RenderState.statValues[i2];
                            iArr2[2] = iArr2[2] + 1;
                            long[] iArr3 = RenderState.statValues[i2];
                            iArr3[3] = iArr3[3] + 1;
                            if (RenderState.statValues[i2][6] > 1000) {
                                if (RenderState.statValues[i2][3] < RenderState.statValues[i2][7]) {
                                    RenderState.statValues[i2][7] = RenderState.statValues[i2][3];
                                }
                                if (RenderState.statValues[i2][3] > RenderState.statValues[i2][8]) {
                                    RenderState.statValues[i2][8] = RenderState.statValues[i2][3];
                                }
                                RenderState.statValues[i2][10] = RenderState.statValues[i2][3];
                                RenderState.statValues[i2][3] = 0;
                                long[] iArr4 = RenderState.statValues[i2];
                                iArr4[1] = iArr4[1] + RenderState.statValues[i2][6];
                                RenderState.statValues[i2][6] = 0;
                                RenderState.statValues[i2][9] = (RenderState.statValues[i2][2] * 1000) / RenderState.statValues[i2][1];
                            }
                        } else {
                            if (RenderState.statValues[i2][3] > 0) {
                                long[] iArr5 = RenderState.statValues[i2];
                                iArr5[11] = iArr5[11] + 1;
                            }
                            if (RenderState.statValues[i2][6] < RenderState.statValues[i2][7]) {
                                RenderState.statValues[i2][7] = RenderState.statValues[i2][6];
                            }
                            if (RenderState.statValues[i2][6] > RenderState.statValues[i2][8]) {
                                RenderState.statValues[i2][8] = RenderState.statValues[i2][6];
                            }
                            long[] iArr6 = RenderState.statValues[i2];
                            iArr6[1] = iArr6[1] + RenderState.statValues[i2][6];
                            RenderState.statValues[i2][10] = RenderState.statValues[i2][6];
                            RenderState.statValues[i2][6] = 0;
                            RenderState.statValues[i2][9] = RenderState.statValues[i2][1] / RenderState.statValues[i2][2];
                            RenderState.statValues[i2][4] = RenderState.statValues[i2][3];
                            RenderState.statValues[i2][3] = 0;
                            RenderState.statValues[i2][14] = RenderState.statValues[i2][1] / RenderState.statValues[i2][11];
                        }
                    }
                    i = i2 - 1;
                }
            }
        }
    }

    static void updateProfilerScroll()
    {
        if(Config.profilerEnabled) {
            if (RenderState.statSlots * (RenderState.rowHeight * 6) <= Screen.getClipX()) {
                return;
            }
            long curTime = System.currentTimeMillis();
            if (RenderState.scrollLastTime == 0) {
                RenderState.scrollLastTime = curTime - 1;
            }
            RenderState.scrollElapsed += curTime - RenderState.scrollLastTime;
            RenderState.scrollLastTime = curTime;
            if (RenderState.scrollElapsed > 1000) {
                RenderState.scrollTick = true;
                RenderState.scrollElapsed = 0;
            }
            if (!RenderState.scrollUp && RenderState.scrollPos < Screen.getClipX() - (RenderState.statSlots * (RenderState.rowHeight * 6))) {
                RenderState.scrollUp = true;
            } else if (RenderState.scrollUp && RenderState.scrollPos > 0) {
                RenderState.scrollUp = false;
            }
            if (RenderState.scrollTick) {
                if (RenderState.scrollUp) {
                    RenderState.scrollPos += RenderState.rowHeight;
                } else {
                    RenderState.scrollPos -= RenderState.rowHeight;
                }
                RenderState.scrollTick = false;
            }
        }
    }

    static void startProfilerTimer(String label)
    {
        if(Config.profilerEnabled) {
            if (RenderState.statsOn && RenderState.statCount > 0) {
                int slot = -1;
                int i = RenderState.statCount - 1;
                while (i > 0) {
                    if (RenderState.statNames[i] == label) {
                        RenderState.statValues[i][5] = System.currentTimeMillis();
                        return;
                    } else {
                        if (RenderState.statNames[i] == null) {
                            slot = i;
                        }
                        i--;
                    }
                }
                if (slot != -1) {
                    RenderState.statNames[slot] = label;
                    RenderState.statValues[slot][5] = System.currentTimeMillis();
                    RenderState.statSlots++;
                }
            }
        }

    }

    static void popProfilerEvent()
    {
        if (RenderState.profilerOn)
        {
            RenderState.stackDepth--;
            RenderState.eventEndTimes[RenderState.eventStack[RenderState.stackDepth]] = Screen.currentTime();
        }
    }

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

    static void cacheTexture(int txId)
    {
        // Lazily initialize cache arrays on first use
        if (RenderState.cacheKeys == null) {
            RenderState.cacheKeys = new int[Config.cacheSize];
            RenderState.cacheBuffers = new int[Config.cacheSize][];
            if (Config.useImages) {
                RenderState.cacheImages = new Image[Config.cacheSize];
            }
        }

        // Check if the value is already cached
        int slot = findCacheIndex(txId);

        // Need to create new cache entry if not found or if required resources are missing
        if (slot == -1 ||
            (Config.useImages && RenderState.cacheImages == null) ||
            (!Config.useImages && RenderState.cacheBuffers == null)) {
            RenderState.cacheIndex++;
            slot = RenderState.cacheIndex % Config.cacheSize;
            RenderState.cacheKeys[slot] = txId;

            // Reuse the shared buffer for small tiles in image mode
            if (Config.useImages && (Config.tileSize * Config.tileSize) < Config.cacheBufferLimit) {
                RenderState.cacheBuffers[slot] = Shared.sharedBuffer;
            }

            // Allocate buffer if not already assigned
            if (RenderState.cacheBuffers[slot] == null) {
                RenderState.cacheBuffers[slot] = new int[Config.tileSize * Config.tileSize];
            }

            // Fill the whole tile with the cached value
            int i = Config.tileSize * Config.tileSize;
            while (i > 0) {
                i--;
                RenderState.cacheBuffers[slot][i] = txId;
            }

            // Create image if image mode is enabled
            if (Config.useImages) {
                RenderState.cacheImages[slot] = DrawUtil.createRgbImage(RenderState.cacheBuffers[slot], Config.tileSize, Config.tileSize, true);
            }
        }
        RenderState.cacheIndex = slot;
    }

    static void drawProfiler()
    {
        if(Config.profilerEnabled) {
            if (RenderState.statCount <= 0) {
                return;
            } else if (!RenderState.statsOn) {
                if (RenderState.paused) {
                    drawProfilerFullScreen();
                }
            } else if (!RenderState.fpsOverlay) {
                drawProfilerStats();
            } else {
                drawFpsOverlay();
            }
        }
    }

    static void drawProfilerFullScreen()
    {
        if(Config.profilerEnabled) {
            if (RenderState.statCount <= 0) {
                return;
            }
            Screen.setColor(0);
            Screen.fillCircle(0, 0, Screen.getFontSize(), Screen.getClipX());
            int i = RenderState.textColor;
            RenderState.textColor = 16777215;
            drawProfilerStats();
            RenderState.textColor = i;
        }
    }

    static void updateProfilerInput()
    {
        if(Config.profilerEnabled) {
            if (RenderState.statCount <= 0) {
                return;
            }
            if (Util.isSingle(16)) {
                RenderState.keyLastTime = System.currentTimeMillis();
                if (!RenderState.statsOn && RenderState.paused) {
                    RenderState.paused = false;
                    RenderState.statsOn = false;
                    RenderState.keyHeldTime = 0;
                    return;
                }
            }
            int keyHeld = Util.getHeldKey();
            if (keyHeld == 16) {
                long curTime = System.currentTimeMillis();
                RenderState.keyHeldTime += curTime - RenderState.keyLastTime;
                RenderState.keyLastTime = curTime;
                if (RenderState.keyHeldTime > 2000) {
                    if (!RenderState.statsOn && !RenderState.paused) {
                        RenderState.statsOn = true;
                        resetProfilerStats();
                    } else if (RenderState.statsOn && !RenderState.paused) {
                        RenderState.paused = true;
                        RenderState.statsOn = false;
                    }
                    RenderState.keyHeldTime = 0;
                }
            } else {
                RenderState.keyHeldTime = 0;
            }
            if (RenderState.paused) {
                if (keyHeld == 1 || keyHeld == 8) {
                    if (RenderState.scrollPos < 0) {
                        RenderState.scrollPos += 3;
                    }
                } else if (keyHeld == 2 || keyHeld == 14) {
                    if (RenderState.scrollPos > Screen.getClipX() - (RenderState.statSlots * (RenderState.rowHeight * 6))) {
                        RenderState.scrollPos -= 3;
                    }
                }
            }
        }
    }

}
