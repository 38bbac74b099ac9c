package com.parse;

/** Stand-in for Parse's LogInCallback: given the logged-in user (null: none) on the main looper. */
public interface LogInCallback
{
    void done(ParseUser user, ParseException e);
}
