/*
 * Public, non-final key codes for the digit keys, equal to the character codes of '0' to '9', plus
 * the platform keyboard's delete code.
 */
package com.ixrarex.statcalc;

import android.inputmethodservice.Keyboard;

public class KeyCodes {
	public static int DIGIT_1 = 49;
	public static int DIGIT_2 = 50;
	public static int DIGIT_3 = 51;
	public static int DIGIT_4 = 52;
	public static int DIGIT_5 = 53;
	public static int DIGIT_6 = 54;
	public static int DIGIT_7 = 55;
	public static int DIGIT_8 = 56;
	public static int DIGIT_9 = 57;
	public static int DIGIT_0 = 48;
	public static int DELETE_CODE = Keyboard.KEYCODE_DELETE;

	/**
	 * Builds a new array on each call, ordered 1 to 9 and then 0.
	 */
	public static int[] getDigitCodes() {
		return new int[]{DIGIT_1, DIGIT_2, DIGIT_3, DIGIT_4, DIGIT_5, DIGIT_6, DIGIT_7, DIGIT_8, DIGIT_9, DIGIT_0};
	}
}
