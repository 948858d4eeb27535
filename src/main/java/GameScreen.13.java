import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
  private static boolean altSaveMode = false;
  public static int difficulty = 0;
  private static int cursorX;
  private static int cellSize;

  private static Image[] images;

  static int counter3;

  private static int[][][] framePixels;

  private static byte[][] levelData;

  private static int selectedIndex;
  private static int scrollOffset;
  private static int currentLevel;

  private static boolean dirty2;
  private static boolean downArrowHeld;
  private static boolean highlighted;

  private static int activeIndex;

  private static boolean backPressed;
  private static int alignCenter;

  private static int fallbackState;

  public static int coinCount3;
  private static boolean cinematicMode;
  public static int cameraX;
  public static int cameraY;

  public static Actor activeTarget;

  public static Actor helpMenu;

  public static int bossHealth;

  public static Player2 player;
  public static BossActor altSprite;
  public static BackgroundActor backgroundEntity;
  public static BonusActor activeScene;
  public static boolean bonusStage;

  private static byte[] saveData;
  public static boolean godMode;

  private static int pointerX;
  private static int pointerY;

  private static int dragStartY;

  private static int offscreenTop;
  private static int counter5;
  private static int dragX;
  private static int dragY;

  private static int boardTop;
  private static int gapX;

  private static int gapY;

  private static int backButtonHeight;

  private static int backButtonWidth;
  private static int barRadius;
  private static int barColorBase;
  private static int barColorAccent;

  private static int barColorShadow;
  private static int iconSize;

  private static int iconGap;

  private static int confirmBtnY;

  private static int cancelBtnY;
  private static int confirmBtnX;

  private static int cancelBtnX;

  private static int buttonWidth;

  private static int arrowX;

  private static int arrowUpY;

  private static int buttonRowY;

  private static int arrowDownY;

  private static int buttonOffsetY;

  private static int bottomBarY;

  private static boolean inRunMode;

  private static int arrowX2;

  private static int levelSelectUpY;
  private static int downArrowY;
  private static int levelListBaseY;
  private static int difficultyBaseY;

  private static int cursorX3;
  private static int cursorY;
  private static int idleTicks;
  private static int focusX;

  private static int focusY;
  private static int focusOffsetY;
  private static int animFrame;

  private static int maxScroll;
  private static Sprite cursorSprite2;

  private static int[] menuItemStates;

  private static Actor hoverSprite;

  private static Actor candidateSprite;

  /**
   * Maps touch positions to key presses for the current gameState. Taps use offscreenTop and
   * counter5, press and hover tests use pointerX and pointerY, and drags use dragX, dragY and
   * dragStartY.
   */
  private void handleInput() {
    // a drag that only moves the dialog selection skips the soft key checks below
    dialogButtons: {
      if (this.backPressed) {
        // The confirm and cancel tests are not chained, so a tap matching both fires key 53 twice.
        // A drag moves the highlight only after more than 5 of vertical travel, and only when the
        // highlight changes.
        if (GameScreen.isPointInRect(this.offscreenTop, counter5, this.confirmBtnX, this.confirmBtnY, 75, 25)) {
          this.activeIndex = 0;
          keyPressed(53);
        }

        if (GameScreen.isPointInRect(this.offscreenTop, counter5, this.cancelBtnX, this.cancelBtnY, 75, 25)) {
          this.activeIndex = this.alignCenter;
          keyPressed(53);
        } else if ((GameScreen.isPointInRect(this.dragX, this.dragY, this.confirmBtnX, this.confirmBtnY, 75, 25)) && (Math.abs(this.dragY - this.dragStartY) > 5)) {
          if (this.activeIndex != 0) {
            this.activeIndex = 0;
            break dialogButtons;
          }
        } else if ((GameScreen.isPointInRect(this.dragX, this.dragY, this.cancelBtnX, this.cancelBtnY, 75, 25)) && (Math.abs(this.dragY - this.dragStartY) > 5) &&
          (this.activeIndex != this.alignCenter)) {
          this.activeIndex = this.alignCenter;
          break dialogButtons;
        }
      }
      // The left soft key area, 40 tall from y 392, is ignored in the listed states.
      if ((GameCanvas.gameState != 3) && (GameCanvas.gameState != 28) && (GameCanvas.gameState != 25) && (GameCanvas.gameState != 8) && (GameCanvas.gameState != 24) && (GameCanvas.gameState != 9) && (GameCanvas.gameState != 16) &&
        (GameCanvas.gameState != 2) && (GameCanvas.gameState != 14) && (GameScreen.isPointInRect(this.offscreenTop, counter5, 0, 392, this.backButtonHeight, 40))) {
        keyPressed(-6);
      }
      if ((GameCanvas.gameState != 9) && (GameCanvas.gameState != 28) && (GameCanvas.gameState != 25) && (GameCanvas.gameState != 11) && (GameScreen.isPointInRect(this.offscreenTop, counter5, 240 - this.backButtonWidth, 392, this.backButtonWidth, 40))) {
        keyPressed(-7);
      }
      // In state 8 the left key area follows bottomBarY, starting 10 above it and 50 tall.
      if ((GameCanvas.gameState == 8) && (GameScreen.isPointInRect(this.offscreenTop, counter5, 0, bottomBarY - 10, this.backButtonHeight, 50))) {
        keyPressed(-6);
      }
    }

    switch (GameCanvas.gameState) {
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
        if ((GameScreen.isPointInRect(this.offscreenTop, counter5, arrowX, arrowDownY, 47, 26)) && (scrollOffset < maxScroll - 6))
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
        if ((GameScreen.isPointInRect(this.offscreenTop, counter5, arrowX, arrowUpY, 47, 26)) && (scrollOffset > 0))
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
          dirty2 = true;
        }
        if (GameScreen.isPointInRect(this.pointerX, this.pointerY, arrowX, arrowDownY, 47, 26)) {
          downArrowHeld = true;
        }

        if (levelData[currentLevel].length == 6)
        {
          // Boundaries are 45 apart, and seven values bound six rows, so index i3 + 1 stays in
          // range.
          int[] arrayOfInt1 = { 83, 128, 173, 218, 263, 308, 353 };
          // A vertical drag of more than 7 inside the list's x range moves the selection only onto
          // a row next to the current one, so each drag step walks one row. A tap selects the row
          // under it and fires key 53 (KEY_NUM5).
          if ((this.dragX > this.barRadius) && (this.dragX < this.barColorAccent) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7)))
            for (int i3 = 0; i3 < 6; i3++) {
              if ((this.dragY > arrayOfInt1[i3]) && (this.dragY < arrayOfInt1[(i3 + 1)]) && ((this.selectedIndex - this.scrollOffset == i3 + 1) || (this.selectedIndex - this.scrollOffset == i3 - 1)))
              {
                this.selectedIndex = (i3 + this.scrollOffset);
                // Returning here skips the highlight test and the animFrame and idleTicks updates
                // at the end of the method.
                return;
              }
            }
          else if ((this.offscreenTop > this.barRadius) && (this.offscreenTop < this.barColorAccent)) {
            for (int i3 = 0; i3 < 6; i3++) {
              if ((counter5 > arrayOfInt1[i3]) && (counter5 < arrayOfInt1[(i3 + 1)])) {
                this.selectedIndex = (i3 + this.scrollOffset);
                keyPressed(53);
                return;
              }
            }
          }else if ((this.dragX > this.barRadius) && (this.dragX < this.barColorAccent) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7))) {
            for (int i3 = 0; i3 < 6; i3++) {
              if ((this.dragY > arrayOfInt1[i3]) && (this.dragY < arrayOfInt1[(i3 + 1)]) && ((this.selectedIndex - this.scrollOffset == i3 + 1) || (this.selectedIndex - this.scrollOffset == i3 - 1)))
              {
                this.selectedIndex = (i3 + this.scrollOffset);
                return;
              }
            }
          }

          // highlighted is set while the pointer is over the selected row's 135x35 button.
          if (GameScreen.isPointInRect(this.pointerX, this.pointerY, buttonWidth, this.buttonRowY + (this.selectedIndex - this.scrollOffset) * 45, 135, 35)) {
            this.highlighted = true;
          }
        } else {
          // This layout uses six boundaries for five rows.
          int[] arrayOfInt1 = { 83, 128, 173, 218, 263, 308 };
          if ((this.dragX > this.barRadius) && (this.dragX < this.barColorAccent) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7)))
            for (int i3 = 0; i3 < 5; i3++) {
              if ((this.dragY > arrayOfInt1[i3]) && (this.dragY < arrayOfInt1[(i3 + 1)]) && ((this.selectedIndex - this.scrollOffset == i3 + 1) || (this.selectedIndex - this.scrollOffset == i3 - 1)))
              {
                this.selectedIndex = (i3 + this.scrollOffset);
                return;
              }
            }
          else if ((this.offscreenTop > this.barRadius) && (this.offscreenTop < this.barColorAccent)) {
            for (int i3 = 0; i3 < 5; i3++) {
              if ((counter5 > arrayOfInt1[i3]) && (counter5 < arrayOfInt1[(i3 + 1)])) {
                this.selectedIndex = (i3 + this.scrollOffset);
                keyPressed(53);
                return;
              }
            }
          }else if ((this.dragX > this.barRadius) && (this.dragX < this.barColorAccent) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7))) {
            for (int i3 = 0; i3 < 5; i3++) {
              if ((this.dragY > arrayOfInt1[i3]) && (this.dragY < arrayOfInt1[(i3 + 1)]) && ((this.selectedIndex - this.scrollOffset == i3 + 1) || (this.selectedIndex - this.scrollOffset == i3 - 1)))
              {
                this.selectedIndex = (i3 + this.scrollOffset);
                return;
              }
            }
          }

          if (GameScreen.isPointInRect(this.pointerX, this.pointerY, buttonWidth, this.buttonRowY + (this.selectedIndex - this.scrollOffset) * 45, 135, 35))
            this.highlighted = true;
        }
        break;
      case 3:
      {
        System.out.println("GS_OPTIONS");
        if (this.backPressed) {
          break;
        }

        // Boundaries are iconSize apart from buttonOffsetY, so five values bound up to four rows.
        int[] arrayOfInt1 = { this.buttonOffsetY, this.buttonOffsetY + this.iconSize, this.buttonOffsetY + 2 * this.iconSize, this.buttonOffsetY + 3 * this.iconSize, this.buttonOffsetY + 4 * this.iconSize };

        if ((this.offscreenTop > this.barRadius) && (this.offscreenTop < this.barColorAccent)) {
          // Four rows show when save slot 6 is positive or altSaveMode is set, otherwise three.
          // While fallbackState is 14, a tap on the fourth row is swallowed without selecting.
          int i3 = (GameCanvas.saveValue(saveData, 6) <= 0) && (!altSaveMode) ? 3 : 4;

          for (int i4 = 0; i4 < i3; i4++) {
            if ((counter5 > arrayOfInt1[i4]) && (counter5 < arrayOfInt1[(i4 + 1)])) {
              if ((this.fallbackState != 14) || (i4 < 3)) {
                this.selectedIndex = i4;
                keyPressed(53);
              }
              return;
            }
          }
        } else if ((this.dragX > this.barRadius) && (this.dragX < this.barColorAccent) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7))) {
          // The drag row count here depends on the save slot only.
          int i3 = GameCanvas.saveValue(saveData, 6) > 0 ? 4 : 3;
          for (int i4 = 0; i4 < i3; i4++) {
            if ((this.dragY > arrayOfInt1[i4]) && (this.dragY < arrayOfInt1[(i4 + 1)]) && (this.selectedIndex != i4))
            {
              if ((this.fallbackState != 14) || (i4 < 3)) {
                this.selectedIndex = i4;
              }
              return;
            }
          }
        }
        if (GameScreen.isPointInRect(this.pointerX, this.pointerY, this.barRadius, this.buttonOffsetY + (selectedIndex) * this.iconSize, 124, 45))
          this.highlighted = true;
        break;
      }
      case 4:
        System.out.println("GS_LEVELNEXT");
        break;
      case 5:
        System.out.println("GS_HELP");
        if (GameScreen.isPointInRect(this.offscreenTop, counter5, 0, 0, 240, 402)) {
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
        if (GameScreen.isPointInRect(this.offscreenTop, counter5, 0, 0, 240, 432)) {
          keyPressed(53);
        }
        break;
      case 8:
        System.out.println("GS_LEVELRUN");
        if (coinCount3 == 6)
        {
          // The bottom strip from x 50 acts as key 0. Any other pointer above y 372 acts as key
          // 53. The marker is drawn from here and animated by animFrame.
          if (GameScreen.isPointInRect(this.offscreenTop, counter5, 50, 382, 240 - this.backButtonHeight, 50)) {
            keyPressed(KEY_NUM0);
          }
          else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, 0, 240, 372)) {
            keyPressed(53);
          }
          cursorSprite2.drawFrame(GameCanvas.spriteImages, 1, this.animFrame % cursorSprite2.getFrameCount(1), 220, 55, 0, 0, 0);
        }
        else if (coinCount3 == 13)
        {
          if (GameScreen.isPointInRect(this.offscreenTop, counter5, 0, 0, 240, 432))
            keyPressed(53);
        }
        else if ((bossHealth > 0) && (GameScreen.isPointInRect(this.offscreenTop, counter5, 40, 392, 432, 40)))
        {
          keyPressed(KEY_NUM0);
        }
        else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 28, 27, 23, 28))
        {
          keyPressed(KEY_NUM0);
        }
        else if ((GameScreen.isPointInRect(this.offscreenTop, counter5, 0, 2, 25, 55)) || (GameScreen.isPointInRect(this.offscreenTop, counter5, 27, 2, 40, 27)))
        {
          keyPressed(42);
        }
        else if (!GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, 0, 70, 57))
        {
          if (helpMenu != null)
          {
            // Focus is the screen position of helpMenu when it is set, otherwise of the background
            // entity in a bonus stage, otherwise of activeTarget. The height is shifted down 8
            // bits and the focus is raised by the result, so 5120 raises it by 20.
            focusX = (GameCanvas.toScreen(((Actor)helpMenu).x) - cameraX);
            focusY = (GameCanvas.toScreen(((Actor)helpMenu).y) - cameraY);
            focusOffsetY = (((Actor)helpMenu).height >> 8);
            focusY -= focusOffsetY;
          } else if (bonusStage)
          {
            focusX = ((AnimatedActor)backgroundEntity).posX;
            focusY = (((AnimatedActor)backgroundEntity).posY + 20);
          }
          else
          {
            focusX = (GameCanvas.toScreen(((Actor)activeTarget).x) - cameraX);
            focusY = (GameCanvas.toScreen(((Actor)activeTarget).y) - cameraY);
            focusOffsetY = (((Actor)activeTarget).height >> 8);
            focusY -= focusOffsetY;
          }

          // Each later block overrides the earlier ones, so the last match sets gapX, boardTop and
          // gapY until the run-mode block below. activeTarget is dereferenced further on even when
          // helpMenu set the focus, so it must be non-null here.
          if (bonusStage)
          {
            gapX = 22;
            boardTop = 40;
            gapY = 0;
            BackgroundActor.showFocus = true;
          }

          if (this.activeTarget == altSprite)
          {
            gapX = 20;
            boardTop = 30;
            gapY = 1;
          }

          if ((activeTarget == altSprite) && ((activeTarget.spriteId == 101) || (activeTarget.spriteId == 102)))
          {
            focusY += 120;
            gapX = 100;
            boardTop = 250;
          }

          if (activeTarget == player)
          {
            gapX = 21;
            boardTop = 50;
            gapY = 2;
          }

          if (activeTarget.spriteId == 145)
          {
            focusY += 100;
            gapX = 100;
            boardTop = 150;
          }

          if (activeTarget.spriteId == 134)
          {
            focusY += 100;
            gapX = 100;
            boardTop = 150;
          }

          // Sprite 105 ends the call here. There is no steering, no action button, and no
          // animFrame or idle update.
          if (activeTarget.spriteId == 105) {
            return;
          }
          if (activeTarget == activeScene)
          {
            gapX = 40;
            boardTop = 50;
            gapY = 0;
          }
          // The state 8 soft key test at the top also reads bottomBarY, so it uses the value set
          // on the previous call.
          if ((bonusStage) || (!inRunMode) || (cinematicMode))
            bottomBarY = 400;
          else {
            bottomBarY = 55;
          }
          // a handled tap skips the steering checks but not the action button below
          steering: {
            // Steering is skipped when the pointer is on the left bar. Outside bonus stages it is
            // also skipped on the 60x60 action button at (180,377).
            if ((!GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, bottomBarY, this.backButtonHeight, 40)) && ((!GameScreen.isPointInRect(this.pointerX, this.pointerY, 180, 377, 60, 60)) || (bonusStage)))
            {
              if (!bonusStage)
              {
                // The key offsets are cleared before the lookups, so findTarget receives 0, 0.
                // They are cleared again before steering.
                Actor.keyX = 0L;
                Actor.keyY = 0L;
                if ((Player2.mode == 1) || (Player2.mode == 2) || (activeTarget.spriteId == 111))
                {
                  hoverSprite = Actor.findNearest();
                  if ((hoverSprite != null) && (Player2.mode == 1))
                    if (hoverSprite.kind == 65)
                      hoverSprite = null;
                }
                else {
                  hoverSprite = player.findTarget(Actor.keyX, Actor.keyY);
                  if (Player2.mode == -1) {
                    hoverSprite = null;
                  }
                }
                if (hoverSprite != null) {
                  menuItemStates = hoverSprite.getBounds();
                  if (menuItemStates != null)
                  {
                    applyOffset(menuItemStates);
                    // Bounds hold left, top, right and bottom, and the hit box grows 45 on each
                    // side. Bounds 100, 200, 130, 240 give a box at (55,155) that is 120 by 130. A
                    // hit fires key 53 instead of steering.
                    if (GameScreen.isPointInRect(this.pointerX, this.pointerY, menuItemStates[0] - 45, menuItemStates[1] - 45, menuItemStates[2] - menuItemStates[0] + 90, menuItemStates[3] - menuItemStates[1] + 90))
                    {
                      keyPressed(53);
                      break steering;
                    }
                  }
                }

                long l = 288232580543709216L;
                long l1 = 17179869184L;
                // The first search argument is zeroed whenever the target's height is nonzero.
                if (((Actor)activeTarget).height != 0) {
                  l = 0L;
                }
                candidateSprite = null;
                if ((activeTarget.findActorAt(l, l1) != null) && (activeTarget.spriteId == 0))
                {
                  candidateSprite = activeTarget.findActorAt(l, l1);
                }

                // These candidates are dropped, so no marker is drawn and a tap near them steers
                // instead.
                if (((candidateSprite != null) && (candidateSprite.spriteId == 102)) || ((candidateSprite != null) && (candidateSprite.kind == 15) && (activeTarget == altSprite)) || ((candidateSprite != null) && (candidateSprite.kind == 98) && (candidateSprite.spriteId != 0)) || ((candidateSprite != null) && (candidateSprite.kind == 5) && (candidateSprite.spriteId != 0)) || ((candidateSprite != null) && (candidateSprite.kind == 32) && (candidateSprite.flags[10] != 4)))
                {
                  candidateSprite = null;
                }

                if (candidateSprite != null)
                {
                  menuItemStates = candidateSprite.getBounds();
                  menuItemStates = applyOffset(menuItemStates);
                  // The animated marker is centred over the candidate, 6 above its top edge. The
                  // hit box here grows only 40 per side.
                  cursorSprite2.drawFrame(GameCanvas.spriteImages, 1, this.animFrame % cursorSprite2.getFrameCount(1), this.menuItemStates[0] + (this.menuItemStates[2] - this.menuItemStates[0]) / 2 - 2, this.menuItemStates[1] - 6, 0, 0, 0);
                  if (GameScreen.isPointInRect(this.pointerX, this.pointerY, menuItemStates[0] - 40, menuItemStates[1] - 40, menuItemStates[2] - menuItemStates[0] + 80, menuItemStates[3] - menuItemStates[1] + 80))
                  {
                    keyPressed(53);
                    break steering;
                  }
                }
                Actor.keyY = 0L;
                Actor.keyX = 0L;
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
                focusX = cursorX3;
                focusY = cursorY + 15;
                boardTop = 25;
                gapX = 15;
                gapY = 0;
                if (!GameScreen.isPointInRect(this.pointerX, this.pointerY, cursorX3 - 60, cursorY - 60, 110, 110))
                  break steering;
              }
              // Eight direction zones around the focus point are tested in this order and the
              // first hit wins. They map to keypad digits: 49 up-left, 50 up, 51 up-right, 52
              // left, 54 right, 55 down-left, 56 down, 57 down-right. A sound plays only when the
              // key would change the target's angle (0 right, 90 down, 180 left, 270 up). Example:
              // focus (120,200), gapX 21, boardTop 50, gapY 2 make this zone x 0 to 99, y 0 to
              // 144.
              if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, 0, focusX - gapX, focusY - boardTop - 3 * gapY))
              {
                if (activeTarget.angle != 225)
                  GameCanvas.playSound();
                keyPressed(49);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, focusX + gapX, focusY + 4 * gapY, 240 - focusX - gapX, 432 - boardTop))
              {
                if (activeTarget.angle != 45)
                  GameCanvas.playSound();
                keyPressed(57);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, focusY - boardTop - 3 * gapY, focusX - gapX, boardTop + 7 * gapY))
              {
                if (activeTarget.angle != 180)
                  GameCanvas.playSound();
                keyPressed(52);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, focusX + gapX, focusY - boardTop - 3 * gapY, 240 - focusX - gapX, boardTop + 7 * gapY))
              {
                if (activeTarget.angle != 0)
                  GameCanvas.playSound();
                keyPressed(54);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 0, focusY + 4 * gapY, focusX - gapX, 432 - focusY))
              {
                if (activeTarget.angle != 135)
                  GameCanvas.playSound();
                keyPressed(55);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, focusX - gapX, focusY + gapY, 2 * gapX, 432 - boardTop))
              {
                if (activeTarget.angle != 90)
                  GameCanvas.playSound();
                keyPressed(56);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, focusX - gapX, 0, 2 * gapX, focusY - boardTop))
              {
                if (activeTarget.angle != 270)
                  GameCanvas.playSound();
                keyPressed(50);
              }
              else if (GameScreen.isPointInRect(this.pointerX, this.pointerY, focusX + gapX, 0, 240 - focusX - gapX, focusY - boardTop - 3 * gapY))
              {
                if (activeTarget.angle != 315)
                  GameCanvas.playSound();
                keyPressed(51);
              }
            }
          }
          // This check sits outside the labelled block, so the action button still fires after
          // steering handled the tap, except in cinematic mode.
          if ((GameScreen.isPointInRect(this.offscreenTop, counter5, 180, 377, 60, 60)) && (!cinematicMode))
          {
            keyPressed(53);
          }
        }
        break;
      case 11:
        System.out.println("GS_MINIGAME");
        if ((cursorX == 6) && 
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
          int[] arrayOfInt1 = { 85, 130, 175, 220, 265, 310, 355 };
          if ((this.offscreenTop > this.barRadius) && (this.offscreenTop < this.barColorAccent)) {
            for (int i = 0; i < 6; i++) {
              if ((counter5 > arrayOfInt1[i]) && (counter5 < arrayOfInt1[(i + 1)])) {
                this.selectedIndex = i;
                keyPressed(53);
                break;
              }
            }
          } else if ((this.dragX > this.barRadius) && (this.dragX < this.barColorAccent) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7))) {
            for (int i = 0; i < 6; i++) {
              if ((this.dragY > arrayOfInt1[i]) && (this.dragY < arrayOfInt1[(i + 1)])) {
                if (this.selectedIndex != i)
                  this.selectedIndex = i;
                break;
              }
            }
          }
          if (GameScreen.isPointInRect(this.pointerX, this.pointerY, this.barRadius, 85 + this.selectedIndex * 45, 135, 35))
            this.highlighted = true;
        }
        break;
      case 15:
        System.out.println("GS_LEVELEND");
        if (GameScreen.isPointInRect(this.offscreenTop, counter5, 0, 0, 240, 402)) {
          keyPressed(53);
        }
        break;
      case 18:
        System.out.println("GS_PRESSANYKEY");
        if (GameScreen.isPointInRect(this.offscreenTop, counter5, 0, 0, 240, 432)) {
          keyPressed(53);
        }
        break;
      case 19:
        System.out.println("GS_GAMELIKE");
        if (GameScreen.isPointInRect(this.offscreenTop, counter5, 0, 0, 240, 432)) {
          keyPressed(-6);
        }
        break;
      case 23:
        System.out.println("GS_SOUND");
        // The two stacked buttons share x and the height iconGap. The first selects index 0 and
        // the second alignCenter.
        if (GameScreen.isPointInRect(this.offscreenTop, counter5, this.barRadius, this.barColorBase, 134, this.iconGap)) {
          this.selectedIndex = 0;
          keyPressed(53);
        }
        if (GameScreen.isPointInRect(this.offscreenTop, counter5, this.barRadius, this.barColorShadow, 134, this.iconGap)) {
          this.selectedIndex = this.alignCenter;
          keyPressed(53);
        } else if ((GameScreen.isPointInRect(this.dragX, this.dragY, this.barRadius, this.barColorBase, 134, this.iconGap)) && (Math.abs(this.dragY - this.dragStartY) > 5)) {
          if (this.selectedIndex != 0) {
            this.selectedIndex = 0;
            return;
          }
        } else if ((GameScreen.isPointInRect(this.dragX, this.dragY, this.barRadius, this.barColorShadow, 134, this.iconGap)) && (Math.abs(this.dragY - this.dragStartY) > 5) &&
          (this.selectedIndex != this.alignCenter)) {
          this.selectedIndex = this.alignCenter;
          return;
        }
        if (((GameScreen.isPointInRect(this.pointerX, this.pointerY, this.barRadius, this.barColorShadow, 134, this.iconGap)) && (this.selectedIndex == this.alignCenter)) || ((GameScreen.isPointInRect(this.pointerX, this.pointerY, this.barRadius, this.barColorBase, 134, this.iconGap)) && (this.selectedIndex == 0)))
        {
          this.highlighted = true;
        }

        break;
      case 16:
      {
        System.out.println("GS_LEVELSELECT");
        if (GameScreen.isPointInRect(this.pointerX, this.pointerY, arrowX2, this.downArrowY, 47, 26)) {
          downArrowHeld = true;
        }
        if (GameScreen.isPointInRect(this.pointerX, this.pointerY, arrowX2, this.levelSelectUpY, 47, 26)) {
          dirty2 = true;
        }

        // The unlocked level count is 13 in god mode, otherwise save slot 6 plus one. Difficulty 1
        // replaces it with slot 7 plus one, even in god mode.
        int i2 = 0;
        if (godMode) {
          i2 = 13;
        } else {
          i2 = GameCanvas.saveValue(saveData, 6) + 1;
        }

        if (difficulty == 1) {
          i2 = GameCanvas.saveValue(saveData, 7) + 1;
        }

        // Paging works as in the main menu, bounded by i2 instead of maxScroll.
        if ((GameScreen.isPointInRect(this.offscreenTop, counter5, arrowX2, this.downArrowY, 47, 26)) && (this.scrollOffset < i2 - 6))
        {
          if (this.scrollOffset + 6 + 6 < i2)
          {
            this.scrollOffset += 6;
            this.selectedIndex += 6;
          }
          else
          {
            this.scrollOffset = (i2 - 6);
            this.selectedIndex = (i2 - 6);
          }
        }if ((GameScreen.isPointInRect(this.offscreenTop, counter5, arrowX2, this.levelSelectUpY, 47, 26)) && (this.scrollOffset > 0))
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

        int[] arrayOfInt1 = { this.levelListBaseY, this.levelListBaseY + this.iconSize, this.levelListBaseY + 2 * this.iconSize, this.levelListBaseY + 3 * this.iconSize, this.levelListBaseY + 4 * this.iconSize, this.levelListBaseY + 5 * this.iconSize, this.levelListBaseY + 6 * this.iconSize };

        if ((this.offscreenTop > this.barRadius) && (this.offscreenTop < this.barColorAccent)) {
          for (int i4 = 0; i4 < 6; i4++) {
            if ((counter5 > arrayOfInt1[i4]) && (counter5 < arrayOfInt1[(i4 + 1)])) {
              // A tap on an on-screen row index of i2 or more is ignored.
              if (i4 > i2 - 1) {
                return;
              }
              this.selectedIndex = (i4 + this.scrollOffset);
              keyPressed(53);
              break;
            }
          }
        } else if ((this.dragX > this.barRadius) && (this.dragX < this.barColorAccent) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7))) {
          for (int i4 = 0; i4 < 6; i4++) {
            if ((this.dragY > arrayOfInt1[i4]) && (this.dragY < arrayOfInt1[(i4 + 1)])) {
              if (this.selectedIndex - this.scrollOffset != i4)
              {
                if (i4 > i2 - 1) {
                  return;
                }
                this.selectedIndex = (i4 + this.scrollOffset);
              }break;
            }
          }
        }if (GameScreen.isPointInRect(this.pointerX, this.pointerY, 50, this.levelListBaseY + (this.selectedIndex - this.scrollOffset) * this.iconSize, 124, this.iconSize))
        {
          this.highlighted = true;
        }
        break;
      }
      // Because of the fall-through, a tap here fires key 53 and then runs the difficulty row
      // tests with the same tap, which can fire 53 again.
      case 25:
        System.out.println("GS_DIFFICULT_OPEN");
        if (GameScreen.isPointInRect(this.offscreenTop, counter5, 0, 0, 240, 432)) {
          keyPressed(53);
        }
        // falls through to the difficulty selection
      case 24:
      {
        System.out.println("GS_DIFFICULT");
        // These are two rows 45 apart, starting 18 above difficultyBaseY; three boundaries bound
        // the two rows.
        int[] arrayOfInt1 = new int[] { this.difficultyBaseY - 18, this.difficultyBaseY - 18 + 45, this.difficultyBaseY - 18 + 90 };
        if ((this.offscreenTop > this.barRadius) && (this.offscreenTop < this.barColorAccent)) {
          for (int i = 0; i < 2; i++) {
            if ((counter5 > arrayOfInt1[i]) && (counter5 < arrayOfInt1[(i + 1)])) {
              this.selectedIndex = i;
              keyPressed(53);
              return;
            }
          }
        } else if ((this.dragX > this.barRadius) && (this.dragX < this.barColorAccent) && ((this.dragY - this.dragStartY > 7) || (this.dragY - this.dragStartY < -7))) {
          for (int i = 0; i < 2; i++) {
            if ((this.dragY > arrayOfInt1[i]) && (this.dragY < arrayOfInt1[(i + 1)]) && (this.selectedIndex != i))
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
        if (GameScreen.isPointInRect(this.offscreenTop, counter5, 0, 0, 240, 432))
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
}
