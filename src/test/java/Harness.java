import java.lang.reflect.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.concurrent.*;
import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletAccess;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;
import static org.junit.Assert.*;

/** Boots GameMIDlet in MicroEmulator's headless device (records in memory) and drives its frames by hand. */
public abstract class Harness {
	@org.junit.Rule
	public org.junit.rules.Timeout limit = org.junit.rules.Timeout.seconds(60);
	static Common emu;
	static ClassLoader cl;
	static Canvas game;
	static long now;
	static Method frame;
	static ExecutorService thread;

	/** A fresh boot: game classes loaded anew (fresh statics), no frame thread; records cleared unless kept. */
	static void boot(boolean keepRecords) throws Exception {
		if (emu == null) {
			System.setOut(new java.io.PrintStream(new java.io.ByteArrayOutputStream() {
				public void write(byte[] b, int o, int n) { // the game's traces: dropped
				}
			}));
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			emu = (Common) f.get(new Headless());
			emu.initParams(new java.util.ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "432"})),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		if (!keepRecords) ((MemoryRecordStoreManager) emu.getRecordStoreManager()).deleteStores();
		String res = Harness.class.getClassLoader().getResource("GameMIDlet.class").toString();
		cl = new URLClassLoader(new URL[] {new URL(res.substring(0, res.length() - 16))}, Harness.class.getClassLoader()) {
			protected synchronized Class loadClass(String n, boolean r) throws ClassNotFoundException {
				Class c = findLoadedClass(n);
				if (c != null) return c;
				try {
					return findClass(n);
				} catch (ClassNotFoundException e) {
					return super.loadClass(n, r);
				}
			}
		};
		set("GameCanvas.thread", new Thread());
		if (thread != null) thread.shutdownNow();
		thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}
		});
		Method m = Common.class.getDeclaredMethod("startMidlet", new Class[] {Class.class, MIDletAccess.class});
		m.setAccessible(true);
		m.invoke(emu, new Object[] {cl.loadClass("GameMIDlet"), null});
		game = (Canvas) fld("GameMIDlet.screen").get(get("GameMIDlet.instance"));
		for (int k = 0; !game.isShown() && k < 100; k++) Thread.sleep(5); // shown (showNotify) before the clock is set
		frame = cls("GameCanvas").getDeclaredMethod("frame", new Class[] {long.class});
		frame.setAccessible(true);
		now = 1000000;
		set("GameCanvas.currentTime", new Long(now));
		set("GameCanvas.running", Boolean.TRUE);
	}

	static Class cls(String n) throws Exception {
		return cl.loadClass(n);
	}

	/** Field "Class.name" (or a GameScreen field), searched up the superclasses. */
	static Field fld(String n) throws Exception {
		int d = n.indexOf('.');
		return field(cls(d < 0 ? "GameScreen" : n.substring(0, d)), n.substring(d + 1));
	}

	/** Field n of class c or a superclass. */
	static Field field(Class c, String n) throws Exception {
		for (; ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(n);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) throw e;
			}
		}
	}

	static Object get(String n) throws Exception {
		return fld(n).get(null);
	}

	static int i(String n) throws Exception {
		Object o = get(n);
		return o instanceof Boolean ? (((Boolean) o).booleanValue() ? 1 : 0) : ((Number) o).intValue();
	}

	static void set(String n, Object v) throws Exception {
		fld(n).set(null, v);
	}

	/** Calls method "Class.name" (static, or on the game screen) by name and argument count. */
	static Object call(String n, Object[] a) throws Exception {
		return call(game, n, a);
	}

	/** The same on object o. */
	static Object call(Object o, String n, Object[] a) throws Exception {
		int d = n.indexOf('.');
		for (Class c = cls(d < 0 ? "GameScreen" : n.substring(0, d)); c != null; c = c.getSuperclass()) {
			Method[] ms = c.getDeclaredMethods();
			for (int k = 0; k < ms.length; k++) {
				if (ms[k].getName().equals(n.substring(d + 1)) && ms[k].getParameterTypes().length == a.length) {
					ms[k].setAccessible(true);
					try {
						return ms[k].invoke(o, a);
					} catch (InvocationTargetException e) {
						throw (Exception) e.getCause();
					} catch (IllegalArgumentException e) { // another overload
					}
				}
			}
		}
		throw new NoSuchMethodException(n);
	}

	static Object call(String n) throws Exception {
		return call(n, new Object[0]);
	}

	static Object call(String n, int a) throws Exception {
		return call(n, new Object[] {new Integer(a)});
	}

	static int state() throws Exception {
		return i("GameCanvas.state");
	}

	/** n frames, 40 ms apart, on the game's own thread while the game runs (as its loop would). */
	static void run(final int n) throws Exception {
		Future f = thread.submit(new Callable() {
			public Object call() throws Exception {
				for (int k = n; k > 0 && i("GameCanvas.running") != 0; k--) {
					try {
						frame.invoke(game, new Object[] {new Long(now += 40)});
					} catch (InvocationTargetException e) {
						throw (Exception) e.getCause();
					}
				}
				return null;
			}
		});
		try {
			f.get(20, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		} catch (TimeoutException e) {
			if (i("GameCanvas.running") != 0) throw e; // else the game quit inside a frame
		}
	}

	/** Frames until the screen is s (at most max); returns the screen reached. */
	static int runTo(int s, int max) throws Exception {
		while (state() != s && max-- > 0) run(1);
		return state();
	}

	/** A key event from the phone (not the game thread). */
	static void key(String m, int code) throws Exception {
		call("GameCanvas." + m, code);
	}

	/** Press, one frame, release, one frame. */
	static void tap(int code) throws Exception {
		key("keyPressed", code);
		run(1);
		key("keyReleased", code);
		run(1);
	}

	static int action(int a) {
		return game.getKeyCode(a);
	}

	/** Boot, answer the sound question (no), pass the title: main menu. */
	static void toMenu() throws Exception {
		toMenu(false);
	}

	/** The same, with the sound question answered yes or no. */
	static void toMenu(boolean sound) throws Exception {
		boot(false);
		assertEquals(23, runTo(23, 300));
		if (sound) tap(action(Canvas.UP));
		tap(Canvas.KEY_NUM5);
		assertEquals(18, runTo(18, 60));
		tap(Canvas.KEY_NUM5);
		assertEquals(2, runTo(2, 5));
	}

	/** Moves the menu cursor to the row holding item and selects it (6-frame blink). */
	static void pick(int item) throws Exception {
		byte[] list = ((byte[][]) get("levelData"))[state() == 14 ? 1 : i("currentLevel")];
		int row = 0;
		while (list[row] != item) row++;
		for (int n = 0; i("selectedIndex") != row && n < 20; n++) tap(action(i("selectedIndex") < row ? Canvas.DOWN : Canvas.UP));
		tap(Canvas.KEY_NUM5);
		run(8);
	}

	/** Writes save byte k as a player's earlier run left it, restarts the game: main menu. */
	static void reboot(int k, int v) throws Exception {
		byte[] b = save();
		b[k] = (byte) v;
		call("GameCanvas.saveRecord", new Object[] {record(), b});
		boot(true);
		runTo(23, 300);
		tap(Canvas.KEY_NUM5);
		runTo(18, 60);
		tap(Canvas.KEY_NUM5);
		run(1);
	}

	/** Main menu, new game, intro skipped, stage 0 loaded: playing. */
	static void toStage() throws Exception {
		toMenu();
		pick(29);
		tap(-7);
		run(8);
		load();
	}

	/** Loading screen until done, then 5: playing. */
	static void load() throws Exception {
		assertTrue(state() == 7 || state() == 9);
		for (int n = 0; state() != 8 && n < 60; n++) {
			run(5);
			tap(Canvas.KEY_NUM5);
		}
		assertEquals(8, state());
	}

	/** Holds a key for n frames. */
	static void hold(int code, int n) throws Exception {
		key("keyPressed", code);
		run(n);
		key("keyReleased", code);
		run(1);
	}

	/** A finger tap at x, y, then one frame. */
	static void touch(int x, int y) throws Exception {
		call("pointerPressed", new Object[] {new Integer(x), new Integer(y)});
		call("pointerReleased", new Object[] {new Integer(x), new Integer(y)});
		run(1);
	}

	/** Puts the steered actor on n live actors of type t in turn, as walking onto them does. */
	static void take(int t, int n) throws Exception {
		Object p = get("activeTarget");
		Object[] v = (Object[]) get("actors");
		for (int k = 0; k < i("actorCount") && n > 0; k++) {
			Object a = v[k];
			if (at(a, "type") == t && (at(a, "flags") & 0x8000000) == 0) {
				field(p.getClass(), "posX").setInt(p, at(a, "posX"));
				field(p.getClass(), "posY").setInt(p, at(a, "posY"));
				for (int f = 0; f < 10 && (at(a, "flags") & 0x8000000) == 0; f++) run(1); // taken, or 10 frames on it
				n--;
			}
		}
		assertEquals(0, n);
	}

	/** The screen's RGB at x, y. */
	static int pixel(int x, int y) throws Exception {
		int[] c = new int[1];
		((javax.microedition.lcdui.Image) get("GameCanvas.backBuffer")).getRGB(c, 0, 1, x, y, 1, 1);
		return c[0] & 0xffffff;
	}

	/** Field n of object o. */
	static int at(Object o, String n) throws Exception {
		return ((Number) field(o.getClass(), n).get(o)).intValue();
	}

	/** The game's one record store: the save record. */
	static String record() {
		String[] n = javax.microedition.rms.RecordStore.listRecordStores();
		return n == null ? "" : n[0];
	}

	static byte[] save() throws Exception {
		return (byte[]) call("GameCanvas.readRecord", new Object[] {record()});
	}
}
