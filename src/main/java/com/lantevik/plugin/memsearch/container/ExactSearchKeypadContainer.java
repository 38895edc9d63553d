/*
 * Numeric keypad that builds the value to search for and runs exact, anti and combined searches
 * through NativeUtil. Digit, dot and comma keys edit either one ValueContainer (exact and anti
 * modes) or a list of them (combined mode), clamped to the range of the current input mode.
 * startSearching takes that input, clears it, and runs the native call on a new thread. Exact
 * searches record the typed value as prevExactSearch, which anti searches use as the baseline for
 * a signed difference. Switching input or search mode resets everything, including native search
 * state, and enables the dot and comma keys only where they apply.
 */
package com.lantevik.plugin.memsearch.container;

import android.view.View;

import com.lantevik.plugin.memsearch.NativeUtil;
import com.lantevik.plugin.memsearch.R;
import com.lantevik.plugin.memsearch.internal.EnumInputMode;
import com.lantevik.plugin.memsearch.internal.EnumSearchMode;
import com.lantevik.plugin.memsearch.internal.ViewChangeObserver;

import java.util.ArrayList;
import java.util.List;

public class ExactSearchKeypadContainer extends BaseContainer implements View.OnClickListener {

    OnKeypadChangeObserver valueObserver;

    public ExactSearchKeypadContainer(View rootView, ViewChangeObserver observer, OnKeypadChangeObserver valueObserver) {
        super(rootView, observer);

        this.valueObserver = valueObserver;

        rootView.findViewById(R.id.blur_search_bt_start).setOnClickListener(this);
        rootView.findViewById(R.id.exact_search_bt_0).setOnClickListener(this);
        rootView.findViewById(R.id.exact_search_bt_1).setOnClickListener(this);
        rootView.findViewById(R.id.exact_search_bt_2).setOnClickListener(this);
        rootView.findViewById(R.id.exact_search_bt_3).setOnClickListener(this);
        rootView.findViewById(R.id.exact_search_bt_4).setOnClickListener(this);
        rootView.findViewById(R.id.exact_search_bt_5).setOnClickListener(this);
        rootView.findViewById(R.id.exact_search_bt_6).setOnClickListener(this);
        rootView.findViewById(R.id.exact_search_bt_7).setOnClickListener(this);
        rootView.findViewById(R.id.exact_search_bt_8).setOnClickListener(this);
        rootView.findViewById(R.id.exact_search_bt_9).setOnClickListener(this);

        dotView = rootView.findViewById(R.id.exact_search_bt_dot);
        dotView.setOnClickListener(this);

        commaView = rootView.findViewById(R.id.exact_search_bt_comma);
        commaView.setOnClickListener(this);
        // Comma is only for combined mode, which is not the starting mode; switchSearchMode
        // toggles it later.
        commaView.setEnabled(false);
    }

    //region exact and anti

    OnKeypadChangeObserver.ValueContainer prevExactSearch;
    /**
     * value holds the integer digits and valueF the digits after the dot as an int, with digitsF
     * counting those fraction digits.
     */
    OnKeypadChangeObserver.ValueContainer inputOfExactAndAntiSearch;

    //endregion

    //region combine search
    private List<OnKeypadChangeObserver.ValueContainer> prevCombineSearch;

    /**
     * One slot per comma-separated value; the last slot is the one being typed into.
     */
    List<OnKeypadChangeObserver.ValueContainer> inputOfCombineSearch = new ArrayList<OnKeypadChangeObserver.ValueContainer>();
    //endregion

    //region private member
    private View commaView;
    private View dotView;
    //endregion

    EnumSearchMode searchMode = EnumSearchMode.EXACT;

    EnumInputMode inputMode = EnumInputMode.INT;

