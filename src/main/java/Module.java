/**
 * A part of the machine: memory, the processor or a chip. get and put reach its addresses or
 * registers; opI and opO take numbered commands and answer an int or an object.
 */
public interface Module {

    short get(int addr);

    /**
     * The answer is the module's own; Memory passes on the IO chip's and gives 0 for RAM.
     */
    short put(int addr, short value);

    int opI(int type, int index, Object extra);

    Object opO(int type, int index, Object extra);
}
