package com.parse;

/** Stand-in for Parse's ParseFile: a named cloud file that keeps its bytes and gives them back. */
public class ParseFile
{
    private final String m_name;
    private final byte[] m_data;

    public ParseFile(String name, byte[] data)
    {
        m_name = name;
        m_data = data.clone();
    }

    /**
     * Uploads nothing and always reports success; Parse's SDK uploads the bytes first.
     */
    public void saveInBackground(final SaveCallback callback)
    {
        Backend.later(() -> callback.done(null));
    }

    public void getDataInBackground(final GetDataCallback callback)
    {
        Backend.later(() -> callback.done(m_data.clone(), null));
    }
}
