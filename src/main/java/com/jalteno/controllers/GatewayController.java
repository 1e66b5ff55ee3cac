/*
 * Talks to the payment gateway and bank endpoints and keeps a local cache of banks. Account
 * lookup, purchase verification and access-code fetch each send one authenticated GET and return
 * null on any exception. getbanks also upserts every bank into the database by code, and
 * getofflinebanks reads that cache back without the network. The user whose authentication forms
 * the Basic header is fixed at construction.
 */
package com.jalteno.controllers;

import android.content.Context;
import android.database.DatabaseUtils;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.AccessCodeGatewayModel;
import com.jalteno.models.BankAccountModel;
import com.jalteno.models.BankModel;
import com.jalteno.models.UserModel;
import com.jalteno.models.VerifyPurchaseGatewayModel;
import com.jalteno.utils.httputils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayController {
    private final Context context;
    DBAdapter dba;
    private final UserModel user;

    public GatewayController(Context context){
        this.context=context;
        dba=new DBAdapter(context);
        dba.open();
        user=dba.getuser();
        dba.closedb();
    }
    public  GatewayController(Context context, UserModel user){
        this.context=context;
        dba=new DBAdapter(context);
        this.user=user;
    }
    /**
     * Fills the passed model in place with the resolved name and number and returns the same
     * instance.
     */
    public BankAccountModel accountlookup(BankAccountModel bankpaysmodel){
        try {
            String url = this.context.getString(R.string.api_url) + "api/gateway/resolve?account_number=" + bankpaysmodel.getNumber() + "&bank_code=" + bankpaysmodel.getBank_code();
            String result = httputils.HttpAction(url, null, "GET", "Basic " + user.getAuthentication());

            // A reply whose text is the literal word null means the account did not resolve.
            if (!result.equals("null")) {
                JSONObject data = new JSONObject(result);
                bankpaysmodel.setName(data.getString("name"));
                bankpaysmodel.setNumber(data.getString("number"));
                return bankpaysmodel;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

    }
    public List<BankModel> getofflinebanks(){
        List<BankModel> bm=new ArrayList<>();
        try {
            dba.open();
            // If reading throws, the empty list created above is returned.
            bm=  dba.getbanks(null);
            dba.closedb();
        }catch (Exception ex){
            ex.printStackTrace();
            dba.closedb();
        }

        return bm;
    }
    public VerifyPurchaseGatewayModel verifyPurchaseOnServer(String reference){
        try {
            String url=context.getString(R.string.api_url)+"api/gateway/paystack/verify/"+reference;
            String res= httputils.HttpAction(url,null,"GET","Basic " + user.getAuthentication());

            JSONObject jsonObject=new JSONObject(res);
            // The verification succeeds only when data.status equals "success" exactly, case
            // included.
            boolean status=jsonObject.getJSONObject("data").getString("status").equals("success");
            // Only the last four digits are kept; for example, "4081" becomes
            // "XXXX-XXXX-XXXX-4081".
            String last4="XXXX-XXXX-XXXX-"+jsonObject.getJSONObject("data").getJSONObject("authorization").getString("last4");
            String gatewayresponse=jsonObject.getJSONObject("data").getString("gateway_response");
            VerifyPurchaseGatewayModel verifyPurchaseGatewayModel=new VerifyPurchaseGatewayModel(status,last4,gatewayresponse);
            return verifyPurchaseGatewayModel;
        }catch (Exception ex){
            return null;
        }
    }

    public AccessCodeGatewayModel fetchAccessCode(Long reference){
        try {
            String url=context.getString(R.string.api_url)+"api/gateway/paystack/get-access-code/"+reference;
            String res= httputils.HttpAction(url,null,"GET","Basic " + user.getAuthentication());
            JSONObject jsonObject=new JSONObject(res);
            // Exceptions here are swallowed without logging, and the method falls through to
            // return null.
            return new AccessCodeGatewayModel(jsonObject.getBoolean("status"),jsonObject.getJSONObject("data").getString("access_code"));
        }catch (Exception ex){
        }
        return null;
    }
    /**
     * Downloads the bank list and upserts each bank into the database, keyed on its code.
     */
    public List<BankModel>getbanks(){
        try {
            List<BankModel> banks=new ArrayList<>();
            String url=this.context.getString(R.string.api_url)+"api/bank";
            String result= httputils.HttpAction(url,null,"GET","Basic " + user.getAuthentication());
            JSONObject object=new JSONObject(result);
            JSONArray array=object.getJSONArray("data");
            dba.open();
            for(int i=0;i<array.length();i++){
                JSONObject jsonObject= array.getJSONObject(i);
                BankModel bankModel=new BankModel(jsonObject.getString("name"),jsonObject.getString("code"),
                        -1, System.currentTimeMillis(),System.currentTimeMillis());
                // The code is quoted with DatabaseUtils.sqlEscapeString before it enters the
                // selection string.
                List<BankModel> bankModelList=dba.getbanks("code= "+DatabaseUtils.sqlEscapeString(bankModel.getCode()));
                if(bankModelList.size()!=0){
                    //update it
                    BankModel m=bankModelList.get(0);
                    m.setCode(bankModel.getCode());
                    m.setName(bankModel.getName());
                    m.setDateupdated(System.currentTimeMillis());
                    // An existing row keeps its stored identity and gets the new name, code and
                    // update time.
                    dba.savebank(m,true);

                }else{
                    dba.savebank(bankModel,false);
                }
                // The returned list holds the models built from the reply, not the rows read back
                // from the database.
                banks.add(bankModel);
            }
            dba.closedb();
            return banks;
        }catch (Exception ex){
            ex.printStackTrace();
            // The adapter is closed on failure too, because it was opened before the loop.
            dba.closedb();
        }
        return null;
    }

}
