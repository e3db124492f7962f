package org.mivetra.util;

public class TextUtil {
	public static final String BIG_TAG = "org.obreza";

	private TextUtil() {

	}

	/**
	 * Returns null for a null class. For example, TextUtil gives "org.obreza:TextUtil", and an
	 * anonymous class, whose simple name is empty, gives "org.obreza:".
	 */
	public static String makeTag(Class<?> clazz) {
		StringBuilder builder;
		if (clazz == null)
			return null;
		builder = new StringBuilder(BIG_TAG);
		builder.append(':').append(clazz.getSimpleName());
		return builder.toString();
	}

	/**
	 * The result can be longer than lineRestrict. For example, "abcdef" with limit 3 and "..."
	 * gives "abc...". Null gives "".
	 */
	public static CharSequence restrictLine(CharSequence source,
			int lineRestrict, String postFix) {
		if (source == null)
			return "";
		else if (source.length() > lineRestrict)
			source = new StringBuilder(source.subSequence(0, lineRestrict))
					.append(postFix).toString();
		return source;
	}

	public static String restrictLine(Object source, int lineRestrict) {
		if (source == null)
			return "";
		return String.valueOf(restrictLine(source.toString(), lineRestrict,
				"..."));
	}

	/**
	 * Cuts to length with no suffix. Null gives "".
	 */
	public static String substr(String str, int length) {
		if (str == null)
			return "";
		else if (str.length() > length)
			return str.substring(0, length);
		return str;
	}
}
