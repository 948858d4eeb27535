import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas {

	private boolean animating = false;

	private boolean pending = false;

	public static Sprite[] sprites;

	private static short[] shortTable;

	private static byte[][][] textData;

	private static boolean quitRequested = false;

	private static int animTick;
	public static int frameCounter3;

	private static int layerOffsets[];

	static int counter2;

	static int elapsed;

	public static int currentLabelId;

	public static Sprite[] fonts;

	private static int attempts;
	private static int activeIndex;
	private static int alignCenter;
	private static int fadeLevel;
	public static int counter3;
	private static int buttonIndexB;

	public static Vector entities;
	static int stepCounter;

	public static int cameraState;
	public static Actor activeTarget;
	public static int bonusCount;
	public static int coinCount2;
	public static int burstCount;
	public static int gemCount;
	public static int baseHp;
	private static int checkpointSaves;
	private static int shakeTimer;
	private static int flashTimer;
	private static int flashColor;
	private static long lastTickTime;
	private static int animatedValue;
	private static int bossTimer;
	private static boolean bossActive;
	private static Vector eventQueue;
	private static int eventCount;
	private static Vector effectQueue;
	private static int effectCount;
	private static boolean cinematicActive;
	private static byte[][][] cinematicTracks;
	private static short[] cinematicIds;
	private static short[] cinematicSpriteMax;
	private static short[] tileFlags;
	private static byte[] cinematicFlags;
	private static int activeCount;
	public static int bossHealth;
	private static final int[] colorTable;
	private static long flagBits;

	public static Player2 player;
	public static BonusActor activeScene;
	public static boolean bonusStage;
	private static boolean inRunMode;

	/**
	 * Bonus for results row type (0 to 4). Types 1 and 3 divide by burstCount and baseHp, so those
	 * must be nonzero when asked.
	 */
	private static int getBonus(int type) {
		int bonus = 0;
		switch (type) {
		case 0:
			bonus = coinCount2 * 10;
			break;
		case 1:
			int percentage =coinCount2 * 100 / burstCount; 
			// Tiers by completion: 100% gives 1000, 90-99 gives 600, 60-89 gives 300, 30-59 gives
			// 100, below 30 gives 0. For example, 45 of 50 coins is 90%, which gives 600.
			if (percentage == 100)
				bonus = 1000;
			else 
				if (percentage >= 90  && percentage <100)
					bonus = 600;
				else
					if (percentage >= 60 && percentage < 90)
						bonus = 300;
					else
						if (percentage >= 30 && percentage < 60)
							bonus = 100;
						else
							bonus = 0;

			break;

		case 2:
			bonus = gemCount * 100;
			break;
		case 3:
			int percentage2 = gemCount * 100 / baseHp; 
			if (percentage2 == 100)
				bonus = 1000;
			else 
				if (percentage2 >= 90  && percentage2 <100)
					bonus = 600;
				else
					if (percentage2 >= 60 && percentage2 < 90)
						bonus = 300;
					else
						if (percentage2 >= 30 && percentage2 < 60)
							bonus = 100;
						else
							bonus = 0;
			break;
			

		case 4:
			// Fewer saves score more: 0 gives 1000, 1 gives 800, 2 gives 500, 3 gives 100, 4 or
			// more gives 0.
			if (checkpointSaves > 3)
				bonus = 0;
			else if (checkpointSaves > 2)		
				bonus = 100;
			else if (checkpointSaves > 1)
				bonus = 500;
			else if (checkpointSaves > 0)		
				bonus =  800;
			else bonus = 1000;
			break;
		}

		return bonus;
	}

	/**
	 * Only one comma is placed, before the last three digits: 12345 gives "12,345" and 999 stays
	 * "999".
	 */
	private static String formatScore(int score) {
		if (score < 1000) {
			return "" + score;
		}
		String items = "";
		String str = null;
		str = String.valueOf(score);
		items = items + score / 1000 + ",";
		items = items + str.substring(str.length() - 3);
		return items;
	}

	/**
	 * Results tally. flashTimer is the current row (0 to 4, then 5 when done). animatedValue
	 * counts the row up by 4 per frame, and any key snaps it to the final value. Then bossActive
	 * starts a floating "+bonus" that is banked into shakeTimer after 1000 ms or a key press.
	 */
	private static void drawResults() {

		GameCanvas.setColor(0);
		GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(),
				GameCanvas.screenHeight());
		fonts[0].drawString(GameCanvas.graphics, getString(1, 49),
				120, 100, Graphics.HCENTER | Graphics.BOTTOM);
		drawPanel(0, 120, 240, 160, fadeLevel,0xff);
		runScript(6);
		// Rows before the current one show their final value; later rows are not drawn yet.
		if (flashTimer == 0) {
			if (animatedValue < coinCount2) {
				// animatedValue is shared by all rows and is reset to 0 each time the row
				// advances.
				animatedValue += 4;
				if (animatedValue > coinCount2) {
					animatedValue = coinCount2;
				}
				if (GameCanvas.getPressedKey() != -1) {
					animatedValue = coinCount2;
				}
			} else {
				if (!bossActive) {
					bossActive = true;
					lastTickTime = GameCanvas.currentTime;
				}
			}
			fonts[0].drawString(GameCanvas.graphics,
					bonusStage ? "N/A" : formatScore(animatedValue) + "/"
							+ formatScore(burstCount), 200, 140,
							Graphics.RIGHT | Graphics.TOP);
		} else if (flashTimer > 0) {
			fonts[0].drawString(GameCanvas.graphics,
					bonusStage ? "N/A" : formatScore(coinCount2) + "/"
							+ formatScore(burstCount), 200, 140,
							Graphics.RIGHT | Graphics.TOP);

		}
	
		if (flashTimer == 1) {
			if (animatedValue < (coinCount2 * 100 / burstCount)) {
				animatedValue += 4;
				if (animatedValue > (coinCount2 * 100 / burstCount)) {
					animatedValue = (coinCount2 * 100 / burstCount);
				}
				if (GameCanvas.getPressedKey() != -1) {
					animatedValue = (coinCount2 * 100 / burstCount);
				}
			} else {
				if (!bossActive) {
					bossActive = true;
					lastTickTime = GameCanvas.currentTime;
				}
			}
			fonts[0].drawString(GameCanvas.graphics, bonusStage ? "N/A" :(animatedValue + "%"), 200,
					160, Graphics.RIGHT | Graphics.TOP);
		} else if (flashTimer > 1) {
			fonts[0].drawString(GameCanvas.graphics, bonusStage ? "N/A" : (coinCount2 * 100 / burstCount)
					+ "%", 200, 160, Graphics.RIGHT | Graphics.TOP);
		}

		

		
		
			if (flashTimer == 2) {
				if (animatedValue < gemCount) {
					animatedValue += 4;
					if (animatedValue > gemCount ) {
						animatedValue = gemCount;
					}
					if (GameCanvas.getPressedKey() != -1) {
						animatedValue = gemCount;
					}
				} else {
					if (!bossActive) {
						bossActive = true;
						lastTickTime = GameCanvas.currentTime;
					}
				}
				fonts[0].drawString(GameCanvas.graphics, animatedValue + "/" + baseHp, 200,180,
						Graphics.RIGHT | Graphics.TOP);
			} else if (flashTimer > 2) {
				fonts[0].drawString(GameCanvas.graphics,
						(gemCount + "/" + baseHp), 200, 180,
						Graphics.RIGHT | Graphics.TOP);
			}

			if (flashTimer == 3) {
				if (animatedValue < (gemCount * 100 /baseHp) ) {
					animatedValue += 4;
					if (animatedValue > gemCount * 100 /baseHp ) {
						animatedValue = gemCount * 100 /baseHp ;
					}
					if (GameCanvas.getPressedKey() != -1) {
						animatedValue = gemCount * 100 /baseHp ;
					}
				} else {
					if (!bossActive) {
						bossActive = true;
						lastTickTime = GameCanvas.currentTime;
					}
				}
				fonts[0].drawString(GameCanvas.graphics, (animatedValue ) + "%", 200, 200,
						Graphics.RIGHT | Graphics.TOP);
			} else if (flashTimer > 3) {
				fonts[0].drawString(GameCanvas.graphics,(gemCount * 100 /baseHp  + "%"), 200, 200,
						Graphics.RIGHT | Graphics.TOP);
			}

			
			if (flashTimer == 4) {
				if (animatedValue < checkpointSaves) {
					animatedValue += 4;
					if (animatedValue > checkpointSaves) {
						animatedValue = checkpointSaves;
					}
					if (GameCanvas.getPressedKey() != -1) {
						animatedValue = checkpointSaves;
					}
				} else {
					if (!bossActive) {
						bossActive = true;
						lastTickTime = GameCanvas.currentTime;
					}
				}
				fonts[0].drawString(GameCanvas.graphics, "" +animatedValue, 200, 220,
						Graphics.RIGHT | Graphics.TOP);
			} else if (flashTimer > 4) {
				fonts[0].drawString(GameCanvas.graphics,""+ (checkpointSaves ), 200, 220,
						Graphics.RIGHT | Graphics.TOP);
			}
	
				
		// bossTimer is the displayed total. It climbs 0x10 per frame until it reaches the banked
		// total in shakeTimer.
		if (bossTimer < shakeTimer) {
				bossTimer += 0x10;
				fonts[0].drawString(GameCanvas.graphics,
						formatScore(bossTimer), 200, 240, Graphics.RIGHT
						| Graphics.TOP);
			} else {
				fonts[0].drawString(GameCanvas.graphics,
						formatScore(shakeTimer), 200, 240, Graphics.RIGHT
						| Graphics.TOP);
				if (flashTimer >= 5) {
					sprites[47].drawFrame(GameCanvas.graphics, 5, 0, 165, 253,
							0);
					// the rating frame depends on how close the total is to the best possible score
					sprites[47].drawFrame(GameCanvas.graphics, (shakeTimer == (coinCount2 * 10
							+ gemCount * 100 + 1000 + 1000+(bonusStage ? 0 : 1000))) ? 0
									: (4 - shakeTimer * 4
											/ (coinCount2 * 10 + gemCount * 100 + 1000 + 1000+(bonusStage ? 0 : 1000))),
											0, 180, 270, 0);
				}
			}
	
			// Row 5 holds no bonus, so the timer is pinned there.
			if (flashTimer >= 5) {
				flashTimer = 5;
			} else if (bossActive) {
				fonts[0].drawString(GameCanvas.graphics, "+ " + 
						formatScore(getBonus(flashTimer)), 215,
						140 + flashTimer * 20 + flashColor, Graphics.HCENTER
						| Graphics.TOP);
				// The bonus label rises one pixel per frame; the offset restarts at 0 for the next
				// row.
				flashColor -= 1;
				if (GameCanvas.currentTime - lastTickTime > 1000
						|| GameCanvas.getPressedKey() != -1) {
					shakeTimer += getBonus(flashTimer);
					flashTimer += 1;
					flashColor = 0;
					animatedValue = 0;
					lastTickTime = GameCanvas.currentTime;
					bossActive = false;
					// A key press also skips the total's count-up, so it matches the banked value
					// at once.
					if (GameCanvas.getPressedKey() != -1) {
						bossTimer = shakeTimer;
					}
				}
			}

			updateSparks(3, GameCanvas.random(15, 20));
		
			
			// The exit is offered only once the displayed total has caught up; until then a key
			// press catches it up.
			if (flashTimer ==  5) {
				if (bossTimer >= shakeTimer) {
					int stage = getHealthLevel();
					if (stage == -1 || stage == -1) {
						setStage(stage);
						attempts += 1;
						stage = getHealthLevel();
					}
					if (stage > 12)
					{
						showMessages("" , getString(1, 32));
					}else {
						showMessages(getString(1, 42) , getString(1, 50));
					}
					if (isTransitionDone()) {

						// Pending scripts are run until none remain before the next stage is set.
						// Past stage 12 there is no next stage to load.
						if (activeIndex == alignCenter) {
							while (runScripts() > 0) {
							}
							if (stage <= 12) {
								releaseLevelResources();
								setStage(stage);
								setScreen(1);
							}
						}else
							if (activeIndex == 0)
							{
								if (stage <= 12) { 
									setStage(stage);

									attempts += 1;
									releaseLevelResources();
									setScreen(9);
									return; 
								}else
								{ 
									setScreen(28);
									return;
								}
							}
					}
				} else if (GameCanvas.getPressedKey() != -1) {
					bossTimer = shakeTimer;
				}
			}

	}

	private static void drawStartScreen() {
		drawTiledRect(0, 0, 0, 240, 432);
		drawPanel(0, 176, 240, 80, fadeLevel,0xff);
		String msg = getString(1, 302);
		msg = fonts[0].wrapText(msg, 220);
		fonts[0].setFontColor(0);
		fonts[0].drawTextBlock(GameCanvas.graphics, msg, 120, 216,
				Graphics.HCENTER | Graphics.VCENTER);
		updateSparks(3, GameCanvas.random(15, 20));
		showMessages("",
				getString(1, 0));
		// The prompt blinks: it is visible for 5 frames out of every 10.
		if (GameCanvas.frameCount % 10 < 5) {
			fonts[0].drawString(GameCanvas.graphics,
					getString(1, 322),
					GameCanvas.screenWidth() >> 1, 380,
					Graphics.HCENTER | Graphics.TOP);
		}
		if (GameCanvas.isKeyPressed(5)) {
			// The first press saves and opens screen 25. quitRequested keeps that from repeating,
			// so a later press goes to screen 6.
			if (!quitRequested) {
				quitRequested = true;
				saveState(0);
				writeSaveFile();
				setScreen(25);
				return;
			}

			releaseLevelResources();
			setScreen(6);
		}
	}

	/**
	 * burstCount and baseHp are the results denominators, so they survive unless resetTotals is
	 * set.
	 */
	private static void resetCounters(boolean resetTotals) {
		coinCount2 = 0;
		gemCount = 0;
		checkpointSaves = 0;
		shakeTimer = 0;
		if (resetTotals) {

			burstCount = 0;
			baseHp = 0;
		}
	}

	/**
	 * eventCount and effectCount must always equal their vector sizes, because the update loops
	 * iterate by count.
	 */
	private static void clearObjects() {
		effectQueue.removeAllElements();
		effectCount = 0;
		eventQueue.removeAllElements();
		eventCount = 0;
	}

	private static void spawnParticles(int count, int x, int y, int z,
			int verticalSpeed) {
		for (int i = 0; i < count; i++) {
			Actor particle = spawnEntity(100, 0x32, x, y,
					z);
			particle.verticalSpeed = verticalSpeed;
			particle.speed = GameCanvas.random(384, 768);
			particle.angle = GameCanvas.random(0, 360);
			particle.limit = GameCanvas.random(1, 4);
			particle.setAnimation(GameCanvas.random(0, 3), -1);
			effectQueue.addElement(particle);
			effectCount++;
		}
	}

	/**
	 * Spawns at most one spark every 10 frames while fewer than burstSize are live. bonusStage is
	 * forced false during the update and restored afterwards, so callers see it unchanged.
	 */
	private static void updateSparks(int burstSize, int coinvalue) {
		boolean OldbonusStage = bonusStage;
		bonusStage = false;
		if (GameCanvas.frameCount % 10 == 0 && eventCount < burstSize) {
			Actor spark = spawnEntity(99, 8,
					0x7800, 0x1b000,
					0x1400);
			spark.verticalSpeed = 0x1400;
			spark.speed = GameCanvas.random(256, 1536);
			spark.angle = 180 + GameCanvas.random(0, 2) * 180;
			spark.setAnimation(68, 0xffffffff);
			// limit is the fixed-point height at which the spark bursts.
			spark.limit = (GameCanvas.toFixed(GameCanvas.random(
					108, 324)));
			eventQueue.addElement(spark);
			eventCount++;
		}
		for (int i = 0; i < eventCount; i++) {
			Actor spark = (Actor) eventQueue
			.elementAt(i);
			spark.updateAnimation();
			spark.updatePosition();
			// a spark that reached its height bursts into particles
			if (spark.posZ >= spark.limit) {
				spark.setState(-2);
				eventQueue.removeElement(spark);
				entities.removeElement(spark);
				// Removal shifts later elements down, so the index steps back to avoid skipping
				// one.
				i--;
				eventCount--;
				spawnParticles(coinvalue, spark.posX,
						spark.posY,
						spark.posZ, 2560);
			} else {
				((AnimatedActor) spark).screenX =
					GameCanvas.fromFixed(spark.posX
							);
				((AnimatedActor) spark).screenY =
					GameCanvas.fromFixed((spark.posY - spark.posZ)
							);
				spark.render();
			}
		}
		updateParticles();
		bonusStage = OldbonusStage;
	}

	private static void updateParticles() {
		for (int i = 0; i < effectCount; i++) {
			Actor particle = (Actor) effectQueue
			.elementAt(i);
			particle.updateAnimation();
			particle.updatePosition();
			particle.updateLife();
			// A particle is dropped once its lifeTime reaches 1000.
			if (particle.lifeTime >= 1000) {
				particle.setState(-2);
				effectQueue.removeElement(particle);
				entities.removeElement(particle);
				i--;
				effectCount--;
			} else {
				((AnimatedActor) particle).screenX =
					GameCanvas.fromFixed(particle.posX);
				((AnimatedActor) particle).screenY =
					GameCanvas.fromFixed((particle.posY - particle.posZ));
				particle.render();
			}
		}
	}

	private static int findIndexById(int id) {
		for (int i = 0; i < cinematicIds.length; i++) {
			if (cinematicIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Actors with the 0x80000000 flag are passed over. For a cinematic id, bit 2 of its flags is
	 * cleared instead. A live actor is returned; otherwise null.
	 */
	public static Actor activateObject(int id, boolean state) {
		if (id > 0) {
			Actor actor;
			if ((actor = findActor(id)) != null && (((AnimatedActor) actor).flags & 0x80000000) == 0) {
				actor.setActive(state);
				return actor;
			}
			int index;
			if ((index = findIndexById(id)) >= 0) {
				cinematicFlags[index] = (byte) (cinematicFlags[index] & ~2);
			} else {
				System.out.print("error id: " + id);
			}
		}
		return null;
	}

	/**
	 * tileFlags: -1 means never started, 0 means running, -2 means finished. Flag bit 1 means
	 * running and bit 4 means done.
	 */
	private static void finishCinematic(int index) {
		if (tileFlags[index] < 0) {
			return;
		}
		cinematicActive = false;
		if (player != null && player.health <= 0) {
			cinematicFlags[index] = (byte) (cinematicFlags[index] & ~2);
		}

		byte[][] status = cinematicTracks[index];
		tileFlags[index] = -2;
		cinematicFlags[index] |= 4;
		cinematicFlags[index] &= ~1;
		if (activeTarget != null && (((AnimatedActor) activeTarget).flags & 0x40000000) != 0) {
			activeTarget.currentTile = activeTarget.startTile = getTileAt(
					GameCanvas.fromFixed(((Actor)activeTarget).posX), GameCanvas.fromFixed(((Actor)activeTarget).posY));
		}
		for (int i = 0; i < status.length; i++) {
			byte[] group = status[i];
			Actor actor = null;
			switch (group[0]) {
			case 1:
				// The camera is released only when no more than one actor remains active.
				if (activeCount <= 1) {
					cameraState = 2;
				}
				break;
			case 2:
				short id = GameCanvas.readShort(group, 0x2);
				actor = findActor(id);

				((AnimatedActor)actor).flags &= 0xBFFFFFFF;
				actor.sendEvent(actor,25,0,0,0);
				break;
			case 3:
				id = GameCanvas.readShort(group, 0x2);
				if ((cinematicFlags[index] & 2) == 0) {
					if ((actor = findActor(id)) != null) {
						if (((AnimatedActor)actor).animation != null) {
							GameCanvas.writeShort(group, 0x2, (short)
									getPairValue(actor.type, 0));
						}
						actor.setActive(true);
					} else {
						System.out.println("Error, can not find obj id: " + id);
					}
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Does nothing once the player is dead. A carried object of type 98 is destroyed before the
	 * cinematic starts.
	 */
	private static void startCinematic(int index) {
		if (player != null && player.health <= 0) {
			return;
		}

		if(player != null && player.carriedObject != null && player.carriedObject.type == 98){
			player.carriedObject.setState(-2);
			player.carriedObject = null;
		}

		byte[][] status = cinematicTracks[index];
		tileFlags[index] = 0;
		cinematicFlags[index] |= 1;
		cinematicActive = true;
		for (int i = 0; i < status.length; i++) {
			// Each track's trailing state short is set to 4, or to 6 for actor tracks.
			int command = 4;
			byte[] group = status[i];
			Actor actor = null;
			switch (group[0]) {
			case 1:
				cameraState = 1;
				break;
			case 2:
				short id = GameCanvas.readShort(group, 0x2);

				actor = findActor(id);
				((AnimatedActor)actor).flags |= 0x40000000;
				actor.sendEvent(null,28,0,0,0);
				command = 6;
				break;
			case 3:
				id = GameCanvas.readShort(group, 0x2);
				if ((cinematicFlags[index] & 2) == 0) {
					if (id >= sprites.length || sprites[id] == null) {
						System.out.println("Error, can not find sprite id: " + id);
					}
					GameCanvas.writeShort(group, 0x2, (short) actor.sharedId);
				}
				command = 6;
				break;
			default:
				break;
			}
			// the last two bytes of each track hold its state
			GameCanvas.writeShort(group, group.length - 2, (short) command);
		}
		if(activeScene != null && (((AnimatedActor)activeScene).flags & 0x40000000) != 0) {
			activeScene.visible = false;
		}
	}

	public static Actor findObjectById(int id) {
		if (id > 0) {
			Actor actor;
			if ( (actor = findActor(id)) != null && (((AnimatedActor) actor).flags & 0x80000000) == 0) {
				System.out.println("ActiveObject: id = " + id);
				actor.wake();
				return actor;
			} else {
				int idx;
				if ((idx = findIndexById(id)) >= 0) {
					// Any negative tileFlags value, never started or finished, lets the cinematic
					// start again.
					if (tileFlags[idx] < 0) {
						 startCinematic(idx);
					}

				} else {
					System.out.println("Could not find object: id = " + id);
				}
			}
		}
		return null;
	}

	public static void endGame() {
		// Scripts run until none are left or the game leaves state 8.
		while (bossHealth > 0 && GameCanvas.gameState == 8) {
			bossHealth = runScripts();
		}
		setOverlay((byte) 0, -1);
		clearFocus();
		cinematicActive = false;
		setOverlay((byte) 24,buttonIndexB);
	}

	/**
	 * Layout: a count byte. Per cinematic: an id short, a track count byte and 2 skipped bytes.
	 * Per track: a type byte, 1 skipped byte, a type-specific argument, a command count short,
	 * then commands.
	 */
	private static void loadCinematics(byte[] data) {
		int pointer = 0;
		// The count is read as a signed byte, so at most 127 cinematics fit.
		short length = (short) data[pointer++];
		cinematicTracks = new byte[length][][];
		cinematicIds = new short[length];
		cinematicSpriteMax = new short[length];
		short maxSprite = 0;
		for (int i = 0; i < length; i++) {
			maxSprite = 0;
			short cinematicId = GameCanvas.readShort(data, pointer);
			pointer += 2;

			cinematicIds[i] = cinematicId;
			short numberOfTracks = data[pointer++];
			pointer +=2;
			cinematicTracks[i] = new byte[numberOfTracks][];
			for (int j = 0; j < numberOfTracks; j++) {
				int startPointer = pointer;
				short targetId = (short) (data[pointer++] & 0xFF);
				pointer++;
				switch (targetId) {
				case 2:
					pointer += 2;
					break;

				case 3:		
					short actionId = GameCanvas.readShort(data, pointer);
					pointer +=2;
					// Java uses only the low 6 bits of a long shift count, so action ids from 64
					// up reuse lower bits.
					flagBits |= (1L << actionId);

					break;
				}
			
				short numberOfCommands = GameCanvas.readShort(data, pointer);
				pointer +=2;

				for (int k = 0; k < numberOfCommands; k++) {
					short entityType = GameCanvas.readShort(data, pointer);				
					pointer +=2;
					if (entityType>maxSprite) maxSprite = entityType;
					// Each command is an entity type short followed by this many opcodes, each
					// with its own operand bytes.
					short ss = data[pointer++];
						// skip the arguments of each command
						for (int mm = 0; mm < ss; mm++) {
							int commandId;
							switch (commandId = data[pointer++] & 0xFF) {
							case 0x0B:
							case 0x0C:
							case 0x15:
							case 0x1F:
							case 0x29:
								pointer +=2;
								pointer +=2;
							break;
							case 0x16:
							case 0x2A:
								pointer++;
							break;
							case 0x17:
							case 0x18:
							case 0x2B:
							case 0x2C:
								pointer++;
								pointer +=2;
								pointer++;
							break;
							case 0x20:
							case 0x67:
								pointer +=2;
							break;
							// Fall-through accumulates operand sizes: 0x24 takes 8 bytes,
							// 0x23/0x27/0x65 take 6, and 0x22/0x26 take 4. An unlisted opcode
							// consumes only its own byte.
							case 0x24:
								pointer +=2;	
							case 0x23:
							case 0x27:
							case 0x65:
								pointer +=2;
							case 0x22:
							case 0x26:
								pointer +=2;
								pointer +=2;
							break;
							case 0x25:
							case 0x66:
							break;
							default:
								System.out.println("not code this type in cenimatic now.");
							break;
							}
						}
				}

				final int commandLength = pointer - startPointer;
				// two extra bytes are kept for the track's state
				cinematicTracks[i][j] = new byte[(commandLength + 2)];
				System.arraycopy(data, startPointer, cinematicTracks[i][j], 0,
						commandLength);
			}
			// This is the largest entity type named by any command in this cinematic.
			cinematicSpriteMax[i] = maxSprite;
		}

		tileFlags = new short[length];
		for (int j = 0; j < tileFlags.length; j++) {
			// -1 marks every cinematic as not yet started.
			tileFlags[j] = -1;
		}
		cinematicFlags = new byte[length];

	}

}
