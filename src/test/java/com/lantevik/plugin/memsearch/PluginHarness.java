package com.lantevik.plugin.memsearch;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import game.GameMemory;
import host.HostExample;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shows the plugin the host example's way over the zeroed stand-in game memory, and taps its views
 * as a person would.
 */
public abstract class PluginHarness {

    static final int BASE = GameMemory.BASE;
    private static final int[] DIGITS = {R.id.exact_search_bt_0, R.id.exact_search_bt_1, R.id.exact_search_bt_2,
            R.id.exact_search_bt_3, R.id.exact_search_bt_4, R.id.exact_search_bt_5, R.id.exact_search_bt_6,
            R.id.exact_search_bt_7, R.id.exact_search_bt_8, R.id.exact_search_bt_9};

    View window;

    @Before
    public void showPlugin() {
        // Each test starts as a fresh game process would: zeroed memory, no kept hits.
        GameMemory.map();
        NativeUtil.nativeClearSearch();
        window = HostExample.start(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Runs the main looper a little past now, so that layout passes run too.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    View view(int id) {
        return window.findViewById(id);
    }

    /**
     * The panel that holds a view: ids such as btn_close stand in more than one panel.
     */
    View panelOf(int id) {
        return (View) view(id).getParent();
    }

    String text(int id) {
        return text(window, id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    void click(int id) {
        click(view(id));
    }

    static void click(View view) {
        // A hidden view still runs its click listener on performClick, so this check keeps taps to
        // what a person could reach.
        assertTrue("tapped view is shown", view.isShown());
        view.performClick();
        idle();
    }

    /**
     * Taps the exact keypad: digits, '.' and ','.
     */
    void type(String keys) {
        for (char key : keys.toCharArray()) {
            // Any key other than a digit, '.' or ',' indexes DIGITS out of range and throws: '-'
            // gives index -3.
            click(key == '.' ? R.id.exact_search_bt_dot
                    : key == ',' ? R.id.exact_search_bt_comma : DIGITS[key - '0']);
        }
    }

    void chooseSearchMode(int row) {
        click(R.id.search_mode_select);
        click(row);
    }

    /**
     * Taps the shown keypad's start, then waits for the result pane.
     */
    void search() throws InterruptedException {
        // The start button is looked up under whichever keypad is shown, so the tap goes to the
        // visible one.
        View keypad = view(R.id.search_exact_input_layout);
        if (!keypad.isShown()) {
            keypad = view(R.id.search_blur_input_layout);
        }
        click(keypad.findViewById(R.id.blur_search_bt_start));
        awaitResults();
    }

    void awaitResults() throws InterruptedException {
        // Gives up after 2000 turns of at least 5 ms, about 10 s. The sleep gives the search real
        // time, and idle lets its results reach the views.
        for (int i = 0; i < 2000 && !view(R.id.result_buttons).isShown(); i++) {
            Thread.sleep(5);
            idle();
        }
        assertTrue("search ended", view(R.id.result_buttons).isShown());
    }

    /**
     * The rows that a list shows, each as its address and value texts.
     */
    List<String> rows(int list, int address, int value) {
        ListView listView = (ListView) view(list);
        List<String> rows = new ArrayList<String>();
        // Only rows laid out as child views are read, not every item in the adapter.
        for (int i = 0; i < listView.getChildCount(); i++) {
            rows.add(text(listView.getChildAt(i), address) + " " + text(listView.getChildAt(i), value));
        }
        return rows;
    }

    List<String> results() {
        return rows(R.id.result_list_view, R.id.result_item_address, R.id.result_item_value);
    }

    /**
     * Index counts laid-out children as rows() does, not adapter positions.
     */
    View row(int list, int index) {
        return ((ListView) view(list)).getChildAt(index);
    }
}
