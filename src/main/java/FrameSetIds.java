/**
 * Seven groups of four int ids. Sets A to D are consecutive runs, while E, F and G end with an id
 * outside their run.
 */
interface FrameSetIds {
    public static final int[] frameSetA = {675, 676, 677, 678};
    public static final int[] frameSetB = {679, 680, 681, 682};
    public static final int[] frameSetC = {833, 834, 835, 836};
    public static final int[] frameSetD = {837, 838, 839, 840};
    public static final int[] frameSetE = {390, 391, 392, 697};
    public static final int[] frameSetF = {393, 394, 395, 696};
    public static final int[] frameSetG = {826, 827, 828, 698};
}
