/**
 * The game's canvas and its static state: the fields every gameplay file reads and writes as Game.x.
 * Methods and the constructor follow the fields-end marker.
 */
class Game extends GameLoopCanvas {
    static int actionCounter;
    static int actionMenuId;
    static boolean actionPending;
    static int actionTimer;
    static int activeBooster;
    static Effect activeEffect;
    static MobileEntity activeEntity;
    static int activeLayer = -1;
    static int activeMinigame = -1;
    static int activeMinigameLevel;
    static int activePotion = -1;
    static int activeRow;
    static Unit activeSite;
    static int activeSlot;
    static int activeTouches;
    static int actorState;
    static int[][] actorTargets;
    static Actor[] actors;
    static SpriteData altOfferOne;
    static SpriteData altOfferTwo;
    static int animClock;
    static int areaClipLeft;
    static int areaClipRight;
    static int areaCount;
    static int areaHalfHeight;
    static int areaIndex;
    static int[] areaMapIds;
    static int areaScrollMin;
    static int areaScrollX;
    static int areaState = GameState.PLAY;
    static int arrowCollectX;
    static int arrowShopX;
    static int arrowY;
    static Actor attacker;
    static int audioFlags = 3;
    static boolean autoMode;
    static int barLevel;
    static int barMaxWidth;
    static int barPrevX;
    static int barX;
    static int barY;
    static int billingState;
    static int blastKind;
    static int blastTimer;
    static boolean bonusActive;
    static int[] bonusCounts;
    static boolean bonusCurrencyEnabled;
    static boolean bonusDrops;
    static int[] bonusValues;
    // the board game's set-up panel (menu 50): the rows of its three boosters (MenuScreen.handleSlotAction's
    // cursor), the rows that draw each one's icons and its lives (drawRecordCounts)
    static int[] boosterButtons = {2, 7, 14};
    static int[] boosterCountRows = {6, 13, 16};
    static boolean[] boosterHidden = new boolean[3];
    static int[] boosterIconRows = {5, 12, 15};
    static int[] boosterIds;
    static int[][] boosterStats;
    static int[] bootStages = {207, 205, 204, 208, 200, 209, 104, 210, 202, 212, 213, 215, 1000, 1003, 206};
    static int boundsX1;
    static int boundsX2;
    static int boundsY1;
    static int boundsY2;
    static int buildCursor;
    static boolean buttonHeld;
    static boolean cameraAutoMoving;
    static int[] cameraBounds;
    static int cameraDirection;
    static int cameraFlags;
    static Actor cameraFocus;
    static int cameraFollowId;
    static int cameraMode;
    static boolean cameraMoving;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static int cameraSpeedX;
    static int cameraSpeedY;
    static Actor cameraTarget;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraX;
    static int cameraY;
    static int[] cashOfferAmounts;
    static int[] cashOfferIcons;
    static int[] cashPrices;
    static SpriteData[][] catalog;
    static int[] catalogCounts;
    static boolean catalogDetailOpen;
    static int catalogEntryMode;
    static byte catalogMaxIndex;
    static int catalogRowOffset;
    // the store panel's (menu 7) rows that take keys and the pointer (MenuRenderer.handleCatalogKey; its list
    // area, row 21, is handled before them): the tabs, the grid of items, the close and badge buttons
    static int[] catalogRows = {3, 4, 5, 6, 7, 8, 9, 10, 22, 48, 49};
    static int catalogScrollX;
    static int catalogSelection = -1;
    static boolean catalogShowBadge;
    static int catalogTab;
    static int catalogTabIndex;
    static int[] catalogTabOrder;
    static int[] catalogTabTitles;
    static int catalogUnlocks;
    static boolean cheatsEnabled;
    static int chosenOption;
    static int classOffsetY;
    static int classRow;
    static int classWidth;
    static int clipBottom;
    static int clipTop;
    static int[] coinOfferAmounts;
    static int[] coinOfferIcons;
    static int[] coinPrices;
    static int collectAmount;
    static SpriteData collectItem;
    static Unit collectObject;
    static SpriteData collectOwner;
    static boolean combatMusicStarted;
    static int contentOffset;
    static int[] cooldowns;
    static int counterA;
    // how often the player's characters did each action kind the quests count (QuestFlow.countAction; kinds 0..8:
    // QuestManager.mapCodeToKind); the board game's screens show kind 3's (MenuScreen.drawCounter, drawSubItem)
    static int[] counters = new int[9];
    static int creditsHeight;
    static short[] creditsLines;
    static int creditsMode;
    static boolean creditsNeedsSetup = true;
    static ScrollBuffer creditsScroller = new ScrollBuffer();
    static int creditsStartY;
    static String creditsText;
    static int creditsY;
    // the frame leaves out the objects off the view (Actor.updateVisible keeps what shows, and where, up to date)
    static boolean cullObjects = true;
    static int currencyGroup;
    static String currencyName;
    static int currencyType;
    static int currentArea;
    static int currentGroup;
    static int currentLevel;
    static int currentMap;
    static int currentMenu;
    static int currentPage;
    static Pet currentPet;
    static int currentSlot;
    static byte cursor;
    static boolean cursorHidden;
    static int cursorWorldX;
    static int cursorWorldY;
    static int cursorX;
    static int cursorY;
    static byte[] cursors = new byte[15];
    static boolean debugLock;
    static int defaultScreen;
    static boolean delayedRefresh;
    static int delayedRefreshCount;
    static Object dialog;
    static int dialogType = -1;
    static int difficulty = -1;
    static int[] difficultyCaps;
    static boolean diplomacyAllowed;
    // the balances as the HUD shows them, counting towards Game.stats
    static int[] displayStats = new int[9];
    static SpriteData displayedItem;
    static int dragDX;
    static int dragDY;
    static boolean dragLocked;
    static boolean dragMoved;
    static int dragOffset;
    static int dragStartY;
    static boolean dragStarted;
    static int dragState;
    static int dragX;
    static int dragY;
    static int dropAreaHeight;
    static int[] dropChances;
    static int[] dropData;
    static int dropIndex;
    static int[] dropKinds;
    static Actor dropMarker;
    static boolean dropMusicStarted;
    static int dropPhase;
    static int dropSelection;
    static int dropSlotY;
    static Actor dropTarget;
    static int[][] dropTypes;
    static Actor[] drops;
    static boolean dropsBlocked;
    static int dropsThrown;
    // sprites requested in groups of five rows by the loading stages 300-304 (GameController.requestSprites): none
    static int[][] dynamicSprites = new int[0][];
    static int effectCount;
    static ClipState effectSprite;
    static int effectX;
    static int effectY;
    static Effect[] effects;
    static boolean energyMode;
    static Actor[] entities;
    static boolean entitiesDirty;
    // the points each kind of the board game's hand (Game.hand) scored in the round: the result's amounts (menu 51)
    static int[] entityPoints = new int[3];
    static int equipTab;
    static int equipmentCount;
    static MobileEntity[] escorts = new MobileEntity[4];
    static boolean eventActive;
    static int eventGroup;
    static boolean eventStarted;
    static int[] eventWeights;
    static int excludedGroup;
    static int exitCode;
    static int[] exitStages = {100, 350, 351, 103, 102, 101, 105, 600, 1002, 210, 206};
    static boolean extraMenuEnabled;
    static boolean fadeRequested;
    static Unit[] fenceUnits;
    static int firstPaletteSlot = 0;
    static boolean firstTick;
    static boolean firstVisit;
    static int flatCount;
    static Actor[] flatSprites;
    static Unit focusedObject;
    static int frameTicks;
    static boolean freeMode;
    static boolean freeRoll;
    static int friendScrollOffset;
    static boolean fullRedraw;
    static boolean fullVersion;
    static int gameMode;
    static int gamePhase;
    static int gameSubMode;
    static int[] gameplayMenus;
    static int[] gameplaySounds = {3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 30, 32, 34, 35, 49};
    static int[] gameplayStages = {100, 250, 101, 102, 103, 105, 316, 312, 300, 301, 302, 303, 304, 305, 306, 1000, 307, 215, 308, 310, 311, 309, 313, 1003, 314, 315, 2000};
    static int gridHeight;
    static int gridWidth;
    static Actor[] groundObjects;
    static int[] groupBonus;
    static boolean guidedMode;
    // the board game's hand: its kinds of piece (GameController.addEntity), which score and the result lists
    static SpriteData[] hand;
    static boolean hasBonusSlot;
    static boolean hasOverride;
    static boolean hasPendingCmd;
    static boolean hasTarget;
    static Unit heldUnit;
    static int heroCount;
    static int heroOffsetX;
    static int heroOffsetY;
    // the heroes waiting for the player's orders (the HUD's hero buttons 27, 28 show while one waits)
    static MobileEntity[] heroQueue = new MobileEntity[4];
    static MobileEntity[] heroes;
    static int heroesLeft;
    static boolean hideHint;
    static boolean hideMenu;
    static int highlightRow;
    static int highlightTimer;
    static Actor[] highlighted;
    static int highlightedCell;
    static int highlightedKey = -1;
    static Actor highlightedObject;
    static int hintTime;
    static int hintTimer;
    static boolean hintVisible;
    static boolean hintsDisabled;
    static boolean holdForever;
    static int homeState = GameState.PLAY;
    static int hoverIndex;
    static int hoverTier;
    static Unit hoveredObject;
    static int hoveredOffer;
    static int hudBarWidth;
    static int hudOffsetX;
    static int hudOffsetY;
    static boolean iapDisabled;
    static boolean iapEnabled;
    static int iconCount;
    static boolean igpAvailable;
    static int infoCapacity;
    static int infoDuration;
    static int infoIncome;
    static int inputMode;
    static int inventoryClipLeft;
    static int inventoryClipRight;
    static int[] inventoryCounts;
    static int inventoryDragOffset;
    static boolean inventoryDragging;
    static int inventoryHeight;
    static SpriteData[] inventoryItems;
    static int inventoryLastIndex;
    static int inventoryPageStep;
    static int inventoryRowCount;
    static int inventoryScrollMin;
    static int inventoryScrollX;
    static int inventoryTop;
    static int inventoryTouchIndex;
    static int itemCount;
    static JadParams jadParams;
    static boolean keepInfoPanel;
    static int keyAction = -1;
    static int keyCode = -1;
    static boolean keyDown;
    static boolean keyGateOpen;
    static int[] keyInfo;
    static int[][] keyInfos;
    static boolean keyMode;
    static int[] keyRows;
    static boolean keyScrolling;
    static int keySlot = -1;
    static int keyState;
    static MonsterSprite keyTarget;
    static int keyTimer;
    static boolean keyTutorialActive;
    static boolean keyUp;
    static int language;
    static int lastAction;
    static int lastAreaIndex;
    static int lastCameraX;
    static int lastCameraY;
    static int lastOfferId;
    static int lastOfferSlot;
    static int lastPlaced;
    static int lastPurchaseAmount;
    static int lastPurchaseCurrency;
    static int lastQuest;
    static long[] lastStamp;
    static int lastTargetX;
    static int lastTargetY;
    static int layerSpriteCount;
    static Actor[] layerSprites;
    static boolean[] layerVisible = new boolean[72];
    static boolean layoutDirty;
    static int layoutMode;
    static short[][][] layouts = new short[72][][];
    static int[] leaderIds;
    static boolean leftHeld;
    static int levelBonusCoins;
    static SpriteData levelData;
    static boolean levelDrops;
    // the tutorial's step (QuestFlow's script moves it on; saved): from 17 on the game starts in the home town
    static int levelId;
    static int[][] levelKeyInfos;
    static int levelRewardCount;
    static SpriteData[] levelRewardItems;
    static int levelRewardSpacing;
    static boolean levelStarted;
    static int levelState;
    static int[] levelThresholds;
    static int lineSpacing;
    static int[] listOrder;
    static int listScroll;
    static int listScrollRange;
    static int listTab;
    static int livesLeft;
    static int livesTotal;
    static int livesUsed;
    static int[] loadStages;
    static int loadState = GameState.PLAY;
    static int loadStep;
    static boolean loaded;
    static boolean loaderDone;
    static boolean loaderRunning;
    static Pauser loadingAnim;
    static boolean[] lockFlags = new boolean[18];
    static boolean[] lockedFeatures = new boolean[68];
    static int[] lootCounts;
    static SpriteData[] lootItems;
    static int lootShown;
    static int lootSpacingX;
    static int lootSpacingY;
    static Actor mainActor;
    static boolean mainMenuActive;
    // The entries of the game's menu list (menu 24, MenuScreenController.initSelectionList; the text ids that
    // dispatchListAction takes): the store, the options, help, the friends' pages (shown only while the social
    // features are on), the operator's link ("more games", only when the JAD names one) and exit; while a
    // quest runs (questMenuItems) the list leaves out the store and the friends.
    static int[] mainMenuItems = {26, 27, 34, 29, 2082, 91, 2085};
    static boolean mainMenuReturning;
    static int mainMenuState;
    // the common sprites {id, palettes, flags, entry} (pack "/6" entry 0, GameLogic.loadMapData at the loading stage
    // "sprite list data"), requested by the stages 1000 and released by 305
    static int[][] mapData;
    static int mapPixelHeight;
    static int mapPixelWidth;
    static int maxEffects = 32;
    static int maxEntities = 128;
    static int maxLayerSprites = 128;
    static int maxParticles = 32;
    static int maxPopups = 16;
    static int maxSpawns = 16;
    static int maxStructures = 128;
    static Menu menu = new Menu();
    static int menuBase;
    static int menuBaseX;
    static int menuCenterY;
    static boolean menuChanged;
    static int menuCursor;
    // the options' list (menu 65, MenuScreen.openMenuEntry): the sound panel, the credits
    static int[] menuEntries = {33, 71};
    static int menuGap;
    static boolean menuHidden;
    static int menuHover;
    static int menuItemGap;
    static int menuItemHeight;
    static int[] menuItems;
    static int menuListY;
    static boolean menuLocked;
    static boolean menuOpen;
    static byte[] menuSelection = new byte[21];
    static int menuSlideOffset;
    static int menuState = GameState.MAIN_MENU;
    static int menuTop;
    static String messageBody;
    static int messageButton;
    static long messageExpireTime;
    static int messageId;
    static int messageMaxScrollX;
    static int messageMaxScrollY;
    static boolean messagePending;
    static int messageScrollX;
    static int messageScrollY;
    static boolean messageScrollable;
    static boolean messageShown;
    static String messageText;
    static String messageTitle;
    static int messageTop;
    static int messageType;
    static int minigameLevel = -1;
    static int[][] minigameMenus;
    static int[][] minigameSounds = {{1, 0}, {17, 0}, {38, 0}, {27, 1}, {38, 1}, {28, 2}, {29, 2}, {33, 2}, {50, 2}};
    // sprites of the minigames {id, palettes, flags, entry, minigame type or -1}: their players' sheets (stage 404:
    // 39 the board game's, 83 the others'; stage 350 has unloaded the town's)
    static int[][] minigameSprites = {{39, 31, 0x08, 39, 0}, {83, 31, 0x08, 83, 1}, {83, 31, 0x08, 83, 2}};
    static int[] minigameStages = {100, 350, 351, 103, 102, 400, 1000, 401, 215, 402, 403, 404, 405, 1003, 406};
    static int minigameType = -1;
    static int modeIndex;
    // what moving a building costs, in energy (stat 3): nothing
    static int[] movCost = {0};
    static boolean moveStarted;
    static boolean moveStopped;
    static boolean movingUnit;
    static boolean musicOn = true;
    static boolean musicStarted;
    static boolean needsRedraw;
    static boolean neighbourSkipped;
    static int nextMap;
    static int nextMenu;
    static long[] nextReady;
    static int nextState;
    static int objectCount;
    static int objectInfoPanel;
    static Actor[] objects;
    static boolean objectsAdded;
    static boolean objectsRemoved;
    static int[] obstacleBonus;
    static int[][] obstacleLoot;
    static int[] obstacleRewards;
    static Unit[] obstacles;
    static int offerCount;
    static int offerCredit;
    static int offerFrame;
    static int[] offerIndices = new int[4];
    static int offerLevel;
    static SpriteData offerOne;
    static int offerPriceFrame;
    static int[] offerPrices;
    static int offerRetries;
    static int offerSpacing;
    static int offerStartX;
    static SpriteData offerTwo;
    static int offerType;
    static int offerWidth;
    static boolean offersVisible;
    static boolean offscreenDraw;
    static boolean onlineBilling = Session.isAvailable();
    static String openArchive;
    static byte optionCursor;
    static int[] optionLabels;
    static boolean optionLocked;
    static int originX;
    static int originY;
    static boolean overlayMode;
    static Actor[] overlays;
    static int[] packAGains = new int[4];
    static int[] packAIcons = new int[4];
    static int[] packAPrices = new int[4];
    static boolean[] packAvailable;
    static int[] packBGains = new int[4];
    static int[] packBIcons = new int[4];
    static int[] packBPrices = new int[4];
    static int packagePrice;
    static int pageCount;
    static boolean paidWithCash;
    static int panelOffset;
    static int particleCount;
    static Effect[] particles;
    static SpriteData[][] partySlots;
    static int[] passwordDigits = new int[5];
    static int passwordLength;
    static Unit[] pathUnits;
    static int paymentAmount;
    static int paymentCurrency;
    static int pendingActions;
    static int[] pendingAmounts;
    static int pendingCmd;
    static int pendingCount;
    static int[] pendingCounts;
    static int pendingIndex = -1;
    static int[] pendingItemIds;
    static int pendingItemIndex;
    static String pendingMessage;
    static SpriteData pendingRecord;
    static boolean pendingRefresh;
    static int pendingState;
    static SpriteData[] pendingUnits;
    // sprites the loading stages never unload
    static int[] permanentSprites = new int[0];
    static int phaseFlag;
    static int phaseTimer;
    static Actor[] pickups;
    static boolean placing;
    static boolean placingUnit;
    static int playState = GameState.PLAY;
    static MobileEntity player;
    static MobileEntity playerCharacter;
    static int playerLevel;
    static boolean playerReady;
    static int popupCount;
    static int popupMenuId;
    static boolean popupSuppressed;
    static Effect[] popups;
    // portrait sprites {id, palettes, flags, entry}: none of their own
    static int[][] portraitSprites = new int[0][];
    static boolean potionArmed;
    static int[] potionIds;
    static int pressedAction = -1;
    static int pressedArea;
    static byte[] pressedButtons = new byte[10];
    static int pressedPack;
    static boolean prevAutoMode;
    static int prevCameraX;
    static int prevCameraY;
    static int prevSessionState;
    static int previewRecipe;
    static int previousGroup;
    static int previousKey = -1;
    static int previousMap;
    static int previousScreen;
    static int previousState;
    static String[] priceLabels;
    static int[] primaryGroups;
    static ListView primaryList;
    static int purchaseTimeout;
    static boolean questActive;
    static int[] questMenuItems = {27, 34, 91, 2085};
    static int questPage;
    static int questProgress;
    static SpriteData[] queue;
    static int[] queueCounts;
    static int[] randomKinds;
    static boolean readyFlag;
    static int recipeClipH;
    static int recipeClipLeft;
    static int recipeClipRight;
    static int recipeClipW;
    static int recipeClipX;
    static int recipeClipY;
    static int recipeColumnWidth;
    static int recipeCount;
    static int recipePageStep;
    static int recipeScrollMin;
    static int recipeScrollX;
    static int recipeViewWidth;
    static SpriteData[] recipes;
    static boolean redrawRequested;
    static boolean refreshVisible;
    static int[] reloadStages = {100, 450, 451, 452, 453, 454, 101, 102, 103, 105, 300, 301, 302, 303, 304, 305, 306, 1000, 307, 215, 308, 310, 311, 309, 313, 1003, 314, 315, 2000};
    static int repairCashCost;
    static int repairCoinCost;
    static int repairStatNeeded;
    static int repairWoodCost;
    static int[] requiredAmounts = new int[3];
    static SpriteData[] requiredItems = new SpriteData[3];
    static int[] requiredStats = new int[3];
    static boolean resetting;
    static boolean resourcesLoading;
    static boolean resumePending;
    static boolean returnFlag;
    static int revealDirection;
    static int revealStep;
    static int revealTile;
    static int[] rewardCounts;
    static int rewardCursor;
    static long rewardEnd;
    static Pauser rewardMarker;
    static boolean rewardPreviewShown;
    static int rewardQuestId;
    static SpriteData rewardRecord;
    static int rewardState;
    static long rewardTimer;
    static int rewardValue;
    static SpriteData[] rewards;
    static boolean rewardsEnabled;
    static boolean rightHeld;
    static int[][] rollButtons;
    static int[][] rollCosts;
    static int rollView;
    static int roundChance;
    static long roundLimit;
    static long roundTimer;
    static int routeLength;
    static int rowHeight;
    static int screen;
    static boolean screenDirty;
    static int scrollArrows;
    static boolean scrollArrowsShown;
    static int scrollDirection;
    static boolean scrollDownHint;
    static int scrollMax;
    static boolean scrollPaused;
    static int scrollPos;
    static int scrollRatio;
    static int scrollThumbTop;
    static boolean scrollUpHint;
    static int secondPaletteSlot = 1;
    static int[] secondaryGroups;
    static ListView secondaryList;
    static Unit selected;
    static Actor selectedActor;
    static int selectedBooster;
    static MobileEntity selectedHero;
    static int selectedIndex = -1;
    static SpriteData selectedItem;
    static Unit selectedItemObject;
    static SpriteData selectedItemOwner;
    static int selectedMessage;
    static Actor selectedObject;
    static int selectedOffer;
    static int selectedPack;
    static int selectedQuest = -1;
    static int selectedRecipe;
    static int selectedSpawn;
    static int selectedTier;
    static int selectedTile;
    static Unit selectedUnit;
    static int sellIndex;
    static int sellOffsetY;
    static int sellPrice;
    static int sessionState;
    static boolean shopDirty;
    static int shortageType;
    static boolean showAllEntries;
    static boolean showBillingMode;
    static boolean showHints;
    static boolean showingTime;
    // what a showdown costs, in energy (stat 3): nothing
    static int[] shwdCost = {0};
    static boolean siteCleared;
    static boolean skipFlag;
    static int slideIndex;
    static SpriteData[][] slides;
    static boolean[] slotActive;
    static int slotBase;
    static int slotButtonAltFrame;
    static int slotButtonFrame;
    static int[][] slotCharges;
    static int[] slotCounts;
    static long[] slotDeadline;
    static int[] slotFrames;
    static int[] slotIds;
    static SpriteData[][] slotItems;
    static int[] slotKinds;
    static long[] slotStamp;
    static String[] slotText;
    static int slotTotal;
    static byte[] slotUpgradeFlags;
    static Slot[] slots;
    static int sortedCount;
    static Actor[] sortedSprites;
    static SpriteData[] sortedUnits;
    static int[] soundIds = {32, 33, 38};
    static SpriteData[] sourceItems = new SpriteData[3];
    static Unit[] sourceUnits = new Unit[3];
    static int spawnCount;
    static int[] spawnIds;
    static int spawnInterval;
    static int spawnLevel;
    static int spawnMargin;
    static SpriteData[] spawnPool;
    static int[][] spawnPositions;
    static int[] spawnSounds = {39, 40, 41};
    static int spawnTimer;
    static int spawnX;
    static int spawnY;
    static int spawnZone;
    static Spawner spawner = new Spawner();
    static int speedUpCost;
    static int sprH;
    static int sprW;
    static int spriteCursor;
    static ClipState[] sprites = new ClipState[129];
    static int stage;
    static int stageCount;
    static int stageIndex;
    static int stageMode;
    static boolean stagePartial;
    static int stageStep;
    static int stageStepCount;
    static int stageTimer;
    static int[] startIds;
    static int[] statLimits;
    static int state;
    static boolean stateChanged;
    static int[] stats = new int[9];
    static int statusValue;
    static int[] statusValues;
    static boolean stayOnScreen;
    static int strideUnit;
    static int structureCount;
    static Actor[] structures;
    static int subGameState;
    static int subGameStep;
    static int subPhase;
    static int subScreen = -1;
    static boolean submenuOpen;
    static int syncState;
    static int[] systemMenus;
    static int[][] tab0Entries;
    static int[] tab0Infos;
    static int[] tab0Names;
    static int[][] tab1Entries;
    static int[] tab1Infos;
    static int[] tab1Names;
    static int[][] tab2Entries;
    static int[] tab2Infos;
    static int[] tab2Names;
    static int[][] tab3Entries;
    static int[] tab3Infos;
    static int[] tab3Names;
    static int[][] tab4Entries;
    static int[] tab4Infos;
    static int[] tab4Names;
    static Pauser targetMarker;
    static MonsterSprite targetSprite;
    static int targetTileX;
    static int targetTileY;
    static int targetTimer;
    static int targetX;
    static int targetY;
    static int textOffsetY;
    static int thirdPaletteSlot = 2;
    static int thumbHeight;
    static int tickCount;
    static int[] tileCols;
    static byte[] tileCombine;
    static Actor[] tileEffects;
    static int tileHeight;
    static byte[] tileIds;
    static int[] tileOwners;
    static byte[] tilePositions;
    static int[] tileRows;
    static int tileStepX;
    static int tileStepY;
    static byte[] tileUnlocked;
    static int tileWidth;
    static boolean tilesetReady;
    static long timerDeadline;
    static boolean timerEnabled;
    static int timerOffsetX;
    static int timerValue;
    // the pictures (sprite ids) of the loading screen's tips; the rules (pack "/13" entry 18, stage 311) name
    // theirs, until then the first loading shows the GUI sheet's
    static int[] tipIds = {82};
    static int titleBottom;
    static int titleTop;
    // the touch areas of the area menu (28): its close button (row 3) and its list of areas (row 9)
    static int[] touchAreas = {3, 9};
    static boolean touchLocked;
    static int touchWorldX;
    static int touchWorldY;
    static Actor touchedObject;
    static int[] townStages = {100, 250, 101, 102, 103, 105, 300, 301, 302, 303, 304, 305, 306, 1000, 307, 215, 308, 310, 311, 309, 313, 1003, 314, 315, 2000};
    static int transitionAlpha;
    static int transitionMode;
    static int transitionPhase;
    static int transitionTimer;
    static boolean tutorialActive;
    static boolean tutorialArrow;
    static boolean tutorialEnabled;
    static boolean tutorialHand;
    static boolean tutorialMode;
    static int tutorialOffset;
    static int[] tutorialState = new int[18];
    // the minigames' tutorial step, -1 when none runs (setTutorial)
    static int tutorialStep = -1;
    static int unitFrame;
    static int unitNameId;
    static int unitSprite;
    static Unit[] units;
    static boolean[] unlocked = new boolean[18];
    static boolean[] unlockedFlags;
    static int unlockedTileCount;
    static int upgradeCost;
    static int upgradeType;
    static int uploadState;
    static int versionMajor;
    static int versionMinor;
    static int versionPatch;
    static String versionString;
    static int viewHeight;
    static boolean viewResized;
    static int viewWidth;
    static boolean visibleDirty;
    static Actor[] visibleObjects;
    static String visitInfo;
    static boolean visitMenuActive;
    static boolean visitMenuReturning;
    static int visitMenuState;
    static boolean visitMode;
    static int visitTarget;
    static MobileEntity visitedNeighbour;
    static int visitorCount;
    static boolean volumeShifted;
    static int[] volumes;
    static int waitTimer;
    static Actor[] walkers;
    static Unit[] wallUnits;
    static int wingSoundId;
    static int worldSubMode = -1;
    // ---- flow: the canvas, the per-frame state machine (update), input, timing, events ----
    //
    // update() runs the top-level state GameState.current (set by GameState.setState):
    //   4 LOADING    one stage of Game.loadStages per frame (GameController.updateLoader) and the loading screen
    //                (drawLoadingScreen); after the last stage GameController.isSaveReady goes to Game.nextState
    //   5 MAIN_MENU  the title: the splash; OK (left soft) or fire loads the game (gameplayStages, then PLAY),
    //                back (right soft) quits
    //   16 PLAY      the town or a minigame: the actions queued by newAction go to their entities,
    //                GameLogic.runFrame runs GameLogic's own state (Game.state: 0 town, 2 menus, 3 level run),
    //                (its play runs the minigame's rules: SubGame.updateActive), GameLogic.drawForState draws
    // The loader's stage lists (fields above; GameController.loadStage's cases); loading ends in Game.nextState:
    //   bootStages      start-up to the main menu (206 picks MAIN_MENU)
    //   gameplayStages  the main menu (or a restart) into the town; 312 picks the map from the progress
    //   townStages      play to the map the caller chose (GameController.startLoading(map, townStages))
    //   minigameStages  the town into the minigame Game.minigameType / minigameLevel
    //   reloadStages    the minigame back to the town
    //   exitStages      play back to the main menu, the town unloaded (206 picks MAIN_MENU)

