/*
 * Keypad for searching by change rather than by a known value: the user picks up, down or equal,
 * and startSearching runs the matching native scan on a new thread. The first start runs an
 * initial scan with nativeStartBlurSearch and then defaults to equal for later rounds. reset
 * returns to that first state and clears native search state. The chosen symbol is pushed to the
 * keypad observer whenever the panel is visible.
 */
package com.lantevik.plugin.memsearch.container;

import android.view.View;

import com.lantevik.plugin.memsearch.NativeUtil;
import com.lantevik.plugin.memsearch.R;
import com.lantevik.plugin.memsearch.internal.EnumInputMode;
import com.lantevik.plugin.memsearch.internal.ViewChangeObserver;

public class BlurSearchKeypadContainer extends BaseContainer implements View.OnClickListener {


    OnKeypadChangeObserver valueObserver;

    public BlurSearchKeypadContainer(View rootView, ViewChangeObserver observer, OnKeypadChangeObserver valueObserver) {
        super(rootView, observer);

        this.valueObserver = valueObserver;

        blurSearchKeypad = rootView.findViewById(R.id.blur_search_keypad);
        rootView.findViewById(R.id.blur_search_bt_start).setOnClickListener(this);
        rootView.findViewById(R.id.blur_search_bt_add).setOnClickListener(this);
        rootView.findViewById(R.id.blur_search_bt_reduce).setOnClickListener(this);
        rootView.findViewById(R.id.blur_search_bt_equel).setOnClickListener(this);
        // The direction buttons stay hidden until the first search has started.
        blurSearchKeypad.setVisibility(View.GONE);
    }


    //region input of blur search
    public final static Character BLUR_SEARCH_PLUS = Character.valueOf('+');
    public final static Character BLUR_SEARCH_MINUS = Character.valueOf('-');
    public final static Character BLUR_SEARCH_EQUAL = Character.valueOf('=');
    public final static Character BLUR_SEARCH_START = Character.valueOf('?');

    /**
     * Holds one of the four constants above or null; startSearching compares by reference, which
     * matches because only these shared instances are ever stored.
     */
    Character inputOfBlurSearch = BLUR_SEARCH_START;

    //endregion

    //region private member
    private View blurSearchKeypad;
    //endregion

    public void clear() {
        // Null matches no branch in startSearching, so a start after clear reports a result count
        // of -1.
        inputOfBlurSearch = null;

        updateInputValue();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.blur_search_bt_start) {
            startSearching();
        } else {

            if (id == R.id.blur_search_bt_add) {
                inputOfBlurSearch = BLUR_SEARCH_PLUS;
            } else if (id == R.id.blur_search_bt_reduce) {
                inputOfBlurSearch = BLUR_SEARCH_MINUS;
            } else if (id == R.id.blur_search_bt_equel) {
                inputOfBlurSearch = BLUR_SEARCH_EQUAL;
            }


            updateInputValue();
        }
    }

    public void reset() {
        inputOfBlurSearch = BLUR_SEARCH_START;
        // Hiding the direction buttons again means the next start runs a fresh initial scan first.
        blurSearchKeypad.setVisibility(View.GONE);
        NativeUtil.nativeClearSearch();
        updateInputValue();
    }


    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        updateInputValue();
    }

    public void startSearching() {
        valueObserver.onSearching();


        blurSearchKeypad.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {

                int resultCount = -1;

                if (inputOfBlurSearch == BLUR_SEARCH_START) {
                    resultCount = NativeUtil.nativeStartBlurSearch(0, 0);
                    // After the first scan the default becomes equal, so pressing start again
                    // without choosing a direction calls nativeBlurSearch(0, 0).
                    inputOfBlurSearch = BLUR_SEARCH_EQUAL;

                } else if (inputOfBlurSearch == BLUR_SEARCH_PLUS) {

                    // The + choice maps to 1, - to -1 and = to 0 as the first argument; the second
                    // is 0 in every call here.
                    resultCount = NativeUtil.nativeBlurSearch(1, 0);

                } else if (inputOfBlurSearch == BLUR_SEARCH_MINUS) {

                    resultCount = NativeUtil.nativeBlurSearch(-1, 0);

                } else if (inputOfBlurSearch == BLUR_SEARCH_EQUAL) {

                    resultCount = NativeUtil.nativeBlurSearch(0, 0);
                }

                // Runs on the worker thread, and the result is always tagged as INT.
                valueObserver.onSearchResult(resultCount, EnumInputMode.INT);

            }
        }).start();
    }

    /**
     * Skipped while hidden; setVisible calls this again so a panel that becomes visible shows the
     * current symbol.
     */
    public void updateInputValue() {

        if (getVisible()) {
            valueObserver.onInputValueChanged(inputOfBlurSearch);
        }

    }

}
