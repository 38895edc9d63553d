package com.lantevik.plugin.memsearch.internal;

import com.lantevik.plugin.memsearch.container.BaseContainer;

/**
 * Callbacks raised by the plugin's views. Each AddressDetail is passed by reference, so field
 * changes an implementation makes are seen by whoever holds that object.
 */
public interface ViewChangeObserver {
    /**
     * Called when switching view.
     */
    void onSwitchView(BaseContainer.ViewContainer view);

    /**
     * Called when close this plugin.
     */
    void onClose();

    /**
     * Save an address to list view
     */
    void onAddressSaved(AddressDetail addressDetail);

    /**
     * Open address editor for the input addressDetail.
     */
    void onAddressEdit(AddressDetail addressDetail);

    /**
     * Called when minimum window.
     */
    void onMinimum();

    /**
     * Called when user click cancel.
     */
    void onCancel();

    /**
     * Called when user change search engine's mode.
     */
    void onSearchModeChanged(EnumSearchMode mode);

    /**
     * Called when user show memory detail by one address.
     */
    void onShowMemoryDetail(AddressDetail addressDetail);

    /**
     * Called when data mode changed in search engine.
     */
    void onInputModeChanged(EnumInputMode inputMode);
}
