/*
 * Inflates all six panel layouts into one FrameLayout, which show() adds to the WindowManager as a
 * floating window, and keeps each panel's wrapper in an EnumMap keyed by ViewContainer. showPanel
 * makes exactly the panel for one key visible and records it as current. The panels report back
 * through the ViewChangeObserver callbacks: a switch pushes the shown panel onto openedFrom, and
 * cancel pops it, falling back to the search panel when the stack is empty. Minimize only hides
 * the view, while close removes the window, so the added flag keeps adds and removes paired.
 * Callbacks that carry data reach the panel that needs it through one of the four kept panel
 * fields.
 */
package com.lantevik.plugin.memsearch;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lantevik.plugin.memsearch.container.BaseContainer;
import com.lantevik.plugin.memsearch.container.BaseContainer.ViewContainer;
import com.lantevik.plugin.memsearch.container.InputModeDialogContainer;
import com.lantevik.plugin.memsearch.container.MemoryDetailContainer;
import com.lantevik.plugin.memsearch.container.SaveAddressContainer;
import com.lantevik.plugin.memsearch.container.SavedResultContainer;
import com.lantevik.plugin.memsearch.container.SearchModeDialogContainer;
import com.lantevik.plugin.memsearch.container.SearchViewContainer;
import com.lantevik.plugin.memsearch.internal.AddressDetail;
import com.lantevik.plugin.memsearch.internal.EnumInputMode;
import com.lantevik.plugin.memsearch.internal.EnumSearchMode;
import com.lantevik.plugin.memsearch.internal.ViewChangeObserver;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

/**
 * The plugin's start: the host creates it with its Activity and calls show(). It holds the six
 * panels in one floating window over the game and, as their observer, joins them: one panel shows
 * at a time, and cancel returns to the panel that the current one was opened from.
 */
public class PluginEntry implements ViewChangeObserver {

    /**
     * The most recently constructed entry; getInstance returns null until a constructor has run.
     */
    private static PluginEntry instance;

    public static PluginEntry getInstance() {
        return instance;
    }

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final FrameLayout windowView;
    /**
     * True only between the addView in show and the removeView in onClose, so neither is called
     * twice in a row.
     */
    private boolean added = false;

    /**
     * An EnumMap iterates in the enum's declaration order, so showPanel visits the panels in that
     * order whatever order they were put in.
     */
    private final Map<ViewContainer, BaseContainer> panels = new EnumMap<ViewContainer, BaseContainer>(ViewContainer.class);
    /**
     * The panels that the shown one was opened from, the latest first.
     */
    private final Deque<ViewContainer> openedFrom = new ArrayDeque<ViewContainer>();
    /**
     * The panel that showPanel last made visible; onSwitchView compares against it before pushing.
     */
    private ViewContainer current;

    private final SearchViewContainer searchView;
    private final SavedResultContainer savedResult;
    private final SaveAddressContainer saveAddress;
    private final MemoryDetailContainer memoryDetail;

    public PluginEntry(Context context) {
        // Set first: the save dialog asks for the instance as soon as it is hidden.
        instance = this;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The window starts not focusable, so key input stays with the game until
        // enableKeypadFocus clears the flag; without focus Android also lets touches outside the
        // window pass to the windows behind it.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With TOP and START gravity the window's x and y count from the top-left corner; both
        // stay at 0 here.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        // The panels are light whatever the game's theme is, so their text stays readable.
        windowView = new FrameLayout(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light));

