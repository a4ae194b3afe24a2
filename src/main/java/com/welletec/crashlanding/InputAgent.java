/*
 * Buffers Android touch input per finger so another reader can fetch it once per frame.
 * onTouchEvent runs under updateLock and maps each pointer id to a finger id through
 * cTouchIdentification. It maps each finger to a lane of inChannel, where samples are kept in an
 * 8-slot ring, each with a scaled position, a phase and the seconds since the previous sample.
 * update swaps inChannel and outChannel, then seeds the new inChannel with the newest state of
 * every touch that has not ended. touchCount, backTouchCount and readTouch read only outChannel,
 * and readTouch copies one sample into the kept fields.
 */
package com.welletec.crashlanding;

import android.view.MotionEvent;

import androidx.annotation.Keep;

import java.util.Arrays;

class InputAgent {
    private static final int INVALID_LANE_NUMBER = -1;
    private static final int INVALID_TOUCH_IDENTIFIER = -1;
    private static final int LOG2_LANE_LENGTH = 3;
    private static final int NUM_TOUCH_IDENTIFIERS = 16;

    /**
     * One sample of a touch: normalized position, phase code and seconds elapsed since the sample
     * before it in the same lane.
     */
    private static class cConciseTouchState {
        float deltaTime;
        float position_x, position_y;
        int phase;

        /**
         * Copies this sample into the agent's kept output fields; fingerId is set separately by
         * readTouch.
         */
        void read(InputAgent tWriteTo) {
            tWriteTo.deltaTime = deltaTime;
            tWriteTo.position_x = position_x;
            tWriteTo.position_y = position_y;
            tWriteTo.touchPhase = phase;
        }

        void copy(cConciseTouchState tFrom) {
            deltaTime = tFrom.deltaTime;
            position_x = tFrom.position_x;
            position_y = tFrom.position_y;
            phase = tFrom.phase;
        }
    }

    private static class cTouchChannel {

        /**
         * Ring buffer of up to LENGTH samples for one finger, where last is the newest slot; first
         * == LENGTH marks a lane holding only the state carried over from the previous frame, in
         * slot LENGTH-1.
         */
        static class cLane {
            private static final short LENGTH = 8;
            /**
             * Works as a modulo mask only because LENGTH is a power of two.
             */
            private static final int INDEX_MASK = LENGTH - 1;

            cConciseTouchState[] slots = new cConciseTouchState[LENGTH];
            double newestTimestamp;
            short first, last;

            cLane() {
                for (int i = 0; i < LENGTH; i++)
                    slots[i] = new cConciseTouchState();
            }

            /**
             * Counts the samples older than the newest one, so 0 means one sample; e.g. first=6,
             * last=1 gives (1-6)&7 = 3, slots 6, 7 and 0 behind slot 1.
             */
            int backCount() { return (last - first) & INDEX_MASK; }

            /**
             * Index 0 is the newest sample, and higher indices step back in time.
             */
            cConciseTouchState atBackIndex(int tIndex) {
                return slots[(last - tIndex) & INDEX_MASK];
            }

            void beginningTouch(double tTimestamp, cConciseTouchState tInput) {
                // Restart the ring buffer with this touch as its only entry.
                first = last = 0;
                cConciseTouchState wState = slots[last];
                wState.copy(tInput);
                // The starting sample has no predecessor, so it carries no elapsed time.
                wState.deltaTime = 0;
                newestTimestamp = tTimestamp;
            }

            /**
             * A new timestamp, or a newest slot still holding the starting phase 0, opens a new
             * slot, so the start is never overwritten; a sample with the same timestamp overwrites
             * the newest slot instead. deltaTime is not taken from tInput here; only advance sets
             * it.
             */
            void continuingTouch(double tTimestamp, cConciseTouchState tInput) {
                cConciseTouchState wState = slots[last];
                if (tTimestamp != newestTimestamp || wState.phase == 0)
                    wState = advance(tTimestamp);
                else if (first == LENGTH)
                    first = last; // skip coalescing
                wState.phase = tInput.phase;
                wState.position_x = tInput.position_x;
                wState.position_y = tInput.position_y;
            }

