// The walkers on the stage as the quests look for them. (The stage's sound cues, playEffect and stopEffect,
// belong to the sound engine.)
class Stage {
    // The walker of the map whose definition (table 9) has the given id, the monster a quest names; null if
    // none is on the map.
    static MobileEntity findMobile(int id) {
        for (int i = 0; i < Game.entities.length; i++) {
            MobileEntity mobile = Game.entities[i] instanceof MobileEntity ? (MobileEntity) Game.entities[i] : null;
            if (mobile != null && mobile.definition != null && mobile.definition.group == id) {
                return mobile;
            }
        }
        return null;
    }
}
