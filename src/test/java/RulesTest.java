/*
 * Checks core game rules by booting the game through the Harness helpers and reaching its members
 * by name. It covers key edges and held state across frames, pack entries and decoded objects
 * against the raw resource bytes, word wrapping against the text measure table, an actor save and
 * load round trip with removal from the actor table, and tile lookup and blocking against a map
 * read straight from its pack.
 */
import static org.junit.Assert.*;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The rules the jobs rest on: key latch, packs and arrays, text wrapping, actor save/load, tile collision. */
public class RulesTest extends Harness {
	/**
	 * Calls the canvas key query whose name ends with m (Pressed, Held or Released) and unboxes
	 * its Boolean.
	 */
	static boolean k(String m, int key) throws Exception {
		return ((Boolean) call("GameCanvas.isKey" + m, key)).booleanValue();
	}

	@Test
	public void keyLatch() throws Exception {
		boot(false);
		run(1);
		key("keyPressed", Canvas.KEY_NUM5);
		run(1);
		assertTrue(k("Pressed", 5) && k("Held", 5));
		run(1);
		assertTrue(!k("Pressed", 5) && k("Held", 5)); // an edge lasts one frame
		key("keyReleased", Canvas.KEY_NUM5);
		run(1);
		assertTrue(k("Released", 5) && !k("Held", 5));
		run(1);
		assertFalse(k("Released", 5));
		key("keyPressed", -6); // pressed and let go between two frames
		key("keyReleased", -6);
		run(1);
		// Both edges show in the same frame even though the key is no longer held.
		assertTrue(k("Pressed", 18) && k("Released", 18) && !k("Held", 18));
		// Runs the press on the harness thread and waits on get(), so it lands before the next
		// frame runs.
		thread.submit(new java.util.concurrent.Callable() { // a press the game makes itself (touch)
			public Object call() throws Exception {
				key("keyPressed", Canvas.KEY_NUM0);
				return null;
			}
		}).get();
		run(1);
		assertTrue(k("Pressed", 6) && k("Held", 6));
		run(1);
		assertTrue(k("Released", 6) && !k("Held", 6)); // let go on the next frame
	}

	@Test
	public void packsAndArrays() throws Exception {
		boot(false);
		// The raw pack starts with a little-endian 16-bit entry count n, then four header bytes
		// per entry whose first two give its length, so data begins at 2 + 4n, e.g. byte 22 for n
		// = 5.
		DataInputStream in = new DataInputStream(cls("GameCanvas").getResourceAsStream("/8"));
		byte[] raw = new byte[in.available()];
		in.readFully(raw);
		int n = raw[0] & 255 | (raw[1] & 255) << 8, p = 2 + 4 * n;
		call("GameCanvas.openPackage", new Object[] {"/8"});
		// p advances by each entry's length, so entry e is compared at its running offset in the
		// raw bytes.
		for (int e = 0; e < n; p += ((byte[]) call("GameCanvas.readEntry", e++)).length) {
			byte[] b = (byte[]) call("GameCanvas.readEntry", e);
			assertEquals(raw[2 + 4 * e] & 255 | (raw[3 + 4 * e] & 255) << 8, b.length);
			for (int j = 0; j < b.length; j++) assertEquals(raw[p + j], b[j]);
		}
		byte[] b = (byte[]) call("GameCanvas.readEntry", 2);
		short[] offs = (short[]) call("GameCanvas.readObject", 2);
		assertEquals(b[2] & 255 | (b[3] & 255) << 8, offs.length);
		// Each short is a little-endian pair from byte 4 on; the high byte is left unmasked so its
		// sign carries.
		for (int j = 0; j < offs.length; j++) assertEquals((short) (b[4 + 2 * j] & 255 | b[5 + 2 * j] << 8), offs[j]);
		b = (byte[]) call("GameCanvas.readEntry", 4);
		byte[][][] seq = (byte[][][]) call("GameCanvas.readObject", 4);
		assertEquals(b[2] & 255 | (b[3] & 255) << 8, seq.length);
		assertEquals(b[4] & 255 | (b[5] & 255) << 8, seq[0].length);
		assertEquals(b[8], seq[0][0][0]);
		assertTrue(call("GameCanvas.readObject", 3) instanceof int[][]);
		call("GameCanvas.closePackage");
	}

