import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Stand-in for the maker's "more games" platform link (outside kit, not rebuilt): always
// available with option 0; launch opens the ExtMenu stand-in.
public class Platform {
	public static boolean isAvailable() {
		return true;
	}

	public static int getOption() {
		return 0;
	}

	public static void launch(String title, int mode) {
		ExtMenu.open(title, mode);
	}

	public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}
}
