/*
 * Runnable that removes dialog 3 of an Audio589950 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

final class Audio589950TrackErrorToastTask implements Runnable {
  final Audio589950 activity;

  Audio589950TrackErrorToastTask(Audio589950 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
