import javax.microedition.lcdui.Image;

// Main game canvas: intro pages, level select, key-repeat and secret-code input,
// drawing helpers and pointer callbacks.
public final class GameScreen extends GameCanvas {
   private static final int COMBO_CONFIRM_1 = 2;
   private static final int COMBO_CONFIRM_2 = 14;
   private static final int BANNER_HEIGHT = 220;
   private static final int BANNER_TYPE_FADE_SPEED = 119;
   private static final int PROMPT_CENTER_Y = 235;
   private static final int PROMPT_TEXT_WIDTH = 180;
   private static final int PROMPT_TEXT_PADDING = 30;

   private static final int MAX_LEVEL_INDEX = 5;

   private static short[] frameOffsets;
   public static short[][][] mapLayers;
   public static int[][] tileTable;
   private static byte[][][] textData;
   public static int currentZone;
   private static int frameCounter2;
   public static boolean paused = false;
   private static boolean altSaveMode = false;
   public static int difficulty = 0;
   public static int levelCount;
   private static int cursorX;
   private static int cursorY;
   private static int cachedRows;
   private static int[] palette;
   private static Image[] images;
   static int timer;
   public static int currentLevel;
   private static boolean confirmed;
   public static Sprite[] fonts;
   private static Sprite background2;
   private static int selectedIndex;
   private static int scrollOffset;
   private static int activeTrack;
   private static boolean soundOn;
   public static int stage;
   private static int attempts;
   public static int mode2;
   private static int elapsed;
   private static int frameCounter3;
   private static boolean dirty2;
   private static boolean downArrowHeld;
   private static boolean highlighted;
   private static int activeIndex;
   private static boolean backPressed;
   private static int alignCenter;
   private static int creditsY;
   private static int fadeLevel;
   private static int fallbackState;
   private static int currentSample;
   public static int coinCount3;
   static int pendingState;
   public static int cameraX;
   public static int cameraY;
   public static int totalScore;
   public static int highScore;
   public static int bonusScore;
   private static short[] cinematicStates;
   private static byte[] cinematicFlags;
   private static final int[] stageTable;
   private static Actor[] actors;
   private static int actorCount;
   private static int[][] choiceTable;
   private static byte[] saveData;
   private static int[] levelOrder;
   private static int bubbleX;
   private static int bubbleY;
   private static int bubbleFrame;
   private static int bubbleLife;
   public static boolean godMode;
   private static int comboIndex;
   private static int[] secretCode;
   private static int pointerX;
   private static int pointerY;
   private static int dragStartY;
   private static int offscreenTop;
   private static int offscreenRight;
   private static int dragX;
   private static int dragY;
   private static int arrowX2;
   private static int levelSelectUpY;
   private static int downArrowY;
   private static int menuHeightUnit;
   private static int idleTicks;
   private static int animFrame;
   private static Sprite menuSprite;
   private boolean drawPending = false;
   private boolean animating = false;
   private static int drawX;
   private static int drawY;

