import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet. It joins CPU and IO through a Memory, loads the jar resource /program.bin at 0x300
 * and runs the machine in a thread of its own.
 */
public class VM extends MIDlet implements Runnable {

    CPU cpu;
    IO io;
    Memory memory;
    private Thread thread;
    private volatile boolean running;

    protected void startApp() throws MIDletStateChangeException {
        // A start after pauseApp goes on with the machine already built.
        if (thread != null) {
            return;
        }
        cpu = new CPU();
        io = new IO();
        memory = new Memory(io);
        // The chip gets the MIDlet and the Memory, and the CPU the Memory, before either is reset.
        io.opI(3, 0, this);
        io.opI(405, 0, memory);
        cpu.opI(303, 0, memory);
        io.opI(401, 0, null);
        // Reset puts PC at 0x300, where the program bytes are loaded next.
        cpu.opI(302, 0, null);
        try {
            InputStream in = getClass().getResourceAsStream("/program.bin");
            int addr = 0x300;
            int b;
            while ((b = in.read()) != -1) {
                memory.put(addr++, (short) b);
            }
            in.close();
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }
        // The IO chip's opO(6) answers what is shown on the screen.
        Display.getDisplay(this).setCurrent((Displayable) io.opO(6, 0, null));
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // running is volatile, so the machine thread sees the change and leaves its loop on its
        // next pass.
        running = false;
    }

    /**
     * One instruction at a time while the CPU runs, each followed by the IO chip's event and frame
     * work. A frame request (-3) suspends the CPU until the frame is drawn (-4), and a break by a
     * key (-2) ends the MIDlet. On a halt the last frame is drawn and stays until a key ends it.
     */
    public void run() {
        int status = 0;
        boolean suspended = false;
        try {
            while (running) {
                // A halted CPU (status -1) or one suspended for a frame takes no step, but the IO
                // work below still runs so keys and frames are served.
                if (status == 0 && !suspended) {
                    cpu.opI(301, 0, null);
                    if (cpu.opI(304, 0, null) != 0) {
                        io.opI(402, 0, null);
                        status = -1;
                    }
                }
                // The status tells the chip whether the CPU has halted; after a halt any key is a
                // break.
                switch (io.opI(403, status, null)) {
                    case -2:
                        running = false;
                        notifyDestroyed();
                        return;
                    case -3:
                        suspended = true;
                        break;
                    case -4:
                        suspended = false;
                        break;
                }
                if (status != 0) {
                    // Halted: only a key is awaited.
                    Thread.sleep(50);
                } else {
                    // 404 gives the milliseconds until the frame is due: 0 when due, -1 with no
                    // frame pending.
                    int wait = io.opI(404, 0, null);
                    // Without a pending frame the loop goes straight on to the next instruction.
                    if (suspended && wait > 0) {
                        Thread.sleep(wait);
                    }
                }
            }
        } catch (InterruptedException e) {
            // an interrupted machine stops
        }
    }
}
