/*
 * Adds up wall-clock milliseconds across start/stop pairs; a repeated start or stop is ignored,
 * and getElapsed leaves out an interval that is still running.
 */
package com.ixrarex.statcalc;

public class Stopwatch {

	private long elapsedMillis;
	private boolean running;
	private long startMillis;

	public Stopwatch() {
		reset();
	}

	/**
	 * Zeroes the total and stops timing without adding the open interval.
	 */
	public void reset() {
		elapsedMillis = 0;
		running = false;
	}

	public long getElapsed() {
		return elapsedMillis;
	}

	public String getElapsedString() {
		return "Elapsed time: " + elapsedMillis + " milliseconds.";
	}

	public void start() {
		if (running) {
			return;
		} else {
			running = true;
			startMillis = System.currentTimeMillis();
		}
	}

	public void stop() {
		if (!running) {
			return;
		} else {
			running = false;
			long currentTimeMillis = System.currentTimeMillis();
			elapsedMillis += (currentTimeMillis - startMillis);
		}
	}
}
