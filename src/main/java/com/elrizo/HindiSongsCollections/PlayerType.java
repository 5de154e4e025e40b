package com.elrizo.HindiSongsCollections;

//
// The kind of player the screens use; streaming through AudioService is the only one.
//
public enum PlayerType
{
    STREAM
}
