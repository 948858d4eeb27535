import static org.junit.Assert.*;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** One test per job of the game, each driving the booted game as a player would. */
public class JobsTest extends Harness {
	@Test
	public void bootToMenu() throws Exception {
		boot(false);
		run(1);
		assertEquals(0, state());
		assertEquals(0, runTo(23, 200)); // the splash lasts 9 s
		assertEquals(23, runTo(23, 30));
		assertNotNull(save()); // first run: save record created
		tap(Canvas.KEY_NUM5);
		assertEquals(1, runTo(1, 10));
		assertEquals(18, runTo(18, 30));
		assertTrue(i("GameCanvas.textCount") > 322);
		tap(Canvas.KEY_NUM5);
		assertEquals(2, runTo(2, 3));
	}

	@Test
	public void menuBrowse() throws Exception {
		toMenu();
		for (int k = 0; k < 8; k++) tap(action(Canvas.DOWN));
		assertEquals(5, i("selectedIndex")); // stops at the last of 6 rows
		for (int k = 0; k < 3; k++) tap(action(Canvas.UP));
		assertEquals(39, ((byte[][]) get("levelData"))[0][i("selectedIndex")]); // options
		tap(Canvas.KEY_NUM5);
		assertEquals(2, state()); // blinks before acting
		run(8);
		assertEquals(3, state());
	}

	@Test
	public void exitConfirm() throws Exception {
		toMenu();
		reboot(6, 1); // with progress New game asks first
		pick(41);
		assertTrue(i("backPressed") != 0);
		assertEquals(26, i("messageId"));
		tap(Canvas.KEY_NUM5); // "no" is preselected
		run(8);
		assertEquals(0, i("backPressed"));
		tap(-7); // back: the same prompt
		run(8);
		assertEquals(26, i("messageId"));
		tap(Canvas.KEY_NUM5);
		run(8);
		pick(29);
		assertEquals(51, i("messageId"));
		tap(action(Canvas.UP)); // "yes" to a new game
		tap(Canvas.KEY_NUM5);
		run(8);
		assertEquals(1, i("GameCanvas.running"));
		assertEquals(13, state());
		toMenu();
		pick(41);
		tap(action(Canvas.UP)); // to "yes"
		tap(Canvas.KEY_NUM5);
		run(8);
		assertEquals(0, i("GameCanvas.running")); // quit
	}

	@Test
	public void newGameIntro() throws Exception {
		toMenu();
		((int[]) get("introCinematicIds"))[1] = 0; // a page whose level has no scene
		pick(29);
		assertEquals(13, state());
		tap(Canvas.KEY_NUM5); // the page's text is still being typed: it stays
		assertEquals(0, i("introPage"));
		for (int n = 0; state() == 13 && n < 100; n++) {
			run(10);
			tap(Canvas.KEY_NUM5);
		}
		assertEquals(9, state());
		assertEquals(0, i("stage"));
		byte[] b = save();
		assertEquals(0, b[6]);
	}

	@Test
	public void difficulty() throws Exception {
		toMenu();
		reboot(9, 1); // hard mode opened by a finished game
		pick(29);
		assertEquals(24, state());
		tap(action(Canvas.DOWN));
		tap(Canvas.KEY_NUM5);
		run(8);
		assertEquals(13, state());
		assertEquals(1, save()[10]);
		tap(-7); // the intro skipped
		run(8);
		load();
		take(20, 1); // spikes: 20 on normal, twice that on hard
		assertEquals(60, at(get("activeTarget"), "health"));
	}

	@Test
	public void continueSelect() throws Exception {
		toMenu();
		reboot(6, 2); // two rows done
		assertEquals(2, i("currentLevel")); // the list with Continue
		pick(32);
		assertEquals(16, state());
		tap(action(Canvas.DOWN));
		tap(action(Canvas.DOWN));
		tap(action(Canvas.DOWN)); // only rows 0-2 are open
		assertEquals(2, i("selectedIndex"));
		tap(Canvas.KEY_NUM5);
		run(8);
		assertEquals(9, state());
		assertEquals(4, i("stage"));
	}

