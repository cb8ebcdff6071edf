// Sound ids (entries of the sound pack "/0", Audio's io section) that the menus name by purpose.
class SoundConfig {
    // a list is at its first or last line and cannot scroll further: the refusal sound (as for a key that
    // does nothing, MenuScreenController.updateSelectionMenu)
    static final int scrollLimitSound = 19;
}
