/*
 * Drives the IO chip through Machine: its registers at 0x200-0x2FF are poked and peeked, requests
 * are sent byte by byte through 0x201 and run by a write to 0x202, with the status at 0x203 (0 on
 * success, 0xFF on failure) and results from 0x260, and frames are painted into an image so single
 * pixels can be read. The tests cover display information, the palette and frame timer, images,
 * the text console, sprites and tiled layers selected through 0x250, the key queue and the break
 * and frame answers that command 403 gives VM's loop. TILE is the request that loads the tests'
 * tile image into image slot 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class IoTest {

    private static final int RED = 0xFF0000, BLUE = 0x0000FF, WHITE = 0xFFFFFF;
    // The tests' own 8x8 image: the left four columns red, the right four blue.
    private static final int[] TILE = {0x17, 0, '/', 't', 'i', 'l', 'e', '.', 'p', 'n', 'g', 0};

    /**
     * JUnit builds a new IoTest, and so a new Machine with fresh RAM and IO state, for each test.
     */
    private final Machine m = new Machine();
    // A console cell is as wide as 'W' and as high as a line of the font IO takes: both differ
    // with the host's fonts.
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private final int w = font.charWidth('W'), h = font.getHeight();

    /** The left and top edges of console cell col, row in a cols x rows grid, centred on the screen. */
    private int left(int cols, int col) {
        // The shift binds after the subtraction: with w = 8, ten columns are 80 wide and start at
        // (176 - 80) >> 1 = 48, cell 2 at 64; top does the same over the height of 220.
        return (176 - cols * w >> 1) + col * w;
    }

    private int top(int rows, int row) {
        return (220 - rows * h >> 1) + row * h;
    }

    /** Reads a little-endian result of n bytes from 0x60 + offset. */
    private long result(int offset, int n) {
        // The loop starts at the highest byte and shifts each lower one in, so the bytes B0 00
        // give 176.
        long value = 0;
        for (int i = n - 1; i >= 0; i--) {
            value = value << 8 | m.peek(0x260 + offset + i);
        }
        return value;
    }

    /** The tile image in slot 0 and a visible sprite of it, or of its 4x8 frames, in slot s. */
    private void sprite(int s, boolean frames) {
        // TILE fills image slot 0, 0x25 makes a sprite in slot s on image 0, with 4x8 frames when
        // asked, and the pokes select slot s and set its 0x80 visible bit.
        assertEquals(0, m.request(TILE));
        assertEquals(0, m.request(frames ? new int[] {0x25, s, 0, 4, 8} : new int[] {0x25, s, 0}));
        m.poke(0x250, s);
        m.poke(0x251, 0x80);
    }

    /** A visible 4x4 tiled layer in slot s on the tile image, tiles w x h, with n animated tiles. */
    private void tiled(int s, int w, int h, int n) {
        assertEquals(0, m.request(TILE));
        // 0x24 makes the layer in slot s on image 0 with tiles w x h and n animated tiles; its
        // last two bytes give the 4 x 4 grid.
        assertEquals(0, m.request(0x24, s, 0, w, h, n, 1, 4, 4));
        m.poke(0x250, s);
        m.poke(0x251, 0x80);
    }

    private int cell(int x, int y) {
        // x and y go to 0x257-0x25A as two little-endian bytes each, and 0x25B then reads the
        // selected layer's cell there.
        m.poke(0x257, x, 0, y, 0);
        return m.peek(0x25B);
    }

    @Test
    public void requestsRunByteByByteAndFromMemory() {
        // 0x10 answers the display width, 176, in the first two result bytes.
        assertEquals(0, m.request(0x10));
        assertEquals(176, result(0, 2));
        // The results are zeroed so the next answer must come from the block at 0x1000, which ends
        // in the width request 0x10; its address goes in high byte first, and writing the low byte
        // at 0x204 runs it.
        m.poke(0x260, 0, 0);
        m.poke(0x1000, 0x01, 0x00, 0x10);
        m.poke(0x205, 0x10);
        m.poke(0x204, 0x00);
        assertEquals(0, m.peek(0x203));
        assertEquals(176, result(0, 2));
    }

    @Test
    public void timeAndDisplayInfo() {
        // 0x02 with 0, 1 answers 0, with 1, 1 the time in seconds and with 1 alone in
        // milliseconds, each an eight-byte result checked against the host clock within one
        // second.
        assertEquals(0, m.request(0x02, 0, 1));
        assertEquals(0, result(0, 8));
        assertEquals(0, m.request(0x02, 1, 1));
        assertEquals(System.currentTimeMillis() / 1000, result(0, 8), 1);
        assertEquals(0, m.request(0x02, 1));
        assertEquals(System.currentTimeMillis(), result(0, 8), 1000);
        assertEquals(0, m.request(0x10));
        assertEquals(176, result(0, 2));
        assertEquals(220, result(2, 2));
        assertEquals(16, m.peek(0x264));
        assertEquals(8, m.peek(0x265));
        assertEquals(0xC0, m.peek(0x266));
    }

    @Test
    public void theEnableBitsBackgroundColourAndPaletteDecideWhatIsDrawn() {
        // Cell 0,0 of the default 10 x 4 console takes background 2; setting 0x210 to 1 makes the
        // same pixel white.
        m.poke(0x226, 2); // background of console cell 0,0: red
        assertEquals(0xBE1A24, m.pixel(left(10, 0), top(4, 0)));
        m.poke(0x210, 1);
        assertEquals(WHITE, m.pixel(left(10, 0), top(4, 0)));
        // 0x11 with three bytes sets the background to that RGB; 0x12 loads palette entries 1,2,3
        // and 4,5,6, and 0x11 with a single byte picks entry 1.
        assertEquals(0, m.request(0x11, 0x12, 0x34, 0x56));
        assertEquals(0x123456, m.pixel(0, 0));
        assertEquals(0, m.request(0x12, 1, 2, 3, 4, 5, 6));
        assertEquals(0, m.request(0x11, 1));
        assertEquals(0x040506, m.pixel(0, 0));
        // With 0x210 cleared, 0x11 with index 0 leaves the pixel at entry 1's colour.
        m.poke(0x210, 0);
        assertEquals(0, m.request(0x11, 0));
        assertEquals(0x040506, m.pixel(0, 0));
    }

    @Test
    public void framesWaitForTheTimerUnlessItIsOff() throws Exception {
        // A zero 0x211 turns the frame timer off, so 403 answers 0 at once.
        m.poke(0x211, 0);
        m.poke(0x212, 0);
        assertEquals(0, m.io.opI(403, 0, null));
        m.poke(0x211, 10); // a frame every 400 ms
        assertEquals(10, m.peek(0x211));
        m.poke(0x212, 0);
        // 403 now asks for a frame (-3), which VM's loop takes as suspending the CPU, and 404
        // gives the milliseconds left, at most the 400 ms period.
        assertEquals(-3, m.io.opI(403, 0, null));
        int wait = m.io.opI(404, 0, null);
        assertTrue(wait > 0 && wait <= 400);
        Thread.sleep(wait);
        // Once the period is up, 404 answers 0 and 403 reports the frame drawn (-4); after that
        // 404 answers -1.
        assertEquals(0, m.io.opI(404, 0, null));
        assertEquals(-4, m.io.opI(403, 0, null));
        assertEquals(-1, m.io.opI(404, 0, null));
    }

    @Test
    public void imagesAreLoadedMadeCopiedAndDestroyed() {
        // A 1 x 1 image in slot 4 fails here; after 0x15 on slot 4, a 3 x 2 image is made, and
        // 0x16 reports width and height as two-byte results with 0x80 at 0x264, which reads 0
        // after 0x1B.
        assertEquals(0xFF, m.request(0x1A, 4, 1, 0, 1, 0));
        assertEquals(0, m.request(0x15, 4));
        assertEquals(0, m.request(0x1A, 4, 3, 0, 2, 0));
        assertEquals(0, m.request(0x16, 4));
        assertEquals(3, result(0, 2));
        assertEquals(2, result(2, 2));
        assertEquals(0x80, m.peek(0x264));
        assertEquals(0, m.request(0x1B, 4));
        assertEquals(0, m.request(0x16, 4));
        assertEquals(0, m.peek(0x264));

        // The 8 x 8 tile, drawn by 0x13 with 0x210 at 3 and centred on the 176 x 220 screen, spans
        // 84-91 and 106-113, so 84,106 lies in its red half and 91,113 in its blue half.
        assertEquals(0, m.request(TILE));
        assertEquals(0, m.request(0x16, 0));
        assertEquals(8, result(0, 2));
        assertEquals(0, m.request(0x13, 0));
        m.poke(0x210, 3);
        assertEquals(RED, m.pixel(84, 106));
        assertEquals(BLUE, m.pixel(91, 113));

        // 0x1C makes a 1 x 1 image in slot 1 from the pixel bytes 11 22 33 FF, seen at 88,110;
        // after 0x14 an info request on slot 1 fails.
        assertEquals(0, m.request(0x1C, 1, 1, 0, 1, 0, 1, 0x11, 0x22, 0x33, 0xFF));
        assertEquals(0, m.request(0x13, 1));
        assertEquals(0x112233, m.pixel(88, 110));
        assertEquals(0, m.request(0x14, 1));
        assertEquals(0xFF, m.request(0x16, 1));
    }

    @Test
    public void consoleCellsAreWrittenAtTheCursorAndDrawn() {
        m.poke(0x220, 5, 2, 1, 1); // 5x2, cursor 1,1
        m.poke(0x224, 0x88, 2, 6); // line down, red on blue
        assertEquals(0x88, m.peek(0x233));
        // cell 1,1 of the 5x2 grid, its 2x2 dot at dotX, dotY
        int x0 = left(5, 1), y0 = top(2, 1), dotX = x0 + (w - 2 >> 1), dotY = y0 + (h - 2 >> 1);
        // With 0x88 the top edge shows background 6 and the dot and bottom edge foreground 2; 0x81
        // swaps top and bottom, 0 leaves the dot white, and 'W' must put foreground pixels
        // somewhere in the cell.
        assertEquals(0x211BAE, m.pixel(dotX, y0));
        assertEquals(0xBE1A24, m.pixel(dotX, dotY + 1));
        assertEquals(0xBE1A24, m.pixel(dotX, y0 + h - 1));
        m.poke(0x233, 0x81);
        assertEquals(0xBE1A24, m.pixel(dotX, y0));
        assertEquals(0x211BAE, m.pixel(dotX, y0 + h - 1));
        m.poke(0x233, 0);
        assertEquals(WHITE, m.pixel(dotX, dotY + 1));
        m.poke(0x233, 'W');
        boolean drawn = false;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                drawn |= m.pixel(x, y) == 0xBE1A24;
            }
        }
        assertTrue(drawn);
    }

    @Test
    public void layersAreViewedPlacedAndSetThroughTheirRegisters() {
        sprite(0, false);
        m.poke(0x210, 9);
        // 0x21 offsets the view by 10, 20, so slot 0, placed at 30, 40 by 0x26, shows red at 40,
        // 60 and blue seven pixels right.
        assertEquals(0, m.request(0x20, 1, 0, 0, 176, 220));
        assertEquals(0, m.request(0x21, 1, 10, 20));
        assertEquals(0, m.request(0x26, 0, 1, 30, 40));
        assertEquals(RED, m.pixel(40, 60));
        assertEquals(BLUE, m.pixel(47, 60));
        // 0xFB moves slot 0 by -5 across and the last byte moves it 2 down, so 0x27 reads 30 - 5 =
        // 25 and 40 + 2 = 42 as four-byte results.
        assertEquals(0, m.request(0x28, 0, 2, 0xFB, 2));
        assertEquals(0, m.request(0x27, 0));
        assertEquals(25, result(0, 4));
        assertEquals(42, result(4, 4));
        // Writing 3, 1 to 0x252-0x253 shifts the sprite by that much, so its left-top pixel is 10
        // + 25 + 3 = 38, 20 + 42 + 1 = 63, and the registers read back 3 and 1.
        m.poke(0x252, 3, 1);
        assertEquals(RED, m.pixel(38, 63));
        assertEquals(3, m.peek(0x252));
        assertEquals(1, m.peek(0x253));
        // With the reference pixel at 4, 4, transform 2 in 0x255 mirrors the tile across, so its
        // left column turns blue, while 0x251 keeps its 0x80.
        assertEquals(0, m.request(0x31, 0, 1, 4, 4));
        m.poke(0x255, 2); // mirrored about the reference pixel in its middle
        assertEquals(BLUE, m.pixel(38, 63));
        assertEquals(2, m.peek(0x255));
        assertEquals(0x80, m.peek(0x251));
        // 0x29 sets slot 0's priority to 9 and 0x2A reads it back; after 0x22 the slot is no
        // longer drawn, and after 0x23 a new sprite on image 0 fails.
        assertEquals(0, m.request(0x29, 0, 1, 9));
        assertEquals(0, m.request(0x2A, 0));
        assertEquals(9, result(0, 4));
        assertEquals(0, m.request(0x22, 0));
        assertEquals(WHITE, m.pixel(38, 63));
        assertEquals(0, m.request(0x23, 0));
        assertEquals(0xFF, m.request(0x25, 1, 0));
    }

    @Test
    public void spritesAreCopiedPlacedByTheirReferencePixelAndCollide() {
        sprite(0, true);
        // Slot 0 shows frame 1; 0x2F copies slot 0 into slot 1, which is then made visible, given
        // reference pixel 2, 2 and placed by it at 50, 50, so 0x27 reads x as 50 - 2 = 48.
        m.poke(0x254, 1);
        assertEquals(1, m.peek(0x254));
        assertEquals(0, m.request(0x2F, 1, 0));
        m.poke(0x250, 1);
        m.poke(0x251, 0x80);
        assertEquals(0, m.request(0x31, 0, 1, 2, 2));
        assertEquals(0, m.request(0x30, 0, 1, 50, 50));
        assertEquals(0, m.request(0x27, 0));
        assertEquals(48, result(0, 4));
        m.poke(0x250, 0);
        // a program asks whether slot 0 collides with slot 1
        assertEquals(1, m.run(0xA9, 0x01, 0x8D, 0x56, 0x02, 0xAD, 0x56, 0x02, 0x00));
        // Before slot 0 is moved the program reads 0; once 0x26 puts slot 0 at 50, 50, the same
        // program, rerun from 0x300 after the reset, reads 0xFF.
        assertEquals(0, m.cpu.get(5));
        assertEquals(0, m.request(0x26, 1, 1, 50, 50));
        m.cpu.opI(302, 0, null);
        assertEquals(1, m.run());
        assertEquals(0xFF, m.cpu.get(5));
        // After 0x32 with 0, 0, 1, 1 on slot 0, the same check written from Java reads 0.
        assertEquals(0, m.request(0x32, 0, 1, 0, 0, 1, 1));
        m.poke(0x256, 1);
        assertEquals(0, m.peek(0x256));
    }

    @Test
    public void tiledLayersAreFilledPutScrolledAndAnimated() {
        tiled(0, 4, 4, 1);
        m.poke(0x210, 9);
        // 0x2C fills every cell with 1; 0x2D writes a block at x 1, y 1, two cells wide, row by
        // row, x, y and width each as two bytes, so cells 1-2 of rows 1-2 become 2 while 3,2 stays
        // 1.
        assertEquals(0, m.request(0x2C, 0, 1));
        assertEquals(1, cell(3, 3));
        assertEquals(0, m.request(0x2D, 0, 1, 0, 1, 0, 2, 0, 2, 2, 2, 2));
        assertEquals(2, cell(2, 2));
        assertEquals(1, cell(3, 2));
        // Tiles count from 1 across the image: cell 0,0 holds tile 1, the red left half, and pixel
        // 4, 4 lies in cell 1,1, tile 2, the blue right half.
        assertEquals(RED, m.pixel(0, 0));
        assertEquals(BLUE, m.pixel(4, 4));
        // Scrolling the 4 x 4 area by 1 across empties column 0 and carries cell 2,2 to 3,2.
        assertEquals(0, m.request(0x2E, 0, 0, 1, 0, 0, 4, 4, 1, 0));
        assertEquals(0, cell(0, 0));
        assertEquals(2, cell(3, 2));
        // 0x25B writes the selected cell too; 0xFF is an animated tile, and 0x2B points it at tile
        // 2, so pixel 12, 8, in cell 3,2, turns blue.
        m.poke(0x25B, 0xFF);
        assertEquals(0xFF, cell(3, 2));
        assertEquals(0, m.request(0x2B, 0, 0xFF, 2));
        assertEquals(BLUE, m.pixel(12, 8));
    }

    @Test
    public void keysAreQueuedAndGameKeysRead() throws Exception {
        // The canvas must be shown on the emulator's display for host key events to reach it; the
        // loop waits up to a second.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        Displayable before = display.getCurrent();
        display.setCurrent(m.io);
        try {
            for (int i = 0; i < 50 && !m.io.isShown(); i++) {
                Thread.sleep(20);
            }
            DisplayAccess host = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            host.keyPressed(m.io.getKeyCode(Canvas.UP));
            host.keyPressed(m.io.getKeyCode(Canvas.GAME_A));
            host.keyPressed('2');
            // key events reach the canvas through the host's event queue
            for (int i = 0; i < 50 && m.peek(0x219) == 0; i++) {
                Thread.sleep(20);
            }
            // After a write to 0x213 it reads UP, and 0x214 holds GAME_A's bit shifted down by 8;
            // the queue holds GAME_A's key code and '2' but not UP.
            m.poke(0x213, 0);
            assertEquals(GameCanvas.UP_PRESSED, m.peek(0x213));
            assertEquals(GameCanvas.GAME_A_PRESSED >> 8, m.peek(0x214));
            assertEquals(m.io.getKeyCode(Canvas.GAME_A), m.peek(0x218));
            assertEquals('2', m.peek(0x219));
            // Writing 1 to 0x218 drops the head key and shifts the rest down.
            m.poke(0x218, 1);
            assertEquals('2', m.peek(0x218));
            assertEquals(0, m.peek(0x219));
        } finally {
            display.setCurrent(before);
        }
    }

    @Test
    public void failedRequestsSetTheStatusToFF() {
        // An unknown request 0x7F, a background with two of its three bytes, a width request with
        // a spare byte and a path without its zero end all fail; a plain width request then
        // succeeds.
        assertEquals(0xFF, m.request(0x7F));
        assertEquals(0xFF, m.request(0x11, 1, 2));
        assertEquals(0xFF, m.request(0x10, 0));
        assertEquals(0xFF, m.request(0x17, 0, '/', 't'));
        assertEquals(0, m.request(0x10));
        // a load that runs past 0xFFFF fails, and the bytes it took go with it
        m.poke(0xFFFC, 0x05, 0x00, 0x10, 0x10);
        m.poke(0x205, 0xFF);
        m.poke(0x204, 0xFC);
        assertEquals(0xFF, m.peek(0x203));
        // The failed load leaves nothing behind, so a fresh width request succeeds.
        assertEquals(0, m.request(0x10));
    }

    @Test
    public void thePaletteTableIsTheSmallestPowerOfTwoThatHoldsItsEntries() {
        // Three entries make a table of four, so index 5 wraps to entry 1, colour 02 02 02.
        m.poke(0x210, 1);
        assertEquals(0, m.request(0x12, 1, 1, 1, 2, 2, 2, 3, 3, 3));
        assertEquals(0, m.request(0x11, 5));
        assertEquals(0x020202, m.pixel(0, 0));
        // 1 + 17 * 3 = 52 bytes; byte 49 is the red of entry (49 - 1) / 3 = 16, which a table of
        // 32 reaches without wrapping.
        int[] seventeen = new int[52];
        seventeen[0] = 0x12;
        seventeen[49] = 0x77;
        assertEquals(0, m.request(seventeen));
        assertEquals(0, m.request(0x11, 16));
        assertEquals(0x770000, m.pixel(0, 0));
        // An incomplete triple fails; an empty 0x12 succeeds, and index 2 then shows the default
        // red 0xBE1A24 again.
        assertEquals(0xFF, m.request(0x12, 1, 2));
        assertEquals(0, m.request(0x12));
        assertEquals(0, m.request(0x11, 2));
        assertEquals(0xBE1A24, m.pixel(0, 0));
    }

    @Test
    public void theConsoleSizeIsClampedAndItsCellsHaveThreePlanes() {
        // 0 columns and 200 rows both clamp to what the font fits on 176 x 220; the last cell then
        // keeps a character and two colours, and after the resize to 10 x 4 cell 0,0 reads as a
        // space in colours 0 and 1.
        m.poke(0x220, 0, 200);
        assertEquals(176 / w, m.peek(0x220));
        assertEquals(220 / h, m.peek(0x221));
        m.poke(0x222, 176 / w - 1, 220 / h - 1, 'X', 3, 4);
        assertEquals('X', m.peek(0x224));
        assertEquals(3, m.peek(0x225));
        assertEquals(4, m.peek(0x226));
        m.poke(0x220, 10, 4);
        assertEquals(0, m.peek(0x224));
        m.poke(0x224, 'X');
        m.poke(0x222, 0, 0);
        assertEquals(' ', m.peek(0x224));
        assertEquals(0, m.peek(0x225));
        assertEquals(1, m.peek(0x226));
    }

    @Test
    public void aLowerPriorityIsDrawnInFront() {
        // Slot 1, the copy, shows frame 1, the blue half, and slot 0 frame 0, the red half, both
        // at 0, 0; slot 0 is in front until 0x29 gives it priority 5, which puts it behind slot 1.
        sprite(0, true);
        assertEquals(0, m.request(0x2F, 1, 0));
        m.poke(0x250, 1);
        m.poke(0x251, 0x80);
        m.poke(0x254, 1);
        m.poke(0x210, 9);
        assertEquals(RED, m.pixel(0, 0));
        assertEquals(0, m.request(0x29, 0, 1, 5));
        assertEquals(BLUE, m.pixel(0, 0));
    }

    @Test
    public void cellValuesAbove255LessTheAnimatedCountAreAnimatedTiles() {
        tiled(0, 4, 4, 2);
        // With two animated tiles only 254 and 255 lie above the plain range, so 253 fails and 254
        // is kept.
        assertEquals(0xFF, m.request(0x2C, 0, 253));
        assertEquals(0, m.request(0x2C, 0, 254));
        assertEquals(254, cell(1, 1));
        assertEquals(0, m.request(0x2D, 0, 0, 0, 0, 0, 1, 0, 255));
        assertEquals(255, cell(0, 0));
    }

    @Test
    public void scrollingMovesCellsEachWayAndEmptiesWhatItUncovers() {
        tiled(0, 2, 2, 0);
        // dx, dy, then a cell of the top row and one of the bottom row with what they hold after
        int[][] moves = {{1, 1, 0, 0, 3, 11}, {0xFF, 0xFF, 0, 6, 3, 0}, {1, 0xFF, 1, 5, 0, 0}, {0xFF, 1, 0, 0, 2, 12}};
        for (int[] t : moves) {
            // Each round refills the grid with 1-16 row by row, then scrolls it: by 1, 1, cell 0,0
            // empties and 3,3 receives old 2,2, which held 2 * 4 + 2 + 1 = 11; by -1, 1, the top
            // row empties and 2,3 receives old 3,2, which held 12.
            assertEquals(0, m.request(0x2D, 0, 0, 0, 0, 0, 4, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));
            assertEquals(0, m.request(0x2E, 0, 0, 2, 0, 0, 4, 4, t[0], t[1]));
            assertEquals(t[3], cell(t[2], 0));
            assertEquals(t[5], cell(t[4], 3));
        }
    }

    @Test
    public void theKeyQueueHoldsEightAndShifts() {
        // Nine keys go in and eight are kept: '9' is dropped, so 0x21F, the last slot, holds '8'.
        for (int k = 1; k <= 9; k++) {
            m.io.keyPressed('0' + k);
        }
        assertEquals('8', m.peek(0x21F));
        // Writing 3 to 0x218 drops the three oldest keys, moving '4' to the head and '8' to 0x21C;
        // writing 0 leaves the head reading 0.
        m.poke(0x218, 3);
        assertEquals('4', m.peek(0x218));
        assertEquals('8', m.peek(0x21C));
        assertEquals(0, m.peek(0x21D));
        m.poke(0x218, 0);
        assertEquals(0, m.peek(0x218));
    }

    @Test
    public void aSoftKeyOrAnyKeyAfterTheHaltIsABreak() {
        // A game key gives no break, but soft key code -6 does (-2); with status -1, the halt, 403
        // answers 0 until any key arrives, and that key is not queued.
        m.io.keyPressed(m.io.getKeyCode(Canvas.UP));
        assertEquals(0, m.io.opI(403, 0, null));
        m.io.keyPressed(-6);
        assertEquals(-2, m.io.opI(403, 0, null));
        assertEquals(0, m.io.opI(403, -1, null));
        m.io.keyPressed('1');
        assertEquals(-2, m.io.opI(403, -1, null));
        assertEquals(0, m.peek(0x218));
    }

    @Test
    public void cellsAfterATransparentCellKeepTheirOwnColours() {
        // Cell 0 holds character 0 and cells 1 and 2 hold 'A' and 'B'; cell 1 takes colours 2 on 6
        // and cell 2 colours 5 on 0, and each keeps its own background after the empty cell 0.
        m.poke(0x228, 0, 'A', 'B');
        m.poke(0x222, 1, 0);
        m.poke(0x225, 2, 6);
        m.poke(0x222, 2);
        m.poke(0x225, 5, 0);
        assertEquals(0x211BAE, m.pixel(left(10, 1), top(4, 0)));
        assertEquals(0x000000, m.pixel(left(10, 2), top(4, 0)));
    }

    @Test
    public void shiftedLayerOffsetsReadBackWhole() {
        // 0x1A makes an 8 x 8 image in slot 0 and 0x25 a sprite on it; 0x85 in 0x251 keeps the
        // 0x80 visible bit, and offsets of 200 written with it read back whole.
        assertEquals(0, m.request(0x1A, 0, 8, 0, 8, 0));
        assertEquals(0, m.request(0x25, 0, 0));
        m.poke(0x250, 0, 0x85, 200, 200);
        assertEquals(200, m.peek(0x252));
        assertEquals(200, m.peek(0x253));
    }

    @Test
    public void cellsArePutIntoSlotsAbove127() {
        // Slot 0x96 (150) works as a low slot does: the 2 x 2 block 1-4 lands row by row in cells
        // 0,0 to 1,1.
        assertEquals(0, m.request(0x23, 0xC7));
        assertEquals(0, m.request(TILE));
        assertEquals(0, m.request(0x24, 0x96, 0, 4, 4, 0, 1, 4, 4));
        assertEquals(0, m.request(0x2D, 0x96, 0, 0, 0, 0, 2, 0, 1, 2, 3, 4));
        m.poke(0x250, 0x96);
        assertEquals(1, cell(0, 0));
        assertEquals(2, cell(1, 0));
        assertEquals(3, cell(0, 1));
        assertEquals(4, cell(1, 1));
    }
}
