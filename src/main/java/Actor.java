/** A game object: identity, fixed-point (8 bit) position and motion, state, animation, activation, events, save blocks. */
public class Actor extends AnimatedActor {
	/** Scratch box; after animate() it holds this actor's box {l, t, r, b} in world fixed point. */
	public static int[] bounds = new int[4];
	/** Type masks (bit t of the low word = type t, of the high word = type 64 + t). */
	public static long targetMaskLow, targetMaskHigh, layerMaskHigh, layerMaskLow;
	public static boolean triggered, inputLocked;

	public int id, type, state;
	/** The level record (type, id, x, y, flags, animation, type data...); null for most spawned actors. */
	public short[] data;
	public int posX, posY, posZ, startX, startY, startZ;
	public int speed, verticalSpeed, accel, direction;
	public int depth, projectedZ, offsetY, targetY = -1, limit, lifeTime;
	public int currentTile, startTile, sharedId;
	public boolean updated, dead;
	public Actor heldItem;

	/** Record slot i, or def when the record is shorter. */
	int arg(int i, int def) {
		return data != null && data.length > i ? data[i] : def;
	}

	void reset() {
		if ((flags & 0x80000000) == 0 && data != null) {
			startX = GameCanvas.toFixed(data[2]);
			startY = GameCanvas.toFixed(data[3]);
			startZ = 0;
		}
		setPosition(startX, startY, startZ);
		state = 0;
		speed = verticalSpeed = 0;
		currentTile = startTile;
	}

	void setPosition(int x, int y, int z) {
		posX = x;
		posY = y;
		posZ = z;
		initBounds();
	}

	void setScreenPos(int x, int y) {
		screenX = x;
		screenY = y;
	}

	/** -2 destroys: hidden and inactive for good; spawned actors also leave actors[]. */
	void setState(int s) {
		if (s == -2) {
			dead = true;
			flags |= 0x8000000;
			setActive(false);
			if ((flags & 0x80000000) != 0) {
				GameScreen.removeActor(this);
			}
		} else {
			state = s;
		}
	}

	void setAnimation(int a) {
		setAnimation(a, -1);
	}

	/** Starts animation a unless it already plays; loop -1 = forever, otherwise it stops on its last frame. */
	void setAnimation(int a, int loop) {
		if (animation == null || animation[0] != a) {
			animation = new int[] {a, 0, 0, loop};
		}
	}

	int getAnimation() {
		return animation == null ? -1 : animation[0];
	}

	void updateAnimation() {
		if (animation == null || sprite == null) {
			return;
		}
		int n = sprite.getFrameCount(animation[0]);
		for (animation[2] += GameCanvas.frameTime; animation[2] >= sprite.getFrameDuration(animation[0], animation[1]) * 100; ) {
			animation[2] -= sprite.getFrameDuration(animation[0], animation[1]) * 100;
			if (animation[1] + 1 < n) {
				animation[1]++;
			} else if (animation[3] == -1) {
				animation[1] = 0;
			} else {
				animation[2] = 0;
				break;
			}
		}
	}

	/** Integrates speed along direction, accel into verticalSpeed and verticalSpeed into height. */
	void updatePosition() {
		posX += GameCanvas.cos(direction) * speed >> 8;
		posY += GameCanvas.sin(direction) * speed >> 8;
		verticalSpeed += accel;
		posZ += verticalSpeed;
		initBounds();
	}

	/** Eases posY toward targetY (-1 = none). */
	void updateMotion() {
		if (targetY != -1) {
			posY += (targetY - posY) / 4;
		}
	}

	void updateLife() {
		lifeTime += GameCanvas.frameTime;
	}

