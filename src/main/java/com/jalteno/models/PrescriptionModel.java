/*
 * Holds one prescription parsed from a JSON object, with its clinic, doctor, patient and list of
 * medicines, and can write the medicines back to JSON. convertFromJsonObject builds the whole
 * model, handing nested objects to ClinicInfoModel, UserModel and the nested Medicine and Schedual
 * parsers, while medicinesToJsonArray goes the other way through Medicine.toJson and
 * Schedual.toJson. The fields are public and also have setters and getters, so a caller can fill
 * or change a model without the parser.
 */
package com.jalteno.models;

import com.jalteno.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionModel {

    /**
     * Local identifier; the JSON parser sets it to -1 and puts the JSON "id" in serverId instead,
     * so the two identifiers stay apart.
     */
    public int               id;
    public long              serverId;
    /**
     * Never set by convertFromJsonObject, so it stays null on parsed models until setLocalFile is
     * called.
     */
    public String            localFile;
    public Integer           consultId;
    public Integer           userId;
    public ClinicInfoModel clinicInfo;
    public UserModel doctor;
    public UserModel patient;
    public Integer           doctorId;
    public Long              dateAdded;
    /**
     * After convertFromJsonObject this is always a list, empty when the JSON has no usable
     * entries; a model built another way may still hold null here.
     */
    public List<Medicine>    medicines;

    public void setId(int id) {
        this.id = id;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public void setConsultId(Integer consultId) {
        this.consultId = consultId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setClinicInfo(ClinicInfoModel clinicInfo) {
        this.clinicInfo = clinicInfo;
    }

    public void setDoctor(UserModel doctor) {
        this.doctor = doctor;
    }

    public void setPatient(UserModel patient) {
        this.patient = patient;
    }

    public void setDoctorId(Integer doctorId) {
        this.doctorId = doctorId;
    }

    public void setDateAdded(Long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setMedicines(List<Medicine> medicines) {
        this.medicines = medicines;
    }

    public int getId() {
        return id;
    }

    public Integer getConsultId() {
        return consultId;
    }

    public Integer getUserId() {
        return userId;
    }

    public long getServerId() {
        return serverId;
    }

    public ClinicInfoModel getClinicInfo() {
        return clinicInfo;
    }

    public UserModel getDoctor() {
        return doctor;
    }

    public UserModel getPatient() {
        return patient;
    }

    public Integer getDoctorId() {
        return doctorId;
    }

    public Long getDateAdded() {
        return dateAdded;
    }

    public List<Medicine> getMedicines() {
        return medicines;
    }

    /**
     * Returns an empty array rather than null when the list is null, and skips null entries, so
     * two medicines and one null give a two-element array.
     */
    public JSONArray medicinesToJsonArray() {
        JSONArray medArr = new JSONArray();
        if (this.medicines != null)
            for (Medicine m : this.medicines) if (m != null) {medArr.put(m.toJson());}
        return medArr;
    }

    public static PrescriptionModel convertFromJsonObject(JSONObject object) throws JSONException, ParseException {
        PrescriptionModel prescriptionModel = new PrescriptionModel();
        prescriptionModel.setId(-1);
        // optLong gives 0 when "id" is missing or not a number, so a serverId of 0 can mean the
        // key was absent.
        prescriptionModel.setServerId(object.optLong("id"));
        // Checking has and isNull first turns an absent or JSON-null key into a null Integer
        // instead of the 0 that optInt alone would return; user_id and doctor_id follow the same
        // pattern.
        prescriptionModel.setConsultId((object.has("consult_id") && !object.isNull("consult_id")) ? object.optInt("consult_id") : null);
        prescriptionModel.setUserId((object.has("user_id") && !object.isNull("user_id")) ? object.optInt("user_id") : null);
        // Nested objects are parsed only when present and not JSON null; otherwise clinicInfo,
        // doctor or patient stays null.
        if (object.has("clinic_info") && !object.isNull("clinic_info")) prescriptionModel.setClinicInfo(ClinicInfoModel.createFromJson(object.optJSONObject("clinic_info")));
        if (object.has("doctor")      && !object.isNull("doctor"))      prescriptionModel.setDoctor(UserModel.createUserModelFromJSONObject(object.optJSONObject("doctor")));
        if (object.has("patient")     && !object.isNull("patient"))     prescriptionModel.setPatient(UserModel.createUserModelFromJSONObject(object.optJSONObject("patient")));
        prescriptionModel.setDoctorId((object.has("doctor_id") && !object.isNull("doctor_id")) ? object.optInt("doctor_id") : null);
        // optString gives an empty string when "date_added" is missing, and that value still goes
        // to DateUtils.processdate; this method declares ParseException for that step.
        prescriptionModel.setDateAdded(DateUtils.processdate(object.optString("date_added")));
        List<Medicine>  medicine_list = new ArrayList<>();
        // optJSONArray returns null when the key is absent or not an array, which leaves the list
        // empty; entries that are not objects are skipped, so an array of one object, one string
        // and one null yields one Medicine.
        JSONArray       medicine_arr  = object.optJSONArray("medicines");
        JSONObject      medicine_obj;
        if(medicine_arr != null) {
            for (int i = 0; i < medicine_arr.length(); i++) {
                medicine_obj = medicine_arr.optJSONObject(i);
                if (medicine_obj != null)
                    medicine_list.add(Medicine.fromJson(medicine_obj));
            }
        }
        prescriptionModel.setMedicines(medicine_list);
        return prescriptionModel;
    }

    public static class Medicine{

        public String medId;
        public String name;
        public String remark;
        public String period;
        public String dosage;
        public Schedual schedual;

        public String getMedId() {
            return medId;
        }

        public String getName() {
            return name;
        }

        public Schedual getSchedual() {
            return schedual;
        }

        public String getPeriod() {
            return period;
        }

        public String getRemark() {
            return remark;
        }

        public String getDosage() {
            return dosage;
        }

        /**
         * Missing string keys become empty strings through optString, never null; schedual stays
         * null unless the key holds a non-null value.
         */
        public static Medicine fromJson(JSONObject object){
            Medicine medicine = new Medicine();
            medicine.medId = object.optString("med_id");
            medicine.name  = object.optString("name");
            if (object.has("schedual") && !object.isNull("schedual")) medicine.schedual = Schedual.fromJson(object.optJSONObject("schedual"));
            medicine.period = object.optString("period");
            medicine.remark = object.optString("remark");
            medicine.dosage  = object.optString("dosage");
            return medicine;
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("med_id",   this.medId);
                object.put("name",     this.name);
                object.put("period",   this.period);
                object.put("remark",   this.remark);
                object.put("dosage",     this.dosage);
                // A missing schedual is written as JSON null, and fromJson treats JSON null as
                // absent, so a round trip keeps it null.
                object.put("schedual", (this.schedual != null)?this.schedual.toJson(): JSONObject.NULL);
            }catch (JSONException e){e.printStackTrace();}
            return object;
        }
    }

    /**
     * Pairs the "sc" and "meal" strings of a medicine; fromJson reads them with optString, so
     * missing keys become empty strings, and toJson writes them back under the same keys.
     */
    public static class Schedual {

        public String sc;
        public String meal;

        public String getSc() {
            return sc;
        }

        public String getMeal() {
            return meal;
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("sc",   this.sc);
                object.put("meal", this.meal);
            }catch (JSONException e){e.printStackTrace();}
            return object;
        }

        public static Schedual fromJson(JSONObject object){
            Schedual schedual = new Schedual();
            schedual.sc = object.optString("sc");
            schedual.meal  = object.optString("meal");
            return schedual;
        }
    }

}