    /**
     * Drops a whole value, not one digit: the last combined slot, or the single exact or anti
     * value.
     */
    public void clear() {
        if (searchMode == EnumSearchMode.COMBINE) {
            if (inputOfCombineSearch.size() > 0) {
                inputOfCombineSearch.remove(inputOfCombineSearch.size() - 1);
            }
        } else {
            inputOfExactAndAntiSearch = null;
        }

        updateInputValue();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // -1 marks a key that is not a digit, so the digit handling below is skipped.
        int inputValue = -1;

        if (id == R.id.blur_search_bt_start) {
            startSearching();
        } else {
            if (id == R.id.exact_search_bt_0) {
                inputValue = 0;
            } else if (id == R.id.exact_search_bt_1) {
                inputValue = 1;
            } else if (id == R.id.exact_search_bt_2) {
                inputValue = 2;
            } else if (id == R.id.exact_search_bt_3) {
                inputValue = 3;
            } else if (id == R.id.exact_search_bt_4) {
                inputValue = 4;
            } else if (id == R.id.exact_search_bt_5) {
                inputValue = 5;
            } else if (id == R.id.exact_search_bt_6) {
                inputValue = 6;
            } else if (id == R.id.exact_search_bt_7) {
                inputValue = 7;
            } else if (id == R.id.exact_search_bt_8) {
                inputValue = 8;
            } else if (id == R.id.exact_search_bt_9) {
                inputValue = 9;
            } else if (id == R.id.exact_search_bt_comma) {
                // A slot is added only after a slot that already has digits, so repeated commas or
                // a leading comma add nothing.
                if (searchMode == EnumSearchMode.COMBINE
                        && inputOfCombineSearch.size() > 0
                        && inputOfCombineSearch.get(inputOfCombineSearch.size() - 1).value != null) {
                    inputOfCombineSearch.add(new OnKeypadChangeObserver.ValueContainer());
                }
            }else if (id == R.id.exact_search_bt_dot) {
                // Setting valueF to 0 switches digit entry to the fraction: keys 1, 2, dot, 5 give
                // value 12 and valueF 5, with digitsF raised once.
                if (inputOfExactAndAntiSearch == null) {
                    inputOfExactAndAntiSearch = new OnKeypadChangeObserver.ValueContainer();
                }

                // A dot before any digit starts the integer part at 0.
                if (inputOfExactAndAntiSearch.value == null) {
                    inputOfExactAndAntiSearch.value = 0;
                }

                if (inputOfExactAndAntiSearch.valueF == null) {
                    inputOfExactAndAntiSearch.valueF = 0;
                }
            }

            if (inputValue >= 0) {

                OnKeypadChangeObserver.ValueContainer curValue = null;

                if (searchMode == EnumSearchMode.COMBINE) {
                    // The first digit in combined mode creates the first slot.
                    if (inputOfCombineSearch.size() < 1) {
                        inputOfCombineSearch.add(new OnKeypadChangeObserver.ValueContainer());
                    }
                    curValue = inputOfCombineSearch.get(inputOfCombineSearch.size() - 1);
                } else {
                    if (inputOfExactAndAntiSearch == null) {
                        inputOfExactAndAntiSearch = new OnKeypadChangeObserver.ValueContainer();
                    }

                    curValue = inputOfExactAndAntiSearch;

                }

                // The first digit replaces null; later digits go to the fraction once a dot has
                // been typed, otherwise to the integer part.
                if (curValue.value == null) {
                    curValue.value = inputValue;
                } else if (curValue.valueF != null) {
                    // Worked out in long, so a fraction past the int range is pinned to
                    // Integer.MAX_VALUE.
                    curValue.valueF = (int) Math.min(curValue.valueF * 10L + inputValue, Integer.MAX_VALUE);
                    curValue.digitsF++;

                } else {
                    // Example: 999999999 followed by 9 is past the int range and is pinned to
                    // 2147483647.
                    curValue.value = (int) Math.min(curValue.value * 10L + inputValue, Integer.MAX_VALUE);

                }

                // clamp to the unsigned range of the input type
                if (inputMode == EnumInputMode.SHORT) {
                    // Short.MAX_VALUE * 2 + 1 is 65535, so in SHORT mode typing 7, 0, 0, 0, 0
                    // reaches 70000 and is cut to 65535.
                    if (curValue.value > Short.MAX_VALUE * 2 + 1) {
                        curValue.value = Short.MAX_VALUE * 2 + 1;
                    }
                } else if (inputMode == EnumInputMode.CHAR) {
                    // Byte.MAX_VALUE * 2 + 1 is 255, the cap in CHAR mode; INT is capped only by
                    // Integer.MAX_VALUE above.
                    if (curValue.value > Byte.MAX_VALUE * 2 + 1) {
                        curValue.value = Byte.MAX_VALUE * 2 + 1;
                    }
                }

            }

            // Runs after every key except start, including a comma or dot that changed nothing.
            updateInputValue();
        }
    }

    /**
     * Clears the anti-search baseline, the typed input and the native search state before
     * republishing.
     */
    public void reset() {

        prevExactSearch = null;
        inputOfExactAndAntiSearch = null;
        inputOfCombineSearch.clear();

        NativeUtil.nativeClearSearch();

        updateInputValue();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        updateInputValue();
    }

