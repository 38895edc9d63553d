/*
 * Drives a memory-search panel that switches between an input area, a progress indicator and a
 * results area. Clicks on its buttons and two keypad containers (blur and exact) are handled here,
 * and the keypads report edits back through the OnKeypadChangeObserver callbacks, which format the
 * text in inputValueView. onSearching shows the progress indicator, then onSearchResult either
 * lists the hits or shows a count tip. When there are at most 100 hits they are fetched from
 * NativeUtil into the inner adapter, which reads each address's current value natively whenever a
 * row is drawn. The constructor ends in switchToSearch, so the input area is what appears first.
 */
package com.lantevik.plugin.memsearch.container;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantevik.plugin.memsearch.NativeUtil;
import com.lantevik.plugin.memsearch.NativeUtil.NativeObserverAdapter;
import com.lantevik.plugin.memsearch.R;
import com.lantevik.plugin.memsearch.internal.AddressDetail;
import com.lantevik.plugin.memsearch.internal.EnumInputMode;
import com.lantevik.plugin.memsearch.internal.EnumSearchMode;
import com.lantevik.plugin.memsearch.internal.ResultListViewHolder;
import com.lantevik.plugin.memsearch.internal.ViewChangeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for its own buttons and as the observer handed to both keypad
 * containers, so every edit from either keypad arrives in one of the onInputValueChanged
 * overloads.
 */
public class SearchViewContainer extends BaseContainer implements View.OnClickListener, OnKeypadChangeObserver {
    TextView resultTooMuchTextView;
    /**
     * Created at field initialisation so it already exists when the constructor attaches it to
     * resultListView.
     */
    ResultListViewAdapter resultAdapter = new ResultListViewAdapter();
    ListView resultListView;
    View buttonsView;
    View searchView;
    View searchResultView;
    View searchProgressView;
    View resultTooMuchView;
    private TextView inputValueView;
    private TextView inputModeView;
    private TextView searchModeSelect;
    private BlurSearchKeypadContainer blurSearchContainer;
    private ExactSearchKeypadContainer exactSearchContainer;

