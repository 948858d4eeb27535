/*
 * Runs the game loop: start launches a thread whose run calls frame about every 40 ms unless
 * paused, and frame measures the elapsed time, latches keys, has the subclass render into a
 * 240x432 off-screen image and then shows it. Key events from the system thread collect under the
 * class lock and are turned into one pressed/released/held snapshot per frame, while presses made
 * on the frame thread act as short synthetic taps. Packs are read whole into memory with an offset
 * table, and readEntry, readObject and the text tables read from whichever pack is open; opens
 * nest one level deep. Shared little-endian helpers decode packs, texts and save blocks, and
 * record-store helpers keep each save in record 1.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Base of GameScreen: 40 ms frame loop, screen state, keys, drawing, packs, texts, records. */
public abstract class GameCanvas extends Canvas implements Runnable {
	/**
	 * The back buffer and the screen-size getters use these fixed sizes, whatever the device's
	 * display size.
	 */
	private static final int W = 240, H = 432;
	public static final int angleRange = 360;

	// screen id, frames since it was entered, time of this frame, ms since the last one
	public static int state, stateFrame, frameTime;
	/**
	 * Time of the previous frame; onResume resets it so that time spent paused does not show up in
	 * frameTime.
	 */
	public static long currentTime;
	public static Graphics graphics;

	private static MIDlet midlet;
	private static Image backBuffer;
	private static Thread thread, frameThread;
	private static boolean running, paused;
	private static final Random rnd = new Random();

	public GameCanvas(MIDlet m, Display d) {
		midlet = m;
		setFullScreenMode(true);
		backBuffer = Image.createImage(W, H);
	}

	public abstract void render();

	public void start() {
		// run sets thread back to null when its loop ends, so a later start can begin a new loop.
		if (thread == null) {
			running = true;
			currentTime = System.currentTimeMillis();
			thread = new Thread(this);
			thread.start();
		}
	}

