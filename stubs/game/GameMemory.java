package game;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Stand-in for the game's memory. The plugin searches the process that it runs in, and no game is
 * here: this maps one 64 KiB block of zeroed read-write memory at a fixed address below 4 GB, where
 * a 32-bit game's data would lie, and lets the start and the tests put and read ints in it.
 */
public final class GameMemory {

    public static final int BASE = 0x10000000;
    public static final int SIZE = 64 * 1024;

    private static final int PROT_READ = 0x1, PROT_WRITE = 0x2;
    private static final int MAP_PRIVATE = 0x02, MAP_ANONYMOUS = 0x20, MAP_FIXED_NOREPLACE = 0x100000;
    private static final int EEXIST = 17;

    private static Pointer block;

    interface LibC extends Library {
        Pointer mmap(Pointer address, long length, int prot, int flags, int fd, long offset);
    }

    private GameMemory() {
    }

    /**
     * Maps the block once per process and zeroes it. An earlier load of this class in the same
     * JVM (another class loader) may have mapped it already: then it is reused.
     */
    public static synchronized void map() {
        if (block == null) {
            LibC libc = Native.load("c", LibC.class);
            Pointer mapped = libc.mmap(new Pointer(BASE), SIZE, PROT_READ | PROT_WRITE,
                    MAP_PRIVATE | MAP_ANONYMOUS | MAP_FIXED_NOREPLACE, -1, 0);
            if (Pointer.nativeValue(mapped) != BASE && Native.getLastError() != EEXIST) {
                throw new IllegalStateException("can't map the game memory at 0x" + Integer.toHexString(BASE));
            }
            block = new Pointer(BASE);
        }
        block.setMemory(0, SIZE, (byte) 0);
    }

    public static void put(int address, int value) {
        block.setInt(address - BASE, value);
    }

    public static int get(int address) {
        return block.getInt(address - BASE);
    }
}
