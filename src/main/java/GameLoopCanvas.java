/*
 * Runs a MIDP game: a Canvas subclass that owns the frame loop, turns key and pointer events into
 * per-frame input state, and sends drawing calls through helpers that can rotate, scale, clip or
 * redirect output into a software pixel target. The constructor and startLoop set up shared static
 * state. run() then repeatedly calls repaint, step and, when flagged, the subclass's update, with
 * frame pacing, either on its own thread or rescheduled through Display.callSerially. Painting
 * reaches paintFrame and render, which snapshot input through beginFrame, point currentGraphics at
 * the screen, the effect layer or a back buffer, call update() to draw, and then blit the result.
 * Almost all state is static and read by helper classes, and the constructor stores itself in the
 * static instance field. The same class also reads packed resource streams, encrypts byte arrays
 * with XXTEA, splits saves across record stores and forwards purchase calls to Session.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import net.rim.device.api.compress.GZIPInputStream;

/**
 * Subclasses supply update(), which render calls after pointing currentGraphics at the frame
 * target, and may override step() for per-tick work; every other member is shared static state or
 * a static helper.
 */
public abstract class GameLoopCanvas extends GameCanvas implements Runnable {

   /**
    * Target used by the static draw helpers that take no Graphics (setRgb, getFont, drawSubImage);
    * render points it at the screen, the effect layer's bgGraphics or the back buffer before
    * calling update().
    */
   public static Graphics currentGraphics = null;
   /**
    * Holds the same target as currentGraphics at the start of a frame; drawPixelsFull and
    * drawPixelRowsClipped compare a Graphics against it to decide whether to clip against the
    * whole screen.
    */
   static Graphics frameGraphics = null;
   /**
    * The Graphics passed to render, valid only while a frame is drawn; it is set to null at the
    * end of each frame, so currentScreenGraphics returns null outside painting.
    */
   public static Graphics screenGraphics = null;
   static boolean paused;
   /**
    * Loop state: -1 means not started or stopped, 0 means running. startLoop refuses to start
    * again while it is 0 or more, and halt or any exception in run or render sets it back to -1,
    * which ends run().
    */
   static int state;
   static long now;
   static long lastRenderTime;
   static boolean needsUpdate;
   static int screenWidth = Config2.defaultWidth;
   static int screenHeight = Config2.defaultHeight;
   static Display display;
   /**
    * Render guard. The constructor sets it so nothing is drawn before run() clears it, and render
    * sets it while a frame is being drawn and clears it afterwards, so a paint that arrives early
    * or nested returns without drawing.
    */
   static boolean firstFrame;
   static MIDlet midlet;
   /**
    * Target frame period in whole milliseconds; a targetFps of 15, for example, gives 1000 / 15 =
    * 66 under integer division.
    */
   static int frameDelayMs = 1000 / Config2.targetFps;
   long lastTickTime;
   /**
    * Sleep override used when Config2.customSleep is set: -1 turns it off, 0 yields, and a
    * positive value sleeps that many ms each tick no matter how long the frame took.
    */
   static int sleepMs = -1;
   static Image backBuffer2 = null;
   static Graphics backGraphics = null;
   /**
    * When false, render draws straight to the screen Graphics even though a back buffer exists.
    */
   static boolean drawDirect = true;
   static int frameMs;
   static long startTime;
   static int totalMs;
   /**
    * Frames per second times 100, computed in render from frameCount and totalMs.
    */
   static int fpsValue;
   static int frameCount;
   static GameLoopCanvas instance;
   static boolean keyHeld = false;
   static String lastKeyName = null;
   static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
   /**
    * Per-frame snapshot copied from keyStatesPrev in beginFrame: 0 idle, n > 0 pressed for n
    * frames, negative released since the last frame.
    */
   static byte[] keyStates;
   /**
    * Live key counters changed by keyPressed and keyReleased between frames; beginFrame advances
    * them and caps them at 126 so the byte never overflows.
    */
   static byte[] keyStatesPrev;
   /**
    * Raw code of the most recent key press; -9999 is the no-key value, also used for lastKeyCode2.
    */
   static int lastKey = -9999;
   /**
    * beginFrame assigns it for every non-zero key while scanning upwards, so it ends as the
    * highest active index, or -1 when no key is active.
    */
   static int lowestHeld;
   /**
    * Index of a key whose counter was 1 at the last beginFrame, that is a fresh press; -1 when
    * there was none.
    */
   static int firstPressed;
   static long pressTime;
   /**
    * Bitmask input used when Config2.keyStateArrays is off: bit n stands for key index n from
    * keyToIndex, pressed and released bits collect between frames, and beginFrame moves them into
    * these prev masks.
    */
   static int prevPressedMask;
   static int prevReleasedMask;
   static int prevHeldMask;
   /**
    * Bits of keys currently down; unlike the pressed and released masks it is not cleared by
    * beginFrame.
    */
   static int heldMask;
   static int pressedMask;
   static int releasedMask;
   static int lastKeyCode2 = -9999;
   /**
    * While positive, beginFrame calls DebugConsole.resetFlags every frame and, with frame timing
    * on, subtracts frameMs.
    */
   static int limitCountdown;
   /**
    * Raw key code to key index, filled by initKeyMap; keyToIndex consults it before softKeyMap.
    */
   static Hashtable keyMap;
   static Hashtable softKeyMap;
   /**
    * Length of the key arrays: 25 covers the highest index 24 that initKeyMap assigns, and
    * Config2.extendedKeys raises it to 62 in startLoop.
    */
   static int keyCount = 25;
   static int overlayX = Config2.overlayX;
   static int overlayY = Config2.overlayY;
   static int overlayWidth = Config2.overlayWidth;
   static int overlayHeight = Config2.overlayHeight;
   static boolean overlayVisible = Config2.overlayVisible;
   static boolean profileEnabled = true;
   static boolean profilePaused;
   static String[] profileNames;
   static long[] profileTimes;
   static int profileCount;
   static int profileDepth;
   static long profileStart;
   static long profileEnd;
   static int profileIndex = -1;
   static int[][] profileStats;
   static String[] profileLabels;
   static int profileSlot;
   // fixed-point one and one half
   static final int FP_ONE = 1 << Config2.fixedShift;
   static final int FP_HALF = FP_ONE >> 1;
   static Random random;
   static int[] sinTable;
   static int[] cosTable;
   static int[] atanTable;
   static final int ANGLE_ONE = 1 << Config2.angleBits;
   static final int ANG90 = DebugConsole.degreesToAngle(90);
   static final int ANG180 = DebugConsole.degreesToAngle(180);
   static final int ANG270 = DebugConsole.degreesToAngle(270);
   static final int ANG360 = DebugConsole.degreesToAngle(360);
   /**
    * The literal carries 29 fraction bits; subtraction binds tighter than >>, so the shift is 29 -
    * fixedShift and rescales it to the Config2.fixedShift fixed-point format. PI_B is rescaled the
    * same way.
    */
   static final int PI_A = 1686629713 >> 29 - Config2.fixedShift;
   static final int PI_B = 1459366444 >> 29 - Config2.fixedShift;
   static final int RAD_SCALE = MathResourceUtil.scaleDivide(180 << Config2.fixedShift, PI_A);
   static final int DEG_SCALE = MathResourceUtil.scaleDivide(1 << Config2.angleBits, 360);
   /**
    * 2 x 2 int matrix shared as scratch; nothing in this class reads or writes it beyond the
    * allocation.
    */
   static int[][] matrix = new int[2][2];
   static InputStream resourceStream;
   static boolean markSupported;
   static String resourceName;
   /**
    * Part number of the open resource stream; part 0 is the base file that carries the entry
    * table.
    */
   static int streamIndex;
   static int streamAvail;
   /**
    * Start offset of each entry, read from the header of part 0 by openStreamEntry.
    */
   static int[] streamOffsets;
   static byte[][] blockData;
   static String lastStreamName;
   static InputStream streamIn;
   static int streamLen;
   static byte[] streamBuffer;
   static int streamBufferSize;
   /**
    * Read position within the packed data, advanced by readStreamBytes and reset by closeStream.
    */
   static int streamPos;
   static short streamCount;
   static int[] streamTable;
   static short shortVal;
   static short[] shortTable;
   static int cachedEntry;
   static int cachedOffset;
   static boolean pendingFlag;
   static byte[] scratchBytes;
   static byte[][] cachedBytes;
   static byte[][] bytesGrid;
   static Hashtable resourceTable;
   static Hashtable resourceIndexTable;
   static byte[] resourceBytes;
   static int slotIndex;
   static long lastSaveTime;
   static long lastLoadTime;
   static int saveIndex;
   static byte[] saveBuffer;
   static int saveLength;
   static short[] saveShorts;
   static int saveShortCount;
   static InputStream auxStream;
   static int auxStreamPos;
   static int auxStreamLength;
   static String encoding = "UTF-8";
   static byte[] encodedBytes;
   static int[] textOffsets;
   static String[] textLines;
   static String[] textCache;
   static int[] textIds;
   static byte[] textBytes;
   static int textCount;
   static int[] blockOffsets;
   static byte[][] byteRows;
   static int[] stringCounts;
   static int[][] recordGrid;
   static String[][] stringGrid;
   /**
    * Shared record store handle; loadRecordData reads record counts and sizes from it after
    * RecordStoreStrings.openRecordStore.
    */
   static RecordStore recordStore;
   static byte[] recordBytes;
   static String recordName;
   static String recordKey;
   static final int PROFILE_SLOTS = Config2.profileSlots;
   static String[] profileSectionNames;
   static long[] sectionStart;
   static long[] sectionTotal;
   static short[] sectionCalls;
   static short[] sectionDepth;
   static int sectionCount;
   static int sectionCurrent;
   static boolean sectionsActive;
   static boolean sectionsReset;
   static int sectionFrame;
   static long[][] sectionHistory;
   static String[] sectionLabels;
   static int profilePanelX;
   static int profilePanelY;
   static int profilePanelWidth;
   static int profilePanelHeight;
   static boolean profileShowTotals;
   static boolean profileShowAverages;
   static long profileFrameStart;
   static long profileFrameTime;
   static boolean profileOverlay;
   static boolean profileSections;
   static long profileUpdateTime;
   static long profileRenderTime;
   static boolean updateSuspended;
   static int profileRows;
   static int[] profileColors;
   static int[][] profileGraph;
   static Image[] images;
   /**
    * Compile-time true only when the effects layer is configured and at least one of the listed
    * features is; render and enableFeature test it so the layer code drops out of builds without
    * it.
    */
   static final boolean EFFECT_LAYER = Config2.effectsLayer && (Config2.feature0Enabled || Config2.feature1Enabled || Config2.feature2Enabled || Config2.feature3Enabled || Config2.feature4Enabled || Config2.layerFeatureExtra || Config2.feature5Enabled || Config2.feature6Enabled);
   static final boolean PIXEL_EFFECTS = Config2.feature5Enabled || Config2.feature6Enabled || Config2.feature9Enabled || Config2.feature10Enabled || Config2.feature12Enabled || Config2.feature13Enabled || Config2.feature16Enabled || Config2.feature17Enabled;
   static boolean effectLayerActive = false;
   /**
    * Bit n set means feature n is on; enableFeature and disableFeature change it, and
    * drawTransformedPixels and drawTransformedBytes act on the first set bit in their fixed order.
    */
   static int featureFlags;
   /**
    * Per-feature parameters indexed [feature][slot]; several paths index it directly, so it must
    * be allocated before any feature whose Config2 flag is on is used.
    */
   static int[][] featureParams = (int[][])null;
   /**
    * The region fields record the last block handed to the pixel features, with width and height
    * swapped when the transform exchanges axes; outW and outH hold the size actually produced,
    * such as the scaled or rotated box.
    */
   static boolean regionAlpha;
   static int regionW;
   static int regionH;
   static int outW;
   static int outH;
   static Image bgImage = null;
   static Graphics bgGraphics = null;
   static Image spareImage = null;
   static int bgOffset;
   static int bgFrame;
   static boolean layerPending = false;
   static int touchAreaX;
   static int touchAreaY;
   static int touchAreaWidth;
   static int touchAreaHeight;
   static int touchState;
   static int pointerAction;
   static int pointerX;
   static int pointerY;
   static int slotX;
   static int slotY;
   static int pointerDeltaX;
   static int pointerDeltaY;
   static boolean pressedFlag;
   static boolean releasedFlag;
   static boolean draggedFlag;
   /**
    * Slot that the platform pointer callbacks forward to; the arrays below hold one entry per slot
    * when Config2.maxPointers > 1, and the handlers copy slot 0 into the scalar fields as well.
    */
   static int pointerIndex;
   static int[] pointerXs;
   static int[] pointerYs;
   static int[] slotXs;
   static int[] slotYs;
   static int[] actions;
   static int[] pointerDeltaXs;
   static int[] pointerDeltaYs;
   static boolean[] pressedArr;
   static boolean[] releasedArr;
   static boolean[] draggedArr;

   /**
    * Frame drawing hook: render calls it with currentGraphics and frameGraphics set, and run()
    * also calls it while paused or when needsUpdate is set.
    */
   abstract void update();

   /**
    * Per-tick hook that run() calls before any update; empty here.
    */
   void step() {}

   /**
    * Takes the MIDlet and Display as Object and casts them. display has to be assigned before
    * applyFullScreen, which calls display.setCurrent, and initKeyMap fills the tables that
    * keyToIndex reads.
    */
   public GameLoopCanvas(Object midletObject, Object displayObject) {
      instance = this;
      // Not started yet: startLoop only proceeds while state is below zero.
      state = -1;
      firstFrame = true;
      midlet = (MIDlet)midletObject;
      display = (Display)displayObject;
      this.applyFullScreen();
      initKeyMap();
      // Seeds both clocks: render measures frameMs from startTime and run() paces frames from
      // lastTickTime.
      startTime = System.currentTimeMillis();
      this.lastTickTime = startTime;
   }

   /**
    * Allocates per-run resources and starts the loop once; a repeat call while state is 0 or more
    * returns at once, so no second thread is created.
    */
   protected void startLoop() {
      if(state >= 0) {
         return;
      } else {
         // Resets the logical screen size to the configured default; sizeChanged may later
         // overwrite it when neither rotation mode is on.
         screenWidth = Config2.defaultWidth;
         screenHeight = Config2.defaultHeight;
         // keyCount must be settled before the key arrays below are sized from it.
         if(Config2.extendedKeys) {
            keyCount = 62;
         }

         if(Config2.keyStateArrays) {
            keyStates = new byte[keyCount];
            keyStatesPrev = new byte[keyCount];
         }

         if(Config2.touchEnabled) {
            RenderStateHelper.initPointer();
         }

         // A square buffer uses the larger canvas side, so 240 x 320 gives 320 x 320 and the same
         // buffer fits either orientation; the rotated-blit buffer uses the logical screen size
         // instead.
         if(Config2.useBackBuffer || Config2.rotatedBlit) {
            if(Config2.squareBackBuffer) {
               int size = this.getWidth() > this.getHeight()?this.getWidth():this.getHeight();
               backBuffer2 = Image.createImage(size, size);
            } else if(Config2.rotatedBlit) {
               backBuffer2 = Image.createImage(screenWidth, screenHeight);
            } else {
               backBuffer2 = Image.createImage(this.getWidth(), this.getHeight());
            }

            backGraphics = backBuffer2.getGraphics();
         }

         DebugConsole.seedRandom(System.currentTimeMillis());
         // Marks the loop as running before the thread starts, because run() leaves as soon as it
         // sees state below zero.
         state = 0;
         // Serial mode runs one tick per call and reschedules itself through callSerially;
         // otherwise a dedicated thread runs the do-while loop in run().
         if(Config2.serialLoop) {
            if(display != null) {
               display.callSerially(this);
            }
         } else {
            (new Thread(this)).start();
         }

      }
   }

   /**
    * Releases what startLoop allocated plus the cached byte data; keyPressed and keyReleased check
    * keyStatesPrev for null, so key events after this are dropped.
    */
   protected void stopLoop() {
      if(Config2.keyStateArrays) {
         keyStates = null;
         keyStatesPrev = null;
      }

      if(Config2.useBackBuffer || Config2.rotatedBlit) {
         backBuffer2 = null;
         backGraphics = null;
      }

      cachedBytes = (byte[][])null;
      GraphicsHelper.flushCache();
   }

   /**
    * Repeated calls do nothing: only the first call after a resume notifies Pauser.
    */
   protected void pause() {
      if(!paused) {
         paused = true;
         Pauser.onPause();
      }

   }

   /**
    * Resets startTime and lastTickTime to now, so the first frame after resuming measures a short
    * frameMs instead of the whole paused span, and sets needsUpdate so the next tick updates.
    */
   protected void resume() {
      if(paused) {
         now = System.currentTimeMillis();
         startTime = now;
         this.lastTickTime = now;
         paused = false;
         this.applyFullScreen();
         needsUpdate = true;
         // Repaints only when firstFrame is clear, because render ignores a paint while that flag
         // is set.
         if(Config2.repaintOnResume && !firstFrame) {
            this.repaint();
         }

         DebugConsole.resetFlags();
      }

      // Wakes the loop thread, which waits on instance while paused when Config2.waitWhenPaused is
      // on; serial mode never waits, so nothing is notified there.
      if(Config2.waitWhenPaused && !Config2.serialLoop && state >= 0) {
         synchronized(instance) {
            try {
               this.notifyAll();
            } catch (IllegalMonitorStateException e) {
               ;
            }

         }
      }

   }

   /**
    * The platform calls this when the canvas leaves the screen; showNotify below resumes the loop
    * when it returns.
    */
   public void hideNotify() {
      this.pause();
   }

   public void showNotify() {
      this.resume();
   }

   /**
    * Ignored while either rotation mode is on, so the logical screen keeps its configured size.
    */
   public void sizeChanged(int width, int height) {
      if(!Config2.rotatedBlit && !Config2.rotateScreen) {
         screenWidth = width;
         screenHeight = height;
      }

   }

   /**
    * Also makes this canvas the current Displayable if another one is showing, which matters after
    * a resume.
    */
   protected void applyFullScreen() {
      if(!Config2.noFullScreen) {
         this.setFullScreenMode(true);
      }

      if(display != null && display.getCurrent() != this) {
         display.setCurrent(this);
      }

   }

   /**
    * DebugConsole.initHashtables has to leave keyMap and softKeyMap non-null, since the puts
    * follow without checks. Codes 48 to 57, 35 and 42 are the MIDP KEY_NUM0 to KEY_NUM9, KEY_POUND
    * and KEY_STAR values. softKeyMap maps the configured fire, up, down, left and right codes to
    * 5, 1, 2, 3 and 4, the same indices keys 5, 2, 8, 4 and 6 get, so each pair reads as one
    * input.
    */
   protected static void initKeyMap() {
      DebugConsole.initHashtables();
      keyMap.put(new Integer(48), new Integer(6));
      keyMap.put(new Integer(49), new Integer(7));
      keyMap.put(new Integer(50), new Integer(1));
      keyMap.put(new Integer(51), new Integer(9));
      keyMap.put(new Integer(52), new Integer(3));
      keyMap.put(new Integer(53), new Integer(5));
      keyMap.put(new Integer(54), new Integer(4));
      keyMap.put(new Integer(55), new Integer(13));
      keyMap.put(new Integer(56), new Integer(2));
      keyMap.put(new Integer(57), new Integer(15));
      keyMap.put(new Integer(35), new Integer(17));
      keyMap.put(new Integer(42), new Integer(16));
      // Soft key indices 18 and 19 trade places depending on Config2.swapSoftKeys; beginFrame
      // treats every index from 18 up as a soft key.
      if(Config2.swapSoftKeys) {
         keyMap.put(new Integer(Config2.leftSoftKeyCode), new Integer(18));
         keyMap.put(new Integer(Config2.rightSoftKeyCode), new Integer(19));
      } else {
         keyMap.put(new Integer(Config2.leftSoftKeyCode), new Integer(19));
         keyMap.put(new Integer(Config2.rightSoftKeyCode), new Integer(18));
      }

      // Index 24 is the highest index assigned, which is why keyCount defaults to 25.
      keyMap.put(new Integer(Config2.clearKeyCode), new Integer(24));
      if(Config2.sideKeys) {
         keyMap.put(new Integer(Config2.sideKey1Code), new Integer(22));
         keyMap.put(new Integer(Config2.sideKey2Code), new Integer(23));
      }

      softKeyMap.put(new Integer(Config2.fireKeyCode), new Integer(5));
      softKeyMap.put(new Integer(Config2.upKeyCode), new Integer(1));
      softKeyMap.put(new Integer(Config2.downKeyCode), new Integer(2));
      softKeyMap.put(new Integer(Config2.leftKeyCode), new Integer(3));
      softKeyMap.put(new Integer(Config2.rightKeyCode), new Integer(4));
   }

   /**
    * Ends the loop at its next check of state; run() then calls stopLoop and, unless
    * Config2.keepAliveOnStop, notifyDestroyed.
    */
   protected static final void halt() {
      state = -1;
   }

   /**
    * One tick is: request a repaint, run step, run update if flagged, then pace the frame; while
    * paused it runs update and then waits or sleeps. The threaded form repeats until state drops
    * below zero, while the serial form runs one tick and reschedules itself with callSerially, so
    * its return skips stopLoop.
    */
   public void run() {
      if(!Config2.serialLoop) {
         ;
      }

      stopped: {
         try {
            if(!Config2.serialLoop) {
               this.applyFullScreen();
            }

            // Opens the render guard; this must happen before the first repaint or render would
            // draw nothing.
            firstFrame = false;

            do {
               if(state < 0) {
                  break stopped;
               }

               if(Config2.profiling) {
                  ProfilerRenderer.beginTick();
               }

               if(Config2.debugConsole) {
                  DebugConsole.updateConsole();
               }

               if(!paused) {
                  this.repaint();
                  if(Config2.forceServiceRepaints) {
                     // Forces the queued paint to finish before step runs, so drawing and stepping
                     // of one tick do not overlap.
                     this.serviceRepaints();
                  }

                  if(Config2.profiling) {
                     if(!updateSuspended) {
                        if(profileSections) {
                           ProfilerRenderer.beginSection("UPDATE");
                        }

                        this.step();
                        if(profileSections) {
                           ProfilerRenderer.endSection("UPDATE");
                        }
                     }
                  } else {
                     this.step();
                  }

                  // The extra update runs only when flagged, as resume does; the flag is cleared
                  // here and again in paintFrame.
                  if(needsUpdate) {
                     this.update();
                  }

                  needsUpdate = false;
                  long currentTime = System.currentTimeMillis();
                  // Clamping to the current time stops a clock that went backwards from producing
                  // a negative elapsed time and therefore an over-long sleep.
                  this.lastTickTime = Math.min(this.lastTickTime, currentTime);
                  // Three pacing modes: a fixed custom sleep, a sleep for the rest of the frame
                  // period, or busy-yielding until the period has passed.
                  if(Config2.customSleep && sleepMs >= 0) {
                     if(sleepMs == 0) {
                        Thread.yield();
                     } else {
                        Thread.sleep((long)sleepMs);
                     }
                  } else if(Config2.sleepBetweenFrames) {
                     // Sleeps the rest of the period, at least 1 ms: with frameDelayMs 66 and 20
                     // ms already spent it sleeps 46 ms, and with 80 ms spent it sleeps 1 ms.
                     Thread.sleep(Math.max(1L, (long)frameDelayMs - (currentTime - this.lastTickTime)));
                  } else {
                     // Busy-yield until the frame period has passed, rereading the clock and
                     // reapplying the backwards-clock clamp on each pass.
                     while(currentTime - this.lastTickTime < (long)frameDelayMs) {
                        Thread.yield();
                        currentTime = System.currentTimeMillis();
                        this.lastTickTime = Math.min(this.lastTickTime, currentTime);
                     }
                  }

                  // The next frame period is measured from after the pacing, not from the start of
                  // the tick.
                  this.lastTickTime = System.currentTimeMillis();
               } else {
                  // update still runs once per loop while paused, before the wait or sleep.
                  this.update();
                  if(Config2.waitWhenPaused && !Config2.serialLoop) {
                     synchronized(instance) {
                        // paused is rechecked inside the lock, so a resume that already cleared it
                        // does not leave the thread waiting; resume's notifyAll needs the same
                        // lock and so cannot slip between the check and the wait.
                        if(paused) {
                           this.wait();
                        }
                     }
                  } else {
                     this.lastTickTime = Math.min(this.lastTickTime, System.currentTimeMillis());
                     if(Config2.sleepBetweenFrames) {
                        Thread.sleep((long)Config2.pausedSleepMs);
                     } else {
                        Thread.yield();
                     }
                  }
               }

               if(Config2.profiling) {
                  ProfilerRenderer.endTick();
               }
            } while(!Config2.serialLoop);

            // Serial mode: the next tick is queued on the event thread instead of looping.
            display.callSerially(this);
            return;
         } catch (Exception e) {
            state = -1;
         }
      }

      // Reached after the break on state below zero or after an exception.
      this.stopLoop();
      if(!Config2.keepAliveOnStop) {
         midlet.notifyDestroyed();
      }

   }

   /**
    * Paint entry, reached through drawScene; with Config2.finishOnKey and a key held,
    * DebugConsole.finishLaunch runs before the frame is drawn.
    */
   public void paintFrame(Graphics graphics) {
      if(keyHeld && Config2.finishOnKey) {
         DebugConsole.finishLaunch();
      }

      this.render(graphics);
      // Clearing here means run() does not repeat an update that render has just made.
      needsUpdate = false;
   }

   /**
    * Draws one frame: input snapshot, pointer frame, timing, then update() into the chosen target
    * and the blit to the screen; while paused or while firstFrame is set it draws nothing.
    */
   void render(Graphics graphics) {
      if(Config2.profiling && profileSections) {
         ProfilerRenderer.beginSection("RENDER");
      }

      screenGraphics = graphics;
      // A gap since the last render longer than Config2.stallThresholdMs is treated as a pause and
      // resume, which resets startTime so frameMs does not jump.
      if(Config2.detectStall) {
         long elapsed = System.currentTimeMillis() - lastRenderTime;
         lastRenderTime = System.currentTimeMillis();
         if(elapsed > (long)Config2.stallThresholdMs && lastRenderTime != 0L) {
            this.pause();
            this.resume();
         }
      }

      if(!paused && !firstFrame) {
         // Set for the length of the frame so a nested paint returns early; cleared near the end.
         firstFrame = true;
         // Input is snapshotted before update, so the whole frame sees one key state however
         // events arrive meanwhile.
         this.beginFrame();
         if(Config2.touchEnabled) {
            RenderStateHelper.beginPointerFrame();
            RenderStateHelper.updatePointerFrame();
         }

         if(Config2.debugToggleKey && DebugConsole.isSingle(6)) {
            ClipState.showDebug = !ClipState.showDebug;
         }

         now = System.currentTimeMillis();
         // frameMs is clamped to 0..1000 ms, so a clock jump or a long stall cannot feed a huge
         // time step to the game.
         if(Config2.measureFrameTime) {
            frameMs = (int)(now - startTime);
            if(frameMs < 0) {
               frameMs = 0;
            }

            if(frameMs > 1000) {
               frameMs = 1000;
            }

            startTime = now;
            totalMs += frameMs;
            // 300 frames in 10000 ms give 100000 * 300 / 10001 = 2999, read as 29.99 fps; the + 1
            // avoids dividing by zero on the first frame.
            fpsValue = 100000 * frameCount / (totalMs + 1);
         }

         ++frameCount;

         try {
            // Direct route, taken when no back buffer exists or drawDirect is false; the else
            // branch draws into backGraphics and then copies that buffer to the screen.
            if(!Config2.useBackBuffer && !Config2.rotatedBlit || !drawDirect) {
               // With the effect layer active the game draws into bgGraphics, and the layer image
               // is copied to the real screen after update.
               if(EFFECT_LAYER && ColorFilters.isLayerActive()) {
                  currentGraphics = frameGraphics = bgGraphics;
               } else {
                  frameGraphics = graphics;
                  currentGraphics = graphics;
               }

               this.update();
               if(EFFECT_LAYER && effectLayerActive) {
                  boolean skipLayer = false;
                  // A non-zero featureParams[1][4] skips the layer copy for this one frame, since
                  // the value is reset to 0 here every frame.
                  if(Config2.feature1Enabled) {
                     if(featureParams[1][4] != 0) {
                        skipLayer = true;
                     }

                     featureParams[1][4] = 0;
                  }

                  if(ColorFilters.isLayerActive()) {
                     if(!skipLayer) {
                        frameGraphics = graphics;
                        currentGraphics = graphics;
                        if(Config2.rotateScreen) {
                           // Under rotateScreen the copy goes through drawImageTiled with rotate
                           // false, otherwise through drawImageClipped; anchor 20 is TOP | LEFT.
                           drawImageTiled(graphics, bgImage, 0, 0, 20, false);
                        } else {
                           drawImageClipped(graphics, bgImage, 0, 0, 20);
                        }
                     }

                     bgFrame = 0;
                  }
               }
            } else {
               currentGraphics = frameGraphics = backGraphics;
               this.update();
               if(Config2.scaleBackBuffer) {
                  ImageScaler.drawScaledImage(graphics, backBuffer2);
               } else if(Config2.rotatedBlit) {
                  // Rotated blit: the back buffer is drawn on the real screen turned a quarter, so
                  // currentGraphics is pointed at the screen Graphics for
                  // ByteUtil.drawImageRegion.
                  currentGraphics = currentScreenGraphics();
                  int height = GraphicsHelper.getScreenHeight();
                  int width = GraphicsHelper.getScreenWidth();
                  // The buffer is split into blitColumns x blitRows tiles, each drawn rotated.
                  // With transform 6 (TRANS_ROT270) a tile at (tileX, tileY) lands at (tileY,
                  // width - tileX - tileWidth); for width 240 in 2 columns, the tile at tileX 0
                  // lands at y = 120.
                  if(Config2.tiledImages) {
                     int columns = Config2.blitColumns;
                     int rows = Config2.blitRows;
                     int tileWidth = width / columns;
                     int tileHeight = height / rows;
                     int tileX = 0;
                     int tileY = 0;

                     for(int column = 0; column < columns; ++column) {
                        for(int row = 0; row < rows; ++row) {
                           if(Config2.rotateClockwise) {
                              ByteUtil.drawImageRegion(backBuffer2, tileX, tileY, tileWidth, tileHeight, 6, tileY, width - (tileWidth + tileX), 20);
                           } else {
                              // With transform 5 (TRANS_ROT90) the tile lands at (height - tileY -
                              // tileHeight, tileX) instead.
                              ByteUtil.drawImageRegion(backBuffer2, tileX, tileY, tileWidth, tileHeight, 5, height - (tileY + tileHeight), tileX, 20);
                           }

                           tileY += tileHeight;
                        }

                        tileX += tileWidth;
                        tileY = 0;
                     }
                  } else if(Config2.rotateClockwise) {
                     ByteUtil.drawImageRegion(backBuffer2, 0, 0, width, height, 6, 0, 0, 20);
                  } else {
                     ByteUtil.drawImageRegion(backBuffer2, 0, 0, width, height, 5, 0, 0, 20);
                  }
               } else {
                  graphics.drawImage(backBuffer2, 0, 0, 20);
               }
            }
         } catch (Exception e) {
            state = -1;
         }

         if(Config2.minFreeMemory > 0 && Config2.maxTotalMemory > 0) {
            if(Runtime.getRuntime().totalMemory() > Config2.maxTotalMemory && Runtime.getRuntime().freeMemory() < Config2.minFreeMemory) {
               ;
            }
         } else if(Config2.maxTotalMemory > 0 && Runtime.getRuntime().totalMemory() > Config2.maxTotalMemory || Config2.minFreeMemory <= 0 || Runtime.getRuntime().freeMemory() < Config2.minFreeMemory) {
            ;
         }

         // Frame finished: clearing the guard lets the next paint draw, and screenGraphics no
         // longer refers to the platform Graphics.
         firstFrame = false;
         screenGraphics = null;
         if(Config2.profiling) {
            if(profileSections) {
               ProfilerRenderer.endSection("RENDER");
            }

            ProfilerRenderer.endFrame();
         }

         if(Config2.debugConsole) {
            DebugConsole.drawDebugConsole();
         }

      }
   }

   /**
    * Returns the Graphics passed to render, or null outside render.
    */
   static final Graphics currentScreenGraphics() {
      return screenGraphics;
   }

   /**
    * In single-key mode, pressing a different key first sends a release for the previous one, so
    * at most one key is held at a time.
    */
   protected void keyPressed(int keyCode) {
      if(Config2.singleKeyMode) {
         if(lastKeyCode2 != keyCode && lastKeyCode2 != -9999) {
            this.keyReleased(lastKeyCode2);
         }

         lastKeyCode2 = keyCode;
      }

      // Counter mode: a key already counted as held is ignored (auto-repeat); a key released since
      // the last frame (negative) restarts at 0; the counter then becomes 1, which beginFrame
      // reports as a fresh press.
      if(Config2.keyStateArrays) {
         lastKey = keyCode;
         byte index = this.keyToIndex(keyCode);
         // Key events before startLoop or after stopLoop find no arrays and are dropped.
         if(keyStatesPrev == null) {
            return;
         }

         if(keyStatesPrev[index] > 0) {
            return;
         }

         if(keyStatesPrev[index] < 0) {
            keyStatesPrev[index] = 0;
         }

         if(keyStatesPrev[index] < 126) {
            ++keyStatesPrev[index];
         }
      } else {
         lastKey = keyCode;
         // Mask mode: sets the key's bit in both the pressed and held masks; keyToIndex returns
         // 0..24, so the shift stays inside an int.
         int bit = 1 << this.keyToIndex(keyCode);
         pressedMask |= bit;
         heldMask |= bit;
      }

   }

   /**
    * Negating marks a release while keeping the hold length: a key held 5 frames becomes -5, which
    * beginFrame shows for one frame and then clears; a key not currently positive is left
    * unchanged.
    */
   protected void keyReleased(int keyCode) {
      if(Config2.singleKeyMode && keyCode == lastKeyCode2) {
         lastKeyCode2 = -9999;
      }

      if(Config2.keyStateArrays) {
         byte index = this.keyToIndex(keyCode);
         if(keyStatesPrev == null) {
            return;
         }

         if(keyStatesPrev[index] > 0) {
            keyStatesPrev[index] *= -1;
         }
      } else {
         int bit = 1 << this.keyToIndex(keyCode);
         releasedMask |= bit;
         heldMask &= ~bit;
      }

   }

   /**
    * Called once at the start of each drawn frame to publish the input gathered since the last
    * frame.
    */
   void beginFrame() {
      if(Config2.keyStateArrays) {
         lowestHeld = -1;
         firstPressed = -1;

         // Copies each live counter into keyStates, then advances it: negative becomes 0, 1
         // records firstPressed and pressTime and becomes 2, and higher values count up to 126.
         // Soft keys (index 18 and up) are negated at once unless Config2.holdSoftKeys, so they
         // read 1 for one frame and negative the next even while still held.
         for(int index = 0; index < keyCount; ++index) {
            keyStates[index] = keyStatesPrev[index];
            if(keyStatesPrev[index] != 0) {
               lowestHeld = index;
               if(keyStatesPrev[index] < 0) {
                  keyStatesPrev[index] = 0;
               } else if(keyStatesPrev[index] < 126) {
                  if(keyStatesPrev[index] == 1) {
                     firstPressed = index;
                     pressTime = now;
                  }

                  ++keyStatesPrev[index];
                  if(!Config2.holdSoftKeys && index >= 18) {
                     keyStatesPrev[index] *= -1;
                  }
               }
            }
         }
      } else {
         // Mask mode: this frame's pressed and released masks become the prev masks and the live
         // ones restart empty.
         prevPressedMask = pressedMask;
         prevReleasedMask = releasedMask;
         prevHeldMask = heldMask;
         pressedMask = 0;
         releasedMask = 0;
         pressTime = now;
      }

      // Integer.MAX_VALUE is never decreased, so that value keeps the reset running every frame
      // until something else lowers it.
      if(limitCountdown > 0) {
         if(Config2.measureFrameTime && limitCountdown != Integer.MAX_VALUE) {
            limitCountdown -= frameMs;
         }

         DebugConsole.resetFlags();
      }

   }

