/**
 * Keeps the program's settings as static fields that any class in the same package can read and
 * reassign at run time, so the class works as one block of shared global state with no methods.
 * Each field gets its default once, when the class is first initialized, and nothing here checks,
 * clamps or links a value that is written later. No field is final, so other classes read the
 * field itself rather than a constant copied in at compile time, and a changed default takes
 * effect after recompiling this class alone. The settings fall into groups: window and input,
 * network and storage, display effects, the game loop, keys, drawing, debugging and game flow.
 */
class Config2 {
  /**
   * With frameHeight this makes a 320 by 240 frame, a 4:3 shape; multiplying both by 1.5 gives 480
   * by 360, the size used by defaultWidth and defaultHeight and by the tile and overlay fields.
   */
  public static int frameWidth = 320;

  public static int frameHeight = 240;

  /**
   * Starts false, while windowed, declared much further down, starts true; they are separate
   * fields, so an assignment to one leaves the other unchanged.
   */
  public static boolean fullscreen = false;

  /**
   * Both coordinates start at 0, 0 and keep whatever position was last assigned, because static
   * fields live as long as the class stays loaded.
   */
  public static int lastMouseX = 0;

  public static int lastMouseY = 0;

  public static boolean showCursor = true;

  public static boolean vsyncEnabled = false;

  public static boolean soundMuted = false;

  public static boolean musicEnabled = true;

  public static boolean effectsEnabled = true;

  public static boolean debugOverlay = false;

  public static boolean tracingEnabled = false;

  public static boolean autoSave = true;

  public static boolean pauseOnFocusLoss = true;

  public static boolean invertY = false;

  public static boolean showFps = false;

  public static boolean antialiasing = true;

  public static boolean keyRepeat = false;

  public static boolean touchControls = false;

  public static boolean gamepadRumble = false;

  public static int fontSize = 25;

  public static boolean tooltipsEnabled = true;

  public static int startLevel = 1;

  public static boolean hintsEnabled = true;

  public static boolean particlesEnabled = true;

  public static boolean slowMotion = false;

  public static boolean confirmExit = true;

  public static boolean cheatsEnabled = false;

  /**
   * Millisecond values, going by their suffix: 3000 is three seconds, the same span as
   * requestTimeoutMs, connectTimeoutMs and stallThresholdMs.
   */
  public static int idleTimeoutMs = 3000;

  public static boolean reduceMotion = false;

  public static boolean highContrast = true;

  public static boolean captionsEnabled = false;

  public static boolean logToFile = false;

  public static boolean verboseLogging = false;

  /**
   * Equal to frameHeight; with previewWidth at 132, the preview is 132 by 240, narrower than the
   * 320-wide frame.
   */
  public static int previewHeight = 240;

  public static boolean snapToGrid = true;

  public static int zoomLevel = 1;

  /**
   * Negative, unlike the counts around it: used directly as an array index it would throw
   * ArrayIndexOutOfBoundsException, so any reader has to handle -1 before indexing.
   */
  public static int defaultSlot = -1;

  public static boolean invertScroll = false;

  /**
   * 1000 ms is one second, and dragThresholdMs holds the same value, so the two times start out
   * equal.
   */
  public static int doubleClickMs = 1000;

  public static int dragThresholdMs = 1000;

  public static boolean clampCamera = true;

  /**
   * These fields are not final, so they cannot be case labels in a switch, and key tests against
   * them need if chains with ==. Values repeat: upKeyCode and noneKeyCode are both -1, and
   * minKeyCode, maxKeyCode and altKeyCode hold -6, -7 and -8, the same as leftSoftKeyCode,
   * rightSoftKeyCode and clearKeyCode. A test against one of these therefore also matches its
   * twin.
   */
  public static int minKeyCode = -6;

  public static int maxKeyCode = -7;

  public static int altKeyCode = -8;

  public static int noneKeyCode = -1;

  public static int leftKeyCode = -3;

  public static int rightKeyCode = -4;

  public static int upKeyCode = -1;

  public static int downKeyCode = -2;

  public static boolean retryOnError = true;

