/*
 * Stand-in for DialogError of the old Facebook Android SDK (com.facebook.android): an error of
 * the login dialog.
 */
package com.facebook.android;

/**
 * The SDK's class also takes a message, error code and failing address; this one has no such
 * constructor.
 */
public class DialogError extends Throwable {
}
