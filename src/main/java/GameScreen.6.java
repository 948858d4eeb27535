import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas {
    public static Sprite[] sprites;
    public static int[][] levelOffsets;
    private static byte[][][] textData;
    public static int currentZone;
    public static boolean paused = false;
    private static int pendingEvent;
    private static int comboCount;
    static int counter2;
    static int counter1;
    private static int leftEdge;
    private static int lastIndex;
    public static int activeLayer;
    private static int barMax;
    private static int barValue;
    private static boolean animating2;
    public static Sprite[] fonts;
    private static int[] layoutTable;
    public static int stage;
    public static int coinCount3;
    public static Vector entities;
    public static Vector allItems;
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
    public static int[] inventory;
    private static int returnTimer;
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
    private static short[][] enemyTable;
    public static int checkpointIndex;
    public static int bonusCount;
    private static int[] colorPalette;
    public static int coinCount2;
    public static int burstCount;
    public static int baseHp;
    public static int bossHealth;
    private static Actor[] actors;
    private static int actorCount;
    private static int idBase;
    public static Player2 player;
    public static Effects anchor;
    public static BossActor altSprite;
    public static BackgroundActor backgroundEntity;
    public static BonusActor activeScene;
    public static boolean autoPlay;
    private static Actor cursorEntity;
    public static boolean bonusStage;
    static int frameCounter;

    /**
     * Widens the view bounds by 54*1024 vertically, and by 120*1024 in the bonus stage or 30*1024
     * otherwise, while actors decide whether they are active. With e true, every actor is checked
     * regardless of its flags.
     */
    static void updateEntities(boolean e) {
        // widen the view bounds while the actors are updated, then restore them
        int[] savedBounds = new int[4];
        System.arraycopy(inventory, 0, savedBounds, 0, 4);
        // bounds is the same array as inventory, so the widening changes the shared view bounds.
        // savedBounds holds the only copy of the original values.
        int[] bounds = inventory;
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
                if (e || (activeTarget == actor) || ((actor.flags & 1073742848) != 0) || (actor.isPersistent())) {
                    if((actor.flags & 134414464) == 0) {
                        actor.checkActive();
                    }
                } else if ((actor.flags & 65664) == 65536) {
                    actor.setActive(false);
                }
            }
        // Restores the original bounds so later isInView calls test against the unwidened view.
        System.arraycopy(savedBounds, 0, inventory, 0, 4);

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

    private static void refreshEntity(Player2 entity) {
        // Runs only when flag 1073741824 is clear and flag 65536 is set.
        if(entity != null && ((entity.flags & 1073741824) == 0) && ((entity.flags & 65536) != 0)) {
            if(entity.mount != null && !entity.mount.dead) {
                resetEntity(entity.mount);
            }

            // A grabbed actor is reset only for types 56 and 33, and a dead mount is skipped.
            if(entity.grabbed != null && ((entity.grabbed.type == 56) || (entity.grabbed.type == 33))) {
                resetEntity(entity.grabbed);
            }

            resetEntity(entity);
            if(!entity.isMoving && !entity.isAttacking) {
                entity.idleTimer = 0;
            }
        }
    }

    private static void layoutSprite(Actor childSprite) {

        if (bonusStage) {
            int offsetX = 0;
            int offsetY = 0;
            int offsetZ = 0;
            // In the bonus stage, depth grows with the cube of the distance from cameraY and keeps
            // its sign, so rows above the camera get negative depth.
            childSprite.depth = GameCanvas.fromFixed(((GameCanvas.fromFixed(childSprite.posY) - cameraY) * (GameCanvas.fromFixed(childSprite.posY) - cameraY)  * (GameCanvas.fromFixed(childSprite.posY) - cameraY)) * 46 / 432 / 432);
           // A -1 in leftEdge or lastIndex turns off the horizontal offset. Depths below lastIndex
           // use the offset at lastIndex. Example: counter2 2 with leftEdge minus depth 16 gives
           // 2*256 >> 7 = 4.
           if (leftEdge != -1 && lastIndex != -1) {
                if (childSprite.depth < lastIndex) {
                    offsetX = (counter2 * (leftEdge - lastIndex) * (leftEdge-lastIndex)) >> 7;

                } else if(childSprite.depth < leftEdge) {
                    offsetX = (counter2 * (leftEdge - childSprite.depth) * (leftEdge - childSprite.depth)) >> 7;
                }
            }
            // The division by 79 happens before the multiplication, so the scale changes in steps
            // rather than smoothly.
            int scale = GameCanvas.toFixed(childSprite.depth) / 79 * 312 + GameCanvas.toFixed(20);
            int x = GameCanvas.fromFixed((GameCanvas.fromFixed(childSprite.posX) - 200) * scale / 312 + 20);

            childSprite.projectedZ = GameCanvas.toFixed(childSprite.depth) / 79 * 280 + GameCanvas.toFixed(40);
            childSprite.projectedZ = GameCanvas.fromFixed(GameCanvas.fromFixed(childSprite.posZ) * childSprite.projectedZ / 320);
            childSprite.setScreenPos(x + 120 - GameCanvas.fromFixed(childSprite.depth * comboCount / 79) + offsetX, childSprite.depth - childSprite.projectedZ + 353 + pendingEvent);

            return;
        }

            // While the cursor shows animation 19, it is placed at the target's screen position
            // and one unit below its posZ. activeTarget must then be an AnimatedActor.
            if ((childSprite != cursorEntity) || (childSprite.getAnimation() != 19)) {
                childSprite.setScreenPos(GameCanvas.fromFixed(childSprite.posX) - cameraX, GameCanvas.fromFixed(childSprite.posY - childSprite.posZ) - cameraY);
            } else {
                childSprite.setScreenPos(((AnimatedActor) activeTarget).screenX, ((AnimatedActor) activeTarget).screenY);

                (cursorEntity).posZ = ((Actor) activeTarget).posZ - 1;

            }

    }

    /**
     * A null e returns the camera to the previous target, or to the player when there is none;
     * only one previous target is kept. With enabled true the next updateCamera jumps straight to
     * the target.
     */
    static void setCameraTarget(Actor e, boolean enabled, int priority) {
        if (e == null) {
            activeTarget = pendingTarget;
            levelStarted = enabled;
            if (activeTarget == null) {
                activeTarget = player;
            }

            returnTimer = 0;
        } else if (e != activeTarget) {
            pendingTarget = activeTarget;
            activeTarget = e;
            levelStarted = enabled;
            returnTimer = 0;
        }

        // In game mode 8 outside the final stage, a cursor actor is created only while
        // cursorEntity is null. The &= -9 clears flag bit 8.
        if ((GameCanvas.gameMode == 8) && (!isFinalStage()) && (cursorEntity == null)) {
            cursorEntity = spawnEntity(26, 19, activeTarget.posX, activeTarget.posY, activeTarget.posZ);
            cursorEntity.setAnimation(19, -1);

            (cursorEntity).flags &= -9;

            activeTarget.currentTile = getTileAt(GameCanvas.fromFixed(activeTarget.posX), GameCanvas.fromFixed(activeTarget.posY));
        }
    }

    public static void spawnEffectBurst(int kind, int frame, int x, int y, int z) {
       for (int i = 0; i < 3; ++i) {
          Actor burst = spawnEntity(27, 20, x, y, z);
            burst.setAction(124);
            burst.setAnimation(0, -1);
            burst.accel = 0;
            burst.verticalSpeed = 2560;
            burst.speed = 256;
            burst.direction = GameCanvas.random(0, 360);
          burstCount++;
        }
    }

    public static Actor spawnMarker(int index, int x, int y, int layer) {
        Actor marker = null;
           marker = spawnEntity(16, 11, x, y, 0);
           marker.setAnimation(GameCanvas.random(0, 2) == 0 ? 0 : 14, -1);
           marker.extraData[10] = 0;
           marker.setAction(1);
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
                (child).extraData = new short[12];
                (child).extraData[11] = -1;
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
            ((AnimatedActor) child).sprite = sprites[spriteIndex];
        }

        ((AnimatedActor) child).flags |= -2147483520;

        child.posX = x;
        child.posY = y;
        child.posZ = z;
        child.startX = x;
        child.startY = y;
        child.startZ = z;


        child.resetState();
        child.initBounds();
        child.checkActive();

        child.setAction(0);

        return child;
    }

    /**
     * The current enemy gets action -2 before the reference is dropped.
     */
    public static void clearEffect() {
        if (currentEnemy != null) {
            currentEnemy.setAction(-2);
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
            helpMenu = e;
            // The focus lasts 600 units, counted down by 30 per update once the camera has come to
            // rest. It therefore ends 20 updates after arrival.
            bonusTimer = 600;
            dirty = false;

            setOverlay((byte) 25, 0);
        }
    }

    private static void unlockCamera() {
        helpMenu = null;
        bonusTimer = 0;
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
                // computeCameraTarget overwrites these caps in every branch except the helpMenu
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
                if (levelStarted) {
                    cameraX = targetX;
                    cameraY = targetY;
                    levelStarted = false;
                    activeCounterA = 0;
                    activeCounterB = 0;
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
                    activeCounterA = (clamp(activeCounterA + (dispX > 0? 3 : -3), -maxSpeedX, maxSpeedX));
                    if (Math.abs(dispY) <= (maxSpeedY << 1)) {
                        if (Math.abs(dispY) > 1) {
                            maxSpeedY = Math.abs(dispY) / 2;
                        } else {
                            maxSpeedY = Math.abs(dispY);
                        }
                    }
                    activeCounterB = (clamp(activeCounterB + (dispY > 0? 3 : -3), -maxSpeedY, maxSpeedY));
                    cameraX += activeCounterA;
                    cameraY += activeCounterB;
                }
                // dirty stays false until both velocities are zero, and only then does the
                // helpMenu timeout start.
                if ((helpMenu != null) && (dirty) && (bonusTimer > 0)) {
                    if ((bonusTimer -= 30) <= 0) {
                        unlockCamera();
                    }
                } else if ((activeCounterA == 0) && (activeCounterB == 0)) {
                    dirty = true;
                }

                // A positive returnTimer counts down only while the camera is at rest and the
                // target is not moving. When it reaches zero, setCameraTarget is called with
                // enabled true, so the view jumps back to the player instead of easing.
                if ((returnTimer > 0) && (activeCounterA == 0) && (activeCounterB == 0) && (!(activeTarget instanceof Actor) || (((Actor) activeTarget).speed == 0))) {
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
            pageSize = -pageSize;
            pageCount = -pageCount;
            if (pageSize > 0) {
                pageSize -= 1;
            }
            if (pageCount > 0) {
                pageCount -= 1;
            }
            if ((pageSize == 0) && (pageCount == 0)) {
                shakeState = 0;
            }
        }
        shakeFrames2 -= GameCanvas.frameTime;

        // Shake offsets are added before clamping, so they never push the view past the scroll
        // limits.
        cameraX += pageCount;
        cameraY += pageSize;

        cameraX = clamp(cameraX, minScrollX, cameraTargetX);
        cameraY = clamp(cameraY, minScrollY, cameraTargetY);

        // The view rectangle is 240 by 432 pixels, stored in fixed point. The right and bottom
        // edges are inclusive, hence +239 and +431.
        inventory[0] = GameCanvas.toFixed(cameraX);
        inventory[1] = GameCanvas.toFixed(cameraY);
        inventory[2] = GameCanvas.toFixed(cameraX + 239);
        inventory[3] = GameCanvas.toFixed(cameraY + 431);
        // layoutTable holds three entries per stage. A third entry of -1 means layer 3 gets no
        // offset.
        if (layoutTable[2 + stage * 3] != -1) {
            if (bonusStage) {
                AnimatedActor.setLayerOffset(3, 0, -52 - pendingEvent);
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
        if (helpMenu != null) {
            targetX = GameCanvas.fromFixed(((Actor) helpMenu).posX);
            targetY = GameCanvas.fromFixed(((Actor) helpMenu).posY - ((Actor) helpMenu).posZ) + 10;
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



        } else if(activeTarget == altSprite) {

            // In states 101 and 102 there is no look-ahead and the cap is 11.
            if((activeTarget.state == 101) || (activeTarget.state == 102)) {

                targetX = GameCanvas.fromFixed(activeTarget.getAheadX(0));
                targetY = GameCanvas.fromFixed(activeTarget.getAheadY(0)) + 10 - GameCanvas.fromFixed(activeTarget.posZ);
                maxSpeedX = 11;
                maxSpeedY = 11;
            } else {

                if((altSprite.direction == 180) || (altSprite.direction == 0)) {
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
        targetX = clamp(targetX, minScrollX, cameraTargetX);
        targetY = clamp(targetY, minScrollY, cameraTargetY);
    }

    static void startShake(int

  intensity, int evt2) {
        // A new shake is ignored while one is running or while shakeFrames2 is still positive;
        // shakeFrames2 drops by frameTime every update.
        if ((shakeState != 0) || (shakeFrames2 > 0)) {
            return;
        }
        shakeState = 1;
        shakeFrames2 = pageSize = pageCount = intensity;
        shakeFrames2 = evt2;
    }

    public static boolean isInView(int[] bounds) {
        if(bonusStage) {
          return GameCanvas.intersects(bounds[0], bounds[1], bounds[2], bounds[3], inventory[0] - GameCanvas.toFixed(120), inventory[1], inventory[2] + GameCanvas.toFixed(120), inventory[3]);

        } else
        return GameCanvas.intersects(bounds[0], bounds[1], bounds[2], bounds[3], inventory[0], inventory[1], inventory[2], inventory[3]);
    }

    public static short getSpriteData(int index, int offset) {
        return enemyTable[index][offset];
    }

    public static void setSpriteData(int index, int offset, int value) {
        enemyTable[index][3] = (short)value;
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
            } else if (activeTarget == altSprite) {
                frame = 11;
                barFrame = 2;
            } else if (activeTarget == activeScene) {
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
                    GameCanvas.frameCount % 4 < 2) {
                ++frame;
            }

            sprites[42].drawFrame(GameCanvas.graphics, frame, 0, 0, 0);

            // At health 30 or below, the filled bar shows on only two of every four frames. The
            // empty top uses palette 2, the filled bottom palette 1, and the clip is restored
            // afterwards.
            if (filledHeight != 0 &&
                    (((Effects)activeTarget).health > 30 || GameCanvas.frameCount % 4 >= 2)) {
                sprites[1].setPalette(2);
                GameCanvas.setClip(clipX, 0, clipWidth, barHeight - filledHeight);
                sprites[1].drawFrame(GameCanvas.graphics, barFrame, 0, 0, 0);
                sprites[1].setPalette(1);
                GameCanvas.setClip(clipX, barHeight - filledHeight + 1, clipWidth, filledHeight);
                if (!( activeTarget.heldItem != null &&
                        activeTarget.heldItem.type == 26 && ((Actor) activeTarget.heldItem).getAnimation() == 27) || GameCanvas.frameCount % 4 < 2) {
                    sprites[1].drawFrame(GameCanvas.graphics, barFrame, 0, 0, 0);
                }

                GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            if (iconFrame != -1) {
                sprites[42].drawFrame(GameCanvas.graphics, iconFrame, 0, 0, 0);
            }

            // The indicator is hidden while altSprite is the target in state 101 or 102. With a
            // type 26 item on animation 27, it shows on two of every four frames.
            if (autoPlay && !(activeTarget == altSprite && (altSprite.state == 101 || altSprite.state == 102))) {
                if(activeTarget.heldItem != null && activeTarget.heldItem.type == 26 && ((Actor)activeTarget.heldItem).getAnimation() == 27) {
                    if(GameCanvas.frameCount % 4 < 2) {
                        sprites[19].drawFrame(GameCanvas.graphics, 117, sprites[42].getFrameWidth(frame), 5, 0);

                        sprites[19].drawFrame(GameCanvas.graphics, (activeTarget == player) ? 119 : 118, sprites[42].getFrameWidth(frame), 5, 0);
                    }
                } else {
                    sprites[19].drawFrame(GameCanvas.graphics, 117, sprites[42].getFrameWidth(frame), 5, 0);

                    sprites[19].drawFrame(GameCanvas.graphics, (activeTarget == player) ? 119 : 118, sprites[42].getFrameWidth(frame), 5, 0);
                }
            }

        }

        if ((activeScene != null) && (Player2.weaponType == 3)) {
            sprites[42].drawFrame(GameCanvas.graphics, 17, 130, 2, 0);
            fonts[1].setPalette(0);

            if(activeScene.progress >= 100) {
                fonts[1].drawString(GameCanvas.graphics, getLocalizedText(1, 79), 160, 58, 36, true);

            } else {
                fonts[1].drawString(GameCanvas.graphics, getLocalizedText(1, 78), 160, 58, 36, true);

            }

            // Once progress reaches 100, the bar shows only while timer is below 8000, on 5 of
            // every 10 frames.
            if(activeScene.progress < 100 || (activeScene.timer < 8000 && GameCanvas.frameCount % 10 < 5)) {
            if(activeScene.progress < 50) {
                // Colour runs from green through yellow to red. Below 50 the red part rises with
                // green full; above 50 the green part falls with red full. Example: progress 25
                // gives red 127, 0x7FFF00.
                GameCanvas.setColor(255 * (activeScene.progress) / 50 << 16 | 65280);
            } else {
                GameCanvas.setColor(255 * (100 - activeScene.progress) / 50 << 8 | 16711680);
            }

                GameCanvas.fillRect(130 , 30, activeScene.progress, 10);

            GameCanvas.setColor(16777215);

            GameCanvas.setClip(0, 0, 240, 432);

            GameCanvas.drawRect(130, 30, 100, 10);

            // The red flash can only appear while progress is below 100, because the enclosing
            // check leaves out progress 100 with timer 8000 or more.
            if(activeScene.timer >= 8000 && GameCanvas.frameCount % 2 == 0) {
                GameCanvas.setColor(16711680);

                GameCanvas.fillRect(130 + 1, 30 + 1, activeScene.progress, 9);
            }

            }

        } else if ((anchor != null) && (anchor.health > 0)) {
            sprites[42].drawFrame(GameCanvas.graphics, 24, 56, 20, 0);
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
            sprites[20].drawAnimFrame(GameCanvas.graphics, 0, 0, 200, checkpointIndex < 0? 20 : 40, 0);
            fonts[0].drawNumber(GameCanvas.graphics, coinCount2, 3, 220, checkpointIndex < 0? 21 : 41, 3);
        }
        Graphics g = GameCanvas.graphics;
        // The bar is drawn for a single frame, so animating2 must be set again for each frame it
        // should show. barMax must not be zero; a full value gives height 29.
        if (animating2) {
            int height = 29 * barValue / barMax;
            g.setColor(0);
            g.drawRect(5, 80, 6, 30);
            g.setColor(16711680);
            GameCanvas.fillRect(6, 80 - height + 30, 5, height);
            animating2 = false;
        }
    }

    public static final void drawProgressBar(int percent) {
        int frame = 0;
        int color;
        if (percent < 50) {
            // This ramp runs the other way from the HUD bar: red through yellow to green. Example:
            // 25 gives green 127, 0xFF7F00.
            color = 16711680 | (255 * percent / 50) << 8;
        } else {
            color = 65280 | (255 * (100 - percent) / 50) << 16;
        }

        tintFrame(1, 1, color);
        sprites[1].cachePalette(1, 0, -1, -1);
    }

}
