// Stand-in for Facebook Android SDK 3's SessionState.
package com.facebook;

/**
 * CREATED and CREATED_TOKEN_LOADED are left out here; the SDK has both, for a session that has not
 * started opening.
 */
public enum SessionState { OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED }
