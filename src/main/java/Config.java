/**
 * Each initialiser runs once when the class loads, and the fields named for zero rely on Java's
 * default of 0.
 */
class Config {
  public static short shortZero;
  
  public static byte byteZero;
  
  public static byte byteFive = 5;
  
  public static byte secondByteZero;
  
  public static byte byteMinusEight = -8;
  
  public static byte byteEightyFive = 85;
  
  public static byte thirdByteZero;
  
  public static byte fourthByteZero;
  
  public static byte fifthByteZero;
  
  public static byte sixthByteZero;
  
  public static byte seventhByteZero;
  
  public static byte eighthByteZero;
  
  public static byte byteThirtyTwo = 32;
  
  public static byte ninthByteZero;
  
  public static byte tenthByteZero;
  
  public static byte eleventhByteZero;
  
  public static byte twelfthByteZero;
  
  public static byte thirteenthByteZero;
  
  public static byte byteForty = 40;
  
  public static byte secondByteForty = 40;
  
  public static byte byteSixtyEight = 68;
  
  public static byte byteThirtyThree = 33;
  
  public static byte fourteenthByteZero;
  
  public static byte fifteenthByteZero;
  
  public static byte sixteenthByteZero;
  
  public static byte seventeenthByteZero;
  
  public static byte byteEighty = 80;
  
  public static byte eighteenthByteZero;
  
  public static int intMinusThree = -3;
  
  public static int intMinusOne = -1;
  
  public static int intMinusEight = -8;
  
  public static int intEight = 8;
  
  public static int intSeven = 7;
  
  public static int intZero;
  
  public static int secondIntZero;
  
  public static int intFortyFive = 45;
  
  public static int intTen = 10;
  
  public static int intSixty = 60;
  
  public static int intForty = 40;
  
  public static int intThirty = 30;
  
  public static int secondIntTen = 10;
  
  public static int thirdIntZero;
  
  public static int intMinusThirty = -30;
  
  public static int intMinusTen = -10;
  
  public static int intMinusThreeHundred = -300;
  
  public static int thirdIntTen = 10;
  
  public static int secondIntEight = 8;
  
  public static int intMinusTwoHundredFifty = -250;
  
  public static int thirdIntEight = 8;
  
  public static int intTwentyFour = 24;
  
  public static int fourthIntZero;
  
  public static int intMinusOneHundredTwenty = -120;
  
  public static int intFiveThousand = 5000;
  
  public static int intFourThousand = 4000;
  
  public static int intSeventy = 70;
  
  public static int intThirteen = 13;
  
  public static int intSeventeen = 17;
  
  public static int intNine = 9;
  
  public static int intFour = 4;
  
  public static int fourthIntTen = 10;
  
  public static int intMinusTwentyFive = -25;
  
  public static int intFive = 5;
  
  public static int intOneHundred = 100;
  
  /**
   * ScreenMetrics adds this to 3200 when it initialises, so later changes don't reach screenBase.
   */
  public static int cursorX;
  
  public static int fifthIntZero;
  
  public static int sixthIntZero;
  
  public static int secondIntFive = 5;
  
  public static int intMinusTwoHundred = -200;
  
  public static int intTwenty = 20;
  
  public static int seventhIntZero;
  
  public static int eighthIntZero;
  
  public static int ninthIntZero;
  
  public static int tenthIntZero;
  
  /**
   * HudOffsets adds these four to 70, 90, 10 and 50 once, when it initialises.
   */
  public static int hudBaseX;
  
  public static int hudBaseY;
  
  public static int hudBaseZ;
  
  public static int hudBaseW;
  
  public static int intMinusFive = -5;
  
  public static int intEighteen = 18;
  
  public static int eleventhIntZero;
  
  public static int twelfthIntZero;
  
  public static int thirteenthIntZero;
  
  public static int intSevenHundredFifty = 750;
  
  public static int secondIntSixty = 60;
  
  public static int fourteenthIntZero;
  
  public static int intEightySix = 86;
  
  public static int fifteenthIntZero;
  
  public static int sixteenthIntZero;
  
  public static int seventeenthIntZero;
  
  public static int eighteenthIntZero;
  
  public static int nineteenthIntZero;
  
  public static int twentiethIntZero;
  
  public static int twentyFirstIntZero;
  
  public static int twentySecondIntZero;
  
  public static int twentyThirdIntZero;
  
  public static int twentyFourthIntZero;
  
  public static byte byteFifteen = 15;
  // packs (LzmaDecoder): read through setData's own header (not GameLoopCanvas.openStreamEntry's split files),
  // entries whose type byte is 127 or more are LZMA-compressed, streams skipped with skip()
  public static boolean resourcesFromStream = false;

