/*
 * Drives the MIDlet through its screens by calling key and command handlers directly. Each test
 * then checks which screen is shown, the reader's line, the record store and sampled pixel
 * colours. Every test begins with the menu canvas on show, and shown waits for screen changes made
 * on the display's thread. Key presses go through each screen's own getKeyCode so they match the
 * device's mapping.
 */
package quran;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

// The MIDlet runs headless in MicroEmulator, started anew (with an empty record store) for each test.
// The default device's canvas is 176x176: 5 rows of surahs, 1 column a page.
public class QuranTest {
    /**
     * The menu highlight colour, with no alpha byte, matching what pixel returns.
     */
    static final int HIGHLIGHT = 0x3399ff;
    Display display;
    MushafCanvas canvas;

    @Before
    public void start() throws InterruptedException {
        // The reader statics outlive each MIDlet run in the same JVM, so they are cleared before
        // each test.
        PageReader.savedReader = null;
        PageReader.savedSurah = 0;
        // Keeps the record store in memory and loads the MIDlet's classes from the test class
        // path.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "quran.Quran"});
        display = Display.getDisplay(Quran.instance);
        canvas = shown(MushafCanvas.class);
    }

    // the screen on show once the display has shown one of that type (it changes screens on its own thread)
    <T> T shown(Class<T> type) throws InterruptedException {
        // Polls up to 50 times at 20 ms, about a second, and returns null instead of failing, so a
        // caller that uses the result fails there.
        for (int i = 0; i < 50 && !type.isInstance(display.getCurrent()); i++) Thread.sleep(20);
        return type.isInstance(display.getCurrent()) ? type.cast(display.getCurrent()) : null;
    }

    static void press(MushafCanvas screen, int action, int times) {
        for (int i = 0; i < times; i++) screen.keyPressed(screen.getKeyCode(action));
    }

    static void press(PageReader screen, int action, int times) {
        for (int i = 0; i < times; i++) screen.keyPressed(screen.getKeyCode(action));
    }

    /**
     * Builds a fresh Command with the label only; this works because the listeners match on the
     * label, as PageReader does.
     */
    static void command(Canvas screen, String label) {
        ((CommandListener) screen).commandAction(new Command(label, Command.OK, 1), screen);
    }

