import javax.microedition.media.Manager;

// Plays GameScreen.midiStream through GameScreen.midiPlayer off the game thread.
public class SoundThread extends Thread {
	public void run() {
		try {
			GameScreen.midiPlayer = Manager.createPlayer(GameScreen.midiStream, "audio/midi");
			GameScreen.midiPlayer.start();
		} catch (Exception e) {
		}
	}
}
