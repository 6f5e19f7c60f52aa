package com.velsafen.tafsir.coran;

/** How the audio player gets its tracks. */
public enum PlayerType
{
    STREAM
}
