package com.parse;

/** Stand-in for Parse's SaveCallback: told on the main looper when a save (or link/unlink) ends; e is null on success. */
public interface SaveCallback
{
    void done(ParseException e);
}
