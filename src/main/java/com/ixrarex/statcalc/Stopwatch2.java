/*
 * Measures wall-clock milliseconds since construction, reading the time through a nested Clock
 * that getClock hands out.
 */
package com.ixrarex.statcalc;

/**
 * Times from its construction; unlike Stopwatch it needs no start or stop.
 */
public class Stopwatch2 {

	private final Clock clock = new Clock();
	/**
	 * Field initialisers run in declaration order, so clock is already set when this line reads
	 * it. Swapping the two fields would throw NullPointerException.
	 */
	private final long startMillis = clock.getMillis();

	public long getElapsed() {
		return clock.getMillis() - startMillis;
	}

	public String getElapsedString() {
		return "Elapsed time: " + getElapsed() + " milliseconds.";
	}

	public Clock getClock() {
		return clock;
	}

	public static class Clock {

		public long getMillis() {
			return System.currentTimeMillis();
		}
	}
}
