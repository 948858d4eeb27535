import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Stand-in for the maker's "more games" menu (outside kit, not rebuilt): a plain screen
// with the title it was opened with; back (26) or select (25) closes it.
public class ExtMenu {
	static int width, height;
	static String title;

	public static void init(MIDlet midlet, Display display, int w, int h) {
		width = w;
		height = h;
	}

	public static void open(String t, int mode) {
		title = t;
	}

	// true once the menu is closed
	public static boolean update(int action) {
		return action == 25 || action == 26;
	}

	public static void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0x000040);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		g.drawString("" + title, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
	}
}
