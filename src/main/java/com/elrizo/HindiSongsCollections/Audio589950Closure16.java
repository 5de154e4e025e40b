package com.elrizo.HindiSongsCollections;

final class Audio589950Closure16 implements RemoteTrackInfoTask.ResultListener {
  final Audio589950 activity;
  final AudioItem item;

  Audio589950Closure16 (final Audio589950 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(StreamInfo streamInfo) {
    Audio589950.access$3300(this.activity, item, streamInfo);
  }

  @Override
  public final void onError(String errorUrl, int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      this.activity.lastFailedUrl = errorUrl;
    }
  }
}
