import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen
  extends GameCanvas
{
  public static Sprite[] sprites;
  public static int pendingIndex = -1;
  private static boolean altSaveMode = false;
  public static int difficulty = 0;
  private static int animTick;
  public static int frameCounter3;
  private static int hudX;
  private static int cursorX;
  private static int boardHeight;
  private static int cellSize;
  private static int[] cachedRows;
  private static Image[] images;
  static int counter2;
  static int counter3;
  private static int[][][] framePixels;
  private static int[][][] backgroundTiles;
  static int[] pixelBuffer;
  public static int activeLayer;
  private static int pendingLevel;
  private static int phase;
  private static int shakeStep;
  private static int baseX;
  private static int shakeFrames;
  private static boolean animating2;
  public static int activeQuest;
  private static int currentTrack;
  public static int currentLabelId;
  private static int defaultAction;
  public static boolean isPlaying;
  private static Actor currentMenu;
  private static byte[] fileBuffer;
  public static Sprite[] fonts;
  private static Sprite cursorSprite;
  private static Sprite[] menuSprites;
  private static int selectedIndex;
  private static int scrollOffset;
  private static int activeTrack;
  public static int stage;
  private static int attempts;
  public static int mode2;
  private static int currentLevel;
  private static int beatPos;
  private static int lastBeat;
  private static boolean dirty2;
  private static boolean downArrowHeld;
  private static int activeIndex;
  private static int alignCenter;
  private static int creditsY;
  private static int dialogStep;
  private static int labelOffset;
  private static Image backdropImage;
  private static int fallbackState;
  private static int lastScreenState;
  private static boolean isFinished;
  private static boolean isDone;
  public static Player midiPlayer;
  public static InputStream midiStream;
  private static Player samplePlayer;
  private static int currentSample;
  private static int currentSamplePriority;
  private static final boolean[] resourceNeeded;
  private static InputStream[] sampleStreams;
  private static int loadProgress;
  private static int loadTotal;
  private static int pendingStep;
  private static int errorCode;
  private static int dialogMode;
  private static int boardCleared;
  public static int coinCount3;
  private static boolean dirty2Flag;
  private static int buttonIndexB;
  private static int bonusPhase;
  private static int buttonIndexE;
  private static int buttonIndexF;
  public static Vector entities;
  private static int activeCounterA;
  private static int activeCounterB;
  public static Actor activeTarget;
  public static Actor lastEntity;
  public static Actor helpMenu;
  private static int bonusTimer;
  private static boolean dirtyFlag;
  public static boolean hasRequest;
  public static boolean rightPressed;
  public static Actor currentEnemy;
  public static int bonusCount;
  public static int coinCount2;
  public static int burstCount;
  public static int gemCount;
  public static int baseHp;
  private static int animatedValue;
  private static boolean confirmPending;
  private static boolean cinematicActive;
  private static byte[][][] cinematicTracks;
  private static short[] cinematicIds;
  private static short[] cinematicSpriteMax;
  private static short[] tileFlags;
  private static byte[] cinematicFlags;
  public static int bossHealth;
  private static final int[] colorTable;
  private static Actor[] actors;
  private static int actorCount;
  public static Player2 player;
  public static Effects anchor;
  public static BossActor altSprite;
  public static BackgroundActor backgroundEntity;
  public static BonusActor activeScene;
  public static boolean autoPlay;
  private static Actor cursorEntity;
  public static boolean bonusStage;
  private static byte[] saveData;
  private static boolean saveDirty;
  public static boolean godMode;
  private static int columnCount;
  private static int cursorColumn;
  private static int itemStride;
  private static int[] buffer;
  private boolean started = false;
  
  /**
   * Counts activeTrack down once per call. Key 19 or 18 starts a six-frame countdown toward
   * alignCenter or 0. Returns true when the count reaches zero, and keeps returning true until a
   * key restarts it.
   */
  private static boolean isTransitionDone()
  {
    if (activeTrack > 0) {
      activeTrack -= 1;
    } else if (isKeyPressed(19))
    {
      activeIndex = alignCenter;
      activeTrack = 6;
    }
    else if (isKeyPressed(18))
    {
      activeIndex = 0;
      activeTrack = 6;
    }
    if (activeTrack == 0) {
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
    backgroundTiles = null;
    images = null;
    resetState(true);
    releaseActors();
    cinematicTracks = null;
    cinematicIds = null;
    tileFlags = null;
    cinematicSpriteMax = null;
    cinematicFlags = null;
    menuSprites[1] = null;
    menuSprites[2] = null;
    menuSprites[3] = null;
    AnimatedActor.releaseCache(0, true);
    AnimatedActor.releaseCache(1, true);
    AnimatedActor.releaseCache(2, true);
    AnimatedActor.releaseCache(3, true);
    // sprites must hold at least 52 entries; menuSprites[0] is kept.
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
    activeScene = null;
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
      switch (screen)
      {
      case 18: 
        saveDirty = true;
        break;
      }
      break;
    case 7: 
    case 9: 
      backdropImage = null;
      fonts[0].resetImage(1, -1);
      releaseOverlay();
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
      if ((screen == 9) || (screen == 7) || (screen == 14))
      {
        releaseOverlay();
        playStageMusic();
      }
      else if (screen == 11)
      {
        tintFrame(17, 0, 16776549);
        sprites[17].prepare(0, 0, -1, -1);
      }
      break;
    case 23: 
      selectedIndex = alignCenter;
      break;
    case 1: 
    case 17: 
      stopSample();
      bonusStage = false;
      break;
    case 5: 
    case 13: 
      if ((screen == 2) || (screen == 24)) {
        // Drains every pending script before the screen changes; this loops until runScripts
        // returns zero or less.
        while (runScripts() > 0) {}
      }
      beatPos = 0;
      lastBeat = -1;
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
      if (getHealthLevel() <= 12) {
        if ((altSaveMode) && (difficulty == 1) && (rowOf(getHealthLevel()) > readByte(saveData, 7)))
        {
          writeByte(saveData, 7, (byte)rowOf(getHealthLevel()));
          writeSaveFile();
        }
        else if (((!altSaveMode) || (difficulty == 0)) && 
          (rowOf(getHealthLevel()) > readByte(saveData, 6)))
        {
          writeByte(saveData, 6, (byte)rowOf(getHealthLevel()));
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
      if (screen != 2)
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
        GameCanvas.openPack("/4");
        cursorSprite.load(GameCanvas.readEntry(3), 0);
        cursorSprite.prepare(0, 0, -1, -1);
        GameCanvas.closePack();
      }
      if (screen == 8)
      {
        hudX = 0;
        cursorX = 0;
        boardHeight = 3;
        animTick = 0;
        cellSize = 0;
        tintFrame(17, 0, 2858477);
        sprites[17].prepare(0, 0, -1, -1);
      }
      else if (screen == 14)
      {
        playStageMusic();
      }
      break;
    case 12: 
      stopSample();
      playSoundEffect(0, 4, 1, 100, 0);
    }
    switch (screen)
    {
    case 15: 
      resetCounters(true);
      break;
    case 8: 
      lastScreenState = screen;
      break;
    case 11: 
      lastScreenState = screen;
      if (sprites[50] != null)
      {
        sprites[50].resetImage(1, -1);
        sprites[50].resetImage(2, -1);
        sprites[50].resetImage(3, -1);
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
    screenFrame = 0;
    // With -1, isTransitionDone waits for key 18 or 19 before it starts counting.
    activeTrack = -1;
    fallbackState = screen;
    // The two switches above read screen before this assignment, so inside them screen is still
    // the screen being left; fallbackState keeps it afterwards.
    screen = screenId;
    resetKeys();
  }
  
  public static void playSoundEffect(int channel, int type, int loops, int volume, int priority)
  {
    int i;
    // Ids 10 and up use the MIDI path and return here; ids below 10 use the sample player.
    if (type >= 10)
    {
      i = type;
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
          switch (i)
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
      catch (Exception exception1) {}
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
    int prio2 = priority;
    int loopCount = 1;
    int sampleId = type;
    int index = 0;
    // index is always 0 here, so a sample plays only when both isFinished and isDone are set.
    if ((sampleId == -1) || ((index == 0) && (!isFinished)) || 
      ((index == 0) && (!isDone))) {
      return;
    }
    // a playing sample is only replaced by one with a lower priority value
    if ((samplePlayer == null) || (samplePlayer.getState() != 400) || 
      (prio2 < currentSamplePriority))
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
      currentSamplePriority = prio2;
      loadSample(sampleId);
      try
      {
        if (loopCount == 0) {
          loopCount = 1;
        }
        samplePlayer.setLoopCount(loopCount);
        samplePlayer.start();
      }
      catch (Exception exception2)
      {
        Exception ex = exception2;
        exception2.printStackTrace();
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
        GameCanvas.openPack("/3");
        stream = new ByteArrayInputStream(GameCanvas.readEntry(sampleId));
        GameCanvas.closePack();
      }
      else
      {
        stream = sampleStreams[sampleId];
        // A cached stream is rewound so the header check starts at byte 0; the stream must support
        // reset.
        stream.reset();
      }
      // the header tells which content type to hand to the player
      byte[] bArray = new byte[24];
      stream.read(bArray);
      String bStr = new String(bArray);
      Object pending = null;
      String audioType;
      // WAV files carry "WAVE" and standard MIDI files "MThd" within the first 24 bytes; anything
      // else is handed over as AMR.
      if (bStr.indexOf("WAVE") != -1) {
        audioType = "audio/x-wav";
      } else if (bStr.indexOf("MThd") != -1) {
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
  
  public static void openOverlay(int targetScreen, int loadCounter, int completeLoadCounter, int loadFast)
  {
    setOverlay((byte)0, 0);
    if (targetScreen != -1)
    {
      // mode2 remembers the stage to return to, or -1 when coming from screen 2.
      if (screen != 2) {
        mode2 = stage;
      } else {
        mode2 = -1;
      }
      setStage(targetScreen);
    }
    loadProgress = loadCounter;
    loadTotal = completeLoadCounter;
    pendingStep = loadFast;
    setScreen(4);
  }
  
  private static void updateOverlay()
  {
    hasRequest = false;
    rightPressed = false;
    Actor.triggered = false;
    // Key 6 ends the game only while a boss fight is on and dirty2Flag is set.
    if ((bossHealth > 0) && (isKeyPressed(6)) && (dirty2Flag))
    {
      endGame();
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
        // Fades in by 30 per frame with errorCode capped at 255; from 0 it passes 285 on the tenth
        // frame.
        if ((boardCleared += 30) > 285)
        {
          if (dialogMode != 0)
          {
            errorCode = 254;
            setOverlay((byte)5, dialogMode);
            boardCleared = 255;
            if (dialogMode > 0)
            {
              findActor(dialogMode).animate();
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
          errorCode = Math.min(boardCleared, 255);
          updateActors = 1;
        }
        break;
      case 5: 
        updateActors = 1;
        // While pendingIndex is set the value holds at 255. Past 271 it drops pendingIndex, then
        // fades out by 30 per frame and closes below zero; from 255 that takes nine frames.
        if (pendingIndex >= 0)
        {
          errorCode = 255;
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
            errorCode = 0;
            setOverlay((byte)0, 0);
          }
          else
          {
            errorCode = boardCleared;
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
          if (pendingLevel != -1)
          {
            activeLayer = pendingLevel;
            pendingLevel = -1;
            setOverlay((byte)0, 0);
          }
          else
          {
            if ((cinematicActive) || (bossHealth > 0)) {
              setOverlay((byte)0, 0);
            } else {
              setOverlay((byte)24, buttonIndexB);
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
            ((AnimatedActor)currentMenu).flags |= 0x8000000;
          }
          if (dialogMode == 2)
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
          // A label queued in currentTrack is shown next instead of closing the dialog.
          if (currentTrack >= 0)
          {
            currentLabelId = currentTrack;
            currentTrack = -1;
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
        if ((dialogMode == 0) && (boardCleared < 67)) {
          boardCleared += 6;
        } else if ((dialogMode == buttonIndexB) && (boardCleared > 0)) {
          boardCleared -= 6;
        } else {
          setOverlay((byte)0, 0);
        }
        break;
      case 25: 
        if (dialogMode == 0)
        {
          if (boardCleared < 67)
          {
            boardCleared += 6;
          }
          else if ((activeCounterA == 0) && (activeCounterB == 0)) {
            dialogMode = bonusPhase;
          }
          updateCamera();
        }
        else if (dialogMode == bonusPhase)
        {
          if (helpMenu != null)
          {
            if (helpMenu.state == 101) {
              helpMenu.setState(103);
            } else if (helpMenu.state == 102) {
              helpMenu.setState(104);
            }
            resetEntity(helpMenu);
            if ((helpMenu.state == 102) || (helpMenu.state == 101))
            {
              dialogMode = buttonIndexE;
              bonusTimer = 600;
            }
          }
        }
        else if (dialogMode == buttonIndexE)
        {
          // bonusTimer starts at 600 and drops by frameTime each frame.
          if ((bonusTimer -= frameTime) <= 0)
          {
            if ((helpMenu.type == 67) && (helpMenu.stats[8] > 0)) {
              ((AnimatedActor)helpMenu).flags ^= 0x400;
            }
            helpMenu = activeTarget;
            dialogMode = buttonIndexF;
          }
        }
        else if (dialogMode == buttonIndexF)
        {
          updateCamera();
          if ((activeCounterA == 0) && (activeCounterB == 0))
          {
            helpMenu = null;
            setOverlay((byte)24, buttonIndexB);
          }
        }
        updateActors = 1;
        break;
      case 17: 
        boardCleared += 1;
        shakeFrames += 1;
        phase += shakeStep;
        baseX -= 2;
        // Phase rises by one per frame to 15 and holds until frame 60, then falls back. The
        // overlay closes when it reaches 0, about frame 75.
        if (phase >= 15) {
          shakeStep = 0;
        } else if (phase <= 0) {
          setOverlay((byte)0, 0);
        }
        if (shakeFrames >= 60) {
          shakeStep = -1;
        }
        break;
      case 21: 
        boardCleared += 1;
        phase += shakeStep;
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
          // A negative entry in buffer means the cell has no cinematic.
          if (buffer[(selectedIndex * itemStride + cursorColumn)] >= 0) {
            startCinematic(buffer[(selectedIndex * itemStride + cursorColumn)]);
          }
        }
        // The selection wraps at both ends of the columnCount entries.
        if (selectedIndex < 0) {
          selectedIndex = (columnCount - 1);
        }
        if (selectedIndex >= columnCount) {
          selectedIndex = 0;
        }
        return;
      }
      if (updateActors != 0)
      {
        for (int i = 0; i < actorCount; i++)
        {
          Actor actor = actors[i];
          // Every entry in actors must be an AnimatedActor. An actor runs if either flag bit
          // 0x40000000 or 0x10000 is set; during kind 25 only type 67 runs.
          if (((((AnimatedActor)actor).flags & 0x40010000) != 0) && 
            ((coinCount3 != 25) || (actor.type == 67))) {
            actor.tick();
          }
        }
        return;
      }
    }
    else if ((currentLabelId >= 0) && (bossHealth <= 0))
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
      cursorEntity.activate(true);
      cursorEntity = null;
    }
    for (int i = 0; i < entities.size(); i++)
    {
      Actor actor = (Actor)entities.elementAt(i);
      actor.tick();
      actor.updated = false;
    }
    // Removal order depends on which of altSprite and player is the current target; the target is
    // removed first.
    if (activeTarget == altSprite)
    {
      removeActor(altSprite);
      removeActor(player);
    }
    else
    {
      removeActor(player);
      removeActor(altSprite);
    }
    if ((activeScene != null) && ((((AnimatedActor)activeScene).flags & 0x40000000) == 0) && ((((AnimatedActor)activeScene).flags & 0x10000) != 0))
    {
      if (activeScene.partner != null) {
        resetEntity(activeScene.partner);
      }
      resetEntity(activeScene);
      if ((!activeScene.moving) && (!activeScene.falling)) {
        activeScene.speed = 0;
      }
    }
    autoPlay = false;
    for (int i = 0; i < entities.size(); i++)
    {
      Actor actor = (Actor)entities.elementAt(i);
      // Resolves actors that have bit 0x10000 set and 0x40000000 clear and were not marked
      // updated.
      if (((((AnimatedActor)actor).flags & 0x40000000) == 0) && ((((AnimatedActor)actor).flags & 0x10000) != 0) && (!actor.updated)) {
        resetEntity(actor);
      }
    }
    for (int i = 0; i < entities.size(); i++)
    {
      Actor actor = (Actor)entities.elementAt(i);
      actor.postUpdate();
    }
    drawSelectedLabel();
    // Scripts do not run on screens 9 and 14. Their result is kept as bossHealth, and a positive
    // value blocks the label dialog.
    if ((screen != 9) && (screen != 14)) {
      bossHealth = runScripts();
    }
    updateCamera();
    if (lastEntity != null) {
      lastEntity.refresh();
    }
    if (currentEnemy != null) {
      currentEnemy.follow();
    }
  }
  
  public static void setOverlay(byte preArgs, int preValue)
  {
    coinCount3 = preArgs;
    dialogMode = preValue;
    if (coinCount3 == 18)
    {
      boardCleared = 120;
    }
    else if ((coinCount3 == 24) || (coinCount3 == 25))
    {
      boardCleared = 0;
      // Value 0 marks the opening slide and sets dirty2Flag; a non-zero value clears any held keys
      // first.
      if (preValue == 0)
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
      shakeStep = 1;
      shakeFrames = 0;
    }
    else if (!dirty2Flag)
    {
      boardCleared = 0;
    }
  }
  
  private static void resetEntity(Actor obj)
  {
    // currentEnemy is skipped here; it is moved by follow() in updateOverlay instead.
    if (currentEnemy == obj) {
      return;
    }
    // Order matters: think, then move, collide, and finally animate the result.
    obj.think();
    obj.move();
    obj.collide();
    obj.animate();
  }
}
