/*
 * Holds one education entry as three plain strings; the graduation date stays the raw text from
 * JSON and is never parsed here. The factory reads snake_case keys while the getters use camel
 * case.
 */
package com.jalteno.models;

import org.json.JSONException;
import org.json.JSONObject;

public class EducationModel {
    private String university;

    public String getUniversity() {
        return university;
    }

    public void setUniversity(String university) {
        this.university = university;
    }

    public String getGraduationDate() {
        return graduationDate;
    }

    public void setGraduationDate(String graduationDate) {
        this.graduationDate = graduationDate;
    }

    public String getDegreeAwarded() {
        return degreeAwarded;
    }

    public void setDegreeAwarded(String degreeAwarded) {
        this.degreeAwarded = degreeAwarded;
    }

    private String graduationDate;
    private String degreeAwarded;

    public EducationModel(String university, String graduationDate, String degreeAwarded) {
        this.university = university;
        this.graduationDate = graduationDate;
        this.degreeAwarded = degreeAwarded;
    }

    /**
     * All three keys are required; getString throws JSONException when any of them is missing.
     */
    public static EducationModel createFromJsonObject(JSONObject o) throws JSONException {
        return new EducationModel(o.getString("university"), o.getString("graduation_date"), o.getString("degree_awarded"));
    }

}
