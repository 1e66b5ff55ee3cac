/*
 * Syncs medical notes between the server and the local database. Each call builds its own URL
 * under api/user/{serverid}/notes and sends the user's authentication value as a Basic header. A
 * server result counts as success only when its "Status" field equals "success", ignoring case.
 * Server reads and creates are stored locally. Local rows are matched on the server id after a
 * sync and on the local id before a save or delete.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.MedicalNote;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.httputils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MednotesController {

    Context context;
    DBAdapter dba;
    UserModel user;
    String rooturl = "api/account/";

    /**
     * Opens the adapter before reading the stored user and closes it afterwards.
     */
    public MednotesController(Context c)
    {
        context = c;
        dba = new DBAdapter(c);
        dba.open();
        user = dba.getuser();
        dba.closedb();
    }
    /**
     * Takes the given user without touching the database.
     */
    public MednotesController(Context c, UserModel model)
    {
        context = c;
        user = model;
        dba = new DBAdapter(c);

    }

    /**
     * On any exception it returns the notes parsed so far, which may be a partial or empty list.
     */
    public List<MedicalNote> getsyncnotes ()
    {
        List<MedicalNote> list = new ArrayList<>();
        JSONArray array = null;
        try {
            dba.open();
            String result = httputils.HttpAction(context.getString(R.string.api_url)+"api/user/"+user.getServerid()+"/notes/", null, "GET", "Basic " + user.getAuthentication());


            array = new JSONArray(result);
            for (int i =0; i< array.length();i++)
            {
                JSONObject object = array.getJSONObject(i);
                // The local id starts at -1; patient and author details come from nested "patient"
                // and "author" objects, and both dates pass through DateUtils.processdate.
                MedicalNote model = new MedicalNote(-1, object.getString("guid"), object.getString("notes"), DateUtils.processdate(object.getString("dateadded")),
                        object.getLong("id") , object.getJSONObject("patient").getString("username"), DateUtils.processdate(object.getString("dateupdated")), object.getJSONObject("patient").getLong("id"),
                        object.getString("title"), object.getJSONObject("author").getInt("id"), object.getJSONObject("author").getString("firstname"),
                        object.getJSONObject("author").getString("lastname"), object.getJSONObject("author").getString("username"));
                list.add(model);
                List<MedicalNote> notes = dba.getmednotes(("serverid = " + model.getServerid()));
                // A note whose server id is not stored yet is saved with flag false; otherwise the
                // stored local id and dateadded are copied onto it and it is saved with flag true,
                // so the original local add date is kept.
                if (notes.isEmpty())
                {
                    dba.savemedinotes(model, false);
                }
                else
                {
                    MedicalNote note = notes.get(0);
                    model.setId(note.getId());
                    model.setDateadded(note.getDateadded());
                    dba.savemedinotes(model, true);
                }
            }
            dba.closedb();
            return list;
        }
        catch (Exception e)
        {

            e.printStackTrace();
            dba.closedb();
            return list;

        }

    }
    /**
     * Posts the other user's id, username, first name and last name from the thread to the note's
     * share URL; any exception gives a failed response.
     */
    public ActionResponseModel shareNote(SessionThreadModel threadModel, MedicalNote medicalNote)
    {

        try
        {
            JSONObject object = new JSONObject();
            object.put("id", threadModel.getOtherUserId());
            object.put("username", threadModel.getOtherUserUserName());
            object.put("firstname", threadModel.getOtherUserFirstName());
            object.put("lastname", threadModel.getOtherUserLastname());
            String result = httputils.HttpAction(context.getString(R.string.api_url)+"api/user/"+user.getServerid()+"/notes/"+ medicalNote.getServerid() + "/share", object, "POST", "Basic " + user.getAuthentication());
            object = new JSONObject(result);
            return (object.getString("Status").equalsIgnoreCase("success"))? new ActionResponseModel("", true):new ActionResponseModel("", false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new ActionResponseModel("", false);
        }
    }
    public ActionResponseModel saveMedicalNote(MedicalNote note)
    {
        try {
            dba.open();
            // An existing local row with this local id means the note is sent as a PUT to its
            // server id; no row means a POST creates it.
            List<MedicalNote> notes = dba.getmednotes("id= " + note.getId());
            JSONObject object = new JSONObject();
            if (notes.size() != 0)
            {

                    object.put("id", note.getServerid());

                    object.put("notes", note.getNotes());

                    object.put("title", note.getCaption());

                    JSONObject patient = new JSONObject();

                    // The conversation id is sent as the patient id.
                    patient.put("id", note.getConversation_id());

                    object.put("patient", patient);


             String result = httputils.HttpAction(context.getString(R.string.api_url) + "api/user/" + user.getServerid() + "/notes/" + note.getServerid(), object, "PUT", "Basic " + user.getAuthentication());
             JSONObject obj = new JSONObject(result);

            if (obj.getString("Status").equalsIgnoreCase("success")) {
                //success, update database
                dba.savemedinotes(note, true);
                dba.closedb();
                return new ActionResponseModel("", true);
            }


                // A PUT answered with anything but success returns failure without changing the
                // local row.
                return new ActionResponseModel("", false);

            }
            else
            {

                    object.put("id",note.getServerid());

                    object.put("notes",note.getNotes());

                    object.put("title",note.getCaption());

                    JSONObject patient = new JSONObject();

                    patient.put("id", note.getConversation_id());

                    object.put("patient",patient);


                String result = httputils.HttpAction(context.getString(R.string.api_url)+"api/user/"+user.getServerid()+"/notes", object, "POST", "Basic " + user.getAuthentication());
                JSONObject obj = new JSONObject(result);
                if (obj.getString("Status").equalsIgnoreCase("success"))
                {
                    //success, store the note with its server id and guid
                    Long noteid = obj.getJSONObject("PayLoad").getLong("id");
                    note.setGuid(obj.getJSONObject("PayLoad").getString("guid"));
                    note.setServerid(noteid);
                    dba.savemedinotes(note, false);


                    dba.closedb();
                    return new ActionResponseModel("", true);
                }
                return new ActionResponseModel("", false);

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            dba.closedb();
            return new ActionResponseModel("", false);
        }
    }

    /**
     * Looks up by local id; returns null when no row matches or when the lookup throws.
     */
    public MedicalNote getnote(int id)
    {
        List<MedicalNote> notes = new ArrayList<>();
        try {
            dba.open();
            notes = dba.getmednotes(("id= " + id));
            dba.closedb();
            if (notes.size() == 0)
            {
                return null;
            }
            return notes.get(0);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            dba.closedb();
        }
        return null;
    }
    /**
     * Returns the notes stored for one conversation id, an empty list if none, or null if the
     * lookup throws.
     */
    public List<MedicalNote> getnotesffline (Long id)
    {
        List<MedicalNote> notes = new ArrayList<>();
        try {
            dba.open();
             notes = dba.getmednotes(("convid = " + id));
            dba.closedb();
            return notes;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            dba.closedb();

        }
        return null;
    }
    /**
     * The server delete runs first; the local row in med_note_Table is removed by local id only
     * after the server reports success.
     */
    public ActionResponseModel deletenote (MedicalNote model) {
        try {
            String result = httputils.HttpAction(context.getString(R.string.api_url)+"api/user/"+ user.getServerid()+"/notes/"+ model.getServerid() , null, "DELETE", "Basic " + user.getAuthentication());
            JSONObject obj = new JSONObject(result);
            if (obj.getString("Status").equalsIgnoreCase("success"))
            {
                dba.open();
                dba.executerawquery("delete from med_note_Table where id =" +model.getId());
                dba.closedb();
                return new ActionResponseModel("", true);
            }
            else
            {

                return new ActionResponseModel("", false);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            dba.closedb();
            return new ActionResponseModel("", false);

        }
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }
}
