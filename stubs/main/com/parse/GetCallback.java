package com.parse;

/** Stand-in for Parse's GetCallback: given a query's first result, or an error, on the main looper. */
public interface GetCallback<T extends ParseObject>
{
    void done(T object, ParseException e);
}
