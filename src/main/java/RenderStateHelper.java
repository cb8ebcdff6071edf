/*
 * Bridges GameLoopCanvas touch state to the game and draws two pixel effects on int ARGB data.
 * initState allocates the per-pointer arrays once and clears the actions. latchState turns the
 * pressed, released and dragged flags into actions 1, 2 and 3 and copies pointer positions into
 * the slot fields. commitPendingState turns 1 into 4 and 2 into 0 and copies slot positions into
 * the delta fields. With Config2.touchEnabled off these steps do nothing, and the per-pointer
 * arrays are touched only when Config2.maxPointers exceeds 1.
 */
import javax.microedition.lcdui.Graphics;

public class RenderStateHelper {

  /**
   * These one-line readers all query pointer 0.
   */
  static final int readSlotIndex() { return GameLoopCanvas.getPointerSlotX(0); }
  
  static final boolean isSlotSet() { return GameLoopCanvas.isHeldAny(0); }

  static final int readSlotCount() { return GameLoopCanvas.getPointerAction(0); }

  static final boolean isSlotActive() { return GameLoopCanvas.isPressedType1(0); }

  static final boolean isSlotReady() { return GameLoopCanvas.isPressedType3(0); }

  static final void setSlotMode(int mode) { GameLoopCanvas.setPointerAction(0,mode); }

  static final int readSlotValue() { return GameLoopCanvas.getPointerSlotY(0); }

  /**
   * Each channel becomes dst * 256 / (255 - src), capped at 255, and a full src channel gives 255;
   * alpha fills the top byte. For example, dst 64 with src 127 gives 16384 / 128 = 128, and dst
   * 100 with src 155 gives 256, capped to 255.
   */
  static final void blendPixels(int[] src, int srcPos, int srcOff, int srcStep, int[] dst, int dstPos, int dstStep, int dstEnd, int pixelCount, int colStep, int alpha) {
    // dst is written from index 0 upward, one slot per pixel; dstPos, dstStep and dstEnd only
    // count rows.
    int dstRow = 0;
    int alphaMask = 0xff;
    // Stops only when y equals dstEnd exactly, so dstEnd must be dstPos plus a whole number of
    // dstStep.
    for (int y = dstPos; y != dstEnd; y += dstStep) {
      // Each row restarts the source at srcPos + srcOff and steps colStep per pixel.
      int srcRow = srcPos + srcOff;
      // Runs pixelCount + 1 times per row.
      for (int x = pixelCount; x >= 0; x--) {
        int db = dst[dstRow]; int sb = src[srcRow];
        int dr = (db & 0xff0000) >> 16; int dg = (db & 0xff00) >> 8; int dbBlue = (db & 0xff);
        int sr = (sb & 0xff0000) >> 16; int sg = (sb & 0xff00) >> 8; int sbBlue = (sb & 0xff);
        int outR = sr == 0xff ? 0xff : ((dr << 8) / (0xff - sr)); if (outR > 0xff) outR = 0xff; 
        int outG = sg == 0xff ? 0xff : ((dg << 8) / (0xff - sg)); if (outG > 0xff) outG = 0xff; 
        int outB = sbBlue == 0xff ? 0xff : ((dbBlue << 8) / (0xff - sbBlue)); if (outB > 0xff) outB = 0xff; 
        dst[dstRow] = (alpha << 24) | (outR << 16) | (outG << 8) | outB;
        srcRow += colStep; dstRow++;
      }
      srcPos += srcStep;
    }
  }

  static final void resetSlot() { GameLoopCanvas.swapPointer(0); }

  static final int readSlotCounter() { return GameLoopCanvas.getPointerY(0); }

