/*
 * Holds one infection record: a message, success flag, ids, guid, doctor, auto flag, attached
 * files, allocated doctors, and an upload state with a progress value. Public fields sit alongside
 * getters and setters. The state is kept as an int and exposed either raw or as an
 * IssueUploadProgressStateModel, through getstate and the enum overload of setState.
 */
package com.jalteno.models;

import java.util.List;

public class InfectionModel {
    public String message;
    public boolean successfull;

    public Long getInfectionid() {
        return infectionid;
    }

    public void setInfectionid(Long infectionid) {
        this.infectionid = infectionid;
    }

    public Long infectionid;

    public List<InfectionFileModel> getFiles() {
        return files;
    }

    public void setFiles(List<InfectionFileModel> files) {
        this.files = files;
    }

    public List<InfectionFileModel> files;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    public boolean isSuccessfull() {
        return successfull;
    }

    public void setIsSuccessfull(boolean successfull) {
        this.successfull = successfull;
    }

    public Long dateadded;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInfectionguid() {
        return infectionguid;
    }

    public void setInfectionguid(String infectionguid) {
        this.infectionguid = infectionguid;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public boolean isauto() {
        return isauto;
    }

    public void setIsauto(boolean isauto) {
        this.isauto = isauto;
    }

    public int id;
    public String infectionguid;
    public String doctor;
    public boolean isauto;

    public List<AllocatedDocsModel> getAllocateddocses() {
        return allocateddocses;
    }

    public void setAllocateddocses(List<AllocatedDocsModel> allocateddocses) {
        this.allocateddocses = allocateddocses;
    }

    public List<AllocatedDocsModel> allocateddocses;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int state;
    /**
     * Indexes the enum's values() array, so state must lie between 0 and the constant count minus
     * 1, or an ArrayIndexOutOfBoundsException is thrown; state 0 yields the first declared
     * constant.
     */
    public IssueUploadProgressStateModel getstate(){
        return IssueUploadProgressStateModel.values()[state];
    }

    /**
     * Stores getValue rather than the ordinal, so getstate returns the same constant only when
     * getValue equals its position in values().
     */
    public void setState(IssueUploadProgressStateModel stateModel){
        state=stateModel.getValue();
    }


    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int progress;

    /**
     * Short form: successfull is false, files and allocateddocses stay null, infectionid and
     * dateadded stay null, and id, state and progress stay 0.
     */
    public InfectionModel(String message,  String doctor, String infectionguid) {
        this.message = message;
        this.doctor = doctor;
        this.infectionguid = infectionguid;
        this.successfull = false;
    }


    /**
     * The int flags successfull and isauto follow the 1-means-true rule. doctor is not a
     * parameter, so it stays null.
     */
    public InfectionModel(List<InfectionFileModel> files,String message, Long dateadded,int successfull, int id, Long infectionid, String infectionguid, List<AllocatedDocsModel> allocateddocses, int isauto, int state, int progress) {
        this.files=files;
        this.message = message;
        this.dateadded = dateadded;
        this.successfull = successfull==1;
        this.id = id;
        this.infectionid = infectionid;
        this.infectionguid = infectionguid;
        this.allocateddocses = allocateddocses;
        this.isauto=isauto==1;
        this.state = state;
        this.progress = progress;
    }
}
