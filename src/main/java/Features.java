// Optional features of this build.
class Features {
    // the social network entries of the menus (Config2.socialEnabled)
    static boolean isSocialEnabled() {
        return Config2.socialEnabled;
    }
}
