import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's animation players and tile layers.
// A player (new Pauser(sheet, x, y)) plays one animation of a sprite sheet (ClipState) at a point of the
// screen: the game advances it by the ms of each frame (update and its other names) and draws it (paint).
// The tile layers (statics) draw the ground of a map from a tileset sheet's frames, through a back buffer.
class Pauser {
  // ms the animations have run before the clock last stopped
  static long clockMs;

  // system time the clock runs from; -1 while it is stopped
  static long clockStart = System.currentTimeMillis();

  // the game is paused (GameLoopCanvas.pause): the clock stands still, so animations go on where they
  // were when the game resumes instead of jumping over the time spent paused
  static void onPause() {
    if (clockStart >= 0L) {
      clockMs += System.currentTimeMillis() - clockStart;
      clockStart = -1L;
    }
  }

  // ms the animations have run; a stopped clock starts again from where it stood
  static long clock() {
    long now = System.currentTimeMillis();
    if (clockStart < 0L) {
      clockStart = now;
    }
    return clockMs + now - clockStart;
  }

  // ---- the player ----

  ClipState sheet;

  // the pivot on the screen
  int posX;

  int posY;

  // the animation of the sheet it plays, -1 none
  int anim = -1;

  // the step of the animation shown and the ms it has shown
  int frame;

  int frameTime;

  // plays of the animation left (-1 or 0: forever), and as asked (restart)
  int loops;

  int loopCount;

  boolean finished = true;

  // transform flags the frames are drawn with (1 flip x, 2 flip y, 4 turn clockwise)
  int drawFlags;

  // palette drawn with, -1 the sheet's current one
  int palette = -1;

  // alpha 0..255, -1 opaque
  int alpha = -1;

  // nobody advances this player: paint moves it on by the clock (the loading animation)
  boolean clockDriven = true;

  long lastClock = -1L;

  Pauser() {
  }

  Pauser(ClipState sheet, int x, int y) {
    this.sheet = sheet;
    posX = x;
    posY = y;
  }

  // plays the animations of another sheet from now on
  void setClip(ClipState sheet) {
    this.sheet = sheet;
  }

  ClipState getSpriteSet() {
    return sheet;
  }

  // Plays animation anim (-1: none) loops times (-1: forever) from its first step; the animation playing
  // already goes on unless force.
  void setAnim(int anim, int loops, boolean force) {
    if (!force && anim == this.anim) {
      return;
    }
    this.anim = anim;
    this.loops = loops;
    loopCount = loops;
    frame = 0;
    frameTime = 0;
    finished = anim < 0 || sheet == null || sheet.getAnimLength(anim) == 0;
  }

  void setAnim(int anim, int loops) {
    setAnim(anim, loops, false);
  }

  void setAnimation(int anim, int loops) {
    setAnim(anim, loops, false);
  }

  void playAnim(int anim, int loops) {
    setAnim(anim, loops, true);
  }

  void play(int anim, int loops, boolean force) {
    setAnim(anim, loops, force);
  }

  // the animation plays again from its first step, as many times as it was asked to
  void restart() {
    setAnim(anim, loopCount, true);
  }

  // no animation any more
  void reset() {
    setAnim(-1, 0, true);
  }

  int getAnim() {
    return anim;
  }

  int getAnimation() {
    return anim;
  }

  // the step of the animation shown
  int getFrame() {
    return frame;
  }

  // the steps of the animation (ofAnimation), else the frames of the sheet
  int getFrameCount(boolean ofAnimation) {
    if (sheet == null) {
      return 0;
    }
    return ofAnimation ? sheet.getAnimLength(anim) : sheet.frameCount();
  }

  // the sheet's frame shown, -1 none
  int getFrameId() {
    return sheet == null ? -1 : sheet.getAnimFrame(anim, frame);
  }

  // the animation has played all its loops (or there is none)
  boolean isFinished() {
    return finished;
  }

  // moves the animation on by ms
  void update(int ms) {
    clockDriven = false;
    advanceBy(ms);
  }

  void advance(int ms) {
    update(ms);
  }

  void tick(int ms) {
    update(ms);
  }

  void tryNotify(int ms) {
    update(ms);
  }

