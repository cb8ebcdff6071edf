// Labels of the player's stats (QuestFlow's stats 0..8) for the messages that show a change of one: short
// for a counter ("+5"), long for a sentence. Empty until the text that names them is loaded.
class Labels {
    static String[] shortLabels = {"", "", "", "", "", "", "", "", ""};
    static String[] longLabels = {"", "", "", "", "", "", "", "", ""};
}
