package com.callevio.khotablharamayinaqwa;

/**
 * State of a screen's playlist manager (load, save, expand); its name() is kept in the
 * manager's shared preferences and sent with its broadcasts.
 */
public enum ExpandStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
