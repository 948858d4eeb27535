import javax.microedition.lcdui.Graphics;

// Stand-in for the maker's kit overlay drawn after every frame (outside kit, not rebuilt):
// draws nothing.
public class Overlay {
	public static void paint(Graphics g) {
	}
}
