/*
 * Implements LDrv by printing each record as one console line: the level name in brackets, the
 * tag, a colon and the message, e.g. "[DEBUG]net:up". Verbose, debug, info and warn go to
 * System.out, while error and assert go to System.err. The three-argument variants add a line
 * separator, then the throwable's stack frames through printStackTrace. isLoggable admits every
 * tag and level, so nothing is filtered here.
 */
package org.mivetra;

public class LStdDrv implements LDrv {

	/**
	 * Falls back to "\n" when the property is unset; it ends the message line and each stack frame
	 * line.
	 */
	private static String NL = System.getProperty("line.separator", "\n");

	/**
	 * Level numbers rise with severity, one step per level, from verbose 2 to assert 7.
	 */
	public int getVerboseLevel() {
		return 2;
	}

	public int getDebugLevel() {
		return 3;
	}

	public int getInfoLevel() {
		return 4;
	}

	public int getWarnLevel() {
		return 5;
	}

	public int getErrorLevel() {
		return 6;
	}

	public int getAssertLevel() {
		return 7;
	}

	public int v(String tag, String msg) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append("VERBOSE]").append(tag).append(':').append(msg);
		System.out.println(builder.toString());
		// Every print method returns 0, whatever it wrote.
		return 0;
	}

	public int v(String tag, String msg, Throwable tr) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append("VERBOSE]").append(tag).append(':').append(msg).append(NL);
		// Only the frames are appended, not the throwable's message or its cause; tr must be
		// non-null or getStackTrace throws NullPointerException.
		builder.append(printStackTrace(tr.getStackTrace()));
		System.out.println(builder.toString());
		return 0;
	}

	public int d(String tag, String msg) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append("DEBUG]").append(tag).append(':').append(msg);
		System.out.println(builder.toString());
		return 0;
	}

	public int d(String tag, String msg, Throwable tr) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append("DEBUG]").append(tag).append(':').append(msg).append(NL);
		builder.append(printStackTrace(tr.getStackTrace()));
		System.out.println(builder.toString());
		return 0;
	}

	public int i(String tag, String msg) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append("INFO]").append(tag).append(':').append(msg);
		System.out.println(builder.toString());
		return 0;
	}

	public int i(String tag, String msg, Throwable tr) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append("INFO]").append(tag).append(':').append(msg).append(NL);
		builder.append(printStackTrace(tr.getStackTrace()));
		System.out.println(builder.toString());
		return 0;
	}

	public int w(String tag, String msg) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append("WARN]").append(tag).append(':').append(msg);
		System.out.println(builder.toString());
		return 0;
	}

	public int w(String tag, String msg, Throwable tr) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append("WARN]").append(tag).append(':').append(msg).append(NL);
		builder.append(printStackTrace(tr.getStackTrace()));
		System.out.println(builder.toString());
		return 0;
	}

	public int e(String tag, String msg) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append("ERROR]").append(tag).append(':').append(msg);
		// Error and assert records use System.err, so they may appear out of order with System.out
		// records printed around them.
		System.err.println(builder.toString());
		return 0;
	}

	public int e(String tag, String msg, Throwable tr) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append("ERROR]").append(tag).append(':').append(msg).append(NL);
		builder.append(printStackTrace(tr.getStackTrace()));
		System.err.println(builder.toString());
		return 0;
	}

	public int wtf(String tag, String msg) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append("ASSERT]").append(tag).append(':').append(msg);
		System.err.println(builder.toString());
		return 0;
	}

	public int wtf(String tag, String msg, Throwable tr) {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append("ASSERT]").append(tag).append(':').append(msg).append(NL);
		builder.append(printStackTrace(tr.getStackTrace()));
		System.err.println(builder.toString());
		return 0;
	}

	@Override
	public boolean isLoggable(String tag, int level) {
		// Answers true for any tag and level, so callers that check this log everything.
		return true;
	}

	/**
	 * Gives one line per frame: a tab, "at ", the frame's toString and NL. An empty array gives an
	 * empty string.
	 */
	private String printStackTrace(StackTraceElement[] tr) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < tr.length; i++) {
			builder.append("\tat " + tr[i]).append(NL);
		}
		return builder.toString();
	}
}
