/**
 * Stand-in for the Landi SDK's RequestException: a plain replacement so the project's code runs.
 */
package com.landicorp.android.eptapi.exception;

public class RequestException extends Exception {
}