        // Each inflate has already attached the layout to windowView; only these four wrappers are
        // kept in fields, because later callbacks forward to them, while the two dialogs are
        // reached only through the map.
        searchView = new SearchViewContainer(inflate(R.layout.search_view), this);
        savedResult = new SavedResultContainer(inflate(R.layout.saved_result_view), this);
        saveAddress = new SaveAddressContainer(inflate(R.layout.save_address_dialog), this);
        memoryDetail = new MemoryDetailContainer(inflate(R.layout.memory_view), this);
        panels.put(ViewContainer.SearchView, searchView);
        panels.put(ViewContainer.ResultView, savedResult);
        panels.put(ViewContainer.SaveAddressDialog, saveAddress);
        panels.put(ViewContainer.MemoryView, memoryDetail);
        panels.put(ViewContainer.InputModeDialog,
                new InputModeDialogContainer(inflate(R.layout.input_mode_dialog), this));
        panels.put(ViewContainer.SearchModeDialog,
                new SearchModeDialogContainer(inflate(R.layout.search_mode_dialog), this));
        // The search panel is shown before the window is added; openedFrom starts empty, so a
        // cancel here also lands on SearchView.
        showPanel(ViewContainer.SearchView);
    }

    private View inflate(int layout) {
        // Inflating against windowView without attaching resolves the layout's params for a
        // FrameLayout; addView then stacks every panel in the same frame.
        View view = LayoutInflater.from(windowView.getContext()).inflate(layout, windowView, false);
        windowView.addView(view);
        return view;
    }

    private void showPanel(ViewContainer view) {
        current = view;
        // Exactly one setVisible(true) per call: showPanel(MemoryView) hides the other five
        // panels.
        for (Map.Entry<ViewContainer, BaseContainer> panel : panels.entrySet()) {
            panel.getValue().setVisible(panel.getKey() == view);
        }
    }

    /**
     * Adds the floating window, or shows it again after a minimize.
     */
    public void show() {
        // Visibility is reset before the added check, so show() after onMinimum reveals the
        // still-attached window instead of adding it a second time.
        windowView.setVisibility(View.VISIBLE);
        if (!added) {
            windowManager.addView(windowView, layoutParams);
            added = true;
        }
    }

    /**
     * Lets the window take keyboard focus, so that the save dialog's fields can take typing.
     */
    public void enableKeypadFocus(boolean enable) {
        if (enable) {
            // The same layoutParams object is later handed to addView, so a change made while the
            // window isn't added still takes effect when show() runs.
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (added) {
            windowManager.updateViewLayout(windowView, layoutParams);
        }
    }

    @Override
    public void onSwitchView(ViewContainer view) {
        // Switching to the panel already shown pushes nothing, so a cancel never returns to the
        // panel it leaves.
        if (view != current) {
            openedFrom.push(current);
        }
        showPanel(view);
    }

    @Override
    public void onClose() {
        if (added) {
            windowManager.removeView(windowView);
            added = false;
        }
    }

    @Override
    public void onAddressSaved(AddressDetail addressDetail) {
        savedResult.onAddressSaved(addressDetail);
    }

    @Override
    public void onAddressEdit(AddressDetail addressDetail) {
        // The dialog is filled before it is shown; because the switch pushes the calling panel,
        // cancel returns to it.
        saveAddress.onAddressEdit(addressDetail);
        onSwitchView(ViewContainer.SaveAddressDialog);
    }

    @Override
    public void onMinimum() {
        // GONE keeps the window attached and leaves current and openedFrom unchanged; show()
        // restores the same panel.
        windowView.setVisibility(View.GONE);
    }

    @Override
    public void onCancel() {
        // Example: SearchView to ResultView pushes SearchView, then to SaveAddressDialog pushes
        // ResultView; cancel shows ResultView, then SearchView, and a third cancel finds the stack
        // empty and stays on SearchView. showPanel is called directly so that going back pushes
        // nothing.
        showPanel(openedFrom.isEmpty() ? ViewContainer.SearchView : openedFrom.pop());
    }

    @Override
    public void onSearchModeChanged(EnumSearchMode mode) {
        searchView.switchSearchMode(mode);
    }

    @Override
    public void onShowMemoryDetail(AddressDetail addressDetail) {
        memoryDetail.refresh(addressDetail);
        onSwitchView(ViewContainer.MemoryView);
    }

    @Override
    public void onInputModeChanged(EnumInputMode inputMode) {
        searchView.switchInputMode(inputMode);
    }
}
