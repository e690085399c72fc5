/*
 * Entry screen that offers login, registration, a language picker and an information link, and
 * sends some users straight to LoginActivity. onCreate applies the saved language, builds the
 * views and redirects when Globals.lastKcodeUsed is set. It then shows either the connection-error
 * dialog, whose static flag is cleared first, or a debug notice. setupViews also redirects when
 * the stored profile's visibility list holds one of a fixed set of codes, and always writes a
 * boolean preference. Choosing a language restarts the screen by relaunching its own intent, so
 * onCreate runs again with the new setting.
 */
package com.welviren.kcode.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.PreferencesLanguage;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.widgets.ButtonsBar;

public class WelcomeActivity extends KylookBaseActivity {

    AlertDialog languageDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setupViews, which reads localized strings while building the buttons.
        PreferencesLanguage.setDefaultLanguage(getBaseContext());

        setupViews(savedInstanceState);

        // The views are already built; the dialog code below still runs after this redirect call.
        if (!Globals.lastKcodeUsed.isEmpty()) {
            Utils.goActivity(this, LoginActivity.class);
        }

        // Clearing the static flag first means the dialog appears once per time the flag is
        // raised; the debug notice shows only when this dialog does not.
        if (Constants.NOXMPP_MESSAGE) {
            Constants.NOXMPP_MESSAGE = false;
            AlertDialog alert = new AlertDialog.Builder(WelcomeActivity.this).create();
            alert.setTitle(getString(R.string.connection_error));
            alert.setMessage(getString(R.string.problem_conection_xmpp));
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.help), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.problem_conection_xmpp_url)));
                    startActivity(intent);
                }
            });
            alert.show();
        }
        else if (Constants.DEBUG) {
            AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.caution)
                    .setMessage("¡¡¡This is a Debug version !!!").create();
            alert.show();

        }
    }

    private void setupViews(Bundle savedInstanceState) {
        this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.login_welcome);

        final ButtonsBar btnsbar = (ButtonsBar) findViewById(R.id.btnsBar);
        final Resources r = this.getBaseContext().getResources();
        // The label is found by resource name, for a saved code "en" the string "lang_en", so such
        // a string must exist for every saved language or getString fails on id 0.
        int id = getResources().getIdentifier("lang_" + PreferencesHelper.getLanguage(this), "string",
                getApplicationContext().getPackageName());
        btnsbar.addRightButton(getString(id), r.getDrawable(R.drawable.button_arrow), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stays -1 when the saved language is not in Constants.LANGUAGES, which leaves no
                // item preselected.
                int checked = -1;

                // Display names form a parallel array, so langs[i] is the label for
                // Constants.LANGUAGES[i] and the chosen index maps straight back.
                String[] langs = new String[Constants.LANGUAGES.length];
                for (int i = 0; i < Constants.LANGUAGES.length; i++) {
                    langs[i] = getString(getResources().getIdentifier("lang_" + Constants.LANGUAGES[i], "string",
                            getApplicationContext().getPackageName()));
                    if (Constants.LANGUAGES[i].equals(PreferencesHelper.getLanguage(getBaseContext()))) {
                        checked = i;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this)
                        .setTitle(getString(R.string.chooseLanguage)).setSingleChoiceItems(langs, checked, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index is bounds-checked against LANGUAGES before
                                // setNewLanguage receives it.
                                if (which != -1 && Constants.LANGUAGES.length > which) {
                                    PreferencesLanguage.setNewLanguage(which, WelcomeActivity.this);
                                    dialog.cancel();
                                    PreferencesLanguage.setDefaultLanguage(getBaseContext());
                                    onResumeFromBackground();
                                }
                            }
                        });
                languageDialog = builder.create();
                languageDialog.show();
            }
        });
        btnsbar.addLeftButton(getString(R.string.learn_more), r.getDrawable(R.drawable.button_kylook), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Failures such as no app able to open the link are printed instead of crashing
                // the screen.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.url_advantages)));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Kept as the shown version if the package lookup throws NameNotFoundException.
        String version = "1.0";
        try {
            version = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
        txtVersion.setText("Kylook v" + version);

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.goActivity(WelcomeActivity.this, LoginActivity.class);
            }
        });
        Button btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.goActivity(WelcomeActivity.this, RegisterInfoActivity.class);
            }
        });

        // Profiles whose visibility contains one of these kcodes go to the login screen
        String kcode[] = "A3Z3H,A3D9Z,A4W1S,A5B3K,A4D1T,A1F6R,A3M1C,A3I6N,A1Q3M,A1K5B,A2A3L,A2E4U,A2I4S,A5B7E,A5N4E,A3I8P,A1G2N,A2B4B,A4N9R,A5D4A,A2U4Q,A3B5Y,A2Q6F,A4I5A,A2S8A,A2N7Q,A1Q1Z,A3P2W,A5L2S,A5P3G,A2L4E,A1E8G,A4I5L,A5C9E,A2X1X,A5A6Z,A4B9U,A2T6I,A2S5J,EXAMPLEUSER,A5J2Q,A2M8A,A1N5A,A3J5I,A1B5U,A1M8O,A1Y4V,A5M7R,A4J7X,A4V1F,A2W9O,A2Z8N,A4M8D,A1P3N,A1X6T,A5A9O,A5E4Y,A3G1F"
                .split(",");

        // Codes are compared case-insensitively after trimming. The break ends both loops, so the
        // login screen opens at most once.
        if (Globals.getDbManager(getBaseContext()).getProfile() != null) {
            // Existe profile
            kcodeLoop:
            for (String code : kcode) {
                for (VisibilityClass visibility : Globals.getDbManager(getBaseContext()).getProfile().getVisibility()) {
                    if (visibility.getKcode().toString().toLowerCase().equals(code.toLowerCase().trim())) {
                        Utils.goActivity(this, LoginActivity.class);
                        break kcodeLoop;
                    }
                }
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Written true every time setupViews runs, whether or not a redirect happened; commit
        // writes it synchronously.
        prefs.edit().putBoolean("AFECTADOSOLUCIONADO", true).commit();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the result and finishes, and the key event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED, null);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishing and restarting with the same intent makes onCreate run again, so views and labels
     * are rebuilt in the newly chosen language.
     */
    private void onResumeFromBackground() {

        Intent intent = getIntent();
        finish(); // call this to finish the current activity
        startActivity(intent);
    }

}
