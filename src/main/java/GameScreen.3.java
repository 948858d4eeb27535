import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
	private static final int NUM_VISIBLE_ROWS = 6;

	public static Sprite[] sprites;
	private static byte[][][] textData;
	public static int currentZone;
	private static boolean altSaveMode = false;
	public static int difficulty = 0;
	private static int mode = 1;
	private static int animTick;
	public static int frameCounter3;
	private static int[] cachedRows;
	static int flags;
	static int counter3;
	private static int[] cellFlags;
	public static Sprite[] fonts;
	private static Sprite background2;
	private static Sprite cursorSprite;
	private static int[] layoutTable;
	private static byte[][] levelData;
	private static int selectedIndex;
	private static int scrollOffset;
	private static int activeTrack;
	private static boolean confirmed;
	public static int stage;
	private static int attempts;
	public static int mode2;
	private static int currentLevel;
	private static int[] notesPerBeat;
	private static int beatPos;
	private static boolean dirty2;
	private static boolean downArrowHeld;
	private static boolean highlighted;
	private static int messageId;
	private static int activeIndex;
	private static boolean backPressed;
	private static int alignCenter;
	private static int alignRight;
	private static int creditsY;
	private static boolean confirmPending2;
	private static int fadeLevel;
	private static Image backdropImage;
	private static int fallbackState;
	private static int nextScreen;
	private static int lastScreenState;
	public static int coinCount3;
	static int elapsed;
	public static int cameraX;
	public static int cameraY;
	public static int bonusCount;
	private static short[] tileFlags;
	private static final int[] colorTable;
	private static Actor[] actors;
	private static int actorCount;
	public static boolean bonusStage;
	private static int[][] choiceTable;
	private static byte[] saveData;
	public static boolean godMode;
	private static int confirmBtnY;
	private static int cancelBtnY;
	private static int confirmBtnX;
	private static int cancelBtnX;
	private static int buttonWidth;
	private static int arrowX;
	private static int arrowUpY;
	private static int arrowDownY;
	private static int maxScroll;
	private static Sprite cursorSprite2;
	private boolean started = false;

	// *************************************************************************************** //
	// PUBLIC METHODS
	// *************************************************************************************** //

	public static byte getTileAt(int x, int y)
	{
		if (x < 0 || x >= AnimatedActor.getLayerWidth(0) * 20 || y < 0 || y >= AnimatedActor.getLayerHeight(0) * 20)
		{
			// Points outside the layer map read as tile 0x18, so callers treat the map edge as
			// that tile.
			return (byte) (0x18 & 0x1f);
		}

		// Tiles are 20 px square, so pixel x 45 is column 2.
		x /= 20;
		y /= 20;
		// The low five bits of a layer-0 cell are the tile type.
		return (byte) ((byte) AnimatedActor.getTile(0, x, y) & 0x1f);
	}

	public static byte getTileTypeAt(int index)
	{
		// This is (index % currentZone) * 20, so currentZone is the row width in tiles, e.g. index
		// 13 with currentZone 5 gives pixel (60, 40), tile (3, 2). A currentZone of 0 throws
		// ArithmeticException.
		int x = index % currentZone * 20;
		int y = index / currentZone * 20;

		if (x < 0 || x >= AnimatedActor.getLayerWidth(0) * 20 || y < 0 || y >= AnimatedActor.getLayerHeight(0) * 20)
		{
			return (byte) (0 & 0x1f);
		}

		x /= 20;
		y /= 20;
		// Unlike getTileAt this keeps bits 5 and 6, unshifted, and outside the map it returns 0.
		return (byte) ((byte) AnimatedActor.getTile(0, x, y) & 0x60);
	}

	// *************************************************************************************** //
	// PRIVATE METHODS
	// *************************************************************************************** //

	private static void initSprite(int resourceId)
	{
		sprites[resourceId] = new Sprite();
		sprites[resourceId].load(GameCanvas.getResource(resourceId), 0);
		sprites[resourceId].buildCache(0, 0, -1, -1);

		switch (resourceId)
		{
			case 50:
				// Palettes 1 to 3 copy palette 0 before it is reset, so they keep its original
				// colours.
				sprites[50].copyPalette(1, 0);
				sprites[50].copyPalette(2, 0);
				sprites[50].copyPalette(3, 0);

				sprites[50].resetPalette(0, -1);

				sprites[50].buildCache(1, 0, -1, -1);
				sprites[50].buildCache(2, 0, -1, -1);
				sprites[50].buildCache(3, 0, -1, -1);

				clearObjects();
				break;

			case 44:
				sprites[resourceId].tintPalette(0, 0xffffff);
				sprites[resourceId].buildCache(0, 0, -1, -1);
				break;

			case 49:
				sprites[resourceId].buildCache(1, 0, -1, -1);
				break;

			case 48:
				sprites[resourceId].tintPalette(0, 0xffffff);
				sprites[resourceId].buildCache(0, 0, -1, -1);
				break;

			case 1:
				sprites[resourceId].tintPalette(1, 0xff00);
				sprites[resourceId].tintPalette(2, 0x333333);
				sprites[resourceId].buildCache(1, 0, -1, -1);
				sprites[resourceId].buildCache(2, 0, -1, -1);
				sprites[resourceId].resetPalette(0, -1);
				break;

			case 13:
				// layoutTable holds three ints per stage. Palette 1 is used only when the stage's
				// third entry is not -1.
				if (layoutTable[stage * 3 + 2] != -1)
				{
					sprites[resourceId].setPalette(1);
					sprites[resourceId].buildCache(1, 0, -1, -1);
				}
				break;

			case 35:
				sprites[resourceId].tintPalette(0, 0xffffff);
				sprites[resourceId].buildCache(0, 0, -1, -1);
				break;

			case 17:
				if (GameCanvas.variant == 1)
				{
					sprites[resourceId].tintPalette(0, 0xffffff);
					sprites[resourceId].buildCache(0, 0, -1, -1);
				}
				else if (!bonusStage)
				{
					sprites[resourceId].tintPalette(0, 0xfffd65);
					sprites[resourceId].buildCache(0, 0, -1, -1);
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

				sprites[resourceId].buildCache(0, 0, -1, -1);
				break;

			case 34:
				sprites[34].tintPalette(0, 0x848484);
				sprites[resourceId].buildCache(0, 0, -1, -1);
				break;

			case 26:
			case 27:
				for (int i = 0; i < sprites[resourceId].paletteCount; i++)
				{
					sprites[resourceId].buildCache(i, 0, -1, -1);
				}
				break;

			case 39:
				sprites[resourceId].tintPalette(0, 0xffffff);
				sprites[resourceId].buildCache(0, 0, -1, -1);
				break;
		}

		// Every buildCache call must come before this, since releaseSprite nulls the module, frame
		// and image arrays and the shared temp buffer.
		releaseSprite(sprites[resourceId]);

		// sprites 1, 17 and 50 keep their module data
		if ((1L << resourceId & 0x4000000020002L) == 0L)
		{
			sprites[resourceId].freeModuleData();
		}
	}

	private static void releaseSprite(Sprite sprite)
	{
		sprite.moduleData = null;
		sprite.frameData = null;
		sprite.imageData = null;
		Sprite.tempBuffer = null;
	}

	private static void loadLayerImage(int index1, int index2, Sprite sprite, int palette, boolean dummy)
	{
		byte[] d1 = GameCanvas.getResource(index1);
		byte[] d2 = GameCanvas.getResource(index1 + 1);
		byte[] d3 = null;

		if (!dummy)
		{
			d3 = GameCanvas.getResource(index1 + 2);
		}

		// dummy leaves out the third consecutive resource and passes null in its place.
		AnimatedActor.loadLayer(index2, d2, d1, d3, sprite, palette, 16, 0, 0);
	}

	private static Image createImage(int resource)
	{
		byte[] bi = GameCanvas.getResource(resource);
		Image img = Image.createImage(bi, 0, bi.length);
		// The Image is decoded from bi, so the resource buffer can be freed right after.
		GameCanvas.freeResourceData();
		return img;
	}

	private static void initBanner()
	{
		// Built once and kept. The pack is opened only around this load.
		if (background2 == null)
		{
			background2 = new Sprite();
			GameCanvas.openPack("/4");
			background2.load(GameCanvas.getResource(1), 0);

			if (GameCanvas.variant == 2)
			{
				background2.buildCache(1, 0, -1, -1);
			}
			else
			{
				background2.buildCache(0, 0, -1, -1);
			}

			GameCanvas.closePack();
		}
	}

	private static void releaseOverlay()
	{
		if (cursorSprite != null)
		{
			cursorSprite.unload();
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
		byte[] temp;

		if (Platform.isAvailable() && Platform.getOption() != -1)
		{
			temp = new byte[levelData[index].length];
		}
		else
		{
			temp = new byte[levelData[index].length - 1];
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
							temp[j] = 36;
							break;
						case 1:
							temp[j] = 37;
							break;
						case 2:
							temp[j] = levelData[index][i];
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
				temp[j] = levelData[index][i];
			}

			j++;
		}

		levelData[index] = temp;
	}

	private static void drawMessageBox(int index, int cx, int cy, int row)
	{
		maxScroll = levelData[index].length;

		for (int i = 0; i < GameCanvas.min(levelData[index].length, NUM_VISIBLE_ROWS); i++)
		{
			String s = getLocalizedText(1, levelData[index][scrollOffset + i]);

			// True only on lists 0 and 2 with Platform available and a row coded 36, 37 or 38.
			// Such rows use palette 1 and are wrapped to 120 px.
			if (!(!(index == 0 || index == 2) || !Platform.isAvailable()) && (levelData[index][scrollOffset + i] == 36 || levelData[index][scrollOffset + i] == 38 || levelData[index][scrollOffset + i] == 37))
			{
				fonts[0].setPalette(1);
				s = fonts[0].fitText(s, 120);
			}
			else
			{
				fonts[0].setPalette(0);
				fonts[0].resetFormatting();
			}

			// Rows are 45 px apart from y 105, with the button frame 22 px higher, so row 2 text
			// is at 195 and its frame at 173.
			cursorSprite2.paintFrame(GameCanvas.graphics, 5, buttonWidth, 105 + i * 45 - 22, 0);

			if (selectedIndex == scrollOffset + i)
			{
				if (!highlighted)
				{
					cursorSprite2.paintFrame(GameCanvas.graphics, 4, buttonWidth, 105 + i * 45 - 22, 0);
				}
				else
				{
					cursorSprite2.paintFrame(GameCanvas.graphics, 6, buttonWidth, 106 + i * 45 - 22, 0);
				}
			}

			// While a countdown runs, the selected row's text is skipped on odd frames so it
			// blinks. It stays steady under the dialog or when cancel holds focus.
			if ((backPressed || activeIndex == alignCenter || selectedIndex != scrollOffset + i || activeTrack <= 0 || GameCanvas.frameCount % 2 == 0))
			{
				fonts[0].drawText(GameCanvas.graphics, s, cx, i * 45 + 105, 3);
			}

			// Loaded once on variant 2. After a failed load it stays null and is retried on the
			// next row.
			if (GameCanvas.variant == 2 && backdropImage == null)
			{
				try
				{
					backdropImage = Image.createImage("/new.png");
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}

			int maxWidth = 0;
			int j = 0;
			// Sprite.wrapData as left by fitText holds the line count at [0] and each line's width
			// at [2 + 2j]; the badge sits 10 px right of the widest line's right edge, e.g. widths
			// 80 and 100 around cx put it at cx + 60.
			if (levelData[index][scrollOffset + i] == 38 || levelData[index][scrollOffset + i] == 36 || levelData[index][scrollOffset + i] == 37)
			{
				// place the badge right of the widest wrapped line
				while (j < Sprite.wrapData[0])
				{
					if (Sprite.wrapData[1 + (j << 1) + 1] > maxWidth)
					{
						maxWidth = Sprite.wrapData[1 + (j << 1) + 1];
					}
					j++;
				}
				Platform.drawImage(GameCanvas.graphics, backdropImage, cx + (maxWidth >> 1) + 10, i * 45 + 105, 6);
			}
		}

		GameCanvas.setColor(0xffffff);

		if (!(index == 1))
		{
			if (scrollOffset > 0)
			{
				cursorSprite2.paintAnimFrame(GameCanvas.graphics, 0, arrowX, arrowUpY, 0, 0, 0);

				if (dirty2)
				{
					cursorSprite2.paintAnimFrame(GameCanvas.graphics, 1, arrowX, arrowUpY, 0, 0, 0);
				}
			}

			if (scrollOffset < maxScroll - NUM_VISIBLE_ROWS)
			{
				cursorSprite2.paintAnimFrame(GameCanvas.graphics, 2, arrowX, arrowDownY, 0, 0, 0);

				if (downArrowHeld)
				{
					cursorSprite2.paintAnimFrame(GameCanvas.graphics, 3, arrowX, arrowDownY, 0, 0, 0);
				}
			}
		}

		showMessages(index == 1 ? getLocalizedText(1, 1) : "", "");
	}

	private static void handleMenuInput(int screen)
	{
		// activeTrack is a countdown: a press sets it to 6, the selected label blinks while it
		// runs, and the action fires when it reaches 0. -1 means no press is pending.
		if (activeTrack > 0)
		{
			activeTrack--;
		}

		if (backPressed)
		{
			if (GameCanvas.isKeyPressed(5))
			{
				if (activeTrack <= 0)
				{
					activeTrack = 6;
					return;
				}
			}
			else if (activeTrack == 0)
			{
				if (activeIndex == alignCenter)
				{
					setConfirm(false, alignCenter);
					GameCanvas.frameCount = 0;
					messageId = 0;
					activeTrack = -1;
					GameCanvas.clearKeys();

					if (GameCanvas.variant == 2)
					{
						// Only variant 2 tells saved progress apart: save bytes 6 and 7 both 0
						// without godMode returns to list 0, otherwise list 2 with row 1 selected.
						if (GameCanvas.getSaveByte(saveData, 6) == 0 &&
								GameCanvas.getSaveByte(saveData, 7) == 0 &&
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
					setConfirm(false, alignCenter);
					GameCanvas.clearKeys();

					// While confirmed is set, confirming quits whatever row is selected.
					if (levelData[screen][selectedIndex] == 41 || confirmed)
					{
						GameCanvas.quit();
						return;
					}

					if (levelData[screen][selectedIndex] == 30)
					{
						// Stages 1 and 3 return to the world map, and stage 0 with mode2 1 resets
						// mode2 before doing so. Every other stage reloads the level.
						if (stage != 1 && stage != 3)
						{
							if (stage == 0 && mode2 == 1)
							{
								mode2 = 0;
								stage = 0;
								setStage(choiceTable[attempts][0]);
								releaseLevelResources();
								setScreen(9);
								return;
							}

							reloadLevel(false);
							return;
						}

						// world map
						setStage(choiceTable[attempts][0]);
						releaseLevelResources();
						setScreen(9);
						return;
					}

					if (levelData[screen][selectedIndex] == 42)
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
					if (levelData[screen][selectedIndex] == 29)
					{
						if (altSaveMode)
						{
							nextScreen = 13;
							createSaveFile();
							difficulty = selectedIndex;
							GameCanvas.setSaveByte(saveData, 10, (byte) difficulty);
							GameCanvas.setSaveByte(saveData, 9, (byte) (altSaveMode ? 1 : 0));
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
			if (GameCanvas.variant == 14 && GameCanvas.isKeyPressed(19))
			{
				activeIndex = alignCenter;

				if (activeTrack <= 0)
				{
					activeTrack = 6;
				}
			}

			if (GameCanvas.isKeyPressed(5))
			{
				activeIndex = 0;

				if (activeTrack <= 0)
				{
					activeTrack = 6;
					return;
				}
			}
			else if (activeTrack == 0)
			{
				if (activeIndex == alignCenter)
				{
					if (screen == 1)
					{
						setScreen(lastScreenState);
					}

					// Cancel on lists 0 and 2 opens the quit prompt and sets confirmed, so its
					// confirm button quits.
					if ((screen == 0 || screen == 2))
					{
						messageId = 26;
						setConfirm(true, alignCenter);
						confirmed = true;
					}
				}
				else
				{
					switch (levelData[screen][selectedIndex])
					{
						case 29:
							// The new-game dialog is needed only when save byte 6 or 7 is
							// positive.
							if (GameCanvas.getSaveByte(saveData, 6) <= 0 && GameCanvas.getSaveByte(saveData, 7) <= 0)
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
							setConfirm(true, alignCenter);
							messageId = 51;
							break;

						case 30:
							messageId = 263;
							setConfirm(true, alignCenter);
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
							setConfirm(true, alignCenter);
							break;

						case 42:
							messageId = 264;
							setConfirm(true, alignCenter);
							break;

						case 43:
							selectedIndex = 0;
							setScreen(5);
							break;
					}
				}
				GameCanvas.clearKeys();
			}
		}
	}

	private static void renderGame()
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

			if (background2 == null)
			{
				initBanner();
			}

			background2.setPalette(1);
			background2.paintFrame(GameCanvas.graphics, 0, 120, 216, 0);
			background2.paintFrame(GameCanvas.graphics, 1, 120, 216, 0);

			int cueIndex;
			// A cue starts only when both the current beat and the previous one have a negative
			// tileFlags entry. Adding notesPerBeat.length before the modulo makes beat 0 look back
			// at the last beat.
			if ((cueIndex = indexOfCinematic(notesPerBeat[beatPos])) >= 0 && tileFlags[cueIndex] < 0 && tileFlags[indexOfCinematic(notesPerBeat[(beatPos - 1 + notesPerBeat.length) % notesPerBeat.length])] < 0)
			{
				startCinematic(cueIndex);
				// beatPos advances only when a cue starts and wraps to 0 after the last beat.
				beatPos = ++beatPos % notesPerBeat.length;
			}

			runScripts();

			for (int i = 0; i < actorCount; i++)
			{
				// Positions are converted to pixels before the camera offset is taken off. posZ
				// lifts the actor, drawn 22 px higher.
				actors[i].setPosition(GameCanvas.toPixels(actors[i].posX) - cameraX, GameCanvas.toPixels(actors[i].posY - actors[i].posZ) - cameraY - 22);

				if (actors[i].getAnimation() != null)
				{
					actors[i].paint();
				}
			}
			if (godMode)
			{
				fonts[1].setPalette(0);
				fonts[1].drawString(GameCanvas.graphics, "is GOD MODULE!", GameCanvas.getScreenWidth() - 3, 20, 9);
			}
			fonts[0].setPalette(0);
			drawMessageBox(currentLevel, GameCanvas.getScreenWidth() >> 1, 105, 6);
			fonts[0].setPalette(0);
		}

		if (backPressed)
		{
			drawConfirm();
		}
		else if (activeTrack <= 0)
		{
			// The cursor moves only while no press is counting down, so the blinking row cannot
			// change under it.
			moveCursor(levelData[currentLevel].length, GameCanvas.min(levelData[currentLevel].length, NUM_VISIBLE_ROWS), false);
		}

		// Input is read after drawing, so an action reached this frame takes effect on the next.
		handleMenuInput(currentLevel);
	}

	private static void moveCursor(int cnt, int pageSize, boolean newRecord)
	{
		// Returning on an empty list also keeps the modulo below from dividing by zero.
		if (cnt <= 0)
		{
			return;
		}

		if (GameCanvas.isKeyPressed(1))
		{
			if (newRecord)
			{
				// With wrapping, up from row 0 with 5 rows gives (0 + 4) % 5 = 4. Without it the
				// cursor stops at the first and last rows.
				selectedIndex = (selectedIndex += cnt - 1) % cnt;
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

					selectedIndex %= cnt;
				}
			}

			dirty2 = true;
		}
		else if (GameCanvas.isKeyPressed(2))
		{
			if (newRecord)
			{
				selectedIndex = ++selectedIndex % cnt;
			}
			else if (selectedIndex < cnt - 1)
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

					selectedIndex %= cnt;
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

	private static void setConfirm(boolean backPressed2, int activeIndex2)
	{
		activeIndex = activeIndex2;
		backPressed = backPressed2;
		// -1 cancels any running countdown, so a dialog never inherits a half-finished press.
		activeTrack = -1;
	}

	private static void drawConfirm()
	{
		GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		GameCanvas.setColor(0x000000);
		GameCanvas.fillRect(0, 0, 240, 432);

		drawBanner(0, 153, 240, 145, fadeLevel, 255);

		fonts[0].setPalette(0);

		String str = getLocalizedText(1, messageId);
		short[] width = fonts[0].wrapText(str, 220);
		fonts[0].drawWrappedText(GameCanvas.graphics, str, width, GameCanvas.getScreenWidth() >> 1, 178, 0, width[0], 3);

		cursorSprite2.paintFrame(GameCanvas.graphics, activeIndex == 0 ? 23 : 24, confirmBtnX, confirmBtnY, 0);
		cursorSprite2.paintFrame(GameCanvas.graphics, activeIndex == alignCenter ? 23 : 24, cancelBtnX, cancelBtnY, 0);

		// The focused button's label blinks while its countdown runs.
		if (activeIndex != 0 || activeTrack <= 0 || GameCanvas.frameCount % 2 == 0)
		{
			fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 3), GameCanvas.getScreenWidth() >> 1, 220, 17);
		}

		if (activeIndex != alignCenter || activeTrack <= 0 || GameCanvas.frameCount % 2 == 0)
		{
			fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 4), GameCanvas.getScreenWidth() >> 1, 265, 17);
		}

		if (activeTrack <= 0)
		{
			if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2))
			{
				// Up or down cycles focus modulo alignRight. 0 is the confirm button and
				// alignCenter the cancel button.
				activeIndex = (activeIndex + 1) % alignRight;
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
				String str = getLocalizedText(1, i + 0x78);

				// A %B line is a heading: its two-character marker is stripped and it is drawn in
				// font 0.
				if (str.indexOf("%B") != -1)
				{
					// Lines above the top are not drawn but still advance y, so later lines keep
					// their places.
					if (y > 0)
					{
						fonts[0].setPalette(0);
						String params = str.substring(2);
						fonts[0].drawString(GameCanvas.graphics, params, 120, y, 3);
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

							String version = GloftNATM.instance.getAppProperty("MIDlet-Version");

							if (version == null)
							{
								// just make it up
								version = "0.0.0";
							}

							str = str.substring(0, str.indexOf("%V"));
							String buffer = new StringBuffer().append(str).append(version).toString();

							fonts[1].drawString(GameCanvas.graphics, buffer, 120, y, 3);
						}

						y += fonts[1].getLineHeight() + fonts[1].getLineSpacing();

						smallSpace++;
					}
					else
					{
						if (y > 0)
						{
							fonts[1].setPalette(0);
							fonts[1].drawString(GameCanvas.graphics, str, 120, y, 3);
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
			showMessages(getLocalizedText(1, 5), "");
		}
		else
		{
			showMessages(getLocalizedText(1, 1), "");
		}

		if (isTransitionDone() && activeIndex == alignCenter)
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
}
