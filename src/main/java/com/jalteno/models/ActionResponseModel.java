/*
 * Represents the outcome of a server action as a message plus either a three-way result status or
 * a plain boolean flag. It is built from a JSON reply or through the failure and no-network
 * factories. The two constructors fill different fields, so callers must read the field their
 * constructor set.
 */
package com.jalteno.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionResponseModel {


    private STATUS resultStatus;
    public String message;
    public boolean status;

    /**
     * Only resultStatus is set here, so the boolean status stays at its default of false.
     */
    public ActionResponseModel(String message,STATUS status){
        this.message = message;
        this.resultStatus =status;
    }

    public static ActionResponseModel createFailureResponse() {
        return new ActionResponseModel("",STATUS.FAILURE);
    }
    public static ActionResponseModel createNoNetworkResponse() {
        return new ActionResponseModel("",STATUS.NO_NETWORK);
    }

    public STATUS getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(STATUS resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Leaves resultStatus null, so getResultStatus returns null for objects built through this
     * constructor.
     */
    public ActionResponseModel(String message, boolean status){
        this.message = message;
        this.status = status;
    }

    /**
     * Both "Status" and "Message" must be present or getString throws JSONException; "success"
     * matches in any letter case ("SUCCESS", "Success") and maps to SUCCESS, while every other
     * value maps to FAILURE.
     */
    public  static ActionResponseModel createFromJSONObject(JSONObject object) throws JSONException{
        if(object.getString("Status").equalsIgnoreCase("success")){
            return  new ActionResponseModel(object.getString("Message"),STATUS.SUCCESS);
        }else{
            return  new ActionResponseModel(object.getString("Message"),STATUS.FAILURE);

        }

    }


    public enum  STATUS{
        SUCCESS,FAILURE,NO_NETWORK
    }
}
