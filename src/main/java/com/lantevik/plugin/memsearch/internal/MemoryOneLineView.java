package com.lantevik.plugin.memsearch.internal;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantevik.plugin.memsearch.NativeUtil;
import com.lantevik.plugin.memsearch.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One row of the memory view. Its children are its cells: the first shows the row's start
 * address, the next ones a byte each in hex, with the focused cell and the entry's own address
 * marked. Tapping a byte hands its address to the listener.
 */
public class MemoryOneLineView extends LinearLayout {

    public interface OnClickFocusListener {
        void onClick(int address);
    }

    private OnClickFocusListener onClickFocusListener;

    public MemoryOneLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickFocusListener(OnClickFocusListener listener) {
        onClickFocusListener = listener;
    }

    /**
     * Shows count bytes from lineAddress. The focus is one byte in CHAR mode and the four bytes of
     * the focused int in INT mode.
     */
    public void setAddress(int lineAddress, int baseAddress, int focusAddress, int count, EnumInputMode inputMode,
            boolean reserved) {
        // The row needs at least count + 1 children; child 1 + i shows the byte at lineAddress +
        // i.
        TextView addressView = (TextView) getChildAt(0);
        addressView.setText(String.format("%08X", lineAddress));
        // Any mode but INT, SHORT included, focuses a single byte.
        int focusWidth = inputMode == EnumInputMode.INT ? 4 : 1;
        int focusColor = getResources().getColor(R.color.memory_focus);
        int baseColor = getResources().getColor(R.color.memory_base);
        ByteBuffer word = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
        int[] value = null;
        for (int i = 0; i < count; i++) {
            // Final, so each cell's listener reports its own address.
            final int address = lineAddress + i;
            int offset = address & 3;
            // i == 0 also covers a row starting off a word boundary: from 0x...102, the word at
            // 0x...100 is read with offset 2, and the next at 0x...104.
            if (i == 0 || offset == 0) {
                // Memory is read a 4-aligned word at a time.
                value = NativeUtil.nativeGetValue(address - offset);
                if (value != null) {
                    word.putInt(0, value[0]);
                }
            }
            TextView cell = (TextView) getChildAt(1 + i);
            // Native order both ways, so get(offset) is the byte at the word's address plus
            // offset. An unreadable word shows ?? for all its bytes.
            cell.setText(value == null ? "??" : String.format("%02X", word.get(offset)));
            int fromFocus = address - focusAddress;
            cell.setBackgroundColor(fromFocus >= 0 && fromFocus < focusWidth
                    ? focusColor : Color.TRANSPARENT);
            if (address == baseAddress) {
                cell.setTextColor(baseColor);
            } else {
                // Both branches set the colour, so a cell no longer at the base address loses its
                // mark.
                cell.setTextColor(addressView.getTextColors());
            }
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickFocusListener != null) {
                        onClickFocusListener.onClick(address);
                    }
                }
            });
        }
    }
}
