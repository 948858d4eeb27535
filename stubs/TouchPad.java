// Stand-in for the maker's touch kit pad (outside kit, not rebuilt): keeps its active
// flag and the last pointer event (1 press, 2 drag, 3 release).
public class TouchPad {
	public static boolean active;
	public static int lastEvent, lastX, lastY;

	public static void setActive(boolean on) {
		active = on;
	}

	static void event(int e, int x, int y) {
		lastEvent = e;
		lastX = x;
		lastY = y;
	}

	public static void handlePress(int x, int y) {
		event(1, x, y);
	}

	public static void handleDrag(int x, int y) {
		event(2, x, y);
	}

	public static void handleRelease(int x, int y) {
		event(3, x, y);
	}
}
