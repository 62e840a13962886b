/*
 * Starts the emulator with VM as its MIDlet and checks the whole run: the program halts on BRK
 * with HELLO in the first console cells, and a key pressed after the halt ends VM's thread and the
 * MIDlet. VM's fields are read and its methods called by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    // VM's classes are loaded by the emulator's MIDlet class loader, so the test reaches them by name.
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int call(Object module, String method, int arg) throws Exception {
        // opI takes type, index and extra, get only an address; the answers come back boxed as an
        // int or a short, hence Number.
        Class<?>[] types = method.equals("opI") ? new Class<?>[] {int.class, int.class, Object.class} : new Class<?>[] {int.class};
        Object[] args = method.equals("opI") ? new Object[] {arg, 0, null} : new Object[] {arg};
        return ((Number) module.getClass().getMethod(method, types).invoke(module, args)).intValue();
    }

    @Test
    public void theProgramRunsThroughItsFrameToBrkAndAKeyThenEndsTheMidlet() throws Exception {
        Machine.host();
        MIDlet vm = MIDletBridge.getCurrentMIDlet();
        assertEquals("VM", vm.getClass().getName());
        Object cpu = field(vm, "cpu");
        Object memory = field(vm, "memory");
        // Waits up to about five seconds for the halt.
        for (int i = 0; i < 100 && call(cpu, "opI", 304) == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, call(cpu, "opI", 304));
        StringBuffer console = new StringBuffer();
        for (int addr = 0x228; addr < 0x22D; addr++) {
            console.append((char) call(memory, "get", addr));
        }
        assertEquals("HELLO", console.toString());

        Thread machine = (Thread) field(vm, "thread");
        assertTrue(machine.isAlive());
        // After the halt VM's loop polls every 50 ms and takes any key as a break, which ends its
        // thread and calls notifyDestroyed.
        MIDletBridge.getMIDletAccess(vm).getDisplayAccess().keyPressed('5');
        machine.join(2000);
        assertFalse(machine.isAlive());
        assertNotSame(vm, MIDletBridge.getCurrentMIDlet());
    }
}
