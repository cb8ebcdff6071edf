/*
 * Scrolls wrapped text upward through a clipped box, one line height per ring slot. init splits
 * the text into lines and builds rowCount slots, either as bands of one off-screen image or as
 * separate transparent row images. update advances scrollY and redraws at most one slot when the
 * scroll crosses into a new line. paint draws the ring so the slot of the current line sits at the
 * bottom edge. init must run before update and paint, and because font is static the latest init
 * sets it for every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollBuffer {
    public static ClipState font = null;
    int lineCount;
    Image buffer;
    Image[] rowImages;
    String text;
    int x;
    int y;
    int lineHeight;
    int width;
    int height;
    int visibleRows;
    int rowCount;
    int bufferHeight;
    int currentRow;
    // background color, treated as transparent when building row images
    int keyColor;
    boolean loop;
    boolean useImages;
    /**
     * Result of font.splitLines; element 0 holds the line count.
     */
    short[] lines;
    /**
     * Line index seen by the previous update, compared with the new one to tell forward from
     * backward motion; -1 after reset.
     */
    int lastLine;
    int scrollY;
    Graphics bufferGraphics;

    public void init(String text, int x, int y, int lineHeight, int width,
                     int height, ClipState font, boolean loop, boolean useImages) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.lineHeight = lineHeight;
        this.width = width;
        this.height = height;
        ScrollBuffer.font = font;
        this.keyColor = 0xFF0000;
        this.loop = loop;
        this.useImages = useImages;
        this.lines = ScrollBuffer.font.splitLines(this.text, this.width, 0);
        this.lineCount = this.lines[0];
        // Rows needed to cover the height, rounded, plus one: height 100 and lineHeight 16 give
        // 108 / 16 + 1 = 7, so rowCount 8 and bufferHeight 128. The spare slot holds the line
        // scrolling in while another scrolls out.
        this.visibleRows = (this.height + this.lineHeight / 2) / this.lineHeight + 1;
        this.rowCount = this.visibleRows + 1;
        this.bufferHeight = this.rowCount * this.lineHeight;
        reset();
        if (!this.useImages) {
            this.buffer = Image.createImage(this.width, this.bufferHeight);
            this.bufferGraphics = this.buffer.getGraphics();
            this.bufferGraphics.setColor(this.keyColor);
            this.bufferGraphics.fillRect(0, 0, this.width, this.bufferHeight);
        } else {
            this.rowImages = new Image[this.rowCount];
            for (int i = 0; i < this.rowCount; i++) {
                clearRow(i);
            }
        }
    }

    public void update(int delta) {
        scrollY += delta;
        if (scrollY < 0) {
            if (loop) {
                if (!useImages) {
                    bufferGraphics.setColor(keyColor);
                    bufferGraphics.fillRect(0, 0, width, bufferHeight);
                } else {
                    for (int i = 0; i < rowCount; i++) {
                        clearRow(i);
                    }
                }
                // Scrolling back past the start jumps to just before the end position when
                // looping.
                scrollY = (lineCount + visibleRows) * lineHeight - 1;
            } else {
                scrollY = 0;
            }
        } else if (scrollY > (lineCount + visibleRows) * lineHeight) {
            // Past the end means the last line has scrolled through the view, e.g. beyond 272 for
            // 10 lines, 7 visible rows and lineHeight 16.
            if (loop) {
                if (!useImages) {
                    bufferGraphics.setColor(keyColor);
                    bufferGraphics.fillRect(0, 0, width, bufferHeight);
                }
                reset();
            } else {
                scrollY = (lineCount + visibleRows) * lineHeight;
            }
        }
        // Each slot is reused every rowCount lines; only the slot for intY is refreshed per call,
        // so a step larger than lineHeight leaves skipped slots unchanged.
        int intY = scrollY / lineHeight;
        currentRow = intY % rowCount;
        if (intY > lastLine) {
            if (intY < lineCount && intY >= 0) {
                drawRow(intY, currentRow);
            } else {
                clearRow(currentRow);
            }
        } else if (intY < lastLine) {
            if (intY >= rowCount - 1 && intY <= lineCount + rowCount) {
                drawRow(intY - rowCount + 1, (currentRow + 1) % rowCount);
            } else {
                clearRow((currentRow + 1) % rowCount);
            }
        }
        lastLine = intY;
    }

    public void paint(Graphics g) {
        // Pixel offset within the current line, used to slide everything up smoothly between line
        // steps.
        int i = scrollY % lineHeight;
        g.setClip(x, y, width, height);
        if (!useImages) {
            // Two copies one bufferHeight apart unwrap the ring. Slot currentRow lands with its
            // top at y + height - i, lower slots sit above it in the first copy, and higher slots
            // sit above those in the second.
            g.drawImage(buffer, x, y + height - currentRow * lineHeight - i, 0);
            g.drawImage(buffer, x, y + height - bufferHeight - currentRow * lineHeight - i, 0);
        } else {
            for (int row = 0; row <= currentRow; row++) {
                if (rowImages[row] != null) {
                    g.drawImage(rowImages[row], x, y + height + (row - currentRow) * lineHeight - i, 0);
                }
            }
            for (int row = currentRow + 1; row < rowCount; row++) {
                if (rowImages[row] != null) {
                    g.drawImage(rowImages[row], x, y + height - bufferHeight + (row - currentRow) * lineHeight - i, 0);
                }
            }
        }
    }

    public void drawRow(int line, int row) {
        clearRow(row);
        if (!useImages) {
            font.drawLines(bufferGraphics, text, lines, width / 2, row * lineHeight, line, 1, 17);
        } else {
            // The line is drawn centred on a keyColor background, then each pixel whose RGB equals
            // keyColor is made fully transparent; edge pixels of any other colour stay opaque.
            Image back = Image.createImage(width, lineHeight);
            Graphics g2 = back.getGraphics();
            g2.setColor(keyColor);
            g2.fillRect(0, 0, width, lineHeight);
            font.drawLines(g2, text, lines, width / 2, lineHeight / 2, line, 1, 3);
            int[] argb = new int[width * lineHeight];
            back.getRGB(argb, 0, width, 0, 0, width, lineHeight);
            for (int i = 0; i < argb.length; i++) {
                if ((argb[i] & 0xFFFFFF) == keyColor) {
                    argb[i] = 0;
                }
            }
            rowImages[row] = Image.createRGBImage(argb, width, lineHeight, true);
        }
    }

    /**
     * Blanks a slot: fills it with keyColor in the buffer, or drops the row image so paint skips
     * it.
     */
    public void clearRow(int row) {
        if (!useImages) {
            bufferGraphics.setColor(keyColor);
            bufferGraphics.fillRect(0, row * lineHeight, width, lineHeight);
        } else {
            rowImages[row] = null;
        }
    }

    public void reset() {
        currentRow = 0;
        lastLine = -1;
        scrollY = 0;
    }
}