	@Test
	public void stageLoad() throws Exception {
		toMenu();
		pick(29);
		tap(-7);
		run(100);
		assertEquals(9, state()); // loaded, waits for 5
		assertNotNull(call("GameCanvas.getText", 330)); // the stage's texts
		tap(Canvas.KEY_NUM5);
		assertEquals(8, state());
		assertTrue(i("actorCount") > 0);
	}

	@Test
	public void play() throws Exception {
		toStage();
		take(27, 1); // a coin: the HUD shows the coin count a while
		assertEquals(1, i("coinCount2"));
		assertTrue(i("bonusCount") > 0);
		Object p = get("activeTarget");
		int x = at(p, "posX");
		hold(action(Canvas.RIGHT), 20);
		assertTrue(at(p, "posX") > x);
		int stops = 0;
		for (int d = 1; d < 5; d++) { // walk into walls every way: stopped, never inside one
			key("keyPressed", action(d == 1 ? Canvas.LEFT : d == 2 ? Canvas.UP : d == 3 ? Canvas.RIGHT : Canvas.DOWN));
			for (int n = 0; n < 150; n++) {
				x = at(p, "posX") + at(p, "posY");
				run(1);
				for (int c = 0; c < 4; c++) // the 12x6 px foot box stays on free tiles
					assertEquals(0, ((Number) call("getTileAt", new Object[] {new Integer((at(p, "posX") >> 8) - 6 + c % 2 * 12), new Integer((at(p, "posY") >> 8) - c / 2 * 6)})).intValue());
			}
			stops += x == at(p, "posX") + at(p, "posY") ? 1 : 0;
			call("GameCanvas.resetKeys");
		}
		assertTrue(stops > 0);
		hold(action(Canvas.DOWN), 100);
		x = (at(p, "posX") >> 8) - i("cameraX");
		int y = (at(p, "posY") >> 8) - i("cameraY");
		assertTrue(x >= 0 && x < 240 && y >= 0 && y < 432); // the camera keeps it in view
	}

	@Test
	public void cutscene() throws Exception {
		toStage();
		call("startCinematic", 0); // as a script does
		run(20);
		assertTrue(i("cinematicMode") != 0);
		assertTrue(i("boardCleared") > 0); // letterbox bars
		tap(Canvas.KEY_NUM0); // skip
		run(40);
		assertEquals(0, i("cinematicMode"));
		assertEquals(8, state());
	}

	@Test
	public void dialog() throws Exception {
		toMenu();
		for (int k = 0; k < 4; k++) tap(Canvas.KEY_NUM0);
		pick(32);
		tap(action(Canvas.DOWN));
		tap(action(Canvas.DOWN));
		tap(Canvas.KEY_NUM5);
		run(8);
		load(); // stage 2: its trigger's scene ends in a choice
		call("setOverlay", new Object[] {new Byte((byte) 13), new Integer(0)}); // as a script does
		run(5);
		assertEquals(13, i("coinCount3"));
		for (int n = 0; i("coinCount3") != 0 && n < 20; n++) {
			run(20);
			tap(Canvas.KEY_NUM5);
		}
		assertEquals(0, i("coinCount3"));
		take(24, 1); // the trigger: its dialog, then the choice list
		assertEquals(6, i("coinCount3"));
		for (int n = 0; i("coinCount3") == 6 && n < 20; n++) {
			run(20);
			tap(Canvas.KEY_NUM5);
		}
		for (int n = 0; i("coinCount3") != 11 && n < 200; n++) run(1); // the scene ends
		assertEquals(11, i("coinCount3"));
		assertEquals(3, i("activeLayer"));
		tap(action(Canvas.DOWN));
		assertEquals(1, i("selectedIndex"));
		tap(Canvas.KEY_NUM5); // row 1's scene: its own dialog line
		run(2);
		assertEquals(6, i("coinCount3"));
		assertEquals(3, ((short[][][]) get("guiCommands"))[2][3][1]);
	}

