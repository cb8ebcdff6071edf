// Small helpers a building's action uses.
class Utils {
    // The game thread waits (ms): the tutorial lets the player see what his tap did.
    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
