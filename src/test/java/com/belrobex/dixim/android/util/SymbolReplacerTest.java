/*
 * Checks that SymbolReplacer.replace turns broadcast symbol characters into bracketed text and
 * swaps one character, that strip drops them, and that null becomes an empty string.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SymbolReplacerTest {

    @Test
    public void broadcastSymbolsBecomeTextOrAreStripped() {
        String title = "\ue0f8\u30cb\u30e5\u30fc\u30b9\ue0fe 7\u301c9";
        assertEquals("[HV]\u30cb\u30e5\u30fc\u30b9[\u5b57] 7\uff5e9", SymbolReplacer.replace(title));
        assertEquals("\u30cb\u30e5\u30fc\u30b9 79", SymbolReplacer.strip(title));
        assertEquals("", SymbolReplacer.replace(null));
    }
}
