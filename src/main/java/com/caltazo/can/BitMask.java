/*
 * Sets bits endPos through beginPos inclusive in a long; reversed bounds give 0.
 */
package com.caltazo.can;

public class BitMask {

	public static long getMask(int beginPos, int endPos) {
		long mask = 0;
		for (int index = beginPos; index >= endPos; index--) {
			mask |= (((long) 1) << index);
		}

		return mask;
	}
}
