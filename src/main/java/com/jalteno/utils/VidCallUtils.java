/*
 * Keeps one lazily created instance that builds a single Retrofit client with a Gson converter and
 * hands out TurnServer API implementations from it.
 */
package com.jalteno.utils;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class VidCallUtils {

    static VidCallUtils instance;

    public static VidCallUtils getInstance() {
        if (instance == null) {
            instance = new VidCallUtils();
        }
        return instance;
    }

    private Retrofit retrofitInstance;
    public static final String API_ENDPOINT = "https://global.xirsys.net/_turn/jalteno/";

    public TurnServer getRetrofitInstance() {
        if (retrofitInstance == null) {
            retrofitInstance = new Retrofit.Builder().baseUrl(API_ENDPOINT)
                    .addConverterFactory(GsonConverterFactory.create()).build();
        }
        // The Retrofit object is built once and reused, and only the TurnServer implementation is
        // requested on each call.
        return retrofitInstance.create(TurnServer.class);
    }
}
