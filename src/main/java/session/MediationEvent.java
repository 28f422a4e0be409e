/*
 * Three mediation outcomes, each carrying the fixed int code that event tallies store as their
 * type.
 */
package session;

public enum MediationEvent {
    MEDIATION_NETWORK_CACHE_SUCCESS(1), MEDIATION_NETWORK_DEFAULTED(2), MEDIATION_NETWORK_DISPLAYED(3);

    public int value;

    MediationEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