    Game(GloftOTSP midlet, javax.microedition.lcdui.Display display) {
        super(midlet, display);
    }

    // Starts the loop on the start-up loading (bootStages); its screen shows the splash (sprite 7). The effect
    // lists exist from the start: the first loading into the town releases them (stage 103).
    void start() {
        GameController.loadSystemSprites();
        GameLogic.resetEffects();
        loadStages = bootStages;
        GameState.setState(GameState.LOADING);
        startLoop();
    }

    // The per-frame call (GameLoopCanvas.render, currentGraphics set): advances and draws one frame.
    void update() {
        if (paused) {
            return;
        }
        readInput();
        switch (GameState.current) {
            case GameState.LOADING:
                GameController.updateLoader(frameMs);
                GameController.drawLoadingScreen();
                GameController.isSaveReady();
                break;
            case GameState.MAIN_MENU:
                updateMainMenu();
                break;
            case GameState.PLAY:
                GameLogic.runFrame(frameMs);
                GameLogic.drawForState();
                ActionFeedback.update(currentGraphics, frameMs);
                break;
            default:
                break;
        }
        // a top state asked for during the frame (GameState.setPendingIndex: GameLogic2.beginTransition loads a
        // minigame) starts once the frame is over
        if (pendingIndex != -1) {
            GameState.setState(pendingIndex);
            pendingIndex = -1;
        }
    }

