/**
 * A record's header fields and links are flattened into one data array.
 */
class SpriteData {
    int type;
    int group;
    int[] data;
    int flags;

    public SpriteData() {
        // Type -1 has zero header and link sizes, so data starts as an empty array.
        load(-1, null, -1, null, null, -1);
    }

    public void load(int jId, String loc, int gid, int[] staticProps, int[] dynProps, int flags) {
        this.type = jId;
        group = gid;

        int staticSize = getHeaderSize();
        int dynSize = getDataSize();
        // Table types absent from the switches get zero sizes, and any get on such a record is out
        // of bounds.
        allocate(staticSize, dynSize);

        // flatten
        copyInto(staticProps, 0, staticSize);
        // Copies exactly as many values as the size; a null source leaves zeros, a shorter source
        // throws.
        copyInto(dynProps, staticSize, dynSize);

        this.flags = flags;
    }

    void allocate(int staticSize, int dynSize) {
        data = new int[staticSize + dynSize];
    }

    public int getHeaderSize() {
        return headerSizeOf(type);
    }

    /**
     * Header lengths per table type; types 6, 7 and any other value give 0.
     */
    public static int headerSizeOf(int jId) {
        switch (jId) {
            case 0:
                return 35;
            case 1:
                return 34;
            case 2:
                return 27;
            case 3:
                return 23;
            case 4:
                return 27;
            case 5:
                return 23;
            case 8:
                return 23;
            case 9:
                return 9;
            case 10:
                return 17;
            case 11:
                return 9;
            case 12:
                return 34;
            case 13:
                return 24;
            case 14:
                return 19;
            case 15:
                return 35;
            case 16:
                return 27;
            case 17:
                return 6;
            default:
                return 0;
        }
    }

    public int getDataSize() {
        return dataSizeOf(type);
    }

    /**
     * Type 9 has a header but no links.
     */
    public static int dataSizeOf(int jId) {
        switch (jId) {
            case 0:
                return 4;
            case 1:
                return 4;
            case 2:
                return 4;
            case 3:
                return 4;
            case 4:
                return 4;
            case 5:
                return 4;
            case 8:
                return 4;
            case 10:
                return 7;
            case 11:
                return 1;
            case 12:
                return 8;
            case 13:
                return 4;
            case 14:
                return 3;
            case 15:
                return 4;
            case 16:
                return 4;
            case 17:
                return 1;
            default:
                return 0;
        }
    }

    public void copyInto(int[] src, int startIndex, int limit) {
        if (src != null)
            for (int k = 0; k < limit; k++)
                data[startIndex + k] = src[k];
    }

    // Accessors
    public int get(int key) {
        return data[key];
    }

    public int getAt(int key) {
        // Links follow the header: link 2 of a type 0 record is data[37].
        return data[getHeaderSize() + key];
    }


    // Utils
    public static boolean isValid(int jId) {
        // Any non-negative id counts as valid.
        return jId > -1;
    }

    public boolean matchesGroup(int gid) {
        return group == gid;
    }

    public boolean matchesAnyGroup(int[] groups) {
        for (int i = 0; i < groups.length; i++)
            if (matchesGroup(groups[i]))
                return true;

        return false;
    }

    // A record is one row of a data table (see Game.readTable): type = its table, group = its id (unique over
    // all tables), data = the table's header fields then its links. The names below are the callers' names.

    // a header field (a number, a text id, a sprite or frame, a cost...)
    public int getField(int key) {
        return data[key];
    }

    public int getInt(int key) {
        return data[key];
    }

    public int getValue(int key) {
        return data[key];
    }

    // a link: the id of another record (or -1), kept after the header
    public int getRef(int key) {
        return getAt(key);
    }

    // a link names a record (-1: none)
    public static boolean isValidId(int id) {
        return isValid(id);
    }

    // whether this is the record with the given id
    public boolean hasTag(int id) {
        return matchesGroup(id);
    }
}
