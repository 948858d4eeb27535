import java.util.Vector;

public final class GameScreen extends GameCanvas
{
    public static SpriteSheet[] sprites;
    public static int[][] levelOffsets;
    private static byte[][][] levelBytes;
    private static int frameCounter2;
    public static boolean paused = false;
    private static boolean altSaveMode = false;
    public static int difficulty = 0;
    private static int mode = 1;
    /**
     * Spawn direction for each stage as (x, y) pairs. X is read at stage*2 and Y at stage*2+1, so
     * stage 2 reads indices 4 and 5 and gets X 0, Y 1. The table covers 13 stages, and a higher
     * stage index throws.
     */
    private static int[] dirOffsets = {-1, 0, -1, 0, 0, 1, 0, 1, 0, 1, -1, 0, 0, 1, 0, 1, -1, 0, -1, 0, -1, 0, 0, 1, 0, 1};
    private static int animTick;
    public static int frameCounter3;
    private static int hudX;
    private static int boardWidth;
    private static int boardHeight;
    private static int frameDelay;
    private static int[][] layerPositions;
    private static int pendingEvent;
    private static int[] cachedRows;
    static int counter2;
    static int flags;
    static int counter3;
    public static int activeLayer;
    public static int activeQuest;
    private static int currentTrack;
    public static int currentLabelId;
    private static int defaultAction;
    public static boolean isPlaying;
    public static boolean levelStarted;
    private static Entity currentMenu;
    public static SpriteSheet[] fonts;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int activeTrack;
    public static int stage;
    public static int mode2;
    private static boolean dirty2;
    private static int activeIndex;
    private static int alignCenter;
    private static int dialogStep;
    private static boolean exitRequested;
    private static int errorCode;
    private static int dialogMode;
    private static int boardCleared;
    public static int coinCount3;
    private static boolean cinematicMode;
    public static Vector entities;
    public static Vector allItems;
    static boolean needsRedraw;
    static int elapsed;
    private static int pageCount;
    private static int pageSize;
    public static int minScrollX;
    public static int cameraTargetX;
    public static int minScrollY;
    public static int cameraTargetY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraState;
    public static Entity currentEntity;
    public static Entity activeTarget;
    private static Entity pendingTarget;
    public static int[] inventory;
    public static Entity lastEntity;
    private static short[][] enemyTable;
    public static int checkpointIndex;
    public static int bonusCount;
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
    private static int animatedValue;
    private static int bossTimer;
    private static boolean bossActive;
    private static boolean confirmPending;
    private static short[] tileFlags;
    private static byte[] cinematicFlags;
    public static int bossHealth;
    private static int[] paletteB;
    private static Entity[] actors;
    private static int actorCount;
    public static PlayerCharacter player;
    public static AltCharacter altSprite;
    public static BackgroundCharacter backgroundEntity;
    public static SceneCharacter activeScene;
    public static boolean effectsVisible;
    public static boolean bonusStage;
    public static Vector drawQueue;
    private static short[] bossSpriteX;
    private static short[] bossSpriteY;
    private static byte[] bossFrame;
    private static byte[] bossDirection;
    private static byte[] bossAnim;
    private static boolean bossAlive;
    private static short[] flashX;
    private static short[] flashY;
    private static short[] flashTimer2;
    private static byte[] flashFrame;
    private static boolean shieldActive;
    private static boolean shieldHit;
    private static int soundTimer;
    private static int[] hashSeeds;
    private static int hashIndex;
    static boolean spriteFlipX;
    static boolean spriteFlipY;
    static int frameCounter;
    private static int gridWidth;
    private static int gridHeight;
    public static boolean gridReady;
    private static boolean gridInitialized;
    private static int gridStride;
    private static int gridRows;
    private static int gridSize;
    private static int[] gridCost;
    private static int[] gridParent;
    /**
     * Save buffer of 20504 bytes. The header holds: short 3, the checkpoint offset (0 means none);
     * byte 5, the stage; bytes 6 and 7, the best rows; 8, run mode; 9, alt save mode; 10,
     * difficulty; 11, mode; shorts 12 and 14, the focus and target ids; short 16, health; bytes 18
     * and 19, the spawn direction Y and X; shorts 20 and 22, the partner ids. Checkpoint data
     * starts at byte 24.
     */
    private static byte[] saveData;
    private static boolean inRunMode;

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
            Entity entity;
            // An entity is skipped when any of the 0x8000008 bits is set or it is hidden. In a
            // bonus stage it is also skipped when its pixel y lies outside cameraY..cameraY+432.
            if ((((GameObject) (entity = (Entity) entities.elementAt(index))).stateFlags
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
                if ((((GameObject) entity).stateFlags & 0x4000) != 0) {
                    entity.draw();
                } else if ((((GameObject) entity).stateFlags & 0x800) != 0) {
                    int pos;
                    for (pos = middleEnd; pos < drawQueue.size() && y >= ((Entity) drawQueue
                            .elementAt(pos)).posY; ++pos) {
                        ;
                    }

                    drawQueue.insertElementAt(entity, pos);
                } else if ((((GameObject) entity).stateFlags & 0x1000) == 0) {
                    int pos;
                    for (pos = frontEnd; pos < middleEnd; ++pos) {
                        Entity other;
                        // Queued entities have had their shift removed. It is reapplied around
                        // isBehind so both sides are compared at the same offset, then removed
                        // again before any break.
                        if ((other = (Entity) drawQueue.elementAt(pos)).type == 35) {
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
                            && !isBehind(entity, (Entity) drawQueue.elementAt(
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
                ((Entity) drawQueue
                        .elementAt(index)).draw();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Does anything only while spriteFlipX is set. It draws 15 drifting particles, up to 5
     * bonus-stage flashes and an occasional full-screen overlay, and flips the drift direction
     * every frameCounter time units.
     */
    private static void drawAmbientEffects()
    {
        if (spriteFlipX) {
            // bossAlive keeps the particle seeding from repeating, so later calls only move the
            // particles.
            if (!bossAlive) {
                for (int index = 0; index < 15; ++index) {
                    // X starts at index*8 (0 to 112). Y is a percentage of 432, so a roll of 50
                    // gives 216. Vertical speed is 10 plus a roll, horizontal speed is 3 plus a
                    // roll, and spriteFlipY sets the horizontal sign.
                    bossSpriteX[index] = (short) (index << 3);
                    bossSpriteY[index] = (short) (GameCanvas
                            .randomInt(0, 100) * 432
                            / 100);
                    bossDirection[index] = (byte) (10
                            + GameCanvas.randomInt(0, 1));
                    bossAnim[index] = (byte) (3
                            + GameCanvas.randomInt(0, 3));
                    bossFrame[index] = (byte) GameCanvas.randomInt(0, 3);
                }

                bossAlive = true;
            }

            for (int index = 0; index < 15; ++index) {
                bossSpriteY[index] += bossDirection[index];
                if (spriteFlipY) {
                    bossSpriteX[index] += bossAnim[index];
                } else {
                    bossSpriteX[index] -= bossAnim[index];
                }

                // Wrap around the 240x432 screen
                while (bossSpriteY[index] < 0) {
                    bossSpriteY[index] += 432;
                }

                // The tests use >, so 432 and 240 themselves count as on screen.
                while (bossSpriteY[index] > 432) {
                    bossSpriteY[index] -= 432;
                }

                while (bossSpriteX[index] > 240) {
                    bossSpriteX[index] -= 240;
                }

                while (bossSpriteX[index] < 0) {
                    bossSpriteX[index] += 240;
                }

                sprites[39].drawFrame(GameCanvas.graphics, 1 + bossFrame[index], 0, bossSpriteX[index],
                        bossSpriteY[index], spriteFlipY ? 0 : 1);
            }

            if (bonusStage) {
                int roll;
                // A roll of 5 fills only the first free slot; a flashFrame of 0 marks a slot as
                // free.
                if ((roll = GameCanvas.randomInt(0, 10)) == 5) {
                    for (int slot = 0; slot < 5; ++slot) {
                        if (flashFrame[slot] == 0) {
                            flashX[slot] = (short) GameCanvas.randomInt(40, 200);
                            flashY[slot] = (short) GameCanvas.randomInt(140, 392);
                            flashTimer2[slot] = 0;
                            flashFrame[slot] = (byte) (4 + GameCanvas.randomInt(0, 4));
                            break;
                        }
                    }
                }

                for (int slot = 0; slot < 5; ++slot) {
                    if (flashFrame[slot] != 0) {
                        // Each animation frame lasts 40 units of frameDelta, so 125 accumulated
                        // gives frame 3. The slot frees once the index reaches the animation's
                        // frameCount.
                        int frame = flashTimer2[slot] / 40;
                        sprites[39].drawFrame(GameCanvas.graphics, flashFrame[slot], frame, flashX[slot],
                                flashY[slot], spriteFlipY ? 0 : 1);
                        flashTimer2[slot] += GameCanvas.frameDelta;
                        if ((frame = flashTimer2[slot]
                                / 40) >= sprites[39].frameCount(flashFrame[slot])) {
                            flashFrame[slot] = 0;
                        }
                    }
                }
            }

            int chance;
            // Starts an overlay when the roll hits 40 and none is running. With shieldHit,
            // hashSeeds[0] is drawn for a single call. Otherwise hashSeeds[0] and hashSeeds[1] are
            // drawn on two successive calls, and the third call ends the overlay.
            if ((chance = GameCanvas.randomInt(0, 500)) == 40 && !shieldActive) {
                shieldActive = true;
                soundTimer = 0;
                shieldHit = GameCanvas.randomInt(0, 3) == 0;
            }

            if (shieldActive) {
                int step = soundTimer++;
                if (shieldHit) {
                    drawTiledRect(hashSeeds[0], 0, 0, 240, 432);
                    shieldActive = false;
                } else if (step <= 1) {
                    drawTiledRect(hashSeeds[step], 0, 0, 240, 432);
                } else {
                    shieldActive = false;
                }
            }

            // A frameCounter of 0 disables the flip. hashIndex restarts from 0 and drops any
            // excess past frameCounter.
            if (frameCounter != 0 && (hashIndex += GameCanvas.frameDelta) >= frameCounter) {
                hashIndex = 0;
                spriteFlipY = !spriteFlipY;
            }

            if (!bonusStage) {
                // Outside bonus stages activeTarget must be non-null here.
                activeTarget.handleEvent(null, 108, 512, 0, spriteFlipY ? 0 : 180);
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
        gridWidth = 32;
        gridHeight = 32;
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
                gridCost[(gridHeight + row) * gridStride
                        + (gridWidth + column)] = -32;
            }
        }

    }

    /**
     * Clears per-level state. Player fields are left alone while currentState is 4 or there is no
     * player. -1 means none for the label, quest, track, checkpoint, flags and counter3, and these
     * round-trip through the save bytes as -1.
     */
    private static void resetState(boolean rewind)
    {

        if (GameCanvas.currentState != 4 && player != null) {
            PlayerCharacter.spawnDirY = 0;
            PlayerCharacter.spawnDirX = -1;
            PlayerCharacter.moveX = 0;
            PlayerCharacter.moveY = 0;
            PlayerCharacter.locked = false;
            player.heldEntity = null;
            player.lastTarget = null;
            effectsVisible = false;
        }

        BackgroundCharacter.stepCount =
                0;
        BackgroundCharacter.triggered =
                false;
        if (activeScene != null) {
            activeScene.phase = 0;
            activeScene.timer = 0;
            activeScene.busy = false;
        }

        SceneCharacter.sceneActive =
                false;
        SceneCharacter.sceneDone =
                false;
        SceneCharacter.sceneCounter =
                0;
        Entity.inputLocked =
                false;
        currentMenu = null;
        paused = false;
        clearEffect();
        dialogStep = 0;
        exitRequested =
                false;
        errorCode = 0;
        pendingTarget =
                null;
        activeTarget =
                null;
        currentEntity =
                null;
        unlockCamera();
        lastEntity =
                null;
        // Every reset creates a new 4-slot inventory; anything still holding the old array keeps
        // the old contents.
        inventory =
                new int[4];
        cameraY = 0;
        cameraX = 0;
        pageSize =
                0;
        pageCount =
                0;
        minScrollX =
                0;
        minScrollY =
                0;
        cameraState =
                0;
        pendingEvent =
                0;
        needsRedraw =
                false;
        flashTimer =
                0;
        bossActive =
                false;
        animatedValue =
                0;
        bossTimer =
                0;
        flashTimer =
                0;
        flashColor =
                0;
        shakeTimer =
                0;
        elapsed =
                0;
        if (rewind) {
            cameraTargetX =
                    0;
            cameraTargetY =
                    0;
        } else {
            // Without rewind, the camera target starts at the map's far corner: map size times 20,
            // less the 240x432 screen. For example, 30 columns give 600 - 240 = 360.
            cameraTargetX =
                    GameObject.mapColumns(0) * 20 - 240;
            cameraTargetY =
                    GameObject.mapRows(0) * 20 - 432;
            drawProgressBar(100);
        }

        spriteFlipX =
                false;
        if (player != null) {
            player.active = false;
        }

        confirmPending =
                false;
        bossHealth =
                0;
        boardCleared =
                0;
        currentLabelId =
                -1;
        activeQuest =
                -1;
        currentTrack =
                -1;
        isPlaying =
                false;
        cinematicMode =
                false;
        coinCount3 =
                0;
        dialogMode =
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
        // Stages 1 and 3 stash baseHp in fadeDelay and restore it after buildActors. Stage 0 with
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
            fadeDelay = baseHp;
        }

        // Drains pending scripts until runScripts reports none, before any state is reset.
        while (runScripts() > 0) {
            ;
        }

        resetState(false);
        releaseActors();
        buildActors();
        if (stage == 1 || stage == 3) {
            baseHp = fadeDelay;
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
                for (int tile = 0; tile < tileFlags.length; ++tile) {
                    cinematicFlags
                            [tile] = (byte) ((cinematicFlags[tile] & -3));
                    finishCinematic(tile);
                }

                resetState(false);
                entities.removeAllElements();
                allItems.removeAllElements();
                // burstCount goes back to the value that the last checkpoint save stored in
                // fadeAlpha.
                burstCount = fadeAlpha;
                coinCount2 = GameCanvas.readShort(saveData, 24);
                // offset advances alongside the fixed reads so it reaches 34, where saveState
                // began the cinematic flags: 24 + 2 + 2 + six single bytes.
                offset += 2;
                gemCount = GameCanvas.readShort(saveData, 26);
                offset += 2;
                checkpointIndex = GameCanvas.readByte(saveData, 28);
                ++offset;
                if (checkpointIndex >= 0) {
                    setSpriteData(checkpointIndex, 3, GameCanvas.readByte(saveData, 29));
                }

                ++offset;
                currentLabelId = GameCanvas.readByte(saveData, 30);
                ++offset;
                activeQuest = GameCanvas.readByte(saveData, 31);
                ++offset;
                currentTrack = GameCanvas.readByte(saveData, 32);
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
                    if ((((GameObject) actors[actor]).stateFlags & -2147483648)
                            != 0) {
                        removeActor(actors[actor]);
                        --actor;
                    }
                }

                currentEntity =
                        null;
                Entity focused = findActor(GameCanvas.readShort(saveData, offset));
                offset += 2;
                minScrollX =
                        GameCanvas.readShort(saveData, offset);
                offset += 2;
                cameraTargetX =
                        GameCanvas.readShort(saveData, offset);
                offset += 2;
                minScrollY =
                        GameCanvas.readShort(saveData, offset);
                offset += 2;
                cameraTargetY =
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
                activeTarget.setAction(0);
                if (player != null) {
                    player.partner =
                            findActor(partnerId);
                }

                if (altSprite != null) {
                    altSprite.partner =
                            findActor(altPartnerId);
                }

                updateCamera();
                currentEntity =
                        focused;
                if (focused != null) {
                    currentEntity.behavior =
                            111;
                }

                if (currentEntity != null && currentEntity.attributes[7] == 6) {
                    currentEntity.handleEvent(currentEntity, 19, 0, 0, 0);
                }

                levelStarted =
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
                burstCount = fadeAlpha;
            }

            // loadState must run first: it overwrites the spawn direction from the header, and the
            // stage defaults below then replace it.
            loadState();
            PlayerCharacter.spawnDirY =
                    dirOffsets[(stage
                            << 1) + 1];
            PlayerCharacter.spawnDirX =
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
        updateOverlay();
        levelStarted =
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
            Entity entity;
            if ((((GameObject) (
                    entity = actors[actor])).stateFlags
                    & -1073741824)
                    == -2147483648) {
                removeActor(entity);
                --actor;
            } else if (entity instanceof Creature
                    && entity.type != 1) {
                ((GameObject) entity).stateFlags |= 16;
                ((Creature) entity).setActive(false);
            }
        }

    }

    private static void drawDialog()
    {
        GameCanvas.graphics.setColor(0);
        GameCanvas.fillRect(0, 0, 240, 432);
        String rawText = getLocalizedText(1, 12);
        String wrappedText = fonts[0].wrapText(rawText, 200);
        if (activeTarget == player) {
            sprites[0].setPalette(0);
            sprites[0].drawFrame(GameCanvas.graphics, 57, 0, 120, 216, 17);
        } else if (activeTarget == altSprite) {
            String altText = getLocalizedText(1, 269);
            wrappedText = fonts[0].wrapText(altText, 200);
            if (activeTrack >= 0 && activeIndex == 0) {
                sprites[21].drawFrame(GameCanvas.graphics, 43,
                        (6 - activeTrack) * sprites[21].frameCount(43) / 6, 120, 216, 17);
            } else {
                sprites[21].drawFrame(GameCanvas.graphics, 42, 0, 120, 216, 17);
            }
        } else if (activeTarget == activeScene) {
            sprites[30].drawFrame(GameCanvas.graphics, 12, 0, 120, 216, 17);
        } else if (activeTarget == backgroundEntity) {
            sprites[31].drawFrame(GameCanvas.graphics, 4, 0, 120, 216, 17);
        }

        fonts[0].setStyle(3);
        fonts[0].drawText(GameCanvas.graphics, wrappedText, 120, 108, 3);

        showMessages(getLocalizedText(1, 13), getLocalizedText(1, 30));
        if (isTransitionDone()) {
            // When alignCenter is 0, this branch wins over the reload.
            if (activeIndex == alignCenter) {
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
        PlayerCharacter.spawnDirY =
                0;
        PlayerCharacter.spawnDirX =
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
     * non-null PlayerCharacter. A checkpointOffset of 0 records stage progress and writes the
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
            GameCanvas.writeShort(saveData, 16, (short) ((PlayerCharacter) activeTarget).health);
            GameCanvas.writeByte(saveData, 18, (byte) PlayerCharacter.spawnDirY);
            GameCanvas.writeByte(saveData, 19, (byte) PlayerCharacter.spawnDirX);
            int partnerId = -1;
            int altPartnerId = -1;
            if (player != null && ((PlayerCharacter) player).partner != null) {
                partnerId = ((PlayerCharacter) player).partner.id;
            }

            if (altSprite != null && ((PlayerCharacter) altSprite).partner != null) {
                altPartnerId = ((PlayerCharacter) altSprite).partner.id;
            }

            GameCanvas.writeShort(saveData, 20, (short) partnerId);
            GameCanvas.writeShort(saveData, 22, (short) altPartnerId);
        }

        if (checkpointOffset > 0) {
            int offset = 24;
            // Values are cut to short or byte, so counts past 32767 wrap.
            fadeAlpha = burstCount;
            GameCanvas.writeShort(saveData, 24, (short) coinCount2);
            offset += 2;
            GameCanvas.writeShort(saveData, 26, (short) gemCount);
            offset += 2;
            GameCanvas.writeByte(saveData, 28, (byte) checkpointIndex);
            ++offset;
            if (checkpointIndex >= 0) {
                byte[] bytes = saveData;
                int enemy = checkpointIndex;
                GameCanvas.writeByte(bytes, 29, (byte) enemyTable[enemy][3]);
            }

            ++offset;
            GameCanvas.writeByte(saveData, 30, (byte) currentLabelId);
            ++offset;
            GameCanvas.writeByte(saveData, 31, (byte) activeQuest);
            ++offset;
            GameCanvas.writeByte(saveData, 32, (byte) currentTrack);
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
            GameCanvas.writeShort(saveData, offset, (short) cameraTargetX);
            offset += 2;
            GameCanvas.writeShort(saveData, offset, (short) minScrollY);
            offset += 2;
            GameCanvas.writeShort(saveData, offset, (short) cameraTargetY);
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
        PlayerCharacter.spawnDirY = GameCanvas.readByte(saveData, 18);
        PlayerCharacter.spawnDirX = GameCanvas.readByte(saveData, 19);
        inRunMode = GameCanvas.readByte(saveData, 8) != 0;
        altSaveMode = GameCanvas.readByte(saveData, 9) != 0;
        difficulty = GameCanvas.readByte(saveData, 10);
        mode = GameCanvas.readByte(saveData, 11);
        if (!isFinalStage() && PlayerCharacter.spawnDirX == 3 && player != null) {
            PlayerCharacter.resetSpawn();
        }

    }
}
