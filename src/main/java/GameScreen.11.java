import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

	public static Sprite[] sprites;
	private static short[] frameOffsets;
	public static short[][][] mapLayers;
	private static short[][][] guiCommands;
	public static int[][] levelOffsets;
	private static byte[][][] puzzleSequences;
	private static int frameCounter2;
	private static boolean altSaveMode = false;
	private static String languagePath = "/EN";
	private static int mode = 1;
	private static int inputIndex;
	public static int puzzleSet;
	private static int roundIndex;
	private static int puzzleState;
	private static int countdownMs;
	private static int triesLeft;
	private static int puzzleTicks;
	private static int stripePhase = 0;
	private static int stripeScroll = 0;
	private static int stripeParity;
	private static int[] layerSpeeds;
	private static int[] layerOffsets;
	private static int[][] layerPositions;
	private static int shakeOffset;
	private static int[] cachedRows;
	private static Image[] images;
	private static int roadCurve;
	static int bumpAmplitude;
	static int bumpStartY;
	static int bumpEndY;
	private static int bumpStartRow;
	private static int bumpEndRow;
	static int[] pixelBuffer;
	static int[] bufferSize;
	private static int[] cellFlags;
	public static int activeLayer;
	private static int phase;
	private static int shakeStep;
	private static int baseX;
	public static int activeQuest;
	private static byte[] fileBuffer;
	public static Sprite[] fonts;
	private static Sprite waitSprite;
	private static Sprite introSprite;
	private static Sprite puzzleBoardSprite;
	private static int[] layoutTable;
	private static Sprite[] menuSprites;
	private static byte[][] levelData;
	private static int selectedIndex;
	private static int keyDelay;
	private static boolean dirty;
	public static int stage;
	private static boolean dirty2;
	private static boolean highlighted;
	private static int activeIndex;
	private static boolean subMenuOpen;
	private static int blinkOption;
	private static int optionCount;
	private static Sprite boardSprite;
	private static boolean confirmPending2;
	private static int panelColor;
	private static int bannerColor;
	private static Sprite titleSprite;
	private static Sprite loadingSprite;
	private static Image titleImage;
	private static Image startButtonImage;
	public static String toastMessage;
	private static int toastTimer;
	private static boolean soundEnabled;
	private static boolean musicEnabled;
	private static final boolean[] resourceNeeded;
	private static InputStream[] sampleStreams;
	public static boolean debugMode;
	private static int boardCleared;
	public static int levelType;
	private static boolean cinematicMode;
	static int elapsed;
	private static int shakeAmount;
	public static int cameraX;
	public static int cameraY;
	public static Actor activeTarget;
	public static Actor lastEntity;
	public static Actor currentEnemy;
	private static int shakeState;
	private static int shakeFrames;
	private static short[][] itemTable;
	public static int selectedItem;
	public static int coinCount;
	public static int bonusCount;
	public static int coinCount2;
	public static int burstCount;
	public static int gemCount;
	public static int baseHp;
	private static Actor[] actors;
	private static int actorCount;
	public static Player2 player;
	public static BackgroundActor backgroundEntity;
	public static boolean bonusStage;
	private static int clipWidth;
	private static int clipHeight;
	private static int centerX;
	private static int centerY;
	private static int effectLevel;
	private static int[][] sparkles;
	static int frameCounter;
	private static byte[] saveData;
	private static boolean quickStart;
	public static boolean godMode;
	private static int pointerX;
	private static int pointerY;
	private static int tapX;
	private static int tapY;
	private static int padHalfHeight;
	private static int padHalfWidth;
	private static int padStep;
	private static int backButtonWidth;
	private static int menuTextY;
	private static int menuLineHeight;
	private static int menuIconX;
	private static int menuIconY;
	private static int bottomBarY;
	private static boolean dpadVisible;
	private static int dpadX;
	private static int dpadY;
	private static int pressedKey;
	private static int dpadCenterX;
	private static int dpadCenterY;
	private static Sprite hudSprite;
	private static Actor markedActor;
	private boolean animating = false;
	private static int drawX;
	private static int drawY;

	public final void render() {
		switch (GameCanvas.state) {
			case 0:
				GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				fillColorRect(16777215, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				try {
					// Fonts and language load only on the first frame of this state. The null
					// check keeps title assets from being reloaded when the state is entered
					// again.
					if (GameCanvas.stateFrame == 1) {
						if (titleSprite == null) {
							titleSprite = new Sprite();
							GameCanvas.openPackage("/4");
							titleSprite.load(GameCanvas.readEntry(0), 0);
							titleSprite.buildImages(0, 0, -1, -1);
							GameCanvas.closePackage();
							GameCanvas.openPackage("/7");
							titleImage = createImage(1);
							startButtonImage = createImage(2);
							GameCanvas.closePackage();
						}
						GameCanvas.openPackage("/2");
						fonts[0] = new Sprite();
						fonts[0].load(GameCanvas.readEntry(1), 0);
						fonts[1] = new Sprite();
						fonts[1].load(GameCanvas.readEntry(2), 0);
						short[] charMap = (short[]) GameCanvas.readObject(0);
						fonts[0].setCharMap(charMap);
						fonts[1].setCharMap(charMap);
						fonts[1].setCharSpacing(8);
						for (int palette = 0; palette < 2; palette++) {
							fonts[0].buildImages(palette, 0, -1, -1);
						}
						for (int palette = 0; palette < 2; palette++) {
							fonts[1].buildImages(palette, 0, -1, -1);
						}
						GameCanvas.closePackage();
						GameCanvas.loadLanguage(languagePath, 0);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// The thresholds are checked from latest to earliest, so each frame shows just one
				// stage. For example, stateFrame 100 gives 4000 and shows the title image.
				if (GameCanvas.stateFrame * 40 > 9000) {
					fillColorRect(0, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
					sprites = new Sprite[52];
					loadingSprite = new Sprite();
					GameCanvas.openPackage("/4");
					loadingSprite.load(GameCanvas.readEntry(4), 0);
					loadingSprite.buildImages(0, 0, -1, -1);
					GameCanvas.closePackage();
					GameCanvas.preloadPackage("/0");
					try {
						GameCanvas.loadPackageEntries("/1", 0, 1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					ExtMenu.init(GloftNATM.instance, GloftNATM.display, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
					resolveTextVariants(0);
					resolveTextVariants(2);
					byte[] record;
					if ((record = GameCanvas.readRecord("/natm_level.sav")) == null) {
						createSaveFile();
					} else {
						// The record is copied into a fixed 20504-byte buffer. A shorter record
						// leaves the tail zero, and a record must not be longer than that.
						saveData = new byte[20504];
						System.arraycopy(record, 0, saveData, 0, record.length);
					}
					loadState();
					setScreen(23);
					GameCanvas.openPackage("/5");
					(hudSprite = new Sprite()).load(GameCanvas.readEntry(0), 0);
					hudSprite.buildImages(0, 0, -1, -1);
					// give every visible pixel of these frames the same translucent alpha
					for (int frame = 20; frame < 31; frame++) {
						// -2013265920 is 0x88000000: alpha 0x88 with zero RGB, so OR-ing it keeps
						// each pixel's colour.
						int alpha = -2013265920;
						Image image = hudSprite.images[0][frame];
						int width = image.getWidth();
						int height = image.getHeight();
						int[] rgb = new int[width * height];
						image.getRGB(rgb, 0, width, 0, 0, width, height);
						for (int row = 0; row < height; row++) {
							for (int col = 0; col < width; col++) {
								// Fully transparent pixels are left as is, so the frame's outline
								// is unchanged.
								if ((rgb[row * width + col] & ~0xffffff) != 0) {
									rgb[row * width + col] = rgb[row * width + col] & 0xffffff | alpha;
								}
							}
						}
						// processAlpha is true so the new alpha is honoured. This replaces frames
						// 20 through 30 in place.
						hudSprite.images[0][frame] = Image.createRGBImage(rgb, width, height, true);
					}
					GameCanvas.closePackage();
					break;
				}
				if (GameCanvas.stateFrame * 40 > 6000) {
					fillColorRect(0, 0, 0, 240, 432);
					GameCanvas.drawImage(startButtonImage, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 2, 3);
					fonts[1].setPalette(0);
					fonts[1].drawTextBlock(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(0, 8), 220), 120, 280, 3);
					fonts[1].drawTextBlock(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(0, 9), 220), 120, 340, 3);
					break;
				}
				if (GameCanvas.stateFrame * 40 > 3000) {
					GameCanvas.drawImage(titleImage, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 3);
					break;
				}
				if (GameCanvas.stateFrame * 40 <= 3000) {
					titleSprite.paintFrame(GameCanvas.graphics, 0, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
				}
				break;
			case 1:
				GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				GameCanvas.setColor(0);
				GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				// The loading work is spread over stateFrame values, one chunk per frame, so the
				// 16-step progress bar advances between chunks.
				drawProgressBar(GameCanvas.stateFrame, 16);
				if (GameCanvas.stateFrame == 2) {
					System.out.println("1111");
					break;
				}
				if (GameCanvas.stateFrame == 10) {
					System.out.println("2222");
					if (!quickStart) {
						try {
							GameCanvas.openPackage("/3");
							// Samples load only where resourceNeeded is set, and not at all on
							// quick start. Failures are ignored, so entries can stay null.
							for (int index = 0; index < resourceNeeded.length; index++) {
								if (resourceNeeded[index]) {
									sampleStreams[index] = new ByteArrayInputStream(GameCanvas.readEntry(index));
								}
							}
							GameCanvas.closePackage();
						} catch (Exception ex) {
						}
					}
					break;
				}
				if (GameCanvas.stateFrame == 4) {
					System.out.println("3333");
					break;
				}
				if (GameCanvas.stateFrame == 5) {
					System.out.println("44444");
					break;
				}
				if (GameCanvas.stateFrame == 6) {
					System.out.println("55555");
					break;
				}
				if (GameCanvas.stateFrame == 7) {
					System.out.println("66666");
					GameCanvas.loadLanguage(languagePath, 1);
					break;
				}
				if (GameCanvas.stateFrame == 8) {
					System.out.println("77777");
					break;
				}
				if (GameCanvas.stateFrame == 9) {
					System.out.println("88888");
					break;
				}
				// The tables from /8 load at frame 3, before any later frame that sets up the
				// level or sprites.
				if (GameCanvas.stateFrame == 3) {
					System.out.println("999999");
					GameCanvas.openPackage("/8");
					frameOffsets = (short[]) GameCanvas.readObject(2);
					mapLayers = (short[][][]) GameCanvas.readObject(0);
					guiCommands = (short[][][]) GameCanvas.readObject(1);
					levelOffsets = (int[][]) GameCanvas.readObject(3);
					puzzleSequences = (byte[][][]) GameCanvas.readObject(4);
					GameCanvas.closePackage();
					break;
				}
				if (GameCanvas.stateFrame == 11) {
					System.out.println("aaaaaaaa");
					Level.init(240, 432, 20, 20);
					break;
				}
				if (GameCanvas.stateFrame == 12) {
					System.out.println("bbbbbbbb");
					for (int index = 0; index < 52; index++) {
						sprites[index] = null;
					}
					// /6 stays open across frames 12 to 14 and closes only at 338. The initSprite
					// calls in all three frames read from it.
					GameCanvas.openPackage("/6");
					initSprite(0);
					initSprite(21);
					initSprite(9);
					break;
				}
				if (GameCanvas.stateFrame == 13) {
					System.out.println("cccccc");
					initSprite(4);
					initSprite(18);
					initSprite(2);
					initSprite(11);
					initSprite(17);
					break;
				}
				if (GameCanvas.stateFrame == 14) {
					System.out.println("ddddddddd");
					initSprite(19);
					initSprite(51);
					initSprite(20);
					initSprite(3);
					initSprite(42);
					GameCanvas.closePackage();
					break;
				}
				if (GameCanvas.stateFrame == 15) {
					System.out.println("ggggggggg");
					GameCanvas.openPackage("/9");
					menuSprites[3] = new Sprite();
					menuSprites[3].load(GameCanvas.readEntry(6), 0);
					menuSprites[3].buildImages(0, 0, -1, -1);
					prepareSprite(menuSprites[3]);
					GameCanvas.closePackage();
					GameCanvas.openPackage("/10");
					fileBuffer = GameCanvas.readEntry(0);
					loadCinematics(GameCanvas.readEntry(1));
					setupSpriteFrames(2, 3, menuSprites[3], 3, false);
					GameCanvas.closePackage();
					buildActors();
					Level.setup(3, 0, 0);
					for (int index = 0; index < actorCount; index++) {
						actors[index].reset();
					}
					break;
				}
				// Title assets are dropped here so they can be collected once loading ends.
				if (GameCanvas.stateFrame >= 16) {
					System.out.println("hhhhhhhh");
					titleSprite = null;
					titleImage = null;
					startButtonImage = null;
					if (quickStart) {
						setScreen(2);
						playSound(0, 0, 1, 100, 0);
						break;
					}
					setScreen(18);
					break;
				}
				// Reached only on frames that match none of the branches above.
				System.gc();
				break;
			case 2:
				paintMainMenu();
				break;
			case 3:
				paintState3();
				break;
			case 4:
				prepareLevel();
				setScreen(7);
				break;
			case 5:
				paintState5();
				break;
			case 6:
				paintState6();
				break;
			case 7:
			case 9:
				if (introSprite != null) {
					introSprite.release();
					introSprite = null;
				}
				if (waitSprite == null) {
					waitSprite = new Sprite();
					GameCanvas.openPackage("/4");
					waitSprite.load(GameCanvas.readEntry(2), 0);
					waitSprite.buildImages(0, 0, -1, -1);
					GameCanvas.closePackage();
				}
				drawLoadingBar(true, 75);
				// The && short-circuits, so loadNextChunk must stay on the left: it has to run
				// every frame, and the key release is only checked once it reports that loading is
				// done.
				if (loadNextChunk(GameCanvas.stateFrame) && GameCanvas.isKeyReleased(5)) {
					if (waitSprite != null) {
						waitSprite.release();
						waitSprite = null;
					}
					setScreen(8);
					GameCanvas.resetKeys();
				}
				System.gc();
				break;
			case 8:
				if (isPauseRequested()) {
					setScreen(15);
					if (burstCount <= 0) {
						burstCount = 1;
					}
				}
				if (godMode) {
					if (GameCanvas.isKeyPressed(17)) {
						debugMode = !debugMode;
						Player2.blinkTimer = 15;
						Player2.blinkFrame = 0;
					}
					if (GameCanvas.isKeyPressed(7) && activeTarget != null) {
						((Hero) activeTarget).health = ((Hero) activeTarget).maxHealth;
					}
				}
				updateGame();
				// activeTarget must be non-null here. For levelType 0, the scene is not painted
				// while it is in action 22 or 142.
				if (activeTarget.action != 22 && activeTarget.action != 142 || levelType != 0) {
					try {
						if (bonusStage) {
							if (shakeState != 0) {
								// The shake offset flips sign every frame. It resets to 0 once
								// shakeFrames runs out.
								if (GameCanvas.stateFrame % 2 == 0) {
									shakeOffset += shakeAmount;
								} else {
									shakeOffset -= shakeAmount;
								}
								if (shakeFrames <= 0) {
									shakeState = 0;
									shakeOffset = 0;
								}
							}
							boolean showSpeedLines = false;
							// abs(-2048) is 2048, so speed lines appear at that scroll speed or
							// more in either direction.
							if (GameCanvas.state == 8 && GameCanvas.abs(BackgroundActor.scrollSpeed) >= GameCanvas.abs(-2048)) {
								showSpeedLines = true;
							}
							GameCanvas.setColor(0);
							GameCanvas.fillRect(0, 0, 240, 432);
							if (layoutTable[stage * 3 + 2] != -1) {
								Level.paintLayer(GameCanvas.graphics, 0, 0, 3);
							}
							if (layerPositions == null) {
								layerPositions = new int[layerSpeeds.length - 1][3];
							}
							// The scroll and phase are only advanced when both earlier conditions
							// hold. Each time the phase wraps to 0, the dash parity flips so the
							// lane dashes appear to move.
							if (GameCanvas.state == 8 && ((Actor) backgroundEntity).speed > 0
									&& (stripePhase = GameCanvas.fromFixed((stripeScroll -= BackgroundActor.scrollSpeed) / 4) % 8) == 0) {
								stripeScroll = 0;
								stripeParity = 1 - stripeParity;
							}
							for (int layer = 0; layer < layerSpeeds.length - 1; layer++) {
								int row;
								// row = offset + speed * phase / 8, clamped to the last slice. For
								// example, offset 10, speed 8, phase 3 gives row 13.
								if ((row = layerOffsets[layer] + layerSpeeds[layer] * stripePhase / 8) > images.length - 1) {
									row = images.length - 1;
								}
								layerPositions[layer][0] = row;
							}
							GameCanvas.setClip(0, 0, 240, 432);
							paintLayers();
							// This is zero when the background actor's x is 51200, which gives a
							// straight road.
							roadCurve = ((Actor) backgroundEntity).x - 51200;
							bumpStartRow = -1;
							bumpEndRow = -1;
							// A bump start below the view bottom clamps to row 78, and one above
							// the view top gives -1. Once the bump end scrolls below the view
							// bottom, the bump is cleared for good by zeroing the amplitude.
							if (bumpAmplitude != 0) {
								if (bumpStartY >= cameraY + 432) {
									bumpStartRow = 78;
								} else if (bumpStartY <= cameraY) {
									bumpStartRow = -1;
								} else {
									bumpStartRow = 78 - GameCanvas.fromFixed((cameraY + 432 - bumpStartY) * 46);
								}
								if (bumpEndY > cameraY + 432) {
									bumpStartRow = -1;
									bumpEndRow = -1;
									bumpAmplitude = 0;
								} else if (bumpEndY > cameraY) {
									bumpEndRow = 78 - GameCanvas.fromFixed((cameraY + 432 - bumpEndY) * 46);
								} else {
									bumpEndRow = 0;
								}
							}
							// draw the road from the bottom of the screen upwards, one slice per line
							int y = 432;
							int depth = 332;
							int bumpOffset = 0;
							// One slice per screen line, bottom to top. depth starts at 332 and
							// drops by 4, so row = (depth - 20) >> 2 runs from 78 at y 432 down to
							// 0 at y 354: 79 slices.
							while (y > 353) {
								int row;
								// The sideways shift grows linearly with row, so row 0 gets none
								// and the highest rows get the most.
								int curve = (row = depth - 20 >> 2) * roadCurve / images.length;
								// Offsets are set only when both bump rows are known. Rows at or
								// past bumpStartRow keep the previous value, which is 0 at the
								// bottom. Rows between the two ends grow with the square of their
								// distance from the start, and rows beyond the end hold the full
								// value. For example, amplitude 4 with start row 78 at row 62
								// gives 4 * 16 * 16 >> 7 = 8 px.
								if (bumpStartRow != -1 && bumpEndRow != -1) {
									if (row < bumpEndRow) {
										bumpOffset = bumpAmplitude * (bumpStartRow - bumpEndRow) * (bumpStartRow - bumpEndRow) >> 7;
									} else if (row < bumpStartRow) {
										bumpOffset = bumpAmplitude * (bumpStartRow - row) * (bumpStartRow - row) >> 7;
									}
								}
								for (int layer = 0; layer < layerPositions.length; layer++) {
									if (layerPositions[layer][0] == row) {
										layerPositions[layer][1] = curve;
										layerPositions[layer][2] = bumpOffset;
									}
								}
								// This writes layerPositions[4], so at least five layers are
								// required, meaning layerSpeeds.length of at least 6.
								if (row == images.length - 1) {
									layerPositions[4][1] = curve;
									layerPositions[4][2] = bumpOffset;
								}
								// Each image is the left half of a slice. It is drawn once as is,
								// then mirrored (transform 2, TRANS_MIRROR) from the centre to
								// make the right half. Anchor 20 is TOP | LEFT.
								int doubleWidth = images[row].getWidth() << 1;
								GameCanvas.graphics.drawImage(images[row], 120 - (doubleWidth >> 1) - GameCanvas.fromFixed(curve) + bumpOffset, y + shakeOffset, 20);
								GameCanvas.drawRegion(images[row], 0, 0, doubleWidth >> 1, 1, 2, 120 - GameCanvas.fromFixed(curve) + bumpOffset, y + shakeOffset, 20);
								y--;
								depth -= 4;
							}
							// lane markings between neighbouring layers
							GameCanvas.setColor(10066329);
							// Only every other segment is drawn, chosen by stripeParity. Markings
							// sit a third of the slice's half-width either side of the centre,
							// drawn two pixels wide, or three for lanes above 1.
							for (int lane = stripeParity; lane < layerPositions.length - 1; lane++) {
								if ((stripeParity + lane) % 2 == 0) {
									int leftX1 = 120 - images[layerPositions[lane][0]].getWidth() / 3 - GameCanvas.fromFixed(layerPositions[lane][1]) + layerPositions[lane][2];
									int leftX2 = 120 - images[layerPositions[lane + 1][0]].getWidth() / 3 - GameCanvas.fromFixed(layerPositions[lane + 1][1])
											+ layerPositions[lane + 1][2];
									int y1 = 432 + shakeOffset - 79 + layerPositions[lane][0];
									int y2 = 432 + shakeOffset - 79 + layerPositions[lane + 1][0];
									// Layers clamped to the same row would give a flat,
									// zero-length segment, so those are skipped.
									if (y1 != y2) {
										GameCanvas.drawLine(leftX1, y1, leftX2, y2);
										GameCanvas.drawLine(leftX1 - 1, y1, leftX2 - 1, y2);
										if (lane > 1) {
											GameCanvas.drawLine(leftX1, y1, leftX2 + 1, y2);
										}
										int rightX1 = 120 + images[layerPositions[lane][0]].getWidth() / 3 - GameCanvas.fromFixed(layerPositions[lane][1]) + layerPositions[lane][2];
										int rightX2 = 120 + images[layerPositions[lane + 1][0]].getWidth() / 3 - GameCanvas.fromFixed(layerPositions[lane + 1][1])
												+ layerPositions[lane + 1][2];
										GameCanvas.drawLine(rightX1, y1, rightX2, y2);
										GameCanvas.drawLine(rightX1 - 1, y1, rightX2 - 1, y2);
										if (lane > 1) {
											GameCanvas.drawLine(rightX1, y1, rightX2 + 1, y2);
										}
									}
								}
							}
							if (levelType != 13 || boardCleared == 0) {
								paintActors();
							}
							if (showSpeedLines) {
								for (int line = 0; line < 8; line++) {
									sparkles[line][0] = GameCanvas.random(0, GameCanvas.angleRange);
									sparkles[line][1] = GameCanvas.random(0, 50);
								}
								centerX = ((Level) activeTarget).screenX;
								centerY = ((Level) activeTarget).screenY;
								GameCanvas.graphics.clipRect(1, 1, clipWidth - 2, clipHeight - 2);
								for (int line = 0; line < 8; line++) {
									int dx = GameCanvas.cos(sparkles[line][0]) << 4;
									int dy = GameCanvas.sin(sparkles[line][0]) << 4;
									int length = (effectLevel + sparkles[line][1]) / 10;
									GameCanvas.graphics.setColor(16777215);
									GameCanvas.graphics.drawLine(centerX + GameCanvas.fromFixed(dx * 20), centerY + GameCanvas.fromFixed(dy * 20), centerX + GameCanvas.fromFixed(dx * length),
											centerY + GameCanvas.fromFixed(dy * length));
								}
							}
							drawActor(backgroundEntity);
							if (!isInside(drawX, drawY, 0, bottomBarY, backButtonWidth, 40)) {
								BackgroundActor.cursorX = drawX;
								BackgroundActor.cursorY = drawY;
								if (drawY > 320) {
									BackgroundActor.cursorY = 320;
								} else if (drawY < 220) {
									BackgroundActor.cursorY = 220;
								}
							}
							// 4611686018427387904 is 1L << 62, so only that high bit is set and
							// the low mask is cleared before queued painting.
							Actor.layerMaskHigh = 4611686018427387904L;
							Actor.layerMaskLow = 0L;
							Actor.paintQueued();
							if (((Actor) backgroundEntity).y >= 76800) {
								sprites[31].paintAnimFrame(GameCanvas.graphics, BackgroundActor.grabbedActor == null ? 11 : 12, 0, BackgroundActor.cursorX, BackgroundActor.cursorY, 0);
							} else {
								BackgroundActor.cursorActive = false;
							}
							if (BackgroundActor.grabbedActor != null) {
								BackgroundActor.grabbedActor.applyImpulse(BackgroundActor.grabbedActor, 0, 0, 0, 10);
								playSound(0, 11, 1, 100, 7);
							}
							backgroundEntity.paintEffects();
							sprites[42].paintFrame(GameCanvas.graphics, 25, 170, 5, 0);
							fonts[0].drawNumber(GameCanvas.graphics, gemCount, 2, 220, 21, 3);
							if (BackgroundActor.flashTimer > 0) {
								// The timer falls by twice the frame time, so progress rises
								// toward 768 and can pass it on the last frame.
								BackgroundActor.flashTimer -= GameCanvas.frameTime << 1;
								int progress = 768 - BackgroundActor.flashTimer;
								renderToBuffer(-1, sprites[42], 4, 0, 0, 0, 0, progress);
								// An empty render is skipped, because createRGBImage rejects a
								// zero width or height.
								if (bufferSize[0] != 0 && bufferSize[1] != 0) {
									GameCanvas.drawImage(Image.createRGBImage(pixelBuffer, bufferSize[0], bufferSize[1], true), 220, 18, 3);
								}
							}
							GameCanvas.resetClip();
							if (cinematicMode) {
								paintCinematic();
							}
							if (activeLayer != -1) {
								GameCanvas.setClip(0, 0, 240, 432);
								drawOverlay(activeLayer);
							}
							paintHud();
							paintMessages();
							GameCanvas.setColor(16777215);
							if (levelType != 13) {
								if (isInside(pointerX, pointerY, 0, bottomBarY, backButtonWidth, 40)) {
									hudSprite.paintFrame(GameCanvas.graphics, 41, 0, bottomBarY, 0);
								} else if (keyDelay <= 0 || GameCanvas.stateFrame % 2 == 0) {
									hudSprite.paintFrame(GameCanvas.graphics, 25, 0, bottomBarY, 0);
								}
							}
							// This is set after the hit test above, so the back button test always
							// uses the width from the previous frame.
							backButtonWidth = 30;
						} else {
							if (layoutTable[stage * 3 + 2] != -1) {
								Level.paintLayer(GameCanvas.graphics, 0, 0, 3);
							}
							if (levelType == 17) {
								GameCanvas.setColor(Integer.MAX_VALUE);
								for (int stripe = 0; stripe < 12; stripe++) {
									GameCanvas.drawStripe(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), baseX + stripe * 30 + (shakeStep == -1 ? phase - 15 : 0), -phase);
								}
							}
							Level.paintLayer(GameCanvas.graphics, 0, 0, 1);
							Level.paintLayer(GameCanvas.graphics, 0, 0, 2);
							if (markedActor != null && player.action != 151) {
								int markerX = GameCanvas.fromFixed(markedActor.x) - cameraX;
								int markerY = GameCanvas.fromFixed(markedActor.y) - cameraY;
								sprites[19].paintAnimFrameFlags(GameCanvas.graphics, 4, GameCanvas.stateFrame % sprites[19].getFrameCount(4), markerX, markerY, 0, 0, 0);
							}
							paintActors();
							if (currentEnemy != null) {
								drawActor(currentEnemy);
								currentEnemy.paintEffects();
							}
							if (lastEntity != null) {
								lastEntity.update();
								lastEntity.paintEffects();
							}
							paintLayers();
							if (selectedItem >= 0) {
								if (itemTable[selectedItem][0] == 0) {
									sprites[20].paintAnimFrame(GameCanvas.graphics, itemTable[selectedItem][1], 0, 180, 20, 0);
									fonts[0].setPalette(0);
									fonts[0].drawString(GameCanvas.graphics,
											new StringBuffer().append(itemTable[selectedItem][3]).append(" / ").append(itemTable[selectedItem][2]).toString(), 200, 12, 0);
								}
							}
							if (cinematicMode) {
								paintCinematic();
							}
							if (activeLayer != -1) {
								GameCanvas.setClip(0, 0, 240, 432);
								drawOverlay(activeLayer);
							}
							paintHud();
							paintMessages();
							GameCanvas.setColor(16777215);
							if (levelType != 13 && GameCanvas.state != 11) {
								if (isInside(pointerX, pointerY, 0, bottomBarY, backButtonWidth, 40)) {
									hudSprite.paintFrame(GameCanvas.graphics, 41, 0, bottomBarY, 0);
								} else if (keyDelay <= 0 || GameCanvas.stateFrame % 2 == 0) {
									hudSprite.paintFrame(GameCanvas.graphics, 25, 0, bottomBarY, 0);
								}
								backButtonWidth = 47;
								if (!cinematicMode && GameCanvas.state == 8) {
									if (isInside(pointerX, pointerY, 175, 367, 60, 60)) {
										hudSprite.paintFrame(GameCanvas.graphics, 30, 175, 367, 0);
									} else {
										hudSprite.paintFrame(GameCanvas.graphics, 31, 175, 367, 0);
									}
									if (GameCanvas.state != 11 && dpadVisible) {
										hudSprite.paintFrame(GameCanvas.graphics, 32, dpadX, dpadY, 0);
									}
									// highlight the direction of the touch pad under the pointer
									if (isInside(pointerX, pointerY, dpadX - 60, dpadY - 60, 110, 110)) {
										if (isInside(pointerX, pointerY, 0, 0, dpadCenterX - padHalfWidth, dpadCenterY - padHalfHeight - 3 * padStep)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 33, dpadX, dpadY, 0);
											}
										} else if (isInside(pointerX, pointerY, dpadCenterX + padHalfWidth, dpadCenterY + 4 * padStep, 240 - dpadCenterX - padHalfWidth, 432 - padHalfHeight)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 40, dpadX, dpadY, 0);
											}
										} else if (isInside(pointerX, pointerY, 0, dpadCenterY - padHalfHeight - 3 * padStep, dpadCenterX - padHalfWidth, padHalfHeight + 7 * padStep)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 36, dpadX, dpadY, 0);
											}
										} else if (isInside(pointerX, pointerY, dpadCenterX + padHalfWidth, dpadCenterY - padHalfHeight - 3 * padStep, 240 - dpadCenterX - padHalfWidth, padHalfHeight + 7 * padStep)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 37, dpadX, dpadY, 0);
											}
										} else if (isInside(pointerX, pointerY, 0, dpadCenterY + 4 * padStep, dpadCenterX - padHalfWidth, 432 - dpadCenterY)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 38, dpadX, dpadY, 0);
											}
										} else if (isInside(pointerX, pointerY, dpadCenterX - padHalfWidth, dpadCenterY + padStep, 2 * padHalfWidth, 432 - padHalfHeight)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 39, dpadX, dpadY, 0);
											}
										} else if (isInside(pointerX, pointerY, dpadCenterX - padHalfWidth, 0, 2 * padHalfWidth, dpadCenterY - padHalfHeight)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 34, dpadX, dpadY, 0);
											}
										} else if (isInside(pointerX, pointerY, dpadCenterX + padHalfWidth, 0, 240 - dpadCenterX - padHalfWidth, dpadCenterY - padHalfHeight - 3 * padStep) && dpadVisible) {
											hudSprite.paintFrame(GameCanvas.graphics, 35, dpadX, dpadY, 0);
										}
									}
								}
							}
						}
					} catch (Exception ex) {
						System.out.println("EXECPTIONNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNN");
						ex.printStackTrace();
					}
					// Key 18 starts a 6-frame countdown during which the back button blinks. The
					// switch to screen 14 happens only when the delay is exactly 0, so a negative
					// delay never triggers it.
					if (GameCanvas.isKeyPressed(18) && levelType != 13) {
						if (keyDelay <= 0) {
							keyDelay = 6;
						}
					} else if (keyDelay == 0) {
						setScreen(14);
						break;
					}
					if (keyDelay > 0) {
						keyDelay--;
					}
					if (godMode) {
						fonts[1].setPalette(0);
						fonts[1].drawString(GameCanvas.graphics, "is GOD MODULE!", GameCanvas.getScreenWidth() - 3, GameCanvas.getScreenHeight() - 20, 9);
					}
				}
				break;
			case 11:
				{
					puzzleTicks++;
					GameCanvas.setColor(0);
					GameCanvas.fillRect(0, 0, 240, 432);
					puzzleBoardSprite.paintFrame(GameCanvas.graphics, 1, 120 + selectedIndex, 210 + selectedIndex, 0);
					fonts[0].drawString(GameCanvas.graphics, new StringBuffer().append(getLocalizedText(1, 299)).append(" ").append(roundIndex + 1).toString(), 120,
							125, 33);
					byte[] sequence = puzzleSequences[puzzleSet][roundIndex];
					switch (puzzleState) {
						case 0:
							if (puzzleTicks > 10) {
								puzzleState++;
								puzzleTicks = 0;
								break;
							}
							fillPanel(0, 186, 240, 60, panelColor, 255);
							fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 294), 120, 216, 3);
							break;
						case 1:
							{
								// show the sequence one key at a time
								if (puzzleTicks >= sequence.length * 15) {
									puzzleState++;
									countdownMs = 10000;
									puzzleTicks = 0;
									break;
								}
								int step = puzzleTicks / 15;
								// Cells 1 to 9 form a 3x3 grid, 40 px apart across from x 82 and
								// 36 px apart down from y 160. For example, digit 5 is cell 4 at
								// (122, 196).
								int cell = sequence[step] - 1;
								sprites[17].paintFrame(GameCanvas.graphics, 9, 82 + cell % 3 * 40, 160 + cell / 3 * 36, 0);
								fonts[0].drawString(GameCanvas.graphics, new StringBuffer().append("").append(sequence[step]).toString(),
										82 + cell % 3 * 40, 160 + cell / 3 * 36, 3);
								break;
							}
						case 2:
							if (puzzleTicks > 20) {
								puzzleState++;
								puzzleTicks = 0;
							}
							fillPanel(0, 186, 240, 60, panelColor, 255);
							fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 295), 120, 216, 3);
							break;
						case 3:
							fonts[0].setPalette(0);
							// Shows seconds and tenths. For example, 7350 ms shows "7.3".
							fonts[0].drawString(GameCanvas.graphics,
									new StringBuffer().append("").append(countdownMs / 1000).append(".").append(countdownMs / 100 % 10)
									.toString(), 120, 142, 33);
							if ((countdownMs -= GameCanvas.frameTime) < 0) {
								countdownMs = 0;
							}
							if (inputIndex < sequence.length) {
								byte digit = sequence[inputIndex];
								int expectedKey = -1;
								// Maps the sequence digit to the key code the tap grid below
								// produces. For example, 1 maps to 7, 9 to 15, and 8 to 2.
								switch (digit) {
									case 0:
									case 1:
									case 3:
									case 7:
									case 9:
										expectedKey = digit + 6;
										break;
									case 2:
										expectedKey = 1;
										break;
									case 4:
										expectedKey = 3;
										break;
									case 5:
										expectedKey = 5;
										break;
									case 6:
										expectedKey = 4;
										break;
									case 8:
										expectedKey = 2;
										break;
									default:
										break;
								}
								pressedKey = 0;
								if (isInside(tapX, tapY, 62, 143, 38, 35)) {
									pressedKey = 7;
								}
								if (isInside(tapX, tapY, 103, 143, 38, 35)) {
									pressedKey = 1;
								}
								if (isInside(tapX, tapY, 145, 143, 38, 35)) {
									pressedKey = 9;
								}
								if (isInside(tapX, tapY, 62, 180, 38, 35)) {
									pressedKey = 3;
								}
								if (isInside(tapX, tapY, 103, 180, 38, 35)) {
									pressedKey = 5;
								}
								if (isInside(tapX, tapY, 144, 180, 38, 35)) {
									pressedKey = 4;
								}
								if (isInside(tapX, tapY, 62, 219, 38, 35)) {
									pressedKey = 13;
								}
								if (isInside(tapX, tapY, 103, 219, 38, 35)) {
									pressedKey = 2;
								}
								if (isInside(tapX, tapY, 144, 219, 38, 35)) {
									pressedKey = 15;
								}
								boolean correct;
								// A correct key restarts puzzleTicks, so the pressed cell is shown
								// for the next 8 ticks. Any other nonzero key sets inputIndex to
								// -1, which fails the round.
								if (pressedKey == expectedKey) {
									puzzleTicks = 0;
									correct = true;
								} else {
									correct = false;
								}
								if (correct) {
									inputIndex++;
									GameCanvas.stateFrame = 0;
								} else if (pressedKey != 0) {
									inputIndex = -1;
								}
							}
							// Success waits until the last cell has been shown for more than 8
							// ticks.
							if (inputIndex == sequence.length && puzzleTicks > 8) {
								inputIndex = 0;
								puzzleState = 5;
								puzzleTicks = 0;
								break;
							}
							// The timeout check is skipped while a pressed cell is still shown.
							if (inputIndex > 0 && puzzleTicks <= 8) {
								int cell = sequence[inputIndex - 1] - 1;
								sprites[17].paintFrame(GameCanvas.graphics, 9, 82 + cell % 3 * 40, 160 + cell / 3 * 36, 0);
								fonts[0].drawString(GameCanvas.graphics, new StringBuffer().append("").append(sequence[inputIndex - 1]).toString(),
										82 + cell % 3 * 40, 160 + cell / 3 * 36, 3);
								break;
							}
							if (inputIndex != -1 && countdownMs > 0) {
								break;
							}
							inputIndex = 0;
							puzzleTicks = 0;
							puzzleState = 4;
							break;
						case 4:
							// selectedIndex is used here as a board offset, giving ±1 px shake for
							// 5 ticks.
							if (puzzleTicks < 5) {
								selectedIndex = puzzleTicks % 2 == 0 ? 1 : -1;
							} else {
								selectedIndex = 0;
								fillPanel(0, 186, 240, 60, panelColor, 255);
								fonts[0].setPalette(0);
								fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 296), 120, 216, 3);
							}
							if (puzzleTicks > 50) {
								puzzleTicks = 0;
								// Running out of tries resets to round 0 with 3 tries and shows
								// the game-over panel. Otherwise the same round restarts.
								if (--triesLeft < 0) {
									roundIndex = 0;
									triesLeft = 3;
									puzzleState = 6;
								} else {
									puzzleState = 0;
								}
							}
							break;
						case 5:
							fillPanel(0, 186, 240, 60, panelColor, 255);
							fonts[0].setPalette(0);
							fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 297), 120, 216, 3);
							// awardBonus runs on every frame of this state, not once.
							if (roundIndex >= sequence.length) {
								awardBonus(3, GameCanvas.random(10, 30));
							} else {
								awardBonus(1, GameCanvas.random(10, 30) >> 1);
							}
							if (puzzleTicks > 50) {
								puzzleTicks = 0;
								// Rounds end, returning to screen 8, once roundIndex reaches the
								// current sequence's length.
								if (++roundIndex < sequence.length) {
									puzzleState = 0;
									break;
								}
								setScreen(8);
							}
							break;
						case 6:
							fillPanel(0, 186, 240, 60, panelColor, 255);
							fonts[0].setPalette(0);
							fonts[0].drawTextBlock(GameCanvas.graphics, fonts[0].wrapText(getLocalizedText(1, 303), 220), 120, 216, 3);
							if (puzzleTicks % 15 > 7) {
								fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 322), GameCanvas.getScreenWidth() >> 1, 390, 17);
							}
							if (GameCanvas.isKeyPressed(5)) {
								puzzleState = 0;
							}
							break;
						default:
							break;
					}
					fonts[0].setPalette(0);
					fonts[0].drawString(GameCanvas.graphics, new StringBuffer().append(getLocalizedText(1, 298)).append(triesLeft).toString(), 150, 60, 40);
					GameCanvas.setColor(16777215);
					if (isInside(pointerX, pointerY, 0, bottomBarY, backButtonWidth, 40)) {
						hudSprite.paintFrame(GameCanvas.graphics, 41, 0, bottomBarY, 0);
					} else if (keyDelay <= 0 || GameCanvas.stateFrame % 2 == 0) {
						hudSprite.paintFrame(GameCanvas.graphics, 25, 0, bottomBarY, 0);
					}
					backButtonWidth = 30;
					if (GameCanvas.isKeyPressed(18)) {
						if (keyDelay <= 0) {
							keyDelay = 6;
						}
					} else if (keyDelay == 0) {
						setScreen(14);
					}
					if (keyDelay > 0) {
						keyDelay--;
					}
					break;
				}
			case 12:
				paintState12();
				break;
			case 13:
				paintState13();
				break;
			case 14:
				if (isPauseRequested()) {
					setScreen(15);
					if (burstCount <= 0) {
						burstCount = 1;
					}
				}
				if (!subMenuOpen) {
					GameCanvas.setColor(0);
					GameCanvas.fillRect(0, 0, 240, 432);
					if (activeQuest >= 0) {
						fillPanel(0, 0, 240, 25, bannerColor, 255);
					}
					if (!bonusStage) {
						sprites[20].paintAnimFrame(GameCanvas.graphics, 0, 0, 200, 20 + (activeQuest >= 0 ? 25 : 0), 0);
						fonts[0].drawNumber(GameCanvas.graphics, coinCount2, 3, 220, 21 + (activeQuest >= 0 ? 25 : 0), 3);
					}
					fonts[0].setPalette(0);
					drawMenu(1, GameCanvas.getScreenWidth() >> 1, 105, 6);
					fonts[0].setPalette(0);
				}
				if (subMenuOpen) {
					paintSubMenu();
				}
				updateMenu(1);
				if (!subMenuOpen && keyDelay <= 0) {
					// Pages hold 6 entries. For example, 13 entries give 3 pages.
					drawScrollBar(levelData[1].length, GameCanvas.ceilDiv(levelData[1].length, 6), true);
				}
				break;
			case 15:
				paintPauseMenu();
				break;
			case 16:
				paintState16();
				break;
			case 17:
				{
					int action = 0;
					switch (GameCanvas.getLastKeyAction()) {
						case 1:
							action = 21;
							break;
						case 2:
							action = 32;
							break;
						case 3:
							action = 23;
							break;
						case 4:
							action = 24;
							break;
						case 5:
						case 11:
						case 18:
							action = 25;
							break;
						case 19:
							action = 26;
							break;
						default:
							break;
					}
					boolean closed = ExtMenu.update(action);
					ExtMenu.paint(GameCanvas.graphics);
					if (closed) {
						setScreen(1);
					}
					break;
				}
			case 18:
				GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				GameCanvas.setColor(0);
				GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				if (introSprite == null) {
					loadIntroSprite();
				}
				introSprite.paintFrame(GameCanvas.graphics, 0, 120, 216, 0);
				introSprite.paintFrame(GameCanvas.graphics, 1, 120, 216, 0);
				fonts[0].setPalette(0);
				if (GameCanvas.stateFrame % 15 > 7) {
					fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 322), GameCanvas.getScreenWidth() >> 1, 390, 17);
				}
				if (GameCanvas.isKeyReleased(5)) {
					// Palette 0 images are dropped and palette 1 is built before the main menu.
					introSprite.dropImages(0, -1);
					introSprite.buildImages(1, 0, -1, -1);
					setScreen(2);
				}
				if (GameCanvas.stateFrame == 1) {
					playSound(0, 0, 1, 100, 0);
				}
				break;
			case 19:
				{
					fillColorRect(0, 0, 0, 240, 432);
					fonts[0].setPalette(0);
					String text = getLocalizedText(1, 293);
					String wrapped = fonts[0].wrapText(text, 240);
					fonts[0].drawTextBlock(GameCanvas.graphics, wrapped, 120, 216, 3);
					drawSoftKeys("", getLocalizedText(1, 0));
					if (GameCanvas.stateFrame % 10 < 5) {
						fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 322), GameCanvas.getScreenWidth() >> 1, 380, 17);
					}
					if (isConfirmPressed() && activeIndex == 0) {
						ExtMenu.open(getLocalizedText(1, 22), mode - 1);
						setScreen(17);
					}
					break;
				}
			case 23:
				GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				GameCanvas.setColor(0);
				GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				// The unselected icon sits at (selectedIndex + 1) % 2, so this layout assumes two
				// options.
				hudSprite.paintFrame(GameCanvas.graphics, 5, menuIconX, menuIconY + (selectedIndex + 1) % 2 * 50, 0);
				if (highlighted) {
					hudSprite.paintFrame(GameCanvas.graphics, 6, menuIconX, menuIconY + selectedIndex * 50, 0);
				} else {
					hudSprite.paintFrame(GameCanvas.graphics, 4, menuIconX, menuIconY + selectedIndex * 50, 0);
				}
				fonts[0].drawString(GameCanvas.graphics, getLocalizedText(0, 3), GameCanvas.getScreenWidth() >> 1, menuTextY, 3);
				if (selectedIndex != 0 || keyDelay <= 0 || GameCanvas.stateFrame % 2 == 0) {
					fonts[0].drawString(GameCanvas.graphics, getLocalizedText(0, 4), GameCanvas.getScreenWidth() >> 1, menuTextY + menuLineHeight, 17);
				}
				if (selectedIndex != blinkOption || keyDelay <= 0 || GameCanvas.stateFrame % 2 == 0) {
					fonts[0].drawString(GameCanvas.graphics, getLocalizedText(0, 5), GameCanvas.getScreenWidth() >> 1, menuTextY + 2 * menuLineHeight, 17);
				}
				if (keyDelay <= 0 && (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2))) {
					selectedIndex = (selectedIndex + 1) % optionCount;
				}
				if (keyDelay > 0) {
					keyDelay--;
				}
				// Confirming starts a 6-frame blink. When the delay reaches exactly 0, sound and
				// music are set together and loading begins.
				if (GameCanvas.isKeyPressed(5)) {
					activeIndex = 0;
					if (keyDelay <= 0) {
						keyDelay = 6;
					}
					break;
				}
				if (keyDelay == 0) {
					if (selectedIndex == 0) {
						soundEnabled = true;
						musicEnabled = true;
					} else {
						soundEnabled = false;
						musicEnabled = false;
					}
					setScreen(1);
				}
				break;
			case 24:
				paintState24();
				break;
			case 25:
				paintState25();
				break;
			case 28:
				paintState28();
				break;
			default:
				break;
		}
		Overlay.paint(GameCanvas.graphics);
		if (toastMessage != null) {
			GameCanvas.graphics.setColor(0);
			GameCanvas.setClip(0, 0, 240, 432);
			GameCanvas.fillRect(0, 0, 240, 40);
			GameCanvas.graphics.setColor(-65536);
			GameCanvas.graphics.drawString(toastMessage.substring(0, toastMessage.length() / 2), 0, 0, 0);
			GameCanvas.graphics.drawString(toastMessage.substring(toastMessage.length() / 2), 0, 15, 0);
			if (++toastTimer % 200 == 0) {
				toastTimer = 0;
				toastMessage = null;
			}
		}
		// The splash state (0) skips the frame update and flush.
		if (GameCanvas.state > 0) {
			updateFrameState();
			flushFrame();
		}
		// Taps are cleared each frame, so a tap counts for one frame only.
		tapY = -1000;
		tapX = -1000;
		Level.endFrame();
	}
}