            /**
             * Runs after the swap; a lane that got no sample this frame reports its carried-over
             * state once with phase 2 as its only entry (backCount 0).
             */
            void registerStationaryTouch() {
                if (first == LENGTH) {
                    slots[LENGTH - 1].phase = 2;
                    first = last;
                }
            }

            /**
             * Seeds this lane for the next frame with only the source lane's newest sample, in the
             * last slot. first = LENGTH flags it as carried over, so the next advance starts at
             * slot 0 and drops it from history while still timing from its timestamp.
             */
            void takeNewestState(cLane tFrom) {
                slots[LENGTH - 1].copy(tFrom.slots[tFrom.last]);
                newestTimestamp = tFrom.newestTimestamp;
                first = LENGTH;
                last = LENGTH - 1;
            }

            /**
             * Opens the slot after last and returns it with deltaTime in seconds since the
             * previous newest sample; event times are milliseconds, so 1016 after 1000 gives
             * 0.016.
             */
            private cConciseTouchState advance(double tNewestTimestamp) {
                float wDeltaTime = (float)((tNewestTimestamp - newestTimestamp) / 1000);
                last = (short)((last + 1) & INDEX_MASK);
                cConciseTouchState wExtrapolationSlot = slots[last];
                // A carried-over lane restarts its history at the new slot.
                if (first == LENGTH)
                    first = last;
                else if (first == last) {
                    // Buffer is full: drop the oldest entry, folding its delta time into the next one.
                    if (wExtrapolationSlot.phase == 0) {
                        // The reused slot holds the phase-0 start, so the start moves up into
                        // first and the entry it replaces is dropped, with that entry's time added
                        // to the next one. With slots 0..7 full and the start in slot 0, the start
                        // moves to slot 1, slot 1's time joins slot 2, and the new sample goes to
                        // slot 0.
                        first = (short)((first + 1) & INDEX_MASK);
                        int wSparing = (first + 1) & INDEX_MASK;
                        slots[wSparing].deltaTime += slots[first].deltaTime;
                        slots[first].copy(wExtrapolationSlot);
                    } else {
                        // The oldest entry sits in the reused slot and is dropped; its elapsed
                        // time is folded into the new oldest, so the summed deltas still span the
                        // same interval.
                        first = (short)((first + 1) & INDEX_MASK);
                        slots[first].deltaTime += wExtrapolationSlot.deltaTime;
                    }
                }
                wExtrapolationSlot.deltaTime = wDeltaTime;
                newestTimestamp = tNewestTimestamp;
                return wExtrapolationSlot;
            }
        }

        cTouchChannel() {
            Arrays.fill(fingerIdForLane, INVALID_TOUCH_IDENTIFIER);
            Arrays.fill(laneForFingerId, INVALID_LANE_NUMBER);
            for (int i = 0; i < NUM_TOUCH_IDENTIFIERS; i++)
                lanes[i] = new cLane();
        }

        /**
         * Gives a finger the next lane in order, keeping lanes 0..touchCount-1 packed; returns
         * INVALID_LANE_NUMBER once every lane is taken.
         */
        int assignLane(int tFingerIndex) {
            int wLaneId = INVALID_LANE_NUMBER;
            if (touchCount < NUM_TOUCH_IDENTIFIERS) {
                wLaneId = touchCount;
                fingerIdForLane[wLaneId] = tFingerIndex;
                laneForFingerId[tFingerIndex] = wLaneId;
                touchCount++;
            }
            return wLaneId;
        }

        void registerStationaryTouches() {
            for (int i = 0; i < touchCount; i++)
                lanes[i].registerStationaryTouch();
        }

        /**
         * Copies each lane of tFrom whose finger bit is not in tRemoveFingerFlags, newest sample
         * only, to the next free lane here. This keeps lane order and closes gaps: fingers 0, 1
         * and 2 in lanes 0..2, with finger 1 removed, end up in lanes 0 and 1.
         */
        void gatherContinuingTouches(int tRemoveFingerFlags, cTouchChannel tFrom) {
            touchCount = 0;
            for (int i = 0; i < tFrom.touchCount; i++) {
                int wFingerId = tFrom.fingerIdForLane[i];
                if (((1 << wFingerId) & tRemoveFingerFlags) != 0)
                    continue;
                lanes[touchCount].takeNewestState(tFrom.lanes[i]);
                fingerIdForLane[touchCount] = wFingerId;
                laneForFingerId[wFingerId] = touchCount;
                touchCount++;
            }
        }