   private static void drawIntroScreen() {
      setColor(0);
      fillRect(0, 0, 240, 432);
      AnimatedActor.draw(graphics, 0, 0, 3);
      drawBanner(0, 0, 240, BANNER_HEIGHT, fadeLevel, BANNER_TYPE_FADE_SPEED);
      int cinematic = -1;
      if ((cinematic = indexOfCinematic(levelOrder[elapsed])) >= 0) {
         if (cinematicStates[cinematic] < 0) {
            // frameCounter3 records the page whose cinematic already started, so a page starts it
            // only once.
            if (frameCounter3 != elapsed) {
               startCinematic(cinematic);
               bubbleX = 0;
            }
         }
      }

      fonts[0].setSpacing(6);
      String text = getLocalizedText(1, 58 + elapsed);
      String wrapped = fonts[0].wrapText(text, PROMPT_TEXT_WIDTH);
      short[] lines = Sprite.lineData;
      fonts[0].setMode(0);
      // Subtraction binds before the shift, so the whole difference is halved: 3 lines of height
      // 20 give (235 - 60) >> 1 = 87.
      creditsY = PROMPT_CENTER_Y - lines[0] * (fonts[0].getFontHeight() + fonts[0].getLineSpacing()) >> 1;
      if (bubbleX > wrapped.length()) {
         bubbleX = wrapped.length();
      }

      // Typewriter effect: only the first bubbleX characters are shown.
      text = wrapped.substring(0, bubbleX);
      bubbleX += 2;
      fonts[0].drawWrappedText(graphics, text, PROMPT_TEXT_PADDING, creditsY, 20);
      runScripts();

      for (int index = 0; index < actorCount; index++) {
         actors[index].setScreenPosition(toPixels(actors[index].x) - cameraX, toPixels(actors[index].y - actors[index].z) - cameraY);
         actors[index].draw();
      }

      if ((cinematicFlags[cinematic] & 4) != 0) {
         frameCounter3 = elapsed;
         if (bubbleX > text.length()) {
            // The continue prompt blinks, shown on 8 of every 18 frames.
            if (frameCount % 18 > 9) {
               fonts[0].drawText(graphics, getLocalizedText(1, 320), screenWidth() >> 1, screenHeight() - 55, 17);
            }

            if (keyPress(5)) {
               if (++elapsed >= levelOrder.length) {
                  activeIndex = alignCenter;
               }

               // 255 is clamped to the text length next frame, so the next page shows in full
               // unless a new cinematic resets it to 0.
               bubbleX = 255;
            }
         }
      }

      showMessages(getLocalizedText(1, 5), "");
      fonts[0].resetStyle();
      if ((isTransitionDone() || elapsed >= levelOrder.length) && activeIndex == alignCenter) {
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
         if (key == bubbleLife || bubbleY == 0) {
            ++bubbleY;
            bubbleFrame = 1;
            bubbleLife = key;
         } else {
            bubbleY = 0;
            bubbleLife = -1;
         }
      }

      if ((key = getReleasedKey()) != -1) {
         if (key == bubbleLife) {
            ++bubbleY;
            bubbleFrame = 1;
            bubbleLife = key;
         } else {
            bubbleY = 0;
            bubbleLife = -1;
         }
      }

      // The count ends when bubbleFrame runs out.
      bubbleFrame -= frameDelta;
      if (bubbleFrame <= 0) {
         bubbleY = 0;
         bubbleLife = -1;
      }
   }

   public static void tickHold() {
      bubbleFrame -= frameDelta;
   }

   public static boolean isKeyHeld(int key) {
      // Two events of the same key are needed, so a single press never reports as held.
      return bubbleY >= 2 && bubbleLife == key;
   }

