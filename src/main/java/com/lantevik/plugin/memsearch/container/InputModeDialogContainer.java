/*
 * Dialog for choosing the input mode: tapping the int, short or char row checks that row's radio
 * button, reports the mode to the observer and then closes the dialog through onCancel. The
 * remaining button closes it without a change.
 */
package com.lantevik.plugin.memsearch.container;

import android.view.View;
import android.widget.RadioButton;

import com.lantevik.plugin.memsearch.R;
import com.lantevik.plugin.memsearch.internal.EnumInputMode;
import com.lantevik.plugin.memsearch.internal.ViewChangeObserver;

import java.util.HashMap;
import java.util.Iterator;

public class InputModeDialogContainer extends BaseContainer implements View.OnClickListener {


    /**
     * Maps each of the three modes to its radio button so setInputMode can find the one to check.
     */
    private HashMap<EnumInputMode, RadioButton> btnMap = new HashMap<EnumInputMode, RadioButton>();
    private RadioButton intRadio;
    private RadioButton shortRadio;
    private RadioButton charRadio;

    public InputModeDialogContainer(View rootView, ViewChangeObserver observer) {
        super(rootView, observer);

        intRadio = (RadioButton) rootView.findViewById(R.id.rb_int);
        shortRadio = (RadioButton) rootView.findViewById(R.id.rb_short);
        charRadio = (RadioButton) rootView.findViewById(R.id.rb_char);

        // Clicks are taken on the rows, not on the radio buttons, so the check state is set by
        // hand in setInputMode.
        rootView.findViewById(R.id.rll_int).setOnClickListener(this);
        rootView.findViewById(R.id.rll_short).setOnClickListener(this);
        rootView.findViewById(R.id.rll_char).setOnClickListener(this);
        rootView.findViewById(R.id.bt_get_auto_start).setOnClickListener(this);

        btnMap.put(EnumInputMode.CHAR, charRadio);
        btnMap.put(EnumInputMode.INT, intRadio);
        btnMap.put(EnumInputMode.SHORT, shortRadio);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.bt_get_auto_start) {
            onCancel();
        } else {
            if (id == R.id.rll_char) {
                setInputMode(EnumInputMode.CHAR);
            } else if (id == R.id.rll_short) {
                setInputMode(EnumInputMode.SHORT);
            } else if (id == R.id.rll_int) {
                setInputMode(EnumInputMode.INT);
            } else {
                // An unknown id returns without closing the dialog.
                return;
            }

            onCancel();
        }
    }

    public void setInputMode(EnumInputMode mode) {

        // Unchecks every button before checking one, which keeps exactly one checked.
        Iterator<RadioButton> iterator = btnMap.values().iterator();

        while (iterator.hasNext()) {
            RadioButton b = iterator.next();
            b.setChecked(false);
        }

        // mode must be CHAR, SHORT or INT; any other mode gets null from the map.
        RadioButton button = btnMap.get(mode);
        button.setChecked(true);

        // The observer is told even when the mode did not change.
        onInputModeChanged(mode);
    }
}