        cLane[] lanes = new cLane[NUM_TOUCH_IDENTIFIERS];
        /**
         * fingerIdForLane and laneForFingerId are inverse maps, kept in step by assignLane and
         * gatherContinuingTouches.
         */
        int[] fingerIdForLane = new int[NUM_TOUCH_IDENTIFIERS];
        int[] laneForFingerId = new int[NUM_TOUCH_IDENTIFIERS];
        int touchCount;
    }

    /**
     * Maps platform pointer ids to finger ids 0..15, bit positions in the flag masks.
     */
    private static class cTouchIdentification {
        int findFingerId(int tPointerId) {
            // Only touches still in progress match, so a pointer that has ended is not found even
            // before its id is forgotten.
            for (int i = 0; i < outsideTouchIdentifier; i++)
                if ((continuationFlags & (1 << i)) != 0 && touchPointerIds[i] == tPointerId)
                    return i;
            return INVALID_TOUCH_IDENTIFIER;
        }

        /**
         * Refuses a second touch while one is active unless multi-touch is on. It takes the lowest
         * id below outsideTouchIdentifier whose occupation bit is clear, else extends the range by
         * one; with all 16 occupied it returns INVALID_TOUCH_IDENTIFIER.
         */
        int assignFingerId(int tPointerId) {
            if (continuationFlags != 0 && !multiTouchEnabled)
                return INVALID_TOUCH_IDENTIFIER;

            int wFingerIndex;
            for (wFingerIndex = 0; wFingerIndex < outsideTouchIdentifier; wFingerIndex++)
                if ((occupationFlags & (1 << wFingerIndex)) == 0)
                    break;
            if (wFingerIndex == NUM_TOUCH_IDENTIFIERS)
                wFingerIndex = INVALID_TOUCH_IDENTIFIER;
            else if (wFingerIndex == outsideTouchIdentifier)
                outsideTouchIdentifier++;

            if (wFingerIndex != INVALID_TOUCH_IDENTIFIER) {
                touchPointerIds[wFingerIndex] = tPointerId;
                occupationFlags |= 1 << wFingerIndex;
                continuationFlags |= 1 << wFingerIndex;
            }

            return wFingerIndex;
        }

        /**
         * Clears only the continuation bit; the occupation bit stays until forgetEndedTouches, so
         * the id is not handed out again before update has seen the touch end.
         */
        void releaseFingerId(int tFingerIndex) {
            continuationFlags &= ~(1 << tFingerIndex);
        }

        /**
         * Returns the bits of ids that ended since the last call, frees them and lowers
         * outsideTouchIdentifier past free ids at the top; occupied 0b0111 with 1 and 2 ended
         * leaves 0b0001 and a bound of 1.
         */
        int forgetEndedTouches() {
            int wEndedFingerFlags = occupationFlags & ~continuationFlags;
            if (wEndedFingerFlags != 0) {
                occupationFlags &= continuationFlags;
                while (outsideTouchIdentifier > 0
                        && (occupationFlags & (1 << (outsideTouchIdentifier - 1))) == 0)
                    outsideTouchIdentifier--;
            }
            return wEndedFingerFlags;
        }

        int[] touchPointerIds = new int[NUM_TOUCH_IDENTIFIERS];
        /**
         * Ids in use, including ended ones not yet forgotten.
         */
        int occupationFlags;
        /**
         * Ids whose touch is still in progress.
         */
        int continuationFlags;
        int outsideTouchIdentifier; // length [+ tail free]
        boolean multiTouchEnabled;
    }

    @Keep
    int touchCount() { return outChannel.touchCount; }

    @Keep
    int backTouchCount(int tLaneIndex) { return outChannel.lanes[tLaneIndex].backCount(); }

    @Keep
    void readTouch(int tLaneIndex, int tBackIndex){
        // Loads sample tBackIndex (0 = newest) of lane tLaneIndex into the kept fields, plus the
        // lane's finger id.
        fingerId = outChannel.fingerIdForLane[tLaneIndex];
        outChannel.lanes[tLaneIndex].atBackIndex(tBackIndex).read(this);
    }

