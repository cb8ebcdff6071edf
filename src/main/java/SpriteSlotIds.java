// The sizes of the dynamic sprite slots (SpriteSlots.assign): how many sprites each may hold.
interface SpriteSlotIds {
    int SYSTEM = 16;

    int WORLD = 64;

    int MENU = 32;

    int UNITS = 64;
}
