package com.lorrirex.fmt.util;

/**
 * Placeholder utility.
 */
@SuppressWarnings("WeakerAccess")
public class Network {

    /**
     * Network availability is not checked; always reports no network.
     */
    public static boolean isAvailable() {
        // Callers that gate on this never see a network.
        return false;
    }

}
