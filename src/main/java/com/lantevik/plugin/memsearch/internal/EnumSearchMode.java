/*
 * The four search modes, passed to observers when the search mode changes.
 */
package com.lantevik.plugin.memsearch.internal;

public enum EnumSearchMode {
    EXACT,
    BLUR,
    COMBINE,
    ANTI
}
