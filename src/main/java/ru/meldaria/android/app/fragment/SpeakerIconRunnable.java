package ru.meldaria.android.app.fragment;

import android.widget.ImageButton;

import mobi.melmevia.bm.R;

/**Shows the speaker icon used while the remote microphone is not listened.*/
final class SpeakerIconRunnable implements Runnable{
  final ParentsBlockAlertFragment fragment;
  final ImageButton button;
  SpeakerIconRunnable(ParentsBlockAlertFragment fragment, ImageButton button){
    this.fragment = fragment;
    this.button = button;
  }
  /**{@inheritDoc}*/
  @Override public void run(){
    // Runs on the button's thread from stopListening. It shows the muted variant of the idle icon
    // when the app is muted.
    if(fragment.getApp().isMicMuted()){
      button.setImageResource(R.drawable.mute_50);
    }else{
      button.setImageResource(R.drawable.speaker_50);
    }
  }}
