/*
 * Robolectric tests that drive the app's controllers and DBAdapter against the application
 * context, then read the results back from the local store. They check five things: a sign-in
 * stores the user, an offline message is listed in its thread, the coin balance follows credits
 * and debits, a queued receipt keeps its type, and a consultation's pay type name and value come
 * back in their own fields. Each test builds fresh controllers or adapters from the one shared
 * context field.
 */
package com.jalteno;

import android.content.Context;

import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.CoinController;
import com.jalteno.controllers.SessionController;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.ConsultationModel;
import com.jalteno.models.ServerReceiptsModel;
import com.jalteno.models.SessionMessageModel;
import com.jalteno.models.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local store the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signedInUserReadsBack() {
        AppHost.server();
        // Login has to report a true status. The user is then read through a new DBAdapter, so the
        // check reaches the stored row rather than anything the controller still holds.
        assertTrue(new AccountController(context).login("emeka", "emeka-pass-4").getResponseModel().isStatus());
        UserModel user = new DBAdapter(context).getuser();
        assertEquals("emeka", user.username);
        assertEquals("user", user.rolename);
        assertTrue(new AccountController(context).loggedin());
    }

    @Test
    public void storedMessageIsListedInItsThread() {
        SessionController controller = new SessionController(context);
        // The number 7 is given to both the other user and the message (7L). It is the value
        // getmessages(7) below looks the thread up by.
        UserModel other = new UserModel("Ada", "Obi", "doctor", "", 7, "", "dr.ada", "", 0,
                System.currentTimeMillis(), 7, "", 0, "");
        SessionMessageModel message = new SessionMessageModel(-1, "hello", null, System.currentTimeMillis(), null,
                System.currentTimeMillis(), null, null, UUID.randomUUID().toString(), null, "derm/txt", null, null,
                null, null, 0, 0, 1, "normal", 7L, "dr.ada", 1, null, 1);
        // The message is stored through the controller's offline path together with the other
        // party, not written to the database directly.
        controller.storemessageoffline(message, other);
        List<SessionMessageModel> listed = controller.getmessages(7);
        assertEquals(1, listed.size());
        assertEquals("hello", listed.get(0).getMsg());
    }

    @Test
    public void coinBalanceIsCreditsLessDebits() {
        CoinController coins = new CoinController(context);
        coins.credit(10, "bundle");
        coins.debit(3, "consultation");
        // Worked example: 10 credited less 3 debited leaves a balance of 7.
        assertEquals(7, coins.getCoinBalance());
    }

    @Test
    public void queuedReadReceiptKeepsItsType() throws Exception {
        JSONObject data = new JSONObject().put("username", "dr.ada");
        new SessionController(context).saveReciept(new ServerReceiptsModel(-1, "read_receipt", data.toString(), 0,
                System.currentTimeMillis(), null, UUID.randomUUID().toString(), 42L), false);
        // The selection string "sent =0" limits the list to unsent receipts, and the receipt saved
        // just above is expected to be the first of them.
        List<ServerReceiptsModel> queued = new DBAdapter(context).getServerReciepts("sent =0");
        assertEquals("read_receipt", queued.get(0).getType());
    }

    @Test
    public void consultPayTypeReadsBackUnswapped() {
        DBAdapter db = new DBAdapter(context);
        // The pay type name and value are given distinct strings, "coins" and "coin_value", so
        // reading the two columns in swapped order fails the pair of asserts below.
        db.saveConsultation(new ConsultationModel(0, 1L, 2L, 1, 1, 0L, 60000L, 0L, 0, 60L, 10,
                "g", 5L, 0, 0L, 0L, "coins", "coin_value", 0L), false);
        ConsultationModel read = db.getConsultingRecords(null).get(0);
        assertEquals("coins", read.getPayTypeName());
        assertEquals("coin_value", read.getPayTypeValue());
    }
}
