package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

final class Audio589953Closure19 implements Runnable {
    final Audio589953 activity;

    Audio589953Closure19(Audio589953 audio589953) {
        this.activity = audio589953;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
