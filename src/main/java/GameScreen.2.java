import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file shows one part of the GameScreen class. This part runs GUI scripts, reads and writes
// GUI command cells, and draws the screen effects, dialog boxes and the board transition.
// The rest of the class is in other parts, so a member that looks unassigned, unused or undeclared
// here may be assigned, used or declared there.
// Used here, declared in other parts:
//   public static Actor spawnEntity(int, int, int, int, int)
//   public static Actor findActor(int)
//   private static void spawnParticles(int, int, int, int, int)
//   private static void drawBanner(int, int, int, int, int, int)
//   private static void updateParticles()
//   private static void compactTable()
//   static String lookupString(int)
//   private static String getLocalizedText(int, int)
public final class GameScreen extends GameCanvas {

    public static Sprite[] sprites;
    private static final int COMMAND_CLEAR = 1;
    private static final int COMMAND_RECT = 4;
    private static final int COMMAND_DRAW_STRING_WRAPPED = 6;
    private static final int COMMAND_PAINT_FRAME = 7;
    private static final int COMMAND_CLEAR2 = 9;
    private static final int COMMAND_BLOCK_TEXT = 12;
    private static final int COMMAND_TRANSLATE = 17;
    private static final int COMMAND_LAYOUT_SCRIPT = 19;
    private static final int COMMAND_STRING_WRAP = 26;
    private static final int COMMAND_TEXT_BOX = 41;
    private static final int COMMAND_SURVIVAL_BOX = 42;



    /**
     * Indexed [guiId][row][column]. Column 0 of each row is the command code; the other columns
     * are its arguments.
     */
    private static short[][][] guiCommands;
    private static byte[][][] textData;

    public static Sprite[] fonts;

    private static int selectedIndex;
    private static boolean confirmed;
    private static boolean confirmPending2;
    private static int dialogStep;

    public static int coinCount3;

    public static int cameraX;
    public static int cameraY;

    private static short[][] enemyTable;
    public static int checkpointIndex;

    private static int animTimer;
    public static Player2 player;

    public static boolean bonusStage;

    private static int[] layerOffsets;
    public static int activeLayer;

