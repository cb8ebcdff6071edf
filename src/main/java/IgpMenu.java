// Gameloft's in-game promotion (IGP): the store page of the publisher's other games, reached through the
// platform's browser. Its link is the JAD's URL-TEMPLATE-GAME; without it (as in the tests) there is no
// promotion. Loading stage 204 sets it up.
class IgpMenu {
    // the promotion's page, null when the JAD names none
    static String link;

    // Reads the promotion's link for a screen of width x height (the promotion's pages are the platform's).
    static void init(GloftOTSP midlet, JadParams params, int width, int height) {
        link = midlet.getAppProperty("URL-TEMPLATE-GAME");
        if (link != null && link.trim().length() == 0) {
            link = null;
        }
    }

    static boolean isAvailable() {
        return link != null;
    }
}
