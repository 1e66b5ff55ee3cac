/*
 * Holds a single medical note with its text, caption, timestamps and author details as a mutable
 * record with no behaviour of its own. It is filled through the thirteen-argument constructor and
 * then read or changed through getter and setter pairs. No value is validated, copied or derived,
 * so nulls in the boxed Long fields pass straight through to callers.
 */
package com.jalteno.models;

public class MedicalNote {
    /**
     * The int id and the Long serverid are separate keys; nothing here links or checks one against
     * the other, and serverid can be null while id cannot.
     */
    private int id;
    private String guid;
    private String notes;
    /**
     * dateadded, dateupdated and conversation_id are boxed Longs, so callers must handle null
     * before unboxing them.
     */
    private Long dateadded;
    private Long serverid;
    private String username;
    private Long dateupdated;
    private Long conversation_id;
    private String caption;
    /**
     * authorid and the three author name fields are stored independently of username; nothing here
     * ties them together.
     */
    private int authorid;
    private String author_firstname;
    private String author_lastname;
    private String author_username;

    /**
     * Arguments are positional and several share a type (four Longs, many Strings), so swapping
     * dateadded, serverid or dateupdated still compiles; conversationId is stored in
     * conversation_id.
     */
    public MedicalNote(int id, String guid, String notes, Long dateadded, Long serverid, String username, Long dateupdated,
                       Long conversationId, String caption, int authorid, String author_firstname, String author_lastname, String author_username) {
        this.id = id;
        this.guid = guid;
        this.notes = notes;
        this.dateadded = dateadded;
        this.serverid = serverid;
        this.username = username;
        this.dateupdated = dateupdated;
        this.conversation_id = conversationId;
        this.caption = caption;
        this.authorid = authorid;
        this.author_firstname = author_firstname;
        this.author_lastname = author_lastname;
        this.author_username = author_username;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public Long getDateupdated() {
        return dateupdated;
    }

    public void setDateupdated(Long dateupdated) {
        this.dateupdated = dateupdated;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    public Long getServerid() {
        return serverid;
    }

    public void setServerid(Long serverid) {
        this.serverid = serverid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }


    public Long getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(Long conversation_id) {
        this.conversation_id = conversation_id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAuthor_firstname() {
        return author_firstname;
    }

    public void setAuthor_firstname(String author_firstname) {
        this.author_firstname = author_firstname;
    }

    public String getAuthor_lastname() {
        return author_lastname;
    }

    public void setAuthor_lastname(String author_lastname) {
        this.author_lastname = author_lastname;
    }

    public int getAuthorid() {
        return authorid;
    }

    public void setAuthorid(int authorid) {
        this.authorid = authorid;
    }

    public String getAuthor_username() {
        return author_username;
    }

    public void setAuthor_username(String author_username) {
        this.author_username = author_username;
    }
}
