// The rules systems of the minigames and the town's timed slots (GameLogic2), set up with the other systems
// once the data tables are loaded (loading stage 311).
class Scripts {
    static void init() {
        GameLogic2.initUnitBuffers();
        GameLogic2.initCounters();
        GameLogic2.initUnitGrid();
        GameLogic2.initCooldownArrays();
    }
}
