/*
 * Turns a spinner into a multi-select control: a click opens a checklist dialog over the items,
 * and closing it reports which ones are checked. setItems must run before the first click, since
 * it fills the items, the check array and the listener that the dialog code reads. The boolean
 * array is shared by the dialog's item clicks, the select-all box and the listener. The OK button
 * cancels the dialog, so every close ends in onCancel, which resets the single-label adapter and
 * calls the listener.
 */
package ru.meldaria.android.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import mobi.melmevia.bm.R;

public class MultiSpinner extends Spinner implements DialogInterface.OnCancelListener,
		DialogInterface.OnMultiChoiceClickListener {

	private List<?> items;
	/**
	 * One flag per entry of items at the same index; it is handed to the dialog as its initial
	 * checks and to the listener as the result.
	 */
	private boolean[] checkedStates;
	private SelectionListener listener;
	private String defaultLabel;
	private int layoutId;

	public MultiSpinner(Context context) {
		super(context);
	}

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onClick(DialogInterface dialog, int index, boolean state) {
		// Records each tap on a row so the array matches what the dialog shows.
		if (state) {
			checkedStates[index] = true;
		} else {
			checkedStates[index] = false;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		StringBuffer spinnerBuffer = new StringBuffer();
		for (int i = 0; i < items.size(); ++i) {
			if (checkedStates[i]) {
				spinnerBuffer.append(items.get(i));
				spinnerBuffer.append(", ");
			}
		}
		final String first = defaultLabel;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				layoutId, new String[] { first });
		setAdapter(adapter);
		listener.onSelectionChanged(checkedStates);
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// Every item must be a CharSequence, or toArray throws ArrayStoreException.
		builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), checkedStates, this);
		builder.setPositiveButton(R.string.modal_alert_positive_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
			
		});
		// With this listener, both OK and a back press reach onCancel.
		builder.setOnCancelListener(this);
		
		final CheckBox cb = new CheckBox(getContext());
		LinearLayout.LayoutParams paramsCb = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsCb.gravity = Gravity.FILL_VERTICAL;
		paramsCb.setMargins(0, 5, 5, 5);
		cb.setLayoutParams(paramsCb);
		//set initial state checked if all are checked
		cb.setChecked(isAllChecked());
		
		
		// The list and buttons exist only once the dialog is shown, so the styling below must come
		// after show().
		final AlertDialog dialog = builder.show();
		//set background color and text size for the list of alert
		ListView list = dialog.getListView();
		int color = getResources().getColor(R.color.first_screen_background);
		list.setBackgroundColor(color);
		
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		ok.setBackgroundResource(R.drawable.flat_button);
		ok.setTextSize(22);
		LinearLayout.LayoutParams paramsOk = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsOk.gravity = Gravity.CENTER;
		paramsOk.weight = 1f;
		ok.setLayoutParams(paramsOk);
		ok.destroyDrawingCache();
		ok.invalidate();
		
		
		// The select-all box goes into the OK button's parent, the dialog's button bar.
		ViewGroup buttons = (ViewGroup) ok.getParent();
		buttons.setBackgroundColor(color);
		buttons.addView(cb);
		buttons.invalidate();
		

		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Updates the shared array first, then marks each visible row so the checkmarks
				// match it.
				Arrays.fill(checkedStates, isChecked);
				ListView list = dialog.getListView();
				BaseAdapter adapter = (BaseAdapter) list.getAdapter();
				adapter.notifyDataSetChanged();
				for (int i = 0; i < adapter.getCount(); ++i) {
					list.setItemChecked(i, isChecked);
				}
				
			}});
		
		
		
		return true;
	}
	
	/**
	 * An empty array counts as all checked, so the box starts checked when there are no items.
	 */
	private boolean isAllChecked() {
		boolean ret = false;
		for (boolean b : checkedStates) {
			if(!b) {
				return ret;
			}
		}
		ret = true;
		return ret;
	}

	/**
	 * Starts with every item checked and stores the layout that onCancel reuses.
	 */
	public final void setItems(List<?> items, String defaultLabel,
			SelectionListener listener) {
		this.items = items;
		this.defaultLabel = defaultLabel;
		this.listener = listener;
		// Create array of item check boolean values
		// and set all values as checked
		layoutId = R.layout.default_spinner_first_item_layout;
		checkedStates = new boolean[items.size()];
		for (int i = 0; i < checkedStates.length; ++i) {
			checkedStates[i] = true;
		}
		// All items are checked here
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				R.layout.default_spinner_first_item_layout, new String[] { defaultLabel });
		setAdapter(adapter);
	}

	public static interface SelectionListener {
		void onSelectionChanged(boolean[] selection);
	}
}
