/*
 * Holds one data sample in a DescriptiveStatistics and keeps a canonical text form of it in
 * inputString. Both constructors fill the statistics and then rewrite inputString as sorted
 * count-and-value terms. Only that text, locked and comment survive Java or Gson serialization,
 * and readResolve re-parses the text to rebuild the statistics. Summary output, sorted text and
 * equality are all derived from the statistics at call time.
 */
package com.ixrarex.statcalc;

import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.Frequency;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;

public class StatObject implements Serializable {

	public static final String TAG = StatObject.class.getSimpleName();
	private String inputString;
	private boolean locked;
	private String comment = "";

	/**
	 * Selects the formatter for each value: the re-parseable input format or the
	 * notation-dependent display format.
	 */
	public enum SortOrder {
		SORT_FOR_INPUT, SORT_FOR_OUTPUT
	}

	/**
	 * Transient, so Java serialization writes only inputString, locked and comment; readResolve
	 * rebuilds it.
	 */
	private transient DescriptiveStatistics stats =  new DescriptiveStatistics();

	/**
	 * Values keep their given order in stats, but inputString is sorted, so an object later
	 * rebuilt from it by readResolve holds the same values in ascending order.
	 */
	public StatObject(double[] values) {
		DebugLog.log(TAG, "normalize in object" + Arrays.toString(values));

		Stopwatch2 stopwatch2 = new Stopwatch2();
		comment = "";
		this.locked = false;

		this.addValues(values);

		inputString = formatSorted(SortOrder.SORT_FOR_INPUT);

		DebugLog.log(TAG, "stopwatch StatObject double constructor end1 10000/" + getSize() + " = " + stopwatch2.getElapsedString());
	}


	/**
	 * Parse failures are swallowed, leaving empty statistics and an empty inputString. "2x1 3"
	 * gives values [1,1,3], and inputString is then rewritten with MULTIPLY_SIGN in place of the
	 * x.
	 */
	public StatObject(String inputString) {
		Stopwatch2 stopwatch2 = new Stopwatch2();
		DebugLog.log(TAG, "stopwatch StatObject constructor begin10000 = " + (double) stopwatch2.getClock().getMillis());

		this.inputString = inputString;
		comment = "";
		this.locked = false;

		try {
			this.addValues(InputParser.parseInput(inputString));
		} catch (InputParser.LimitExceededException | InputParser.InvalidInputException | InputParser.SizeMismatchException e) {
		}

		this.inputString = formatSorted(SortOrder.SORT_FOR_INPUT);

		long end1 = stopwatch2.getClock().getMillis();
		DebugLog.log(TAG, "stopwatch StatObject constructor end1 10000 = " + stopwatch2.getElapsedString());
		DebugLog.log(TAG, "stopwatch StatObject constructor end2 10000 = " + (double) (end1 - 1));
	}

	/**
	 * Refills the transient stats from inputString. Java serialization calls this after reading the
	 * fields, and UiUtils.fromJson after Gson has set them.
	 */
	Object readResolve() {
		// A new instance is needed first because transient fields come back null after
		// deserialization; a parse failure then leaves it empty rather than null.
		stats = new DescriptiveStatistics();
		try {
			this.addValues(InputParser.parseInput(inputString));
		} catch (InputParser.LimitExceededException | InputParser.InvalidInputException | InputParser.SizeMismatchException e) {
		}
		return this;
	}

	private void addValues(double[] doubles) {
		for (int i = 0; i < doubles.length; i++) {
			stats.addValue(doubles[i]);
		}
	}

	public static String formatValues(double[] values) {
		return NumberFormatter.formatArray(values);
	}

	/**
	 * The eleven lines follow the order of getStatLabels, one statistic per line, and the median
	 * is the 50th percentile.
	 */
	public String getAllStats() {
		DebugLog.log(TAG, "getAllStatsResults dec: " + Arrays.toString(stats.getValues()));
		stats.getSortedValues();
		return

				NumberFormatter.formatValue(stats.getN()) + "\n" +
						NumberFormatter.formatValue(stats.getMean()) + "\n" +
						NumberFormatter.formatValue(stats.getGeometricMean()) + "\n" +
						NumberFormatter.formatValue(stats.getQuadraticMean()) + "\n" +
						NumberFormatter.formatValue(stats.getPercentile(50.0)) + "\n" +
						NumberFormatter.formatValue(stats.getStandardDeviation()) + "\n" +
						NumberFormatter.formatValue(stats.getSum()) + "\n" +
						NumberFormatter.formatValue(stats.getMax()) + "\n" +
						NumberFormatter.formatValue(stats.getMin()) + "\n" +
						NumberFormatter.formatValue(stats.getSkewness()) + "\n" +
						NumberFormatter.formatValue(stats.getKurtosis());
	}

