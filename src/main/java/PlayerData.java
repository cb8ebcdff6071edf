// The player's progress as the quests read it: the data tables, rewards, the action counts, registered quests.
class PlayerData {
    // the records of a data table
    static SpriteData[] loadTable(int table) {
        return QuestFlow.getTemplates(table);
    }

    // a quest's reward of a balance (0 coins, 2 experience, 5 energy)
    static void addReward(int stat, int amount) {
        QuestFlow.addResource(stat, amount);
    }

    // how often the player's characters did the action (Game.counters, QuestFlow.countAction)
    static int getActionCount(int action) {
        return Game.counters == null || action < 0 || action >= Game.counters.length ? 0 : Game.counters[action];
    }

    // the game saves by itself after each step of a quest (Config2.autoSave)
    static boolean isAutoSave() {
        return Config2.autoSave;
    }

    // the quest (by id) has its slot in GameState.questRecords
    static boolean isRegistered(int quest) {
        return QuestManager.findQuestSlot(quest) > -1;
    }
}
