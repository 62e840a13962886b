/*
 * Drives the CPU through Machine, which loads a program at 0x300 and steps it until it halts, and
 * checks registers, flags, memory, the program counter and the cycle and instruction counters. The
 * CPU's registers are reached by number through get and put: 1 and 2 hold the program counter's
 * low and high bytes, 3 the stack pointer, 4 the flags, 5 A, 6 X and 7 Y. Its commands go through
 * opI and opO: 302 resets, 301 runs one instruction, 304 reads the halt reason, 305 sets it and
 * 306 returns a counter. JUnit builds a fresh Machine for each test, so RAM starts zeroed and any
 * unwritten byte is a BRK.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CpuTest {

    /**
     * The 6502 status bits; expected P values are ORs of these.
     */
    private static final int N = 0x80, V = 0x40, Z = 0x02, C = 0x01;

    private final Machine m = new Machine();

    private int pc() {
        return m.cpu.get(1) | m.cpu.get(2) << 8;
    }

    /**
     * Splits pc over registers 1 and 2, low byte first; the next step fetches from there.
     */
    private void setPc(int pc) {
        m.cpu.put(1, (short) (pc & 0xFF));
        m.cpu.put(2, (short) (pc >> 8));
    }

    /**
     * Command 306 answers a boxed Long; sub 1 counts cycles and sub 2 instructions, as
     * cyclesAndInstructionsAreCounted shows.
     */
    private long count(int sub) {
        return ((Long) m.cpu.opO(306, sub, null)).longValue();
    }

    /** Resets, presets A and P, runs code followed by BRK and returns A and P. */
    private int[] alu(int a, int p, int... code) {
        // Resetting first clears the flags, registers and counters a previous call left.
        m.cpu.opI(302, 0, null);
        m.cpu.put(5, (short) a);
        m.cpu.put(4, (short) p);
        // Arrays.copyOf pads one zero byte, a BRK, so every snippet must end in halt reason 1.
        assertEquals(1, m.run(Arrays.copyOf(code, code.length + 1)));
        return new int[] {m.cpu.get(5), m.cpu.get(4)};
    }

    @Test
    public void aProgramRunsToItsBrk() {
        // sum 10..1 into A through zero page, then store it
        assertEquals(1, m.run(0xA9, 0x00, 0xA2, 0x0A, 0x18, 0x86, 0x10, 0x65, 0x10, 0xCA, 0xD0, 0xF8, 0x85, 0x20, 0x00));
        // Worked through: the loop adds X = 10, 9, ... 1 through zero page 0x10 until DEX reaches
        // 0, giving 55; no add carries, so only Z from the last DEX is left in P.
        assertEquals(55, m.cpu.get(5));
        assertEquals(0, m.cpu.get(6));
        assertEquals(55, m.peek(0x20));
        assertEquals(Z, m.cpu.get(4));
        // The 15 bytes put the BRK at 0x30E, and the CPU halts with pc still on it.
        assertEquals(0x30E, pc());
    }

    @Test
    public void brkUnknownOpcodesRtiAndSedHaltOnTheOpcode() {
        // Each row: an opcode run after a NOP (0xEA), the halt reason expected and the instruction
        // count; the unknown opcode 0x02 is the only one not counted.
        int[][] haltAndCount = {{0x00, 1, 2}, {0x02, 3, 1}, {0x40, 4, 2}, {0xF8, 4, 2}};
        for (int[] h : haltAndCount) {
            m.cpu.opI(302, 0, null);
            assertEquals(h[1], m.run(0xEA, h[0]));
            assertEquals(0x301, pc());
            assertEquals(h[2], count(2));
        }
    }

    @Test
    public void resetRestoresThePowerOnState() {
        // Leaves A, X and Y at 0xFF, C set, a byte pushed and the counters non-zero, so the reset
        // has state to clear.
        m.run(0xA9, 0xFF, 0xAA, 0xA8, 0x38, 0x48, 0x00);
        m.cpu.opI(302, 0, null);
        assertEquals(0, m.cpu.opI(304, 0, null));
        assertEquals(0x300, pc());
        assertEquals(0xFF, m.cpu.get(3));
        assertEquals(0, m.cpu.get(4));
        assertEquals(0, m.cpu.get(5) + m.cpu.get(6) + m.cpu.get(7));
        assertEquals(0, count(1) + count(2));
    }

    @Test
    public void registersPutAreRunWithAndReadBack() {
        // ADC #1 with the preset carry gives 0x12 + 1 + 1 = 0x14, PHA stores it at 0x100 + S =
        // 0x180 and leaves S at 0x7F, and the BRK at 0x403 halts.
        m.poke(0x400, 0x69, 0x01, 0x48, 0x00);
        setPc(0x400);
        m.cpu.put(3, (short) 0x80);
        m.cpu.put(4, (short) C);
        m.cpu.put(5, (short) 0x12);
        m.cpu.put(6, (short) 0x34);
        m.cpu.put(7, (short) 0x56);
        assertEquals(1, m.run());
        assertEquals(0x14, m.cpu.get(5));
        assertEquals(0x14, m.peek(0x180));
        assertEquals(0x7F, m.cpu.get(3));
        assertEquals(0x34, m.cpu.get(6));
        assertEquals(0x56, m.cpu.get(7));
        // ADC cleared the preset C: 0x14 neither carries nor is zero or negative.
        assertEquals(0, m.cpu.get(4));
        assertEquals(0x403, pc());
    }

    @Test
    public void theHaltReasonCanBeSet() {
        assertEquals(1, m.run(0x00));
        // 305 takes the halt reason from its index argument; 0 makes 304 read as running again.
        m.cpu.opI(305, 0, null);
        assertEquals(0, m.cpu.opI(304, 0, null));
        m.cpu.opI(305, 7, null);
        assertEquals(7, m.cpu.opI(304, 0, null));
    }

    @Test
    public void cyclesAndInstructionsAreCounted() {
        // LDA #1 (2 cycles), STA 0400 (4), INC 10 (5), JMP (0400) (5), which goes to 0x0001
        // because the STA made the pointer 0x0001, and the zero byte there is a BRK (2).
        m.run(0xA9, 0x01, 0x8D, 0x00, 0x04, 0xE6, 0x10, 0x6C, 0x00, 0x04, 0x00);
        assertEquals(2 + 4 + 5 + 5 + 2, count(1));
        assertEquals(5, count(2));
    }

    @Test
    public void adcAndSbcSetCarryAndOverflow() {
        // Worked through: 0x50 + 0x50 = 0xA0 turns two positives negative (V); 0xFF + 1 + C =
        // 0x101 keeps 0x01 and carries; 0x80 + 0x80 = 0x100 sets V, Z and C. SBC with C clear
        // takes one more: 0x05 - 0x03 - 1 = 0x01 with no borrow, so C is set, while 0x10 - 0x20 =
        // 0xF0 borrows and clears it.
        assertArrayEquals(new int[] {0xA0, N | V}, alu(0x50, 0, 0x69, 0x50));
        assertArrayEquals(new int[] {0x01, C}, alu(0xFF, C, 0x69, 0x01));
        assertArrayEquals(new int[] {0x00, V | Z | C}, alu(0x80, 0, 0x69, 0x80));
        assertArrayEquals(new int[] {0x7F, V | C}, alu(0x80, C, 0xE9, 0x01));
        assertArrayEquals(new int[] {0x01, C}, alu(0x05, 0, 0xE9, 0x03));
        assertArrayEquals(new int[] {0xF0, N}, alu(0x10, C, 0xE9, 0x20));
    }

    @Test
    public void comparesSetCarryZeroAndNegative() {
        // The preset flags show that a compare clears any of N, Z and C it does not set, and
        // leaves A unchanged.
        assertArrayEquals(new int[] {0x10, N}, alu(0x10, C | Z, 0xC9, 0x20));
        assertArrayEquals(new int[] {0x20, Z | C}, alu(0x20, N, 0xC9, 0x20));
        assertArrayEquals(new int[] {0xFF, N | C}, alu(0xFF, 0, 0xC9, 0x00));
        // CPX and CPY compare their own register
        assertArrayEquals(new int[] {0x00, C}, alu(0x00, 0, 0xA2, 0x30, 0xE0, 0x20));
        assertArrayEquals(new int[] {0x00, N}, alu(0x00, 0, 0xA0, 0x00, 0xC0, 0x01));
    }

    @Test
    public void bitTakesNAndVFromMemoryAndZFromTheAnd() {
        // 0xC0 at 0x10 gives N and V from its top two bits whatever A holds; 0x3F & 0xC0 is 0, so
        // Z is set, while 0x40 & 0xC0 clears the preset Z.
        m.poke(0x10, 0xC0);
        assertArrayEquals(new int[] {0x3F, N | V | Z}, alu(0x3F, 0, 0x24, 0x10));
        assertArrayEquals(new int[] {0x40, N | V}, alu(0x40, Z, 0x2C, 0x10, 0x00));
    }

    @Test
    public void shiftsAndRotatesGoThroughCarry() {
        // ASL A 81 -> 02 C; ROL A -> 05; STA 10; SEC; ROR 10 -> 82 C; LSR 10 -> 41; ROR A -> 02 C
        int[] ap = alu(0x81, 0, 0x0A, 0x2A, 0x85, 0x10, 0x38, 0x66, 0x10, 0x46, 0x10, 0x6A);
        assertArrayEquals(new int[] {0x02, C}, ap);
        assertEquals(0x41, m.peek(0x10));
        // LSR A moves the lone 1 into C and leaves 0, hence Z.
        assertArrayEquals(new int[] {0x00, Z | C}, alu(0x01, 0, 0x4A));
    }

    @Test
    public void pushPullAndJsrRtsWrapInPageOne() {
        // S starts at 0x00, so PHA writes 0x100 and wraps S to 0xFF, and PLA wraps it back.
        m.cpu.put(3, (short) 0x00);
        // PHA; LDA #0; PLA; JSR 030A; BRK; 030A: INX; RTS
        assertEquals(1, m.run(0xA9, 0x42, 0x48, 0xA9, 0x00, 0x68, 0x20, 0x0A, 0x03, 0x00, 0xE8, 0x60));
        assertEquals(0x42, m.cpu.get(5));
        assertEquals(1, m.cpu.get(6));
        assertEquals(0x00, m.cpu.get(3));
        // JSR at 0x306 pushes 0x0308, its own last byte: high 0x03 at 0x100, then low 0x08 at
        // 0x1FF after the wrap; RTS returns to 0x309, the BRK.
        assertEquals(0x03, m.peek(0x100));
        assertEquals(0x08, m.peek(0x1FF));
        assertEquals(0x309, pc());
        // PHP pushes P as it stands, B and bit 5 included; PLA reads it back
        assertArrayEquals(new int[] {0xB1, 0xB1}, alu(0, 0xB1, 0x08, 0x68));
    }

    @Test
    public void zeroPageIndexedAndIndirectModesWrap() {
        // Each load reads an overflowing sum: F0 + 0x20 = 0x110 and FFF0 + 0x20 = 0x10010 both
        // reach 0x10 (0x11); a pointer at 0xFF takes its high byte from 0x00, making 0x0500, so Y
        // = 3 reads 0x503 (0x33) and F0 + 0x0F = 0xFF reads 0x500 (0x22).
        m.poke(0x00, 0x05);
        m.poke(0x10, 0x11);
        m.poke(0xFF, 0x00);
        m.poke(0x500, 0x22, 0x00, 0x00, 0x33);
        m.run(0xA2, 0x20, 0xB5, 0xF0, 0x85, 0x40, // LDA F0,X reads 10
                0xA0, 0x03, 0xB1, 0xFF, 0x85, 0x41, // LDA (FF),Y: pointer FF/00
                0xA2, 0x0F, 0xA1, 0xF0, 0x85, 0x42, // LDA (F0,X): pointer FF/00
                0xA0, 0x20, 0xB6, 0xF0, 0x86, 0x43, // LDX F0,Y reads 10
                0xA2, 0x20, 0xBD, 0xF0, 0xFF, 0x85, 0x44, 0x00); // LDA FFF0,X reads 0010
        assertEquals(0x11, m.peek(0x40));
        assertEquals(0x33, m.peek(0x41));
        assertEquals(0x22, m.peek(0x42));
        assertEquals(0x11, m.peek(0x43));
        assertEquals(0x11, m.peek(0x44));
    }

    @Test
    public void branchOffsetsAreSigned() {
        // BCC at 0x301 jumps 0x7F forward from 0x303 to 0x382, where this BCC jumps 0x80 (-128)
        // back from 0x384 to 0x304, a zero byte: four instructions in all.
        m.poke(0x382, 0x90, 0x80);
        assertEquals(1, m.run(0x18, 0x90, 0x7F, 0x00, 0x00));
        assertEquals(0x304, pc());
        assertEquals(4, count(2));
        // not taken: on to the next instruction
        m.cpu.opI(302, 0, null);
        assertEquals(1, m.run(0x38, 0x90, 0x7F, 0x00));
        assertEquals(0x303, pc());
    }

    @Test
    public void txsChangesNoFlag() {
        // TXS copies X to S; the preset N | Z must come through unchanged.
        m.cpu.put(6, (short) 0x4F);
        m.cpu.put(4, (short) (N | Z));
        m.run(0x9A, 0x00);
        assertEquals(0x4F, m.cpu.get(3));
        assertEquals(N | Z, m.cpu.get(4));
    }

    @Test
    public void pcWrapsAt16Bits() {
        // RTS pulls 0x8FFF from 0x1FE-0x1FF (S = 0xFD) and adds one to reach 0x9000, where zeroed
        // RAM holds a BRK.
        m.poke(0x1FE, 0xFF, 0x8F);
        m.cpu.put(3, (short) 0xFD);
        m.run(0x60); // RTS to 9000
        assertEquals(0x9000, pc());

        m.cpu.opI(302, 0, null);
        m.poke(0x400, 0x00, 0x80);
        m.run(0x6C, 0x00, 0x04); // JMP (0400) to 8000
        assertEquals(0x8000, pc());

        // Each row: a pc set after reset, so C is clear and BCC branches, the two bytes put there
        // and pc after one step. 0x0003 - 16 = 0xFFF3; 0x10000 + 0x10 wraps to 0x0010; NOP at
        // 0xFFFF steps to 0x0000, where its poked second byte also lands through Memory's wrap.
        int[][] pcCodeAndTarget = {{0x0001, 0x90, 0xF0, 0xFFF3}, {0xFFFE, 0x90, 0x10, 0x0010}, {0xFFFF, 0xEA, 0x00, 0x0000}};
        for (int[] t : pcCodeAndTarget) {
            m.cpu.opI(302, 0, null);
            setPc(t[0]);
            m.poke(t[0], t[1], t[2]);
            m.cpu.opI(301, 0, null);
            assertEquals(t[3], pc());
        }
    }

    @Test
    public void storeAndLoadXAbsoluteAndStaIndirectIndexedTakeTheirBaseCycles() {
        // STX 0400, LDX 0400, LDX 0400,Y and STA (10),Y, stepped one at a time from the reset pc;
        // Y is 0 after the reset, so no page is crossed.
        m.poke(0x300, 0x8E, 0x00, 0x04, 0xAE, 0x00, 0x04, 0xBE, 0x00, 0x04, 0x91, 0x10);
        int[] cycles = new int[4];
        for (int i = 0; i < 4; i++) {
            long before = count(1);
            m.cpu.opI(301, 0, null);
            cycles[i] = (int) (count(1) - before);
        }
        assertArrayEquals(new int[] {4, 4, 4, 6}, cycles);
    }
}
