import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas screen.
 */
public final class GameScreen extends GameCanvas {
	public static Sprite[] sprites;
	private static short[] frameOffsets;
	public static short[][][] mapLayers;
	private static short[][][] guiCommands;
	public static int[][] levelOffsets;
	private static byte[][][] textData;
	public static int currentZone;
	private static int frameCounter2;
	public static int cursorX2;
	public static int cursorY2;
	public static int pendingIndex = -1;
	public static boolean paused = false;
	private static boolean altSaveMode = false;
	public static int difficulty = 0;
	/** Language resource path prefix */
	private static String languagePath = "/EN";
	private static int mode = 1;
	private static int[] dirOffsets = {-1, 0, -1, 0,
		0, 1, 0, 1, 0, 1, -1, 0, 0, 1, 0, 1, -1, 0, -1, 0,
		-1, 0, 0, 1, 0, 1};
	private static int pendingX;
	public static int frameCounter3;

	private static int hudX;
	private static int cursorX;
	private static int boardWidth;
	private static int boardHeight;
	private static int cellSize;
	private static int counter = 0;
	private static int level = 0;
	private static int frameDelay = 0;
	private static int[] layerSpeeds = {2, 8, 18, 32, 50, 72, 98};
	/**
	 * Running totals of layerSpeeds: each entry is the previous one plus the matching speed, e.g.
	 * 10 + 18 = 28; 280 is the sum of all seven.
	 */
	private static int[] layerOffsets = {0, 2, 10, 28, 60, 110, 182, 280};
	private static int[][] layerPositions;
	private static int pendingEvent = 0;
	private static int[] cachedRows;
	private static Image background;
	private static Image[] images;
	private static int timeLimit = 150;
	private static int bonusCount2 = 0;
	private static int comboCount = 0;
	static int counter2 = 0;
	static int flags = -1;
	static int counter3 = -1;
	private static int leftEdge = -1;
	private static int lastIndex = -1;
	private static int[][][] framePixels;
	private static int[][][] backgroundTiles;
	static int[] pixelBuffer;
	static int[] bufferSize = new int[2];
	/** Current frame header: [key colour, width, height] */
	private static int[] cellFlags = new int[3];
	public static int activeLayer = -1;
	private static int pendingLevel = -1;
	private static int phase = 0;
	private static int shakeStep = 1;
	private static int baseX = 0;
	private static int baseY;
	static Image backBuffer = null;
	private static int activeQuest;
	private static int currentTrack;
	private static boolean labelVisible;
	public static int currentLabelId = -1;
	private static int defaultAction = -1;
	public static int secondaryLabelId = -1;
	private static int secondaryAction = -1;
	public static boolean isPlaying = false;
	private static Actor currentMenu = null;
	/**
	 * Entries come in pairs of resource path and display label, 13 levels in all.
	 */
	private static String[] levelNames = {"/11", "1-1", "/12", "1-2", "/13", "2-1", "/14", "2-2", "/15", "3", "/16", "4", "/17", "5",
			"/18", "6", "/19", "7", "/20", "8", "/21", "9", "/22", "10", "/23", "11"};
	private static byte[] fileBuffer;
	/** Bitmap font sprites */
	public static Sprite[] fonts = new Sprite[2];
	private static Sprite countFont;
	private static Sprite background2;
	private static Sprite cursorSprite;
	private static int[] layoutTable = {0, 1, -1, 4, 5, 6, 4, 5, 6, 0, 1, -1, 11, 12, 6, 11, 12, 6, 7, 8, 9, 7, 8, 9, -1, -1, 10, 2, 3,
			-1, -1, -1, 10, 2, 3, -1, 2, 3, -1};
	private static Sprite[] menuSprites = new Sprite[4];
	private static byte[][] levelData = {{29, 38, 39, 43, 40, 41}, {31, 30, 39, 43, 42, 41}, {29, 32, 38, 39, 43, 40, 41}};
	private static int selectedIndex;
	private static int scrollOffset;
	private static int activeTrack = -1;

	private static boolean confirmed = false;
	public static int stage;
	private static int attempts;
	public static int mode2;

	private static int currentLevel = 0;
	private static int[] notesPerBeat = {2, 7, 10};
	private static int beatPos = 0;
	private static int lastBeat = -1;