    @Keep
    void update(boolean tMultiTouchEnabled) {
        // The channel that collected events becomes outChannel, and its lanes without new samples
        // are marked stationary. The other channel is refilled with touches that have not ended,
        // so an ended touch appears once in outChannel and is gone the next frame. The lock keeps
        // event handlers from writing during the swap.
        synchronized (updateLock) {
            cTouchChannel wBuffer = inChannel; inChannel = outChannel; outChannel = wBuffer;
            outChannel.registerStationaryTouches();
            inChannel.gatherContinuingTouches(TouchIdentification.forgetEndedTouches(), outChannel);
            TouchIdentification.multiTouchEnabled = tMultiTouchEnabled;
        }
    }

    /*package local*/ void onSizeChanged(int tWidth, int tHeight) {
        // Maps x to 0..1 from left to right; with the +1 added to each sample, y runs from 1 at
        // the top to 0 at the bottom. Height 1000 and y = 250 give -0.25 + 1 = 0.75.
        mScaleX = 1f / tWidth; mScaleY = -1f / tHeight;
    }

    /*package local*/ void onTouchEvent(MotionEvent tEvent) {
        int wAction = tEvent.getActionMasked();
        switch (wAction) {
        case MotionEvent.ACTION_DOWN: {
            synchronized (updateLock) {
                // Cancel any leftover touches before the new gesture starts.
                endAllTouches(tEvent, 4);
                beginTouch(tEvent, 0);
                break;
            }
        }
        // The last pointer leaving ends every remaining touch with phase 3.
        case MotionEvent.ACTION_UP: {
            synchronized (updateLock) { endAllTouches(tEvent, 3); } break;
        }
        case MotionEvent.ACTION_MOVE: {
            synchronized (updateLock) { moveTouches(tEvent); } break;
        }
        case MotionEvent.ACTION_POINTER_DOWN: {
            synchronized (updateLock) { beginTouch(tEvent, tEvent.getActionIndex()); } break;
        }
        case MotionEvent.ACTION_POINTER_UP: {
            synchronized (updateLock) { endTouch(tEvent, tEvent.getActionIndex()); } break;
        }
        // Every remaining touch ends with phase 4.
        case MotionEvent.ACTION_CANCEL: {
            synchronized (updateLock) { endAllTouches(tEvent, 4); } break;
        }
        }
    }

    /**
     * Drops the pointer if no finger id or lane is free; otherwise the lane restarts with a
     * phase-0 sample at the event time.
     */
    private void beginTouch(MotionEvent tEvent, int tPointerIndex) {
        int wPointerId = tEvent.getPointerId(tPointerIndex);
        int wFingerIndex = TouchIdentification.assignFingerId(wPointerId);
        if (wFingerIndex == INVALID_TOUCH_IDENTIFIER) return;
        int wLaneIndex = inChannel.assignLane(wFingerIndex);
        if (wLaneIndex == INVALID_LANE_NUMBER) return;
        cTouchChannel.cLane wLane = inChannel.lanes[wLaneIndex];
        cConciseTouchState wState = scratchState;
        wState.phase = 0;
        wState.position_x = mScaleX * tEvent.getX(tPointerIndex);
        wState.position_y = mScaleY * tEvent.getY(tPointerIndex) + 1f;
        wLane.beginningTouch(tEvent.getEventTime(), wState);
    }

    private void moveTouches(MotionEvent tEvent) {
        // One move event can batch several samples per pointer. Historical ones are replayed
        // oldest first before the current one, each with its own time, so continuingTouch opens a
        // slot per sample or merges samples that share a time.
        int wHistoricalCount = tEvent.getHistorySize();
        int wCount = tEvent.getPointerCount(); // reduce repetitive call
        double wEventTime = tEvent.getEventTime();
        cConciseTouchState wScratch = scratchState;
        wScratch.phase = 1;
        for (int pointer = 0; pointer < wCount; ++pointer) {
            int wPointerId = tEvent.getPointerId(pointer);
            int wFingerIndex = TouchIdentification.findFingerId(wPointerId);
            // Skips pointers without an active finger id, such as ones refused by assignFingerId.
            if (wFingerIndex == INVALID_TOUCH_IDENTIFIER) continue;
            int wLaneIndex = inChannel.laneForFingerId[wFingerIndex];
            if (wLaneIndex == INVALID_LANE_NUMBER) return;
            cTouchChannel.cLane wLane = inChannel.lanes[wLaneIndex];
            // historical samples
            for (int historical = 0; historical < wHistoricalCount; historical++) {
                wScratch.position_x = mScaleX * tEvent.getHistoricalX(pointer, historical);
                wScratch.position_y = mScaleY * tEvent.getHistoricalY(pointer, historical) + 1f;
                wLane.continuingTouch(tEvent.getHistoricalEventTime(historical), wScratch);
            }
            // present
            wScratch.position_x = mScaleX * tEvent.getX(pointer);
            wScratch.position_y = mScaleY * tEvent.getY(pointer) + 1f;
            wLane.continuingTouch(wEventTime, wScratch);
        }
    }