  public static boolean offlineOnly = false;

  public static boolean checksumEnabled = true;

  public static boolean proxyEnabled = false;

  public static boolean compressUploads = false;

  public static boolean rememberLogin = false;

  public static boolean autoUpdate = false;

  public static boolean betaChannel = false;

  /**
   * Counters that start at 0 and change only when other classes assign to them; an increment such
   * as pendingCount++ is a separate read and write, not one atomic step.
   */
  public static int pendingCount = 0;

  public static int failedCount = 0;

  public static boolean legacyMode = false;

  /**
   * Two threads by default, the same number that parallelJobs holds.
   */
  public static int threadCount = 2;

  public static boolean strictParsing = false;

  public static int pageSize = 8;

  public static int cacheSize = 8;

  public static boolean keepAlive = true;

  public static boolean sandboxed = false;

  public static boolean redirectErrors = false;

  /**
   * The 50 here and the 10 in maxRetries are separate limits, so changing one leaves the other as
   * it is.
   */
  public static int retryLimit = 50;

  public static boolean paused = false;

  public static boolean blockingIo = true;

  /**
   * A capacity of 20 is exactly two full batches of batchSize 10.
   */
  public static int queueCapacity = 20;

  public static int batchSize = 10;

  public static boolean preloadAssets = false;

  public static boolean useSystemProxy = true;

  public static int priority = 1;

  public static boolean trimOnExit = false;

  public static boolean deferWrites = false;

  public static boolean compactStorage = true;

  public static boolean verifyHeaders = false;

  public static boolean allowRedirects = false;

  public static boolean followSymlinks = false;

  public static boolean skipEmpty = true;

  public static boolean mirrorEnabled = false;

  public static boolean dryRun = false;

  public static boolean strictMode = true;

  public static boolean firstRunDone = true;

  public static boolean syncOnStart = false;

  public static int cursorPosition = 0;

  public static boolean hasSavedState = false;

  public static boolean usesGzip = false;

  public static boolean ignoreCase = false;

  public static boolean requireAuth = false;

  public static boolean debugNetwork = false;

  public static boolean limitRate = false;

  public static boolean foregroundOnly = false;

  public static int logLevel = 7;

  public static boolean wrapLines = false;

  /**
   * 256 is 2 to the 8th power; as bytes, it is a quarter of a KiB.
   */
  public static int bufferSize = 256;

  public static boolean printStack = false;

  public static boolean aggressiveGc = false;

  public static boolean experimentalUi = false;

  public static boolean showHints = true;

  public static boolean persistLayout = true;

  public static boolean legacyEncoding = false;

  public static boolean autoReconnect = false;

  public static boolean mutedOnStart = false;

  public static boolean hideTaskbar = false;

  /**
   * Negative, like defaultSlot, so it cannot serve directly as a sleep length: Thread.sleep with
   * -1 throws IllegalArgumentException.
   */
  public static int pollInterval = -1;

  public static boolean smoothScroll = false;

  public static boolean shadowsEnabled = false;

  public static int uiScale = 1;

  public static boolean lowPowerMode = false;

  public static boolean offscreenRender = false;

  public static boolean recordInput = false;

  public static boolean exitOnClose = false;

  public static boolean windowed = true;

  public static int previewWidth = 132;

  public static boolean showGrid = true;

  public static boolean autoPlay = false;

  public static boolean restoreSession = false;

  public static boolean scrollWheel = true;

  public static boolean stickyKeys = false;

  public static boolean soundOnClick = false;

  public static boolean warnOnLarge = false;

  public static boolean trackUsage = false;

  public static boolean logRotate = false;

  public static boolean allowDrop = false;

  public static int maxRetries = 10;

  public static boolean hardwareAccel = false;

  public static int colorDepth = 16;

  public static int samplesPerPixel = 3;

  /**
   * 32768 is 32 KiB, one more than Short.MAX_VALUE (32767), so it needs the int it is stored in;
   * narrowing it to a short would wrap it to -32768.
   */
  public static int maxUploadBytes = 32768;

