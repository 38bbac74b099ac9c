package com.parse;

import java.util.UUID;

/** Stand-in for Parse's ParseInstallation: this device's row of the "_Installation" class. */
public class ParseInstallation extends ParseObject
{
    private static ParseInstallation s_current;

    private ParseInstallation()
    {
        super("_Installation");
        put("installationId", UUID.randomUUID().toString());
    }

    public static synchronized ParseInstallation getCurrentInstallation()
    {
        // A fresh installationId in each process; Parse's SDK keeps the installation on disk.
        if (s_current == null)
            s_current = new ParseInstallation();
        return s_current;
    }

    public String getInstallationId()
    {
        return getString("installationId");
    }
}