    public SearchViewContainer(View rootView, ViewChangeObserver changeObserver) {
        super(rootView, changeObserver);
        this.searchView = rootView.findViewById(R.id.search_input_layout);
        searchResultView = rootView.findViewById(R.id.search_result_layout);
        inputValueView = (TextView) rootView.findViewById(R.id.input_value);
        searchProgressView = rootView.findViewById(R.id.seach_progress);
        resultTooMuchView = rootView.findViewById(R.id.result_too_much_tip);
        buttonsView = rootView.findViewById(R.id.result_buttons);
        resultListView = (ListView) rootView.findViewById(R.id.result_list_view);
        resultListView.setAdapter(resultAdapter);
        // With an empty adapter the ListView hides itself and shows android.R.id.empty instead,
        // which is what a search with zero hits displays.
        resultListView.setEmptyView(rootView.findViewById(android.R.id.empty));
        inputModeView = (TextView) rootView.findViewById(R.id.input_mode);
        resultTooMuchTextView = (TextView) rootView.findViewById(R.id.result_too_much_text_tip);
        searchModeSelect = (TextView) rootView.findViewById(R.id.search_mode_select);
        // Both keypads receive this container as their observer; they must exist before
        // switchToSearch runs, because it calls updateInputValue on each.
        blurSearchContainer = new BlurSearchKeypadContainer(rootView.findViewById(R.id.search_blur_input_layout),
                changeObserver, this);
        exactSearchContainer = new ExactSearchKeypadContainer(rootView.findViewById(R.id.search_exact_input_layout),
                changeObserver, this);
        searchModeSelect.setOnClickListener(this);
        inputModeView.setOnClickListener(this);
        rootView.findViewById(R.id.btn_click_new).setOnClickListener(this);
        rootView.findViewById(R.id.btn_next_search).setOnClickListener(this);
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        rootView.findViewById(R.id.btn_minimum).setOnClickListener(this);
        rootView.findViewById(R.id.btn_result).setOnClickListener(this);
        rootView.findViewById(R.id.btn_clear).setOnClickListener(this);
        switchToSearch();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_minimum) {
            onMinimum();
        } else if (id == R.id.btn_close) {
            onClose();
        } else if (id == R.id.btn_result) {
            onSwitchView(ViewContainer.ResultView);
        } else if (id == R.id.input_mode) {
            onSwitchView(ViewContainer.InputModeDialog);
        } else if (id == R.id.search_mode_select) {
            // The search-mode dialog opens only while the input area is visible, so tapping the
            // mode label on the results screen does nothing.
            if (searchView.getVisibility() == View.VISIBLE) {
                onSwitchView(ViewContainer.SearchModeDialog);
            }
        } else if (id == R.id.btn_click_new) {
            // "New" resets both keypads before returning to input, while "next search" returns
            // with whatever the keypads already hold, and "clear" clears them without changing the
            // visible area.
            blurSearchContainer.reset();
            exactSearchContainer.reset();
            switchToSearch();
        } else if (id == R.id.btn_next_search) {
            switchToSearch();
        } else if (id == R.id.btn_clear) {
            blurSearchContainer.clear();
            exactSearchContainer.clear();
        }
    }

    @Override
    public void onInputValueChanged(ValueContainer oldValue, ValueContainer newValue, EnumInputMode inputMode) {
        // If only newValue is set, it is shown alone. If only oldValue is set, it goes through
        // input_value_min_only. If neither is set, a placeholder is shown.
        if (ValueContainer.isEmpty(oldValue)) {
            if (ValueContainer.isEmpty(newValue)) {
                inputValueView.setText(R.string.input_value_none);
            } else {
                inputValueView.setText(newValue.toString());
            }
        } else {
            if (ValueContainer.isEmpty(newValue)) {
                // The min-only string takes oldValue as its single argument; the min-max string
                // below takes oldValue then newValue, so old 5 and new 10 are passed in that
                // order.
                inputValueView.setText(getContext().getString(R.string.input_value_min_only, oldValue.toString()));
            } else {
                inputValueView.setText(getContext().getString(R.string.input_value_min_max, oldValue.toString(),
                        newValue.toString()));
            }
        }
    }

    @Override
    public void onInputValueChanged(Character newValue) {
        // Maps the blur keypad's single operator character to a label; any character other than
        // the four constants shows blur_search_none.
        if (newValue == BlurSearchKeypadContainer.BLUR_SEARCH_EQUAL) {
            inputValueView.setText(R.string.blur_search_equal);
        } else if (newValue == BlurSearchKeypadContainer.BLUR_SEARCH_MINUS) {
            inputValueView.setText(R.string.blur_search_minus);
        } else if (newValue == BlurSearchKeypadContainer.BLUR_SEARCH_PLUS) {
            inputValueView.setText(R.string.blur_search_plus);
        } else if (newValue == BlurSearchKeypadContainer.BLUR_SEARCH_START) {
            inputValueView.setText(R.string.blur_search_start);
        } else {
            inputValueView.setText(R.string.blur_search_none);
        }
    }

    @Override
    public void onInputValueChanged(List<ValueContainer> oldValueList, List<ValueContainer> newValueList,
            EnumInputMode inputMode) {
        if (newValueList == null || newValueList.size() == 0) {
            inputValueView.setText(R.string.input_value_list_none);
        } else {
            // Joins the values with a trailing comma, e.g. 1, 2, 3 gives "1,2,3,", then drops the
            // last comma; the size check above guarantees at least one value, so the cut never
            // goes below zero.
            String str = "";
            for (int i = 0; i < newValueList.size(); i++) {
                str += newValueList.get(i).toString() + ",";
            }
            inputValueView.setText(str.subSequence(0, str.length() - 1));
        }
    }

    @Override
    public void onSearchResult(final int resultCount, final EnumInputMode inputMode) {
        // Hits reported through searchHit are collected here, each tagged with the current input
        // mode and its region bounds and name.
        final List<AddressDetail> list = new ArrayList<AddressDetail>();
        // Native results are fetched only for 1 to 100 hits; with zero hits or more than 100 the
        // list stays empty.
        if (resultCount > 0 && resultCount <= 100) {
            NativeUtil.nativeGetSearchResult(new NativeObserverAdapter() {
                @Override
                public void searchHit(int address, int regionStart, int regionEnd, String regionName) {
                    list.add(new AddressDetail(address, regionStart, regionEnd, inputMode, regionName));
                }
            });
        }
        // The visibility changes are wrapped in a Runnable passed to post, whereas onSearching
        // changes the views directly.
        post(new Runnable() {
            @Override
            public void run() {
                // Every part of the result area is hidden first, so exactly one of the count tip
                // or the list ends up visible, together with the buttons.
                searchView.setVisibility(View.GONE);
                searchProgressView.setVisibility(View.GONE);
                resultTooMuchView.setVisibility(View.GONE);
                resultListView.setVisibility(View.GONE);
                searchResultView.setVisibility(View.VISIBLE);
                buttonsView.setVisibility(View.VISIBLE);
                // For example, 250 hits shows the tip with 250 and no list, while 0 hits shows the
                // list with empty data, so its empty view appears.
                if (resultCount > 100) {
                    // Show too much tip
                    resultTooMuchView.setVisibility(View.VISIBLE);
                    resultTooMuchTextView.setText(getContext().getString(R.string.result_too_much_tip, resultCount));
                } else {
                    // Show the listview
                    resultListView.setVisibility(View.VISIBLE);
                    resultAdapter.setData(list);
                }
            }
        });
    }

    @Override
    public void onSearching() {
        // Only the progress indicator is shown inside the result area; the buttons stay hidden
        // while a search runs.
        searchView.setVisibility(View.GONE);
        resultTooMuchView.setVisibility(View.GONE);
        resultListView.setVisibility(View.GONE);
        buttonsView.setVisibility(View.GONE);
        searchResultView.setVisibility(View.VISIBLE);
        searchProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Any mode other than INT or SHORT shows the byte suffix; the mode is also forwarded to the
     * exact keypad.
     */
    public void switchInputMode(EnumInputMode mode) {
        if (mode == EnumInputMode.INT) {
            inputModeView.setText(R.string.int_suffex);
        } else if (mode == EnumInputMode.SHORT) {
            inputModeView.setText(R.string.short_suffix);
        } else {
            inputModeView.setText(R.string.byte_suffix);
        }
        exactSearchContainer.switchInputMode(mode);
    }

    public void switchSearchMode(EnumSearchMode mode) {
        // BLUR shows only the blur keypad; every other mode shows the exact keypad and is
        // forwarded to it.
        if (mode == EnumSearchMode.BLUR) {
            exactSearchContainer.setVisible(false);
            blurSearchContainer.setVisible(true);
            searchModeSelect.setText(R.string.blur_search_string);
        } else {
            blurSearchContainer.setVisible(false);
            exactSearchContainer.setVisible(true);
            if (mode == EnumSearchMode.ANTI) {
                searchModeSelect.setText(R.string.exact_not_search_string);
            } else if (mode == EnumSearchMode.COMBINE) {
                searchModeSelect.setText(R.string.exact_combine_search_string);
            } else {
                // Only plain exact mode makes the input-mode row's parent visible; nothing in this
                // class hides it again.
                searchModeSelect.setText(R.string.exact_search_string);
                ((ViewGroup) inputModeView.getParent()).setVisibility(View.VISIBLE);
            }
            exactSearchContainer.switchSearchMode(mode);
        }
    }

    /**
     * Only the input and result areas are swapped here; the progress, tip and buttons inside the
     * result area keep whatever state they last had.
     */
    public void switchToSearch() {
        searchResultView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        exactSearchContainer.updateInputValue();
        blurSearchContainer.updateInputValue();
    }

    /**
     * Keeps its own list of results; setData copies the elements in rather than keeping the
     * caller's list.
     */
    public class ResultListViewAdapter extends BaseAdapter {
        List<AddressDetail> resultData = new ArrayList<AddressDetail>();

        @Override
        public int getCount() {
            return resultData.size();
        }

        @Override
        public AddressDetail getItem(int position) {
            return resultData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position in resultData.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ResultListViewHolder holder = null;
            // Rows are inflated only when no recycled view is offered; the holder stored in the
            // tag saves repeated findViewById lookups on reuse.
            if (null == convertView) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_list_item, null);
                holder = new ResultListViewHolder();
                holder.address = (TextView) convertView.findViewById(R.id.result_item_address);
                holder.value = (TextView) convertView.findViewById(R.id.result_item_value);
                holder.remove = (ImageView) convertView.findViewById(R.id.item_remove);
                holder.edit = (ImageView) convertView.findViewById(R.id.item_edit);
                holder.save = (ImageView) convertView.findViewById(R.id.item_save);
                convertView.setTag(holder);
            } else {
                holder = (ResultListViewHolder) convertView.getTag();
            }
            final AddressDetail item = getItem(position);
            // Formats the address as uppercase hex, e.g. 4096 becomes "0x1000:".
            holder.address.setText(String.format("0x%X:", item.address));
            // The value is read from native memory each time the row is drawn, so it reflects the
            // current content; a null result shows "??" and otherwise only the first element is
            // displayed.
            int[] value = NativeUtil.nativeGetValue(item.address);
            if (value == null) {
                holder.value.setText("??");
            } else {
                holder.value.setText(Integer.toString(value[0]));
            }
            // Listeners are reattached on every bind because a recycled row may now show a
            // different item.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchViewContainer.this.onShowMemoryDetail(item);
                }
            });
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the entry at the position captured when this row was bound, then
                    // refreshes the list.
                    resultData.remove(position);
                    notifyDataSetChanged();
                }
            });
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchViewContainer.this.onAddressEdit(item);
                }
            });
            holder.save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchViewContainer.this.onAddressSaved(item);
                }
            });
            return convertView;
        }

        /**
         * Clears the existing entries first; null data leaves the list empty, and the refresh
         * happens in both cases.
         */
        public void setData(List<AddressDetail> data) {
            resultData.clear();
            if (data != null)
                resultData.addAll(data);
            notifyDataSetChanged();
        }

    }
}
