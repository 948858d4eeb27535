/** The road vehicle of the bonus stages 8 and 10 (record type 47): drives up the map by itself, steered sideways. */
public class BackgroundActor extends Player2 {
	public static int cursorX, cursorY, flashTimer, scrollSpeed, viewWidth, stepCount;
	public static boolean cursorActive, showFocus, triggered;
	public static Actor grabbedActor;

	/** In a bonus stage the vehicle is the camera target. */
	void reset() {
		super.reset();
		if (GameScreen.bonusStage) {
			GameScreen.setCameraTarget(this, true, 0);
		}
	}

	/** Speed [6] (default 4 px per 40 ms), doubled by key 1, halved by key 2. */
	void think() {
		updated = true;
		speed = this == GameScreen.activeTarget ? arg(6, 1024) * (key(1) ? 4 : key(2) ? 1 : 2) / 2 : 0;
		// the road scrolls by the vertical velocity (negative = up the map)
		scrollSpeed = -speed;
		// the road actor drawn under the touch cursor is held while the pointer stays down
		grabbedActor = null;
		for (int i = 0; cursorActive && i < GameScreen.entities.size(); i++) {
			Actor a = (Actor) GameScreen.entities.elementAt(i);
			if (a != this && (a.flags & 0x8000000) == 0 && Math.abs(a.screenX - cursorX) < 16 && Math.abs(a.screenY - cursorY) < 16) {
				grabbedActor = a;
			}
		}
	}

	/** Up the map, steered within 60 px of the road centre (x 200); the map top ends the stage. */
	void move() {
		posY -= scaleSpeed(speed);
		if (speed != 0) {
			posX = GameScreen.clamp(posX + dirX() * scaleSpeed(768), 140 << 8, 260 << 8);
		}
		if (posY < 20 << 8) {
			GameScreen.isPlaying = true;
		}
		initBounds();
	}
}
