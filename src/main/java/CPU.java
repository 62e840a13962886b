/**
 * Emulates an 8-bit processor with an accumulator, two index registers, a stack in page 0x100 and
 * eight status flags. Each step fetches an opcode from an attached memory Module, decodes it in
 * one large switch, and then updates registers, flags, memory and the cycle and instruction
 * counters. A host drives it through opI. Command 303 attaches the memory, 302 resets the
 * registers, 301 executes exactly one instruction, and 304 reads the halt reason set by BRK, RTI,
 * SED or an unknown opcode. get and put expose the registers by small index so the host can
 * inspect or patch state between steps, and opO reports the counters. Memory must be attached
 * before the first step, because executeInstruction calls memory.get on that field directly and
 * the field starts out null.
 */
public class CPU implements Module {

    /**
     * Every fetch, operand read, store and stack access goes through this module. It stays null
     * until opI command 303 supplies it, so no instruction may run before then.
     */
    private Module memory;

    // registers
    private int pc;
    /**
     * The three data registers are shorts that the code keeps in 0..255. Shifts, increments and
     * decrements mask with 0xFF, and the N-flag tests written as >= 0x80 depend on that unsigned
     * range rather than on Java's sign.
     */
    private short accumulator;
    private short indexX;
    private short indexY;
    /**
     * Offset of the next free stack slot inside page 0x100. Pushes write at 0x100 | stackPointer
     * and then decrement; pulls increment first and then read. Both wrap with & 0xFF, so
     * decrementing 0x00 gives 0xFF.
     */
    private short stackPointer;

    //status flags
    private boolean negativeFlag;
    private boolean overflowFlag;
    /**
     * Only setStatus changes this flag. BRK here halts instead of setting it, so its value comes
     * only from PLP or put(4, ...).
     */
    private boolean breakFlag;
    /**
     * Cleared by CLD and by reset, and set only through setStatus, because SED halts. ADC and SBC
     * never read it and always do binary arithmetic.
     */
    private boolean decimalFlag;
    /**
     * Toggled by CLI and SEI and saved with the status byte. No interrupt is ever raised by this
     * code, so the flag has no effect on execution.
     */
    private boolean interruptDisable;
    private boolean zeroFlag;
    private boolean carryFlag;
    /**
     * Bit 5 of the status byte. No instruction reads it; it only round-trips through getStatus and
     * setStatus, so PLP or put(4, ...) decides what a later PHP pushes.
     */
    private boolean unusedFlag;

    /**
     * Zero after reset. executeInstruction sets 1 for BRK, 3 for an unrecognised opcode and 4 for
     * RTI or SED, and opI 305 can store any value. executeInstruction itself never reads it; the
     * host polls it with opI 304 to decide whether to keep stepping.
     */
    private int haltReason;
    /**
     * Each opcode adds a fixed cost. Branches add 2 whether taken or not, and indexed modes add
     * nothing extra when the address crosses a page. Both totals are zeroed by reset and reported
     * by opO 306.
     */
    private long cycleCount;
    /**
     * BRK, RTI and SED are counted even though they halt, while an unknown opcode is not counted.
     */
    private long instructionCount;

