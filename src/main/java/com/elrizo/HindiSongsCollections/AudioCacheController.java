/*
 * Operations a bound client can call on the audio cache, all addressed by track key or URL. It
 * covers reading an item's state, path and name; updating its cached flag, status and progress;
 * and starting, cancelling or deleting downloads. State changes reach listeners through
 * CacheStatusListener, which receives the key and its new state.
 */
package com.elrizo.HindiSongsCollections;

import android.app.PendingIntent;

//
// The audio cache's bound API: AudioCacheService implements it.
//
public interface AudioCacheController
{
    void selectFile( String fileName );

    String getCacheDirectory();

    void setItemFlag( String key, boolean cached );

    void setItemStatus( String key, CacheItem.CacheState status );

    void setItemProgress( String key, int progress );

    void setItemProgressWithStatus( String key, int progress, CacheItem.CacheState status );

    void preloadFile( String fileName );

    boolean deleteCachedFile( String fromUri );

    boolean downloadWithDefaults( String fromUri );

    boolean download( String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent );

    void cancelDownload( String fromUri );

    CacheItem getCacheItem( String key );

    boolean isItemTracked( String key );

    boolean isFileCached( String key );

    String getItemPath( String key );

    String getItemName( String key );

    // told when a tracked item's state changes
    interface CacheStatusListener
    {
        void onStatusChanged( String key, CacheItem.CacheState status );
    }
}
