package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caldalix.wrc2014.MainWindow;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Android's part and no more. It starts the stand-in servers, launches MainWindow
 * as Android launches it, runs the main looper a moment, then ends it, with the log on stdout.
 * Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        ShadowLog.stream = System.out;
        Tracker.start();
        FacebookPictureHost.start();
        TwitterApi.start();
        ActivityController<MainWindow> controller = Robolectric.buildActivity(MainWindow.class).create().start().resume().visible();
        // Android keeps the main looper running, but here it is idled 20 times for 100 ms, 2 s in
        // all, before teardown.
        for (int i = 0; i < 20; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
    }
}