	/**
	 * The sample count is narrowed from long to int.
	 */
	public int getSize() {
		return (int) stats.getN();
	}

	public DescriptiveStatistics getStats() {
		return stats;
	}

	/**
	 * Equality and hashCode both look only at the array from stats.getValues(). inputString, locked and
	 * comment are ignored, so equal values with different comments compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (StatObject.class != obj.getClass())
			return false;
		final StatObject other = (StatObject) obj;

		return Arrays.equals(this.stats.getValues(), other.stats.getValues());
	}

	public String getInputString() {
		return inputString;
	}

	public boolean isLocked() {
		return locked;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.stats.getValues());
	}

	/**
	 * For an empty sample both ends are NaN, so the range is NaN.
	 */
	public double getRange() {
		return this.stats.getMax() - this.stats.getMin();
	}

	public String getFormattedValues() {
		DebugLog.log(TAG, "formatx 2: " + Arrays.toString(this.stats.getValues()));
		return StatObject.formatValues(this.stats.getValues());
	}

	@Override
	public String toString() {
		return "|inputstring: " + this.inputString + "|values: " + Arrays.toString(this.stats.getValues()) + "|locked? " + this.isLocked() + "|comment? " + this.getComment();
	}

	public String getStatLabels() {
		return "Size: " + "\n" +
				"Mean: " + "\n" +
				"Geo. Mean: " + "\n" +
				"Quad. Mean: " + "\n" +
				"Median: " + "\n" +
				"Std: " + "\n" +
				"Sum: " + "\n" +
				"Max: " + "\n" +
				"Min: " + "\n" +
				"Skewness: " + "\n" +
				"Kurtosis: ";
	}

	/**
	 * Clears only the statistics; inputString still holds the old text, so a later readResolve
	 * brings the values back.
	 */
	void reset() {
		this.stats.clear();
	}

	public void setLocked(boolean b) {
		locked = b;
	}

	public void setComment(String s) {
		comment = s.trim();
	}

	private String buildSortedString(double[] x, SortOrder sortOrder) {
		DebugLog.log(TAG, "WERTy" + Arrays.toString(x));

		// ListOrderedSet keeps first-seen order, so the already sorted input gives ascending
		// distinct values, and Frequency supplies the count of each one.
		Double[] wrapperArray = ArrayUtils.toObject(x);
		ListOrderedSet<Double> sorter = new ListOrderedSet<>();
		Collections.addAll(sorter, wrapperArray);

		Frequency frequency = new Frequency();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < x.length; i++) {
			frequency.addValue(Double.valueOf(x[i]));
		}

		for (int i = 0; i < sorter.size(); i++) {
			Double currentValue = sorter.get(i);
			int multiplicity = (int) frequency.getCount(currentValue);
			// A count of 1 is written as the bare value; for [1,1,3] the text is "2",
			// MULTIPLY_SIGN, "1", a space, then "3".
			if (multiplicity > 1) {
				sb.append(multiplicity);
				sb.append(InputParser.MULTIPLY_SIGN);
			}
			if (sortOrder == SortOrder.SORT_FOR_INPUT) {
				sb.append(NumberFormatter.getInputFormat(currentValue).format(currentValue));
			} else if (sortOrder == SortOrder.SORT_FOR_OUTPUT) {
				sb.append(NumberFormatter.formatValue(currentValue));
			}

			if (i != sorter.size() - 1) {
				sb.append(" ");
			}
		}

		DebugLog.log(TAG, "qwqw: " + sb.toString());

		// Commas become dots so decimal-comma locales still yield text that InputParser can read
		// back.
		return sb.toString().replace(",", ".");
	}

	/**
	 * The output is always sorted, whatever order the values were added in.
	 */
	public String formatSorted(StatObject.SortOrder sortOrder) {
		return buildSortedString(this.stats.getSortedValues(), sortOrder);
	}
}
