// What the player takes from one of the shop's two offers (MenuScreen, the offer panel: Game.createPet). The player
// names it (one of the texts 2157..2166: setLook).
class Pet {
    // the first and last of the names a pet can get
    static final int FIRST_NAME = 2157;
    static final int LAST_NAME = 2166;

    SpriteData offer;
    // its name (text id)
    int look;

    Pet(SpriteData offer) {
        this.offer = offer;
        look = FIRST_NAME;
    }

    void setLook(int name) {
        look = name < FIRST_NAME || name > LAST_NAME ? FIRST_NAME : name;
    }
}
