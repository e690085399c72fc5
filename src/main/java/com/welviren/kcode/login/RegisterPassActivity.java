/*
 * Collects and confirms a password for a code handed over by the previous screen, then validates
 * that user on the server and logs in. onCreate reads the KCODE and ISOLD extras and shows the
 * code. The Next button runs checkPasswordFields, which stores the trimmed password on success,
 * then starts ValidateAsyncTask with code, password and old flag. The task calls
 * SoapServices.validateUser and, only when that answers OK, SoapServices.login with the same code
 * and password. onPostExecute turns the final string into a toast or, on OK, opens the next login
 * screen, while a progress dialog covers the request.
 */
package com.welviren.kcode.login;

import android.accounts.AccountAuthenticatorActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.Utils;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.webservices.SoapServices;

public class RegisterPassActivity extends AccountAuthenticatorActivity {



    EditText passwordField;
    EditText repeatPasswordField;
    EditText kcodeField;
    Button nextButton;

    /**
     * Both kcode and isOld come from the launching intent; password stays null until
     * checkPasswordFields succeeds.
     */
    String kcode = null;
    String isOld = null;
    String password = null;

    /**
     * Wraps the base context, so every getString in this activity resolves through the context
     * PreferencesHelper.onAttach returns.
     */
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(PreferencesHelper.onAttach(context));
    }

    private void setupButtons() {
        getResources();
        nextButton = (Button) findViewById(R.id.editBarNext);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (kcode == null || isOld == null)
                    finish();
                // A failing check has already shown its own toast or dialog, so the click just
                // stops here.
                if (!checkPasswordFields())
                    return;

                // Order matters: doInBackground reads params[0] as the code, params[1] as the
                // password and params[2] as the old flag.
                new ValidateAsyncTask().execute(new String[] {
                        kcode,
                        password,
                        isOld
                });
            }
        });
        ImageButton backButton = (ImageButton) findViewById(R.id.editBarBack);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.login_register_pass);

        // get username from create user activity
        if(getIntent() == null)
            finish();

        // Both extras are read as strings under these exact keys, which the launching screen has
        // to use.
        kcode = getIntent().getStringExtra("KCODE");
        isOld = getIntent().getStringExtra("ISOLD");

        if(kcode == null || isOld == null)
            finish();

        kcodeField = (EditText) findViewById(R.id.txtKCode);
        passwordField = (EditText) findViewById(R.id.txtPassword);
        repeatPasswordField = (EditText) findViewById(R.id.txtRPassword);

        // Kcode user
        kcodeField.setText(kcode);
        // Runs after setContentView because setupButtons looks up views in that layout.
        setupButtons();
    }

    /**
     * Checks run in a fixed order and the first failure decides the message: empty field, then
     * Utils.checkPassword on the first field, then equality. Both values are trimmed first, so
     * "abc " and "abc" count as matching.
     */
    private boolean checkPasswordFields() {
        String password = passwordField.getText().toString().trim();
        String rpassword = repeatPasswordField.getText().toString().trim();

        if (password.equals("") || rpassword.equals("")) {
            Toast.makeText(getBaseContext(), getString(R.string.errorIncompleteData), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (!Utils.checkPassword(password)) {
            // The dialog only shows the password rules from resources; its button just closes it
            // and the user edits the fields again.
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.caution)
                    .setMessage(getString(R.string.password_characters))
                    .setNegativeButton(R.string.accept,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            alert.show();
            return false;
        }
        else if (!password.equals(rpassword)) {
            Toast.makeText(getBaseContext(), getString(R.string.error_password), Toast.LENGTH_LONG).show();
            return false;
        }
        else {
            // The only place the password field is set; the Next handler passes it to the task
            // right after this returns true.
            this.password = password;
            return true;
        }
    }

    /**
     * ASYNCTASKS
     * 
     */
    public class ValidateAsyncTask extends AsyncTask<String, String, String> {

        /**
         * Created in onPreExecute and closed in either onCancelled or onPostExecute.
         */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(RegisterPassActivity.this);
            dialog.setTitle(RegisterPassActivity.this.getString(R.string.checking));
            dialog.setMessage(RegisterPassActivity.this.getString(R.string.validate_user));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    // getThis is needed because inside this listener "this" is the listener, not
                    // the task; cancelling makes onCancelled run instead of onPostExecute.
                    getThis().cancel(true);
                }
            });
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Only "OK" moves on to login; any other validation answer is returned unchanged and
            // mapped to a message in onPostExecute.
            String idKcodeVote = SoapServices.validateUser(params[0], params[1], params[2]);
            if (idKcodeVote.equals("OK")) {
                try {
                    // The login answer replaces the validation answer, so "OK" reaching
                    // onPostExecute means both calls returned OK.
                    idKcodeVote = SoapServices.login(getBaseContext(), params[0], params[1], "0");
                } catch (ConnectionException e) {
                    e.printStackTrace();
                    // A connection failure becomes an empty string, which onPostExecute reports as
                    // a generic error.
                    idKcodeVote = "";
                }
            }
            return idKcodeVote;
        }

        @Override
        protected void onCancelled() {
            Toast.makeText(getBaseContext(), getString(R.string.create_user_cancelled), Toast.LENGTH_LONG).show();
            dialog.cancel();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            // Example: validation "OK" then login "KO" gives the incorrect-password toast;
            // validation "2" gives the password error; any unlisted string gives the
            // connection-problem toast.
            if (result == null) {
                Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
            else if (result.equals("") || result.equals("0")) {
                Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
            else if (result.equals("1")) {
                Toast.makeText(getBaseContext(), getString(R.string.error_yetvalided), Toast.LENGTH_LONG).show();
            }
            else if (result.equals("2")) {
                Toast.makeText(getBaseContext(), getString(R.string.error_password), Toast.LENGTH_LONG).show();
            }
            else if (result.equals("OK")) {

                Globals.videoTutorial = -1;
                
                // This flag picks the next screen; this activity is not finished here, so it stays
                // below the new one.
                if(!Globals.comAndroidContacts){
                 // lets get started logging the user
                    Intent login = new Intent(getBaseContext(), LoginActivity.class);
                    startActivity(login);
                } else {

                    // lets get started logging the user
                    Intent loadingIntent = new Intent(RegisterPassActivity.this, LoginLoadingActivity.class);
                    startActivity(loadingIntent);
                }
                
               
                
            }
            else if (result.equals("KO")) {
                Toast.makeText(getBaseContext(), getString(R.string.incorrect_password_try_again), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getBaseContext(), getString(R.string.problem_conection), Toast.LENGTH_LONG).show();
            }

            // Any exception from closing the dialog is swallowed so the result handling above
            // still completes.
            try {
                dialog.cancel();
            } catch (Exception e) {
            }
            super.onPostExecute(result);
        }

        public AsyncTask getThis() {
            return this;
        }
    }
}
