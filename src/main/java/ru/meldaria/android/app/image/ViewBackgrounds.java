package ru.meldaria.android.app.image;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public final class ViewBackgrounds {

	/**
	 * View.setBackground where the platform has it (API 16), else setBackgroundDrawable. Null
	 * removes the background.
	 */
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable background) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}
}