	private static boolean dirty2 = false;
	private static boolean downArrowHeld = false;
	private static boolean highlighted = false;
	private static int messageId;
	private static int activeIndex;
	private static boolean isLoading;
	private static int alignLeft = 0;
	private static int alignCenter = 1;
	private static int alignRight = 2;
	private static int creditsY = 392;
	private static Sprite dialogSprite;
	private static boolean confirmPending2 = false;
	private static int dialogStep = 0;
	private static boolean exitRequested = false;
	private static int fadeLevel = 3;
	private static int gradientFlag = 1;
	private static int textShadowOffset = 2;
	private static int bannerAlpha = 4;
	private static int labelOffset = 0;
	private static Sprite titleSprite;
	private static Sprite loadingSprite;
	private static Image frameImage;
	private static Image overlayImage;
	private static Image panelImage;
	public static String statusText;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static boolean musicOn;
	private static boolean soundOn;
	/** MIDI player instance for in-game music playback */
	public static Player midiPlayer = null;
	public static InputStream midiStream = null;
	private static Player samplePlayer = null;
	private static int currentSample;
	private static int volume;

	private static final boolean[] resourceNeeded = { false, false, false, false,
		false, false, false, true};

	/** One InputStream per sample ID */
	private static InputStream[] sampleStreams = new InputStream[resourceNeeded.length];
	public static boolean debugMode;
	private static int barLeft;
	private static int barTop;
	private static int barRight;
	private static int barBottom;
	private static int barSpeed;
	/** Height of the black bars drawn by drawStatusBar */
	private static int boardCleared;
	public static int cinematicStep;
	private static boolean cinematicMode;
	private static int buttonIndexA = 0;
	private static int buttonIndexB = 1;
	private static int buttonIndexC = 0;
	private static int bonusPhase = 1;
	private static int buttonIndexE = 2;
	private static int buttonIndexF = 3;
	public static Vector entities = new Vector(20);
	public static Vector allItems = new Vector(10);
	private static int[][] gridCells;
	private static int gridRows2;
	static boolean needsRedraw;
	static int elapsed;
	private static int pageCount;
	private static int pageSize;
	public static int minScrollX;
	public static int cameraTargetX;
	public static int minScrollY;
	public static int cameraTargetY;
	public static boolean levelStarted;
	public static int cameraX;
	public static int cameraY;
	public static int targetX;
	public static int targetY;
	private static int activeCounterA;
	private static int activeCounterB;
	public static int cameraState;
	private static int maxSpeedX;
	private static int maxSpeedY;

	public static Actor currentEntity;

	public static Actor activeTarget;
	private static Actor pendingTarget;
	public static int[] inventory = new int[4];
	private static int returnTimer;

	public static Actor lastEntity;
	public static Actor helpMenu;
	private static int bonusTimer;

	private static boolean dirty;
	public static boolean hasRequest;
	public static boolean rightPressed;
	private static int fixedSpeed;
	private static int fixedTimer;
	public static int effectX;
	public static int effectY;
	public static int effectZ;

	public static boolean effectActive;

	public static Actor currentEnemy;
	private static int shakeState;
	private static int shakeFrames2;
	private static short[][] spawnTable = { { 0, 6, 3, 0 }};
	public static int checkpointIndex = -1;
	public static int coinCount = 0;
	public static int bonusCount = 0;
	private static int[] colorPalette = {0x920000, 0xF00000, 0xEA9292, 0xFF3D3D, 0xF00000, 0x920000};
	private static int fadeAlpha;

	private static int fadeDelay;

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
	private static Vector eventQueue = new Vector(3);
	private static int eventCount = 0;
	private static Vector effectQueue = new Vector(10);
	private static int effectCount;
	private static boolean confirmPending;
	private static boolean cinematicActive = false;
	private static byte[][][] cinematicTracks;
	private static short[] cinematicIds;
	private static short[] cinematicSpriteMax;
	private static short[] tileFlags;
	private static byte[] cinematicFlags;
	public static Actor focusActor;
	private static int animTimer;

	private static int activeCount;
	public static int bossHealth;