	@Test
	public void checkpointRetry() throws Exception {
		toStage();
		Object p = get("activeTarget");
		hold(action(Canvas.RIGHT), 10);
		call("saveState", 1); // a checkpoint actor reached
		int x = at(p, "posX");
		hold(action(Canvas.RIGHT), 10);
		call(p, "Player2.hurt", new Object[] {new Integer(1000)}); // hit by an enemy
		run(2);
		assertEquals(12, state());
		tap(-6); // retry
		run(8);
		assertEquals(8, runTo(8, 100));
		assertEquals(x, at(get("activeTarget"), "posX"));
		assertEquals(0x00ff00, pixel(6, 30)); // the health bar, full and green
	}

	@Test
	public void areaChange() throws Exception {
		toStage();
		call("enterStage", new Object[] {new Integer(1), new Integer(0), new Integer(0), new Integer(-1)});
		run(1);
		assertEquals(7, runTo(7, 3));
		load();
		assertEquals(1, i("stage"));
	}

	@Test
	public void gameMenu() throws Exception {
		toStage();
		tap(-6);
		run(8);
		assertEquals(14, state());
		tap(-7); // resume
		run(8);
		assertEquals(8, state());
		tap(-6);
		run(8);
		pick(30); // restart
		tap(action(Canvas.UP));
		tap(Canvas.KEY_NUM5);
		run(8);
		assertEquals(8, runTo(8, 100));
		run(1);
		assertEquals(0x00ff00, pixel(6, 30)); // the health bar, full and green
		tap(-6);
		run(8);
		pick(42); // main menu
		tap(action(Canvas.UP));
		tap(Canvas.KEY_NUM5);
		run(8);
		assertEquals(18, runTo(18, 60));
	}

	@Test
	public void options() throws Exception {
		toMenu();
		reboot(6, 1); // with progress the reset row shows
		pick(39);
		assertEquals(3, state());
		int s = i("soundEnabled");
		tap(Canvas.KEY_NUM5);
		assertEquals(1 - s, i("soundEnabled"));
		tap(action(Canvas.DOWN));
		tap(action(Canvas.DOWN));
		tap(Canvas.KEY_NUM5); // run mode
		assertEquals(1, save()[8]);
		tap(action(Canvas.DOWN));
		tap(Canvas.KEY_NUM5); // reset save?
		assertEquals(305, i("messageId"));
		tap(action(Canvas.UP)); // yes
		tap(Canvas.KEY_NUM5);
		run(8);
		assertEquals(0, save()[6]);
		tap(-7);
		run(8);
		assertEquals(2, state());
	}

	@Test
	public void help() throws Exception {
		toMenu();
		pick(43);
		assertEquals(5, state());
		int page = i("selectedIndex");
		tap(action(Canvas.RIGHT));
		assertEquals(page + 1, i("selectedIndex"));
		short[] ids = (short[]) get("cinematicIds");
		for (int k = 0; k < ids.length; k++) if (ids[k] == 23) ids[k] = 0; // a scene without the menu's cinematic 23
		tap(-7);
		run(8);
		assertEquals(2, state());
	}

	@Test
	public void about() throws Exception {
		toMenu();
		pick(40);
		assertEquals(6, state());
		int y = i("creditsY");
		hold(action(Canvas.DOWN), 10);
		assertTrue(i("creditsY") <= y - 25); // 3 px a frame (it drifts 1 px alone)
		tap(-7);
		run(8);
		assertEquals(2, state());
	}

	/** Taps the puzzle's keypad cell for digit d (1-9). */
	static void cell(int d) throws Exception {
		touch(81 + (d - 1) % 3 * 41, 160 + (d - 1) / 3 * 38);
	}

