package com.parse;

/** Stand-in for Parse's ParseException: why a request to the backend failed. */
public class ParseException extends Exception
{
    public ParseException(String message)
    {
        super(message);
    }
}
