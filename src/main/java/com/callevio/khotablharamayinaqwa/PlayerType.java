package com.callevio.khotablharamayinaqwa;

/**
 * How the audio screens play their tracks; stored in the app's preferences.
 */
public enum PlayerType { STREAM }