	/** Fills the static bounds with this actor's box (sprite frame, or 20x20 px over the feet). */
	void initBounds() {
		int x = posX >> 8, y = posY - posZ >> 8;
		if (sprite != null && animation != null) {
			sprite.getAnimFrameBounds(bounds, animation[0], animation[1], x, y, mirror());
		}
		if (sprite == null || animation == null || bounds[2] <= bounds[0]) {
			bounds[0] = x - 10;
			bounds[1] = y - 20;
			bounds[2] = x + 10;
			bounds[3] = y;
		}
		for (int i = 0; i < 4; i++) {
			bounds[i] <<= 8;
		}
	}

	int[] getBounds() {
		initBounds();
		int[] b = new int[4];
		System.arraycopy(bounds, 0, b, 0, 4);
		return b;
	}

	boolean overlaps(int[] b) {
		int[] a = getBounds();
		return GameCanvas.intersects(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
	}

	int mirror() {
		return direction > 90 && direction < 270 ? 1 : 0;
	}

	int getAheadX(int d) {
		return posX + (GameCanvas.cos(direction) * d >> 8);
	}

	int getAheadY(int d) {
		return posY + (GameCanvas.sin(direction) * d >> 8);
	}

	/** Fixed-point speed per 40 ms scaled to this frame's length. */
	static int scaleSpeed(int v) {
		return v * GameCanvas.frameTime / 40;
	}

	/** In view (with the margin updateEntities adds): stays in the update set. */
	boolean isOnScreen() {
		return GameScreen.isInView(getBounds());
	}

	boolean isVisible() {
		return true;
	}

	void checkActive() {
		if ((flags & 0x40000480) != 0 || this == GameScreen.activeTarget || isOnScreen()) {
			setActive(true);
		}
	}

	void setActive(boolean on) {
		if (on) {
			flags = flags & ~0x20000 | 0x10000;
			if (!GameScreen.entities.contains(this)) {
				GameScreen.entities.addElement(this);
			}
		} else {
			flags &= ~0x10000;
		}
	}

	void activate() {
		setActive(true);
	}

	void tick() {
	}

	void think() {
		updated = true;
		// a coin from a burst falls back to the ground
		if (type == 27 && state == 124) {
			accel = -256;
			if (posZ < 0) {
				posZ = speed = verticalSpeed = accel = state = 0;
			}
		}
	}

	void move() {
		if (speed != 0 || verticalSpeed != 0 || accel != 0) {
			updatePosition();
		}
	}

	void collide() {
	}

	void animate() {
		updateAnimation();
		initBounds();
	}

	void postUpdate() {
	}

	void advance() {
		think();
		move();
		collide();
		animate();
	}

	/** Re-derives state after a load. */
	void refresh() {
		currentTile = GameScreen.getTileAt(posX >> 8, posY >> 8);
	}

	/** Centres the view on this actor (top-left in px, clamped to the scroll limits). */
	void followCamera() {
		GameScreen.targetX = GameScreen.clamp((posX >> 8) - 120, GameScreen.minScrollX, GameScreen.maxScrollX);
		GameScreen.targetY = GameScreen.clamp((posY - posZ >> 8) - 216, GameScreen.minScrollY, GameScreen.maxScrollY);
	}

	/** Paints the current animation frame at screenX/screenY. */
	void draw() {
		if (sprite != null && animation != null) {
			sprite.paint(GameCanvas.graphics, animation[0], animation[1], screenX, screenY, mirror());
		}
	}

	void update() {
		updateAnimation();
		draw();
	}

	void paintEffects() {
	}

	/**
	 * Events: 26/28 dialog or cinematic start stop the actor; 108 wind pushes by a along angle c; 25 ends a cinematic
	 * that tracks the actor: a trigger's scene that appended choice rows ends in the choice list (GUI 3).
	 */
	void handleEvent(Actor from, int code, int a, int b, int c) {
		if (code == 26 || code == 28) {
			speed = 0;
		} else if (code == 108) {
			posX += GameCanvas.cos(c) * a >> 8;
		} else if (code == 25 && type == 24 && GameScreen.scriptMenuCount > 0) {
			GameScreen.activeLayer = 3;
			GameScreen.setOverlay((byte) 11, 0);
		}
	}

	boolean masked(long lo, long hi) {
		return (flags & 0x8000000) == 0 && type >= 0 && type < 128 && ((type < 64 ? lo >> type : hi >> type - 64) & 1) != 0;
	}

	/** Nearest active actor of the masked types within r (fixed) of (x, y), or null. */
	Actor pick(long lo, long hi, int x, int y, int r) {
		Actor best = null;
		for (int i = 0; i < GameScreen.entities.size(); i++) {
			Actor a = (Actor) GameScreen.entities.elementAt(i);
			int d = Math.abs(a.posX - x) + Math.abs(a.posY - y);
			if (a != this && a.masked(lo, hi) && d <= r) {
				best = a;
				r = d;
			}
		}
		return best;
	}

	/** Masked-type actor 20 px in front of this one. */
	Actor findActorAt(long lo, long hi) {
		return pick(lo, hi, getAheadX(20 << 8), getAheadY(20 << 8), 16 << 8);
	}

	/** Actor of the targetMaskLow/targetMaskHigh types nearest to the camera target. */
	static Actor findNearest() {
		Actor t = GameScreen.activeTarget;
		return t == null ? null : t.pick(targetMaskLow, targetMaskHigh, t.posX, t.posY, Integer.MAX_VALUE);
	}

	/** Draws the active actors of the layerMask types. */
	static void paintQueued() {
		for (int i = 0; i < GameScreen.entities.size(); i++) {
			Actor a = (Actor) GameScreen.entities.elementAt(i);
			if (a.masked(layerMaskLow, layerMaskHigh)) {
				a.draw();
			}
		}
	}

	/** Block: flags, posX, posY, posZ (ints), state, direction (shorts). */
	int save(byte[] b, int o) {
		int[] v = {flags, posX, posY, posZ};
		for (int i = 0; i < 4; i++, o += 4) {
			GameCanvas.writeShort(b, o, v[i]);
			GameCanvas.writeShort(b, o + 2, v[i] >> 16);
		}
		GameCanvas.writeShort(b, o, state);
		GameCanvas.writeShort(b, o + 2, direction);
		return o + 4;
	}

	int load(byte[] b, int o) {
		// activity is rebuilt by updateEntities, not restored
		flags = GameCanvas.readInt(b, o) & ~0x40030000;
		posX = GameCanvas.readInt(b, o + 4);
		posY = GameCanvas.readInt(b, o + 8);
		posZ = GameCanvas.readInt(b, o + 12);
		state = GameCanvas.readShort(b, o + 16);
		direction = GameCanvas.readShort(b, o + 18);
		speed = verticalSpeed = 0;
		return o + 20;
	}

	/** Released with its level: leaves entities at the next updateEntities. */
	void dispose() {
		setActive(false);
		sprite = null;
	}

	/** What touching this actor does to the player: 20 hurts, 27 coin, 16 gem, 21 checkpoint, 22 exit, 23 goal, 24 trigger. */
	void touch(Player2 p) {
		switch (type) {
		case 20:
			// hard mode (difficulty 1) hits twice as hard
			p.hurt(arg(6, 20) * (1 + GameScreen.difficulty));
			return;
		case 27:
			GameScreen.coinCount2++;
			GameScreen.bonusCount = 2000; // ms the HUD shows the coin counter
			break;
		case 16:
			GameScreen.gemCount++;
			if (GameScreen.bonusStage) {
				BackgroundActor.flashTimer = 768; // the road's gem counter flashes
			}
			break;
		case 21:
			if (state != 0) {
				return;
			}
			state = 1;
			GameScreen.saveState(1);
			return;
		case 22:
			GameScreen.enterStage(arg(6, -1), arg(7, 0), arg(8, 0), arg(9, -1));
			return;
		case 23:
			GameScreen.isPlaying = true;
			return;
		case 24:
			if (state == 0) {
				state = 1;
				GameScreen.activateById(arg(6, 0));
			}
			return;
		default:
			return;
		}
		setState(-2);
	}
}
