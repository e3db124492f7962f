/*
 * Holds one shared UTF-8 Charset constant for text conversion.
 */
package ru.meldaria.android.app.image;

import java.nio.charset.Charset;

public final class Encodings {
    public static final Charset UTF8 = Charset.forName("UTF-8");
}
