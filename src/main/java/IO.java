/*
 * Acts as a display and input device for a host that talks to it through a 256-byte register file:
 * get and put read and write registers, and some addresses trigger actions. Command bytes arrive
 * one at a time through register 0x01, or as a run copied from the parent module's memory through
 * register 0x04. A write to 0x02, or the end of that run, executes them and leaves 0 or 0xFF in
 * register 0x03. Commands and register writes build the state that render paints: a background
 * colour and image, a character grid, image slots, and a LayerManager of sprites and tiled layers.
 * opI 401 allocates and resets that state, opI 3 supplies the Display that command 0x10 queries,
 * and opI 404 runs frame timing.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;

public class IO extends GameCanvas implements Module, CommandListener {

  /**
   * Default 16-entry RGB palette, installed by opI 401 and by an empty palette load; its size
   * matches the colour mask of 15 set alongside it.
   */
  private static final int[] palette = new int[] {
    0x000000, 0xFFFFFF, 0xBE1A24, 0x30E6C6, 0xB41AE2, 0x1FD21E, 0x211BAE, 0xDFF60A,
    0xB84104, 0x6A3304, 0xFE4A57, 0x424540, 0x70746F, 0x59FE59, 0x5F53FE, 0xA4A7A2
  };

  /**
   * Obtained in opI 3 from the MIDlet passed there; command 0x10 queries it for colour and alpha
   * depth.
   */
  private Display display;

  /**
   * Memory source for put(0x04), which reads a length-prefixed command from it.
   */
  private Module parentModule;

  /**
   * Last index passed to opI 403; while it is -1, keyPressed only flags a key event.
   */
  private int runnerStatus = 0;
  private int state = 0;
  /**
   * Pending events that opI 403 reports one at a time: a key, a frame request from put(0x12), and
   * a frame drawn by pollFrameTimeout.
   */
  private boolean hasKeyEvent;
  private boolean hasFrameRequest;
  private boolean hasFrameDone;
  private Graphics graphics;

  /**
   * Register map: 0x03 command status, 0x04 and 0x05 load address, 0x10 paint enables, 0x11 frame
   * rate, 0x13 and 0x14 key states, 0x18 to 0x1F key queue, 0x20 to 0x4F character grid, 0x50 to
   * 0x5B layer properties, 0x60 upward query results.
   */
  private byte[] registers = new byte[256];
  /**
   * Holds the non-bulk command being received, opcode first; at most 255 bytes are stored, and
   * commandLength keeps counting past that so executeCommand can reject the overflow.
   */
  private byte[] commandBuffer = new byte[256];
  private int commandLength;
  // a byte of the bulk command being received failed to apply
  private boolean bulkFailed;
  /**
   * Next byte of commandBuffer for the read helpers; executeCommand requires it to equal
   * commandLength when a non-bulk command ends.
   */
  private int readPos;
  /**
   * Collects the RGB bytes of a palette load between its opcode byte and execution.
   */
  private ByteArrayOutputStream paletteStream;
  /**
   * Index of the command byte that starts the current row of a cell load, so a byte's column is
   * its index minus this.
   */
  private int cellBase;

  /**
   * Time of the last opI 401 reset, the origin of relative times from command 0x02.
   */
  private long startTime;
  /**
   * Due time of the next timed frame in milliseconds, or 0 when the frame rate is 0 and frames are
   * drawn on request.
   */
  private long nextFrameTime;
  private int frameInterval;
  /**
   * Set when a frame is requested while frames are timed; cleared when pollFrameTimeout draws the
   * next frame.
   */
  private boolean frameWaiting;

  /**
   * Colour table for grid cells and palette-index backgrounds; its length is a power of two and
   * colorMask is that length minus one.
   */
  private int[] colorTable;
  private int colorMask;

  private int backgroundColor;
  private Image backgroundImage;

  /**
   * Image slots addressed by command operands; command 0x15 resizes the array.
   */
  private Image[] images;
  /**
   * Pixels of an image load, allocated at the first pixel byte and released when the load
   * executes.
   */
  private int[] imageData;

  private Font font;
  private int cellWidth;
  private int cellHeight;
  /**
   * Layout built by createGrid: width, height, then the character, foreground and background
   * planes of width times height bytes each.
   */
  private byte[] grid;

  private LayerManager layers;
  /**
   * Screen offset at which the layer manager's view window is painted.
   */
  private int viewX;
  private int viewY;
  /**
   * Slots hold sprites and tiled layers; the parallel arrays keep, per slot, the flags written at
   * register 0x51, a base position set by commands 0x26 and 0x28, and a z value that decides the
   * slot's place in the paint order.
   */
  private Layer[] layerSlots;
  private byte[] layerFlags;
  private int[] layerX;
  private int[] layerY;
  private int[] layerZ;
  // sprite transform, or animated tile count of a tiled layer
  private byte[] layerParam;
  /**
   * Cell-load state: the column where each row starts, the row being filled, and the row length,
   * taken from the bytes after the opcode.
   */
  private int mapOriginX;
  private int mapCursorY;
  private int mapWidth;

  /**
   * The interval is 4000 divided by the rate, so a rate of 40 gives 100 ms, ten frames per second;
   * a rate of 0 stops timed frames and makes frame requests render at once. Only the low byte is
   * kept in register 0x11.
   */
  private void setFrameRate(short freq) {
    registers[0x11] = (byte) freq;

    if (freq == 0) {
      frameInterval = 0;
      nextFrameTime = 0;
    } else {
      frameInterval = 4000 / freq;
      nextFrameTime = System.currentTimeMillis() + frameInterval;
    }
  }

  /**
   * Offsets are relative to 0x60, unlike writeInt and writeShort; the value goes out
   * little-endian, so writeLong(0x00, t) fills 0x60 to 0x67, lowest byte first.
   */
  private void writeLong(int offset, long value) {
    int i;
    for (i = 0; i < 8; i++) {
      registers[i + offset + 0x60] = (byte) value;
      value >>= 8;
    }
  }

  /**
   * Stores the four bytes of value little-endian starting at the absolute register offset.
   */
  private void writeInt(int offset, int value) {
    int i;
    for (i = 0; i < 4; i++) {
      registers[i + offset] = (byte) value;
      value >>= 8;
    }
  }

  /**
   * Stores the low 16 bits little-endian at the absolute register offset.
   */
  private void writeShort(int offset, int value) {
    registers[offset] = (byte) value;
    registers[offset + 1] = (byte) ((value >> 8) & 0xff);
  }

  /**
   * Returns the index of the highest set bit, or 0 for a mask of 0 or 1; 256 gives 8 and 65536
   * gives 16. The arithmetic shift fills testBit with ones from the top, but every higher bit was
   * already zero, so the first match is still the highest set bit.
   */
  private static byte highestBitIndex(int mask) {
    byte highestBit = 31;
    int testBit = 0x80000000;

    while (highestBit > 0 && (mask & testBit) == 0) {
      testBit >>= 1;
      highestBit--;
    }

    return highestBit;
  }

  /**
   * Masks the palette index to the table size, so with the default 16-entry table index 0x13 gives
   * entry 3. If the masked index falls outside the table, a remainder lookup is tried instead.
   */
  private int lookupColor(byte index) {
    try {
      return colorTable[index & colorMask];
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      // fall back to a modulo lookup below
    }

    return colorTable[index % colorTable.length];
  }

  private int readUnsignedByte() {
    return readByte() & 0xff;
  }

  /**
   * Returns the next command byte sign-extended; reading past commandLength throws, which
   * executeCommand reports as failure.
   */
  private int readByte() {
    if (commandLength - readPos <= 0) {
      throw new RuntimeException();
    }
    return commandBuffer[readPos++];
  }

  /**
   * Reads a little-endian 16-bit value: bytes 0x34 0x12 give 0x1234. Fewer than two remaining
   * bytes throw.
   */
  private int readUnsignedShort() {
    int result;
    if (commandLength - readPos < 2) {
      throw new RuntimeException();
    }
    result = commandBuffer[readPos++] & 0xff;
    result |= (commandBuffer[readPos++] & 0xff) << 8;
    return result;
  }

  /**
   * An operand type byte chooses how the values after it are encoded: 1 unsigned byte, 2 signed
   * byte, 3 unsigned 16-bit, 4 signed 16-bit; any other type throws. Type 4 with bytes 0xFF 0xFF
   * gives -1.
   */
  private int readOperand(int type) {
    switch (type) {
      case 1:
        return readUnsignedByte();
      case 2:
        return readByte();
      case 3:
        return readUnsignedShort();
      case 4:
        return (short) readUnsignedShort();
    }
    throw new RuntimeException();
  }

  /**
   * Drops num keys from the front of the eight-slot queue at 0x18 to 0x1F and zeroes the freed
   * tail; 0 clears the whole queue. With keys A B C and num 1, the queue becomes B C. Both queue
   * methods and readKeyStates synchronize on this object, so a shift and an arriving key do not
   * interleave.
   */
  private synchronized void shiftKeyQueue(short num) {
    int i;

    if (num == 0) {
      num = 8;
    }

    for (i = 0; i < 8; i++) {
      if (i + num < 8) {
        registers[0x18 + i] = registers[0x18 + i + num];
      } else {
        registers[0x18 + i] = 0;
      }
    }
  }

  /**
   * Appends at the first zero slot, so zero marks the end of the queue; when all eight slots are
   * taken the key is dropped. Only the low byte of the key code is kept.
   */
  private synchronized void queueKey(int key) {
    int i;
    for (i = 0; i < 8; i++) {
      if (registers[0x18 + i] == 0) {
        registers[0x18 + i] = (byte) key;
        break;
      }
    }
  }

  /**
   * Characters start as spaces, foreground indexes as 0 and background indexes as 1. A 10 by 4
   * grid is 122 bytes, with foregrounds from 42 and backgrounds from 82.
   */
  private static byte[] createGrid(int w, int h) {
    int i;
    int foregroundOffset = 2 + w * h;
    int backgroundOffset = foregroundOffset + w * h;

    byte[] grid = new byte[2 + w * h * 3];

    grid[0] = (byte) w;
    grid[1] = (byte) h;

    for (i = 0; i < w * h; i++) {
      grid[2 + i] = 32;
    }

    for (i = 0; i < w * h; i++) {
      grid[foregroundOffset + i] = 0;
      grid[backgroundOffset + i] = 1;
    }

    return grid;
  }

  /**
   * Registers 0x20 and 0x21 size the grid, 0x22 and 0x23 hold the cursor column and row, 0x24 to
   * 0x26 reach the character, foreground and background of the cell under the cursor, and 0x28 to
   * 0x4F map a fixed 10 by 4 window of characters. Returns the value read or written, or 0 for
   * setup registers and for cells outside the grid.
   */
  private short accessGridCell(boolean write, int addr, short value) {
    int x;
    int y;

    switch (addr) {
      case 0x20:
      case 0x21:
        registers[addr] = (byte) value;

        int w = getWidth() / cellWidth;
        int h = getHeight() / cellHeight;
        int setW;
        int setH;
        int oldW;
        int oldH;

        setW = registers[0x20] & 0xff;

        // A size of 0, or one larger than the screen can fit, means as many cells as fit; the
        // clamped value is written back so reads see the real size.
        if (setW == 0 || setW > w) {
          setW = w;
        }

        registers[0x20] = (byte) setW;

        setH = registers[0x21] & 0xff;

        if (setH == 0 || setH > h) {
          setH = h;
        }

        registers[0x21] = (byte) setH;

        oldW = grid[0] & 0xff;
        oldH = grid[1] & 0xff;

        // Only a change of size rebuilds the grid, which clears every cell; rewriting the same
        // size keeps the content.
        if (oldW != setW || oldH != setH) {
          grid = createGrid(setW, setH);
        }

        return 0;

      case 0x22:
      case 0x23:
        registers[addr] = (byte) value;
        return 0;

      case 0x24:
        x = registers[0x22] & 0xff;
        y = registers[0x23] & 0xff;
        break;

      case 0x25:
      case 0x26:
        x = registers[0x22] & 0xff;
        y = registers[0x23] & 0xff;
        break;

      default:
        // Window address 0x3B is offset 19, so column 9 of row 1.
        x = (addr - 0x28) % 10;
        y = (addr - 0x28) / 10;
        break;
    }

    int w = grid[0] & 0xff;
    if (x >= w) {
      return 0;
    }

    int h = grid[1] & 0xff;
    if (y >= h) {
      return 0;
    }

    int offset;

    offset = h * w;

    int i = y * w + x;

    // With no break, 0x26 adds the plane length twice to reach the background plane, while 0x25
    // adds it once for the foreground.
    switch (addr) {
      case 0x26:
        i += offset;
      case 0x25:
        i += offset;
    }

    // Skips the width and height header bytes.
    i += 2;

    if (!write) {
      value = (short) (grid[i] & 0xff);
    } else {
      grid[i] = (byte) value;
    }

    return value;
  }

  /**
   * Reinserts the slot's layer at a position equal to the number of other occupied slots with a
   * smaller z. LayerManager paints index 0 in front, so smaller z values are drawn over larger
   * ones, and the moved layer lands in front of layers with an equal z.
   */
  private void updateLayerOrder(int selected) {
    Layer layer = layerSlots[selected];
    if (layer == null) {
      return;
    }

    int index;
    int z = layerZ[selected];

    layers.remove(layer);

    index = 0;
    for (int i = 0; i < layerSlots.length; i++) {
      if (i != selected && layerSlots[i] != null) {
        if (layerZ[i] < z) {
          index++;
        }
      }
    }

    layers.insert(layer, index);
  }

  /**
   * Installs the sprite hidden, with zero flags, base position and transform, and a z equal to the
   * slot index, then places it in the paint order.
   */
  private void setSprite(int slotIndex, Sprite sprite) {
    sprite.setVisible(false);
    layerSlots[slotIndex] = sprite;
    layerFlags[slotIndex] = 0;
    layerX[slotIndex] = 0;
    layerY[slotIndex] = 0;
    layerZ[slotIndex] = slotIndex;
    layerParam[slotIndex] = 0;
    updateLayerOrder(slotIndex);
  }

  /**
   * The operand is the highest slot index, so 0 leaves one slot and 255 gives 256. Layers in slots
   * that disappear leave the layer manager first, then the surviving prefix of every parallel
   * array is copied.
   */
  private void resizeLayerTable() {
    Layer[] newLayerSlots;
    byte[] newLayerFlags;
    int[] newLayerX;
    int[] newLayerY;
    int[] newLayerZ;
    byte[] newLayerParam;
    int slots;
    int i;

    newLayerSlots = new Layer[slots = readUnsignedByte() + 1];
    newLayerFlags = new byte[slots];
    newLayerX = new int[slots];
    newLayerY = new int[slots];
    newLayerZ = new int[slots];
    newLayerParam = new byte[slots];

    for (i = slots; i < layerSlots.length; i++) {
      if (layerSlots[i] != null) {
        layers.remove(layerSlots[i]);
      }
    }

    int copy = slots;

    if (layerSlots.length < copy) {
      copy = layerSlots.length;
    }

    System.arraycopy(layerSlots, 0, newLayerSlots, 0, copy);
    System.arraycopy(layerFlags, 0, newLayerFlags, 0, copy);
    System.arraycopy(layerX, 0, newLayerX, 0, copy);
    System.arraycopy(layerY, 0, newLayerY, 0, copy);
    System.arraycopy(layerZ, 0, newLayerZ, 0, copy);
    System.arraycopy(layerParam, 0, newLayerParam, 0, copy);

    layerSlots = newLayerSlots;
    layerFlags = newLayerFlags;
    layerX = newLayerX;
    layerY = newLayerY;
    layerZ = newLayerZ;
    layerParam = newLayerParam;
  }

  /**
   * Operands: slot, image slot, tile width and height, an animated tile count up to 127, then an
   * operand type and the column and row counts in that encoding. Each animated tile starts showing
   * tile 0, and the count is kept in layerParam so cell values can be mapped to animated indexes.
   */
  private void createTiledLayer() {
    int tiledIndex;
    int imageIndex;
    int blockW;
    int blockH;
    int animationCount;
    int operandType;
    int cols, rows;
    Image texture;
    TiledLayer tiledLayer;
    int i;

    tiledIndex = readUnsignedByte();
    // Any layer already in the slot leaves the paint order before the new one is built.
    if (layerSlots[tiledIndex] != null) {
      layers.remove(layerSlots[tiledIndex]);
    }
    imageIndex = readUnsignedByte();
    texture = images[imageIndex];
    blockW = readUnsignedByte();
    blockH = readUnsignedByte();
    animationCount = readUnsignedByte();
    if (animationCount > 127) {
      throw new RuntimeException();
    }
    operandType = readUnsignedByte();
    cols = readOperand(operandType);
    rows = readOperand(operandType);
    (tiledLayer = new TiledLayer(cols, rows, texture, blockW, blockH)).setVisible(false);
    for (i = 0; i < animationCount; i++) {
      tiledLayer.createAnimatedTile(0);
    }
    layerSlots[tiledIndex] = tiledLayer;
    layerFlags[tiledIndex] = 0;
    layerX[tiledIndex] = 0;
    layerY[tiledIndex] = 0;
    layerZ[tiledIndex] = tiledIndex;
    layerParam[tiledIndex] = (byte) animationCount;
    updateLayerOrder(tiledIndex);
  }

  /**
   * Shifts the contents of a rectangle of a tiled layer by dx, dy within the rectangle, setting
   * cells whose source lies outside it to 0. Operands: slot, a byte that must be 0, an operand
   * type, then x, y, width, height, dx and dy in that encoding.
   */
  private void scrollTiles() {
    int operandType;
    int x1, y1, x2, y2;
    int dx, dy;
    TiledLayer src;
    src = (TiledLayer) layerSlots[readUnsignedByte()];

    if (readUnsignedByte() != 0) {
      throw new RuntimeException();
    }

    operandType = readUnsignedByte();
    x1 = readOperand(operandType);
    y1 = readOperand(operandType);
    x2 = readOperand(operandType) + x1 - 1;
    y2 = readOperand(operandType) + y1 - 1;

    // A width or height of 0 or less ends here.
    if (x1 > x2 || y1 > y2) {
      return;
    }

    dx = readOperand(operandType);
    dy = readOperand(operandType);

    // Cells are visited against the direction of travel so each source cell is read before it is
    // overwritten: for dy above 0 rows run bottom-up, and for dx above 0 columns run right to
    // left. A row A B C shifted by a dx of 1 becomes 0 A B.
    if (dy > 0) {
      for (int y = y2; y >= y1; y--) {
        int y0 = y - dy;
        if (dx > 0) {
          for (int x = x2; x >= x1; x--) {
            int x0 = x - dx;
            if (x0 < x1 || x0 > x2 || y0 < y1 || y0 > y2) {
              src.setCell(x, y, 0);
            } else {
              src.setCell(x, y, src.getCell(x0, y0));
            }
          }
        } else {
          for (int x = x1; x <= x2; x++) {
            int x0 = x - dx;
            if (x0 < x1 || x0 > x2 || y0 < y1 || y0 > y2) {
              src.setCell(x, y, 0);
            } else {
              src.setCell(x, y, src.getCell(x0, y0));
            }
          }
        }
      }
    } else {
      for (int y = y1; y <= y2; y++) {
        int y0 = y - dy;
        if (dx > 0) {
          for (int x = x2; x >= x1; x--) {
            int x0 = x - dx;
            if (x0 < x1 || x0 > x2 || y0 < y1 || y0 > y2) {
              src.setCell(x, y, 0);
            } else {
              src.setCell(x, y, src.getCell(x0, y0));
            }
          }
        } else {
          for (int x = x1; x <= x2; x++) {
            int x0 = x - dx;
            if (x0 < x1 || x0 > x2 || y0 < y1 || y0 > y2) {
              src.setCell(x, y, 0);
            } else {
              src.setCell(x, y, src.getCell(x0, y0));
            }
          }
        }
      }
    }
  }

  /**
   * Snapshots the low 16 bits of the game key bitmask, low byte at 0x13 and high byte at 0x14.
   */
  private synchronized void readKeyStates() {
    int keyStates = getKeyStates();
    registers[0x13] = (byte) keyStates;
    registers[0x14] = (byte) (keyStates >> 8);
  }

  /**
   * Register 0x50 selects the slot for 0x51 to 0x5B. Writes are stored in the register first, so
   * when the slot is empty or holds the wrong layer type the exception is swallowed and a read
   * returns that stored byte, sign-extended.
   */
  private short accessLayerProperty(boolean write, int addr, short value) {
    Layer layer = null;
    int shift;
    shift = 0;
    int index = -1;

    if (write) {
      registers[addr] = (byte) value;
    }

    try {
      index = registers[0x50] & 0xff;
      layer = layerSlots[index];

      switch (addr) {

        // Flag bits: any bit from 7 up shows the layer, bits 0 and 1 scale X offsets, bits 2 and 3
        // scale Y offsets, and bit 6 makes collision tests pixel-level.
        case 0x51:
          if (write) {
            layer.setVisible((value & ~0x7f) != 0);
            layerFlags[index] = (byte) value;
          } else {
            value = (short) (layerFlags[index] & 0xff);
          }
          return value;

        case 0x52:
          // X is an offset from the base set by commands 0x26/0x28, scaled by the shift. With a
          // shift of 2, writing 5 places the layer 20 px right of the base. Reads scale down
          // first and then keep 8 bits.
          shift = layerFlags[index] & 3;

          if (shift == 0) {
            if (write) {
              layer.setPosition(layerX[index] + value, layer.getY());
            } else {
              value = (short) (((layer.getX() - layerX[index]) & 0xff));
            }
          } else {
            if (write) {
              layer.setPosition(layerX[index] + (value << shift), layer.getY());
            } else {
              value = (short) ((((layer.getX() - layerX[index]) >> shift) & 0xff));
            }
          }
          return value;

        // Works like X, but the shift sits in flag bits 2 and 3, so flags of 0x08 scale by 4.
        case 0x53:
          shift = layerFlags[index] & 0xc;

          if (shift == 0) {
            if (write) {
              layer.setPosition(layer.getX(), layerY[index] + value);
            } else {
              value = (short) (((layer.getY() - layerY[index]) & 0xff));
            }
          } else {
            shift = shift >> 2;
            if (write) {
              layer.setPosition(layer.getX(), layerY[index] + (value << shift));
            } else {
              value = (short) (((layer.getY() - layerY[index]) >> shift) & 0xff);
            }
          }
          return value;

        // Frame and transform apply only to sprites; a tiled layer here throws and falls back to
        // the register.
        case 0x54:
          if (write) {
            ((Sprite) layer).setFrame(value);
          } else {
            value = (short) ((Sprite) layer).getFrame();
          }
          return value;

        case 0x55:
          if (write) {
            ((Sprite) layer).setTransform(value);
            layerParam[index] = (byte) value;
          } else {
            value = (short) (layerParam[index] & 0xff);
          }
          return value;

        // Writing a slot index tests the selected sprite against that slot's layer and leaves 0xFF
        // or 0 in the register, which reads back as -1 or 0.
        case 0x56:
          if (write) {
            Layer target = layerSlots[value];
            if (target instanceof TiledLayer) {
              registers[addr] = ((Sprite) layer).collidesWith((TiledLayer) target, (layerFlags[index] & 0x40) != 0) ? (byte) (-1) : 0;
            } else {
              registers[addr] = ((Sprite) layer).collidesWith((Sprite) target, (layerFlags[index] & 0x40) != 0) ? (byte) (-1) : 0;
            }
          }
          break;

        // Registers 0x57 to 0x5A hold the little-endian column and row of the cell that 0x5B reads
        // or writes. Values above 255 minus the animated tile count become negative animated tile
        // indexes: with 3 animated tiles, 253 to 255 store -3 to -1. Reads keep the low byte, so
        // -1 reads as 255.
        case 0x5b: {
          int x;
          int y;

          x = registers[0x57] & 0xff;
          x |= (registers[0x58] & 0xff) << 8;
          y = registers[0x59] & 0xff;
          y |= (registers[0x5a] & 0xff) << 8;

          if (write) {
            if (value > 255 - layerParam[index]) {
              ((TiledLayer) layer).setCell(x, y, (byte) value);
            } else {
              ((TiledLayer) layer).setCell(x, y, value);
            }
          } else {
            value = (short) (((TiledLayer) layer).getCell(x, y) & 0xff);
            return value;
          }
        }
      }
    } catch (Throwable e) {
      // a missing slot or wrong layer type falls back to the register value
    }

    if (!write) {
      return registers[addr];
    }

    return 0;
  }

  /**
   * Full-screen canvas that still receives key events; the off-screen graphics is kept for every
   * render.
   */
  public IO() {
    super(false);
    setFullScreenMode(true);
    graphics = getGraphics();
  }

  /**
   * Register 0x10 enables the parts, painted back to front: bit 0 fills the background colour, bit
   * 1 centres the background image, bit 2 draws the character grid centred, bit 3 paints the
   * layers through the view window at viewX, viewY. The result reaches the screen in one
   * flushGraphics.
   */
  private void render() {
    int enabled;
    int displayWidth;
    int displayHeight;

    enabled = registers[0x10];
    displayWidth = getWidth();
    displayHeight = getHeight();

    if ((enabled & 0x01) != 0) {
      graphics.setColor(backgroundColor);
      graphics.fillRect(0, 0, displayWidth, displayHeight);
    }

    if ((enabled & 0x02) != 0 && backgroundImage != null) {
      graphics.drawImage(backgroundImage, displayWidth >> 1, displayHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }

    if ((enabled & 0x04) != 0) {
      int displayX;
      int displayY;
      int gridWidth;
      int gridHeight;
      int cellCount;

      int x;
      int y;

      int i;
      int fgIndex;
      int bgIndex;

      gridWidth = grid[0] & 0xff;
      gridHeight = grid[1] & 0xff;
      cellCount = gridWidth * gridHeight;

      // The shift binds after the subtraction, so this centres the grid: a 240 px screen with ten
      // 7 px cells starts at 85.
      displayX = getWidth() - gridWidth * cellWidth >> 1;
      displayY = getHeight() - gridHeight * cellHeight >> 1;

      graphics.setFont(font);
      i = 2;
      fgIndex = 2 + cellCount;
      bgIndex = fgIndex + cellCount;

      y = displayY;
      for (int row = 0; row < gridHeight; row++) {
        x = displayX;
        for (int col = 0; col < gridWidth; col++) {
          int c;
          int hw, hh;
          // A character code of 0 leaves the cell unpainted, but both colour indexes still advance
          // to stay aligned with it.
          if ((c = grid[i++] & 0xff) == 0) {
            fgIndex++;
            bgIndex++;
            x += cellWidth;
            continue;
          }

          graphics.setColor(lookupColor(grid[bgIndex++]));
          graphics.fillRect(x, y, cellWidth, cellHeight);

          graphics.setColor(lookupColor(grid[fgIndex++]));

          // Codes 0x80 to 0x8F draw a line joint: a 2 by 2 centre dot plus arms for bit 0 up, bit
          // 1 left, bit 2 right and bit 3 down, so 0x85 joins up and right.
          if ((c & 0xf0) == 0x80) {
            hw = ((cellWidth - 2) >> 1);
            hh = ((cellHeight - 2) >> 1);
            graphics.fillRect(x + hw, y + hh, 2, 2);
            if ((c & 1) != 0) {
              graphics.fillRect(x + hw, y, 2, hh);
            }
            if ((c & 2) != 0) {
              graphics.fillRect(x, y + hh, hw, 2);
            }
            if ((c & 4) != 0) {
              graphics.fillRect(x + hw + 2, y + hh, cellWidth - hw - 2, 2);
            }
            if ((c & 8) != 0) {
              graphics.fillRect(x + hw, y + hh + 2, 2, cellHeight - hh - 2);
            }
          } else {
            graphics.drawChar((char) c, x, y, Graphics.TOP | Graphics.LEFT);
          }
          x += cellWidth;
        }
        y += cellHeight;
      }
    }

    if ((enabled & 0x08) != 0) {
      layers.paint(graphics, viewX, viewY);
    }

    flushGraphics();
  }

  /**
   * Palette, image and cell loads are handled byte by byte as they arrive, so their length is not
   * capped by commandBuffer.
   */
  private boolean isBulkCommand() {
    switch (commandBuffer[0]) {
      case 0x1c:
      case 0x12:
      case 0x2d:
        return true;
    }

    return false;
  }

  /**
   * index is the byte's position in the command, 0 being the opcode, and -1 marks execution.
   * Returns false for opcodes it does not handle, which makes executeCommand report failure for
   * unknown commands.
   */
  private boolean handleBulkCommand(int index, short data) {
    switch (commandBuffer[0]) {
      case 0x12: { /** Load palette */
        // After the opcode each byte is buffered; at execution the bytes are read as RGB triples.
        if (index == 0) {
          paletteStream = new ByteArrayOutputStream();
        } else if (index == -1) {
          try {
            byte[] byteData;
            int[] colorData;
            int halfSize, i, j, limit;

            // An empty load restores the default palette.
            if (paletteStream.size() == 0) {
              colorTable = palette;
              colorMask = 15;
              return true;
            }

            limit = (byteData = paletteStream.toByteArray()).length / 3;

            if (limit > 256 || byteData.length % 3 != 0) {
              throw new RuntimeException();
            }

            // Picks the smallest power of two, at least 2, that holds the colours: 16 colours give
            // a 16-entry table and mask 15, while 17 give 32 entries whose unused tail stays
            // black.
            halfSize = 128;
            while (halfSize > 1 && halfSize >= limit) {
              halfSize >>= 1;
            }

            colorTable = colorData = new int[halfSize << 1];
            j = 0;
            for (i = 0; i < limit; i++) {
              colorData[i] = ((byteData[j++] & 0xff) << 16) | ((byteData[j++] & 0xff) << 8) | (byteData[j++] & 0xff);
            }

            colorMask = (halfSize << 1) - 1;
          } finally {
            paletteStream = null;
          }
        } else {
          paletteStream.write(data);
        }
        return true;
      }
      // Bytes 1 to 6 are the slot, the width and height as little-endian 16-bit values, and a flag
      // byte whose bit 0 enables alpha; they are kept in commandBuffer and read again at
      // execution.
      case 0x1c: { /** Load image */
        int w = 0;
        int h = 0;

        if (index == -1 || index == 7) {
          w = commandBuffer[2] & 0xff;
          w |= (commandBuffer[3] << 8) & 0xff00;
          h = commandBuffer[4] & 0xff;
          h |= (commandBuffer[5] << 8) & 0xff00;
        }

        if (index == -1) {
          int imageIndex = commandBuffer[1] & 0xff;
          try {
            images[imageIndex] = Image.createRGBImage(
                    imageData,
                    w,
                    h,
                    (commandBuffer[6] & 1) != 0);
          } catch (Throwable t) {
            // A failed decode leaves the slot empty instead of holding the old image, and fails.
            images[imageIndex] = null;
            return false;
          } finally {
            imageData = null;
          }
          return true;
        }

        if (index < 7) {
          commandBuffer[index] = (byte) data;
          return true;
        }

        // Allocation waits for the first pixel byte, when the size header is complete.
        if (index == 7) {
          imageData = new int[w * h];
        }
        index -= 7;

        // Each pixel takes four bytes in the order red, green, blue, alpha: FF 00 00 FF gives
        // opaque red 0xFFFF0000. Bytes past the last pixel throw, which marks the load as failed.
        int shifted = 0;

        switch (index & 3) {
          case 0:
            shifted = data << 16;
            break;
          case 1:
            shifted = data << 8;
            break;
          case 2:
            shifted = data;
            break;
          case 3:
            shifted = data << 24;
            break;
        }

        imageData[index >> 2] |= shifted;

        return true;
      }

      // Bytes 1 to 7 are the slot, start column, start row and row length, the last three as
      // little-endian 16-bit values; each later byte is one cell.
      case 0x2d: { /** Load cells. This command accepts any number of bytes after the parameters. */
        if (index == -1) {
          return true;
        }

        int slotIndex;
        TiledLayer tiledLayer;
        int col;

        if (index < 8) {
          commandBuffer[index] = (byte) data;
          cellBase = 8;
          return true;
        }

        if (index == 8) {
          mapOriginX = commandBuffer[2] & 0xff;
          mapOriginX |= (commandBuffer[3] << 8) & 0xff00;
          mapCursorY = commandBuffer[4] & 0xff;
          mapCursorY |= (commandBuffer[5] << 8) & 0xff00;
          mapWidth = commandBuffer[6] & 0xff;
          mapWidth |= (commandBuffer[7] << 8) & 0xff00;
        }

        slotIndex = commandBuffer[1] & 0xff;

        // When a row is full the next byte opens a new row at the start column: with a row length
        // of 3, bytes 8 to 10 fill row y and byte 11 starts row y+1.
        col = index - cellBase;
        if (col == mapWidth) {
          cellBase = index;
          mapCursorY++;
          col = 0;
        }

        tiledLayer = (TiledLayer) layerSlots[slotIndex];

        // Mapped to negative animated tile indexes as at register 0x5B.
        if (data > 255 - layerParam[slotIndex]) {
          tiledLayer.setCell(col + mapOriginX, mapCursorY, (byte) data);
        } else {
          tiledLayer.setCell(col + mapOriginX, mapCursorY, data);
        }

        return true;
      }
    }

    return false;
  }

  /**
   * The first byte of a command is its opcode and also clears the failure flag left by the
   * previous bulk command. Bulk bytes go straight to handleBulkCommand, and an exception only sets
   * bulkFailed so later bytes are still accepted; other bytes are buffered.
   */
  private void receiveByte(short data) {
    if (commandLength == 0) {
      commandBuffer[0] = (byte) data;
      bulkFailed = false;
    }

    if (isBulkCommand()) {
      try {
        handleBulkCommand(commandLength++, data);
      } catch (Throwable t) {
        bulkFailed = true;
      }
    } else {
      // Bytes past 255 are counted but not stored, so executeCommand sees the overflow and fails.
      if (commandLength >= 255) {
        commandLength++;
      } else {
        commandBuffer[commandLength++] = (byte) data;
      }
    }
  }

  /**
   * Runs the command in commandBuffer and sets register 0x03 to 0 on success or 0xFF on any
   * failure, including an exception, a non-bulk command that leaves bytes unread, or a failed bulk
   * load. commandLength is reset in every case so the next byte starts a new command.
   */
  private void executeCommand() {
    boolean success;

    success = true;

    try {
      if (commandLength == 0 || (commandLength > 255 && !isBulkCommand())) {
        throw new RuntimeException();
      }

      readPos = 0;

      switch (commandBuffer[readPos++]) {
        // Time query: an optional first byte of 1 asks for wall-clock time instead of time since
        // reset, and an optional second byte picks the unit, 1 seconds, 2 tenths, 3 hundredths and
        // otherwise milliseconds. 2345 ms since reset with unit 2 gives 23, stored as 64 bits at
        // 0x60.
        case 0x02: {
          int unit = 4;
          int absolute = 0;

          switch (commandLength) {
            case 1:
              break;
            // Falls through so a command with a unit byte still reads the absolute byte.
            case 3:
              unit = commandBuffer[2];
            case 2:
              if (commandBuffer[1] == 1) {
                absolute = 1;
              }
              break;
            default:
              throw new RuntimeException();
          }

          // Marks every byte as consumed so the final length check passes.
          readPos = commandLength;

          long time = System.currentTimeMillis();

          if (absolute == 0) {
            time -= startTime;
          }

          switch (unit) {
            case 1:
              time /= 1000;
              break;
            case 2:
              time /= 100;
              break;
            case 3:
              time /= 10;
              break;
          }

          writeLong(0x00, time);

          break;
        }
        // Display query: width at 0x60, height at 0x62, bit index of the colour count at 0x64 and
        // of the alpha levels at 0x65, and at 0x66 bit 6 always, with bit 7 on colour displays.
        case 0x10:
          writeShort(0x60, getWidth());
          writeShort(0x62, getHeight());
          registers[0x66] = (byte) ((display.isColor() ? 0x80 : 0) | 0x40);
          registers[0x65] = highestBitIndex(display.numAlphaLevels());
          registers[0x64] = highestBitIndex(display.numColors());
          break;
        // Background colour: 4 bytes give ARGB, 3 give RGB with alpha forced to 0xFF by the
        // initial value, and 1 is a palette index. Other counts fail, and bytes past the fourth
        // stay unread and fail the length check.
        case 0x11: {
          int c;
          int amount;

          c = -0x1000000;
          amount = commandLength - readPos;
          if (amount > 4) {
            amount = 4;
          }

          switch (amount) {
            case 4:
              c = (commandBuffer[readPos++] & 0xff) << 24;
            case 3:
              c |= (commandBuffer[readPos++] & 0xff) << 16;
              c |= (commandBuffer[readPos++] & 0xff) << 8;
              c |= commandBuffer[readPos++] & 0xff;
              break;
            case 1:
              c = lookupColor(commandBuffer[readPos++]);
              break;
            default:
              throw new RuntimeException();
          }

          backgroundColor = c;
          break;
        }
        // An empty image slot clears the background image, which render then skips.
        case 0x13:
          backgroundImage = images[readUnsignedByte()];
          break;
        case 0x14:
          images[readUnsignedByte()] = null;
          break;
        // Resizes the image table to the operand plus one slots, keeping the overlapping prefix.
        case 0x15: {
          Image[] newImages;
          int count;
          newImages = new Image[readUnsignedByte() + 1];
          count = newImages.length;
          if (images.length < count) {
            count = images.length;
          }
          System.arraycopy(images, 0, newImages, 0, count);
          images = newImages;
          break;
        }
        // Image query: width at 0x60, height at 0x62, and 0x80 at 0x64 when the image is mutable.
        case 0x16: {
          Image image = images[readUnsignedByte()];
          writeShort(0x60, image.getWidth());
          writeShort(0x62, image.getHeight());
          registers[0x64] = (byte) (image.isMutable() ? 0x80 : 0);
          break;
        }
        // Loads an image resource whose name follows as bytes ending in a zero; a missing
        // terminator fails.
        case 0x17: {
          StringBuffer sb;
          int index;
          index = readUnsignedByte();

          sb = new StringBuffer();
          while (true) {
            char ch;
            if (commandLength == readPos) {
              throw new RuntimeException();
            }
            if ((ch = (char) (commandBuffer[readPos++] & 0xff)) == 0) {
              break;
            }
            sb.append(ch);
          }
          images[index] = Image.createImage(sb.toString());
          break;
        }
        case 0x1a: {
          Image newImage;
          int index;
          int width;
          int height;
          index = readUnsignedByte();
          width = readUnsignedShort();
          height = readUnsignedShort();
          newImage = Image.createImage(width, height);
          images[index] = newImage;
          break;
        }
        // Replaces the slot with Image.createImage of its own image, which yields an immutable
        // image.
        case 0x1b: {
          int index;
          index = readUnsignedByte();
          images[index] = Image.createImage(images[index]);
          break;
        }
        // View window: a lone byte sizes the window to that slot's layer and centres it on screen;
        // two operands are a width and height at the origin, also centred; four are x, y, width
        // and height and leave the paint offset unchanged.
        case 0x20: {
          if (commandLength - readPos == 1) {
            Layer layer = layerSlots[readUnsignedByte()];
            layers.setViewWindow(0, 0, layer.getWidth(), layer.getHeight());
            viewX = getWidth() - layer.getWidth() >> 1;
            viewY = getHeight() - layer.getHeight() >> 1;
            break;
          }
          
          int operandType;
          int x, y;
          int w, h;

          operandType = readUnsignedByte();
          x = readOperand(operandType);
          y = readOperand(operandType);

          if (readPos == commandLength) {
            w = x;
            h = y;
            x = 0;
            y = 0;
            viewX = getWidth() - w >> 1;
            viewY = getHeight() - h >> 1;
          } else {
            w = readOperand(operandType);
            h = readOperand(operandType);
          }

          layers.setViewWindow(x, y, w, h);
          break;
        }
        // Sets the screen offset at which the view window is painted.
        case 0x21: {
          int operandType;
          operandType = readUnsignedByte();
          viewX = readOperand(operandType);
          viewY = readOperand(operandType);
          break;
        }
        // Removes the slot's layer from painting and empties the slot; an empty slot is left as
        // is.
        case 0x22: {
          int slotIndex;
          slotIndex = readUnsignedByte();
          if (layerSlots[slotIndex] != null) {
            layers.remove(layerSlots[slotIndex]);
            layerSlots[slotIndex] = null;
          }
          break;
        }
        case 0x23:
          resizeLayerTable();
          break;
        case 0x24:
          createTiledLayer();
          break;
        // Sprite: slot, image slot, and optional frame width and height; without them the whole
        // image is one frame.
        case 0x25: {
          int slotIndex, imageIndex;
          Image texture;
          Sprite sprite;
          slotIndex = readUnsignedByte();
          if (layerSlots[slotIndex] != null) {
            layers.remove(layerSlots[slotIndex]);
          }
          imageIndex = readUnsignedByte();
          texture = images[imageIndex];
          if (readPos != commandLength) {
            int blockW, blockH;
            blockW = readUnsignedByte();
            blockH = readUnsignedByte();
            sprite = new Sprite(texture, blockW, blockH);
          } else {
            sprite = new Sprite(texture);
          }
          setSprite(slotIndex, sprite);
          break;
        }
        // Sets the base position while keeping the offset written through 0x52 and 0x53: with base
        // 10,10 and the layer at 14,10, a new base of 20,0 moves the layer to 24,0.
        case 0x26: {
          int slotIndex, operandType, x, y;
          Layer layer;
          slotIndex = readUnsignedByte();
          layer = layerSlots[slotIndex];
          operandType = readUnsignedByte();
          x = readOperand(operandType);
          y = readOperand(operandType);
          layer.move(x - layerX[slotIndex], y - layerY[slotIndex]);
          layerX[slotIndex] = x;
          layerY[slotIndex] = y;
          break;
        }
        case 0x27: {
          int layerId;
          layerId = readUnsignedByte();
          if (layerSlots[layerId] == null) {
            throw new RuntimeException();
          }
          // Base position as two little-endian 32-bit values at 0x60 and 0x64.
          writeInt(0x60, layerX[layerId]);
          writeInt(0x64, layerY[layerId]);
          break;
        }
        // Moves the base position and the layer by the same delta.
        case 0x28: {
          int slotIndex, operandType, dX, dY;
          Layer layer;
          slotIndex = readUnsignedByte();
          layer = layerSlots[slotIndex];
          operandType = readUnsignedByte();
          dX = readOperand(operandType);
          dY = readOperand(operandType);
          layer.move(dX, dY);
          layerX[slotIndex] += dX;
          layerY[slotIndex] += dY;
          break;
        }
        // Sets the slot's z and moves its layer in the paint order to match.
        case 0x29: {
          int layerId;
          layerId = readUnsignedByte();
          int operandType;
          operandType = readUnsignedByte();
          layerZ[layerId] = readOperand(operandType);
          updateLayerOrder(layerId);
          break;
        }
        case 0x2a: {
          int layerId;
          layerId = readUnsignedByte();
          if (layerSlots[layerId] == null) {
            throw new RuntimeException();
          }
          writeInt(0x60, layerZ[layerId]);
          break;
        }
        // Points a negative animated tile index at a static tile: slot, signed index, tile.
        case 0x2b: {
          int layerId;
          layerId = readUnsignedByte();
          ((TiledLayer) layerSlots[layerId]).setAnimatedTile(readByte(), readUnsignedByte());
          break;
        }
        // Fill: slot and cell value, then optionally an operand type with x, y, columns and rows;
        // without them the whole layer is filled. Values map to animated indexes as at register
        // 0x5B.
        case 0x2c: {
          int layerIndex;
          TiledLayer tiledLayer;
          int animationCount;
          int value;
          layerIndex = readUnsignedByte();
          tiledLayer = (TiledLayer) layerSlots[layerIndex];
          animationCount = layerParam[layerIndex];
          value = readUnsignedByte();
          int operandType, x, y, cols, rows;
          if (readPos == commandLength) {
            x = 0;
            y = 0;
            cols = tiledLayer.getColumns();
            rows = tiledLayer.getRows();
          } else {
            operandType = readUnsignedByte();
            x = readOperand(operandType);
            y = readOperand(operandType);
            cols = readOperand(operandType);
            rows = readOperand(operandType);
          }
          if (value > 255 - animationCount) {
            value = (byte) value;
          }
          tiledLayer.fillCells(x, y, cols, rows, value);
          break;
        }
        case 0x2e:
          scrollTiles();
          break;
        // Copies the sprite in the source slot into a new sprite in the target slot, whose slot
        // state is reset.
        case 0x2f: {
          int slotIndex;
          int sourceIndex;
          Sprite sprite;
          slotIndex = readUnsignedByte();
          if (layerSlots[slotIndex] != null) {
            layers.remove(layerSlots[slotIndex]);
          }
          sourceIndex = readUnsignedByte();
          sprite = (Sprite) layerSlots[sourceIndex];
          setSprite(slotIndex, new Sprite(sprite));
          break;
        }
        // Places the sprite by its reference pixel and shifts the base by the same amount, so the
        // offset read through 0x52 and 0x53 stays the same.
        case 0x30: {
          int slotIndex, dX, dY;
          int operandType, x, y;
          Sprite sprite;
          slotIndex = readUnsignedByte();
          sprite = (Sprite) layerSlots[slotIndex];
          operandType = readUnsignedByte();
          x = readOperand(operandType);
          y = readOperand(operandType);
          dX = sprite.getX() - layerX[slotIndex];
          dY = sprite.getY() - layerY[slotIndex];
          sprite.setRefPixelPosition(x, y);
          layerX[slotIndex] = sprite.getX() - dX;
          layerY[slotIndex] = sprite.getY() - dY;
          break;
        }
        case 0x31: {
          int slotIndex, operandType, x, y;
          Sprite sprite;
          slotIndex = readUnsignedByte();
          sprite = (Sprite) layerSlots[slotIndex];
          operandType = readUnsignedByte();
          x = readOperand(operandType);
          y = readOperand(operandType);
          sprite.defineReferencePixel(x, y);
          break;
        }
        // Sprite.defineCollisionRectangle takes the last two operands as width and height.
        case 0x32: {
          int x1, y1, x2, y2, slotIndex, operandType;
          Sprite sprite;
          slotIndex = readUnsignedByte();
          sprite = (Sprite) layerSlots[slotIndex];
          operandType = readUnsignedByte();
          x1 = readOperand(operandType);
          y1 = readOperand(operandType);
          x2 = readOperand(operandType);
          y2 = readOperand(operandType);
          sprite.defineCollisionRectangle(x1, y1, x2, y2);
          break;
        }
        // Bulk commands finish here with index -1; any other opcode gets false and fails.
        default:
          success = handleBulkCommand(-1, (short) 0);
          break;
      }

      if (!isBulkCommand() && readPos != commandLength) {
        throw new RuntimeException();
      }

      if (!success || bulkFailed) {
        throw new RuntimeException();
      }

      registers[0x03] = 0;
    } catch (Throwable t) {
      registers[0x03] = (byte) 0xff;
    } finally {
      commandLength = 0;
    }
  }

  /**
   * Positive key codes are queued as characters without raising the key flag; other codes raise
   * it, except the game actions, which getKeyStates reports at register 0x13.
   */
  protected void keyPressed(int key) {
    // While the runner's status is -1, any key only raises the key flag and is not queued.
    if (runnerStatus == -1) {
      hasKeyEvent = true;
      return;
    }

    if (key > 0) {
      queueKey(key);
    } else {
      // Directional and fire actions are not flagged as key events.
      switch (getGameAction(key)) {
        case Canvas.UP:
        case Canvas.DOWN:
        case Canvas.LEFT:
        case Canvas.RIGHT:
        case Canvas.FIRE:
          return;
      }
      hasKeyEvent = true;
    }
  }

  public void commandAction(Command c, Displayable d) {
  }

  /**
   * When frames are timed and the next is due within 10 ms, advances the due time past now,
   * skipping missed frames, renders, completes a waiting request and returns 0. Otherwise it
   * returns the milliseconds until the next frame less 5 while a frame is waiting, or -1. With an
   * interval of 100 and a frame due at 1000, a call at 1250 sets the next due time to 1300.
   */
  private int pollFrameTimeout() {
    int timeout;
    timeout = -1;
    long currentTime = System.currentTimeMillis();
    if (nextFrameTime != 0 && currentTime >= nextFrameTime - 10) {
      do {
        nextFrameTime += frameInterval;
      } while (nextFrameTime < currentTime);

      render();
      if (frameWaiting) {
        frameWaiting = false;
        hasFrameDone = true;
      }
      timeout = 0;
    }
    if (frameWaiting) {
      timeout = (int) (nextFrameTime - currentTime - 5);
    }

    return timeout;
  }

  /**
   * Type 1 describes the module: index 1 its name, 2 the integer 4 and 3 a name list; type 6
   * returns the module itself.
   */
  public Object opO(int type, int index, Object extra) {
    switch (type) {
      case 1:
        switch (index) {
          case 1:
            return "IO Chip";
          case 2:
            return new Integer(4);
          case 3:
            return new String[]{"IO"};
        }
        return null;
      case 6:
        return this;
    }
    return null;
  }

  /**
   * Lifecycle entry: 401 resets, 405 takes the parent module, 403 reports events, 3 takes the
   * display, 402 repaints when frames are timed and 404 runs frame timing; unknown types return
   * -1.
   */
  public int opI(int type, int index, Object extra) {
    switch (type) {
      case 401:
        startTime = System.currentTimeMillis();

        // Registers are cleared before the defaults below are written, so those defaults survive.
        for (int i = 0; i < 256; i++) {
          registers[i] = 0;
        }

        // Starts with the background fill and character grid enabled and a frame rate of 40, a 100
        // ms interval.
        registers[0x10] = 1;
        registers[0x10] |= 4;

        setFrameRate((short) 40);

        colorTable = palette;
        colorMask = 15;
        backgroundColor = 0xffffff;
        backgroundImage = null;
        images = new Image[4];
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Cell size comes from the font: the width of 'W' and the line height.
        cellWidth = font.charWidth('W');
        cellHeight = font.getHeight();
        registers[0x20] = 10;
        registers[0x21] = 4;
        grid = createGrid(10, 4);
        layers = new LayerManager();
        viewX = 0;
        viewY = 0;
        layerSlots = new Layer[16];
        layerFlags = new byte[16];
        layerX = new int[16];
        layerY = new int[16];
        layerZ = new int[16];
        layerParam = new byte[16];

        render();
        return 0;
      case 405:
        parentModule = (Module) extra;
        return 0;
      case 403:
        runnerStatus = index;
        // Pending events are reported one per call, in priority order: key -2, frame
        // request -3, frame done -4.
        if (hasKeyEvent) {
          hasKeyEvent = false;
          return -2;
        }
        if (hasFrameRequest) {
          hasFrameRequest = false;
          return -3;
        }
        if (hasFrameDone) {
          hasFrameDone = false;
          return -4;
        }
        return 0;
      case 3:
        display = Display.getDisplay((MIDlet) extra);
        return 0;
      case 5:
        return 0;
      case 4:
        return 0;
      case 402:
        if (frameInterval != 0) {
          render();
        }
        return 0;
      case 404:
        return pollFrameTimeout();
    }
    return -1;
  }

  /**
   * Cursor cell registers and the grid window go through the grid, and 0x50 to 0x5B through the
   * selected layer; other addresses return their stored byte unsigned. The layer path can return
   * signed values, such as -1 for a collision.
   */
  public short get(int addr) {
    switch (addr) {
      case 0x24:
      case 0x25:
      case 0x26:
        return accessGridCell(false, addr, (short) 0);
    }

    if (addr >= 0x50 && addr <= 0x5b) {
      return accessLayerProperty(false, addr, (short) 0);
    }

    if (addr >= 0x28 && addr < 0x50) {
      return accessGridCell(false, addr, (short) 0);
    }

    return (short) (registers[addr] & 0xff);
  }

  /**
   * Writes that trigger actions return before the final store; 0x05 and 0x10 are stored in their
   * case, 0x60 to 0x7F at the end, and writes to unlisted addresses outside the grid and layer
   * ranges are dropped.
   */
  public short put(int addr, short value) {
    switch (addr) {
      case 0x01:
        receiveByte(value);
        return 0;
      case 0x02:
        executeCommand();
        return 0;

      // Loads a command from parent memory: register 0x05 supplies the high address byte, so it is
      // written first, and this write supplies the low byte and starts the load. The address holds
      // a little-endian length, and that many bytes follow. With 0x12 at 0x05 and 0x34 written
      // here, the length is read at 0x1234 and 0x1235 and the bytes start at 0x1236.
      case 0x04:
        registers[addr] = (byte) (value & 0xff);

        int length;
        addr = value;
        addr |= (registers[0x05] << 8) & 0xff00;

        try {
          // Both length bytes must lie within 16-bit memory, and the loop stops at the top of
          // memory, counting a short run as failure.
          if (addr > 65534) {
            throw new RuntimeException();
          }

          length = parentModule.get(addr++) | (parentModule.get(addr++) << 8);
          int count = 0;

          while ((count < length) & (addr <= 65535)) {
            count++;
            receiveByte(parentModule.get(addr++));
          }

          if (count < length) {
            throw new RuntimeException();
          }
        } catch (Throwable t) {
          // The bytes loaded so far are dropped, as a run empties the buffer.
          commandLength = 0;
          registers[0x03] = (byte) 0xff;
          return 0;
        }
        executeCommand();
        return 0;

      case 0x05:
      case 0x10:
      case 0x11:
        if (addr != 0x11) {
          registers[addr] = (byte) value;
          return 0;
        }
        setFrameRate(value);
        return 0;

      // Frame request: drawn at once when untimed; when timed, reported by opI 403 and drawn by
      // the next due pollFrameTimeout, which then reports it done.
      case 0x12:
        if (frameInterval == 0) {
          render();
        } else {
          frameWaiting = true;
          hasFrameRequest = true;
        }
        return 0;

      case 0x13:
        readKeyStates();
        return 0;
      // The written value is the number of keys consumed, 0 for all.
      case 0x18:
        shiftKeyQueue(value);
        return 0;

      case 0x20:
      case 0x21:
      case 0x22:
      case 0x23:
      case 0x24:
      case 0x25:
      case 0x26:
        accessGridCell(true, addr, value);
        return 0;

      default:
        // Result registers are plain storage for the host.
        if ((addr >= 0x60) && (addr < 0x80)) {
          break;
        }

        if (addr >= 0x50 && addr <= 0x5b) {
          accessLayerProperty(true, addr, value);
        } else if (addr >= 0x28 && addr < 0x50) {
          accessGridCell(true, addr, value);
        }
        return 0;
    }

    registers[addr] = (byte) value;
    return 0;
  }
}