    // The title screen: OK or fire starts the game, back quits.
    static void updateMainMenu() {
        if (keyAction == 5 || keyAction == 7) {
            flushInput();
            GameController.startLoading(0, gameplayStages);
            return;
        }
        if (keyAction == 6) {
            flushInput();
            GloftOTSP.instance.destroyApp(true);
            return;
        }
        if (screenDirty || needsUpdate) {
            GraphicsHelper.setClip(0, 0, GraphicsHelper.getWidth(), GraphicsHelper.getHeight());
            GraphicsHelper.setColor(0);
            GraphicsHelper.fillRect(0, 0, GraphicsHelper.getWidth(), GraphicsHelper.getHeight());
            if (sprites[7] != null) {
                sprites[7].paintFrame(currentGraphics, 0, Config.splashX, Config.splashY, 0);
            }
            screenDirty = false;
        }
    }

    // The MIDlet is destroyed: the loop stops; exitCode keeps the state the game was left in.
    static void release() {
        exitCode = GameState.current;
        halt();
    }

    // The game was left while playing: the town is saved.
    static void exitApp() {
        GameController.saveEngine();
    }

    // Last step of the exit: the record store is closed (the loop, stopped by release, then ends the MIDlet:
    // GameLoopCanvas.run calls notifyDestroyed).
    static void shutdown() {
        RecordStoreStrings.closeRecordStore();
    }

    // Starts the game over (after its progress was reset): the town is loaded anew.
    void restart() {
        GameController.startLoading(0, gameplayStages);
    }

    // The first frame after a long loading must not count the loading's time (GameLoopCanvas.render's frameMs).
    void resetClock() {
        startTime = System.currentTimeMillis();
        lastTickTime = startTime;
    }

    // The billing session's registered offers are dropped (GameController.resetSession); they are registered
    // again when the offers are read.
    void clearCache() {
        Session.items.clear();
    }

    // ---- GameLogic's state (Game.state, committed by GameLogic.commitPendingState at the next runFrame) ----

    // Asks for state s: a forced request replaces a waiting one; otherwise it is refused while another request
    // waits or when s is already the state.
    static boolean requestState(int s, boolean force) {
        if (!force && (pendingState != -1 || s == state)) {
            return false;
        }
        pendingState = s;
        return true;
    }

    // Switches GameLogic to state s (0 town, 2 menus, 3 level run); the camera follows target if one is given.
    // Already in s (a menu screen going back to the list), no request is left waiting: commitPendingState
    // would never clear it.
    static void changeState(int s, Actor target) {
        requestState(s, true);
        if (s == state) {
            pendingState = -1;
        }
        if (target != null) {
            GameLogic.setTargetSprite(target);
        }
    }

    // The minigame mode (GameLogic2.updateCurrentMode: 0, 1, 2) is m.
    static boolean isMode(int m) {
        return gameMode == m;
    }

    // The in-town menu (panel 8, MenuRenderer.updateMainMenuRow): 0 closed, 1 opening, 2 open (rows 2..8),
    // 3 closing, 4 opening the short menu, 5 short menu open (rows 11..14), 6 closing it, 7 from it to 2.
    // Row 1 of panel 8 plays MAIN_MENU_ANIMS[state] (the transitions once, the others looping); `animate`:
    // the player moved it (the panel is redrawn at once).
    static final int[] MAIN_MENU_ANIMS = {0, 1, 3, 2, 5, 6, 7, 8};

    static void setMainMenuState(int s, boolean animate) {
        mainMenuState = s;
        mainMenuActive = true;
        boolean transition = s == 1 || s == 3 || s == 4 || s == 6 || s == 7;
        Audio.setAnimation(8, 1, MAIN_MENU_ANIMS[s], transition ? 1 : -1);
        if (animate) {
            Audio.setLayerDirty(0, true);
        }
    }

    // The visit menu (panel 9, MenuRenderer.updateVisitRow): 0 closed, 1 opening, 2 open, 3 closing.
    // Row 2 of panel 9 plays VISIT_MENU_ANIMS[state] + visitFrameOffset(3) (12: open, 13: open and focused).
    static final int[] VISIT_MENU_ANIMS = {9, 10, 12, 11};

    static void setVisitMenuState(int s) {
        visitMenuState = s;
        visitMenuActive = true;
        Audio.setAnimation(9, 2, VISIT_MENU_ANIMS[s] + visitFrameOffset(3), s == 1 || s == 3 ? 1 : -1);
    }

