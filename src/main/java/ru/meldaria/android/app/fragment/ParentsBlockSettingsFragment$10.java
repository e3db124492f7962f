/*
 * Editor-action listener for the alert-phone-number field. On Done or Next it sends the typed
 * number to the service matching the app face: the baby-block service takes it directly, while any
 * other face goes to the parents-block service with $10$1 for the result and $10$2 for completion.
 * revertAlertNumberText posts $10$3 so the red flag and save happen on the UI thread; it runs when
 * the needed service is missing and from $10$2.
 */
package ru.meldaria.android.app.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.mivetra.Clog;

import ru.meldaria.android.app.activity.BaseActivity;
import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.model.BlockScreen;

final 
class ParentsBlockSettingsFragment$10 implements TextView.OnEditorActionListener {
final 
ParentsBlockSettingsFragment fragment;
ParentsBlockSettingsFragment$10(ParentsBlockSettingsFragment fragment, EditText text, Animation animation) {this.fragment=fragment;this.text=text;this.animation=animation;}

final 
EditText text;
final 
Animation animation;

final 
void 
revertAlertNumberText() 
{
text.post(new ParentsBlockSettingsFragment$10$3(this));}

@Override
public final 
boolean 
onEditorAction(TextView v, int actionId, KeyEvent event) 
{
boolean consumed = false;
// Other actions return false, leaving them to the default editor handling.
if (
actionId == EditorInfo.IME_ACTION_DONE 
|| actionId == EditorInfo.IME_ACTION_NEXT
) {
	final String phoneNumber = text.getText().toString();
	BlockScreen screen = fragment.getApp().getAppFace();
	// Only BABY_BLOCK takes this branch; PARENTS_BLOCK and any other face use the parents service.
	if (
screen == BlockScreen.BABY_BLOCK
) {
		BabyBlockService service = fragment.getApp().getService(BabyBlockService.class);
		if (
service == null
) {
			Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-alert-phone-number[baby-block-service is null]");
			revertAlertNumberText();
			consumed = true;			
		} else {
// This branch installs no callbacks and does not close the keyboard, so the field keeps its
// current color.
service.setAlertPhoneNumber2(phoneNumber);
			consumed = true;}							
	} else {
ParentsBlockService service = fragment.getApp().getService(ParentsBlockService.class);
		if (
service == null
) {
			Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-set-alert-phone-number[parents-block-service is null]");
			revertAlertNumberText();
			consumed = true;
		} else {
service.setAlertPhoneNumber(phoneNumber, new ParentsBlockSettingsFragment$10$1(this, phoneNumber), new ParentsBlockSettingsFragment$10$2(this));
			// The request is already sent; a missing activity only skips closing the keyboard.
			FragmentActivity activity = fragment.getActivity();
			if (
activity == null
) {
				Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-close-keyboard[activity is null]");
				return consumed = true;}
((BaseActivity)activity).toggleKeyboard();
			consumed = true;}}}
return consumed;}}
