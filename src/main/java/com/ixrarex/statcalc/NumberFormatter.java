/*
 * Keeps one shared NumberFormat per display style and picks among them by notation preference and
 * magnitude. applyFormatSettings bakes the current MainActivity.roundingDecimalPlaces into their
 * patterns, so it must run before formatting and again whenever that setting changes; the getters
 * only choose an instance. Nonzero values with absolute value at most 1e-4, or values at least
 * 100000, switch to an exponent style. Output follows the default locale, so callers that re-parse
 * the text replace commas with dots.
 */
package com.ixrarex.statcalc;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NumberFormatter {

	static final String TAG = NumberFormatter.class.getSimpleName();
	/**
	 * Each format comes from the default locale and is reconfigured only if it is a DecimalFormat.
	 */
	static NumberFormat plainFormat = NumberFormat.getInstance();

	static NumberFormat exponentFormat = NumberFormat.getInstance();
	static NumberFormat scientificFormat = NumberFormat.getInstance();
	static NumberFormat engineeringFormat = NumberFormat.getInstance();
	static NumberFormat inputFormat = NumberFormat.getInstance();
	static NumberFormat normalFormat = NumberFormat.getInstance();
	static NumberFormat basicFormat = NumberFormat.getInstance();

	/**
	 * The bound is inclusive: with max 100000, both 100000 and -100000 count as out of bounds.
	 */
	public static boolean isOutOfBounds(double x, double max) {
		boolean b = Math.abs(x) >= max;
		DebugLog.log(NumberFormatter.TAG, "out of bounds? " + b + " for number : " + x);
		return b;
	}

	/**
	 * True only for 0 < |x| < 1 with |x| <= |threshold|, so 0.00005 against 1e-4 is small, while 0
	 * is not and falls through to the plain branches.
	 */
	public static boolean isSmallNumber(double x, double threshold) {
		boolean b = isSmallNonZero(x) && (Math.abs(x) <= Math.abs(threshold));

		DebugLog.log(NumberFormatter.TAG, "getIfSmallNumberThreshold threshold = " + threshold);
		DebugLog.log(NumberFormatter.TAG, "getIfSmallNumberThreshold for: " + x + " = " + b);
		return b;
	}

	public static boolean isSmallNonZero(double x) {
		double abs = Math.abs(x);
		boolean b = abs > 0 && abs < 1;
		DebugLog.log(NumberFormatter.TAG, "getIfSmallNumber " + abs + " ? " + b);

		return b;
	}

	/**
	 * Preference 1 picks scientific for small or large numbers and basic otherwise, and 4 does the
	 * same with the significant-digit patterns. Preferences 2 and 3 always pick one style, and any
	 * other number falls back to basic. Under preference 1, 123456 is scientific and 0.5 is basic.
	 */
	public static NumberFormat getFormatForNumber(double d) {
		int caseNumber = Integer.valueOf(MainActivity.prefs.getString("pref_key_notation", "1"));
		DebugLog.log(NumberFormatter.TAG, "UtilsFormat caseNumber = " + caseNumber);
		switch (caseNumber) {
			case 1:
				if (NumberFormatter.isSmallNumber(d, 1e-4)) {
					DebugLog.log(NumberFormatter.TAG, "UtilsFormat = nfForScientific small");
					return scientificFormat;
				} else if (NumberFormatter.isOutOfBounds(d, 100000)) {
					DebugLog.log(NumberFormatter.TAG, "UtilsFormat = nfForScientific big");
					return scientificFormat;
				} else {
					DebugLog.log(NumberFormatter.TAG, "UtilsFormat = nfBasic");
					return basicFormat;
				}
			case 2:
				return scientificFormat;
			case 3:
				return engineeringFormat;
			case 4:
				if (NumberFormatter.isSmallNumber(d, 1e-4)) {
					return exponentFormat;
				} else if (NumberFormatter.isOutOfBounds(d, 100000)) {
					return exponentFormat;
				} else {
					return plainFormat;
				}
		}
		return basicFormat;
	}

	/**
	 * Picks between the two grouping-free formats used when values are written back as input text,
	 * so no grouping separator can break a number when it is parsed again.
	 */
	public static NumberFormat getInputFormat(double d) {
		DebugLog.log(NumberFormatter.TAG, "getNumberFormatForInput:" + d);
		if (NumberFormatter.isSmallNumber(d, 1e-4)) {
			DebugLog.log(NumberFormatter.TAG, "getNumberFormatForInput small:" + inputFormat.format(d));
			return inputFormat;
		} else if (NumberFormatter.isOutOfBounds(d, 100000)) {
			DebugLog.log(NumberFormatter.TAG, "getNumberFormatForInput big:" + inputFormat.format(d));
			return inputFormat;
		} else {
			DebugLog.log(NumberFormatter.TAG, "getNumberFormatForInput normal:" + normalFormat.format(d));
			return normalFormat;
		}
	}

	public static String getSignificantPattern(boolean withExponent) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < MainActivity.roundingDecimalPlaces; i++) {
			sb.append("@");
		}
		if (withExponent) {
			sb.append("E00");
		}

		String pattern = sb.toString();
		DebugLog.log(NumberFormatter.TAG, "pattern significant = " + pattern);

		return pattern;
	}

	public static void applyFormatSettings() {
		if (plainFormat instanceof DecimalFormat) {
			plainFormat.setRoundingMode(RoundingMode.HALF_UP);
			((DecimalFormat) plainFormat).applyPattern(NumberFormatter.getSignificantPattern(false));
			// The fraction-digit setters run after applyPattern because applying a pattern resets
			// these limits.
			plainFormat.setMinimumFractionDigits(0);
			plainFormat.setMaximumFractionDigits(16);
		}

		if (exponentFormat instanceof DecimalFormat) {
			exponentFormat.setRoundingMode(RoundingMode.HALF_UP);
			((DecimalFormat) exponentFormat).applyPattern(NumberFormatter.getSignificantPattern(true));
			exponentFormat.setMinimumFractionDigits(0);
			exponentFormat.setMaximumFractionDigits(16);
		}

		if (scientificFormat instanceof DecimalFormat) {
			scientificFormat.setRoundingMode(RoundingMode.HALF_UP);
			((DecimalFormat) scientificFormat).applyPattern(NumberFormatter.getScientificPattern());
			scientificFormat.setMinimumFractionDigits(0);
		}

		if (inputFormat instanceof DecimalFormat) {
			inputFormat.setRoundingMode(RoundingMode.HALF_UP);
			((DecimalFormat) inputFormat).applyPattern(NumberFormatter.getScientificPattern());
			inputFormat.setMinimumFractionDigits(0);
			inputFormat.setMaximumFractionDigits(16);

			inputFormat.setGroupingUsed(false);
		}

		if (engineeringFormat instanceof DecimalFormat) {
			engineeringFormat.setRoundingMode(RoundingMode.HALF_UP);
			((DecimalFormat) engineeringFormat).applyPattern(NumberFormatter.getEngineeringPattern());
			engineeringFormat.setMinimumFractionDigits(0);
		}

		if (normalFormat instanceof DecimalFormat) {
			normalFormat.setRoundingMode(RoundingMode.HALF_UP);
			normalFormat.setMaximumFractionDigits(16);
			normalFormat.setMinimumFractionDigits(0);
			normalFormat.setGroupingUsed(false);
		}

		if (basicFormat instanceof DecimalFormat) {
			basicFormat.setRoundingMode(RoundingMode.HALF_UP);
			// With 3 places, 1.23456 formats as "1.235" under HALF_UP.
			basicFormat.setMaximumFractionDigits(MainActivity.roundingDecimalPlaces);

			basicFormat.setMinimumFractionDigits(0);
			basicFormat.setGroupingUsed(false);
		}
	}

	public static String formatNumber(double d) {
		return NumberFormatter.getFormatForNumber(d).format(d);
	}

	/**
	 * With 3 places the loop emits "0." and then three '#', giving "0.###E00": one integer digit
	 * and up to three fraction digits.
	 */
	public static String getScientificPattern() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < MainActivity.roundingDecimalPlaces; i++) {
			if (i == 0) {
				sb.append("0.");
			}
			sb.append("#");
		}
		sb.append("E00");
		String pattern = sb.toString();
		DebugLog.log(NumberFormatter.TAG, "pattern scientific = " + pattern);

		return pattern;
	}

	/**
	 * A maximum of three integer digits, as in "##0.###E00" for 3 places, makes DecimalFormat keep
	 * the exponent a multiple of three.
	 */
	public static String getEngineeringPattern() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < MainActivity.roundingDecimalPlaces; i++) {
			if (i == 0) {
				sb.append("##0.");
			}
			sb.append("#");
		}
		sb.append("E00");
		String pattern = sb.toString();
		DebugLog.log(NumberFormatter.TAG, "pattern engineering = " + pattern);

		return pattern;
	}

	public static String formatArray(double[] x) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < x.length; i++) {
			// Commas become dots so the joined text re-parses with InputParser even under a
			// decimal-comma locale; an empty array yields an empty string.
			sb.append(NumberFormatter.getInputFormat(x[i]).format(x[i]).replace(",", "."));

			if (i < x.length - 1) {
				sb.append(" ");
			}

			DebugLog.log(NumberFormatter.TAG, "formatx: " + i + " | " + NumberFormatter.getInputFormat(x[i]).format(x[i]) + " | " + x[i]);
		}

		return sb.toString();
	}


	/**
	 * Gives the same result as formatNumber.
	 */
	public static String formatValue(double d) {
		return NumberFormatter.getFormatForNumber(d).format(d);
	}

	public static String removeNegativeZero(String numberString) {
		// Strips the minus only when the rest is a zero, optionally followed by one character and
		// zeros: "-0" and "-0.00" lose it, while "-0.5" keeps it.
		return numberString.replaceAll("^-(?=0(.0*)?$)", "");
	}
}