    // Closes the in-town menus (before a dialog).
    static void closeMenus() {
        MenuRenderer.switchMode(true);
        MenuRenderer.closeMenuMode();
    }

    // A menu screen starts: the keys held so far are dropped; `redraw`: it is drawn whole.
    static void prepareScreen(boolean redraw) {
        flushInput();
        needsRedraw = redraw;
        screenDirty = redraw;
    }

    // Loading stage 315: play starts on the map just loaded, the player coming from map fromMap (-1: none).
    // `fresh`: the map's timers start from now.
    static void startLevel(boolean fresh, int fromMap) {
        levelStarted = true;
        firstVisit = fromMap != currentMap && fromMap >= 0;
        if (fresh) {
            tickCount = 0;
            waitTimer = 0;
        }
    }

    // Loading stage 2000 on a town map: `home`: the player's own town (not a neighbour's); the menus start closed.
    static void enterTown(boolean home) {
        visitMode = !home;
        if (home) {
            visitedNeighbour = null;
        }
        mainMenuState = 0;
        visitMenuState = 0;
        mainMenuReturning = false;
        visitMenuReturning = false;
    }

    // Loading stage 2000: loading is over, the next frame is drawn whole and does not count the loading time.
    static void onLoaded() {
        needsRedraw = true;
        fullRedraw = true;
        screenDirty = true;
        flushInput();
        ((Game) instance).resetClock();
    }

    // Clears the transient UI state before a menu or a map changes: keys, pointer, drag and scroll gestures.
    static void flushState() {
        resetInput();
        pressedArea = -1;
        dragState = 0;
        scrollDirection = 0;
    }

    // ---- actions: a MobileEntity's action record, int[13]: [0] the entity's handle (Game.entities),
    // [1] kind, [2] [3] target tile, [4] facing, [5] target kind (0 unit, 1 mobile, 7 monster, -1 none),
    // [6] target handle, [7] progress, [8] duration, [9] flags, [10] [11] definition table and id,
    // [12] running effect (-1 none). The caller fills [2..11]; the record waits in GameState.pendingActions
    // until the entity is free for it (QuestManager.clearVisibleSprites hands it to its queueAction).
    static int[] newAction(MobileEntity entity, int kind) {
        int[] action = new int[13];
        action[0] = entity.handle;
        action[1] = kind;
        action[5] = -1;
        action[6] = -1;
        action[12] = -1;
        GameState.pendingActions[GameState.pendingHead] = action;
        GameState.pendingHead = (GameState.pendingHead + 1) % GameState.pendingActions.length;
        return action;
    }

    // ---- events: the quests count them (QuestManager.triggerEvent) ----

    static void post(int type, Unit unit) {
        QuestManager.triggerEvent(type, unit.template, unit);
    }

    static void postEvent(int type, Actor actor) {
        QuestManager.triggerEvent(type, dataOf(actor), actor instanceof Unit ? (Unit) actor : null);
    }

    static void postEvent(int type, SpriteData record) {
        QuestManager.triggerEvent(type, record, null);
    }

    static void fireEvent(int type, Actor actor) {
        postEvent(type, actor);
    }

    // the record an actor stands for: a unit's template, a mobile's definition
    static SpriteData dataOf(Actor actor) {
        if (actor instanceof Unit) {
            return ((Unit) actor).template;
        }
        if (actor instanceof MobileEntity) {
            return ((MobileEntity) actor).definition;
        }
        return null;
    }

    // ---- settings and tutorial ----

    // Game.audioFlags: bit 0 music, bit 1 sound effects (MenuScreen.toggleMode / toggleState); the sounds
    // whose option is off stop, and the choice is saved (saveGame saves nothing while the game loads).
    static void applySettings() {
        musicOn = (audioFlags & 1) != 0;
        Audio.applyOptions();
        saveGame();
    }

    // option i of the settings (audioFlags bit i) is on
    static boolean isOptionSet(int i) {
        return (audioFlags & (1 << i)) != 0;
    }

    // The tutorial goes to step `step` (-1: over), pointing at target (null: nothing).
    static void setTutorial(int step, Actor target) {
        tutorialStep = step;
        tutorialActive = step >= 0;
        tutorialArrow = target != null;
        tutorialHand = target != null && Config2.touchEnabled;
        if (target != null) {
            cameraFocus = target;
        }
    }

    // The key tutorial of the level (GameController.setKeyState) goes to step `step`, pointing at unit.
    static void setKeyTutorial(int step, Unit unit) {
        keyTutorialActive = step >= 0;
        GameController.setKeyState(step);
        if (unit != null) {
            cameraFocus = unit;
        }
    }

    static void applyTutorialMode(boolean on) {
        tutorialMode = on;
        tutorialEnabled = on;
    }

    // The tips of the loading screen (panel 48 rows 4..6): shown with a random tip (Game.tipIds), or hidden.
    static void showTips(boolean show) {
        int visible = show ? 3 : 0;
        Audio.setFlagState(48, 4, visible);
        Audio.setFlagState(48, 5, visible);
        Audio.setFlagState(48, 6, visible);
        if (show && tipIds != null && tipIds.length > 0) {
            Audio.setFrameValue(48, 6, 5, tipIds[DebugConsole.random(0, tipIds.length)]);
            Audio.setFrameValue(48, 5, 11, DebugConsole.random(12288, 12320));
        }
        animClock = 0;
    }

    // ---- time: durations in ms, times as GameState.getTimestamp ----

    // a game duration as played: Config2.timeScale percent of it
    static int scaleTime(int ms) {
        return (int) ((long) ms * Config2.timeScale / 100);
    }

    // the time `ms` from now
    static long timeAfter(long ms) {
        return GameState.getTimestamp() + ms;
    }

    static final String[] TIME_UNITS = {"d", "h", "m", "s"};

    // A duration as text: "2d 5h", "3h 05m", "4m 30s", "12s". `days`: whole days apart (else hours go on
    // counting); `seconds`: seconds shown (else minutes are rounded up); `shortest`: only the two largest units.
    static String formatTime(long ms, boolean days, boolean seconds, boolean shortest) {
        long total = ms <= 0 ? 0 : seconds ? (ms + 999) / 1000 : (ms + 59999) / 60000 * 60;
        long[] values = {total / 86400, total / 3600 % 24, total / 60 % 60, total % 60};
        if (!days) {
            values[1] += values[0] * 24;
            values[0] = 0;
        }
        int last = seconds ? 3 : 2;
        int first = 0;
        while (first < last && values[first] == 0) {
            first++;
        }
        if (shortest && first + 1 < last) {
            last = first + 1;
        }
        StringBuffer text = new StringBuffer();
        for (int i = first; i <= last; i++) {
            if (i > first) {
                text.append(' ');
                if (values[i] < 10) {
                    text.append('0');
                }
            }
            text.append(values[i]).append(TIME_UNITS[i]);
        }
        return text.toString();
    }

    // ---- input ----

    // The action code of each key index (GameLoopCanvas.keyStates), -1 none: 1 up, 2 left, 3 right, 4 down,
    // 5 fire, 6 back (right soft), 7 OK (left soft), 8 '*', 10 + d the digit d (the digits that are not
    // arrows or fire: 0, 1, 3, 7, 9), 32 '#' (opens and closes the town's quest bar, menu 9), 34 clear.
    static final byte[] KEY_ACTIONS = {-1, 1, 4, 2, 3, 5, 10, 11, -1, 13, -1, -1, -1, 17, -1, 19, 8, 32, 7, 6,
            -1, -1, -1, -1, 34};

    // This frame's keys: the key pressed this frame gives the action that the menus (keyAction, pressedAction)
    // and the HUD (keyCode) read, -1 none; the town's two menus (the main menu, panel 8, and the quest bar,
    // panel 9) may take it until one consumes it, each while the other is closed (the quest bar, on top,
    // would take the main menu's fire).
    static void readInput() {
        int key = DebugConsole.lastIndexOfOne();
        int action = key >= 0 && key < KEY_ACTIONS.length ? KEY_ACTIONS[key] : -1;
        keyAction = action;
        pressedAction = action;
        keyCode = action;
        keyDown = key >= 0;
        keyUp = DebugConsole.pressedKey() >= 0;
        leftHeld = DebugConsole.isKeyDown(3);
        rightHeld = DebugConsole.isKeyDown(4);
        buttonHeld = DebugConsole.isKeyDown(5);
        mainMenuActive = visitMenuState == 0;
        visitMenuActive = mainMenuState == 0;
        if (Config2.touchEnabled) {
            GameController.updateDrag();
        }
    }

    // This frame's action is used up: nothing else acts on it.
    static void clearInput() {
        keyAction = -1;
        pressedAction = -1;
        keyCode = -1;
    }

    // The action is used up and the keys held are forgotten: a key must be pressed again.
    static void flushInput() {
        clearInput();
        DebugConsole.clearKeys();
    }

    // flushInput, and the pointer's gesture is dropped too.
    static void resetInput() {
        flushInput();
        TouchInput.reset();
        dragDX = 0;
        dragDY = 0;
        dragStarted = false;
        dragMoved = false;
    }
    // ---- sprites: sheets from the packs, requests, frames drawn in boxes, the tile layer ----

    // Reads sprite entry `entry` of the open pack (format at ClipState; an empty entry: no sheet, null).
    // cache: the images of the palettes of mask (bit p: palette p) are built now for modules first ..
    // first + count - 1 (count 0: all), else each when first drawn; keepIndices: the palette indices stay
    // after that, so other palettes can still be drawn (else they draw as a built one); opaque: the colours'
    // alpha is ignored; dynamic: images are built only as frames are drawn, whatever cache says.
    static ClipState loadSprite(int entry, int mask, int first, int count, boolean cache, boolean keepIndices, boolean opaque, boolean dynamic) {
        byte[] data = LzmaDecoder.getEntry(entry);
        if (data == null || data.length == 0) {
            return null;
        }
        ClipState sheet = new ClipState(data);
        sheet.opaque = opaque;
        if (cache && !dynamic) {
            sheet.buildImages(mask, first, count);
            if (!keepIndices) {
                sheet.pixels = null;
            }
        }
        return sheet;
    }

    // asks for sprite id with the palettes of mask, flags and its entry of the sprite pack (GameState's
    // requests; the loading stages run them)
    static void requestSprite(int id, int mask, int flags, int entry) {
        GameState.requestLoad(id, mask, flags, entry, -1);
    }

    // asks for sprite id as a dynamic sprite of slot (SpriteSlots): its images are built as its frames are
    // drawn and dropped when the slot is released
    static void requestDynamicSprite(int id, int mask, int slot, int flags, int entry) {
        GameState.requestLoad(id, mask, flags | 0x50, entry, slot);
    }

    // the colours (0xAARRGGBB) of palette index of sprite (null when it is not loaded)
    static int[] loadPalette(int index, int sprite) {
        ClipState sheet = sprites[sprite];
        if (sheet == null) {
            return null;
        }
        return sheet.palettes[index < sheet.paletteCount() ? index : 0];
    }

    // Frame of sheet in the box (x, y, w, h), centred: at its size when it fits, else made smaller to fit
    // (keeping its shape); grow: a smaller frame is made larger to fill the box too; gray: in grays.
    static void drawSpriteFit(javax.microedition.lcdui.Graphics g, ClipState sheet, int frame, int x, int y, int w, int h, boolean grow, boolean gray) {
        int fw = sheet.frameWidth(frame);
        int fh = sheet.frameHeight(frame);
        if (fw <= 0 || fh <= 0) {
            return;
        }
        int dw = fw;
        int dh = fh;
        if (grow || fw > w || fh > h) {
            if (fw * h > fh * w) {
                dw = w;
                dh = fh * w / fw;
            } else {
                dh = h;
                dw = fw * h / fh;
            }
        }
        drawSpriteScaled(g, sheet, frame, x + (w - dw) / 2, y + (h - dh) / 2, dw, dh, false, gray);
    }