  /**
   * A press or release therefore reads as 1 or 2 until the next call, which moves it to held or
   * none.
   */
  static final void commitPendingState() {
    if (!Config2.touchEnabled) {
      return;
    } else {
      switch (GameLoopCanvas.pointerAction) {
          case 1:
            setSlotMode(4);
            break;
          case 2:
            setSlotMode(0);
            break;
      }
      GameLoopCanvas.pointerDeltaX = GameLoopCanvas.slotX;
      GameLoopCanvas.pointerDeltaY = GameLoopCanvas.slotY;
      if (Config2.maxPointers <= 1) {
        return;
      } else {
        for (int i = 0; i < Config2.maxPointers; i++) {
          switch (GameLoopCanvas.actions[i]) {
              case 1:
                GameLoopCanvas.setPointerAction(i,4);
                break;
              case 2:
                GameLoopCanvas.setPointerAction(i,0);
                break;
          }
          GameLoopCanvas.pointerDeltaXs[i] = GameLoopCanvas.slotXs[i];
          GameLoopCanvas.pointerDeltaYs[i] = GameLoopCanvas.slotYs[i];
        }
        return;
      }
    }
  }

  /**
   * Stores win only with touch on and more than one pointer; otherwise it is ignored.
   */
  protected static void setCurrentWindow(int win) {
    if (Config2.touchEnabled && Config2.maxPointers > 1) {
      GameLoopCanvas.pointerIndex = win;
    } else {
      return;
    }
  }

