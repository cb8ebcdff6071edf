// Where map 0's content sits in the world, relative to the positions the loader writes for its
// characters (GameController.loadStage 309): the map packs place the map at the world's origin.
class MapOffset {
    static int x;
    static int y;
}