	@Test
	public void puzzle() throws Exception {
		toStage();
		set("puzzleSet", new Integer(0));
		byte[][] set = ((byte[][][]) get("puzzleSequences"))[0];
		set[2] = new byte[] {set[2][0], set[2][1], set[2][2], 5}; // more digits than the set has rounds
		call("setScreen", 11); // as the stage script does
		int tries = i("triesLeft");
		for (int n = 0; i("puzzleState") != 3 && n < 200; n++) run(1);
		tap(Canvas.KEY_NUM0 + ((byte[][][]) get("puzzleSequences"))[0][0][0] % 9 + 1); // a wrong key
		run(60);
		assertEquals(tries - 1, i("triesLeft"));
		boolean menu = false;
		for (int n = 0; state() == 11 && n < 2000; n++) {
			if (!menu && i("puzzleState") == 3 && i("inputIndex") == 1) { // the in-game menu in mid-round: the round goes on
				menu = true;
				tap(-6);
				assertEquals(14, runTo(14, 10));
				tap(-7);
				assertEquals(11, runTo(11, 10));
				assertEquals(3, i("puzzleState"));
				assertEquals(1, i("inputIndex"));
				assertEquals(tries - 1, i("triesLeft"));
			}
			if (i("puzzleState") == 3 && i("inputIndex") >= 0) {
				byte[] seq = ((byte[][][]) get("puzzleSequences"))[0][i("roundIndex")];
				int k = i("inputIndex");
				if (k < seq.length && k % 2 == 0) cell(seq[k]); // cells and keys by turns
				else if (k < seq.length) tap(Canvas.KEY_NUM0 + seq[k]);
			}
			run(1);
		}
		assertEquals(8, state()); // all rounds won
	}

	@Test
	public void bonusRoad() throws Exception {
		toMenu();
		for (int k = 0; k < 4; k++) tap(Canvas.KEY_NUM0); // cheat: all stages
		pick(32);
		for (int k = 0; k < 8; k++) tap(action(Canvas.DOWN));
		tap(Canvas.KEY_NUM5);
		run(8);
		assertEquals(8, i("stage"));
		load();
		assertTrue(i("bonusStage") != 0);
		for (int n = 0; get("BackgroundActor.grabbedActor") == null && n < 200; n++) { // a road actor held by touch
			java.util.Vector v = (java.util.Vector) get("entities");
			for (int k = 0; k < v.size(); k++) {
				Object a = v.elementAt(k);
				if (a != get("backgroundEntity") && at(a, "screenY") > 220 && at(a, "screenY") < 336) // the cursor stays in 220-320
					call("pointerPressed", new Object[] {new Integer(at(a, "screenX")), new Integer(at(a, "screenY"))});
			}
			run(1);
		}
		assertNotNull(get("BackgroundActor.grabbedActor"));
		call("pointerReleased", new Object[] {new Integer(0), new Integer(0)});
		run(1);
		assertNull(get("BackgroundActor.grabbedActor"));
		key("keyPressed", action(Canvas.UP));
		for (int n = 0; i("gemCount") == 0 && n < 100; n++) run(1); // over the road's gem: its counter flashes
		assertTrue(i("BackgroundActor.flashTimer") > 0);
		assertEquals(8, state());
		assertEquals(15, runTo(15, 3000)); // the road driven to its end: results
	}

	@Test
	public void gameOver() throws Exception {
		toStage();
		call(get("activeTarget"), "Player2.hurt", new Object[] {new Integer(1000)});
		run(2);
		assertEquals(12, state());
		tap(-7); // to the menu
		run(8);
		assertEquals(18, runTo(18, 60));
	}

	@Test
	public void results() throws Exception {
		toStage();
		take(27, 2); // 2 of the stage's 3 coins
		set("isPlaying", Boolean.TRUE); // the stage's last script ran
		run(2);
		assertEquals(15, state());
		assertEquals(2, i("coinCount2"));
		assertEquals(3, i("burstCount"));
		run(400);
		tap(-6); // next stage
		run(8);
		assertEquals(9, state());
		assertEquals(1, save()[6]); // best row
	}

