// The pixel effects' parameters as MenuScreen sets them around a drawing
// (GameLoopCanvas.enableFeature / disableFeature turn an effect on and off).
class Blend {
    // parameter `param` of effect `effect` (12: the alpha of what is drawn, param 1, 0..255); an effect this
    // build leaves out (Config2.featureNEnabled off) has no parameters and draws as if it were off
    static void setAlpha(int effect, int param, int value) {
        if (GameLoopCanvas.featureParams != null && GameLoopCanvas.featureParams[effect] != null) {
            ColorFilters.setParam(effect, param, value);
        }
    }
}
