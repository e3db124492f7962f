package ru.meldaria.android.app.image;

import android.content.Context;
import android.text.Html;

import java.io.Serializable;

/**
 * Локализованный текст
 *
 */
public final class LocalizedText implements Serializable {

	private String title;
	private String subtitle;
	private int resId;
	private transient CharSequence resolved;


	/**
	 * Получить локализованный текст
	 *
	 * @param context Текущий контекст
	 * @return Локализованный текст
	 */
	public final CharSequence resolve(Context context) {
		// The parsed text is cached per instance. Since the cache is transient, it is rebuilt from
		// resId on first use after deserialization.
		if (null == resolved) {
			resolved = Html.fromHtml(context.getString(resId));
		}

		return this.resolved;
	}


	public final String getTitle() {
		return this.title;
	}


	public final String getSubtitle() {
		return this.subtitle;
	}

}