    int pixel(int x, int y) {
        // Paints the canvas into an offscreen image and reads back a single pixel; the mask drops
        // the alpha byte.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // the colour that the canvas paints beside the menu's first item, where its highlight is
    int menuPixel() {
        return pixel(canvas.getWidth() / 2 + 30, canvas.getHeight() / 2 - 43);
    }

    PageReader openSurah() throws InterruptedException {
        PageReader reader = shown(PageReader.class);
        // Checks that the reader on show was built for the surah selected in the index.
        assertEquals(canvas.surahNumber, PageReader.savedSurah);
        return reader;
    }

    @Test
    public void startShowsTheMenuOverTheTiledBackground() throws Exception {
        assertEquals(HIGHLIGHT, menuPixel());
        assertEquals(0xf0e8c8, pixel(2, 2));
    }

    @Test
    public void menuWrapsBothWaysAndFireRunsHelpAndAbout() throws Exception {
        // Up from the first item wraps to the last item, About.
        press(canvas, Canvas.UP, 1);
        press(canvas, Canvas.FIRE, 1);
        Alert about = shown(Alert.class);
        assertEquals("About", about.getTitle());
        assertTrue(about.getString().startsWith("Moshaf 1.0"));
        display.setCurrent(canvas);
        shown(MushafCanvas.class);

        press(canvas, Canvas.DOWN, 3);
        press(canvas, Canvas.FIRE, 1);
        assertEquals("Help", shown(Alert.class).getTitle());
        press(canvas, Canvas.DOWN, 2);
        assertEquals(HIGHLIGHT, menuPixel());
    }

    @Test
    public void indexMovesBySurahAndColumnAndMenuGoesBack() throws Exception {
        // Fire on the first menu item opens the index at surah 1; Left moves one column on, five
        // surahs later, so 2 becomes 7.
        press(canvas, Canvas.FIRE, 1);
        press(canvas, Canvas.DOWN, 1);
        assertEquals(2, canvas.surahNumber);
        press(canvas, Canvas.LEFT, 1);
        assertEquals(7, canvas.surahNumber);
        // '3' moves back a column the way Right does, so 7 becomes 2, and Up then gives 1.
        canvas.keyPressed('3');
        press(canvas, Canvas.UP, 1);
        assertEquals(1, canvas.surahNumber);
        // The index, not the menu, is now on show, so the highlight is gone.
        assertTrue(menuPixel() != HIGHLIGHT);

        command(canvas, "Menu");
        assertEquals(HIGHLIGHT, menuPixel());
    }

    @Test
    public void indexStopsAtTheFirstSurahAndWrapsFromTheLast() throws Exception {
        press(canvas, Canvas.FIRE, 1);
        press(canvas, Canvas.UP, 1);
        press(canvas, Canvas.RIGHT, 1);
        assertEquals(1, canvas.surahNumber);

        // Down past row 5 goes to the top of the next column.
        press(canvas, Canvas.DOWN, 5);
        assertEquals(6, canvas.surahNumber);
        assertEquals(1, canvas.row);
        press(canvas, Canvas.UP, 1);
        assertEquals(5, canvas.surahNumber);
        assertEquals(5, canvas.row);

        press(canvas, Canvas.LEFT, 22);
        assertEquals(111, canvas.surahNumber);
        assertEquals(1, canvas.row);
        // Down from 111 reaches 114 in three steps, and the fourth wraps to surah 1 in column 1.
        press(canvas, Canvas.DOWN, 4);
        assertEquals(1, canvas.surahNumber);
        assertEquals(1, canvas.column);

        canvas.keyPressed('1');
        press(canvas, Canvas.LEFT, 22);
        assertEquals(1, canvas.surahNumber);
    }

    @Test
    public void selectOpensTheSurahAndStarSelectReturnsToTheSameReader() throws Exception {
        press(canvas, Canvas.FIRE, 1);
        press(canvas, Canvas.DOWN, 1);
        press(canvas, Canvas.FIRE, 1);
        PageReader reader = openSurah();
        assertEquals(2, PageReader.savedSurah);
        assertEquals(1, reader.line);
        press(reader, Canvas.LEFT, 1);

        reader.keyPressed(Canvas.KEY_STAR);
        assertSame(canvas, shown(MushafCanvas.class));
        // With surah 2 still selected, Fire reuses the saved reader and keeps its line.
        press(canvas, Canvas.FIRE, 1);
        assertSame(reader, shown(PageReader.class));
        assertEquals(6, reader.line);

        reader.keyPressed(Canvas.KEY_STAR);
        shown(MushafCanvas.class);
        press(canvas, Canvas.DOWN, 1);
        // Choosing a different surah builds a new reader.
        press(canvas, Canvas.FIRE, 1);
        assertNotSame(reader, openSurah());
    }

    @Test
    public void readerTurnsScreensWithinTheSurah() throws Exception {
        // The first Fire opens the index and the second opens surah 1.
        press(canvas, Canvas.FIRE, 2);
        PageReader reader = openSurah();
        press(reader, Canvas.RIGHT, 1);
        assertEquals(1, reader.line);
        reader.keyPressed('1');
        assertEquals(6, reader.line);
        press(reader, Canvas.LEFT, 1);
        assertEquals(6, reader.line);
        reader.keyPressed('3');
        assertEquals(1, reader.line);

        // Surah 1 has 7 lines, so setLine clamps 100 to 7 and 0 to 1.
        reader.setLine(100);
        assertEquals(7, reader.line);
        reader.setLine(0);
        assertEquals(1, reader.line);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        command(canvas, "Exit");
        assertNull(Quran.instance);
    }

    @Test
    public void registrationRefusesAWrongSerialAndTryGoesToTheMenu() throws Exception {
        // Forcing the unregistered state makes startApp show the registration form.
        Quran.instance.registered = false;
        Quran.instance.startApp();
        RegistrationForm form = shown(RegistrationForm.class);
        ((TextField) form.get(0)).setString("AB12CD34");
        form.commandAction(new Command("Register", Command.OK, 1), form);
        assertEquals("Invalid serial number", shown(Alert.class).getString());
        // A refused serial creates no record store at all.
        assertNull(RecordStore.listRecordStores());
        assertFalse(Quran.instance.registered);

        form.commandAction(new Command("Try", Command.OK, 2), form);
        assertSame(canvas, shown(MushafCanvas.class));
    }

    @Test
    public void bookmarkSavedInTheReaderIsOpenedByGotoBookmark() throws Exception {
        press(canvas, Canvas.FIRE, 2);
        command(openSurah(), "Bookmark");
        PageReader.savedReader.keyPressed(Canvas.KEY_STAR);
        shown(MushafCanvas.class);
        press(canvas, Canvas.LEFT, 1);
        press(canvas, Canvas.FIRE, 1);
        PageReader reader = openSurah();
        press(reader, Canvas.LEFT, 2);
        command(reader, "Bookmark");
        reader.keyPressed(Canvas.KEY_STAR);
        shown(MushafCanvas.class);
        // Moving the selection to 5 shows that what opens next comes from the bookmark, not from
        // the index.
        press(canvas, Canvas.UP, 1);
        command(canvas, "Menu");

        // The second menu item opens the bookmark.
        press(canvas, Canvas.DOWN, 1);
        press(canvas, Canvas.FIRE, 1);
        PageReader opened = openSurah();
        assertNotSame(reader, opened);
        assertEquals(6, canvas.surahNumber);
        assertEquals(11, opened.line);
        // Saving twice still leaves only two records.
        assertEquals(2, RecordStore.openRecordStore("Bookmark1", false).getNumRecords());
    }

    @Test
    public void gotoBookmarkWithNoneSavedStaysInTheMenuAndAHalfSavedOneIsReported() throws Exception {
        // With no store, Goto bookmark keeps the menu on show and builds no reader.
        press(canvas, Canvas.DOWN, 1);
        press(canvas, Canvas.FIRE, 1);
        assertSame(canvas, shown(MushafCanvas.class));
        assertNull(PageReader.savedReader);

        RecordStore store = RecordStore.openRecordStore("Bookmark1", true);
        // A store holding only the surah record, with no line, is reported as unset.
        store.addRecord("2".getBytes(), 0, 1);
        store.closeRecordStore();
        press(canvas, Canvas.FIRE, 1);
        assertEquals("Bookmark is not set", shown(Alert.class).getString());
    }
}
