/**
 * Menu bounds are fixed numbers plus ViewConstants edges, e.g. menuLeft = 1566 - 524 = 1042. They
 * are fixed once the interface initializes.
 */
interface MenuOffsets {
    final int menuLeft = 1566 + ViewConstants.leftEdgeA;
    final int menuTop = 819 + ViewConstants.topEdgeA;
    final int menuRight = 1638 + ViewConstants.rightEdgeA;
    final int menuBottom = 675 + ViewConstants.bottomEdgeA;
    final int menuWidth = 1314 + ViewConstants.leftEdgeB;
    final int menuHeight = 945 + ViewConstants.topEdgeB;
}