	@Test
	public void finish() throws Exception {
		toMenu();
		for (int k = 0; k < 4; k++) tap(Canvas.KEY_NUM0);
		pick(32);
		for (int k = 0; k < 12; k++) tap(action(Canvas.DOWN));
		tap(Canvas.KEY_NUM5);
		run(8);
		load();
		set("isPlaying", Boolean.TRUE);
		run(2);
		assertEquals(15, state());
		run(200);
		tap(-6);
		run(8);
		assertEquals(28, state());
		tap(Canvas.KEY_NUM5);
		run(8);
		assertEquals(25, state());
		assertEquals(1, save()[9]); // hard mode opened
		tap(Canvas.KEY_NUM5);
		run(8);
		assertEquals(6, state());
	}

	@Test
	public void moreGames() throws Exception {
		toMenu();
		byte[] list = ((byte[][]) get("levelData"))[0];
		int item = 36;
		while (item < 39 && new String(list).indexOf(item) < 0) item++;
		pick(item);
		assertEquals(17, state());
		tap(-7);
		run(2);
		assertEquals(1, state());
	}

	@Test
	public void cheat() throws Exception {
		toMenu();
		for (int k = 0; k < 4; k++) tap(Canvas.KEY_NUM0);
		assertTrue(i("godMode") != 0);
		assertEquals(2, i("currentLevel"));
		pick(32);
		assertEquals(16, state());
		for (int k = 0; k < 14; k++) tap(action(Canvas.DOWN));
		assertEquals(12, i("selectedIndex")); // all 13 stages open
		for (int k = 0; k < 12; k++) tap(action(Canvas.UP));
		tap(Canvas.KEY_NUM5);
		run(8);
		load();
		tap(Canvas.KEY_POUND); // the player blinks
		Object p = get("activeTarget");
		int x = at(p, "screenX"), y = at(p, "screenY") - 8;
		int on = pixel(x, y);
		run(1);
		assertTrue(pixel(x, y) != on);
		run(20);
		assertEquals(on, pixel(x, y));
	}

	@Test
	public void pauseResume() throws Exception {
		toMenu(true);
		assertEquals(400, at(get("samplePlayer"), "state")); // title music
		phoneCall(false);
		assertFalse(400 == at(get("samplePlayer"), "state")); // silent during the call
		phoneCall(true);
		assertEquals(400, at(get("samplePlayer"), "state"));
		pick(29);
		tap(-7);
		run(8);
		load();
		phoneCall(false);
		assertEquals(14, state());
		phoneCall(true);
		assertEquals(0, i("GameCanvas.paused"));
		tap(-7);
		run(8);
		assertEquals(8, state());
	}

	/** An incoming call as the phone reports it (hideNotify, pauseApp), or its end (startApp, showNotify). */
	static void phoneCall(boolean end) throws Exception {
		Object m = get("GameMIDlet.instance");
		if (!end) call("hideNotify");
		call(m, "GameMIDlet." + (end ? "startApp" : "pauseApp"), new Object[0]);
		if (end) call("showNotify");
		Thread.sleep(300); // what the device queued
	}

	@Test
	public void touch() throws Exception {
		toMenu();
		for (int k = 0; k < 4; k++) tap(Canvas.KEY_NUM0); // list 2: 7 rows, 6 shown
		byte[] list = ((byte[][]) get("levelData"))[2];
		int row = new String(list).indexOf(40); // about, the 6th shown
		touch(120, 85 + 45 * row + 20);
		run(8);
		assertEquals(6, state());
	}

	@Test
	public void progressKept() throws Exception {
		toMenu();
		for (int k = 0; k < 4; k++) tap(Canvas.KEY_NUM0);
		pick(32);
		tap(action(Canvas.DOWN));
		tap(Canvas.KEY_NUM5);
		run(8);
		load();
		set("isPlaying", Boolean.TRUE);
		run(202);
		tap(-6);
		run(8);
		boot(true); // the phone restarts the game
		runTo(23, 300);
		tap(Canvas.KEY_NUM5);
		runTo(18, 60);
		tap(Canvas.KEY_NUM5);
		run(1);
		assertEquals(2, i("currentLevel"));
		pick(32);
		assertEquals(16, state());
		tap(action(Canvas.DOWN));
		tap(action(Canvas.DOWN));
		assertEquals(1, i("selectedIndex")); // row 1 won: rows 0-1 open
	}
}