  public static int requestTimeoutMs = 3000;

  /**
   * The same 480 by 360 as defaultWidth and defaultHeight, and as maxTileWidth and maxTileHeight
   * further down.
   */
  public static int tileWidth = 480;

  public static int tileHeight = 360;

  public static boolean wideLayout = false;

  public static boolean tabsOnTop = false;

  public static boolean lazyLoad = false;

  public static boolean showToolbar = true;

  public static boolean dimInactive = false;

  public static boolean animateTransitions = true;

  public static boolean confirmDelete = false;

  public static boolean enableSearch = true;

  public static boolean enableHistory = true;

  public static boolean enableBookmarks = true;

  public static boolean enableSpellcheck = true;

  public static boolean enableAutocomplete = true;

  public static boolean dismissOnClick = false;

  public static boolean invertColors = false;

  public static boolean showLineNumbers = false;

  public static boolean wordWrap = false;

  public static boolean indentGuides = false;

  public static boolean trimWhitespace = false;

  public static boolean autoFormat = false;

  public static boolean syntaxHighlight = false;

  public static int tabWidth = 1;

  public static boolean showRuler = false;

  public static boolean cursorBlink = false;

  public static boolean selectOnFocus = false;

  public static boolean middleClickPaste = false;

  public static boolean linkifyText = false;

  public static boolean openInBrowser = true;

  public static boolean trustAllCerts = false;

  public static boolean preferIpv6 = false;

  public static boolean dnsCache = false;

  public static boolean retryDownloads = true;

  public static boolean resumeDownloads = false;

  public static boolean verifyDownloads = true;

  public static boolean quietMode = false;

  public static boolean jsonOutput = false;

  public static boolean csvOutput = false;

  public static boolean headerless = false;

  public static boolean includeHidden = false;

  public static boolean showThumbnails = true;

  public static int thumbnailScale = 3;

  public static boolean rotateLogs = false;

  public static boolean syncClock = false;

  public static boolean leapSeconds = false;

  public static boolean gpsEnabled = false;

  public static boolean offlineMaps = false;

  public static boolean tiledMaps = false;

  public static boolean routeAvoidTolls = false;

  public static boolean routeAvoidFerries = false;

  public static boolean speakDirections = false;

  public static boolean nightMode = true;

  public static boolean batterySaver = false;

  public static boolean dataSaver = false;

  public static boolean bandwidthCap = false;

  public static boolean proxyAuth = false;

  public static boolean socksProxy = false;

  public static boolean keepHistory = true;

  public static boolean clearOnLogout = true;

  public static boolean cloudBackup = false;

  public static boolean localBackup = false;

  public static boolean encryptBackup = true;

  public static boolean noisyLog = false;

  public static boolean anonymousStats = false;

  public static boolean crashReports = false;

  public static boolean sendTelemetry = false;

  public static boolean sharePresence = false;

  public static boolean showBadges = false;

  public static boolean notifySound = false;

  public static boolean notifyBanner = false;

  public static boolean notifyEmail = false;

  public static boolean notifyPush = false;

  public static boolean quietHours = true;

  public static boolean weekStartMonday = true;

  public static boolean useMetric = false;

  public static boolean twentyFourHour = true;

  public static boolean reverseSort = false;

  public static boolean groupByType = false;

  public static boolean flattenTree = false;

  public static boolean expandAll = true;

  public static boolean collapseOnOpen = false;

  public static boolean focusOnOpen = false;

  public static boolean reopenLast = false;

  public static boolean autoSaveOnExit = true;

  public static boolean promptBeforeSave = false;

  public static boolean checkSpelling = true;

  public static boolean mergeDuplicates = false;

  public static boolean skipCorrupt = false;

  public static boolean allowSymbolic = true;

  public static boolean strictLocale = false;

  public static boolean showLegend = true;

  public static boolean animateCursor = false;

  public static boolean rotateImages = false;

  public static boolean fitToWindow = true;

  public static boolean centerOnLoad = false;

  public static boolean remoteDebug = false;

  public static boolean trustedHosts = false;

  public static boolean showStatusBar = true;

