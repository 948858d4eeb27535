/** The player (record type 1) and the other characters the keys steer while they are the camera target. */
public class Player2 extends Effects {
	public static int blinkTimer, blinkFrame, mode, stepIndex, stepTarget, weaponType, spawnDirX = -1, spawnDirY, moveX, moveY;
	public static boolean locked;
	/** Direction for (dx, dy) at index 3 * dy + dx + 4 (0 right, 90 down). */
	static final int[] DIRS = {225, 270, 315, 180, 0, 0, 135, 90, 45};
	/** Types the action key takes hold of: those the touch code offers (5 15 30 32 41 58, 98) plus 33 and 56. */
	static final long GRAB_LO = 288232580543709216L | 1L << 33 | 1L << 56, GRAB_HI = 1L << 34;

	public Actor partner, mount, grabbed, lastTarget;
	public boolean isMoving, isAttacking, active;
	public int idleTimer, stepCount;

	static boolean key(int k) {
		return GameCanvas.isKeyHeld(k);
	}

	/** Horizontal key direction: -1 left (3, 7, 13), 1 right (4, 9, 15). */
	static int dirX() {
		return key(3) || key(7) || key(13) ? -1 : key(4) || key(9) || key(15) ? 1 : 0;
	}

	/** Vertical key direction: -1 up (1, 7, 9), 1 down (2, 13, 15). */
	static int dirY() {
		return key(1) || key(7) || key(9) ? -1 : key(2) || key(13) || key(15) ? 1 : 0;
	}

	static void resetSpawn() {
		spawnDirX = -1;
		spawnDirY = 0;
	}

	void reset() {
		if (maxHealth == 0) {
			maxHealth = 100;
		}
		super.reset();
		heldItem = grabbed = null;
		isMoving = false;
	}

	/** Faces step (0 right, 1 down, 2 left, 3 up) after a move into a new area. */
	void applyStep(int n) {
		stepCount += n;
		direction = (stepCount & 3) * 90;
	}

	/** Hands the keys to secondPlayer, and back. */
	void beginScene() {
		if (GameScreen.secondPlayer != null) {
			GameScreen.setCameraTarget(GameScreen.secondPlayer, false, 0);
		}
	}

	void endScene() {
		GameScreen.setCameraTarget(this, false, 0);
	}

	void think() {
		updated = true;
		isMoving = false;
		speed = 0;
		if (this != GameScreen.activeTarget) {
			return;
		}
		// the blink that # starts in god mode: on and off frame by frame
		if (blinkTimer > 0) {
			blinkTimer--;
			blinkFrame ^= 1;
		}
		int dx = dirX(), dy = dirY();
		if (dx != 0 || dy != 0) {
			direction = DIRS[3 * dy + dx + 4];
			speed = scaleSpeed(0x300);
			isMoving = true;
		}
		if (GameCanvas.isKeyPressed(5)) {
			// key 5 lets go of what is held, or takes hold of the object in front
			if (heldItem != null) {
				heldItem.setPosition(getAheadX(20 << 8), getAheadY(20 << 8), 0);
				heldItem = null;
			} else if (grabbed != null) {
				grabbed = null;
			} else if ((lastTarget = findActorAt(GRAB_LO, GRAB_HI)) != null) {
				if (lastTarget.type == 98) {
					heldItem = lastTarget;
				} else {
					grabbed = lastTarget;
				}
			}
		}
	}

	/** Steps along direction, each axis stopped by walls (layer-0 cells != 0) on its own. */
	void move() {
		if (speed != 0) {
			int x = getAheadX(speed), y = getAheadY(speed);
			if (!blocked(x, posY)) {
				posX = x;
			}
			if (!blocked(posX, y)) {
				posY = y;
			}
			currentTile = GameScreen.getTileAt(posX >> 8, posY >> 8);
			initBounds();
		}
	}

	/** Any non-zero collision cell under the 12x6 px foot box. */
	static boolean blocked(int x, int y) {
		x >>= 8;
		y >>= 8;
		return GameScreen.getTileAt(x - 6, y - 6) != 0 || GameScreen.getTileAt(x + 6, y - 6) != 0 || GameScreen.getTileAt(x - 6, y) != 0 || GameScreen.getTileAt(x + 6, y) != 0;
	}

	/** The steered actor touches what stands within 16 px of its feet. */
	void collide() {
		for (int i = 0; this == GameScreen.activeTarget && i < GameScreen.entities.size(); i++) {
			Actor a = (Actor) GameScreen.entities.elementAt(i);
			if (a != this && (a.flags & 0x8000000) == 0 && Math.abs(a.posX - posX) < 16 << 8 && Math.abs(a.posY - posY) < 16 << 8) {
				a.touch(this);
			}
		}
	}

	/** Not drawn on the off frames of a blink. */
	void draw() {
		if (blinkTimer <= 0 || blinkFrame == 0 || this != GameScreen.activeTarget) {
			super.draw();
		}
	}

	/** A carried object rides above the head, a grabbed one stays in front. */
	void postUpdate() {
		if (heldItem != null) {
			heldItem.setPosition(posX, posY + 1, posZ + (24 << 8));
		}
		if (grabbed != null) {
			grabbed.setPosition(getAheadX(20 << 8), getAheadY(20 << 8), grabbed.posZ);
		}
	}

	/** Loses d health unless just hurt; at 0 the game is over. */
	void hurt(int d) {
		if (hurtTimer <= 0) {
			hurtTimer = 1500;
			if ((health -= d) <= 0) {
				health = 0;
				GameScreen.setScreen(12);
			}
		}
	}
}
