package amit.custom;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for an outside library that MainWindow.onCreate calls first: it shows the app's label
 * as a short Toast.
 */
public class Message
{
    public static void AmitCustomMessage(Activity _activity)
    {
        Toast.makeText(_activity, _activity.getApplicationInfo().loadLabel(_activity.getPackageManager()), Toast.LENGTH_SHORT).show();
    }
}
