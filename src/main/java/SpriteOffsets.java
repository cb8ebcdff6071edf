/**
 * Palette slots A to L cycle through Game's three palette slots, each cast to byte.
 */
interface SpriteOffsets {
  final byte paletteSlotA = (byte) Game.firstPaletteSlot;
  
  final byte paletteSlotB = (byte) Game.secondPaletteSlot;
  
  final byte paletteSlotC = (byte) Game.thirdPaletteSlot;
  
  final byte paletteSlotD = paletteSlotA;
  
  final byte paletteSlotE = paletteSlotB;
  
  final byte paletteSlotF = paletteSlotC;
  
  final byte paletteSlotG = paletteSlotA;
  
  final byte paletteSlotH = paletteSlotB;
  
  final byte paletteSlotI = paletteSlotC;
  
  final byte paletteSlotJ = paletteSlotA;
  
  final byte paletteSlotK = paletteSlotB;
  
  final byte paletteSlotL = paletteSlotC;
  
  /**
   * Each stride builds on the last from Game.strideUnit u: 1+4u, 1+12u, 1+20u, 1+21u, 1+29u,
   * 1+37u. For u = 2 these give 9, 25, 41, 43, 59, 75.
   */
  final int rowStride = 1 + 4 * Game.strideUnit;
  
  final int colStride = rowStride + 8 * Game.strideUnit;
  
  final int frameStride = colStride + 8 * Game.strideUnit;
  
  final int lineStride = frameStride + Game.strideUnit;
  
  final int blockStride = lineStride + 8 * Game.strideUnit;
  
  final int planeStride = blockStride + 8 * Game.strideUnit;
}