  public static boolean fullPathTitles = false;

  public static boolean hideExtensions = false;

  public static boolean showHidden = false;

  public static int historyDepth = 16;

  public static boolean autoRefresh = true;

  public static boolean pinToolbar = false;

  public static boolean multiSelect = false;

  public static boolean dragDrop = false;

  public static boolean wrapSelection = false;

  public static boolean showTooltips = true;

  public static boolean playIntro = false;

  public static boolean skipLogin = false;

  public static boolean guestMode = false;

  public static boolean shareLinks = true;

  public static boolean publicFeed = false;

  public static boolean allowComments = true;

  public static boolean moderateComments = true;

  public static boolean emailDigest = false;

  public static boolean autoTranslate = true;

  public static boolean multilingual = false;

  public static boolean rightToLeft = false;

  public static boolean hapticFeedback = true;

  public static boolean largeText = false;

  public static boolean screenReader = false;

  public static boolean voiceInput = false;

  public static boolean keyboardOnly = false;

  public static boolean dyslexiaFont = false;

  public static boolean autoCapitalize = false;

  public static boolean autoCorrect = true;

  public static boolean predictText = false;

  public static boolean emojiPicker = false;

  public static boolean stickerPicker = false;

  public static boolean sortAscending = true;

  public static int connectTimeoutMs = 3000;

  public static boolean reuseConnections = false;

  public static boolean http2Enabled = false;

  public static boolean gzipResponses = false;

  public static boolean cacheResponses = false;

  public static boolean revalidateCache = false;

  public static boolean offlineFallback = false;

  public static boolean preferCompressed = false;

  public static boolean useKeepAlive = true;

  public static boolean logHeaders = false;

  public static boolean logBodies = false;

  public static boolean redactSecrets = false;

  public static boolean signRequests = false;

  public static boolean verifyPeers = false;

  public static boolean pinCertificates = false;

  public static boolean allowCookies = true;

  public static boolean thirdPartyCookies = false;

  public static boolean clearCookiesOnExit = false;

  public static boolean doNotTrack = false;

  public static boolean blockPopups = false;

  public static boolean blockAds = false;

  public static boolean blockTrackers = false;

  public static boolean safeBrowsing = false;

  /**
   * 30000 ms is 30 seconds, the same as saveIntervalMs and ten times the 3000 ms timeouts.
   */
  public static int sessionTimeoutMs = 30000;

  public static boolean maintenanceMode = false;

  public static boolean readOnly = false;

  public static boolean importOnStart = false;

  public static boolean exportOnExit = false;

  public static boolean autoMerge = false;

  public static boolean conflictPrompt = false;

  public static boolean ignoreErrors = false;

  public static int parallelJobs = 2;

  public static boolean useLegacyApi = false;

  /**
   * A String, not a flag: compare it with equals, because == on strings only tests whether both
   * are the same object.
   */
  public static String onlineFlagKey = "EnableOnline";

  /**
   * 12000 ms is 12 seconds, four times the 3000 ms request and connect timeouts.
   */
  public static int onlineTimeoutMs = 12000;

  public static boolean enableMetrics = false;

  public static boolean enableTracing = false;

  public static boolean enableProfiling = false;

  public static boolean enableHeapDump = false;

  public static boolean enableAlerts = false;

  public static boolean enableRetries = false;

  public static boolean enableFailover = false;

  public static boolean enableReplicas = false;

  public static boolean enableSharding = false;

  public static boolean enableCompression = false;

  public static boolean enableEncryption = false;

  public static boolean enableSigning = false;

  public static boolean enableThrottle = false;

  public static boolean enableBatching = false;

  public static boolean enableCaching = false;

  public static boolean enableDefaults = true;

  public static boolean enableBeta = false;

  public static boolean enableUpdates = true;

  public static boolean enableSync = true;

  public static boolean enableBackups = true;

  public static boolean enableAudit = false;

  public static boolean enableSandbox = false;

  public static boolean enableDebugMenu = false;

  public static boolean enableGestures = true;

  public static boolean enableVoice = false;