	/**
	 * Read as groups of three values; the third value of each group rises from 0 to 13.
	 */
	private static final int[] colorTable = {
		2, 0x0E, 0, 2, 0x0F, 1, 2, 0x11, 3, 2, 0x12, 4, 1, 0x13, 5, 1, 0x14, 6,
		4, 0x15, 7, 4, 0x16, 8, 4, 0x17, 9, 3, 0x18, 10, 3, 0x19, 11, 3, 0x1A, 12, 3, 0x1B, 13
	};

	private static int barCarry = 0;

	private static int barStep = 0;

	private static int[] paletteA = {0x282828, 0x666666, 0x999999, 0x8D8D8D, 0x484848, 0x393939};

	static {
		int[] baseColors = {1780805, 2965337};
		int[] paletteGreen = {41472, 63488, 4783944, 6029147, 33617920, 41472};
		int[] paletteRed = {15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
		int[] paletteOrange = {15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
	}

	private static int[] paletteB = {0xEC5700, 0xFF8700, 0xFFC079, 0xFFFFB25B, 0xFF8700, 0xFF6200};
	private static long lastTime;
	private static Actor[] actors;
	private static int actorCount;
	private static int idBase;
	public static Player2 player;
	public static Anchor anchor;
	public static BossActor altSprite;

	public static BackgroundActor backgroundEntity;

	public static BonusActor activeScene;

	public static boolean lowPower;

	public static boolean effectsVisible;

	private static Actor cursorEntity;

	public static boolean bonusStage;
	private static int[][] choiceTable = { { 0, 1 }, { 2, 3 }, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}};
	public static Vector drawQueue = new Vector(10);
	private static int scrollStepX = 0;
	private static int scrollStepY = 0;

	private static int clipWidth = 240;

	private static int clipHeight = 432;

	private static int centerX;
	private static int centerY;
	private static int effectLevel = 60;
	private static int[][] sparkles = new int[8][2];
	private static int tileIndex = 0;
	private static short[] bossSpriteX = new short[15];
	private static short[] bossSpriteY = new short[15];
	private static byte[] bossFrame = new byte[15];
	private static byte[] bossDirection = new byte[15];
	private static byte[] bossAnim = new byte[15];
	private static boolean bossAlive = false;
	private static short[] flashX = new short[5];
	private static short[] flashY = new short[5];
	private static short[] flashTimer2 = new short[5];
	private static byte[] flashFrame = new byte[5];
	private static boolean shieldActive = false;
	private static boolean shieldHit = false;
	private static int soundTimer;

	private static int[] hashSeeds = {0x88FFFFFF, 0xAAFFFFFF};
	private static int hashIndex = 0;
	static boolean mirrored = false;

	static boolean flipped = false;
	static int frameCounter = 0;
	private static int gridWidth;
	private static int gridHeight;
	public static boolean gridReady;
	private static boolean gridLocked;

	private static int gridStride;
	private static int gridRows;
	private static int gridSize;
	private static int[] spriteFlipX;
	private static int[] spriteFlipY;
	private static byte[] saveData = null;
	private static boolean saveDirty = false;
	private static int[] levelOrder = {18, 16, 22};
	private static int comboIndex;
	private static int comboTimer;
	private static int comboStep;
	private static int comboMax;
	public static boolean gridDirty;
	private static int secretIndex = 0;
	private static int[] secretCode = {6, 6, 6, 6};

	private static int columnCount = 0;
	private static int textColumn = 0;
	private static int cursorColumn = 1;
	private static int itemStride = 2;
	private static int[] buffer = new int[2 * 5];

	static {
		int[] fadeColors = {16714752, 16736768, 16755968, 16777215, 16755968, 16736768, 16714752};
	}

	public static final int[] flashColors = {0xFF0C00, 0xFFAD00, 0xFFFFFF, 0xFFAD00, 0xFF0C00};
	/**
	 * -1000 lies far outside the 240 by 432 clip area, so these read as no position until set.
	 */
	private static int pointerX = -1000;
	private static int pointerY = -1000;
	private static int dragStartY = -1000;
	private static int offscreenTop = -1000;
	private static int offscreenRight = -1000;
	private static int dragX = -1000;
	private static int dragY = -1000;
	private static int boardTop = 60;
	private static int gapX = 20;
	private static int gapY = 10;
	private static int backButtonHeight = 50;
	private static int backButtonWidth = 50;
	private static int barRadius = 52;
	private static int barColorBase = 194;
	private static int barColorAccent = 190;
	private static int barColorShadow = 246;
	private static int iconSize = 45;
	private static int iconGap = 40;
	private static int labelWidth = 157;
	private static int labelHeight = 50;
	private static int labelOffsetX = 56;
	private static int labelOffsetY = 194;
	private static int confirmBtnY = 211;
	private static int cancelBtnY = 256;
	private static int confirmBtnX = 81;
	private static int cancelBtnX = 81;
	private static int buttonWidth = 56;
	/**
	 * Static fields initialise top to bottom, so arrowX2, menuTitleX and menuHeightUnit below copy
	 * values already set here; moving them above their sources would give 0.
	 */
	private static int arrowX = 56 + 40;

	private static int arrowUpY = 52;

	private static int buttonRowY = 83;

	private static int arrowDownY = 351;

	private static int buttonOffsetY = 123;
	private static int bottomBarY = 70;

	private static boolean hudVisible = false;


	private static int arrowX2 = arrowX;
	private static int levelSelectUpY = 52;
	private static int downArrowY = 351;

	private static int levelListBaseY = 83;

	private static int menuHeightUnit = buttonWidth;

	private static int indicatorX = 180;
	private static int indicatorY = 40;
	/**
	 * Works out to 56, the same as cursorX3.
	 */
	private static int menuTitleX = arrowX2 - 40;
	private static int difficultyBaseY = 202;
	private static int cursorX3 = 56;
	private static int cursorY = 380;
	private static int idleTicks;
	private static int selectedAnswer;

	private static int focusX;
	private static int focusY;
	private static int focusOffsetY;

	private static int animFrame;

	private static int maxScroll;

	private static Sprite cursorSprite2;
	private static int[] menuItemStates = new int[4];


	private static Actor hoverSprite;
	private static Actor candidateSprite;

	private boolean leftPressed = false;
	private boolean upPressed = false;
	private static int drawX = -1000;
	private static int drawY = -1000;

	public GameScreen(MIDlet dlet, Display display) {
		super(dlet, display);
	}

	/**
	 * Builds a scaled, optionally mirrored frame into pixelBuffer.
	 * @param src source ID (62, 25, 94, 24 and 93 use preloaded frames)
	 * @param ss sprite the frame is rendered from for other sources
	 * @param src2 frame or sprite ID for special sources
	 * @param frameIdx frame index for special sources
	 * @param x unused
	 * @param y unused
	 * @param flip bit 0 mirrors horizontally, bit 1 flips vertically
	 * @param scale fixed-point scale multiplier
	 * @return bufferSize holding [width, height], or null if nothing was built
	 */
	static int[] buildSprite(int src, Sprite ss, int src2, int frameIdx,
							 int x, int y, int flip, int scale) {
		// Get the base bitmap from the appropriate layer
		if (src == 62) {
			// Preloaded frames are copied into Sprite.pixelData so the scaling loop below reads
			// every source the same way.
			cellFlags = backgroundTiles[6][src2];
			System.arraycopy(framePixels[6][src2], 0, Sprite.pixelData, 0, framePixels[6][src2].length);
		} else if (src == 25) {
			cellFlags = backgroundTiles[2][frameIdx];
			System.arraycopy(framePixels[2][frameIdx], 0, Sprite.pixelData, 0, framePixels[2][frameIdx].length);
		} else if (src == 94) {
			if (src2 == 57) {
				cellFlags = backgroundTiles[7][frameIdx];
				System.arraycopy(framePixels[7][frameIdx], 0, Sprite.pixelData, 0, framePixels[7][frameIdx].length);
			} else {
				cellFlags = backgroundTiles[3][frameIdx];
				System.arraycopy(framePixels[3][frameIdx], 0, Sprite.pixelData, 0, framePixels[3][frameIdx].length);
			}
		} else if (src == 24) {
			cellFlags = backgroundTiles[5][0];
			System.arraycopy(framePixels[5][0], 0, Sprite.pixelData, 0, framePixels[5][0].length);
		} else if (src == 93) {
			// src2 must be at least 36 here, since layer 4 is indexed from src2 - 36.
			cellFlags = backgroundTiles[4][src2 - 36];
			System.arraycopy(framePixels[4][src2 - 36], 0, Sprite.pixelData, 0, framePixels[4][src2 - 36].length);
		} else {
			cellFlags = renderToPixels(src, ss, src2, frameIdx);
		}
		// Output size is the frame size times scale, converted back from fixed point; small scales
		// can round a side down to 0.
		int outW = GameCanvas.fromFixed(cellFlags[1] * scale);
		int outH = GameCanvas.fromFixed(cellFlags[2] * scale);
		// Source 94 uses a minimum 2x2 output
		if (src == 94) {
			if (outW < 2) {
				outW = 2;
			}
			if (outH < 2) {
				outH = 2;
			}
		}
		bufferSize[0] = outW;
		bufferSize[1] = outH;
		// bufferSize is filled before this check, so callers see the 0 dimension even when null is
		// returned.
		if (outW == 0 || outH == 0) {
			return null;
		}
		int dstX0;
		int dstStepX;
		if ((flip & 1) == 0) {
			dstX0 = 0;
			dstStepX = 1;
		} else {
			dstX0 = outW - 1;
			dstStepX = -1;
		}
		int outputBuf = dstX0;
		int dstY0;
		int dstStepY;
		if ((flip & 2) == 0) {
			dstY0 = 0;
			dstStepY = 1;
		} else {
			dstY0 = outH - 1;
			dstStepY = -1;
		}
		// Bounds check: if output exceeds threshold, return null
		if (outW * outH >= 15000) {
			return null;
		}
		// outputBuf first holds the mirrored start column and is then zeroed, so sampleX and
		// sampleY below both start at zero; the start column lives on in sampleStartX.
		int sampleStartX = outputBuf;
		int sampleStartY = dstY0;
		outputBuf = 0;

		// Source pixels advanced per output pixel, in fixed point; a 40-pixel-wide frame at half
		// scale gives outW 20 and a step of two source pixels.
		int srcStepX = GameCanvas.toFixed(cellFlags[1]) / outW;
		int sampleX = srcStepX * outputBuf;
		int srcStepY = GameCanvas.toFixed(cellFlags[2]) / outH;
		int sampleY = srcStepY * outputBuf;
		// Writing starts at whichever corner the flip bits select, so one pass mirrors or flips
		// without a second copy.
		int ptr = sampleStartX + sampleStartY * outW;
		int ptrRowStep = outW * dstStepY;
		for (int rowIdx = 0; rowIdx < outH; ++rowIdx) {
			int fixSample = GameCanvas.fromFixed(sampleY);
			int rowX = sampleX;
			int rowStart = fixSample * cellFlags[1];
			int startPtr = ptr;
			// Source rows outside the frame are skipped but the pointer still advances, leaving
			// those output pixels as they were in pixelBuffer.
			if (fixSample >= 0 && fixSample < cellFlags[2]) {
				int xSample;
				if (src == 24) {
					// Source bytes become the alpha of a fixed colour
					for (int xi = 0; xi < outW; ++xi) {
						// Clamps the sample into the source row, so rounding at either edge never
						// reads from a neighbouring row.
						if ((xSample = GameCanvas.fromFixed(rowX)) < 0) {
							xSample = 0;
						}
						if (xSample >= cellFlags[1]) {
							xSample = cellFlags[1] - 1;
						}
						// Only the low 8 bits of each source value are kept, so a value of 0x1FF
						// gives alpha 0xFF.
						pixelBuffer[ptr] = (255 & Sprite.pixelData[xSample + rowStart]) << 24 | 0xfffd65;
						ptr += dstStepX;
						rowX += srcStepX;
					}
				} else {
					// Pixels in the frame's key colour become 0xFF00FF
					for (int xi = 0; xi < outW; ++xi) {
						if ((xSample = GameCanvas.fromFixed(rowX)) < 0) {
							xSample = 0;
						}
						if (xSample >= cellFlags[1]) {
							xSample = cellFlags[1] - 1;
						}
						pixelBuffer[ptr] = Sprite.pixelData[xSample + rowStart];
						// Only the RGB bits are compared with the key colour; the replacement
						// carries an alpha byte of zero.
						if ((0xFFFFFF & pixelBuffer[ptr]) == cellFlags[0]) {
							pixelBuffer[ptr] = 0xFF00FF;
						}
						ptr += dstStepX;
						rowX += srcStepX;
					}
				}
			}
			// Each row restarts from its saved start, because the inner loop may have walked
			// leftwards when mirrored.
			ptr = startPtr + ptrRowStep;
			sampleY += srcStepY;
		}
		return bufferSize;
	}

	public static void drawCell(Graphics g, int icon, int x, int y) {
		int tile;
		// Coordinates are world pixels on a 20-pixel tile grid; tile value 255 marks an empty cell
		// and draws nothing.
		boolean empty = (tile = TileMap.getTile(icon, x / 20, y / 20)) == 255;
		if (!empty) {
			int tileFlag = TileMap.getTileFlags(icon, x / 20, y / 20) & 0xff;
			if (menuSprites[icon].getMode() == 0) {
				// Subtracting the camera position turns world coordinates into screen coordinates.
				menuSprites[icon].drawFrameFlipped(g, tile, x - cameraX, y - cameraY, tileFlag);
			} else {
				// Flipped tiles are drawn from the opposite corner
				int i2_add = x;
				// Bit 0 shifts the origin one tile width right, bit 1 one tile height down.
				i2_add += ((tileFlag & 1) != 0) ? 20 : 0;
				int j2_add = y;
				j2_add += ((tileFlag & 2) != 0) ? 20 : 0;
				menuSprites[icon].drawFrame(g, tile, i2_add - cameraX, j2_add - cameraY, tileFlag);
			}
		}
	}

	private static void showMessages(String message1, String message2) {
		int preview = activeIndex;
		String cur1 = message1;
		String cur2 = message2;
		// The right-hand label shows message1 and the left-hand one shows message2.
		String curT = cur1;
		fonts[0].setPalette(0);
		// Bottom-left label
		if (cur2 != null && cur2 != "" && (GameCanvas.state == 12 || GameCanvas.state == 15)) {
			fonts[0].measureText(cur2, null);
			loadingSprite.drawFrame(GameCanvas.graphics, 3, Sprite.getTextWidth(), 431, 0);
			// Stores the measured text width plus a 10-pixel margin for use elsewhere.
			backButtonHeight = Sprite.getTextWidth() + 10;
			// While loading or when activeIndex is 0, and with a positive activeTrack, the label
			// is skipped on odd frames, making it blink.
			if ((isLoading || preview == 0) && activeTrack > 0 && (GameCanvas.frameCount % 2 != 0)) {
				;
			} else {
				fonts[0].drawString(GameCanvas.graphics, cur2, 3, 415, 20);
			}
		}
		// Bottom-right label
		if (curT != null && curT != "") {
			fonts[0].measureText(curT, null);
			loadingSprite.drawFrame(GameCanvas.graphics, 3, 240 - Sprite.getTextWidth(), 431, 1);
			// These states reserve 40 pixels of margin rather than 10 beside the text.
			if (GameCanvas.state == 13 || GameCanvas.state == 5 || GameCanvas.state == 6 || GameCanvas.state == 3) {
				backButtonWidth = Sprite.getTextWidth() + 40;
			} else {
				backButtonWidth = Sprite.getTextWidth() + 10;
			}
			// The right label blinks only when not loading, activeIndex equals alignCenter and
			// activeTrack is positive.
			if (!isLoading && preview == alignCenter && activeTrack > 0 && (GameCanvas.frameCount % 2 != 0)) {
				;
			} else {
				fonts[0].drawString(GameCanvas.graphics, curT, GameCanvas.getScreenWidth() - 3, 415, 24);
			}
		}
	}

	private static void drawStatusBar() {
		GameCanvas.setColor(0);
		// The top bar is boardCleared tall and the bottom bar half that: 80 gives bars of 80 and
		// 40.
		GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), boardCleared);
		GameCanvas.fillRect(0, GameCanvas.getScreenHeight() - (boardCleared >> 1), GameCanvas.getScreenWidth(), boardCleared >> 1);
		// The caption appears only once the bars are at least 67 tall, in cinematic mode, while
		// bossHealth is positive.
		if (bossHealth > 0 && cinematicMode && boardCleared >= 67) {
			fonts[1].setPalette(0);
			fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 326), 120, 416, 3);
		}
	}
}
