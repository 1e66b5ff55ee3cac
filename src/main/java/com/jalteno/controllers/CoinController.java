/*
 * Keeps the user's coin ledger and wraps the backend calls that move coins: balance, payouts,
 * bundles, vouchers, in-app purchase verification and buying consultations. A balance is the sum
 * of local coin records, credits minus debits. getOnlineCoinRecords replaces the local table with
 * the server's list, while credit and debit each append one local row after a successful server
 * action. Purchase verification dispatches by provider type; a verification that throws is parked
 * in the verify table, and verifyOfflinePurchase retries it later, removing the row on success or
 * on a failure the server treats as final. Every request authenticates with Basic plus the stored
 * user's authentication value.
 */
package com.jalteno.controllers;

import android.content.Context;
import android.database.DatabaseUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.ActionResponsePayloadModel;
import com.jalteno.models.CoinPayoutExchangeRate;
import com.jalteno.models.CoinPurchaseBundle;
import com.jalteno.models.CoinRecordModel;
import com.jalteno.models.ConsultationModel;
import com.jalteno.models.InvoiceItemModel;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.PayoutRequestModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.models.TransferModel;
import com.jalteno.models.UserModel;
import com.jalteno.models.VerifyPurchaseModel;
import com.jalteno.models.VerifyPurchaseResponseModel;
import com.jalteno.models.VoucherModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.httputils;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoinController {

	/**
	 * Account whose server id and authentication value build the request URLs and headers; it is
	 * loaded from the local database or passed in, and setUser can replace it.
	 */
	private UserModel u;
	private Context context;
	/**
	 * Relative path appended to the api_url string resource for bundle listing and Google Play
	 * verification.
	 */
	private final String rootCoinApi = "api/coin/android/";
	/**
	 * Relative path for per-user endpoints, followed by the user's server id.
	 */
	private final String rootUserApi = "api/user/";

	/**
	 * Created once per controller; methods open and close it around their own work rather than
	 * keeping it open between calls.
	 */
	DBAdapter dba;

	/**
	 * Reads the stored user from the local database, opening the adapter only for this read and
	 * closing it again.
	 */
	public CoinController(Context context) {
		this.context = context;
		dba = new DBAdapter(context);
		dba.open();
		u = dba.getuser();
		dba.closedb();
	}

	/**
	 * Uses the given user and does not touch the database, so the adapter stays closed until a
	 * method opens it.
	 */
	public CoinController(Context context, UserModel u) {
		this.context = context;
		dba = new DBAdapter(context);
		this.u = u;
	}

	public UserModel getU() {
		return u;
	}

	//COINS

	public int getCoinBalance() {
		// Locks on the controller, the same monitor getOnlineCoinRecords holds while it rewrites
		// the table, so this read does not see a half-rebuilt ledger.
		synchronized (this) {
			dba.open();
			List<CoinRecordModel> coinRecordModelList = dba.getCoinRecords(null);
			dba.closedb();
			return getBalance(coinRecordModelList);
		}
	}

	/**
	 * Net coins are total credit minus total debit. For example, credits of 100 and 50 with a
	 * debit of 30 give 120. An empty list yields 0, and the result is negative when debits exceed
	 * credits.
	 */
	private int getBalance(List<CoinRecordModel> coinRecordModelList) {
		int credit = 0;
		int debit = 0;
		for (CoinRecordModel ccm : coinRecordModelList) {
			debit += ccm.getDebit();
			credit += ccm.getCredit();
		}

		return credit - debit;
	}
	//returns null if network error encountered
	public synchronized Integer getCoinBalanceOnline() {
		// Fetching also rewrites the local table, so after a successful call getCoinBalance
		// reports the same figure; null covers both network and parse failures.
		List<CoinRecordModel> coinRecordModelList = getOnlineCoinRecords();
		if(coinRecordModelList!=null){
			return getBalance(coinRecordModelList);
		}
		return null;
    }

    /**
     * Downloads the user's coin records and maps each JSON object to a record with no local id
     * (-1), the server id, debit, credit, note, parsed date and a pending flag of 1 or 0. The
     * whole list is parsed before the local table is touched, so a bad response leaves local
     * records as they were. Any exception returns null.
     */
    public List<CoinRecordModel> getOnlineCoinRecords() {
        try {
            List<CoinRecordModel> ret = new ArrayList<>();
            String res = httputils.HttpAction(context.getString(R.string.api_url) + rootUserApi
                    + u.getServerid() + "/coin-record", null, "GET", "Basic " + u.getAuthentication());
            JSONArray jArr = new JSONArray(res);
            CoinRecordModel crm;
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jobj = jArr.getJSONObject(i);
                crm = new CoinRecordModel(-1, jobj.getLong("id"), jobj.getInt("debit"), jobj.getInt("credit"),
                        jobj.getString("note"), -1L, DateUtils.processdate(jobj.getString("dateadded")),
                        jobj.getBoolean("pending") ? 1 : 0);
				ret.add(crm);
            }
			// The delete and re-insert run under the same lock as getCoinBalance, so a balance
			// read waits until the table is complete again.
			synchronized (this) {
	            dba.open();
				//delete first
				dba.executerawquery("delete from coin_records");
	            // Each server record is stored as a new local row; because the table was just
	            // emptied, rows are not duplicated across refreshes.
	            for (CoinRecordModel rec : ret) {
					List<CoinRecordModel> existingRecord = dba.getCoinRecords("serverid=" + rec.getServerid());
	                dba.saveCoinRecord(rec, false);
	            }

	            dba.closedb();
			}

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            dba.closedb();
        }
        return null;
    }

	/**
	 * Reads the local table without a network call or locking; it holds the last refresh plus any
	 * local credits and debits made since.
	 */
	public List<CoinRecordModel> getOfflineCoinRecords() {
		dba.open();
		List<CoinRecordModel> records = dba.getCoinRecords(null);
		dba.closedb();
		return records;
	}

	//PAYOUT

	public CoinPayoutExchangeRate getPayoutExchangeRate() {
		// Returns null on any network or parse failure; the rate's server id is what requestPayout
		// sends as exchangeid.
		try {
			dba.open();
			String res = httputils.HttpAction(context.getString(R.string.api_url) + "api/coin/payout-exchange",
					null, "GET", "Basic " + u.getAuthentication());
			JSONObject jobj = new JSONObject(res);
			CoinPayoutExchangeRate rate = new CoinPayoutExchangeRate(jobj.getInt("currencyid"), jobj.getString("currencycode"),
					jobj.getString("currencysymbol"), jobj.getDouble("conversionrate"), jobj.getInt("coincount"),
					jobj.getLong("id"));
			dba.closedb();
			return rate;
		} catch (Exception e) {
			e.printStackTrace();
			dba.closedb();
		}
		return null;
	}

	/**
	 * Asks the server to pay out coins at the given rate. On a success status the coins are
	 * debited locally under the payout-request reason and the returned transfer is stored. Any
	 * other status returns the server's Message, and an exception returns the message network.
	 */
	public ActionResponseModel requestPayout(int coins, CoinPayoutExchangeRate coinPayoutExchangeRate) {
		try {
			JSONObject data=new JSONObject();
			data.put("exchangeid",coinPayoutExchangeRate.getServerId());
			data.put("coins",coins);
			String res = httputils.HttpAction(context.getString(R.string.api_url) + "api/user/"
							+ u.getServerid() + "/coin-payout", data, "POST",
					"Basic " + u.getAuthentication());
			JSONObject resobj = new JSONObject(res);

			// Status is compared without regard to case, so success, Success and SUCCESS all
			// count.
			if (resobj.getString("Status").equalsIgnoreCase("success")) {
				JSONObject jobj = resobj.getJSONObject("PayLoad");
				debit(coins, DatabaseConstants.coin_payout_request);
				//save to transferTable
				TransferModel transferModel =new TransferModel(-1,jobj.getString("currency"),
						jobj.getString("tid"),
						DateUtils.processdate(jobj.getString("dateadded")),
						DateUtils.processdate(jobj.getString("dateattendedto")),
						jobj.getBoolean("isattendedto")?1:0,
						jobj.getBoolean("isconfirmed")?1:0,
						jobj.getBoolean("isagreed")?1:0,
						jobj.getString("notes"),
						jobj.getDouble("amount"),
						-1,
						jobj.getInt("id"),
						jobj.getString("type"));

				dba.savetransfer(transferModel,false);

				return new ActionResponseModel("", true);
			} else {
				return new ActionResponseModel(resobj.getString("Message"), false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ActionResponseModel("network", false); // network error
	}

	public List<PayoutRequestModel> getOfflinePayoutRecords() {
		dba.open();
		List<PayoutRequestModel> res=dba.getPayoutRequests(null);
		dba.closedb();
		return res;
	}

	/**
	 * Downloads payout requests and upserts them locally by server id. A match takes over the
	 * existing local id and is saved with the update flag set; otherwise the request is inserted.
	 * Returns null on any failure, after closing the adapter.
	 */
	@Deprecated
	public List<PayoutRequestModel> getOnlinePayoutRecords() {
		try {
			List<PayoutRequestModel> ret=new ArrayList<>();

			String res = httputils.HttpAction(context.getString(R.string.api_url) + rootUserApi
					+ u.getServerid() + "/coin-payout", null, "GET", "Basic " + u.getAuthentication());

			JSONArray jarr = new JSONArray(res);
			PayoutRequestModel prm;
			dba.open();
			for(int i=0;i<jarr.length();i++){
				JSONObject jobj = jarr.getJSONObject(i);

				prm =new PayoutRequestModel(-1,jobj.getString("currency"),
						jobj.getString("currencycode"),
						jobj.getInt("currencyid"),
						jobj.getString("tid"),
						DateUtils.processdate(jobj.getString("dateadded")),
						DateUtils.processdate(jobj.getString("dateattendedto")),
						DateUtils.processdate(jobj.getString("dateagreed")),
						jobj.getBoolean("isattendedto")?1:0,
						jobj.getBoolean("isconfirmed")?1:0,
						jobj.getBoolean("isagreed")?1:0,
						jobj.getString("notes"),
						jobj.getDouble("amount"),
						jobj.getLong("id"));


				// Looks up a local row with this server id so the same request is not stored
				// twice.
				List<PayoutRequestModel> samenessCheck =
						dba.getPayoutRequests("serverid="+prm.getServerid());

				if(samenessCheck.size()>0){
					//has an offline record
					prm.setId(samenessCheck.get(0).getId());
					dba.savePayoutRequest(prm,true);
				}else{
					//no offline records
					dba.savePayoutRequest(prm,false);
				}

				ret.add(prm);

			}
			dba.closedb();
			return ret;




		} catch (Exception e) {
			e.printStackTrace();
			dba.closedb();
		}
		return null;
	}


	//IN APP PURCHASE

	public boolean needsStoreSetup(){
		// Setup is needed when the provider list resource names amazon_pay or play_store; the
		// check is a plain substring match.
		String providerSupport = context.getString(R.string.inapp_provider_support);
		return providerSupport.contains("amazon_pay") ||
				providerSupport.contains("play_store");
	}

	/**
	 * Lists purchasable bundles for the providers named in the inapp_provider_support resource,
	 * passed as the provider_type_list query value. Each element is built by
	 * CoinPurchaseBundle.createFromJSONObject. Returns null, not an empty list, on any failure.
	 */
	public List<CoinPurchaseBundle> getCoinPurchaseBundle() {
		try {
			List<CoinPurchaseBundle> bundleModelList = new ArrayList<>();
			String res;
			res = httputils.HttpAction(
					context.getString(R.string.api_url) + rootCoinApi + "bundle/?provider_type_list="
							+ context.getString(R.string.inapp_provider_support),
					null,
					"GET",
					"Basic " + u.getAuthentication());
			JSONArray jarr = new JSONArray(res);
			for (int i = 0; i < jarr.length(); i++) {
				bundleModelList.add(CoinPurchaseBundle.createFromJSONObject(jarr.getJSONObject(i)));
			}
			return bundleModelList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Deprecated
	public ActionResponseModel buyCoin(CoinPurchaseBundle coinPurchaseBundle) {
		return null;
	}

	/**
	 * Creates a server invoice for the bundle. A FAILURE status is returned with no invoice.
	 * Otherwise the PayLoad invoice is marked hidden and saved with its items before it is
	 * returned. Any exception, including a parse or database error, becomes the no-network
	 * response.
	 */
	public ActionResponsePayloadModel<InvoiceModel> prepareSubscription(int bundleId) {
		try {
			String res = httputils.HttpAction(context.getString(R.string.api_url) + "api/coin/"
									+ "prepare/" + bundleId, null, "POST",
							"Basic " + u.getAuthentication());

			JSONObject jsonObject = new JSONObject(res);
			ActionResponseModel actionResponseModel = ActionResponseModel.createFromJSONObject(jsonObject);
			if(actionResponseModel.getResultStatus() == ActionResponseModel.STATUS.FAILURE){
				return new ActionResponsePayloadModel<>(null, actionResponseModel);
			}

			InvoiceModel invoiceModel = InvoiceModel.createFromJSON(jsonObject.getJSONObject("PayLoad"));

			dba.open();
			// Hidden is set before saving so that the stored row carries the flag.
			invoiceModel.setHidden(true);
			dba.saveinvoice(invoiceModel, false);
			for (InvoiceItemModel i : invoiceModel.getItems()) {
				dba.saveinvoiceitem(i, false);
			}
			dba.closedb();

			return new ActionResponsePayloadModel<>(invoiceModel, actionResponseModel);

		} catch (Exception e) {
			return new ActionResponsePayloadModel<>(null, ActionResponseModel.createNoNetworkResponse());
		}
	}

	/**
	 * Posts a voucher code for the user and wraps the server Message with the code, the current
	 * time and the coin value. The value stays 0 when PayLoad is null or absent, so a rejected
	 * voucher still returns a model; only an exception returns null. No coins are credited here.
	 */
	public VoucherModel redeemVoucher(String voucher){
		try {

			JSONObject data=new JSONObject();
			data.put("voucher",voucher);
			String res = httputils.HttpAction(context.getString(R.string.api_url) + rootUserApi
					+ u.getServerid() + "/redeem-voucher/", data, "POST",
					"Basic " + u.getAuthentication());
			JSONObject jobj = new JSONObject(res);

			int coinVal=0;
			//get the voucher value
			if(!jobj.isNull("PayLoad")){
				JSONObject jobjVal=jobj.getJSONObject("PayLoad");

				coinVal=jobjVal.getInt("coinvalue");

			}


			return new VoucherModel(jobj.getString("Message"),voucher,System.currentTimeMillis(),coinVal);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Routes by provider type; any other type gets the generic failure response without a network
	 * call.
	 */
	public ActionResponseModel verifyPurchase(VerifyPurchaseModel verifyPurchaseModel) {

		if (verifyPurchaseModel.getProviderType() == CoinPurchaseBundle.BundleProviderType.GOOGLE_PLAY) {
			return verifyGooglePlayPurchase(verifyPurchaseModel);
		} else if(verifyPurchaseModel.getProviderType() == CoinPurchaseBundle.BundleProviderType.AMAZON_PAY) {
			return verifyAmazonPayPurchase(verifyPurchaseModel);
		}else {
			return ActionResponseModel.createFailureResponse();
		}
	}

	/**
	 * Sends the Google Play purchase details for server verification; on success the coin count is
	 * credited locally under card_purchase. A non-success status returns the server Message. If
	 * the call throws, the purchase is stored in the verify table unless a row with the same order
	 * id already exists, so verifyOfflinePurchase can retry it, and an empty failure response is
	 * returned.
	 */
	public ActionResponseModel verifyGooglePlayPurchase(VerifyPurchaseModel verifyPurchaseModel) {
		try {
			JSONObject data=new JSONObject();
			data.put("bundleid",verifyPurchaseModel.getBundleid());
			data.put("productid",verifyPurchaseModel.getProductid());
			data.put("token",verifyPurchaseModel.getToken());
			data.put("orderid",verifyPurchaseModel.getOrderid());
			data.put("packagename",verifyPurchaseModel.getPackagename());
			data.put("purchasetime",verifyPurchaseModel.getPurchasetime());


			String res = httputils.HttpAction(context.getString(R.string.api_url) + rootCoinApi + "verify",
					data, "POST", "Basic " + u.getAuthentication());

			JSONObject jobj = new JSONObject(res);
			if (jobj.getString("Status").equalsIgnoreCase("success")) {
				//credit here
				credit(verifyPurchaseModel.getCoincount(),"card_purchase");
				return new ActionResponseModel("", true);
			} else {
				return new ActionResponseModel(jobj.getString("Message"), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			dba.open();
			// The order id is escaped and quoted by sqlEscapeString because it goes into the
			// filter as a string literal.
			List<VerifyPurchaseModel> samenessCheck=dba.getVerify("orderid = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(verifyPurchaseModel.getOrderid())));

			if(samenessCheck.size()==0){
				dba.saveVerify(verifyPurchaseModel,false);
			}
		}
		return new ActionResponseModel("", false);
	}

	 	/**
	 	 * Verifies a purchase done with Amazon Pay in the backend. Returns
	 	 * success if the purchase was valid, failure otherwise.
	 	 *
	 	 * If the request fails, the purchase is stored in the verify table
	 	 * (unless already there) so it can be verified later.
	 	 */
   public ActionResponseModel verifyAmazonPayPurchase(VerifyPurchaseModel verifyPurchaseModel) {
			// Field names here use underscores, unlike the Google Play body, and the purchase is
			// identified by a receipt id instead of a token.
			try {
				JSONObject data = new JSONObject();
				data.put("bundle_id", verifyPurchaseModel.getBundleid());
				data.put("product_id", verifyPurchaseModel.getProductid());
				data.put("receipt_id", verifyPurchaseModel.getReceiptId());
				data.put("package_name", verifyPurchaseModel.getPackagename());
				data.put("purchase_time", verifyPurchaseModel.getPurchasetime());
				data.put("cancel_time", verifyPurchaseModel.getCancelTime());

				String res = httputils.HttpAction(context.getString(R.string.api_url) + "api/coin/" + "amazon/verify",
						data, "POST", "Basic " + u.getAuthentication());

				JSONObject jobj = new JSONObject(res);
				if (jobj.getString("Status").equalsIgnoreCase("success")) {
					//credit here
					credit(verifyPurchaseModel.getCoincount(), "card_purchase");
					return new ActionResponseModel("", true);
				} else {
					return new ActionResponseModel(jobj.getString("Message"), false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				dba.open();
				List<VerifyPurchaseModel> samenessCheck =
						dba.getVerify("orderid = "
								+ DatabaseUtils.sqlEscapeString(String.valueOf(verifyPurchaseModel.getOrderid())));

				if (samenessCheck.size() == 0) {
					dba.saveVerify(verifyPurchaseModel, false);
				}
			}
			return new ActionResponseModel("", false);
		}

		/**
		 * Has an empty body, so calling it has no effect.
		 */
		public void informAlmostPurchase(CoinPurchaseBundle coinPurchaseBundle) {

	}

	/**
	 * Verifies a purchase in the background; this is called for purchases
	 * which were not successfully verified immediately on purchase.
	 *
	 * An Amazon Pay purchase is only deleted from the database on a
	 * successful response or on a failed response with "shouldLocalRetry"
	 * as false.
	 */
	public ActionResponseModel verifyOfflinePurchase(VerifyPurchaseModel verifyPurchaseModel) {

		if (verifyPurchaseModel.getProviderType() == CoinPurchaseBundle.BundleProviderType.GOOGLE_PLAY) {
			return verifyGooglePlayOfflinePurchase(verifyPurchaseModel);
		}else if (verifyPurchaseModel.getProviderType() == CoinPurchaseBundle.BundleProviderType.AMAZON_PAY) {
			return verifyAmazonPayOfflinePurchase(verifyPurchaseModel);
		}
			// Unknown provider types fail without a network call, and their verify row stays in
			// place.
			return ActionResponseModel.createFailureResponse();
	}

	/**
	 * Retries a stored Amazon purchase and also sends the stored user id. The reply is parsed into
	 * an ActionResponseModel and returned as is. On SUCCESS the coins are credited and the verify
	 * row is deleted; otherwise the PayLoad's shouldLocalRetry flag decides whether the row stays
	 * for another attempt. An exception keeps the row and returns an empty failure.
	 */
	private ActionResponseModel verifyAmazonPayOfflinePurchase(VerifyPurchaseModel verifyPurchaseModel) {

		try {
			JSONObject data = new JSONObject();
			data.put("bundle_id", verifyPurchaseModel.getBundleid());
			data.put("product_id", verifyPurchaseModel.getProductid());
			data.put("receipt_id", verifyPurchaseModel.getReceiptId());
			data.put("package_name", verifyPurchaseModel.getPackagename());
			data.put("purchase_time", verifyPurchaseModel.getPurchasetime());
			data.put("user_id", verifyPurchaseModel.getUserId());
			data.put("cancel_time", verifyPurchaseModel.getCancelTime());


			String res = httputils.HttpAction(context.getString(R.string.api_url) + "api/coin/" + "amazon/verify",
					data, "POST", "Basic " + u.getAuthentication());

			JSONObject jobj = new JSONObject(res);
			ActionResponseModel actionResponseModel = ActionResponseModel.createFromJSONObject(jobj);
			if (actionResponseModel.getResultStatus() == ActionResponseModel.STATUS.SUCCESS) {
				//credit here
				credit(verifyPurchaseModel.getCoincount(), "card_purchase");
				//delete the verify purchase
				dba.executerawquery("delete from verify where id=" + verifyPurchaseModel.getId());
				return actionResponseModel;
			} else {

				//delete from verify if shouldLocalRetry = false
				VerifyPurchaseResponseModel verifyPurchaseResponseModel =
						VerifyPurchaseResponseModel.createFromJSONObject(jobj.getJSONObject("PayLoad"));
				// A failed reply with no PayLoad object throws before this point, which also keeps
				// the row.
				if (!verifyPurchaseResponseModel.isShouldLocalRetry()) {
					dba.executerawquery("delete from verify where id=" + verifyPurchaseModel.getId());
				}
				return actionResponseModel;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ActionResponseModel("", false);
	}

	/**
	 * Retries a stored Google Play purchase and adds the developer payload to the body. Success
	 * credits the coins and deletes the verify row by its local id. On failure the row is deleted
	 * unless the Message is auth_config, which leaves it for a later retry; an exception also
	 * leaves it in place.
	 */
	private ActionResponseModel verifyGooglePlayOfflinePurchase(VerifyPurchaseModel verifyPurchaseModel) {

		try {
			JSONObject data = new JSONObject();
			data.put("bundleid", verifyPurchaseModel.getBundleid());
			data.put("productid", verifyPurchaseModel.getProductid());
			data.put("token", verifyPurchaseModel.getToken());
			data.put("devpayload", verifyPurchaseModel.getDevpayload());
			data.put("orderid", verifyPurchaseModel.getOrderid());
			data.put("packagename", verifyPurchaseModel.getPackagename());
			data.put("purchasetime", verifyPurchaseModel.getPurchasetime());

			String res = httputils.HttpAction(context.getString(R.string.api_url) + rootCoinApi + "verify",
					data, "POST", "Basic " + u.getAuthentication());

			JSONObject jobj = new JSONObject(res);
			if (jobj.getString("Status").equalsIgnoreCase("success")) {
				//credit here
				credit(verifyPurchaseModel.getCoincount(), "card_purchase");
				//delete the verify purchase
				dba.executerawquery("delete from verify where id=" + verifyPurchaseModel.getId());
				return new ActionResponseModel("", true);
			} else {

				//if the error is not an authorization/config error, delete the offline entry
				if (!jobj.getString("Message").equalsIgnoreCase("auth_config")) {
					dba.executerawquery("delete from verify where id=" + verifyPurchaseModel.getId());
				}

				return new ActionResponseModel(jobj.getString("Message"), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ActionResponseModel("", false);
	}

	/**
	 * Appends a local credit row for the bundle's coin value under card_purchase, with no server
	 * id and pending set to 0; no server call is made.
	 */
	public void creditCoinOffline(CoinPurchaseBundle coinPurchaseBundle) {
		dba.open();
		dba.saveCoinRecord(new CoinRecordModel(-1, -1L, 0, coinPurchaseBundle.getCoinValue(),
				"card_purchase", null, System.currentTimeMillis(), 0),false);
		dba.closedb();
	}

	/**
	 * Appends one local ledger row with credit addCoin and debit 0, timestamped now. It changes
	 * getCoinBalance at once, but the row is dropped the next time getOnlineCoinRecords rewrites
	 * the table.
	 */
	public void credit(int addCoin, String reason) {
		dba.open();
		dba.saveCoinRecord(
				new CoinRecordModel(-1, -1L, 0, addCoin, reason, null, System.currentTimeMillis(), 0),
				false);
		dba.closedb();
	}

	/**
	 * Mirror of credit: one row with debit takeCoin. For example, a balance of 120 reads 90 from
	 * getCoinBalance after debit(30, reason).
	 */
	public void debit(int takeCoin, String reason) {
		dba.open();
		dba.saveCoinRecord(
				new CoinRecordModel(-1, -1L, takeCoin, 0, reason, null, System.currentTimeMillis(), 0),
				false);
		dba.closedb();

	}

	/**
	 * Buys a consultation with the other user of the session thread. On success the thread's coin
	 * cost is debited locally, and a consultation row is stored from the PayLoad's id, paytype,
	 * start and end times and cost, with a fresh random UUID. A has_consulted flag is also set in
	 * Crashlytics and OneSignal. A non-success status returns the server Message; an exception
	 * returns network.
	 */
	public ActionResponseModel buyConsultation(SessionThreadModel stm) {
		try {
			JSONObject data = new JSONObject();


			String res = httputils.HttpAction(
							context.getString(R.string.api_url) + "api/doctor/"
									+ stm.getOtherUserId()
									+ "/buy-consult/",
							data, "POST", "Basic " + u.getAuthentication());

			JSONObject jobj = new JSONObject(res);
			if (jobj.getString("Status").equalsIgnoreCase("success")) {

				Long consultId = jobj.getJSONObject("PayLoad").getLong("id");
				String consultType = jobj.getJSONObject("PayLoad").getString("paytype");

				// The debit amount is the thread's coin cost, while the stored consultation
				// records the cost taken from the reply.
				debit(stm.getCoinCost(), "buy_consult");


				dba.open();
				dba.saveConsultation(new ConsultationModel(-1,
						(long) u.getServerid(),
						(long) stm.getOtherUserId(),
						1,
						1,
						DateUtils.processdate(jobj.getJSONObject("PayLoad").getString("start_time")),
						DateUtils.processdate(jobj.getJSONObject("PayLoad").getString("end_time")),
						System.currentTimeMillis(),
						0,
						0L,
						jobj.getJSONObject("PayLoad").getInt("cost"),
						UUID.randomUUID().toString(),
						consultId,
						0,
						null,
						System.currentTimeMillis(),
						consultType,
						consultType,null
						), false);
				dba.closedb();

				// Marks the user as having consulted, both as a crash-report key and as a
				// push-notification tag.
				FirebaseCrashlytics.getInstance().setCustomKey("has_consulted", "true");
				OneSignal.getUser().addTag("has_consulted", "true");

				return new ActionResponseModel("", true);
			} else {
				return new ActionResponseModel(jobj.getString("Message"), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ActionResponseModel("network", false);
	}

	/**
	 * Lists stored unverified purchases, which can each be passed to verifyOfflinePurchase.
	 */
	public List<VerifyPurchaseModel> getOfflineVerifyPurchases() {
		dba.open();
		List<VerifyPurchaseModel> vpm=dba.getVerify("");
		dba.closedb();
		return vpm;
	}

	/**
	 * Removes a locally stored invoice and its items by the server invoice id, deleting the items
	 * first. Any exception is swallowed.
	 */
	public void deleteLocalInvoiceItem(long serverInvoiceId) {
		try {
			dba.open();
			dba.executerawquery("delete from itemtable where invoiceid = " + serverInvoiceId);
			dba.executerawquery("delete from invoice where serverid = " + serverInvoiceId);
			dba.closedb();

		} catch (Exception e) {
			//omit
		}
	}

    /**
     * Swaps the account used for later request URLs and authentication headers; the local database
     * is not updated.
     */
    public void setUser(UserModel u) {
        this.u = u;
    }
}
