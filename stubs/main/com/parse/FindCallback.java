package com.parse;

import java.util.List;

/** Stand-in for Parse's FindCallback: given a query's results on the main looper. */
public interface FindCallback<T extends ParseObject>
{
    void done(List<T> objects, ParseException e);
}
