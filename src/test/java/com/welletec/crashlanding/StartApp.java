/*
 * Follows the start chain from the package's launch intent, building each activity through setup
 * and taking whatever it started next, until one starts nothing. It then runs the main looper for
 * 300 ms and prints the last activity's content view and every view laid over it, with their sizes
 * and the intrinsic size of any image.
 */
package com.welletec.crashlanding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as Android would: the launcher intent, then each activity that the last one
 * starts. Run by the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // The loop stops at the first activity that starts nothing, and that last activity stays
        // in the activity variable.
        while (intent != null) {
            // The component name is loaded as a class from the test classpath, and asSubclass
            // throws if it is not an Activity.
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            System.out.println("started " + activityClass.getName() + (activity.isFinishing() ? " (finished)" : ""));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // MainActivityTest idles for the same span before it expects the logo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(activity.getClass().getSimpleName() + " shows " + describe(content));
        // The content child is cast to ViewGroup, so the final screen's root view must be one, as
        // UnityPlayer, a FrameLayout, is.
        for (int i = 0; i < ((ViewGroup) content).getChildCount(); i++)
            System.out.println("  over it: " + describe(((ViewGroup) content).getChildAt(i)));
    }

    private static String describe(View view) {
        String text = view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight();
        // The logo size is added only for image views that have a drawable.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            text += " with a " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight() + " logo";
        return text;
    }
}
