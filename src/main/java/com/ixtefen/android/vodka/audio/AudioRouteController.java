/*
 * Declares the contract every headset route controller meets, so AudioManager can treat wired and
 * Bluetooth routes alike. AudioManager feeds the controllers broadcast intents, starts and stops
 * their monitoring, asks whether a device is present, active or expected, and moves communication
 * audio onto or off a route. Controllers answer asynchronously through Callback, and each report
 * carries the routingVersion the controller was given.
 */
package com.ixtefen.android.vodka.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;

/**
 * One headset routing strategy (wired, Bluetooth) used by {@link AudioManager} while the
 * microphone is on. routingVersion is the channel session the call belongs to; controllers pass
 * it back unchanged in every Callback so stale reports can be dropped.
 */
public interface AudioRouteController {

    /** Reports from a controller about its route. */
    interface Callback {
        /**
         * Raised when activation began but cannot complete for the given routingVersion.
         */
        void onRouteSetupFailed(AudioRouteController routeController, int routingVersion);

        void onRouteReady(AudioRouteController routeController, String reason, int routingVersion);

        void onRouteLost(AudioRouteController routeController, String reason, int routingVersion);

        void onRouteStatusChanged(AudioRouteController routeController, String reason, int routingVersion);
    }

    /** Adds the broadcast actions this controller reacts to. */
    void addRouteChangeActionsTo(IntentFilter filter);

    /** Returns true when the intent was one of this controller's. */
    boolean handleRouteChangeIntent(Context context, Intent intent, int routingVersion);

    /**
     * Receives the current routingVersion so that later reports from monitoring carry it; a
     * controller with nothing to watch may do nothing here.
     */
    void startRouteMonitoring(int routingVersion);

    void stopRouteMonitoring();

    /** Undoes this controller's routing when the channel is left. */
    void restoreIdleRoute();

    /** A device for this route is connected. */
    boolean isRouteAvailable();

    /** The route is in use or being set up. */
    boolean isRouteActiveOrPending();

    /** A device is expected shortly, so output should not move to the speaker yet. */
    boolean shouldWaitBeforeUsingSpeaker();

    /** Moves communication audio to this route; false when it could not be started. */
    boolean activateRoute(int routingVersion);

    /**
     * Reverses activateRoute for this route; the controllers shown clear only a communication
     * device of their own type.
     */
    void deactivateRoute(int routingVersion);

    /** Whether any of the devices belongs to this route. */
    boolean matchesAnyAudioDevice(AudioDeviceInfo[] audioDevices);
}
