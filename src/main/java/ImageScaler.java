/*
 * Scales an image into a pixel buffer and draws it, and manages per-slot arrays kept in ClipState.
 * drawScaledImage reads the image into ClipState.srcPixels and fills ClipState.destPixels by
 * nearest-neighbour sampling from srcW/srcH to destW/destH. It then passes destPixels to
 * GameCanvas.drawRgbOffset. The slot methods share four parallel arrays indexed by slot:
 * allocateSlots creates them, allocateSlot sizes one entry and clearSlot empties it. Each method
 * returns without effect when its Config2 switch is off.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageScaler {
static void drawScaledImage(Graphics g, Image image)
  {
    if(!Config2.pixelScaling || !Config2.imageScaling)
      return;
    // Skips the work only when both destination dimensions are zero.
    if(ClipState.destW == 0 && ClipState.destH == 0)
      return;
    if(image == null)
      return;
    ByteUtil.readRgbPixels(image, ClipState.srcPixels, 0, ClipState.srcW, 0, 0, ClipState.srcW, ClipState.srcH);
    if(ClipState.useShift)
    {
      if(ClipState.shiftX == 1 && ClipState.shiftY == 1)
      {
        // each source pixel becomes a 2x2 block
        int srcPos = 0;
        int total = ClipState.srcW * ClipState.srcH;
        // rowStep is twice srcW, so these writes assume destW equals 2 * srcW; upper fills one
        // destination row and lower fills the row beneath it.
        int rowStep = ClipState.srcW << 1;
        int upper = 0;
        int lower = rowStep;
        int remaining = ClipState.srcW;
        while(srcPos < total)
        {
          int pixel = ClipState.srcPixels[srcPos++];
          ClipState.destPixels[upper++] = pixel;
          ClipState.destPixels[upper++] = pixel;
          ClipState.destPixels[lower++] = pixel;
          ClipState.destPixels[lower++] = pixel;
          if(--remaining == 0)
          {
            // After a source row, upper sits where lower's row began, so both skip one more
            // destination row. With srcW 3, upper ends at 6 and lower at 12; they move on to 12
            // and 18.
            upper += rowStep;
            lower += rowStep;
            remaining = ClipState.srcW;
          }
        }
      } else
      {
        for(int row = ClipState.destH - 1; row >= 0; row--)
        {
          // Rows and columns map back by right shift, so a shift of 2 repeats each source pixel
          // four times along that axis.
          int srcRow = (row >> ClipState.shiftY) * ClipState.srcW;
          int destPos = (row + 1) * ClipState.destW - 1;
          for(int col = ClipState.destW - 1; col >= 0; col--)
            ClipState.destPixels[destPos--] = ClipState.srcPixels[srcRow + (col >> ClipState.shiftX)];
        }
      }
    } else
    {
      for(int row = ClipState.destH - 1; row >= 0; row--)
      {
        // Without shifts the source row is row * srcH / destH, truncated; with srcH 3 and destH 5,
        // row 4 reads source row 2.
        int srcRow = ((row * ClipState.srcH) / ClipState.destH) * ClipState.srcW;
        int destPos = (row + 1) * ClipState.destW - 1;
        for(int col = ClipState.destW - 1; col >= 0; col--)
          ClipState.destPixels[destPos--] = ClipState.srcPixels[srcRow + (col * ClipState.srcW) / ClipState.destW];
      }
    }
    GameCanvas.drawRgbOffset(g, ClipState.destPixels, 0, ClipState.destW, 0, 0, ClipState.destW, ClipState.destH, false);
  }
/**
 * slot must be a valid index into the slot arrays, whose length allocateSlots sets to count.
 */
static void clearSlot(int slot)
  {
    if(!Config2.slotsEnabled)
    {
      return;
    } else
    {
      ClipState.slots[slot] = null;
      ClipState.slotStates[slot] = null;
      ClipState.slotFlags[slot] = 0;
      ClipState.slotCounts[slot] = 0;
      return;
    }
  }
static void allocateSlots(int count)
  {
    if(!Config2.slotsEnabled)
    {
      return;
    } else
    {
      ClipState.slots = new short[count][];
      ClipState.slotStates = new ClipState[count][];
      ClipState.slotFlags = new int[count];
      ClipState.slotCounts = new int[count];
      return;
    }
  }
static void allocateSlot(int slot, int size)
  {
    if(!Config2.slotsEnabled)
    {
      return;
    } else
    {
      ClipState.slotCounts[slot] = size;
      // Each entry of the new short array starts at -1, while the ClipState array beside it starts
      // with nulls.
      ClipState.slots[slot] = new short[size];
      ClipState.slotStates[slot] = new ClipState[size];
      for(int k = 0; k < ClipState.slots[slot].length; k++)
        ClipState.slots[slot][k] = -1;

      return;
    }
  }
}