  public static boolean compressionEnabled = true;

  public static boolean readByteWise = false;

  public static int skipChunkSize = 0;

  public static boolean resetSupported = true;

  // no "/999" file index, no packs outside the jar
  public static boolean cacheFiles = false;

  public static boolean secondarySourceEnabled = false;

  // text packs (RecordStoreStrings): 20 sections (GameController.loadCommonText) of up to 4096 strings (string id = section << 12 | index),
  // each chunk loaded with its section id, decoded from UTF-8 once into the string cache
  public static boolean sectionIndexed = true;

  /**
   * Section ids run from 0 to 19, so the largest string id is 19 << 12 | 4095 = 81919.
   */
  public static int sectionCount = 20;

  /**
   * 1 << 12 = 4096 strings per section; section 3, index 5 is string id 3 << 12 | 5 = 12293.
   */
  public static int sectionShift = 12;

  public static boolean indexedLoad = true;

  public static boolean cachedLoad = false;

  public static boolean cacheStrings = true;

  public static boolean useStringSlots = false;

  public static int stringSlotCount = 32;

  public static boolean utf8 = true;

  // record stores of this suite; a given key XXTEA-encrypts the record
  public static boolean explicitAuth = false;

  public static boolean encryptRecords = true;

  // images and text (ByteUtil, GraphicsHelper)
  public static boolean forceAlpha = false;

  /**
   * As an int, -1 is 0xFFFFFFFF.
   */
  public static int transparentColor = -1;

  public static boolean colorKeying = false;

  public static boolean useScaling = false;

  public static boolean useOffscreen = false;

  public static boolean cacheFlushEnabled = false;
  // ProfilerRenderer.drawTiledRegion fills with a cached tile of one colour: tiles of tileSize
  // pixels, drawn as images, cacheSize colours kept; no tile borrows the pooled work buffer
  public static int tileSize = 32;

  public static boolean useImages = true;

  public static int cacheSize = 4;

  public static int cacheBufferLimit = 0;
  // flow: where the splash (sprite 7, frame 0: a full screen picture) is drawn by the start-up loading screen
  // and the title (GameController.drawLoadingScreen, Game.updateMainMenu)
  static int splashX = 0;
  static int splashY = 0;
  // panel offsets of the HUD and the unit and key panels: this screen's layouts need none
  static int bonus = 0;
  static int minusOffset = 0;
  static int plusOffset = 0;
  static int sliderGap = 0;
  static int unitPanelShift = 0;
  static int keyPanelOffset = 0;
  static int tutorialOffset = 0;
  static int portraitX = 0;
  static int portraitY = 0;
  static int alienOffset = 0;
  static int templateOffset = 0;
  // the tile grid is not shifted on this screen
  static int mapShift = 0;
  // where the drop minigame's items may fall: the screen's width
  static int dropMinX = 0;
  /**
   * Copied when Config loads; a later change to Config2.defaultWidth does not move it.
   */
  static int dropMaxX = Config2.defaultWidth;
  // layoutA: nudges (pixels) of texts and icons in the panels of MenuRenderer and MenuScreenController; the
  // rows of their layouts place them, so none moves them further at this build's 480x360
  static int infoPanelOffset = 0;
  static int timeIconOffset = 0;
  static int costIconOffset = 0;
  static int durationOffset = 0;
  static int statusPanelOffset = 0;
  static int titleOffsetY = 0;
  static int labelOffsetY = 0;
  static int priceOffsetY = 0;
  static int buttonTextOffset = 0;
  static int areaLabelOffset = 0;
  static int offerLabelY = 0;
  static int offerLabelPadding = 0;
  static int creditsOffset = 0;
  // the area list's page is 180 pixels wide less this margin
  static int areaPageMargin = 0;
  // the first frame of the quest icons in their sprite
  static int questIconFrameBase = 0;
  // frames a pressed key of the password keypad stays lit
  static int highlightFrames = 5;
  // layoutB: MenuScreen.handleToggle: 1 = turning the sounds on starts the player at once (MMAPI), which
  // holds that frame; the keys pressed meanwhile are dropped
  static int soundState = 1;
  // worldB: the combat minigame creature's timing bar runs this many ms past its countdown (Actor.updateWorker:
  // Game.timerValue = timerBase + the time left); the monsters' health bar sits this far below their feet
  // (Actor.drawTimed); the monsters' aura height is template field 33 - levelIndex (MonsterSprite)
  static int timerBase = 2000;
  static int barOffsetY = 1;
  static int levelIndex = 0;
}
