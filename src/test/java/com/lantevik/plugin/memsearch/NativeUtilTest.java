/*
 * Plain JUnit tests that call NativeUtil's static methods directly and read GameMemory back.
 * Before each test GameMemory.map() runs and the kept hits are cleared; otherwise hits left by the
 * previous test would make the first search narrow instead of scanning. hits() collects the
 * adapter's callbacks as strings, and at() builds the strings expected for offsets from BASE, each
 * in the region from BASE to BASE plus SIZE with an empty name.
 */
package com.lantevik.plugin.memsearch;

import com.lantevik.plugin.memsearch.internal.EnumInputMode;

import game.GameMemory;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The memory engine's rules, on the stand-in game memory. The machines are little-endian.
 */
public class NativeUtilTest {

    private static final int BASE = GameMemory.BASE;
    /**
     * The int code that nativeSearchValue takes for INT; SHORT and CHAR are converted at their
     * call sites.
     */
    private static final int INT = EnumInputMode.INT.toInt();

    @Before
    public void freshMemory() {
        GameMemory.map();
        NativeUtil.nativeClearSearch();
    }

    /**
     * The kept hits, each as "address start end name" in hex.
     */
    private static List<String> hits() {
        final List<String> hits = new ArrayList<String>();
        NativeUtil.nativeGetSearchResult(new NativeUtil.NativeObserverAdapter() {
            @Override
            public void searchHit(int address, int start, int end, String name) {
                // trim drops the trailing space left by an empty region name, so anonymous hits
                // match at()'s three-field strings.
                hits.add(String.format("%x %x %x %s", address, start, end, name).trim());
            }
        });
        return hits;
    }

    private static List<String> at(int... offsets) {
        List<String> hits = new ArrayList<String>();
        for (int offset : offsets) {
            hits.add(String.format("%x %x %x", BASE + offset, BASE, BASE + GameMemory.SIZE));
        }
        return hits;
    }

    @Test
    public void aSearchNarrowsTheKeptHitsUntilCleared() {
        GameMemory.put(BASE + 0x10, 4242);
        GameMemory.put(BASE + 0x20, 4242);
        assertEquals(2, NativeUtil.nativeSearchValue(4242, INT, 0));
        assertEquals(at(0x10, 0x20), hits());

        // Narrowing rechecks only the kept 0x10 and 0x20: 0x10 now holds 1 and drops, and the new
        // 4242 at 0x30 isn't seen. After the clear a full scan finds 0x20 and 0x30, giving 2.
        GameMemory.put(BASE + 0x10, 1);
        GameMemory.put(BASE + 0x30, 4242);
        assertEquals(1, NativeUtil.nativeSearchValue(4242, INT, 0));
        assertEquals(at(0x20), hits());

        NativeUtil.nativeClearSearch();
        assertEquals(at(), hits());
        assertEquals(2, NativeUtil.nativeSearchValue(4242, INT, 0));
    }

    @Test
    public void eachModeReadsItsWidthAlignedAndUnsigned() {
        // Bytes FF FF 01 00: the short at 0x40 is 65535 but the int is 131071; the short at 0x52
        // is not 4-aligned; the byte 200 at 0x61 is at an odd address.
        GameMemory.put(BASE + 0x40, 0x1FFFF);
        GameMemory.put(BASE + 0x50, 0xFFFF << 16);
        GameMemory.put(BASE + 0x60, 200 << 8);
        // SHORT steps every 2 bytes and reads unsigned: FF FF is 65535 at 0x40 and at 0x52, while
        // 0x42 holds 01 00.
        assertEquals(2, NativeUtil.nativeSearchValue(65535, EnumInputMode.SHORT.toInt(), 0));
        assertEquals(at(0x40, 0x52), hits());

        NativeUtil.nativeClearSearch();
        // CHAR steps every byte, so 200 is found at the odd address 0x61.
        assertEquals(1, NativeUtil.nativeSearchValue(200, EnumInputMode.CHAR.toInt(), 0));
        assertEquals(at(0x61), hits());

        NativeUtil.nativeClearSearch();
        // The int at 0x40 reads FF FF 01 00, which is 0x1FFFF, or 131071.
        assertEquals(1, NativeUtil.nativeSearchValue(131071, INT, 0));
        assertEquals(at(0x40), hits());
    }

    @Test
    public void aFloatSearchComparesFourByteFloats() {
        GameMemory.put(BASE + 0x70, Float.floatToIntBits(12.5f));
        // The int 12 read as a float is a tiny denormal, not 12.5, so only 0x70 matches.
        GameMemory.put(BASE + 0x80, 12);
        assertEquals(1, NativeUtil.nativeSearchValueF(12.5f, 0));
        assertEquals(at(0x70), hits());
    }

