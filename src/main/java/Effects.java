// Starts effects (Effect): an animation of a sprite sheet played at a point of the world.
class Effects {
    // Plays animation anim of sprite sheet (Game.sprites index) in palette at the world point (x, y), loops
    // times (-1: until removed), kept in list 0 Game.particles, 1 Game.popups or 2 Game.effects; null when
    // that list is full.
    static Effect spawn(int x, int y, int sheet, int anim, int palette, int loops, int list) {
        // The effect is built before its list is known to have room.
        Effect effect = new Effect(x, y, sheet, anim, palette, loops);
        int slot;
        if (list == 0) {
            slot = GameLogic.addParticle(effect);
        } else if (list == 1) {
            slot = GameLogic.addPopup(effect);
        } else {
            slot = GameLogic.addEffect(effect);
        }
        // A negative slot means the chosen list is full, so the effect is dropped and the caller
        // gets null.
        return slot < 0 ? null : effect;
    }
}