	public void run() {
		while (running) {
			long now = System.currentTimeMillis();
			if (!paused) {
				frame(now);
			}
			// Keeps a 40 ms period: a frame that took 15 ms sleeps 25 ms, and one that took 50 ms
			// gives -10, which becomes a 1 ms yield.
			long wait = 40 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
		thread = null;
	}

	/** One frame at time now: clock, counter, keys, render into the back buffer, show it. */
	void frame(long now) {
		// Recorded so that keyPressed can tell presses made from inside render apart from system
		// key events.
		frameThread = Thread.currentThread();
		frameTime = (int) (now - currentTime);
		currentTime = now;
		stateFrame++;
		latchKeys();
		// The static drawing helpers all use this Graphics, so they only work while render runs.
		graphics = backBuffer.getGraphics();
		graphics.setClip(0, 0, W, H);
		render();
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		// Anchor 20 is Graphics.TOP | LEFT.
		g.drawImage(backBuffer, 0, 0, 20);
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
		currentTime = System.currentTimeMillis();
	}

	protected void hideNotify() {
		onPause();
	}

	protected void showNotify() {
		onResume();
	}

	public static void quit() {
		running = false;
		midlet.notifyDestroyed();
	}

	/** A short click. */
	public static void playSound() {
		try {
			// Note 84, 20 ms, volume 40; a failure to play is ignored so the frame goes on.
			Manager.playTone(84, 20, 40);
		} catch (Exception e) {
		}
	}

	// ---- keys: game codes 1-4 up/down/left/right, 5 fire, digits, 16 '*', 17 '#', 18/19 soft keys
	private static final byte[] DIGITS = {6, 7, 1, 9, 3, 5, 4, 13, 2, 15};
	// latched for this frame: pressed, released, held
	private static int pressed, released, held;
	// events since the last latch: real presses/releases, real keys down,
	// presses made on the game thread (touch) and those latched last frame
	private static int realPress, realRelease, realDown, synthPress, synthHeld;

	/**
	 * Maps digits to game codes: 2/8/4/6 give 1-4 (up, down, left, right), 5 gives fire, and
	 * 1/3/7/9/0 give 7/9/13/15/6, which Player2 reads as diagonals.
	 */
	private int toGameKey(int code) {
		if (code >= KEY_NUM0 && code <= KEY_NUM9) return DIGITS[code - KEY_NUM0];
		if (code == KEY_STAR) return 16;
		if (code == KEY_POUND) return 17;
		if (code == -6) return 18;
		if (code == -7) return 19;
		int a = getGameAction(code);
		return a == UP ? 1 : a == DOWN ? 2 : a == LEFT ? 3 : a == RIGHT ? 4 : a == FIRE ? 5 : 0;
	}

	protected void keyPressed(int code) {
		// Shift binds tighter than &: code 0 (unmapped key) gives bit 1, which is masked off, so
		// unmapped keys set nothing.
		int bit = 1 << toGameKey(code) & ~1;
		synchronized (GameCanvas.class) {
			if (Thread.currentThread() == frameThread) {
				synthPress |= bit;
			} else {
				realPress |= bit;
				realDown |= bit;
			}
		}
	}

	protected void keyReleased(int code) {
		int bit = 1 << toGameKey(code) & ~1;
		synchronized (GameCanvas.class) {
			// Releases are not split by thread, because synthetic presses release themselves in
			// latchKeys.
			realRelease |= bit;
			realDown &= ~bit;
		}
	}

	/** A game-thread press is released on the first later frame that does not press it again. */
	private static synchronized void latchKeys() {
		// Trace of a tap from render in frame N: latch N+1 reports it pressed and held; if render
		// does not press it again, latch N+2 reports it released; if it does, it stays held
		// without a new press.
		pressed = realPress | (synthPress & ~synthHeld);
		released = realRelease | (synthHeld & ~synthPress);
		synthHeld = synthPress;
		synthPress = realPress = realRelease = 0;
		// realDown persists until keyReleased, unlike the per-frame event masks cleared above.
		held = realDown | synthHeld;
	}

	public static boolean isKeyPressed(int k) {
		return (pressed >> k & 1) != 0;
	}

	public static boolean isKeyHeld(int k) {
		return (held >> k & 1) != 0;
	}

	public static boolean isKeyReleased(int k) {
		return (released >> k & 1) != 0;
	}

	/**
	 * The lowest code wins when several keys latch together; -1 means none.
	 */
	private static int lowestKey(int mask) {
		for (int k = 1; k < 20; k++) {
			if ((mask >> k & 1) != 0) return k;
		}
		return -1;
	}

	public static int getPressedKey() {
		return lowestKey(pressed);
	}

	public static int getReleasedKey() {
		return lowestKey(released);
	}

	public static synchronized void resetKeys() {
		pressed = released = held = realPress = realRelease = realDown = synthPress = synthHeld = 0;
	}

	/**
	 * Also drops realDown and synthHeld, so the key stops reading as held until it is pressed
	 * again.
	 */
	public static synchronized void clearKey(int k) {
		int m = ~(1 << k);
		pressed &= m;
		released &= m;
		held &= m;
		realDown &= m;
		synthHeld &= m;
	}

	// ---- drawing on this frame's graphics
	private static int color;

	public static int getScreenWidth() {
		return W;
	}

	public static int getScreenHeight() {
		return H;
	}

	public static void setColor(int c) {
		// The full value, alpha byte included, is kept for drawStripe's pixels; Graphics gets only
		// the RGB part.
		color = c;
		graphics.setColor(c & 0xFFFFFF);
	}

	public static void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public static void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public static void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public static void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
		graphics.fillRoundRect(x, y, w, h, aw, ah);
	}

	public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public static void fillArc(int x, int y, int w, int h, int start, int arc) {
		graphics.fillArc(x, y, w, h, start, arc);
	}

	public static void drawImage(Image img, int x, int y, int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}

