package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

/**
 * State of the playlist manager's last load, expand or save, kept by name in its preferences.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
