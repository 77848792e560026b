package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How tracks are played: STREAM plays them straight from their source.
 */
public enum PlayerType
{
    STREAM
}