	public static void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
		graphics.drawRegion(img, sx, sy, w, h, t, x, y, anchor);
	}

	public static void drawRGB(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
		g.drawRGB(rgb, off, scan, x, y, w, h, alpha);
	}

	public static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public static void resetClip() {
		graphics.setClip(0, 0, W, H);
	}

	public static void translate(int x, int y) {
		graphics.translate(x, y);
	}

	/** A band |slant| px wide in the colour of setColor (alpha kept), at x+pos, leaning right 1 px per 4 rows. */
	public static void drawStripe(int x, int y, int w, int h, int pos, int slant) {
		// Draws one sw x 8 block every 8 rows, shifted r >> 2: slant -3 over h 16 paints 3 px
		// blocks at x offsets 0 and 2. A slant of 0 draws nothing.
		int sw = abs(slant);
		int[] px = new int[sw * 8];
		for (int i = 0; i < px.length; i++) px[i] = color;
		for (int r = 0; sw > 0 && r < h; r += 8) {
			graphics.drawRGB(px, 0, sw, x + pos + (r >> 2), y + r, sw, 8, true);
		}
	}

	// ---- math: fixed point with 8 fractional bits, degrees
	public static int fromFixed(int v) {
		return v >> 8;
	}

	public static int toFixed(int v) {
		return v << 8;
	}

	public static int sin(int deg) {
		// Results have 8 fractional bits, truncated toward zero: sin(90) = 256, sin(270) = -256.
		return (int) (Math.sin(Math.toRadians(deg)) * 256);
	}

	public static int cos(int deg) {
		return (int) (Math.cos(Math.toRadians(deg)) * 256);
	}

	/** min..max-1 */
	public static int random(int min, int max) {
		// max must exceed min, since Random.nextInt rejects a bound of 0 or less.
		return min + rnd.nextInt(max - min);
	}

	/** min..max */
	public static int randomInt(int min, int max) {
		return min + rnd.nextInt(max - min + 1);
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int abs(int a) {
		return a < 0 ? -a : a;
	}

	/** Inclusive edges. */
	public static boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
		// Boxes that only share an edge still count as intersecting.
		return l1 <= r2 && r1 >= l2 && t1 <= b2 && b1 >= t2;
	}

	// ---- packs (LE: u16 count, count x u32 length, the entries): read whole on open; one earlier pack is
	// kept for a nested open ("/3" samples)
	private static byte[] pack, prevPack;
	private static int[] offsets, prevOffsets;

	public static void openPackage(String path) {
		// The current pack moves to prev and closePackage puts it back; a second nested open
		// overwrites prev.
		prevPack = pack;
		prevOffsets = offsets;
		try {
			DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
			byte[] h = new byte[2];
			in.readFully(h);
			int n = readShort(h, 0) & 0xFFFF;
			h = new byte[4 * n];
			in.readFully(h);
			offsets = new int[n + 1];
			// Prefix sums of the entry lengths: lengths 5 and 3 give offsets 0, 5, 8, and 8 bytes
			// are then read as the data.
			for (int i = 0; i < n; i++) offsets[i + 1] = offsets[i] + readInt(h, 4 * i);
			pack = new byte[offsets[n]];
			in.readFully(pack);
			in.close();
		} catch (Exception e) {
			// Any read failure, including a missing resource, becomes an unchecked error that
			// names the path.
			throw new RuntimeException(path + ": " + e);
		}
	}

	public static void closePackage() {
		pack = prevPack;
		offsets = prevOffsets;
		// Clearing prev means a second close leaves no pack open.
		prevPack = null;
		prevOffsets = null;
	}

	public static byte[] readEntry(int i) {
		byte[] b = new byte[offsets[i + 1] - offsets[i]];
		System.arraycopy(pack, offsets[i], b, 0, b.length);
		return b;
	}

	private static int objPos;

	/** Entry i as byte/short/int arrays of 1-3 dimensions: u8 size, u8 dims, then u16 n and the items, recursively. */
	public static Object readObject(int i) {
		// Example: entry bytes 2, 1, then n = 3, then three u16 values give a short[3].
		objPos = offsets[i] + 2;
		return readArray(pack[offsets[i]], pack[offsets[i] + 1]);
	}

	private static Object readArray(int size, int dims) {
		int n = readShort(pack, objPos) & 0xFFFF;
		objPos += 2;
		if (dims > 1) {
			Object[] a;
			// The Object[] cast lets one variable hold the typed nested array that the recursion
			// fills.
			if (size == 1) a = dims == 2 ? (Object[]) new byte[n][] : new byte[n][][];
			else if (size == 2) a = dims == 2 ? (Object[]) new short[n][] : new short[n][][];
			else a = dims == 2 ? (Object[]) new int[n][] : new int[n][][];
			for (int k = 0; k < n; k++) a[k] = readArray(size, dims - 1);
			return a;
		}
		int p = objPos;
		// objPos is shared across the recursion, so nested items must be read in stored order.
		objPos += n * size;
		if (size == 1) {
			byte[] a = new byte[n];
			System.arraycopy(pack, p, a, 0, n);
			return a;
		}
		if (size == 2) {
			short[] a = new short[n];
			for (int k = 0; k < n; k++) a[k] = readShort(pack, p + 2 * k);
			return a;
		}
		int[] a = new int[n];
		for (int k = 0; k < n; k++) a[k] = readInt(pack, p + 4 * k);
		return a;
	}

	/** Packs are read whole when opened: nothing to preload or free. */
	public static void preloadPackage(String path) {
	}

	public static void loadPackageEntries(String path, int from, int to) {
	}

	public static void freeResourceData() {
		// Only asks for garbage collection.
		System.gc();
	}

	// ---- texts: table t of the pack (u16 n, then n x u16 length and UTF-8 bytes); loadTexts adds table s from index 330
	public static int textCount;
	private static String[] texts;

	public static void loadLanguage(String path, int t) {
		loadTexts(path, t, -1);
	}

	public static void loadTexts(String path, int t, int s) {
		openPackage(path);
		texts = readTable(readEntry(t));
		if (s >= 0) {
			String[] b = readTable(readEntry(s));
			// Slots 0-329 come from table t and table s follows from 330: t with 300 strings and s
			// with 50 give 380 slots, with 300-329 left null.
			String[] a = new String[330 + b.length];
			System.arraycopy(texts, 0, a, 0, min(texts.length, 330));
			System.arraycopy(b, 0, a, 330, b.length);
			texts = a;
		}
		textCount = texts.length;
		// Put back the pack that was open before loadTexts.
		closePackage();
	}

	private static String[] readTable(byte[] b) {
		String[] a = new String[readShort(b, 0) & 0xFFFF];
		try {
			for (int i = 0, p = 2; i < a.length; i++) {
				int len = readShort(b, p) & 0xFFFF;
				// Each string is a u16 byte length followed by its UTF-8 bytes; p moves past both.
				a[i] = new String(b, p + 2, len, "UTF-8");
				p += 2 + len;
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
		return a;
	}

	public static String getText(int i) {
		return i < 0 || i >= textCount ? null : texts[i];
	}

	// ---- records: record 1 of the store called name
	public static byte[] readRecord(String name) {
		try {
			// With create false a missing store throws, which ends in null, as does an empty
			// store.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return b;
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(String name, byte[] b) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// The first save adds the record, which becomes record 1 in a new store, and later
			// saves overwrite record 1.
			if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
			else rs.setRecord(1, b, 0, b.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			// Failures are only printed; the caller is not told.
			e.printStackTrace();
		}
	}

	// ---- little-endian bytes
	public static byte readByte(byte[] b, int i) {
		return b[i];
	}

	public static short readShort(byte[] b, int i) {
		// The high byte is not masked, so the result is signed (bytes FF FF give -1); callers mask
		// with 0xFFFF for unsigned values.
		return (short) (b[i] & 0xFF | b[i + 1] << 8);
	}

	public static int readInt(byte[] b, int i) {
		// The top byte is left unmasked and supplies the sign.
		return b[i] & 0xFF | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | b[i + 3] << 24;
	}

	public static void writeByte(byte[] b, int i, int v) {
		b[i] = (byte) v;
	}

	public static void writeShort(byte[] b, int i, int v) {
		// Only the low 16 bits are stored; Actor.save writes an int as two calls, v and v >> 16.
		b[i] = (byte) v;
		b[i + 1] = (byte) (v >> 8);
	}
}
