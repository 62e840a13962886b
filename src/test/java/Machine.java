import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the emulator once, with no window, and joins a CPU and an IO chip through a Memory as VM
 * joins them, for the tests to drive.
 */
class Machine {

    private static boolean started;

    final CPU cpu = new CPU();
    final IO io;
    final Memory memory;

    /**
     * synchronized, so every class that builds a Machine starts the one emulator just once; it
     * runs VM as the current MIDlet.
     */
    static synchronized void host() {
        if (!started) {
            Headless.main(new String[] {"--appclasspath", "target/test-classes", "VM"});
            started = true;
        }
    }

    Machine() {
        host();
        io = new IO();
        memory = new Memory(io);
        // The chip takes the emulator's running MIDlet, as VM gives it itself.
        io.opI(3, 0, MIDletBridge.getCurrentMIDlet());
        io.opI(405, 0, memory);
        cpu.opI(303, 0, memory);
        io.opI(401, 0, null);
        cpu.opI(302, 0, null);
    }

    void poke(int addr, int... bytes) {
        for (int b : bytes) {
            memory.put(addr++, (short) b);
        }
    }

    int peek(int addr) {
        return memory.get(addr);
    }

    /** Loads the program at 0x300, steps the CPU until it halts and returns the halt reason. */
    int run(int... program) {
        poke(0x300, program);
        // The cap of 100000 steps lets a program that never halts return 0.
        for (int i = 0; i < 100000 && cpu.opI(304, 0, null) == 0; i++) {
            cpu.opI(301, 0, null);
        }
        return cpu.opI(304, 0, null);
    }

    /** Sends a request byte by byte through 0x01, runs it through 0x02 and returns the status. */
    int request(int... bytes) {
        for (int b : bytes) {
            poke(0x201, b);
        }
        // Each byte goes to 0x201, and writing 0x202 runs what was collected.
        poke(0x202, 0);
        return peek(0x203);
    }

    /** Draws a frame at once, with the frame timer off, and returns the RGB drawn at x, y. */
    int pixel(int x, int y) {
        // With the frame timer off, paint draws the frame at once.
        poke(0x211, 0);
        poke(0x212, 0);
        Image shot = Image.createImage(io.getWidth(), io.getHeight());
        io.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, leaving plain RGB.
        return rgb[0] & 0xFFFFFF;
    }
}
