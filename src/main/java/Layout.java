// Offsets and limits of MenuScreen's panels for this build (480x360): the texts sit where their rows put
// them, and the progress bar fills from 0 to barMax.
class Layout {
    static final int barMax = 100;
    static final int buttonTextOffset = 0;
    static final int headerOffset = 0;
    static final int labelOffset = 0;
    static final int rewardIconOffset = 0;
    static final int timerOffset = 0;
    static final int titleOffset = 0;
}
