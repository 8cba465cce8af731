/*
 * Returns a new font for a case-insensitive name match, or null for any other name, null included.
 */
package com.peldatia.locker.widget.clock;

public class VectorDigitFontFactory {
	public static VectorDigitFont getFontClass(String font){
		if("helvetica".equalsIgnoreCase(font)){
			return new VectorDigitClockHelvetica();
		}
		if("futura".equalsIgnoreCase(font)){
			return new VectorDigitClockFutura();
		}
		return null;
	}
}
