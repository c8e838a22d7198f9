/*
 * Runs the game's screens as a state machine in which each state reacts to four events: 0 on
 * entering, 1 each tick, 2 each paint and 3 on leaving. tick() applies a state change requested
 * through setPendingState: it sends event 3 to the old state, switches, then sends event 0 to the
 * new one before the usual event 1. paint() clears the screen, sends event 2, matches key
 * sequences that toggle flags, and can draw an FPS and memory readout. State 4 is a loading
 * screen: its work is split into steps by processLoadPhase, which shares the volatile phase fields
 * with a background loader thread, and consumePhaseReady moves on to nextPhase once every step has
 * run.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameState extends Display {
   static {
      new Vector();
   }

   /**
    * Gates the Cursor calls that start sound; while false, entering a state does not call
    * Cursor.show and playSound(int, int, boolean) does nothing.
    */
   public static boolean soundEnabled = false;
   private static int    fpsFrames;
   private static int    fpsValue;
   private static long   fpsTimestamp;
   /**
    * Frame time copied on each tick of state 5, before the world and effects are updated.
    */
   public static int     lastTick;
   /**
    * Current state id, changed only by tick(); pendingState holds the requested state until then,
    * or -1 when none is waiting.
    */
   private static int     state;
   private static int     pendingState;
   /**
    * Set together with pendingState, so a second request made before the next tick overwrites the
    * first.
    */
   private static boolean statePending;
   /**
    * True until the new state's event 0 has run; stateFrames and stateElapsed count ticks and
    * summed frame time since then.
    */
   private static boolean stateInit;
   private static int     stateFrames;
   private static int     stateElapsed;
   static Toast  world = new Toast();
   static MenuScreen menu = new MenuScreen();
   /**
    * Fade-over state used by drawTransition: a start time, a duration in milliseconds (0 means
    * off), and an ARGB colour.
    */
   private static long   transitionStart;
   private static long   transitionDuration;
   private static int     transitionColor = 1996488704;
   public static boolean transitionActive;
   private static boolean transitionRunning;
   public static Thread  loadThread;
   public static volatile boolean loading;
   public static volatile SpriteLayer overlay;
   public static volatile boolean preloading;
   public static Thread  workerThread;
   /**
    * Loading work for state 4: loadPhase selects the kind of load, and nextPhase is the state to
    * switch to when that load is done.
    */
   public static volatile int loadPhase;
   public static volatile int nextPhase;
   /**
    * phaseStep counts the steps processLoadPhase has run for the current load, and phaseSteps is
    * the count needed before phaseReady turns true.
    */
   private static volatile int phaseStep;
   private static volatile int phaseSteps;
   /**
    * phaseDone is set on entering state 4 and cleared when consumePhaseReady acts, so each load
    * triggers only one state change.
    */
   private static volatile boolean phaseDone;
   private static volatile boolean phaseReady;
   /**
    * Makes the one-time setup of load phase 0 run only once, even if that phase is loaded again.
    */
   private static volatile boolean initDone;
   /**
    * String id of the text shown on the loading screen, chosen again each time state 4 is entered.
    */
   private static int messageId = 321;
   /**
    * Count of preload images handled by preloadList; allListed compares it to the size of the
    * preload list.
    */
   private static int listIndex = 0;
   // Key sequences that toggle debug and cheat flags (key indices: 16 is *, 17 is #, 6..15 are 0..9)
   private static int[]  keySeqA = {16, 12, 17, 12};
   /**
    * Each seqIndex field is the position reached in its sequence, so the next key is compared with
    * that entry of the array.
    */
   private static int     seqIndexA;
   private static int[]  keySeqB = {16, 7, 17, 7};
   private static int     seqIndexB;
   private static int[]  keySeqC = {16, 8, 17, 8};
   private static int     seqIndexC;
   public static boolean invincible;
   private static int[]  keySeqD = {16, 6, 17, 6};
   private static int     seqIndexD;
   public static boolean noClip;
   private static int[]  keySeqE = {16, 9, 17, 9};
   private static int     seqIndexE;
   private static boolean cheatFlagC;
   private static int[]  keySeqF = {16, 10, 17, 10};
   private static int     seqIndexF;
   public static boolean cheatGold;
   private static int[]  keySeqG = {16, 11, 17, 11};
   private static int     seqIndexG;
   private static boolean showFps;
   /**
    * One-shot gate for Effects.setup in load phases 1 and 3; it is cleared after the first call
    * and re-armed by setAllowInput(true).
    */
   private static boolean allowInput = true;
   /**
    * String ids of the soft-key labels, or -1 to draw no label; the Lit flags record whether that
    * soft key was held on the last draw.
    */
   private static int     leftSoftKey = -1;
   private static int     rightSoftKey = -1;
   private static boolean leftSoftLit = false;
   private static boolean rightSoftLit = false;
   public static boolean softKeysEnabled = true;
   static PlayerCharacter player;
   /**
    * Gold added by update() for a confirmed purchase choice that has no case of its own.
    */
   public static int     scoreLimit = 100000;
   /**
    * Set by playSound(int), so the next update() reads the result from Options.
    */
   private static boolean pendingCommand = false;
   public static int     stageId = 0;
   public static int     sceneId = 2;
   public static boolean loadPending = false;
   /**
    * While true, the main menu's item 1 is disabled and hasSaveData() returns false.
    */
   public static boolean noSave = true;
   public static int     levelIndex = 0;
   /** The current scene's type, set when a scene is entered: 0 is a town. */
   public static int     sceneType = 0;
   public static int     difficulty = 0;
   public static int     volume = 0;
   /**
    * Touch areas tested by pointerReleased, each mapped to one key code; all start as empty
    * arrays.
    */
   private static int[]  leftZone = new int[0];
   private static int[]  rightZone = new int[0];
   private static int[]  zoneThree = new int[0];
   private static int[]  zoneFour = new int[0];
   private static int[]  zoneFive = new int[0];
   private static int[]  zoneSix = new int[0];

   public GameState(Object midlet, Object params) {
      super(midlet, params);
      // Maps the MIDP number-key codes for 2, 4, 6, 8 and 5 to the key indices for those digits,
      // following the 6..15 numbering used by the key sequences.
      Display.mapKey(false, 50, 8);
      Display.mapKey(false, 52, 10);
      Display.mapKey(false, 54, 12);
      Display.mapKey(false, 56, 14);
      Display.mapKey(false, 53, 11);
      // Starts in state 0 with stateInit set, so the first tick() runs state 0's entry event
      // before anything else.
      state = 0;
      pendingState = -1;
      statePending = false;
      stateInit = true;
      stateFrames = 0;
      stateElapsed = 0;
   }

   /**
    * Only records the request; tick() carries it out on its next call, so the current state still
    * gets its event 1 and event 2 for this frame.
    */
   public static void setPendingState(int newState) {
      pendingState = newState;
      statePending = true;
   }

   /**
    * Dispatches one event (0 enter, 1 update, 2 paint, 3 leave) to the code of the current state;
    * events a state has no case for do nothing.
    */
   private void runStateEvent(int event) {
      switch (state) {
         case 0:
            switch (event) {
               case 0:
                  // Startup state: prepares actions on the world and loads menu data, then on its
                  // first update requests state 4 with load phase 0, which leads to state 1 when
                  // loading ends.
                  Action.reset();
                  Action.attach(world);
                  Action.prepare();
                  MenuData.load();
                  break;
               case 1:
                  loadPhase = 0;
                  nextPhase = 1;
                  setPendingState(4);
                  break;
               case 2:
                  Display.graphics.setColor(0);
                  Display.graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            }
            break;
         case 1:
            switch (event) {
               case 0:
                  // Menu 47 with the cursor on item 1; the title string is drawn centred
                  // horizontally and 18 pixels above the top quarter of the screen.
                  MenuScreen.showMenu(47);
                  menu.cursor = 1;
                  setSoftKeys(0, -1, true);
                  break;
               case 1:
                  menu.refresh();
                  Action.update();
                  break;
               case 2:
                  menu.render();
                  TextPainter.drawText(Display.graphics, Resources.getString(211), 6, Display.screenWidth >> 1, (Display.screenHeight >> 2) - 18, Display.screenWidth, 30, 0, 3);
                  drawSoftKeys();
                  break;
               default:
                  return;
            }
            break;
         case 2:
            switch (event) {
               case 0:
                  Cursor.reset();
                  if (soundEnabled) {
                     Cursor.show(0, -1);
                  }
                  break;
               case 1:
                  Cursor.update();
                  // Key index 5 or 11 (the 5 digit) leaves this screen for the main menu, state 3.
                  if (Display.isKeyPressed(5) || Display.isKeyPressed(11)) {
                     setPendingState(3);
                  }
                  break;
               case 2:
                  Display.graphics.setColor(0);
                  Display.graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                  TileImage image;
                  if ((image = Resources.loadImage(1)) != null) {
                     image.setFrame(1);
                     image.draw(Display.graphics, 0, 0, 0, 0, 0, 0);
                     // frameCount % 16 is above 8 for 9..15, so the second part is drawn on 7 of
                     // every 16 frames, which makes it blink.
                     if (Display.frameCount % 16 > 8) {
                        image.draw(Display.graphics, 2, 120, 320, 0, 0, 0);
                     }
                  }
                  break;
               case 3:
                  // On leaving this state, image 1 is unloaded and loaded again through the
                  // four-argument loadImage.
                  Resources.unload(1);
                  Resources.loadImage(1, 1, true, true);
               default:
            }
            break;
         case 3:
            switch (event) {
               case 0:
                  // Main menu: item 1 is enabled and preselected only when save data exists.
                  MenuScreen.showMenu(0);
                  MenuScreen.setItemEnabled(1, !noSave);
                  if (!noSave) {
                     menu.cursor = 1;
                  }

                  setSoftKeys(0, -1, true);
                  Cursor.reset();
                  if (soundEnabled) {
                     Cursor.show(0, -1);
                  }

                  // The worker thread is created only on the first entry; later entries only set
                  // preloading again.
                  preloading = true;
                  if (workerThread == null) {
                     workerThread = new UpdateThread();
                     workerThread.start();
                  }
                  break;
               case 1:
                  Cursor.update();
                  menu.refresh();
                  Action.update();
                  break;
               case 2:
                  menu.render();
                  Popup.draw();
                  drawSoftKeys();
               default:
            }
            break;
         case 4:
            switch (event) {
               case 0:
                  // Entering the loading screen stops any fade and resets the step counters;
                  // phaseSteps depends on loadPhase, for example 5 for phase 3, so its steps 0 to
                  // 4 run before the load is ready.
                  clearTransition();
                  if (Effects.isActive()) {
                     Effects.trigger(Effects.pendingId);
                  }

                  Action.clear();
                  Cursor.reset();
                  phaseReady = false;
                  phaseDone = true;
                  phaseStep = 0;
                  switch (loadPhase) {
                     case 0:
                        phaseSteps = 1;
                        break;
                     case 1:
                        phaseSteps = 4;
                        break;
                     case 2:
                        phaseSteps = 2;
                        break;
                     case 3:
                        phaseSteps = 5;
                  }

                  messageId = Display.random(320, 344);
                  // A single loader thread is created the first time this state is entered and
                  // then kept for every later load.
                  if (loadThread == null) {
                     loadThread = new LoaderThread();
                     loadThread.start();
                  }
                  break;
               case 1:
                  break;
               case 2:
                  Display.graphics.setColor(0);
                  Display.graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                  // The loading text is drawn only for phases 2 and 3; phases 0 and 1 show only
                  // the black screen and the overlay.
                  if (loadPhase != 0 && loadPhase != 1) {
                     String text;
                     if ((text = Resources.getString(messageId)) != null && loadPhase != 1) {
                        TextPainter.drawText(Display.graphics, text, 6, Display.screenWidth >> 1, Display.screenHeight >> 1, Display.screenWidth - 40, (Display.screenWidth >> 1) + 40, 0, 3);
                     }
                  }

                  if (overlay != null) {
                     overlay.update(Display.frameTime);
                     overlay.draw();
                  }
               default:
            }
            break;
         case 5:
            switch (event) {
               case 0:
                  // Entering the game scene sets soft-key labels 36 and 29, starts the world, runs
                  // and clears any effect Toast left pending, and resets scene, level and checker
                  // data.
                  setSoftKeys(36, 29, true);
                  if (world != null) {
                     world.start();
                  }

                  if (Toast.pendingEffect > 0) {
                     Effects.start(Effects.find(Toast.pendingEffect));
                     Toast.pendingEffect = 0;
                  }

                  SaveManager.enter();
                  if (soundEnabled) {
                     Cursor.show(0, -1);
                  }

                  SceneData.reset();
                  LevelData.reset();
                  Checker.reset();
                  break;
               case 1:
                  lastTick = Display.frameTime;
                  Cursor.update();
                  Toast.tick();
                  world.update();
                  menu.refresh();
                  Action.update();
                  // Effects.idle runs only while no popup is open; Effects.update runs every tick.
                  if (!Popup.isOpen()) {
                     Effects.idle();
                  }

                  Effects.update();
                  break;
               case 2:
                  // Nothing is drawn over the black fill while a state change is waiting, so a
                  // scene being left is not drawn again.
                  if (!statePending) {
                     int lastLayer = LayerConfig.layerCount - 1;

                     // Layers 0 to layerCount - 2 are drawn with no Graphics, then layer 0 is
                     // drawn onto the screen; the fade, world, menu and effects are drawn over it
                     // in that order.
                     for (int layer = 0; layer < lastLayer; layer++) {
                        SpriteLayer.drawLayer(null, 0, 0, layer);
                     }

                     SpriteLayer.drawLayer(Display.graphics, 0, 0, 0);
                     drawTransition();
                     world.render();
                     menu.render();
                     Effects.render();
                     // Soft-key labels are hidden while an effect is active.
                     if (!Effects.isActive()) {
                        drawSoftKeys();
                     }
                  }
               default:
                  break;
            }

            break;
         case 7:
            break;
         default:
            new StringBuffer().append("State [").append(state).append("] is undefined.");
      }
   }

   public final void onStop() {
      Cursor.stop();
      super.onStop();
   }

   /**
    * While the display runs, action 150 is queued on each update, and the result of a command
    * started by playSound(int) is handled once before Display's own update.
    */
   public final void update() {
      if (Display.running) {
         Action.push(Action.create(150, null));
         if (pendingCommand) {
            pendingCommand = false;
            int choice;
            // A positive choice selects what a confirmed purchase grants; an unconfirmed choice
            // shows toast 205, except choice 1, which clears the toasts and reloads the current
            // stage and scene through beginLoad.
            if ((choice = Options.getChoice()) > 0) {
               if (choice == 1) {
                  if (Inventory.isConfirmed()) {
                     Effects.restore();
                     player.addGold(10000);
                     refreshStatus();
                  } else {
                     Toast.reset();
                     beginLoad(stageId, sceneId);
                  }
               } else if (choice == 4) {
                  if (Inventory.isConfirmed()) {
                     player.addGold(10000);
                     refreshStatus();
                     player.restoreHpMp(PlayerCharacter.baseHp, PlayerCharacter.baseMp);
                  } else {
                     Toast.show(3, 205, 1000);
                  }
               } else if (choice == 5) {
                  if (Inventory.isConfirmed()) {
                     player.giveItem(83, 1);
                     player.addGold(10000);
                     refreshStatus();
                  } else {
                     Toast.show(3, 205, 1000);
                  }
               } else if (choice == 6) {
                  if (Inventory.isConfirmed()) {
                     player.giveItem(81, 1);
                     player.addGold(10000);
                     refreshStatus();
                  } else {
                     Toast.show(3, 205, 1000);
                  }
               } else if (choice == 7) {
                  if (Inventory.isConfirmed()) {
                     player.giveItem(85, 1);
                     refreshStatus();
                  } else {
                     Toast.show(3, 205, 1000);
                  }
               } else if (Inventory.isConfirmed()) {
                  player.addGold(scoreLimit);
                  refreshStatus();
                  Toast.show(3, 204, 1000);
               } else {
                  Toast.show(3, 205, 1000);
               }
            }

            // Cleared after every pending command, even when no choice was made.
            Options.clear();
         }
      }

      super.update();
   }

   final void paint() {
      // The full-screen clip is set first so that the black fill and the state's drawing are not
      // limited by a clip left from the last frame.
      Display.graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
      Display.graphics.setColor(0);
      Display.graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
      this.runStateEvent(2);
      // Each sequence is matched one key at a time: a key equal to the next expected entry
      // advances its index, and any other real key (not -1) sets it back to 0. Because all
      // sequences start with 16, pressing 16 in state 5 advances every sequence; a following 7
      // advances only B. Completing a sequence leaves the block, so the checks after it do not run
      // for that key.
      int key = Display.pollKey();
      l1:
      {
         if (state == 3 && key == this.keySeqA[seqIndexA]) {
            ++seqIndexA;
            if (this.seqIndexA == this.keySeqA.length) {
               seqIndexA = 0;
               break l1;
            }
         } else if (key != -1) {
            seqIndexA = 0;
         }

         // B, C, F and G are checked only in state 5 and A only in state 3; in any other state,
         // every key other than -1 resets them.
         if (state == 5 && key == this.keySeqB[this.seqIndexB]) {
            ++this.seqIndexB;
            if (this.seqIndexB == this.keySeqB.length) {
               this.seqIndexB = 0;
               this.invincible = !this.invincible;
               break l1;
            }
         } else if (key != -1) {
            this.seqIndexB = 0;
         }

         if (state == 5 && key == this.keySeqC[this.seqIndexC]) {
            ++this.seqIndexC;
            if (this.seqIndexC == this.keySeqC.length) {
               this.seqIndexC = 0;
               this.noClip = !this.noClip;
               break l1;
            }
         } else if (key != -1) {
            this.seqIndexC = 0;
         }

         if (state == 5 && key == this.keySeqG[this.seqIndexG]) {
            new StringBuffer().append(key).append("");
            ++this.seqIndexG;
            if (this.seqIndexG == this.keySeqG.length) {
               this.seqIndexG = 0;
               this.cheatGold = !this.cheatGold;
               break l1;
            }
         } else if (key != -1) {
            this.seqIndexG = 0;
         }

         // D has no state check, so the FPS readout can be toggled on any screen.
         if (key == this.keySeqD[this.seqIndexD]) {
            ++this.seqIndexD;
            if (this.seqIndexD == this.keySeqD.length) {
               this.seqIndexD = 0;
               showFps = !showFps;
               break l1;
            }
         } else if (key != -1) {
            this.seqIndexD = 0;
         }

         if (state == 5 && key == this.keySeqE[this.seqIndexE]) {
            ++this.seqIndexE;
            if (this.seqIndexE == this.keySeqE.length) {
               this.seqIndexE = 0;
               break l1;
            }
         } else if (key != -1) {
            this.seqIndexE = 0;
         }

         if (state == 5 && key == this.keySeqF[this.seqIndexF]) {
            ++this.seqIndexF;
            if (this.seqIndexF == this.keySeqF.length) {
               this.seqIndexF = 0;
               this.cheatFlagC = !this.cheatFlagC;
            }
         } else if (key != -1) {
            this.seqIndexF = 0;
         }
      }

      long now;
      // The rate is recomputed once more than 1000 ms have passed, so the divisor is never zero:
      // for example, 45 frames in 1500 ms gives 1000 * 45 / 1500 = 30.
      if (showFps) {
         ++fpsFrames;
         if ((now = Display.currentTime) - fpsTimestamp > 1000L) {
            fpsValue = 1000 * fpsFrames / (int) (now - fpsTimestamp);
            fpsFrames = 0;
            fpsTimestamp = now;
         }

         Display.graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
         Display.graphics.setColor(-16777216);
         Display.graphics.fillRect(0, 0, Display.screenWidth, 20);
         Display.graphics.setColor(16776960);
         Display.drawString(new StringBuffer().append("FPS = ").append(fpsValue).toString(), 5, 5, 20);
         // Free and total heap are shown in kilobytes at the right of the top bar.
         long totalKb = Runtime.getRuntime().totalMemory() / 1024L;
         long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
         Display.drawString(new StringBuffer().append("").append(freeKb).append("/").append(totalKb).toString(), 235, 5, 24);
      }

      if (this.invincible) {
         Display.graphics.setColor(16773666);
         Display.drawString("", (Display.screenWidth >> 1) - 24, 50, 20);
      }
   }

   /**
    * Order matters: the old state gets event 3 before state changes, counters are reset before the
    * new state's event 0, and event 1 always runs in the same tick, so a new state is updated once
    * before it is first painted.
    */
   public final void tick() {
      if (statePending) {
         this.runStateEvent(3);
         statePending = false;
         stateInit = true;
         state = pendingState;
         pendingState = -1;
      }

      if (stateInit) {
         stateInit = false;
         stateFrames = 0;
         stateElapsed = 0;
         this.runStateEvent(0);
      }

      this.runStateEvent(1);
      ++stateFrames;
      stateElapsed += Display.frameTime;
   }

   /**
    * The fade begins at the current time; drawTransition stops it once duration milliseconds have
    * passed. For a duration of 0 nothing is drawn, and for a negative one the fade runs until
    * clearTransition.
    */
   public static void startTransition(int duration, int color, boolean active) {
      transitionStart = Display.currentTime;
      transitionDuration = duration;
      transitionColor = color;
      transitionActive = active;
      transitionRunning = true;
   }

   public static void clearTransition() {
      transitionDuration = 0L;
      transitionStart = 0L;
      transitionActive = false;
      transitionRunning = false;
   }

   public static boolean isTransitioning() {
      return transitionRunning;
   }

   /**
    * transitionRunning follows whether a fade was drawn in this call; for example, a 500 ms fade
    * started at 1000 ms draws until currentTime passes 1500, then its duration is set to 0 and the
    * next call marks it stopped.
    */
   public static void drawTransition() {
      if (transitionDuration != 0L) {
         transitionRunning = true;
         // A fully opaque colour is filled directly, anything else is blended
         if ((transitionColor & -16777216) == -16777216) {
            // For the opaque case, the alpha byte is masked off so that setColor gets a plain RGB
            // value.
            int rgb = transitionColor & 16777215;
            Display.graphics.setColor(rgb);
            Display.graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
         } else {
            Display.setFillColor(transitionColor);
            Display.fillArea(Display.graphics, 0, 0, Display.screenWidth, Display.screenHeight);
         }
      } else {
         transitionRunning = false;
      }

      if (transitionDuration > 0L && Display.currentTime - transitionStart > transitionDuration) {
         transitionDuration = 0L;
      }
   }

   /**
    * True once preloadList has counted at least as many items as the preload list holds, across
    * any number of calls.
    */
   public static boolean allListed() {
      if (listIndex >= Effects.getPreloadImages().size()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Succeeds only when the load's steps are all done and the phaseDone flag set on entering state
    * 4 is still up; it then requests nextPhase as the new state and clears both, so a second call
    * returns false.
    */
   public static boolean consumePhaseReady() {
      if (phaseDone && phaseReady) {
         setPendingState(nextPhase);
         phaseDone = false;
         nextPhase = -1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Short pause between loading steps; any exception, such as an interruption, is ignored and the
    * caller goes on.
    */
   public static void sleepMillis(int millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception ignored) {
      }
   }

   /**
    * Requests a full scene load: state 4 with load phase 3, then state 5. The target ids are
    * stored after the request, and that state change happens only on the next tick.
    */
   public static void beginLoad(int stageId, int sceneId) {
      loadPhase = 3;
      nextPhase = 5;
      setPendingState(4);
      GameState.stageId = stageId;
      GameState.sceneId = sceneId;
   }

   /**
    * Image 1 is loaded through loadImage with mode 2 during load phase 1; every other listed id is
    * only preloaded, with a 2 ms pause after each.
    */
   private static void loadListed() {
      Enumeration items = Effects.getImages().elements();
      while (items.hasMoreElements()) {
         int id;
         if ((id = ((Integer) items.nextElement()).intValue()) == 1 && loadPhase == 1) {
            Resources.loadImage(id, 2, true, true);
         } else {
            Resources.preload(id);
         }
         sleepMillis(2);
      }
   }

   /**
    * Unloads every image id listed by Effects and detaches the menu from actions.
    */
   private static void unloadAll() {
      Enumeration items = Effects.getImages().elements();
      while (items.hasMoreElements()) {
         int id;
         Resources.unload(id = (Integer) items.nextElement());
      }
      Action.detach(menu);
   }

   /**
    * Failures while entering the scene are printed and swallowed, so the load steps after it still
    * run.
    */
   private static void enterScene() {
      try {
         Toast.enter(stageId, sceneId);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Releases the world, the player together with its target and all player characters, Effects
    * actors, map and events, and sprite layers 0 to layerCount - 2.
    */
   private static void releaseResources() {
      world.release();
      if (player != null) {
         player.targetNpc = null;
         PlayerCharacter.releaseAll();
         player = null;
      }
      Effects.clearActors();
      Effects.clearMap();
      for (int layer = 0; layer < LayerConfig.layerCount - 1; layer++) {
         SpriteLayer.release(layer);
      }
      Effects.clearEvents();
   }

   /**
    * Unloads every loaded resource that Effects neither uses nor reserves.
    */
   private static void releaseHandles() {
      Enumeration keys = Resources.getLoaded().keys();
      while (keys.hasMoreElements()) {
         int id;
         if (!Effects.usesImage(id = (Integer) keys.nextElement()) && !Effects.reservesImage(id)) {
            Resources.unload(id);
         }
      }
   }

   private static void preloadExtras() {
      Enumeration items = Effects.getExtraImages().elements();
      while (items.hasMoreElements()) {
         int id;
         Resources.preload(id = (Integer) items.nextElement());
         sleepMillis(2);
      }
   }

   /**
    * With halfOnly, stops after size / 2 items: a list of 7 stops after 3. A list of one item has
    * a half of 0, which the count never equals after its first increment, so that item is loaded.
    * listIndex grows with every item loaded.
    */
   public static void preloadList(boolean halfOnly) {
      Vector list = Effects.getPreloadImages();
      int loaded = 0;
      Enumeration items = list.elements();
      while (items.hasMoreElements()) {
         int id;
         Resources.preload(id = (Integer) items.nextElement());
         loaded++;
         listIndex++;
         if (halfOnly && loaded == list.size() >> 1) {
            new StringBuffer().append("").append(loaded)
                  .append("")
                  .append(list.size());
            return;
         }
         sleepMillis(2);
      }
   }

   public static void setAllowInput(boolean value) {
      allowInput = value;
   }

   /**
    * Shows toast 104 when Effects reports an unlock, otherwise 121; a player's silentSave flag
    * suppresses that toast once and is then cleared before the player is refreshed.
    */
   public static void refreshStatus() {
      int messageId = 121;
      if (Effects.isUnlocked()) {
         messageId = 104;
      }

      if (player != null) {
         if (!player.silentSave) {
            Toast.show(3, messageId, 1000);
         }

         player.silentSave = false;
         player.refresh();
      } else {
         Toast.show(3, messageId, 1000);
      }
   }

   private static void drawSoftKeys() {
      if (softKeysEnabled) {
         if (Display.isKeyPressed(18)) {
            leftSoftLit = true;
         } else {
            leftSoftLit = false;
         }

         if (Display.isKeyPressed(19)) {
            rightSoftLit = true;
         } else {
            rightSoftLit = false;
         }

         int style = 15;
         if (leftSoftLit) {
            style = 1;
         }

         if (leftSoftKey != -1) {
            TextPainter.drawText(Display.graphics, Resources.getString(leftSoftKey), style, 2, 305, 20);
         }

         style = 15;
         if (rightSoftLit) {
            style = 1;
         }

         if (rightSoftKey != -1) {
            TextPainter.drawText(Display.graphics, Resources.getString(rightSoftKey), style, 212, 305, 20);
         }

      }
   }

   /**
    * Turns soft keys on and sets both labels; -1 hides a label.
    */
   public static void setSoftKeys(int leftKey, int rightKey, boolean enable) {
      softKeysEnabled = true;
      leftSoftKey = leftKey;
      rightSoftKey = rightKey;
   }

   /**
    * Marks a command as pending and hands the id to Billing.request; the outcome is read from
    * Options on the next update(). It returns true in every case.
    */
   public static boolean playSound(int soundId) {
      pendingCommand = true;
      Billing.request(JMIDlet.instance, soundId);
      return true;
   }

   /** Plays sound effect id through Cursor while sound is on. */
   public static void playSound(int id, int arg, boolean flag) {
      if (soundEnabled) {
         Cursor.play(id);
      }
   }

   public static boolean hasSaveData() {
      return !noSave;
   }

   /**
    * True when any of options 3, 5, 6 or 7 is selected.
    */
   public static boolean hasMenuInput() {
      if (!Options.isSelected(7) && !Options.isSelected(6) && !Options.isSelected(5) && !Options.isSelected(3)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Clamps the volume to 0..7, for example 9 becomes 7, then shows the status toast.
    */
   public static void setVolume(int value) {
      volume = value;
      if (value > 7) {
         volume = 7;
      } else if (volume < 0) {
         volume = 0;
      }

      refreshStatus();
   }

   /**
    * Values above 2 are capped at 2 before the status toast is shown.
    */
   public static void setDifficulty(int value) {
      difficulty = value;
      if (value > 2) {
         difficulty = 2;
      }

      refreshStatus();
   }

   /**
    * Restores the default target of stage 0, scene 2.
    */
   public static void resetTarget() {
      stageId = 0;
      sceneId = 2;
   }

   protected final void pointerDragged(int x, int y) {
   }

   protected final void pointerPressed(int x, int y) {
   }

   /**
    * The first zone containing the point wins and sends one key press: -6 or -7 for the two side
    * zones, and the MIDP codes for number keys 1, 3, 7 and 9 for the others.
    */
   protected final void pointerReleased(int x, int y) {
      if (Display.hitTest(x, y, leftZone)) {
         this.keyPressed(-6);
      } else if (Display.hitTest(x, y, rightZone)) {
         this.keyPressed(-7);
      } else if (Display.hitTest(x, y, zoneThree)) {
         this.keyPressed(49);
      } else if (Display.hitTest(x, y, zoneFour)) {
         this.keyPressed(51);
      } else if (Display.hitTest(x, y, zoneFive)) {
         this.keyPressed(55);
      } else if (Display.hitTest(x, y, zoneSix)) {
         this.keyPressed(57);
      }

   }

   /**
    * Runs one step of the current load and then counts it. Once phaseStep reaches phaseSteps, no
    * step case of phases 1 to 3 matches and phase 0 is guarded by initDone, so further calls only
    * sleep.
    */
   static void processLoadPhase() {
      switch (loadPhase) {
         case 0:
            if (!initDone) {
               Resources.clearAll();
               System.gc();
               // Reads the ini store: the door table is filled once from section LISTDOOR, whose
               // keys 0..count-1 each hold a comma-separated list of ints, and the section is
               // released after parsing. All data readers run before ResourceStore.close.
               ResourceStore.open("/all.ini");
               Dialog.init();
               if (Doors.table == null) {
                  Doors.table = new Hashtable();
                  ResourceStore store;
                  Hashtable section;
                  int count = (section = (store = ResourceStore.getInstance()).getSection("LISTDOOR")).size();

                  int index;
                  for (index = 0; index < count; ++index) {
                     int[] values = ResourceStore.parseInts((String) section.get(String.valueOf(index)), 0, ",", 1);
                     Doors.table.put(new Integer(index), values);
                  }

                  store.release("LISTDOOR");
               }

               sleepMillis(1);
               MenuItem.init();
               MenuScreen.loadMenus();
               sleepMillis(1);
               Resources.init();
               Cursor.init();
               sleepMillis(1);
               SceneData.init();
               LevelData.init();
               ItemData.init();
               EnemyData.init();
               sleepMillis(1);
               Checker.loadRules();
               Checker.loadTriggers();
               Checker.loadScripts();
               PlayerCharacter.loadExpTable();
               sleepMillis(1);
               SkillData.init();
               PlayerData.init();
               PlayerData.load();
               sleepMillis(1);
               SaveManager.init();
               HudRenderer.loadHud();
               QuestData.init();
               Popup.init();
               Popup.load();
               PlayerCharacter.loadMcConfig();
               ResourceStore.close();
               sleepMillis(1);
               // The font and image 4 are loaded after the store is closed.
               TextPainter.loadFont("/jy.png");
               Resources.preload(4);
               sleepMillis(1);
               initDone = true;
            }
            break;
         case 1:
            // Phase 1 has four steps: steps 0 and 1 only sleep, step 2 runs the one-time Effects
            // setup, and step 3 loads the first half of the preload list, the listed images and
            // the menu frames.
            switch (phaseStep) {
               case 2:
                  if (allowInput) {
                     Effects.setup();
                     allowInput = false;
                  }
                  break;
               case 3:
                  Effects.prepareImages();
                  preloadList(true);
                  loadListed();
                  MenuScreen.loadFrames();
            }

            sleepMillis(1);
            break;
         case 2:
            switch (phaseStep) {
               // Phase 2 dereferences player in its first step, so it needs a live player: the
               // world, player, resources and saves are dropped before unneeded images are
               // released, and the listed images are loaded again in step 1.
               case 0:
                  Toast.clearAll();
                  Checker.clear();
                  HudRenderer.reset();
                  world.release();
                  player.dispose();
                  player.targetNpc = null;
                  player = null;
                  releaseResources();
                  SaveManager.reset();
                  releaseHandles();
                  break;
               case 1:
                  loadListed();
                  MenuScreen.loadFrames();
            }
            break;
         case 3:
            switch (phaseStep) {
               case 0:
                  // Phase 3 runs over five steps: drop toasts, listed images and menu frames;
                  // release the scene; step 2 only sleeps; collect garbage, set up and enter the
                  // new scene; then preload extras and finish loading.
                  Toast.clearAll();
                  unloadAll();
                  if (MenuScreen.frameLarge != null) {
                     MenuScreen.frameLarge = null;
                  }

                  if (MenuScreen.frameMedium != null) {
                     MenuScreen.frameMedium = null;
                  }

                  if (MenuScreen.frameSmall != null) {
                     MenuScreen.frameSmall = null;
                  }
                  break;
               case 1:
                  Checker.clear();
                  releaseResources();
                  break;
               case 3:
                  System.gc();
                  if (allowInput) {
                     Effects.setup();
                     allowInput = false;
                  }

                  SaveManager.prepare();
                  enterScene();
                  // Runs after enterScene, so the usage check sees the images that entering the
                  // scene registered with Effects.
                  releaseHandles();
                  break;
               case 4:
                  preloadExtras();
                  Toast.finishLoad();
                  Effects.finishLoad();
            }

            sleepMillis(2);
      }

      // phaseReady is set in the same call that runs the last step, so consumePhaseReady can act
      // right after it.
      if (!phaseReady) {
         ++phaseStep;
         if (phaseStep >= phaseSteps) {
            phaseReady = true;
         }
      }

   }
}