   /**
    * Looks the code up in keyMap first, then softKeyMap; unmapped codes, and any code while keyMap
    * is null, give index 0. With Config2.absoluteKeyCodes a negative code such as -6 is looked up
    * as 6.
    */
   byte keyToIndex(int keyCode) {
      if(Config2.absoluteKeyCodes && keyCode < 0) {
         keyCode *= -1;
      }

      Integer key = new Integer(keyCode);
      if(keyMap == null) {
         return (byte)0;
      } else {
         Integer index = (Integer)keyMap.get(key);
         if(index != null) {
            return index.byteValue();
         } else {
            Integer softIndex = (Integer)softKeyMap.get(key);
            return softIndex != null?softIndex.byteValue():(byte)0;
         }
      }
   }

   /**
    * Passes Integer.MAX_VALUE to DebugConsole.setTargetIndex.
    */
   static final void clearLimit() {
      DebugConsole.setTargetIndex(Integer.MAX_VALUE);
   }

   /**
    * Divides DebugConsole.toFixed of the angle's sine by its cosine, both taken from DebugConsole;
    * a zero cosine returns Integer.MAX_VALUE instead of dividing by zero.
    */
   static int calcDelay(int angle) {
      int cos = DebugConsole.fixedCosOf(angle);
      if(cos == 0) {
         return Integer.MAX_VALUE;
      } else {
         return DebugConsole.toFixed(DebugConsole.fixedSinOf(angle)) / cos;
      }
   }

   /**
    * Picks the quadrant from the signs of dx and dy and returns the axis angle directly when
    * either is zero; otherwise it passes that quadrant's angle range and the fixed-point slope dy
    * * FP_ONE / dx to MathResourceUtil.binarySearchIndex. For dx 2, dy 1 the range is 0..ANG90 and
    * the slope FP_HALF; dx and dy both 0 return 0.
    */
   static int angleFromSlope(int dx, int dy) {
      if(dx > 0) {
         if(dy > 0) {
            return MathResourceUtil.binarySearchIndex(0, ANG90, dy * FP_ONE / dx);
         } else if(dy == 0) {
            return 0;
         } else {
            return MathResourceUtil.binarySearchIndex(ANG270, ANG360, dy * FP_ONE / dx);
         }
      } else if(dx == 0) {
         if(dy > 0) {
            return ANG90;
         } else {
            return dy == 0?0:ANG270;
         }
      } else if(dy > 0) {
         return MathResourceUtil.binarySearchIndex(ANG90, ANG180, dy * FP_ONE / dx);
      } else if(dy == 0) {
         return ANG180;
      } else {
         return MathResourceUtil.binarySearchIndex(ANG180, ANG270, dy * FP_ONE / dx);
      }
   }

   /**
    * In-place quicksort of values[low..high], both ends inclusive, with the first element as pivot
    * and a hole-filling partition: elements move into the hole alternately from the right (smaller
    * than the pivot) and the left (larger), and the pivot drops into the last hole. For {3, 5, 1},
    * 1 fills index 0, 5 fills index 2 and 3 lands at index 1.
    */
   final static void sortInts(int[] values, int low, int high) {
      // start and end keep the original bounds for the recursive calls, because low and high are
      // used up by the partition.
      int start = low;
      int end = high;
      int pivot = values[low];

      while(low < high) {
         while(values[high] >= pivot && low < high) {
            --high;
         }

         if(low != high) {
            values[low] = values[high];
            ++low;
         }

         while(values[low] <= pivot && low < high) {
            ++low;
         }

         if(low != high) {
            values[high] = values[low];
            --high;
         }
      }

      values[low] = pivot;
      int middle = low;
      if(start < middle) {
         sortInts(values, start, middle - 1);
      }

      if(end > middle) {
         sortInts(values, middle + 1, end);
      }

   }

   /**
    * A failing close is ignored; the field is cleared and the read position reset either way.
    */
   static void closeStream() {
      if(streamIn != null) {
         try {
            streamIn.close();
         } catch (Exception e) {
            ;
         }

         streamIn = null;
      }

      streamPos = 0;
   }

   /**
    * Returns the open stream when the same name and part are asked for again; another part of the
    * same resource closes only the stream, and a different resource releases everything through
    * LzmaDecoder. Part 0 opens the plain name and reads the entry table; part n > 0 opens name +
    * "." + n and reads from position 0.
    */
   static InputStream openStreamEntry(String name, int index, byte[] buffer, int bufferSize) {
      lastStreamName = name;
      streamBuffer = buffer;
      streamBufferSize = bufferSize;
      if(resourceStream != null) {
         if(name != null && name.compareTo(resourceName) == 0) {
            if(streamIndex == index) {
               return resourceStream;
            }

            LzmaDecoder.closeStream();
         } else {
            LzmaDecoder.release();
         }
      }

      if(resourceStream == null) {
         try {
            if(index > 0) {
               name = name + "." + index;
            }

            InputStream stream = ResourceLoader.open(name);
            streamIndex = index;
            markSupported = stream.markSupported();
            if(index == 0) {
               resourceName = name;
               streamAvail = stream.available();
               // Header of part 0: a 16-bit little-endian entry count, then one 32-bit
               // little-endian offset per entry; bytes 03 00 give 3 entries and a 12-byte offset
               // table.
               int count = (stream.read() & 255) + ((stream.read() & 255) << 8);
               streamCount = (short)count;
               int tableBytes = count << 2;
               int headerSize = 2 + tableBytes;
               int dataSize = stream.available() - tableBytes;
               streamOffsets = new int[count];

               for(int entry = 0; entry < count; ++entry) {
                  int offset = (stream.read() & 255) + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
                  streamOffsets[entry] = offset;
               }

               // Reading starts at the first entry; with a count of 0 this index throws, the catch
               // below swallows it and resourceStream stays null.
               streamPos = streamOffsets[0];
            } else {
               streamPos = 0;
            }

            resourceStream = stream;
         } catch (Throwable e) {
            ;
         }
      }

      return resourceStream;
   }

   /**
    * Reads one whole entry into a new array: LzmaDecoder.skipToOffset gives its length, and when
    * the current part runs dry the next part (streamIndex + 1) is opened and reading goes on, so
    * an entry may span several part files. A failure after allocation returns the partly filled
    * array; one before returns null.
    */
   static byte[] readStreamBytes(String name, int entry, boolean close) {
      byte[] data = null;
      LzmaDecoder.openFile(name);

      try {
         int remaining = LzmaDecoder.skipToOffset(entry);
         InputStream stream = resourceStream;
         int available = stream.available();
         int offset = 0;
         data = new byte[remaining];

         while(remaining > 0) {
            // Each read asks for no more than the current part reported available, so it stops at
            // the part boundary.
            int read = LzmaDecoder.readStream(stream, data, offset, Math.min(remaining, available));
            offset += read;
            streamPos += read;
            remaining -= read;
            if(remaining == 0 || read == -1) {
               break;
            }

            stream = LzmaDecoder.openEntry(name, streamIndex + 1);
            available = stream.available();
         }
      } catch (Throwable e) {
         ;
      }

      if(close) {
         LzmaDecoder.closeStream();
      }

      return data;
   }

   /**
    * Opens a gzip-compressed class-path resource; when GameCanvas.gunzipStream returns null, the
    * net.rim GZIPInputStream decompresses it instead.
    */
   InputStream openResourceStream(String name) throws java.io.IOException {
      InputStream stream = GameCanvas.gunzipStream("".getClass().getResourceAsStream(name));
      if(stream == null) {
         stream = new GZIPInputStream("".getClass().getResourceAsStream(name));
      }

      return stream;
   }

   /**
    * Sets an opaque colour on currentGraphics from 0..255 components; the components are not
    * masked, so larger values spill into the neighbouring channel.
    */
   static final void setRgb(int red, int green, int blue) {
      currentGraphics.setColor(0xff000000 | red << 16 | green << 8 | blue);
   }

   static final void setColorIndex(Graphics graphics, int color) {
      graphics.setColor(color);
   }

   static final void setColorRgb(Graphics graphics, int red, int green, int blue) {
      graphics.setColor(red << 16 | green << 8 | blue);
   }

   static final Font getFont() {
      return currentGraphics.getFont();
   }

   static final int getClipX(Graphics graphics) {
      return clipXFor(graphics, true);
   }

   /**
    * With a software target active the clip comes from ClipState instead of the Graphics; under
    * rotateScreen with rotate true the logical x is the physical y, because the picture is drawn
    * turned a quarter.
    */
   static final int clipXFor(Graphics graphics, boolean rotate) {
      if(Config2.softwareTarget && ClipState.target != null) {
         return Config2.rotateScreen && rotate?ClipState.clipY:ClipState.clipX;
      } else {
         return Config2.rotateScreen && rotate?graphics.getClipY():graphics.getClipX();
      }
   }

   static final int getClipY(Graphics graphics) {
      return getClipYSwapped(graphics, true);
   }

   /**
    * Inverse of the mapping in setClipRect: logical y is viewHeight - physical x - physical width.
    * With viewHeight 240 and a physical clip at x 180 with width 40, the logical y is 20.
    */
   static final int getClipYSwapped(Graphics graphics, boolean rotate) {
      if(Config2.softwareTarget && ClipState.target != null) {
         return Config2.rotateScreen && rotate?GraphicsHelper.getViewHeight() - ClipState.clipX - ClipState.clipWidth:ClipState.clipY;
      } else {
         return Config2.rotateScreen && rotate?GraphicsHelper.getViewHeight() - graphics.getClipX() - graphics.getClipWidth():graphics.getClipY();
      }
   }

   static final int getClipWidth(Graphics graphics) {
      return clipWidthFor(graphics, true);
   }

   static final int clipWidthFor(Graphics graphics, boolean rotate) {
      if(Config2.softwareTarget && ClipState.target != null) {
         return Config2.rotateScreen && rotate?ClipState.clipHeight:ClipState.clipWidth;
      } else {
         return Config2.rotateScreen && rotate?graphics.getClipHeight():graphics.getClipWidth();
      }
   }

   static final int getClipHeight(Graphics graphics) {
      return clipHeightFor(graphics, true);
   }

   static final int clipHeightFor(Graphics graphics, boolean rotate) {
      if(Config2.softwareTarget && ClipState.target != null) {
         return Config2.rotateScreen && rotate?ClipState.clipWidth:ClipState.clipHeight;
      } else {
         return Config2.rotateScreen && rotate?graphics.getClipWidth():graphics.getClipHeight();
      }
   }

   static final void setClipRectAuto(Graphics graphics, int x, int y, int width, int height) {
      setClipRect(graphics, x, y, width, height, true);
   }

   /**
    * Intersects the clip with the rectangle, as MIDP clipRect does, after mapping logical to
    * physical under rotation: x becomes viewHeight - y - height, y becomes x, and width and height
    * swap. With viewHeight 240, (10, 20, 30, 40) becomes (180, 10, 40, 30).
    */
   static final void setClipRect(Graphics graphics, int x, int y, int width, int height, boolean rotate) {
      if(Config2.rotateScreen && rotate) {
         int oldX = x;
         x = GraphicsHelper.getViewHeight() - y - height;
         y = oldX;
         int oldWidth = width;
         width = height;
         height = oldWidth;
      }

      if(Config2.softwareTarget && ClipState.target != null) {
         // Sizes are turned into right and bottom edges, the larger left/top and smaller
         // right/bottom are kept, and sizes are rebuilt: clip (0, 0, 100, 100) with (50, 60, 100,
         // 100) gives (50, 60, 50, 40). A rectangle that does not overlap leaves a zero or
         // negative size.
         ClipState.clipWidth += ClipState.clipX;
         ClipState.clipHeight += ClipState.clipY;
         int right = width + x;
         int bottom = height + y;
         ClipState.clipX = ClipState.clipX > x?ClipState.clipX:x;
         ClipState.clipY = ClipState.clipY > y?ClipState.clipY:y;
         ClipState.clipWidth = ClipState.clipWidth < right?ClipState.clipWidth:right;
         ClipState.clipHeight = ClipState.clipHeight < bottom?ClipState.clipHeight:bottom;
         ClipState.clipWidth -= ClipState.clipX;
         ClipState.clipHeight -= ClipState.clipY;
      } else {
         GameCanvas.setClipRect(graphics, x, y, width, height);
      }

   }

   static final void setClipRectExact(Graphics graphics, int x, int y, int width, int height) {
      setClipRectRaw(graphics, x, y, width, height, true);
   }

   /**
    * Replaces the clip outright rather than intersecting; the rotation mapping of setClipRect runs
    * first, then ClipState scaling when enabled.
    */
   static final void setClipRectRaw(Graphics graphics, int x, int y, int width, int height, boolean rotate) {
      if(Config2.rotateScreen && rotate) {
         int oldX = x;
         x = GraphicsHelper.getViewHeight() - y - height;
         y = oldX;
         int oldWidth = width;
         width = height;
         height = oldWidth;
      }

      if(Config2.scaledCoords && ClipState.scaled) {
         x = PngWriter.scaleCoord(x);
         y = ClipState.scaleY(y);
         width = PngWriter.scaleCoord(width);
         height = ClipState.scaleY(height);
      }

      if(Config2.softwareTarget && ClipState.target != null) {
         ClipState.clipX = x;
         ClipState.clipY = y;
         ClipState.clipWidth = width;
         ClipState.clipHeight = height;
      } else {
         graphics.setClip(x, y, width, height);
         // With Config2.reapplyClip the same rectangle is also passed to GameCanvas.setClipRect
         // after setClip.
         if(Config2.reapplyClip) {
            GameCanvas.setClipRect(graphics, x, y, width, height);
         }
      }

   }

   /**
    * A point maps under rotation to (viewHeight - y - 1, x); the - 1 appears because a point has
    * no height, unlike the rectangle mapping. The software target draws the line with full alpha
    * and without ClipState scaling; otherwise the ends are scaled and, with sortLineEnds, ordered
    * so y1 <= y2.
    */
   static final void drawLineClipped(Graphics graphics, int x1, int y1, int x2, int y2) {
      if(Config2.rotateScreen) {
         int oldX1 = x1;
         x1 = GraphicsHelper.getViewHeight() - y1 - 1;
         y1 = oldX1;
         int oldX2 = x2;
         x2 = GraphicsHelper.getViewHeight() - y2 - 1;
         y2 = oldX2;
      }

      if(Config2.softwareTarget && ClipState.target != null) {
         ClipState.drawLine(ClipState.target, ClipState.targetWidth, ClipState.targetHeight, ClipState.targetStride, x1, y1, x2, y2, 0xff000000 | graphics.getColor());
      } else {
         if(Config2.scaledCoords && ClipState.scaled) {
            x1 = PngWriter.scaleCoord(x1);
            y1 = ClipState.scaleY(y1);
            x2 = PngWriter.scaleCoord(x2);
            y2 = ClipState.scaleY(y2);
         }

         if(Config2.sortLineEnds && y1 > y2) {
            int swapX = x1;
            x1 = x2;
            x2 = swapX;
            int swapY = y1;
            y1 = y2;
            y2 = swapY;
         }

         graphics.drawLine(x1, y1, x2, y2);
      }

   }

   /**
    * Order matters: rotation first, then scaling, then the software or Graphics fill. The
    * fillViaImage route fills a new mutable image and draws it, allocating one image per call.
    */
   static final void fillRectClipped(Graphics graphics, int x, int y, int width, int height) {
      if(Config2.rotateScreen) {
         int oldX = x;
         x = GraphicsHelper.getViewHeight() - y - height;
         y = oldX;
         int oldWidth = width;
         width = height;
         height = oldWidth;
      }

      if(Config2.scaledCoords && ClipState.scaled) {
         x = PngWriter.scaleCoord(x);
         y = ClipState.scaleY(y);
         width = PngWriter.scaleCoord(width);
         height = ClipState.scaleY(height);
      }

      if(Config2.softwareTarget && ClipState.target != null) {
         PixelCanvas.fillRectBlend(ClipState.target, ClipState.targetWidth, ClipState.targetHeight, ClipState.targetStride, x, y, width, height, 0xff000000 | graphics.getColor());
      } else if(Config2.fillViaImage) {
         Image image = Image.createImage(width, height);
         Graphics imageGraphics = image.getGraphics();
         imageGraphics.setColor(graphics.getColor());
         imageGraphics.fillRect(0, 0, width, height);
         graphics.drawImage(image, x, y, 0);
      } else {
         graphics.fillRect(x, y, width, height);
      }
   }

   /**
    * Rotation here uses screenHeight - y - height - 1 rather than the view height that the other
    * rectangle helpers use.
    */
   static final void drawRectClipped(Graphics graphics, int x, int y, int width, int height) {
      if(Config2.rotateScreen) {
         int oldX = x;
         x = screenHeight - y - height - 1;
         y = oldX;
         int oldWidth = width;
         width = height;
         height = oldWidth;
      }

      if(Config2.scaledCoords && ClipState.scaled) {
         x = PngWriter.scaleCoord(x);
         y = ClipState.scaleY(y);
         width = PngWriter.scaleCoord(width);
         height = ClipState.scaleY(height);
      }

      if(Config2.softwareTarget && ClipState.target != null) {
         PixelCanvas.drawBorder(ClipState.target, ClipState.targetWidth, ClipState.targetHeight, ClipState.targetStride, x, y, width, height, 0xff000000 | graphics.getColor());
      } else {
         graphics.drawRect(x, y, width, height);
      }

   }

