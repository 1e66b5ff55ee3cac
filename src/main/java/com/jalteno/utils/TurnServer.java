package com.jalteno.utils;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.PUT;

/**
 * Retrofit service for the TURN provider that VidCallUtils sets up. Its base URL already names the
 * channel, so the request goes to the base itself: a PUT there, with the account's Authorization
 * header, answers with the channel's ICE servers.
 */
public interface TurnServer {

    @PUT(".")
    Call<TurnServerPojo> getIceCandidates(@Header("Authorization") String authorization);
}
