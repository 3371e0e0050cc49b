/*
 * Gives each member event a fixed integer code, 0 to 3, which getValue returns for the eventType
 * field sent to Unity.
 */
package com.ixtefen.android.vodka.model.unity;

/**
 * Member events sent to Unity in OnMemberChange as eventType.
 */
public enum MemberEventType {
    JOIN(0),
    LEAVE(1),
    START_SPEAKING(2),
    STOP_SPEAKING(3);

    private final int value;

    MemberEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
