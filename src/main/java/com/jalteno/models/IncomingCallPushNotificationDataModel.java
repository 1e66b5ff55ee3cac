/*
 * Parses an incoming-call push payload into an optional other user and three optional ids.
 * fromJSONObject is the only place that sets the fields, since there are no setters.
 */
package com.jalteno.models;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallPushNotificationDataModel {

    private UserModel otherUser;

    public Long getCallId() {
        return callId;
    }

    public Long getThreadId() {
        return threadId;
    }

    public Long getMessageId() {
        return messageId;
    }

    private Long callId;
    private Long threadId;
    private Long messageId;

    public static IncomingCallPushNotificationDataModel fromJSONObject(JSONObject o) throws JSONException, ParseException {
        IncomingCallPushNotificationDataModel model = new IncomingCallPushNotificationDataModel();
        // Checked with has only, so a present other_user must be an object or getJSONObject
        // throws.
        if (o.has("other_user")) {
            model.otherUser = UserModel.createUserModelFromJSONObject(o.getJSONObject("other_user"));
        }
        // A missing key and a JSON null both give a null id, so callers must null-check before
        // unboxing.
        model.callId = o.has("call_id") && !o.isNull("call_id") ? o.getLong("call_id"):null;
        model.threadId = o.has("thread_id") && !o.isNull("thread_id") ? o.getLong("thread_id"):null;
        model.messageId = o.has("message_id") && !o.isNull("message_id") ? o.getLong("message_id"):null;
        return model;
    }

    public UserModel getOtherUser() {
        return otherUser;
    }
}