    /**
     * Runs one instruction. It fetches the opcode at pc and advances pc past each operand byte as
     * it reads it. It then applies the effect, adds the cycle cost, and finally wraps pc to 16
     * bits. The halting cases return early after stepping pc back onto their opcode, so they never
     * reach the wrap.
     */
    private void executeInstruction() {
        // Scratch values shared by all cases. operand usually holds the byte after the opcode (an
        // immediate value, zero-page address or branch offset), and memValue holds the byte read
        // from the effective address.
        short operand;
        short memValue;
        // Masking with 0xFF turns the fetched short into an opcode in 0..255 whatever its upper
        // bits, so the hex case labels match. The post-increment leaves pc on the first operand
        // byte.
        switch (memory.get(pc++) & 0xFF) {
            // BRK - Force Break
            case 0x00:
                // BRK halts with reason 1 rather than pushing state and jumping. Stepping pc back
                // keeps it on the BRK opcode for the host to inspect, and the early return skips
                // the final wrap.
                haltReason = 1;
                instructionCount++;
                cycleCount += 2;
                pc--;
                return;

            // ORA - Boolean OR Between Accumulator and Memory, Indexed Indirect
            case 0x01:
                // In (zp,X) mode the operand plus X wraps within page zero, so operand 0xF8 with X
                // 0x10 gives pointer address 0x08. indexedZeroPageAddress and addr, like result,
                // offset and oldCarry further down, are declared once in the single scope of the
                // switch body. Later cases reuse them, so each case must assign them before
                // reading, and deleting a declaring case breaks the later ones.
                int indexedZeroPageAddress = (memory.get(pc++) + indexX) & 0xFF;
                // The pointer is little-endian: the low byte sits at the zero-page address and the
                // high byte at the next one. The next address is wrapped with & 0xFF, so a pointer
                // at 0xFF takes its high byte from 0x00.
                int addr = memory.get(indexedZeroPageAddress) | (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8);
                accumulator |= memory.get(addr);
                // N copies bit 7 of the new accumulator and Z reports a zero result. ORA leaves
                // carry and overflow untouched, e.g. 0x40 | 0x81 gives 0xC1 with N set.
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 6;
                break;

            // ORA - Boolean OR Between Accumulator and Memory, Zero Page
            case 0x05:
                // In zero-page mode the single operand byte is used directly as an address in
                // 0x00..0xFF, and no high byte is fetched.
                operand = memory.get(pc++);
                accumulator |= memory.get(operand);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 3;
                break;

            // ASL - Arithmetic Shift Left 1-Bit, Zero Page
            case 0x06:
                operand = memory.get(pc++);
                memValue = memory.get(operand);
                // Bit 7 leaves into carry before the shift, and the mask keeps the result to 8
                // bits: 0x81 sets carry and stores 0x02.
                carryFlag = (memValue & 0x80) != 0;
                short result = (short) ((memValue << 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                // The shifted value goes back to the address it came from. This form changes
                // memory; the accumulator is not touched.
                memory.put(operand, result);
                instructionCount++;
                cycleCount += 5;
                break;

            // PHP - Push Processor Status Register on to Stack
            case 0x08:
                // The status byte goes to 0x100 | stackPointer (0x1FF right after reset), and only
                // then does the pointer move down, so it always names the next free slot.
                memory.put(0x100 | stackPointer, (byte) getStatus());
                stackPointer--;
                // The mask turns a decrement of 0x00 into 0xFF, keeping pushes inside page 1
                // instead of running below 0x100.
                stackPointer &= 0xFF;
                instructionCount++;
                cycleCount += 3;
                break;

            // ORA - Boolean OR Between Accumulator and Memory, Immediate
            case 0x09:
                operand = memory.get(pc++);
                // In immediate mode the operand byte itself is the value, with no memory lookup,
                // which is why this form costs only 2 cycles.
                accumulator |= operand;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // ASL - Arithmetic Shift Left 1-Bit, Accumulator
            case 0x0A:
                // Carry must be taken from bit 7 before the shift. The mask then drops the bit
                // pushed into position 8, e.g. 0xC0 becomes 0x80 with carry set and N set.
                carryFlag = (accumulator & 0x80) != 0;
                accumulator <<= 1;
                accumulator &= 0xFF;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // ORA - Boolean OR Between Accumulator and Memory, Absolute
            case 0x0D:
                // Absolute addresses are little-endian. Java evaluates operands left to right, so
                // the first pc++ reads the low byte and the second the high byte; swapping the two
                // get calls would reverse the address.
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                accumulator |= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // ASL - Arithmetic Shift Left 1-Bit, Absolute
            case 0x0E:
                // This is the same shift as the zero-page form but at a full 16-bit address,
                // costing 6 cycles instead of 5.
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                memValue = memory.get(addr);
                carryFlag = (memValue & 0x80) != 0;
                result = (short) ((memValue << 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 6;
                break;

            // BPL - Branch on PLus
            case 0x10:
                // Branches read their offset first, so pc already points past it. The (byte) cast
                // sign-extends, so 0xFE jumps back 2 to the branch opcode itself and 0x05 skips
                // five bytes forward. BPL branches when N is clear.
                operand = memory.get(pc++);
                if (!negativeFlag) {
                    pc += (byte) operand;
                }
                instructionCount++;
                cycleCount += 2;
                break;

            // ORA - Boolean OR Between Accumulator and Memory, Indirect Indexed
            case 0x11:
                // In (zp),Y mode the operand names a zero-page pointer, and Y is added to the
                // pointer's low byte before the high byte joins. A carry out of the low byte
                // therefore moves into the next page, and & 0xFFFF wraps at the top of memory.
                // Pointer bytes 0xF0, 0x12 with Y 0x20 give 0x110 + 0x1200 = 0x1310.
                indexedZeroPageAddress = memory.get(pc++);
                int offset = (memory.get(indexedZeroPageAddress) + indexY);
                addr = (offset + (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8)) & 0xFFFF;
                accumulator |= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 5;
                break;

            // ORA - Boolean OR Between Accumulator and Memory, Zero Page Indexed
            case 0x15:
                // The zero-page X sum wraps within page zero, so operand 0xF0 with X 0x20 reads
                // 0x10 rather than 0x110.
                addr = (memory.get(pc++) + indexX) & 0xFF;
                accumulator |= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // ASL - Arithmetic Shift Left 1-Bit, Zero Page Indexed
            case 0x16:
                // The address is wrapped once and then used for both the read and the write-back,
                // so both touch the same zero-page byte.
                addr = (memory.get(pc++) + indexX) & 0xFF;
                memValue = memory.get(addr);
                carryFlag = (memValue & 0x80) != 0;
                result = (short) ((memValue << 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 6;
                break;

            // CLC - CLear Carry
            case 0x18:
                carryFlag = false;
                instructionCount++;
                cycleCount += 2;
                break;

            // ORA - Boolean OR Between Accumulator and Memory, Absolute Indexed Y
            case 0x19:
                // Y is added to the whole 16-bit base, so a base of 0x12F0 with Y 0x20 reaches
                // 0x1310 in the next page.
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexY;
                accumulator |= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // ORA - Boolean OR Between Accumulator and Memory, Absolute X
            case 0x1D:
                // Absolute X follows the same steps as absolute Y, with X as the index.
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                accumulator |= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // ASL - Arithmetic Shift Left 1-Bit, Absolute X Indexed
            case 0x1E:
                // At 7 cycles the indexed read-modify-write forms are the most expensive here; the
                // index is added to the full 16-bit address.
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                memValue = memory.get(addr);
                carryFlag = (memValue & 0x80) != 0;
                result = (short) ((memValue << 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 7;
                break;

            // JSR - Jump to SubRoutine
            case 0x20:
                // The target is read first, so pc has already moved past both operand bytes; pc -
                // 1 is then the address of the last operand byte, and that is the value pushed.
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                // The high byte goes to the current slot and the low byte to the slot below it.
                // After a JSR at 0x0300 with the pointer at 0xFF, 0x1FF holds 0x03, 0x1FE holds
                // 0x02 and the pointer ends at 0xFD. RTS relies on this layout.
                memory.put(0x100 | stackPointer, (byte) (((pc - 1) >> 8) & 0xFF));
                memory.put((((stackPointer - 1) & 0xFF) | 0x100), (byte) (pc - 1));
                // Both bytes were written relative to the old pointer, so it moves down by two
                // only afterwards, wrapping within page 1.
                stackPointer -= 2;
                stackPointer &= 0xFF;
                pc = addr;
                instructionCount++;
                cycleCount += 6;
                break;

            // AND - Boolean AND Between Accumulator and Memory, Indexed Indirect
            case 0x21:
                // Uses the same (zp,X) pointer walk as ORA; only the combining operator differs.
                indexedZeroPageAddress = (memory.get(pc++) + indexX) & 0xFF;
                addr = memory.get(indexedZeroPageAddress) | (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8);
                accumulator &= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 6;
                break;

            // BIT - Test Bits in Memory with Accumulator
            // bits 7 and 6 of operand are transfered to bits 7 and 6 of SR (N,V);
            // the zeroFlag is set when operand & accumulator is zero.
            case 0x24:
                operand = memory.get(pc++);
                memValue = memory.get(operand);
                negativeFlag = (memValue & 0x80) != 0;
                overflowFlag = (memValue & 0x40) != 0;
                // The accumulator is only read here. BIT changes N, V and Z and never stores the
                // AND result, so a following BEQ tests whether any masked bit was set.
                zeroFlag = (memValue & accumulator) == 0;
                instructionCount++;
                cycleCount += 3;
                break;

            // AND - "AND" memory with accumulator
            case 0x25:
                // AND can only clear accumulator bits: 0xF3 AND 0x0F leaves 0x03, which clears N.
                operand = memory.get(pc++);
                accumulator &= memory.get(operand);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 3;
                break;

            // ROL - Rotate One Bit Left, Zero Page
            case 0x26:
                operand = memory.get(pc++);
                memValue = memory.get(operand);
                // The old carry must be saved before carryFlag is overwritten with bit 7, because
                // it becomes bit 0 of the result. 0x80 with carry set gives 0x01 with carry still
                // set.
                boolean oldCarry = carryFlag;
                carryFlag = (memValue & 0x80) != 0;
                result = (short) ((memValue << 1) & 0xFF);
                if (oldCarry) {
                    result |= 1;
                }
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(operand, result);
                instructionCount++;
                cycleCount += 5;
                break;

            // PLP - PuLl from stack to Processor status
            case 0x28:
                // Pulls increment before reading, mirroring pushes that write before decrementing,
                // so a PHP followed by PLP reads back the same slot.
                stackPointer++;
                stackPointer &= 0xFF;
                // setStatus overwrites all eight flags from the pulled byte, including breakFlag
                // and unusedFlag.
                setStatus(memory.get(stackPointer | 0x100));
                instructionCount++;
                cycleCount += 4;
                break;

            // AND - "AND" memory with accumulator, immediate
            case 0x29:
                operand = memory.get(pc++);
                accumulator &= operand;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // ROL - Rotate One Bit Left, Accumulator
            case 0x2A:
                // This is the accumulator form of ROL. The mask after the shift drops bit 8 before
                // the saved carry fills bit 0.
                oldCarry = carryFlag;
                carryFlag = (accumulator & 0x80) != 0;
                accumulator <<= 1;
                accumulator &= 0xFF;
                if (oldCarry) {
                    accumulator |= 1;
                }
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // BIT - Test Bits in Memory with Accumulator, Absolute
            case 0x2C:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                memValue = memory.get(addr);
                negativeFlag = (memValue & 0x80) != 0;
                overflowFlag = (memValue & 0x40) != 0;
                zeroFlag = (memValue & accumulator) == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // AND - "AND" memory with accumulator, Absolute
            case 0x2D:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                accumulator &= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // ROL - Rotate One Bit Left, Absolute
            case 0x2E:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                memValue = memory.get(addr);
                oldCarry = carryFlag;
                carryFlag = (memValue & 0x80) != 0;
                result = (short) ((memValue << 1) & 0xFF);
                if (oldCarry) {
                    result |= 1;
                }
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 6;
                break;

            // BMI - Branch on MInus
            case 0x30:
                // BMI is the mirror of BPL: it branches only when N is set, for example after
                // loading a value from 0x80 to 0xFF.
                operand = memory.get(pc++);
                if (negativeFlag) {
                    pc += (byte) operand;
                }
                instructionCount++;
                cycleCount += 2;
                break;

            // AND - "AND" memory with accumulator, Indirect Indexed
            case 0x31:
                indexedZeroPageAddress = memory.get(pc++);
                offset = (memory.get(indexedZeroPageAddress) + indexY);
                addr = (offset + (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8)) & 0xFFFF;
                accumulator &= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 5;
                break;

            // AND - "AND" memory with accumulator, zero page indexed
            case 0x35:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                accumulator &= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // ROL - Rotate One Bit Left, Zero Page X Indexed
            case 0x36:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                memValue = memory.get(addr);
                oldCarry = carryFlag;
                carryFlag = (memValue & 0x80) != 0;
                result = (short) ((memValue << 1) & 0xFF);
                if (oldCarry) {
                    result |= 1;
                }
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 6;
                break;

            // SEC - SEt Carry
            case 0x38:
                // A set carry makes SBC subtract exactly the operand with no extra borrow; ADC, by
                // contrast, adds a set carry as one.
                carryFlag = true;
                instructionCount++;
                cycleCount += 2;
                break;

            // AND - "AND" memory with accumulator, Absolute Y
            case 0x39:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexY;
                accumulator &= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // AND - "AND" memory with accumulator, Absolute X
            case 0x3D:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                accumulator &= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // ROL - Rotate One Bit Left, Absolute X Indexed
            case 0x3E:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                memValue = memory.get(addr);
                oldCarry = carryFlag;
                carryFlag = (memValue & 0x80) != 0;
                result = (short) ((memValue << 1) & 0xFF);
                if (oldCarry) {
                    result |= 1;
                }
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 7;
                break;

            // RTI - ReTurn from Interrupt (not emulated, halts the CPU)
            case 0x40:
                // RTI and SED both halt with reason 4 and add no cycles. pc is stepped back to the
                // opcode so the host can see which instruction stopped the run.
                haltReason = 4;
                pc--;
                instructionCount++;
                return;

            // EOR - "Exclusive Or" Against Accumulator - Indexed Indirect
            case 0x41:
                indexedZeroPageAddress = (memory.get(pc++) + indexX) & 0xFF;
                addr = memory.get(indexedZeroPageAddress) | (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8);
                // EOR with 0xFF inverts every accumulator bit: 0x0F becomes 0xF0 with N set.
                accumulator ^= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 6;
                break;

            // EOR - "Exclusive Or" with accumulator, zero page
            case 0x45:
                operand = memory.get(pc++);
                accumulator ^= memory.get(operand);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 3;
                break;

            // LSR - Logical Shift Right 1-Bit, Zero Page
            case 0x46:
                operand = memory.get(pc++);
                // Bit 0 leaves into carry. With an 8-bit input the shifted value is at most 0x7F,
                // so N always ends false; 0x01 becomes 0x00 with carry and Z set.
                memValue = memory.get(operand);
                carryFlag = (memValue & 1) != 0;

                result = (short) ((memValue >> 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(operand, result);
                instructionCount++;
                cycleCount += 5;
                break;

            // PHA - PusH Accumulator to stack
            case 0x48:
                // PHA uses the same push order as PHP: write at the current slot, then move the
                // pointer down. PHA leaves the flags unchanged.
                memory.put(0x100 | stackPointer, accumulator);
                stackPointer--;
                stackPointer &= 0xFF;
                instructionCount++;
                cycleCount += 3;
                break;

            // EOR - "Exclusive Or" against accumulator, Immediate
            case 0x49:
                operand = memory.get(pc++);
                accumulator ^= operand;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // LSR - Logical Shift Right 1-Bit, Accumulator
            case 0x4A:
                carryFlag = (accumulator & 1) != 0;
                // Carry already holds the dropped bit 0 before the shift, so 0x03 becomes 0x01
                // with carry set.
                accumulator >>= 1;
                accumulator &= 0xFF;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // JMP - JuMP to new location
            case 0x4C:
                // The right side is evaluated in full, reading both operand bytes and advancing
                // pc, before the assignment replaces pc with the target. Those increments
                // therefore have no lasting effect.
                pc = memory.get(pc++) | (memory.get(pc++) << 8);
                instructionCount++;
                cycleCount += 3;
                break;

            // EOR - "Exclusive Or" with accumulator, absolute
            case 0x4D:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                accumulator ^= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // LSR - Logical Shift Right 1-Bit, Absolute
            case 0x4E:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                memValue = memory.get(addr);
                carryFlag = (memValue & 1) != 0;
                result = (short) ((memValue >> 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 6;
                break;

            // BVC - Branch on oVerflow Cleared
            case 0x50:
                // BVC and BVS test the overflow flag, which only ADC, SBC, BIT, CLV and a status
                // write change.
                operand = memory.get(pc++);
                if (!overflowFlag) {
                    pc += (byte) operand;
                }
                instructionCount++;
                cycleCount += 2;
                break;

            // EOR - "Exclusive Or" with accumulator, indirect indexed
            case 0x51:
                indexedZeroPageAddress = memory.get(pc++);
                offset = (memory.get(indexedZeroPageAddress) + indexY);
                addr = (offset + (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8)) & 0xFFFF;
                accumulator ^= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 5;
                break;

            // EOR - "Exclusive Or" with accumulator, zero page indexed
            case 0x55:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                accumulator ^= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // LSR - Logical Shift Right 1-Bit, Zero Page, X-Indexed
            case 0x56:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                memValue = memory.get(addr);
                carryFlag = (memValue & 1) != 0;
                result = (short) ((memValue >> 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 6;
                break;

            // CLI - CLear Interrupt disable
            case 0x58:
                interruptDisable = false;
                instructionCount++;
                cycleCount += 2;
                break;

            // EOR - "Exclusive Or" with accumulator, absolute indexed Y
            case 0x59:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexY;
                accumulator ^= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // EOR - "Exclusive Or" with accumulator, absolute indexed X
            case 0x5D:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                accumulator ^= memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // LSR - Logical Shift Right 1-Bit, Absolute X Indexed
            case 0x5E:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                memValue = memory.get(addr);
                carryFlag = (memValue & 1) != 0;
                result = (short) ((memValue >> 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 7;
                break;

            // RTS - ReTurn from Subroutine
            case 0x60:
                // Reads the low byte from the slot above the pointer and the high byte from the
                // slot above that, reversing JSR's pushes, then adds 1: a stored 0x0302 resumes at
                // 0x0303. The short cast makes addresses of 0x8000 and above negative, and the
                // final & 0xFFFF restores them.
                pc = (short) ((memory.get(stackPointer + 1 & 0xFF | (0x100)))
                        & 0xFF | (memory.get((stackPointer + 2 & 0xFF | 0x100)) << 8)) + 1;
                // The pointer rises by two only after both reads, wrapping within page 1 and
                // undoing JSR's decrement.
                stackPointer += 2;
                stackPointer &= 0xFF;
                instructionCount++;
                cycleCount += 6;
                break;

            // ADC - Add with Carry, Indexed Indirect
            case 0x61:
                indexedZeroPageAddress = (memory.get(pc++) + indexX) & 0xFF;
                addr = memory.get(indexedZeroPageAddress) | (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8);
                operand = memory.get(addr);
                // ADC computes A + M + carry in a short so that the ninth bit survives: 0xFF +
                // 0x01 gives 0x100, which sets carry and leaves A at 0x00 with Z set.
                result = (short) (operand + accumulator);
                if (carryFlag) {
                    result++;
                }
                // Signed overflow is reported only when both inputs share bit 7 and the result's
                // bit 7 differs from A's. 0x50 + 0x50 = 0xA0 sets V and N but not carry, while
                // 0xFF + 0x01 sets no V because the inputs differ in bit 7.
                overflowFlag = (((accumulator ^ operand) & 0x80) == 0) && (((accumulator ^ result) & 0x80) != 0);
                // Carry is read from the unmasked result, and only the accumulator receives the
                // low eight bits, so this order must stay ahead of the assignment.
                carryFlag = result > 0xFF;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 6;
                break;

            // ADC - Add with Carry, Zero Page
            case 0x65:
                operand = memory.get(pc++);
                memValue = memory.get(operand);
                result = (short) (memValue + accumulator);
                if (carryFlag) {
                    result++;
                }
                overflowFlag = (((accumulator ^ memValue) & 0x80) == 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result > 0xFF;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 3;
                break;

            // ROR - ROtate RIght, Zero Page
            case 0x66:
                // The old carry enters bit 7 and bit 0 leaves into carry: 0x01 with carry set
                // gives 0x80, with carry and N both set.
                operand = memory.get(pc++);
                memValue = memory.get(operand);
                oldCarry = carryFlag;
                carryFlag = (memValue & 1) != 0;
                result = (short) ((memValue >> 1) & 0xFF);
                if (oldCarry) {
                    result |= 0x80;
                }
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(operand, result);
                instructionCount++;
                cycleCount += 5;
                break;

            // PLA - PulL Accumulator from stack
            case 0x68:
                // Increment first, then read: this is the pull half of PHA. The pulled byte sets N
                // and Z like any load.
                stackPointer++;
                stackPointer &= 0xFF;
                accumulator = memory.get(stackPointer | 0x100);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // ADC - Add with Carry, Immediate(byte)
            case 0x69:
                operand = memory.get(pc++);
                result = (short) (operand + accumulator);
                if (carryFlag) {
                    result++;
                }
                overflowFlag = (((accumulator ^ operand) & 0x80) == 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result > 0xFF;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // ROR - ROtate RIght, Accumulator
            case 0x6A:
                oldCarry = carryFlag;
                carryFlag = (accumulator & 1) != 0;
                accumulator >>= 1;
                accumulator &= 0xFF;
                if (oldCarry) {
                    accumulator |= 0x80;
                }
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // JMP - JuMP to location (indirect addressing mode)
            case 0x6C:
                // The two operand bytes form the address of a little-endian pointer, and the
                // pointer's value becomes pc. The short cast is undone by the final 16-bit wrap.
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                // The pointer's high byte comes from addr + 1 with no page wrap.
                pc = (short) (memory.get(addr) & 0xFF | (memory.get(addr + 1) << 8));
                instructionCount++;
                cycleCount += 5;
                break;

            // ADC - Add with Carry, Absolute
            case 0x6D:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                memValue = memory.get(addr);
                result = (short) (memValue + accumulator);
                if (carryFlag) {
                    result++;
                }
                overflowFlag = (((accumulator ^ memValue) & 0x80) == 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result > 0xFF;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // ROR - ROtate RIght, Absolute
            case 0x6E:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                memValue = memory.get(addr);
                oldCarry = carryFlag;
                carryFlag = (memValue & 1) != 0;
                result = (short) ((memValue >> 1) & 0xFF);
                if (oldCarry) {
                    result |= 0x80;
                }
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 6;
                break;

            // BVS - Branch on oVerflow Set
            case 0x70:
                operand = memory.get(pc++);
                if (overflowFlag) {
                    pc += (byte) operand;
                }
                instructionCount++;
                cycleCount += 2;
                break;

            // ADC - Add with Carry, Indirect Indexed
            case 0x71:
                indexedZeroPageAddress = memory.get(pc++);
                offset = (memory.get(indexedZeroPageAddress) + indexY);
                addr = (offset + (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8)) & 0xFFFF;
                memValue = memory.get(addr);
                result = (short) (memValue + accumulator);
                if (carryFlag) {
                    result++;
                }
                overflowFlag = (((accumulator ^ memValue) & 0x80) == 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result > 0xFF;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 5;
                break;

            // ADC - Add with Carry, Zero Page Indexed
            case 0x75:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                operand = memory.get(addr);
                result = (short) (operand + accumulator);
                if (carryFlag) {
                    result++;
                }
                overflowFlag = (((accumulator ^ operand) & 0x80) == 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result > 0xFF;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // ROR - ROtate RIght, Zero Page X-Indexed
            case 0x76:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                memValue = memory.get(addr);
                oldCarry = carryFlag;
                carryFlag = (memValue & 1) != 0;
                result = (short) ((memValue >> 1) & 0xFF);
                if (oldCarry) {
                    result |= 0x80;
                }
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 6;
                break;

            // SEI - SEt Interrupt disable
            case 0x78:
                interruptDisable = true;
                instructionCount++;
                cycleCount += 2;
                break;

            // ADC - Add with Carry, Absolute Y
            case 0x79:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexY;
                memValue = memory.get(addr);
                result = (short) (memValue + accumulator);
                if (carryFlag) {
                    result++;
                }
                overflowFlag = (((accumulator ^ memValue) & 0x80) == 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result > 0xFF;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // ADC - Add with Carry, Absolute X
            case 0x7D:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                memValue = memory.get(addr);
                result = (short) (memValue + accumulator);
                if (carryFlag) {
                    result++;
                }
                overflowFlag = (((accumulator ^ memValue) & 0x80) == 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result > 0xFF;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // ROR - ROtate RIght, Absolute X Indexed
            case 0x7E:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                memValue = memory.get(addr);
                oldCarry = carryFlag;
                carryFlag = (memValue & 1) != 0;
                result = (short) ((memValue >> 1) & 0xFF);
                if (oldCarry) {
                    result |= 0x80;
                }
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 7;
                break;

            // STA - STore Accumulator, Indexed Indirect
            case 0x81:
                indexedZeroPageAddress = (memory.get(pc++) + indexX) & 0xFF;
                addr = memory.get(indexedZeroPageAddress) | (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8);
                // Stores never touch the flags; the store forms differ only in how they compute
                // the address.
                memory.put(addr, accumulator);
                instructionCount++;
                cycleCount += 6;
                break;

            // STY - STore Y-Index, Zero Page
            case 0x84:
                operand = memory.get(pc++);
                memory.put(operand, indexY);
                instructionCount++;
                cycleCount += 3;
                break;

            // STA - STore Accumulator, Zero Page
            case 0x85:
                operand = memory.get(pc++);
                memory.put(operand, accumulator);
                instructionCount++;
                cycleCount += 3;
                break;

            // STX - STore X-Index, Zero Page
            case 0x86:
                operand = memory.get(pc++);
                memory.put(operand, indexX);
                instructionCount++;
                cycleCount += 3;
                break;

            // DEY - Decrement Y-Index
            case 0x88:
                // Decrement then mask, so Y 0x00 wraps to 0xFF and sets N; Y 0x01 becomes 0x00 and
                // sets Z.
                indexY--;
                indexY &= 0xFF;
                negativeFlag = indexY >= 0x80;
                zeroFlag = indexY == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // TXA - Transfer X-Index to Accumulator
            case 0x8A:
                accumulator = indexX;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // STY - STore Y-Index, Absolute
            case 0x8C:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                memory.put(addr, indexY);
                instructionCount++;
                cycleCount += 4;
                break;

            // STA - STore Accumulator, Absolute
            case 0x8D:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                memory.put(addr, accumulator);
                instructionCount++;
                cycleCount += 4;
                break;

            // STX - STore X-Index, Absolute
            case 0x8E:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                memory.put(addr, indexX);
                instructionCount++;
                cycleCount += 4;
                break;

            // BCC - Branch on Carry Clear
            case 0x90:
                operand = memory.get(pc++);
                if (!carryFlag) {
                    pc += (byte) operand;
                }
                instructionCount++;
                cycleCount += 2;
                break;

            // STA - STore Accumulator, Indirect Indexed
            case 0x91:
                // This uses the same (zp),Y arithmetic as the load forms, with the pointer address
                // kept in operand. The store form costs 6 cycles against 5 for the loads.
                operand = memory.get(pc++);
                offset = (memory.get(operand) + indexY);
                addr = (offset + (memory.get((operand + 1) & 0xFF) << 8)) & 0xFFFF;
                memory.put(addr, accumulator);
                instructionCount++;
                cycleCount += 6;
                break;

            // STY - STore Y-Index, Zero Page X-Indexed
            case 0x94:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                memory.put(addr, indexY);
                instructionCount++;
                cycleCount += 4;
                break;

            // STA - STore Accumulator, Zero Page X-Indexed
            case 0x95:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                memory.put(addr, accumulator);
                instructionCount++;
                cycleCount += 4;
                break;

            // STX - STore X-Index, Zero Page Y-Indexed
            case 0x96:
                // STX has no zero-page X form. It indexes by Y instead, still wrapping within page
                // zero.
                addr = (memory.get(pc++) + indexY) & 0xFF;
                memory.put(addr, indexX);
                instructionCount++;
                cycleCount += 4;
                break;

            // TYA - Transfer Y-Index to Accumulator
            case 0x98:
                accumulator = indexY;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // STA - STore Accumulator, Absolute Y Indexed
            case 0x99:
                // << binds tighter than |, so the parentheses make Y add to the complete 16-bit
                // address rather than to the high byte alone.
                addr = (memory.get(pc++) | memory.get(pc++) << 8) + indexY;
                memory.put(addr, accumulator);
                instructionCount++;
                cycleCount += 5;
                break;

            // TXS - Transfer X-Index to Stack pointer
            case 0x9A:
                // Unlike TSX, TXS leaves every flag unchanged; the new pointer takes effect on the
                // next push or pull.
                stackPointer = indexX;
                instructionCount++;
                cycleCount += 2;
                break;

            // STA - STore Accumulator, Absolute X Indexed
            case 0x9D:
                addr = (memory.get(pc++) | memory.get(pc++) << 8) + indexX;
                memory.put(addr, accumulator);
                instructionCount++;
                cycleCount += 5;
                break;

            // LDY - LoaD Y-Index, Immediate
            case 0xA0:
                indexY = memory.get(pc++);
                negativeFlag = (indexY >= 0x80);
                zeroFlag = indexY == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // LDA - LoaD Accumulator - Indexed Indirect
            case 0xA1:
                indexedZeroPageAddress = (memory.get(pc++) + indexX) & 0xFF;
                addr = memory.get(indexedZeroPageAddress) | (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8);
                // Loads replace the register outright and set only N and Z; carry and overflow
                // keep their previous values.
                accumulator = memory.get(addr);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 6;
                break;

            // LDX - LoaD X-Index, Immediate
            case 0xA2:
                indexX = memory.get(pc++);
                negativeFlag = (indexX >= 0x80);
                zeroFlag = indexX == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // LDY - LoaD Y-Index, Zero Page
            case 0xA4:
                operand = memory.get(pc++);
                indexY = memory.get(operand);
                negativeFlag = (indexY >= 0x80);
                zeroFlag = indexY == 0;
                instructionCount++;
                cycleCount += 3;
                break;

            // LDA - LoaD Accumulator, Zero Page
            case 0xA5:
                operand = memory.get(pc++);
                accumulator = memory.get(operand);
                negativeFlag = (accumulator >= 0x80);
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 3;
                break;

            // LDX - Load X-Index, Zero Page
            case 0xA6:
                operand = memory.get(pc++);
                indexX = memory.get(operand);
                negativeFlag = (indexX >= 0x80);
                zeroFlag = indexX == 0;
                instructionCount++;
                cycleCount += 3;
                break;

            // TAY - Transfer Accumulator to Y-Index
            case 0xA8:
                indexY = accumulator;
                negativeFlag = (indexY >= 0x80);
                zeroFlag = indexY == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // LDA - LoaD Accumulator, Immediate
            case 0xA9:
                accumulator = memory.get(pc++);
                negativeFlag = (accumulator >= 0x80);
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // TAX - Transfer Accumulator to X-Index
            case 0xAA:
                // Transfers copy the value and set N and Z from it; the source register is
                // unchanged.
                indexX = accumulator;
                negativeFlag = (indexX >= 0x80);
                zeroFlag = indexX == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // LDY - Load Y-Index, absolute
            case 0xAC:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                indexY = memory.get(addr);
                negativeFlag = (indexY >= 0x80);
                zeroFlag = indexY == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // LDA - Load Accumulator, Absolute
            case 0xAD:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                accumulator = memory.get(addr);
                negativeFlag = (accumulator >= 0x80);
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // LDX - Load X-Index, Absolute
            case 0xAE:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                indexX = memory.get(addr);
                negativeFlag = (indexX >= 0x80);
                zeroFlag = indexX == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // BCS - Branch on Carry Set
            case 0xB0:
                // After a compare, BCS branches when the register was greater than or equal to the
                // operand, and BCC branches when it was lower.
                operand = memory.get(pc++);
                if (carryFlag) {
                    pc += (byte) operand;
                }
                instructionCount++;
                cycleCount += 2;
                break;

            // LDA - LoaD Accumulator, Indirect Indexed
            case 0xB1:
                indexedZeroPageAddress = memory.get(pc++);
                offset = (memory.get(indexedZeroPageAddress) + indexY);
                addr = (offset + (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8)) & 0xFFFF;
                accumulator = memory.get(addr);
                negativeFlag = (accumulator >= 0x80);
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 5;
                break;

            // LDY - LoaD Y-Index, Zero Page X-Indexed
            case 0xB4:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                indexY = memory.get(addr);
                negativeFlag = (indexY >= 0x80);
                zeroFlag = indexY == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // LDA - LoaD Accumulator, Zero Page X-Indexed
            case 0xB5:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                accumulator = memory.get(addr);
                negativeFlag = (accumulator >= 0x80);
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // LDX - LoaD X-Index, Zero Page Y-Indexed
            case 0xB6:
                addr = (memory.get(pc++) + indexY) & 0xFF;
                indexX = memory.get(addr);
                negativeFlag = (indexX >= 0x80);
                zeroFlag = indexX == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // CLV - CLear oVerflow flag
            case 0xB8:
                // No opcode sets overflow directly; V becomes true only through ADC, SBC, BIT or a
                // status write.
                overflowFlag = false;
                instructionCount++;
                cycleCount += 2;
                break;

            // LDA - Load Accumulator, Absolute Y Indexed
            case 0xB9:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexY;
                accumulator = memory.get(addr);
                negativeFlag = (accumulator >= 0x80);
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // TSX - Transfer Stack pointer to X
            case 0xBA:
                // TSX copies the pointer and sets N and Z from it, so right after reset X becomes
                // 0xFF with N set.
                indexX = stackPointer;
                negativeFlag = (indexX >= 0x80);
                zeroFlag = indexX == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // LDY - LoaD Y-Index, Absolute X
            case 0xBC:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                indexY = memory.get(addr);
                negativeFlag = (indexY >= 0x80);
                zeroFlag = indexY == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // LDA - Load Accumulator, Absolute X
            case 0xBD:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                accumulator = memory.get(addr);
                negativeFlag = (accumulator >= 0x80);
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // LDX - LoaD X-Index, Absolute Y
            case 0xBE:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexY;
                indexX = memory.get(addr);
                negativeFlag = (indexX >= 0x80);
                zeroFlag = indexX == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // CPY - ComPare with Y-Index, Immediate
            case 0xC0:
                // Compares subtract without storing the difference and without using carry. The
                // signed difference stays in result, so carry means register >= operand, Z means
                // equal, and N is bit 7 of the difference. Y 0x10 against 0x20 gives -0x10, with
                // bit 7 set and carry clear.
                operand = memory.get(pc++);
                result = (short) (indexY - operand);
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // CMP - ComPare with Memory, Indexed Indirect
            case 0xC1:
                indexedZeroPageAddress = (memory.get(pc++) + indexX) & 0xFF;
                addr = memory.get(indexedZeroPageAddress) | (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8);
                result = (short) (accumulator - memory.get(addr));
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 6;
                break;

            // CPY - ComPare with Y-Index, Zero Page
            case 0xC4:
                operand = memory.get(pc++);
                result = (short) (indexY - memory.get(operand));
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 3;
                break;

            // CMP - ComPare with Memory, Zero Page
            case 0xC5:
                operand = memory.get(pc++);
                result = (short) (accumulator - memory.get(operand));
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 3;
                break;

            // DEC - DECrement memory, Zero Page
            case 0xC6:
                operand = memory.get(pc++);
                memValue = memory.get(operand);
                // The mask wraps 0x00 - 1 to 0xFF, which sets N; 0x01 becomes 0x00 and sets Z.
                // Carry and overflow are left alone.
                result = (short) ((memValue - 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(operand, result);
                instructionCount++;
                cycleCount += 5;
                break;

            // INY - INcrement Y-Index
            case 0xC8:
                // Y 0xFF increments to 0x100, and the mask leaves 0x00, which sets Z.
                indexY++;
                indexY &= 0xFF;
                negativeFlag = indexY >= 0x80;
                zeroFlag = indexY == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // CMP - ComPare with Memory Accumulator, Immediate
            case 0xC9:
                operand = memory.get(pc++);
                result = (short) (accumulator - operand);
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // DEX - Decrement X-Index
            case 0xCA:
                indexX--;
                indexX &= 0xFF;
                negativeFlag = indexX >= 0x80;
                zeroFlag = indexX == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // CPY - ComPare with Y-Index, Absolute
            case 0xCC:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                result = (short) (indexY - memory.get(addr));
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // CMP - ComPare Memory with Accumulator
            case 0xCD:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                result = (short) (accumulator - memory.get(addr));
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // DEC - DECrement memory, Absolute
            case 0xCE:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                memValue = memory.get(addr);
                result = (short) ((memValue - 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 6;
                break;

            // BNE - Branch on Not Equal
            case 0xD0:
                // BNE and BEQ test the Z flag left by the most recent load, arithmetic, compare or
                // flag-setting transfer, so a CMP directly before them decides equality.
                operand = memory.get(pc++);
                if (!zeroFlag) {
                    pc += (byte) operand;
                }
                instructionCount++;
                cycleCount += 2;
                break;

            // CMP - ComPare with Memory, Indirect Indexed
            case 0xD1:
                indexedZeroPageAddress = memory.get(pc++);
                offset = (memory.get(indexedZeroPageAddress) + indexY);
                addr = (offset + (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8)) & 0xFFFF;
                result = (short) (accumulator - memory.get(addr));
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 5;
                break;

            // CMP - ComPare with Memory, Zero Page X-Indexed
            case 0xD5:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                result = (short) (accumulator - memory.get(addr));
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // DEC - DECrement memory, Zero Page X-Indexed
            case 0xD6:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                memValue = memory.get(addr);
                result = (short) ((memValue - 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 6;
                break;

            // CLD - CLear Decimal mode
            case 0xD8:
                decimalFlag = false;
                instructionCount++;
                cycleCount += 2;
                break;

            // CMP - ComPare with Memory, Absolute Y
            case 0xD9:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexY;
                result = (short) (accumulator - memory.get(addr));
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // CMP - ComPare with Memory, Absolute X
            case 0xDD:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                result = (short) (accumulator - memory.get(addr));
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // DEC - DECrement memory, Absolute X
            case 0xDE:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                memValue = memory.get(addr);
                result = (short) ((memValue - 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 7;
                break;

            // CPX - CoMPare with X-Index, Immediate
            case 0xE0:
                operand = memory.get(pc++);
                result = (short) (indexX - operand);
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // SBC - SuBtract with Carry, Indexed Indirect
            case 0xE1:
                indexedZeroPageAddress = (memory.get(pc++) + indexX) & 0xFF;
                addr = memory.get(indexedZeroPageAddress) | (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8);
                operand = memory.get(addr);
                // SBC subtracts the operand, plus one more when carry is clear, so carry acts as
                // "no borrow". Carry afterwards means the difference stayed at or above zero. With
                // carry set, 0x50 - 0xB0 = -0x60, so carry clears and A becomes 0xA0.
                result = (short) (accumulator - operand);
                if (!carryFlag) {
                    result--;
                }
                // Overflow needs inputs whose bit 7 differs and a result whose bit 7 differs from
                // A's. In 0x50 - 0xB0 both hold, matching 80 - (-80) = 160, which no signed byte
                // can hold.
                overflowFlag = (((accumulator ^ operand) & 0x80) != 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result >= 0;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 6;
                break;

            // CPX - ComPare with X-Index, Zero Page
            case 0xE4:
                operand = memory.get(pc++);
                result = (short) (indexX - memory.get(operand));
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 3;
                break;

            // SBC - SuBtract with Carry, Zero Page
            case 0xE5:
                operand = memory.get(pc++);
                memValue = memory.get(operand);
                result = (short) (accumulator - memValue);
                if (!carryFlag) {
                    result--;
                }
                overflowFlag = (((accumulator ^ memValue) & 0x80) != 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result >= 0;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 3;
                break;

            // INC - INCrement memory, Zero Page
            case 0xE6:
                operand = memory.get(pc++);
                memValue = memory.get(operand);
                // 0xFF wraps to 0x00 and sets Z; carry and overflow stay unchanged.
                result = (short) ((memValue + 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(operand, result);
                instructionCount++;
                cycleCount += 5;
                break;

            // INX - INcrement X-Index
            case 0xE8:
                indexX++;
                indexX &= 0xFF;
                negativeFlag = indexX >= 0x80;
                zeroFlag = indexX == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // SBC - SuBtract with Carry, Immediate (byte)
            case 0xE9:
                operand = memory.get(pc++);
                result = (short) (accumulator - operand);
                if (!carryFlag) {
                    result--;
                }
                overflowFlag = (((accumulator ^ operand) & 0x80) != 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result >= 0;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 2;
                break;

            // NOP - No OPeration
            case 0xEA:
                // Only the counters change.
                instructionCount++;
                cycleCount += 2;
                break;

            // CPX - ComPare with X-Index, Absolute
            case 0xEC:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                result = (short) (indexX - memory.get(addr));
                negativeFlag = (result & 0x80) != 0;
                zeroFlag = result == 0;
                carryFlag = result >= 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // SBC - SuBtract with Carry, Absolute
            case 0xED:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                memValue = memory.get(addr);
                result = (short) (accumulator - memValue);
                if (!carryFlag) {
                    result--;
                }
                overflowFlag = (((accumulator ^ memValue) & 0x80) != 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result >= 0;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // INC - INCrement memory, Absolute
            case 0xEE:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                memValue = memory.get(addr);
                result = (short) ((memValue + 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 6;
                break;

            // BEQ - Branch on Equal
            case 0xF0:
                operand = memory.get(pc++);
                if (zeroFlag) {
                    pc += (byte) operand;
                }
                instructionCount++;
                cycleCount += 2;
                break;

            // SBC - SuBtract with Carry, Indirect Indexed
            case 0xF1:
                indexedZeroPageAddress = memory.get(pc++);
                offset = (memory.get(indexedZeroPageAddress) + indexY);
                addr = (offset + (memory.get((indexedZeroPageAddress + 1) & 0xFF) << 8)) & 0xFFFF;
                memValue = memory.get(addr);
                result = (short) (accumulator - memValue);
                if (!carryFlag) {
                    result--;
                }
                overflowFlag = (((accumulator ^ memValue) & 0x80) != 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result >= 0;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 5;
                break;

            // SBC - SuBtract with Carry, Zero Page X-Indexed
            case 0xF5:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                operand = memory.get(addr);
                result = (short) (accumulator - operand);
                if (!carryFlag) {
                    result--;
                }
                overflowFlag = (((accumulator ^ operand) & 0x80) != 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result >= 0;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // INC - INCrement memory, Zero Page, X-Indexed
            case 0xF6:
                addr = (memory.get(pc++) + indexX) & 0xFF;
                memValue = memory.get(addr);
                result = (short) ((memValue + 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 6;
                break;

            // SED - SEt Decimal mode (not emulated, halts the CPU)
            case 0xF8:
                haltReason = 4;
                pc--;
                instructionCount++;
                return;

            // SBC - SuBtract with Carry, Absolute Y
            case 0xF9:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexY;
                memValue = memory.get(addr);
                result = (short) (accumulator - memValue);
                if (!carryFlag) {
                    result--;
                }
                overflowFlag = (((accumulator ^ memValue) & 0x80) != 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result >= 0;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // SBC - SubtracT with Carry, Absolute X
            case 0xFD:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                memValue = memory.get(addr);
                result = (short) (accumulator - memValue);
                if (!carryFlag) {
                    result--;
                }
                overflowFlag = (((accumulator ^ memValue) & 0x80) != 0) && (((accumulator ^ result) & 0x80) != 0);
                carryFlag = result >= 0;
                accumulator = (short) (result & 0xFF);
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                negativeFlag = accumulator >= 0x80;
                zeroFlag = accumulator == 0;
                instructionCount++;
                cycleCount += 4;
                break;

            // INC - INCrement memory, Absolute X Indexed
            case 0xFE:
                addr = memory.get(pc++) | (memory.get(pc++) << 8);
                addr += indexX;
                memValue = memory.get(addr);
                result = (short) ((memValue + 1) & 0xFF);
                negativeFlag = result >= 0x80;
                zeroFlag = result == 0;
                memory.put(addr, result);
                instructionCount++;
                cycleCount += 7;
                break;

            // unknown opcode: halt on it
            default:
                // Unknown opcodes halt with reason 3 without counting an instruction or any
                // cycles. Stepping pc back leaves it on the unrecognised byte, so further steps
                // keep halting there instead of running past it.
                haltReason = 3;
                pc--;
                return;
        }
        // pc is 16 bits: a branch, RTS or JMP (ind) across either end wraps around.
        pc &= 0xFFFF;
    }

    private short getStatus() {
        // Packs the flags into one byte, N in bit 7 down to C in bit 0; N and C alone give 0x81.
        // PHP pushes this value and get(4) returns it.
        return (short) ((negativeFlag ? 0x80 : 0)
                | (overflowFlag ? 0x40 : 0)
                | (unusedFlag ? 0x20 : 0)
                | (breakFlag ? 0x10 : 0)
                | (decimalFlag ? 0x08 : 0)
                | (interruptDisable ? 0x04 : 0)
                | (zeroFlag ? 0x02 : 0)
                | (carryFlag ? 0x01 : 0));
    }

    /**
     * The inverse of getStatus with the same bit positions, so setStatus(getStatus()) leaves every
     * flag as it was; bits above 7 are ignored. PLP and put(4, ...) both come through here.
     */
    private void setStatus(short status) {
        negativeFlag = (status & 0x80) != 0;
        overflowFlag = (status & 0x40) != 0;
        unusedFlag = (status & 0x20) != 0;
        breakFlag = (status & 0x10) != 0;
        decimalFlag = (status & 0x08) != 0;
        interruptDisable = (status & 0x04) != 0;
        zeroFlag = (status & 0x02) != 0;
        carryFlag = (status & 0x01) != 0;
    }

    @Override
    public Object opO(int cmd, int sub, Object data) {
        // Command 1 answers with a name string, the number 3 or a one-element name array depending
        // on sub. Command 306 returns the cycle count for sub 1 or the instruction count for sub 2
        // as a Long. Any other command, or an unlisted sub, leaves the inner switch through break
        // and returns null.
        switch (cmd) {
            case 1:
                switch (sub) {
                    case 1:
                        return "CPU";

                    case 2:
                        return new Integer(3);

                    case 3:
                        return new String[]{"CPU"};
                }
                break;

            case 306:
                switch (sub) {
                    case 1:
                        return new Long(cycleCount);

                    case 2:
                        return new Long(instructionCount);
                }
                break;
        }
        return null;
    }

    @Override
    public int opI(int cmd, int sub, Object data) {
        // Commands 3, 4 and 5 are accepted and do nothing, and unknown commands return -1. Each
        // command otherwise returns 0, except 304, which returns the halt reason itself.
        switch (cmd) {
            case 3:
            case 4:
            case 5:
                return 0;

            case 301:
                // No halt check happens here. If the host keeps sending 301 after a halt, the
                // halting opcode at pc simply runs again and halts again.
                executeInstruction();
                return 0;

            case 302:
                reset();
                return 0;

            case 303:
                // The cast requires a Module, so any other object in data throws
                // ClassCastException. Replacing the module between steps swaps the whole address
                // space, including the stack page.
                memory = (Module) data;
                return 0;

            case 304:
                return haltReason;

            case 305:
                // sub doubles as the stored value here, so sending 0 lets the host clear a
                // recorded halt.
                haltReason = sub;
                return 0;

            default:
                return -1;
        }
    }

    /**
     * Puts the registers into a fixed start state. pc goes to 0x300 and the stack pointer to 0xFF,
     * so the first push lands at 0x1FF. Counters and haltReason are zeroed, while memory and
     * unusedFlag keep their values, so the attached module survives a reset.
     */
    private void reset() {
        haltReason = 0;
        accumulator = 0;
        indexX = 0;
        indexY = 0;
        negativeFlag = false;
        overflowFlag = false;
        breakFlag = false;
        decimalFlag = false;
        interruptDisable = false;
        zeroFlag = false;
        carryFlag = false;
        pc = 0x300;
        stackPointer = 0xFF;
        cycleCount = 0;
        instructionCount = 0;
    }

    /**
     * Exposes registers by index: 1 and 2 are the low and high bytes of pc, 3 the stack pointer, 4
     * the packed status byte, and 5 to 7 are A, X and Y. Any other index returns -1.
     */
    @Override
    public short get(int addr) {
        switch (addr) {
            case 1:
                return (short) (pc & 0xFF);

            case 2:
                // pc holds at most 16 bits after each step, so shifting right by 8 leaves just the
                // high byte.
                return (short) (pc >> 8);

            case 3:
                return stackPointer;

            case 4:
                return getStatus();

            case 5:
                return accumulator;

            case 6:
                return indexX;

            case 7:
                return indexY;

        }
        return -1;
    }

    /**
     * Writes a register by the same indices as get and returns 0, or returns -1 for an unknown
     * index and changes nothing. Setting pc to 0x1234 takes put(2, 0x12) and put(1, 0x34) in
     * either order. Values are stored as given, so the caller supplies 0..255.
     */
    @Override
    public short put(int addr, short data) {
        switch (addr) {
            case 1:
                // Keeping pc & 0xFF00 preserves the high byte: pc 0x0300 with data 0x10 becomes
                // 0x0310.
                this.pc = (this.pc & 0xFF00) | data;
                break;

            case 3:
                this.stackPointer = data;
                break;

            case 2:
                // The shift binds before |, so data moves to bits 8 to 15 while the low byte of pc
                // is kept.
                this.pc = (this.pc & 0xFF) | data << 8;
                break;

            case 4:
                // A status write unpacks into the eight flags exactly as PLP does.
                setStatus(data);
                break;

            case 5:
                this.accumulator = data;
                break;

            case 6:
                this.indexX = data;
                break;

            case 7:
                this.indexY = data;
                break;

            default:
                return -1;
        }

        return 0;
    }
}
