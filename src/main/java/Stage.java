// The walkers on the stage as the quests look for them. (The stage's sound cues, playEffect and stopEffect,
// belong to the sound engine.)
class Stage {
    // The walker of the map whose definition (table 9) has the given id, the monster a quest names; null if
    // none is on the map.
    static MobileEntity findMobile(int id) {
        for (int i = 0; i < Game.entities.length; i++) {
            MobileEntity mobile = mobileAt(i);
            if (mobile != null && mobile.definition != null && mobile.definition.group == id) {
                return mobile;
            }
        }
        return null;
    }

    // The walker in entity slot `slot` (a walker's handle is its slot), null if the slot holds none. The town's
    // quest bar (menu 9) goes through the slots from the walker it showed last, to the next that offers a quest.
    static MobileEntity mobileAt(int slot) {
        return Game.entities[slot] instanceof MobileEntity ? (MobileEntity) Game.entities[slot] : null;
    }
}
