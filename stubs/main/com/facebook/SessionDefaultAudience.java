// Stand-in for Facebook Android SDK 3's SessionDefaultAudience (who sees what the app publishes).
package com.facebook;

/**
 * Only FRIENDS is defined here; the SDK's enum also has NONE, ONLY_ME and EVERYONE.
 */
public enum SessionDefaultAudience { FRIENDS }