    static void drawSpriteFit(javax.microedition.lcdui.Graphics g, ClipState sheet, int frame, int x, int y, int w, int h, boolean grow) {
        drawSpriteFit(g, sheet, frame, x, y, w, h, grow, false);
    }

    // Frame of sheet drawn into the box (x, y, w, h): stretched to it, or (keepShape) as large as fits and
    // centred; gray: in grays. A sheet whose indices were dropped draws the frame at its size.
    static void drawSpriteScaled(javax.microedition.lcdui.Graphics g, ClipState sheet, int frame, int x, int y, int w, int h, boolean keepShape, boolean gray) {
        int fw = sheet.frameWidth(frame);
        int fh = sheet.frameHeight(frame);
        if (fw <= 0 || fh <= 0 || w <= 0 || h <= 0) {
            return;
        }
        if (keepShape) {
            int dw = fw * h > fh * w ? w : fw * h / fh;
            int dh = fw * h > fh * w ? fh * w / fw : h;
            x += (w - dw) / 2;
            y += (h - dh) / 2;
            w = dw;
            h = dh;
        }
        int[] pixels = w == fw && h == fh && !gray ? null : sheet.framePixels(frame);
        if (pixels == null) {
            sheet.drawFrame(g, frame, x - sheet.frameOffsetX(frame), y - sheet.frameOffsetY(frame), 0);
            return;
        }
        int[] out = new int[w * h];
        for (int row = 0; row < h; row++) {
            int src = row * fh / h * fw;
            for (int col = 0; col < w; col++) {
                int argb = pixels[src + col * fw / w];
                if (gray) {
                    int level = (((argb >> 16) & 0xff) * 77 + ((argb >> 8) & 0xff) * 151 + (argb & 0xff) * 28) >> 8;
                    argb = argb & 0xff000000 | level << 16 | level << 8 | level;
                }
                out[row * w + col] = argb;
            }
        }
        ClipState.drawPixels(g, out, w, h, x, y);
    }

    // Frame of sheet with its box's top-left corner at (x, y) (center: centred in the box), only what falls
    // in the box (x, y, w, h) and the clip; restoreClip: the clip is put back afterwards.
    static void drawFrameClipped(javax.microedition.lcdui.Graphics g, ClipState sheet, int frame, int x, int y, int w, int h, boolean center, boolean restoreClip) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int left = x - sheet.frameOffsetX(frame);
        int top = y - sheet.frameOffsetY(frame);
        if (center) {
            left += (w - sheet.frameWidth(frame)) / 2;
            top += (h - sheet.frameHeight(frame)) / 2;
        }
        sheet.drawFrame(g, frame, left, top, 0);
        if (restoreClip) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    // Draws frame of the tileset (the tile layer's sheet) into tile layer 0 at the world point (x, y): a step
    // of the reveal of area `area` (GameLogic.drawCards). It shows until the layer is drawn again.
    static void drawTile(int area, int x, int y, int frame) {
        if (Pauser.layerSheet[0] != null) {
            Pauser.drawFrame(0, Pauser.layerSheet[0], frame, x, y, 0);
        }
    }

    // the actor's frame or animation at its screen position moved by (dx, dy), turned by flags
    static void drawObject(Actor actor, int flags, int dx, int dy) {
        if (actor.sprite != null) {
            actor.sprite.setTransform(flags);
            actor.sprite.moveTo(actor.screenX + dx, actor.screenY + dy);
            actor.sprite.paint();
        } else if (actor.spriteIndex >= 0 && sprites[actor.spriteIndex] != null) {
            sprites[actor.spriteIndex].drawFrame(GameLoopCanvas.currentGraphics, actor.frame, actor.screenX + dx, actor.screenY + dy, flags);
        }
    }
    // ---- data: tables, records, the inventory and the balances ----

    // A data table of pack "/13" (GameController.loadDataTables; row counts, header and link widths there):
    //   u32 LE row count, then per row (GameController.readTemplateEntry):
    //   u16 LE name length n, n bytes name (ISO-8859-1), i32 LE record id (unique over all tables),
    //   `fields` x i32 LE header fields (SpriteData.get), `links` x i32 LE links (ids of other records or -1,
    //   SpriteData.getAt). Entries and tables: entry 0..5 -> tables 0..5, 6 -> 10, 7 -> 11, 8 -> 8, 9 -> 12,
    //   10 -> 13, 11 -> 9 (no links), 12 -> 14, 13 -> 15, 15 -> 16, 16 -> 17 (entry 14: QuestFlow.readConstants).
    // Columns the code reads (others 0): unit tables 0,1,2,3,4,5,8,13 (store tabs 0..7): f1 kind, f2 name text,
    // f3 sheet, f4 frame, f6 palette, f8 currency (0 coins, 1 cash), f9 store price, f12/f13 footprint rows/cols,
    // f15..17 amounts of the items of links 0..2 (item 1053 is balance 4), f20 yield, f21 cash cost, f22..30
    // type's timings (minutes), yields and upkeep, price f34 (table 0), f33 (1), f26 (2, 4); link 3 the next
    // level's template. 9 characters: f1 text, f2..5 sprite/frame. 10 quests: f3+2j/f4+2j conditions, f8
    // coins, f10 experience, f11 energy, f13/f14 texts; links 0 character, 1..2 quests needed, 3..5
    // objectives (table 11). 11 objectives: f2 type (88 gives link 0's item), f3 target count, f5 text, f7
    // event, f8 amount or kind. 12 items/recipes: f2 name, f3/f4 icon, f7/f9 amounts of links 0/1 (ingredients),
    // f22 minutes, f23 value, f24 gain, f25..27 slot kind, f28..33 slot stat/value; link 4 owner (table 8),
    // links 5..7 slot items. 14 events: f13 value. 15: f11 level. 16: f24 weight, f25 zone. 17: f1 type,
    // f2 subtype, f3 edition (5: full version only).
    static SpriteData[] readTable(byte[] data, int rows, int table, int fields, int links) {
        SpriteData[] records = new SpriteData[rows];
        int offset = 4;
        for (int i = 0; i < rows; i++) {
            records[i] = new SpriteData();
            offset = GameController.readTemplateEntry(data, offset, table, -1, fields, links, records[i]);
        }
        return records;
    }

    // the record of table `table` with this id; null when there is none
    static SpriteData lookup(int table, int id) {
        SpriteData[] records = QuestFlow.getTemplates(table);
        for (int i = 0; i < records.length; i++) {
            if (records[i].group == id) {
                return records[i];
            }
        }
        return null;
    }

    // a layout row's value (short[] row: its parameters)
    static int readValue(short[] row, int index) {
        return row[index];
    }

    // Adds to (or pays from) a currency balance (Game.stats: 0 coins, 1 cash); a payment larger than the
    // balance is refused (false). instant: the HUD shows the new balance at once instead of counting to it.
    static boolean addCurrency(int currency, int delta, boolean instant) {
        paymentRefused = !QuestFlow.addResource(currency, delta);
        if (paymentRefused) {
            return false;
        }
        if (instant && displayStats != null) {
            GameController.setScrollValue(currency, stats[currency]);
        }
        return true;
    }

    // the last payment (addCurrency) was refused: the balance was short
    static boolean paymentRefused;

    // A package bought in the store without the network: the player paid `paid` (addCurrency just before)
    // and gets `amount` of the currency; nothing when that payment was refused.
    static void recordOfflinePurchase(int currency, int offer, int paid, int amount) {
        if (paymentRefused) {
            return;
        }
        QuestFlow.addResource(currency, amount);
        lastPurchaseCurrency = currency;
        lastPurchaseAmount = amount;
    }

    // the inventory's cell of the item; -1 when the player has none
    static int inventoryIndexOf(SpriteData item) {
        for (int i = 0; i < inventoryItems.length; i++) {
            if (inventoryItems[i] != null && item != null && inventoryItems[i].group == item.group) {
                return i;
            }
        }
        return -1;
    }

    // how many the player has of the item
    static int countOf(SpriteData item) {
        int index = inventoryIndexOf(item);
        return index < 0 ? 0 : inventoryCounts[index];
    }

    // how many the player has of the item, -1 when it is not in the inventory (GameLogic2.getUnitLevel)
    static int valueOf(SpriteData item) {
        return inventoryIndexOf(item) < 0 ? -1 : countOf(item);
    }

    // how many the player has of the record `id` of table `table`
    static int countOwned(int table, int id) {
        return countOf(lookup(table, id));
    }

    // gives the player `amount` of the item (a free cell takes it when it is new)
    static void grantItem(SpriteData item, int amount) {
        if (item == null || amount <= 0) {
            return;
        }
        int index = inventoryIndexOf(item);
        if (index < 0) {
            for (index = 0; inventoryItems[index] != null; index++) {
            }
            inventoryItems[index] = item;
            inventoryCounts[index] = 0;
        }
        inventoryCounts[index] += amount;
    }

    // takes `amount` of the item; refused (false) when the player has fewer; an emptied cell is freed
    static boolean removeItem(SpriteData item, int amount) {
        int index = inventoryIndexOf(item);
        if (index < 0 || inventoryCounts[index] < amount) {
            return false;
        }
        inventoryCounts[index] -= amount;
        if (inventoryCounts[index] == 0) {
            inventoryItems[index] = null;
        }
        return true;
    }

    // an item takes effect: it gives `value` energy (stat 5)
    static void applyItem(SpriteData item, int value) {
        QuestFlow.addResource(5, value);
    }

    // sets flags on a record (QuestFlow.MARKED claimed, QuestFlow.UNLOCKED sold in the store)
    static void markItem(SpriteData item, int flags) {
        if (item == null) {
            return;
        }
        item.flags = (item.flags == -1 ? 0 : item.flags) | flags;
        if ((flags & QuestFlow.UNLOCKED) != 0) {
            QuestFlow.unlockTabOf(item);
        }
    }

    // the store sells the record (unlocked by level, QuestFlow.unlockLevel, or by markItem)
    static boolean isUnlocked(SpriteData item) {
        return item.flags != -1 && (item.flags & QuestFlow.UNLOCKED) != 0;
    }

    // the map region `tile` (GameLogic: 16 regions) is open to the player
    static void setTileUnlocked(int tile, boolean unlocked) {
        tileUnlocked[tile] = (byte) (unlocked ? 1 : 0);
    }

    // an action on an item (616 sold, 620 crafted, 628 placed, 631 bought, 632 quest skipped) for the
    // game's statistics (Session.track: event, cash change, coin change)
    static void logItemEvent(int event, SpriteData item) {
        Session.track(event, 0, 0);
    }

    // the player bought an object of this template: its record is claimed (QuestFlow.isKeyItem)
    static void logPurchase(SpriteData template, int price) {
        markItem(template, QuestFlow.MARKED);
    }
    // ---- layoutA: rows, elements and the panels drawn from them (the engine is Audio's layoutA section) ----

