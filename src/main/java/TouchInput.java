// The pointer as the game's touch code reads it: GameLoopCanvas's pointer 0, where it is, where it was the
// frame before, and this frame's action (RenderStateHelper.latchState: 1 pressed, 2 released, 3 dragged).
class TouchInput {
    static int getX() {
        return GameLoopCanvas.getPointerX(0);
    }

    static int getY() {
        return GameLoopCanvas.getPointerY(0);
    }

    static int getPrevX() {
        return GameLoopCanvas.pointerDeltaX;
    }

    static int getPrevY() {
        return GameLoopCanvas.pointerDeltaY;
    }

    static boolean isPressed() {
        return GameLoopCanvas.isPressedType1(0);
    }

    static boolean isReleased() {
        return GameLoopCanvas.isPressedType2(0);
    }

    static boolean isDragging() {
        return GameLoopCanvas.isPressedType3(0);
    }

    // the gesture is dropped: nothing happens until the pointer goes down again
    static void reset() {
        RenderStateHelper.clearPointer();
    }
}
