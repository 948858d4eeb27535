import javax.microedition.lcdui.Graphics;

/** Static tile-layer engine (4 layers, 20 px cells; layer 0 = collision) and the base state of every drawable. */
public class AnimatedActor {
	static int viewW, viewH, tileW, tileH;
	static byte[][] tiles = new byte[4][], tileFlags = new byte[4][];
	static int[] mapW = new int[4], mapH = new int[4], offX = new int[4], offY = new int[4];

	/** Runtime and record flag bits (see actors.md §5). */
	public int flags;
	public Sprite sprite;
	public int screenX, screenY;
	/** {animation, frame in it, ms into the frame, loop (-1 = forever)}; null = none set. */
	public int[] animation;

	static void init(int vw, int vh, int tw, int th) {
		viewW = vw;
		viewH = vh;
		tileW = tw;
		tileH = th;
	}

	/** size = u16 w, u16 h (LE); ids = w*h tile bytes (255 empty); fl = w*h flip bytes or null. */
	static void loadLayer(int l, byte[] ids, byte[] size, byte[] fl, Sprite s, int pal, int a, int b, int c) {
		mapW[l] = GameCanvas.readShort(size, 0) & 0xffff;
		mapH[l] = GameCanvas.readShort(size, 2) & 0xffff;
		tiles[l] = ids;
		tileFlags[l] = fl;
	}

	static void releaseCache(int l, boolean all) {
		tiles[l] = tileFlags[l] = null;
		mapW[l] = mapH[l] = 0;
	}

	/** Tile id at cell (c, r), 255 = empty or outside the map. */
	static int getTile(int l, int c, int r) {
		return tiles[l] == null || c < 0 || r < 0 || c >= mapW[l] || r >= mapH[l] ? 255 : tiles[l][r * mapW[l] + c] & 0xff;
	}

	/** Flip bits of cell (c, r): bit0 mirror, bit1 flip. */
	static int getTileFlags(int l, int c, int r) {
		return getTile(l, c, r) == 255 || tileFlags[l] == null ? 0 : tileFlags[l][r * mapW[l] + c] & 0xff;
	}

	/** Layer size in tiles. */
	static int getZoneWidth(int l) {
		return mapW[l];
	}

	static int getZoneHeight(int l) {
		return mapH[l];
	}

	static int getZoneX(int l) {
		return 0;
	}

	static int getZoneY(int l) {
		return 0;
	}

	/** View origin of layer l in layer pixels (the camera for layers 0-2). */
	static void setLayerOffset(int l, int x, int y) {
		offX[l] = x;
		offY[l] = y;
	}

	/** Paints the visible cells of layer l, shifted by (x, y), through GameScreen.drawCell. */
	static void draw(Graphics g, int x, int y, int l) {
		if (tiles[l] == null) {
			return;
		}
		// drawCell subtracts the camera, so the layer's own offset stands in for it meanwhile
		int cx = GameScreen.cameraX, cy = GameScreen.cameraY;
		GameScreen.cameraX = offX[l] - x;
		GameScreen.cameraY = offY[l] - y;
		int c0 = Math.max(0, GameScreen.cameraX / tileW), r0 = Math.max(0, GameScreen.cameraY / tileH);
		int c1 = Math.min(mapW[l] - 1, (GameScreen.cameraX + viewW) / tileW), r1 = Math.min(mapH[l] - 1, (GameScreen.cameraY + viewH) / tileH);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				GameScreen.drawCell(g, l, c * tileW, r * tileH);
			}
		}
		GameScreen.cameraX = cx;
		GameScreen.cameraY = cy;
	}

	static void endFrame() {
	}
}
