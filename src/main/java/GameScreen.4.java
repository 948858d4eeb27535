public final class GameScreen extends GameCanvas {

	public static Sprite[] sprites;
	private static short[][][] guiCommands;
	private static byte[][][] textData;

	private static boolean altSaveMode = false;
	public static int difficulty = 0;
	private static int mode = 1;
	private static int animTick;
	public static int frameCounter;
	private static int menuTimer;
	private static int[] layerOffsets;
	private static int labelOffsetY;
	static int stageIndex;

	public static int activeLayer;
	public static int activeQuest;
	public static int currentLabelId;

	public static Sprite[] fonts;
	private static Sprite background2;

	private static int selectedIndex;
	private static int alignBottom;
	private static int startMode;
	private static boolean highlighted;
	private static int messageId;
	private static int activeIndex;
	private static boolean scheduledMovement;
	private static int alignLeft;
	private static Sprite boardSprite;
	private static boolean dirty;
	private static int cutscenePos;
	private static boolean exitRequested;
	private static int cursorState;
	private static int boardHeight;
	private static int textShadowOffset;
	private static int bannerAlpha;
	private static int labelAlignment;
	private static int nextScreen;
	private static int returnScreen;
	private static boolean isFinished;
	private static boolean paused;
	private static boolean cutsceneActive;
	static int pendingScreen;
	public static int cameraX;
	public static int cameraY;
	public static Actor target;
	private static boolean cinematicMode;
	public static int coinCount;
	public static int bonusCount;
	public static int gemCount;

	private static short[] cinematicStates;
	private static byte[] cinematicFlags;

	public static Actor boss;
	private static int labelTimer;
	private static final int[] colorTable;

	// Actors array.
	private static Actor[] actors;
	private static int actorCount;

	public static Player2 player;
	public static BonusActor activeScene;
	public static boolean bonusStage;

	private static byte[] saveData;

	private static int barRadius;
	private static int buttonOffsetY;
	private static boolean inRunMode;

	private static int indicatorX, indicatorY;
	private static int menuTitleX;
	private static int difficultyBaseY;
	private static int animFrame;
	private static Sprite cursorSprite2;

	private static void loadMenuSprite(){
		boardSprite = new Sprite();
		GameCanvas.loadData("/6");
		boardSprite.setImage(GameCanvas.getImage(51), 0);
		GameCanvas.releaseData();
	}
	
	private static void drawMainMenu() {
		// Clear background
		GameCanvas.setColor(0x0);
		GameCanvas.fillRect(0, 0, 240, 432);

		// Draw header area
		drawBanner(0, 47, 240, 343, 
				cursorState, 255); 

		fonts[0].drawText(GameCanvas.graphics, getLocalizedText(1, 43),
				120, 40, 33);

		// Draw the selected page
		fonts[1].setColorScheme(0);
		switch(selectedIndex){
		case 0:  
			sprites[19].paint(GameCanvas.graphics, 56, ( GameCanvas.frameCount >> 1) % sprites[19].getSequenceLength(56) , 
					120, 196, 0);
			String i1i1 = getLocalizedText(1, 311);
			String dsd12 = fonts[1].wrapText(i1i1, 140);				
			fonts[1].drawString(GameCanvas.graphics, dsd12, 120, 320, 3);
			break;
		case 1:  
			sprites[19].paint(GameCanvas.graphics, 11, ( GameCanvas.frameCount >> 2) % sprites[19].getSequenceLength(11), 45, 137, 0);
			String i2i2 = getLocalizedText(1, 312);
			String dsd13 = fonts[1].wrapText(i2i2, 140);				
			fonts[1].drawText(GameCanvas.graphics, dsd13, 60, 132, 6);

			sprites[19].paint(GameCanvas.graphics, 16, ( GameCanvas.frameCount >> 2) % sprites[19].getSequenceLength(16), 45, 217, 0);
			String i3i3 = getLocalizedText(1, 313);
			String dsd14 = fonts[1].wrapText(i3i3, 140);				
			fonts[1].drawText(GameCanvas.graphics, dsd14, 60, 212, 6);

			sprites[19].paint(GameCanvas.graphics, 27, ( GameCanvas.frameCount >> 2) % sprites[19].getSequenceLength(27), 45, 297, 0);
			String i4i4 = getLocalizedText(1, 314);
			String dsd15 = fonts[1].wrapText(i4i4, 140);				
			fonts[1].drawText(GameCanvas.graphics, dsd15, 60, 292, 6);

			break;
		case 2:  
			String i6i6 = getLocalizedText(1, 67);
			String dsd22 = fonts[1].wrapText(i6i6, 140);				
			fonts[1].drawString(GameCanvas.graphics, dsd22, 80, 120, 20);

			String i7i7 = getLocalizedText(1, 316);
			String dsd23 = fonts[1].wrapText(i7i7, 140);				
			fonts[1].drawString(GameCanvas.graphics, dsd23, 80, 200, 20);
			
			sprites[19].paint(GameCanvas.graphics, 1, ( GameCanvas.frameCount >> 1) % sprites[19].getSequenceLength(1), 45, 135, 0);
			sprites[19].paint(GameCanvas.graphics, 6, ( GameCanvas.frameCount >> 1) % sprites[19].getSequenceLength(6), 45,220, 1);
			break;
		case 3:  
			System.out.println("caeeeeeee 33333333");
			sprites[20].paint(GameCanvas.graphics, 2, ( GameCanvas.frameCount >> 1) % sprites[20].getSequenceLength(2), 45,140, 0);
			String i9i9 = getLocalizedText(1, 69);
			String dsd24 = fonts[1].wrapText(i9i9, 140);				
			fonts[1].drawString(GameCanvas.graphics, dsd24, 80, 120, 20);
			sprites[20].paint(GameCanvas.graphics, 0, ( GameCanvas.frameCount >> 1) % sprites[20].getSequenceLength(0), 45,220, 0);
			String i10i10 = getLocalizedText(1, 70);
			String dsd25 = fonts[1].wrapText(i10i10, 140);				
			fonts[1].drawString(GameCanvas.graphics, dsd25, 80, 200, 20);
			sprites[3].paint(GameCanvas.graphics, 0, ( GameCanvas.frameCount >> 1) % sprites[3].getSequenceLength(0), 45,300, 0);
			String i11i11 = getLocalizedText(1, 71);
			String dsd26 = fonts[1].wrapText(i11i11, 140);				
			fonts[1].drawString(GameCanvas.graphics, dsd26, 80, 280, 20);
			break;
		case 4:  
			if(boardSprite==null)
				loadMenuSprite();
			boardSprite.paint(GameCanvas.graphics, 56, ( GameCanvas.frameCount >> 1) % boardSprite.getSequenceLength(56) , 
					120, 196, 0);
			String i5i5 = getLocalizedText(1, 63);
			String dsd27 = fonts[1].wrapText(i5i5, 140);				
			fonts[1].drawString(GameCanvas.graphics, dsd27, 120, 320, 3);
			break;
		case 5:  
			if(boardSprite==null)
				loadMenuSprite();
			boardSprite.paint(GameCanvas.graphics, 11, ( GameCanvas.frameCount >> 2) % boardSprite.getSequenceLength(11), 45, 137, 0);
			String i6i6c = getLocalizedText(1, 64);
			String dsd216 = fonts[1].wrapText(i6i6c, 140);				
			fonts[1].drawText(GameCanvas.graphics, dsd216, 60, 132, 6);

			boardSprite.paint(GameCanvas.graphics, 16, ( GameCanvas.frameCount >> 2) % boardSprite.getSequenceLength(16), 45, 217, 0);
			String i7i7c = getLocalizedText(1, 65);
			String dsd217 = fonts[1].wrapText(i7i7c, 140);				
			fonts[1].drawText(GameCanvas.graphics, dsd217, 60, 212, 6);

			boardSprite.paint(GameCanvas.graphics, 27, ( GameCanvas.frameCount >> 2) % boardSprite.getSequenceLength(27), 45, 297, 0);
			String i8i8c = getLocalizedText(1, 66);
			String dsd218 = fonts[1].wrapText(i8i8c, 140);				
			fonts[1].drawText(GameCanvas.graphics, dsd218, 60, 292, 6);

			break;
		default:
			break;
		}

		// Page counter (< n / 6 >)
		fonts[0].drawText(GameCanvas.graphics, "< "
		+ (selectedIndex + 1) + " / " + 6 + " >", 120,
				410, 33);
		// Keep the scene behind the menu running
		int bossIndex = 0;
		if(nextScreen == 2) {
			if ((bossIndex = indexOfCinematic(23)) >= 0 && cinematicStates[bossIndex] < 0) {
				// Flag 0x4 set means the cinematic is not restarted here; it is cleared only when
				// this menu exits to screen 2.
				if ((cinematicFlags[bossIndex] & 0x4) == 0) {
					startCinematic(bossIndex);
				}
			}
			runScripts();
			for (int i = 0; i < actorCount; i++) {
				// Depth is folded into screen Y as posY - posZ, and the sprite is lifted a further
				// 32 pixels above that point.
				actors[i].setScreenPosition(GameCanvas.toScreen(actors[i].posX) - cameraX, GameCanvas.toScreen(actors[i].posY - actors[i].posZ) - cameraY - 32); 
				actors[i].update();
			}
		}

		// Update messages
		showMessages(getLocalizedText(1, 1) , "");

		// The screen changes only after the transition has finished and the last choice was the
		// back action (activeIndex == alignLeft).
		if(isTransitionDone() && activeIndex == alignLeft) {
			if(nextScreen == 2) {
				cinematicFlags[bossIndex] &= ~0x4;
			}
			setScreen(nextScreen);
		}
		// Paging is ignored while the alignBottom countdown is running, so a left/right press
		// cannot change the page during a pending exit.
		if(alignBottom <= 0) {
			if (GameCanvas.isKeyDown(3)) {
				// Stepping back by adding 5 modulo 6 keeps the index non-negative, so page 0 wraps
				// to 5 instead of going to -1.
				selectedIndex = (selectedIndex + 5 ) % 6;
			} else if (GameCanvas.isKeyDown(4)) {
				selectedIndex = (selectedIndex + 1 ) % 6;
			}
		}
		// Update selection indicator
		cursorSprite2.paintTransformed(GameCanvas.graphics, 1, animFrame % cursorSprite2.getSequenceLength(1),
				indicatorX, indicatorY, 0,0,0);
	}

	private static void updateOptionsMenu() {
		// Handle menu navigation
		if (alignBottom > 0) alignBottom--;
		background2.paintFrame(graphics, 0, 120, 216, 0);
		background2.paintFrame(graphics, 1, 120, 216, 0);
		// Draw difficulty options
		for (int i = 0; i < 2; i++) {
			cursorSprite2.paintFrame(graphics,5,menuTitleX,difficultyBaseY + i * 45 - 17,0);
			if ( selectedIndex == i ) {
				if (highlighted) {
					cursorSprite2.paintFrame(graphics,6,menuTitleX,difficultyBaseY + 1 + i * 45 - 17,0);
				} else {
					cursorSprite2.paintFrame(graphics,4,menuTitleX,difficultyBaseY + i * 45 - 17,0);
				}
			} 
			String i2i2 = getLocalizedText(1, 267 + i);
			fonts[0].setColorScheme(0);
			// During the exit countdown the chosen item is drawn only on even frames, so it
			// blinks.
			if(activeIndex == alignLeft ||  selectedIndex != i || alignBottom <= 0 || GameCanvas.frameCount % 2 == 0) {
				fonts[0].drawText(graphics, i2i2, 120, 205 + i * 45, 3);
				if (i == 0) {
					// Sprite.lastTextWidth comes from the drawText just above, so the icons are
					// placed at the edges of the centred text.
					sprites[4].paint(graphics, 0, 0, 120 - (Sprite.lastTextWidth >> 1) + 2, 205 + i * 45 - 3, 0);
				} else {
					sprites[9].paint(graphics, 1, 0, 120 + (Sprite.lastTextWidth >> 1) - 15, 205 + i * 45 - 10, 1);
				}
				// The text is drawn again so it appears above the icon painted after the first
				// pass.
				fonts[0].drawText(graphics, i2i2, 120, 205 + i * 45, 3);
			}
		}

		// Update messages
		showMessages(getLocalizedText(1, 1), getLocalizedText(1, 0));

		// Check input
		if( GameCanvas.isKeyDown(19)){
			activeIndex = alignLeft;
			if(alignBottom <= 0) {
				alignBottom = 6;
				return;
			}
		}
		else if( GameCanvas.isKeyDown(5)){
			activeIndex = 0;
			if(alignBottom <= 0) {
				alignBottom = 6;
				return;
			}
		}
		else if(alignBottom == 0){
			// A back press returns to screen 2 without saving the difficulty.
			if(activeIndex == alignLeft) {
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
			if(returnScreen == 13) {
				setScreen(13);
				return;
			}
			startMode = 3;
			setScreen( 16);
			return;
		}
		else if(alignBottom <= 0){
			moveCursor(2, 0, true);
		}

	}

	private static void drawTitleScreen() { 
		// Clear screen
		drawTiledRect(0, 0, 0, 240, 432);

		drawBanner(0, 176, 240, 80, cursorState, 255); 

		String inputtext = getLocalizedText(1, 266);
		String dsd = fonts[0].wrapText(inputtext, 220);
		fonts[0].setColorScheme(0);
		fonts[0].drawString(graphics, dsd,120 ,216, 3);

		updateSparks(3, GameCanvas.randomInt(15, 20));

		// Update messages
		showMessages("", getLocalizedText(1, 0));

		// Blink the prompt text
		if (GameCanvas.frameCount % 10 < 5) {
			// The prompt is visible for 5 frames out of every 10.
			fonts[0].drawText(graphics,  getLocalizedText(1, 322), GameCanvas.getWidth() >> 1,380, 17);
		}
		// Check for input
		if( GameCanvas.isKeyDown(5)){
			releaseLevelResources();
			setScreen(6);
		}
	}

	  private static void drawSelectedLabel() {
	        if (boss == null) {
	            return;
	        }
	        layoutSprite(boss);
	        int y = 0;
	        boss.animate();
	        int c = GameCanvas.toScreen(Actor.bounds[3] - Actor.bounds[1]) + 12;
	        // In player states 134 and 135, y equals c, so the label sits at the actor's own
	        // height instead of above it.
	        if (boss == player && (player.state == 134 || player.state == 135)) {
	            y = c;
	        } else if (boss == activeScene) {
	            c -= 12;
	        }
	        // A timer of -1 set by a head label never advances, so that label is not cleared by
	        // the 3000 check below.
	        if (labelTimer != -1) {
	            labelTimer += GameCanvas.frameDelta;
	        }
	        int d = boss.posX + GameCanvas.toFixed(5);
	        dirty = false;
	        // Keep the label inside the screen
	        if (target == boss && GameCanvas.toScreen(d) - cameraX - (getCommandValue(1, 0, 5) >> 1) < 10) {
	            d = GameCanvas.toFixed(cameraX + (getCommandValue(1, 0, 5) >> 1) + 10) + GameCanvas.toFixed(5);
	        } else if (target == boss && GameCanvas.toScreen(d) - cameraX + (getCommandValue(1, 0, 5) >> 1) > 230) {
	            d = GameCanvas.toFixed(((cameraX + 240) - (getCommandValue(1, 0, 5) >> 1)) - 10) - GameCanvas.toFixed(5);
	            dirty = true;
	        }
	        // Entries 0 and 1 of the active layer always get the same X, so both move together.
	        setCommandValue(activeLayer, 1, 3, GameCanvas.toScreen(d));
	        setCommandValue(activeLayer, 0, 3, GameCanvas.toScreen(d));
	       
	        if (bonusStage) {
	            // In bonus stages posZ is ignored and the label is placed 25 pixels below the
	            // sprite's offset point, plus labelOffsetY.
	            setCommandValue(activeLayer, 1, 4, (GameCanvas.toScreen(boss.posY) - boss.offsetY) + 25 + labelOffsetY);
	            setCommandValue(activeLayer, 0, 4, (GameCanvas.toScreen(boss.posY) - boss.offsetY) + 25 + labelOffsetY);
	            setCommandValue(activeLayer, 1, 5, 17);
	        } else {
	            setCommandValue(activeLayer, 1, 4, (GameCanvas.toScreen(boss.posY - boss.posZ) - c) + y);
	            setCommandValue(activeLayer, 0, 4, (GameCanvas.toScreen(boss.posY - boss.posZ) - c) + y);
	            setCommandValue(activeLayer, 1, 5, 33);
	        }
	        if (labelTimer >= 3000) {
	            clearFocus();
	        }
	    }
	private static int  updateGuiItem(int val){
		int sel = 0, a = 0, c = 0;

		if (val == 2) {
			sel = 3;
			a = getCommandValue(2, 3, 1);
			c = getCommandValue(2, 3, 2);
		} else if (val == 8) {
			sel = 3;
			a = getCommandValue(8, 3, 1);
			c = getCommandValue(8, 3, 2);
		} else if (val == 1) {
			sel = 1;
			a = getCommandValue(1, 1, 1);
			c = getCommandValue(1, 1, 2);
		}

		String i2i2 = getLocalizedText(c, a);
		String dsd = fonts[getCommandValue(val, sel, 6)].wrapText(i2i2, getCommandValue(val, sel, 8));
		Sprite font = fonts[getCommandValue(val, sel, 6)];
		short lineWidth = getCommandValue(val, sel, 8);
		getCommandValue(val, sel, 10);
		getCommandValue(val, sel, 6);
		short[] strs = font.measureText(dsd, lineWidth);
		updateTextLayout();
		setCommandValue(val, sel, 1, a);
		short offset = getCommandValue(val, sel, 9);
		// r is the number of lines shown on this page: the lines left after the scroll offset in
		// slot 9, capped by slot 10.
		int r = GameCanvas.min(strs[0] - offset, getCommandValue(val, sel, 10));
		short ti = strs[1 + (offset << 1)];

		// Find the end of the last visible line
		for (int k = 0; k < r; k++) {
			// Both offset + k are added before the shift, since + binds tighter than <<, so this
			// reads the end entry of line offset + k. A zero entry ends the scan early.
			if (strs[1 + (offset + k << 1)] == 0) {
				break;
			}
			ti = strs[1 + (offset + k << 1)];
		}
		// Text is revealed one character every other frame until it reaches the end of the page or
		// of the string.
		if (cutscenePos < dsd.length() && cutscenePos < ti) {
			if (GameCanvas.frameCount % 2 == 0) {
				cutscenePos++;
			}
		}
		if (cutscenePos >= ti) {
			exitRequested = true;
			cutscenePos = ti;
		}
		if (cutscenePos >= dsd.length()) {
			exitRequested = true;
			cutscenePos = dsd.length();
		}
		if (GameCanvas.isKeyPressed(5)) {
			// A confirm press while text is still typing skips ahead 6 characters instead of
			// turning the page.
			if (cutscenePos >= ti || cutscenePos >= dsd.length()) {
				if (GameCanvas.isKeyDown(5)) {
					// On the last page the scroll offset and reveal position are reset and 1 is
					// returned. Every other call returns 0.
					if (offset + r >= strs[0]) {
						setCommandValue(val, sel, 9, 0);
						cutscenePos = 0;
						exitRequested = false;
						return 1;
					}
					// Scroll to the next page
					if (val >= 0) {
						try {
							if (sel >= guiCommands[val][sel].length) {
								throw new Exception("Exception : out of GUI range. GUI - " + val);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						guiCommands[val][sel][9] += (short) r;
					}
				}
			} else {
				cutscenePos += 6;
				if (cutscenePos >= dsd.length() - 1) {
					// The skip is clamped to length - 1, so the last character is still revealed
					// by the normal per-frame step.
					cutscenePos = dsd.length() - 1;
				}
			}
		}
		return 0;
	}


	private static void drawBanner( int x, int y, int w, int h, int type, int a) {
		// type is a bit mask tested against boardHeight, textShadowOffset and bannerAlpha, so one
		// call can draw several layers.
		if ((type & boardHeight) != 0 && GameCanvas.screenType != 13) {
			int cycle = h >> 1;

			for (int j = 0; j < cycle; j++) {
				if (GameCanvas.screenType == 13) {
					// Each strip is 2 pixels high, drawn upward from the bottom edge. The colour
					// is packed as alpha<<24 | red<<16 | green<<8 | blue, and each channel ramps
					// with j / cycle. For example, with h = 80, cycle is 40 and strip j = 20 gets
					// green 31*20/40 = 15.
					drawTiledRect(a << 24 | ((j * 104 / cycle) << 16) | ((j * 60 / cycle) << 8) | ((j * 2 / cycle)),
							0, y + h - ((j + 1) << 1), 240, 2);
				} else {
					drawTiledRect(a << 24 | ((j * 3 / cycle) << 16) | ((j * 31 / cycle) << 8) | ((j * 6 / cycle)),
							0, y + h - ((j + 1) << 1), 240, 2);
				}
			} 
		}

		if ((type & textShadowOffset) != 0) {
			for (int i = 0; i < h / 20; i++) {
				// Border tiles repeat every 20 pixels. The right side is the same frame at x = 240
				// with transform 1.
				sprites[42].paintFrame(graphics, 21, 0, y + i * 20, 0);
				sprites[42].paintFrame(graphics, 21, 240, y + i * 20, 1);
			}
			sprites[42].paintFrame(graphics, 20, 0, y, 0);
			sprites[42].paintFrame(graphics, 19, 0, y + h, 0);
		}

		if ((type & bannerAlpha) != 0) {
			GameCanvas.setColor(0);
			GameCanvas.fillRect(0, y, 240, h);
			String i1i1 = getLocalizedText(2, activeQuest);
			fonts[1].setColorScheme(0);
			fonts[1].drawText(graphics, i1i1, 240 - labelAlignment, y + (h >> 1) - 2, 6);
			if (currentLabelId == activeQuest) {
				sprites[19].paint(graphics, 30, 0, 240 - labelAlignment - 20, y + (h >> 1) + 3, 0);
			} else {
				sprites[19].paint(graphics, 29, 0, 240 - labelAlignment - 20, y + (h >> 1) + 3, 0);
			}
			// Scroll the text across the banner
			labelAlignment = ((GameCanvas.frameCount * 3) % (Sprite.getMaxWidth() + 240));
			for (int i = 0; i < h / 20; i++) {
				sprites[42].paintFrame(graphics, 21, 0, y + i * 20, 0);
				sprites[42].paintFrame(graphics, 21, 240, y + i * 20, 1);
			}
			sprites[42].paintFrame(graphics, 19, 0, y + h, 0);
		}


	}

	static void showObjectLabel(int align, int index, int i, boolean headLabel, int showUp) {
		boss = findActor(align);
		if (headLabel) {
			// A head label gets -1 so it stays until cleared elsewhere. Any other label starts at
			// 0 and times out.
			labelTimer = -1;
		} else {
			labelTimer = 0;
		}
		Sprite fo = fonts[1];
		// Measured with width 120, the same width written to slot 5 below, so the line count in
		// strs[0] matches the layout.
		short[] strs = fo.measureText(getLocalizedText(showUp, index),120);
		activeLayer = 1;
		setCommandValue(1, 1, 1, index);
		setCommandValue(activeLayer, 1, 2, showUp);
		setCommandValue(activeLayer, 0, 1, index);
		setCommandValue(activeLayer, 0, 2, showUp);
		if (i == 0) {
			setCommandValue(activeLayer, 1, 7, 1);
		} else if (i == 1) {
			setCommandValue(activeLayer, 1, 7, 1);
		} else if (i == 2) {
			setCommandValue(activeLayer, 1, 7, 1);
		}
		setCommandValue(activeLayer, 0, 6, strs[0]); 
		setCommandValue(activeLayer, 0, 5, 120);
		drawSelectedLabel();
		
	}

	private static void drawPauseMenu() {
		int sel = 0, numChoose = 3, b = 6;
		if (alignBottom > 0) {
			alignBottom--;
		}
		// Screens 2 and 27 use GUI 4 over the background. Its fourth button is shown only when
		// save byte 6 is above 0 or altSaveMode is set. Any other screen uses GUI 5 with 3 buttons
		// on black.
		if(nextScreen != 2 && nextScreen != 27){
			GameCanvas.setColor(0X0);
			GameCanvas.fillRect(0, 0, 240, 432);
			sel = 5;
			b = 3;
			numChoose = 3;
		} else {
			background2.paintFrame(graphics, 0, 120, 216, 0);
			sel = 4;
			numChoose = 4;
			if(GameCanvas.readByte(saveData,6)>0||altSaveMode == true){
				b = 4;
				setCommandValue(sel, 3, 0, 6);
			}else {
				b = 3;
				setCommandValue(sel, 3, 0, -1);
			}
		}
		if(!scheduledMovement){
			GameCanvas.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
			if(nextScreen == 2){
				for (int i = 0; i < guiCommands[sel].length; i++) {
					setCommandValue(sel, i, 7, 0);
				}
			}

			for (int i = 0; i < b; i++) {
				cursorSprite2.paintFrame(graphics, 5, barRadius, buttonOffsetY + (i * 45), 0);
			}
			if (highlighted) {
				cursorSprite2.paintFrame(graphics, 6, barRadius ,   getCommandValue(sel, selectedIndex, 4) - 12 + 1, 0);
			} else {
				cursorSprite2.paintFrame(graphics,4, barRadius,  getCommandValue(sel, selectedIndex, 4) - 12, 0);
			}

			// Checkbox states
			setCommandValue(sel, numChoose, 1, isFinished ? 10 : 11);
			setCommandValue(sel, numChoose + 1, 1, paused ? 10 : 11);
			setCommandValue(sel, numChoose + 2, 1, inRunMode ? 10 : 11);

			runScript(sel);
			showMessages(getLocalizedText(1, 1), getLocalizedText(1, 304));

		}

		if( scheduledMovement){
			drawConfirm();
			if (GameCanvas.isKeyDown(5)) {
				if (alignBottom <= 0) {
					alignBottom = 6;
				}
			} else if (alignBottom == 0) {
				// activeIndex 0 means the reset was confirmed. The save is recreated and the
				// in-memory settings go back to their defaults.
				if (activeIndex == 0) {
					createSaveFile();
					altSaveMode = false;
					difficulty = 0;
					inRunMode = false;
					selectedIndex = 0;
				}      
				setConfirm(false, alignLeft);
			}
			return;
		} else { 
			if (GameCanvas.isKeyDown(5)) {
				switch (selectedIndex) {
				case 0:
					isFinished = !isFinished;
					if (isFinished)
				{
						if(paused){
						playSoundEffect(0, 10, 1, 100, 7);
						break;
					}
						// When paused is clear, it is set only for the duration of the effect call
						// and is clear again afterwards.
						paused = true;
						playSoundEffect(0, 10, 1, 100, 7);
						paused = false;
				}
					else
						stopSample();
					break;
				case 1: 
					paused = !paused;
					if (paused) {

						playSoundEffect(0, 10, 1, 100, 7);
					} else {

						// When unpausing, channel 0 is restarted only if its status is 10.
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

			if (GameCanvas.isKeyDown(5) ){
				if(selectedIndex == 3){  
					messageId = 305;
					setConfirm(true, alignLeft);
				}
			}  

			moveCursor(b, 0, true);
			if (GameCanvas.isKeyDown(19)) {
				activeIndex = alignLeft;
				if (alignBottom <= 0) {
					alignBottom =6;
				}
			} else if (alignBottom == 0) {
				// Screen 27 returns to screen 2 rather than to itself.
				if (nextScreen == 27) {
					setScreen(2);
				} else {
					setScreen(nextScreen);
				}
				return;
			}
		}
	}
}
