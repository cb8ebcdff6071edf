// The dynamic sprite slots (ClipState.slots, ImageScaler): each slot holds the ids of the dynamic sprites
// loaded into it (Game.requestDynamicSprite) up to its size; releasing a slot drops its sprites' images
// (built again when drawn next) and forgets them. Slots: 0 system, 1 world, 2 menus, 3 units (SpriteSlotIds).
class SpriteSlots {
    static void init(int count) {
        ImageScaler.allocateSlots(count);
    }

    // slot holds up to size sprites from now on
    static void assign(int slot, int size) {
        ImageScaler.allocateSlot(slot, size);
    }

    // sprite id (Game.sprites) joins slot, if the slot has room and does not hold it yet
    static void add(int slot, int id) {
        if (ClipState.slots == null || ClipState.slots[slot] == null) {
            return;
        }
        short[] ids = ClipState.slots[slot];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return;
            }
            if (ids[i] == -1) {
                ids[i] = (short) id;
                ClipState.slotStates[slot][i] = Game.sprites[id];
                return;
            }
        }
    }

    static void release(int slot) {
        if (ClipState.slots == null || ClipState.slots[slot] == null) {
            return;
        }
        for (int i = 0; i < ClipState.slots[slot].length; i++) {
            if (ClipState.slotStates[slot][i] != null) {
                ClipState.slotStates[slot][i].releaseImages(-1);
            }
        }
        ImageScaler.clearSlot(slot);
    }
}
