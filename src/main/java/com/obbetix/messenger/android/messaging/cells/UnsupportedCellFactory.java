package com.obbetix.messenger.android.messaging.cells;

/**
 * This is the factory class for creating chat cells which received a mime type that the application
 * does not understand  or support.
 */

public class UnsupportedCellFactory {}
