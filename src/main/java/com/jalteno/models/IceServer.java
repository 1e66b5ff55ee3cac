/*
 * Gson mapping for one ICE server entry. @SerializedName binds each field to its JSON key, and
 * @Expose keeps the field when Gson excludes unannotated fields. toString prints all three.
 */
package com.jalteno.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IceServer {

    @Expose
    @SerializedName("credential")
    public String credential;
    @Expose
    @SerializedName("url")
    public String url;
    @Expose
    @SerializedName("username")
    public String username;

    @Override
    public String toString() {
        return "IceServer{" +
                "url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", credential='" + credential + '\'' +
                '}';
    }
}
