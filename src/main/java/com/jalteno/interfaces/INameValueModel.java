/*
 * Contract for objects that expose a name string and a value string.
 */
package com.jalteno.interfaces;

public interface INameValueModel {

    String getName();
    String getValue();
}
