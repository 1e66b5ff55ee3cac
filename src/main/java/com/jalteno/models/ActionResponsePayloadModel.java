/*
 * Pairs a typed result of a server action with the ActionResponseModel that describes its outcome;
 * both are fixed at construction and can only be read afterwards.
 */
package com.jalteno.models;

public class ActionResponsePayloadModel<T> {
    ActionResponseModel responseModel;
    T payLoad;

    public ActionResponsePayloadModel(T payLoad,ActionResponseModel responseModel){
        this.payLoad= payLoad;
        this.responseModel = responseModel;
    }

    public ActionResponseModel getResponseModel() {
        return responseModel;
    }

    public T getPayLoad() {
        return payLoad;
    }
}
