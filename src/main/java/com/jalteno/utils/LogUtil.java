/*
 * Accepts a log message and discards it, because the method body is empty.
 */
package com.jalteno.utils;

public class LogUtil {
    public static void log(String message)
    {
    }
}