    // Draws one element of a menu at the menu's offset (ox, oy) as its kind says (row format at
    // Audio.requestMenu), if its state shows it; focused: it has the cursor (a frame shows its focused frame).
    static void drawElement(javax.microedition.lcdui.Graphics g, int menu, int ox, int oy, short[] row, boolean focused) {
        if (!Audio.isShown(row)) {
            return;
        }
        int x = ox + row[1];
        int y = oy + row[2];
        switch (row[0]) {
            case Audio.FRAME: {
                ClipState sheet = sprites[row[5]];
                if (sheet == null) {
                    return;
                }
                int frame = focused && row[13] >= 0 ? row[13] : row[7];
                if (frame < 0) {
                    return;
                }
                sheet.setPalette(row[9] < 0 ? 0 : row[9]);
                sheet.drawFrame(g, frame, x, y, row[19]);
                if (row[17] >= 0 && (row[18] & 2) != 0) {
                    sheet.drawFrame(g, row[17], x, y, row[19]);
                }
                break;
            }
            case Audio.ANIMATION: {
                Pauser player = menu < 0 || Audio.animations[menu] == null ? null : Audio.animations[menu][row[16]];
                if (player == null) {
                    return;
                }
                player.setPalette(row[9] < 0 ? 0 : row[9]);
                player.setTransform(row[19]);
                player.moveTo(x, y);
                player.paint();
                break;
            }
            case Audio.TEXT:
                if (row[11] >= 0) {
                    Audio.drawTextIn(g, x, y, row, RecordStoreStrings.getString(row[11]));
                }
                break;
            case Audio.BOX:
                Audio.fillBox(g, x, y, row[5], row[6], row[7] << 16 | (row[8] & 0xff) << 8 | row[9] & 0xff, row[10]);
                break;
            default:
                break;
        }
    }

    // the element of row index of a menu at (ox, oy)
    static void drawElement(javax.microedition.lcdui.Graphics g, int menu, int index, int ox, int oy, short[] row) {
        drawElement(g, menu, ox, oy, row, Audio.hasFocus(menu, row));
    }

    // draws the element and text in its box (a TEXT element draws text instead of its own string)
    static void drawElementText(javax.microedition.lcdui.Graphics g, int menu, int ox, int oy, short[] row, String text, boolean focused) {
        if (!Audio.isShown(row)) {
            return;
        }
        if (row[0] != Audio.TEXT) {
            drawElement(g, menu, ox, oy, row, focused);
        }
        Audio.drawTextIn(g, ox + row[1], oy + row[2], row, text);
    }

    static void drawRowText(javax.microedition.lcdui.Graphics g, int menu, int ox, int oy, short[] row, String text, boolean focused) {
        drawElementText(g, menu, ox, oy, row, text, focused);
    }

    static void drawElementWithText(javax.microedition.lcdui.Graphics g, int menu, int ox, int oy, short[] row, String text, boolean focused) {
        drawElementText(g, menu, ox, oy, row, text, focused);
    }

    static void drawElementCaption(javax.microedition.lcdui.Graphics g, int menu, int ox, int oy, short[] row, String text, boolean focused) {
        drawElementText(g, menu, ox, oy, row, text, focused);
    }

    // the element with a number in its box
    static void drawElementValue(javax.microedition.lcdui.Graphics g, int menu, int ox, int oy, short[] row, int value, boolean focused) {
        drawElementText(g, menu, ox, oy, row, GameState.formatNumber(value), focused);
    }

    // a TEXT element with text, or its own string when text is null; wrap: wrapped in its box's width
    static void drawText(javax.microedition.lcdui.Graphics g, int menu, int ox, int oy, short[] row, String text, boolean focused, boolean wrap) {
        if (!Audio.isShown(row)) {
            return;
        }
        if (text == null) {
            if (row[11] < 0) {
                return;
            }
            text = RecordStoreStrings.getString(row[11]);
        }
        short width = row[5];
        if (!wrap) {
            row[5] = 0;
        }
        Audio.drawTextIn(g, ox + row[1], oy + row[2], row, text);
        row[5] = width;
    }

    // Draws every row of a menu as its row handler or element (Audio.drawLayer): the default drawing of a
    // menu that a menu's own drawing handler calls; focused: draw them all as having the cursor.
    static void drawLayerRaw(javax.microedition.lcdui.Graphics g, int menu, int ox, int oy, short[][] rows, boolean focused) {
        Audio.drawLayer(g, menu, ox, oy, rows, focused);
    }

    // ---- row values ----

    static void setRowValue(short[] row, int field, int value) {
        row[field] = (short) value;
    }

    static void setElementValue(short[] row, int field, int value) {
        row[field] = (short) value;
    }

    // sets a field of a row of menu and redraws it
    static void setPanelRowValue(int menu, short[] row, int field, int value) {
        row[field] = (short) value;
        Audio.setAllDirty();
    }

    // a TEXT row of menu shows string id text; width > 0 also sets its box width
    static void setRowText(int menu, short[] row, int text, int width) {
        row[11] = (short) text;
        if (width > 0) {
            row[5] = (short) width;
        }
        Audio.setAllDirty();
    }

    // row state [15]: 0 hidden, 1 selectable not drawn, 2 drawn, 3 drawn and selectable, 4 drawn disabled
    static void setRowVisibility(short[] row, int state) {
        row[15] = (short) state;
    }

    static void setElementState(short[] row, int state) {
        row[15] = (short) state;
    }

    static int rowVisibility(short[] row) {
        return row[15];
    }

    static int getRowState(short[] row) {
        return row[15];
    }

    static int rowFrame(short[] row) {
        return row[7];
    }

    static boolean isLayerVisible(int menu) {
        return layerVisible[menu];
    }

    // everything is drawn again next frame
    static void setRedrawAll(boolean redraw) {
        fullRedraw = redraw;
        if (redraw) {
            Audio.setAllDirty();
        }
    }

    // ---- selection ----

    // Moves Game.menuSelection[index] by step within [min, max] (wrapping or stopping at the ends); with
    // skip, over the rows of rows that are not selectable; keep: no selectable row found keeps the old one.
    static byte moveSelection(byte index, byte min, byte max, boolean forward, boolean wrap, boolean keep, int step, boolean skip, short[][] rows) {
        int value = menuSelection[index];
        int tries = max - min + 1;
        do {
            value += forward ? step : -step;
            if (value > max) {
                value = wrap ? min : max;
            } else if (value < min) {
                value = wrap ? max : min;
            }
            tries--;
        } while (skip && tries > 0 && !Audio.isSelectable(rows[value]));
        if (skip && !Audio.isSelectable(rows[value]) && keep) {
            return menuSelection[index];
        }
        Audio.setAllDirty();
        return (byte) value;
    }

    // Moves Game.cursors[index] by a page of rows within [min, max].
    static byte moveCursorPaged(byte index, byte min, byte max, boolean forward, boolean wrap, int page) {
        return stepBy(cursors[index], min, max, forward, wrap, page);
    }

    // Moves Game.menuSelection[index] by step within [min, max].
    static byte stepSelection(byte index, byte min, byte max, boolean forward, boolean wrap, int step) {
        return stepBy(menuSelection[index], min, max, forward, wrap, step);
    }

    static byte stepBy(int value, int min, int max, boolean forward, boolean wrap, int step) {
        value += forward ? step : -step;
        if (value > max) {
            value = wrap ? min : max;
        } else if (value < min) {
            value = wrap ? max : min;
        }
        Audio.setAllDirty();
        return (byte) value;
    }

    // ---- texts ----

    // the lines of text wrapped to width in the font sprite (ClipState.wrapLines: [0] the line count)
    static short[] wrapText(String text, int font, int mode, int width) {
        return sprites[font].wrapLines(text, (short) width, mode);
    }

    static short[] measureText(String text, int font, int mode, int width) {
        return sprites[font].wrapLines(text, (short) width, mode);
    }

    // ---- items, resources and catalog pictures ----

    // the item's picture (its sprite [3], frame [4], palette [6]) centred in the box
    static void drawItemIcon(SpriteData item, int x, int y, int width, int height, boolean focused, boolean disabled, boolean fit) {
        if (item == null || item.get(3) < 0 || sprites[item.get(3)] == null) {
            return;
        }
        ClipState sheet = sprites[item.get(3)];
        int palette = disabled ? 1 : item.get(6) < 0 ? 0 : item.get(6);
        sheet.setPalette(focused ? palette + 1 : palette);
        if (fit) {
            GraphicsHelper.setClip(x, y, width, height);
        }
        sheet.drawFrame(GameLoopCanvas.currentGraphics, item.get(4), x + width / 2, y + height / 2, 0);
        if (fit) {
            GraphicsHelper.setClip(0, 0, GraphicsHelper.getWidth(), GraphicsHelper.getHeight());
        }
    }

    // the item's picture in a box, its name under it
    static void drawItemBox(SpriteData item, int x, short y, short width, short height, boolean focused) {
        if (item == null) {
            return;
        }
        drawItemIcon(item, x, y, width, height, focused, false, false);
        if (item.get(2) >= 0) {
            sprites[Audio.fontFor(0)].setPalette(0);
            sprites[Audio.fontFor(0)].drawString(GameLoopCanvas.currentGraphics, QuestManager.getLocalizedText(item.get(2)), x + width / 2, y + height, 17);
        }
    }

    // an item's price in the store's grid (MenuRenderer.drawSlotCost): its price [9] beside the icon of its
    // currency [8], centred in the box
    static void drawItemPreview(SpriteData item, int x, int y, int width, int height) {
        MenuRenderer.drawIconValue(item.get(8), item.get(9), x, y, width, height, true, Audio.fontFor(0), 0, 3);
    }

    // The catalog's detail texts of an item: mode 0 what it costs and gives, mode 1 its notes.
    static void drawItemDetail(SpriteData item, int mode, int x, int y, int width, int height) {
        if (mode == 0) {
            if (QuestFlow.isProductionType(item.group)) {
                MenuRenderer.drawProductionInfo(item, x, y, width, height);
            } else if (QuestFlow.isStorageType(item.group) || QuestFlow.isDecorType(item.group)) {
                MenuRenderer.drawBonusInfo(item, x, y, width, height);
            } else if (item.get(27) > 0) {
                MenuRenderer.drawHarvestInfo(item, x, y, width, height);
            } else if (item.get(24) > 0) {
                MenuRenderer.drawDurationRow(item, x, y, width, height);
            } else {
                MenuRenderer.drawCostAndTime(item, x, y, width, height);
            }
        } else if (item.matchesGroup(168)) {
            MenuRenderer.drawSpecialNote(item, x, y, width, height);
        } else if (item.get(22) == 0) {
            MenuRenderer.drawRecordTitle(item, x, y, width, height);
        } else {
            MenuRenderer.drawHintLine(item, x, y, width, height);
        }
    }

    // the picture of item index of catalog tab in a box
    static void drawCatalogIcon(int tab, int index, int x, int y, short width, short height, boolean focused) {
        if (index < 0 || catalog[tab] == null || index >= catalog[tab].length) {
            return;
        }
        SpriteData item = catalog[tab][index];
        drawItemIcon(item, x, y, width, height, focused, item != null && !isUnlocked(item), true);
    }

    // an icon frame of sheet, then text beside it (centered: the pair is centred on x); returns the width
    static int drawIconLabel(int sheet, int frame, String text, boolean centered, int x, int y, int font, int palette, int anchor, boolean small) {
        int iconWidth = frame < 0 ? 0 : sprites[sheet].frameWidth(frame);
        int textWidth = Audio.textWidth(font, text);
        int width = iconWidth + 5 + textWidth;
        int left = centered ? x - width / 2 : x;
        if (frame >= 0) {
            sprites[sheet].drawFrame(GameLoopCanvas.currentGraphics, frame, left + iconWidth / 2, y, 0);
        }
        sprites[font].setPalette(palette);
        sprites[font].drawString(GameLoopCanvas.currentGraphics, text, left + iconWidth + 5, y, anchor);
        return width;
    }

    // a resource's icon and an amount at (x, y)
    static int drawResourceAmount(int resource, int amount, int x, int y, boolean small, int font, int palette, int anchor) {
        return MenuRenderer.drawIconValue(resource, amount, x, y, 0, 0, small, font, palette, anchor);
    }

