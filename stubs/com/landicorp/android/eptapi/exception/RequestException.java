package com.landicorp.android.eptapi.exception;

/**
 * Stand-in for the Landi SDK's RequestException: a plain replacement so the project's code runs.
 */
public class RequestException extends Exception {
}
