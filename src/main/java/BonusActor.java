/** The rideable bonus actor (record type 46, GameScreen.bonusActor); steered while it is the camera target. */
public class BonusActor extends Player2 {
	public static boolean sceneActive, sceneDone;
	public static int sceneCounter;
	public boolean busy, falling, moving, visible = true;
	/** progress 0-100 (HUD bar), timer ms (>= 8000 flashes). */
	public int phase, progress, timer;

	void think() {
		super.think();
		moving = isMoving;
	}
}
