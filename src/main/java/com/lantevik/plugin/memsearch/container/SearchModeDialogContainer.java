/*
 * Lets the user pick one of four search modes in a dialog. Each mode is paired with its radio
 * button in btnMap. Tapping a mode's row checks that button alone, reports the mode through
 * onSearchModeChanged and closes the dialog; the cancel button only closes it.
 */
package com.lantevik.plugin.memsearch.container;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;

import com.lantevik.plugin.memsearch.R;
import com.lantevik.plugin.memsearch.internal.EnumSearchMode;
import com.lantevik.plugin.memsearch.internal.ViewChangeObserver;

import java.util.HashMap;

public class SearchModeDialogContainer extends BaseContainer implements OnClickListener {

    private RadioButton antiRadio;
    private RadioButton blurRadio;
    private RadioButton combineRadio;
    private RadioButton exactRadio;
    /**
     * Filled with the four modes in the constructor, so setSearchMode can find the button to
     * check.
     */
    private HashMap<EnumSearchMode, RadioButton> btnMap = new HashMap<EnumSearchMode, RadioButton>();

    public SearchModeDialogContainer(View contentView, ViewChangeObserver observer) {
        super(contentView, observer);

        antiRadio = (RadioButton) contentView.findViewById(R.id.rb_anti);
        blurRadio = (RadioButton) contentView.findViewById(R.id.rb_fuzzy);
        combineRadio = (RadioButton) contentView.findViewById(R.id.rb_group);
        exactRadio = (RadioButton) contentView.findViewById(R.id.rb_exact);

        contentView.findViewById(R.id.ll_fuzzy).setOnClickListener(this);
        contentView.findViewById(R.id.ll_group).setOnClickListener(this);
        contentView.findViewById(R.id.ll_exact).setOnClickListener(this);
        contentView.findViewById(R.id.ll_anti).setOnClickListener(this);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);

        btnMap.put(EnumSearchMode.ANTI, antiRadio);
        btnMap.put(EnumSearchMode.BLUR, blurRadio);
        btnMap.put(EnumSearchMode.COMBINE, combineRadio);
        btnMap.put(EnumSearchMode.EXACT, exactRadio);

    }

    /**
     * Clears all four buttons before checking one, so exactly one of them ends up checked. The
     * mode must be one of the four keys in btnMap. The change is reported on every call, even when
     * the mode is the same.
     */
    public void setSearchMode(EnumSearchMode mode) {
        for (RadioButton btn : btnMap.values()) {
            btn.setChecked(false);
        }

        RadioButton btn = btnMap.get(mode);
        btn.setChecked(true);
        onSearchModeChanged(mode);
    }

    @Override
    public void onClick(View v) {
        // Each mode row selects its mode and then closes the dialog; cancel closes it with the
        // mode unchanged.
        switch (v.getId()) {
            case R.id.btn_cancel:
                onCancel();
                break;
            case R.id.ll_exact:
                setSearchMode(EnumSearchMode.EXACT);
                onCancel();
                break;
            case R.id.ll_fuzzy:
                setSearchMode(EnumSearchMode.BLUR);
                onCancel();
                break;
            case R.id.ll_group:
                setSearchMode(EnumSearchMode.COMBINE);
                onCancel();
                break;
            case R.id.ll_anti:
                setSearchMode(EnumSearchMode.ANTI);
                onCancel();
                break;
        }
    }
}
