public final class GameScreen extends GameCanvas
{

    public static Sprite[] sprites;
    private static byte[][][] textData;
    public static int frameCounter3;
    private static int[] layerOffsets;
    static int counter3;
    public static int activeLayer;
    private static int pendingLevel;
    public static int activeQuest;
    private static int currentTrack;
    public static int currentLabelId;
    private static int defaultAction;
    public static Sprite[] fonts;
    private static Sprite countFont;
    private static int selectedIndex;
    public static int stage;
    private static int attempts;
    public static int mode2;
    private static int buttonIndexB;
    public static int cameraX;
    public static int cameraY;
    public static int cameraState;
    public static Actor activeTarget;
    public static Actor lastEntity;
    private static short[][] enemyTable;
    public static int checkpointIndex;
    public static int coinCount;
    private static byte[][][] cinematicTracks;
    private static short[] cinematicIds;
    private static short[] tileFlags;
    private static byte[] cinematicFlags;
    public static Actor bossMenu;
    private static int activeCount;
    private static final int[] colorTable;
    private static int barCarry;
    private static int barStep;
    private static int[] paletteA;
    private static int[] paletteB;
    public static Player2 player;
    public static BossActor altSprite;
    public static BonusActor activeScene;
    public static boolean autoPlay;
    public static boolean effectsVisible;
    public static boolean bonusStage;
    private static int columnCount;
    private static int cursorColumn;
    private static int itemStride;
    private static int[] buffer;