    public void startSearching() {

        if (searchMode == EnumSearchMode.COMBINE) {
            // A combined search needs at least a first slot with digits.
            if (inputOfCombineSearch == null || inputOfCombineSearch.size() < 1 || inputOfCombineSearch.get(0).value == null) {
                return;
            }
            // A comma with no digit after it leaves the last slot empty, and that slot is not
            // searched.
            if (inputOfCombineSearch.get(inputOfCombineSearch.size() - 1).value == null) {
                inputOfCombineSearch.remove(inputOfCombineSearch.size() - 1);
            }
        } else {
            if (searchMode == EnumSearchMode.ANTI || searchMode == EnumSearchMode.EXACT) {

                // Exact and anti searches need a typed value.
                if (OnKeypadChangeObserver.ValueContainer.isEmpty(inputOfExactAndAntiSearch)) {
                    return;
                }
            }
        }

        valueObserver.onSearching();

        // The input is taken and cleared here on the UI thread, so a second start finds nothing
        // to search and keys typed during the search begin the next value. Combined values are
        // used up by each search, so the next one starts empty. The result callback runs on the
        // worker thread.
        final OnKeypadChangeObserver.ValueContainer input = inputOfExactAndAntiSearch;
        final List<OnKeypadChangeObserver.ValueContainer> combineInput = new ArrayList<OnKeypadChangeObserver.ValueContainer>(inputOfCombineSearch);
        inputOfExactAndAntiSearch = null;
        inputOfCombineSearch.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int resultCount = -1;

                if (searchMode == EnumSearchMode.COMBINE) {

                    if (combineInput.size() > 0) {
                        // Only the integer part of each slot is passed to the native call.
                        int[] values = new int[combineInput.size()];

                        for (int i = 0; i < combineInput.size(); i++) {
                            values[i] = combineInput.get(i).value;
                        }

                        resultCount = NativeUtil.nativeCombineIntSearch(values, 0);

                    }

                } else if (searchMode == EnumSearchMode.ANTI) {

                    // Anti search compares the new value with the one recorded by the last exact
                    // or anti search.
                    if (prevExactSearch == null) {
                        prevExactSearch = new OnKeypadChangeObserver.ValueContainer();
                    }

                    // With no baseline yet, this starts an initial change-based scan instead of
                    // comparing.
                    if (OnKeypadChangeObserver.ValueContainer.isEmpty(prevExactSearch)) {
                        resultCount = NativeUtil.nativeStartBlurSearch(0, 0);
                    } else if (input.value == prevExactSearch.value
                            || (input.value != null && input.value.equals(prevExactSearch.value))) {
                        // The check uses both reference and equals, so two nulls or two equal
                        // boxed Integers both count as unchanged.
                        resultCount = NativeUtil.nativeBlurSearch(0, 0);
                    } else if (input.value > prevExactSearch.value) {
                        // The gap goes in as a positive amount with the direction in the first
                        // argument: baseline 100 and input 130 give nativeBlurSearch(1, 30), and
                        // input 70 gives nativeBlurSearch(-1, 30).
                        resultCount = NativeUtil.nativeBlurSearch(1, input.value - prevExactSearch.value);
                    } else {
                        resultCount = NativeUtil.nativeBlurSearch(-1, prevExactSearch.value - input.value);
                    }

                    // The typed value becomes the baseline for the next anti search.
                    prevExactSearch.value = input.value;


                } else {
                    // Fractional input goes to the float search; integer input also passes
                    // inputMode.toInt() with the value.
                    resultCount =
                            input.isFloat() ?
                                    NativeUtil.nativeSearchValueF(input.getValueF(), 0) :
                                    NativeUtil.nativeSearchValue(input.getValue(), inputMode.toInt(), 0);
                    // Only the integer part is recorded as the baseline for a later anti search.
                    if (prevExactSearch == null) {
                        prevExactSearch = new OnKeypadChangeObserver.ValueContainer();
                    }
                    prevExactSearch.value = input.value;

                }

                // Runs on the worker thread, tagged with the input mode current at that moment.
                valueObserver.onSearchResult(resultCount, inputMode);
            }
        }).start();
    }

    public void switchInputMode(EnumInputMode mode) {
        this.inputMode = mode;

        // Resets first, so values typed under the old mode's cap and the old native results are
        // not carried over.
        reset();

        // decimal input is only available in INT mode
        if (this.inputMode == EnumInputMode.INT) {
            dotView.setEnabled(true);
        } else {
            dotView.setEnabled(false);
        }
    }

    public void switchSearchMode(EnumSearchMode mode) {
        this.searchMode = mode;

        reset();

        if (this.searchMode == EnumSearchMode.COMBINE) {
            commaView.setEnabled(true);
        } else {
            commaView.setEnabled(false);
        }
    }

    /**
     * Publishes the previous and current input for the active mode; skipped while hidden, and
     * setVisible re-sends after the panel is shown.
     */
    public void updateInputValue() {
        if (getVisible()) {
            if (searchMode == EnumSearchMode.COMBINE) {
                valueObserver.onInputValueChanged(prevCombineSearch, inputOfCombineSearch, inputMode);
            } else {
                valueObserver.onInputValueChanged(prevExactSearch, inputOfExactAndAntiSearch, inputMode);
            }
        }

    }

}
