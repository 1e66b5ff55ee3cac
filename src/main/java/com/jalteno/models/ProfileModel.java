/*
 * Bundles a profile's counts (patients, active sessions, certifications) with the user, office and
 * rating objects. Both constructors take the counts first and the user last; the shorter one
 * leaves the rating null, so getRatingModel must be checked before use.
 */
package com.jalteno.models;

public class ProfileModel {
    public int patients;
    public int activesession;
    public int certifications;

    public int getCertifications() {
        return certifications;
    }

    public void setCertifications(int certifications) {
        this.certifications = certifications;
    }

    public UserOfficeModel getOffice() {
        return office;
    }

    public void setOffice(UserOfficeModel office) {
        this.office = office;
    }

    public UserModel getUsr() {
        return usr;
    }

    public void setUsr(UserModel usr) {
        this.usr = usr;
    }

    public UserOfficeModel office;
    public UserModel usr;

    public int getPatients() {
        return patients;
    }

    public void setPatients(int patients) {
        this.patients = patients;
    }

    public int getActivesession() {
        return activesession;
    }

    public void setActivesession(int activesession) {
        this.activesession = activesession;
    }

    /**
     * The only private field, reached through its getter and setter; it is null after the
     * five-argument constructor unless setRatingModel is called later.
     */
    private RatingModel ratingModel;

    public RatingModel getRatingModel() {
        return ratingModel;
    }

    public void setRatingModel(RatingModel ratingModel) {
        this.ratingModel = ratingModel;
    }

    public ProfileModel(int patients, int activesession, int certifications, UserOfficeModel office, RatingModel ratingModel,UserModel usr) {
        this.patients = patients;
        this.activesession = activesession;
        this.certifications = certifications;
        this.office = office;
        this.ratingModel = ratingModel;
        this.usr = usr;
    }

    /**
     * Same as the six-argument constructor minus the rating, which therefore keeps its default of
     * null.
     */
    public ProfileModel(int patients, int activesession, int certifications,UserOfficeModel office,UserModel usr) {
        this.patients      = patients;
        this.activesession = activesession;
        this.office        = office;
        this.usr           = usr;
        this.certifications = certifications;
    }
}
