package com.parse;

/** Stand-in for Parse's SendCallback: told on the main looper when a push is sent; e is null on success. */
public interface SendCallback
{
    void done(ParseException e);
}
