/*
 * Lists statuses by phase (loading, expanding, saving), each with in-progress, cancelled, error
 * and finished values.
 */
package com.alratec.inc.canto.de.canario.timbrado;

/**
 * What a playlist manager is doing or last did; stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, CANCELLED_LOADING, ERROR_LOADING, STALE, NOT_FOUND, FRESH,
    EXPANDING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
