import javax.microedition.lcdui.Graphics;

// The mark a tap that the town acted on leaves (GameController's touch handling): a ring growing at the
// tapped point for DURATION ms, drawn over the frame (Game.update).
class ActionFeedback {
    static final int DURATION = 300;
    static final int RADIUS = 16;
    static boolean active;
    static int x;
    static int y;
    static int elapsed;

    static void setActive(boolean on) {
        active = on;
        if (on) {
            x = TouchInput.getX();
            y = TouchInput.getY();
        }
    }

    // starts the mark over
    static void reset() {
        elapsed = 0;
    }

    static void update(Graphics g, int ms) {
        if (!active) {
            return;
        }
        elapsed += ms;
        if (elapsed >= DURATION) {
            active = false;
            return;
        }
        int r = 4 + RADIUS * elapsed / DURATION;
        g.setColor(0xFFFFFF);
        g.drawArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
    }
}
