/*
 * Implements the SignalR client Logger by printing each message to standard output as the level
 * text, " - " and then the message.
 */
package com.jalteno.utils;

import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;

/**
 * SignalR Android client - ConsoleLogger Class
 */
public class ConsoleLogger implements Logger {

    @Override
    public void log(String message, LogLevel level) {
        System.out.println(level.toString() + " - " + message);
    }

}
