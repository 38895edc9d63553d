package com.lantevik.plugin.memsearch;

import com.lantevik.plugin.memsearch.internal.EnumInputMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The memory engine. The plugin runs inside the game's process, so it works on its own process:
 * the readable and writable regions of /proc/self/maps below 4 GB, read and written through
 * /proc/self/mem, values in the machine's byte order. It keeps the hits of the searches since the
 * last nativeClearSearch, each with its value at the last search: a search with no kept hits scans
 * every region, otherwise it narrows the kept hits. Every search returns how many it keeps.
 */
public class NativeUtil {

    /**
     * Receives each kept hit with the region that holds it; the name is the maps line's path,
     * empty for anonymous memory.
     */
    public static class NativeObserverAdapter {
        public void searchHit(int address, int regionStart, int regionEnd, String regionName) {
        }
    }

    /**
     * Regions must end at or below this, so every address in them fits an unsigned int.
     */
    private static final String MAPS = "/proc/self/maps";
    private static final String MEM = "/proc/self/mem";
    private static final long ADDRESS_LIMIT = 1L << 32;
    private static final int CHUNK = 1 << 20;
    private static final ByteOrder ORDER = ByteOrder.nativeOrder();

    private static List<Region> regions = new ArrayList<Region>();
    private static Hits hits = new Hits();

    /**
     * An inputMode that no EnumInputMode matches keeps width 4. The width is also the step, so
     * SHORT tests every even address and CHAR every byte.
     */
    public static synchronized int nativeSearchValue(final int value, int inputMode, int reserved) {
        int width = 4;
        for (EnumInputMode mode : EnumInputMode.values()) {
            if (mode.toInt() == inputMode) {
                width = widthOf(mode);
            }
        }
        // SHORT and CHAR are read unsigned, as the keypad clamps them to 65535 and 255.
        return search(new Filter(width, width) {
            @Override
            boolean matches(ByteBuffer data, int pos, int previous) {
                // value() reads 1 and 2 bytes unsigned, so a negative value never matches in SHORT
                // or CHAR mode.
                return value(data, pos) == value;
            }
        });
    }

    public static synchronized int nativeSearchValueF(final float value, int reserved) {
        return search(new Filter(4, 4) {
            @Override
            boolean matches(ByteBuffer data, int pos, int previous) {
                // Java's float ==: NaN never matches, and 0.0 matches -0.0.
                return data.getFloat(pos) == value;
            }
        });
    }

