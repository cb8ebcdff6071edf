/*
 * Builds a GameCanvas on the emulator's default device and checks the screen size and device
 * numbers it reports, and that a key event reaches keyPressed as a keypad code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest {
    static int pressed;

    @BeforeClass
    public static void device() throws Exception {
        Emulator.start();
    }

    @Test
    public void defaultDeviceGetsTheWideScreenAndMapsItsKeys() {
        GameCanvas canvas = new GameCanvas() {
            protected void keyPressed(int keyCode) {
                pressed = keyCode;
            }
        };
        assertEquals(480, GameCanvas.screenWidth);
        assertEquals(360, GameCanvas.screenHeight);
        assertEquals(97, GameCanvas.deviceModel);
        assertEquals(50, GameCanvas.softwareMajor);
        assertEquals(480, canvas.backBuffer.getWidth());
        // keyDown gets the character in the upper 16 bits; '2' must reach the overridden
        // keyPressed as KEY_NUM2, captured in the static field.
        assertTrue(canvas.keyDown('2' << 16, 0));
        assertEquals(Canvas.KEY_NUM2, pressed);
        assertTrue(canvas.keyUp('2' << 16, 0));
    }
}