  void advanceBy(int ms) {
    if (finished) {
      return;
    }
    int steps = sheet.getAnimLength(anim);
    frameTime += ms;
    while (true) {
      int time = sheet.getAnimTime(anim, frame);
      if (time <= 0 || frameTime < time) {
        return;
      }
      frameTime -= time;
      if (frame + 1 < steps) {
        frame++;
      } else if (loops != 1) {
        if (loops > 1) {
          loops--;
        }
        frame = 0;
      } else {
        finished = true;
        frameTime = 0;
        return;
      }
    }
  }

  void moveTo(int x, int y) {
    posX = x;
    posY = y;
  }

  void setPos(int x, int y) {
    moveTo(x, y);
  }

  void setPosition(int x, int y) {
    moveTo(x, y);
  }

  void setTransform(int flags) {
    drawFlags = flags;
  }

  void setPalette(int palette) {
    this.palette = palette;
  }

  // translucency 0 (invisible) .. 255, -1 opaque
  void setAlpha(int alpha) {
    this.alpha = alpha < 0 ? -1 : alpha > 255 ? 255 : alpha;
  }

  // draws the animation's step at the pivot (GameLoopCanvas.currentGraphics)
  void paint() {
    if (sheet == null || anim < 0) {
      return;
    }
    if (clockDriven) {
      long now = clock();
      if (lastClock >= 0L) {
        advanceBy((int) (now - lastClock));
      }
      lastClock = now;
    }
    int sheetPalette = sheet.palette;
    if (palette >= 0) {
      sheet.setPalette(palette);
    }
    ClipState.drawAlpha = alpha;
    sheet.drawAnimFrame(GameLoopCanvas.currentGraphics, anim, frame, posX, posY, drawFlags);
    ClipState.drawAlpha = -1;
    sheet.palette = sheetPalette;
  }

  void draw() {
    paint();
  }

  // ---- tile layers ----
  // A layer is a grid of cells of cellWidth x cellHeight pixels, each drawn as a frame of the layer's
  // tileset sheet, its cell (0, 0) at the world point (originX, originY). The camera (scrollTo) is the world
  // point at the view's top-left corner. A layer with a back buffer (createLayer) draws its cells into it
  // when the camera moved or the layer changed (refresh, invalidate), and frames can be drawn into it
  // (drawFrame, Game.drawTile); draw copies it to the screen as the last refresh left it (the game refreshes
  // in its update, draws in its paint). Without one, draw paints the cells each time.
  //
  // The tile entries of pack "/11" (and of the minigame packs), entries 3k, 3k + 1, 3k + 2 for map k
  // (GameController.buildLayout / loadMinigameLayout read them into Game.tileIds / tilePositions /
  // tileCombine for buildLayer):
  //   3k: u16 columns, u16 rows (little-endian), then columns x rows bytes, row after row: the frame of the
  //       tileset sheet (Game.sprites[8]) of each cell, plus buildLayer's frameBase; 255: no tile (the cell
  //       shows the layer's colour)
  //   3k + 1: columns x rows bytes: the transform flags of each cell's frame (1 flip x, 2 flip y, 4 turn);
  //       may be empty (none)
  //   3k + 2: columns x rows bytes: a second frame drawn over each cell, plus buildLayer's overlayBase;
  //       255: none; may be empty
  // The game builds layer 0 with frameBase 0, overlayBase 16 and the origin (0, 0): cell (c, r) covers the
  // world pixels 18c .. 18c + 17, 18r .. 18r + 17. A map of N x N isometric tiles (36 x 18) whose top
  // corner (Game.originX/Y, the map bounds) is the world point (18N, 0) fills 2N x N cells.

  static final int LAYERS = 1;

  // the view the layers fill and the size of a cell (initTiles)
  static int viewWidth;

  static int viewHeight;

  static int cellWidth;

  static int cellHeight;

  static ClipState[] layerSheet = new ClipState[LAYERS];

  static byte[][] layerCells = new byte[LAYERS][];

  static byte[][] layerFlags = new byte[LAYERS][];

  static byte[][] layerOverlay = new byte[LAYERS][];

  static int[] columns = new int[LAYERS];

  static int[] rows = new int[LAYERS];