    private void endTouch(MotionEvent tEvent, int tPointerIndex) {
        int wPointerId = tEvent.getPointerId(tPointerIndex);
        int wFingerIndex = TouchIdentification.findFingerId(wPointerId);
        if (wFingerIndex == INVALID_TOUCH_IDENTIFIER) return;
        // Releasing before the phase-3 sample is written means later move events no longer find
        // this pointer.
        TouchIdentification.releaseFingerId(wFingerIndex);
        int wLaneId = inChannel.laneForFingerId[wFingerIndex];
        if (wLaneId == INVALID_LANE_NUMBER) return;
        cTouchChannel.cLane wLane = inChannel.lanes[wLaneId];
        cConciseTouchState wState = scratchState;
        wState.phase = 3;
        wState.position_x = mScaleX * tEvent.getX(tPointerIndex);
        wState.position_y = mScaleY * tEvent.getY(tPointerIndex) + 1f;
        wLane.continuingTouch(tEvent.getEventTime(), wState);
    }

    private void endAllTouches(MotionEvent tEvent, int tPhase) {
        // The bound and flags are read once because releaseFingerId clears bits during the loop.
        int wOutsideFingerIndex = TouchIdentification.outsideTouchIdentifier;
        int wExistingFingerFlags = TouchIdentification.continuationFlags;
        double wEventTime = tEvent.getEventTime();
        cConciseTouchState wScratch = scratchState;
        wScratch.phase = tPhase;
        for (int wFingerIndex = 0; wFingerIndex < wOutsideFingerIndex; wFingerIndex++) {
            if ((wExistingFingerFlags & (1 << wFingerIndex)) == 0) continue; // already ended
            int wPointerId = TouchIdentification.touchPointerIds[wFingerIndex];
            int wLaneIndex = inChannel.laneForFingerId[wFingerIndex];
            TouchIdentification.releaseFingerId(wFingerIndex);
            if (wLaneIndex == INVALID_LANE_NUMBER) continue;
            cTouchChannel.cLane wLane = inChannel.lanes[wLaneIndex];
            int wPointerIndex = tEvent.findPointerIndex(wPointerId);
            if (wPointerIndex >= 0) {
                wScratch.position_x = mScaleX * tEvent.getX(wPointerIndex);
                wScratch.position_y = mScaleY * tEvent.getY(wPointerIndex) + 1f;
            } else { // pointer not in this event: reuse its last known position
                cConciseTouchState wLast = wLane.slots[wLane.last];
                wScratch.position_x = wLast.position_x;
                wScratch.position_y = wLast.position_y;
            }
            wLane.continuingTouch(wEventTime, wScratch);
        }
    }

    private cTouchIdentification TouchIdentification = new cTouchIdentification();
    private final Object updateLock = new Object();
    /**
     * Event handlers write only inChannel and the reader methods read only outChannel; update
     * swaps them.
     */
    private cTouchChannel inChannel = new cTouchChannel(), outChannel = new cTouchChannel();
    /**
     * Reused for every sample; beginningTouch and continuingTouch copy its fields rather than keep
     * it.
     */
    private cConciseTouchState scratchState = new cConciseTouchState();
    /**
     * Until onSizeChanged runs, coordinates stay in pixels, with y negated and shifted by 1.
     */
    private float mScaleX = 1f, mScaleY = -1f;

    // Read back by native code after readTouch.
    @Keep private float deltaTime, position_x, position_y;
    @Keep private int touchPhase;
    @Keep private int fingerId;
}
