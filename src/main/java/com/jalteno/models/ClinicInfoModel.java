/*
 * Holds a clinic's name, address and opening hours, and turns the opening minutes into a display
 * string such as "9 AM - 9 PM", shifted into the device's time zone. The display string is built
 * once in the constructor and stored. toJson and createFromJson carry the data to and from JSON.
 */
package com.jalteno.models;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ClinicInfoModel {


    // how many minutes past midnight the clinic opens , eg. 300 minutes for 5 AM
    private final  int availabilityStartTime;

    // how many minutes past midnight the clinic closes , eg. 1104 minutes for 6.24 PM
    private final int availabilityEndTime;
    private String clinicName;
    private String clinicAddress;
    /**
     * Final and set once, so it keeps the zone offset that was in force when the object was built;
     * createFromJson recomputes it rather than reading the saved "availability_time".
     */
    private final String availabiltyTime;

    public ClinicInfoModel(int availabilityStartTime,int availabilityEndTime,String clinicName,String clinicAddress){
        this.availabilityStartTime = availabilityStartTime;
        this.availabilityEndTime = availabilityEndTime;
        this.clinicName = clinicName;
        this.clinicAddress = clinicAddress;
        availabiltyTime  = getFormattedAvailability();

    }

    public String getClinicName() {
        return clinicName;
    }

    public void setClinicName(String clinicName) {
        this.clinicName = clinicName;
    }

    public String getClinicAddress() {
        return clinicAddress;
    }

    public void setClinicAddress(String clinicAddress) {
        this.clinicAddress = clinicAddress;
    }


    /**
     * Drops the minutes: 1104 gives hour 18 and PM, then 6, so the result is "6 PM". 0 becomes "12
     * AM", and 720 stays "12 PM".
     */
    private String formatTimeMins(int timeMins){

        int hour = timeMins /60;
        int mins = timeMins %60;

        String period = hour >= 12 ? "PM" : "AM";

        if (hour > 12){
            hour -= 12;
        }

        if (hour == 0){
            hour = 12;
        }

        return String.format("%d %s",hour,period);

    }

    // eg 9 AM - 9 PM
    private String getFormattedAvailability() {

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar currentTime = Calendar.getInstance();
        // The offset is taken at the current instant, so it follows daylight saving changes.
        currentTime.setTimeInMillis(System.currentTimeMillis());
        // Divides the zone offset in milliseconds down to whole minutes, for example 330 for a
        // +5:30 zone.
        int offsetMins = currentTime.getTimeZone().getOffset(currentTime.getTimeInMillis())/60000;

        // Adding the offset shifts the stored minutes into local time, and the double modulo wraps
        // the result into 0 to 1439 even when it is negative. For example, 120 with offset -300
        // gives -180, then 1260, which formats as "9 PM".
        int startTime = ((availabilityStartTime + offsetMins) % 1440 + 1440) % 1440;
        int endTime = ((availabilityEndTime + offsetMins) % 1440 + 1440) % 1440;

        String startTimeFormatted = formatTimeMins(startTime);
        String endTimeFormatted = formatTimeMins(endTime);

        return String.format("%s - %s",startTimeFormatted,endTimeFormatted);
    }

    public String getAvailabiltyTime() {
        return availabiltyTime;
    }

    public JSONObject toJson(){

        JSONObject object = new JSONObject();
        try {
            object.put("availability_start_time_mins",availabilityStartTime);
            object.put("availability_end_time_mins",availabilityEndTime);
            object.put("clinic_name",clinicName);
            object.put("clinic_address",clinicAddress);
            object.put("availability_time",availabiltyTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;

    }

    /**
     * Throws JSONException if any of the four keys read here is missing.
     */
    public static ClinicInfoModel createFromJson(JSONObject object) throws JSONException {

        return new ClinicInfoModel(object.getInt("availability_start_time_mins"),object.getInt("availability_end_time_mins"),object.getString("clinic_name")
        ,object.getString("clinic_address"));

    }
}