  static int[] frameBase = new int[LAYERS];

  static int[] overlayBase = new int[LAYERS];

  static int[] originX = new int[LAYERS];

  static int[] originY = new int[LAYERS];

  // cells without a tile are filled with the layer's colour (else left as they are)
  static boolean[] opaque = new boolean[LAYERS];

  static int[] color = new int[LAYERS];

  static int[] camX = new int[LAYERS];

  static int[] camY = new int[LAYERS];

  // the back buffer, the camera it was drawn for, and whether it must be drawn again
  static Image[] buffer = new Image[LAYERS];

  static Graphics[] bufferGraphics = new Graphics[LAYERS];

  static int[] bufferX = new int[LAYERS];

  static int[] bufferY = new int[LAYERS];

  static boolean[] dirty = new boolean[LAYERS];

  static boolean[] drawn = new boolean[LAYERS];

  // the layers fill a view of width x height; their cells are cellW x cellH
  static void initTiles(int width, int height, int cellW, int cellH) {
    viewWidth = width;
    viewHeight = height;
    cellWidth = cellW;
    cellHeight = cellH;
  }

  // gives the layer a back buffer of blocksX x blocksY blocks of width x height pixels, cleared to rgb
  static void createLayer(int layer, int blocksX, int blocksY, int width, int height, int rgb) {
    buffer[layer] = Image.createImage(blocksX * width, blocksY * height);
    bufferGraphics[layer] = buffer[layer].getGraphics();
    color[layer] = rgb;
    bufferGraphics[layer].setColor(rgb);
    bufferGraphics[layer].fillRect(0, 0, blocksX * width, blocksY * height);
    dirty[layer] = true;
    drawn[layer] = false;
  }

  // Makes the layer show a map (the tile entries above): cells, their flags and overlay (either may be
  // empty or null), drawn from sheet's frames; the map's cell (0, 0) at world (x, y); opaque: cells
  // without a tile show the layer's colour.
  static void buildLayer(int layer, byte[] cells, byte[] flags, byte[] overlay, ClipState sheet, int base, int overBase, int x, int y, boolean fill) {
    columns[layer] = (cells[0] & 0xff) | (cells[1] & 0xff) << 8;
    rows[layer] = (cells[2] & 0xff) | (cells[3] & 0xff) << 8;
    layerCells[layer] = cells;
    layerFlags[layer] = flags != null && flags.length >= columns[layer] * rows[layer] ? flags : null;
    layerOverlay[layer] = overlay != null && overlay.length >= columns[layer] * rows[layer] ? overlay : null;
    layerSheet[layer] = sheet;
    frameBase[layer] = base;
    overlayBase[layer] = overBase;
    originX[layer] = x;
    originY[layer] = y;
    opaque[layer] = fill;
    dirty[layer] = true;
  }

  // forgets the layer's map and its back buffer
  static void release(int layer) {
    layerCells[layer] = null;
    layerFlags[layer] = null;
    layerOverlay[layer] = null;
    layerSheet[layer] = null;
    buffer[layer] = null;
    bufferGraphics[layer] = null;
  }

  // the camera (the world point at the view's top-left) moves to (x, y)
  static void scrollTo(int layer, int x, int y) {
    camX[layer] = x;
    camY[layer] = y;
  }

  // the camera jumps to (x, y): the layer is drawn again whole
  static void setScrollPos(int layer, int x, int y) {
    scrollTo(layer, x, y);
    invalidate(layer);
  }

  static int cameraX(int layer) {
    return camX[layer];
  }

  static int cameraY(int layer) {
    return camY[layer];
  }

  // the layer's map or colour changed: its back buffer is drawn again at the next refresh
  static void invalidate(int layer) {
    dirty[layer] = true;
  }

  // brings the back buffer up to the camera: drawn again when the camera moved or the layer changed
  static void refresh(int layer) {
    if (buffer[layer] == null || (!dirty[layer] && bufferX[layer] == camX[layer] && bufferY[layer] == camY[layer])) {
      return;
    }
    Graphics g = bufferGraphics[layer];
    g.setClip(0, 0, buffer[layer].getWidth(), buffer[layer].getHeight());
    g.setColor(color[layer]);
    g.fillRect(0, 0, buffer[layer].getWidth(), buffer[layer].getHeight());
    drawCells(g, layer, camX[layer], camY[layer], buffer[layer].getWidth(), buffer[layer].getHeight());
    bufferX[layer] = camX[layer];
    bufferY[layer] = camY[layer];
    dirty[layer] = false;
    drawn[layer] = true;
  }

  // the cells of the layer seen from camera (x, y) in a view of w x h onto g
  static void drawCells(Graphics g, int layer, int x, int y, int w, int h) {
    byte[] cells = layerCells[layer];
    if (cells == null) {
      return;
    }
    ClipState sheet = layerSheet[layer];
    int cols = columns[layer];
    int first = (x - originX[layer]) / cellWidth;
    int top = (y - originY[layer]) / cellHeight;
    if (x < originX[layer]) {
      first--;
    }
    if (y < originY[layer]) {
      top--;
    }
    for (int row = top; row * cellHeight + originY[layer] < y + h; row++) {
      if (row < 0 || row >= rows[layer]) {
        continue;
      }
      for (int col = first; col * cellWidth + originX[layer] < x + w; col++) {
        if (col < 0 || col >= cols) {
          continue;
        }
        int cell = row * cols + col;
        int sx = originX[layer] + col * cellWidth - x;
        int sy = originY[layer] + row * cellHeight - y;
        int tile = cells[4 + cell] & 0xff;
        if (tile == 255) {
          if (opaque[layer]) {
            g.setColor(color[layer]);
            g.fillRect(sx, sy, cellWidth, cellHeight);
          }
        } else if (sheet != null) {
          int flags = layerFlags[layer] == null ? 0 : layerFlags[layer][cell];
          drawCell(g, sheet, frameBase[layer] + tile, flags, sx, sy);
        }
        if (layerOverlay[layer] != null && sheet != null && (layerOverlay[layer][cell] & 0xff) != 255) {
          drawCell(g, sheet, overlayBase[layer] + (layerOverlay[layer][cell] & 0xff), 0, sx, sy);
        }
      }
    }
  }

  static int[] box = new int[4];

  // a cell's frame fills the cell whose top-left corner is (x, y), whatever its pivot
  static void drawCell(Graphics g, ClipState sheet, int frame, int flags, int x, int y) {
    sheet.getFrameBounds(box, frame, 0, 0, flags);
    sheet.drawFrame(g, frame, x - box[0], y - box[1], flags);
  }

  // Copies the layer's back buffer to the screen as the last refresh left it, with what was drawn into it
  // since (drawFrame); a buffer never drawn yet is drawn first.
  static void draw(Graphics g, int layer) {
    if (buffer[layer] == null) {
      drawCells(g, layer, camX[layer], camY[layer], viewWidth, viewHeight);
      return;
    }
    if (!drawn[layer]) {
      refresh(layer);
    }
    g.drawImage(buffer[layer], 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  // draws frame of sheet, turned by flags, with its pivot at the world point (x, y) into the layer
  static void drawFrame(int layer, ClipState sheet, int frame, int x, int y, int flags) {
    if (buffer[layer] == null) {
      sheet.drawFrame(GameLoopCanvas.currentGraphics, frame, x - camX[layer], y - camY[layer], flags);
      return;
    }
    sheet.drawFrame(bufferGraphics[layer], frame, x - bufferX[layer], y - bufferY[layer], flags);
  }

  // half-transparent black over the view
  static Image shade;

  // the paused game: the layer, darkened, under the pause menu
  static void drawPauseOverlay(Graphics g, int layer) {
    draw(g, layer);
    if (viewWidth <= 0 || viewHeight <= 0) {
      return;
    }
    if (shade == null || shade.getWidth() != viewWidth || shade.getHeight() != viewHeight) {
      int[] pixels = new int[viewWidth * viewHeight];
      for (int i = 0; i < pixels.length; i++) {
        pixels[i] = 0x80000000;
      }
      shade = Image.createRGBImage(pixels, viewWidth, viewHeight, true);
    }
    g.drawImage(shade, 0, 0, Graphics.TOP | Graphics.LEFT);
  }
}