   private static boolean matchesSecretCode() {
      // Progress counts only in states 2 and 14; any other key press, or a correct key in another
      // state, starts the code over.
      if (keyPress(secretCode[comboIndex]) && (currentState == COMBO_CONFIRM_1 || currentState == COMBO_CONFIRM_2)) {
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
      if (activeTrack > 0) {
         --activeTrack;
      }

      int count;
      // The number of listed levels comes from the save unless godMode lists all 13.
      if (godMode) {
         count = 13;
      } else if (altSaveMode && difficulty == 1) {
         count = readSaveValue(saveData, 7) + 1;
      } else {
         count = readSaveValue(saveData, 6) + 1;
      }

      background2.drawFrame(graphics, 0, 120, 216, 0);
      background2.drawFrame(graphics, 1, 120, 216, 0);

      for (int row = 0; row < 6 && row + scrollOffset < count; ++row) {
         menuSprite.drawFrame(graphics, 5, menuHeightUnit, 105 + row * 45 - 22, 0);
         if (selectedIndex == row + scrollOffset) {
            if (highlighted) {
               menuSprite.drawFrame(graphics, 6, menuHeightUnit, 106 + row * 45 - 22, 0);
            } else {
               menuSprite.drawFrame(graphics, 4, menuHeightUnit, 105 + row * 45 - 22, 0);
            }
         }

         String text;
         if (godMode) {
            text = getLocalizedText(1, 270 + rowIndexOf(row + scrollOffset));
            if (choiceTable[rowIndexOf(row + scrollOffset)].length == 2) {
               text = text + "-" + String.valueOf(columnIndexOf(row + scrollOffset));
            }
         } else {
            text = getLocalizedText(1, row + 270 + scrollOffset);
         }

         fonts[0].setMode(0);
         fonts[0].setSpacing(-3);
         // The selected entry blinks while the selection animation runs.
         if (activeIndex == alignCenter || selectedIndex != row + scrollOffset || activeTrack <= 0 || frameCount % 2 == 0) {
            String label = text.substring(0, 1).toUpperCase() + text.substring(1);
            String wrapped = fonts[0].wrapText(label, 105);
            fonts[0].drawWrappedText(graphics, wrapped, 80, row * 45 + 103, 6);
            if (godMode) {
               fonts[0].drawText(graphics, String.valueOf(rowIndexOf(row + scrollOffset) + 1) + ".", 65, row * 45 + 103, 3);
            } else {
               fonts[0].drawText(graphics, String.valueOf(row + scrollOffset + 1) + ".", 65, row * 45 + 103, 3);
            }
         }

         fonts[0].resetStyle();
      }

      showMessages(getLocalizedText(1, 1), getLocalizedText(1, 0));
      if (scrollOffset > 0) {
         menuSprite.drawFrameTransformed(graphics, 0, arrowX2, levelSelectUpY, 0, 0, 0);
         if (dirty2) {
            menuSprite.drawFrameTransformed(graphics, 1, arrowX2, levelSelectUpY + 1, 0, 0, 0);
         }
      }

      // The down arrow shows while more than the 6 visible rows remain below scrollOffset.
      if (scrollOffset < count - 6) {
         menuSprite.drawFrameTransformed(graphics, 2, arrowX2, downArrowY, 0, 0, 0);
         if (downArrowHeld) {
            menuSprite.drawFrameTransformed(graphics, 3, arrowX2, downArrowY + 1, 0, 0, 0);
         }
      }

      if (keyPress(19)) {
         activeIndex = alignCenter;
         if (activeTrack <= 0) {
            // A running countdown is not restarted by repeat presses.
            activeTrack = 6;
         }
      } else if (keyPress(5)) {
         activeIndex = 0;
         if (activeTrack <= 0) {
            activeTrack = 6;
         }
      } else {
         // The chosen action runs only on the frame the countdown reaches exactly 0; cursor
         // movement is blocked while it runs.
         if (activeTrack == 0) {
            if (activeIndex == alignCenter) {
               setScreen(fallbackState);
               return;
            }

            if (godMode) {
               setStage(tileAt(selectedIndex));
               mode2 = stage;
            } else {
               setStage(choiceTable[selectedIndex][0]);
               mode2 = stage;
            }

            attempts = rowOf(stage);
            releaseLevelResources();
            setScreen(9);
            return;
         }

         if (activeTrack <= 0) {
            moveCursor(count, 6, false);
         }
      }
   }

   public static int getCellWidth(int index) {
      return cellWidth(cellOf(index));
   }

   public static int getCellHeight(int index) {
      return cellHeight(cellOf(index));
   }

   public static int getCellSpacing(int index) {
      return cellSpacing(cellOf(index));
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
      drawRect(x, y, width, height);
   }

   // Opaque colors are filled directly; translucent ones are drawn as an ARGB pixel block.
   private static void drawTiledRect(int color, int x, int y, int width, int height) {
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
         // Cells are 20 px; currentZone is the column count and frameCounter2 the row count. With
         // 10 columns, (45, 30) gives 1 * 10 + 2 = 12.
         return column >= currentZone || row >= frameCounter2 ? -1 : row * currentZone + column;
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
      return positions[0] != -1 ? buffer.toString() : source;
   }

   public final void onPause() {
      // Releasing at -1000 off screen clears any press still down so it does not survive the
      // pause.
      pointerReleased(-1000, -1000);
      if (currentSample == 0 && currentState == 2) {
         playSoundEffect(0, 0, 1, 100, 0);
      }

      if (currentState == 8) {
         if (coinCount3 == 13) {
            playStageMusic();
         } else {
            setScreen(14);
         }
      } else if (currentState == 23 && activeTrack <= 0) {
         selectedIndex = alignCenter;
      }

      if (backPressed && activeTrack <= 0) {
         activeIndex = alignCenter;
      } else if (currentState == 17) {
         TouchPad.setActive(false);
      }

      super.onPause();
   }

   public final void onResume() {
      // Mirrors onPause: the touch pad switched off in state 17 is switched back on.
      stopSample();
      if (currentState == 17) {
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
      if (TouchSettings.enabled) {
         TouchPad.handlePress(x, y);
      }

      animating = true;
      drawX = pointerX;
      drawY = pointerY;
      // Clears the last release position so an old release is not taken as new.
      offscreenRight = offscreenTop = -1000;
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

      // -1000 marks no pointer down; the release point is kept in offscreenTop (x) and
      // offscreenRight (y).
      dragX = dragY = pointerY = pointerX = -1000;
      offscreenRight = y;
      offscreenTop = x;
      downArrowHeld = dirty2 = highlighted = false;
      drawPending = true;
      drawX = offscreenTop;
      drawY = offscreenRight;
      animFrame = idleTicks = 0;
   }
}
