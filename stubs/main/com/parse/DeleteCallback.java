package com.parse;

/** Stand-in for Parse's DeleteCallback: told on the main looper when a delete ends; e is null on success. */
public interface DeleteCallback
{
    void done(ParseException e);
}
