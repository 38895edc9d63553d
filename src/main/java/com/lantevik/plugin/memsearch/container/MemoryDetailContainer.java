/*
 * Shows a memory range as a list of 8-byte rows around one focused address, and lets a hex or
 * decimal keypad overwrite memory at that focus. refresh loads an AddressDetail, builds the list
 * of row start addresses and scrolls to the focused row; it must run before any keypad navigation,
 * because onPrev, onNext and Save read addressDetail. In hex mode the focus steps by one byte, and
 * two hex digits write a byte at once. In int mode the focus steps by four and snaps to a 4-byte
 * boundary, and digits accumulate until Check writes them. Each write goes through
 * NativeUtil.setValue and then advances the focus, and updateAddress re-reads the value shown for
 * the new focus.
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
import com.lantevik.plugin.memsearch.R;
import com.lantevik.plugin.memsearch.container.OnKeypadChangeObserver.ValueContainer;
import com.lantevik.plugin.memsearch.internal.AddressDetail;
import com.lantevik.plugin.memsearch.internal.EnumInputMode;
import com.lantevik.plugin.memsearch.internal.MemoryOneLineView;
import com.lantevik.plugin.memsearch.internal.ViewChangeObserver;

import java.util.ArrayList;
import java.util.List;

public class MemoryDetailContainer extends BaseContainer implements View.OnClickListener {
	/**
	 * Bytes per list row; a focus address maps to row (address - start) / 8, so start 0x1000 and
	 * focus 0x1013 give row 2.
	 */
	private static final int ONELINE_COUNT = 8;
	AddressDetail addressDetail;
	private ListView listView;
	private View hexInputContainer;
	private TextView addressView, valueView, inputValueView;
	private int moveOffset = 1;//偏移量，上下移动以/char或/int为单位
	int currentFocusAddress = 0;//当前焦点
	/**
	 * Row index of the focus; onPrev and onNext compare it with the newly computed row to decide
	 * whether the list must scroll.
	 */
	int focusLine;
	EnumInputMode inputMode = EnumInputMode.CHAR;
	private ImageView hexModeView;

	private MemoryDetailAdapter memoryAdapter = new MemoryDetailAdapter();
	/**
	 * Each item is the start address of one row; the row view draws and highlights the focus from
	 * the shared focus and mode fields, so changing those fields needs notifyDataSetChanged.
	 */
	public class MemoryDetailAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return memoryList.size();
		}

		@Override
		public Integer getItem(int position) {
			return memoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MemoryOneLineView view = (MemoryOneLineView) convertView;
			if (null == view) {
				view = (MemoryOneLineView) LayoutInflater.from(MemoryDetailContainer.this.getContext()).inflate(
						R.layout.memory_detail_item, null);
			}
			view.setAddress(getItem(position), addressDetail.address, currentFocusAddress, ONELINE_COUNT, inputMode,
					false);
			// A new listener is set on every bind, so a recycled row reports its current position,
			// not the one it was first built for.
			view.setOnClickFocusListener(new MemoryOneLineView.OnClickFocusListener() {
				@Override
				public void onClick(int address) {
					focusLine = position;
					currentFocusAddress = address;
					updateAddress();
					notifyDataSetChanged();
				}
			});
			return view;
		}
	}

	/**
	 * Start address of each row, filled by refresh from start up to but not including end, in
	 * steps of ONELINE_COUNT.
	 */
	List<Integer> memoryList = new ArrayList<Integer>();
	public MemoryDetailContainer(View v, ViewChangeObserver observer) {
		super(v, observer);
		listView = (ListView) v.findViewById(R.id.MemoryListView);
		listView.setAdapter(memoryAdapter);
		hexInputContainer = v.findViewById(R.id.hexInputContainer);
		addressView = (TextView) v.findViewById(R.id.SaveAddress);
		valueView = (TextView) v.findViewById(R.id.MemoryValue);
		inputValueView = (TextView) v.findViewById(R.id.InputValue);
		//bind event
		v.findViewById(R.id.kKey0).setOnClickListener(this);
		v.findViewById(R.id.kKey1).setOnClickListener(this);
		v.findViewById(R.id.kKey2).setOnClickListener(this);
		v.findViewById(R.id.kKey3).setOnClickListener(this);
		v.findViewById(R.id.kKey4).setOnClickListener(this);
		v.findViewById(R.id.kKey5).setOnClickListener(this);
		v.findViewById(R.id.kKey6).setOnClickListener(this);
		v.findViewById(R.id.kKey7).setOnClickListener(this);
		v.findViewById(R.id.kKey8).setOnClickListener(this);
		v.findViewById(R.id.kKey9).setOnClickListener(this);
		v.findViewById(R.id.kKeyA).setOnClickListener(this);
		v.findViewById(R.id.kKeyB).setOnClickListener(this);
		v.findViewById(R.id.kKeyC).setOnClickListener(this);
		v.findViewById(R.id.kKeyD).setOnClickListener(this);
		v.findViewById(R.id.kKeyE).setOnClickListener(this);
		v.findViewById(R.id.kKeyF).setOnClickListener(this);
		v.findViewById(R.id.kCancel).setOnClickListener(this);
		v.findViewById(R.id.kCheck).setOnClickListener(this);
		v.findViewById(R.id.kMinus).setOnClickListener(this);
		v.findViewById(R.id.kAdd).setOnClickListener(this);
		v.findViewById(R.id.kDel).setOnClickListener(this);
		v.findViewById(R.id.kSave).setOnClickListener(this);
		
		hexModeView = (ImageView) v.findViewById(R.id.kSwitchMode);
		hexModeView.setOnClickListener(this);
		// Starts in hex mode: one-byte steps, CHAR writes and the hex key block enabled.
		switchToHexMode(true);
	}

	/**
	 * Steps back by moveOffset only while the result stays at or above start; in int mode, start+4
	 * moves to start, but start+3 stays put.
	 */
	private void onPrev(){
		if (currentFocusAddress >= addressDetail.start + moveOffset) {
			currentFocusAddress = currentFocusAddress - moveOffset;
			updateAddress();
			memoryAdapter.notifyDataSetChanged();
			int line = (currentFocusAddress - addressDetail.start)
					/ ONELINE_COUNT;

			// Scrolls only when the focus crossed into another row.
			if (focusLine != line) {
				refreshPrevLine(line);
				focusLine = line;
			}
		}
	}
	
	/**
	 * Scrolls the target row to the top unless it is already shown. Visible children are scanned
	 * top-down: one with a smaller position than the target returns without scrolling, while the
	 * target being clipped at the top breaks out and forces the scroll.
	 */
	private void refreshPrevLine(int line) {
		for (int i = 0; i < listView.getChildCount(); i++) {
			View view = listView.getChildAt(i);
			int pos = listView.getPositionForView(view);
			if (pos >= 0) {
				if (line > pos) {
					return;
				} else if (line == pos && view.getTop() < 0) {
					break;
				}
			}
		}
		listView.setSelectionFromTop(line, 0);
	}
	
	private void onNext(){
		// Advances only while the new focus stays below end; with end 0x1014 in int mode, 0x100C
		// moves to 0x1010, but 0x1010 stays.
		if (currentFocusAddress < addressDetail.end - moveOffset) {
			currentFocusAddress = currentFocusAddress + moveOffset;
			updateAddress();
			memoryAdapter.notifyDataSetChanged();
			int line = (currentFocusAddress - addressDetail.start)
					/ ONELINE_COUNT;

			if (focusLine != line) {
				refreshNextLine(line);
				focusLine = line;
			}
		}
	}
	
	/**
	 * Scrolls down by one row when the target is clipped at the bottom or lies below every visible
	 * child, since last ends as the first visible position. With rows 10 to 15 on screen, target
	 * 16 puts row 11 at the top. A visible child past the target, or a fully shown target, returns
	 * without scrolling.
	 */
	private void refreshNextLine(int line) {
		int last = memoryList.size() - 1;
		for (int i = 0; i < listView.getChildCount(); i++) {
			View view = listView.getChildAt(i);
			int p = listView.getPositionForView(view);
			if (p >= 0) {
				if (line < p) {
					return;
				}
				last = Math.min(last, p);
				if (line == p) {
					if (view.getBottom() > listView.getHeight()) {
						break;
					}
					return;
				}
			}
		}
		listView.setSelectionFromTop(last + 1, 0);
	}
	
	/**
	 * Writes the pending entry as inputMode data at the focus, clears it and moves to the next
	 * cell; an empty entry does nothing.
	 */
	private void onNumberInput(){
		if (!ValueContainer.isEmpty(inputValue)) {
			NativeUtil.setValue(currentFocusAddress , inputValue.getValue(), inputMode);
			inputValue = null;
			memoryAdapter.notifyDataSetChanged();
			onNext();
		}
	}

	/**
	 * updateAddress runs after the mode change, so entering int mode also snaps the focus to its
	 * word.
	 */
	private void switchToHexMode(boolean hex) {
		if (hex) {
			moveOffset = 1;
			inputMode = EnumInputMode.CHAR;
			hexModeView.setImageResource(R.drawable.icon_hex_mode);
		} else {
			moveOffset = 4;
			inputMode = EnumInputMode.INT;
			hexModeView.setImageResource(R.drawable.icon_int_mode);
		}
		updateAddress();
		memoryAdapter.notifyDataSetChanged();
		hexInputContainer.setEnabled(hex);
	}

	private Integer oldValue = null;
	/**
	 * Reads the 4-byte word that holds the focus and shows either one byte of it or the whole int.
	 * In hex mode, focus 0x1006 gives offset 2, reads 0x1004, shifts right 16 bits and keeps the
	 * low byte. In int mode the focus itself moves down to the word start, so later steps of 4
	 * stay aligned. A null read shows "??" and leaves the focus unaligned.
	 */
	final void updateAddress(){
		int offset = currentFocusAddress % 4;
		int address = currentFocusAddress - offset;
		int[] value = NativeUtil.nativeGetValue(address);
		if (value == null) {
			valueView.setText("??");
		} else {
			oldValue = value[0];
			if (inputMode == EnumInputMode.CHAR) {
				valueView.setText(String.format("0x%x", oldValue >> (offset * 8) & 0xFF));
			} else if (inputMode == EnumInputMode.INT) {
				valueView.setText(oldValue + "");
				currentFocusAddress = address;
			}
		}
		// Shown after the INT snap, so the label names the focus that a write goes to.
		addressView.setText(String.format("0x%x:", currentFocusAddress));
	}

	private ValueContainer inputValue;
	/**
	 * Hex mode shows the entry as hex digits; other modes show it as decimal text via
	 * ValueContainer.toString.
	 */
	private void updateInputValue(){
		if (ValueContainer.isEmpty(inputValue)) {
			inputValueView.setText(null);
		} else if (inputMode == EnumInputMode.CHAR) {
			inputValueView.setText(Integer.toHexString(inputValue.value));
		} else {
			inputValueView.setText(inputValue.toString());
		}
	}
	
	@Override
	public void onClick(View v) {
		int key = -1;
		switch (v.getId()) {
		case R.id.kCancel:
			onCancel();
			break;
		case R.id.kSave:
			// Hands onAddressSaved a new AddressDetail with the focused address, this range and
			// the current mode.
			onAddressSaved(new AddressDetail(currentFocusAddress, addressDetail.start, addressDetail.end, inputMode, null));
			break;
		case R.id.kSwitchMode:
			// moveOffset 1 means hex mode is active, so this flips to int mode and back; a
			// half-typed entry is dropped so its digits are not read in the other base.
			switchToHexMode(moveOffset != 1);
			inputValue = null;
			updateInputValue();
			break;
		case R.id.kMinus:
			onPrev();
			break;
		case R.id.kAdd:
			onNext();
			break;
			
		case R.id.kCheck:
			onNumberInput();
			updateInputValue();
			break;
		case R.id.kDel:
			// Removes the last typed digit: in hex 0x3A becomes 0x3, in decimal 123 becomes 12.
			if (!ValueContainer.isEmpty(inputValue)) {
				if (inputMode == EnumInputMode.CHAR) {
					inputValue.value = inputValue.value >> 4;
				} else {
					inputValue.value = inputValue.value / 10;
				}
				updateInputValue();
			}
			break;
			
			
		case R.id.kKey1:
			key = 1;
			break;
		case R.id.kKey2:
			key = 2;
			break;
		case R.id.kKey3:
			key = 3;
			break;
		case R.id.kKey4:
			key = 4;
			break;
		case R.id.kKey5:
			key = 5;
			break;
		case R.id.kKey6:
			key = 6;
			break;
		case R.id.kKey7:
			key = 7;
			break;
		case R.id.kKey8:
			key = 8;
			break;
		case R.id.kKey9:
			key = 9;
			break;
		case R.id.kKeyA:
			// A to F count only in hex mode; elsewhere they yield -1 and are ignored below.
			key = EnumInputMode.CHAR == inputMode ? 10 : -1;
			break;
		case R.id.kKeyB:
			key = EnumInputMode.CHAR == inputMode ? 11 : -1;
			break;
		case R.id.kKeyC:
			key = EnumInputMode.CHAR == inputMode ? 12 : -1;
			break;
		case R.id.kKeyD:
			key = EnumInputMode.CHAR == inputMode ? 13 : -1;
			break;
		case R.id.kKeyE:
			key = EnumInputMode.CHAR == inputMode ? 14 : -1;
			break;
		case R.id.kKeyF:
			key = EnumInputMode.CHAR == inputMode ? 15 : -1;
			break;
		case R.id.kKey0:
			key = 0;
			break;
		}

		// The first digit starts a new entry. In hex mode the second digit completes a byte and
		// writes it at once, so keys 3 then A write 0x3A and move on; decimal modes keep appending
		// until Check.
		if (key >= 0) {
			// input number
			if (ValueContainer.isEmpty(inputValue)) {
				inputValue = new ValueContainer();
				inputValue.value = key;
			} else if (inputMode == EnumInputMode.CHAR) {
				inputValue.value = (inputValue.value << 4) + key;
				onNumberInput();
			} else if (inputMode == EnumInputMode.SHORT) {
				inputValue.value = inputValue.value * 10 + key;
			} else {
				inputValue.value = inputValue.value * 10 + key;
			}
			
			updateInputValue();
		}
	}

	/**
	 * Rows for start 0x1000 and end 0x1014 are 0x1000, 0x1008 and 0x1010. focusLine is computed
	 * after updateAddress, which may align the focus in int mode, and that row is scrolled to the
	 * top.
	 */
	public void refresh(AddressDetail data) {
		addressDetail = data;
		memoryList.clear();
		for (int i = addressDetail.start; i < addressDetail.end; i += ONELINE_COUNT) {
			memoryList.add(i);
		}
		currentFocusAddress = data.address;
		updateAddress();
		memoryAdapter.notifyDataSetChanged();
		focusLine = (currentFocusAddress - addressDetail.start) / ONELINE_COUNT;
		listView.setSelectionFromTop(focusLine, 0);
	}
}
