/*
 * Posted to the speaker button when listening starts, it shows the alternate mute or speaker image
 * according to the app's mic-muted flag, while SpeakerIconRunnable shows the other pair.
 */
package ru.meldaria.android.app.fragment;

import android.widget.ImageButton;

import mobi.melmevia.bm.R;

/**Shows the speaker icon used while the remote microphone is listened.*/
final class SpeakerIconAltRunnable implements Runnable{
  final ParentsBlockAlertFragment fragment;
  final ImageButton button;
  SpeakerIconAltRunnable(ParentsBlockAlertFragment fragment, ImageButton button){
    this.fragment = fragment;
    this.button = button;
  }
  /**{@inheritDoc}*/
  @Override public void run(){
    if(fragment.getApp().isMicMuted()){
      button.setImageResource(R.drawable.mute2_50);
    }else{
      button.setImageResource(R.drawable.speaker2_50);
    }
  }}
