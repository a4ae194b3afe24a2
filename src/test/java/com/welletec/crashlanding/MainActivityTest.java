/*
 * Drives MainActivity and checks two things: the studio logo appears over the player after a
 * delay, and touches sent to the player reach its InputAgent the way the engine reads them. Each
 * touch test sends MotionEvents, calls agent.update to publish what was gathered, then loads
 * single entries with readTouch(lane, back) and reads the agent's fields by reflection. Positions
 * go in as fractions of the view and come back as fractions with y flipped, so 0.25 reads as 0.75.
 * Phase numbers follow Unity's TouchPhase order: 0 began, 1 moved, 2 stationary, 3 ended, 4
 * canceled.
 */
package com.welletec.crashlanding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private UnityPlayerWithInputAgent player;
    private InputAgent agent;
    private float width, height;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        player = (UnityPlayerWithInputAgent) activity.mUnityPlayer;
        agent = ReflectionHelpers.getField(player, "mInputAgent");
        width = player.getWidth();
        height = player.getHeight();
    }

    @Test
    public void showsStudioLogoOverPlayerAfterDelay() {
        assertEquals(player, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Right after start the player has no children yet, so the logo waits for a delay.
        assertEquals(0, player.getChildCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ImageView logo = (ImageView) player.getChildAt(0);
        assertEquals(64, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void touchesReachInputAgentAsTheEngineReadsThem() {
        assertTrue(width > 0 && height > 0);
        agent.update(true); // the engine's first frame turns multi-touch on
        touch(1000, MotionEvent.ACTION_DOWN, 0.1f, 0.5f);
        // The move at 1016 and its batched sample at 1032 become two separate moved entries, each
        // 0.016 s after the one before.
        MotionEvent move = MotionEvent.obtain(1000, 1016, MotionEvent.ACTION_MOVE, 0.2f * width, 0.25f * height, 0);
        move.addBatch(1032, 0.3f * width, 0, 1, 1, 0);
        player.dispatchTouchEvent(move);
        // Pointer index 1 is carried in the action bits. Finger 0 stays at (0.3, 0), so these
        // events add no entry for it, and its UP gets deltaTime 1080 - 1032 = 0.048.
        touch(1048, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0.3f, 0f, 0.5f, 1f);
        touch(1064, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0.3f, 0f, 0.6f, 0f);
        touch(1080, MotionEvent.ACTION_UP, 1f, 1f);
        agent.update(true);

        assertEquals(2, agent.touchCount());
        // backTouchCount counts the entries behind the newest: four entries give 3, and back 0 is
        // the newest (the UP) while back 3 is the DOWN.
        assertEquals(3, agent.backTouchCount(0));
        assertTouch(0, 0, 0, 3, 0.048f, 1f, 0f);
        assertTouch(0, 1, 0, 1, 0.016f, 0.3f, 1f);
        assertTouch(0, 2, 0, 1, 0.016f, 0.2f, 0.75f);
        assertTouch(0, 3, 0, 0, 0f, 0.1f, 0.5f);
        assertEquals(1, agent.backTouchCount(1));
        assertTouch(1, 0, 1, 3, 0.016f, 0.6f, 1f);
        assertTouch(1, 1, 1, 0, 0f, 0.5f, 0f);

        // Ended fingers are gone after the next update; a finger held with no events is stationary.
        touch(2000, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        agent.update(true);
        assertEquals(1, agent.touchCount());
        assertTouch(0, 0, 0, 0, 0f, 0.5f, 0.5f);
        agent.update(true);
        assertTouch(0, 0, 0, 2, 0f, 0.5f, 0.5f);
        touch(2016, MotionEvent.ACTION_CANCEL, 0.5f, 0.5f);
        agent.update(true);
        // Zero means the cancel is the only entry. Its deltaTime of 0.016 runs from the DOWN at
        // 2000, not from the stationary read.
        assertEquals(0, agent.backTouchCount(0));
        assertTouch(0, 0, 0, 4, 0.016f, 0.5f, 0.5f);
    }

    @Test
    public void fullLaneKeepsItsBeganEntryAndFoldsDroppedTime() {
        touch(1000, MotionEvent.ACTION_DOWN, 0f, 0f);
        for (int i = 1; i <= 9; i++)
            touch(1000 + 10 * i, MotionEvent.ACTION_MOVE, i / 10f, 0f);
        agent.update(true);

        // The DOWN plus nine moves make ten entries, but a lane keeps eight (backs 0 to 7), so two
        // had to go.
        assertEquals(7, agent.backTouchCount(0));
        assertTouch(0, 7, 0, 0, 0f, 0f, 1f);
        // The began entry survives at back 7. The moves to 0.1 and 0.2 are dropped, and their time
        // is added to the move to 0.3: 1030 - 1000 = 0.03.
        assertTouch(0, 6, 0, 1, 0.03f, 0.3f, 1f);
        assertTouch(0, 0, 0, 1, 0.01f, 0.9f, 1f);

        // Without a began entry the oldest is dropped and its time goes to the next.
        for (int i = 1; i <= 9; i++)
            touch(1090 + 10 * i, MotionEvent.ACTION_MOVE, i / 10f, 0f);
        agent.update(true);
        assertEquals(7, agent.backTouchCount(0));
        // The move to 0.1 is dropped, and its 10 ms goes to the move to 0.2: 1110 - 1090 = 0.02.
        assertTouch(0, 7, 0, 1, 0.02f, 0.2f, 1f);
    }

    @Test
    public void secondFingerWaitsForMultiTouch() {
        touch(1000, MotionEvent.ACTION_DOWN, 0f, 0f);
        touch(1010, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f, 0f, 0.5f, 0.5f);
        touch(1015, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f, 0f, 0.5f, 0.5f);
        agent.update(true);
        // Before any update(true), the second finger's down and up are not recorded.
        assertEquals(1, agent.touchCount());

        touch(1020, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f, 0f, 0.5f, 0.5f);
        // The finger went down after update(true), so it counts even though this call passes
        // false.
        agent.update(false);
        assertEquals(2, agent.touchCount());
        assertTouch(1, 0, 1, 0, 0f, 0.5f, 0.5f);
    }

    /**
     * Sends an event whose pointers, with ids 0, 1, ..., stand at the given fractions of the view.
     */
    private void touch(long eventTime, int action, float... fractions) {
        int count = fractions.length / 2;
        PointerProperties[] properties = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = fractions[2 * i] * width;
            coords[i].y = fractions[2 * i + 1] * height;
        }
        // Every event shares downTime 1000, and the pointer count comes from the number of
        // coordinate pairs.
        player.dispatchTouchEvent(MotionEvent.obtain(1000, eventTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Float tolerances absorb the rounding from turning pixels back into fractions of the view
     * size.
     */
    private void assertTouch(int lane, int back, int fingerId, int phase, float deltaTime, float x, float y) {
        agent.readTouch(lane, back);
        assertEquals(fingerId, (int) ReflectionHelpers.getField(agent, "fingerId"));
        assertEquals(phase, (int) ReflectionHelpers.getField(agent, "touchPhase"));
        assertEquals(deltaTime, ReflectionHelpers.getField(agent, "deltaTime"), 1e-6f);
        assertEquals(x, ReflectionHelpers.getField(agent, "position_x"), 1e-5f);
        assertEquals(y, ReflectionHelpers.getField(agent, "position_y"), 1e-5f);
    }
}
