/*
 * Base for the plugin's panels: it holds a panel's root View and an optional ViewChangeObserver.
 * It gives subclasses a context, visibility toggling, UI-thread posting and a set of protected
 * event methods that forward to the observer.
 */
package com.lantevik.plugin.memsearch.container;

import android.content.Context;
import android.view.View;

import com.lantevik.plugin.memsearch.internal.AddressDetail;
import com.lantevik.plugin.memsearch.internal.EnumInputMode;
import com.lantevik.plugin.memsearch.internal.EnumSearchMode;
import com.lantevik.plugin.memsearch.internal.ViewChangeObserver;

public class BaseContainer {

    /**
     * Panels and dialogs that a container can ask the observer to switch to through onSwitchView.
     */
    public enum ViewContainer {
        SearchView,
        MemoryView,
        ResultView,
        InputModeDialog,
        SearchModeDialog,
        SaveAddressDialog
    }

    protected View rootView;
    /**
     * May be null; every forwarding method below checks it, so a container built without an
     * observer drops its events.
     */
    protected ViewChangeObserver observer;

    public BaseContainer(View rootView, ViewChangeObserver observer) {
        this.rootView = rootView;
        this.observer = observer;
    }

    protected Context getContext() {
        return rootView.getContext();
    }

    /**
     * True only for VISIBLE; a panel hidden by setVisible(false) is GONE and reports false.
     */
    public boolean getVisible() {
        return this.rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Each on* method passes its event straight to the observer with the same arguments, or does
     * nothing when no observer was given.
     */
    protected void onAddressEdit(AddressDetail address) {
        if (observer != null) {
            observer.onAddressEdit(address);
        }
    }

    protected void onAddressSaved(AddressDetail address) {
        if (observer != null) {
            observer.onAddressSaved(address);
        }
    }

    protected void onCancel() {
        if (observer != null) {
            observer.onCancel();
        }
    }

    protected void onClose() {
        if (observer != null) {
            observer.onClose();
        }
    }

    protected void onInputModeChanged(EnumInputMode inputMode) {
        if (observer != null) {
            observer.onInputModeChanged(inputMode);
        }
    }

    protected void onMinimum() {
        if (observer != null) {
            observer.onMinimum();
        }
    }

    protected void onSearchModeChanged(EnumSearchMode searchMode) {
        if (observer != null) {
            observer.onSearchModeChanged(searchMode);
        }
    }

    protected void onShowMemoryDetail(AddressDetail address) {
        if (observer != null) {
            observer.onShowMemoryDetail(address);
        }
    }

    protected void onSwitchView(ViewContainer view) {
        if(observer != null) {
            observer.onSwitchView(view);
        }
    }

    /**
     * Queues the runnable on the root view's message queue, so work from a background thread can
     * touch views on the UI thread.
     */
    protected void post(Runnable runnable) {
        this.rootView.post(runnable);
    }

    /**
     * Hiding uses GONE, so the panel also gives up its layout space.
     */
    public void setVisible(boolean visible) {
        this.rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
