/*
 * Drives a GameLoopCanvas frame by frame, with its update emptied, and checks the pressed, down
 * and released states DebugConsole reports after each beginFrame.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameLoopCanvasTest {
    static GameLoopCanvas canvas;

    @BeforeClass
    public static void loop() throws Exception {
        Emulator.start();
        canvas = new GameLoopCanvas(null, null) {
            void update() {
            }
        };
        canvas.startLoop();
    }

    @Test
    public void aKeyIsPressedThenHeldThenReleasedFrameByFrame() {
        // Code -5 shows up as key 5: pressed for one frame only, then down until released, then
        // released for one frame, then neither.
        canvas.keyPressed(-5);
        canvas.beginFrame();
        assertTrue(DebugConsole.isKeyPressed(5));
        canvas.beginFrame();
        assertFalse(DebugConsole.isKeyPressed(5));
        assertTrue(DebugConsole.isKeyDown(5));
        canvas.keyReleased(-5);
        canvas.beginFrame();
        assertTrue(DebugConsole.isKeyReleased(5));
        canvas.beginFrame();
        assertFalse(DebugConsole.isKeyDown(5) || DebugConsole.isKeyReleased(5));
    }

    @Test
    public void keypadDigitsActAsArrowsAndSoftKeysReleaseOnTheirOwn() {
        canvas.keyPressed(Canvas.KEY_NUM2);
        canvas.beginFrame();
        assertTrue(DebugConsole.isKeyPressed(1));
        canvas.keyReleased(Canvas.KEY_NUM2);
        // Code -6 is key 18; it reads as released on the next frame though keyReleased is never
        // called for it.
        canvas.keyPressed(-6);
        canvas.beginFrame();
        assertTrue(DebugConsole.isKeyPressed(18));
        canvas.beginFrame();
        assertTrue(DebugConsole.isKeyReleased(18));
    }
}