    @Test
    public void aGroupIsFoundInItsOrderAtItsFirstValue() {
        // 1, 2, 3 ascend from 0x100 and descend from 0x200; only the ascending run matches the
        // group's order.
        for (int i = 0; i < 3; i++) {
            GameMemory.put(BASE + 0x100 + 4 * i, 1 + i);
            GameMemory.put(BASE + 0x200 + 4 * i, 3 - i);
        }
        assertEquals(1, NativeUtil.nativeCombineIntSearch(new int[]{1, 2, 3}, 0));
        assertEquals(at(0x100), hits());
        // The values at the end of memory can't hold a whole group.
        GameMemory.put(BASE + GameMemory.SIZE - 4, 9);
        NativeUtil.nativeClearSearch();
        // The group spans 8 bytes, but from SIZE minus 4 only 4 remain before the region's end, so
        // scan's pos plus span test skips that place.
        assertEquals(0, NativeUtil.nativeCombineIntSearch(new int[]{9, 0}, 0));
    }

    @Test
    public void blurSearchesKeepWhatWentUpDownOrStayed() {
        int all = NativeUtil.nativeStartBlurSearch(0, 0);
        // At least one hit per aligned int of the region; other writable regions of the process
        // can add more.
        assertTrue(all >= GameMemory.SIZE / 4);
        GameMemory.put(BASE + 0x10, 5);
        GameMemory.put(BASE + 0x20, 7);
        GameMemory.put(BASE + 0x30, -3);
        // Any change drops a hit: the three changed ints leave all minus 3.
        assertEquals(all - 3, NativeUtil.nativeBlurSearch(0, 0));

        // The restart records 5, 7 and -3; the new values are +5, +1 and -7, so up with any amount
        // keeps 0x10 and 0x20. Then +5 and +1 with amount 5 keep only 0x10.
        NativeUtil.nativeStartBlurSearch(0, 0);
        GameMemory.put(BASE + 0x10, 10);
        GameMemory.put(BASE + 0x20, 8);
        GameMemory.put(BASE + 0x30, -10);
        assertEquals(2, NativeUtil.nativeBlurSearch(1, 0));
        assertEquals(at(0x10, 0x20), hits());
        GameMemory.put(BASE + 0x10, 15);
        GameMemory.put(BASE + 0x20, 9);
        assertEquals(1, NativeUtil.nativeBlurSearch(1, 5));
        assertEquals(at(0x10), hits());

        // The restart records 15, 9 and -10; 0x10 falls by 3 and 0x30 by 2, so down by exactly 3
        // keeps only 0x10.
        NativeUtil.nativeStartBlurSearch(0, 0);
        GameMemory.put(BASE + 0x10, 12);
        GameMemory.put(BASE + 0x30, -12);
        assertEquals(1, NativeUtil.nativeBlurSearch(-1, 3));
        assertEquals(at(0x10), hits());

        NativeUtil.nativeClearSearch();
        // With no kept hits nativeBlurSearch returns 0 without scanning.
        assertEquals(0, NativeUtil.nativeBlurSearch(0, 0));
    }

    @Test
    public void unreadableMemoryGivesNullAndCantBeWritten() {
        assertNull(NativeUtil.nativeGetValue(0));
        // Only 2 bytes remain before the region's end, so fewer than 4 are read and the result is
        // null.
        assertNull(NativeUtil.nativeGetValue(BASE + GameMemory.SIZE - 2));
        try {
            NativeUtil.setValue(0, 1, EnumInputMode.INT);
            fail("wrote at address 0");
        } catch (IllegalStateException expected) {
            // SaveAddressContainer shows its hint
        }
    }

    @Test
    public void setValueWritesTheWidthOfItsMode() {
        int address = BASE + 0x90;
        GameMemory.put(address, 0x11223344);
        // CHAR writes only the low byte AB of 0x1AB, and SHORT the low two bytes BEEF of 0x1BEEF;
        // the other bytes keep 0x1122.
        NativeUtil.setValue(address, 0x1AB, EnumInputMode.CHAR);
        assertEquals(0x112233AB, GameMemory.get(address));
        NativeUtil.setValue(address, 0x1BEEF, EnumInputMode.SHORT);
        assertEquals(0x1122BEEF, GameMemory.get(address));
        NativeUtil.setValue(address, -2, EnumInputMode.INT);
        assertEquals(-2, NativeUtil.nativeGetValue(address)[0]);
    }
}
