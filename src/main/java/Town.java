// The town's rules as its buildings (Unit) use them: the tiles a building holds on the collision map
// (GameState.tileFlags: bit 1 fences, bit 2 the other buildings, bit 32 the buildings walkers may not cross,
// as Unit.computeLayer gives them), where a building may stand, the walkers the town's people send out, and
// the action a walker carries out on a building (an action record, see Game.newAction).
class Town {
    // the collision bits a building can hold
    static final int BUILDING_BITS = 1 | 2 | 32;
    // one town walker for this many free workers (Game.statusValues[1])
    static final int PEOPLE_PER_WALKER = 5;

    // walkers the town's free workers have sent out so far
    static int walkerLimit;

    // The footprint of width x height tiles at (col, row) takes the building's bits / gives them back.
    // (QuestManager.setCollisionBitsRaw sets bits, QuestManager.setCollisionBits clears them.)
    static void placeTiles(int col, int row, int width, int height, int bits) {
        QuestManager.setCollisionBitsRaw(col, row, width, height, bits);
    }

    static void liftTiles(int col, int row, int width, int height, int bits) {
        QuestManager.setCollisionBits(col, row, width, height, bits);
    }

    // A building left the map: its footprint keeps none of the building bits but `keep`.
    static void clearTiles(int col, int row, int width, int height, int keep) {
        QuestManager.setCollisionBits(col, row, width, height, BUILDING_BITS & ~keep);
    }

    // The footprint lies inside the map.
    static boolean isInside(int col, int row, int width, int height) {
        return QuestManager.fitsInMap(col, row, width, height);
    }

    // The unit (lifted from the map or not placed yet) fits where it stands: inside the map, on tiles no
    // building, walker, monster or the player holds.
    static boolean canPlace(Unit unit) {
        return QuestManager.canPlaceBlock(unit);
    }

    // The town's free workers grew past the walkers they sent out: one more walker comes (nextWorker).
    static boolean isOverLimit(int people) {
        return people / PEOPLE_PER_WALKER > walkerLimit;
    }

    static void applyLimit(int people) {
        walkerLimit = people / PEOPLE_PER_WALKER;
    }

    // A new walker comes into the town (at a free spawn point); null when there is none.
    static MobileEntity nextWorker() {
        return QuestManager.createRandomSprite();
    }

    // How long (ms) a walker works on a building for the action (the action record's duration).
    static int bonusFor(int action) {
        return QuestManager.getTimingFor(action);
    }

    // The player stops where he is: his route ends (the action he is carrying out, whose building calls this,
    // is cleared by MobileEntity.advanceQueued once the building is done with it, and read until then).
    static void cancelAction() {
        Game.player.stopRoute();
    }

    // The walker whose action record this is ([0] its handle in Game.entities); null for no record.
    static MobileEntity ownerOf(int[] action) {
        return QuestManager.getSpriteRecord(action);
    }

    // The template the action record names ([10] its table, [11] its id).
    static SpriteData recordOf(int[] action) {
        return Game.lookup(action[10], action[11]);
    }
}
