import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the one GameScreen, shows it and runs its frames.
public class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;
	public static Display display;
	private GameScreen screen;

	protected void startApp() {
		if (screen == null) {
			instance = this;
			display = Display.getDisplay(this);
			screen = new GameScreen(this, display);
			display.setCurrent(screen);
		}
		screen.start();
	}

	protected void pauseApp() {
		screen.onPause();
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.quit();
	}
}
