// The game's checkpoint in the record store: a finished quest saves the game there (QuestManager
// .finishAfterQuest). Its save() is written with the rest of the saving.
class Checkpoint {
    // the quest's end is a checkpoint: the game is saved (Game.saveGame, format at GameState.loadRecords)
    static void save() {
        Game.saveGame();
    }
}