    // advances every running cinematic track by one step
    private static int runScripts()
    {
        activeCount = 0;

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
                                ((AnimatedActor) targetActor).flags |= 0x40000000;

                                if (localStep == 0)
                                {
                                    ((AnimatedActor) targetActor).flags &= ~0x00000008;
                                }

                                // Actors with flag 0x00010000 are not stepped here, but they still
                                // receive the keyed changes below.
                                if ((((AnimatedActor) targetActor).flags & 0x00010000) == 0)
                                {
                                    // In game state 8 the actor is activated rather than updated
                                    // on each step.
                                    if (GameCanvas.gameState == 8)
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
                    short nextKeyOffset = GameCanvas.readShort(command, command.length - 2);
                    int keyIndex = nextKeyOffset;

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

                                    int bubbleId = command[keyIndex++] & 0x00FF;
                                    // Uses the actor of this command. The animation is set only
                                    // when it differs, so one already playing is not restarted.
                                    if (keyTime == localStep && bubbleId != targetActor.getAnimation())
                                        targetActor.setAnimation(bubbleId, -1);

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

                                        ((AnimatedActor) targetActor).flags |= flagMask;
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

                                        ((AnimatedActor) targetActor).flags &= ~flagMask;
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
                                                columnCount = 0;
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
                                                    if (activeTarget == altSprite)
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
                                                    activeScene.setAnimation(1, -1);

                                                    ((Actor) activeScene).speed = 0;

                                                    ((AnimatedActor) player).flags &= ~0x00000008;

                                                } else
                                                {
                                                    effectsVisible = true;

                                                    setCameraTarget(activeScene, false, 0);
                                                    activeScene.setAnimation(2, -1);

                                                    ((AnimatedActor) player).flags |= 0x00000008;
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                    break;

                                case 35:

                                    short posX = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    short posY = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    short posZ = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    if (keyTime == localStep)
                                    {
                                        switch (posY)
                                        {
                                            case 6:
                                                if (posX == 0)
                                                {
                                                    clearFocus();
                                                } else
                                                {
                                                    showObjectLabel(posX, posZ, 0, true, 2);
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                    break;

                                case 36:

                                    posX = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    posY = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    posZ = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    short posW = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    if (keyTime == localStep)
                                    {
                                        switch (posY)
                                        {
                                            case 6:
                                                if (posX == 0)
                                                {
                                                    clearFocus();
                                                } else
                                                {
                                                    showObjectLabel(posX, posZ, posW, true, 2);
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

                                                    if (arg1 <= 92)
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
                                                // column 0 and arg2 in column cursorColumn. Rows
                                                // accumulate until type 8 of opcode 38 resets
                                                // columnCount.
                                                buffer[columnCount * itemStride] = arg1;
                                                buffer[columnCount * itemStride + cursorColumn] = arg2;
                                                columnCount++;
                                                break;

                                            case 11:

                                                applyCommand(arg1, arg2);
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
                                                            currentTrack = arg1;
                                                        } else
                                                            currentLabelId = arg1;
                                                    }
                                                }
                                                break;

                                            case 15:

                                                frameCounter3 = arg2;
                                                setOverlay((byte) 24, buttonIndexB);
                                                setScreen(11);
                                                break;

                                            case 17:
                                                // Only one such entity is kept. The previous one is
                                                // released before the new one is created.
                                                if (lastEntity != null)
                                                {
                                                    lastEntity.release(-2);
                                                    lastEntity = null;
                                                }

                                                (lastEntity = createEntity(68, 19, 0, 0)).setPosition(arg1, arg2);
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

                                        if (bossMenu != null)
                                        {
                                            bossMenu = null;
                                        }

                                        // Lines are measured at width 120, the same width stored
                                        // as value 5 of row 0.
                                        short lineCount = fonts[1].measureLines(getLocalizedText(2, textId), 120)[0];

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
                                        pendingLevel = 0;
                                    }
                                    break;

                                case 103:

                                    short commandCount = GameCanvas.readShort(command, keyIndex);
                                    keyIndex += 2;

                                    // Unlike most ops, this one fires on every step at or after
                                    // its key while the key is still scanned. The checkpoint and
                                    // time stamp are set again each time.
                                    if (localStep >= keyTime)
                                    {
                                        checkpointIndex = commandCount;

                                        // Records the frame count at which the checkpoint was
                                        // reached.
                                        coinCount = GameCanvas.frameCount;

                                        if (enemyTable[checkpointIndex][0] == 0)
                                        {
                                            setSpriteData(checkpointIndex, 3, 0);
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
                        activeCount++;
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
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

        countFont.drawFrame(GameCanvas.graphics, 0, 0, 107, 0, 0, 0);

        if (GameCanvas.frameCount < 75)
        {
            // colorTable holds three entries per stage. Entry 2 is the animation played during the
            // first 75 frames, and entry 1 is the loop shown afterwards.
            int f = colorTable[stage * 3 + 2];

            // the first stage in mode 1 uses its own animation
            if (stage == 0 && mode2 == 1) f = 2;

            // A negative entry means no animation is drawn during the first 75 frames.
            if (f >= 0)
            {
                int lastFrame = countFont.getFrameCount(f) - 1;
                // The frame follows the share of the 75 frames elapsed, capped at the last frame.
                // With 10 frames (last 9), frame count 40 gives 40*9/75 = 4.
                int x = GameCanvas.min(lastFrame, (GameCanvas.frameCount * lastFrame) / 75);
                countFont.drawAnimationFrame(GameCanvas.graphics, f, x, 0, 107, 0);
            }
        }

        if (GameCanvas.frameCount >= 75)
        {
            int f = colorTable[stage * 3 + 1];

            // the first stage in mode 1 uses its own animation
            if (stage == 0 && mode2 == 1) f = 16;

            // Elapsed time carries across calls, so a slow frame can advance several animation
            // frames and the leftover time is kept. Frame durations are multiplied by 100 before
            // the comparison.
            barCarry += GameCanvas.frameTime;

            int cf = countFont.getFrameDuration(f, barStep) * 100;

            while (barCarry >= cf)
            {
                barCarry -= cf;

                // After the last frame the loop wraps to frame 0.
                if (barStep < countFont.getFrameCount(f) - 1) barStep++;
                else barStep = 0;

                cf = countFont.getFrameDuration(f, barStep) * 100;
            }

            countFont.drawAnimationFrame(GameCanvas.graphics, f, barStep, 0, 107, 0);
        }

        int textKey = 107 + stage;

        setCommandValue(7, 3, 1, textKey);

        short lineCount = fonts[1].measureLines(getLocalizedText(1, textKey), 220)[0];

        // Centres the text block vertically in a 120-pixel band starting at y 247. With line
        // height plus spacing 20 and 3 lines, y = 247 + (120 - 60)/2 = 277.
        setCommandValue(7, 3, 4, 247 + ((120 - ((fonts[1].getLineHeight()) + (fonts[1].getLineSpacing())) * lineCount) >> 1));
        runScript(7);

        fillColorRect(/*LOAD_PAGE_COLOR2*/15784024, 0, 107, 240, 107);
        fillColorRect(/*LOAD_PAGE_COLOR1*/13666328, 0, 108, 240, 108);
        fillColorRect(/*LOAD_PAGE_COLOR2*/15784024, 0, 257, 240, 257);
        fillColorRect(/*LOAD_PAGE_COLOR1*/13666328, 0, 256, 240, 256);

        // The tip changes with attempts, starting at text id 281.
        String tip = getLocalizedText(1, 281 + attempts);

        String wrappedTip = fonts[0].wrapText(tip, 240);
        fonts[0].drawLines(GameCanvas.graphics, wrappedTip, 120, 70, 3);

        fonts[0].reset(0);

        // Up to and including frame 75 the progress bar is shown, so frame 75 shows 100%. After
        // that the prompt below replaces it.
        if (GameCanvas.frameCount <= 75)
        {
            drawProgressBar(GameCanvas.frameCount, 75);
            return;
        }

        // The prompt blinks: visible for 5 frames, hidden for 5.
        if (GameCanvas.frameCount % 10 < 5)
        {
            fonts[0].drawString(GameCanvas.graphics, getLocalizedText(1, 322), GameCanvas.screenWidth() >> 1, 390, 17);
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

        final int[] colFront = paletteA;
        final int[] colBack = paletteB;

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
        fillRows(barX + 1, barY + 2, barWidth - 2, colFront);
        // Below 3 pixels the filled part would have zero or negative width, so it is skipped.
        if (fill > 2) fillRows(barX + 1, barY + 2, fill - 2, colBack);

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
}