	@Test
	public void textWrap() throws Exception {
		boot(false);
		run(1); // fonts and boot texts loaded
		Object font = ((Object[]) get("fonts"))[0];
		String t = "";
		for (int j = 0; j < 10; j++) t += call("GameCanvas.getText", j) + " ";
		t = t.trim();
		String[] w = ((String) call(font, "Sprite.wrapText", new Object[] {t, new Integer(100)})).split("\n");
		// The table holds the line count at 0, then for each line its end index in t and its
		// width.
		short[] table = (short[]) ((short[]) call(font, "Sprite.measureText", new Object[] {t, new Integer(100)})).clone();
		assertEquals(w.length, table[0]);
		// b moves one past the previous line end, skipping the space the line was broken at.
		for (int j = 0, b = 0; j < w.length; b = table[1 + 2 * j++] + 1) { // line j: end, width
			assertEquals(w[j], t.substring(b, table[1 + 2 * j])); // broken at a space, nothing lost
			short[] one = (short[]) call(font, "Sprite.measureText", new Object[] {w[j], new Integer(0)});
			assertEquals(one[2], table[2 + 2 * j]);
			// A line wider than 100 passes only when it has no space to break at.
			assertTrue(w[j].indexOf(' ') < 0 || one[2] <= 100);
		}
	}

	@Test
	public void actorSaveLoad() throws Exception {
		toStage();
		Object p = get("activeTarget");
		hold(action(Canvas.RIGHT), 5);
		int x = at(p, "posX"), y = at(p, "posY"), d = at(p, "direction");
		byte[] b = new byte[40];
		Object end = call(p, "Actor.save", new Object[] {b, new Integer(3)});
		// Moving after the save changes the actor, so the load must restore the saved values.
		hold(action(Canvas.DOWN), 10);
		assertEquals(end, call(p, "Actor.load", new Object[] {b, new Integer(3)})); // reads what it wrote
		assertEquals(x, at(p, "posX"));
		assertEquals(y, at(p, "posY"));
		assertEquals(d, at(p, "direction"));
		Object[] v = (Object[]) get("actors");
		int n = i("actorCount");
		Object first = v[0]; // the lowest id leaves the table too
		call("removeActor", new Object[] {first});
		assertEquals(n - 1, i("actorCount"));
		for (int k = 0; k < n - 1; k++) {
			assertNotSame(first, v[k]);
			assertSame(v[k], call("findActor", at(v[k], "id")));
		}
	}

	@Test
	public void tileCollision() throws Exception {
		toStage();
		call("GameCanvas.openPackage", new Object[] {"/11"});
		byte[] wh = (byte[]) call("GameCanvas.readEntry", 2), tiles = (byte[]) call("GameCanvas.readEntry", 3);
		call("GameCanvas.closePackage");
		// Width and height are little-endian 16-bit; the low five bits of each tile byte give its
		// type.
		int w = wh[0] & 255 | (wh[1] & 255) << 8, h = wh[2] & 255 | (wh[3] & 255) << 8, wall = 0, free = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int t = tiles[y * w + x] & 0x1f;
				// Cells are 20 pixels: x*20+19 is the last column of the cell, y*20 its top row.
				assertEquals(t, ((Number) call("getTileAt", new Object[] {new Integer(x * 20 + 19), new Integer(y * 20)})).intValue());
				// blocked takes the cell centre in 8-bit fixed point, e.g. cell (2,1) gives 50<<8
				// and 30<<8.
				Object at = call("Player2.blocked", new Object[] {new Integer(x * 20 + 10 << 8), new Integer(y * 20 + 10 << 8)});
				// A wrong answer adds 100000, so the final bounds need at least one check of each
				// kind and no wrong answer.
				if (t != 0) wall += ((Boolean) at).booleanValue() ? 1 : 100000;
				else if (x > 0 && y > 0 && x < w - 1 && y < h - 1 && (tiles[y * w + x - 1] | tiles[y * w + x + 1] | tiles[y * w - w + x] | tiles[y * w + w + x]) == 0)
					free += ((Boolean) at).booleanValue() ? 100000 : 1;
			}
		}
		assertTrue(wall > 0 && wall < 100000 && free > 0 && free < 100000);
		// Any point off the map reads as tile 0x18.
		assertEquals(0x18, ((Number) call("getTileAt", new Object[] {new Integer(-1), new Integer(0)})).intValue()); // off the map
	}
}
