/*
 * Unity player view that first passes size changes and touch events to the InputAgent given at
 * construction, then lets UnityPlayer handle them as usual, so the agent and Unity both see each
 * event.
 */
package com.welletec.crashlanding;

import android.content.ContextWrapper;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerWithInputAgent extends UnityPlayer {

    private final InputAgent mInputAgent;

    public UnityPlayerWithInputAgent(ContextWrapper contextwrapper, InputAgent tInputAgent) {
        super(contextwrapper);
        mInputAgent = tInputAgent;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        mInputAgent.onSizeChanged(width, height);
        super.onSizeChanged(width, height, oldw, oldh);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        mInputAgent.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
