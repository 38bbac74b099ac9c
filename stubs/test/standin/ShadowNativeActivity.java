package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the game's native engine: NativeActivity.onCreate would load the engine's library
 * (absent) through dalvik's class loader. This shadow runs Activity.onCreate and sets the content
 * view that the real one sets, a NativeActivity$NativeContentView, loading no library. Managed
 * dialogs run Activity's own code, which hands showDialog's Bundle to onCreateDialog as Android
 * does (Robolectric's ShadowActivity drops it).
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @RealObject
    private NativeActivity m_real;

    @Implementation
    protected void onCreate(Bundle _savedInstanceState) throws ReflectiveOperationException
    {
        reflector(ActivityReflector.class, m_real).onCreate(_savedInstanceState);
        Class<?> viewClass = Class.forName("android.app.NativeActivity$NativeContentView");
        // Unlike NativeActivity, this takes no surface or input queue, adds no layout listener and
        // loads no native code, so no native callbacks ever run.
        m_real.setContentView((View) viewClass.getConstructor(Context.class).newInstance(m_real));
    }

    @Implementation
    protected boolean showDialog(int _id, Bundle _args)
    {
        return reflector(ActivityReflector.class, m_real).showDialog(_id, _args);
    }

    @Implementation
    protected void removeDialog(int _id)
    {
        reflector(ActivityReflector.class, m_real).removeDialog(_id);
    }

    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        void onCreate(Bundle _savedInstanceState);

        @Direct
        boolean showDialog(int _id, Bundle _args);

        @Direct
        void removeDialog(int _id);
    }
}
