/**
 * Keeps up to six hit boxes and tests a point against them relative to an origin. Each box is
 * packed into one int: x and y are signed byte offsets, and width and height are unsigned bytes.
 * setup and both constructors clear the list and then push one box, and each push grows the array
 * by exactly one slot. flags is a separate bit set that the boxes never read, and the interaction
 * hooks are empty defaults.
 */
class HitBoxSet {
    int[] entries;
    int count;

    int flags;

    public HitBoxSet() {
        // setup always pushes a box, so a default instance starts with count 1 and a zero-sized
        // box at 0,0, not an empty list.
        this(-1, 0, 0, 0, 0);
    }

    public HitBoxSet(int state, int x, int y, int width, int height) {
        setup(state, x, y, width, height);
    }

    /**
     * previousState plays no part: the list is simply emptied, leaving count 0 and entries null.
     */
    public void reset(int previousState) {
        clear();
    }

    public void setup(int state, int x, int y, int width, int height) {
        clear();
        pushBox(x, y, width, height);
    }

    public void clear() {
        count = 0;
        entries = null;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    public void removeFlag(int flag) {
        flags &= ~flag;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void addBoxFrom(int[] box) {
        pushBox(box[0], box[1], box[2], box[3]);
    }

    public void pushBox(int ox, int oy, int width, int height) {
        // at most 6 boxes
        if (count >= 6)
            return;
        storeEntry(count++, ox, oy, width, height);
    }

    void storeEntry(int index, int startX, int startY, int width, int height) {
        // create new bigger array
        int[] exp = new int[index + 1];
        if (entries != null)
            for (int k = 0; k < index; k++)
                exp[k] = entries[k];
        entries = exp;

        // one byte each: x, y, width, height
        entries[index] = 0;
        // Every field is masked to 8 bits, so out-of-range values wrap: a width of 300 is stored
        // as 44.
        entries[index] |= ((startX) & 0xFF);
        entries[index] |= ((startY) & 0xFF) << 8;
        entries[index] |= (((width) & 0xFF) << 16);
        entries[index] |= (((height) & 0xFF) << 24);
    }

    public boolean intersects(int px, int py, int originX, int originY) {
        for (int k = 0; k < count; k++) {
            // signed offsets
            int x = entries[k] & 0xFF;
            // A stored x of 0xF0 has bit 7 set and becomes -16 after sign extension.
            if ((x & 128) != 0) x |= 0xFFFFFF00;
            int y = (entries[k] >> 8) & 0xFF;
            if ((y & 128) != 0) y |= 0xFFFFFF00;

            // Width and height are masked back to 0..255, even for the top byte, whose shift would
            // otherwise drag the sign bit down.
            if (Game.overlaps(px, py, x + originX, y + originY, (entries[k] >> 16) & 0xFF, (entries[k] >> 24) & 0xFF))
                return true;
        }

        return false; // no match
    }

    public boolean canInteract() {
        return true;
    }

    public void onRelease() {
    }

    public void notifyDirector() {
    }

    public void interact() {
    }
}
