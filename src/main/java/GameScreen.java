import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.media.Manager;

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
	public static int zoneWidth;
	private static int zoneHeight;
	public static int zoneX;
	public static int zoneY;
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
	public static int cinematicPage;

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
	private static int roadOffsetY = 0;
	private static int[] cachedRows;
	private static Image background;
	private static Image[] images;
	private static int timeLimit = 150;
	private static int bonusCount2 = 0;
	private static int comboCount = 0;
	static int counter2 = 0;
	static int flags = -1;
	static int counter3 = -1;
	private static int offsetStartDepth = -1;
	private static int offsetEndDepth = -1;
	private static int[][][] framePixels;
	private static int[][][] frameHeaders;
	static int[] pixelBuffer;
	static int[] bufferSize = new int[2];
	/** Current frame header: [key colour, width, height] */
	private static int[] frameHeader = new int[3];
	public static int activeLayer = -1;
	private static int pendingLayer = -1;
	private static int phase = 0;
	private static int phaseStep = 1;
	private static int baseX = 0;
	private static int baseY;
	static Image rayMaskImage = null;
	private static int activeQuest;
	private static int queuedLabelId;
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
	private static Sprite bannerSprite;
	private static Sprite cursorSprite;
	private static int[] tileSpriteEntries = {0, 1, -1, 4, 5, 6, 4, 5, 6, 0, 1, -1, 11, 12, 6, 11, 12, 6, 7, 8, 9, 7, 8, 9, -1, -1, 10, 2, 3,
			-1, -1, -1, 10, 2, 3, -1, 2, 3, -1};
	private static Sprite[] tileSprites = new Sprite[4];
	private static byte[][] levelData = {{29, 38, 39, 43, 40, 41}, {31, 30, 39, 43, 42, 41}, {29, 32, 38, 39, 43, 40, 41}};
	private static int selectedIndex;
	private static int scrollOffset;
	private static int selectCountdown = -1;

	private static boolean confirmed = false;
	public static int stage;
	private static int attempts;
	public static int mode2;

	private static int currentLevel = 0;
	private static int[] cueIds = {2, 7, 10};
	private static int beatPos = 0;
	private static int lastBeat = -1;

	private static boolean upArrowHeld = false;
	private static boolean downArrowHeld = false;
	private static boolean highlighted = false;
	private static int messageId;
	private static int activeIndex;
	private static boolean isLoading;
	private static int confirmIndex = 0;
	private static int cancelIndex = 1;
	private static int choiceCount = 2;
	private static int creditsY = 392;
	private static Sprite dialogSprite;
	private static boolean speechArrowMirrored = false;
	private static int dialogStep = 0;
	private static boolean exitRequested = false;
	private static int bannerType = 3;
	private static int gradientFlag = 1;
	private static int borderFlag = 2;
	private static int questBannerFlag = 4;
	private static int labelOffset = 0;
	private static Sprite titleSprite;
	private static Sprite softKeySprite;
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
	static Player samplePlayer = null;
	static int currentSample;
	private static int volume;

	private static final boolean[] resourceNeeded = { false, false, false, false,
		false, false, false, true, false, false};

	/** One InputStream per sample ID */
	private static InputStream[] sampleStreams = new InputStream[resourceNeeded.length];
	public static boolean debugMode;
	private static int barLeft;
	private static int barTop;
	private static int barRight;
	private static int barBottom;
	private static int barSpeed;
	/** Height of the black bars drawn by drawLetterbox */
	private static int boardCleared;
	public static int cinematicStep;
	private static boolean cinematicMode;
	private static int buttonIndexA = 0;
	private static int letterboxClosePhase = 1;
	private static int buttonIndexC = 0;
	private static int focusActPhase = 1;
	private static int focusHoldPhase = 2;
	private static int focusReturnPhase = 3;
	public static Vector entities = new Vector(20);
	public static Vector allItems = new Vector(10);
	private static int[][] gridCells;
	private static int gridCellCount;
	static boolean needsRedraw;
	static int introPage;
	private static int shakeX;
	private static int shakeY;
	public static int minScrollX;
	public static int maxScrollX;
	public static int minScrollY;
	public static int maxScrollY;
	public static boolean snapCamera;
	public static int cameraX;
	public static int cameraY;
	public static int targetX;
	public static int targetY;
	private static int cameraVelocityX;
	private static int cameraVelocityY;
	public static int cameraState;
	private static int maxSpeedX;
	private static int maxSpeedY;

	public static Actor currentEntity;

	public static Actor activeTarget;
	private static Actor previousTarget;
	public static int[] viewBounds = new int[4];
	private static int returnTimer;

	public static Actor lastEntity;
	public static Actor cameraFocus;
	private static int cameraFocusTimer;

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
	private static int shakeCooldown;
	private static short[][] spawnTable = { { 0, 6, 3, 0 }};
	public static int checkpointIndex = -1;
	public static int checkpointFrame = 0;
	public static int bonusCount = 0;
	private static int[] colorPalette = {0x920000, 0xF00000, 0xEA9292, 0xFF3D3D, 0xF00000, 0x920000};
	private static int savedBurstCount;

	private static int savedBaseHp;

	public static int coinCount2;
	public static int burstCount;
	public static int gemCount;
	public static int baseHp;
	private static int checkpointSaves;
	private static int shakeTimer;
	private static int flashTimer;
	private static int bonusRise;
	private static long lastTickTime;
	private static int animatedValue;
	private static int bossTimer;
	private static boolean bonusShown;
	private static Vector sparks = new Vector(3);
	private static int sparkCount = 0;
	private static Vector effectQueue = new Vector(10);
	private static int effectCount;
	private static boolean confirmPending;
	private static byte[][][] cinematicTracks;
	private static short[] cinematicIds;
	private static short[] cinematicSpriteMax;
	private static short[] tileFlags;
	private static byte[] cinematicFlags;
	public static Actor focusActor;
	private static int animTimer;

	private static int cameraTrackCount;
	public static int runningCinematics;

	/**
	 * Read as groups of three values; the third value of each group rises from 0 to 13.
	 */
	private static final int[] waitAnimTable = {
		2, 0x0E, 0, 2, 0x0F, 1, 2, 0x11, 3, 2, 0x12, 4, 1, 0x13, 5, 1, 0x14, 6,
		4, 0x15, 7, 4, 0x16, 8, 4, 0x17, 9, 3, 0x18, 10, 3, 0x19, 11, 3, 0x1A, 12, 3, 0x1B, 13
	};

	private static int waitFrameTime = 0;

	private static int waitFrame = 0;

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
	public static Effects anchor;
	public static BossActor secondPlayer;

	public static BackgroundActor backgroundEntity;

	public static BonusActor bonusActor;

	public static boolean lowPower;

	public static boolean effectsVisible;

	private static Actor cursorEntity;

	public static boolean bonusStage;
	private static int[][] stageRows = { { 0, 1 }, { 2, 3 }, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}};
	public static Vector drawQueue = new Vector(10);
	private static int scrollStepX = 0;
	private static int scrollStepY = 0;

	private static int clipWidth = 240;

	private static int clipHeight = 432;

	private static int centerX;
	private static int centerY;
	private static int effectLevel = 60;
	private static int[][] speedLines = new int[8][2];
	private static int tileIndex = 0;
	private static short[] particleX = new short[15];
	private static short[] particleY = new short[15];
	private static byte[] particleAnim = new byte[15];
	private static byte[] particleSpeedY = new byte[15];
	private static byte[] particleSpeedX = new byte[15];
	private static boolean particlesSeeded = false;
	private static short[] flashX = new short[5];
	private static short[] flashY = new short[5];
	private static short[] flashElapsed = new short[5];
	private static byte[] flashAnim = new byte[5];
	private static boolean screenFlashActive = false;
	private static boolean screenFlashSingle = false;
	private static int screenFlashStep;

	private static int[] screenFlashColors = {0x88FFFFFF, 0xAAFFFFFF};
	private static int driftFlipTimer = 0;
	static boolean mirrored = false;

	static boolean flipped = false;
	static int driftFlipPeriod = 0;
	private static int gridOriginColumn;
	private static int gridOriginRow;
	public static boolean gridReady;
	private static boolean gridLocked;

	private static int gridStride;
	private static int gridRows;
	private static int gridSize;
	private static boolean ambientEffectsOn;
	private static boolean driftRight;
	private static byte[] saveData = null;
	private static boolean saveDirty = false;
	private static int[] introCinematicIds = {18, 16, 22};
	private static int comboIndex;
	private static int comboTimer;
	private static int comboStep;
	private static int comboMax;
	public static boolean gridDirty;
	private static int secretIndex = 0;
	private static int[] secretCode = {6, 6, 6, 6};

	public static int scriptMenuCount = 0;
	private static int textColumn = 0;
	private static int cinematicColumn = 1;
	private static int itemStride = 2;
	private static int[] scriptMenuItems = new int[2 * 5];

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
	private static int releaseX = -1000;
	private static int releaseY = -1000;
	private static int dragX = -1000;
	private static int dragY = -1000;
	private static int gapTop = 60;
	private static int gapX = 20;
	private static int gapY = 10;
	private static int leftKeyWidth = 50;
	private static int backButtonWidth = 50;
	private static int menuLeft = 52;
	private static int topButtonY = 194;
	private static int menuRight = 190;
	private static int bottomButtonY = 246;
	private static int rowHeight = 45;
	private static int soundButtonHeight = 40;
	private static int labelWidth = 157;
	private static int labelHeight = 50;
	private static int labelOffsetX = 56;
	private static int labelOffsetY = 194;
	private static int confirmBtnY = 211;
	private static int cancelBtnY = 256;
	private static int confirmBtnX = 81;
	private static int cancelBtnX = 81;
	private static int buttonX = 56;
	/**
	 * Static fields initialise top to bottom, so levelSelectArrowX, difficultyButtonX and
	 * levelButtonX below copy values already set here; moving them above their sources would give 0.
	 */
	private static int arrowX = 56 + 40;

	private static int arrowUpY = 52;

	private static int buttonRowY = 83;

	private static int arrowDownY = 351;

	private static int buttonOffsetY = 123;
	private static int backButtonY = 70;

	private static boolean hudVisible = false;


	private static int levelSelectArrowX = arrowX;
	private static int levelSelectUpY = 52;
	private static int downArrowY = 351;

	private static int levelListBaseY = 83;

	private static int levelButtonX = buttonX;

	private static int indicatorX = 180;
	private static int indicatorY = 40;
	/**
	 * Works out to 56, the same as runCursorX.
	 */
	private static int difficultyButtonX = levelSelectArrowX - 40;
	private static int difficultyBaseY = 202;
	private static int runCursorX = 56;
	private static int runCursorY = 380;
	private static int idleTicks;
	private static int selectedAnswer;

	private static int focusX;
	private static int focusY;
	private static int focusOffsetY;

	private static int animFrame;

	private static int maxScroll;

	private static int[] actorBounds = new int[4];


	private static Actor hoverSprite;
	private static Actor candidateActor;

	private boolean leftPressed = false;
	private boolean upPressed = false;
	private static int drawX = -1000;
	private static int drawY = -1000;

	public GameScreen(MIDlet midlet, Display display) {
		super(midlet, display);
	}

	/**
	 * Builds a scaled, optionally mirrored frame into pixelBuffer.
	 * @param src source ID (62, 25, 94, 24 and 93 use preloaded frames)
	 * @param sprite sprite the frame is rendered from for other sources
	 * @param src2 frame or sprite ID for special sources
	 * @param frameIdx frame index for special sources
	 * @param x unused
	 * @param y unused
	 * @param flip bit 0 mirrors horizontally, bit 1 flips vertically
	 * @param scale fixed-point scale multiplier
	 * @return bufferSize holding [width, height], or null if nothing was built
	 */
	static int[] buildSprite(int src, Sprite sprite, int src2, int frameIdx,
							 int x, int y, int flip, int scale) {
		// Get the base bitmap from the appropriate layer
		if (src == 62) {
			// Preloaded frames are copied into Sprite.pixelData so the scaling loop below reads
			// every source the same way.
			frameHeader = frameHeaders[6][src2];
			System.arraycopy(framePixels[6][src2], 0, Sprite.pixelData, 0, framePixels[6][src2].length);
		} else if (src == 25) {
			frameHeader = frameHeaders[2][frameIdx];
			System.arraycopy(framePixels[2][frameIdx], 0, Sprite.pixelData, 0, framePixels[2][frameIdx].length);
		} else if (src == 94) {
			if (src2 == 57) {
				frameHeader = frameHeaders[7][frameIdx];
				System.arraycopy(framePixels[7][frameIdx], 0, Sprite.pixelData, 0, framePixels[7][frameIdx].length);
			} else {
				frameHeader = frameHeaders[3][frameIdx];
				System.arraycopy(framePixels[3][frameIdx], 0, Sprite.pixelData, 0, framePixels[3][frameIdx].length);
			}
		} else if (src == 24) {
			frameHeader = frameHeaders[5][0];
			System.arraycopy(framePixels[5][0], 0, Sprite.pixelData, 0, framePixels[5][0].length);
		} else if (src == 93) {
			// src2 must be at least 36 here, since layer 4 is indexed from src2 - 36.
			frameHeader = frameHeaders[4][src2 - 36];
			System.arraycopy(framePixels[4][src2 - 36], 0, Sprite.pixelData, 0, framePixels[4][src2 - 36].length);
		} else {
			frameHeader = renderToPixels(src, sprite, src2, frameIdx);
		}
		// Output size is the frame size times scale, converted back from fixed point; small scales
		// can round a side down to 0.
		int outW = GameCanvas.fromFixed(frameHeader[1] * scale);
		int outH = GameCanvas.fromFixed(frameHeader[2] * scale);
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
		int col = dstX0;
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
		// col first holds the mirrored start column and is then zeroed, so sampleX and
		// sampleY below both start at zero; the start column lives on in sampleStartX.
		int sampleStartX = col;
		int sampleStartY = dstY0;
		col = 0;

		// Source pixels advanced per output pixel, in fixed point; a 40-pixel-wide frame at half
		// scale gives outW 20 and a step of two source pixels.
		int srcStepX = GameCanvas.toFixed(frameHeader[1]) / outW;
		int sampleX = srcStepX * col;
		int srcStepY = GameCanvas.toFixed(frameHeader[2]) / outH;
		int sampleY = srcStepY * col;
		// Writing starts at whichever corner the flip bits select, so one pass mirrors or flips
		// without a second copy.
		int ptr = sampleStartX + sampleStartY * outW;
		int ptrRowStep = outW * dstStepY;
		for (int rowIdx = 0; rowIdx < outH; ++rowIdx) {
			int ySample = GameCanvas.fromFixed(sampleY);
			int rowX = sampleX;
			int rowStart = ySample * frameHeader[1];
			int startPtr = ptr;
			// Source rows outside the frame are skipped but the pointer still advances, leaving
			// those output pixels as they were in pixelBuffer.
			if (ySample >= 0 && ySample < frameHeader[2]) {
				int xSample;
				if (src == 24) {
					// Source bytes become the alpha of a fixed colour
					for (int xi = 0; xi < outW; ++xi) {
						// Clamps the sample into the source row, so rounding at either edge never
						// reads from a neighbouring row.
						if ((xSample = GameCanvas.fromFixed(rowX)) < 0) {
							xSample = 0;
						}
						if (xSample >= frameHeader[1]) {
							xSample = frameHeader[1] - 1;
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
						if (xSample >= frameHeader[1]) {
							xSample = frameHeader[1] - 1;
						}
						pixelBuffer[ptr] = Sprite.pixelData[xSample + rowStart];
						// Only the RGB bits are compared with the key colour; the replacement
						// carries an alpha byte of zero.
						if ((0xFFFFFF & pixelBuffer[ptr]) == frameHeader[0]) {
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
		boolean empty = (tile = AnimatedActor.getTile(icon, x / 20, y / 20)) == 255;
		if (!empty) {
			int tileFlag = AnimatedActor.getTileFlags(icon, x / 20, y / 20) & 0xff;
			if (tileSprites[icon].getMode() == 0) {
				// Subtracting the camera position turns world coordinates into screen coordinates.
				tileSprites[icon].drawFrameFlipped(g, tile, x - cameraX, y - cameraY, tileFlag);
			} else {
				// Flipped tiles are drawn from the opposite corner
				int originX = x;
				// Bit 0 shifts the origin one tile width right, bit 1 one tile height down.
				originX += ((tileFlag & 1) != 0) ? 20 : 0;
				int originY = y;
				originY += ((tileFlag & 2) != 0) ? 20 : 0;
				tileSprites[icon].paintFrame(g, tile, originX - cameraX, originY - cameraY, tileFlag);
			}
		}
	}

	private static void drawSoftKeys(String rightLabel, String leftLabel) {
		int index = activeIndex;
		fonts[0].setPalette(0);
		// Bottom-left label
		if (leftLabel != null && leftLabel != "" && (GameCanvas.state == 12 || GameCanvas.state == 15)) {
			fonts[0].measureText(leftLabel, null);
			softKeySprite.paintFrame(GameCanvas.graphics, 3, Sprite.getTextWidth(), 431, 0);
			// Stores the measured text width plus a 10-pixel margin for use elsewhere.
			leftKeyWidth = Sprite.getTextWidth() + 10;
			// While loading or when activeIndex is 0, and with a positive selectCountdown, the label
			// is skipped on odd frames, making it blink.
			if ((isLoading || index == 0) && selectCountdown > 0 && (GameCanvas.stateFrame % 2 != 0)) {
				;
			} else {
				fonts[0].drawString(GameCanvas.graphics, leftLabel, 3, 415, 20);
			}
		}
		// Bottom-right label
		if (rightLabel != null && rightLabel != "") {
			fonts[0].measureText(rightLabel, null);
			softKeySprite.paintFrame(GameCanvas.graphics, 3, 240 - Sprite.getTextWidth(), 431, 1);
			// These states reserve 40 pixels of margin rather than 10 beside the text.
			if (GameCanvas.state == 13 || GameCanvas.state == 5 || GameCanvas.state == 6 || GameCanvas.state == 3) {
				backButtonWidth = Sprite.getTextWidth() + 40;
			} else {
				backButtonWidth = Sprite.getTextWidth() + 10;
			}
			// The right label blinks only when not loading, activeIndex equals cancelIndex and
			// selectCountdown is positive.
			if (!isLoading && index == cancelIndex && selectCountdown > 0 && (GameCanvas.stateFrame % 2 != 0)) {
				;
			} else {
				fonts[0].drawString(GameCanvas.graphics, rightLabel, GameCanvas.getScreenWidth() - 3, 415, 24);
			}
		}
	}

	private static void drawLetterbox() {
		GameCanvas.setColor(0);
		// The top bar is boardCleared tall and the bottom bar half that: 80 gives bars of 80 and
		// 40.
		GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), boardCleared);
		GameCanvas.fillRect(0, GameCanvas.getScreenHeight() - (boardCleared >> 1), GameCanvas.getScreenWidth(), boardCleared >> 1);
		// The caption appears only once the bars are at least 67 tall, in cinematic mode, while
		// runningCinematics is positive.
		if (runningCinematics > 0 && cinematicMode && boardCleared >= 67) {
			fonts[0].setPalette(0);
			fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 326), 120, 416, 3);
		}
	}
    private static final int COMMAND_SET_COLOR = 1;
    private static final int COMMAND_RECT = 4;
    private static final int COMMAND_DRAW_STRING = 6;
    private static final int COMMAND_PAINT_FRAME = 7;
    private static final int COMMAND_SET_COLOR_ALT = 9;
    private static final int COMMAND_BLOCK_TEXT = 12;
    private static final int COMMAND_TRANSLATE = 17;
    private static final int COMMAND_LAYOUT_SCRIPT = 19;
    private static final int COMMAND_MENU_LIST = 26;
    private static final int COMMAND_TEXT_BOX = 41;
    private static final int COMMAND_SURVIVAL_BOX = 42;

    public static int coinCount3;


    /**
     * Draws one GUI script by running its rows in order. COMMAND_LAYOUT_SCRIPT recurses with no
     * depth limit, so script references must not form a cycle. The summed COMMAND_TRANSLATE
     * offsets are translated back at the end.
     */
    private static void runScript(int guiId) {

        int xOff = 0, yOff = 0;
        for (int i = 0; i < guiCommands[guiId].length; i++) {
            int y, anchor;
            int x1, y1, x2, y2;
            String text;
            String wrapped;

            switch (getCommandValue(guiId, i, 0)) {
                case COMMAND_SET_COLOR:
                    GameCanvas.setColor(getCommandValue(guiId, i, 1));
                    continue;
                case COMMAND_SET_COLOR_ALT:
                    GameCanvas.setColor(getCommandValue(guiId, i, 1));
                    continue;
                case COMMAND_RECT:
                    x1 = getCommandValue(guiId, i, 1);
                    y1 = getCommandValue(guiId, i, 2);
                    x2 = getCommandValue(guiId, i, 3);
                    y2 = getCommandValue(guiId, i, 4);
                    GameCanvas.fillRect(x1, y1, x2, y2);
                    continue;
                // Column 11 scales the camera offset: 0 leaves columns 3 and 4 as screen
                // coordinates, 1 subtracts the full camera position. Column 5 is the anchor, 6 the
                // font, 7 the color, 8 the wrap width.
                case COMMAND_BLOCK_TEXT:
                    text = getLocalizedText(getCommandValue(guiId, i, 2), getCommandValue(guiId, i, 1));
                    wrapped = fonts[getCommandValue(guiId, i, 6)].wrapText(text, getCommandValue(guiId, i, 8));
                    fonts[getCommandValue(guiId, i, 6)].setPalette(getCommandValue(guiId, i, 7));
                    if (coinCount3 == 6) {
                        // typewriter mode: only the first dialogStep characters are shown
                        text = wrapped.substring(0, dialogStep);
                        // The substring above throws unless dialogStep is between 0 and the
                        // wrapped text's length.
                        fonts[getCommandValue(guiId, i, 6)].measureText(text,
                                getCommandValue(guiId, i, 8));
                        compactTable();
                        fonts[getCommandValue(guiId, i, 6)].drawTextLines(GameCanvas.graphics,
                                text, Sprite.lineData, (getCommandValue(guiId, i, 3) - (getCommandValue(guiId, i, 11) * cameraX)),
                                (getCommandValue(guiId, i, 4) - (getCommandValue(guiId, i, 11) * cameraY)),
                                getCommandValue(guiId, i, 9),
                                getCommandValue(guiId, i, 10),
                                getCommandValue(guiId, i, 5));
                    } else {
                        fonts[getCommandValue(guiId, i, 6)].drawString(GameCanvas.graphics,
                                wrapped, (getCommandValue(guiId, i, 3)
                                - (getCommandValue(guiId, i, 11) * cameraX)),
                                (getCommandValue(guiId, i, 4) - (getCommandValue(guiId, i, 11) * cameraY)),
                                getCommandValue(guiId, i, 5));
                    }
                    continue;
                // A white speech box sized from the text in font 1 wrapped at 120. The line count
                // is capped at column 6. One line uses the measured width plus 4; several lines
                // use column 5 plus 6. The width never drops below 30.
                case COMMAND_TEXT_BOX:
                    GameCanvas.setColor(0xFFFFFF);
                    int lineCap = getCommandValue(guiId, i, 6);
                    int table = getCommandValue(guiId, i, 2);
                    int textId = getCommandValue(guiId, i, 1);
                    short[] measured = fonts[1].measureText(getLocalizedText(table, textId), 120);
                    int lines = measured[0] > lineCap ? lineCap : measured[0];
                    int w = measured[0] != 1 ? (getCommandValue(guiId, i, 5) + 4 + 2) : measured[2] + 4;
                    if (w < 30) {
                        w = 30;
                    }
                    // Centered on column 3: with column 3 at 100, cameraX 0 and w 40, x1 is 79.
                    x1 = getCommandValue(guiId, i, 3) - cameraX - (w >> 1) - 1;
                    // In a bonus stage the box hangs below column 4 and its arrow points up;
                    // otherwise the box bottom ends 6 px below column 4 and the arrow points down
                    // from there.
                    if (bonusStage) {
                        y1 = getCommandValue(guiId, i, 4) - cameraY - 2;
                    } else {
                        y1 = (getCommandValue(guiId, i, 4) - cameraY) - (lines * (fonts[1].getLineHeight() + fonts[1].getLineSpacing())) - 2;
                    }
                    x2 = w;
                    y2 = (lines * (fonts[1].getLineHeight() + fonts[1].getLineSpacing())) + 8;
                    GameCanvas.fillRoundRect(x1, y1, x2, y2, 4, 4);
                    // the speech arrow follows the focused actor but stays inside the box
                    int arrowX = getCommandValue(guiId, i, 3) - cameraX - 5;
                    // The margin is 8 px from each box edge.
                    if (focusedActor != null) {
                        if (focusedActor.screenX >= (x1 + w) - 8) {
                            arrowX = (x1 + w) - 8;
                        } else if (focusedActor.screenX <= x1 + 8) {
                            arrowX = x1 + 8;
                        } else {
                            arrowX = focusedActor.screenX;
                        }
                    }
                    if (bonusStage) {
                        GameCanvas.fillTriangle(
                                arrowX + 8,
                                getCommandValue(guiId, i, 4) - cameraY - 2,
                                arrowX + 2,
                                getCommandValue(guiId, i, 4) - cameraY - 2,
                                arrowX,
                                (getCommandValue(guiId, i, 4) - cameraY - 6) - 2);
                    } else {
                        // speechArrowMirrored puts the arrow's base left of arrowX instead of right.
                        GameCanvas.fillTriangle(
                                arrowX + (speechArrowMirrored ? -8 : 8),
                                getCommandValue(guiId, i, 4) - cameraY + 6,
                                arrowX + (speechArrowMirrored ? -2 : 2),
                                getCommandValue(guiId, i, 4) - cameraY + 6,
                                arrowX,
                                (getCommandValue(guiId, i, 4) - cameraY + 6) + 6);
                    }
                    continue;
                // Fixed layout; column 1 equal to 0 gives the narrower box with a tail pointing
                // left to x 40.
                case COMMAND_SURVIVAL_BOX:
                    GameCanvas.setColor(0xFFFFFF);
                    if (getCommandValue(guiId, i, 1) == 0) {
                        GameCanvas.fillRoundRect(50, 8, 185, 59, 9, 9);
                        GameCanvas.fillTriangle(50, 43, 50, 33, 40, 37);
                    } else {
                        GameCanvas.fillRoundRect(5, 6, 230, 59, 9, 9);
                    }
                    continue;
                // A negative sprite, animation or frame index in columns 1 to 3 skips the row.
                case COMMAND_PAINT_FRAME:
                    if (getCommandValue(guiId, i, 1) >= 0 && getCommandValue(guiId, i, 2) >= 0 && getCommandValue(guiId, i, 3) >= 0) {
                        sprites[getCommandValue(guiId, i, 1)].paint(GameCanvas.graphics,
                                getCommandValue(guiId, i, 2),
                                getCommandValue(guiId, i, 3),
                                getCommandValue(guiId, i, 4),
                                getCommandValue(guiId, i, 5),
                                getCommandValue(guiId, i, 6));
                    }
                    continue;
                // A negative text id in column 1 hides the string.
                case COMMAND_DRAW_STRING:
                    if (getCommandValue(guiId, i, 1) >= 0) {
                        fonts[getCommandValue(guiId, i, 6)].setPalette(getCommandValue(guiId, i, 7));
                        fonts[getCommandValue(guiId, i, 6)].drawString(GameCanvas.graphics,
                                getLocalizedText(getCommandValue(guiId, i, 2), getCommandValue(guiId, i, 1)),
                                getCommandValue(guiId, i, 3),
                                getCommandValue(guiId, i, 4),
                                getCommandValue(guiId, i, 5));
                    }
                    continue;
                // Lists scriptMenuCount items from scriptMenuItems, itemStride ints apart, the first
                // int of each being a string id. Column 1 is x, column 2 the top y and column 3 the anchor;
                // rows are one font-0 line height apart.
                case COMMAND_MENU_LIST:
                    int x = getCommandValue(guiId, i, 1);
                    int top = getCommandValue(guiId, i, 2);
                    for (int j = 0; j < scriptMenuCount; j++) {
                        y = top + (j * fonts[0].getLineHeight());
                        anchor = getCommandValue(guiId, i, 3);
                        fonts[0].drawString(GameCanvas.graphics,
                                lookupString(scriptMenuItems[(j * itemStride) + 0]),
                                x,
                                y,
                                anchor);
                    }

                    // Highlight frame around the selectedIndex row, 80 px wide, starting 2 px left
                    // of the text.
                    GameCanvas.drawRect(x - 2, top + (fonts[0].getLineHeight() * selectedIndex), 80, fonts[0].getLineHeight() - 1);
                    continue;
                case COMMAND_LAYOUT_SCRIPT:
                    runScript(getCommandValue(guiId, i, 1));
                    continue;
                case COMMAND_TRANSLATE:
                    x1 = getCommandValue(guiId, i, 1);
                    y1 = getCommandValue(guiId, i, 2);
                    xOff += x1;
                    yOff += y1;
                    GameCanvas.translate(x1, y1);
                    continue;
                default:
                    continue;
            }
        }

        // Reverses this script's translations so they do not carry into later drawing or into the
        // calling script.
        if ((xOff != 0) || (yOff != 0)) {
            GameCanvas.graphics.translate(-xOff, -yOff);
        }

    }

    public static int identity(int x) {
        return x;
    }

    /**
     * activeLayer is always reset; animTimer is reset to -1 only when an actor was focused.
     */
    public static void clearFocus() {
        activeLayer = -1;
        if (focusedActor != null) {
            focusedActor = null;
            animTimer = -1;
        }
    }

    /**
     * Any negative guiId reads as 0 in every column. A row past the end is only logged here; the
     * array access below still throws. The column is not checked.
     */
    private static short getCommandValue(int guiId, int row, int col) {
        if (guiId < 0) {
            return 0;
        }
        try {
            if (row >= guiCommands[guiId].length) {
                throw new Exception("Exception : out of GUI range. GUI - " + guiId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return guiCommands[guiId][row][col];
    }

    /**
     * Like getCommandValue, a negative guiId is ignored. The value is narrowed to a short, so it
     * must stay within -32768..32767; 40000 would be stored as -25536.
     */
    public static void setCommandValue(int guiId, int row, int col, int value) {
        if (guiId < 0) {
            return;
        }
        try {
            if (row >= guiCommands[guiId].length) {
                throw new Exception("Exception : out of GUI range. GUI - " + guiId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        guiCommands[guiId][row][col] = (short) value;
    }

    /**
     * Only records the values; positionPending marks them as new.
     */
    public static void setPanelPosition(int max, int value) {
        barMax = max;
        barValue = value;
        positionPending = true;
    }

    private static int barMax;
    private static int barValue;
    private static boolean positionPending;

    private static Actor menuWidget;
    public static Actor focusedActor;

    /**
     * Creates the widget on the first call and reuses it afterwards: reuse clears flag bit
     * 0x08000000 and places it back at y 146. Flag 0x400 is set only at creation. Both paths start
     * animation 178 with target y 176.
     */
    private static void initMenuWidget() {
        if (menuWidget == null) {
            menuWidget = spawnEntity(6, 4, 0, GameCanvas.toFixed(146), 0);
            menuWidget.flags |= 0x400;
        } else {
            menuWidget.flags = menuWidget.flags & 0xf7ffffff;
            menuWidget.reset();
            menuWidget.setPosition(0, GameCanvas.toFixed(146), 0);
        }
        menuWidget.setAnimation(178);
        menuWidget.targetY = GameCanvas.toFixed(176);
    }

    private static int overlayValue;

    static int bossMenuTarget;

    /**
     * Draws the overlay for the current coinCount3: 18 and 19 the board transition, 13 a dialog,
     * 21 rays behind the player. Other values draw nothing.
     */
    private static void drawScreenEffect() {

        int x;
        int y;
        String title = "";
        String body = "";
        String intro = "";
        switch (coinCount3) {
            case 18:
            case 19:
                // board transition: a black iris closing around the target point
                if (overlayValue > 0) {
                    Actor target;
                    if ((target = findActor(overlayValue)) == backgroundEntity) {
                        x = target.screenX;
                        y = target.screenY;
                    } else {
                        // Other actors' positions are shifted down 8 bits to pixels and offset by
                        // the camera; the background entity already has screen coordinates.
                        x = (target.posX >> 8) - cameraX;
                        y = (target.posY >> 8) - cameraY;
                    }
                } else {
                    x = 120;
                    y = 216;
                }
                Graphics screen = GameCanvas.graphics;
                // At radius 0 no ring is drawn and the four rectangles black out the whole screen.
                int radius = Math.max(boardCleared, 0);
                // corner is about 0.59 of radius: radius 100 gives rings from 100 to 108 and
                // corner 58.
                int corner = radius * 150 >> 8;
                // 0xFF000000, which setColor reads as black.
                screen.setColor(-16777216);
                for (int r = radius; r < radius * 277 >> 8; r++) {
                    screen.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
                }
                // These two passes shift by one pixel left and right to fill gaps between the
                // one-pixel arcs.
                for (int r = radius; r <= radius * 277 >> 8; r++) {
                    screen.drawArc(x - r - 1, y - r, r * 2, r * 2, 0, 360);
                }
                for (int r = radius; r <= radius * 277 >> 8; r++) {
                    screen.drawArc(x - r + 1, y - r, r * 2, r * 2, 0, 360);
                }
                // The triangles cut off the square's corners, so rings plus triangles black out
                // the square outside the circle.
                screen.fillTriangle(x + radius - corner, y - radius, x + radius, y - radius, x + radius, y - radius + corner);
                screen.fillTriangle(x + radius - corner, y + radius, x + radius, y + radius, x + radius, y + radius - corner);
                screen.fillTriangle(x - radius + corner, y + radius, x - radius, y + radius, x - radius, y + radius - corner);
                screen.fillTriangle(x - radius + corner, y - radius, x - radius, y - radius, x - radius, y - radius + corner);
                // black out everything outside the iris square
                if (y - radius > 0) {
                    GameCanvas.fillRect(0, 0, 240, y - radius);
                }
                if (x - radius > 0) {
                    GameCanvas.fillRect(0, 0, x - radius, 432);
                }
                if (240 - x + radius > 0) {
                    GameCanvas.fillRect(x + radius, 0, 240 - x + radius, 432);
                }
                if (432 - y + radius > 0) {
                    GameCanvas.fillRect(0, y + radius, 240, 432 - y + radius);
                }
                break;
            case 13:
                // In mode 0 currentLabelId is 0 or negative: text ids count up from 74 and 323,
                // and only 0, -1 and -2 get an icon.
                switch (overlayValue) {
                    case 0:
                        title = getLocalizedText(1, 102);
                        intro = replaceAll(getLocalizedText(1, 87),
                                "$$$",
                                getLocalizedText(1, 74 - currentLabelId));
                        body = intro + "\n\n\n" + getLocalizedText(1, 323 - currentLabelId);
                        break;
                    case 1:
                        title = getLocalizedText(1, 106);
                        body = replaceAll(getLocalizedText(1, 88),
                                "$$$",
                                "" + spawnTable[checkpointIndex][3]);
                        break;
                    case 2:
                        if (currentLabelId == activeQuest) {
                            title = getLocalizedText(1, 101);
                        } else {
                            title = getLocalizedText(1, 100);
                        }
                        body = getLocalizedText(2, currentLabelId);
                        break;
                    case 3:
                        title = getLocalizedText(1, 106);
                        body = replaceAll(getLocalizedText(1, 87),
                                "$$$",
                                getLocalizedText(1, 77));
                        break;
                    case 4:
                        title = getLocalizedText(1, 102);
                        body = getLocalizedText(1, 73);
                        break;
                    case 5:
                        title = getLocalizedText(1, 102);
                        body = getLocalizedText(2, currentLabelId);
                        break;
                }
                // Mode 2 shifts the body 10 px right to leave room for the icon on its left.
                int shiftX = 0;
                if (overlayValue == 2) {
                    shiftX = 10;
                }
                if (boardCleared > 0) {
                    String wrapped = fonts[1].wrapText(body, 180);
                    // wrapText leaves the line count in Sprite.lineData[0]; extraLines is one less.
                    // With 3 lines extraLines is 2: the banner starts at y 156 and is 100 tall, and
                    // the title sits at y 176.
                    int extraLines = Sprite.lineData[0] - 1;
                    drawBanner(0, (352 - (extraLines * 20)) >> 1, 240, 80 + ((extraLines - 1) * 20), bannerType, 255);

                    fonts[0].setPalette(0);
                    // Anchor 3 is HCENTER | VCENTER, so title and body are centered on x 120, the
                    // body shifted by shiftX.
                    fonts[0].drawString(GameCanvas.graphics,
                            title,
                            120,
                            196 - ((extraLines * 20) >> 1),
                            3);

                    fonts[1].setPalette(0);
                    fonts[1].drawString(GameCanvas.graphics,
                            wrapped,
                            120 + shiftX,
                            216,
                            3);
                    if (overlayValue == 2) {
                        Sprite achievement = sprites[19];
                        Graphics g = GameCanvas.graphics;
                        int activeAnim = 30;
                        // Once boardCleared reaches 5, the active quest's icon plays animation 30
                        // at one frame per two steps and holds its last frame; before that, or for
                        // another quest, frame 0 of animation 29 is drawn.
                        int frame = currentLabelId != activeQuest || (boardCleared - 5) < 0 ? 0 : ((boardCleared - 5) >> 1) < sprites[19].getFrameCount(30) ? ((boardCleared - 5) >> 1) : sprites[19].getFrameCount(30) - 1;
                        achievement.paint(g,
                                currentLabelId == activeQuest
                                && (boardCleared - 5) >= 0
                                ? activeAnim
                                : 29,
                                frame, 120 + shiftX - (Sprite.lineData[2] >> 1) - 20, 221 - extraLines * (fonts[1].getLineHeight() + fonts[1].getLineSpacing() >> 1), 0);

                        // Particles burst only on the step where boardCleared is exactly 5.
                        if (currentLabelId == activeQuest && (boardCleared - 5) == 0) {
                            spawnParticles(10, GameCanvas.toFixed(120 - (Sprite.lineData[2] >> 1) - 20), GameCanvas.toFixed(221 - extraLines * (fonts[1].getLineHeight() >> 1)), 0, 0);
                        }
                        updateParticles();

                        // menuWidget must have been created by initMenuWidget before this runs. A
                        // targetY of -1 is kept, not overwritten.
                        if (currentLabelId != activeQuest) {
                            if (menuWidget.targetY != -1) {
                                menuWidget.targetY = GameCanvas.toFixed((352 - (extraLines * 20)) >> 1);
                            }
                            menuWidget.updateMotion();
                            menuWidget.updateAnimation();
                            menuWidget.updatePosition();
                            menuWidget.screenX = GameCanvas.fromFixed(menuWidget.posX);
                            menuWidget.screenY = GameCanvas.fromFixed(menuWidget.posY - menuWidget.posZ);

                            menuWidget.flags = menuWidget.flags | 0x00000008;
                            menuWidget.draw();
                        }
                    } else if (overlayValue == 0) {
                        // Wrapping intro refreshes Sprite.lineData, whose line count places the
                        // icon below that text.
                        wrapped = fonts[1].wrapText(intro,
                                180);
                        if (-currentLabelId == 0) {
                            // -currentLabelId picks the animation; the frame advances every 4
                            // steps of boardCleared and wraps at the animation's length.
                            sprites[20].paint(GameCanvas.graphics,
                                    14,
                                    (boardCleared >> 2) % sprites[20].getFrameCount(14),
                                    120,
                                    196 - (((extraLines - 1) * fonts[1].getLineHeight()) >> 1) + Sprite.lineData[0] * fonts[1].getLineHeight() + 23, 0);
                        } else if (-currentLabelId == 1) {
                            sprites[20].paint(GameCanvas.graphics,
                                    8,
                                    (boardCleared >> 2) % sprites[20].getFrameCount(8),
                                    120,
                                    196 - (((extraLines - 1) * fonts[1].getLineHeight()) >> 1) + Sprite.lineData[0] * fonts[1].getLineHeight() + 23, 0);
                        } else if (-currentLabelId == 2) {
                            sprites[20].paint(GameCanvas.graphics,
                                    12,
                                    (boardCleared >> 2) % sprites[20].getFrameCount(12),
                                    120,
                                    196 - (((extraLines - 1) * fonts[1].getLineHeight()) >> 1) + Sprite.lineData[0] * fonts[1].getLineHeight() + 23, 0);
                        }
                    }

                    // The prompt appears after 10 steps and blinks, shown on 4 of every 10 frames;
                    // anchor 17 is HCENTER | TOP.
                    if (boardCleared > 10) {
                        if (GameCanvas.stateFrame % 10 > 5) {
                            fonts[1].drawString(GameCanvas.graphics, getLocalizedText(1, 327), GameCanvas.getScreenWidth() >> 1, 236 + (extraLines * 20 >> 1), 17);
                        }
                    }
                }
                break;
            case 21:
                // rays behind the player, masked by the sprite mirrored into all four quarters
                Image spriteImage = sprites[17].images[0][3];
                int w = spriteImage.getWidth();
                int h = spriteImage.getHeight();
                // The mask is twice the sprite's width and height; the sprite's alpha fills the
                // top-left quarter and is mirrored into the other three.
                int maskW = w << 1;
                int maskH = h << 1;
                // rayMaskImage is created once and reused, so its size follows the first frame it
                // was made for.
                if (rayMaskImage == null) {
                    rayMaskImage = Image.createImage(maskW, maskH);
                }
                Graphics g = rayMaskImage.getGraphics();
                g.setColor(0xFFFA69);
                // Twelve 10 degree rays spaced 30 degrees apart; baseX sets their starting angle.
                for (int i = 0; i < 12; i++) {
                    g.fillArc(0,
                            0,
                            maskW,
                            maskH,
                            baseX + i * 30,
                            10);
                }
                int[] maskPixels = new int[maskW * maskH];
                rayMaskImage.getRGB(maskPixels, 0, maskW, 0, 0, maskW, maskH);
                int[] spritePixels = new int[w * h];
                spriteImage.getRGB(spritePixels, 0, w, 0, 0, w, h);
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        // Each pixel keeps its own color but takes the alpha of the matching
                        // sprite pixel.
                        maskPixels[i * maskW + j] = (maskPixels[i * maskW + j] & 0x00FFFFFF | (spritePixels[i * w + j] & 0xFF000000));
                        maskPixels[i * maskW + (maskW - j - 1)] = (maskPixels[i * maskW + (maskW - j - 1)] & 0x00FFFFFF | (spritePixels[i * w + j] & 0xFF000000));
                        maskPixels[(maskH - i - 1) * maskW + j] = (maskPixels[(maskH - i - 1) * maskW + j] & 0x00FFFFFF | (spritePixels[i * w + j] & 0xFF000000));
                        maskPixels[(maskH - i - 1) * maskW + (maskW - j - 1)] = (maskPixels[(maskH - i - 1) * maskW + (maskW - j - 1)] & 0x00FFFFFF | (spritePixels[i * w + j] & 0xFF000000));
                        // A new mutable image starts white, so pure white marks where no ray was
                        // drawn; x ^= x zeroes the pixel, making it fully transparent.
                        if ((maskPixels[i * maskW + j] & 0x00FFFFFF) == 0xFFFFFF) {
                            maskPixels[i * maskW + j] ^= maskPixels[i * maskW + j];
                        }
                        if ((maskPixels[i * maskW + (maskW - j - 1)] & 0x00FFFFFF) == 0xFFFFFF) {
                            maskPixels[i * maskW + (maskW - j - 1)] ^= maskPixels[i * maskW + (maskW - j - 1)];
                        }
                        if ((maskPixels[(maskH - i - 1) * maskW + j] & 0x00FFFFFF) == 0xFFFFFF) {
                            maskPixels[(maskH - i - 1) * maskW + j] ^= maskPixels[(maskH - i - 1) * maskW + j];
                        }
                        if ((maskPixels[(maskH - i - 1) * maskW + (maskW - j - 1)] & 0x00FFFFFF) == 0xFFFFFF) {
                            maskPixels[(maskH - i - 1) * maskW + (maskW - j - 1)] ^= maskPixels[(maskH - i - 1) * maskW + (maskW - j - 1)];
                        }
                    }
                }
                // The mask is centered horizontally on the player and vertically 68 px above the
                // player's screen y.
                GameCanvas.drawRGB(GameCanvas.graphics,
                        maskPixels,
                        0,
                        maskW,
                        player.screenX - w,
                        (player.screenY - h - 68),
                        maskW,
                        maskH,
                        true);

                break;
        }
    }

    /**
     * Renders one sprite frame into Sprite.pixelData over a magenta background and returns {key
     * color as displayed, width, height}. Sprite 0x18 is painted by raw frame index and ignores
     * anim; every other sprite is painted by animation and frame.
     */
    private static int[] renderToPixels(int spriteId, Sprite sprite, int anim, int frame) {
        int[] header = new int[3];
        if (spriteId == 0x18) {
            sprite.getFrameBounds(Actor.bounds, frame, 0, 0, 0);
        } else {
            sprite.getAnimFrameBounds(Actor.bounds, anim, frame, 0, 0, 0);
        }
        int width = Actor.bounds[2] - Actor.bounds[0];
        int height = Actor.bounds[3] - Actor.bounds[1];
        // Image.createImage rejects a zero or negative size, so an empty frame still yields a 1 by
        // 1 image.
        if (width <= 0) {
            width = 1;
        }
        if (height <= 1) {
            height = 1;
        }
        Image image = Image.createImage(width,
                height);
        Graphics g = image.getGraphics();
        // Magenta is the key color for empty pixels. getDisplayColor gives the value the device
        // actually stores for it, which can differ on screens with fewer color bits, so pixels
        // should be compared against header[0] rather than 0xFF00FF.
        int keyColor = g.getDisplayColor(0xFF00FF) & 0x00FFFFFF;
        g.setColor(0xFF00FF);
        g.fillRect(0,
                0,
                width,
                height);
        if (spriteId == 0x18) {
            sprite.paintFrame(g,
                    frame,
                    -Actor.bounds[0],
                    -Actor.bounds[1], 0);
        } else {
            sprite.paint(g,
                    anim,
                    frame,
                    -Actor.bounds[0],
                    -Actor.bounds[1], 0);
        }
        // Here original and newW are both width, so shift is 0 and the call only copies the frame
        // into Sprite.pixelData at stride width. That buffer must hold at least width * height
        // ints.
        shiftRows(image,
                Sprite.pixelData,
                0,
                width,
                0,
                0,
                width,
                height);
        header[0] = keyColor;
        header[1] = width;
        header[2] = height;
        return header;
    }

    /**
     * Recolors every pixel of the frame that is neither the magenta key nor fully transparent,
     * keeping its alpha byte. color is ORed in under that byte, so it should carry no bits above
     * 0xFFFFFF.
     */
    private static void tintFrame(int spriteIndex, int frameIndex, int color) {
        for (int i = 0; i < sprites[spriteIndex].framePixels[frameIndex].length; i++) {
            if ((sprites[spriteIndex].framePixels[frameIndex][i] & 0xFFFFFF) != 0xFF00FF
                    && sprites[spriteIndex].framePixels[frameIndex][i] >> 24 != 0) {
                sprites[spriteIndex].framePixels[frameIndex][i] = (sprites[spriteIndex].framePixels[frameIndex][i] & 0xFF000000) | color;
            }
        }
    }

    /**
     * Reads a newW by newH block of the image into buf, then moves row i to start at i * original,
     * so the rows sit at stride original. buf must hold at least original * newH ints. When
     * original equals newW, or newH is 0, only the read happens.
     */
    private static void shiftRows(Image image, int[] buf, int offset, int original, int x, int y, int newW, int newH) {
        image.getRGB(buf, 0, newW, 0, 0, newW, newH);
        int shift = original - newW, distance = shift * newH;
        if (distance == 0) {
            return;
        }
        // spread the rows from stride newW to stride original, bottom row first
        for (int i = newH - 1; i >= 0; i--) {
            // distance drops by shift per row, so row i lands shift * i further on; with newW 3
            // and original 5, row 1 moves from index 3 to index 5.
            distance -= shift;
            int rowStart = i * newW;
            for (int j = newW - 1; j >= 0; j--) {
                buf[rowStart + j + distance] = buf[rowStart + j];
                buf[rowStart + j] = 0;
            }
        }
    }
	private static final int NUM_VISIBLE_ROWS = 6;
	private static int animTick;
	private static boolean backPressed;
	private static Image badgeImage;
	private static int fallbackState;
	private static int nextScreen;
	private static int lastScreenState;
	public static boolean godMode;
	private boolean started = false;

	// *************************************************************************************** //
	// PUBLIC METHODS
	// *************************************************************************************** //

	public static byte getTileAt(int x, int y)
	{
		if (x < 0 || x >= AnimatedActor.getZoneWidth(0) * 20 || y < 0 || y >= AnimatedActor.getZoneHeight(0) * 20)
		{
			// Points outside the layer map read as tile 0x18, so callers treat the map edge as
			// that tile.
			return (byte) (0x18 & 0x1f);
		}

		// Tiles are 20 px square, so pixel x 45 is column 2.
		x /= 20;
		y /= 20;
		// The low five bits of a layer-0 cell are the tile type.
		return (byte) (AnimatedActor.getTile(0, x, y) & 0x1f);
	}

	public static byte getTileTypeAt(int index)
	{
		// This is (index % zoneWidth) * 20, so zoneWidth is the row width in tiles, e.g. index
		// 13 with zoneWidth 5 gives pixel (60, 40), tile (3, 2). A zoneWidth of 0 throws
		// ArithmeticException.
		int x = index % zoneWidth * 20;
		int y = index / zoneWidth * 20;

		if (x < 0 || x >= AnimatedActor.getZoneWidth(0) * 20 || y < 0 || y >= AnimatedActor.getZoneHeight(0) * 20)
		{
			return (byte) (0 & 0x1f);
		}

		x /= 20;
		y /= 20;
		// Unlike getTileAt this keeps bits 5 and 6, unshifted, and outside the map it returns 0.
		return (byte) (AnimatedActor.getTile(0, x, y) & 0x60);
	}

	// *************************************************************************************** //
	// PRIVATE METHODS
	// *************************************************************************************** //

	private static void initSprite(int resourceId)
	{
		sprites[resourceId] = new Sprite();
		sprites[resourceId].load(GameCanvas.readEntry(resourceId), 0);
		sprites[resourceId].buildImages(0, 0, -1, -1);

		switch (resourceId)
		{
			case 50:
				// Palettes 1 to 3 copy palette 0 before it is reset, so they keep its original
				// colours.
				sprites[50].copyPalette(1, 0);
				sprites[50].copyPalette(2, 0);
				sprites[50].copyPalette(3, 0);

				sprites[50].resetPalette(0, -1);

				sprites[50].buildImages(1, 0, -1, -1);
				sprites[50].buildImages(2, 0, -1, -1);
				sprites[50].buildImages(3, 0, -1, -1);

				clearObjects();
				break;

			case 44:
				sprites[resourceId].tintPalette(0, 0xffffff);
				sprites[resourceId].buildImages(0, 0, -1, -1);
				break;

			case 49:
				sprites[resourceId].buildImages(1, 0, -1, -1);
				break;

			case 48:
				sprites[resourceId].tintPalette(0, 0xffffff);
				sprites[resourceId].buildImages(0, 0, -1, -1);
				break;

			case 1:
				sprites[resourceId].tintPalette(1, 0xff00);
				sprites[resourceId].tintPalette(2, 0x333333);
				sprites[resourceId].buildImages(1, 0, -1, -1);
				sprites[resourceId].buildImages(2, 0, -1, -1);
				sprites[resourceId].resetPalette(0, -1);
				break;

			case 13:
				// tileSpriteEntries holds three ints per stage. Palette 1 is used only when the stage's
				// third entry is not -1.
				if (tileSpriteEntries[stage * 3 + 2] != -1)
				{
					sprites[resourceId].setPalette(1);
					sprites[resourceId].buildImages(1, 0, -1, -1);
				}
				break;

			case 35:
				sprites[resourceId].tintPalette(0, 0xffffff);
				sprites[resourceId].buildImages(0, 0, -1, -1);
				break;

			case 17:
				if (GameCanvas.state == 1)
				{
					sprites[resourceId].tintPalette(0, 0xffffff);
					sprites[resourceId].buildImages(0, 0, -1, -1);
				}
				else if (!bonusStage)
				{
					sprites[resourceId].tintPalette(0, 0xfffd65);
					sprites[resourceId].buildImages(0, 0, -1, -1);
				}
				break;

			case 22:
				if (bonusStage)
				{
					sprites[resourceId].tintPalette(0, 0xffb321);
				}
				else
				{
					sprites[resourceId].tintPalette(0, 0x19c0ea);
				}

				sprites[resourceId].buildImages(0, 0, -1, -1);
				break;

			case 34:
				sprites[34].tintPalette(0, 0x848484);
				sprites[resourceId].buildImages(0, 0, -1, -1);
				break;

			case 26:
			case 27:
				for (int i = 0; i < sprites[resourceId].paletteCount; i++)
				{
					sprites[resourceId].buildImages(i, 0, -1, -1);
				}
				break;

			case 39:
				sprites[resourceId].tintPalette(0, 0xffffff);
				sprites[resourceId].buildImages(0, 0, -1, -1);
				break;
		}

		// Every buildImages call must come before this, since releaseSprite nulls the module, frame
		// and image arrays and the shared temp buffer.
		releaseSprite(sprites[resourceId]);

		// sprites 1, 17 and 50 keep their module data
		if ((1L << resourceId & 0x4000000020002L) == 0L)
		{
			sprites[resourceId].freeFramePixels();
		}
	}

	private static void releaseSprite(Sprite sprite)
	{
		sprite.palettes = null;
		sprite.frameData = null;
		sprite.imageData = null;
		Sprite.tempBuffer = null;
	}

	private static void loadTileLayer(int entry, int layer, Sprite sprite, int palette, boolean noFlips)
	{
		byte[] size = GameCanvas.readEntry(entry);
		byte[] tiles = GameCanvas.readEntry(entry + 1);
		byte[] flips = null;

		if (!noFlips)
		{
			flips = GameCanvas.readEntry(entry + 2);
		}

		// noFlips leaves out the third consecutive resource and passes null in its place.
		AnimatedActor.loadLayer(layer, tiles, size, flips, sprite, palette, 16, 0, 0);
	}

	private static Image createImage(int resource)
	{
		byte[] data = GameCanvas.readEntry(resource);
		Image img = Image.createImage(data, 0, data.length);
		// The Image is decoded from data, so the resource buffer can be freed right after.
		GameCanvas.freeResourceData();
		return img;
	}

	private static void initBanner()
	{
		// Built once and kept. The pack is opened only around this load.
		if (bannerSprite == null)
		{
			bannerSprite = new Sprite();
			GameCanvas.openPackage("/4");
			bannerSprite.load(GameCanvas.readEntry(1), 0);

			if (GameCanvas.state == 2)
			{
				bannerSprite.buildImages(1, 0, -1, -1);
			}
			else
			{
				bannerSprite.buildImages(0, 0, -1, -1);
			}

			GameCanvas.closePackage();
		}
	}

	private static void releaseCursorSprite()
	{
		if (cursorSprite != null)
		{
			cursorSprite.release();
			cursorSprite = null;
		}
	}

	/**
	 * Rows coded 38 are placeholders: they become 36 or 37 for options 0 and 1, stay 38 for option
	 * 2, and are dropped when Platform is unavailable or the option is -1. The shrunken array
	 * assumes the row holds exactly one 38.
	 */
	private static void resolveTextVariants(int index)
	{
		byte[] resolved;

		if (Platform.isAvailable() && Platform.getOption() != -1)
		{
			resolved = new byte[levelData[index].length];
		}
		else
		{
			resolved = new byte[levelData[index].length - 1];
		}

		for (int i = 0, j = 0; i < levelData[index].length; i++)
		{
			if (levelData[index][i] == 38)
			{
				if (Platform.isAvailable())
				{
					switch (Platform.getOption())
					{
						case -1:
							continue;
						case 0:
							resolved[j] = 36;
							break;
						case 1:
							resolved[j] = 37;
							break;
						case 2:
							resolved[j] = levelData[index][i];
							break;
					}
				}
				else
				{
					continue;
				}
			}
			else
			{
				resolved[j] = levelData[index][i];
			}

			j++;
		}

		levelData[index] = resolved;
	}

	private static void drawMenuList(int index, int cx, int cy, int row)
	{
		maxScroll = levelData[index].length;

		for (int i = 0; i < GameCanvas.min(levelData[index].length, NUM_VISIBLE_ROWS); i++)
		{
			String text = getLocalizedText(1, levelData[index][scrollOffset + i]);

			// True only on lists 0 and 2 with Platform available and a row coded 36, 37 or 38.
			// Such rows use palette 1 and are wrapped to 120 px.
			if (!(!(index == 0 || index == 2) || !Platform.isAvailable()) && (levelData[index][scrollOffset + i] == 36 || levelData[index][scrollOffset + i] == 38 || levelData[index][scrollOffset + i] == 37))
			{
				fonts[0].setPalette(1);
				text = fonts[0].wrapText(text, 120);
			}
			else
			{
				fonts[0].setPalette(0);
				fonts[0].resetStyle();
			}

			// Rows are 45 px apart from y 105, with the button frame 22 px higher, so row 2 text
			// is at 195 and its frame at 173.
			hudSprite.paintFrame(GameCanvas.graphics, 5, buttonX, 105 + i * 45 - 22, 0);

			if (selectedIndex == scrollOffset + i)
			{
				if (!highlighted)
				{
					hudSprite.paintFrame(GameCanvas.graphics, 4, buttonX, 105 + i * 45 - 22, 0);
				}
				else
				{
					hudSprite.paintFrame(GameCanvas.graphics, 6, buttonX, 106 + i * 45 - 22, 0);
				}
			}

			// While a countdown runs, the selected row's text is skipped on odd frames so it
			// blinks. It stays steady under the dialog or when cancel holds focus.
			if ((backPressed || activeIndex == cancelIndex || selectedIndex != scrollOffset + i || selectCountdown <= 0 || GameCanvas.stateFrame % 2 == 0))
			{
				fonts[0].drawString(GameCanvas.graphics, text, cx, i * 45 + 105, 3);
			}

			// Loaded once on variant 2. After a failed load it stays null and is retried on the
			// next row.
			if (GameCanvas.state == 2 && badgeImage == null)
			{
				try
				{
					badgeImage = Image.createImage("/new.png");
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}

			int maxWidth = 0;
			int j = 0;
			// Sprite.lineData as left by wrapText holds the line count at [0] and each line's width
			// at [2 + 2j]; the badge sits 10 px right of the widest line's right edge, e.g. widths
			// 80 and 100 around cx put it at cx + 60.
			if (levelData[index][scrollOffset + i] == 38 || levelData[index][scrollOffset + i] == 36 || levelData[index][scrollOffset + i] == 37)
			{
				// place the badge right of the widest wrapped line
				while (j < Sprite.lineData[0])
				{
					if (Sprite.lineData[1 + (j << 1) + 1] > maxWidth)
					{
						maxWidth = Sprite.lineData[1 + (j << 1) + 1];
					}
					j++;
				}
				Platform.drawImage(GameCanvas.graphics, badgeImage, cx + (maxWidth >> 1) + 10, i * 45 + 105, 6);
			}
		}

		GameCanvas.setColor(0xffffff);

		if (!(index == 1))
		{
			if (scrollOffset > 0)
			{
				hudSprite.paintFrame(GameCanvas.graphics, 0, arrowX, arrowUpY, 0);

				if (upArrowHeld)
				{
					hudSprite.paintFrame(GameCanvas.graphics, 1, arrowX, arrowUpY, 0);
				}
			}

			if (scrollOffset < maxScroll - NUM_VISIBLE_ROWS)
			{
				hudSprite.paintFrame(GameCanvas.graphics, 2, arrowX, arrowDownY, 0);

				if (downArrowHeld)
				{
					hudSprite.paintFrame(GameCanvas.graphics, 3, arrowX, arrowDownY, 0);
				}
			}
		}

		drawSoftKeys(index == 1 ? getLocalizedText(1, 1) : "", "");
	}

	private static void handleMenuInput(int list)
	{
		// selectCountdown is a countdown: a press sets it to 6, the selected label blinks while it
		// runs, and the action fires when it reaches 0. -1 means no press is pending.
		if (selectCountdown > 0)
		{
			selectCountdown--;
		}

		if (backPressed)
		{
			if (GameCanvas.isKeyPressed(5))
			{
				if (selectCountdown <= 0)
				{
					selectCountdown = 6;
					return;
				}
			}
			else if (selectCountdown == 0)
			{
				if (activeIndex == cancelIndex)
				{
					setConfirm(false, cancelIndex);
					confirmed = false;
					GameCanvas.stateFrame = 0;
					messageId = 0;
					selectCountdown = -1;
					GameCanvas.resetKeys();

					if (GameCanvas.state == 2)
					{
						// Only variant 2 tells saved progress apart: save bytes 6 and 7 both 0
						// without godMode returns to list 0, otherwise list 2 with row 1 selected.
						if (GameCanvas.readByte(saveData, 6) == 0 &&
								GameCanvas.readByte(saveData, 7) == 0 &&
								!godMode)
						{
							// no saved progress
							currentLevel = 0;
							selectedIndex = 0;
							return;
						}

						currentLevel = 2;
						selectedIndex = 1;
						return;
					}

					selectedIndex = 0;
					return;
				}

				if (activeIndex == 0)
				{
					setConfirm(false, cancelIndex);
					GameCanvas.resetKeys();

					// confirmed: this box is the quit prompt that cancel opened.
					if (levelData[list][selectedIndex] == 41 || confirmed)
					{
						GameCanvas.quit();
						return;
					}

					if (levelData[list][selectedIndex] == 30)
					{
						// Stages 1 and 3 return to the world map, and stage 0 with mode2 1 resets
						// mode2 before doing so. Every other stage reloads the level.
						if (stage != 1 && stage != 3)
						{
							if (stage == 0 && mode2 == 1)
							{
								mode2 = 0;
								stage = 0;
								setStage(stageRows[attempts][0]);
								releaseLevelResources();
								setScreen(9);
								return;
							}

							reloadLevel(false);
							return;
						}

						// world map
						setStage(stageRows[attempts][0]);
						releaseLevelResources();
						setScreen(9);
						return;
					}

					if (levelData[list][selectedIndex] == 42)
					{
						// runScripts is drained until it reports 0 before the level resources are
						// released.
						while (runScripts() > 0)
						{
						}
						releaseLevelResources();
						setScreen(1);
						return;
					}

					// In altSaveMode the difficulty is taken from the cursor row and written to
					// save byte 10, with the mode flag in byte 9, before screen 24 hands on to
					// screen 13.
					if (levelData[list][selectedIndex] == 29)
					{
						if (altSaveMode)
						{
							nextScreen = 13;
							createSaveFile();
							difficulty = selectedIndex;
							GameCanvas.writeByte(saveData, 10, (byte) difficulty);
							GameCanvas.writeByte(saveData, 9, (byte) (altSaveMode ? 1 : 0));
							writeSaveFile();
							setStage(0);
							mode2 = 0;
							attempts = 0;
							setScreen(24);
							return;
						}

						setStage(0);
						mode2 = 0;
						attempts = 0;
						createSaveFile();
						setScreen(13);
						return;
					}
				}
			}
		}
		else
		{
			if (GameCanvas.isKeyPressed(19))
			{
				activeIndex = cancelIndex;

				if (selectCountdown <= 0)
				{
					selectCountdown = 6;
				}
			}

			if (GameCanvas.isKeyPressed(5))
			{
				activeIndex = 0;

				if (selectCountdown <= 0)
				{
					selectCountdown = 6;
					return;
				}
			}
			else if (selectCountdown == 0)
			{
				if (activeIndex == cancelIndex)
				{
					if (list == 1)
					{
						setScreen(lastScreenState);
					}

					// Cancel on lists 0 and 2 opens the quit prompt and sets confirmed, so its
					// confirm button quits.
					if ((list == 0 || list == 2))
					{
						messageId = 26;
						setConfirm(true, cancelIndex);
						confirmed = true;
					}
				}
				else
				{
					switch (levelData[list][selectedIndex])
					{
						case 29:
							// The new-game dialog is needed only when save byte 6 or 7 is
							// positive.
							if (GameCanvas.readByte(saveData, 6) <= 0 && GameCanvas.readByte(saveData, 7) <= 0)
							{
								if (altSaveMode)
								{
									nextScreen = 13;
									setScreen(24);
									break;
								}

								setStage(0);
								mode2 = 0;
								attempts = 0;
								setScreen(13);
								break;
							}

							// saved progress exists, ask before overwriting
							setConfirm(true, cancelIndex);
							messageId = 51;
							break;

						case 30:
							messageId = 263;
							setConfirm(true, cancelIndex);
							break;

						case 31:
							setScreen(lastScreenState);
							break;

						case 32:
							if (altSaveMode)
							{
								selectedIndex = 0;
								nextScreen = 16;
								setScreen(24);
								break;
							}

							currentLevel = 3;
							setScreen(16);
							break;

						case 36:
						case 37:
						case 38:
							Platform.launch(getLocalizedText(1, 22), mode - 1);
							setScreen(17);
							break;

						case 39:
							selectedIndex = 0;
							setScreen(3);
							break;

						case 40:
							setScreen(6);
							break;

						case 41:
							messageId = 26;
							setConfirm(true, cancelIndex);
							break;

						case 42:
							messageId = 264;
							setConfirm(true, cancelIndex);
							break;

						case 43:
							selectedIndex = 0;
							setScreen(5);
							break;
					}
				}
				GameCanvas.resetKeys();
			}
		}
	}

	private static void updateMainMenu()
	{
		GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		GameCanvas.setColor(0x000000);
		GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

		if (matchesSecretCode())
		{
			godMode = !godMode;

			if (godMode)
			{
				currentLevel = 2;
				selectedIndex = 1;
			}
		}

		if (!backPressed)
		{
			GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

			if (bannerSprite == null)
			{
				initBanner();
			}

			bannerSprite.setPalette(1);
			bannerSprite.paintFrame(GameCanvas.graphics, 0, 120, 216, 0);
			bannerSprite.paintFrame(GameCanvas.graphics, 1, 120, 216, 0);

			int cueIndex;
			// A cue starts only when both the current beat and the previous one have a negative
			// tileFlags entry. Adding cueIds.length before the modulo makes beat 0 look back
			// at the last beat.
			if ((cueIndex = findIndexById(cueIds[beatPos])) >= 0 && tileFlags[cueIndex] < 0 && tileFlags[findIndexById(cueIds[(beatPos - 1 + cueIds.length) % cueIds.length])] < 0)
			{
				startCinematic(cueIndex);
				// beatPos advances only when a cue starts and wraps to 0 after the last beat.
				beatPos = ++beatPos % cueIds.length;
			}

			runScripts();

			for (int i = 0; i < actorCount; i++)
			{
				// Positions are converted to pixels before the camera offset is taken off. posZ
				// lifts the actor, drawn 22 px higher.
				actors[i].setScreenPos(GameCanvas.fromFixed(actors[i].posX) - cameraX, GameCanvas.fromFixed(actors[i].posY - actors[i].posZ) - cameraY - 22);

				if (actors[i].animation != null)
				{
					actors[i].draw();
				}
			}
			if (godMode)
			{
				fonts[1].setPalette(0);
				fonts[1].drawString(GameCanvas.graphics, "is GOD MODULE!", GameCanvas.getScreenWidth() - 3, 20, 9);
			}
			fonts[0].setPalette(0);
			drawMenuList(currentLevel, GameCanvas.getScreenWidth() >> 1, 105, 6);
			fonts[0].setPalette(0);
		}

		if (backPressed)
		{
			drawConfirm();
		}
		else if (selectCountdown <= 0)
		{
			// The cursor moves only while no press is counting down, so the blinking row cannot
			// change under it.
			moveCursor(levelData[currentLevel].length, GameCanvas.min(levelData[currentLevel].length, NUM_VISIBLE_ROWS), false);
		}

		// Input is read after drawing, so an action reached this frame takes effect on the next.
		handleMenuInput(currentLevel);
	}

	private static void moveCursor(int count, int pageSize, boolean wrap)
	{
		// Returning on an empty list also keeps the modulo below from dividing by zero.
		if (count <= 0)
		{
			return;
		}

		if (GameCanvas.isKeyPressed(1))
		{
			if (wrap)
			{
				// With wrapping, up from row 0 with 5 rows gives (0 + 4) % 5 = 4. Without it the
				// cursor stops at the first and last rows.
				selectedIndex = (selectedIndex += count - 1) % count;
			}
			else if (selectedIndex > 0)
			{
				selectedIndex--;
			}

			if (!(currentLevel == 0 || currentLevel == 2))
			{
				if (currentLevel == 3)
				{
					if (godMode)
					{
						if (selectedIndex == -1 || selectedIndex == -1)
						{
							selectedIndex--;
						}
					}
					else
					{
						if (selectedIndex == -3 || selectedIndex == -3)
						{
							selectedIndex--;
						}
					}

					selectedIndex %= count;
				}
			}

			upArrowHeld = true;
		}
		else if (GameCanvas.isKeyPressed(2))
		{
			if (wrap)
			{
				selectedIndex = ++selectedIndex % count;
			}
			else if (selectedIndex < count - 1)
			{
				selectedIndex++;
			}

			if (!(currentLevel == 0 || currentLevel == 2))
			{
				if (currentLevel == 3)
				{
					if (godMode)
					{
						if (selectedIndex == -1 || selectedIndex == -1)
						{
							selectedIndex++;
						}
					}
					else
					{
						if (selectedIndex == -3 || selectedIndex == -3)
						{
							selectedIndex++;
						}
					}

					selectedIndex %= count;
				}
			}

			downArrowHeld = true;
		}

		// Keeps the selection inside the visible window, e.g. pageSize 6, selectedIndex 7 and
		// scrollOffset 1 move the window to 2.
		if (pageSize > 0)
		{
			if (scrollOffset > selectedIndex)
			{
				scrollOffset = selectedIndex;
			}

			if (scrollOffset <= selectedIndex - pageSize)
			{
				scrollOffset = selectedIndex - pageSize + 1;
			}
		}
	}

	private static void setConfirm(boolean back, int index)
	{
		activeIndex = index;
		backPressed = back;
		// -1 cancels any running countdown, so a dialog never inherits a half-finished press.
		selectCountdown = -1;
	}

	private static void drawConfirm()
	{
		GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		GameCanvas.setColor(0x000000);
		GameCanvas.fillRect(0, 0, 240, 432);

		drawBanner(0, 153, 240, 145, bannerType, 255);

		fonts[0].setPalette(0);

		String text = getLocalizedText(1, messageId);
		short[] measured = fonts[0].measureText(text, 220);
		fonts[0].drawTextLines(GameCanvas.graphics, text, measured, GameCanvas.getScreenWidth() >> 1, 178, 0, measured[0], 3);

		hudSprite.paintFrame(GameCanvas.graphics, activeIndex == 0 ? 23 : 24, confirmBtnX, confirmBtnY, 0);
		hudSprite.paintFrame(GameCanvas.graphics, activeIndex == cancelIndex ? 23 : 24, cancelBtnX, cancelBtnY, 0);

		// The focused button's label blinks while its countdown runs.
		if (activeIndex != 0 || selectCountdown <= 0 || GameCanvas.stateFrame % 2 == 0)
		{
			fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 3), GameCanvas.getScreenWidth() >> 1, 220, 17);
		}

		if (activeIndex != cancelIndex || selectCountdown <= 0 || GameCanvas.stateFrame % 2 == 0)
		{
			fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 4), GameCanvas.getScreenWidth() >> 1, 265, 17);
		}

		if (selectCountdown <= 0)
		{
			if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2))
			{
				// Up or down cycles focus modulo choiceCount. 0 is the confirm button and
				// cancelIndex the cancel button.
				activeIndex = (activeIndex + 1) % choiceCount;
			}
		}
	}

	private static void drawCredits()
	{
		GameCanvas.setColor(0x000000);
		GameCanvas.fillRect(0, 0, 240, 432);

		GameCanvas.setClip(0, 30, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - 60);

		int y = creditsY;

		int i = 0;
		int bigSpace = 0;
		int smallSpace = 0;

		// 138 lines are read, text ids 0x78 to 0x101.
		while (i <= 0x89)
		{
			if (y <= 432)
			{
				String line = getLocalizedText(1, i + 0x78);

				// A %B line is a heading: its two-character marker is stripped and it is drawn in
				// font 0.
				if (line.indexOf("%B") != -1)
				{
					// Lines above the top are not drawn but still advance y, so later lines keep
					// their places.
					if (y > 0)
					{
						fonts[0].setPalette(0);
						fonts[0].drawString(GameCanvas.graphics, line.substring(2), 120, y, 3);
					}

					y += fonts[0].getLineHeight() + fonts[0].getLineSpacing();

					bigSpace++;
				}
				else
				{
					// Text 123 carries a %V marker, which is replaced by the MIDlet-Version
					// property, or 0.0.0 when the property is absent.
					if (i + 0x78 == 123)
					{
						if (y > 0)
						{
							fonts[0].setPalette(0);

							String version = GameMIDlet.instance.getAppProperty("MIDlet-Version");

							if (version == null)
							{
								// just make it up
								version = "0.0.0";
							}

							line = line.substring(0, line.indexOf("%V"));
							fonts[1].drawString(GameCanvas.graphics, new StringBuffer().append(line).append(version).toString(), 120, y, 3);
						}

						y += fonts[1].getLineHeight() + fonts[1].getLineSpacing();

						smallSpace++;
					}
					else
					{
						if (y > 0)
						{
							fonts[1].setPalette(0);
							fonts[1].drawString(GameCanvas.graphics, line, 120, y, 3);
						}

						y += fonts[1].getLineHeight() + fonts[1].getLineSpacing();

						smallSpace++;
					}
				}
			}

			i++;
		}

		GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

		if (fallbackState == 28 || fallbackState == 25)
		{
			drawSoftKeys(getLocalizedText(1, 5), "");
		}
		else
		{
			drawSoftKeys(getLocalizedText(1, 1), "");
		}

		if (isSoftKeyChosen() && activeIndex == cancelIndex)
		{
			if (fallbackState == 28 || fallbackState == 25)
			{
				if (Platform.isAvailable())
				{
					setScreen(19);
				}
				else
				{
					releaseLevelResources();
					setScreen(1);
				}
			}
			else
			{
				setScreen(2);
			}
		}

		// Down scrolls 3 px per frame, up moves back 2 px but not past 160, and otherwise the text
		// drifts 1 px per frame.
		if (GameCanvas.isKeyHeld(2))
		{
			creditsY -= 3;
		}
		else if (GameCanvas.isKeyHeld(1))
		{
			if (creditsY < 160)
			{
				creditsY += 2;
			}
		}
		else
		{
			creditsY--;
		}

		// wrap around once all lines have scrolled past the top
		if (creditsY < -(bigSpace * (fonts[0].getLineHeight() + fonts[0].getLineSpacing()) + smallSpace * (fonts[1].getLineHeight() + fonts[1].getLineSpacing())) + 40)
		{
			// The text restarts 40 px above the 432 px bottom.
			creditsY = 392;
		}
	}
	private static int menuTimer;
	static int stageIndex;
	private static int startMode;
	private static Sprite helpSprite;
	private static int bannerScrollX;
	private static boolean cutsceneActive;
	static int pendingScreen;
	public static Actor target;


	public static Actor labelActor;
	private static int labelTimer;
	private static boolean inRunMode;

	private static void loadHelpSprite(){
		helpSprite = new Sprite();
		GameCanvas.openPackage("/6");
		helpSprite.load(GameCanvas.readEntry(51), 0);
		helpSprite.buildImages(0, 0, -1, -1);
		GameCanvas.closePackage();
	}
	
	private static void drawHelpPages() {
		// Clear background
		GameCanvas.setColor(0x0);
		GameCanvas.fillRect(0, 0, 240, 432);

		// Draw header area
		drawBanner(0, 47, 240, 343, 
				bannerType, 255); 

		fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 43),
				120, 40, 33);

		// Draw the selected page
		fonts[1].setPalette(0);
		switch(selectedIndex){
		case 0:  
			sprites[19].paint(GameCanvas.graphics, 56, ( GameCanvas.stateFrame >> 1) % sprites[19].getFrameCount(56) , 
					120, 196, 0);
			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 311), 140), 120, 320, 3);
			break;
		case 1:  
			sprites[19].paint(GameCanvas.graphics, 11, ( GameCanvas.stateFrame >> 2) % sprites[19].getFrameCount(11), 45, 137, 0);
			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 312), 140), 60, 132, 6);

			sprites[19].paint(GameCanvas.graphics, 16, ( GameCanvas.stateFrame >> 2) % sprites[19].getFrameCount(16), 45, 217, 0);
			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 313), 140), 60, 212, 6);

			sprites[19].paint(GameCanvas.graphics, 27, ( GameCanvas.stateFrame >> 2) % sprites[19].getFrameCount(27), 45, 297, 0);
			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 314), 140), 60, 292, 6);

			break;
		case 2:  
			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 67), 140), 80, 120, 20);

			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 316), 140), 80, 200, 20);
			
			sprites[19].paint(GameCanvas.graphics, 1, ( GameCanvas.stateFrame >> 1) % sprites[19].getFrameCount(1), 45, 135, 0);
			sprites[19].paint(GameCanvas.graphics, 6, ( GameCanvas.stateFrame >> 1) % sprites[19].getFrameCount(6), 45,220, 1);
			break;
		case 3:  
			System.out.println("caeeeeeee 33333333");
			sprites[20].paint(GameCanvas.graphics, 2, ( GameCanvas.stateFrame >> 1) % sprites[20].getFrameCount(2), 45,140, 0);
			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 69), 140), 80, 120, 20);
			sprites[20].paint(GameCanvas.graphics, 0, ( GameCanvas.stateFrame >> 1) % sprites[20].getFrameCount(0), 45,220, 0);
			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 70), 140), 80, 200, 20);
			sprites[3].paint(GameCanvas.graphics, 0, ( GameCanvas.stateFrame >> 1) % sprites[3].getFrameCount(0), 45,300, 0);
			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 71), 140), 80, 280, 20);
			break;
		case 4:  
			if(helpSprite==null)
				loadHelpSprite();
			helpSprite.paint(GameCanvas.graphics, 56, ( GameCanvas.stateFrame >> 1) % helpSprite.getFrameCount(56) , 
					120, 196, 0);
			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 63), 140), 120, 320, 3);
			break;
		case 5:  
			if(helpSprite==null)
				loadHelpSprite();
			helpSprite.paint(GameCanvas.graphics, 11, ( GameCanvas.stateFrame >> 2) % helpSprite.getFrameCount(11), 45, 137, 0);
			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 64), 140), 60, 132, 6);

			helpSprite.paint(GameCanvas.graphics, 16, ( GameCanvas.stateFrame >> 2) % helpSprite.getFrameCount(16), 45, 217, 0);
			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 65), 140), 60, 212, 6);

			helpSprite.paint(GameCanvas.graphics, 27, ( GameCanvas.stateFrame >> 2) % helpSprite.getFrameCount(27), 45, 297, 0);
			fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(1, 66), 140), 60, 292, 6);

			break;
		default:
			break;
		}

		// Page counter (< n / 6 >)
		fonts[0].drawString(GameCanvas.graphics, "< "
		+ (selectedIndex + 1) + " / " + 6 + " >", 120,
				410, 33);
		// Keep the scene behind the menu running
		int cueIndex = 0;
		if(fallbackState == 2) {
			if ((cueIndex = findIndexById(23)) >= 0 && tileFlags[cueIndex] < 0) {
				// Flag 0x4 set means the cinematic is not restarted here; it is cleared only when
				// this menu exits to screen 2.
				if ((cinematicFlags[cueIndex] & 0x4) == 0) {
					startCinematic(cueIndex);
				}
			}
			runScripts();
			for (int i = 0; i < actorCount; i++) {
				// Depth is folded into screen Y as posY - posZ, and the sprite is lifted a further
				// 32 pixels above that point.
				actors[i].setScreenPos(GameCanvas.fromFixed(actors[i].posX) - cameraX, GameCanvas.fromFixed(actors[i].posY - actors[i].posZ) - cameraY - 32); 
				actors[i].update();
			}
		}

		// Update messages
		drawSoftKeys(getLocalizedText(1, 1) , "");

		// The screen changes only after the transition has finished and the last choice was the
		// back action (activeIndex == cancelIndex).
		if(isSoftKeyChosen() && activeIndex == cancelIndex) {
			if(fallbackState == 2 && cueIndex >= 0) {
				cinematicFlags[cueIndex] &= ~0x4;
			}
			setScreen(fallbackState);
		}
		// Paging is ignored while the selectCountdown is running, so a left/right press
		// cannot change the page during a pending exit.
		if(selectCountdown <= 0) {
			if (GameCanvas.isKeyPressed(3)) {
				// Stepping back by adding 5 modulo 6 keeps the index non-negative, so page 0 wraps
				// to 5 instead of going to -1.
				selectedIndex = (selectedIndex + 5 ) % 6;
			} else if (GameCanvas.isKeyPressed(4)) {
				selectedIndex = (selectedIndex + 1 ) % 6;
			}
		}
		// Update selection indicator
		hudSprite.paint(GameCanvas.graphics, 1, animFrame % hudSprite.getFrameCount(1),
				indicatorX, indicatorY, 0);
	}

	private static void updateDifficultyMenu() {
		// Handle menu navigation
		if (selectCountdown > 0) selectCountdown--;
		bannerSprite.paintFrame(graphics, 0, 120, 216, 0);
		bannerSprite.paintFrame(graphics, 1, 120, 216, 0);
		// Draw difficulty options
		for (int i = 0; i < 2; i++) {
			hudSprite.paintFrame(graphics,5,difficultyButtonX,difficultyBaseY + i * 45 - 17,0);
			if ( selectedIndex == i ) {
				if (highlighted) {
					hudSprite.paintFrame(graphics,6,difficultyButtonX,difficultyBaseY + 1 + i * 45 - 17,0);
				} else {
					hudSprite.paintFrame(graphics,4,difficultyButtonX,difficultyBaseY + i * 45 - 17,0);
				}
			} 
			String text = getLocalizedText(1, 267 + i);
			fonts[0].setPalette(0);
			// During the exit countdown the chosen item is drawn only on even frames, so it
			// blinks.
			if(activeIndex == cancelIndex ||  selectedIndex != i || selectCountdown <= 0 || GameCanvas.stateFrame % 2 == 0) {
				fonts[0].drawString(graphics, text, 120, 205 + i * 45, 3);
				if (i == 0) {
					// Sprite.lastTextWidth comes from the drawText just above, so the icons are
					// placed at the edges of the centred text.
					sprites[4].paint(graphics, 0, 0, 120 - (Sprite.lastTextWidth >> 1) + 2, 205 + i * 45 - 3, 0);
				} else {
					sprites[9].paint(graphics, 1, 0, 120 + (Sprite.lastTextWidth >> 1) - 15, 205 + i * 45 - 10, 1);
				}
				// The text is drawn again so it appears above the icon painted after the first
				// pass.
				fonts[0].drawString(graphics, text, 120, 205 + i * 45, 3);
			}
		}

		// Update messages
		drawSoftKeys(getLocalizedText(1, 1), getLocalizedText(1, 0));

		// Check input
		if( GameCanvas.isKeyPressed(19)){
			activeIndex = cancelIndex;
			if(selectCountdown <= 0) {
				selectCountdown = 6;
				return;
			}
		}
		else if( GameCanvas.isKeyPressed(5)){
			activeIndex = 0;
			if(selectCountdown <= 0) {
				selectCountdown = 6;
				return;
			}
		}
		else if(selectCountdown == 0){
			// A back press returns to screen 2 without saving the difficulty.
			if(activeIndex == cancelIndex) {
				setScreen(2);
				return;
			}
			// Store selected difficulty
			difficulty = selectedIndex;
			// Save byte 10 holds the difficulty and byte 9 the altSaveMode flag. Both are written
			// to storage at once.
			GameCanvas.writeByte(saveData, 10, (byte) difficulty);
			GameCanvas.writeByte(saveData, 9, (byte) (altSaveMode ? 1 : 0));
			
			writeSaveFile();
			if(nextScreen == 13) {
				setScreen(13);
				return;
			}
			startMode = 3;
			setScreen( 16);
			return;
		}
		else if(selectCountdown <= 0){
			moveCursor(2, 0, true);
		}

	}

	private static void drawDifficultyOpenScreen() { 
		// Clear screen
		fillAlphaRect(0, 0, 0, 240, 432);

		drawBanner(0, 176, 240, 80, bannerType, 255); 

		String wrapped = fonts[0].wrapText(getLocalizedText(1, 266), 220);
		fonts[0].setPalette(0);
		fonts[0].drawString(graphics, wrapped,120 ,216, 3);

		updateSparks(3, GameCanvas.randomInt(15, 20));

		// Update messages
		drawSoftKeys("", getLocalizedText(1, 0));

		// Blink the prompt text
		if (GameCanvas.stateFrame % 10 < 5) {
			// The prompt is visible for 5 frames out of every 10.
			fonts[0].drawString(graphics,  getLocalizedText(1, 322), GameCanvas.getScreenWidth() >> 1,380, 17);
		}
		// Check for input
		if( GameCanvas.isKeyPressed(5)){
			releaseLevelResources();
			setScreen(6);
		}
	}

	  private static void updateObjectLabel() {
	        if (labelActor == null) {
	            return;
	        }
	        layoutSprite(labelActor);
	        int y = 0;
	        labelActor.animate();
	        int rise = GameCanvas.fromFixed(Actor.bounds[3] - Actor.bounds[1]) + 12;
	        // In player states 134 and 135, y equals rise, so the label sits at the actor's own
	        // height instead of above it.
	        if (labelActor == player && (player.state == 134 || player.state == 135)) {
	            y = rise;
	        } else if (labelActor == bonusActor) {
	            rise -= 12;
	        }
	        // A timer of -1 set by a head label never advances, so that label is not cleared by
	        // the 3000 check below.
	        if (labelTimer != -1) {
	            labelTimer += GameCanvas.frameTime;
	        }
	        int labelX = labelActor.posX + GameCanvas.toFixed(5);
	        dirty = false;
	        // Keep the label inside the screen
	        if (target == labelActor && GameCanvas.fromFixed(labelX) - cameraX - (getCommandValue(1, 0, 5) >> 1) < 10) {
	            labelX = GameCanvas.toFixed(cameraX + (getCommandValue(1, 0, 5) >> 1) + 10) + GameCanvas.toFixed(5);
	        } else if (target == labelActor && GameCanvas.fromFixed(labelX) - cameraX + (getCommandValue(1, 0, 5) >> 1) > 230) {
	            labelX = GameCanvas.toFixed(((cameraX + 240) - (getCommandValue(1, 0, 5) >> 1)) - 10) - GameCanvas.toFixed(5);
	            dirty = true;
	        }
	        // Entries 0 and 1 of the active layer always get the same X, so both move together.
	        setCommandValue(activeLayer, 1, 3, GameCanvas.fromFixed(labelX));
	        setCommandValue(activeLayer, 0, 3, GameCanvas.fromFixed(labelX));
	       
	        if (bonusStage) {
	            // In bonus stages posZ is ignored and the label is placed 25 pixels below the
	            // sprite's offset point, plus labelOffsetY.
	            setCommandValue(activeLayer, 1, 4, (GameCanvas.fromFixed(labelActor.posY) - labelActor.offsetY) + 25 + labelOffsetY);
	            setCommandValue(activeLayer, 0, 4, (GameCanvas.fromFixed(labelActor.posY) - labelActor.offsetY) + 25 + labelOffsetY);
	            setCommandValue(activeLayer, 1, 5, 17);
	        } else {
	            setCommandValue(activeLayer, 1, 4, (GameCanvas.fromFixed(labelActor.posY - labelActor.posZ) - rise) + y);
	            setCommandValue(activeLayer, 0, 4, (GameCanvas.fromFixed(labelActor.posY - labelActor.posZ) - rise) + y);
	            setCommandValue(activeLayer, 1, 5, 33);
	        }
	        if (labelTimer >= 3000) {
	            clearFocus();
	        }
	    }
	private static int  updateGuiItem(int guiId){
		int row = 0, index = 0, table = 0;

		if (guiId == 2) {
			row = 3;
			index = getCommandValue(2, 3, 1);
			table = getCommandValue(2, 3, 2);
		} else if (guiId == 8) {
			row = 3;
			index = getCommandValue(8, 3, 1);
			table = getCommandValue(8, 3, 2);
		} else if (guiId == 1) {
			row = 1;
			index = getCommandValue(1, 1, 1);
			table = getCommandValue(1, 1, 2);
		}

		String text = getLocalizedText(table, index);
		String wrapped = fonts[getCommandValue(guiId, row, 6)].wrapText(text, getCommandValue(guiId, row, 8));
		Sprite font = fonts[getCommandValue(guiId, row, 6)];
		short lineWidth = getCommandValue(guiId, row, 8);
		getCommandValue(guiId, row, 10);
		getCommandValue(guiId, row, 6);
		short[] lines = font.measureText(wrapped, lineWidth);
		compactTable();
		setCommandValue(guiId, row, 1, index);
		short offset = getCommandValue(guiId, row, 9);
		// pageLines is the number of lines shown on this page: the lines left after the scroll offset in
		// slot 9, capped by slot 10.
		int pageLines = GameCanvas.min(lines[0] - offset, getCommandValue(guiId, row, 10));
		short pageEnd = lines[1 + (offset << 1)];

		// Find the end of the last visible line
		for (int k = 0; k < pageLines; k++) {
			// Both offset + k are added before the shift, since + binds tighter than <<, so this
			// reads the end entry of line offset + k. A zero entry ends the scan early.
			if (lines[1 + (offset + k << 1)] == 0) {
				break;
			}
			pageEnd = lines[1 + (offset + k << 1)];
		}
		// Text is revealed one character every other frame until it reaches the end of the page or
		// of the string.
		if (dialogStep < wrapped.length() && dialogStep < pageEnd) {
			if (GameCanvas.stateFrame % 2 == 0) {
				dialogStep++;
			}
		}
		if (dialogStep >= pageEnd) {
			exitRequested = true;
			dialogStep = pageEnd;
		}
		if (dialogStep >= wrapped.length()) {
			exitRequested = true;
			dialogStep = wrapped.length();
		}
		if (GameCanvas.isKeyPressed(5)) {
			// A confirm press while text is still typing skips ahead 6 characters instead of
			// turning the page.
			if (dialogStep >= pageEnd || dialogStep >= wrapped.length()) {
				if (GameCanvas.isKeyPressed(5)) {
					// On the last page the scroll offset and reveal position are reset and 1 is
					// returned. Every other call returns 0.
					if (offset + pageLines >= lines[0]) {
						setCommandValue(guiId, row, 9, 0);
						dialogStep = 0;
						exitRequested = false;
						return 1;
					}
					// Scroll to the next page
					if (guiId >= 0) {
						try {
							if (row >= guiCommands[guiId][row].length) {
								throw new Exception("Exception : out of GUI range. GUI - " + guiId);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						guiCommands[guiId][row][9] += (short) pageLines;
					}
				}
			} else {
				dialogStep += 6;
				if (dialogStep >= wrapped.length() - 1) {
					// The skip is clamped to length - 1, so the last character is still revealed
					// by the normal per-frame step.
					dialogStep = wrapped.length() - 1;
				}
			}
		}
		return 0;
	}


	private static void drawBanner( int x, int y, int w, int h, int type, int alpha) {
		// type is a bit mask tested against gradientFlag, borderFlag and questBannerFlag, so one
		// call can draw several layers.
		if ((type & gradientFlag) != 0 && GameCanvas.state != 13) {
			int cycle = h >> 1;

			for (int j = 0; j < cycle; j++) {
				if (GameCanvas.state == 13) {
					// Each strip is 2 pixels high, drawn upward from the bottom edge. The colour
					// is packed as alpha<<24 | red<<16 | green<<8 | blue, and each channel ramps
					// with j / cycle. For example, with h = 80, cycle is 40 and strip j = 20 gets
					// green 31*20/40 = 15.
					fillAlphaRect(alpha << 24 | ((j * 104 / cycle) << 16) | ((j * 60 / cycle) << 8) | ((j * 2 / cycle)),
							0, y + h - ((j + 1) << 1), 240, 2);
				} else {
					fillAlphaRect(alpha << 24 | ((j * 3 / cycle) << 16) | ((j * 31 / cycle) << 8) | ((j * 6 / cycle)),
							0, y + h - ((j + 1) << 1), 240, 2);
				}
			} 
		}

		if ((type & borderFlag) != 0) {
			for (int i = 0; i < h / 20; i++) {
				// Border tiles repeat every 20 pixels. The right side is the same frame at x = 240
				// with transform 1.
				sprites[42].paintFrame(graphics, 21, 0, y + i * 20, 0);
				sprites[42].paintFrame(graphics, 21, 240, y + i * 20, 1);
			}
			sprites[42].paintFrame(graphics, 20, 0, y, 0);
			sprites[42].paintFrame(graphics, 19, 0, y + h, 0);
		}

		if ((type & questBannerFlag) != 0) {
			GameCanvas.setColor(0);
			GameCanvas.fillRect(0, y, 240, h);
			String questName = getLocalizedText(2, activeQuest);
			fonts[1].setPalette(0);
			fonts[1].drawString(graphics, questName, 240 - bannerScrollX, y + (h >> 1) - 2, 6);
			if (currentLabelId == activeQuest) {
				sprites[19].paint(graphics, 30, 0, 240 - bannerScrollX - 20, y + (h >> 1) + 3, 0);
			} else {
				sprites[19].paint(graphics, 29, 0, 240 - bannerScrollX - 20, y + (h >> 1) + 3, 0);
			}
			// Scroll the text across the banner
			bannerScrollX = ((GameCanvas.stateFrame * 3) % (Sprite.getTextWidth() + 240));
			for (int i = 0; i < h / 20; i++) {
				sprites[42].paintFrame(graphics, 21, 0, y + i * 20, 0);
				sprites[42].paintFrame(graphics, 21, 240, y + i * 20, 1);
			}
			sprites[42].paintFrame(graphics, 19, 0, y + h, 0);
		}


	}

	static void showObjectLabel(int actorId, int index, int i, boolean headLabel, int table) {
		labelActor = findActor(actorId);
		if (headLabel) {
			// A head label gets -1 so it stays until cleared elsewhere. Any other label starts at
			// 0 and times out.
			labelTimer = -1;
		} else {
			labelTimer = 0;
		}
		// Measured with width 120, the same width written to slot 5 below, so the line count in
		// lines[0] matches the layout.
		short[] lines = fonts[1].measureText(getLocalizedText(table, index),120);
		activeLayer = 1;
		setCommandValue(1, 1, 1, index);
		setCommandValue(activeLayer, 1, 2, table);
		setCommandValue(activeLayer, 0, 1, index);
		setCommandValue(activeLayer, 0, 2, table);
		if (i == 0) {
			setCommandValue(activeLayer, 1, 7, 1);
		} else if (i == 1) {
			setCommandValue(activeLayer, 1, 7, 1);
		} else if (i == 2) {
			setCommandValue(activeLayer, 1, 7, 1);
		}
		setCommandValue(activeLayer, 0, 6, lines[0]); 
		setCommandValue(activeLayer, 0, 5, 120);
		updateObjectLabel();
		
	}

	private static void drawOptionsMenu() {
		int guiId = 0, checkboxRow = 3, buttonCount = 6;
		if (selectCountdown > 0) {
			selectCountdown--;
		}
		// Screens 2 and 27 use GUI 4 over the background. Its fourth button is shown only when
		// save byte 6 is above 0 or altSaveMode is set. Any other screen uses GUI 5 with 3 buttons
		// on black.
		if(fallbackState != 2 && fallbackState != 27){
			GameCanvas.setColor(0X0);
			GameCanvas.fillRect(0, 0, 240, 432);
			guiId = 5;
			buttonCount = 3;
			checkboxRow = 3;
		} else {
			bannerSprite.paintFrame(graphics, 0, 120, 216, 0);
			guiId = 4;
			checkboxRow = 4;
			if(GameCanvas.readByte(saveData,6)>0||altSaveMode == true){
				buttonCount = 4;
				setCommandValue(guiId, 3, 0, 6);
			}else {
				buttonCount = 3;
				setCommandValue(guiId, 3, 0, -1);
			}
		}
		if(!backPressed){
			GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			if(fallbackState == 2){
				for (int i = 0; i < guiCommands[guiId].length; i++) {
					setCommandValue(guiId, i, 7, 0);
				}
			}

			for (int i = 0; i < buttonCount; i++) {
				hudSprite.paintFrame(graphics, 5, menuLeft, buttonOffsetY + (i * 45), 0);
			}
			if (highlighted) {
				hudSprite.paintFrame(graphics, 6, menuLeft ,   getCommandValue(guiId, selectedIndex, 4) - 12 + 1, 0);
			} else {
				hudSprite.paintFrame(graphics,4, menuLeft,  getCommandValue(guiId, selectedIndex, 4) - 12, 0);
			}

			// Checkbox states
			setCommandValue(guiId, checkboxRow, 1, soundEnabled ? 10 : 11);
			setCommandValue(guiId, checkboxRow + 1, 1, musicEnabled ? 10 : 11);
			setCommandValue(guiId, checkboxRow + 2, 1, inRunMode ? 10 : 11);

			runScript(guiId);
			drawSoftKeys(getLocalizedText(1, 1), getLocalizedText(1, 304));

		}

		if( backPressed){
			drawConfirm();
			if (GameCanvas.isKeyPressed(5)) {
				if (selectCountdown <= 0) {
					selectCountdown = 6;
				}
			} else if (selectCountdown == 0) {
				// activeIndex 0 means the reset was confirmed. The save is recreated and the
				// in-memory settings go back to their defaults.
				if (activeIndex == 0) {
					createSaveFile();
					altSaveMode = false;
					difficulty = 0;
					inRunMode = false;
					selectedIndex = 0;
				}      
				setConfirm(false, cancelIndex);
			}
			return;
		} else { 
			if (GameCanvas.isKeyPressed(5)) {
				switch (selectedIndex) {
				case 0:
					soundEnabled = !soundEnabled;
					if (soundEnabled)
				{
						if(musicEnabled){
						playSoundEffect(0, 10, 1, 100, 7);
						break;
					}
						// When musicEnabled is clear, it is set only for the duration of the effect call
						// and is clear again afterwards.
						musicEnabled = true;
						playSoundEffect(0, 10, 1, 100, 7);
						musicEnabled = false;
				}
					else
						stopSample();
					break;
				case 1: 
					musicEnabled = !musicEnabled;
					if (musicEnabled) {

						playSoundEffect(0, 10, 1, 100, 7);
					} else {

						// When music goes off, channel 0 is restarted only if its status is 10.
						if (Sound.getStatus(0) == 10) {
							Sound.start(0);
						}
					} 
					break;

				case 2:
					inRunMode = !inRunMode;
					// Save byte 8 stores inRunMode and is written immediately on each toggle.
					GameCanvas.writeByte(saveData,8,(byte) (inRunMode ? 1 : 0));
					writeSaveFile();
					break;
				default:
					break;
				}
			}

			if (GameCanvas.isKeyPressed(5) ){
				if(selectedIndex == 3){  
					messageId = 305;
					setConfirm(true, cancelIndex);
				}
			}  

			moveCursor(buttonCount, 0, true);
			if (GameCanvas.isKeyPressed(19)) {
				activeIndex = cancelIndex;
				if (selectCountdown <= 0) {
					selectCountdown =6;
				}
			} else if (selectCountdown == 0) {
				// Screen 27 returns to screen 2 rather than to itself.
				if (fallbackState == 27) {
					setScreen(2);
				} else {
					setScreen(fallbackState);
				}
				return;
			}
		}
	}
  private static int shakeFrames;
  private static int currentSamplePriority;
  private static int entryX;
  private static int entryY;
  private static int entryStep;
  private static int overlayFade;
  private static boolean dirty2Flag;
  private static boolean dirtyFlag;
  public static boolean autoPlay;
  
  /**
   * Counts selectCountdown down once per call. Key 19 or 18 starts a six-frame countdown toward
   * cancelIndex or 0. Returns true when the count reaches zero, and keeps returning true until a
   * key restarts it.
   */
  private static boolean isSoftKeyChosen()
  {
    if (selectCountdown > 0) {
      selectCountdown -= 1;
    } else if (isKeyPressed(19))
    {
      activeIndex = cancelIndex;
      selectCountdown = 6;
    }
    else if (isKeyPressed(18))
    {
      activeIndex = 0;
      selectCountdown = 6;
    }
    if (selectCountdown == 0) {
      return true;
    }
    return false;
  }
  
  private static void releaseLevelResources()
  {
    // References are dropped before System.gc so the collector can reclaim the level data.
    fileBuffer = null;
    pixelBuffer = null;
    framePixels = null;
    frameHeaders = null;
    images = null;
    resetState(true);
    releaseActors();
    cinematicTracks = null;
    cinematicIds = null;
    tileFlags = null;
    cinematicSpriteMax = null;
    cinematicFlags = null;
    tileSprites[1] = null;
    tileSprites[2] = null;
    tileSprites[3] = null;
    AnimatedActor.releaseCache(0, true);
    AnimatedActor.releaseCache(1, true);
    AnimatedActor.releaseCache(2, true);
    AnimatedActor.releaseCache(3, true);
    // sprites must hold at least 52 entries; tileSprites[0] is kept.
    for (int i = 0; i < 52; i++) {
      sprites[i] = null;
    }
    System.gc();
  }
  
  private static void releaseActors()
  {
    for (int i = 0; i < actorCount; i++) {
      if (actors[i] != null)
      {
        actors[i].dispose();
        actors[i] = null;
      }
    }
    // The shortcut fields are cleared too, so they do not keep disposed actors reachable.
    actorCount = 0;
    player = null;
    backgroundEntity = null;
    anchor = null;
    bonusActor = null;
  }
  
  // The stage is over (an actor reached the goal and set isPlaying) and no label dialog is pending.
  static boolean isStageOver()
  {
    return isPlaying && coinCount3 == 0 && currentLabelId < 0;
  }
  
  public static void setScreen(int screenId)
  {
    switch (screenId)
    {
    case 2: 
      selectedIndex = 0;
      beatPos = 0;
      lastBeat = -1;
      scrollOffset = 0;
      bonusStage = false;
      // Save bytes 6 and 7 hold progress for the two save modes. With neither set and no godMode,
      // the menu starts at the first entry.
      if ((readByte(saveData, 6) == 0) && (readByte(saveData, 7) == 0) && (!godMode))
      {
        currentLevel = 0;
      }
      else
      {
        currentLevel = 2;
        selectedIndex = 1;
      }
      switch (state)
      {
      case 18: 
        saveDirty = true;
        break;
      }
      break;
    case 7: 
    case 9: 
      badgeImage = null;
      fonts[0].dropImages(1, -1);
      releaseCursorSprite();
      stopSample();
      break;
    case 16: 
      if (godMode) {
        selectedIndex = 0;
      } else if ((altSaveMode) && (difficulty == 1)) {
        selectedIndex = readByte(saveData, 7);
      } else {
        selectedIndex = readByte(saveData, 6);
      }
      scrollOffset = 0;
      if (scrollOffset > selectedIndex) {
        scrollOffset = selectedIndex;
      }
      // Keeps the selection inside a six-row window. With selectedIndex 8 the offset becomes 3, so
      // rows 3 to 8 show.
      if (scrollOffset <= selectedIndex - 6 + 1 - 1) {
        scrollOffset = (selectedIndex - 6 + 1);
      }
      break;
    case 8: 
      if ((state == 9) || (state == 7) || (state == 14))
      {
        releaseCursorSprite();
        playStageMusic();
      }
      else if (state == 11)
      {
        tintFrame(17, 0, 16776549);
        sprites[17].buildImages(0, 0, -1, -1);
      }
      break;
    case 23: 
      selectedIndex = cancelIndex;
      break;
    case 1: 
    case 17: 
      stopSample();
      bonusStage = false;
      break;
    case 5: 
    case 13: 
      if ((state == 2) || (state == 24)) {
        // Drains every pending script before the screen changes; this loops until runScripts
        // returns zero or less.
        while (runScripts() > 0) {}
      }
      beatPos = 0;
      lastBeat = -1;
      cinematicPage = -1;
      break;
    case 24: 
      selectedIndex = 0;
      break;
    case 27: 
      selectedIndex = 0;
      break;
    case 15: 
      stopSample();
      playSoundEffect(0, 5, 1, 100, 0);
      // Progress is stored only when it beats the saved row, and only for health levels up to 12.
      if (getNextStage() <= 12) {
        if ((altSaveMode) && (difficulty == 1) && (rowOf(getNextStage()) > readByte(saveData, 7)))
        {
          writeByte(saveData, 7, (byte)rowOf(getNextStage()));
          writeSaveFile();
        }
        else if (((!altSaveMode) || (difficulty == 0)) && 
          (rowOf(getNextStage()) > readByte(saveData, 6)))
        {
          writeByte(saveData, 6, (byte)rowOf(getNextStage()));
          writeSaveFile();
        }
      }
      animatedValue = 0;
      // Both totals are raised to at least the current counts and are never left at 0.
      if (burstCount < coinCount2) {
        burstCount = coinCount2;
      }
      if (burstCount == 0) {
        burstCount = 1;
      }
      if (baseHp < gemCount) {
        baseHp = gemCount;
      }
      if (baseHp == 0) {
        baseHp = 1;
      }
      break;
    case 14: 
      labelOffset = 0;
      selectedIndex = 0;
      currentLevel = 1;
      stopSample();
      break;
    case 6: 
      creditsY = 392;
      if (state != 2)
      {
        stopSample();
        playSoundEffect(0, 2, 1, 100, 0);
      }
      break;
    case 3: 
      currentLevel = -1;
      selectedIndex = 0;
      break;
    case 11: 
      // Loaded once from entry 3 of pack "/4" and kept across visits.
      if (cursorSprite == null)
      {
        cursorSprite = new Sprite();
        GameCanvas.openPackage("/4");
        cursorSprite.load(GameCanvas.readEntry(3), 0);
        cursorSprite.buildImages(0, 0, -1, -1);
        GameCanvas.closePackage();
      }
      if (state == 8)
      {
        roundIndex = 0;
        puzzleState = 0;
        triesLeft = 3;
        puzzleTicks = 0;
        inputIndex = 0;
        tintFrame(17, 0, 2858477);
        sprites[17].buildImages(0, 0, -1, -1);
      }
      else if (state == 14)
      {
        playStageMusic();
      }
      break;
    case 12: 
      stopSample();
      playSoundEffect(0, 4, 1, 100, 0);
    }
    switch (state)
    {
    case 15: 
      resetCounters(true);
      break;
    case 8: 
      lastScreenState = state;
      break;
    case 11: 
      lastScreenState = state;
      if (sprites[50] != null)
      {
        sprites[50].dropImages(1, -1);
        sprites[50].dropImages(2, -1);
        sprites[50].dropImages(3, -1);
      }
      break;
    case 12: 
      if (screenId == 8)
      {
        stopSample();
        playStageMusic();
      }
      break;
    }
    stateFrame = 0;
    // With -1, isSoftKeyChosen waits for key 18 or 19 before it starts counting.
    selectCountdown = -1;
    fallbackState = state;
    // The two switches above read screen before this assignment, so inside them screen is still
    // the screen being left; fallbackState keeps it afterwards.
    state = screenId;
    resetKeys();
  }
  
  public static void playSoundEffect(int channel, int type, int loops, int volume, int priority)
  {
    // With sound on, ids 10 and up use the MIDI path and return here; other ids use the sample player.
    if (type >= 10 && soundEnabled)
    {
      try
      {
        // Any MIDI already playing is stopped and closed first, so only one runs at a time.
        if (midiPlayer != null)
        {
          midiPlayer.stop();
          midiPlayer.close();
          midiPlayer = null;
        }
        if (midiPlayer == null)
        {
          // Ids above 21 leave midiStream at its previous value.
          switch (type)
          {
          case 10: 
            midiStream = "a".getClass().getResourceAsStream("/sfx_bonus.mid");
            break;
          case 11: 
            midiStream = "a".getClass().getResourceAsStream("/sfx_cannon.mid");
            break;
          case 12: 
            midiStream = "a".getClass().getResourceAsStream("/sfx_engine.mid");
            break;
          case 13: 
            midiStream = "a".getClass().getResourceAsStream("/sfx_jar.mid");
            break;
          case 14: 
            midiStream = "a".getClass().getResourceAsStream("/sfx_kill1.mid");
            break;
          case 15: 
            midiStream = "a".getClass().getResourceAsStream("/sfx_kill2.mid");
            break;
          case 16: 
            midiStream = "a".getClass().getResourceAsStream("/sfx_monkey.mid");
            break;
          case 17: 
            midiStream = "a".getClass().getResourceAsStream("/sfx_ouch.mid");
            break;
          case 18: 
            midiStream = "a".getClass().getResourceAsStream("/sfx_plane.mid");
            break;
          case 19: 
            midiStream = "a".getClass().getResourceAsStream("/sfx_water.mid");
            break;
          case 20: 
            midiStream = "a".getClass().getResourceAsStream("/sfx_weapon.mid");
            break;
          case 21: 
            midiStream = "a".getClass().getResourceAsStream("/sfx_hit_torch.mid");
          }
          new SoundThread().start();
        }
        else
        {
          midiPlayer.start();
        }
      }
      catch (Exception e) {}
      System.out.println("IN LEVEL INIT.......");
      return;
    }
    if ((type == 17) || (type == 16))
    {
      priority = 4;
    }
    else
    {
      if (type == 21) {
        priority = 16;
      } else if (type == 10) {
        priority = 15;
      }
    }
    int loopCount = 1;
    int sampleId = type;
    int index = 0;
    // index is always 0 here, so a sample plays only when both soundEnabled and musicEnabled are set.
    if ((sampleId == -1) || ((index == 0) && (!soundEnabled)) || 
      ((index == 0) && (!musicEnabled))) {
      return;
    }
    // a playing sample is only replaced by one with a lower priority value
    if ((samplePlayer == null) || (samplePlayer.getState() != 400) || 
      (priority < currentSamplePriority))
    {
      // The old player is stopped, closed and dropped before loading. A failed load leaves
      // samplePlayer null, and the start below then throws into the catch.
      if (samplePlayer != null)
      {
        stopSample();
        samplePlayer.close();
        samplePlayer = null;
        currentSample = -1;
        System.gc();
      }
      currentSample = sampleId;
      currentSamplePriority = priority;
      loadSample(sampleId);
      try
      {
        if (loopCount == 0) {
          loopCount = 1;
        }
        samplePlayer.setLoopCount(loopCount);
        samplePlayer.start();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  private static void playStageMusic()
  {
    // attempts 0 to 10 pick a track; any other value starts nothing.
    switch (attempts)
    {
    case 0: 
    case 1: 
      playSoundEffect(0, 7, 1, 100, 0);
      break;
    case 2: 
    case 3: 
      playSoundEffect(0, 9, 1, 100, 0);
      break;
    case 4: 
    case 5: 
      playSoundEffect(0, 8, 1, 100, 0);
      break;
    case 6: 
    case 8: 
      playSoundEffect(0, 6, 1, 100, 0);
      break;
    case 7: 
    case 9: 
    case 10: 
      playSoundEffect(0, 3, 1, 100, 0);
    }
  }
  
  private static void loadSample(int sampleId)
  {
    try
    {
      InputStream stream;
      // Samples not kept in memory are read from pack "/3" each time.
      if (!resourceNeeded[sampleId])
      {
        GameCanvas.openPackage("/3");
        stream = new ByteArrayInputStream(GameCanvas.readEntry(sampleId));
        GameCanvas.closePackage();
      }
      else
      {
        stream = sampleStreams[sampleId];
        // A cached stream is rewound so the header check starts at byte 0; the stream must support
        // reset.
        stream.reset();
      }
      // the header tells which content type to hand to the player
      byte[] header = new byte[24];
      stream.read(header);
      String headerText = new String(header);
      String audioType;
      // WAV files carry "WAVE" and standard MIDI files "MThd" within the first 24 bytes; anything
      // else is handed over as AMR.
      if (headerText.indexOf("WAVE") != -1) {
        audioType = "audio/x-wav";
      } else if (headerText.indexOf("MThd") != -1) {
        audioType = "audio/midi";
      } else {
        audioType = "audio/amr";
      }
      // Rewinds after the header peek so the player receives the whole file.
      stream.reset();
      samplePlayer = Manager.createPlayer(stream, audioType);
      samplePlayer.realize();
      stream.close();
    }
    catch (Exception exception) {}
  }
  
  private static void stopSample()
  {
    try
    {
      if (samplePlayer == null) {
        return;
      }
      // 400 is the STARTED state of a media Player.
      if (samplePlayer.getState() == 400) {
        samplePlayer.stop();
      }
      // A stopped player falls back to PREFETCHED (300), so this also runs right after the stop
      // and releases its media resources without closing it.
      if (samplePlayer.getState() == 300) {
        samplePlayer.deallocate();
      }
    }
    catch (Exception exception) {}
  }
  
  public static void enterStage(int targetStage, int x, int y, int step)
  {
    setOverlay((byte)0, 0);
    if (targetStage != -1)
    {
      // mode2 remembers the stage to return to, or -1 when coming from screen 2.
      if (state != 2) {
        mode2 = stage;
      } else {
        mode2 = -1;
      }
      setStage(targetStage);
    }
    entryX = x;
    entryY = y;
    entryStep = step;
    setScreen(4);
  }
  
  private static void updateWorld()
  {
    hasRequest = false;
    rightPressed = false;
    Actor.triggered = false;
    // Key 6 skips a cinematic that will end, and only while dirty2Flag is set.
    if ((runningCinematics > 0) && (isKeyPressed(6)) && (dirty2Flag))
    {
      skipCinematic();
      clearKey(6);
    }
    if (coinCount3 != 0)
    {
      int updateActors = 0;
      // coinCount3 is the overlay kind set by setOverlay; each case advances its own animation one
      // frame.
      switch (coinCount3)
      {
      case 4: 
        // Fades in by 30 per frame with overlayFade capped at 255; from 0 it passes 285 on the tenth
        // frame.
        if ((boardCleared += 30) > 285)
        {
          if (overlayValue != 0)
          {
            overlayFade = 254;
            setOverlay((byte)5, overlayValue);
            boardCleared = 255;
            if (overlayValue > 0)
            {
              findActor(overlayValue).animate();
              updateActors = 1;
            }
          }
          else
          {
            setOverlay((byte)0, 0);
          }
        }
        else
        {
          overlayFade = Math.min(boardCleared, 255);
          updateActors = 1;
        }
        break;
      case 5: 
        updateActors = 1;
        // While pendingIndex is set the value holds at 255. Past 271 it drops pendingIndex, then
        // fades out by 30 per frame and closes below zero; from 255 that takes nine frames.
        if (pendingIndex >= 0)
        {
          overlayFade = 255;
          if (++boardCleared > 271)
          {
            pendingIndex = -1;
            boardCleared = 255;
          }
        }
        else
        {
          if ((boardCleared -= 30) < 0)
          {
            updateActors = 0;
            overlayFade = 0;
            setOverlay((byte)0, 0);
          }
          else
          {
            overlayFade = boardCleared;
          }
        }
        break;
      case 6: 
        if (!dirty2Flag) {
          dirty2Flag = true;
        }
        // Slides in by 6 per frame; from 0 it stops at 72, the first step past 67.
        if (boardCleared < 67) {
          boardCleared += 6;
        }
        if (updateGuiItem(activeLayer) != 0)
        {
          if (pendingLayer != -1)
          {
            activeLayer = pendingLayer;
            pendingLayer = -1;
            setOverlay((byte)0, 0);
          }
          else
          {
            if ((cinematicMode) || (runningCinematics > 0)) {
              setOverlay((byte)0, 0);
            } else {
              setOverlay((byte)24, letterboxClosePhase);
            }
            clearFocus();
          }
          confirmPending = false;
          updateActors = 1;
        }
        else
        {
          // Until the item reports done, the rest of the frame is skipped, so no actor or script
          // runs.
          return;
        }
        break;
      case 13: 
        // Confirm is ignored for the first ten frames, so a held key does not close the dialog at
        // once.
        if ((++boardCleared > 10) && (getPressedKey() == 5))
        {
          if (currentMenu != null) {
            currentMenu.flags |= 0x8000000;
          }
          if (overlayValue == 2)
          {
            // Confirming the active label a second time clears the quest; the first time makes it
            // the active quest.
            if (activeQuest == currentLabelId)
            {
              clearObjects();
              currentLabelId = -1;
              activeQuest = -1;
            }
            else
            {
              activeQuest = currentLabelId;
            }
          }
          currentLabelId = -1;
          // A label queued in queuedLabelId is shown next instead of closing the dialog.
          if (queuedLabelId >= 0)
          {
            currentLabelId = queuedLabelId;
            queuedLabelId = -1;
            boardCleared = 0;
            initMenuWidget();
          }
          else
          {
            setOverlay((byte)0, -1);
          }
          resetKeys();
          if (isPlaying)
          {
            saveState(1);
            setScreen(15);
            return;
          }
        }
        // The dialog case always returns, so the world stays frozen while it is open.
        return;
      case 24: 
        if ((overlayValue == 0) && (boardCleared < 67)) {
          boardCleared += 6;
        } else if ((overlayValue == letterboxClosePhase) && (boardCleared > 0)) {
          boardCleared -= 6;
        } else {
          setOverlay((byte)0, 0);
        }
        break;
      case 25: 
        if (overlayValue == 0)
        {
          if (boardCleared < 67)
          {
            boardCleared += 6;
          }
          else if ((cameraVelocityX == 0) && (cameraVelocityY == 0)) {
            overlayValue = focusActPhase;
          }
          updateCamera();
        }
        else if (overlayValue == focusActPhase)
        {
          if (cameraFocus != null)
          {
            if (cameraFocus.state == 101) {
              cameraFocus.setState(103);
            } else if (cameraFocus.state == 102) {
              cameraFocus.setState(104);
            }
            advanceActor(cameraFocus);
            if ((cameraFocus.state == 102) || (cameraFocus.state == 101))
            {
              overlayValue = focusHoldPhase;
              cameraFocusTimer = 600;
            }
          }
        }
        else if (overlayValue == focusHoldPhase)
        {
          // cameraFocusTimer starts at 600 and drops by frameTime each frame.
          if ((cameraFocusTimer -= frameTime) <= 0)
          {
            if ((cameraFocus.type == 67) && (cameraFocus.data[8] > 0)) {
              cameraFocus.flags ^= 0x400;
            }
            cameraFocus = activeTarget;
            overlayValue = focusReturnPhase;
          }
        }
        else if (overlayValue == focusReturnPhase)
        {
          updateCamera();
          if ((cameraVelocityX == 0) && (cameraVelocityY == 0))
          {
            cameraFocus = null;
            setOverlay((byte)24, letterboxClosePhase);
          }
        }
        updateActors = 1;
        break;
      case 17: 
        boardCleared += 1;
        shakeFrames += 1;
        phase += phaseStep;
        baseX -= 2;
        // Phase rises by one per frame to 15 and holds until frame 60, then falls back. The
        // overlay closes when it reaches 0, about frame 75.
        if (phase >= 15) {
          phaseStep = 0;
        } else if (phase <= 0) {
          setOverlay((byte)0, 0);
        }
        if (shakeFrames >= 60) {
          phaseStep = -1;
        }
        break;
      case 21: 
        boardCleared += 1;
        phase += phaseStep;
        baseX -= 1;
        break;
      case 18: 
        // Starts at 120 from setOverlay and drops by 5 per frame, closing after 32 frames at -40.
        if (boardCleared > -40) {
          boardCleared -= 5;
        } else {
          setOverlay((byte)0, 0);
        }
        break;
      case 11: 
        if (isKeyPressed(1)) {
          selectedIndex -= 1;
        } else if (isKeyPressed(2)) {
          selectedIndex += 1;
        } else if (isKeyPressed(5))
        {
          clearFocus();
          setOverlay((byte)0, 0);
          // A negative entry in scriptMenuItems means the cell has no cinematic.
          if (scriptMenuItems[(selectedIndex * itemStride + cinematicColumn)] >= 0) {
            startCinematic(scriptMenuItems[(selectedIndex * itemStride + cinematicColumn)]);
          }
        }
        // The selection wraps at both ends of the scriptMenuCount entries.
        if (selectedIndex < 0) {
          selectedIndex = (scriptMenuCount - 1);
        }
        if (selectedIndex >= scriptMenuCount) {
          selectedIndex = 0;
        }
        return;
      }
      if (updateActors != 0)
      {
        for (int i = 0; i < actorCount; i++)
        {
          Actor actor = actors[i];
          // An actor runs if either flag bit 0x40000000 or 0x10000 is set; during kind 25 only
          // type 67 runs.
          if (((actor.flags & 0x40010000) != 0) && 
            ((coinCount3 != 25) || (actor.type == 67))) {
            actor.tick();
          }
        }
        return;
      }
    }
    else if ((currentLabelId >= 0) && (runningCinematics <= 0))
    {
      if (defaultAction == 0)
      {
        setOverlay((byte)13, 2);
        initMenuWidget();
      }
      else
      {
        setOverlay((byte)13, defaultAction);
      }
    }
    // The first key in the range 1 to 16 activates cursorEntity once.
    if ((cursorEntity != null) && (getPressedKey() != -1) && (getPressedKey() >= 1) && (getPressedKey() <= 16))
    {
      cursorEntity.setActive(true);
      cursorEntity = null;
    }
    for (int i = 0; i < entities.size(); i++)
    {
      Actor actor = (Actor)entities.elementAt(i);
      actor.tick();
      actor.updated = false;
    }
    // Update order depends on which of secondPlayer and player is the current target; the target is
    // updated first.
    if (activeTarget == secondPlayer)
    {
      advancePlayer(secondPlayer);
      advancePlayer(player);
    }
    else
    {
      advancePlayer(player);
      advancePlayer(secondPlayer);
    }
    if ((bonusActor != null) && ((bonusActor.flags & 0x40000000) == 0) && ((bonusActor.flags & 0x10000) != 0))
    {
      if (bonusActor.partner != null) {
        advanceActor(bonusActor.partner);
      }
      advanceActor(bonusActor);
      if ((!bonusActor.moving) && (!bonusActor.falling)) {
        bonusActor.speed = 0;
      }
    }
    autoPlay = false;
    for (int i = 0; i < entities.size(); i++)
    {
      Actor actor = (Actor)entities.elementAt(i);
      // Resolves actors that have bit 0x10000 set and 0x40000000 clear and were not marked
      // updated.
      if (((actor.flags & 0x40000000) == 0) && ((actor.flags & 0x10000) != 0) && (!actor.updated)) {
        advanceActor(actor);
      }
    }
    for (int i = 0; i < entities.size(); i++)
    {
      Actor actor = (Actor)entities.elementAt(i);
      actor.postUpdate();
    }
    updateObjectLabel();
    // Scripts do not run on screens 9 and 14. Their result is kept as runningCinematics, and a positive
    // value blocks the label dialog.
    if ((state != 9) && (state != 14)) {
      runningCinematics = runScripts();
    }
    updateCamera();
    if (lastEntity != null) {
      lastEntity.refresh();
    }
    if (currentEnemy != null) {
      currentEnemy.advance();
    }
  }
  
  public static void setOverlay(byte kind, int value)
  {
    coinCount3 = kind;
    overlayValue = value;
    if (coinCount3 == 18)
    {
      boardCleared = 120;
    }
    else if ((coinCount3 == 24) || (coinCount3 == 25))
    {
      boardCleared = 0;
      // Value 0 marks the opening slide and sets dirty2Flag; a non-zero value clears any held keys
      // first.
      if (value == 0)
      {
        dirty2Flag = true;
      }
      else
      {
        resetKeys();
        dirty2Flag = false;
      }
    }
    else if (coinCount3 == 6)
    {
      dialogStep = 0;
    }
    else if (coinCount3 == 17)
    {
      phase = (baseX = 0);
      phaseStep = 1;
      shakeFrames = 0;
    }
    else if (!dirty2Flag)
    {
      boardCleared = 0;
    }
  }
  
  private static void advanceActor(Actor obj)
  {
    // currentEnemy is skipped here; it is moved by advance() in updateWorld instead.
    if (currentEnemy == obj) {
      return;
    }
    // Order matters: think, then move, collide, and finally animate the result.
    obj.think();
    obj.move();
    obj.collide();
    obj.animate();
  }
    static int counter1;

    /**
     * Widens the view bounds by 54*1024 vertically, and by 120*1024 in the bonus stage or 30*1024
     * otherwise, while actors decide whether they are active. With all true, every actor is checked
     * regardless of its flags.
     */
    static void updateEntities(boolean all) {
        // widen the view bounds while the actors are updated, then restore them
        int[] savedBounds = new int[4];
        System.arraycopy(viewBounds, 0, savedBounds, 0, 4);
        // bounds is the same array as viewBounds, so the widening changes the shared view bounds.
        // savedBounds holds the only copy of the original values.
        int[] bounds = viewBounds;
        bounds[1] -= 54 * 1024;
        bounds[3] += 54 * 1024;
        if(bonusStage) {
            bounds[0] -= 120 * 1024;
            bounds[2] += 120 * 1024;
        } else  {
            bounds[0] -= 30 * 1024;
            bounds[2] += 30 * 1024;
        }

            for(int index = 0; index < actorCount; index++) {
                Actor actor = actors[index];
                if (all || (activeTarget == actor) || ((actor.flags & 1073742848) != 0) || (actor.isOnScreen())) {
                    if((actor.flags & 134414464) == 0) {
                        actor.checkActive();
                    }
                } else if ((actor.flags & 65664) == 65536) {
                    actor.setActive(false);
                }
            }
        // Restores the original bounds so later isInView calls test against the unwidened view.
        System.arraycopy(savedBounds, 0, viewBounds, 0, 4);

        for(int i = 0; i < entities.size(); i++) {
            Actor actor = (Actor)entities.elementAt(i);
            // Drops every entity whose masked flags are not exactly 65536. The i-- keeps the loop
            // from skipping the element that shifts into the freed slot.
            if ((actor.flags & 134414336) != 65536) {
                allItems.removeElement(actor);
                entities.removeElementAt(i--);
            }
        }
    }

    private static void advancePlayer(Player2 entity) {
        // Runs only when flag 1073741824 is clear and flag 65536 is set.
        if(entity != null && ((entity.flags & 1073741824) == 0) && ((entity.flags & 65536) != 0)) {
            if(entity.mount != null && !entity.mount.dead) {
                advanceActor(entity.mount);
            }

            // A grabbed actor is reset only for types 56 and 33, and a dead mount is skipped.
            if(entity.grabbed != null && ((entity.grabbed.type == 56) || (entity.grabbed.type == 33))) {
                advanceActor(entity.grabbed);
            }

            advanceActor(entity);
            if(!entity.isMoving && !entity.isAttacking) {
                entity.idleTimer = 0;
            }
        }
    }

    // Draws one actor outside the sorted queue, placed as sortEntities places it.
    private static void drawActor(Actor a) {
        layoutSprite(a);
        a.draw();
    }

    private static void layoutSprite(Actor actor) {

        if (bonusStage) {
            int offsetX = 0;
            // In the bonus stage, depth grows with the cube of the distance from cameraY and keeps
            // its sign, so rows above the camera get negative depth.
            actor.depth = GameCanvas.fromFixed(((GameCanvas.fromFixed(actor.posY) - cameraY) * (GameCanvas.fromFixed(actor.posY) - cameraY)  * (GameCanvas.fromFixed(actor.posY) - cameraY)) * 46 / 432 / 432);
           // A -1 in offsetStartDepth or offsetEndDepth turns off the horizontal offset. Depths below offsetEndDepth
           // use the offset at offsetEndDepth. Example: counter2 2 with offsetStartDepth minus depth 16 gives
           // 2*256 >> 7 = 4.
           if (offsetStartDepth != -1 && offsetEndDepth != -1) {
                if (actor.depth < offsetEndDepth) {
                    offsetX = (counter2 * (offsetStartDepth - offsetEndDepth) * (offsetStartDepth-offsetEndDepth)) >> 7;

                } else if(actor.depth < offsetStartDepth) {
                    offsetX = (counter2 * (offsetStartDepth - actor.depth) * (offsetStartDepth - actor.depth)) >> 7;
                }
            }
            // The division by 79 happens before the multiplication, so the scale changes in steps
            // rather than smoothly.
            int scale = GameCanvas.toFixed(actor.depth) / 79 * 312 + GameCanvas.toFixed(20);
            int x = GameCanvas.fromFixed((GameCanvas.fromFixed(actor.posX) - 200) * scale / 312 + 20);

            actor.projectedZ = GameCanvas.toFixed(actor.depth) / 79 * 280 + GameCanvas.toFixed(40);
            actor.projectedZ = GameCanvas.fromFixed(GameCanvas.fromFixed(actor.posZ) * actor.projectedZ / 320);
            actor.setScreenPos(x + 120 - GameCanvas.fromFixed(actor.depth * comboCount / 79) + offsetX, actor.depth - actor.projectedZ + 353 + roadOffsetY);

            return;
        }

            // While the cursor shows animation 19, it is placed at the target's screen position
            // and one unit below its posZ.
            if ((actor != cursorEntity) || (actor.getAnimation() != 19)) {
                actor.setScreenPos(GameCanvas.fromFixed(actor.posX) - cameraX, GameCanvas.fromFixed(actor.posY - actor.posZ) - cameraY);
            } else {
                actor.setScreenPos(activeTarget.screenX, activeTarget.screenY);

                (cursorEntity).posZ = activeTarget.posZ - 1;

            }

    }

    /**
     * A null e returns the camera to the previous target, or to the player when there is none;
     * only one previous target is kept. With enabled true the next updateCamera jumps straight to
     * the target.
     */
    static void setCameraTarget(Actor e, boolean enabled, int priority) {
        if (e == null) {
            activeTarget = previousTarget;
            snapCamera = enabled;
            if (activeTarget == null) {
                activeTarget = player;
            }

            returnTimer = 0;
        } else if (e != activeTarget) {
            previousTarget = activeTarget;
            activeTarget = e;
            snapCamera = enabled;
            returnTimer = 0;
        }

        // In game mode 8 outside the final stage, a cursor actor is created only while
        // cursorEntity is null. The &= -9 clears flag bit 8.
        if ((GameCanvas.state == 8) && (!isFinalStage()) && (cursorEntity == null)) {
            cursorEntity = spawnEntity(26, 19, activeTarget.posX, activeTarget.posY, activeTarget.posZ);
            cursorEntity.setAnimation(19, -1);

            (cursorEntity).flags &= -9;

            activeTarget.currentTile = getTileAt(GameCanvas.fromFixed(activeTarget.posX), GameCanvas.fromFixed(activeTarget.posY));
        }
    }

    public static void spawnEffectBurst(int kind, int frame, int x, int y, int z) {
       for (int i = 0; i < 3; ++i) {
          Actor burst = spawnEntity(27, 20, x, y, z);
            burst.setState(124);
            burst.setAnimation(0, -1);
            burst.accel = 0;
            burst.verticalSpeed = 2560;
            burst.speed = 256;
            burst.direction = GameCanvas.random(0, GameCanvas.angleRange);
          burstCount++;
        }
    }

    public static Actor spawnMarker(int index, int x, int y, int layer) {
        Actor marker = null;
           marker = spawnEntity(16, 11, x, y, 0);
           marker.setAnimation(GameCanvas.random(0, 2) == 0 ? 0 : 14, -1);
           marker.data[10] = 0;
           marker.setState(1);
       baseHp++;

       return marker;
    }

    public static Actor createEntity(int kind, int spriteIndex, int x, int y) {
        return spawnEntity(kind, spriteIndex, x, y, 0);
    }

    public static Actor spawnEntity(int kind, int spriteIndex, int x, int y, int z) {

        Actor child;
        switch (kind) {
            case 43:
            case 13:
            case 32:
                child = new Effects();
                break;
            case 16:
                child = new Effects();
                (child).data = new short[12];
                (child).data[11] = -1;
                break;
            default:
                child = new Actor();
        }

        // Ids are idBase plus the slot index. actors must have room for one more entry, because
        // the array is not grown here.
        child.id = idBase + actorCount;
        actors[actorCount++] = child;
        child.type = kind;
        if (spriteIndex != -1) {
            child.sprite = sprites[spriteIndex];
        }

        child.flags |= -2147483520;

        child.posX = x;
        child.posY = y;
        child.posZ = z;
        child.startX = x;
        child.startY = y;
        child.startZ = z;


        child.reset();
        child.initBounds();
        child.checkActive();

        child.setState(0);

        return child;
    }

    /**
     * The current enemy gets action -2 before the reference is dropped.
     */
    public static void clearEffect() {
        if (currentEnemy != null) {
            currentEnemy.setState(-2);
            currentEnemy = null;
        }

        effectX = 0;
        effectY = 0;
        effectZ = 0;
        effectActive = false;
    }

    /**
     * Caps the camera at 1 pixel per update for 1500 units of frameTime, which updateCamera counts
     * down.
     */
    public static void setFixedSpeed(int preset, int duration) {
        fixedSpeed = 1;
        fixedTimer = 1500;
    }

    static void lockCamera(Actor e, int priority) {
        if (!paused) {
            cameraFocus = e;
            // The focus lasts 600 units, counted down by 30 per update once the camera has come to
            // rest. It therefore ends 20 updates after arrival.
            cameraFocusTimer = 600;
            dirty = false;

            setOverlay((byte) 25, 0);
        }
    }

    private static void unlockCamera() {
        cameraFocus = null;
        cameraFocusTimer = 0;
        dirty = false;
    }

    static void updateCamera() {
        if (paused) {
            return;
        }
        updateEntities(false);
        switch (cameraState) {
            case 1:
                break;
            default:
                // computeCameraTarget overwrites these caps in every branch except the cameraFocus
                // one. They only hold there or when currentEntity.followCamera supplies the
                // target.
                if (coinCount3 == 25) {
                    maxSpeedX = 26;
                    maxSpeedY = 26;
                } else {
                    maxSpeedX = 11;
                    maxSpeedY = 11;
                }
                int dispX;
                if ((currentEntity == null) || (currentEntity.state == 0)) {
                    computeCameraTarget();
                } else {
                    currentEntity.followCamera();
                }
                if (snapCamera) {
                    cameraX = targetX;
                    cameraY = targetY;
                    snapCamera = false;
                    cameraVelocityX = 0;
                    cameraVelocityY = 0;
                } else {

                if ((activeTarget == player) && (cameraState == 2) && (cameraX == targetX) && (cameraY == targetY)) {
                        cameraState = 0;
                    }
                    dispX = targetX - cameraX;
                    int dispY = targetY - cameraY;
                    // Within twice the cap, the cap becomes half the remaining distance, or the
                    // distance itself at 1 or less, so the camera slows on arrival. Example: 10
                    // pixels away with cap 11 gives cap 5. At distance 0 the cap is 0, which
                    // forces the velocity to 0 despite the -3 step.
                    if (Math.abs(dispX) <= (maxSpeedX << 1)) {
                        if (Math.abs(dispX) > 1) {
                            maxSpeedX = Math.abs(dispX) / 2;
                        } else {
                            maxSpeedX = Math.abs(dispX);
                        }
                    }
                    // Velocity moves 3 per update toward the target and is then clamped to the
                    // current cap.
                    cameraVelocityX = (clamp(cameraVelocityX + (dispX > 0? 3 : -3), -maxSpeedX, maxSpeedX));
                    if (Math.abs(dispY) <= (maxSpeedY << 1)) {
                        if (Math.abs(dispY) > 1) {
                            maxSpeedY = Math.abs(dispY) / 2;
                        } else {
                            maxSpeedY = Math.abs(dispY);
                        }
                    }
                    cameraVelocityY = (clamp(cameraVelocityY + (dispY > 0? 3 : -3), -maxSpeedY, maxSpeedY));
                    cameraX += cameraVelocityX;
                    cameraY += cameraVelocityY;
                }
                // dirty stays false until both velocities are zero, and only then does the
                // cameraFocus timeout start.
                if ((cameraFocus != null) && (dirty) && (cameraFocusTimer > 0)) {
                    if ((cameraFocusTimer -= 30) <= 0) {
                        unlockCamera();
                    }
                } else if ((cameraVelocityX == 0) && (cameraVelocityY == 0)) {
                    dirty = true;
                }

                // A positive returnTimer counts down only while the camera is at rest and the
                // target is not moving. When it reaches zero, setCameraTarget is called with
                // enabled true, so the view jumps back to the player instead of easing.
                if ((returnTimer > 0) && (cameraVelocityX == 0) && (cameraVelocityY == 0) && (!(activeTarget instanceof Actor) || (activeTarget.speed == 0))) {
                    if (--returnTimer == 0) {
                        setCameraTarget(player, true, 0);
                    }
                }
                break;
        }

        // Each update flips the sign of both offsets and lowers a positive one by 1, so the shake
        // shrinks as it swings. Example, intensity 3: offsets -3, 2, -2, 1, -1, 0, and then the
        // shake ends.
        if ((shakeState != 0) && (!bonusStage)) {
            shakeState = -shakeState;
            shakeY = -shakeY;
            shakeX = -shakeX;
            if (shakeY > 0) {
                shakeY -= 1;
            }
            if (shakeX > 0) {
                shakeX -= 1;
            }
            if ((shakeY == 0) && (shakeX == 0)) {
                shakeState = 0;
            }
        }
        shakeCooldown -= GameCanvas.frameTime;

        // Shake offsets are added before clamping, so they never push the view past the scroll
        // limits.
        cameraX += shakeX;
        cameraY += shakeY;

        cameraX = clamp(cameraX, minScrollX, maxScrollX);
        cameraY = clamp(cameraY, minScrollY, maxScrollY);

        // The view rectangle is 240 by 432 pixels, stored in fixed point. The right and bottom
        // edges are inclusive, hence +239 and +431.
        viewBounds[0] = GameCanvas.toFixed(cameraX);
        viewBounds[1] = GameCanvas.toFixed(cameraY);
        viewBounds[2] = GameCanvas.toFixed(cameraX + 239);
        viewBounds[3] = GameCanvas.toFixed(cameraY + 431);
        // tileSpriteEntries holds three entries per stage. A third entry of -1 means layer 3 gets no
        // offset.
        if (tileSpriteEntries[2 + stage * 3] != -1) {
            if (bonusStage) {
                AnimatedActor.setLayerOffset(3, 0, -52 - roadOffsetY);
            } else {
                if ((stage == 4) || (stage == 5)) {
                    AnimatedActor.setLayerOffset(3, 0, 60);
                } else {
                    AnimatedActor.setLayerOffset(3, 0, 0);
                }
            }
        }

        if (!bonusStage) {
            AnimatedActor.setLayerOffset(1, cameraX, cameraY);

            AnimatedActor.setLayerOffset(2, cameraX, cameraY);

            AnimatedActor.setLayerOffset(0, cameraX, cameraY);
        }

        fixedTimer -= GameCanvas.frameTime;
    }

    static void computeCameraTarget() {
        if (cameraFocus != null) {
            targetX = GameCanvas.fromFixed(cameraFocus.posX);
            targetY = GameCanvas.fromFixed(cameraFocus.posY - cameraFocus.posZ) + 10;
        } else if (activeTarget == player) {

            maxSpeedX = GameCanvas.fromFixed(Actor.scaleSpeed(0x700)) << 1;
            maxSpeedY = GameCanvas.fromFixed(Actor.scaleSpeed(0x700)) << 1;

            targetX = GameCanvas.fromFixed(player.getAheadX(GameCanvas.toFixed(20)));

            targetY = GameCanvas.fromFixed(player.getAheadY(GameCanvas.toFixed(20))) + 10 - GameCanvas.fromFixed(activeTarget.posZ);

            if (hasRequest) {
                targetY -= 40;
            }

            if (rightPressed) {
                // Only the four axis directions move the target by 20 pixels; any other direction
                // leaves it unchanged.
                if (player.direction == 180) {
                    targetX -= 20;
                } else if (player.direction == 0) {
                    targetX -= -20;
                }
                if (player.direction == 270) {
                    targetY -= 20;
                } else if (player.direction == 90) {
                    targetY -= -20;
                }
            }



        } else if(activeTarget == secondPlayer) {

            // In states 101 and 102 there is no look-ahead and the cap is 11.
            if((activeTarget.state == 101) || (activeTarget.state == 102)) {

                targetX = GameCanvas.fromFixed(activeTarget.getAheadX(0));
                targetY = GameCanvas.fromFixed(activeTarget.getAheadY(0)) + 10 - GameCanvas.fromFixed(activeTarget.posZ);
                maxSpeedX = 11;
                maxSpeedY = 11;
            } else {

                if((secondPlayer.direction == 180) || (secondPlayer.direction == 0)) {
                    targetX = GameCanvas.fromFixed(activeTarget.getAheadX(GameCanvas.toFixed(40)));
                    targetY = GameCanvas.fromFixed(activeTarget.getAheadY(GameCanvas.toFixed(40))) + 10 - GameCanvas.fromFixed(activeTarget.posZ);
                } else {
                    targetX = GameCanvas.fromFixed(activeTarget.getAheadX(GameCanvas.toFixed(20)));
                    targetY = GameCanvas.fromFixed(activeTarget.getAheadY(GameCanvas.toFixed(20))) + 10 - GameCanvas.fromFixed(activeTarget.posZ);
                }

                maxSpeedX = 22;
                maxSpeedY = 22;
            }
        } else if(activeTarget == backgroundEntity) {
            targetX = GameCanvas.fromFixed(activeTarget.posX);
            // This focus ignores posZ and sits 140 pixels above posY.
            targetY = GameCanvas.fromFixed(activeTarget.posY) - 140;

            maxSpeedX = 22;
            maxSpeedY = 22;
        } else  {
            targetX = GameCanvas.fromFixed(activeTarget.posX);
            targetY = GameCanvas.fromFixed(activeTarget.posY - activeTarget.posZ) + 10;

            maxSpeedX = 22;
            maxSpeedY = 22;
        }

        // While fixedTimer is not negative, the cap from setFixedSpeed replaces every target's own
        // cap.
        if (fixedTimer >= 0) {
            maxSpeedX = fixedSpeed;
            maxSpeedY = fixedSpeed;
        }

        // Half of the 240 by 432 view, so the target point ends up in the centre of the screen.
        targetX -= 120;
        targetY -= 216;

        // The target is clamped to the same limits as the camera so the remaining distance can
        // reach zero. Otherwise the velocities never settle, and the rest checks used by
        // lockCamera and returnTimer would never pass.
        targetX = clamp(targetX, minScrollX, maxScrollX);
        targetY = clamp(targetY, minScrollY, maxScrollY);
    }

    static void startShake(int

  intensity, int duration) {
        // A new shake is ignored while one is running or while shakeCooldown is still positive;
        // shakeCooldown drops by frameTime every update.
        if ((shakeState != 0) || (shakeCooldown > 0)) {
            return;
        }
        shakeState = 1;
        shakeCooldown = shakeY = shakeX = intensity;
        shakeCooldown = duration;
    }

    public static boolean isInView(int[] bounds) {
        if(bonusStage) {
          return GameCanvas.intersects(bounds[0], bounds[1], bounds[2], bounds[3], viewBounds[0] - GameCanvas.toFixed(120), viewBounds[1], viewBounds[2] + GameCanvas.toFixed(120), viewBounds[3]);

        } else
        return GameCanvas.intersects(bounds[0], bounds[1], bounds[2], bounds[3], viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]);
    }

    public static short getSpawnEntry(int index, int offset) {
        return spawnTable[index][offset];
    }

    public static void setSpawnEntry(int index, int offset, int value) {
        spawnTable[index][offset] = (short)value;
    }

    private static void drawHud() {
        int frame = 0;
        int barFrame = 0;
        int iconFrame = -1;
        int maxHealth;
        if ((activeLayer == 2) || (activeLayer == 8)) {
        } else {

            if (activeTarget == player) {
                frame = 3;
                barFrame = 0;

                switch (Player2.weaponType) {
                    case 0:
                        iconFrame = 0;
                        break;

                    case 1:
                        iconFrame = 18;
                        break;

                    case 2:
                        iconFrame = 23;
                }
            } else if (activeTarget == secondPlayer) {
                frame = 11;
                barFrame = 2;
            } else if (activeTarget == bonusActor) {
                frame = 3;
                barFrame = 0;
            } else if (activeTarget == backgroundEntity) {
                frame = 15;
                barFrame = 3;
            }
            // activeTarget must cast to Player2 and to Effects here, and maxHealth must not be
            // zero. Example: bar height 40, health 30 and maxHealth 120 give a filled height of
            // 10.
            maxHealth = ((Player2) activeTarget).maxHealth;
            int health = ((Player2) activeTarget).health;
            int barHeight;
            int filledHeight = (barHeight = sprites[1].getFrameHeight(barFrame)) * health / maxHealth;

            int clipX = GameCanvas.graphics.getClipX();
            int clipY = GameCanvas.graphics.getClipY();
            int clipWidth = GameCanvas.graphics.getClipWidth();
            int clipHeight = GameCanvas.graphics.getClipHeight();



            // While hurt, the next frame is shown on two of every four frames.
            if (((Effects)activeTarget).hurtTimer > 0 &&
                    GameCanvas.stateFrame % 4 < 2) {
                ++frame;
            }

            sprites[42].paintFrame(GameCanvas.graphics, frame, 0, 0, 0);

            // At health 30 or below, the filled bar shows on only two of every four frames. The
            // empty top uses palette 2, the filled bottom palette 1, and the clip is restored
            // afterwards.
            if (filledHeight != 0 &&
                    (((Effects)activeTarget).health > 30 || GameCanvas.stateFrame % 4 >= 2)) {
                sprites[1].setPalette(2);
                GameCanvas.setClip(clipX, 0, clipWidth, barHeight - filledHeight);
                sprites[1].paintFrame(GameCanvas.graphics, barFrame, 0, 0, 0);
                sprites[1].setPalette(1);
                GameCanvas.setClip(clipX, barHeight - filledHeight + 1, clipWidth, filledHeight);
                if (!( activeTarget.heldItem != null &&
                        activeTarget.heldItem.type == 26 && activeTarget.heldItem.getAnimation() == 27) || GameCanvas.stateFrame % 4 < 2) {
                    sprites[1].paintFrame(GameCanvas.graphics, barFrame, 0, 0, 0);
                }

                GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            if (iconFrame != -1) {
                sprites[42].paintFrame(GameCanvas.graphics, iconFrame, 0, 0, 0);
            }

            // The indicator is hidden while secondPlayer is the target in state 101 or 102. With a
            // type 26 item on animation 27, it shows on two of every four frames.
            if (autoPlay && !(activeTarget == secondPlayer && (secondPlayer.state == 101 || secondPlayer.state == 102))) {
                if(activeTarget.heldItem != null && activeTarget.heldItem.type == 26 && activeTarget.heldItem.getAnimation() == 27) {
                    if(GameCanvas.stateFrame % 4 < 2) {
                        sprites[19].paintFrame(GameCanvas.graphics, 117, sprites[42].getFrameWidth(frame), 5, 0);

                        sprites[19].paintFrame(GameCanvas.graphics, (activeTarget == player) ? 119 : 118, sprites[42].getFrameWidth(frame), 5, 0);
                    }
                } else {
                    sprites[19].paintFrame(GameCanvas.graphics, 117, sprites[42].getFrameWidth(frame), 5, 0);

                    sprites[19].paintFrame(GameCanvas.graphics, (activeTarget == player) ? 119 : 118, sprites[42].getFrameWidth(frame), 5, 0);
                }
            }

        }

        if ((bonusActor != null) && (Player2.weaponType == 3)) {
            sprites[42].paintFrame(GameCanvas.graphics, 17, 130, 2, 0);
            fonts[1].setPalette(0);

            if(bonusActor.progress >= 100) {
                fonts[1].drawString(GameCanvas.graphics, getLocalizedText(1, 79), 160, 58, 36);

            } else {
                fonts[1].drawString(GameCanvas.graphics, getLocalizedText(1, 78), 160, 58, 36);

            }

            // Once progress reaches 100, the bar shows only while timer is below 8000, on 5 of
            // every 10 frames.
            if(bonusActor.progress < 100 || (bonusActor.timer < 8000 && GameCanvas.stateFrame % 10 < 5)) {
            if(bonusActor.progress < 50) {
                // Colour runs from green through yellow to red. Below 50 the red part rises with
                // green full; above 50 the green part falls with red full. Example: progress 25
                // gives red 127, 0x7FFF00.
                GameCanvas.setColor(255 * (bonusActor.progress) / 50 << 16 | 65280);
            } else {
                GameCanvas.setColor(255 * (100 - bonusActor.progress) / 50 << 8 | 16711680);
            }

                GameCanvas.fillRect(130 , 30, bonusActor.progress, 10);

            GameCanvas.setColor(16777215);

            GameCanvas.setClip(0, 0, 240, 432);

            GameCanvas.drawRect(130, 30, 100, 10);

            // The red flash can only appear while progress is below 100, because the enclosing
            // check leaves out progress 100 with timer 8000 or more.
            if(bonusActor.timer >= 8000 && GameCanvas.stateFrame % 2 == 0) {
                GameCanvas.setColor(16711680);

                GameCanvas.fillRect(130 + 1, 30 + 1, bonusActor.progress, 9);
            }

            }

        } else if ((anchor != null) && (anchor.health > 0)) {
            sprites[42].paintFrame(GameCanvas.graphics, 24, 56, 20, 0);
            GameCanvas.setColor(16760576);

            GameCanvas.drawRect(56, 28, 181, 7);
            if (anchor.health > 0) {
                for (int row = 0; row < colorPalette.length; ++row) {
                    GameCanvas.setColor(colorPalette[row]);
                    // The full width is 181 pixels, with one line per colorPalette entry.
                    GameCanvas.drawLine(56  , 29 + row, 56 + 181 * anchor.health / anchor.maxHealth, 29 + row);
                }
            }
        }

        if ((!bonusStage) && (bonusCount > 0)) {
            // bonusCount only counts down while the HUD is being drawn.
            bonusCount -= GameCanvas.frameTime;
            sprites[20].paint(GameCanvas.graphics, 0, 0, 200, checkpointIndex < 0? 20 : 40, 0);
            fonts[0].drawNumber(GameCanvas.graphics, coinCount2, 3, 220, checkpointIndex < 0? 21 : 41, 3);
        }
        Graphics g = GameCanvas.graphics;
        // The bar is drawn for a single frame, so positionPending must be set again for each frame it
        // should show. barMax must not be zero; a full value gives height 29.
        if (positionPending) {
            int height = 29 * barValue / barMax;
            g.setColor(0);
            g.drawRect(5, 80, 6, 30);
            g.setColor(16711680);
            GameCanvas.fillRect(6, 80 - height + 30, 5, height);
            positionPending = false;
        }
    }

    public static final void tintHealthBar(int percent) {
        int color;
        if (percent < 50) {
            // This ramp runs the other way from the HUD bar: red through yellow to green. Example:
            // 25 gives green 127, 0xFF7F00.
            color = 16711680 | (255 * percent / 50) << 8;
        } else {
            color = 65280 | (255 * (100 - percent) / 50) << 16;
        }

        tintFrame(1, 1, color);
        sprites[1].buildImages(1, 0, -1, -1);
    }

	private boolean animating = false;

	private boolean pending = false;

	private static short[] shortTable;

	static int stepCounter;
	private static long flagBits;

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
			int coinPercent =coinCount2 * 100 / burstCount; 
			// Tiers by completion: 100% gives 1000, 90-99 gives 600, 60-89 gives 300, 30-59 gives
			// 100, below 30 gives 0. For example, 45 of 50 coins is 90%, which gives 600.
			if (coinPercent == 100)
				bonus = 1000;
			else 
				if (coinPercent >= 90  && coinPercent <100)
					bonus = 600;
				else
					if (coinPercent >= 60 && coinPercent < 90)
						bonus = 300;
					else
						if (coinPercent >= 30 && coinPercent < 60)
							bonus = 100;
						else
							bonus = 0;

			break;

		case 2:
			bonus = gemCount * 100;
			break;
		case 3:
			int gemPercent = gemCount * 100 / baseHp; 
			if (gemPercent == 100)
				bonus = 1000;
			else 
				if (gemPercent >= 90  && gemPercent <100)
					bonus = 600;
				else
					if (gemPercent >= 60 && gemPercent < 90)
						bonus = 300;
					else
						if (gemPercent >= 30 && gemPercent < 60)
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
		String text = "";
		String digits = null;
		digits = String.valueOf(score);
		text = text + score / 1000 + ",";
		text = text + digits.substring(digits.length() - 3);
		return text;
	}

	/**
	 * Results tally. flashTimer is the current row (0 to 4, then 5 when done). animatedValue
	 * counts the row up by 4 per frame, and any key snaps it to the final value. Then bonusShown
	 * starts a floating "+bonus" that is banked into shakeTimer after 1000 ms or a key press.
	 */
	private static void drawResults() {

		GameCanvas.setColor(0);
		GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(),
				GameCanvas.getScreenHeight());
		fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 49),
				120, 100, Graphics.HCENTER | Graphics.BOTTOM);
		drawBanner(0, 120, 240, 160, bannerType,0xff);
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
				if (!bonusShown) {
					bonusShown = true;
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
				if (!bonusShown) {
					bonusShown = true;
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
					if (!bonusShown) {
						bonusShown = true;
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
					if (!bonusShown) {
						bonusShown = true;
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
					if (!bonusShown) {
						bonusShown = true;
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
					sprites[47].paint(GameCanvas.graphics, 5, 0, 165, 253,
							0);
					// the rating frame depends on how close the total is to the best possible score
					sprites[47].paint(GameCanvas.graphics, (shakeTimer == (coinCount2 * 10
							+ gemCount * 100 + 1000 + 1000+(bonusStage ? 0 : 1000))) ? 0
									: (4 - shakeTimer * 4
											/ (coinCount2 * 10 + gemCount * 100 + 1000 + 1000+(bonusStage ? 0 : 1000))),
											0, 180, 270, 0);
				}
			}
	
			// Row 5 holds no bonus, so the timer is pinned there.
			if (flashTimer >= 5) {
				flashTimer = 5;
			} else if (bonusShown) {
				fonts[0].drawString(GameCanvas.graphics, "+ " + 
						formatScore(getBonus(flashTimer)), 215,
						140 + flashTimer * 20 + bonusRise, Graphics.HCENTER
						| Graphics.TOP);
				// The bonus label rises one pixel per frame; the offset restarts at 0 for the next
				// row.
				bonusRise -= 1;
				if (GameCanvas.currentTime - lastTickTime > 1000
						|| GameCanvas.getPressedKey() != -1) {
					shakeTimer += getBonus(flashTimer);
					flashTimer += 1;
					bonusRise = 0;
					animatedValue = 0;
					lastTickTime = GameCanvas.currentTime;
					bonusShown = false;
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
					int nextStage = getNextStage();
					if (nextStage == -1 || nextStage == -1) {
						setStage(nextStage);
						attempts += 1;
						nextStage = getNextStage();
					}
					if (nextStage > 12)
					{
						drawSoftKeys("" , getLocalizedText(1, 32));
					}else {
						drawSoftKeys(getLocalizedText(1, 42) , getLocalizedText(1, 50));
					}
					if (isSoftKeyChosen()) {

						// Pending scripts are run until none remain before the next stage is set.
						// Past stage 12 there is no next stage to load.
						if (activeIndex == cancelIndex) {
							while (runScripts() > 0) {
							}
							if (nextStage <= 12) {
								releaseLevelResources();
								setStage(nextStage);
								setScreen(1);
							}
						}else
							if (activeIndex == 0)
							{
								if (nextStage <= 12) { 
									setStage(nextStage);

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

	private static void drawCompleteScreen() {
		fillAlphaRect(0, 0, 0, 240, 432);
		drawBanner(0, 176, 240, 80, bannerType,0xff);
		String msg = getLocalizedText(1, 302);
		msg = fonts[0].wrapText(msg, 220);
		fonts[0].setPalette(0);
		fonts[0].drawString(GameCanvas.graphics, msg, 120, 216,
				Graphics.HCENTER | Graphics.VCENTER);
		updateSparks(3, GameCanvas.random(15, 20));
		drawSoftKeys("",
				getLocalizedText(1, 0));
		// The prompt blinks: it is visible for 5 frames out of every 10.
		if (GameCanvas.stateFrame % 10 < 5) {
			fonts[0].drawString(GameCanvas.graphics,
					getLocalizedText(1, 322),
					GameCanvas.getScreenWidth() >> 1, 380,
					Graphics.HCENTER | Graphics.TOP);
		}
		if (GameCanvas.isKeyPressed(5)) {
			// The first press saves and opens screen 25. altSaveMode keeps that from repeating,
			// so a later press goes to screen 6.
			if (!altSaveMode) {
				altSaveMode = true;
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
	 * sparkCount and effectCount must always equal their vector sizes, because the update loops
	 * iterate by count.
	 */
	private static void clearObjects() {
		effectQueue.removeAllElements();
		effectCount = 0;
		sparks.removeAllElements();
		sparkCount = 0;
	}

	private static void spawnParticles(int count, int x, int y, int z,
			int verticalSpeed) {
		for (int i = 0; i < count; i++) {
			Actor particle = spawnEntity(100, 0x32, x, y,
					z);
			particle.verticalSpeed = verticalSpeed;
			particle.speed = GameCanvas.random(384, 768);
			particle.direction = GameCanvas.random(0, GameCanvas.angleRange);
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
	private static void updateSparks(int burstSize, int particleCount) {
		boolean oldBonusStage = bonusStage;
		bonusStage = false;
		if (GameCanvas.stateFrame % 10 == 0 && sparkCount < burstSize) {
			Actor spark = spawnEntity(99, 8,
					0x7800, 0x1b000,
					0x1400);
			spark.verticalSpeed = 0x1400;
			spark.speed = GameCanvas.random(256, 1536);
			spark.direction = 180 + GameCanvas.random(0, 2) * 180;
			spark.setAnimation(68, 0xffffffff);
			// limit is the fixed-point height at which the spark bursts.
			spark.limit = (GameCanvas.toFixed(GameCanvas.random(
					108, 324)));
			sparks.addElement(spark);
			sparkCount++;
		}
		for (int i = 0; i < sparkCount; i++) {
			Actor spark = (Actor) sparks
			.elementAt(i);
			spark.updateAnimation();
			spark.updatePosition();
			// a spark that reached its height bursts into particles
			if (spark.posZ >= spark.limit) {
				spark.setState(-2);
				sparks.removeElement(spark);
				entities.removeElement(spark);
				// Removal shifts later elements down, so the index steps back to avoid skipping
				// one.
				i--;
				sparkCount--;
				spawnParticles(particleCount, spark.posX,
						spark.posY,
						spark.posZ, 2560);
			} else {
				spark.screenX =
					GameCanvas.fromFixed(spark.posX
							);
				spark.screenY =
					GameCanvas.fromFixed((spark.posY - spark.posZ)
							);
				spark.draw();
			}
		}
		updateParticles();
		bonusStage = oldBonusStage;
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
				particle.screenX =
					GameCanvas.fromFixed(particle.posX);
				particle.screenY =
					GameCanvas.fromFixed((particle.posY - particle.posZ));
				particle.draw();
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
			if ((actor = findActor(id)) != null && (actor.flags & 0x80000000) == 0) {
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
		cinematicMode = false;
		if (player != null && player.health <= 0) {
			cinematicFlags[index] = (byte) (cinematicFlags[index] & ~2);
		}

		byte[][] tracks = cinematicTracks[index];
		tileFlags[index] = -2;
		cinematicFlags[index] |= 4;
		cinematicFlags[index] &= ~1;
		if (activeTarget != null && (activeTarget.flags & 0x40000000) != 0) {
			activeTarget.currentTile = activeTarget.startTile = getTileAt(
					GameCanvas.fromFixed(activeTarget.posX), GameCanvas.fromFixed(activeTarget.posY));
		}
		for (int i = 0; i < tracks.length; i++) {
			byte[] track = tracks[i];
			Actor actor = null;
			switch (track[0]) {
			case 1:
				// The camera is released only when no more than one actor remains active.
				if (cameraTrackCount <= 1) {
					cameraState = 2;
				}
				break;
			case 2:
				short id = GameCanvas.readShort(track, 0x2);
				actor = findActor(id);

				actor.flags &= 0xBFFFFFFF;
				actor.handleEvent(actor,25,0,0,0);
				break;
			case 3:
				id = GameCanvas.readShort(track, 0x2);
				if ((cinematicFlags[index] & 2) == 0) {
					if ((actor = findActor(id)) != null) {
						if (actor.animation != null) {
							GameCanvas.writeShort(track, 0x2, (short)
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

		if(player != null && player.heldItem != null && player.heldItem.type == 98){
			player.heldItem.setState(-2);
			player.heldItem = null;
		}

		byte[][] tracks = cinematicTracks[index];
		tileFlags[index] = 0;
		cinematicFlags[index] |= 1;
		cinematicMode = true;
		for (int i = 0; i < tracks.length; i++) {
			// Each track's trailing state short is set to 4, or to 6 for actor tracks.
			int trackState = 4;
			byte[] track = tracks[i];
			Actor actor = null;
			switch (track[0]) {
			case 1:
				cameraState = 1;
				break;
			case 2:
				short id = GameCanvas.readShort(track, 0x2);

				actor = findActor(id);
				actor.flags |= 0x40000000;
				actor.handleEvent(null,28,0,0,0);
				trackState = 6;
				break;
			case 3:
				id = GameCanvas.readShort(track, 0x2);
				if ((cinematicFlags[index] & 2) == 0) {
					if (id >= sprites.length || sprites[id] == null) {
						System.out.println("Error, can not find sprite id: " + id);
					}
					GameCanvas.writeShort(track, 0x2, (short) actor.sharedId);
				}
				trackState = 6;
				break;
			default:
				break;
			}
			// the last two bytes of each track hold its state
			GameCanvas.writeShort(track, track.length - 2, (short) trackState);
		}
		if(bonusActor != null && (bonusActor.flags & 0x40000000) != 0) {
			bonusActor.visible = false;
		}
	}

	public static Actor activateById(int id) {
		if (id > 0) {
			Actor actor;
			if ( (actor = findActor(id)) != null && (actor.flags & 0x80000000) == 0) {
				System.out.println("ActiveObject: id = " + id);
				actor.activate();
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

	public static void skipCinematic() {
		// Scripts run until none are left or the game leaves state 8.
		while (runningCinematics > 0 && GameCanvas.state == 8) {
			runningCinematics = runScripts();
		}
		setOverlay((byte) 0, -1);
		clearFocus();
		cinematicMode = false;
		setOverlay((byte) 24,letterboxClosePhase);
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
				short trackType = (short) (data[pointer++] & 0xFF);
				pointer++;
				switch (trackType) {
				case 2:
					pointer += 2;
					break;

				case 3:		
					short spriteId = GameCanvas.readShort(data, pointer);
					pointer +=2;
					// Java uses only the low 6 bits of a long shift count, so sprite ids from 64
					// up reuse lower bits.
					flagBits |= (1L << spriteId);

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
					short operationCount = data[pointer++];
						// skip the arguments of each command
						for (int opIndex = 0; opIndex < operationCount; opIndex++) {
							switch (data[pointer++] & 0xFF) {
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

				final int trackLength = pointer - startPointer;
				// two extra bytes are kept for the track's state
				cinematicTracks[i][j] = new byte[(trackLength + 2)];
				System.arraycopy(data, startPointer, cinematicTracks[i][j], 0,
						trackLength);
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

    // advances every running cinematic track by one step
    private static int runScripts()
    {
        cameraTrackCount = 0;

        int progress = 0;
        int index = 0;

        while (index < cinematicIds.length)
        {
            if (tileFlags[index] >= 0)
            {
                // Tracks with bit 0x02 restart when they finish, so they are not counted. The
                // return value is the number of running tracks that will end.
                if ((cinematicFlags[index] & 0x02) == 0)
                {
                    progress++;
                }

                // Stays 1 only if no key of any command lies after the current step. In that case
                // the track finishes below.
                int completed = 1;
                byte[][] commands = cinematicTracks[index];

                // A negative count marks a stopped track. The post-increment uses the current step
                // for this call and stores the next one for the following call.
                short localStep = tileFlags[index]++;

                for (int cmdIndex = 0; cmdIndex < commands.length; cmdIndex++)
                {
                    byte[] command = commands[cmdIndex];
                    byte mode = command[0];

                    Actor targetActor = null;

                    switch (mode)
                    {
                        case 2:
                        case 3:

                            // Bytes 2 and 3 of an actor command hold the actor id.
                            targetActor = findActor(GameCanvas.readShort(command, 2));

                            if (targetActor != null)
                            {
                                targetActor.flags |= 0x40000000;

                                if (localStep == 0)
                                {
                                    targetActor.flags &= ~0x00000008;
                                }

                                // Actors with flag 0x00010000 are not stepped here, but they still
                                // receive the keyed changes below.
                                if ((targetActor.flags & 0x00010000) == 0)
                                {
                                    // In game state 8 the actor is activated rather than updated
                                    // on each step.
                                    if (GameCanvas.state == 8)
                                    {
                                        targetActor.activate();
                                    } else
                                    {
                                        targetActor.update();
                                    }
                                }

                                break;
                            }

                            // the actor of this command does not exist
                            continue;

                        default:
                            break;
                    }

                    // the last two bytes hold the offset of the next key to process
                    int keyIndex = GameCanvas.readShort(command, command.length - 2);

                    int targetX = 0;
                    int targetY = 0;

                    // Stays -1 when no key sets a position, and then nothing moves.
                    short targetTime = -1;

                    for (; keyIndex < command.length - 2; )
                    {
                        short keyTime = GameCanvas.readShort(command, keyIndex);

                        if (localStep < keyTime)
                        {
                            completed = 0;

                            if (localStep + 1 == keyTime)
                            {
                                // When the next step reaches this key, its offset is written into
                                // the command's last two bytes. The next call then starts scanning
                                // here and skips keys already passed. This rewrites the track
                                // bytes in place.
                                GameCanvas.writeShort(command, command.length - 2, (short) keyIndex);
                            }
                        }

                        keyIndex += 2;

                        // A key is a 2-byte time, a 1-byte op count, then that many ops, each an
                        // opcode byte followed by its arguments. Every case must advance keyIndex
                        // by its exact argument size, even when it does nothing this step, or the
                        // rest of the key is misread.
                        byte operationCount = command[keyIndex++];

                        boolean applyNow = false;

                        for (int opIndex = 0; opIndex < operationCount; opIndex++)
                        {
                            int opcode;
                            // The byte is masked to 0..255 so that opcodes above 127 stay
                            // positive.
                            switch (opcode = command[keyIndex++] & 0x00FF)
                            {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    short pointX = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    short pointY = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    // A position counts only for a key at or after the current
                                    // step. The points of past keys are read only to move keyIndex
                                    // past them.
                                    if (keyTime >= localStep)
                                    {
                                        targetX = pointX;
                                        targetY = pointY;

                                        if (opcode == 12)
                                        {
                                            // Points of opcode 12 are stored offset by (120, 216)
                                            // from the other position opcodes, so the offset is
                                            // removed before use.
                                            targetX -= 120;
                                            targetY -= 216;
                                        }

                                        targetTime = keyTime;
                                        applyNow = true;
                                    }
                                    break;

                                case 22:
                                case 42:

                                    int animationId = command[keyIndex++] & 0x00FF;
                                    // Uses the actor of this command. The animation is set only
                                    // when it differs, so one already playing is not restarted.
                                    if (keyTime == localStep && animationId != targetActor.getAnimation())
                                        targetActor.setAnimation(animationId, -1);

                                    break;

                                case 23:
                                case 43:

                                    int flagMask = GameCanvas.readInt(command, keyIndex);
                                    keyIndex += 4;

                                    if (keyTime == localStep)
                                    {
                                        // Script masks use bit 0x00800000 to stand for actor flag
                                        // 0x08. For example, 0x00800001 becomes 0x00000009.
                                        if ((flagMask & 0x00800000) != 0)
                                        {
                                            flagMask &= ~0x00800000;
                                            flagMask |= 0x00000008;
                                        }

                                        targetActor.flags |= flagMask;
                                    }
                                    break;

                                case 24:
                                case 44:

                                    flagMask = GameCanvas.readInt(command, keyIndex);
                                    keyIndex += 4;

                                    if (keyTime == localStep)
                                    {
                                        // Same bit remapping as when setting flags, so both ops
                                        // name flag 0x08 the same way.
                                        if ((flagMask & 0x00800000) != 0)
                                        {
                                            flagMask &= ~0x00800000;
                                            flagMask |= 0x00000008;
                                        }

                                        targetActor.flags &= ~flagMask;
                                    }
                                    break;

                                case 32:
                                    // The 2-byte argument is skipped and nothing else happens.
                                    keyIndex += 2;
                                    break;

                                case 34:

                                    short actorId = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    short actorCommand = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    if (keyTime == localStep)
                                    {
                                        switch (actorCommand)
                                        {
                                            case 0:
                                                // This reassigns targetActor. The movement step at
                                                // the end of this command then acts on this actor.
                                                if ((targetActor = findActor(actorId)) != null)
                                                {
                                                    targetActor.activate();
                                                }
                                                break;

                                            case 1:
                                                if ((targetActor = findActor(actorId)) != null)
                                                {
                                                    targetActor.setActive(false);
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                    break;

                                case 38:
                                    int overlayType = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    int overlayStep = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    if (keyTime == localStep)
                                    {
                                        // The sign of the type is ignored, so -13 acts like 13.
                                        if (overlayType < 0)
                                            overlayType = -overlayType;

                                        switch (overlayType)
                                        {
                                            case 1:
                                                setOverlay((byte) 6, overlayStep);
                                                player.handleEvent(null, 26, 0, 0, 0);
                                                break;

                                            case 8:
                                                // Resets the row count that type 9 of opcode 39
                                                // appends to.
                                                scriptMenuCount = 0;
                                                selectedIndex = 0;
                                                break;

                                            case 10:
                                                setOverlay((byte) 24, overlayStep);
                                                break;

                                            case 18:
                                                if (overlayStep == -1)
                                                {
                                                    Player2.stepIndex = 0;
                                                    Player2.stepTarget = -1;
                                                }
                                                break;

                                            case 19:
                                                // autoPlay is set for every step value, not only for
                                                // 0.
                                                autoPlay = true;

                                                if (overlayStep == 0)
                                                {
                                                    if (activeTarget == player)
                                                    {
                                                        autoPlay = true;
                                                        player.beginScene();
                                                    }
                                                } else if (overlayStep == 1)
                                                {
                                                    if (activeTarget == secondPlayer)
                                                    {
                                                        player.endScene();
                                                    }
                                                }
                                                break;

                                            case 13:
                                                if (overlayStep == 0)
                                                {
                                                    effectsVisible = false;

                                                    setCameraTarget(player, false, 0);
                                                    bonusActor.setAnimation(1, -1);

                                                    bonusActor.speed = 0;

                                                    player.flags &= ~0x00000008;

                                                } else
                                                {
                                                    effectsVisible = true;

                                                    setCameraTarget(bonusActor, false, 0);
                                                    bonusActor.setAnimation(2, -1);

                                                    player.flags |= 0x00000008;
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                    break;

                                case 35:

                                    short objectId = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    short eventType = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    short labelTextId = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    if (keyTime == localStep)
                                    {
                                        switch (eventType)
                                        {
                                            case 6:
                                                if (objectId == 0)
                                                {
                                                    clearFocus();
                                                } else
                                                {
                                                    showObjectLabel(objectId, labelTextId, 0, true, 2);
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                    break;

                                case 36:

                                    objectId = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    eventType = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    labelTextId = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    short labelMode = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    if (keyTime == localStep)
                                    {
                                        switch (eventType)
                                        {
                                            case 6:
                                                if (objectId == 0)
                                                {
                                                    clearFocus();
                                                } else
                                                {
                                                    showObjectLabel(objectId, labelTextId, labelMode, true, 2);
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                    break;

                                case 39:

                                    short cmdType = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;
                                    short arg1 = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;
                                    short arg2 = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    if (keyTime == localStep)
                                    {
                                        switch (cmdType)
                                        {
                                            case 1:

                                                if (arg1 > 92)
                                                {
                                                    activeLayer = 2;
                                                    setCommandValue(2, 2, 1, arg1);
                                                    setCommandValue(activeLayer, 2, 2, 1);
                                                    setCommandValue(activeLayer, 3, 1, arg2);
                                                    setCommandValue(activeLayer, 3, 2, 2);
                                                    setCommandValue(activeLayer, 3, 7, 1);
                                                    setCommandValue(activeLayer, 3, 9, 0);
                                                } else
                                                {
                                                    activeLayer = 8;
                                                    setCommandValue(8, 2, 1, arg1);
                                                    setCommandValue(activeLayer, 2, 2, 1);
                                                    setCommandValue(activeLayer, 3, 1, arg2);
                                                    setCommandValue(activeLayer, 3, 2, 2);
                                                    setCommandValue(activeLayer, 3, 7, 1);
                                                    setCommandValue(activeLayer, 3, 9, 0);

                                                    if (arg1 > 90)
                                                    {
                                                        // Stores the amount above 90: arg1 91 gives 1, and
                                                        // 92 gives 2.
                                                        setCommandValue(activeLayer, 4, 2, arg1 - 90);
                                                    } else
                                                    {
                                                        setCommandValue(activeLayer, 4, 2, -1);
                                                    }
                                                }

                                                // Passes the track index as the overlay argument.
                                                setOverlay((byte) 6, index);

                                                if (activeTarget != null)
                                                {
                                                    activeTarget.handleEvent(null, 26, 0, 0, 0);
                                                }
                                                break;

                                            case 9:

                                                // Appends one row of itemStride ints, with arg1 in
                                                // column 0 and arg2 in column cinematicColumn. Rows
                                                // accumulate until type 8 of opcode 38 resets
                                                // scriptMenuCount.
                                                scriptMenuItems[scriptMenuCount * itemStride] = arg1;
                                                scriptMenuItems[scriptMenuCount * itemStride + cinematicColumn] = arg2;
                                                scriptMenuCount++;
                                                break;

                                            case 11:

                                                startShake(arg1, arg2);
                                                break;

                                            case 12:

                                                setOverlay((byte) 17, arg1);
                                                break;

                                            case 14:

                                                // arg1 0 leaves everything unchanged. A non-zero
                                                // arg2 only sets defaultAction.
                                                if (arg1 != 0)
                                                {
                                                    defaultAction = arg2;
                                                    if (arg2 == 0)
                                                    {
                                                        if (arg1 == -1)
                                                            currentLabelId = activeQuest;
                                                        else if (activeQuest >= 0)
                                                        {
                                                            currentLabelId = activeQuest;
                                                            queuedLabelId = arg1;
                                                        } else
                                                            currentLabelId = arg1;
                                                    }
                                                }
                                                break;

                                            case 15:

                                                puzzleSet = arg2;
                                                setOverlay((byte) 24, letterboxClosePhase);
                                                setScreen(11);
                                                break;

                                            case 17:
                                                // Only one such entity is kept. The previous one is
                                                // released before the new one is created.
                                                if (lastEntity != null)
                                                {
                                                    lastEntity.setState(-2);
                                                    lastEntity = null;
                                                }

                                                (lastEntity = createEntity(68, 19, 0, 0)).setScreenPos(arg1, arg2);
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                    break;

                                case 101:

                                    short textId = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;
                                    short textX = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;
                                    short textY = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    if (keyTime == localStep)
                                    {
                                        // A negative text id only clears focus. The break leaves
                                        // the opcode switch, not the key loop.
                                        if (textId < 0)
                                        {
                                            clearFocus();
                                            break;
                                        }

                                        if (menuWidget != null)
                                        {
                                            menuWidget = null;
                                        }

                                        // Lines are measured at width 120, the same width stored
                                        // as value 5 of row 0.
                                        short lineCount = fonts[1].measureText(getLocalizedText(2, textId), 120)[0];

                                        activeLayer = 1;
                                        setCommandValue(1, 1, 1, textId);
                                        setCommandValue(activeLayer, 1, 2, 2);
                                        setCommandValue(activeLayer, 1, 3, textX);
                                        setCommandValue(activeLayer, 1, 4, textY);

                                        setCommandValue(activeLayer, 0, 1, textId);
                                        setCommandValue(activeLayer, 0, 2, 2);
                                        setCommandValue(activeLayer, 0, 3, textX);
                                        setCommandValue(activeLayer, 0, 4, textY);
                                        setCommandValue(activeLayer, 0, 6, lineCount);
                                        setCommandValue(activeLayer, 0, 5, 120);

                                        if (bonusStage)
                                        {
                                            setCommandValue(activeLayer, 1, 5, 17);
                                        } else
                                        {
                                            setCommandValue(activeLayer, 1, 5, 33);
                                        }
                                    }
                                    break;

                                case 102:

                                    if (localStep == keyTime)
                                    {
                                        pendingLayer = 0;
                                    }
                                    break;

                                case 103:

                                    short checkpoint = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    // Unlike most ops, this one fires on every step at or after
                                    // its key while the key is still scanned. The checkpoint and
                                    // time stamp are set again each time.
                                    if (localStep >= keyTime)
                                    {
                                        checkpointIndex = checkpoint;

                                        // Records the frame count at which the checkpoint was
                                        // reached.
                                        checkpointFrame = GameCanvas.stateFrame;

                                        if (spawnTable[checkpointIndex][0] == 0)
                                        {
                                            setSpawnEntry(checkpointIndex, 3, 0);
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }

                        // A key without a position op never becomes the target, so the scan goes
                        // on to the next key.
                        if (!applyNow)
                        {
                            continue;
                        }

                        // Reaching a position key on this very step does not finish the track if
                        // more keys follow. If the following key is due on the next step, its
                        // offset is stored as the new starting point.
                        if (localStep == keyTime && keyIndex < command.length - 2)
                        {
                            completed = 0;

                            if (localStep + 1 == GameCanvas.readShort(command, keyIndex))
                            {
                                GameCanvas.writeShort(command, command.length - 2, (short) keyIndex);
                            }
                        }

                        // Only the first key that sets a position at or after the current step
                        // becomes the move target. Later keys wait for later steps.
                        break;
                    }

                    // move the camera or the actor towards the next key position
                    if (mode == 1)
                    {
                        cameraTrackCount++;
                        cameraState = 1;

                        if (targetTime >= 0)
                        {
                            // The camera works in whole units. Each step it moves 1/(targetTime -
                            // localStep + 1) of the remaining distance, and the divisor is 1 at
                            // the key, so it lands exactly on the point. From 0 towards 100 with
                            // the key at step 4: step 0 moves 100/5 = 20, step 1 moves 80/4 = 20,
                            // and so on.
                            cameraX += (targetX - cameraX) / ((targetTime - localStep) + 1);
                            cameraY += (targetY - cameraY) / ((targetTime - localStep) + 1);
                        }
                    } else if (targetActor != null && targetTime >= 0)
                    {
                        // Actor positions are fixed-point with 8 fractional bits, so the key point
                        // is shifted left by 8 first: key x 10 becomes 2560. As with the camera,
                        // each step covers 1/(steps left) of the remaining distance, so the actor
                        // lands exactly on the point at step targetTime.
                        targetActor.posX += ((targetX << 8) - targetActor.posX) / ((targetTime - localStep) + 1);
                        targetActor.posY += ((targetY << 8) - targetActor.posY) / ((targetTime - localStep) + 1);

                        targetActor.updatePosition();
                    }
                }


                if (completed != 0)
                {
                    // The track is finished first and then restarted when bit 0x02 is set, so
                    // looping tracks start over.
                    finishCinematic(index);

                    if ((cinematicFlags[index] & 2) != 0)
                        startCinematic(index);
                }
            }

            index++;
        }

        return progress;
    }

    private static void drawLoadingScreen(boolean framePulse, int loadingTimer2)
    {
        GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

        waitSprite.paintFrame(GameCanvas.graphics, 0, 0, 107, 0);

        if (GameCanvas.stateFrame < 75)
        {
            // waitAnimTable holds three entries per stage. Entry 2 is the animation played during the
            // first 75 frames, and entry 1 is the loop shown afterwards.
            int anim = waitAnimTable[stage * 3 + 2];

            // the first stage in mode 1 uses its own animation
            if (stage == 0 && mode2 == 1) anim = 2;

            // A negative entry means no animation is drawn during the first 75 frames.
            if (anim >= 0)
            {
                int lastFrame = waitSprite.getFrameCount(anim) - 1;
                // The frame follows the share of the 75 frames elapsed, capped at the last frame.
                // With 10 frames (last 9), frame count 40 gives 40*9/75 = 4.
                int frame = GameCanvas.min(lastFrame, (GameCanvas.stateFrame * lastFrame) / 75);
                waitSprite.paint(GameCanvas.graphics, anim, frame, 0, 107, 0);
            }
        }

        if (GameCanvas.stateFrame >= 75)
        {
            int anim = waitAnimTable[stage * 3 + 1];

            // the first stage in mode 1 uses its own animation
            if (stage == 0 && mode2 == 1) anim = 16;

            // Elapsed time carries across calls, so a slow frame can advance several animation
            // frames and the leftover time is kept. Frame durations are multiplied by 100 before
            // the comparison.
            waitFrameTime += GameCanvas.frameTime;

            int frameDuration = waitSprite.getFrameDuration(anim, waitFrame) * 100;

            while (waitFrameTime >= frameDuration)
            {
                waitFrameTime -= frameDuration;

                // After the last frame the loop wraps to frame 0.
                if (waitFrame < waitSprite.getFrameCount(anim) - 1) waitFrame++;
                else waitFrame = 0;

                frameDuration = waitSprite.getFrameDuration(anim, waitFrame) * 100;
            }

            waitSprite.paint(GameCanvas.graphics, anim, waitFrame, 0, 107, 0);
        }

        int textKey = 107 + stage;

        setCommandValue(7, 3, 1, textKey);

        short lineCount = fonts[1].measureText(getLocalizedText(1, textKey), 220)[0];

        // Centres the text block vertically in a 120-pixel band starting at y 247. With line
        // height plus spacing 20 and 3 lines, y = 247 + (120 - 60)/2 = 277.
        setCommandValue(7, 3, 4, 247 + ((120 - ((fonts[1].getLineHeight()) + (fonts[1].getLineSpacing())) * lineCount) >> 1));
        runScript(7);

        fillColorRect(/*LOAD_PAGE_COLOR2*/15784024, 0, 107, 240, 1);
        fillColorRect(/*LOAD_PAGE_COLOR1*/13666328, 0, 108, 240, 1);
        fillColorRect(/*LOAD_PAGE_COLOR2*/15784024, 0, 257, 240, 1);
        fillColorRect(/*LOAD_PAGE_COLOR1*/13666328, 0, 256, 240, 1);

        // The tip changes with attempts, starting at text id 281.
        String wrappedTip = fonts[0].wrapText(getLocalizedText(1, 281 + attempts), 240);
        fonts[0].drawString(GameCanvas.graphics, wrappedTip, 120, 70, 3);

        fonts[0].reset(0);

        // Up to and including frame 75 the progress bar is shown, so frame 75 shows 100%. After
        // that the prompt below replaces it.
        if (GameCanvas.stateFrame <= 75)
        {
            drawProgressBar(GameCanvas.stateFrame, 75);
            return;
        }

        // The prompt blinks: visible for 5 frames, hidden for 5.
        if (GameCanvas.stateFrame % 10 < 5)
        {
            fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 322), GameCanvas.getScreenWidth() >> 1, 390, 17);
        }
    }

    private static void drawProgressBar(int current, int max)
    {
        final int barWidth = 120;
        final int barX = 60;
        final int barY = 390;

        // max must not be 0. For example, current 30 of 75 fills 30*120/75 = 48 pixels, and the
        // label reads 40%.
        int fill = (current * barWidth) / max;

        GameCanvas.setColor(0);
        // Clears the bar area before the outline is drawn over it.
        GameCanvas.fillRect(barX, barY + 1, barWidth + 1, 9);

        GameCanvas.setColor(0x95750D);

        GameCanvas.drawLine(barX, barY, barX + barWidth, barY);
        GameCanvas.drawLine(barX - 1, barY + 1, barX - 1, barY + 8);
        GameCanvas.drawLine(barX + barWidth + 1, barY + 1, barX + barWidth + 1, barY + 8);
        GameCanvas.drawLine(barX, barY + 9, barX + barWidth, barY + 9);

        // paletteA paints the whole track first, then paletteB paints the filled part on top. Rows
        // start at barY+2 and the lower outline is at barY+9, so a palette longer than 7 rows
        // reaches the outline.
        fillRows(barX + 1, barY + 2, barWidth - 2, paletteA);
        // Below 3 pixels the filled part would have zero or negative width, so it is skipped.
        if (fill > 2) fillRows(barX + 1, barY + 2, fill - 2, paletteB);

        if (fonts[0] != null)
            fonts[0].drawString(GameCanvas.graphics, "" + (current * 100) / max + "%", barX + 60, barY + 15, 17);
    }


    private static void fillRows(int x, int y, int width, int[] rowColors)
    {
        // One horizontal line per palette entry, so an empty palette draws nothing.
        final int height = rowColors.length;
        for (int i = 0; i < height; i++)
        {
            GameCanvas.setColor(rowColors[i]);
            GameCanvas.drawLine(x, y + i, x + width, y + i);
        }
    }

	private static void buildActors() {
		// initial set of sprite banks the level needs
		if(bonusStage) {
			flagBits = 1271593789161754L;
		} else {
			flagBits = 1289198864302363L;
		}
		actors = new Actor[650];
		actorCount = 0;
		gridCells = new int[30][];
		gridCellCount = 0;

		// Each record is a length byte followed by that many little-endian 16-bit values: type,
		// id, x, y, flags, then an optional initial state and extra data.
		int pos = 0;
		while(pos < fileBuffer.length) {
			int entryLen = fileBuffer[pos++];
			short[] entry = new short[entryLen];
			for(int i = 0; i < entryLen; i++) {
				entry[i] = (short)((fileBuffer[pos++] & 0xFF) + (fileBuffer[pos++] << 8));
			}
			Actor a;
			switch(entry[0]) {
				case 13:
				case 16:
				case 32:
				case 43:
				case 53:
				case 60:
				case 62:
				case 69:
					// Counts toward baseHp unless flag bit 0x20 is set. Stage 0 with mode2 1 never
					// counts.
					if(stage != 0 || mode2 != 1) {
						if((entry[4] & 0x20) == 0) {
							++baseHp;
						}
					}
					a = new Effects();
					break;
				case 27:
					// Coins count toward burstCount as the records above count toward baseHp.
					if(stage != 0 || mode2 != 1) {
						if((entry[4] & 0x20) == 0) {
							++burstCount;
						}
					}
					a = new Actor();
					break;
				default:
					a = new Actor();
					break;
				case 1:
					a = player = new Player2();
					player.maxHealth = player.health = 100;

					if(GameCanvas.state != 1) {
						setCameraTarget(a, true, 0);
					}

					break;
				case 63:
					if(stage != 0 || mode2 != 1) {
						if((entry[4] & 0x20) == 0) {
							++baseHp;
						}
					}
					// Bit 48 makes command 60 load sprite bank 48.
					flagBits |= 0x1000000000000L;
					a = anchor = new Effects();
					anchor.linkId = -1;
					break;
				case 29:
					a = secondPlayer = new BossActor();
					break;
				case 46:
					a = bonusActor = new BonusActor();
					break;
				case 47:
					a = backgroundEntity = new BackgroundActor();
					break;
			}
			a.type = entry[0];
			a.id = entry[1];
			a.data = entry;
			a.posX = GameCanvas.toFixed(a.data[2]);
			a.posY = GameCanvas.toFixed(a.data[3]);
			a.flags |= a.data[4] & 0xFFFF;
			bindSprite(entry[0], a);
			if(a.data.length > 5 && a.sprite != null) {
				a.setAnimation(a.data[5], -1);
			}

			if(GameCanvas.state != 1) {
				a.startTile = getTileAt(GameCanvas.fromFixed(a.posX), GameCanvas.fromFixed(a.posY));
			}

			// Type 4 records become rectangles (x, y, x + width, y + height) rather than actors,
			// and type 7 records are dropped. gridCells holds at most 30 rectangles and actors
			// holds at most 650.
			if(a.type == 4) {
				gridCells[gridCellCount] = new int[5];
				gridCells[gridCellCount][0] = a.posX;
				gridCells[gridCellCount][1] = a.posY;
				gridCells[gridCellCount][2] = a.posX + GameCanvas.toFixed(a.data[5]);
				gridCells[gridCellCount][3] = a.posY + GameCanvas.toFixed(a.data[6]);
				++gridCellCount;
			} else if(a.type != 7) {
				actors[actorCount++] = a;
			}
		}
		sortActors(0);
		new StringBuffer().append("actor count:").append(actorCount);
	}

	/**
	 * Expects actors sorted by ascending, distinct, positive ids, with idBase as left by
	 * sortActors. Index i can then hold an id no larger than idBase + i, and no smaller than i +
	 * 1. That bounds the search to between targetId - idBase and targetId. Returns null for ids of
	 * zero or below.
	 */
	public static Actor findActor(int targetId) {
		if(targetId <= 0) {
			return null;
		}
		int hi = Math.min(actorCount - 1, targetId);
		int lo = Math.max(0, targetId - idBase - 1);
		int mid = hi;
		while(lo <= hi) {
			int midId;
			if((midId = actors[mid].id) > targetId) {
				hi = mid;
			} else if(midId < targetId) {
				lo = mid;
			} else {
				return actors[mid];
			}
			int newMid = (lo + hi) / 2;
			if(mid == newMid) {
				break;
			}
			mid = newMid;
		}
		return null;
	}

	public static void removeActor(Actor a) {
		// Fills the hole with the last actor, then re-sorts from the slot before it so findActor
		// keeps working.
		for(int i = actorCount; --i >= 0; ) {
			if(actors[i] == a) {
				actorCount--;
				actors[i] = actors[actorCount];
				actors[actorCount] = null;
				sortActors(Math.max(i - 1, 0));
				return;
			}
		}
	}

	private static void sortActors(int startIdx) {
		for(int i = startIdx; i < actorCount - 1; i++) {
			for(int j = i; j < actorCount; j++) {
				if(actors[i].id > actors[j].id) {
					Actor temp = actors[i];
					actors[i] = actors[j];
					actors[j] = temp;
				}
			}
		}
		// idBase is the id the first actor would have if ids had no gaps. For example, ids 3, 4, 5
		// give 5 - 3 + 1 = 3.
		idBase = actors[actorCount - 1].id - actorCount + 1;
	}
	private static void setStage(int s) {
		stage = s;
		if(s == 8 || s == 10) {
			bonusStage = true;
		} else {
			bonusStage = false;
		}
	}

	/**
	 * Runs one loading step per call and returns true only once cmd passes 75. The order that
	 * works is 9 (level bytes), 10 (actors and flagBits), 12 to 71 (sprite banks), 72, 73, 74
	 * (bind sprites and camera), then 75 (start). Commands 0 or below, and 7, do nothing beyond
	 * returning false.
	 */
	private static boolean loadLevelStep(int cmd) {
		Sprite sprite;
		if(cmd == 1) {
			if(GameCanvas.state == 9) {
				resetCounters(true);
			}
		} else if(cmd == 2) {
			GameCanvas.loadTexts(languagePath, 1, 2 + stage);
		} else if(cmd < 3 || cmd >= 8) {
			if(cmd >= 8 && cmd < 9) {
				// levelNames holds two names per stage, and only the even one is used here.
				GameCanvas.openPackage(levelNames[stage << 1]);
				if(bonusStage) {
					loadTileLayer(4, 3, tileSprites[3], 3, false);
					loadTileLayer(2, 0, tileSprites[3], -1, true);
				} else {
					// Each stage has three tileSpriteEntries slots, for tileSprites 1, 2 and 3, and -1
					// marks an absent layer. The layer set chosen here depends on whether slot 3
					// exists.
					if(tileSpriteEntries[stage * 3 + 2] == -1) {
						loadTileLayer(4, 1, tileSprites[1], 1, false);
						loadTileLayer(2, 0, tileSprites[1], 1, true);
						loadTileLayer(7, 2, tileSprites[2], 1, false);
					} else {
						loadTileLayer(10, 3, tileSprites[3], 3, false);
						loadTileLayer(4, 1, tileSprites[1], -1, false);
						loadTileLayer(2, 0, tileSprites[1], -1, true);
						loadTileLayer(7, 2, tileSprites[2], -1, false);
					}
				}

				GameCanvas.closePackage();
				zoneWidth = AnimatedActor.getZoneWidth(0);
				zoneHeight = AnimatedActor.getZoneHeight(0);
				zoneX = AnimatedActor.getZoneX(0);
				zoneY = AnimatedActor.getZoneY(0);
			} else if(cmd == 9) {
				GameCanvas.openPackage(levelNames[stage << 1]);
				byte[] levelBytes = GameCanvas.readEntry(0);
				byte[] cinematicBytes = GameCanvas.readEntry(1);
				GameCanvas.closePackage();
				fileBuffer = levelBytes;
				loadCinematics(cinematicBytes);
			} else if(cmd == 11) {
				GameCanvas.openPackage("/6");
			} else if(cmd < 72 && cmd > 11) {
				int spriteIdx = cmd - 12;
				// Bank i is loaded by command 12 + i only if bit i of flagBits is set. Those bits
				// come from buildActors and bindSprite, so command 10 must run before these
				// commands.
				if(spriteIdx < 52 && (flagBits & 1L << spriteIdx) != 0L && (spriteIdx != 21 || stage != 0)) {
					initSprite(spriteIdx);
				}
			} else if(cmd == 72) {
				GameCanvas.closePackage();
				// Bit 14 means bank 14 is loaded, which these frames are taken from.
				if(!bonusStage && (flagBits & 0x4000L) != 0L) {
					for(int frame = 44; frame <= 46; frame++) {
						int tint = 0x3D8BC4;
						sprite = sprites[14];
						Image image = sprite.images[0][frame];
						int imgW = image.getWidth();
						int imgH = image.getHeight();
						int[] rgbData = new int[imgW * imgH];
						image.getRGB(rgbData, 0, imgW, 0, 0, imgW, imgH);

						// the blue channel becomes the alpha over a fixed colour
						for(int row = 0; row < imgH; row++) {
							for(int col = 0; col < imgW; col++) {
								rgbData[row * imgW + col] = (rgbData[row * imgW + col] & 0xFF) << 24 | tint;
							}
						}
						sprite.images[0][frame] = Image.createRGBImage(rgbData, imgW, imgH, true);
					}
				}
			} else if(cmd == 73) {
				if(bonusStage) {
					GameCanvas.openPackage("/7");
					background = createImage(0);
					images = new Image[79];
					GameCanvas.closePackage();
					cachedRows = new int[87 * 79];
					pixelBuffer = new int[5000 * 3];
					if(background != null) {
						shiftRows(background, cachedRows, 0, 87, 0, 0, 87, 79);
						background = null;
						GameCanvas.freeResourceData();
						int[] srcPixels = cachedRows;
						Image[] dstImages = images;
						int dstIdx = 0;
						bonusCount2 = 0;
						// one-pixel-high images of growing width, each a source row of 87 pixels
						// stretched to dstW / 2 pixels with linear filtering in 8.8 fixed point
						for(int dstW = 20; dstW <= 332; dstW += 4) {
							// There are 79 widths (20 to 332 in steps of 4), one per source row
							// and one per slot of images. The modulo keeps srcRow below 79, so the
							// while loop below never runs.
							int srcRow = ((dstW - 20) / 4) % 79;
							int[] dstRow = Sprite.pixelData;
							// 44544 is 174 * 256. Over dstW / 2 output columns this advances
							// exactly 87 source pixels, one full row. For example, at dstW = 20
							// the step is 2227 and 10 columns cover about 87 pixels.
							int step = 44544 / dstW;
							while(srcRow >= 79) {
								srcRow -= 79;
							}
							int srcPos = srcRow * 87 << 8;
							for(int col = 0; col < dstW >> 1; col++) {
								int color = srcPixels[srcPos >> 8];
								// Skips blending on the last pixel of a row so it never reads the
								// first pixel of the next row.
								if(((srcPos >> 8) + 1) % 87 != 0) {
									int next = srcPixels[(srcPos >> 8) + 1];
									// frac is always 0 to 255. Red, green and blue are mixed by it
									// and alpha is forced opaque.
									int frac = srcPos & 0xFF;
									int blended;
									if(frac <= 0) {
										blended = color;
									} else if(frac >= 256) {
										blended = next;
									} else {
										blended = 0xFF000000;
										for(int mask = 0xFF0000; mask > 0; mask >>= 8) {
											blended |= (next & mask) * frac + (color & mask) * (256 - frac) >> 8 & mask;
										}
									}
									color = blended;
								}
								dstRow[col] = color;
								srcPos += step;
							}
							dstImages[dstIdx++] = Image.createRGBImage(Sprite.pixelData, dstW >> 1, 1, false);
						}
					}

					framePixels = new int[8][][];
					frameHeaders = new int[8][][];
					// Bits 43 and 18 guard sprites[43] and sprites[18], which exist only if their
					// bank was loaded.
					if((flagBits & 0x80000000000L) != 0L) {
						int frameCount = sprites[43].frameRows.length;
						framePixels[6] = new int[frameCount][];
						frameHeaders[6] = new int[frameCount][];

						for(int frame = 0; frame < frameCount; frame++) {
							// renderToPixels leaves its pixels in Sprite.pixelData, and its
							// result holds width and height at [1] and [2]. The copy must happen
							// before the next render overwrites the shared buffer.
							frameHeaders[6][frame] = renderToPixels(62, sprites[43], frame, 0);
							framePixels[6][frame] = new int[frameHeaders[6][frame][1] * frameHeaders[6][frame][2]];
							System.arraycopy(Sprite.pixelData, 0, framePixels[6][frame], 0, framePixels[6][frame].length);
						}

						sprites[43].freeDecodeBuffers();
						sprites[43].dropImages(0, -1);
					}
					framePixels[5] = new int[1][];
					frameHeaders[5] = new int[1][];

					frameHeaders[5][0] = renderToPixels(24, sprites[17], 0, 6);
					framePixels[5][0] = new int[frameHeaders[5][0][1] * frameHeaders[5][0][2]];
					System.arraycopy(Sprite.pixelData, 0, framePixels[5][0], 0, framePixels[5][0].length);

					int frameCount;
					if((flagBits & 0x40000L) != 0L) {
						frameCount = sprites[18].getFrameCount(9);
						framePixels[2] = new int[frameCount][];
						frameHeaders[2] = new int[frameCount][];

						for(int frame = 0; frame < frameCount; frame++) {
							frameHeaders[2][frame] = renderToPixels(25, sprites[18], 9, frame);
							framePixels[2][frame] = new int[frameHeaders[2][frame][1] * frameHeaders[2][frame][2]];
							System.arraycopy(Sprite.pixelData, 0, framePixels[2][frame], 0, framePixels[2][frame].length);
						}

						sprites[18].freeDecodeBuffers();
						sprites[18].dropImages(0, -1);
					}
					frameCount = sprites[8].getFrameCount(42);
					framePixels[3] = new int[frameCount][];
					frameHeaders[3] = new int[frameCount][];

					for(int frame = 0; frame < frameCount; frame++) {
						frameHeaders[3][frame] = renderToPixels(94, sprites[8], 42, frame);
						framePixels[3][frame] = new int[frameHeaders[3][frame][1] * frameHeaders[3][frame][2]];
						System.arraycopy(Sprite.pixelData, 0, framePixels[3][frame], 0, framePixels[3][frame].length);
					}

					frameCount = sprites[8].getFrameCount(57);
					framePixels[7] = new int[frameCount][];
					frameHeaders[7] = new int[frameCount][];

					for(int frame = 0; frame < frameCount; frame++) {
						frameHeaders[7][frame] = renderToPixels(94, sprites[8], 57, frame);
						framePixels[7][frame] = new int[frameHeaders[7][frame][1] * frameHeaders[7][frame][2]];
						System.arraycopy(Sprite.pixelData, 0, framePixels[7][frame], 0, framePixels[7][frame].length);
					}

					framePixels[4] = new int[6][];
					frameHeaders[4] = new int[6][];

					for(int frame = 0; frame < 6; frame++) {
						frameHeaders[4][frame] = renderToPixels(93, sprites[8], frame + 36, 0);
						framePixels[4][frame] = new int[frameHeaders[4][frame][1] * frameHeaders[4][frame][2]];
						System.arraycopy(Sprite.pixelData, 0, framePixels[4][frame], 0, framePixels[4][frame].length);
					}

					sprites[8].freeDecodeBuffers();
					GameCanvas.freeResourceData();
					BackgroundActor.viewWidth = 320;
					cachedRows = null;
					GameCanvas.freeResourceData();
				}
			} else if(cmd == 10) {
				buildActors();
			} else if(cmd == 74) {
				for(int i = 0; i < actorCount; i++) {
					if(getPairValue(actors[i].type, 0) >= 0) {
						actors[i].sprite = sprites[getPairValue(actors[i].type, 0)];
					}
					bindSprite(actors[i].type, actors[i]);
					if(actors[i].data.length > 5 && actors[i].sprite != null) {
						actors[i].setAnimation(actors[i].data[5], -1);
					}
					actors[i].reset();
				}

				minScrollX = 0;
				// Scroll limits assume 20-pixel tiles and a 240 by 432 view. For example, a zone
				// 40 tiles wide gives a limit of 800 - 240 = 560.
				maxScrollX = AnimatedActor.getZoneWidth(0) * 20 - 240;
				minScrollY = 0;
				maxScrollY = AnimatedActor.getZoneHeight(0) * 20 - 432;
				// A saved tile position is applied only when both parts are positive. It is then
				// cleared so it is used once.
				if(entryX > 0 && entryY > 0) {

					player.setPosition(GameCanvas.toFixed(entryX), GameCanvas.toFixed(entryY), 0);
					entryX = entryY = 0;
					if(entryStep >= 0) {
						player.stepCount = entryStep;
						player.applyStep(0);
					}
				}
			} else if(cmd == 75) {
				loadState();
				if(mode2 != 1) {
					// dirOffsets holds a pair per stage, Y first and then X.
					Player2.spawnDirY = dirOffsets[(stage << 1) + 1];
					Player2.spawnDirX = dirOffsets[stage << 1];
				}

				if(GameCanvas.state == 9) {
					resetCounters(false);
					saveState(0);
					savedBurstCount = burstCount;
				}

				updateCamera();
				updateEntities(true);
				updateWorld();
				snapCamera = true;
				if(godMode) {
				}
			} else if(cmd > 75) {
				return true;
			}
		} else {
			int menuIdx = cmd - 3;
			if(menuIdx == 0) {
				GameCanvas.openPackage("/9");
			} else if(menuIdx == 1 && tileSpriteEntries[stage * 3] != -1) {
				tileSprites[1] = new Sprite();
				tileSprites[1].load(GameCanvas.readEntry(tileSpriteEntries[stage * 3]), 0);
				tileSprites[1].buildImages(0, 0, -1, -1);
				releaseSprite(tileSprites[1]);
				tileSprites[1].freeDecodeBuffers();
			} else if(menuIdx == 2 && tileSpriteEntries[stage * 3 + 1] != -1) {
				tileSprites[2] = new Sprite();
				tileSprites[2].load(GameCanvas.readEntry(tileSpriteEntries[stage * 3 + 1]), 0);
				tileSprites[2].buildImages(0, 0, -1, -1);
				releaseSprite(tileSprites[2]);
				tileSprites[2].freeDecodeBuffers();
			} else if(menuIdx == 3) {
				if(tileSpriteEntries[stage * 3 + 2] != -1) {
					tileSprites[3] = new Sprite();
					tileSprites[3].load(GameCanvas.readEntry(tileSpriteEntries[stage * 3 + 2]), 0);
					tileSprites[3].buildImages(0, 0, -1, -1);
					releaseSprite(tileSprites[3]);
					tileSprites[3].freeDecodeBuffers();
				}

				GameCanvas.closePackage();
			}

			System.gc();
		}
		return false;
	}

	/**
	 * Counts cells row by row. An index past the end gives 0.
	 */
	private static int stageAt(int idx) {
		int count = 0;
		for(int row = 0; row < stageRows.length; row++) {
			for(int col = 0; col < stageRows[row].length; col++) {
				if(count == idx) {
					return stageRows[row][col];
				}
				count++;
			}
		}
		return 0;
	}

	/**
	 * Returns the row of the first match, or 0 when val is absent, which cannot be told apart from
	 * row 0.
	 */
	private static int rowIndexOf(int val) {
		int count = 0;
		for(int row = 0; row < stageRows.length; row++) {
			for(int col = 0; col < stageRows[row].length; col++) {
				if(stageRows[row][col] == val) {
					return count;
				}
			}
			count++;
		}
		return 0;
	}

	private static int columnIndexOf(int val) {
		for(int row = 0; row < stageRows.length; row++) {
			for(int col = 0; col < stageRows[row].length; col++) {
				if(stageRows[row][col] == val) {
					return col;
				}
			}
		}
		return 0;
	}

	private static int getNextStage() {
		// Row 0 is skipped, so attempts 0 reads row 1.
		return stageRows[attempts + 1][0];
	}

	private static int rowOf(int val) {
		for(int row = 0; row < stageRows.length; row++) {
			for(int col = 0; col < stageRows[row].length; col++) {
				if(stageRows[row][col] == val) {
					return row;
				}
			}
		}
		return 0;
	}

	/**
	 * Type 1 always gets bank 0. Otherwise a negative getPairValue means no sprite.
	 */
	private static void bindSprite(int type, Actor a) {
		a.sprite = null;
		if(1 == type) {
			a.sprite = sprites[0];
		}

		int spriteType = getPairValue(a.type, 0);
		if(a.sprite == null && spriteType >= 0) {
			a.sprite = sprites[spriteType];
			// Records the bank so its load command will run. Banks 12, 25 and 37 also request
			// companion banks 35 and 36.
			flagBits |= 1L << spriteType;
			if(spriteType == 25 || spriteType == 12) {
				flagBits |= 0x800000000L;
			}

			if(spriteType == 37) {
				flagBits |= 0x1000000000L;
			}
		}
	}

	/**
	 * The player (type 1) and type 3 are ordered by depth when they overlap at different depths.
	 * Everything else is ordered by y, with depth breaking ties.
	 */
	private static boolean isBehind(Actor a, Actor b) {
		if((a.type == 3 && b.type == 1) || (b.type == 3 && a.type == 1)) {
			if(a.depth != b.depth && a.overlaps(b.getBounds())) {
				if(a.depth < b.depth) {
					return true;
				}
			} else {
				if(a.posY < b.posY) {
					return true;
				}
				if(a.posY == b.posY && a.depth < b.depth) {
					return true;
				}
			}
		} else {
			if(a.posY < b.posY) {
				return true;
			}
			if(a.posY == b.posY && a.depth < b.depth) {
				return true;
			}
		}
		return false;
	}
    private static byte[][][] levelBytes;
    private static boolean gridInitialized;
    private static int[] gridCost;
    private static int[] gridParent;

    /**
     * Rebuilds drawQueue in three bands that are drawn in queue order. Entities with 0x1000 come
     * first, then ordinary entities, then 0x800 entities sorted by ascending posY, so those end up
     * on top. frontEnd and middleEnd mark where the bands end, and an insert into the first band
     * shifts both. Entities with 0x4000 are drawn at once and never queued.
     */
    private static void sortEntities()
    {
        drawQueue.removeAllElements();

        int frontEnd = 0;
        int middleEnd = 0;

        for (int index = 0; index < entities.size(); ++index) {
            Actor entity;
            // An entity is skipped when any of the 0x8000008 bits is set or it is hidden. In a
            // bonus stage it is also skipped when its pixel y lies outside cameraY..cameraY+432.
            if (((entity = (Actor) entities.elementAt(index)).flags
                    & 0x8000008) == 0 && entity.isVisible()
                    && (!bonusStage || GameCanvas.fromFixed(entity.posY) <= cameraY + 432
                    && GameCanvas.fromFixed(entity.posY) >= cameraY)) {
                layoutSprite(entity);
                // Types 35 and 57 are sorted with a temporary y offset
                if (entity.type == 35) {
                    entity.posY += GameCanvas.toFixed(40);
                } else if (entity.type == 57) {
                    entity.posY += GameCanvas.toFixed(25);
                }

                // y already includes the type 35/57 shift. Each iteration must undo the shift at
                // its end, or these entities would drift 40 or 25 pixels down every frame.
                int y = entity.posY;
                if ((entity.flags & 0x4000) != 0) {
                    entity.draw();
                } else if ((entity.flags & 0x800) != 0) {
                    int pos;
                    for (pos = middleEnd; pos < drawQueue.size() && y >= ((Actor) drawQueue
                            .elementAt(pos)).posY; ++pos) {
                        ;
                    }

                    drawQueue.insertElementAt(entity, pos);
                } else if ((entity.flags & 0x1000) == 0) {
                    int pos;
                    for (pos = frontEnd; pos < middleEnd; ++pos) {
                        Actor other;
                        // Queued entities have had their shift removed. It is reapplied around
                        // isBehind so both sides are compared at the same offset, then removed
                        // again before any break.
                        if ((other = (Actor) drawQueue.elementAt(pos)).type == 35) {
                            other.posY += GameCanvas.toFixed(40);
                        } else if (other.type == 57) {
                            other.posY += GameCanvas.toFixed(25);
                        }

                        boolean behind = isBehind(entity, other);
                        if (other.type == 35) {
                            other.posY -= GameCanvas.toFixed(40);
                        } else if (other.type == 57) {
                            other.posY -= GameCanvas.toFixed(25);
                        }

                        // The new entity goes in front of the first queued entity that isBehind
                        // reports, so it is drawn earlier.
                        if (behind) {
                            break;
                        }
                    }

                    drawQueue.insertElementAt(entity, pos);
                    ++middleEnd;
                } else {
                    int pos;
                    // The first band is ordered by isBehind alone, with no 35/57 shift on either
                    // side.
                    for (pos = 0; pos < frontEnd
                            && !isBehind(entity, (Actor) drawQueue.elementAt(
                            pos)); ++pos) {
                        ;
                    }

                    drawQueue.insertElementAt(entity, pos);
                    ++frontEnd;
                    ++middleEnd;
                }

                if (entity.type == 35) {
                    entity.posY -= GameCanvas.toFixed(40);
                } else if (entity.type == 57) {
                    entity.posY -= GameCanvas.toFixed(25);
                }
            }
        }

        for (int index = 0; index < drawQueue.size(); ++index) {
            // An exception from one entity's draw is swallowed, so the rest of the queue still
            // draws this frame.
            try {
                ((Actor) drawQueue
                        .elementAt(index)).draw();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Does anything only while ambientEffectsOn is set. It draws 15 drifting particles, up to 5
     * bonus-stage flashes and an occasional full-screen overlay, and flips the drift direction
     * every driftFlipPeriod time units.
     */
    private static void drawAmbientEffects()
    {
        if (ambientEffectsOn) {
            // particlesSeeded keeps the particle seeding from repeating, so later calls only move the
            // particles.
            if (!particlesSeeded) {
                for (int index = 0; index < 15; ++index) {
                    // X starts at index*8 (0 to 112). Y is a percentage of 432, so a roll of 50
                    // gives 216. Vertical speed is 10 plus a roll, horizontal speed is 3 plus a
                    // roll, and driftRight sets the horizontal sign.
                    particleX[index] = (short) (index << 3);
                    particleY[index] = (short) (GameCanvas
                            .randomInt(0, 100) * 432
                            / 100);
                    particleSpeedY[index] = (byte) (10
                            + GameCanvas.randomInt(0, 1));
                    particleSpeedX[index] = (byte) (3
                            + GameCanvas.randomInt(0, 3));
                    particleAnim[index] = (byte) GameCanvas.randomInt(0, 3);
                }

                particlesSeeded = true;
            }

            for (int index = 0; index < 15; ++index) {
                particleY[index] += particleSpeedY[index];
                if (driftRight) {
                    particleX[index] += particleSpeedX[index];
                } else {
                    particleX[index] -= particleSpeedX[index];
                }

                // Wrap around the 240x432 screen
                while (particleY[index] < 0) {
                    particleY[index] += 432;
                }

                // The tests use >, so 432 and 240 themselves count as on screen.
                while (particleY[index] > 432) {
                    particleY[index] -= 432;
                }

                while (particleX[index] > 240) {
                    particleX[index] -= 240;
                }

                while (particleX[index] < 0) {
                    particleX[index] += 240;
                }

                sprites[39].paint(GameCanvas.graphics, 1 + particleAnim[index], 0, particleX[index],
                        particleY[index], driftRight ? 0 : 1);
            }

            if (bonusStage) {
                // A roll of 5 fills only the first free slot; a flashAnim of 0 marks a slot as
                // free.
                if (GameCanvas.randomInt(0, 10) == 5) {
                    for (int slot = 0; slot < 5; ++slot) {
                        if (flashAnim[slot] == 0) {
                            flashX[slot] = (short) GameCanvas.randomInt(40, 200);
                            flashY[slot] = (short) GameCanvas.randomInt(140, 392);
                            flashElapsed[slot] = 0;
                            flashAnim[slot] = (byte) (4 + GameCanvas.randomInt(0, 4));
                            break;
                        }
                    }
                }

                for (int slot = 0; slot < 5; ++slot) {
                    if (flashAnim[slot] != 0) {
                        // Each animation frame lasts 40 units of frameTime, so 125 accumulated
                        // gives frame 3. The slot frees once the index reaches the animation's
                        // frameCount.
                        int frame = flashElapsed[slot] / 40;
                        sprites[39].paint(GameCanvas.graphics, flashAnim[slot], frame, flashX[slot],
                                flashY[slot], driftRight ? 0 : 1);
                        flashElapsed[slot] += GameCanvas.frameTime;
                        if (flashElapsed[slot]
                                / 40 >= sprites[39].getFrameCount(flashAnim[slot])) {
                            flashAnim[slot] = 0;
                        }
                    }
                }
            }

            // Starts an overlay when the roll hits 40 and none is running. With screenFlashSingle,
            // screenFlashColors[0] is drawn for a single call. Otherwise screenFlashColors[0] and
            // screenFlashColors[1] are drawn on two successive calls, and the third call ends the
            // overlay.
            if (GameCanvas.randomInt(0, 500) == 40 && !screenFlashActive) {
                screenFlashActive = true;
                screenFlashStep = 0;
                screenFlashSingle = GameCanvas.randomInt(0, 3) == 0;
            }

            if (screenFlashActive) {
                int step = screenFlashStep++;
                if (screenFlashSingle) {
                    fillAlphaRect(screenFlashColors[0], 0, 0, 240, 432);
                    screenFlashActive = false;
                } else if (step <= 1) {
                    fillAlphaRect(screenFlashColors[step], 0, 0, 240, 432);
                } else {
                    screenFlashActive = false;
                }
            }

            // A driftFlipPeriod of 0 disables the flip. driftFlipTimer restarts from 0 and drops any
            // excess past driftFlipPeriod.
            if (driftFlipPeriod != 0 && (driftFlipTimer += GameCanvas.frameTime) >= driftFlipPeriod) {
                driftFlipTimer = 0;
                driftRight = !driftRight;
            }

            if (!bonusStage) {
                // Outside bonus stages activeTarget must be non-null here.
                activeTarget.handleEvent(null, 108, 512, 0, driftRight ? 0 : 180);
            }

        }
    }

    /**
     * Allocates a fresh 64x64 cost grid and parent grid of 4096 cells each, then marks a 5x5 block
     * with cost -32.
     */
    public static void initCollisionMap(int max, int sup, int extraLeft, int extraTop, int padW,
            int padH, boolean includeLeadingSpace)
    {
        gridOriginColumn = 32;
        gridOriginRow = 32;
        gridStride = 64;
        gridRows = 64;
        gridSize = gridStride * gridRows;
        gridReady = true;
        gridInitialized = true;
        gridCost = new int[gridSize];
        gridParent = new int[gridSize];

        for (int cell = 0; cell < gridSize; ++cell) {
            gridCost[cell] = 0;
            gridParent[cell] = 0;
        }

        // Mark a 5x5 block at the grid origin
        for (int column = 0; column < 5; ++column) {
            for (int row = 0; row < 5; ++row) {
                // The block starts at column 32, row 32 of the 64-wide grid. Row 0, column 0 is
                // cell 32*64+32 = 2080, and the last cell is 36*64+36 = 2340.
                gridCost[(gridOriginRow + row) * gridStride
                        + (gridOriginColumn + column)] = -32;
            }
        }

    }

    /**
     * Clears per-level state. Player fields are left alone while state is 4 or there is no
     * player. -1 means none for the label, quest, track, checkpoint, flags and counter3, and these
     * round-trip through the save bytes as -1.
     */
    private static void resetState(boolean rewind)
    {

        if (GameCanvas.state != 4 && player != null) {
            Player2.spawnDirY = 0;
            Player2.spawnDirX = -1;
            Player2.moveX = 0;
            Player2.moveY = 0;
            Player2.locked = false;
            player.heldItem = null;
            player.lastTarget = null;
            effectsVisible = false;
        }

        BackgroundActor.stepCount =
                0;
        BackgroundActor.triggered =
                false;
        if (bonusActor != null) {
            bonusActor.phase = 0;
            bonusActor.timer = 0;
            bonusActor.busy = false;
        }

        BonusActor.sceneActive =
                false;
        BonusActor.sceneDone =
                false;
        BonusActor.sceneCounter =
                0;
        Actor.inputLocked =
                false;
        currentMenu = null;
        paused = false;
        clearEffect();
        dialogStep = 0;
        exitRequested =
                false;
        overlayFade = 0;
        previousTarget =
                null;
        activeTarget =
                null;
        currentEntity =
                null;
        unlockCamera();
        lastEntity =
                null;
        // Every reset creates a new 4-slot viewBounds; anything still holding the old array keeps
        // the old contents.
        viewBounds =
                new int[4];
        cameraY = 0;
        cameraX = 0;
        shakeY =
                0;
        shakeX =
                0;
        minScrollX =
                0;
        minScrollY =
                0;
        cameraState =
                0;
        roadOffsetY =
                0;
        needsRedraw =
                false;
        flashTimer =
                0;
        bonusShown =
                false;
        animatedValue =
                0;
        bossTimer =
                0;
        flashTimer =
                0;
        bonusRise =
                0;
        shakeTimer =
                0;
        introPage =
                0;
        if (rewind) {
            maxScrollX =
                    0;
            maxScrollY =
                    0;
        } else {
            // Without rewind, the camera target starts at the map's far corner: map size times 20,
            // less the 240x432 screen. For example, 30 columns give 600 - 240 = 360.
            maxScrollX =
                    AnimatedActor.getZoneWidth(0) * 20 - 240;
            maxScrollY =
                    AnimatedActor.getZoneHeight(0) * 20 - 432;
            tintHealthBar(100);
        }

        ambientEffectsOn =
                false;
        if (player != null) {
            player.active = false;
        }

        confirmPending =
                false;
        runningCinematics =
                0;
        boardCleared =
                0;
        currentLabelId =
                -1;
        activeQuest =
                -1;
        queuedLabelId =
                -1;
        isPlaying =
                false;
        cinematicMode =
                false;
        coinCount3 =
                0;
        overlayValue =
                0;
        checkpointIndex =
                -1;
        selectedIndex =
                0;
        scrollOffset =
                0;
        counter2 =
                0;
        flags =
                -1;
        counter3 =
                -1;
        frameDelay =
                0;
        layerPositions =
                null;
        clearFocus();
    }

    /**
     * Restarts the current level. If hideLabels is set and a checkpoint offset is stored at byte
     * 3, state is rebuilt from the in-memory checkpoint. Otherwise the level starts from the stage
     * spawn and progress is recorded with saveState(0).
     */
    private static void reloadLevel(boolean hideLabels)
    {
        // Stages 1 and 3 stash baseHp in savedBaseHp and restore it after buildActors. Stage 0 with
        // mode2 1 keeps all four counters, and every other stage clears them.
        if (stage != 1 && stage != 3) {
            if (stage != 0 || mode2 != 1) {
                coinCount2 = 0;
                gemCount = 0;
                burstCount = 0;
                baseHp = 0;
            }
        } else {
            coinCount2 = 0;
            gemCount = 0;
            burstCount = 0;
            savedBaseHp = baseHp;
        }

        // Drains pending scripts until runScripts reports none, before any state is reset.
        while (runScripts() > 0) {
            ;
        }

        resetState(false);
        releaseActors();
        buildActors();
        if (stage == 1 || stage == 3) {
            baseHp = savedBaseHp;
        }

        for (int actor = 0; actor < actorCount; ++actor) {
            if (actors[actor] != null) {
                actors[actor].reset();
            }
        }

        if (hideLabels && GameCanvas.readShort(saveData, 3) > 0) {
            ++checkpointSaves;
            if (GameCanvas.readShort(saveData, 3) > 0) {
                // Restore the checkpoint written by saveState
                int offset = 24;
                short targetId = GameCanvas.readShort(saveData, 14);
                short partnerId = GameCanvas.readShort(saveData, 20);
                short altPartnerId = GameCanvas.readShort(saveData, 22);

                // Clears bit 2 of each cinematic flag and finishes each one before resetState and
                // the list clears below.
                for (int i = 0; i < tileFlags.length; ++i) {
                    cinematicFlags
                            [i] = (byte) ((cinematicFlags[i] & -3));
                    finishCinematic(i);
                }

                resetState(false);
                entities.removeAllElements();
                allItems.removeAllElements();
                // burstCount goes back to the value that the last checkpoint save stored in
                // savedBurstCount.
                burstCount = savedBurstCount;
                coinCount2 = GameCanvas.readShort(saveData, 24);
                // offset advances alongside the fixed reads so it reaches 34, where saveState
                // began the cinematic flags: 24 + 2 + 2 + six single bytes.
                offset += 2;
                gemCount = GameCanvas.readShort(saveData, 26);
                offset += 2;
                checkpointIndex = GameCanvas.readByte(saveData, 28);
                ++offset;
                if (checkpointIndex >= 0) {
                    setSpawnEntry(checkpointIndex, 3, GameCanvas.readByte(saveData, 29));
                }

                ++offset;
                currentLabelId = GameCanvas.readByte(saveData, 30);
                ++offset;
                activeQuest = GameCanvas.readByte(saveData, 31);
                ++offset;
                queuedLabelId = GameCanvas.readByte(saveData, 32);
                ++offset;
                defaultAction = GameCanvas.readByte(saveData, 33);
                ++offset;

                for (int flag = 0; flag < cinematicFlags.length; ++flag) {
                    cinematicFlags
                            [flag] = saveData[offset++];
                    // Bit 2 is cleared again on the restored copy, so a checkpoint never brings it
                    // back.
                    cinematicFlags[flag] = (byte) ((cinematicFlags[flag] & -3));
                }

                for (int actor = 0; actor < actorCount; ++actor) {
                    // Actors with the sign bit set are dropped before the actor blocks are read,
                    // and the index is revisited after each removal.
                    if ((actors[actor].flags & -2147483648)
                            != 0) {
                        removeActor(actors[actor]);
                        --actor;
                    }
                }

                currentEntity =
                        null;
                Actor focused = findActor(GameCanvas.readShort(saveData, offset));
                offset += 2;
                minScrollX =
                        GameCanvas.readShort(saveData, offset);
                offset += 2;
                maxScrollX =
                        GameCanvas.readShort(saveData, offset);
                offset += 2;
                minScrollY =
                        GameCanvas.readShort(saveData, offset);
                offset += 2;
                maxScrollY =
                        GameCanvas.readShort(saveData, offset);
                offset += 2;

                // Actor blocks are read in the same order and number saveState wrote them; a
                // different actor list misaligns every later read.
                for (int actor = 0; actor < actorCount; ++actor) {
                    offset = actors[actor].load(saveData, offset);
                    actors[actor].refresh();
                }

                activeTarget =
                        findActor(targetId);
                // targetId must resolve to an actor, because setAction is called without a null
                // check.
                activeTarget.setState(0);
                if (player != null) {
                    player.partner =
                            findActor(partnerId);
                }

                if (secondPlayer != null) {
                    secondPlayer.partner =
                            findActor(altPartnerId);
                }

                updateCamera();
                currentEntity =
                        focused;
                if (focused != null) {
                    currentEntity.state =
                            111;
                }

                if (currentEntity != null && currentEntity.data[7] == 6) {
                    currentEntity.handleEvent(currentEntity, 19, 0, 0, 0);
                }

                snapCamera =
                        true;
                cameraState =
                        0;
                updateCamera();
                System.out.println(new StringBuffer().append("LoadCheckpoint, size:")
                        .append(offset).toString());
            }

            // Rereads header bytes 8 to 11 and the spawn direction from bytes 18 and 19.
            loadState();
        } else {
            if (hideLabels) {
                ++checkpointSaves;
                burstCount = savedBurstCount;
            }

            // loadState must run first: it overwrites the spawn direction from the header, and the
            // stage defaults below then replace it.
            loadState();
            Player2.spawnDirY =
                    dirOffsets[(stage
                            << 1) + 1];
            Player2.spawnDirX =
                    dirOffsets[stage
                            << 1];
            coinCount2 =
                    0;
            gemCount =
                    0;
            saveState(0);
        }

        updateCamera();
        updateEntities(true);
        updateWorld();
        snapCamera =
                true;
        setScreen(8);
    }

    /**
     * A mask of 0xC0000000 equal to 0x80000000 means the sign bit is set and bit 30 is clear; such
     * an actor is removed and its index revisited. Every other creature except type 1 gets flag 16
     * and is deactivated.
     */
    public static void removeDeadEntities()
    {
        for (int actor = 0; actor < actorCount; ++actor) {
            Actor entity;
            if (((
                    entity = actors[actor]).flags
                    & -1073741824)
                    == -2147483648) {
                removeActor(entity);
                --actor;
            } else if (entity instanceof Effects
                    && entity.type != 1) {
                entity.flags |= 16;
                ((Effects) entity).setActive(false);
            }
        }

    }

    private static void drawGameOverScreen()
    {
        GameCanvas.graphics.setColor(0);
        GameCanvas.fillRect(0, 0, 240, 432);
        String wrappedText = fonts[0].wrapText(getLocalizedText(1, 12), 200);
        if (activeTarget == player) {
            sprites[0].setPalette(0);
            sprites[0].paint(GameCanvas.graphics, 57, 0, 120, 216, 17);
        } else if (activeTarget == secondPlayer) {
            wrappedText = fonts[0].wrapText(getLocalizedText(1, 269), 200);
            if (selectCountdown >= 0 && activeIndex == 0) {
                sprites[21].paint(GameCanvas.graphics, 43,
                        (6 - selectCountdown) * sprites[21].getFrameCount(43) / 6, 120, 216, 17);
            } else {
                sprites[21].paint(GameCanvas.graphics, 42, 0, 120, 216, 17);
            }
        } else if (activeTarget == bonusActor) {
            sprites[30].paint(GameCanvas.graphics, 12, 0, 120, 216, 17);
        } else if (activeTarget == backgroundEntity) {
            sprites[31].paint(GameCanvas.graphics, 4, 0, 120, 216, 17);
        }

        fonts[0].setStyle(3);
        fonts[0].drawString(GameCanvas.graphics, wrappedText, 120, 108, 3);

        drawSoftKeys(getLocalizedText(1, 13), getLocalizedText(1, 30));
        if (isSoftKeyChosen()) {
            // When cancelIndex is 0, this branch wins over the reload.
            if (activeIndex == cancelIndex) {
                releaseLevelResources();
                setScreen(1);
            } else if (activeIndex == 0) {
                reloadLevel(true);
            }

        }
    }

    /**
     * Setting byte 19 to -1 matches the spawnDirX of -1 set below. Everything past the 24-byte
     * header stays in memory only.
     */
    private static void createSaveFile()
    {
        GameCanvas.writeByte(saveData =
                new byte[20504],
                19, (byte) -1);
        GameCanvas.writeByte(saveData, 11,
                (byte) mode);
        Player2.spawnDirY =
                0;
        Player2.spawnDirX =
                -1;
        writeSaveFile();
    }

    private static void writeSaveFile()
    {
        // Only the 24-byte header is persisted
        byte[] header = new byte[24];
        System.arraycopy(saveData, 0, header, 0, header.length);
        GameCanvas.saveRecord("/natm_level.sav", header);
    }

    /**
     * A checkpointOffset above 0 stores a full in-memory checkpoint and needs activeTarget to be a
     * non-null Player2. A checkpointOffset of 0 records stage progress and writes the
     * header to storage only on a new best row.
     */
    public static void saveState(int checkpointOffset)
    {
        GameCanvas.writeShort(saveData, 3, (short) checkpointOffset);
        GameCanvas.writeByte(saveData, 5, (byte) stage);
        GameCanvas.writeByte(saveData, 8, (byte) (inRunMode ? 1 : 0));
        GameCanvas.writeByte(saveData, 9, (byte) (altSaveMode ? 1 : 0));
        GameCanvas.writeByte(saveData, 10, (byte) difficulty);
        GameCanvas.writeByte(saveData, 11, (byte) mode);
        if (checkpointOffset > 0) {
            // A missing focus is stored as -1 here but as 0 in the checkpoint block below.
            GameCanvas.writeShort(saveData, 12, (short) (currentEntity == null ? -1 : currentEntity.id));
            GameCanvas.writeShort(saveData, 14, (short) (activeTarget == null ? -1 : activeTarget.id));
            GameCanvas.writeShort(saveData, 16, (short) ((Player2) activeTarget).health);
            GameCanvas.writeByte(saveData, 18, (byte) Player2.spawnDirY);
            GameCanvas.writeByte(saveData, 19, (byte) Player2.spawnDirX);
            int partnerId = -1;
            int altPartnerId = -1;
            if (player != null && player.partner != null) {
                partnerId = player.partner.id;
            }

            if (secondPlayer != null && secondPlayer.partner != null) {
                altPartnerId = secondPlayer.partner.id;
            }

            GameCanvas.writeShort(saveData, 20, (short) partnerId);
            GameCanvas.writeShort(saveData, 22, (short) altPartnerId);
        }

        if (checkpointOffset > 0) {
            int offset = 24;
            // Values are cut to short or byte, so counts past 32767 wrap.
            savedBurstCount = burstCount;
            GameCanvas.writeShort(saveData, 24, (short) coinCount2);
            offset += 2;
            GameCanvas.writeShort(saveData, 26, (short) gemCount);
            offset += 2;
            GameCanvas.writeByte(saveData, 28, (byte) checkpointIndex);
            ++offset;
            if (checkpointIndex >= 0) {
                GameCanvas.writeByte(saveData, 29, (byte) spawnTable[checkpointIndex][3]);
            }

            ++offset;
            GameCanvas.writeByte(saveData, 30, (byte) currentLabelId);
            ++offset;
            GameCanvas.writeByte(saveData, 31, (byte) activeQuest);
            ++offset;
            GameCanvas.writeByte(saveData, 32, (byte) queuedLabelId);
            ++offset;
            GameCanvas.writeByte(saveData, 33, (byte) defaultAction);
            ++offset;

            // The cinematic flags start at byte 34. Together with the 10 bytes of focus and scroll
            // and every actor block, they must fit in the 20504-byte buffer.
            for (int flag = 0; flag < cinematicFlags.length; ++flag) {
                saveData[offset++] = cinematicFlags[flag];
            }

            GameCanvas.writeShort(saveData, offset,
                    currentEntity == null ? (short) 0 : (short) currentEntity.id);
            offset += 2;
            GameCanvas.writeShort(saveData, offset, (short) minScrollX);
            offset += 2;
            GameCanvas.writeShort(saveData, offset, (short) maxScrollX);
            offset += 2;
            GameCanvas.writeShort(saveData, offset, (short) minScrollY);
            offset += 2;
            GameCanvas.writeShort(saveData, offset, (short) maxScrollY);
            offset += 2;

            for (int actor = 0; actor < actorCount; ++actor) {
                offset = actors[actor].save(saveData, offset);
            }

            System.out.println(
                    new StringBuffer().append("SaveCheckpoint, size:").append(offset).toString());
        } else {
            // In alt save mode at difficulty 1, the best row is tracked in byte 7 and written to
            // storage only on a new best.
            if (altSaveMode && difficulty == 1 && rowOf(stage) > GameCanvas.readByte(saveData, 7)) {
                GameCanvas.writeByte(saveData, 7, (byte) rowOf(stage));
                writeSaveFile();
                return;
            }

            // Otherwise, alt save mode at any nonzero difficulty, or no gain over byte 6, leaves
            // only the in-memory offset updated.
            if (altSaveMode && difficulty != 0 || rowOf(stage) <= GameCanvas.readByte(saveData, 6)) {
                GameCanvas.writeShort(saveData, 3, (short) checkpointOffset);
                return;
            }

            GameCanvas.writeByte(saveData, 6, (byte) rowOf(stage));
            writeSaveFile();
        }

    }

    private static void loadState()
    {
        Player2.spawnDirY = GameCanvas.readByte(saveData, 18);
        Player2.spawnDirX = GameCanvas.readByte(saveData, 19);
        inRunMode = GameCanvas.readByte(saveData, 8) != 0;
        altSaveMode = GameCanvas.readByte(saveData, 9) != 0;
        difficulty = GameCanvas.readByte(saveData, 10);
        mode = GameCanvas.readByte(saveData, 11);
        if (!isFinalStage() && Player2.spawnDirX == 3 && player != null) {
            Player2.resetSpawn();
        }

    }
	private static byte[][][] puzzleSequences;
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
	private static int shakeOffset;
	private static int roadCurve;
	static int bumpAmplitude;
	static int bumpStartY;
	static int bumpEndY;
	private static int bumpStartRow;
	private static int bumpEndRow;
	private static Sprite waitSprite;
	private static int blinkOption = 1;
	private static int optionCount = 2;
	private static Image titleImage;
	private static Image startButtonImage;
	public static String toastMessage;
	private static int toastTimer;
	private static boolean soundEnabled;
	private static boolean musicEnabled;
	public static int levelType;
	private static int shakeAmount;
	private static boolean quickStart;
	private static int padHalfHeight;
	private static int padHalfWidth;
	private static int padStep;
	private static int menuTextY = 157;
	private static int menuLineHeight = 50;
	private static int menuIconX = 56;
	private static int menuIconY = 194;
	private static boolean dpadVisible;
	private static int dpadX;
	private static int dpadY;
	private static int pressedKey;
	private static int dpadCenterX;
	private static int dpadCenterY;
	private static Sprite hudSprite;
	private static Actor markedActor;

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
					softKeySprite = new Sprite();
					GameCanvas.openPackage("/4");
					softKeySprite.load(GameCanvas.readEntry(4), 0);
					softKeySprite.buildImages(0, 0, -1, -1);
					GameCanvas.closePackage();
					GameCanvas.preloadPackage("/0");
					try {
						GameCanvas.loadPackageEntries("/1", 0, 1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					ExtMenu.init(GameMIDlet.instance, GameMIDlet.display, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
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
					fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(0, 8), 220), 120, 280, 3);
					fonts[1].drawString(GameCanvas.graphics, fonts[1].wrapText(getLocalizedText(0, 9), 220), 120, 340, 3);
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
					AnimatedActor.init(240, 432, 20, 20);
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
					tileSprites[3] = new Sprite();
					tileSprites[3].load(GameCanvas.readEntry(6), 0);
					tileSprites[3].buildImages(0, 0, -1, -1);
					releaseSprite(tileSprites[3]);
					GameCanvas.closePackage();
					GameCanvas.openPackage("/10");
					fileBuffer = GameCanvas.readEntry(0);
					loadCinematics(GameCanvas.readEntry(1));
					loadTileLayer(2, 3, tileSprites[3], 3, false);
					GameCanvas.closePackage();
					buildActors();
					AnimatedActor.setLayerOffset(3, 0, 0);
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
						playSoundEffect(0, 0, 1, 100, 0);
						break;
					}
					setScreen(18);
					break;
				}
				// Reached only on frames that match none of the branches above.
				System.gc();
				break;
			case 2:
				updateMainMenu();
				break;
			case 3:
				drawOptionsMenu();
				break;
			case 4:
				releaseLevelResources();
				setScreen(7);
				break;
			case 5:
				drawHelpPages();
				break;
			case 6:
				drawCredits();
				break;
			case 7:
			case 9:
				if (bannerSprite != null) {
					bannerSprite.release();
					bannerSprite = null;
				}
				if (waitSprite == null) {
					waitSprite = new Sprite();
					GameCanvas.openPackage("/4");
					waitSprite.load(GameCanvas.readEntry(2), 0);
					waitSprite.buildImages(0, 0, -1, -1);
					GameCanvas.closePackage();
				}
				drawLoadingScreen(true, 75);
				// The && short-circuits, so loadNextChunk must stay on the left: it has to run
				// every frame, and the key release is only checked once it reports that loading is
				// done.
				if (loadLevelStep(GameCanvas.stateFrame) && GameCanvas.isKeyReleased(5)) {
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
				if (isStageOver()) {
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
						((Effects) activeTarget).health = ((Effects) activeTarget).maxHealth;
					}
				}
				updateWorld();
				// activeTarget must be non-null here. For levelType 0, the scene is not painted
				// while it is in action 22 or 142.
				if (activeTarget.state != 22 && activeTarget.state != 142 || levelType != 0) {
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
							if (tileSpriteEntries[stage * 3 + 2] != -1) {
								AnimatedActor.draw(GameCanvas.graphics, 0, 0, 3);
							}
							if (layerPositions == null) {
								layerPositions = new int[layerSpeeds.length - 1][3];
							}
							// The scroll and phase are only advanced when both earlier conditions
							// hold. Each time the phase wraps to 0, the dash parity flips so the
							// lane dashes appear to move.
							if (GameCanvas.state == 8 && backgroundEntity.speed > 0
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
							drawAmbientEffects();
							// This is zero when the background actor's x is 51200, which gives a
							// straight road.
							roadCurve = backgroundEntity.posX - 51200;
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
								sortEntities();
							}
							if (showSpeedLines) {
								for (int line = 0; line < 8; line++) {
									speedLines[line][0] = GameCanvas.random(0, GameCanvas.angleRange);
									speedLines[line][1] = GameCanvas.random(0, 50);
								}
								centerX = activeTarget.screenX;
								centerY = activeTarget.screenY;
								GameCanvas.graphics.clipRect(1, 1, clipWidth - 2, clipHeight - 2);
								for (int line = 0; line < 8; line++) {
									int dx = GameCanvas.cos(speedLines[line][0]) << 4;
									int dy = GameCanvas.sin(speedLines[line][0]) << 4;
									int length = (effectLevel + speedLines[line][1]) / 10;
									GameCanvas.graphics.setColor(16777215);
									GameCanvas.graphics.drawLine(centerX + GameCanvas.fromFixed(dx * 20), centerY + GameCanvas.fromFixed(dy * 20), centerX + GameCanvas.fromFixed(dx * length),
											centerY + GameCanvas.fromFixed(dy * length));
								}
							}
							drawActor(backgroundEntity);
							if (!isPointInRect(drawX, drawY, 0, backButtonY, backButtonWidth, 40)) {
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
							if (backgroundEntity.posY >= 76800) {
								sprites[31].paint(GameCanvas.graphics, BackgroundActor.grabbedActor == null ? 11 : 12, 0, BackgroundActor.cursorX, BackgroundActor.cursorY, 0);
							} else {
								BackgroundActor.cursorActive = false;
							}
							if (BackgroundActor.grabbedActor != null) {
								BackgroundActor.grabbedActor.handleEvent(BackgroundActor.grabbedActor, 0, 0, 0, 10);
								playSoundEffect(0, 11, 1, 100, 7);
							}
							backgroundEntity.paintEffects();
							sprites[42].paintFrame(GameCanvas.graphics, 25, 170, 5, 0);
							fonts[0].drawNumber(GameCanvas.graphics, gemCount, 2, 220, 21, 3);
							if (BackgroundActor.flashTimer > 0) {
								// The timer falls by twice the frame time, so progress rises
								// toward 768 and can pass it on the last frame.
								BackgroundActor.flashTimer -= GameCanvas.frameTime << 1;
								int progress = 768 - BackgroundActor.flashTimer;
								buildSprite(-1, sprites[42], 4, 0, 0, 0, 0, progress);
								// An empty render is skipped, because createRGBImage rejects a
								// zero width or height.
								if (bufferSize[0] != 0 && bufferSize[1] != 0) {
									GameCanvas.drawImage(Image.createRGBImage(pixelBuffer, bufferSize[0], bufferSize[1], true), 220, 18, 3);
								}
							}
							GameCanvas.resetClip();
							if (cinematicMode) {
								drawLetterbox();
							}
							if (activeLayer != -1) {
								GameCanvas.setClip(0, 0, 240, 432);
								runScript(activeLayer);
							}
							drawHud();
							drawScreenEffect();
							GameCanvas.setColor(16777215);
							if (levelType != 13) {
								if (isPointInRect(pointerX, pointerY, 0, backButtonY, backButtonWidth, 40)) {
									hudSprite.paintFrame(GameCanvas.graphics, 41, 0, backButtonY, 0);
								} else if (selectCountdown <= 0 || GameCanvas.stateFrame % 2 == 0) {
									hudSprite.paintFrame(GameCanvas.graphics, 25, 0, backButtonY, 0);
								}
							}
							// This is set after the hit test above, so the back button test always
							// uses the width from the previous frame.
							backButtonWidth = 30;
						} else {
							if (tileSpriteEntries[stage * 3 + 2] != -1) {
								AnimatedActor.draw(GameCanvas.graphics, 0, 0, 3);
							}
							if (levelType == 17) {
								GameCanvas.setColor(Integer.MAX_VALUE);
								for (int stripe = 0; stripe < 12; stripe++) {
									GameCanvas.drawStripe(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), baseX + stripe * 30 + (phaseStep == -1 ? phase - 15 : 0), -phase);
								}
							}
							AnimatedActor.draw(GameCanvas.graphics, 0, 0, 1);
							AnimatedActor.draw(GameCanvas.graphics, 0, 0, 2);
							if (markedActor != null && player.state != 151) {
								int markerX = GameCanvas.fromFixed(markedActor.posX) - cameraX;
								int markerY = GameCanvas.fromFixed(markedActor.posY) - cameraY;
								sprites[19].paint(GameCanvas.graphics, 4, GameCanvas.stateFrame % sprites[19].getFrameCount(4), markerX, markerY, 0);
							}
							sortEntities();
							if (currentEnemy != null) {
								drawActor(currentEnemy);
								currentEnemy.paintEffects();
							}
							if (lastEntity != null) {
								lastEntity.update();
								lastEntity.paintEffects();
							}
							drawAmbientEffects();
							if (checkpointIndex >= 0) {
								if (spawnTable[checkpointIndex][0] == 0) {
									sprites[20].paint(GameCanvas.graphics, spawnTable[checkpointIndex][1], 0, 180, 20, 0);
									fonts[0].setPalette(0);
									fonts[0].drawString(GameCanvas.graphics,
											new StringBuffer().append(spawnTable[checkpointIndex][3]).append(" / ").append(spawnTable[checkpointIndex][2]).toString(), 200, 12, 0);
								}
							}
							if (cinematicMode) {
								drawLetterbox();
							}
							if (activeLayer != -1) {
								GameCanvas.setClip(0, 0, 240, 432);
								runScript(activeLayer);
							}
							drawHud();
							drawScreenEffect();
							GameCanvas.setColor(16777215);
							if (levelType != 13 && GameCanvas.state != 11) {
								if (isPointInRect(pointerX, pointerY, 0, backButtonY, backButtonWidth, 40)) {
									hudSprite.paintFrame(GameCanvas.graphics, 41, 0, backButtonY, 0);
								} else if (selectCountdown <= 0 || GameCanvas.stateFrame % 2 == 0) {
									hudSprite.paintFrame(GameCanvas.graphics, 25, 0, backButtonY, 0);
								}
								backButtonWidth = 47;
								if (!cinematicMode && GameCanvas.state == 8) {
									if (isPointInRect(pointerX, pointerY, 175, 367, 60, 60)) {
										hudSprite.paintFrame(GameCanvas.graphics, 30, 175, 367, 0);
									} else {
										hudSprite.paintFrame(GameCanvas.graphics, 31, 175, 367, 0);
									}
									if (GameCanvas.state != 11 && dpadVisible) {
										hudSprite.paintFrame(GameCanvas.graphics, 32, dpadX, dpadY, 0);
									}
									// highlight the direction of the touch pad under the pointer
									if (isPointInRect(pointerX, pointerY, dpadX - 60, dpadY - 60, 110, 110)) {
										if (isPointInRect(pointerX, pointerY, 0, 0, dpadCenterX - padHalfWidth, dpadCenterY - padHalfHeight - 3 * padStep)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 33, dpadX, dpadY, 0);
											}
										} else if (isPointInRect(pointerX, pointerY, dpadCenterX + padHalfWidth, dpadCenterY + 4 * padStep, 240 - dpadCenterX - padHalfWidth, 432 - padHalfHeight)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 40, dpadX, dpadY, 0);
											}
										} else if (isPointInRect(pointerX, pointerY, 0, dpadCenterY - padHalfHeight - 3 * padStep, dpadCenterX - padHalfWidth, padHalfHeight + 7 * padStep)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 36, dpadX, dpadY, 0);
											}
										} else if (isPointInRect(pointerX, pointerY, dpadCenterX + padHalfWidth, dpadCenterY - padHalfHeight - 3 * padStep, 240 - dpadCenterX - padHalfWidth, padHalfHeight + 7 * padStep)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 37, dpadX, dpadY, 0);
											}
										} else if (isPointInRect(pointerX, pointerY, 0, dpadCenterY + 4 * padStep, dpadCenterX - padHalfWidth, 432 - dpadCenterY)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 38, dpadX, dpadY, 0);
											}
										} else if (isPointInRect(pointerX, pointerY, dpadCenterX - padHalfWidth, dpadCenterY + padStep, 2 * padHalfWidth, 432 - padHalfHeight)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 39, dpadX, dpadY, 0);
											}
										} else if (isPointInRect(pointerX, pointerY, dpadCenterX - padHalfWidth, 0, 2 * padHalfWidth, dpadCenterY - padHalfHeight)) {
											if (dpadVisible) {
												hudSprite.paintFrame(GameCanvas.graphics, 34, dpadX, dpadY, 0);
											}
										} else if (isPointInRect(pointerX, pointerY, dpadCenterX + padHalfWidth, 0, 240 - dpadCenterX - padHalfWidth, dpadCenterY - padHalfHeight - 3 * padStep) && dpadVisible) {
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
						if (selectCountdown <= 0) {
							selectCountdown = 6;
						}
					} else if (selectCountdown == 0) {
						setScreen(14);
						break;
					}
					if (selectCountdown > 0) {
						selectCountdown--;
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
					cursorSprite.paintFrame(GameCanvas.graphics, 1, 120 + selectedIndex, 210 + selectedIndex, 0);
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
							drawBanner(0, 186, 240, 60, bannerType, 255);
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
							drawBanner(0, 186, 240, 60, bannerType, 255);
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
								// Maps the sequence digit to the key code the keypad and the tap grid
								// below produce. For example, 1 maps to 7, 9 to 15, and 8 to 2.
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
								pressedKey = GameCanvas.isKeyPressed(18) ? 0 : Math.max(0, GameCanvas.getPressedKey());
								if (isPointInRect(releaseX, releaseY, 62, 143, 38, 35)) {
									pressedKey = 7;
								}
								if (isPointInRect(releaseX, releaseY, 103, 143, 38, 35)) {
									pressedKey = 1;
								}
								if (isPointInRect(releaseX, releaseY, 145, 143, 38, 35)) {
									pressedKey = 9;
								}
								if (isPointInRect(releaseX, releaseY, 62, 180, 38, 35)) {
									pressedKey = 3;
								}
								if (isPointInRect(releaseX, releaseY, 103, 180, 38, 35)) {
									pressedKey = 5;
								}
								if (isPointInRect(releaseX, releaseY, 144, 180, 38, 35)) {
									pressedKey = 4;
								}
								if (isPointInRect(releaseX, releaseY, 62, 219, 38, 35)) {
									pressedKey = 13;
								}
								if (isPointInRect(releaseX, releaseY, 103, 219, 38, 35)) {
									pressedKey = 2;
								}
								if (isPointInRect(releaseX, releaseY, 144, 219, 38, 35)) {
									pressedKey = 15;
								}
								boolean correct;
								// A correct key restarts puzzleTicks, so the pressed cell is shown
								// for the next 8 ticks. Any other nonzero key but the menu key (18)
								// sets inputIndex to -1, which fails the round.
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
								drawBanner(0, 186, 240, 60, bannerType, 255);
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
							drawBanner(0, 186, 240, 60, bannerType, 255);
							fonts[0].setPalette(0);
							fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 297), 120, 216, 3);
							// awardBonus runs on every frame of this state, not once.
							if (roundIndex >= sequence.length) {
								updateSparks(3, GameCanvas.random(10, 30));
							} else {
								updateSparks(1, GameCanvas.random(10, 30) >> 1);
							}
							if (puzzleTicks > 50) {
								puzzleTicks = 0;
								// Rounds end, returning to screen 8, once roundIndex reaches the
								// set's number of sequences.
								if (++roundIndex < puzzleSequences[puzzleSet].length) {
									puzzleState = 0;
									break;
								}
								setScreen(8);
							}
							break;
						case 6:
							drawBanner(0, 186, 240, 60, bannerType, 255);
							fonts[0].setPalette(0);
							fonts[0].drawString(GameCanvas.graphics, fonts[0].wrapText(getLocalizedText(1, 303), 220), 120, 216, 3);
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
					if (isPointInRect(pointerX, pointerY, 0, backButtonY, backButtonWidth, 40)) {
						hudSprite.paintFrame(GameCanvas.graphics, 41, 0, backButtonY, 0);
					} else if (selectCountdown <= 0 || GameCanvas.stateFrame % 2 == 0) {
						hudSprite.paintFrame(GameCanvas.graphics, 25, 0, backButtonY, 0);
					}
					backButtonWidth = 30;
					if (GameCanvas.isKeyPressed(18)) {
						if (selectCountdown <= 0) {
							selectCountdown = 6;
						}
					} else if (selectCountdown == 0) {
						setScreen(14);
					}
					if (selectCountdown > 0) {
						selectCountdown--;
					}
					break;
				}
			case 12:
				drawGameOverScreen();
				break;
			case 13:
				drawIntroScreen();
				break;
			case 14:
				if (isStageOver()) {
					setScreen(15);
					if (burstCount <= 0) {
						burstCount = 1;
					}
				}
				if (!backPressed) {
					GameCanvas.setColor(0);
					GameCanvas.fillRect(0, 0, 240, 432);
					if (activeQuest >= 0) {
						drawBanner(0, 0, 240, 25, questBannerFlag, 255);
					}
					if (!bonusStage) {
						sprites[20].paint(GameCanvas.graphics, 0, 0, 200, 20 + (activeQuest >= 0 ? 25 : 0), 0);
						fonts[0].drawNumber(GameCanvas.graphics, coinCount2, 3, 220, 21 + (activeQuest >= 0 ? 25 : 0), 3);
					}
					fonts[0].setPalette(0);
					drawMenuList(1, GameCanvas.getScreenWidth() >> 1, 105, 6);
					fonts[0].setPalette(0);
				}
				if (backPressed) {
					drawConfirm();
				}
				handleMenuInput(1);
				if (!backPressed && selectCountdown <= 0) {
					// Pages hold 6 entries.
					moveCursor(levelData[1].length, 6, true);
				}
				break;
			case 15:
				drawResults();
				break;
			case 16:
				updateLevelSelect();
				break;
			case 17:
				{
					int action = 0;
					switch (GameCanvas.getPressedKey()) {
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
				if (bannerSprite == null) {
					initBanner();
				}
				bannerSprite.paintFrame(GameCanvas.graphics, 0, 120, 216, 0);
				bannerSprite.paintFrame(GameCanvas.graphics, 1, 120, 216, 0);
				fonts[0].setPalette(0);
				if (GameCanvas.stateFrame % 15 > 7) {
					fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 322), GameCanvas.getScreenWidth() >> 1, 390, 17);
				}
				if (GameCanvas.isKeyReleased(5)) {
					// Palette 0 images are dropped and palette 1 is built before the main menu.
					bannerSprite.dropImages(0, -1);
					bannerSprite.buildImages(1, 0, -1, -1);
					setScreen(2);
				}
				if (GameCanvas.stateFrame == 1) {
					playSoundEffect(0, 0, 1, 100, 0);
				}
				break;
			case 19:
				{
					fillColorRect(0, 0, 0, 240, 432);
					fonts[0].setPalette(0);
					String text = getLocalizedText(1, 293);
					String wrapped = fonts[0].wrapText(text, 240);
					fonts[0].drawString(GameCanvas.graphics, wrapped, 120, 216, 3);
					drawSoftKeys("", getLocalizedText(1, 0));
					if (GameCanvas.stateFrame % 10 < 5) {
						fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 322), GameCanvas.getScreenWidth() >> 1, 380, 17);
					}
					if (isSoftKeyChosen() && activeIndex == 0) {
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
				if (selectedIndex != 0 || selectCountdown <= 0 || GameCanvas.stateFrame % 2 == 0) {
					fonts[0].drawString(GameCanvas.graphics, getLocalizedText(0, 4), GameCanvas.getScreenWidth() >> 1, menuTextY + menuLineHeight, 17);
				}
				if (selectedIndex != blinkOption || selectCountdown <= 0 || GameCanvas.stateFrame % 2 == 0) {
					fonts[0].drawString(GameCanvas.graphics, getLocalizedText(0, 5), GameCanvas.getScreenWidth() >> 1, menuTextY + 2 * menuLineHeight, 17);
				}
				if (selectCountdown <= 0 && (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2))) {
					selectedIndex = (selectedIndex + 1) % optionCount;
				}
				if (selectCountdown > 0) {
					selectCountdown--;
				}
				// Confirming starts a 6-frame blink. When the delay reaches exactly 0, sound and
				// music are set together and loading begins.
				if (GameCanvas.isKeyPressed(5)) {
					activeIndex = 0;
					if (selectCountdown <= 0) {
						selectCountdown = 6;
					}
					break;
				}
				if (selectCountdown == 0) {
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
				updateDifficultyMenu();
				break;
			case 25:
				drawDifficultyOpenScreen();
				break;
			case 28:
				drawCompleteScreen();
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
			handleInput();
			drawTouchCursor();
		}
		// Taps are cleared each frame, so a tap counts for one frame only.
		releaseY = -1000;
		releaseX = -1000;
		AnimatedActor.endFrame();
	}
   private static final int MAIN_MENU_STATE = 2;
   private static final int PAUSE_MENU_STATE = 14;
   private static final int BANNER_HEIGHT = 220;
   private static final int BANNER_ALPHA = 119;
   private static final int PROMPT_AREA_HEIGHT = 235;
   private static final int PROMPT_TEXT_WIDTH = 180;
   private static final int PROMPT_TEXT_PADDING = 30;

   private static final int MAX_LEVEL_INDEX = 5;
   public static int[][] tileTable;
   public static int levelCount;
   private static int[] palette;
   static int timer;
   static int pendingState;
   public static int totalScore;
   public static int highScore;
   public static int bonusScore;
   private static int[] stageTable;
   private static int revealedChars;
   private static int heldKeyEvents;
   private static int heldKeyTimer;
   private static int heldKey;
   private boolean drawPending = false;

   private static void drawIntroScreen() {
      setColor(0);
      fillRect(0, 0, 240, 432);
      AnimatedActor.draw(graphics, 0, 0, 3);
      drawBanner(0, 0, 240, BANNER_HEIGHT, bannerType, BANNER_ALPHA);
      int cinematic = -1;
      if ((cinematic = findIndexById(introCinematicIds[introPage])) >= 0) {
         if (tileFlags[cinematic] < 0) {
            // cinematicPage records the page whose cinematic already started, so a page starts it
            // only once.
            if (cinematicPage != introPage) {
               startCinematic(cinematic);
               revealedChars = 0;
            }
         }
      }

      fonts[0].setSpacing(6);
      String text = getLocalizedText(1, 58 + introPage);
      String wrapped = fonts[0].wrapText(text, PROMPT_TEXT_WIDTH);
      short[] lines = Sprite.lineData;
      fonts[0].setMode(0);
      // Subtraction binds before the shift, so the whole difference is halved: 3 lines of height
      // 20 give (235 - 60) >> 1 = 87.
      creditsY = PROMPT_AREA_HEIGHT - lines[0] * (fonts[0].getLineHeight() + fonts[0].getLineSpacing()) >> 1;
      if (revealedChars > wrapped.length()) {
         revealedChars = wrapped.length();
      }

      // Typewriter effect: only the first revealedChars characters are shown.
      text = wrapped.substring(0, revealedChars);
      revealedChars += 2;
      fonts[0].drawString(graphics, text, PROMPT_TEXT_PADDING, creditsY, 20);
      runScripts();

      for (int index = 0; index < actorCount; index++) {
         actors[index].setScreenPos(fromFixed(actors[index].posX) - cameraX, fromFixed(actors[index].posY - actors[index].posZ) - cameraY);
         actors[index].draw();
      }

      if (cinematic < 0 || (cinematicFlags[cinematic] & 4) != 0) {
         cinematicPage = introPage;
         if (revealedChars > wrapped.length()) {
            // The continue prompt blinks, shown on 8 of every 18 frames.
            if (stateFrame % 18 > 9) {
               fonts[0].drawString(graphics, getLocalizedText(1, 320), getScreenWidth() >> 1, getScreenHeight() - 55, 17);
            }

            if (isKeyPressed(5)) {
               if (++introPage >= introCinematicIds.length) {
                  activeIndex = cancelIndex;
               }

               // 255 is clamped to the text length next frame, so the next page shows in full
               // unless a new cinematic resets it to 0.
               revealedChars = 255;
            }
         }
      }

      drawSoftKeys(getLocalizedText(1, 5), "");
      fonts[0].resetStyle();
      if ((isSoftKeyChosen() || introPage >= introCinematicIds.length) && activeIndex == cancelIndex) {
         mode2 = stage = 0;
         releaseLevelResources();
         setScreen(9);
      }
   }

   // Counts repeated presses of the same key within a short time window.
   public static void updateInput() {
      int key;
      if ((key = getPressedKey()) != -1) {
         // Presses and releases of the same key both add to the count, so one full tap adds 2. A
         // different key resets the count, and the next press of any key starts again.
         if (key == heldKey || heldKeyEvents == 0) {
            ++heldKeyEvents;
            heldKeyTimer = 1;
            heldKey = key;
         } else {
            heldKeyEvents = 0;
            heldKey = -1;
         }
      }

      if ((key = getReleasedKey()) != -1) {
         if (key == heldKey) {
            ++heldKeyEvents;
            heldKeyTimer = 1;
            heldKey = key;
         } else {
            heldKeyEvents = 0;
            heldKey = -1;
         }
      }

      // The count ends when heldKeyTimer runs out.
      heldKeyTimer -= frameTime;
      if (heldKeyTimer <= 0) {
         heldKeyEvents = 0;
         heldKey = -1;
      }
   }

   public static void tickHold() {
      heldKeyTimer -= frameTime;
   }

   public static boolean isKeyHeld(int key) {
      // Two events of the same key are needed, so a single press never reports as held.
      return heldKeyEvents >= 2 && heldKey == key;
   }

   private static boolean matchesSecretCode() {
      // Progress counts only in states 2 and 14; any other key press, or a correct key in another
      // state, starts the code over.
      if (isKeyPressed(secretCode[comboIndex]) && (state == MAIN_MENU_STATE || state == PAUSE_MENU_STATE)) {
         ++comboIndex;
         if (comboIndex == secretCode.length) {
            comboIndex = 0;
            return true;
         }
      } else if (getPressedKey() != -1) {
         comboIndex = 0;
      }

      return false;
   }

   private static void updateLevelSelect() {
      if (selectCountdown > 0) {
         --selectCountdown;
      }

      int count;
      // The number of listed levels comes from the save unless godMode lists all 13.
      if (godMode) {
         count = 13;
      } else if (altSaveMode && difficulty == 1) {
         count = readByte(saveData, 7) + 1;
      } else {
         count = readByte(saveData, 6) + 1;
      }

      bannerSprite.paintFrame(graphics, 0, 120, 216, 0);
      bannerSprite.paintFrame(graphics, 1, 120, 216, 0);

      for (int row = 0; row < 6 && row + scrollOffset < count; ++row) {
         hudSprite.paintFrame(graphics, 5, levelButtonX, 105 + row * 45 - 22, 0);
         if (selectedIndex == row + scrollOffset) {
            if (highlighted) {
               hudSprite.paintFrame(graphics, 6, levelButtonX, 106 + row * 45 - 22, 0);
            } else {
               hudSprite.paintFrame(graphics, 4, levelButtonX, 105 + row * 45 - 22, 0);
            }
         }

         String text;
         if (godMode) {
            text = getLocalizedText(1, 270 + rowIndexOf(row + scrollOffset));
            if (stageRows[rowIndexOf(row + scrollOffset)].length == 2) {
               text = text + "-" + String.valueOf(columnIndexOf(row + scrollOffset));
            }
         } else {
            text = getLocalizedText(1, row + 270 + scrollOffset);
         }

         fonts[0].setMode(0);
         fonts[0].setSpacing(-3);
         // The selected entry blinks while the selection animation runs.
         if (activeIndex == cancelIndex || selectedIndex != row + scrollOffset || selectCountdown <= 0 || stateFrame % 2 == 0) {
            String label = text.substring(0, 1).toUpperCase() + text.substring(1);
            String wrapped = fonts[0].wrapText(label, 105);
            fonts[0].drawString(graphics, wrapped, 80, row * 45 + 103, 6);
            if (godMode) {
               fonts[0].drawString(graphics, String.valueOf(rowIndexOf(row + scrollOffset) + 1) + ".", 65, row * 45 + 103, 3);
            } else {
               fonts[0].drawString(graphics, String.valueOf(row + scrollOffset + 1) + ".", 65, row * 45 + 103, 3);
            }
         }

         fonts[0].resetStyle();
      }

      drawSoftKeys(getLocalizedText(1, 1), getLocalizedText(1, 0));
      if (scrollOffset > 0) {
         hudSprite.paintFrame(graphics, 0, levelSelectArrowX, levelSelectUpY, 0);
         if (upArrowHeld) {
            hudSprite.paintFrame(graphics, 1, levelSelectArrowX, levelSelectUpY + 1, 0);
         }
      }

      // The down arrow shows while more than the 6 visible rows remain below scrollOffset.
      if (scrollOffset < count - 6) {
         hudSprite.paintFrame(graphics, 2, levelSelectArrowX, downArrowY, 0);
         if (downArrowHeld) {
            hudSprite.paintFrame(graphics, 3, levelSelectArrowX, downArrowY + 1, 0);
         }
      }

      if (isKeyPressed(19)) {
         activeIndex = cancelIndex;
         if (selectCountdown <= 0) {
            // A running countdown is not restarted by repeat presses.
            selectCountdown = 6;
         }
      } else if (isKeyPressed(5)) {
         activeIndex = 0;
         if (selectCountdown <= 0) {
            selectCountdown = 6;
         }
      } else {
         // The chosen action runs only on the frame the countdown reaches exactly 0; cursor
         // movement is blocked while it runs.
         if (selectCountdown == 0) {
            if (activeIndex == cancelIndex) {
               setScreen(fallbackState);
               return;
            }

            if (godMode) {
               setStage(stageAt(selectedIndex));
               mode2 = stage;
            } else {
               setStage(stageRows[selectedIndex][0]);
               mode2 = stage;
            }

            attempts = rowOf(stage);
            releaseLevelResources();
            setScreen(9);
            return;
         }

         if (selectCountdown <= 0) {
            moveCursor(count, 6, false);
         }
      }
   }

   // Removes entries whose second value is zero from the sprite line table.
   private static void compactTable() {
      // lineData[0] holds the pair count and pairs start at index 1, so the last pair is at 1 +
      // (count - 1) * 2; a count of 3 gives 5.
      int entry = 1 + (Sprite.lineData[0] - 1 << 1);

      // Walks from the last pair backwards so shifting later pairs down never skips one still to
      // be checked.
      while (entry > 0) {
         if (Sprite.lineData[entry + 1] == 0) {
            // Reads one pair past the current last, so lineData needs that much spare room.
            for (int next = entry; next <= 1 + (Sprite.lineData[0] - 1 << 1); next += 2) {
               Sprite.lineData[next] = Sprite.lineData[next + 2];
               Sprite.lineData[next + 1] = Sprite.lineData[next + 3];
            }

            --Sprite.lineData[0];
         }

         entry -= 2;
      }
   }

   public static boolean isFinalStage() {
      return stage == MAX_LEVEL_INDEX;
   }

   static String lookupString(int index) {
      return getText(index);
   }

   private static String getLocalizedText(int table, int index) {
      if (table == 2) {
         // Table 2 texts sit 330 entries further on, falling back to the unshifted index when that
         // runs past textCount; missing texts read as "".
         if (index + 330 >= textCount) {
            return getText(index) == null ? "" : getText(index);
         }
         return getText(index + 330) == null ? "" : getText(index + 330);
      } else {
         return getText(index) == null ? "" : getText(index);
      }
   }

   public static void fillCircle(int color, int centerX, int centerY, int diameter) {
      // An alpha byte of 0 is promoted to opaque so plain RGB values draw solid.
      if ((color & -16777216) == -16777216 || (color & -16777216) == 0) {
         color |= -16777216;
      }

      setColor(color);
      fillArc(centerX - (diameter >> 1), centerY - (diameter >> 1), diameter, diameter, 0, 360);
   }

   public static void fillColorRect(int color, int x, int y, int width, int height) {
      if ((color & -16777216) == -16777216 || (color & -16777216) == 0) {
         color |= -16777216;
      }

      setColor(color);
      fillRect(x, y, width, height);
   }

   // Opaque colors are filled directly; translucent ones are drawn as an ARGB pixel block.
   private static void fillAlphaRect(int color, int x, int y, int width, int height) {
      if (width > 0 && height > 0) {
         // An alpha byte of 0 counts as opaque, so plain 0xRRGGBB values draw solid rather than
         // invisible.
         if ((color & -16777216) == -16777216 || (color & -16777216) == 0) {
            setColor(color |= -16777216);
            fillRect(x, y, width, height);
         } else if ((color & -16777216) != 0) {
            int[] pixels = new int[width * height];
            pixels[0] = color;

            // Fills by doubling: each pass copies the filled prefix onto the next block. For 10
            // pixels the passes copy 1, 2, 4, then the last 2.
            for (int filled = 1; filled < pixels.length; filled += filled) {
               int chunk = filled;
               if (filled + filled > pixels.length) {
                  chunk = pixels.length - filled;
               }

               System.arraycopy(pixels, 0, pixels, filled, chunk);
            }

            drawRGB(graphics, pixels, 0, width, x, y, width, height, true);
         }
      }
   }

   public static int[] getOverlapCenter(int[] first, int[] second) {
      int[] center = new int[2];
      // Each array holds start x, start y, end x, end y. If one span lies inside the other, its
      // own midpoint is used; otherwise it is the midpoint of the overlap.
      if (first[0] >= second[0] && first[2] <= second[2]) {
         center[0] = first[0] + first[2] >> 1;
      } else if (second[0] >= first[0] && second[2] <= first[2]) {
         center[0] = second[0] + second[2] >> 1;
      } else if (first[0] + first[2] < second[0] + second[2]) {
         center[0] = first[2] + second[0] >> 1;
      } else {
         center[0] = second[2] + first[0] >> 1;
      }

      if (first[1] >= second[1] && first[3] <= second[3]) {
         center[1] = first[1] + first[3] >> 1;
      } else if (second[1] >= first[1] && second[3] <= first[3]) {
         center[1] = second[1] + second[3] >> 1;
      } else if (first[1] + first[3] < second[1] + second[3]) {
         center[1] = first[3] + second[1] >> 1;
      } else {
         center[1] = second[3] + first[1] >> 1;
      }

      return center;
   }

   public static int clamp(int value, int min, int max) {
      // If min exceeds max, max is returned.
      return Math.min(Math.max(value, min), max);
   }

   public static int toGridIndex(int x, int y) {
      // Negative coordinates are rejected first because integer division truncates toward zero,
      // which would map -5 into column 0.
      if (x >= 0 && y >= 0) {
         int column = x / 20;
         int row = y / 20;
         // Cells are 20 px; zoneWidth is the column count and zoneHeight the row count. With
         // 10 columns, (45, 30) gives 1 * 10 + 2 = 12.
         return column >= zoneWidth || row >= zoneHeight ? -1 : row * zoneWidth + column;
      } else {
         return -1;
      }
   }

   public static int getPairValue(int index, int part) {
      // Part 1 outside indices 0 to 79 reads as 0, and part 0 of index 85 is always 8.
      if (part == 1 && (index >= 80 || index < 0)) {
         return 0;
      }
      return part == 0 && index == 85 ? 8 : frameOffsets[(index << 1) + part];
   }

   // Removes every occurrence of target, then inserts the replacement at each recorded position.
   private static String replaceAll(String source, String target, String replacement) {
      StringBuffer buffer = new StringBuffer(source);
      int length = target.length();
      // The -1 that ends the list needs a slot too, so at most 14 occurrences fit before the array
      // overflows.
      int[] positions = new int[15];
      int count = 0;

      for (positions[count] = buffer.toString().indexOf(target);
              positions[count] != -1;
              positions[count] = buffer.toString().indexOf(target)) {
         for (int i = 0; i < length; ++i) {
            buffer.deleteCharAt(positions[count]);
         }

         ++count;
      }

      count = 0;

      while (positions[count] != -1) {
         // Each earlier insertion shifts later positions right by one replacement length. With
         // "XY": insert at 1 gives "aXYbc", then 2 becomes 2 + 2 * 1 = 4, giving "aXYbXYc".
         buffer.insert(positions[count++], replacement);
         if (positions[count] != -1) {
            positions[count] += replacement.length() * count;
         }
      }

      // With no match the source object is returned as is.
      return positions[0] != -1 ? scriptMenuItems.toString() : source;
   }

   public final void onPause() {
      // Releasing at -1000 off screen clears any press still down so it does not survive the
      // pause.
      pointerReleased(-1000, -1000);
      stopSample();

      if (state == 8) {
         if (coinCount3 == 13) {
            playStageMusic();
         } else {
            setScreen(14);
         }
      } else if (state == 23 && selectCountdown <= 0) {
         selectedIndex = cancelIndex;
      }

      if (backPressed && selectCountdown <= 0) {
         activeIndex = cancelIndex;
      } else if (state == 17) {
         TouchPad.setActive(false);
      }

      super.onPause();
   }

   public final void onResume() {
      // Mirrors onPause: the touch pad switched off in state 17 is switched back on.
      if (currentSample == 0 && state == 2) {
         playSoundEffect(0, 0, 1, 100, 0);
      }
      if (state == 17) {
         TouchPad.setActive(true);
      }

      super.onResume();
   }

   private static boolean isPointInRect(int pointX, int pointY, int left, int top, int width, int height) {
      int bottom = top + height;
      int right = left + width;
      // Edges are exclusive; a point on the border is outside.
      return pointX > left && pointY > top && pointX < right && pointY < bottom;
   }

   protected final void pointerPressed(int x, int y) {
      pointerX = x;
      pointerY = y;
      BackgroundActor.cursorActive = true;
      if (TouchSettings.enabled) {
         TouchPad.handlePress(x, y);
      }

      animating = true;
      drawX = pointerX;
      drawY = pointerY;
      // Clears the last release position so an old release is not taken as new.
      releaseY = releaseX = -1000;
      dragStartY = y;
      idleTicks = 0;
   }

   protected final void pointerDragged(int x, int y) {
      if (TouchSettings.enabled) {
         TouchPad.handleDrag(x, y);
      }

      dragY = y;
      dragX = x;
   }

   protected final void pointerReleased(int x, int y) {
      if (TouchSettings.enabled) {
         TouchPad.handleRelease(x, y);
      }

      // -1000 marks no pointer down; the release point is kept in releaseX (x) and
      // releaseY (y).
      dragX = dragY = pointerY = pointerX = -1000;
      BackgroundActor.cursorActive = false;
      releaseY = y;
      releaseX = x;
      downArrowHeld = upArrowHeld = highlighted = false;
      drawPending = true;
      drawX = releaseX;
      drawY = releaseY;
      animFrame = idleTicks = 0;
   }

  /**
   * Maps touch positions to key presses for the current gameState. Taps use releaseX and
   * releaseY, press and hover tests use pointerX and pointerY, and drags use dragX, dragY and
   * dragStartY.
   */
  private void handleInput() {
    // a drag that only moves the dialog selection skips the soft key checks below
    dialogButtons: {
      if (this.backPressed) {
        // The confirm and cancel tests are not chained, so a tap matching both fires key 53 twice.
        // A drag moves the highlight only after more than 5 of vertical travel, and only when the
        // highlight changes.
        if (GameScreen.isPointInRect(this.releaseX, releaseY, this.confirmBtnX, this.confirmBtnY, 75, 25)) {
          this.activeIndex = 0;
          keyPressed(53);
        }

        if (GameScreen.isPointInRect(this.releaseX, releaseY, this.cancelBtnX, this.cancelBtnY, 75, 25)) {
          this.activeIndex = this.cancelIndex;
          keyPressed(53);
        } else if ((GameScreen.isPointInRect(this.dragX, this.dragY, this.confirmBtnX, this.confirmBtnY, 75, 25)) && (Math.abs(this.dragY - this.dragStartY) > 5)) {
          if (this.activeIndex != 0) {
            this.activeIndex = 0;
            break dialogButtons;
          }
        } else if ((GameScreen.isPointInRect(this.dragX, this.dragY, this.cancelBtnX, this.cancelBtnY, 75, 25)) && (Math.abs(this.dragY - this.dragStartY) > 5) &&
          (this.activeIndex != this.cancelIndex)) {
          this.activeIndex = this.cancelIndex;
          break dialogButtons;
        }
      }
      // The left soft key area, 40 tall from y 392, is ignored in the listed states.
      if ((GameCanvas.state != 3) && (GameCanvas.state != 28) && (GameCanvas.state != 25) && (GameCanvas.state != 8) && (GameCanvas.state != 24) && (GameCanvas.state != 9) && (GameCanvas.state != 16) &&
        (GameCanvas.state != 2) && (GameCanvas.state != 14) && (GameScreen.isPointInRect(this.releaseX, releaseY, 0, 392, this.leftKeyWidth, 40))) {
        keyPressed(-6);
      }
      if ((GameCanvas.state != 9) && (GameCanvas.state != 28) && (GameCanvas.state != 25) && (GameCanvas.state != 11) && (GameScreen.isPointInRect(this.releaseX, releaseY, 240 - this.backButtonWidth, 392, this.backButtonWidth, 40))) {
        keyPressed(-7);
      }
      // In state 8 the left key area follows backButtonY, starting 10 above it and 50 tall.
      if ((GameCanvas.state == 8) && (GameScreen.isPointInRect(this.releaseX, releaseY, 0, backButtonY - 10, this.leftKeyWidth, 50))) {
        keyPressed(-6);
      }
    }

    switch (GameCanvas.state) {
      case 2:
        System.out.println("GS_MAINMENU");
        // The 50x50 corners act as keys 0, 1 and 7.
        if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, 0, 50, 50)) {
          keyPressed(KEY_NUM0);
        }
        if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 190, 0, 50, 50)) {
          keyPressed(KEY_NUM1);
        }
        if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, 382, 50, 50)) {
          keyPressed(KEY_NUM7);
        }

        if (this.backPressed) {
          break;
        }

        // The nested if/else below is the body of this unbraced if. Paging moves 6 rows while
        // another full page fits and otherwise clamps to the last page, so with maxScroll 15
        // scrollOffset goes 0, 6, 9. The selection jumps to the top row of the new page.
        if ((GameScreen.isPointInRect(this.releaseX, releaseY, arrowX, arrowDownY, 47, 26)) && (scrollOffset < maxScroll - 6))
        if (scrollOffset + 6 + 6 < maxScroll)
        {
          scrollOffset += 6;
          selectedIndex += 6;
        }
        else
        {
          scrollOffset = (maxScroll - 6);
          selectedIndex = (maxScroll - 6);
        }
        // Paging up mirrors this and clamps at 0, so scrollOffset goes 9, 3, 0.
        if ((GameScreen.isPointInRect(this.releaseX, releaseY, arrowX, arrowUpY, 47, 26)) && (scrollOffset > 0))
        if (scrollOffset - 6 > 0)
        {
          scrollOffset -= 6;
          selectedIndex -= 6;
        }
        else
        {
          scrollOffset = 0;
          selectedIndex = 0;
        }

        // These flags are set while the pointer rests on an arrow and are not cleared here.
        if (GameScreen.isPointInRect(this.pointerX, this.pointerY, arrowX, arrowUpY, 47, 26)) {
          upArrowHeld = true;
        }
        if (GameScreen.isPointInRect(this.pointerX, this.pointerY, arrowX, arrowDownY, 47, 26)) {
          downArrowHeld = true;
        }

        if (levelData[currentLevel].length >= 6)
        {
          // Boundaries are 45 apart, and seven values bound six rows, so index row + 1 stays in
          // range.
          int[] rowBounds = { 83, 128, 173, 218, 263, 308, 353 };
          // A vertical drag of more than 7 inside the list's x range moves the selection only onto
          // a row next to the current one, so each drag step walks one row. A tap selects the row
          // under it and fires key 53 (KEY_NUM5).
          if ((this.dragX > this.menuLeft) && (this.dragX < this.menuRight) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7)))
            for (int row = 0; row < 6; row++) {
              if ((this.dragY > rowBounds[row]) && (this.dragY < rowBounds[(row + 1)]) && ((this.selectedIndex - this.scrollOffset == row + 1) || (this.selectedIndex - this.scrollOffset == row - 1)))
              {
                this.selectedIndex = (row + this.scrollOffset);
                // Returning here skips the highlight test and the animFrame and idleTicks updates
                // at the end of the method.
                return;
              }
            }
          else if ((this.releaseX > this.menuLeft) && (this.releaseX < this.menuRight)) {
            for (int row = 0; row < 6; row++) {
              if ((releaseY > rowBounds[row]) && (releaseY < rowBounds[(row + 1)])) {
                this.selectedIndex = (row + this.scrollOffset);
                keyPressed(53);
                return;
              }
            }
          }else if ((this.dragX > this.menuLeft) && (this.dragX < this.menuRight) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7))) {
            for (int row = 0; row < 6; row++) {
              if ((this.dragY > rowBounds[row]) && (this.dragY < rowBounds[(row + 1)]) && ((this.selectedIndex - this.scrollOffset == row + 1) || (this.selectedIndex - this.scrollOffset == row - 1)))
              {
                this.selectedIndex = (row + this.scrollOffset);
                return;
              }
            }
          }

          // highlighted is set while the pointer is over the selected row's 135x35 button.
          if (GameScreen.isPointInRect(this.pointerX, this.pointerY, buttonX, this.buttonRowY + (this.selectedIndex - this.scrollOffset) * 45, 135, 35)) {
            this.highlighted = true;
          }
        } else {
          // This layout uses six boundaries for five rows.
          int[] rowBounds = { 83, 128, 173, 218, 263, 308 };
          if ((this.dragX > this.menuLeft) && (this.dragX < this.menuRight) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7)))
            for (int row = 0; row < 5; row++) {
              if ((this.dragY > rowBounds[row]) && (this.dragY < rowBounds[(row + 1)]) && ((this.selectedIndex - this.scrollOffset == row + 1) || (this.selectedIndex - this.scrollOffset == row - 1)))
              {
                this.selectedIndex = (row + this.scrollOffset);
                return;
              }
            }
          else if ((this.releaseX > this.menuLeft) && (this.releaseX < this.menuRight)) {
            for (int row = 0; row < 5; row++) {
              if ((releaseY > rowBounds[row]) && (releaseY < rowBounds[(row + 1)])) {
                this.selectedIndex = (row + this.scrollOffset);
                keyPressed(53);
                return;
              }
            }
          }else if ((this.dragX > this.menuLeft) && (this.dragX < this.menuRight) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7))) {
            for (int row = 0; row < 5; row++) {
              if ((this.dragY > rowBounds[row]) && (this.dragY < rowBounds[(row + 1)]) && ((this.selectedIndex - this.scrollOffset == row + 1) || (this.selectedIndex - this.scrollOffset == row - 1)))
              {
                this.selectedIndex = (row + this.scrollOffset);
                return;
              }
            }
          }

          if (GameScreen.isPointInRect(this.pointerX, this.pointerY, buttonX, this.buttonRowY + (this.selectedIndex - this.scrollOffset) * 45, 135, 35))
            this.highlighted = true;
        }
        break;
      case 3:
      {
        System.out.println("GS_OPTIONS");
        if (this.backPressed) {
          break;
        }

        // Boundaries are rowHeight apart from buttonOffsetY, so five values bound up to four rows.
        int[] rowBounds = { this.buttonOffsetY, this.buttonOffsetY + this.rowHeight, this.buttonOffsetY + 2 * this.rowHeight, this.buttonOffsetY + 3 * this.rowHeight, this.buttonOffsetY + 4 * this.rowHeight };

        if ((this.releaseX > this.menuLeft) && (this.releaseX < this.menuRight)) {
          // Four rows show when save slot 6 is positive or altSaveMode is set, otherwise three.
          // While fallbackState is 14, a tap on the fourth row is swallowed without selecting.
          int rowCount = (GameCanvas.readByte(saveData, 6) <= 0) && (!altSaveMode) ? 3 : 4;

          for (int row = 0; row < rowCount; row++) {
            if ((releaseY > rowBounds[row]) && (releaseY < rowBounds[(row + 1)])) {
              if ((this.fallbackState != 14) || (row < 3)) {
                this.selectedIndex = row;
                keyPressed(53);
              }
              return;
            }
          }
        } else if ((this.dragX > this.menuLeft) && (this.dragX < this.menuRight) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7))) {
          // The drag row count here depends on the save slot only.
          int rowCount = GameCanvas.readByte(saveData, 6) > 0 ? 4 : 3;
          for (int row = 0; row < rowCount; row++) {
            if ((this.dragY > rowBounds[row]) && (this.dragY < rowBounds[(row + 1)]) && (this.selectedIndex != row))
            {
              if ((this.fallbackState != 14) || (row < 3)) {
                this.selectedIndex = row;
              }
              return;
            }
          }
        }
        if (GameScreen.isPointInRect(this.pointerX, this.pointerY, this.menuLeft, this.buttonOffsetY + (selectedIndex) * this.rowHeight, 124, 45))
          this.highlighted = true;
        break;
      }
      case 4:
        System.out.println("GS_LEVELNEXT");
        break;
      case 5:
        System.out.println("GS_HELP");
        if (GameScreen.isPointInRect(this.releaseX, releaseY, 0, 0, 240, 402)) {
          keyPressed(KEY_NUM6);
        }
        break;
      case 6:
        System.out.println("GS_ABOUT");
        if ((GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, 0, 240, 432)) && (!GameScreen.isPointInRect(this.pointerX, this.pointerY, 240 - this.backButtonWidth, 407, this.backButtonWidth, 25)))
          keyPressed(KEY_NUM8);
        break;
      case 7:
      case 9:
        System.out.println("GS_LEVELLOAD");
        if (GameScreen.isPointInRect(this.releaseX, releaseY, 0, 0, 240, 432)) {
          keyPressed(53);
        }
        break;
      case 8:
        System.out.println("GS_LEVELRUN");
        if (coinCount3 == 6)
        {
          // The bottom strip from x 50 acts as key 0. Any other pointer above y 372 acts as key
          // 53. The marker is drawn from here and animated by animFrame.
          if (GameScreen.isPointInRect(this.releaseX, releaseY, 50, 382, 240 - this.leftKeyWidth, 50)) {
            keyPressed(KEY_NUM0);
          }
          else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, 0, 240, 372)) {
            keyPressed(53);
          }
          hudSprite.paint(GameCanvas.graphics, 1, this.animFrame % hudSprite.getFrameCount(1), 220, 55, 0);
        }
        else if (coinCount3 == 13)
        {
          if (GameScreen.isPointInRect(this.releaseX, releaseY, 0, 0, 240, 432))
            keyPressed(53);
        }
        else if ((runningCinematics > 0) && (GameScreen.isPointInRect(this.releaseX, releaseY, 40, 392, 432, 40)))
        {
          keyPressed(KEY_NUM0);
        }
        else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 28, 27, 23, 28))
        {
          keyPressed(KEY_NUM0);
        }
        else if ((GameScreen.isPointInRect(this.releaseX, releaseY, 0, 2, 25, 55)) || (GameScreen.isPointInRect(this.releaseX, releaseY, 27, 2, 40, 27)))
        {
          keyPressed(42);
        }
        else if (!GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, 0, 70, 57))
        {
          if (cameraFocus != null)
          {
            // Focus is the screen position of cameraFocus when it is set, otherwise of the background
            // entity in a bonus stage, otherwise of activeTarget. The height is shifted down 8
            // bits and the focus is raised by the result, so 5120 raises it by 20.
            focusX = (GameCanvas.fromFixed(cameraFocus.posX) - cameraX);
            focusY = (GameCanvas.fromFixed(cameraFocus.posY) - cameraY);
            focusOffsetY = (cameraFocus.posZ >> 8);
            focusY -= focusOffsetY;
          } else if (bonusStage)
          {
            focusX = backgroundEntity.screenX;
            focusY = (backgroundEntity.screenY + 20);
          }
          else
          {
            focusX = (GameCanvas.fromFixed(activeTarget.posX) - cameraX);
            focusY = (GameCanvas.fromFixed(activeTarget.posY) - cameraY);
            focusOffsetY = (activeTarget.posZ >> 8);
            focusY -= focusOffsetY;
          }

          // Each later block overrides the earlier ones, so the last match sets gapX, gapTop and
          // gapY until the run-mode block below. activeTarget is dereferenced further on even when
          // cameraFocus set the focus, so it must be non-null here.
          if (bonusStage)
          {
            gapX = 22;
            gapTop = 40;
            gapY = 0;
            BackgroundActor.showFocus = true;
          }

          if (this.activeTarget == secondPlayer)
          {
            gapX = 20;
            gapTop = 30;
            gapY = 1;
          }

          if ((activeTarget == secondPlayer) && ((activeTarget.state == 101) || (activeTarget.state == 102)))
          {
            focusY += 120;
            gapX = 100;
            gapTop = 250;
          }

          if (activeTarget == player)
          {
            gapX = 21;
            gapTop = 50;
            gapY = 2;
          }

          if (activeTarget.state == 145)
          {
            focusY += 100;
            gapX = 100;
            gapTop = 150;
          }

          if (activeTarget.state == 134)
          {
            focusY += 100;
            gapX = 100;
            gapTop = 150;
          }

          // Sprite 105 ends the call here. There is no steering, no action button, and no
          // animFrame or idle update.
          if (activeTarget.state == 105) {
            return;
          }
          if (activeTarget == bonusActor)
          {
            gapX = 40;
            gapTop = 50;
            gapY = 0;
          }
          // The state 8 soft key test at the top also reads backButtonY, so it uses the value set
          // on the previous call.
          if ((bonusStage) || (!inRunMode) || (cinematicMode))
            backButtonY = 400;
          else {
            backButtonY = 55;
          }
          // a handled tap skips the steering checks but not the action button below
          steering: {
            // Steering is skipped when the pointer is on the left bar. Outside bonus stages it is
            // also skipped on the 60x60 action button at (180,377).
            if ((!GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, backButtonY, this.leftKeyWidth, 40)) && ((!GameScreen.isPointInRect(this.pointerX, this.pointerY, 180, 377, 60, 60)) || (bonusStage)))
            {
              if (!bonusStage)
              {
                // The key offsets are cleared before the lookups, so findActorAt receives 0, 0.
                // They are cleared again before steering.
                Actor.targetMaskLow = 0L;
                Actor.targetMaskHigh = 0L;
                if ((Player2.mode == 1) || (Player2.mode == 2) || (activeTarget.state == 111))
                {
                  hoverSprite = Actor.findNearest();
                  if ((hoverSprite != null) && (Player2.mode == 1))
                    if (hoverSprite.type == 65)
                      hoverSprite = null;
                }
                else {
                  hoverSprite = player.findActorAt(Actor.targetMaskLow, Actor.targetMaskHigh);
                  if (Player2.mode == -1) {
                    hoverSprite = null;
                  }
                }
                if (hoverSprite != null) {
                  actorBounds = hoverSprite.getBounds();
                  if (actorBounds != null)
                  {
                    applyOffset(actorBounds);
                    // Bounds hold left, top, right and bottom, and the hit box grows 45 on each
                    // side. Bounds 100, 200, 130, 240 give a box at (55,155) that is 120 by 130. A
                    // hit fires key 53 instead of steering.
                    if (GameScreen.isPointInRect(this.pointerX, this.pointerY, actorBounds[0] - 45, actorBounds[1] - 45, actorBounds[2] - actorBounds[0] + 90, actorBounds[3] - actorBounds[1] + 90))
                    {
                      keyPressed(53);
                      break steering;
                    }
                  }
                }

                long typeMaskLow = 288232580543709216L;
                long typeMaskHigh = 17179869184L;
                // The first search argument is zeroed whenever the target's height is nonzero.
                if (activeTarget.posZ != 0) {
                  typeMaskLow = 0L;
                }
                candidateActor = null;
                if ((activeTarget.findActorAt(typeMaskLow, typeMaskHigh) != null) && (activeTarget.state == 0))
                {
                  candidateActor = activeTarget.findActorAt(typeMaskLow, typeMaskHigh);
                }

                // These candidates are dropped, so no marker is drawn and a tap near them steers
                // instead.
                if (((candidateActor != null) && (candidateActor.state == 102)) || ((candidateActor != null) && (candidateActor.type == 15) && (activeTarget == secondPlayer)) || ((candidateActor != null) && (candidateActor.type == 98) && (candidateActor.state != 0)) || ((candidateActor != null) && (candidateActor.type == 5) && (candidateActor.state != 0)) || ((candidateActor != null) && (candidateActor.type == 32) && (candidateActor.data[10] != 4)))
                {
                  candidateActor = null;
                }

                if (candidateActor != null)
                {
                  actorBounds = candidateActor.getBounds();
                  actorBounds = applyOffset(actorBounds);
                  // The animated marker is centred over the candidate, 6 above its top edge. The
                  // hit box here grows only 40 per side.
                  hudSprite.paint(GameCanvas.graphics, 1, this.animFrame % hudSprite.getFrameCount(1), this.actorBounds[0] + (this.actorBounds[2] - this.actorBounds[0]) / 2 - 2, this.actorBounds[1] - 6, 0);
                  if (GameScreen.isPointInRect(this.pointerX, this.pointerY, actorBounds[0] - 40, actorBounds[1] - 40, actorBounds[2] - actorBounds[0] + 80, actorBounds[3] - actorBounds[1] + 80))
                  {
                    keyPressed(53);
                    break steering;
                  }
                }
                Actor.targetMaskHigh = 0L;
                Actor.targetMaskLow = 0L;
              }

              // During a drag its current point replaces the pointer, so steering follows the
              // drag. A zero or negative drag coordinate keeps the pointer.
              if ((this.dragX > 0) && (this.dragY > 0)) {
                this.pointerX = this.dragX;
                this.pointerY = this.dragY;
              }

              // In run mode the focus is the cursor with fixed gaps. A pointer outside the box
              // from 60 before to 50 past the cursor on each axis does no steering.
              if ((inRunMode) && (!bonusStage)) {
                focusX = runCursorX;
                focusY = runCursorY + 15;
                gapTop = 25;
                gapX = 15;
                gapY = 0;
                if (!GameScreen.isPointInRect(this.pointerX, this.pointerY, runCursorX - 60, runCursorY - 60, 110, 110))
                  break steering;
              }
              // Eight direction zones around the focus point are tested in this order and the
              // first hit wins. They map to keypad digits: 49 up-left, 50 up, 51 up-right, 52
              // left, 54 right, 55 down-left, 56 down, 57 down-right. A sound plays only when the
              // key would change the target's angle (0 right, 90 down, 180 left, 270 up). Example:
              // focus (120,200), gapX 21, gapTop 50, gapY 2 make this zone x 0 to 99, y 0 to
              // 144.
              if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, 0, focusX - gapX, focusY - gapTop - 3 * gapY))
              {
                if (activeTarget.direction != 225)
                  GameCanvas.playSound();
                keyPressed(49);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, focusX + gapX, focusY + 4 * gapY, 240 - focusX - gapX, 432 - gapTop))
              {
                if (activeTarget.direction != 45)
                  GameCanvas.playSound();
                keyPressed(57);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, focusY - gapTop - 3 * gapY, focusX - gapX, gapTop + 7 * gapY))
              {
                if (activeTarget.direction != 180)
                  GameCanvas.playSound();
                keyPressed(52);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, focusX + gapX, focusY - gapTop - 3 * gapY, 240 - focusX - gapX, gapTop + 7 * gapY))
              {
                if (activeTarget.direction != 0)
                  GameCanvas.playSound();
                keyPressed(54);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, focusY + 4 * gapY, focusX - gapX, 432 - focusY))
              {
                if (activeTarget.direction != 135)
                  GameCanvas.playSound();
                keyPressed(55);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, focusX - gapX, focusY + gapY, 2 * gapX, 432 - gapTop))
              {
                if (activeTarget.direction != 90)
                  GameCanvas.playSound();
                keyPressed(56);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, focusX - gapX, 0, 2 * gapX, focusY - gapTop))
              {
                if (activeTarget.direction != 270)
                  GameCanvas.playSound();
                keyPressed(50);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, focusX + gapX, 0, 240 - focusX - gapX, focusY - gapTop - 3 * gapY))
              {
                if (activeTarget.direction != 315)
                  GameCanvas.playSound();
                keyPressed(51);
              }
            }
          }
          // This check sits outside the labelled block, so the action button still fires after
          // steering handled the tap, except in cinematic mode.
          if ((GameScreen.isPointInRect(this.releaseX, releaseY, 180, 377, 60, 60)) && (!cinematicMode))
          {
            keyPressed(53);
          }
        }
        break;
      case 11:
        System.out.println("GS_MINIGAME");
        if ((puzzleState == 6) && 
          (GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, 0, 240, 432)))
          keyPressed(53);
        break;
      case 13:
        System.out.println("GS_GAMEINTRO");
        if ((GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, 0, 240, 432)) && (!GameScreen.isPointInRect(this.pointerX, this.pointerY, 240 - this.backButtonWidth, 392, this.backButtonWidth, 40)))
          keyPressed(53);
        break;
      case 14:
        if (!this.backPressed) {
          // Row boundaries are fixed from 85 and 45 apart. Unlike the main menu, a drag may jump
          // to any row.
          int[] rowBounds = { 85, 130, 175, 220, 265, 310, 355 };
          if ((this.releaseX > this.menuLeft) && (this.releaseX < this.menuRight)) {
            for (int i = 0; i < 6; i++) {
              if ((releaseY > rowBounds[i]) && (releaseY < rowBounds[(i + 1)])) {
                this.selectedIndex = i;
                keyPressed(53);
                break;
              }
            }
          } else if ((this.dragX > this.menuLeft) && (this.dragX < this.menuRight) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7))) {
            for (int i = 0; i < 6; i++) {
              if ((this.dragY > rowBounds[i]) && (this.dragY < rowBounds[(i + 1)])) {
                if (this.selectedIndex != i)
                  this.selectedIndex = i;
                break;
              }
            }
          }
          if (GameScreen.isPointInRect(this.pointerX, this.pointerY, this.menuLeft, 85 + this.selectedIndex * 45, 135, 35))
            this.highlighted = true;
        }
        break;
      case 15:
        System.out.println("GS_LEVELEND");
        if (GameScreen.isPointInRect(this.releaseX, releaseY, 0, 0, 240, 402)) {
          keyPressed(53);
        }
        break;
      case 18:
        System.out.println("GS_PRESSANYKEY");
        if (GameScreen.isPointInRect(this.releaseX, releaseY, 0, 0, 240, 432)) {
          keyPressed(53);
        }
        break;
      case 19:
        System.out.println("GS_GAMELIKE");
        if (GameScreen.isPointInRect(this.releaseX, releaseY, 0, 0, 240, 432)) {
          keyPressed(-6);
        }
        break;
      case 23:
        System.out.println("GS_SOUND");
        // The two stacked buttons share x and the height soundButtonHeight. The first selects index 0 and
        // the second cancelIndex.
        if (GameScreen.isPointInRect(this.releaseX, releaseY, this.menuLeft, this.topButtonY, 134, this.soundButtonHeight)) {
          this.selectedIndex = 0;
          keyPressed(53);
        }
        if (GameScreen.isPointInRect(this.releaseX, releaseY, this.menuLeft, this.bottomButtonY, 134, this.soundButtonHeight)) {
          this.selectedIndex = this.cancelIndex;
          keyPressed(53);
        } else if ((GameScreen.isPointInRect(this.dragX, this.dragY, this.menuLeft, this.topButtonY, 134, this.soundButtonHeight)) && (Math.abs(this.dragY - this.dragStartY) > 5)) {
          if (this.selectedIndex != 0) {
            this.selectedIndex = 0;
            return;
          }
        } else if ((GameScreen.isPointInRect(this.dragX, this.dragY, this.menuLeft, this.bottomButtonY, 134, this.soundButtonHeight)) && (Math.abs(this.dragY - this.dragStartY) > 5) &&
          (this.selectedIndex != this.cancelIndex)) {
          this.selectedIndex = this.cancelIndex;
          return;
        }
        if (((GameScreen.isPointInRect(this.pointerX, this.pointerY, this.menuLeft, this.bottomButtonY, 134, this.soundButtonHeight)) && (this.selectedIndex == this.cancelIndex)) || ((GameScreen.isPointInRect(this.pointerX, this.pointerY, this.menuLeft, this.topButtonY, 134, this.soundButtonHeight)) && (this.selectedIndex == 0)))
        {
          this.highlighted = true;
        }

        break;
      case 16:
      {
        System.out.println("GS_LEVELSELECT");
        if (GameScreen.isPointInRect(this.pointerX, this.pointerY, levelSelectArrowX, this.downArrowY, 47, 26)) {
          downArrowHeld = true;
        }
        if (GameScreen.isPointInRect(this.pointerX, this.pointerY, levelSelectArrowX, this.levelSelectUpY, 47, 26)) {
          upArrowHeld = true;
        }

        // The unlocked level count is 13 in god mode, otherwise save slot 6 plus one. Difficulty 1
        // replaces it with slot 7 plus one, even in god mode.
        int unlockedCount = 0;
        if (godMode) {
          unlockedCount = 13;
        } else {
          unlockedCount = GameCanvas.readByte(saveData, 6) + 1;
        }

        if (difficulty == 1) {
          unlockedCount = GameCanvas.readByte(saveData, 7) + 1;
        }

        // Paging works as in the main menu, bounded by unlockedCount instead of maxScroll.
        if ((GameScreen.isPointInRect(this.releaseX, releaseY, levelSelectArrowX, this.downArrowY, 47, 26)) && (this.scrollOffset < unlockedCount - 6))
        {
          if (this.scrollOffset + 6 + 6 < unlockedCount)
          {
            this.scrollOffset += 6;
            this.selectedIndex += 6;
          }
          else
          {
            this.scrollOffset = (unlockedCount - 6);
            this.selectedIndex = (unlockedCount - 6);
          }
        }if ((GameScreen.isPointInRect(this.releaseX, releaseY, levelSelectArrowX, this.levelSelectUpY, 47, 26)) && (this.scrollOffset > 0))
        {
          if (this.scrollOffset - 6 > 0)
          {
            this.scrollOffset -= 6;
            this.selectedIndex -= 6;
          }
          else
          {
            this.scrollOffset = 0;
            this.selectedIndex = 0;
          }
        }

        int[] rowBounds = { this.levelListBaseY, this.levelListBaseY + this.rowHeight, this.levelListBaseY + 2 * this.rowHeight, this.levelListBaseY + 3 * this.rowHeight, this.levelListBaseY + 4 * this.rowHeight, this.levelListBaseY + 5 * this.rowHeight, this.levelListBaseY + 6 * this.rowHeight };

        if ((this.releaseX > this.menuLeft) && (this.releaseX < this.menuRight)) {
          for (int row = 0; row < 6; row++) {
            if ((releaseY > rowBounds[row]) && (releaseY < rowBounds[(row + 1)])) {
              // A tap on an on-screen row index of unlockedCount or more is ignored.
              if (row > unlockedCount - 1) {
                return;
              }
              this.selectedIndex = (row + this.scrollOffset);
              keyPressed(53);
              break;
            }
          }
        } else if ((this.dragX > this.menuLeft) && (this.dragX < this.menuRight) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7))) {
          for (int row = 0; row < 6; row++) {
            if ((this.dragY > rowBounds[row]) && (this.dragY < rowBounds[(row + 1)])) {
              if (this.selectedIndex - this.scrollOffset != row)
              {
                if (row > unlockedCount - 1) {
                  return;
                }
                this.selectedIndex = (row + this.scrollOffset);
              }break;
            }
          }
        }if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 50, this.levelListBaseY + (this.selectedIndex - this.scrollOffset) * this.rowHeight, 124, this.rowHeight))
        {
          this.highlighted = true;
        }
        break;
      }
      // Because of the fall-through, a tap here fires key 53 and then runs the difficulty row
      // tests with the same tap, which can fire 53 again.
      case 25:
        System.out.println("GS_DIFFICULT_OPEN");
        if (GameScreen.isPointInRect(this.releaseX, releaseY, 0, 0, 240, 432)) {
          keyPressed(53);
        }
        // falls through to the difficulty selection
      case 24:
      {
        System.out.println("GS_DIFFICULT");
        // These are two rows 45 apart, starting 18 above difficultyBaseY; three boundaries bound
        // the two rows.
        int[] rowBounds = new int[] { this.difficultyBaseY - 18, this.difficultyBaseY - 18 + 45, this.difficultyBaseY - 18 + 90 };
        if ((this.releaseX > this.menuLeft) && (this.releaseX < this.menuRight)) {
          for (int i = 0; i < 2; i++) {
            if ((releaseY > rowBounds[i]) && (releaseY < rowBounds[(i + 1)])) {
              this.selectedIndex = i;
              keyPressed(53);
              return;
            }
          }
        } else if ((this.dragX > this.menuLeft) && (this.dragX < this.menuRight) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7))) {
          for (int i = 0; i < 2; i++) {
            if ((this.dragY > rowBounds[i]) && (this.dragY < rowBounds[(i + 1)]) && (this.selectedIndex != i))
            {
              this.selectedIndex = i;
              return;
            }
          }
        }
        break;
      }
      case 28:
        System.out.println("GS_COMPLETE");
        if (GameScreen.isPointInRect(this.releaseX, releaseY, 0, 0, 240, 432))
          keyPressed(53);
        break;
      default:
        break;
      }
    // animFrame advances once per call that reaches here and drives the marker frames. idleTicks
    // counts calls with pointerX at -1000 and is not reset here, so the sound plays only when it
    // reaches 2.
    animFrame += 1;
    if (this.pointerX == -1000) {
      idleTicks += 1;
    }
    if (idleTicks == 2)
      GameCanvas.playSound();
  }

    // Drops the 8 fractional bits of the coordinates and makes them relative to the camera.
    private static int[] applyOffset(int[] coords) {
        coords[0] = (coords[0] >> 8) - cameraX;
        coords[2] = (coords[2] >> 8) - cameraX;
        coords[1] = (coords[1] >> 8) - cameraY;
        coords[3] = (coords[3] >> 8) - cameraY;
        return coords;
    }

    private void drawTouchCursor() {
        if (GameCanvas.state == 1 || GameCanvas.state == 9 || hudSprite == null) {
            return;
        }
        // A pointer pair of -1000 means no position; anything else arms the cursor draw at that
        // point.
        final boolean hasTouch = pointerX != -1000 || pointerY != -1000;
        if (hasTouch) {
            drawPending = true;
            drawX = pointerX;
            drawY = pointerY;
        }
        // A drag position with both coordinates positive overrides the pointer position.
        if (dragX > 0 && dragY > 0) {
            drawX = dragX;
            drawY = dragY;
        }
        if (drawPending) {
            hudSprite.paint(GameCanvas.graphics, 0, 0, drawX, drawY, 0);
        }
        // Runs to the last frame, then stops and rewinds; clearing drawPending halts the frame-0
        // draw until a new pointer position arrives.
        if (animating && animFrame <= hudSprite.getFrameCount(0) - 1) {
            drawPending = false;
            hudSprite.paint(GameCanvas.graphics, 0, animFrame % hudSprite.getFrameCount(0), drawX, drawY, 0);
            if (animFrame == hudSprite.getFrameCount(0) - 1) {
                animating = false;
                animFrame = 0;
            }
        }
        // At x 239 or y 431 and beyond, a release fires there and the -1000 marker is restored.
        if (drawX < 239 && drawY < 431) {
            return;
        }
        pointerReleased(drawX, drawY);
        drawX = -1000;
        drawY = -1000;
    }
}
