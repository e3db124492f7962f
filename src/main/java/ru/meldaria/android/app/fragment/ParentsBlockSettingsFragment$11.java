/*
 * Click handler for the promo-code button that launches PromoCodeActivity from the fragment; when
 * the fragment has no activity the click is logged and ignored, since the intent needs that
 * context.
 */
package ru.meldaria.android.app.fragment;

import android.content.Intent;
import android.view.View;

import org.mivetra.Clog;

import ru.meldaria.android.app.activity.PromoCodeActivity;

/**
 * Opens the promo code screen. onResume hides the button once a code is stored.
 */
final 
class ParentsBlockSettingsFragment$11 implements View.OnClickListener {
final 
ParentsBlockSettingsFragment fragment;
ParentsBlockSettingsFragment$11(ParentsBlockSettingsFragment fragment) {this.fragment=fragment;}

@Override
public final 
void 
onClick(View v) 
{
if (
fragment.getActivity() == null
) {
			Clog.w(ParentsBlockSettingsFragment.logTag, "can-not-start-promo-code-activity[activity is null]");
			return;}
Intent intent = new Intent(fragment.getActivity(), PromoCodeActivity.class);
		fragment.startActivity(intent);}}
