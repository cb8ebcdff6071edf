import javax.microedition.midlet.MIDlet;

// The MIDlet's JAD properties (read at loading stage 205, kept as Game.jadParams): its version and the
// store's offers. Offer n (1..4) is described by the properties "<key><n>": the value of currency key
// ("Cash", "Coin") is the offer's price or amount in it, "Label<n>" its label, "AltLabel<n>" its other label.
class JadParams {
    MIDlet midlet;
    // MIDlet-Version, "major.minor.patch"
    String version;

    JadParams(MIDlet midlet) {
        this.midlet = midlet;
        this.version = midlet.getAppProperty("MIDlet-Version");
    }

    String getValue(int offer, String key) {
        return midlet.getAppProperty(key + offer);
    }

    String getLabel(int offer) {
        return getValue(offer, "Label");
    }

    String getAltLabel(int offer) {
        return getValue(offer, "AltLabel");
    }
}
