/**
 * Static, non-final layout numbers. MenuOffsets adds the edge fields to its menu bounds once, when
 * it initializes, so later changes to them do not reach those bounds.
 */
class ViewConstants {
  public static int kitWidth = 40;
  
  public static int kitHeight = 22;
  
  public static int kitLeft = 180;
  
  public static int kitRight = 240;
  
  public static int leftEdgeA = -524;
  
  public static int topEdgeA = -327;
  
  public static int leftEdgeB = -524;
  
  public static int topEdgeB = -327;
  
  public static int rightEdgeA = -561;
  
  public static int bottomEdgeA = -154;
  
  public static int ballBounce = 24;
  
  public static int minSpeed = 5;
}