   /**
    * Turning the screen also turns the arc, so 90 degrees are taken off startAngle; there is no
    * software-target route, so the arc always goes to the Graphics.
    */
   static final void fillArcClipped(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
      if(Config2.rotateScreen) {
         int oldX = x;
         x = GraphicsHelper.getViewHeight() - y - height;
         y = oldX;
         int oldWidth = width;
         width = height;
         height = oldWidth;
         startAngle -= 90;
      }

      if(Config2.scaledCoords && ClipState.scaled) {
         x = PngWriter.scaleCoord(x);
         y = ClipState.scaleY(y);
         width = PngWriter.scaleCoord(width);
         height = ClipState.scaleY(height);
      }

      graphics.fillArc(x, y, width, height, startAngle, arcAngle);
   }

   static final void drawArcClipped(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
      if(Config2.rotateScreen) {
         int oldX = x;
         x = GraphicsHelper.getViewHeight() - y - height;
         y = oldX;
         int oldWidth = width;
         width = height;
         height = oldWidth;
         startAngle -= 90;
      }

      if(Config2.scaledCoords && ClipState.scaled) {
         x = PngWriter.scaleCoord(x);
         y = ClipState.scaleY(y);
         width = PngWriter.scaleCoord(width);
         height = ClipState.scaleY(height);
      }

      graphics.drawArc(x, y, width, height, startAngle, arcAngle);
   }

   // replaces the VCENTER anchor bit with BASELINE
   static final int fixAlphaFlags(int anchor) {
      // For anchor 3 (HCENTER | VCENTER) the result is 0x41 (HCENTER | BASELINE); anchors without
      // the value-2 bit come back unchanged.
      if((anchor & 2) != 0) {
         int cleared = anchor & ~2;
         anchor = cleared | 0x40;
      }

      return anchor;
   }

   static final void drawImageClipped(Graphics graphics, Image image, int x, int y, int anchor) {
      drawImageTiled(graphics, image, x, y, anchor, true);
   }

