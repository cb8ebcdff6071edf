class SpriteData {
    int type;
    int group;
    int[] data;
    int flags;

    public SpriteData() {
        load(-1, null, -1, null, null, -1);
    }

    public void load(int jId, String loc, int gid, int[] staticProps, int[] dynProps, int flags) {
        this.type = jId;
        group = gid;

        int staticSize = getHeaderSize();
        int dynSize = getDataSize();
        allocate(staticSize, dynSize);

        // flatten
        copyInto(staticProps, 0, staticSize);
        copyInto(dynProps, staticSize, dynSize);

        this.flags = flags;
    }

    void allocate(int staticSize, int dynSize) {
        data = new int[staticSize + dynSize];
    }

    public int getHeaderSize() {
        return headerSizeOf(type);
    }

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
        return data[getHeaderSize() + key];
    }


    // Utils
    public static boolean isValid(int jId) {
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

}