    /**
     * The values stand in this order in consecutive ints; a hit is the first one's address.
     */
    public static synchronized int nativeCombineIntSearch(final int[] values, int reserved) {
        // Aligned at 4 but spanning 4 bytes per value; the value kept is the first int only.
        return search(new Filter(4, 4 * values.length) {
            @Override
            boolean matches(ByteBuffer data, int pos, int previous) {
                for (int i = 0; i < values.length; i++) {
                    if (data.getInt(pos + 4 * i) != values[i]) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Keeps every aligned int of every region, with its value, for the blur searches that follow.
     */
    public static synchronized int nativeStartBlurSearch(int reserved, int reserved2) {
        // Emptying the hits sends search down the full-scan branch, which also rereads the
        // regions.
        hits = new Hits();
        return search(new Filter(4, 4) {
            @Override
            boolean matches(ByteBuffer data, int pos, int previous) {
                return true;
            }
        });
    }

    /**
     * Keeps the hits whose int went up (direction 1), down (-1) or stayed (0) since the last
     * search, by exactly amount when it is above 0.
     */
    public static synchronized int nativeBlurSearch(final int direction, final int amount) {
        // Without kept hits, search would scan every region against a previous value of 0.
        if (hits.count == 0) {
            return 0;
        }
        return search(new Filter(4, 4) {
            @Override
            boolean matches(ByteBuffer data, int pos, int previous) {
                // In long so the difference can't wrap: from -2147483648 to 2147483647 is
                // +4294967295, which as an int would be -1.
                long change = (long) data.getInt(pos) - previous;
                if (direction == 0) {
                    return change == 0;
                }
                // A direction other than -1, 0 or 1 never matches.
                return Long.signum(change) == direction && (amount <= 0 || Math.abs(change) == amount);
            }
        });
    }

    /**
     * Hands each kept hit to the adapter, in address order.
     */
    public static synchronized void nativeGetSearchResult(NativeObserverAdapter adapter) {
        int r = 0;
        for (int i = 0; i < hits.count; i++) {
            long address = hits.addresses[i] & 0xFFFFFFFFL;
            // Hits and regions both run in ascending address order, so r only moves forward; the
            // bound keeps r on the last region.
            while (r < regions.size() - 1 && regions.get(r).end <= address) {
                r++;
            }
            Region region = regions.get(r);
            // The casts keep the low 32 bits, so an end of exactly 4 GB comes out as 0 and
            // addresses from 2 GB up come out negative.
            adapter.searchHit(hits.addresses[i], (int) region.start, (int) region.end, region.name);
        }
    }

    public static synchronized void nativeClearSearch() {
        hits = new Hits();
    }

    /**
     * The int at address as a one-element array, or null where it can't be read.
     */
    public static int[] nativeGetValue(int address) {
        ByteBuffer data = ByteBuffer.allocate(4).order(ORDER);
        try (RandomAccessFile mem = new RandomAccessFile(MEM, "r")) {
            // The int address is taken unsigned. Fewer than 4 readable bytes, as across the end of
            // a region, gives null.
            if (fill(mem.getChannel(), address & 0xFFFFFFFFL, data) == 4) {
                return new int[]{data.getInt(0)};
            }
        } catch (IOException e) {
            // /proc/self/mem can't be opened: nothing is readable
        }
        return null;
    }

    /**
     * Writes 4, 2 or 1 bytes for INT, SHORT and CHAR; throws IllegalStateException where it can't.
     */
    public static void setValue(int address, int value, EnumInputMode mode) {
        int width = widthOf(mode);
        ByteBuffer data = ByteBuffer.allocate(width).order(ORDER);
        if (width == 4) {
            data.putInt(value);
        } else if (width == 2) {
            // Casting keeps the low bytes: 0x1BEEF written as a SHORT writes BEEF.
            data.putShort((short) value);
        } else {
            data.put((byte) value);
        }
        // flip sets the limit to width, so exactly the value's bytes are written.
        data.flip();
        try (RandomAccessFile mem = new RandomAccessFile(MEM, "rw")) {
            // A positional write may write fewer bytes than asked; that counts as a failure.
            if (mem.getChannel().write(data, address & 0xFFFFFFFFL) != width) {
                throw new IOException("short write");
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't write at 0x" + Integer.toHexString(address), e);
        }
    }

    private static int widthOf(EnumInputMode mode) {
        return mode == EnumInputMode.INT ? 4 : mode == EnumInputMode.SHORT ? 2 : 1;
    }

    private static int search(Filter filter) {
        Hits found = new Hits();
        try (RandomAccessFile mem = new RandomAccessFile(MEM, "r")) {
            FileChannel channel = mem.getChannel();
            if (hits.count == 0) {
                // Only a full scan rereads the maps, so regions mapped since then show up;
                // narrowing keeps the regions of the last full scan for nativeGetSearchResult.
                regions = readRegions();
                // One buffer serves every region; the extra span lets a place near the chunk's end
                // read its whole span.
                ByteBuffer chunk = ByteBuffer.allocate(CHUNK + filter.span).order(ORDER);
                for (Region region : regions) {
                    scan(channel, region, filter, chunk, found);
                }
            } else {
                // Narrowing rereads only the span at each kept address; a hit whose span can't be
                // read whole is dropped.
                ByteBuffer data = ByteBuffer.allocate(filter.span).order(ORDER);
                for (int i = 0; i < hits.count; i++) {
                    if (fill(channel, hits.addresses[i] & 0xFFFFFFFFL, data) == filter.span
                            && filter.matches(data, 0, hits.values[i])) {
                        // The value kept is the current one, so the next blur search compares
                        // against this search.
                        found.add(hits.addresses[i], filter.value(data, 0));
                    }
                }
            }
        } catch (IOException e) {
            // /proc/self/mem can't be opened: nothing is found
        }
        // If /proc/self/mem can't be opened, found is empty and every kept hit is dropped.
        hits = found;
        return found.count;
    }

    /**
     * Tests every aligned place of a region, a chunk at a time; a chunk also reads the span of the
     * chunk's last place.
     */
    private static void scan(FileChannel channel, Region region, Filter filter, ByteBuffer chunk, Hits found) {
        // Starts advance by CHUNK, so consecutive reads overlap by the span, and pos < CHUNK tests
        // each place once. Region starts are page aligned, so start + pos stays aligned to the
        // width.
        for (long start = region.start; start < region.end; start += CHUNK) {
            chunk.limit((int) Math.min(chunk.capacity(), region.end - start));
            int length = fill(channel, start, chunk);
            // Example: span 12 at pos CHUNK - 4 reads up to byte CHUNK + 8, inside the CHUNK + 12
            // buffer. A place whose span runs past the region's end or into an unreadable page is
            // skipped.
            for (int pos = 0; pos < CHUNK && pos + filter.span <= length; pos += filter.width) {
                if (filter.matches(chunk, pos, 0)) {
                    // Below 4 GB, so the int holds the address's low 32 bits.
                    found.add((int) (start + pos), filter.value(chunk, pos));
                }
            }
        }
    }

    /**
     * Reads from address up to the buffer's limit and returns how many bytes it got; an
     * unreadable page ends the read.
     */
    private static int fill(FileChannel channel, long address, ByteBuffer buffer) {
        buffer.position(0);
        try {
            while (buffer.hasRemaining()) {
                // Reading at address + position continues where the last read stopped; a result of
                // 0 or -1 ends the loop rather than spinning.
                if (channel.read(buffer, address + buffer.position()) <= 0) {
                    break;
                }
            }
        } catch (IOException e) {
            // unreadable: what was read so far counts
        }
        return buffer.position();
    }

    private static List<Region> readRegions() throws IOException {
        List<Region> list = new ArrayList<Region>();
        try (BufferedReader reader = new BufferedReader(new FileReader(MAPS))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // start-end perms offset dev inode [path]
                String[] fields = line.trim().split("\\s+", 6);
                String[] range = fields[0].split("-");
                long start = Long.parseLong(range[0], 16);
                long end = Long.parseLong(range[1], 16);
                // "rw" means readable and writable; a region ending above 4 GB is left out whole,
                // even where part of it lies below.
                if (fields[1].startsWith("rw") && end <= ADDRESS_LIMIT) {
                    // Splitting into at most 6 fields keeps a path with spaces in one field.
                    list.add(new Region(start, end, fields.length > 5 ? fields[5].trim() : ""));
                }
            }
        }
        return list;
    }

    private static class Region {
        final long start, end;
        final String name;

        Region(long start, long end, String name) {
            this.start = start;
            this.end = end;
            this.name = name;
        }
    }

    /**
     * Tests the bytes at pos against a hit's value at the last search (0 on a fresh scan).
     */
    private abstract static class Filter {
        /** Bytes of the kept value, which are also the alignment. */
        final int width;
        /** Bytes that matches reads. */
        final int span;

        Filter(int width, int span) {
            this.width = width;
            this.span = span;
        }

        abstract boolean matches(ByteBuffer data, int pos, int previous);

        int value(ByteBuffer data, int pos) {
            // Masking reads 1 and 2 bytes unsigned: FF FF gives 65535, not -1. 4 bytes stay
            // signed.
            if (width == 1) {
                return data.get(pos) & 0xFF;
            }
            return width == 2 ? data.getShort(pos) & 0xFFFF : data.getInt(pos);
        }
    }

    private static class Hits {
        int[] addresses = new int[256];
        int[] values = new int[256];
        int count;

        void add(int address, int value) {
            // Capacity doubles when full: 256, 512, 1024 and so on. Both arrays grow together, so
            // one index names one hit.
            if (count == addresses.length) {
                addresses = Arrays.copyOf(addresses, count * 2);
                values = Arrays.copyOf(values, count * 2);
            }
            addresses[count] = address;
            values[count++] = value;
        }
    }
}