    /**
     * Draws one GUI script by running its rows in order. COMMAND_LAYOUT_SCRIPT recurses with no
     * depth limit, so script references must not form a cycle. The summed COMMAND_TRANSLATE
     * offsets are translated back at the end.
     */
    private static void runScript(int guiId) {

        int xOff = 0, yOff = 0;
        for (int i = 0; i < guiCommands[guiId].length; i++) {
            int wOff, hOff;
            int x1, y1, x2, y2;
            String txt;
            String txtBlock;

            switch (getCommandValue(guiId, i, 0)) {
                case COMMAND_CLEAR:
                    GameCanvas.setDrawColor(getCommandValue(guiId, i, 1));
                    continue;
                case COMMAND_CLEAR2:
                    GameCanvas.setDrawColor(getCommandValue(guiId, i, 1));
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
                    txt = getLocalizedText(getCommandValue(guiId, i, 2), getCommandValue(guiId, i, 1));
                    txtBlock = fonts[getCommandValue(guiId, i, 6)].wrapText(txt, getCommandValue(guiId, i, 8));
                    fonts[getCommandValue(guiId, i, 6)].setTextColor(getCommandValue(guiId, i, 7));
                    if (coinCount3 == 6) {
                        // typewriter mode: only the first dialogStep characters are shown
                        txt = txtBlock.substring(0, dialogStep);
                        // The substring above throws unless dialogStep is between 0 and the
                        // wrapped text's length.
                        fonts[getCommandValue(guiId, i, 6)].measureText(txt,
                                getCommandValue(guiId, i, 8));
                        compactTable();
                        fonts[getCommandValue(guiId, i, 6)].drawTextLines(GameCanvas.screenGraphics,
                                txt, Sprite.textMetrics, (getCommandValue(guiId, i, 3) - (getCommandValue(guiId, i, 11) * cameraX)),
                                (getCommandValue(guiId, i, 4) - (getCommandValue(guiId, i, 11) * cameraY)),
                                getCommandValue(guiId, i, 9),
                                getCommandValue(guiId, i, 10),
                                getCommandValue(guiId, i, 5));
                    } else {
                        fonts[getCommandValue(guiId, i, 6)].drawTextBlock(GameCanvas.screenGraphics,
                                txtBlock, (getCommandValue(guiId, i, 3)
                                - (getCommandValue(guiId, i, 11) * cameraX)),
                                (getCommandValue(guiId, i, 4) - (getCommandValue(guiId, i, 11) * cameraY)),
                                getCommandValue(guiId, i, 5));
                    }
                    continue;
                // A white speech box sized from the text in font 1 wrapped at 120. The line count
                // is capped at column 6. One line uses the measured width plus 4; several lines
                // use column 5 plus 6. The width never drops below 30.
                case COMMAND_TEXT_BOX:
                    GameCanvas.setDrawColor(0xFFFFFF);
                    int hblock = getCommandValue(guiId, i, 6);
                    int ml = getCommandValue(guiId, i, 2);
                    int str = getCommandValue(guiId, i, 1);
                    short[] sc = fonts[1].measureText(getLocalizedText(ml, str), 120);
                    int lines = sc[0] > hblock ? hblock : sc[0];
                    int w = sc[0] != 1 ? (getCommandValue(guiId, i, 5) + 4 + 2) : sc[2] + 4;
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
                    // The margin is 8 px from each box edge. The casts require focusedActor to be
                    // an AnimatedActor.
                    if (focusedActor != null) {
                        if (((AnimatedActor) focusedActor).screenX >= (x1 + w) - 8) {
                            arrowX = (x1 + w) - 8;
                        } else if (((AnimatedActor) focusedActor).screenX <= x1 + 8) {
                            arrowX = x1 + 8;
                        } else {
                            arrowX = ((AnimatedActor) focusedActor).screenX;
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
                        // confirmPending2 puts the arrow's base left of arrowX instead of right.
                        GameCanvas.fillTriangle(
                                arrowX + (confirmPending2 ? -8 : 8),
                                getCommandValue(guiId, i, 4) - cameraY + 6,
                                arrowX + (confirmPending2 ? -2 : 2),
                                getCommandValue(guiId, i, 4) - cameraY + 6,
                                arrowX,
                                (getCommandValue(guiId, i, 4) - cameraY + 6) + 6);
                    }
                    continue;
                // Fixed layout; column 1 equal to 0 gives the narrower box with a tail pointing
                // left to x 40.
                case COMMAND_SURVIVAL_BOX:
                    GameCanvas.setDrawColor(0xFFFFFF);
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
                        sprites[getCommandValue(guiId, i, 1)].drawAnimFrame(GameCanvas.screenGraphics,
                                getCommandValue(guiId, i, 2),
                                getCommandValue(guiId, i, 3),
                                getCommandValue(guiId, i, 4),
                                getCommandValue(guiId, i, 5),
                                getCommandValue(guiId, i, 6), 0, 0);
                    }
                    continue;
                // A negative text id in column 1 hides the string.
                case COMMAND_DRAW_STRING_WRAPPED:
                    if (getCommandValue(guiId, i, 1) >= 0) {
                        fonts[getCommandValue(guiId, i, 6)].setTextColor(getCommandValue(guiId, i, 7));
                        fonts[getCommandValue(guiId, i, 6)].drawString(GameCanvas.screenGraphics,
                                getLocalizedText(getCommandValue(guiId, i, 2), getCommandValue(guiId, i, 1)),
                                getCommandValue(guiId, i, 3),
                                getCommandValue(guiId, i, 4),
                                getCommandValue(guiId, i, 5));
                    }
                    continue;
                // Lists counter3 items from buffer, itemStride ints apart, the first int of each
                // being a string id. Column 1 is x, column 2 the top y and column 3 the anchor;
                // rows are one font-0 line height apart.
                case COMMAND_STRING_WRAP:
                    int id = getCommandValue(guiId, i, 1);
                    int offset = getCommandValue(guiId, i, 2);
                    for (int j = 0; j < counter3; j++) {
                        wOff = offset + (j * fonts[0].getLineHeight());
                        hOff = getCommandValue(guiId, i, 3);
                        fonts[0].drawString(GameCanvas.screenGraphics,
                                lookupString(buffer[(j * itemStride) + 0]),
                                id,
                                wOff,
                                hOff);
                    }

                    // Highlight frame around the selectedIndex row, 80 px wide, starting 2 px left
                    // of the text.
                    GameCanvas.drawRect(id - 2, offset + (fonts[0].getLineHeight() * selectedIndex), 80, fonts[0].getLineHeight() - 1);
                    continue;
                case COMMAND_LAYOUT_SCRIPT:
                    int script;
                    runScript(script = getCommandValue(guiId, i, 1));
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
            GameCanvas.screenGraphics.translate(-xOff, -yOff);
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

    public static int currentLabelId;

    public static int activeQuest;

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

    private static Actor bossMenu;
    public static Actor focusedActor;

    /**
     * Creates the widget on the first call and reuses it afterwards: reuse clears flag bit
     * 0x08000000 and places it back at y 146. Flag 0x400 is set only at creation. Both paths start
     * animation 178 with target y 176.
     */
    private static void initMenuWidget() {
        if (bossMenu == null) {
            bossMenu = spawnEntity(6, 4, 0, GameCanvas.toFixed(146), 0);
            ((AnimatedActor) bossMenu).flags |= 0x400;
        } else {
            ((AnimatedActor) bossMenu).flags = ((AnimatedActor) bossMenu).flags & 0xf7ffffff;
            bossMenu.reset();
            bossMenu.setPosition(0, GameCanvas.toFixed(146), 0);
        }
        bossMenu.setAnimation(178);
        bossMenu.targetY = GameCanvas.toFixed(176);
    }

    private static int[] buffer;
    private static int counter3;
    private static int columnCount;
    private static int itemStride;
    public static BackgroundActor backgroundEntity;
    private static int baseX;

    private static int dialogMode;

    private static int boardCleared;
    private static int fadeLevel;

    static int bossMenuTarget;

    /**
     * Draws the overlay for the current coinCount3: 18 and 19 the board transition, 13 a dialog,
     * 21 rays behind the player. Other values draw nothing.
     */
    private static void drawScreenEffect() {

        int x;
        int y;
        String title = "";
        String str1 = "";
        String str2 = "";
        switch (coinCount3) {
            case 18:
            case 19:
                // board transition: a black iris closing around the target point
                if (dialogMode > 0) {
                    Actor target;
                    if ((target = findActor(dialogMode)) == backgroundEntity) {
                        x = ((AnimatedActor) target).screenX;
                        y = ((AnimatedActor) target).screenY;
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
                Graphics screen = GameCanvas.screenGraphics;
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
                switch (dialogMode) {
                    case 0:
                        title = getLocalizedText(1, 102);
                        str2 = replaceAll(getLocalizedText(1, 87),
                                "$$$",
                                getLocalizedText(1, 74 - currentLabelId));
                        str1 = str2 + "\n\n\n" + getLocalizedText(1, 323 - currentLabelId);
                        break;
                    case 1:
                        title = getLocalizedText(1, 106);
                        str1 = replaceAll(getLocalizedText(1, 88),
                                "$$$",
                                "" + enemyTable[checkpointIndex][3]);
                        break;
                    case 2:
                        if (currentLabelId == activeQuest) {
                            title = getLocalizedText(1, 101);
                        } else {
                            title = getLocalizedText(1, 100);
                        }
                        str1 = getLocalizedText(2, currentLabelId);
                        break;
                    case 3:
                        title = getLocalizedText(1, 106);
                        str1 = replaceAll(getLocalizedText(1, 87),
                                "$$$",
                                getLocalizedText(1, 77));
                        break;
                    case 4:
                        title = getLocalizedText(1, 102);
                        str1 = getLocalizedText(1, 73);
                        break;
                    case 5:
                        title = getLocalizedText(1, 102);
                        str1 = getLocalizedText(2, currentLabelId);
                        break;
                }
                // Mode 2 shifts the body 10 px right to leave room for the icon on its left.
                int q = 0;
                if (dialogMode == 2) {
                    q = 10;
                }
                if (boardCleared > 0) {
                    String strBlock = fonts[1].wrapText(str1, 180);
                    // wrapText leaves the line count in Sprite.textMetrics[0]; hBlock is one less.
                    // With 3 lines hBlock is 2: the banner starts at y 156 and is 100 tall, and
                    // the title sits at y 176.
                    int hBlock = Sprite.textMetrics[0] - 1;
                    drawBanner(0, (352 - (hBlock * 20)) >> 1, 240, 80 + ((hBlock - 1) * 20), fadeLevel, 255);

                    fonts[0].setTextColor(0);
                    // Anchor 3 is HCENTER | VCENTER, so title and body are centered on x 120, the
                    // body shifted by q.
                    fonts[0].drawString(GameCanvas.screenGraphics,
                            title,
                            120,
                            196 - ((hBlock * 20) >> 1),
                            3);

                    fonts[1].setTextColor(0);
                    fonts[1].drawTextBlock(GameCanvas.screenGraphics,
                            strBlock,
                            120 + q,
                            216,
                            3);
                    if (dialogMode == 2) {
                        Sprite achievement = sprites[19];
                        Graphics g = GameCanvas.screenGraphics;
                        int activeAnim = 30;
                        // Once boardCleared reaches 5, the active quest's icon plays animation 30
                        // at one frame per two steps and holds its last frame; before that, or for
                        // another quest, frame 0 of animation 29 is drawn.
                        int mod = currentLabelId != activeQuest || (boardCleared - 5) < 0 ? 0 : ((boardCleared - 5) >> 1) < sprites[19].getFrameCount(30) ? ((boardCleared - 5) >> 1) : sprites[19].getFrameCount(30) - 1;
                        achievement.paintAnimFrame(g,
                                currentLabelId == activeQuest
                                && (boardCleared - 5) >= 0
                                ? activeAnim
                                : 29,
                                mod, 120 + q - (Sprite.textMetrics[2] >> 1) - 20, 221 - hBlock * (fonts[1].getLineHeight() + fonts[1].getLineSpacing() >> 1), 0);

                        // Particles burst only on the step where boardCleared is exactly 5.
                        if (currentLabelId == activeQuest && (boardCleared - 5) == 0) {
                            spawnParticles(10, GameCanvas.toFixed(120 - (Sprite.textMetrics[2] >> 1) - 20), GameCanvas.toFixed(221 - hBlock * (fonts[1].getLineHeight() >> 1)), 0, 0);
                        }
                        updateParticles();

                        // bossMenu must have been created by initMenuWidget before this runs. A
                        // targetY of -1 is kept, not overwritten.
                        if (currentLabelId != activeQuest) {
                            if (bossMenu.targetY != -1) {
                                bossMenu.targetY = GameCanvas.toFixed((352 - (hBlock * 20)) >> 1);
                            }
                            bossMenu.updateMotion();
                            bossMenu.updateAnimation();
                            bossMenu.updatePosition();
                            ((AnimatedActor) bossMenu).screenX = GameCanvas.fromFixed(((Actor) bossMenu).posX);
                            ((AnimatedActor) bossMenu).screenY = GameCanvas.fromFixed(((Actor) bossMenu).posY - ((Actor) bossMenu).posZ);

                            ((AnimatedActor) bossMenu).flags = ((AnimatedActor) bossMenu).flags | 0x00000008;
                            bossMenu.draw();
                        }
                    } else if (dialogMode == 0) {
                        // Wrapping str2 refreshes Sprite.textMetrics, whose line count places the
                        // icon below that text.
                        strBlock = fonts[1].wrapText(str2,
                                180);
                        if (-currentLabelId == 0) {
                            // -currentLabelId picks the animation; the frame advances every 4
                            // steps of boardCleared and wraps at the animation's length.
                            sprites[20].paintAnimFrame(GameCanvas.screenGraphics,
                                    14,
                                    (boardCleared >> 2) % sprites[20].getFrameCount(14),
                                    120,
                                    196 - (((hBlock - 1) * fonts[1].getLineHeight()) >> 1) + Sprite.textMetrics[0] * fonts[1].getLineHeight() + 23, 0);
                        } else if (-currentLabelId == 1) {
                            sprites[20].paintAnimFrame(GameCanvas.screenGraphics,
                                    8,
                                    (boardCleared >> 2) % sprites[20].getFrameCount(8),
                                    120,
                                    196 - (((hBlock - 1) * fonts[1].getLineHeight()) >> 1) + Sprite.textMetrics[0] * fonts[1].getLineHeight() + 23, 0);
                        } else if (-currentLabelId == 2) {
                            sprites[20].paintAnimFrame(GameCanvas.screenGraphics,
                                    12,
                                    (boardCleared >> 2) % sprites[20].getFrameCount(12),
                                    120,
                                    196 - (((hBlock - 1) * fonts[1].getLineHeight()) >> 1) + Sprite.textMetrics[0] * fonts[1].getLineHeight() + 23, 0);
                        }
                    }

                    // The prompt appears after 10 steps and blinks, shown on 4 of every 10 frames;
                    // anchor 17 is HCENTER | TOP.
                    if (boardCleared > 10) {
                        if (GameCanvas.frameCount % 10 > 5) {
                            fonts[1].drawString(GameCanvas.screenGraphics, getLocalizedText(1, 327), GameCanvas.getScreenWidth() >> 1, 236 + (hBlock * 20 >> 1), 17);
                        }
                    }
                }
                break;
            case 21:
                // rays behind the player, masked by the sprite mirrored into all four quarters
                Image spr1 = sprites[17].frameImages[0][3];
                int w = spr1.getWidth();
                int h1 = spr1.getHeight();
                // The mask is twice the sprite's width and height; the sprite's alpha fills the
                // top-left quarter and is mirrored into the other three.
                int w1 = w << 1;
                int h = h1 << 1;
                // backBuffer is created once and reused, so its size follows the first frame it
                // was made for.
                if (backBuffer == null) {
                    backBuffer = Image.createImage(w1, h);
                }
                Graphics g = backBuffer.getGraphics();
                g.setColor(0xFFFA69);
                // Twelve 10 degree rays spaced 30 degrees apart; baseX sets their starting angle.
                for (int i = 0; i < 12; i++) {
                    g.fillArc(0,
                            0,
                            w1,
                            h,
                            baseX + i * 30,
                            10);
                }
                int[] buf3 = new int[w1 * h];
                backBuffer.getRGB(buf3, 0, w1, 0, 0, w1, h);
                int[] buf1 = new int[w * h1];
                spr1.getRGB(buf1, 0, w, 0, 0, w, h1);
                for (int i = 0; i < h1; i++) {
                    for (int jj = 0; jj < w; jj++) {
                        // Each pixel keeps its own color but takes the alpha of the matching
                        // sprite pixel.
                        buf3[i * w1 + jj] = (buf3[i * w1 + jj] & 0x00FFFFFF | (buf1[i * w + jj] & 0xFF000000));
                        buf3[i * w1 + (w1 - jj - 1)] = (buf3[i * w1 + (w1 - jj - 1)] & 0x00FFFFFF | (buf1[i * w + jj] & 0xFF000000));
                        buf3[(h - i - 1) * w1 + jj] = (buf3[(h - i - 1) * w1 + jj] & 0x00FFFFFF | (buf1[i * w + jj] & 0xFF000000));
                        buf3[(h - i - 1) * w1 + (w1 - jj - 1)] = (buf3[(h - i - 1) * w1 + (w1 - jj - 1)] & 0x00FFFFFF | (buf1[i * w + jj] & 0xFF000000));
                        // A new mutable image starts white, so pure white marks where no ray was
                        // drawn; x ^= x zeroes the pixel, making it fully transparent.
                        if ((buf3[i * w1 + jj] & 0x00FFFFFF) == 0xFFFFFF) {
                            buf3[i * w1 + jj] ^= buf3[i * w1 + jj];
                        }
                        if ((buf3[i * w1 + (w1 - jj - 1)] & 0x00FFFFFF) == 0xFFFFFF) {
                            buf3[i * w1 + (w1 - jj - 1)] ^= buf3[i * w1 + (w1 - jj - 1)];
                        }
                        if ((buf3[(h - i - 1) * w1 + jj] & 0x00FFFFFF) == 0xFFFFFF) {
                            buf3[(h - i - 1) * w1 + jj] ^= buf3[(h - i - 1) * w1 + jj];
                        }
                        if ((buf3[(h - i - 1) * w1 + (w1 - jj - 1)] & 0x00FFFFFF) == 0xFFFFFF) {
                            buf3[(h - i - 1) * w1 + (w1 - jj - 1)] ^= buf3[(h - i - 1) * w1 + (w1 - jj - 1)];
                        }
                    }
                }
                // The mask is centered horizontally on the player and vertically 68 px above the
                // player's screen y.
                GameCanvas.drawRGB(GameCanvas.screenGraphics,
                        buf3,
                        0,
                        w1,
                        ((AnimatedActor) player).screenX - w,
                        (((AnimatedActor) player).screenY - h1 - 68),
                        w1,
                        h,
                        true);

                break;
        }
    }

    static Image backBuffer;

    /**
     * Renders one sprite frame into Sprite.pixelBuffer over a magenta background and returns {key
     * color as displayed, width, height}. Sprite 0x18 is painted by raw frame index and ignores
     * anim; every other sprite is painted by animation and frame.
     */
    private static int[] renderToPixels(int spr, Sprite f, int anim, int frame) {
        int[] buf = new int[3];
        if (spr == 0x18) {
            f.getFrameBounds(Actor.bounds, frame, 0, 0, 0);
        } else {
            f.getAnimFrameBounds(Actor.bounds, anim, frame, 0, 0, 0);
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
        // should be compared against buf[0] rather than 0xFF00FF.
        int actual = g.getDisplayColor(0xFF00FF) & 0x00FFFFFF;
        g.setColor(0xFF00FF);
        g.fillRect(0,
                0,
                width,
                height);
        if (spr == 0x18) {
            f.paintFrame(g,
                    frame,
                    -Actor.bounds[0],
                    -Actor.bounds[1], 0);
        } else {
            f.paintAnimFrame(g,
                    anim,
                    frame,
                    -Actor.bounds[0],
                    -Actor.bounds[1], 0);
        }
        // Here original and newW are both width, so shift is 0 and the call only copies the frame
        // into Sprite.pixelBuffer at stride width. That buffer must hold at least width * height
        // ints.
        shiftRows(image,
                Sprite.pixelBuffer,
                0,
                width,
                0,
                0,
                width,
                height);
        buf[0] = actual;
        buf[1] = width;
        buf[2] = height;
        return buf;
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
        int shift = original - newW, finalSize = shift * newH;
        if (finalSize == 0) {
            return;
        }
        // spread the rows from stride newW to stride original, bottom row first
        for (int i = newH - 1; i >= 0; i--) {
            // finalSize drops by shift per row, so row i lands shift * i further on; with newW 3
            // and original 5, row 1 moves from index 3 to index 5.
            finalSize -= shift;
            int o = i * newW;
            for (int j = 0; j < newW; j++) {
                buf[o + j + finalSize] = buf[o + j];
                buf[o + j] = 0;
            }
        }
    }

}
