/*
 * Turns an incoming link into the launch of one app screen and then closes itself, so it shows no
 * screen of its own. onCreate passes the intent's data Uri to processURI. processURI branches
 * first on host (the blog host, then the main web host) and then on the custom app scheme, and
 * inside each on the path. Password-reset links go through processPasswordResetURL. Signed-in
 * /users links go through processUserDeepLink or processDoctorDeepLink, and each of these opens
 * Home with an action naming the section. Login state and role come from an AccountController
 * created for each link, and links that no branch claims end at SignIn.
 */
package com.jalteno.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalteno.controllers.AccountController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.views2.Home;
import com.jalteno.views2.NewPassword;
import com.jalteno.views2.PasswordReset;
import com.jalteno.views2.Register;
import com.jalteno.views2.RegisterOption;
import com.jalteno.views2.SignIn;

public class AppLinkReciever extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // getData is null when the activity is launched without a link; processURI then starts
        // nothing and the activity simply finishes.
        Uri  uri = intent.getData();

        processURI(uri);

        // finish runs right after the target screen has been requested, so this activity does not
        // stay on the back stack; the startActivity call made in processURI still goes ahead.
        finish();
    }

    private void processURI(Uri uri){
        if(uri != null){
            /**
             * Url searches work like commands
             */
            AccountController controller = new AccountController(this);
            // getEncodedPath keeps percent-escapes, so every path comparison below matches the raw
            // link text rather than the decoded form.
            String path = uri.getEncodedPath();

            if(uri.getHost().equals("blog.webapp.example")){
                Intent intent = new Intent(AppLinkReciever.this, web.class);
                intent.putExtra("intent_url", uri.toString());
                // REORDER_TO_FRONT brings an existing web screen in the task to the front instead
                // of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return;
            }else if(uri.getHost().equals("webapp.example")){
                // Registration opens whatever the login state; role is null when the query has no
                // role parameter, and it is passed on as it is.
                if(path.startsWith("/users/register")){
                    String role = uri.getQueryParameter("role");
                    //allow registration no matter what
                    Intent intent = new Intent(AppLinkReciever.this, Register.class);
                    intent.putExtra(DatabaseConstants.registration_option_type, role);

                    startActivity(intent);
                    return;
                }else if(path.startsWith("/users/user/reset-password")){
                    //fall back to sign in if not handled
                    if(processPasswordResetURL(uri)){
                        return;
                    }
                }else{
                    // Doctor links need both a signed-in user and the doctor role. Otherwise a
                    // /users/docs path matches neither the promo check nor the /users/user check
                    // below, so it opens in the web view.
                    if(path.startsWith("/users/docs") && controller.loggedin() && controller.isdoctor()){
                        processDoctorDeepLink(uri, path);
                        return;
                    }

                    if(path.startsWith("/users/user/promo")){
                        Intent intent = null;

                        // A signed-out user gets SignIn and a signed-in user gets Home, and in
                        // both cases the same promo extras are attached.
                        if(!controller.loggedin()){
                            intent = new Intent(AppLinkReciever.this, SignIn.class);
                        }else{
                            intent = new Intent(AppLinkReciever.this, Home.class);
                        }

                        String c = uri.getQueryParameter("c");
                        String p = uri.getQueryParameter("p");
                        // The promo action and extras are set only when both c and p are present;
                        // with either one missing, the chosen screen opens plainly.
                        if(c != null && p != null){
                            intent.setAction(DatabaseConstants.intent_action_open_promo);
                            intent.putExtra(DatabaseConstants.promo_code, c);
                            intent.putExtra(DatabaseConstants.promo_description, p);
                        }
                        startActivity(intent);
                        return;
                    }

                    // A signed-in patient's user links are routed in-app, as a doctor's are.
                    if(path.startsWith("/users/user") && controller.loggedin() && !controller.isdoctor()){
                        processUserDeepLink(uri, path);
                        return;
                    }

                    //anything else opens in the webview
                    Intent intent = new Intent(AppLinkReciever.this, web.class);
                    intent.putExtra("intent_url", uri.toString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return;
                }
            }else if(uri.getScheme().equals("app") && uri.getHost().equals("com.jalteno")){
                //choose how to direct the intents
                if(path.equals("/register")){
                    //check if logged in, if so, open home
                    if(!controller.loggedin()){
                        // /register is an exact match while /reset-password below is a prefix
                        // match; a signed-in /register falls through to the Home block.
                        String role = uri.getQueryParameter("role");
                        Intent intent = new Intent(AppLinkReciever.this, RegisterOption.class);
                        intent.putExtra(DatabaseConstants.intent_role, role);

                        startActivity(intent);
                        return;
                    }
                }else if(path.startsWith("/reset-password")){
                    //do not process if not handled,
                    if(processPasswordResetURL(uri)){
                        return;
                    }
                }

                // An unhandled /reset-password link also lands here when the user is signed in,
                // and it opens Home with no action because its path matches none of the cases.
                if(controller.loggedin()){
                    //check for supported paths and launch home on that appropriate path
                    Intent intent = new Intent(AppLinkReciever.this, Home.class);
                    if(path.equals("/blog")){
                        intent.setAction(DatabaseConstants.intent_action_open_blog);
                    }else if(path.equals("/buy-credits")){
                        // A doctor following /buy-credits gets Home with no action, because the
                        // action is set only for non-doctors.
                        if(!controller.isdoctor()){
                            intent.setAction(DatabaseConstants.intent_action_open_buy_credits);
                        }
                    }else if(path.equals("/consult-records")){
                        intent.setAction(DatabaseConstants.intent_action_open_consultation_records);
                    }else if(path.equals("/coin-records")){
                        intent.setAction(DatabaseConstants.intent_action_open_coin_records);
                    }else if(path.equals("/prescriptions")){
                        intent.setAction(DatabaseConstants.intent_action_open_prescriptions);
                    }else if(path.equals("/requests")){
                        intent.setAction(DatabaseConstants.intent_action_open_requests);
                    }else if(path.equals("/invoices")){
                        intent.setAction(DatabaseConstants.intent_action_open_invoices);
                    }else if(path.equals("/transactions")){
                        intent.setAction(DatabaseConstants.intent_action_open_transactions);
                    } else if(path.equals("/bmi")){
                        intent.setAction(DatabaseConstants.intent_action_open_bmi);
                    } else if(path.equals("/auto-responder")){
                        intent.setAction(DatabaseConstants.intent_action_open_auto_responder);
                    }else if(path.equals("/profile")){
                        intent.setAction(DatabaseConstants.intent_action_open_profile);
                    }else if(path.equals("/report-problem")){
                        intent.setAction(DatabaseConstants.intent_action_open_report_problem);
                    }else if(path.equals("/tutorials")){
                        intent.setAction(DatabaseConstants.intent_action_open_tutorials);
                    }else if(path.equals("/qr")){
                        intent.setAction(DatabaseConstants.intent_action_open_qr);
                    }else if(path.equals("/pregnancy-checker")){
                        intent.setAction(DatabaseConstants.intent_action_open_pregnancy_checker);
                    }else if(path.equals("/promo")){
                        String c = uri.getQueryParameter("c");
                        String p = uri.getQueryParameter("p");
                        if(c != null && p != null){
                            intent.setAction(DatabaseConstants.intent_action_open_promo);
                            intent.putExtra(DatabaseConstants.promo_code, c);
                            intent.putExtra(DatabaseConstants.promo_description, p);
                        }
                    }
                    startActivity(intent);
                    return;
                }else{
                    //only allow certain paths before sign in
                    if(path.equals("/promo")){
                        Intent intent = new Intent(AppLinkReciever.this, SignIn.class);
                        String c = uri.getQueryParameter("c");
                        String p = uri.getQueryParameter("p");

                        if(c != null && p != null){
                            intent.setAction(DatabaseConstants.intent_action_open_promo);
                            intent.putExtra(DatabaseConstants.promo_code, c);
                            intent.putExtra(DatabaseConstants.promo_description, p);
                        }

                        startActivity(intent);
                        return;
                    }
                }
            }
            // Catch-all: an unknown host or scheme, an unclaimed reset link, or an app link that
            // was not handled while signed out.
            startActivity(new Intent(AppLinkReciever.this, SignIn.class));
        }
    }

    /**
     * Returns true only when it started a screen: view 1 opens PasswordReset and view 2 opens
     * NewPassword with the view, the provider and c, which may be null. A missing or other view
     * returns false so the caller falls through. The provider is the email parameter, or phone
     * when email is absent: ?view=1&phone=X passes X.
     */
    private boolean processPasswordResetURL(Uri uri){
        String view = uri.getQueryParameter("view");
        String c = uri.getQueryParameter("c");
        String email = uri.getQueryParameter("email");
        String phone = uri.getQueryParameter("phone");
        if(email == null){
            email = phone;
        }

        if(view != null){
            if(view.equals("1")){
                Intent intent = new Intent(AppLinkReciever.this, PasswordReset.class);
                intent.putExtra(DatabaseConstants.intent_change_password_provider, email);
                startActivity(intent);
                return true;
            }else if(view.equals("2")){
                Intent intent = new Intent(AppLinkReciever.this, NewPassword.class);
                intent.putExtra(DatabaseConstants.intent_change_password_view, view);
                intent.putExtra(DatabaseConstants.intent_change_password_provider, email);
                intent.putExtra(DatabaseConstants.intent_change_password_c, c);
                startActivity(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Always opens Home. The action is set only for the exact paths below, so a path such as
     * /users/user/settings opens Home with no action. The profile path needs view=personal; the
     * constant-first equals also handles a missing view, which leaves no action.
     */
    private void processUserDeepLink(Uri uri, String path){
        Intent intent = new Intent(AppLinkReciever.this, Home.class);
        if(path.equals("/users/user/blog")){
            intent.setAction(DatabaseConstants.intent_action_open_blog);
        }else if(path.equals("/users/user/session")){
            intent.setAction(DatabaseConstants.intent_action_open_session);
        } else if(path.equals("/users/user/bmi")){
            intent.setAction(DatabaseConstants.intent_action_open_bmi);
        } else if(path.equals("/users/user/profile")){
            String view = uri.getQueryParameter("view");
            if("personal".equals(view)){
                intent.setAction(DatabaseConstants.intent_action_open_personal_profile);
            }
        } else if(path.equals("/users/user/coin-records")){
            intent.setAction(DatabaseConstants.intent_action_open_coin_records);
        }
        startActivity(intent);
    }

    /**
     * Always opens Home, the same way processUserDeepLink does. The profile path maps four view
     * values to their own actions, and any other view leaves none. The payout action is a literal
     * string, so Home has to match that exact text.
     */
    private void processDoctorDeepLink(Uri uri, String path){
        Intent intent = new Intent(AppLinkReciever.this, Home.class);
        if(path.equals("/users/docs/payout-request")){
            intent.setAction("intent_action_open_payout_request");
        }else if(path.equals("/users/docs/session")){
            intent.setAction(DatabaseConstants.intent_action_open_session);
        } else if(path.equals("/users/docs/profile")){
            String view = uri.getQueryParameter("view");
            if("bank-account".equals(view)){
                intent.setAction(DatabaseConstants.intent_action_open_bank_account);
            }else if("personal".equals(view)){
                intent.setAction(DatabaseConstants.intent_action_open_personal_profile);
            }else if("v-office".equals(view)){
                intent.setAction(DatabaseConstants.intent_action_open_v_office);
            }else if ("v-certification".equals(view)){
                intent.setAction(DatabaseConstants.intent_action_open_v_certification);
            }
        } else if(path.equals("/users/docs/transfers")){
            intent.setAction(DatabaseConstants.intent_action_open_transfers);
        }
        startActivity(intent);
    }
}
