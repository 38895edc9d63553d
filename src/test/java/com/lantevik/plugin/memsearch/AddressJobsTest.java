/*
 * Robolectric tests that drive the plugin window through clicks, then check GameMemory and the
 * rows of the result list, the saved list and the memory view. Each test first finds addresses by
 * typing a value and searching, then works on the result rows. The saved list, the save dialog and
 * the memory view are opened from those rows and must return to them on cancel or close. Besides
 * what the window shows, they check its focus flag. One test polls memory that the lock keeps
 * rewriting from another thread.
 */
package com.lantevik.plugin.memsearch;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import game.GameMemory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs on found addresses: result rows, the save dialog, the saved list, the memory view, and
 * the window itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest extends PluginHarness {

    /**
     * The decimal text of value is typed and searched; with no kept hits this scans all memory, so
     * equal values anywhere in memory all show up.
     */
    private void find(int value) throws InterruptedException {
        type(Integer.toString(value));
        search();
    }

    private View result(int index) {
        return row(R.id.result_list_view, index);
    }

    private List<String> savedRows() {
        return rows(R.id.listview_result, R.id.tv_addr, R.id.tv_value);
    }

    private View saved(int index) {
        return row(R.id.listview_result, index);
    }

    /**
     * True once FLAG_NOT_FOCUSABLE is cleared, which happens while the save dialog is open.
     */
    private boolean focusable() {
        return (((WindowManager.LayoutParams) window.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    /**
     * Polls up to 400 times at 5 ms, about two seconds, for a value that another thread writes;
     * the final assert then fails showing the value actually found.
     */
    private static void waitFor(int address, int value) throws InterruptedException {
        for (int i = 0; i < 400 && GameMemory.get(address) != value; i++) {
            Thread.sleep(5);
        }
        assertEquals(value, GameMemory.get(address));
    }

    @Test
    public void resultRowsRemoveSaveEditAndOpenTheMemoryView() throws Exception {
        // Three equal ints at offsets 0x100, 0x200 and 0x300 give three rows in address order;
        // removing row 0 drops 0x10000100.
        for (int i = 1; i <= 3; i++) {
            GameMemory.put(BASE + 0x100 * i, 4242);
        }
        find(4242);
        click(result(0).findViewById(R.id.item_remove));

        assertEquals(Arrays.asList("0x10000200: 4242", "0x10000300: 4242"), results());

        // Row 0 is now 0x10000200 and goes to the saved list; row 1 is 0x10000300 and opens the
        // save dialog.
        click(result(0).findViewById(R.id.item_save));
        click(result(1).findViewById(R.id.item_edit));
        assertEquals("0x10000300", text(R.id.SaveAddress));
        click(R.id.btnCancel);
        // Cancel returns to the result list because the dialog was opened from it.
        assertTrue(view(R.id.result_list_view).isShown());

        // Tapping a row, rather than one of its buttons, opens the memory view at that row's
        // address.
        click(result(0));
        assertEquals("0x10000200:", text(panelOf(R.id.MemoryListView), R.id.SaveAddress));
        click(R.id.kCancel);
        assertTrue(view(R.id.result_list_view).isShown());

        click(R.id.btn_result);
        // Only the saved address is listed; with no label the row shows the address text, then the
        // value.
        assertEquals(Arrays.asList("0x10000200 4242"), savedRows());
    }

    @Test
    public void saveDialogWritesTheValueAndKeepsTheLabel() throws Exception {
        GameMemory.put(BASE + 0x100, 4242);
        find(4242);
        // The search panel leaves the window not focusable; opening the save dialog clears the
        // flag so its fields can take typing.
        assertFalse(focusable());
        click(result(0).findViewById(R.id.item_edit));
        assertTrue(focusable());
        assertEquals("4242", text(R.id.MemoryValue));

        EditText value = (EditText) view(R.id.MemoryValue);
        // 12x is not a whole number, so the dialog stays open, clears the field, shows the hint
        // and leaves memory at 4242.
        value.setText("12x");
        click(R.id.btnSave);
        assertTrue(value.isShown());
        assertEquals("", value.getText().toString());
        assertEquals("Type a whole number", value.getHint().toString());
        assertEquals(4242, GameMemory.get(BASE + 0x100));

        ((EditText) view(R.id.UserLabel)).setText("gold");
        value.setText("999");
        click(R.id.btnSave);
        assertEquals(999, GameMemory.get(BASE + 0x100));
        assertTrue(view(R.id.result_list_view).isShown());
        assertFalse(focusable());

        click(result(0).findViewById(R.id.item_edit));
        value.setText("5");
        // Cancel discards the typed 5; memory keeps 999.
        click(R.id.btnCancel);
        assertEquals(999, GameMemory.get(BASE + 0x100));

        click(R.id.btn_result);
        // The label gold takes the address's place in the saved row.
        assertEquals(Arrays.asList("gold 999"), savedRows());
    }

    @Test
    public void savedListLocksDeletesEditsAndCloses() throws Exception {
        // Equal values at 0xF100 and 0xF200 give two rows, both saved in that order.
        GameMemory.put(BASE + 0xF100, 500);
        GameMemory.put(BASE + 0xF200, 500);
        // The lock writer outlives this test: it gets an address that no other test uses.
        find(500);
        click(result(0).findViewById(R.id.item_save));
        click(result(1).findViewById(R.id.item_save));
        click(R.id.btn_result);
        // android.R.id.empty is the list's empty view, hidden once rows exist.
        assertFalse(view(android.R.id.empty).isShown());
        assertEquals(Arrays.asList("0x1000F100 500", "0x1000F200 500"), savedRows());

        // Clicking the lock swaps its drawable from disabled to normal; while locked, the 1
        // written next is put back to 500 within waitFor's time.
        ImageView lock = (ImageView) saved(0).findViewById(R.id.btn_lock);
        assertEquals(R.drawable.search_lock_disabled, shadowOf(lock.getDrawable()).getCreatedFromResId());
        click(lock);
        lock = (ImageView) saved(0).findViewById(R.id.btn_lock);
        assertEquals(R.drawable.search_lock_normal, shadowOf(lock.getDrawable()).getCreatedFromResId());
        GameMemory.put(BASE + 0xF100, 1);
        waitFor(BASE + 0xF100, 500);

        // A second click unlocks; after 100 ms for the writer to stop, a written 2 stays.
        click(lock);
        Thread.sleep(100);
        GameMemory.put(BASE + 0xF100, 2);
        Thread.sleep(100);
        assertEquals(2, GameMemory.get(BASE + 0xF100));

        // Edit and a row tap from the saved list open the save dialog and the memory view; each
        // cancel leads back to the saved list, so the next clicks still find its rows.
        click(saved(1).findViewById(R.id.btn_edit));
        assertEquals("0x1000F200", text(R.id.SaveAddress));
        click(R.id.btnCancel);
        click(saved(1));
        assertTrue(view(R.id.MemoryListView).isShown());
        click(R.id.kCancel);

        // Deleting row 0 leaves 0x1000F200; closing the saved list returns to the result list it
        // was opened from.
        click(saved(0).findViewById(R.id.btn_delete));
        assertEquals(Arrays.asList("0x1000F200 500"), savedRows());
        click(panelOf(R.id.listview_result).findViewById(R.id.btn_close));
        assertTrue(view(R.id.result_list_view).isShown());
    }

    @Test
    public void memoryViewWritesBytesAndIntsAtTheFocus() throws Exception {
        // The machines are little-endian, so the lowest byte 0x44 sits at the entry's own address
        // and is the focused value.
        GameMemory.put(BASE + 0x100, 0x11223344);
        find(0x11223344);
        click(result(0));
        View memory = panelOf(R.id.MemoryListView);
        // The memory list's row count equals the region size divided by 8.
        assertEquals(GameMemory.SIZE / 8, ((ListView) view(R.id.MemoryListView)).getCount());
        assertEquals("0x10000100:", text(memory, R.id.SaveAddress));
        assertEquals("0x44", text(memory, R.id.MemoryValue));
        ViewGroup line = (ViewGroup) row(R.id.MemoryListView, 0);
        assertEquals("10000100", ((TextView) line.getChildAt(0)).getText().toString());
        assertEquals("44", ((TextView) line.getChildAt(1)).getText().toString());

        // Hex mode: the second digit writes the byte at the focus and moves on.
        click(R.id.kKeyA);
        click(R.id.kKeyB);
        assertEquals(0x112233AB, GameMemory.get(BASE + 0x100));
        assertEquals("0x10000101:", text(memory, R.id.SaveAddress));
        click(R.id.kKey1);
        click(R.id.kDel);
        assertEquals("0", text(memory, R.id.InputValue));

        // Tapping a byte focuses it; the focus and the entry's own address are marked.
        line = (ViewGroup) row(R.id.MemoryListView, 0);
        // Child 0 is the address cell, so child 3 is the byte at 0x10000102; it gets the focus
        // background, child 2 stays transparent, and child 1, the entry's own address, keeps the
        // base text color.
        click(line.getChildAt(3));
        assertEquals("0x10000102:", text(memory, R.id.SaveAddress));
        line = (ViewGroup) row(R.id.MemoryListView, 0);
        int focus = window.getResources().getColor(R.color.memory_focus);
        assertEquals(focus, ((ColorDrawable) line.getChildAt(3).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) line.getChildAt(2).getBackground()).getColor());
        assertEquals(window.getResources().getColor(R.color.memory_base),
                ((TextView) line.getChildAt(1)).getCurrentTextColor());

        // Int mode: digits and the check key write an int and move on; - moves back an int.
        click(R.id.kSwitchMode);
        assertEquals(R.drawable.icon_int_mode,
                shadowOf(((ImageView) view(R.id.kSwitchMode)).getDrawable()).getCreatedFromResId());
        assertEquals("0x10000100:", text(memory, R.id.SaveAddress));
        click(R.id.kKey7);
        click(R.id.kKey7);
        click(R.id.kCheck);
        assertEquals(77, GameMemory.get(BASE + 0x100));
        assertEquals("0x10000104:", text(memory, R.id.SaveAddress));
        click(R.id.kMinus);
        assertEquals("77", text(memory, R.id.MemoryValue));

        // kSave saves the entry's address with its current value 77.
        click(R.id.kSave);
        click(R.id.kCancel);
        click(R.id.btn_result);
        assertEquals(Arrays.asList("0x10000100 77"), savedRows());
    }

    @Test
    public void minimizeHidesAndCloseRemovesTheWindow() {
        // Minimize hides the window but keeps the search panel; show() through the instance brings
        // it back, and close detaches it.
        click(R.id.btn_minimum);
        assertFalse(window.isShown());
        PluginEntry.getInstance().show();
        assertTrue(view(R.id.search_input_layout).isShown());
        click(R.id.btn_close);
        assertFalse(window.isAttachedToWindow());
    }
}
