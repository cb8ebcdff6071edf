// An animation played once or looped at a point of the world, over the town (Game.effects, kept by
// GameLogic.addEffect/removeEffect and run by Events) or over a menu (Game.activeEffect).
class Effect {
    // the animation played (Events.count)
    int kind;
    // the sprite sheet (index of Game.sprites) it plays from, -1 for the effects sheet Game.effectSprite
    int type;
    // world position of the animation's pivot
    int x;
    int y;
    Pauser animation;
    int palette;
    boolean visible = true;
    // true while the effect shows a scripted moment the town waits for (Events.isBusy)
    boolean blocking;

    // plays animation anim of sprite sheet `sheet` at the world point, loops times (-1: until removed)
    Effect(int x, int y, int sheet, int anim, int palette, int loops) {
        this(x, y, Game.sprites[sheet], anim, palette, loops);
        type = sheet;
    }

    Effect(int x, int y, ClipState sheet, int anim, int palette, int loops) {
        this.kind = anim;
        this.type = -1;
        this.x = x;
        this.y = y;
        this.palette = palette;
        animation = new Pauser(sheet, Actor.toScreenX(x), Actor.toScreenY(y));
        animation.setAnim(anim, loops, true);
    }

    // the town effect of this kind (animation kind of the effects sheet), looping at the middle of the
    // view, registered in Game.effects; null while the effects sheet is not loaded or every slot is taken
    static Effect spawn(int kind) {
        if (Game.effectSprite == null) {
            return null;
        }
        int cx = GameLogic.cameraCenterX() >> Config2.fixedShift;
        int cy = GameLogic.cameraCenterY() >> Config2.fixedShift;
        Effect effect = new Effect(cx, cy, Game.effectSprite, kind, 0, -1);
        if (GameLogic.addEffect(effect) < 0) {
            return null;
        }
        return effect;
    }

    void setVisible(boolean shown) {
        visible = shown;
    }

    void update(int delta) {
        animation.advance(delta);
    }

    void draw() {
        if (!visible) {
            return;
        }
        animation.getSpriteSet().setPalette(palette);
        animation.moveTo(Actor.toScreenX(x), Actor.toScreenY(y));
        animation.paint();
    }
}
