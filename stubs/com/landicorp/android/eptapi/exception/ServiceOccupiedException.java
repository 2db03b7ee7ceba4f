/**
 * Stand-in for the Landi SDK's ServiceOccupiedException (another holder has the device service): a
 * plain replacement so the project's code runs.
 */
package com.landicorp.android.eptapi.exception;

public class ServiceOccupiedException extends Exception {
}
