/*
 * Wraps the doctor, patient and rating endpoints of the REST API. Each method builds a URL from
 * the api_url string resource plus a path, sends it through httputils.HttpAction with a Basic
 * header made from the current user's authentication value, and maps the JSON reply into models.
 * The user is fixed at construction, either read once from the local database or passed in, and
 * every request depends on it. List and lookup methods return null when any step throws. The
 * delete and rate methods instead return an ActionResponseModel that carries the outcome.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.ClinicInfoModel;
import com.jalteno.models.DoctorInfoModel;
import com.jalteno.models.PaginatedListModel;
import com.jalteno.models.ProfileModel;
import com.jalteno.models.RatingModel;
import com.jalteno.models.UserDoctorModel;
import com.jalteno.models.UserModel;
import com.jalteno.models.UserOfficeModel;
import com.jalteno.utils.httputils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorController {

    /**
     * rooturl has no trailing slash, so methods insert "/" before an id, while patientrooturl ends
     * in "/" and deletePatient appends the id directly.
     */
    String rooturl="api/doctor";
    private final Context context;
    DBAdapter dba;
    String rooturl2="api/user";

    String patientrooturl="api/patient/";
    private final UserModel user;

    /**
     * Opens the local database only long enough to load the stored user, then closes it again.
     */
    public DoctorController(Context context){
        this.context=context;
        dba=new DBAdapter(context);
        dba.open();
        user=dba.getuser();
        dba.closedb();
    }
    /**
     * The adapter is created but not opened, and none of this class's methods use it after
     * construction.
     */
    public  DoctorController(Context context, UserModel user){
        this.context=context;
        dba=new DBAdapter(context);
        this.user=user;
    }

    public UserModel getUser(){
        return user;
    }

    /**
     * Sends GET api/user/doctors/?user=<username> and pairs each array element's relid with a
     * UserModel parsed from that same element. An empty array gives an empty list, while any
     * exception gives null.
     */
    public List<UserDoctorModel>getmydoctors(){
        List<UserDoctorModel> doctorModels=new ArrayList<>();
        try {
            String url= context.getString(R.string.api_url)+rooturl2+"/doctors/?user="+user.username;
            String res=httputils.HttpAction(url,null,"GET","Basic " + this.user.getAuthentication());
            JSONArray array=new JSONArray(res);
            for(int i=0;i<array.length();i++){
                JSONObject object=array.getJSONObject(i);
                // This local user shadows the field only inside the loop; the request above
                // already used the field for authentication.
                UserModel user=UserModel.createUserModelFromJSONObject(object);
                UserDoctorModel userDoctorModel=new UserDoctorModel(object.getInt("relid"),user);

                doctorModels.add(userDoctorModel);
            }

            return  doctorModels;

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Sends a DELETE to api/doctor/<id>. On a non-success Status the server's Message becomes the
     * failure text, and on an exception the exception's message does.
     */
    public ActionResponseModel deleteDoctor(int doctorid){
        try {
            String url= context.getString(R.string.api_url)+rooturl+"/"+doctorid;
            String res=httputils.HttpAction(url,null,"DELETE","Basic " + this.user.getAuthentication());
            JSONObject object=new JSONObject(res);
            // The Status comparison ignores case, so "Success" and "SUCCESS" both count as
            // success.
            if(object.getString("Status").equalsIgnoreCase("success")){
                return new ActionResponseModel("",true);
            }else{
                return new ActionResponseModel(object.getString("Message"),false);
            }

        }catch (Exception ex){
            ex.printStackTrace();
            return new ActionResponseModel(ex.getMessage(),false);
        }

    }
    /**
     * With a null q, fetches one page of doctors, taking the page size from the derm_api_size
     * string resource.
     */
    public List<UserModel>getalldoctors(String q,int page){
        List<UserModel> alldoctors=new ArrayList<>();
        if(q!=null){
        }else{
            try {
                String url= context.getString(R.string.api_url)+rooturl+"?page="+page+"&size="+context.getString(R.string.derm_api_size);
                String res=httputils.HttpAction(url,null,"GET","Basic " + this.user.getAuthentication());
                JSONArray array=new JSONArray(res);
                for(int i=0;i<array.length();i++){
                    JSONObject object=array.getJSONObject(i);
                    UserModel userModel=new UserModel(object.getString("firstname"), object.getString("lastname"),
                            object.getString("role"),object.getString("dermpin"),object.getInt("id"),object.getString("profilepix"),
                            object.getString("username"),object.getString("email"),-1,-1L,object.getInt("id"),"",0,object.getString("thumbnail"));
                    // Pricing and rating come from the same element. A missing key throws, so the
                    // whole call returns null rather than a partial list.
                    userModel.setCoinCost(object.getInt("coincost"));
                    userModel.setPromoRunning(object.getBoolean("promo_running"));
                    userModel.setPreviousCoinCost(object.getInt("previous_cost"));
                    userModel.setRating(object.getDouble("rating"));
                    alldoctors.add(userModel);
                }

            }catch (Exception ex){
                ex.printStackTrace();
                return null;
            }
        }

        return alldoctors;
    }
    /**
     * Reads the user, office and dashboard sections of one doctor's record into a ProfileModel.
     * The UserModel takes the id argument, not an id from the reply.
     */
    public ProfileModel getProfile(int id){
        try {
            String url= context.getString(R.string.api_url)+rooturl+"/"+id;
           String res= httputils.HttpAction(url,null,"GET","basic " + user.getAuthentication());
            JSONObject object=new JSONObject(res);

            JSONObject jsonObject=object.getJSONObject("user");
            UserModel userModel=new UserModel(jsonObject.getString("firstname"), jsonObject.getString("lastname"),
                    jsonObject.getString("role"),jsonObject.getString("dermpin"),id,jsonObject.getString("profilepix"),
                    jsonObject.getString("username"),jsonObject.getString("email"),-1,-1L,-1,"",0,jsonObject.getString("thumbnail"),
                    jsonObject.getString("phonenumber"),jsonObject.getString("field"));
            String address; String companyname;String companyprofilepix;
            int isshowlicenses;
            // When office is JSON null, the address and company name fall back to "N/A", the
            // picture to "" and the license flag to 0.
            if(!object.isNull("office")){
                JSONObject jsonObjectoffice=object.getJSONObject("office");
                address=jsonObjectoffice.getString("address");
                companyname=jsonObjectoffice.getString("companyname");
                companyprofilepix=jsonObjectoffice.getString("companyprofilepix");
                // The boolean is stored as 1 for true and 0 for false.
                isshowlicenses=(jsonObjectoffice.getBoolean("isshowlicenses")?1:0);
            }else{
                address="N/A";
                companyname="N/A";
                companyprofilepix="";
                isshowlicenses=0;
            }

           UserOfficeModel userOfficeModel=new UserOfficeModel(address,companyname,null,companyprofilepix,-1,jsonObject.getString("username"),isshowlicenses);
            JSONObject jsonObject1=object.getJSONObject("dashboard");
            // coincost and rating are read from the user section, not from the dashboard section.
            userModel.setCoinCost(jsonObject.getInt("coincost"));
            userModel.setRating(jsonObject.getDouble("rating"));
            ProfileModel profileModel=new ProfileModel(jsonObject1.getInt("noofpatients"),jsonObject1.
                    getInt("activesessions"),jsonObject1.getInt("certifications"),userOfficeModel,userModel);

            return profileModel;
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Mirrors getmydoctors for the api/user/patients list, building each UserModel field by field
     * and keeping relid per entry.
     */
    public List<UserDoctorModel>getmypatients(){
        List<UserDoctorModel> dm=new ArrayList<>();
        try {
            String url= context.getString(R.string.api_url)+rooturl2+"/patients?user="+user.username;
            String res=httputils.HttpAction(url,null,"GET","Basic " + this.user.getAuthentication());
            JSONArray array=new JSONArray(res);
            for(int i=0;i<array.length();i++){
                JSONObject object=array.getJSONObject(i);
                UserModel userModel=new UserModel(object.getString("firstname"), object.getString("lastname"),
                        object.getString("role"),object.getString("dermpin"),object.getInt("id"),object.getString("profilepix"),
                        object.getString("username"),object.getString("email"),-1,-1L,object.getInt("id"),"",0,object.getString("thumbnail"));

                UserDoctorModel model=new UserDoctorModel(object.getInt("relid"),userModel);
                dm.add(model);
            }
            return dm;

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the api/patient/ root, so id 7 becomes .../api/patient/7.
     */
    public ActionResponseModel deletePatient(int id){
        try {
            String url= context.getString(R.string.api_url)+this.patientrooturl+id;
            String res=httputils.HttpAction(url,null,"DELETE","Basic " + this.user.getAuthentication());
            JSONObject object=new JSONObject(res);
            if(object.getString("Status").equalsIgnoreCase("success")){
                return new ActionResponseModel("",true);
            }else{
                return new ActionResponseModel(object.getString("Message"),false);
            }

        }catch (Exception ex){
            ex.printStackTrace();
            return new ActionResponseModel(ex.getMessage(),false);
        }
    }

    /**
     * Sends GET api/doctor/top and parses each array element with
     * UserModel.createUserModelFromJSONObject.
     */
    public List<UserModel>getTopDoctors(){
        List<UserModel> lm=new ArrayList<>();

        try {
            String url=context.getString(R.string.api_url)+rooturl+"/top";
           String res= httputils.HttpAction(url,null,"GET","basic " + this.user.getAuthentication());
            JSONArray jsonArray=new JSONArray(res);

            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                UserModel model=UserModel.createUserModelFromJSONObject(jsonObject);
                lm.add(model);
            }
            return lm;
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return null;
    }
    /**
     * Turns the selected types into a comma list, searches with fixed page size 5, and wraps the
     * collection with the server's paging fields.
     */
    public PaginatedListModel<UserModel> searchAllDoctors(List<DOCTOR_TYPE> type, String search, int page){
        String url;
        List<UserModel> models=new ArrayList<>();
        try {
            StringBuilder sb= new StringBuilder();
            sb.append("type=");
            for(DOCTOR_TYPE types:type){
                switch (types){
                    case GENERAL_PRACTITIONER:
                        sb.append("generalpractitioner,");
                        break;
                    case DENTIST:
                        sb.append("dentist,");
                        break;
                    case THERAPIST:
                        sb.append("therapist,");
                        break;
                    case OPTOMETRIST:
                        sb.append("optometrist,");
                        break;
                    case DERMATOLOGIST:
                        sb.append("dermatologist,");
                        break;
                    case GYNECOLOGIST:
                        sb.append("gynecologist,");
                        break;
                }
            }
            String Types=sb.toString();
            // Drops the trailing comma; for example, [DENTIST, THERAPIST] gives
            // "type=dentist,therapist,", which becomes "type=dentist,therapist". With an empty
            // list, "type=" becomes "type".
            Types=Types.substring(0,Types.length()-1);
            // The search text is URL-encoded as UTF-8. A null search makes encode throw, so the
            // method returns null.
            url=context.getString(R.string.api_url)+ rooturl+"/search?"+Types+"&s="+URLEncoder.encode(search,"UTF-8")+"&pg="+page+"&sz=5";
            String res=httputils.HttpAction(url,null,"GET","basic " + this.user.getAuthentication());
            JSONObject jsonObject=new JSONObject(res);
            JSONArray collection=jsonObject.getJSONArray("collection");
            for (int i=0;i<collection.length();i++){
                JSONObject jsonobject=collection.getJSONObject(i);
                UserModel model=UserModel.createUserModelFromJSONObject(jsonobject);
                models.add(model);
            }

            return new PaginatedListModel<>(models,jsonObject.getInt("TotalCount"),jsonObject.getInt("TotalPageCount")
                    ,jsonObject.getInt("PageIndex"),jsonObject.getInt("PageSize"),jsonObject.getBoolean("HasNextPage"),jsonObject.getBoolean("HasPreviousPage"));

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Differs from searchAllDoctors in two ways: GENERAL_PRACTITIONER is sent as "general", and
     * the reply is read as a bare JSON array with no paging.
     */
    public List<UserModel> searchDoctors(List<DOCTOR_TYPE> type,String search){
        List<UserModel> models=new ArrayList<>();
        String url;
        try {
            StringBuilder sb= new StringBuilder();
            sb.append("type=");
            for(DOCTOR_TYPE types:type){
                switch (types){
                    case GENERAL_PRACTITIONER:
                        sb.append("general,");
                        break;
                    case DENTIST:
                        sb.append("dentist,");
                        break;
                    case THERAPIST:
                        sb.append("therapist,");
                        break;
                    case OPTOMETRIST:
                        sb.append("optometrist,");
                        break;
                    case DERMATOLOGIST:
                        sb.append("dermatologist,");
                        break;
                }
            }
            String Types=sb.toString();
            Types=Types.substring(0,Types.length()-1);
            url=context.getString(R.string.api_url)+ rooturl+"/search?"+Types+"&s="+URLEncoder.encode(search,"UTF-8");
           String res= httputils.HttpAction(url,null,"GET","basic " + this.user.getAuthentication());
           JSONArray array=new JSONArray(res);
           for(int i=0;i<array.length();i++){
               JSONObject jsonObject=array.getJSONObject(i);
               UserModel userModel=new UserModel(jsonObject.getString("firstname"), jsonObject.getString("lastname"),
                       jsonObject.getString("role"),jsonObject.getString("dermpin"),jsonObject.getInt("id"),jsonObject.getString("profilepix"),
                       jsonObject.getString("username"),jsonObject.getString("email"),-1,-1L,jsonObject.getInt("id"),"",0,jsonObject.getString("thumbnail"));
               userModel.setCoinCost(jsonObject.getInt("coincost"));
               userModel.setPromoRunning(jsonObject.getBoolean("promo_running"));
               userModel.setPreviousCoinCost(jsonObject.getInt("previous_cost"));
               // This variant also sets field from the reply, which getalldoctors does not.
               userModel.setField(jsonObject.getString("field"));
               userModel.setRating(jsonObject.getDouble("rating"));
               models.add(userModel);
           }
           return models;

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * POSTs a JSON body with rating and review to api/doctor/<id>/rating.
     */
    public ActionResponseModel rateDoctor(int serverID, float rating, String review){
        ActionResponseModel action;
        try {
            String url = context.getString(R.string.api_url) + rooturl + "/" + serverID + "/rating";
            JSONObject processedjson = new JSONObject();
            processedjson.put("rating", rating);
            processedjson.put("review",review);
            String res = httputils.HttpAction(url, processedjson, "POST", "Basic " + this.user.getAuthentication());
            JSONObject responseJSON = new JSONObject(res);
            if(responseJSON.getString("Status").equalsIgnoreCase("success")){
                return new ActionResponseModel("", ActionResponseModel.STATUS.SUCCESS);
            }else{
                return new ActionResponseModel(responseJSON.getString("Message"), ActionResponseModel.STATUS.FAILURE);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            // Any exception, including a reply that is not valid JSON, is reported as NO_NETWORK
            // with an empty message.
            action=new ActionResponseModel("", ActionResponseModel.STATUS.NO_NETWORK);
        }
        return action;
    }

    /**
     * Fetches one page of reviews, at 10 per page, for the given doctor.
     */
    public PaginatedListModel<RatingModel> getOnlineRatings(int doctorid, int page){
        String url;
        try{
            url=context.getString(R.string.api_url)+rooturl+"/"+doctorid+"/rating?pg="+page+"&"+"sz=10";
            String res= httputils.HttpAction(url,null,"GET","Basic " + this.user.getAuthentication());
            List<RatingModel> lm=new ArrayList<>();
            JSONObject jsonObject=new JSONObject(res);
            JSONArray collection=jsonObject.getJSONArray("collection");
            for(int i=0;i<collection.length();i++){
                JSONObject jsonObject1=collection.getJSONObject(i);
                RatingModel ratingModel= RatingModel.createRatingModelFromJsonObject(jsonObject1);
                lm.add(ratingModel);
            }
            return new PaginatedListModel<>(lm,jsonObject.getInt("TotalCount"),jsonObject.getInt("TotalPageCount"),
                    jsonObject.getInt("PageIndex"),jsonObject.getInt("PageSize"),jsonObject.getBoolean("HasNextPage"),
                    jsonObject.getBoolean("HasPreviousPage"));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    public DoctorInfoModel getDoctorInfo(int doctorID){
        String url;

        try {
            url=context.getString(R.string.api_url)+rooturl+"/"+doctorID+"/info";
            String res= httputils.HttpAction(url,null,"GET","Basic " + this.user.getAuthentication());
            JSONObject resJSON= new JSONObject(res);
            // Parsing of the info reply is left entirely to DoctorInfoModel.createFromJSON.
            return DoctorInfoModel.createFromJSON(resJSON);

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    public ClinicInfoModel getClinicInfo(int doctorID){
        String url;

        try{
            url=context.getString(R.string.api_url)+rooturl+"/"+doctorID+"/clinic";
            String res=httputils.HttpAction(url,null,"GET","Basic " + this.user.getAuthentication());
            JSONObject resJSON=new JSONObject(res);
            // Parsing of the clinic reply is left entirely to ClinicInfoModel.createFromJson.
            return ClinicInfoModel.createFromJson(resJSON);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Both search methods map these values to query tokens in their own switch statements.
     */
    public static enum DOCTOR_TYPE{
        GENERAL_PRACTITIONER,
        DENTIST,
        THERAPIST,
        DERMATOLOGIST,
        OPTOMETRIST,
        GYNECOLOGIST
    }
}
