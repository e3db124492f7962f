package ru.meldaria.android.app.image;

import android.view.View;

import java.io.Serializable;

/**
 * A button action that travels to ShowMessageActivity in an Intent extra.
 */
public abstract class ClickListener implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract void onClick(View view);
}
