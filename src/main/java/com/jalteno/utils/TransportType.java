package com.jalteno.utils;

/**
 * Supported transport types
 */
public enum TransportType {
    /**
     * Server Sent Events
     */
    ServerSentEvents,

    /**
     * Long Polling
     */
    LongPolling
}
