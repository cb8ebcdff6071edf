// A pet the player takes from one of the shop's two offers (MenuScreen; the offers are table 13 records,
// read with getField: 2 the offer's name text, 3 sprite sheet, 4 frame, 9 the offer's price, 10 the food
// (balance 8) it takes to raise, 11 the premium currency that raises it at once, 19 the text of its
// trait). The player names it (one of the texts 2157..2166) and raises it; a raised pet joins his belongings.
class Pet {
    // the first and last of the names a pet can get
    static final int FIRST_NAME = 2157;
    static final int LAST_NAME = 2166;

    SpriteData offer;
    // how it is drawn (Util.drawPet): sprite sheet and frame
    int type;
    int subtype;
    // its name (text id)
    int look;
    boolean raised;

    Pet(SpriteData offer) {
        this.offer = offer;
        type = offer.getField(3);
        subtype = offer.getField(4);
        look = FIRST_NAME;
    }

    int getCost() {
        return offer.getField(10);
    }

    int getPremiumCost() {
        return offer.getField(11);
    }

    // the texts its panel shows: its name, its kind, its trait
    int getFirstStat() {
        return look;
    }

    int getSecondStat() {
        return offer.getField(2);
    }

    int getThirdStat() {
        return offer.getField(19);
    }

    void setLook(int name) {
        look = name < FIRST_NAME || name > LAST_NAME ? FIRST_NAME : name;
    }

    // paid for: the pet is raised and the player has it
    void complete() {
        raised = true;
        Game.grantItem(offer, 1);
    }
}
