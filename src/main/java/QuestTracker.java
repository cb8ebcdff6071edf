// Tells the quests what the player did with a building from its menus (MenuScreenController: 2 sped up
// with coins, 3 finished at once with premium currency): the event counts for the running quests.
class QuestTracker {
    void onUnitEvent(Unit unit, int event) {
        QuestManager.triggerEvent(event, unit.template, unit);
    }
}