    // a currency (0 cash, 1 coins) icon and an amount
    static int drawCurrencyAmount(int currency, int amount, int x, int y, boolean small, int font, int palette, int anchor) {
        return MenuRenderer.drawIconValue(currency, amount, x, y, 0, 0, small, font, palette, anchor);
    }

    // the player's amount of a resource with its icon in a box (centered in it, or at its left)
    static void drawResourceBox(int resource, int x, int y, int width, int height, boolean small, boolean centered, int palette) {
        MenuRenderer.drawIconValue(resource, QuestFlow.getResource(resource), x, y, width, height, small, Audio.fontFor(0), palette, centered ? 3 : 6);
    }

    // Dims the screen area (x, y, width, height) around the box (boxX, boxY, boxWidth, boxHeight) with the
    // cached texture (ProfilerRenderer.cacheTexture); focused: the box is dimmed too.
    static void drawBackdrop(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, short boxX, short boxY, short boxWidth, short boxHeight, boolean focused) {
        if (focused) {
            ProfilerRenderer.drawTiledRegion(g, x, y, width, height);
            return;
        }
        ProfilerRenderer.drawTiledRegion(g, x, y, width, boxY - y);
        ProfilerRenderer.drawTiledRegion(g, x, boxY + boxHeight, width, y + height - boxY - boxHeight);
        ProfilerRenderer.drawTiledRegion(g, x, boxY, boxX - x, boxHeight);
        ProfilerRenderer.drawTiledRegion(g, boxX + boxWidth, boxY, x + width - boxX - boxWidth, boxHeight);
    }

    // One cell of an inventory grid (the rows from base: the cell [base], the item's box [base + 1], its
    // count [base + 2]; the same rows of the next column are base + 5 on): cell index of the grid, parity the
    // upper (base 11) or lower (base 21) cell of its column.
    static void drawInventoryCell(javax.microedition.lcdui.Graphics g, int menu, int ox, int oy, short[][] rows, int index, boolean parity, SpriteData item, int count, boolean focused) {
        int base = parity ? 11 : 21;
        drawInventoryText(g, menu, index, ox, oy, rows, base, null, focused);
        short[] box = rows[base + 1];
        MenuScreenController.drawClippedLabel(g, menu, index, ox, oy, rows, base + 1, item, box[1], box[2], box[5], box[6]);
        drawInventoryText(g, menu, index, ox, oy, rows, base + 2, GameState.formatNumber(count), focused);
    }

    // row id of an inventory grid's cell index, moved to its column and the grid's scroll, clipped to the
    // grid; with text in its box
    static void drawInventoryText(javax.microedition.lcdui.Graphics g, int menu, int index, int ox, int oy, short[][] rows, int id, String text, boolean focused) {
        int dx = (rows[id + 5][1] - rows[id][1]) * (index >> 1) + inventoryScrollX;
        GraphicsHelper.setClip(inventoryClipLeft, 0, inventoryClipRight - inventoryClipLeft, GraphicsHelper.getHeight());
        if (text == null) {
            drawElement(g, menu, ox + dx, oy, rows[id], focused);
        } else {
            drawElementText(g, menu, ox + dx, oy, rows[id], text, focused);
        }
        GraphicsHelper.setClip(0, 0, GraphicsHelper.getWidth(), GraphicsHelper.getHeight());
    }

    // ---- the catalog ----

    // Shows tab position pos of the catalog (Game.catalogTabOrder): its first page, nothing selected;
    // reset: the catalog's scroll goes back too.
    static void setCatalogTab(int pos, boolean reset) {
        catalogTabIndex = pos;
        catalogTab = catalogTabOrder == null ? pos : catalogTabOrder[pos];
        catalogSelection = -1;
        catalogDetailOpen = false;
        highlightedCell = -1;
        catalogMaxIndex = (byte) (catalogCounts == null ? 0 : catalogCounts[catalogTab] - 1);
        menuSelection[3] = 0;
        if (reset) {
            catalogScrollX = 0;
            catalogRowOffset = 0;
        }
        Audio.setAllDirty();
    }

    // opens the catalog (menu 7) on tab position page
    static void openCatalogPage(int page, boolean init) {
        setCatalogTab(page, true);
        Audio.openMenu(7, init);
    }

    // ---- messages ----

    // The message box (menu 61: the text in the box of its row 4) shows text (Game.messageText) of kind
    // (Game.messageId), scrolled up while it is taller than the box; an empty text closes it.
    static void setMessage(int kind, String text) {
        messageId = kind;
        messageText = text;
        messageScrollX = 0;
        messageScrollY = 0;
        messageTop = 0;
        messageMaxScrollX = 0;
        if (text == null || text.length() == 0) {
            Audio.closePanel(61);
            return;
        }
        short[] box = layouts[61][4];
        short[] lines = wrapText(text, Audio.fontFor(0), 0, box[5]);
        messageMaxScrollY = GameState.computeSlotOffset(lines[0], Audio.fontFor(0)) - box[6];
        if (messageMaxScrollY < 0) {
            messageMaxScrollY = 0;
        }
        messageScrollable = messageMaxScrollY > 0;
        Audio.openMenu(61, true);
    }

    // the message box shows the string id with the amounts
    static void showMessage(String text, int amount, int amount2) {
        setMessage(1, text + " " + GameState.formatNumber(amount + amount2));
    }

    // Opens the store (the catalog, GameLogic's screen 0) on a tab; mode: how it was entered
    // (Game.catalogEntryMode: 0 from the HUD, 1 from a quest, ...); online: the online tabs are offered.
    static void openStore(boolean online, int mode, int tab) {
        catalogEntryMode = mode;
        setCatalogTab(QuestFlow.tabPosition(tab), true);
        GameLogic.openScreen(0);
    }

    // a FRAME element shows frame, and palette when it is not -1
    static void setElementFrame(int menu, short[] row, int frame, int palette) {
        row[7] = (short) frame;
        if (palette != -1) {
            row[9] = (short) palette;
        }
        Audio.setAllDirty();
    }