  /**
   * Spread evenly over fadeSteps 5, the 200 ms comes to 40 ms a step.
   */
  public static int fadeMs = 200;

  public static boolean enableEffects = false;

  public static boolean enableSubtitles = false;

  /**
   * 500 ms is half a second, two and a half times fadeMs.
   */
  public static int autoHideMs = 500;

  public static int fadeSteps = 5;

  /**
   * 65280 is 0x00FF00 in hex, so of the three low bytes of the int only the middle one is set;
   * overlayAlpha starts at 0 beside it.
   */
  public static int overlayColor = 65280;

  public static int overlayAlpha = 0;

  public static boolean enableGlow = false;

  public static boolean enableShake = false;

  public static boolean enableBlur = false;

  public static boolean enableParallax = false;

  /**
   * 4 columns by 2 rows make 8 cells.
   */
  public static int gridColumns = 4;

  public static int gridRows = 2;

  public static boolean enableMinimap = false;

  public static boolean enableRulers = false;

  public static boolean enableSnapping = true;

  public static int zoomStep = 1;

  public static boolean enableRotation = false;

  public static boolean enableFlip = true;

  public static boolean enableCrop = false;

  public static boolean enableFilters = false;

  public static boolean enableDrag = true;

  public static boolean enableZoom = true;

  public static boolean enablePan = true;

  public static boolean enableSelection = true;

  public static boolean enableUndo = true;

  public static int saveIntervalMs = 30000;

  public static boolean enableRedo = false;

  public static boolean enableHover = true;

  public static boolean enablePinch = false;

  public static boolean enableLongPress = false;

  public static boolean enableDoubleTap = true;

  public static boolean enableSwipe = true;

  public static boolean enableKeyboardShortcuts = false;

  public static boolean enableMenuBar = true;

  public static boolean enableContextMenu = true;

  public static boolean enableHelp = false;

  public static boolean enableTour = false;

  public static boolean enableFeedback = false;

  public static boolean enableSurvey = false;

  /**
   * Seven ids, each one ended by a semicolon, the last included; String.split(";") drops the
   * trailing empty string and yields seven tokens. The ids are text, so using one as a number
   * needs Integer.parseInt.
   */
  public static String enabledModuleIds = "933;5111;5113;5161;5115;5023;5025;";

  public static String appVersionTag = "RF13";

  /**
   * These codes are strings: test them with equals, and parse them before doing any arithmetic.
   */
  public static String defaultLocaleCode = "1600";

  public static String regionCodeA = "0";

  public static String regionCodeB = "0";

  public static String regionCodeC = "0";

  /**
   * moduleIdA to moduleIdD step by 2 from 7145 to 7151, and moduleIdE to moduleIdH step by 2 from
   * 7766 to 7772. As strings they sort character by character, which for these four-digit values
   * matches their numeric order.
   */
  public static String moduleIdA = "7145";

  public static String moduleIdB = "7147";

  public static String moduleIdC = "7149";

  public static String moduleIdD = "7151";

  public static String moduleIdE = "7766";

  public static String moduleIdF = "7768";

  public static String moduleIdG = "7770";

  public static String moduleIdH = "7772";
  // no packs outside the jar (MathResourceUtil.loadScript)
  public static boolean externalResources = false;

  // angles of slopes from the arctangent table (MathResourceUtil.lookupAngle)
  public static boolean useFastTable = true;
  // game loop (GameLoopCanvas): a 480x360 screen, 20 frames a second; the loop runs by Display.callSerially
  // on the event thread, between the paints and the key events (no second thread, no second setCurrent)
  public static int defaultWidth = 480;

  public static int defaultHeight = 360;

  /**
   * 20 frames a second leaves 1000 / 20 = 50 ms for each frame.
   */
  public static int targetFps = 20;

  public static boolean serialLoop = true;

  public static boolean forceServiceRepaints = false;

  public static boolean sleepBetweenFrames = true;

  public static boolean customSleep = false;

  public static boolean waitWhenPaused = false;

  /**
   * 100 ms is two frames at the 50 ms frame time that targetFps 20 gives.
   */
  public static int pausedSleepMs = 100;

