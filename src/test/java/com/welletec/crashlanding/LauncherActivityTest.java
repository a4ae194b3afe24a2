/*
 * Covers LauncherActivity's two outcomes. As the root of its task, it keeps the launch intent's
 * extras in LauncherActivity.intentExtras and opens SplashscreenActivity in a cleared new task
 * with no animation. When it is not the task root, it finishes without starting anything.
 */
package com.welletec.crashlanding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.voodoo.splashscreenunity.SplashscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void taskRootKeepsExtrasAndOpensSplash() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("campaign", "spring")).setup().get();

        // The extra put on the launch intent must be readable afterwards through the static
        // holder.
        assertEquals("spring", LauncherActivity.intentExtras.get().getString("campaign"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), started.getComponent().getClassName());
        // The flags must match exactly: CLEAR_TASK together with NEW_TASK replaces whatever task
        // was open, and no flag may be added or missing.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags());
    }

    @Test
    public void notTaskRootFinishesAndStartsNothing() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class);
        // Task-root state is set on the activity before setup, because setup runs onCreate, where
        // the choice is made.
        shadowOf(controller.get()).setIsTaskRoot(false);
        LauncherActivity activity = controller.setup().get();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
