/**
 * The 64 KiB address space that CPU and IO are joined through: the IO chip's 256 registers at
 * 0x0200-0x02FF, RAM everywhere else. Reads give 0..255, writes keep the low 8 bits, and
 * addresses wrap at 16 bits, so an unmasked indexed sum such as 0x10010 reaches 0x0010.
 */
public class Memory implements Module {

    private final byte[] ram = new byte[0x10000];
    private final Module io;

    public Memory(Module io) {
        this.io = io;
    }

    @Override
    public short get(int addr) {
        addr &= 0xFFFF;
        // (addr & 0xFF00) == 0x200 picks 0x0200-0x02FF alone, and the chip sees only the low byte,
        // so 0x0245 reaches its register 0x45.
        if ((addr & 0xFF00) == 0x200) {
            return (short) (io.get(addr & 0xFF) & 0xFF);
        }
        // & 0xFF turns Java's signed byte back into 0..255.
        return (short) (ram[addr] & 0xFF);
    }

    @Override
    public short put(int addr, short value) {
        addr &= 0xFFFF;
        // The CPU pushes (byte) casts, which arrive as negative shorts.
        value &= 0xFF;
        if ((addr & 0xFF00) == 0x200) {
            return io.put(addr & 0xFF, value);
        }
        ram[addr] = (byte) value;
        // Only the IO chip answers a write; RAM always answers 0.
        return 0;
    }

    @Override
    public int opI(int type, int index, Object extra) {
        return -1;
    }

    @Override
    public Object opO(int type, int index, Object extra) {
        return null;
    }
}
