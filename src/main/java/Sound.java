import javax.microedition.media.Player;

// Sound channels: channel 0 is GameScreen's sample player (music and jingles).
public class Sound {
	// 10 while the channel plays, else 11 (the options' check box frames)
	public static int getStatus(int channel) {
		Player p = GameScreen.samplePlayer;
		return p != null && p.getState() == Player.STARTED ? 10 : 11;
	}

	// restarts the channel's sample; the sound switches decide whether it plays again
	public static void start(int channel) {
		try {
			GameScreen.samplePlayer.stop();
		} catch (Exception e) {
		}
		GameScreen.playSoundEffect(channel, GameScreen.currentSample, 1, 100, 0);
	}
}
