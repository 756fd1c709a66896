/*
 * Collects a login name and password, sends them in a request URL built by Settings, and decodes
 * the JSON reply with Gson into LoginResult. onCreate binds the views and makes the password
 * field's editor action run the same path as the sign-in button. onSignIn disables the form, shows
 * the loading view and starts the download. When the reply arrives, the user name, id and active
 * flag are stored in Settings. An active account goes on to MapActivity and closes this screen;
 * every other outcome shows an alert and re-enables the form with the password cleared.
 */
package com.zalriria.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

public class LoginActivity extends ActionActivity
{
    private LoadingView mviewLoading;
    private TextView mviewLoginName;
    private TextView mviewPassword;
    private Button mviewSignIn;

    /**
     * Gson target for the login reply: field names must match the reply's keys, and keys missing
     * from the reply leave the defaults (null strings, false booleans), so a reply without
     * "active" takes the expired-account branch.
     */
    private class LoginResult
    {
        private String id;
        private boolean active;
        private String renewal;
        private boolean isTrial;

        /**
         * Logs each field on its own line through Util.log.
         */
        private void Dump()
        {
            Util.log("Login Result");
            Util.log("   Id = " + id);
            Util.log("   Active = " + active);
            Util.log("   Renewal = " + renewal);
            Util.log("   Is Trial = " + isTrial);
        }
    }

    @Override
    public boolean isMenuEnabled()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);

            mviewLoading = Util.getView(this, R.id.imgLoading);
            mviewLoginName = Util.getView(this, R.id.txtLoginName);
            mviewPassword = Util.getView(this, R.id.txtPassword);
            mviewSignIn = Util.getView(this, R.id.btnSignIn);

            mviewLoading.hide();
            mviewLoginName.setText(Settings.getUserName());

            mviewPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    onSignIn(null);
                    return true;
                }
            });
        }
        catch (Exception x)
        {
            // Setup failures are only logged; the activity stays open with whichever views were
            // bound before the exception.
            Util.log("Exception (LoginActivity.onCreate): " + x.getMessage());
        }
    }

    public void onSignIn(View view)
    {
        // The form is disabled first so a second sign-in cannot start while one is running; the
        // end of the reply handler re-enables it on every path except success, which finishes the
        // activity instead.
        mviewLoginName.setEnabled(false);
        mviewPassword.setEnabled(false);
        mviewSignIn.setEnabled(false);

        // Final so the anonymous downloader can store it once a reply parses; the password is read
        // only to build the request URL.
        final String strLoginName = mviewLoginName.getText().toString();
        String strPassword = mviewPassword.getText().toString();
        mviewLoading.show();

        new HttpTextDownloader()
        {
            @Override
            protected void onPostExecute(final String json)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mviewLoading.hide();
                        // A null or empty reply is treated as a failed request.
                        if (json != null && json.length() > 0)
                        {
                            try
                            {
                                Gson gson = new Gson();
                                LoginResult loginResult = gson.fromJson(json, LoginResult.class);
                                // Settings are written before the active check, so an expired
                                // account still has its name, id and inactive state saved.
                                Settings.putUserName(strLoginName);
                                Settings.putUserId(loginResult.id);
                                Settings.putUserIsActive(loginResult.active);

                                if (loginResult.active)
                                {
                                    Intent intent = new Intent(LoginActivity.this, MapActivity.class);
                                    // If a MapActivity is already in the task, CLEAR_TOP closes
                                    // the activities above it; finish() then removes the login
                                    // screen, so back does not return here.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                    // Skips the re-enable steps at the end, since this activity is
                                    // finishing.
                                    return;
                                }
                                else
                                {
                                    Util.showAlert(LoginActivity.this, R.string.msg_login_error_title, R.string.msg_login_error_msg_expired, null);
                                }
                            }
                            catch (Exception e)
                            {
                                // Any exception while parsing or storing, such as a reply that is
                                // not JSON, gets the same general alert as an empty reply.
                                Util.showAlert(LoginActivity.this, R.string.msg_login_error_title, R.string.msg_login_error_msg_general, null);
                            }
                        }
                        else
                        {
                            Util.showAlert(LoginActivity.this, R.string.msg_login_error_title, R.string.msg_login_error_msg_general, null);
                        }

                        mviewLoginName.setEnabled(true);
                        mviewPassword.setText("");
                        mviewPassword.setEnabled(true);
                        mviewSignIn.setEnabled(true);
                    }
                });
            }
        }.execute(Settings.getLoginUrl(strLoginName, strPassword));
    }
}