    // a new frame for each actor of the list (GameLogic.releaseSprite): its place on the screen and whether it
    // shows are worked out again when next asked (Actor.updateVisible)
    static void refreshList(Actor[] list) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            GameLogic.releaseSprite(list[i]);
        }
    }

    // the message box shows text id at once (delay 0) or after delay ms; (x, y) the world point it tells of
    static void scheduleMessage(int id, int x, int y, int delay, int flags) {
        touchWorldX = x;
        touchWorldY = y;
        messageExpireTime = delay > 0 ? GameState.getTimestamp() + delay : 0L;
        setMessage(id, QuestManager.getLocalizedText(id));
    }

    // the full-screen preview picture (frame of the preview sprite, Game.previewRecipe) is shown or hidden
    static void showPreview(boolean show, int frame, int mode) {
        rewardPreviewShown = show;
        previewRecipe = show ? frame : -1;
        Audio.setAllDirty();
    }
    // ---- layoutB: a layout row's field (Audio.requestMenu's row format) as MenuScreen and GameLogic name it ----

    static short getParam(short[] row, int field) {
        return row[field];
    }

    static void setParam(short[] row, int field, int value) {
        row[field] = (short) value;
    }
    // ---- worldA: the map's grid, camera and world objects ----

    // Any tile of the area (cols x rows tiles from col, row; parts outside the map don't count) has a
    // collision flag of `mask` (GameState.tileFlags).
    static boolean isAreaBlocked(int col, int row, int cols, int rows, int mask) {
        for (int x = col < 0 ? 0 : col; x < col + cols && x < gridWidth; x++) {
            for (int y = row < 0 ? 0 : row; y < row + rows && y < gridHeight; y++) {
                if (QuestManager.hasCollisionFlag(x, y, mask)) {
                    return true;
                }
            }
        }
        return false;
    }

    // The running minigame is m (Game.activeMinigame; -1: none, the player walks the town on its routes and
    // carries out its actions, MobileEntity.tick; in a minigame it plays that game's phases).
    static boolean isBlocked(int m) {
        return activeMinigame == m;
    }

    // The point (px, py) lies in the rectangle (x, y, w, h).
    static boolean overlaps(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    // Lists the units standing in the area (cols x rows tiles from col, row) whose kind (template field 1)
    // is a bit of kindMask; returns how many went into `found`.
    static int findUnits(int col, int row, int cols, int rows, int kindMask, Unit[] found) {
        int count = 0;
        for (int i = 0; i < units.length && count < found.length; i++) {
            Unit unit = units[i];
            if (unit == null || (kindMask & 1 << unit.kind3) == 0) {
                continue;
            }
            int c = GameLogic.screenToTileCol(unit.posX, unit.posY);
            int r = GameLogic.screenToRow(unit.posX, unit.posY);
            if (c >= col && c < col + cols && r >= row && r < row + rows) {
                found[count++] = unit;
            }
        }
        return count;
    }

    // The free tile {col, row} (no flag of `mask`) nearest to the centre of the map region `region`
    // (GameLogic.tileIndex: 14 x 14 tile regions, 4 a row); null if the region is full.
    static int[] findTileNear(int region, int mask) {
        int col0 = region % 4 * 14;
        int row0 = region / 4 * 14;
        for (int radius = 0; radius < 7; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    int col = col0 + 7 + dx;
                    int row = row0 + 7 + dy;
                    if ((dx == -radius || dx == radius || dy == -radius || dy == radius)
                            && QuestManager.isInsideMap(col, row) && !QuestManager.hasCollisionFlag(col, row, mask)) {
                        return new int[] {col, row};
                    }
                }
            }
        }
        return null;
    }

    // The drop minigame: up to `max` units standing in the grid block (cols x rows tiles from col, row)
    // become the obstacles from `index` on; returns the next free obstacle index.
    static int addGridBlock(int max, int col, int row, int cols, int rows, int index) {
        Unit[] found = new Unit[cols * rows];
        int count = findUnits(col, row, cols, rows, -1, found);
        for (int i = 0; i < count && i < max && index < obstacles.length; i++) {
            obstacles[index++] = found[i];
        }
        return index;
    }

    // The monster leaves its tile (it is taken off the map where it stands): the tile is free again.
    static void placeMonster(MonsterSprite monster, int x, int y) {
        QuestManager.setCollisionBits(GameLogic.screenToTileCol(x, y), GameLogic.screenToRow(x, y), 1, 1, 16);
    }

    // The minigame's trap tile `tile` (GameLogic2.findIndexAtTile) holds something the monster runs into.
    static boolean isEngaged(int tile, MonsterSprite monster) {
        return tileOwners[tile] > -1;
    }

    // The monster stands on the key tutorial's target tile.
    static boolean isSlotTarget(int tile, MonsterSprite monster) {
        return GameLogic2.findIndexAtTile(monster) == tile;
    }

    // A party slot gains (or loses) charges; it is ready once they reach its template's need (field 3).
    static void adjustSlotCount(int lane, int slot, int amount) {
        int charges = slotCharges[lane][slot] + amount;
        int need = partySlots[lane][slot].get(3);
        slotCharges[lane][slot] = charges < 0 ? 0 : charges > need ? need : charges;
    }

    // The player owns enough of the recipe's ingredient i (id getAt(i), amount field 7 + 2 i); a recipe
    // without that ingredient is ready.
    static boolean hasSlotReady(SpriteData recipe, int i) {
        int id = recipe.getAt(i);
        return !SpriteData.isValidId(id) || countOf(QuestFlow.itemById(id)) >= recipe.get(7 + 2 * i);
    }

    // Sets how many the player owns of the item (granting or taking the difference).
    static void setEntityCount(SpriteData item, int amount) {
        int delta = amount - countOf(item);
        if (delta > 0) {
            grantItem(item, delta);
        } else if (delta < 0) {
            removeItem(item, -delta);
        }
    }

    // The same for the item id of table `type`.
    static void setEntityStat(int type, int id, int amount) {
        setEntityCount(lookup(type, id), amount);
    }

    static void removePickup(int i) {
        if (pickups[i] != null) {
            pickups[i].destroy();
            pickups[i] = null;
        }
    }

    // The quest bar's (panel 9) animations come in one set per number of quest rows shown (1..maxRows, two
    // animations a set): offset of the set for the running quests there are.
    static int visitFrameOffset(int maxRows) {
        int rows = GameState.groupCount < maxRows ? GameState.groupCount : maxRows;
        return rows > 1 ? 2 * (rows - 1) : 0;
    }

    // The camera may scroll within (x, y, width, height) (fixed point, GameLogic.clampX/clampY).
    static void setWorldBounds(int x, int y, int width, int height) {
        cameraBounds = new int[] {x, y, width, height};
    }

    // Scrolls the camera until the point (fixed point map coordinates) is in the middle of the view, by
    // speedX / speedY each step (GameLogic.updateCameraMove); clamp keeps it inside the world bounds.
    static void scrollCameraTo(int x, int y, int speedX, int speedY, boolean clamp) {
        int targetX = x - (viewWidth >> 1);
        int targetY = y - (viewHeight >> 1);
        cameraSpeedX = targetX > cameraX ? speedX : targetX < cameraX ? -speedX : 0;
        cameraSpeedY = targetY > cameraY ? speedY : targetY < cameraY ? -speedY : 0;
        GameLogic.setCameraTarget(targetX, targetY, clamp);
    }

    // Brings the object (offset by offsetX, offsetY, fixed point) to the middle of the view within `ms`
    // milliseconds; camera mode 0 steps each frame, the others each second (scaled by the frame time).
    static void focusCamera(Actor object, int ms, int offsetX, int offsetY) {
        int x = (object.posX << Config2.fixedShift) + offsetX;
        int y = (object.posY << Config2.fixedShift) + offsetY;
        int dx = x - (viewWidth >> 1) - cameraX;
        int dy = y - (viewHeight >> 1) - cameraY;
        int unit = cameraMode == 0 ? (frameMs > 0 ? frameMs : 1) : 1000;
        int time = ms > 0 ? ms : 1;
        int speedX = (int) ((long) (dx < 0 ? -dx : dx) * unit / time);
        int speedY = (int) ((long) (dy < 0 ? -dy : dy) * unit / time);
        scrollCameraTo(x, y, speedX > 0 ? speedX : 1, speedY > 0 ? speedY : 1, true);
    }

    // The player starts moving the selected unit (move) or placing it as a new one; it is lifted from the
    // map (QuestManager.resumeSprite keeps where it stood). Its footprint is width x height tiles.
    static void beginPlacement(boolean move, int width, int height) {
        selectedUnit = QuestManager.resumeSprite(focusedObject);
        movingUnit = move;
        placingUnit = !move;
        GameLogic.changeScreen(move ? 2 : 16);
    }

    // The next unit of the same template, picked up where the last one was placed (chained placing).
    static Unit spawnUnit(SpriteData template) {
        Unit unit = QuestManager.resumeSprite(Unit.create(Actor.nextId(), selectedUnit.posX, selectedUnit.posY, template, -1, true));
        // the new one was never on the map: the tiles it was lifted from stay the placed one's
        selectedUnit.updateSprite(true);
        return unit;
    }

    // The offer the player takes (the offer panel, menu 47): paid (its price [9] in the currency [8]) into the
    // inventory, as the catalog sells, and placed (the placing mode, screen 1, places Game.focusedObject; its
    // panel, menu 16, shows the item placed, Game.collectItem).
    static Pet createPet(SpriteData offer) {
        QuestFlow.addResource(offer.get(8), -offer.get(9));
        grantItem(offer, 1);
        collectItem = offer;
        focusedObject = Unit.create(Actor.nextId(), player.posX, player.posY, offer, -1, true);
        beginPlacement(false, offer.get(13), offer.get(12));
        return new Pet(offer);
    }
    // ---- worldC: the town's frame ----

    // The town is left for a menu (GameLogic.updateGameplay after a pause): the camera and the view's
    // effects stop and the key that brought the game back does nothing more.
    static void beginTransition() {
        GameLogic.stopAll();
        flushInput();
    }
    // sound, billing, saving
    // ---- io: sounds (Audio's io section) ----
    // The sound tables (ids are entries of pack "/0", 51 of them, 0..50): soundIds the music tracks (soundIds[0]
    // the game's theme), gameplaySounds the town's (requested by loading stage 313), minigameSounds {sound,
    // minigame type (-1 all)} (stages 405 and 454), spawnSounds the effects' spawn sounds (MenuScreen).

    // The theme comes back: it starts again if the music option is on and no track plays.
    static void initSound() {
        if (Audio.music < 0 || !Audio.isPlaying(Audio.music)) {
            Audio.playSound(soundIds[0], true);
        }
    }

    // `count` requests of the sound are dropped (GameState.requestSound); with none left its Player is closed
    // (a minigame's track that played so: the theme comes back).
    static void unloadSound(int sound, int count) {
        if (!Audio.isSound(sound)) {
            return;
        }
        Audio.soundRefs[sound] -= count;
        if (Audio.soundRefs[sound] <= 0) {
            boolean playing = Audio.music == sound;
            Audio.soundRefs[sound] = 0;
            Audio.unloadSound(sound);
            if (playing) {
                initSound();
            }
        }
    }

    // ---- io: saving (format at GameState.loadRecords) ----

    static byte[] saveOut;
    static int savePos;

    // The game is saved in the record store: the options, the progress, the items, the quests and the objects
    // of the map the player is on (the other maps' objects as they were last saved). Nothing is saved but while
    // a loaded game plays (not during a loading, whose stages set up a new game's progress before the saved one
    // is put back); on a friend's map or in a minigame only the progress is.
    static void saveGame() {
        if (!loaded || GameState.current != GameState.PLAY || GameState.restoring || stats == null
                || inventoryItems == null || GameState.statusTable == null) {
            return;
        }
        saveOut = new byte[4096];
        savePos = 0;
        putInt(GameState.SAVE_VERSION);
        putByte(audioFlags);
        putByte(language);
        putInt(0);
        putInt(levelId);
        putInt(playerLevel);
        putInt(catalogUnlocks);
        putInts(stats);
        putInts(statLimits);
        putInts(statusValues);
        putInts(bonusValues);
        putInts(counters);
        putInts(tutorialState);
        putInts(GameState.globalCounters);
        if (GameState.flags == null) {
            putInt(-1);
        } else {
            putInt(GameState.flags.length);
            for (int i = 0; i < GameState.flags.length; i++) {
                putInt(GameState.flags[i] ? 1 : 0);
            }
        }
        if (tileUnlocked == null) {
            putInt(-1);
        } else {
            putInt(tileUnlocked.length);
            for (int i = 0; i < tileUnlocked.length; i++) {
                putInt(tileUnlocked[i]);
            }
        }
        putLong(timerDeadline);
        int cells = 0;
        for (int i = 0; i < inventoryItems.length; i++) {
            if (inventoryItems[i] != null) {
                cells++;
            }
        }
        putInt(cells);
        for (int i = 0; i < inventoryItems.length; i++) {
            if (inventoryItems[i] != null) {
                putInt(inventoryItems[i].group);
                putInt(inventoryCounts[i]);
            }
        }
        int marked = 0;
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                putInt(marked);
            }
            for (int t = 0; t < QuestFlow.TABLE_COUNT; t++) {
                SpriteData[] records = QuestFlow.getTemplates(t);
                for (int i = 0; i < records.length; i++) {
                    if (records[i] != null && records[i].flags > 0) {
                        if (pass == 0) {
                            marked++;
                        } else {
                            putInt(records[i].group);
                            putInt(records[i].flags);
                        }
                    }
                }
            }
        }
        putInt(GameState.statusTable.length);
        for (int i = 0; i < GameState.statusTable.length; i++) {
            putInt(GameState.statusTable[i][0]);
            putInt(GameState.statusTable[i][1]);
        }
        putInt(GameState.questRecords.length);
        for (int i = 0; i < GameState.questRecords.length; i++) {
            putInts(GameState.questRecords[i]);
        }
        putInts(GameState.activeGroup);
        putInt(GameState.groupCount);
        putInt(GameState.currentQuest);
        putInt(GameState.initState);
        putInts(GameState.pendingEvents);
        putInts(GameState.pendingSlots);
        ByteUtil.writeInt(saveOut, 6, savePos);
        saveMaps();
        byte[] data = new byte[savePos];
        System.arraycopy(saveOut, 0, data, 0, savePos);
        saveOut = null;
        GameState.saveData = data;
        RecordStoreStrings.saveRecord(GameState.SAVE_RECORD, data);
    }

    // The maps' part: the current map's objects (not on a friend's map nor in a minigame), then the other
    // maps' as the last save has them.
    static void saveMaps() {
        boolean here = !visitMode && activeMinigame < 0 && units != null && player != null;
        byte[] old = GameState.saveData;
        int oldPos = old == null ? 0 : ByteUtil.readIntAt(old, 6);
        int oldCount = old == null ? 0 : ByteUtil.readIntAt(old, oldPos);
        int count = here ? 1 : 0;
        for (int i = 0, pos = oldPos + 4; i < oldCount; i++) {
            if (!here || ByteUtil.readIntAt(old, pos) != currentMap) {
                count++;
            }
            pos += 8 + ByteUtil.readIntAt(old, pos + 4);
        }
        putInt(count);
        if (here) {
            putInt(currentMap);
            int lengthAt = savePos;
            putInt(0);
            putInt(player.posX);
            putInt(player.posY);
            int built = 0;
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null) {
                    built++;
                }
            }
            putInt(built);
            for (int i = 0; i < units.length; i++) {
                Unit unit = units[i];
                if (unit != null) {
                    putInt(unit.template.type);
                    putInt(unit.template.group);
                    putInt(unit.uid);
                    putInt(unit.posX);
                    putInt(unit.posY);
                    putInt(unit.state);
                    putLong(unit.timer);
                    putLong(unit.pauseStart);
                    putInt(unit.flags3);
                    putInt(unit.getLinkedIndex());
                }
            }
            ByteUtil.writeInt(saveOut, lengthAt, savePos - lengthAt - 4);
        }
        for (int i = 0, pos = oldPos + 4; i < oldCount; i++) {
            int length = 8 + ByteUtil.readIntAt(old, pos + 4);
            if (!here || ByteUtil.readIntAt(old, pos) != currentMap) {
                ensureSave(length);
                System.arraycopy(old, pos, saveOut, savePos, length);
                savePos += length;
            }
            pos += length;
        }
    }

    // The game is left (GameController.saveEngine: the MIDlet is destroyed while playing): it is saved.
    void save() {
        saveGame();
    }

    static void ensureSave(int bytes) {
        if (savePos + bytes > saveOut.length) {
            byte[] grown = new byte[(savePos + bytes) * 2];
            System.arraycopy(saveOut, 0, grown, 0, savePos);
            saveOut = grown;
        }
    }

    static void putByte(int value) {
        ensureSave(1);
        savePos = ByteUtil.writeByte(saveOut, savePos, (byte) value);
    }

    static void putInt(int value) {
        ensureSave(4);
        savePos = ByteUtil.writeInt(saveOut, savePos, value);
    }

    static void putLong(long value) {
        ensureSave(8);
        savePos = ByteUtil.writeLong(saveOut, savePos, value);
    }

    // "ints": the count (-1: none) and the values
    static void putInts(int[] values) {
        putInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            putInt(values[i]);
        }
    }
}
