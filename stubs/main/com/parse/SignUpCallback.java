package com.parse;

/** Stand-in for Parse's SignUpCallback: told on the main looper when a sign-up ends; e is null on success. */
public interface SignUpCallback
{
    void done(ParseException e);
}
