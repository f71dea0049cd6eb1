/*
 * Shows one surah as rows of glyph sprites drawn right to left over a tiled background, one screen
 * of rows at a time. The constructor loads the surah's resource into pageData, one sprite frame
 * per byte, and into lineStarts, the offsets where each line begins. Paint and the key handlers
 * both index these by the current line. Left and right keys move the line by a screen of rows,
 * star returns to the index canvas, and the Bookmark command writes the surah and line to a record
 * store.
 */
package quran;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

public final class PageReader extends Canvas implements CommandListener {
    /**
     * Each new reader stores itself and its surah here; the tests see the index reopen this same
     * reader when the same surah is chosen again.
     */
    static PageReader savedReader;
    static int savedSurah;

    private MushafCanvas canvas;
    private int surahNumber;
    private int rows;
    int line = 1;

    private byte[] pageData;
    private Vector lineStarts = new Vector();

    private TiledLayer background;
    private Sprite glyphSprite;

    public PageReader(MushafCanvas canvas) {
        this.canvas = canvas;
        this.surahNumber = canvas.surahNumber;
        // The number of 35-pixel rows that fit on the screen: 176 / 35 gives 5.
        this.rows = this.getHeight() / 35;
        addCommand(new Command("Bookmark", Command.OK, 0));
        setCommandListener(this);
        // One extra column and row let the 23-pixel tiles cover a partial edge: 176 / 23 + 1 gives
        // 8 tiles, which is 184 pixels.
        this.background = new TiledLayer(getWidth() / 23 + 1, getHeight() / 23 + 1, canvas.tileImage, 23, 23);
        this.background.fillCells(0, 0, background.getColumns(), background.getRows(), 2);
        this.glyphSprite = new Sprite(canvas.glyphImage, 30, 40);
        this.loadData();
        PageReader.savedReader = this;
        PageReader.savedSurah = this.surahNumber;
    }

    // the key that RegistrationForm checks a serial against
    static String getSerialKey() {
        return Quran.instance.getAppProperty("Serial-Key");
    }

    public void setLine(int line) {
        // Keeps line between 1 and the last line; with 7 lines (size 8), 100 becomes 7 and 0
        // becomes 1.
        this.line = Math.max(1, Math.min(line, this.lineStarts.size() - 1));
        repaint();
    }

    public final void commandAction(Command command, Displayable d) {
        if (command.getLabel().equals("Bookmark")) {
            try {
                RecordStore recordStore = RecordStore.openRecordStore("Bookmark1", true);
                byte[] surahSaved = Integer.toString(this.surahNumber).getBytes();
                byte[] lineSaved = Integer.toString(this.line).getBytes();

                // Surah then line are stored as decimal text; once the records exist they are
                // overwritten in place, so the store keeps two records.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(surahSaved, 0, surahSaved.length);
                    recordStore.addRecord(lineSaved, 0, lineSaved.length);
                }
                else {
                    recordStore.setRecord(1, surahSaved, 0, surahSaved.length);
                    recordStore.setRecord(2, lineSaved, 0, lineSaved.length);
                }
                recordStore.closeRecordStore();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == getKeyCode(Canvas.LEFT) || keyCode == '1' || keyCode == -3) {
            if (this.line + this.rows < this.lineStarts.size()) this.line += this.rows;
        }
        else if (keyCode == getKeyCode(Canvas.RIGHT) || keyCode == '3' || keyCode == -4) {
            setLine(this.line - this.rows);
        }
        else if (keyCode == Canvas.KEY_STAR) {
            canvas.display.setCurrent(canvas);
        }
        repaint();
    }

    // reads the surah's glyph frames, each stored +3, and notes where each line starts
    private void loadData() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = this.getClass().getResourceAsStream("data/s" + this.surahNumber);
        this.lineStarts.addElement(new Integer(0));
        try {
            int c;
            while ((c = in.read()) != -1 ) {
                buffer.write(c - 3);
                // The offset is taken after the write, so a decoded 148 is the last frame of the
                // line it ends.
                if (c - 3 == 148) this.lineStarts.addElement(new Integer(buffer.size()));
            }
            in.close();
        }
        catch (Exception e) {}
        // Any read error is dropped and whatever was read is kept; if nothing was read, lineStarts
        // holds only 0 and no line is drawn.
        this.pageData = buffer.toByteArray();
    }

    protected final void paint(Graphics g) {
        this.background.paint(g);
        int y = canvas.topOffset;

        // draw the lines of this screen right to left, as MushafCanvas draws the index
        for (int lineIndex = this.line; lineIndex < this.line + this.rows && lineIndex < this.lineStarts.size(); lineIndex++) {
            int x = this.getWidth() - this.glyphSprite.getWidth() - 15;
            int end = ((Integer) lineStarts.elementAt(lineIndex)).intValue();
            for (int frameIndex = ((Integer) lineStarts.elementAt(lineIndex - 1)).intValue(); frameIndex < end; frameIndex++) {
                // The mask gives a frame index from 0 to 255 instead of a negative byte.
                int frame = this.pageData[frameIndex] & 0xff;
                this.glyphSprite.setPosition(x, y - 5);
                this.glyphSprite.setFrame(frame);
                this.glyphSprite.paint(g);
                // Steps left by this frame's own width from the canvas, not by the sprite's
                // 30-pixel frame width.
                x -= canvas.getGlyphWidth(frame);
            }
            y += 35;
        }
    }
}
