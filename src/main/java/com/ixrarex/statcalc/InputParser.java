/*
 * Turns a whitespace-separated list of terms into a flat array of doubles. Each term is either a
 * plain value or a count, a separator and a value, and a lowercase x may stand in for the
 * separator. parseTerms splits every term into parallel count and value lists, isValid checks that
 * every entry parses, and parseInput then expands each value by its count. Failures surface as one
 * of three nested checked exceptions, and the expanded sample is capped at 10000 elements.
 */
package com.ixrarex.statcalc;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

public class InputParser {
	/**
	 * Separator between a term's count and its value; StatObject writes it back out, so text built
	 * there parses here.
	 */
	public static final String MULTIPLY_SIGN = Character.toString((char) 215);

	/**
	 * Example: "3x2.5 4" gives counts [3,1] and values [2.5,4], so the result is
	 * [2.5,2.5,2.5,4.0]; whitespace-only input gives an empty array.
	 */
	static double[] parseInput(String inputString) throws SizeMismatchException, InvalidInputException, LimitExceededException {

		ArrayList<ArrayList<String>> subStringArrays = parseTerms(inputString);

		ArrayList<String> repetition = subStringArrays.get(0);
		ArrayList<String> values = subStringArrays.get(1);

		ArrayList<Double> arrayList = new ArrayList<>();
		double[] finalValueArray;

		if (!isValid(subStringArrays)) {
			throw new InvalidInputException("Error in input string: " + inputString);
		} else if (repetition.size() != values.size()) {
			throw new SizeMismatchException("Arrays size difference: ");
		} else {
			int elements = 0;
			int s = repetition.size();

			for (int i = 0; i < s; i++) {
				int r = Integer.parseInt(repetition.get(i));
				// A count of zero or below adds nothing to the total and the inner loop adds no
				// copies. The limit is checked before a term is expanded, so an oversized term
				// throws before any of its copies are added.
				elements += Math.max(r, 0);
				if (elements > 10000) {
					throw new LimitExceededException("Samples size not allowed: " + elements);
				}
				Double v = Double.parseDouble(values.get(i));
				for (int j = 0; j < r; j++) {
					arrayList.add(v);
				}
			}

			Double[] temp = new Double[arrayList.size()];
			temp = arrayList.toArray(temp);
			finalValueArray = ArrayUtils.toPrimitive(temp);
		}
		return finalValueArray;
	}

	private static ArrayList<ArrayList<String>> parseTerms(String inputString) throws LimitExceededException{
		ArrayList<ArrayList<String>> subStringArrays = new ArrayList<>();
		ArrayList<String> repetition = new ArrayList<>();
		ArrayList<String> values = new ArrayList<>();
		String[] terms = splitTerms(inputString);

		for (String term : terms) {

			term = StringUtils.replaceEach(term, new String[]{"x"}, new String[]{MULTIPLY_SIGN});

			// StringUtils.split drops empty tokens, so "x5" and "5x" each become one token and
			// count as a single 5, while "2x3x4" yields three tokens and throws.
			String[] array = StringUtils.split(term, MULTIPLY_SIGN);

			if (array.length == 2) {
				repetition.add(array[0]);
				values.add(array[1]);
			} else if (array.length == 1) {
				repetition.add("1");
				values.add(array[0]);
			} else {
				throw new LimitExceededException("Too Many Multiply Characters");
			}
		}

		subStringArrays.add(repetition);
		subStringArrays.add(values);

		return subStringArrays;
	}

	public static String[] splitTerms(String inputString) {
		inputString = StringUtils.normalizeSpace(inputString);
		return StringUtils.split(inputString);
	}

	private static boolean isValid(ArrayList<ArrayList<String>> subStringArrays) throws LimitExceededException {
		for (int i = 0; i < subStringArrays.get(0).size(); i++) {
			try {
				Integer.parseInt(subStringArrays.get(0).get(i));
			} catch (NumberFormatException e) {
				System.out.println(e.getMessage());
				return false;
			}
		}

		for (int i = 0; i < subStringArrays.get(1).size(); i++) {
			try {
				double d =Double.parseDouble(subStringArrays.get(1).get(i));
				// A literal that overflows, such as "1e400", parses to infinity and is rejected
				// here instead of returning false.
				if (d >=  Double.POSITIVE_INFINITY || d <= Double.NEGATIVE_INFINITY) {
					throw new LimitExceededException("Too Many Multiply Characters");
				}
			} catch (NumberFormatException e) {
				System.out.println(e.getMessage());
				return false;
			}
		}
		return true;
	}

	static class SizeMismatchException extends Exception {
		public SizeMismatchException(String s) {
			super(s);
		}
	}

	static class LimitExceededException extends Exception {
		public LimitExceededException(String s) {
			super(s);
		}
	}

	static class InvalidInputException extends Exception {
		public InvalidInputException(String s) {
			super(s);
		}
	}
}
