/*
 * Gives empty bodies for all four SdpObserver callbacks, so a caller can subclass it and override
 * only the result it needs.
 */
package com.ixtefen.android.vodka.engine;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SdpObserver whose methods do nothing, for callers that need only the create or the set results.
 */
public class SdpObserverAdapter implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
