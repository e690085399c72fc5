/*
 * Runs the settings screen and sends each button to its sub-screen. onResumeFromBackground
 * inflates the layout, sets up the top bar and wires every button; it runs from onCreate and again
 * after a language change, so the texts reload in the new locale. Most buttons first re-read the
 * global communication status and show an upgrade or connection dialog instead of navigating. The
 * language button picks from Constants.LANGUAGES, stores the choice and sends it to the web
 * service. The sync screen is started for a result, so onActivityResult can close this screen as
 * well.
 */
package com.welviren.kcode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.activities.ChooseVisibilityActivity;
import com.welviren.kcode.activities.preferences.PreferencesKCodeActivity;
import com.welviren.kcode.activities.preferences.PreferencesLogoutActivity;
import com.welviren.kcode.activities.preferences.PreferencesPasswordActivity;
import com.welviren.kcode.activities.preferences.PreferencesSyncActivity;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.webservices.JsonComStatusResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.MainBar;

public class
        PreferenceActivity extends KylookBaseActivity {
    SharedPreferences preferences;
    Button privacyButton, kCodeButton, languageButton, logOutButton,syncButton, passwordButton;
    /**
     * Last status read from Globals; each guarded click refreshes it before checking, so a value
     * from screen creation is never used for the decision.
     */
    JsonComStatusResponse comStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onResumeFromBackground();

    }

    private void onResumeFromBackground()
    {
        // setContentView replaces the whole view tree, so every lookup and listener below has to
        // be redone after it; that is why one method does both.
        setContentView(R.layout.preferences);

        preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

        setupTopBar();

        comStatus = Globals.getCurrentComStatus(this.getBaseContext());

        syncButton = (Button) findViewById(R.id.btnSync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                comStatus = Globals.getCurrentComStatus(getBaseContext());
                // UPGRADEREQUIRED shows the upgrade dialog and NOCONNECTION the connection dialog;
                // any other status lets the click through.
                if (comStatus.STATUS.equals("UPGRADEREQUIRED") || comStatus.STATUS.equals("NOCONNECTION") ){
                    if (comStatus.STATUS.equals("UPGRADEREQUIRED")  ){
                        showUpgradeDialog();
                    } else {
                        showDialogConnectionProblem();
                    }
                    return ;
                }

                Intent i = new Intent(PreferenceActivity.this, PreferencesSyncActivity.class);
                // Request code 100 is the one matched in onActivityResult.
                startActivityForResult(i, 100);
            }
        });

        privacyButton = (Button) findViewById(R.id.btnPrivacy);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                comStatus = Globals.getCurrentComStatus(getBaseContext());
                // Same status gate as the sync button, before opening ChooseVisibilityActivity.
                if (comStatus.STATUS.equals("UPGRADEREQUIRED") || comStatus.STATUS.equals("NOCONNECTION") ){
                    if (comStatus.STATUS.equals("UPGRADEREQUIRED")  ){
                        showUpgradeDialog();
                    } else {
                        showDialogConnectionProblem();
                    }
                    return ;
                }

                Utils.goActivity(PreferenceActivity.this, ChooseVisibilityActivity.class);
            }
        });

        kCodeButton = (Button) findViewById(R.id.btnKCode);
        kCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                comStatus = Globals.getCurrentComStatus(getBaseContext());
                // Same status gate, before opening PreferencesKCodeActivity.
                if (comStatus.STATUS.equals("UPGRADEREQUIRED") || comStatus.STATUS.equals("NOCONNECTION") ){
                    if (comStatus.STATUS.equals("UPGRADEREQUIRED")  ){
                        showUpgradeDialog();
                    } else {
                        showDialogConnectionProblem();
                    }
                    return ;
                }

                Utils.goActivity(PreferenceActivity.this, PreferencesKCodeActivity.class);
            }
        });

        languageButton = (Button) findViewById(R.id.btnLanguage);
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Display names come from a string resource named "lang_" plus each code, so "en"
                // reads lang_en. The index of the stored language is remembered so the dialog
                // preselects it; -1 leaves nothing selected.
                final String[] langist = new String[Constants.LANGUAGES.length];
                int currentId = -1;
                int count = 0;
                for (String lang : Constants.LANGUAGES){
                    langist[count] = getString(getResources().getIdentifier("lang_" + lang, "string", getApplicationContext().getPackageName()));
                    if (lang.equals(PreferencesHelper.getLanguage(getBaseContext()))){
                        currentId = count;
                    }
                    count++;
                }
                AlertDialog dlg = new AlertDialog.Builder(PreferenceActivity.this)
                        .setTitle(getString(R.string.chooseLanguage))
                        .setSingleChoiceItems(langist, currentId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di,
                                                int which) {
                                // Checks the index before setNewLanguage uses it to read
                                // Constants.LANGUAGES.
                                if (which != -1 && Constants.LANGUAGES.length > which) {
                                    PreferencesLanguage.setNewLanguage(which, getApplicationContext());
                                    //Set culture to WS
                                    try {
                                        // The web service gets the stored code upper-cased, or
                                        // "EN" when it reads "unknown"; failures are only logged,
                                        // so the local change still applies.
                                        String culture = PreferencesHelper.getLanguage(getBaseContext());
                                        if (culture.equals("unknown")) {
                                            culture = "EN";
                                        }
                                        SoapServices.setCulture(Globals.getUsername(PreferenceActivity.this.getBaseContext()),
                                                Globals.getPassword(PreferenceActivity.this.getBaseContext()),
                                                culture.toUpperCase());
                                    } catch (Exception ex) {ex.printStackTrace();}

                                    //update ui
                                    onResumeFromBackground();
                                    // The call above has already rebuilt the screen so its texts
                                    // load under the new locale before the dialog closes.
                                    di.cancel();
                                    // On API level 24 and later, the activity is also relaunched
                                    // through the base class's relaunch.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        relaunch(PreferenceActivity.this);
                                    }
                                }
                            }
                        }).create();
                dlg.show();
            }
        });

        passwordButton = (Button) findViewById(R.id.btnPassword);
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                comStatus = Globals.getCurrentComStatus(getBaseContext());
                // Same status gate, before opening PreferencesPasswordActivity.
                if (comStatus.STATUS.equals("UPGRADEREQUIRED") || comStatus.STATUS.equals("NOCONNECTION") ){
                    if (comStatus.STATUS.equals("UPGRADEREQUIRED")  ){
                        showUpgradeDialog();
                    } else {
                        showDialogConnectionProblem();
                    }
                    return ;
                }

                Utils.goActivity(PreferenceActivity.this, PreferencesPasswordActivity.class);
            }
        });

        logOutButton = (Button) findViewById(R.id.btnLogOut);
        logOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                comStatus = Globals.getCurrentComStatus(getBaseContext());
                // Logout is blocked only by NOCONNECTION; an UPGRADEREQUIRED status does not stop
                // it.
                if (comStatus.STATUS.equals("NOCONNECTION") ){
                    showDialogConnectionProblem();
                    return ;
                }

                Utils.goActivity(PreferenceActivity.this, PreferencesLogoutActivity.class);
            }
        });
    }

    /**
     * Adds one gear button with an empty listener and marks it selected, fills the version label
     * and shows the back button.
     */
    private void setupTopBar(){
        Resources res;
        MainBar mainBar;

        res = this.getBaseContext().getResources();
        mainBar = (MainBar) findViewById(R.id.mainBar);
        mainBar.addButton(res.getDrawable(R.drawable.bar_settings_gear_hl), new View.OnClickListener(){
            public void onClick(View v){
            }

        });
        mainBar.setSelectedButton(0);

        // "1.0" is shown if the package lookup throws NameNotFoundException.
        String version = "1.0";
        try {
            version = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(),0).versionName;
        }
        catch (PackageManager.NameNotFoundException nnf){}

        TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
        txtVersion.setText("MyApp v" + version);

        showBackButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the sync screen's result is handled: when it returns OK with the action
        // com.welviren.kcode.actionFinish, this screen closes too.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null){
            String mAction = data.getAction();
            if (mAction.equals("com.welviren.kcode.actionFinish")) {
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
