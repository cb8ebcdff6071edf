/**
 * Returns ClipState.cropRegion's result for the buffer, passing null as the last argument.
 */
public class PixelUtil {
static final int[] cropPixels(int pixels[], int width, int height, int mode)
  {
    return ClipState.cropRegion(pixels, width, height, mode, null);
  }
}
