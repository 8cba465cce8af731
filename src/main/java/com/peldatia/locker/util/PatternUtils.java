package com.peldatia.locker.util;

import com.peldatia.locker.widget.security.PatternView;

import java.util.List;

public class PatternUtils {
	/**
	 * Cell numbers 1 to 9, row by row from the top left, joined in drawing order, e.g. "1-5-9-6".
	 */
	public static String patternToString(List<PatternView.Cell> pattern) {
		StringBuilder result = new StringBuilder();
		for (PatternView.Cell cell : pattern) {
			if (result.length() > 0) {
				result.append('-');
			}
			// Row 1, column 2 gives 1 * 3 + 2 + 1 = 6. An empty list gives an empty string.
			result.append(cell.getRow() * 3 + cell.getColumn() + 1);
		}
		return result.toString();
	}
}