  /**
   * Draws the line two pixels wide across the minor axis, splitting alpha by the fractional minor
   * coordinate and fading linearly from fade1 to fade2. The major axis is the larger of |dx| and
   * |dy|, and endpoints and fades are swapped so it always steps upward. The loop stops before
   * xEnd, so the end point is excluded and a zero-length line draws nothing.
   */
  static void drawAntialiasedLine(Graphics g, int x1, int y1, int x2, int y2, int color, int fade1, int fade2) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
      if (x2 < x1) {
        int t = x1; x1 = x2; x2 = t;
        t = y1; y1 = y2; y2 = t;
        t = fade1; fade1 = fade2; fade2 = t;
      }
      dx = x2 - x1;
      int dyFull = y2 - y1;
      // Minor-axis step per major pixel in 16.16 fixed point; the fade below steps the same way.
      int yPerpStep = dx == 0 ? 0 : (dyFull << 16) / dx;
      int yPerp = (y1 << 16) + yPerpStep * (x1 - x1);
      // sampling starts one step past the start point
      yPerp += yPerpStep;
      int xEndFull = y2 << 16;
      int pEndAdj = xEndFull + yPerpStep * (x2 - x2);
      int cPerpStep = dx == 0 ? 0 : ((fade2 - fade1) << 16) / dx;
      int[] buf = BufferPool.acquire(null);
      int cPerp = fade1 << 16;
      boolean drawn = false;
      int perpStart = x1;
      // The major range is clipped to the clip rectangle, and the minor position and fade are
      // advanced by the pStart skipped pixels.
      int xStart = x1 > GameLoopCanvas.getClipX(g) ? x1 : GameLoopCanvas.getClipX(g);
      int xEnd = x2 < GameLoopCanvas.getClipX(g) + GameLoopCanvas.getClipWidth(g) ? x2 : GameLoopCanvas.getClipX(g) + GameLoopCanvas.getClipWidth(g);
      int pStart = xStart - perpStart;
      yPerp += yPerpStep * pStart;
      cPerp += cPerpStep * pStart;
      int pEnd = GameLoopCanvas.getClipY(g) + GameLoopCanvas.getClipHeight(g);
      int clipGfx = GameLoopCanvas.getClipY(g);
      for (int p = xStart; p < xEnd; p++) {
        int cStart = yPerp >> 16;
        // Pixels outside the minor clip range are skipped until the line enters it; once the line
        // has drawn and leaves, a straight line cannot come back, so the loop breaks.
        if (cStart < clipGfx || cStart >= pEnd) {
          yPerp += yPerpStep; cPerp += cPerpStep;
          if (!drawn) continue;
        } else {
          drawn = true;
          int cSt = yPerp & 0xffff;
          // The weights are the fraction's complement and the fraction, top 8 bits each, times the
          // fade held as fade << 16, masked to the alpha byte. With fraction 0x8000 and fade 255:
          // 127 * 255 = 32385 gives alpha 0x7E, and 128 * 255 = 32640 gives 0x7F. color is ORed
          // in, so its own top byte adds into the alpha.
          buf[0] = color | ((0xffff - cSt >> 8) * cPerp & 0xff000000);
          buf[1] = color | ((cSt >> 8) * cPerp & 0xff000000);
          ByteUtil.drawRgbPixels(g, buf, 0, 1, p, cStart, 1, 2, true); yPerp += yPerpStep; cPerp += cPerpStep; continue;
        }
        break;
      }
    } else {
      // Mirrors the branch above with x and y exchanged.
      if (y2 < y1) {
        int t = x1; x1 = x2; x2 = t;
        t = y1; y1 = y2; y2 = t;
        t = fade1; fade1 = fade2; fade2 = t;
      }
      dx = x2 - x1;
      dy = y2 - y1;
      int xPerpStep = dy == 0 ? 0 : (dx << 16) / dy;
      int xPerp = (x1 << 16) + xPerpStep * (y1 - y1);
      // sampling starts one step past the start point
      xPerp += xPerpStep;
      int xEndFull = x2 << 16;
      int pEndAdj = xEndFull + xPerpStep * (y2 - y2);
      int cPerpStep = dy == 0 ? 0 : ((fade2 - fade1) << 16) / dy;
      int cPerp = fade1 << 16;
      // Needs at least two entries.
      int[] arr = ClipState.scratchRow;
      boolean drawn = false;
      int perpStart = y1;
      int xStart = y1 > GameLoopCanvas.getClipY(g) ? y1 : GameLoopCanvas.getClipY(g);
      int xEnd = y2 < GameLoopCanvas.getClipY(g) + GameLoopCanvas.getClipHeight(g) ? y2 : GameLoopCanvas.getClipY(g) + GameLoopCanvas.getClipHeight(g);
      int pStart = xStart - perpStart;
      xPerp += xPerpStep * pStart;
      cPerp += cPerpStep * pStart;
      int pEnd = GameLoopCanvas.getClipX(g) + GameLoopCanvas.getClipWidth(g);
      int clipGfx = GameLoopCanvas.getClipX(g);
      for (int p = xStart; p < xEnd; p++) {
        int cStart = xPerp >> 16;
        if (cStart < clipGfx || cStart >= pEnd) {
          xPerp += xPerpStep; cPerp += cPerpStep;
          if (!drawn) continue;
        } else {
          drawn = true;
          int cSt = xPerp & 0xffff;
          arr[0] = color | ((0xffff - cSt >> 8) * cPerp & 0xff000000);
          arr[1] = color | ((cSt >> 8) * cPerp & 0xff000000);
          ByteUtil.drawRgbPixels(g, arr, 0, 2, cStart, p, 2, 1, true); xPerp += xPerpStep; cPerp += cPerpStep; continue;
        }
        break;
      }
    }
  }


  /**
   * Forwards to syncRenderState for pointer 0 only when touch is on and several pointers are
   * tracked.
   */
  static void setSlotValue(int slot, int val) {
    if (!Config2.touchEnabled) {
      return;
    } else {
      if (Config2.maxPointers > 1) {
        GameLoopCanvas.syncRenderState(0,slot,val);
      }
      return;
    }
  }

  static final boolean isSlotFlagged() { return GameLoopCanvas.isPressedType4(0); }

  /**
   * In one frame a press wins over a release and a release over a drag; a release also drops a
   * pending drag, and each consumed flag is cleared.
   */
  static final void latchState() {
    if (!Config2.touchEnabled) {
      return;
    } else {
      if (GameLoopCanvas.pressedFlag) {
        setSlotMode(1);
        GameLoopCanvas.pressedFlag = false;
      } else if (GameLoopCanvas.releasedFlag) {
        setSlotMode(2);
        GameLoopCanvas.releasedFlag = false;
        GameLoopCanvas.draggedFlag = false;
      } else if (GameLoopCanvas.draggedFlag) {
        setSlotMode(3);
        GameLoopCanvas.draggedFlag = false;
      }
      // This frame's position, later copied to pointerDeltaX/Y by commitPendingState.
      GameLoopCanvas.slotX = GameLoopCanvas.pointerX;
      GameLoopCanvas.slotY = GameLoopCanvas.pointerY;
      if (Config2.maxPointers <= 1) {
        return;
      } else {
        for (int i = 0; i < Config2.maxPointers; i++) {
          if (GameLoopCanvas.pressedArr[i]) {
            GameLoopCanvas.setPointerAction(i,1);
            GameLoopCanvas.pressedArr[i] = false;
          } else if (GameLoopCanvas.releasedArr[i]) {
            GameLoopCanvas.setPointerAction(i,2);
            GameLoopCanvas.releasedArr[i] = false;
            GameLoopCanvas.draggedArr[i] = false;
          } else if (GameLoopCanvas.draggedArr[i]) {
            GameLoopCanvas.setPointerAction(i,3);
            GameLoopCanvas.draggedArr[i] = false;
          }
          GameLoopCanvas.slotXs[i] = GameLoopCanvas.pointerXs[i];
          GameLoopCanvas.slotYs[i] = GameLoopCanvas.pointerYs[i];
        }
        return;
      }
    }
  }

  static final boolean isSlotPending() { return GameLoopCanvas.isPressedType0(0); }

  public static final void initState(){
    if (!Config2.touchEnabled) {
      return;
    } else {
      GameLoopCanvas.pointerAction = 0;
      if (Config2.maxPointers <= 1) {
        return;
      } else {
        // Allocated once, keyed on pressedArr being null; later calls only clear the actions.
        if (GameLoopCanvas.pressedArr == null) {
          GameLoopCanvas.pointerXs = new int[Config2.maxPointers];
          GameLoopCanvas.pointerYs = new int[Config2.maxPointers];
          GameLoopCanvas.pointerDeltaXs = new int[Config2.maxPointers];
          GameLoopCanvas.pointerDeltaYs = new int[Config2.maxPointers];
          GameLoopCanvas.slotXs = new int[Config2.maxPointers];
          GameLoopCanvas.slotYs = new int[Config2.maxPointers];
          GameLoopCanvas.actions = new int[Config2.maxPointers];
          GameLoopCanvas.pressedArr = new boolean[Config2.maxPointers];
          GameLoopCanvas.releasedArr = new boolean[Config2.maxPointers];
          GameLoopCanvas.draggedArr = new boolean[Config2.maxPointers];
        }
        for (int i = 0; i < Config2.maxPointers; i++) {
          GameLoopCanvas.actions[i] = 0;
        }
      }
    }
  }

  static final int readSlotTotal() { return GameLoopCanvas.getPointerX(0); }

  /**
   * rect must hold four ints, passed in order to hitPointer; without touch the result is false.
   */
  static final boolean checkRect(int[] rect) {
    if (Config2.touchEnabled) {
      return GameLoopCanvas.hitPointer(rect[0], rect[1], rect[2], rect[3]);
    } else {
      return false;
    }
  }

  static final boolean isSlotEnabled() { return GameLoopCanvas.isPressedType2(0); }

  // the single pointer as GameLoopCanvas and the menus name the members above: pointer 0's
  // action (0 none, 1 pressed, 2 released, 3 dragged, 4 held) and y, the frame's two steps
  // (commit last frame's press/release, then latch the new events), setup and reset
  static final boolean isPointerType0() { return isSlotPending(); }

  static final boolean isPointerType1() { return isSlotActive(); }

  static final boolean isPointerType2() { return isSlotEnabled(); }

  static final boolean isPointerType3() { return isSlotReady(); }

  static final boolean isPointerType4() { return isSlotFlagged(); }

  static final int pointerEvent() { return readSlotCount(); }

  static final int pointerY() { return readSlotCounter(); }

  static final void rotatePointer() { resetSlot(); }

  static final void beginPointerFrame() { commitPendingState(); }

  static final void updatePointerFrame() { latchState(); }

  static final void initPointer() { initState(); }

  /**
   * Same as initPointer: both run initState.
   */
  static final void clearPointer() { initState(); }

  static final void setPointerMode(int win) { setCurrentWindow(win); }

  /**
   * Does nothing unless touch is on with more than one pointer, as in setSlotValue.
   */
  static final void changePointerAction(int slot, int val) { setSlotValue(slot, val); }
}
