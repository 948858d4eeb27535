public final class GameScreen extends GameCanvas {
    private static int counter = 0;
    static int counter3;
    private static int[][][] framePixels;
    public static int cameraX;
    public static int cameraY;
    private static int pointerX;
    private static int pointerY;
    private static int dragX;
    private static int dragY;
    private static int animFrame;
    private static Sprite cursorSprite2;
    private boolean animating = false;
    private boolean drawPending = false;
    private static int drawX;
    private static int drawY;

    // Drops the 8 fractional bits of the coordinates and makes them relative to the camera.
    private static int[] applyOffset(int[] coords) {
        coords[0] = (coords[0] >> 8) - cameraX;
        coords[2] = (coords[2] >> 8) - cameraX;
        coords[1] = (coords[1] >> 8) - cameraY;
        coords[3] = (coords[3] >> 8) - cameraY;
        return coords;
    }

    private void updateAndDraw() {
        if (GameCanvas.mode == 1 || GameCanvas.mode == 9 || cursorSprite2 == null) {
            return;
        }
        // A pointer pair of -1000 means no position; anything else arms the cursor draw at that
        // point.
        final boolean hasTouch = pointerX != -1000 || pointerY != -1000;
        if (hasTouch) {
            drawPending = true;
            drawX = pointerX;
            drawY = pointerY;
        }
        // A drag position with both coordinates positive overrides the pointer position.
        if (dragX > 0 && dragY > 0) {
            drawX = dragX;
            drawY = dragY;
        }
        if (drawPending) {
            cursorSprite2.draw(GameCanvas.buffer, 0, 0, drawX, drawY, 0, 0, 0);
        }
        // Runs to the last frame, then stops and rewinds; clearing drawPending halts the frame-0
        // draw until a new pointer position arrives.
        if (animating && animFrame <= cursorSprite2.getFrameCount(0) - 1) {
            drawPending = false;
            cursorSprite2.draw(GameCanvas.buffer, 0, animFrame % cursorSprite2.getFrameCount(0), drawX, drawY, 0, 0, 0);
            if (animFrame == cursorSprite2.getFrameCount(0) - 1) {
                animating = false;
                animFrame = 0;
            }
        }
        // At x 239 or y 431 and beyond, a release fires there and the -1000 marker is restored.
        if (drawX < 239 && drawY < 431) {
            return;
        }
        pointerReleased(drawX, drawY);
        drawX = -1000;
        drawY = -1000;
    }
}
