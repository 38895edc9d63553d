/*
 * Robolectric tests that drive the search screen as a user would, tapping the plugin's keypads and
 * dialogs through the harness over a mapped game-memory block that is zeroed before each test.
 * Each test puts ints at offsets from BASE, types or picks a value, starts a search and compares
 * the shown rows, each formatted as "address: value". Each search's hits are kept: btn_next_search
 * narrows them with a new value, and btn_click_new discards them and starts over.
 */
package com.lantevik.plugin.memsearch;

import android.widget.RadioButton;

import game.GameMemory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The search screen's jobs, typed on the plugin's own keypads over the stand-in game memory.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest extends PluginHarness {

    @Test
    public void startShowsTheExactKeypadInIntMode() {
        // A fresh window opens on the exact keypad with the other two panes hidden.
        assertTrue(view(R.id.search_exact_input_layout).isShown());
        assertFalse(view(R.id.search_blur_input_layout).isShown());
        assertFalse(view(R.id.search_result_layout).isShown());
        assertEquals("Exact", text(R.id.search_mode_select));
        assertEquals("INT", text(R.id.input_mode));
        assertEquals("Type a value", text(R.id.input_value));
    }

    @Test
    public void exactSearchListsNarrowsAndStartsOver() throws Exception {
        // BASE is 0x10000000, so BASE + 0x100 is listed as 0x10000100; the 150 consecutive 77s
        // later produce too many hits to list.
        GameMemory.put(BASE + 0x100, 4242);
        GameMemory.put(BASE + 0x2000, 4242);
        for (int i = 0; i < 150; i++) {
            GameMemory.put(BASE + 0x4000 + 4 * i, 77);
        }
        type("4242");
        assertEquals("4242", text(R.id.input_value));
        // performClick is used instead of click because click idles the looper, which could let
        // the search finish before the progress view is checked.
        view(R.id.blur_search_bt_start).performClick();
        assertTrue(view(R.id.seach_progress).isShown());
        awaitResults();
        assertEquals(Arrays.asList("0x10000100: 4242", "0x10002000: 4242"), results());

        // Next search narrows the kept hits: a new 4242 is not among them.
        GameMemory.put(BASE + 0x2000, 1);
        // 0x2000 no longer matches and is dropped, while the new 4242 at 0x3000 was never among
        // the kept hits, so only 0x100 remains.
        GameMemory.put(BASE + 0x3000, 4242);
        click(R.id.btn_next_search);
        type("4242");
        assertEquals("4242 → 4242", text(R.id.input_value));
        search();
        assertEquals(Arrays.asList("0x10000100: 4242"), results());

        click(R.id.btn_click_new);
        type("77");
        search();
        // Memory is otherwise zero, so exactly 150 ints hold 77; the tip shows that count instead
        // of the list.
        assertTrue(view(R.id.result_too_much_tip).isShown());
        assertTrue(text(R.id.result_too_much_text_tip).startsWith("150 results"));

        click(R.id.btn_click_new);
        type("31337");
        search();
        // No int holds 31337, so the empty view replaces the list.
        assertTrue(view(android.R.id.empty).isShown());
        assertFalse(view(R.id.result_list_view).isShown());
    }

    @Test
    public void keysTypedWhileSearchingStartTheNextValue() throws Exception {
        type("5");
        // The engine is held busy, so the search is still running when 7 is typed.
        synchronized (NativeUtil.class) {
            view(R.id.blur_search_bt_start).performClick();
            // The 7 is typed before the pending search ends, and it becomes the first digit of the
            // next search's value rather than changing the 5.
            view(R.id.exact_search_bt_7).performClick();
        }
        awaitResults();
        click(R.id.btn_next_search);
        assertEquals("5 → 7", text(R.id.input_value));
    }

    @Test
    public void dotMakesAFloatSearch() throws Exception {
        // The float's bit pattern is stored as an int; the int 12 at 0x700 must not match, which
        // shows that typing the dot searches for floats rather than for a truncated int.
        int bits = Float.floatToIntBits(12.5f);
        GameMemory.put(BASE + 0x600, bits);
        GameMemory.put(BASE + 0x700, 12);
        type("12.5");
        assertEquals("12.5", text(R.id.input_value));
        search();
        assertEquals(Arrays.asList("0x10000600: " + bits), results());

        // The fraction keeps its leading zero.
        bits = Float.floatToIntBits(1.05f);
        // This checks that 1.05 is not read as 1.5.
        GameMemory.put(BASE + 0x800, bits);
        click(R.id.btn_click_new);
        type("1.05");
        assertEquals("1.05", text(R.id.input_value));
        search();
        assertEquals(Arrays.asList("0x10000800: " + bits), results());
    }

    @Test
    public void inputModeDialogSetsTheWidthAndClampsValues() throws Exception {
        // Bytes FF FF 01 00: the short at 0x800 is 65535, the int 131071.
        GameMemory.put(BASE + 0x800, 0x1FFFF);
        // Ten nines exceed the int range, so the value is clamped to 2147483647.
        type("9999999999");
        assertEquals("2147483647", text(R.id.input_value));
        click(R.id.input_mode);
        click(R.id.rll_short);
        assertEquals("SHORT", text(R.id.input_mode));
        assertTrue(((RadioButton) view(R.id.rb_short)).isChecked());
        assertFalse(((RadioButton) view(R.id.rb_int)).isChecked());
        // The dot is disabled while SHORT is selected.
        assertFalse(view(R.id.exact_search_bt_dot).isEnabled());
        type("99999");
        assertEquals("65535", text(R.id.input_value));
        search();
        // The list shows the 4-byte int at the hit address, so the short match 65535 is shown as
        // 131071.
        assertEquals(Arrays.asList("0x10000800: 131071"), results());

        click(R.id.btn_click_new);
        click(R.id.input_mode);
        click(R.id.rll_char);
        assertEquals("CHAR", text(R.id.input_mode));
        type("300");
        assertEquals("255", text(R.id.input_value));
        search();
        // 255 matches the byte FF at 0x800 and at 0x801; the int at 0x801 reads bytes FF 01 00 00,
        // which is 0x1FF = 511.
        assertEquals(Arrays.asList("0x10000800: 131071", "0x10000801: 511"), results());

        click(R.id.btn_next_search);
        click(R.id.input_mode);
        click(R.id.rll_int);
        // Switching back to INT enables the dot again.
        assertTrue(view(R.id.exact_search_bt_dot).isEnabled());
    }

    @Test
    public void searchModeDialogChangesTheLabelAndKeypad() {
        chooseSearchMode(R.id.ll_fuzzy);
        assertEquals("Fuzzy", text(R.id.search_mode_select));
        assertTrue(((RadioButton) view(R.id.rb_fuzzy)).isChecked());
        assertFalse(((RadioButton) view(R.id.rb_exact)).isChecked());
        assertTrue(view(R.id.search_blur_input_layout).isShown());
        assertFalse(view(R.id.search_exact_input_layout).isShown());

        chooseSearchMode(R.id.ll_group);
        assertEquals("Group", text(R.id.search_mode_select));
        assertTrue(view(R.id.search_exact_input_layout).isShown());
        // Only Group enables the comma; the next choice disables it again.
        assertTrue(view(R.id.exact_search_bt_comma).isEnabled());

        chooseSearchMode(R.id.ll_anti);
        assertEquals("Change amount", text(R.id.search_mode_select));
        assertFalse(view(R.id.exact_search_bt_comma).isEnabled());

        // Cancel leaves the last chosen mode and returns to the search screen.
        chooseSearchMode(R.id.btn_cancel);
        assertEquals("Change amount", text(R.id.search_mode_select));
        assertTrue(view(R.id.search_input_layout).isShown());
    }

    @Test
    public void fuzzySearchKeepsWhatWentUpDownOrStayed() throws Exception {
        GameMemory.put(BASE + 0x10, 50);
        GameMemory.put(BASE + 0x20, 50);
        chooseSearchMode(R.id.ll_fuzzy);
        assertEquals("Start takes a snapshot", text(R.id.input_value));
        search();
        // A snapshot keeps every int in the block, which is too many to list.
        assertTrue(view(R.id.result_too_much_tip).isShown());

        GameMemory.put(BASE + 0x10, 60);
        GameMemory.put(BASE + 0x20, 40);
        click(R.id.btn_next_search);
        click(R.id.blur_search_bt_add);
        assertEquals("+ increased", text(R.id.input_value));
        search();
        // 0x10 rose from 50 to 60 and 0x20 fell to 40, so the increase filter keeps only 0x10.
        assertEquals(Arrays.asList("0x10000010: 60"), results());

        GameMemory.put(BASE + 0x10, 55);
        click(R.id.btn_next_search);
        click(R.id.blur_search_bt_reduce);
        search();
        // 60 to 55 is a decrease, so 0x10 stays.
        assertEquals(Arrays.asList("0x10000010: 55"), results());

        click(R.id.btn_next_search);
        click(R.id.blur_search_bt_equel);
        search();
        // 0x10 is unchanged since the last search, so the equal filter keeps it.
        assertEquals(Arrays.asList("0x10000010: 55"), results());
    }

    @Test
    public void groupSearchFindsTheValuesTogetherInOrder() throws Exception {
        // 1,2,3 lie in order starting at 0x100, and 3,2,1 lie reversed at 0x200, so only the run
        // at 0x100 matches, listed by its first address.
        for (int i = 0; i < 3; i++) {
            GameMemory.put(BASE + 0x100 + 4 * i, 1 + i);
            GameMemory.put(BASE + 0x200 + 4 * i, 3 - i);
        }
        chooseSearchMode(R.id.ll_group);
        type("1,2,3");
        assertEquals("1,2,3", text(R.id.input_value));
        search();
        assertEquals(Arrays.asList("0x10000100: 1"), results());

        // A comma with nothing after it adds no value.
        click(R.id.btn_click_new);
        type("3,");
        search();
        // "3," searches for the single value 3, which is found at the end of the first run and at
        // the start of the second.
        assertEquals(Arrays.asList("0x10000108: 3", "0x10000200: 3"), results());
    }

    @Test
    public void antiSearchKeepsWhatChangedByTheDifference() throws Exception {
        for (int i = 0; i < 3; i++) {
            GameMemory.put(BASE + 0x40 + 4 * i, 100);
        }
        chooseSearchMode(R.id.ll_anti);
        type("100");
        search();
        assertTrue(view(R.id.result_too_much_tip).isShown());

        // From 100, the three ints change by +30, +20 and -30; typing 100 then 130 asks for +30,
        // so 0x48 is dropped despite the same size of change.
        GameMemory.put(BASE + 0x40, 130);
        GameMemory.put(BASE + 0x44, 120);
        GameMemory.put(BASE + 0x48, 70);
        click(R.id.btn_next_search);
        type("130");
        assertEquals("100 → 130", text(R.id.input_value));
        search();
        assertEquals(Arrays.asList("0x10000040: 130"), results());

        // Going from 130 back to 100 is a change of -30, which 0x40 matches.
        GameMemory.put(BASE + 0x40, 100);
        click(R.id.btn_next_search);
        type("100");
        search();
        assertEquals(Arrays.asList("0x10000040: 100"), results());
    }

    @Test
    public void clearDropsTheTypedValueTheLastGroupValueOrTheOperator() {
        // Clear empties a single typed value and brings back the placeholder.
        type("42");
        click(R.id.btn_clear);
        assertEquals("Type a value", text(R.id.input_value));

        chooseSearchMode(R.id.ll_group);
        type("1,2");
        click(R.id.btn_clear);
        // In Group mode, clear drops only the last value after the final comma.
        assertEquals("1", text(R.id.input_value));

        chooseSearchMode(R.id.ll_fuzzy);
        click(R.id.btn_clear);
        // In Fuzzy mode, clear drops the chosen operator and shows the prompt again.
        assertEquals("Pick +, - or =", text(R.id.input_value));
    }
}