   /**
    * Three routes: a software target copies the image in row strips through a pooled int buffer;
    * under Config2.tiledImages an image larger than maxTileWidth x maxTileHeight is clipped and
    * cut into tiles; anything else is one drawImage, turned through ByteUtil.drawImageRegion when
    * rotate is set. Errors in the single draw are swallowed so one bad image does not stop the
    * frame.
    */
   static final void drawImageTiled(Graphics graphics, Image image, int x, int y, int anchor, boolean rotate) {
      int imageWidth = 0;
      int imageHeight = 0;
      if(Config2.tiledImages) {
         imageWidth = image.getWidth();
         imageHeight = image.getHeight();
      }

      if(Config2.softwareTarget && ClipState.target != null) {
         int width = image.getWidth();
         int height = image.getHeight();
         // The software copy has no anchor support, so RIGHT (8), HCENTER (1), BOTTOM (32) and
         // VCENTER (2) are turned into a top-left position here.
         if((anchor & 8) == 8) {
            x -= width;
         } else if((anchor & 1) == 1) {
            x -= width >> 1;
         }

         if((anchor & 0x20) == 32) {
            y -= height;
         } else if((anchor & 2) == 2) {
            y -= height >> 1;
         }

         int[] buffer = BufferPool.getBuffer(null);
         // Rows per strip follow from the pool buffer: a 4096-int buffer and a 100-pixel-wide
         // image give 40, so a 90-row image goes in strips of 40, 40 and 10, and the loop ends
         // when the clamped strip size reaches 0. An image wider than the buffer gives 0 rows and
         // draws nothing.
         int rows = buffer.length / width;
         int rowY = 0;

         while(rows != 0) {
            rows = rows < height - rowY?rows:height - rowY;
            ByteUtil.readRgbPixels(image, buffer, 0, width, 0, rowY, width, rows);
            ByteUtil.drawRgbPixels(graphics, buffer, 0, width, x, y + rowY, width, rows, false);
            rowY += rows;
         }
      } else if(Config2.tiledImages && (imageWidth > Config2.maxTileWidth || imageHeight > Config2.maxTileHeight)) {
         if((anchor & 8) == 8) {
            x -= imageWidth;
         } else if((anchor & 1) == 1) {
            x -= imageWidth >> 1;
         }

         if((anchor & 0x20) == 32) {
            y -= imageHeight;
         } else if((anchor & 2) == 2) {
            y -= imageHeight >> 1;
         }

         int maxTileWidth = Config2.maxTileWidth;
         int maxTileHeight = Config2.maxTileHeight;
         int drawWidth = imageWidth;
         int drawHeight = imageHeight;
         int srcX = 0;
         int srcY = 0;
         int destX = x;
         int destY = y;
         int tileWidth = maxTileWidth;
         int tileHeight = maxTileHeight;
         int clipWidth;
         int clipLeft;
         int clipTop;
         int clipHeight;
         // Reading the clip through the rotating getters and combining them this way gives back
         // the physical clip: clipLeft works out to the physical clip x and clipTop to the
         // physical clip y, matching the unrotated destination coordinates.
         if(Config2.rotateScreen && !rotate) {
            clipWidth = getClipHeight(graphics);
            clipLeft = GraphicsHelper.getViewHeight() - getClipY(graphics) - clipWidth;
            clipTop = getClipX(graphics);
            clipHeight = getClipWidth(graphics);
         } else {
            clipLeft = getClipX(graphics);
            clipTop = getClipY(graphics);
            clipWidth = getClipWidth(graphics);
            clipHeight = getClipHeight(graphics);
         }

         // Trims the drawn area to the clip so no tile falls outside it: a 30-pixel overhang on
         // the left starts the source at x 30 and removes 30 from the width, while overhangs on
         // the right and bottom only shrink the size.
         if(clipLeft > destX) {
            srcX = clipLeft - destX;
            drawWidth -= srcX;
            destX = clipLeft;
         }

         if(clipLeft + clipWidth < destX + drawWidth) {
            drawWidth -= destX + drawWidth - (clipLeft + clipWidth);
         }

         if(clipTop > destY) {
            srcY = clipTop - destY;
            drawHeight -= srcY;
            destY = clipTop;
         }

         if(clipTop + clipHeight < destY + drawHeight) {
            drawHeight -= destY + drawHeight - (clipTop + clipHeight);
         }

         if(drawWidth < tileWidth) {
            tileWidth = drawWidth;
         }

         if(drawHeight < tileHeight) {
            tileHeight = drawHeight;
         }

         int startTileWidth = tileWidth;
         int startSrcX = srcX;
         int startDrawWidth = drawWidth;
         int startDestX = destX;

         // Draws one row of tiles at a time, left to right; the last tile in a row or column is
         // narrowed to what is left, and the row values are restored from the start copies before
         // the next row.
         while(drawHeight > 0) {
            while(drawWidth > 0) {
               drawSubImage(image, srcX, srcY, tileWidth, tileHeight, 0, destX, destY, 20, rotate);
               drawWidth -= tileWidth;
               srcX += tileWidth;
               destX += tileWidth;
               if(drawWidth < tileWidth) {
                  tileWidth = drawWidth;
               }
            }

            drawHeight -= tileHeight;
            srcY += tileHeight;
            destY += tileHeight;
            if(drawHeight < tileHeight) {
               tileHeight = drawHeight;
            }

            destX = startDestX;
            srcX = startSrcX;
            tileWidth = startTileWidth;
            drawWidth = startDrawWidth;
         }
      } else {
         try {
            if(Config2.rotateScreen && rotate) {
               ByteUtil.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
            } else {
               graphics.drawImage(image, x, y, anchor);
            }
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Draws an image region with a Sprite transform on currentGraphics, not on a Graphics
    * parameter. Under rotation the anchor bits turn a quarter (LEFT to TOP, RIGHT to BOTTOM, TOP
    * to RIGHT, BOTTOM to LEFT, HCENTER and VCENTER swapped), the transform gains a quarter turn,
    * and the point maps to (viewHeight - y, x).
    */
   static final void drawSubImage(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor, boolean rotate) {
      if(Config2.rotateScreen && rotate) {
         int rotatedAnchor = 0;
         if((anchor & 4) != 0) {
            rotatedAnchor |= 0x10;
         }

         if((anchor & 8) != 0) {
            rotatedAnchor |= 0x20;
         }

         if((anchor & 0x10) != 0) {
            rotatedAnchor |= 8;
         }

         if((anchor & 0x20) != 0) {
            rotatedAnchor |= 4;
         }

         if((anchor & 1) != 0) {
            rotatedAnchor |= 2;
         }

         if((anchor & 2) != 0) {
            rotatedAnchor |= 1;
         }

         // Transform steps: TRANS_NONE to TRANS_ROT90, ROT90 to ROT180, ROT180 to ROT270, ROT270
         // to TRANS_NONE, and TRANS_MIRROR to TRANS_MIRROR_ROT90; any other transform is left as
         // it is.
         if(transform == 0) {
            transform = 5;
         } else if(transform == 5) {
            transform = 3;
         } else if(transform == 3) {
            transform = 6;
         } else if(transform == 6) {
            transform = 0;
         } else if(transform == 2) {
            transform = 7;
         }

         int oldX = x;
         x = GraphicsHelper.getViewHeight() - y;
         y = oldX;
         anchor = rotatedAnchor;
      }

      // Clamps the source rectangle into the image: srcX -5 with width 20 becomes srcX 0 with
      // width 15, and a region that ends up empty draws nothing.
      if(Config2.clampSubImage) {
         if(srcX < 0) {
            width += srcX;
            srcX = 0;
         }

         if(srcX + width >= image.getWidth()) {
            width += image.getWidth() - (srcX + width);
         }

         if(srcY < 0) {
            height += srcY;
            srcY = 0;
         }

         if(srcY + height >= image.getHeight()) {
            height += image.getHeight() - (srcY + height);
         }

         if(height <= 0 || width <= 0) {
            return;
         }
      }

      // For TRANS_ROT90, TRANS_ROT270 and TRANS_MIRROR_ROT90 the anchor is applied here with the
      // swapped size (the drawn width is the source height), and the draw then uses TOP | LEFT
      // (20).
      if(Config2.adjustRotatedAnchor && (transform == 5 || transform == 6 || transform == 7)) {
         int rotatedWidth = height;
         int rotatedHeight = width;
         if((anchor & 8) != 0) {
            x -= rotatedWidth;
         } else if((anchor & 1) != 0) {
            x -= rotatedWidth >> 1;
         }

         if((anchor & 0x20) != 0) {
            y -= rotatedHeight;
         }

         if((anchor & 2) != 0) {
            y -= rotatedHeight >> 1;
         }

         anchor = 20;
      }

      // copySubImage makes a transformed copy with Image.createImage before drawing it, instead of
      // drawing the region directly; exceptions from either route are swallowed.
      try {
         if(Config2.copySubImage) {
            Image region = Image.createImage(image, srcX, srcY, width, height, transform);
            currentGraphics.drawImage(region, x, y, anchor);
         } else {
            GameCanvas.drawImageRegion(currentGraphics, image, srcX, srcY, width, height, transform, x, y, anchor);
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * The outline lines go through drawLineClipped, which rotates on its own, so they are drawn
    * before the fill coordinates are rotated here; the fill is not scaled and has no
    * software-target route.
    */
   static final void fillTriangleClipped(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
      if(Config2.outlineTriangles) {
         drawLineClipped(graphics, x1, y1, x2, y2);
         drawLineClipped(graphics, x1, y1, x3, y3);
         drawLineClipped(graphics, x3, y3, x2, y2);
      }

      if(Config2.rotateScreen) {
         int oldX1 = x1;
         x1 = GraphicsHelper.getViewHeight() - y1 - 1;
         y1 = oldX1;
         int oldX2 = x2;
         x2 = GraphicsHelper.getViewHeight() - y2 - 1;
         y2 = oldX2;
         int oldX3 = x3;
         x3 = GraphicsHelper.getViewHeight() - y3 - 1;
         y3 = oldX3;
      }

      graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   /**
    * Convenience form with no palette index (-1); drawPixelsIdx below then adds rotation turned
    * on.
    */
   static final void drawPixels(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean blend, int transform) {
      drawPixelsIdx(graphics, pixels, offset, scanLength, x, y, width, height, processAlpha, blend, transform, -1);
   }

   static final void drawPixelsIdx(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean blend, int transform, int paletteIndex) {
      drawPixelsFull(graphics, pixels, offset, scanLength, x, y, width, height, processAlpha, blend, transform, paletteIndex, true);
   }

   /**
    * Draws an ARGB array. Under rotation the transform gains a quarter turn: without the axis-swap
    * bit 4 that bit is simply added; with it, bit 4 is removed and the bits with values 2 and 1
    * are both flipped. The position maps to (viewHeight - y - h, x), where h is the drawn height,
    * which is the width when the axes were already swapped.
    */
   static final void drawPixelsFull(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean blend, int transform, int paletteIndex, boolean rotate) {
      if(Config2.rotateScreen && rotate) {
         int rotatedHeight = height;
         if((transform & 4) != 0) {
            rotatedHeight = width;
            int flags = transform & ~4;
            int flipped;
            if((flags & 2) != 0) {
               flipped = flags & ~2;
            } else {
               flipped = flags | 2;
            }

            if((flipped & 1) != 0) {
               transform = flipped & ~1;
            } else {
               transform = flipped | 1;
            }
         } else {
            transform |= 4;
         }

         int oldX = x;
         x = GraphicsHelper.getViewHeight() - y - rotatedHeight;
         y = oldX;
      }

      // Software target: PixelCanvas.blitRegion gets mode 3 plus the palette index for indexed
      // pixels, otherwise 2, 1 or 0 for blended, alpha-processed or opaque pixels.
      if(Config2.softwareTarget && ClipState.target != null) {
         if(Config2.indexedPixels && paletteIndex >= 0) {
            PixelCanvas.blitRegion(ClipState.target, ClipState.targetWidth, ClipState.targetHeight, ClipState.targetStride, x, y, pixels, width, height, 3, transform, paletteIndex);
         } else {
            PixelCanvas.blitRegion(ClipState.target, ClipState.targetWidth, ClipState.targetHeight, ClipState.targetStride, x, y, pixels, width, height, processAlpha?(blend?2:1):0, transform, -1);
         }
      } else {
         // The Graphics route applies the transform itself through PixelUtil.cropPixels; for
         // axis-swapping transforms width and height are exchanged first with scanLength following
         // the new width, and height is set back to the original width afterwards.
         if(transform != 0) {
            int savedWidth = 0;
            if((transform & 4) != 0) {
               savedWidth = width;
               width = height;
               height = scanLength;
               scanLength = width;
            }

            pixels = PixelUtil.cropPixels(pixels, width, height, transform);
            if((transform & 4) != 0) {
               height = savedWidth;
            }
         }

         // rgbViaImage draws through a temporary RGB image; with neither manual-clip flag the
         // array goes straight to GameCanvas.drawRgbOffset, optionally with the translation
         // removed and restored; otherwise rows are clipped by hand, against the screen for
         // frameGraphics and against the current clip for any other Graphics.
         if(Config2.rgbViaImage) {
            graphics.drawImage(ByteUtil.createRgbImage(pixels, width, height, processAlpha), x, y, 0);
         } else if(!Config2.manualRgbClip && !Config2.manualRgbClipAlways) {
            if(Config2.resetTranslate) {
               int translateX = graphics.getTranslateX();
               int translateY = graphics.getTranslateY();
               graphics.translate(-translateX, -translateY);
               GameCanvas.drawRgbOffset(graphics, pixels, offset, scanLength, x + translateX, y + translateY, width, height, processAlpha);
               graphics.translate(translateX, translateY);
            } else {
               GameCanvas.drawRgbOffset(graphics, pixels, offset, scanLength, x, y, width, height, processAlpha);
            }
         } else if(graphics == frameGraphics) {
            // offset % scanLength and offset / scanLength split the start offset into source
            // column and source row.
            drawPixelRowsDirect(graphics, pixels, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha, rotate);
         } else {
            drawPixelRowsClipped(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), pixels, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
         }

      }
   }

   /**
    * Clips against the physical screen; under rotation the limits are screen height by screen
    * width.
    */
   static final void drawPixelRowsDirect(Graphics graphics, int[] pixels, int scanLength, int srcX, int srcY, int x, int y, int width, int height, boolean processAlpha, boolean rotate) {
      if(Config2.rotateScreen && rotate) {
         drawPixelRowsClipped(graphics, GraphicsHelper.getScreenHeight(), GraphicsHelper.getScreenWidth(), pixels, scanLength, srcX, srcY, x, y, width, height, processAlpha);
      } else {
         drawPixelRowsClipped(graphics, GraphicsHelper.getScreenWidth(), GraphicsHelper.getScreenHeight(), pixels, scanLength, srcX, srcY, x, y, width, height, processAlpha);
      }

   }

   /**
    * Clips a pixel block by hand to 0..limitX and 0..limitY, moving the start offset with each
    * trimmed edge, then draws it, in chunks through a pooled buffer when Config2.chunkedRgb is on
    * and the offset is non-zero. Every return restores the translation removed at the start.
    */
   static final void drawPixelRowsClipped(Graphics graphics, int limitX, int limitY, int[] pixels, int scanLength, int srcX, int srcY, int x, int y, int width, int height, boolean processAlpha) {
      int translateX = 0;
      int translateY = 0;
      if(Config2.resetTranslate) {
         translateX = graphics.getTranslateX();
         translateY = graphics.getTranslateY();
         graphics.translate(-translateX, -translateY);
         x += translateX;
         y += translateY;
      }

      int offset = srcX + srcY * scanLength;
      if(graphics == frameGraphics || Config2.checkViewport) {
         // A block entirely outside returns without drawing; this clipping only runs for the frame
         // target or with checkViewport, and other Graphics get the block whole.
         if(x >= limitX || x + width <= 0 || y >= limitY || y + height <= 0) {
            if(Config2.resetTranslate) {
               graphics.translate(translateX, translateY);
            }

            return;
         }

         if(Config2.checkViewport) {
            int viewX = GraphicsHelper.getViewportX();
            int viewY = GraphicsHelper.getViewportY();
            int viewWidth = GraphicsHelper.getViewportWidth();
            int viewHeight = GraphicsHelper.getViewportHeight();
            if(viewX >= limitX || viewX + viewWidth <= 0 || viewY >= limitY || viewY + viewHeight <= 0) {
               if(Config2.resetTranslate) {
                  graphics.translate(translateX, translateY);
               }

               return;
            }
         }

         // A left edge at x -5 skips 5 source pixels (offset += 5) and shrinks width by 5; a top
         // edge above 0 skips whole rows, y * scanLength pixels each.
         if(x <= 0) {
            offset -= x;
            width += x;
            x = 0;
         }

         if(x + width >= limitX) {
            width = limitX - x;
         }

         if(y + height >= limitY) {
            height = limitY - y;
         }

         if(y <= 0) {
            offset -= y * scanLength;
            height += y;
            y = 0;
         }
      }

      if(Config2.chunkedRgb && offset > 0) {
         int[] buffer = BufferPool.getBuffer(pixels);
         if(buffer.length < pixels.length - offset) {
            // Pixels beyond what the buffer holds go in chunks of chunkRows full scan lines, and
            // the loop leaves the last chunk to the final draw: with height 25 and chunkRows 10
            // the loop draws two chunks and the last is trimmed from 10 to 5 rows; with height 20
            // the loop draws one and the final draw the other.
            int chunkRows = buffer.length / scanLength;
            int chunks = height / chunkRows + (height % chunkRows == 0?-1:0);
            int chunkSize = scanLength * chunkRows;
            int copyLength = chunkSize - offset % scanLength;
            int endY = y + height;

            while(chunks-- > 0) {
               System.arraycopy(pixels, offset, buffer, 0, copyLength);
               GameCanvas.drawRgbOffset(graphics, buffer, 0, scanLength, x, y, width, chunkRows, processAlpha);
               y += chunkRows;
               offset += chunkSize;
            }

            if(y + chunkRows > endY) {
               int excess = y + chunkRows - endY;
               chunkRows -= excess;
               copyLength -= scanLength * excess;
            }

            System.arraycopy(pixels, offset, buffer, 0, copyLength);
            height = chunkRows;
         } else {
            // The whole tail fits in the buffer, so it is copied once and drawn from offset 0.
            System.arraycopy(pixels, offset, buffer, 0, pixels.length - offset);
         }

         pixels = buffer;
         offset = 0;
      }

      GameCanvas.drawRgbOffset(graphics, pixels, offset, scanLength, x, y, width, height, processAlpha);
      if(Config2.resetTranslate) {
         graphics.translate(translateX, translateY);
      }

   }

   static final Image createImageFromBytes(byte[] data, int offset, int length) {
      return Config2.colorKeyImages?makeColorKeyedImage(Image.createImage(data, offset, length)):Image.createImage(data, offset, length);
   }

   /**
    * Makes 0xFF00FF pixels transparent: the source is drawn over a mutable image filled with
    * 0xFF00FF, the pixels are read back, any pixel whose RGB is 0xFF00FF becomes 0xFF00FF with
    * alpha 0, and an alpha-processed RGB image is built. Transparent source pixels show the fill
    * colour and so become transparent too; ClipState.primaryBuffer is reused when large enough.
    */
   static final Image makeColorKeyedImage(Image source) {
      int width = source.getWidth();
      int height = source.getHeight();
      int pixelCount = width * height;
      Image keyed = Image.createImage(width, height);
      Graphics keyedGraphics = keyed.getGraphics();
      keyedGraphics.setColor(16711935);
      keyedGraphics.fillRect(0, 0, width, height);
      keyedGraphics.drawImage(source, 0, 0, 0);
      int[] pixels = ClipState.primaryBuffer;
      if(pixels == null || pixels.length < pixelCount) {
         pixels = new int[width * height];
      }

      ByteUtil.readRgbPixels(keyed, pixels, 0, width, 0, 0, width, height);

      for(int index = pixelCount - 1; index >= 0; --index) {
         if((pixels[index] & 0xffffff) == 16711935) {
            pixels[index] = 16711935;
         }
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   static final Image createImage(int width, int height) {
      return Image.createImage(width, height);
   }

   /**
    * Unpacks ints into bytes little-endian, four per int, so 0x04030201 gives 1, 2, 3, 4. With
    * withLength the last int is read as the byte count and bounds the output, and a count above
    * four times the array length returns null; a passed-in out array must be at least that long.
    */
   static byte[] intsToBytes(int[] values, boolean withLength, byte[] out) {
      int length = values.length << 2;
      if(withLength) {
         int storedLength = values[values.length - 1];
         if(storedLength > length) {
            return null;
         }

         length = storedLength;
      }

      if(out == null) {
         out = new byte[length];
      }

      for(int index = 0; index < length; ++index) {
         out[index] = (byte)(values[index >>> 2] >>> ((index & 3) << 3) & 0xff);
      }

      return out;
   }

   /**
    * Packs bytes little-endian into ints, rounding the count up: 5 bytes give 2 ints, byte 4 in
    * the low byte of the second. With withLength one more int holds the byte count (5 here), which
    * intsToBytes reads back. Bytes are ORed in, so a passed-in out array must be zero in the words
    * used.
    */
   static int[] bytesToInts(byte[] data, boolean withLength, int[] out) {
      int count = (data.length & 3) == 0?data.length >>> 2:(data.length >>> 2) + 1;
      if(withLength) {
         if(out == null) {
            out = new int[count + 1];
         }

         out[count] = data.length;
      } else if(out == null) {
         out = new int[count];
      }

      int length = data.length;

      for(int index = 0; index < length; ++index) {
         out[index >>> 2] |= (0xff & data[index]) << ((index & 3) << 3);
      }

      return out;
   }

   /**
    * Appends the byte length as a trailing int before enciphering, so decryption can cut off the
    * padding to whole ints: 5 bytes become 3 ints (2 of data, 1 of length) and 12 encrypted bytes.
    * Only the first 16 key bytes are used and a shorter key is padded with zeros; an empty array
    * comes back unchanged.
    */
   static byte[] teaEncryptBytes(byte[] data, byte[] key) {
      if(data.length == 0) {
         return data;
      }

      return intsToBytes(blockEncipher(bytesToInts(data, true, (int[])null), bytesToInts(key, false, (int[])null)), false, (byte[])null);
   }

   /**
    * Deciphers every int, then uses the trailing length to cut the result back to the original
    * byte count; a length larger than the data gives null, and null or empty input comes back
    * unchanged.
    */
   static byte[] teaDecryptBytes(byte[] data, byte[] key) {
      if(data != null && data.length != 0) {
         return intsToBytes(blockDecipher(bytesToInts(data, false, (int[])null), bytesToInts(key, false, (int[])null)), true, (byte[])null);
      }

      return data;
   }

   // XXTEA block encryption in place
   static int[] blockEncipher(int[] data, int[] key) {
      int last = data.length - 1;
      if(last < 1) {
         return data;
      }

      if(key.length < 4) {
         int[] paddedKey = new int[4];
         System.arraycopy(key, 0, paddedKey, 0, key.length);
         key = paddedKey;
      }

      int z = data[last];
      // The XXTEA delta 0x9E3779B9 written as a signed int; sum wraps modulo 2^32.
      int delta = -1640531527;
      int sum = 0;
      // Rounds fall as the block grows, 6 + 52 / n: 3 ints take 23 rounds and 53 or more take 6. A
      // one-int block (last 0) was already returned unchanged above.
      int rounds = 6 + 52 / (last + 1);

      while(rounds-- > 0) {
         sum += delta;
         int e = sum >>> 2 & 3;
         int p;
         for(p = 0; p < last; ++p) {
            int y = data[p + 1];
            // Each word is mixed with its neighbours: z is the word just updated (wrapping round
            // from the last) and y the next one; the key word is picked by p & 3 xor e, so only
            // key[0..3] are ever read.
            z = data[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
         }

         int y = data[0];
         z = data[last] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
      }

      return data;
   }

   // XXTEA block decryption in place
   static int[] blockDecipher(int[] data, int[] key) {
      int last = data.length - 1;
      if(last < 1) {
         return data;
      }

      if(key.length < 4) {
         int[] paddedKey = new int[4];
         System.arraycopy(key, 0, paddedKey, 0, key.length);
         key = paddedKey;
      }

      int y = data[0];
      int delta = -1640531527;

      // Starts at encryption's final sum, rounds * delta, and steps back until it wraps to 0,
      // undoing the rounds in reverse order; words are visited from last to first, the opposite of
      // encipher.
      for(int sum = (6 + 52 / (last + 1)) * delta; sum != 0; sum -= delta) {
         int e = sum >>> 2 & 3;
         int p;
         for(p = last; p > 0; --p) {
            int z = data[p - 1];
            y = data[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
         }

         int z = data[last];
         y = data[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
      }

      return data;
   }

   /**
    * Maps language indices 0..17 to two-letter codes; any other value gives null.
    */
   String localeCode(int language) {
      switch(language) {
      case 0:
         return "EN";
      case 1:
         return "DE";
      case 2:
         return "FR";
      case 3:
         return "IT";
      case 4:
         return "ES";
      case 5:
         return "BR";
      case 6:
         return "PT";
      case 7:
         return "JP";
      case 8:
         return "CN";
      case 9:
         return "KR";
      case 10:
         return "RU";
      case 11:
         return "TR";
      case 12:
         return "PL";
      case 13:
         return "CZ";
      case 14:
         return "NL";
      case 15:
         return "TH";
      case 16:
         return "VI";
      case 17:
         return "AR";
      default:
         return null;
      }
   }

   /**
    * With Config.cacheStrings, loads every string of a block into stringGrid; ids are index +
    * (block << Config.sectionShift), so with a shift of 8 string 5 of block 2 is id 517. The
    * block's recordGrid and byteRows entries are then dropped and GraphicsHelper's cache flushed;
    * a block whose count is 0 is left untouched.
    */
   static void loadStringBlock(int block) {
      if(Config.cacheStrings) {
         if(stringCounts[block] == 0) {
            return;
         }

         String[] strings = new String[stringCounts[block]];

         for(int index = 0; index < stringCounts[block]; ++index) {
            strings[index] = RecordStoreStrings.getString(index + (block << Config.sectionShift));
         }

         stringGrid[block] = strings;
         recordGrid[block] = null;
         byteRows[block] = null;
         GraphicsHelper.flushCache();
      }
   }

   /**
    * Hands both numbers to RecordStoreStrings.formatNumber with a single space as separator.
    */
   static String loadString(int first, int second) {
      return RecordStoreStrings.formatNumber(first, second, " ");
   }

   // replaces %s0 .. %s9 with the given arguments
   static String formatArgs(String format, String[] args) {
      // For "%s1 of %s0" with args {"3", "7"} the result is "7 of 3". A '%' not followed by s and
      // a digit, including a trailing '%' or a "%s" at the very end, is copied as it stands; the
      // digit must be a valid index into args.
      String result = "";
      // Without any '%' (character 37) the format itself is returned.
      if(format.indexOf(37) < 0) {
         return format;
      } else {
         int copyFrom = 0;
         int pos = 0;

         do {
            pos = format.indexOf(37, pos);
            if(pos >= 0 && pos != format.length() - 1) {
               if(format.charAt(pos + 1) == 's') {
                  int argIndex = -1;
                  if(pos + 2 < format.length()) {
                     argIndex = format.charAt(pos + 2) - 48;
                  }

                  if(argIndex >= 0 && argIndex <= 9) {
                     String prefix = result + format.substring(copyFrom, pos);
                     result = prefix + args[argIndex];
                     copyFrom = pos + 3;
                     pos = copyFrom;
                  } else {
                     ++pos;
                  }
               } else {
                  ++pos;
               }
            } else {
               result = result + format.substring(copyFrom);
               pos = -1;
            }
         } while(pos >= 0);

         return result;
      }
   }

   /**
    * A null or empty key string means no key (null key bytes); otherwise the key bytes come from
    * String.getBytes in the platform's default encoding.
    */
   static byte[] loadWithDefault(String name, String key) {
      byte[] keyBytes = null;
      if(!"".equals(key) && key != null) {
         keyBytes = key.getBytes();
      }

      return loadRecordData(name, keyBytes);
   }

   /**
    * Chunked storage counts stores named name0, name1, ... by opening each until one has no
    * records, summing the size of record 1 from the shared recordStore field, then reads every
    * chunk with RecordStoreStrings.readRecord and joins them. An exception while counting stops at
    * the chunks found so far, and no chunks gives null.
    */
   static byte[] loadRecordData(String name, byte[] key) {
      if(Config2.recordChunkSize > 0) {
         boolean done = false;
         int chunkCount = 0;
         int totalSize = 0;

         try {
            while(!done) {
               RecordStoreStrings.openRecordStore(name + chunkCount);
               if(recordStore.getNumRecords() > 0) {
                  totalSize += recordStore.getRecordSize(1);
                  ++chunkCount;
               } else {
                  done = true;
               }

               RecordStoreStrings.closeRecordStore();
            }
         } catch (Exception e) {
            ;
         }

         if(totalSize > 0) {
            byte[] data = new byte[totalSize];
            int offset = 0;

            for(int chunk = 0; chunk < chunkCount; ++chunk) {
               byte[] chunkData = RecordStoreStrings.readRecord(name + chunk, key);
               System.arraycopy(chunkData, 0, data, offset, chunkData.length);
               offset += chunkData.length;
            }

            return data;
         } else {
            return null;
         }
      } else {
         return RecordStoreStrings.readRecord(name, key);
      }
   }

   /**
    * Same key handling as loadWithDefault: null or empty means no key.
    */
   static void saveWithDefault(String name, byte[] data, String key) {
      byte[] keyBytes = null;
      if(!"".equals(key) && key != null) {
         keyBytes = key.getBytes();
      }

      saveRecordData(name, data, keyBytes);
   }

   static void saveRecordData(String name, byte[] data, byte[] key) {
      saveRecordSpan(name, data, 0, data.length, key);
   }

   /**
    * Chunked storage writes data in Config2.recordChunkSize pieces to name0, name1, ...: 2500
    * bytes with a chunk size of 1000 go to name0 (1000), name1 (1000) and name2 (500). It then
    * deletes name3, name4, ... until a delete throws, removing chunks left by a longer earlier
    * save, so loadRecordData finds exactly the new chunks.
    */
   static void saveRecordSpan(String name, byte[] data, int offset, int length, byte[] key) {
      if(Config2.recordChunkSize > 0) {
         int chunkOffset = 0;
         int remaining = data.length;

         int chunk = 0;
         for(; remaining > 0; ++chunk) {
            RecordStoreStrings.saveRecordRange(name + chunk, data, chunkOffset, Config2.recordChunkSize < remaining?Config2.recordChunkSize:remaining, key);
            chunkOffset += Config2.recordChunkSize;
            remaining -= Config2.recordChunkSize;
         }

         try {
            while(true) {
               RecordStore.deleteRecordStore(name + chunk++);
            }
         } catch (Exception e) {
            ;
         }
      } else {
         RecordStoreStrings.saveRecordRange(name, data, offset, length, key);
      }

   }

   /**
    * Rotates an indexed image by inverse mapping: for each pixel of the rotated bounding box it
    * steps a fixed-point source position (u, v) and looks the palette up, writing 0 where the
    * source falls outside. The box is filled one column at a time, moving outWidth ahead per row;
    * outW and outH get the box size, and the array is returned only when draw is false.
    */
   static final int[] drawRotatedBytes(Graphics graphics, byte[] indices, int[] palette, int[] out, int x, int y, int width, int height, int angle, int transform, boolean draw) {
      // An axis-swapping transform becomes 90 more degrees of angle, leaving only flips for
      // ClipState.transformIndices.
      if((transform & 4) != 0) {
         transform &= ~4;
         angle = MathResourceUtil.addInts(angle, DebugConsole.degreesToAngle(90));
      }

      if(transform != 0) {
         indices = ClipState.transformIndices(indices, width, height, transform);
         out = ClipState.getPixelBuffer(null, width, height);
      }

      int sin = DebugConsole.fixedSinOf(angle);
      int cos = DebugConsole.fixedCosOf(angle);
      // computeRotatedDelta writes into ClipState.tmpPoint, the same array it uses as scratch;
      // this works because it reads every corner before writing the result.
      computeRotatedDelta(sin, cos, width, height, ClipState.tmpPoint);
      int outWidth = ClipState.tmpPoint[0];
      int outHeight = ClipState.tmpPoint[1];
      int halfWidth = outWidth >> 1;
      int halfHeight = outHeight >> 1;
      // padX and padY centre the source in the larger box: a 14-wide box and a 10-wide source give
      // halfWidth 7 and padX 2, so centerX puts the source centre at column 5.
      int padX = outWidth - width >> 1;
      int padY = outHeight - height >> 1;
      int halfHeightSin = halfHeight * sin;
      int negHalfHeightCos = -halfHeight * cos;
      int halfWidthSin = halfWidth * sin;
      int halfWidthCos = halfWidth * cos;
      int centerX = halfWidth - padX;
      int centerY = halfHeight - padY;
      int columnU = -halfWidthCos;
      int columnV = -halfWidthSin;

      for(int column = 0; column < outWidth; ++column) {
         int u = columnU - halfHeightSin;
         int v = negHalfHeightCos - columnV;
         int outIndex = column;

         for(int row = 0; row < outHeight; ++row) {
            int srcX = centerX + DebugConsole.fixedRound(u);
            int srcY = centerY + DebugConsole.fixedRound(v);
            u += sin;
            v += cos;
            if(srcX >= 0 && srcY >= 0 && srcX < width && srcY < height) {
               out[outIndex] = palette[indices[srcY * width + srcX] & 0xff];
            } else {
               out[outIndex] = 0;
            }

            outIndex += outWidth;
         }

         columnU += cos;
         columnV += sin;
      }

      outW = outWidth;
      outH = outHeight;
      if(draw) {
         ColorFilters.drawPixels(graphics, out, 0, outWidth, x, y, outWidth, outHeight, true);
      }

      return draw?null:out;
   }

   /**
    * Scales an indexed image by percentages, clips it to the unrotated clip, and draws it in row
    * chunks sized to fit out. Sizes round up: 10 pixels at 125% is 12.5, giving 13, with a source
    * step of (10 << fixedShift) / 13. alpha < 0 draws palette colours as they are, otherwise one
    * of three alpha modes below applies; outW and outH keep the unclipped scaled size.
    */
   static final int[] drawScaledBytes(Graphics graphics, byte[] indices, int[] palette, int[] out, int x, int y, int srcWidth, int srcHeight, int scaleX, int scaleY, int alpha, boolean useColorKey, boolean useSourceAlpha, int transform, boolean draw) {
      int length = indices.length;
      int outIndex = 0;
      // The value-1 transform bit is handled by reversing the column step; other flips are baked
      // into the indices first, and an axis-swapping transform goes entirely to the indices with
      // width and height exchanged.
      int indexTransform = transform & ~1;
      if((transform & 4) != 0) {
         indexTransform = transform;
         transform = 0;
      }

      if(indexTransform != 0) {
         if((indexTransform & 4) != 0) {
            regionW = srcHeight;
            regionH = srcWidth;
            srcWidth = regionW;
            srcHeight = regionH;
         }

         indices = ClipState.transformIndices(indices, srcWidth, srcHeight, indexTransform);
         out = ClipState.getPixelBuffer(null, srcWidth, srcHeight);
      }

      int scaledWidth = srcWidth * scaleX / 100 + (srcWidth * scaleX % 100 != 0?1:0);
      int scaledHeight = srcHeight * scaleY / 100 + (srcHeight * scaleY % 100 != 0?1:0);
      outW = scaledWidth;
      outH = scaledHeight;
      if(scaledWidth > 0 && scaledHeight > 0) {
         int stepX = (srcWidth << Config2.fixedShift) / scaledWidth;
         int stepY = (srcHeight << Config2.fixedShift) / scaledHeight;
         int clipLeft = clipXFor(graphics, false);
         int clipTop = getClipYSwapped(graphics, false);
         int clipWidth = clipWidthFor(graphics, false);
         int clipHeight = clipHeightFor(graphics, false);
         int fullWidth = scaledWidth;
         int skipX = 0;
         int endX = scaledWidth;
         int skipY = 0;
         // skipX and skipY count the output columns and rows cut at the left and top, endX is one
         // past the last output column kept, and a rectangle clipped to nothing returns null.
         if(x < clipLeft) {
            scaledWidth -= clipLeft - x;
            if(scaledWidth <= 0) {
               return null;
            }

            skipX = clipLeft - x;
            x = clipLeft;
         }

         if(y < clipTop) {
            scaledHeight -= clipTop - y;
            if(scaledHeight <= 0) {
               return null;
            }

            skipY = clipTop - y;
            y = clipTop;
         }

         if(x + scaledWidth > clipLeft + clipWidth) {
            scaledWidth = clipLeft + clipWidth - x;
            if(scaledWidth <= 0) {
               return null;
            }

            endX = skipX + scaledWidth;
         }

         if(y + scaledHeight > clipTop + clipHeight) {
            scaledHeight = clipTop + clipHeight - y;
            if(scaledHeight <= 0) {
               return null;
            }
         }

         // How many output rows fit in out at once; a clipped width larger than out returns null.
         int rowsPerChunk = out.length / scaledWidth;
         if(rowsPerChunk <= 0) {
            return null;
         }

         int rowsLeft = rowsPerChunk;
         int drawY = y;
         // Opaque path: rows are produced bottom up and each row right to left, filling out
         // backwards, so the first chunk drawn is the partial one at the bottom. With 25 rows and
         // 10 per chunk, 5 rows are drawn at y + 20, then 10 at y + 10, then 10 at y.
         if(alpha < 0) {
            int chunkSize = rowsPerChunk * scaledWidth;
            int srcStart;
            int srcStep;
            // Because columns run right to left, a positive step from the mirrored end gives the
            // flipped image, and a negative step from endX - 1 the unflipped one.
            if((transform & 1) != 0) {
               srcStart = (fullWidth - endX) * stepX;
               srcStep = stepX;
            } else {
               srcStart = (endX - 1) * stepX;
               srcStep = -stepX;
            }

            int rowsInChunk = scaledHeight - scaledHeight / rowsPerChunk * rowsPerChunk;
            if(rowsInChunk == 0) {
               rowsInChunk = rowsPerChunk;
            }

            int chunkRows = rowsInChunk;
            int outPos = rowsInChunk * scaledWidth;
            int chunkY = y + scaledHeight - rowsInChunk;
            int row = scaledHeight;
            int srcRowFixed = (row + skipY) * stepY;

            while(--row >= 0) {
               srcRowFixed -= stepY;
               int srcPos = ((srcRowFixed >> Config2.fixedShift) * srcWidth << Config2.fixedShift) + srcStart;
               int column = endX;

               while(--column >= skipX) {
                  --outPos;
                  out[outPos] = palette[indices[srcPos >> Config2.fixedShift] & 0xff];
                  srcPos += srcStep;
               }

               if(--rowsInChunk == 0) {
                  if(draw) {
                     // useColorKey decides whether these chunks are drawn with alpha processing.
                     ColorFilters.drawPixels(graphics, out, 0, scaledWidth, x, chunkY, scaledWidth, chunkRows, useColorKey);
                  }

                  chunkRows = rowsPerChunk;
                  chunkY -= rowsPerChunk;
                  rowsInChunk = rowsPerChunk;
                  outPos = chunkSize;
               }
            }
         } else {
            int srcStart;
            int srcStep;
            if((transform & 1) != 0) {
               srcStart = (fullWidth - skipX - 1) * stepX;
               srcStep = -stepX;
            } else {
               srcStart = skipX * stepX;
               srcStep = stepX;
            }

            boolean processAlpha;
            // Constant alpha: every pixel's palette alpha is replaced by alpha & 0xff.
            if(!useSourceAlpha && !useColorKey) {
               processAlpha = true;
               int alphaBits = (alpha & 0xff) << 24;
               int row = 0;
               int srcRowFixed = skipY * stepY;

               while(row < scaledHeight) {
                  int rowBase = (srcRowFixed >> Config2.fixedShift) * srcWidth;
                  int column = 0;
                  int srcColumnFixed = srcStart;

                  while(column < scaledWidth) {
                     int index = rowBase + (srcColumnFixed >> Config2.fixedShift);
                     out[outIndex++] = alphaBits | palette[indices[index] & 0xff] & 0xffffff;
                     ++column;
                     srcColumnFixed += srcStep;
                  }

                  if(--rowsLeft == 0) {
                     if(draw) {
                        ColorFilters.drawPixels(graphics, out, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, processAlpha);
                     }

                     drawY += rowsPerChunk;
                     rowsLeft = rowsPerChunk;
                     outIndex = 0;
                  }

                  ++row;
                  srcRowFixed += stepY;
               }
            } else if(!useSourceAlpha && useColorKey) {
               // Colour key: pixels whose palette RGB is 0xFF00FF or 0 become fully transparent,
               // the rest get the constant alpha.
               processAlpha = true;
               int alphaBits = (alpha & 0xff) << 24;
               int row = 0;
               int srcRowFixed = skipY * stepY;

               while(row < scaledHeight) {
                  int rowBase = (srcRowFixed >> Config2.fixedShift) * srcWidth;
                  int column = 0;
                  int srcColumnFixed = srcStart;

                  while(column < scaledWidth) {
                     int color = palette[indices[rowBase + (srcColumnFixed >> Config2.fixedShift)] & 0xff] & 0xffffff;
                     if(color != 16711935 && color != 0) {
                        out[outIndex++] = alphaBits | color;
                     } else {
                        out[outIndex++] = 0;
                     }

                     ++column;
                     srcColumnFixed += srcStep;
                  }

                  if(--rowsLeft == 0) {
                     if(draw) {
                        ColorFilters.drawPixels(graphics, out, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, processAlpha);
                     }

                     drawY += rowsPerChunk;
                     rowsLeft = rowsPerChunk;
                     outIndex = 0;
                  }

                  ++row;
                  srcRowFixed += stepY;
               }
            } else {
               processAlpha = true;
               int row = 0;
               int srcRowFixed = skipY * stepY;

               while(row < scaledHeight) {
                  int rowBase = (srcRowFixed >> Config2.fixedShift) * srcWidth;
                  int column = 0;
                  int srcColumnFixed = srcStart;

                  while(column < scaledWidth) {
                     int index = rowBase + (srcColumnFixed >> Config2.fixedShift);
                     // Source alpha scaled by alpha: (paletteAlpha * alpha) >> 8, so a palette
                     // alpha of 255 at alpha 128 gives 127.
                     int alphaBits = ((palette[indices[index] & 0xff] >> 24 & 0xff) * alpha >> 8 & 0xff & 0xff) << 24;
                     out[outIndex++] = alphaBits | palette[indices[index] & 0xff] & 0xffffff;
                     ++column;
                     srcColumnFixed += srcStep;
                  }

                  if(--rowsLeft == 0) {
                     if(draw) {
                        ColorFilters.drawPixels(graphics, out, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, processAlpha);
                     }

                     drawY += rowsPerChunk;
                     rowsLeft = rowsPerChunk;
                     outIndex = 0;
                  }

                  ++row;
                  srcRowFixed += stepY;
               }
            }

            // Rows left after the last full chunk are drawn here; rowsPerChunk - rowsLeft is how
            // many are pending.
            if(draw && rowsLeft != rowsPerChunk) {
               ColorFilters.drawPixels(graphics, out, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk - rowsLeft, processAlpha);
            }
         }

         return draw?null:out;
      }

      return null;
   }

   // fills columns of a skewed quad; returns the advanced fixed-point source position
   static int fillSkewColumns(int[] dst, byte[] indices, int[] palette, int stride, int columnHeight, int srcWidth, int srcHeight, int srcPosFixed, int startX, int endX, int top, int bottom, int topFixed, int bottomFixed, int srcStep, int topStep, int bottomStep) {
      // Fills columns startX..endX - 1 of a skewed quad into dst: each column gets source column
      // srcPos stretched between its rounded top and bottom edges, with rows outside that span set
      // to 0, and the edges and source position then advance by their steps. Normally columns sit
      // side by side with stride; under rotateScreen each column is a run of columnHeight written
      // bottom to top.
      int srcPos = srcPosFixed >> Config2.fixedShift;
      int outPos = 0;
      int topPixel = DebugConsole.fixedRound(topFixed);
      int bottomPixel = DebugConsole.fixedRound(bottomFixed);

      for(int column = startX; column < endX; ++column) {
         if(bottomPixel >= top && topPixel < bottom) {
            if(Config2.rotateScreen) {
               int rowStart = (column - startX) * columnHeight;
               int pos = rowStart;

               for(int n = bottom - bottomPixel - 1; n >= 0; --n) {
                  dst[pos++] = 0;
               }

               outPos = rowStart + columnHeight;

               for(int n = topPixel - top - 1; n >= 0; --n) {
                  --outPos;
                  dst[outPos] = 0;
               }

               --outPos;
            } else {
               int pos = column - startX;

               for(int n = topPixel - top - 1; n >= 0; --n) {
                  dst[pos] = 0;
                  pos += stride;
               }

               int bottomPos = (columnHeight - 1) * stride + column - startX;

               for(int n = bottom - bottomPixel - 1; n >= 0; --n) {
                  dst[bottomPos] = 0;
                  bottomPos -= stride;
               }
            }

            if(topPixel < bottomPixel) {
               if(!Config2.rotateScreen) {
                  outPos = column - startX;
               }

               int v = 0;
               int lastRow = 0;
               // Vertical step spreads the full source height over the column's unclipped span, so
               // the texture stays attached to the edges however much of the column is visible.
               int vStep = DebugConsole.toFixed(srcHeight) / (bottomPixel - topPixel);
               // A top edge above the clip advances v by the rows skipped, keeping the texture
               // aligned.
               if(topPixel < top) {
                  v += vStep * (top - topPixel);
                  topPixel = top;
               } else if(!Config2.rotateScreen) {
                  outPos += stride * (topPixel - top);
               }

               if(bottomPixel > bottom) {
                  bottomPixel = bottom;
               }

               int color;
               if(Config2.rotateScreen) {
                  // Rotated sources are read transposed: column c of row r sits at c * srcHeight +
                  // (srcHeight - 1 - r).
                  int rowIndex = srcPos / srcWidth;
                  color = palette[indices[(srcPos - rowIndex * srcWidth) * srcHeight + (srcHeight - 1 - rowIndex)] & 0xff];
               } else {
                  color = palette[indices[srcPos] & 0xff];
               }

               for(; topPixel < bottomPixel; ++topPixel) {
                  int row = v >> Config2.fixedShift;
                  // The palette lookup is repeated only when the source row changes.
                  if(lastRow != row) {
                     srcPos += (row - lastRow) * srcWidth;
                     if(Config2.rotateScreen) {
                        int rowIndex = srcPos / srcWidth;
                        color = palette[indices[(srcPos - rowIndex * srcWidth) * srcHeight + (srcHeight - 1 - rowIndex)] & 0xff];
                     } else {
                        color = palette[indices[srcPos] & 0xff];
                     }

                     lastRow = row;
                  }

                  dst[outPos] = color;
                  if(Config2.rotateScreen) {
                     --outPos;
                  } else {
                     outPos += stride;
                  }

                  v += vStep;
               }
            }

            topFixed += topStep;
            bottomFixed += bottomStep;
            srcPosFixed += srcStep;
            topPixel = topFixed >> Config2.fixedShift;
            bottomPixel = bottomFixed >> Config2.fixedShift;
            srcPos = srcPosFixed >> Config2.fixedShift;
            // The source column is clamped into 0..srcWidth - 1 so rounding at the ends cannot
            // index outside the image.
            if(srcPos < 0) {
               srcPos = 0;
               srcPosFixed = 0;
            } else if(srcPos >= srcWidth) {
               srcPos = srcWidth - 1;
               srcPosFixed = srcPos << Config2.fixedShift;
            }
         }
      }

      return srcPosFixed;
   }

   /**
    * These wrappers expand palette indices into out through PixelRenderer.expandPalette and hand
    * the ARGB pixels to the matching ColorFilters routine.
    */
   static final int[] tintFromBytes(byte[] indices, int[] palette, int[] out, int count, int color, int amount, boolean alpha, boolean useAlpha) {
      return ColorFilters.tint(PixelRenderer.expandPalette(indices, palette, out), out, count, color, amount, alpha, useAlpha);
   }

   static final int[] scaleAlphaFromBytes(byte[] indices, int[] palette, int[] out, int count, int level, boolean alpha, boolean useAlpha) {
      return ColorFilters.scaleAlpha(PixelRenderer.expandPalette(indices, palette, out), out, count, level, -1, alpha, useAlpha);
   }

   static final int[] filterFromBytes(Graphics graphics, byte[] indices, int[] palette, int[] out, int x, int y, int width, int height, int transform, boolean useAlpha) {
      return ColorFilters.drawFiltered(graphics, PixelRenderer.expandPalette(indices, palette, out), out, x, y, width, height, transform, useAlpha);
   }

   static final int[] blendFromBytes(Graphics graphics, byte[] indices, int[] palette, int[] out, int count, int level, boolean alpha, boolean useAlpha) {
      return ColorFilters.drawBlended(graphics, PixelRenderer.expandPalette(indices, palette, out), out, count, level, alpha, useAlpha);
   }

   /**
    * Sets feature bit n. In a build with no effect layer, no effectsWithoutLayer and no software
    * target, enabling any of features 0..8 or 11 (mask 0x9ff) clears all of them again, so they
    * stay off there. Features 0..4 are also switched on in ColorFilters, and refresh asks
    * ColorFilters to refresh the effect.
    */
   final static void enableFeature(int feature, boolean refresh) {
      featureFlags |= 1 << feature;
      if(!EFFECT_LAYER && !Config2.effectsWithoutLayer && !Config2.softwareTarget && (1 << feature & 0x9ff) != 0) {
         featureFlags &= ~0x9ff;
      }

      if((1 << feature & 0x1f) != 0) {
         ColorFilters.enableEffect(feature);
      }

      if(feature == 14 && !Config2.feature14Enabled || feature == 13 && !Config2.feature13Enabled || feature == 12 && !Config2.feature12Enabled || feature == 9 && !Config2.feature9Enabled || feature == 17 && !Config2.feature17Enabled || feature == 10 && !Config2.feature10Enabled || feature == 5 && !Config2.feature5Enabled || feature == 6 && !Config2.feature6Enabled || feature == 7 && !Config2.feature7Enabled || feature == 8 && !Config2.feature8Enabled || feature != 15 || !Config2.feature15Enabled) {
         ;
      }

      if(refresh) {
         ColorFilters.refreshEffect(feature);
      }

   }

   /**
    * Feature 0 is cleared only when featureParams[0][3] is 3; otherwise that value is raised to at
    * least 2 and the bit stays set. Every other case clears the bit, turns a screen-layer effect
    * (0..4) off in ColorFilters, and for feature 1 drops layerPending.
    */
   final static void disableFeature(int feature, boolean refresh) {
      if(Config2.feature0Enabled && feature == 0 && featureParams[0][3] != 3) {
         if(featureParams[0][3] < 2) {
            featureParams[0][3] = 2;
         }
      } else {
         featureFlags &= ~(1 << feature);
         if((1 << feature & 0x1f) != 0) {
            ColorFilters.disableEffect(feature);
         }

         if(Config2.feature1Enabled && feature == 1) {
            layerPending = false;
         }
      }

      if(refresh) {
         ColorFilters.refreshEffect(feature);
      }

   }

   /**
    * Rotates (x, y) with fixed-point sine and cosine and rounds back to pixels through
    * DebugConsole.fixedRound; out may be ClipState.tmpPoint.
    */
   final static void rotatePoint(int sin, int cos, int x, int y, int[] out) {
      out[0] = DebugConsole.fixedRound(x * cos - y * sin);
      out[1] = DebugConsole.fixedRound(y * cos + x * sin);
   }

   // size of the bounding box of a width x height rectangle after rotation
   final static void computeRotatedDelta(int sin, int cos, int width, int height, int[] out) {
      // Rotates three corners with the fourth at the origin; the box width is the larger
      // horizontal span of the two diagonals, origin to far corner and the other two corners, and
      // the height likewise, so a quarter turn swaps width and height.
      rotatePoint(sin, cos, 0, height, ClipState.tmpPoint);
      int bottomLeftX = ClipState.tmpPoint[0];
      int bottomLeftY = ClipState.tmpPoint[1];
      rotatePoint(sin, cos, width, height, ClipState.tmpPoint);
      int bottomRightX = ClipState.tmpPoint[0];
      int bottomRightY = ClipState.tmpPoint[1];
      int originX = 0;
      int originY = 0;
      rotatePoint(sin, cos, width, 0, ClipState.tmpPoint);
      int topRightX = ClipState.tmpPoint[0];
      int topRightY = ClipState.tmpPoint[1];
      out[0] = MathResourceUtil.maxInt(MathResourceUtil.absInt(bottomRightX - originX), MathResourceUtil.absInt(topRightX - bottomLeftX));
      out[1] = MathResourceUtil.maxInt(MathResourceUtil.absInt(bottomRightY - originY), MathResourceUtil.absInt(topRightY - bottomLeftY));
   }

   final static int[] drawTransformedPixels(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform, boolean alpha, boolean useAlpha) {
      return drawTransformedPixels(graphics, pixels, x, y, width, height, transform, alpha, useAlpha, true);
   }

   /**
    * Applies the one active pixel feature to an ARGB block, checking bits in a fixed order: 13,
    * 17, 16, 12, 9, 10, 5, 6, 7, 8, 14, 15. Only the first set bit is considered; if its Config2
    * flag is off nothing else is tried and null is returned, as it is when no bit matches. Feature
    * 15 also needs featureParams[15][0] equal to 2.
    */
   final static int[] drawTransformedPixels(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform, boolean alpha, boolean useAlpha, boolean draw) {
      regionAlpha = alpha;
      regionW = width;
      regionH = height;
      outW = width;
      outH = height;
      // Features 9, 10, 12 and 14 (mask 0x5600) take pre-transformed pixels, so the transform is
      // applied here through PixelUtil.cropPixels and the region size swapped for axis-swapping
      // transforms.
      if((featureFlags & 0x5600) != 0) {
         if((transform & 4) != 0) {
            regionW = height;
            regionH = width;
            width = regionW;
            height = regionH;
         }

         pixels = PixelUtil.cropPixels(pixels, width, height, transform);
      }

      int[] out = ClipState.getPixelBuffer(pixels, width, height);
      if((featureFlags & 0x2000) != 0) {
         if(Config2.feature13Enabled) {
            boolean blend = PixelRenderer.alphaEnabled(useAlpha, featureParams[13][0]);
            return ProfilerRenderer.drawZoomed(graphics, pixels, out, x, y, width, height, PixelRenderer.zoomWidth(), PixelRenderer.zoomHeight(), featureParams[13][2], alpha, blend, transform, draw);
         }
      } else if((featureFlags & 0x20000) != 0) {
         if(Config2.feature17Enabled) {
            boolean blend = PixelRenderer.alphaEnabled(useAlpha, featureParams[17][0]);
            int[] tinted = ColorFilters.tint(pixels, out, width * height, featureParams[17][5], -1, alpha, blend);
            return ProfilerRenderer.drawZoomed(graphics, tinted, ClipState.getPixelBuffer(tinted, width, height), x, y, width, height, PixelRenderer.pulseWidth(), PixelRenderer.pulseHeight(), featureParams[17][2], alpha, blend, transform, draw);
         }
      } else if((featureFlags & 0x10000) != 0) {
         if(Config2.feature16Enabled) {
            return ProfilerRenderer.drawRotated(graphics, pixels, out, x, y, width, height, PixelRenderer.rotationAngle(), transform, draw);
         }
      } else if((featureFlags & 0x1000) != 0) {
         if(Config2.feature12Enabled) {
            boolean blend = PixelRenderer.alphaEnabled(useAlpha, featureParams[12][0]);
            return ColorFilters.scaleAlpha(pixels, out, width * height, featureParams[12][1], -1, alpha, blend);
         }
      } else if((featureFlags & 0x200) != 0) {
         if(Config2.feature9Enabled) {
            boolean blend = PixelRenderer.alphaEnabled(useAlpha, featureParams[9][0]);
            return ColorFilters.tint(pixels, out, width * height, featureParams[9][2], featureParams[9][1], alpha, blend);
         }
      } else if((featureFlags & 0x400) != 0) {
         if(Config2.feature10Enabled) {
            return ColorFilters.drawFiltered(graphics, pixels, out, x, y, width, height, transform, PixelRenderer.alphaEnabled(useAlpha, featureParams[10][0]));
         }
      } else if((featureFlags & 0x20) != 0) {
         if(Config2.feature5Enabled) {
            return PixelRenderer.drawEffect(graphics, pixels, out, x, y, width, height, transform, featureFlags & 0x1e0, featureParams[5][0], 0, true);
         }
      } else if((featureFlags & 0x40) != 0) {
         if(Config2.feature6Enabled) {
            return PixelRenderer.drawEffect(graphics, pixels, out, x, y, width, height, transform, featureFlags & 0x1e0, featureParams[6][0], 0, true);
         }
      } else if((featureFlags & 0x80) != 0) {
         if(Config2.feature7Enabled) {
            return PixelRenderer.drawEffect(graphics, pixels, out, x, y, width, height, transform, featureFlags & 0x1e0, featureParams[7][0], featureParams[7][1], true);
         }
      } else if((featureFlags & 0x100) != 0) {
         if(Config2.feature8Enabled) {
            return PixelRenderer.drawEffect(graphics, pixels, out, x, y, width, height, transform, featureFlags & 0x1e0, featureParams[8][0], 0, true);
         }
      } else if((featureFlags & 0x4000) != 0) {
         if(Config2.feature14Enabled) {
            return ColorFilters.drawBlended(graphics, pixels, out, width * height, featureParams[14][0], alpha, useAlpha);
         }
      } else if((featureFlags & 0x8000) != 0 && Config2.feature15Enabled && featureParams[15][0] != 1 && featureParams[15][0] == 2) {
         return PixelRenderer.drawSkewed(graphics, pixels, out, x, y, width, height, featureParams[15][1], featureParams[15][2], featureParams[15][4], featureParams[15][6], transform);
      }

      return null;
   }

   final static int[] drawTransformedBytes(Graphics graphics, byte[] indices, int[] palette, int x, int y, int width, int height, int transform, boolean alpha, boolean useAlpha) {
      return drawTransformedBytes(graphics, indices, palette, x, y, width, height, transform, alpha, useAlpha, true);
   }

   /**
    * Indexed form with the same order and rules. Feature 13 goes to drawScaledBytes with
    * featureParams[13][2] as the alpha value, the alpha flag as colour key and the blend flag as
    * source alpha; the other features expand the palette inside their helper.
    */
   final static int[] drawTransformedBytes(Graphics graphics, byte[] indices, int[] palette, int x, int y, int width, int height, int transform, boolean alpha, boolean useAlpha, boolean draw) {
      regionAlpha = alpha;
      regionW = width;
      regionH = height;
      outW = width;
      outH = height;
      if((featureFlags & 0x5600) != 0) {
         if((transform & 4) != 0) {
            regionW = height;
            regionH = width;
            width = regionW;
            height = regionH;
         }

         indices = ClipState.transformIndices(indices, width, height, transform);
      }

      int[] out = ClipState.getPixelBuffer(null, width, height);
      if((featureFlags & 0x2000) != 0) {
         if(Config2.feature13Enabled) {
            boolean blend = PixelRenderer.alphaEnabled(useAlpha, featureParams[13][0]);
            return drawScaledBytes(graphics, indices, palette, out, x, y, width, height, PixelRenderer.zoomWidth(), PixelRenderer.zoomHeight(), featureParams[13][2], alpha, blend, transform, draw);
         }
      } else if((featureFlags & 0x20000) != 0) {
         if(Config2.feature17Enabled) {
            boolean blend = PixelRenderer.alphaEnabled(useAlpha, featureParams[17][0]);
            int[] tinted = tintFromBytes(indices, palette, out, width * height, featureParams[17][5], -1, alpha, blend);
            return ProfilerRenderer.drawZoomed(graphics, tinted, ClipState.getPixelBuffer(tinted, width, height), x, y, width, height, PixelRenderer.pulseWidth(), PixelRenderer.pulseHeight(), featureParams[17][2], alpha, blend, transform, draw);
         }
      } else if((featureFlags & 0x10000) != 0) {
         if(Config2.feature16Enabled) {
            return drawRotatedBytes(graphics, indices, palette, out, x, y, width, height, PixelRenderer.rotationAngle(), transform, draw);
         }
      } else if((featureFlags & 0x1000) != 0) {
         if(Config2.feature12Enabled) {
            boolean blend = PixelRenderer.alphaEnabled(useAlpha, featureParams[12][0]);
            return scaleAlphaFromBytes(indices, palette, out, width * height, featureParams[12][1], alpha, blend);
         }
      } else if((featureFlags & 0x200) != 0) {
         if(Config2.feature9Enabled) {
            boolean blend = PixelRenderer.alphaEnabled(useAlpha, featureParams[9][0]);
            return tintFromBytes(indices, palette, out, width * height, featureParams[9][2], featureParams[9][1], alpha, blend);
         }
      } else if((featureFlags & 0x400) != 0) {
         if(Config2.feature10Enabled) {
            return filterFromBytes(graphics, indices, palette, out, x, y, width, height, transform, PixelRenderer.alphaEnabled(useAlpha, featureParams[10][0]));
         }
      } else if((featureFlags & 0x20) != 0) {
         if(Config2.feature5Enabled) {
            return effectFromBytes(graphics, indices, palette, out, x, y, width, height, transform, featureFlags & 0x1e0, featureParams[5][0], 0, true);
         }
      } else if((featureFlags & 0x40) != 0) {
         if(Config2.feature6Enabled) {
            return effectFromBytes(graphics, indices, palette, out, x, y, width, height, transform, featureFlags & 0x1e0, featureParams[6][0], 0, true);
         }
      } else if((featureFlags & 0x80) != 0) {
         if(Config2.feature7Enabled) {
            return effectFromBytes(graphics, indices, palette, out, x, y, width, height, transform, featureFlags & 0x1e0, featureParams[7][0], featureParams[7][1], true);
         }
      } else if((featureFlags & 0x100) != 0) {
         if(Config2.feature8Enabled) {
            return effectFromBytes(graphics, indices, palette, out, x, y, width, height, transform, featureFlags & 0x1e0, featureParams[8][0], 0, true);
         }
      } else if((featureFlags & 0x4000) != 0) {
         if(Config2.feature14Enabled) {
            return blendFromBytes(graphics, indices, palette, out, width * height, featureParams[14][0], alpha, useAlpha);
         }
      } else if((featureFlags & 0x8000) != 0 && Config2.feature15Enabled && featureParams[15][0] != 1 && featureParams[15][0] == 2) {
         return drawSkewedBytes(graphics, indices, palette, out, x, y, width, height, featureParams[15][1], featureParams[15][2], featureParams[15][4], featureParams[15][6], transform);
      }

      return null;
   }

   /**
    * Draws a source image stretched into a quad whose left edge runs from (left, top) to (left,
    * bottom) and right edge from (right, rightTop) to (right, rightBottom). The quad is clipped to
    * the view, then drawn in vertical strips of columnsPerChunk columns that fit out, each filled
    * by fillSkewColumns and passed to ColorFilters.drawPixels. It always returns null.
    */
   final static int[] drawSkewedBytes(Graphics graphics, byte[] indices, int[] palette, int[] out, int left, int top, int srcWidth, int srcHeight, int right, int rightTop, int rightBottom, int bottom, int transform) {
      int minX = 0;
      int viewWidth = GraphicsHelper.getViewWidth();
      int viewHeight = GraphicsHelper.getViewHeight();
      if(Config2.rotateScreen) {
         int oldWidth = srcWidth;
         srcWidth = srcHeight;
         srcHeight = oldWidth;
         int oldTop = top;
         top = viewHeight - left - srcHeight;
         left = oldTop;
      }

      // A quad with right not past left, or with an edge whose bottom lies above its top, and a
      // quad entirely left or right of the view draw nothing.
      if(right > left && bottom >= top && rightBottom >= rightTop) {
         if(right > minX && left < viewWidth) {
            int span = right - left;
            int fullSpan = span;
            int srcFixed = DebugConsole.toFixed(srcWidth);
            // Source step per column spreads the source width over the whole span; with the
            // value-1 transform bit the walk starts at the last source column and steps backwards.
            int srcStep = srcFixed / fullSpan;
            int srcPosFixed = 0;
            if((transform & 1) != 0) {
               srcPosFixed = srcFixed - FP_ONE;
               srcStep = -srcStep;
            }

            int topStep = DebugConsole.toFixed(rightTop - top) / fullSpan;
            int bottomStep = DebugConsole.toFixed(rightBottom - bottom) / fullSpan;
            int columnsPerRow = 0;
            if(rightTop != top) {
               // columnsPerRow, in fixed point, is how many columns the top edge takes per pixel
               // of slope; it turns a vertical overshoot into a number of columns to cut.
               columnsPerRow = DebugConsole.toFixed(fullSpan) / MathResourceUtil.absInt(rightTop - top);
            }

            int topFixed = DebugConsole.toFixed(top);
            int bottomFixed = DebugConsole.toFixed(bottom);
            // A left overhang cuts columns from the start and advances the source and both edges
            // by the same count; if the source position leaves the image nothing is drawn.
            if(left < minX) {
               int cut = minX - left;
               span -= cut;
               srcPosFixed += srcStep * cut;
               if(srcPosFixed < 0 || srcPosFixed >= srcFixed) {
                  return null;
               }

               int clippedTopFixed = topFixed + topStep * cut;
               bottomFixed += bottomStep * cut;
               top = DebugConsole.fixedRound(clippedTopFixed);
               bottom = DebugConsole.fixedRound(bottomFixed);
               left = minX;
            }

            int srcColumn = DebugConsole.fixedRound(srcPosFixed);
            if(srcColumn >= 0 && srcColumn < srcWidth && span > 0) {
               if(right > viewWidth) {
                  int cut = right - viewWidth;
                  span -= cut;
                  rightTop = DebugConsole.fixedRound(DebugConsole.toFixed(rightTop) - topStep * cut);
                  rightBottom = DebugConsole.fixedRound(DebugConsole.toFixed(rightBottom) - bottomStep * cut);
                  right = viewWidth;
               }

               if(top >= viewHeight) {
                  int cut = DebugConsole.fixedRound((top - viewHeight + 1) * columnsPerRow);
                  span -= cut;
                  left += cut;
                  srcPosFixed += srcStep * cut;
                  if(srcPosFixed < 0 || srcPosFixed >= srcFixed) {
                     return null;
                  }

                  bottom = DebugConsole.fixedRound(bottomFixed + bottomStep * cut);
                  top = viewHeight - 1;
                  DebugConsole.toFixed(top);
               }

               if(rightTop >= viewHeight) {
                  int cut = DebugConsole.fixedRound((rightTop - viewHeight + 1) * columnsPerRow);
                  span -= cut;
                  right = left + span;
                  rightBottom = DebugConsole.fixedRound(DebugConsole.toFixed(rightBottom) - bottomStep * cut);
                  rightTop = viewHeight - 1;
               }

               if(span <= 0) {
                  return null;
               }

               int minY = Math.min(top, rightTop);
               int maxY = Math.max(rightBottom, bottom);
               if(maxY > viewHeight) {
                  maxY = viewHeight;
               }

               int columnHeight = maxY - minY;
               if(columnHeight <= 0) {
                  return null;
               }

               // Strip width is what fits out at the tallest column: 4096 ints and a column height
               // of 100 give 40 columns per strip.
               int columnsPerChunk = out.length / columnHeight;
               int chunks = (right - left) / columnsPerChunk;
               int chunkTop = top;
               int chunkBottom = bottom;

               for(int chunk = 0; chunk < chunks; ++chunk) {
                  // Edge heights at each strip boundary are interpolated linearly along span, and
                  // each strip covers its highest top and lowest bottom, capped at the view
                  // height.
                  int nextTop = top + (rightTop - top) * columnsPerChunk * (chunk + 1) / span;
                  int nextBottom = bottom + (rightBottom - bottom) * columnsPerChunk * (chunk + 1) / span;
                  int drawTop = MathResourceUtil.minInt(chunkTop, nextTop);
                  int drawBottom = MathResourceUtil.maxInt(nextBottom, chunkBottom);
                  if(drawBottom > viewHeight) {
                     drawBottom = viewHeight;
                  }

                  int drawHeight = drawBottom - drawTop;
                  srcPosFixed = fillSkewColumns(out, indices, palette, columnsPerChunk, drawHeight, srcWidth, srcHeight, srcPosFixed, left + columnsPerChunk * chunk, left + columnsPerChunk * (chunk + 1), drawTop, drawBottom, DebugConsole.toFixed(chunkTop), DebugConsole.toFixed(chunkBottom), srcStep, topStep, bottomStep);
                  if(Config2.rotateScreen) {
                     // Under rotateScreen the strip is stored column by column, so it is drawn
                     // with drawHeight as the row length at the rotated position.
                     ColorFilters.drawPixels(graphics, out, 0, drawHeight, viewHeight - drawTop - columnsPerChunk, left + columnsPerChunk * chunk, drawHeight, columnsPerChunk, true);
                  } else {
                     ColorFilters.drawPixels(graphics, out, 0, columnsPerChunk, left + columnsPerChunk * chunk, drawTop, columnsPerChunk, drawHeight, true);
                  }

                  chunkTop = nextTop;
                  chunkBottom = nextBottom;
               }

               // Columns left after the whole strips form one narrower last strip ending at right.
               int remaining = span - columnsPerChunk * chunks;
               if(remaining > 0) {
                  int nextTop = rightTop;
                  int nextBottom = rightBottom;
                  int drawTop = MathResourceUtil.minInt(chunkTop, nextTop);
                  int drawBottom = MathResourceUtil.maxInt(nextBottom, chunkBottom);
                  if(drawBottom > viewHeight) {
                     drawBottom = viewHeight;
                  }

                  int drawHeight = drawBottom - drawTop;
                  fillSkewColumns(out, indices, palette, remaining, drawHeight, srcWidth, srcHeight, srcPosFixed, left + columnsPerChunk * chunks, right, drawTop, drawBottom, DebugConsole.toFixed(chunkTop), DebugConsole.toFixed(chunkBottom), srcStep, topStep, bottomStep);
                  if(Config2.rotateScreen) {
                     ColorFilters.drawPixels(graphics, out, 0, drawHeight, viewHeight - drawTop - drawHeight, left + columnsPerChunk * chunks, drawHeight, remaining, true);
                  } else {
                     ColorFilters.drawPixels(graphics, out, 0, remaining, left + columnsPerChunk * chunks, drawTop, remaining, drawHeight, true);
                  }
               }

               return null;
            }

            return null;
         }

         return null;
      }

      return null;
   }

   /**
    * Expands indices to ARGB and runs PixelRenderer.drawEffect with the mask of active features
    * 5..8 and the two parameters.
    */
   final static int[] effectFromBytes(Graphics graphics, byte[] indices, int[] palette, int[] out, int x, int y, int width, int height, int transform, int effectMask, int first, int second, boolean draw) {
      return PixelRenderer.drawEffect(graphics, PixelRenderer.expandPalette(indices, palette, out), out, x, y, width, height, transform, effectMask, first, second, draw);
   }

   /**
    * Draws a linear gradient with one line per column or row, stepping each channel in 16.16 fixed
    * point. fromColor sits at the right edge for direction 4, the left for 8, the bottom for 16
    * and the top for 32; any other value draws nothing. Red 0 to 255 over 6 columns gives steps 5
    * and adds 51 each time: 0, 51, 102, 153, 204, 255.
    */
   static void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int direction) {
      int fromRed = fromColor >> 16 & 0xff;
      int fromGreen = fromColor >> 8 & 0xff;
      int fromBlue = fromColor >> 0 & 0xff;
      int toRed = toColor >> 16 & 0xff;
      int toGreen = toColor >> 8 & 0xff;
      int toBlue = toColor >> 0 & 0xff;
      int deltaRed = toRed - fromRed;
      int deltaGreen = toGreen - fromGreen;
      int deltaBlue = toBlue - fromBlue;
      int right = x + width - 1;
      int bottom = y + height - 1;
      int red = fromRed << 16;
      int green = fromGreen << 16;
      int blue = fromBlue << 16;
      if(direction == 4) {
         // steps is the size minus 1 and is used as a divisor, so horizontal directions need a
         // width of at least 2 and vertical ones a height of at least 2.
         int steps = right - x;
         int stepRed = (deltaRed << 16) / steps;
         int stepGreen = (deltaGreen << 16) / steps;
         int stepBlue = (deltaBlue << 16) / steps;

         for(int lineX = right; lineX >= x; --lineX) {
            setColorRgb(graphics, red >> 16, green >> 16, blue >> 16);
            drawLineClipped(graphics, lineX, y, lineX, bottom);
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
         }
      } else if(direction == 8) {
         int steps = right - x;
         int stepRed = (deltaRed << 16) / steps;
         int stepGreen = (deltaGreen << 16) / steps;
         int stepBlue = (deltaBlue << 16) / steps;

         for(int lineX = x; lineX <= right; ++lineX) {
            setColorRgb(graphics, red >> 16, green >> 16, blue >> 16);
            drawLineClipped(graphics, lineX, y, lineX, bottom);
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
         }
      } else if(direction == 16) {
         int steps = bottom - y;
         int stepRed = (deltaRed << 16) / steps;
         int stepGreen = (deltaGreen << 16) / steps;
         int stepBlue = (deltaBlue << 16) / steps;

         for(int lineY = bottom; lineY >= y; --lineY) {
            setColorRgb(graphics, red >> 16, green >> 16, blue >> 16);
            drawLineClipped(graphics, x, lineY, right, lineY);
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
         }
      } else if(direction == 32) {
         int steps = bottom - y;
         int stepRed = (deltaRed << 16) / steps;
         int stepGreen = (deltaGreen << 16) / steps;
         int stepBlue = (deltaBlue << 16) / steps;

         for(int lineY = y; lineY <= bottom; ++lineY) {
            setColorRgb(graphics, red >> 16, green >> 16, blue >> 16);
            drawLineClipped(graphics, x, lineY, right, lineY);
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
         }
      }

   }

   /**
    * A command whose label is the literal GLSetPointer is not added to the screen; with
    * multi-pointer touch its command type sets the pointer mode through RenderStateHelper.
    */
   public void addCommand(Command command) {
      if(Config2.touchEnabled && Config2.maxPointers > 1 && command.getLabel() == "GLSetPointer") {
         RenderStateHelper.setPointerMode(command.getCommandType());
      } else {
         super.addCommand(command);
      }

   }

   /**
    * Current action of slot index, or of the single pointer when only one is supported; -1 without
    * touch.
    */
   final static int getPointerAction(int index) {
      if(Config2.touchEnabled) {
         if(Config2.maxPointers > 1) {
            return actions[index];
         }

         return pointerAction;
      }

      return -1;
   }

   static void syncRenderState(int index, int oldAction, int newAction) {
      if(Config2.touchEnabled && Config2.maxPointers <= 1) {
         RenderStateHelper.changePointerAction(oldAction, newAction);
      }
   }

   /**
    * Slot 0's action is copied into pointerAction so single-pointer readers see it; in
    * single-pointer mode RenderStateHelper is told of the change first.
    */
   static void setPointerAction(int index, int action) {
      if(Config2.touchEnabled) {
         if(Config2.maxPointers > 1) {
            syncRenderState(index, actions[index], action);
            actions[index] = action;
            if(index == 0) {
               pointerAction = action;
            }
         } else {
            RenderStateHelper.changePointerAction(pointerAction, action);
            pointerAction = action;
         }

      }
   }

   /**
    * Turns a physical touch into logical coordinates: new y = screen height - x, new x = old y.
    * With a screen height of 320 a touch at (50, 100) becomes (100, 270). Slot 0's scalar copy is
    * turned as well, since the handlers write both.
    */
   static void swapPointer(int index) {
      if(Config2.touchEnabled) {
         if(Config2.maxPointers > 1) {
            int oldY = pointerYs[index];
            pointerYs[index] = GraphicsHelper.getScreenHeight() - pointerXs[index];
            pointerXs[index] = oldY;
         }

         if(index == 0) {
            int oldY = pointerY;
            pointerY = GraphicsHelper.getScreenHeight() - pointerX;
            pointerX = oldY;
         }

      }
   }

   /**
    * Platform pointer callbacks forward to the handler for the slot held in pointerIndex.
    */
   protected void pointerReleased(int x, int y) {
      this.handlePointerUp(pointerIndex, x, y);
   }

   /**
    * Records the position, turns it when the screen is rotated, and sets the released flag for the
    * slot; slot 0 also updates the scalar position and flag, which single-pointer code reads.
    */
   void handlePointerUp(int index, int x, int y) {
      if(Config2.touchEnabled) {
         if(Config2.maxPointers > 1) {
            if(index == 0) {
               pointerX = x;
               pointerY = y;
            }

            pointerXs[index] = x;
            pointerYs[index] = y;
            if(Config2.rotateScreen || Config2.rotatedBlit) {
               swapPointer(index);
            }

            releasedArr[index] = true;
            if(index == 0) {
               releasedFlag = true;
            }
         } else {
            pointerX = x;
            pointerY = y;
            if(Config2.rotateScreen || Config2.rotatedBlit) {
               RenderStateHelper.rotatePointer();
            }

            releasedFlag = true;
         }

      }
   }

   protected void pointerPressed(int x, int y) {
      this.handlePointerDown(pointerIndex, x, y);
   }

   /**
    * Same recording as handlePointerUp, but sets the pressed flags.
    */
   void handlePointerDown(int index, int x, int y) {
      if(Config2.touchEnabled) {
         if(Config2.maxPointers > 1) {
            if(index == 0) {
               pointerX = x;
               pointerY = y;
            }

            pointerXs[index] = x;
            pointerYs[index] = y;
            if(Config2.rotateScreen || Config2.rotatedBlit) {
               swapPointer(index);
            }

            pressedArr[index] = true;
            if(index == 0) {
               pressedFlag = true;
            }
         } else {
            pointerX = x;
            pointerY = y;
            if(Config2.rotateScreen || Config2.rotatedBlit) {
               RenderStateHelper.rotatePointer();
            }

            pressedFlag = true;
         }

      }
   }

   protected void pointerDragged(int x, int y) {
      this.handlePointerDrag(pointerIndex, x, y);
   }

   /**
    * Same recording as handlePointerUp, but sets the dragged flags.
    */
   void handlePointerDrag(int index, int x, int y) {
      if(Config2.touchEnabled) {
         if(Config2.maxPointers > 1) {
            if(index == 0) {
               pointerX = x;
               pointerY = y;
            }

            pointerXs[index] = x;
            pointerYs[index] = y;
            if(Config2.rotateScreen || Config2.rotatedBlit) {
               swapPointer(index);
            }

            draggedArr[index] = true;
            if(index == 0) {
               draggedFlag = true;
            }
         } else {
            pointerX = x;
            pointerY = y;
            if(Config2.rotateScreen || Config2.rotatedBlit) {
               RenderStateHelper.rotatePointer();
            }

            draggedFlag = true;
         }

      }
   }

   /**
    * Each isPressedTypeN compares the pointer's current action with N; without touch it is always
    * false.
    */
   final static boolean isPressedType2(int index) {
      return Config2.touchEnabled?(Config2.maxPointers > 1?actions[index] == 2:pointerAction == 2):false;
   }

   final static boolean isPressedType1(int index) {
      return Config2.touchEnabled?(Config2.maxPointers > 1?actions[index] == 1:pointerAction == 1):false;
   }

   final static boolean isPressedType3(int index) {
      return Config2.touchEnabled?(Config2.maxPointers > 1?actions[index] == 3:pointerAction == 3):false;
   }

   final static boolean isPressedType0(int index) {
      return Config2.touchEnabled?(Config2.maxPointers > 1?actions[index] == 0:pointerAction == 0):false;
   }

   final static boolean isPressedType4(int index) {
      return Config2.touchEnabled?(Config2.maxPointers > 1?actions[index] == 4:pointerAction == 4):false;
   }

   /**
    * Actions 1, 3 and 4 count as held; 0, 2 and anything else do not.
    */
   final static boolean isHeldAny(int index) {
      if(Config2.touchEnabled) {
         if(Config2.maxPointers > 1) {
            int action = actions[index];
            return action == 4 || action == 1 || action == 3;
         } else {
            return pointerAction == 4 || pointerAction == 1 || pointerAction == 3;
         }
      } else {
         return false;
      }
   }

   final static int getPointerX(int index) {
      return Config2.touchEnabled?(Config2.maxPointers > 1?pointerXs[index]:pointerX):-1;
   }

   final static int getPointerY(int index) {
      return Config2.touchEnabled?(Config2.maxPointers > 1?pointerYs[index]:pointerY):-1;
   }

   final static int getPointerSlotX(int index) {
      return Config2.touchEnabled?(Config2.maxPointers > 1?slotXs[index]:slotX):-1;
   }

   final static int getPointerSlotY(int index) {
      return Config2.touchEnabled?(Config2.maxPointers > 1?slotYs[index]:slotY):-1;
   }

   /**
    * Passes pointer 0's own action as the type, so in multi-pointer mode it is true whenever
    * pointer 0 lies inside the rectangle with an action from 0 to 4.
    */
   final static boolean hitPointer(int x, int y, int width, int height) {
      if(Config2.touchEnabled) {
         if(Config2.maxPointers > 1) {
            return hitRegion(0, actions[0], x, y, width, height);
         } else {
            return hitRegion(0, pointerAction, x, y, width, height);
         }
      } else {
         return false;
      }
   }

   /**
    * The inside test is strict on every edge: for x 10 and width 20 only a pointer x from 11 to 29
    * counts. Inside, the result depends on whether the pointer's action matches type, and a type
    * outside 0..4 never hits.
    */
   static boolean hitRegion(int index, int type, int x, int y, int width, int height) {
      if(Config2.touchEnabled) {
         boolean hit = false;
         if(Config2.maxPointers > 1) {
            if(pointerXs[index] > x && pointerXs[index] < x + width && pointerYs[index] > y && pointerYs[index] < y + height) {
               switch(type) {
               case 0:
                  hit = isPressedType0(index);
                  break;
               case 1:
                  hit = isPressedType1(index);
                  break;
               case 2:
                  hit = isPressedType2(index);
                  break;
               case 3:
                  hit = isPressedType3(index);
                  break;
               case 4:
                  hit = isPressedType4(index);
                  break;
               default:
                  break;
               }
            }
         } else if(pointerX > x && pointerX < x + width && pointerY > y && pointerY < y + height) {
            switch(type) {
            case 0:
               hit = RenderStateHelper.isPointerType0();
               break;
            case 1:
               hit = RenderStateHelper.isPointerType1();
               break;
            case 2:
               hit = RenderStateHelper.isPointerType2();
               break;
            case 3:
               hit = RenderStateHelper.isPointerType3();
               break;
            case 4:
               hit = RenderStateHelper.isPointerType4();
               break;
            default:
               break;
            }
         }

         return hit;
      } else {
         return false;
      }
   }

   /**
    * Store methods forward to Session; isServiceBusy always reports false here and serviceTick
    * does nothing.
    */
   boolean isServiceAvailable() {
      return Session.isAvailable();
   }

   void startService(String name) {
      Session.start(name);
   }

   void registerItem(int item, String name) {
      Session.register(item, name);
   }

   void stopService() {
      Session.stop();
   }

   boolean isServiceBusy() {
      return false;
   }

   int getServiceState() {
      return Session.getState();
   }

   boolean purchase(String name) {
      return Session.purchase(name);
   }

   boolean isPurchased(String name) {
      return Session.isPurchased(name);
   }

   boolean isItemPurchased(int item) {
      return Session.isItemPurchased(item);
   }

   int getPendingCount() {
      return Session.getPending();
   }

   int getError() {
      return Session.getError();
   }

   String getItemName(int item, String fallback) {
      return Session.getName(item, fallback);
   }

   String getItemDescription(int item, String fallback) {
      return Session.getDescription(item, fallback);
   }

   /**
    * Both price and currency fall back to the text Cash when no fallback is given.
    */
   String getItemPrice(int item) {
      return this.getItemPrice(item, "Cash");
   }

   String getItemPrice(int item, String fallback) {
      return Session.getPrice(item, fallback);
   }

   String getItemCurrency(int item) {
      return this.getItemCurrency(item, "Cash");
   }

   String getItemCurrency(int item, String fallback) {
      return Session.getCurrency(item, fallback);
   }

   void resetService() {
      Session.reset();
   }

   void serviceTick() {}
   // where the open pack is read from (LzmaDecoder.openInput): 1 jar, 2 external source, 3 bytes in memory
   static int loadMode;
   // bytes read by ByteUtil's stream readers since it was last cleared
   static int lastRead;
   // slope steps of the arctangent table atanTable (MathResourceUtil.lookupAngle): one per angle unit up to 45 degrees
   static final int angleSteps = ANGLE_ONE >> 3;
   // 16 * sqrt(i) for i < 256 (MathResourceUtil.scaledTableLookup)
   static final int[] scaleTable = new int[256];
   static {
      // Values are truncated: i = 2 gives 22 and i = 255 gives 255.
      for(int i = 0; i < 256; ++i) {
         scaleTable[i] = (int)(Math.sqrt((double)i) * 16.0D);
      }
   }
   // screen console (DebugConsole): log lines, scrolling, colors, the toggle key's hold time
   static String[] logLines;
   static long[] logTimes;
   static int logCapacity = 100;
   static int logCount;
   static int logScroll;
   static int visibleLines = 20;
   static boolean logTimestamps = false;
   static boolean logWraps = true;
   static boolean consolePaused;
   static int scrollAction = -1;
   static long holdMillis;
   static long lastTickMillis;
   static int bgColor = 0x000000;
   static int fgColor = 0xffffff;
   static int[][] touchRegions;
   // file log lines not yet written out
   static String[] fileLogLines;
   static int fileLogCount;
   // the url that DebugConsole.finishLaunch hands to platformRequest
   static String pendingUrl;

   // GameCanvas.paint draws each frame into its back buffer through this
   public void drawScene(Graphics graphics) {
      this.paintFrame(graphics);
   }
   // profiler stats (ProfilerRenderer): slots allocated and in use, text colour, the stats
   // panel's auto-scroll and how long the profiler key has been held
   static int statCount;
   static int statSlots;
   static int textColor;
   static long scrollElapsed;
   static long scrollLastTime;
   static boolean scrollTick;
   static boolean scrollUp;
   static long keyHeldTime;
   static long keyLastTime;
   // pixel effects (ColorFilters): state cleared with the effects, the effects layer's width
   // and height, and the screen-layer effects (bits 0..4) turned on
   static int stateA;
   static int stateB;
   static int stateC;
   static int fontSize;
   static int clipX;
   static int dirtyBits;
}
