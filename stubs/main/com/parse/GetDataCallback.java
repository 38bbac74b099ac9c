package com.parse;

/** Stand-in for Parse's GetDataCallback: given a cloud file's bytes on the main looper. */
public interface GetDataCallback
{
    void done(byte[] data, ParseException e);
}
