package com.amazon.ags.api;

/** Stand-in for the reason GameCircle gives when it is not ready; the stand-in is always ready. */
public enum AmazonGamesStatus
{
}