  public static boolean keepAliveOnStop = false;

  public static boolean repaintOnResume = true;

  public static boolean detectStall = false;

  /**
   * 3000 ms is 60 frames at 50 ms a frame.
   */
  public static int stallThresholdMs = 3000;

  public static boolean measureFrameTime = true;

  public static int minFreeMemory = 0;

  public static int maxTotalMemory = 0;

  public static boolean noFullScreen = false;

  // keys: one state byte per key; MIDP codes (soft keys -6/-7 as menu/OK and escape/back, select -5, clear -8)
  public static boolean keyStateArrays = true;

  public static boolean extendedKeys = false;

  public static boolean singleKeyMode = false;

  public static boolean absoluteKeyCodes = false;

  public static boolean holdSoftKeys = false;

  /**
   * On by default, with the left soft key at -6 and the right at -7 below.
   */
  public static boolean swapSoftKeys = true;

  public static int leftSoftKeyCode = -6;

  public static int rightSoftKeyCode = -7;

  /**
   * -5 lies between the soft keys at -6 and -7 and the direction codes from -1 to -4, so it equals
   * none of the other key fields.
   */
  public static int fireKeyCode = -5;

  public static int clearKeyCode = -8;

  public static boolean sideKeys = false;

  /**
   * -10 and -11 are outside the -1 to -8 range of the codes above, so neither matches any of them.
   */
  public static int sideKey1Code = -10;

  public static int sideKey2Code = -11;

  // the town is played with the pointer (GameController.handleTouch: a tap on a building or on the ground, a drag
  // scrolls the view); in MicroEmulator the mouse is the touch screen
  public static boolean touchEnabled = true;

  public static int maxPointers = 1;

  // drawing: straight onto the canvas's Graphics with MIDP 2.0 calls (drawRegion, drawRGB, fillTriangle)
  public static boolean useBackBuffer = false;

  public static boolean squareBackBuffer = false;

  public static boolean scaleBackBuffer = false;

  public static boolean rotatedBlit = false;

  public static boolean rotateScreen = false;

  public static boolean rotateClockwise = false;

  public static boolean tiledImages = false;

  /**
   * A 1 by 1 grid of blocks, each up to maxTileWidth by maxTileHeight, covers 1 x 480 by 1 x 360,
   * exactly the default screen.
   */
  public static int blitColumns = 1;

  public static int blitRows = 1;

  public static int maxTileWidth = 480;

  public static int maxTileHeight = 360;

  public static boolean softwareTarget = false;

  public static boolean scaledCoords = false;

  public static boolean clampSubImage = true;

  public static boolean copySubImage = false;

  public static boolean adjustRotatedAnchor = false;

  public static boolean reapplyClip = false;

  public static boolean sortLineEnds = false;

  public static boolean fillViaImage = false;

  public static boolean outlineTriangles = false;

  public static boolean rgbViaImage = false;

  public static boolean manualRgbClip = false;

  public static boolean manualRgbClipAlways = false;

  public static boolean resetTranslate = false;

  public static boolean checkViewport = false;

  public static boolean chunkedRgb = false;

  public static boolean indexedPixels = false;

  public static boolean colorKeyImages = false;

  // pixel effects (GameLoopCanvas.enableFeature): this game turns none on
  public static boolean effectsLayer = false;

  public static boolean effectsWithoutLayer = false;

  public static boolean layerFeatureExtra = false;

  /**
   * These numbered flags, like the three effects-layer flags above them, all start false.
   */
  public static boolean feature0Enabled = false;

  public static boolean feature1Enabled = false;

  public static boolean feature2Enabled = false;

  public static boolean feature3Enabled = false;

  public static boolean feature4Enabled = false;

  public static boolean feature5Enabled = false;

  public static boolean feature6Enabled = false;

  public static boolean feature7Enabled = false;

  public static boolean feature8Enabled = false;

  public static boolean feature9Enabled = false;

  public static boolean feature10Enabled = false;

  public static boolean feature12Enabled = false;

  public static boolean feature13Enabled = false;

  public static boolean feature14Enabled = false;

  public static boolean feature15Enabled = false;

  public static boolean feature16Enabled = false;

  public static boolean feature17Enabled = false;

  // math: 8-bit fixed point; 256 angle steps a turn (the cos/tan tables hold 65 values each)
  public static int fixedShift = 8;

  /**
   * 8 bits give 1 << 8 = 256 steps a turn, so a quarter turn is 64 steps, and 0 to 64 inclusive is
   * the 65 values each table holds.
   */
  public static int angleBits = 8;

  // debug: screen console, profiler and file log off
  public static boolean debugConsole = false;

  public static boolean consoleEnabled = false;

  public static boolean screenLogEnabled = false;

  public static boolean fileLogEnabled = false;

  public static boolean fileLogMessagesEnabled = false;

  public static boolean touchRegionsEnabled = false;

  public static boolean debugToggleKey = false;

  public static boolean profiling = false;

  /**
   * 20 slots are reserved, while profiling itself starts off.
   */
  public static int profileSlots = 20;

  /**
   * The overlay starts at 0, 0 and spans 480 by 360, the whole default screen, but overlayVisible
   * keeps it hidden at first.
   */
  public static int overlayX = 0;

  public static int overlayY = 0;

  public static int overlayWidth = 480;

  public static int overlayHeight = 360;

  public static boolean overlayVisible = false;

  // links out (DebugConsole.launchUrl): platformRequest from a thread of its own; the game goes on
  public static boolean launchInThread = true;

  /**
   * This and the three launch flags after it all start false; only launchInThread starts true.
   */
  public static boolean skipLaunch = false;

  public static boolean finishOnKey = false;

  public static boolean sleepAfterLaunch = false;

  public static boolean destroyAfterLaunch = false;

  // RMS: a save is one record
  public static int recordChunkSize = 0;
  // the blend effects read the pixels under them from the back buffer or the saved background
  // when there is one (ColorFilters.blitToScreen)
  public static boolean backBufferEnabled = true;

  public static boolean clipImageEnabled = true;
  public static boolean debug = false;

  // no back buffer scaling: the game draws at the screen's own size (ImageScaler, PngWriter.scaleCoord)
  public static boolean imageScaling = false;

  public static boolean pixelScaling = false;

  public static boolean fitToScreen = false;

  public static boolean slotsEnabled = true;

  // glyphs drawn with drawRGB from their pixels (BitmapFont)
  public static boolean cacheGlyphImages = false;

  public static boolean drawGlyphsPerPixel = false;

  public static boolean useAltCharWidths = false;

  public static boolean crcEnabled = true;

  // PngWriter's buffer: a stored-deflate PNG of a full 480x360 8-bit image fits
  public static int outSize = 196608;

  // records of 4 shorts (RecordTable)
  public static boolean hasFlagField = true;

  /**
   * Four shorts at 2 bytes each make 8 bytes a record.
   */
  public static boolean hasExtraField = true;

  // ViewClip counts the zoom (13, 17) and rotation (16) effects in its visibility test
  public static boolean scaleModeA = true;

  public static boolean scaleModeB = true;

  public static boolean scaleModeC = true;
  // flow: a game duration runs at this percent (Game.scaleTime; 100: real time, no debug speed-up)
  public static int timeScale = 100;
  // flow: GameLogic.drawSprites draws every sprite, on screen or not (false: the ones off the 320x240 view
  // are skipped)
  public static boolean drawOffscreen = false;
  // flow: the social network entries of the menus (Features.isSocialEnabled): this build has no links out
  public static boolean socialEnabled = false;
  // sound, billing, saving
  // io: the menus' sounds: 0 none, 1 the music and the game's effects, 2 the menus' own key sounds too
  // (MenuScreenController.closeMenu)
  public static int soundLevel = 2;
  // io: a purchase the operator refused or could not take ends on its own message (panel 64: billing
  // states 9 refused, 11 unavailable) and the store shows no offers while the billing is in one of them
  public static boolean billingRestricted = true;
}
