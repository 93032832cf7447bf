package com.belrobex.dixim.android.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts characters from the Unicode private use area to displayable text.
 */
public final class SymbolReplacer {

	/**
	 * Created eagerly. The map is unmodifiable and never changes after construction.
	 */
	private static SymbolReplacer INSTANCE = new SymbolReplacer();
	private final Map< Character, String > symbolMap;

	private SymbolReplacer() {
		symbolMap = Collections.unmodifiableMap(buildSymbolMap());
	}

	// @brief Apply symbolMap to all instances in 'input' and return the result.
	private String applyMappings(String input) {
		// Null and empty input both give "", so callers never receive null.
		if (input == null || input.equals("")) {
			return "";
		}
		StringBuilder output = new StringBuilder();
		int n = input.length();
		for (int i = 0; i < n; i++) {
			// Works per UTF-16 char. All keys are single BMP chars, so surrogate pairs pass
			// through unchanged.
			Character unicodeSymbol = input.charAt(i);
			String symbolicString = symbolMap.get(unicodeSymbol);
			if (symbolicString == null) {
				output.append(unicodeSymbol);
			} else {
				output.append(symbolicString);
			}
		}
		return output.toString();
	}

	// @brief Create a map of all the keys to their symbolic (string) meaning.
	@SuppressWarnings("serial")
	private Map< Character, String > buildSymbolMap() {
		// The double-brace initializer makes an anonymous HashMap subclass, hence the serial
		// warning suppression. It is wrapped as unmodifiable by the constructor.
		return new HashMap< Character, String >() {
			{
				put('\ue0f8', "[HV]");
				put('\ue0f9', "[SD]");
				put('\ue0fa', "[\uff30]");
				put('\ue0fb', "[\uff37]");
				put('\ue0fc', "[MV]");
				put('\ue0fd', "[\u624b]");
				put('\ue0fe', "[\u5b57]");
				put('\ue0ff', "[\u53cc]");
				put('\ue180', "[\u30c7]");
				put('\ue181', "[\uff33]");
				put('\ue182', "[\u4e8c]");
				put('\ue183', "[\u591a]");
				put('\ue184', "[\u89e3]");
				put('\ue185', "[SS]");
				put('\ue186', "[\uff22]");
				put('\ue187', "[\uff2e]");
				put('\ue188', "\u25a0");
				put('\ue189', "\u25cf");
				put('\ue18a', "[\u5929]");
				put('\ue18b', "[\u4ea4]");
				put('\ue18c', "[\u6620]");
				put('\ue18d', "[\u7121]");
				put('\ue18e', "[\u6599]");
				put('\ue18f', "[\u9375]");
				put('\ue190', "[\u524d]");
				put('\ue191', "[\u5f8c]");
				put('\ue192', "[\u518d]");
				put('\ue193', "[\u65b0]");
				put('\ue194', "[\u521d]");
				put('\ue195', "[\u7d42]");
				put('\ue196', "[\u751f]");
				put('\ue197', "[\u8ca9]");
				put('\ue198', "[\u58f0]");
				put('\ue199', "[\u5439]");
				put('\ue19a', "[PPV]");
				put('\ue19b', "(\u79d8)");
				put('\ue19c', "(\u4ed6)");
				put('\ue2ca', "No.");
				put('\ue2f0', "!?");
				// Wave dash to fullwidth tilde.
				put('\u301c', "\uff5e");
			}
		};
	}

	/**
	 * Characters that are not keys are copied unchanged.
	 */
	public static String replace(String s) {
		return SymbolReplacer.getInstance().applyMappings( s );
	}

	public static SymbolReplacer getInstance() {
		return INSTANCE;
	}

	/**
	 * Every key is removed, including the wave dash, which replace() converts instead of dropping.
	 */
	public static String strip(String s) {
		return SymbolReplacer.getInstance().removeSymbols( s );
	}

	// Return 'input' with all mapped symbols removed.  (Unlike applyMappings,
	// which converts the symbols to text representations, this removes the
	// symbols entirely.)
	private String removeSymbols(String input) {
		if (input == null || input.equals("")) {
			return "";
		}
		StringBuilder output = new StringBuilder();
		int n = input.length();
		for (int i = 0; i < n; i++) {
			Character c = input.charAt(i);
			String replacementValue = symbolMap.get(c);
			if (replacementValue == null) {
				output.append(c);
			}
		}
		return output.toString();
	}

}
