/*
 * Signs in with a code and password and, on success, adds an Android account for that code. The
 * Next button checks the fields, then runs an inline background task that calls SoapServices.login
 * with the trimmed values. An "OK" answer leads to saveAccountAndFinish; "KO" and every other
 * answer only show a toast. saveAccountAndFinish stores the account through AccountManager and,
 * when the intent carries extras, reports the account name and type back through the
 * AccountAuthenticatorResponse found there before closing.
 */
package com.welviren.kcode.login;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.ButtonsBar;

public class StandaloneLoginActivity extends KylookBaseActivity {

    EditText kcodeField;
    EditText passwordField;
    /**
     * Holds the most recently started login task.
     */
    AsyncTask loginTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.login_login);

        kcodeField = (EditText) findViewById(R.id.txtKCode);
        passwordField = (EditText) findViewById(R.id.txtPass);

        ButtonsBar btnsbar = (ButtonsBar) findViewById(R.id.btnsBar);
        Resources r = getResources();
        btnsbar.addLeftButton(getString(R.string.back), r.getDrawable(R.drawable.button_back),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        btnsbar.addRightButton(getString(R.string.next), r.getDrawable(R.drawable.button_ok),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // checkFields runs first and shows its toast on failure, but with a
                        // debugger attached the task starts anyway.
                        if (checkFields() || Debug.isDebuggerConnected()) {
                            loginTask = new AsyncTask<Object, Object, Object>() {

                                @Override
                                protected Object doInBackground(Object... params) {
                                    try {
                                        return SoapServices.login(getBaseContext(), kcodeField.getText().toString().trim(),
                                                passwordField.getText().toString().trim(), "0");
                                    } catch (ConnectionException e) {
                                        e.printStackTrace();
                                    }
                                    // A connection failure yields an empty string, which
                                    // onPostExecute reports as a connection problem.
                                    return "";
                                }

                                protected void onPostExecute(Object result) {
                                    super.onPostExecute(result);
                                    // doInBackground only returns login's string or "", so the
                                    // cast matches what it produced.
                                    String aresult = (String) result;
                                    if (aresult.equals("OK")) {
                                        saveAccountAndFinish();
                                    }
                                    else if (aresult.equals("KO")) {
                                        Toast.makeText(getBaseContext(), getString(R.string.incorrect_password_try_again),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    else {
                                        Toast.makeText(getBaseContext(), getString(R.string.problem_conection), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            };
                            loginTask.execute();

                        }
                    }

                });
    }

    /**
     * The account is named by the trimmed code, uses the app's fixed account type and stores the
     * trimmed password with no user data. With extras present the activity finishes at once,
     * replying to the response only if the account was added; without extras a toast is shown
     * first.
     */
    private void saveAccountAndFinish() {
        Account account = new Account(kcodeField.getText().toString().trim(), "com.kylook.account");

        AccountManager accountManager = AccountManager.get(this);

        // AccountManager returns false when the account cannot be added, for example when it
        // already exists, and then no result is sent.
        boolean success = accountManager.addAccountExplicitly(account, passwordField.getText().toString().trim(), null);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (success) {
                AccountAuthenticatorResponse response = (AccountAuthenticatorResponse) extras
                        .getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                // Pass the new account back to the account manager
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, kcodeField.getText().toString().trim());
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.kylook.account");
                response.onResult(result);
            }
            finish();
            return;
        }

        Toast.makeText(getBaseContext(), "Problemon", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The code is checked before the password and both must be non-empty after trimming; a null
     * field counts as empty, and either failure shows the same incomplete-data toast.
     */
    private boolean checkFields() {
        if (kcodeField != null && !kcodeField.getText().toString().trim().equals("")) {
            if (passwordField != null && !passwordField.getText().toString().trim().equals(""))
                return true;
            else {
                Toast.makeText(this, getString(R.string.errorIncompleteData), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        else {
            Toast.makeText(this, getString(R.string.errorIncompleteData), Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
