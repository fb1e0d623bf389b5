/*
 * Stand-in for FacebookError of the old Facebook Android SDK (com.facebook.android): an error
 * reported by Facebook.
 */
package com.facebook.android;

/**
 * The SDK's class carries a message, error type and code; this one has none of them.
 */
public class FacebookError extends Throwable {
}
