/*
 * Receives the result of a RemoteTrackInfoTask for one Audio589950 item: stream info goes to
 * Audio589950.showStreamInfo with the item, and error codes -3 and -1 store the failing URL in
 * lastFailedUrl, while other codes are ignored.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589950ItemLoadListener implements RemoteTrackInfoTask.ResultListener {
  final Audio589950 activity;
  final AudioItem item;

  Audio589950ItemLoadListener (final Audio589950 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(StreamInfo streamInfo) {
    Audio589950.showStreamInfo(this.activity, item, streamInfo);
  }

  @Override
  public final void onError(String errorUrl, int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      this.activity.lastFailedUrl = errorUrl;
    }
  }
}
