/*
 * Shows stored notifications one at a time in a WebView, or opens a remote page named in the
 * launching intent. onCreate picks the mode from the "id" extra, fills the notifications list and
 * sets position. showCurrent then renders the item at position, marks it viewed, and updates the
 * counter and navigation buttons. The prev, next and hide buttons change position or drop the
 * current item, then call showCurrent again. After each page load, NotificationWebViewClient
 * injects jQuery handlers that call back into javascriptInterface, which shows loading dialogs,
 * closes the screen and records link clicks.
 */
package com.welviren.kcode;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.storage.SQLiteHelper;
import com.welviren.kcode.storage.SQLiteOperations;

import java.util.ArrayList;

public class NotificationsWebviewActivity extends KylookBaseActivity implements View.OnClickListener {
    private WebView webView;
    ProgressDialog progressDialog;
    /**
     * In-memory list being browsed; in URL mode it stays this empty initial list, and hideCurrent
     * removes items from it without touching the database.
     */
    ArrayList<KylookNotification> notifications = new ArrayList<KylookNotification>();
    ImageButton prevButton, nextButton, closeButton;
    RelativeLayout relativeLayout;

    Button hideButton;
    ArrayList<Integer> viewedIds = new ArrayList<Integer>(); //avoid marking as viewed twice;
    ArrayList<Integer> clickedIds = new ArrayList<Integer>(); //avoid marking as clicked twice;


    /**
     * Index into notifications of the item on screen, or -1 when the list is empty; values past
     * the end are stepped back by showCurrent.
     */
    Integer position = 0;
    TextView counterText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The inherited showingNotifications flag stays true while this screen is up; onStop
        // clears it.
        showingNotifications = true;
        setContentView(R.layout.webview_float);
        Intent intent = getIntent();
       
        // The value -1, which is also the default when the extra is missing, loads the home list;
        // -2 loads the "url" extra; any other value loads the single notification with that id.
        Integer notificationId = intent.getIntExtra("id", -1);
        SQLiteHelper sqLiteHelper = Globals.getDbManager(this.getBaseContext());

        KylookNotification kylookNotification;

        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        prevButton = (ImageButton) findViewById(R.id.notPrevButton);
        nextButton = (ImageButton) findViewById(R.id.notNextButton);
        closeButton = (ImageButton) findViewById(R.id.notCloseTop);
        hideButton = (Button) findViewById(R.id.notHideButton);
        counterText = (TextView) findViewById(R.id.notCounterText);

        // In URL mode no list is loaded, so the empty check below sets position to -1 and hides
        // both arrows.
        if(notificationId != -2) {
            if (notificationId == -1) { //clicked home notification
                notifications = SQLiteOperations.getHomeNotifications(sqLiteHelper.getDB());

            } else {
                notifications = new ArrayList<KylookNotification>();
                kylookNotification = SQLiteOperations.getNotificationById(notificationId, sqLiteHelper.getDB());
                notifications.add(kylookNotification);
            }
        }

        position = 0;
        if(notifications.isEmpty())
        {
            position = -1; //no news
            prevButton.setVisibility(ImageButton.GONE);
            nextButton.setVisibility(ImageButton.GONE);
        }
        else
        if (notificationId != -1 )
        {
            // For a specific id, position counts items until the one with that id is reached. If
            // nothing matches, position ends equal to the list size and showCurrent steps it back;
            // for example, a one-item list whose id differs gives 1, which is clamped to 0.
            for (KylookNotification not : notifications)
            {
                if (not.id == notificationId.intValue())
                {
                    break;
                }
                position++;
            }
        }

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);
        webView = (WebView) this.findViewById(R.id.webview_not);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        webView.setPadding(0, 50, 0, 50);
        // JavaScript must be on both for the jQuery handlers injected in onPageFinished and for
        // the page to reach javascriptInterface.
        webView.getSettings().setJavaScriptEnabled(true);

        // The name given here is the global object that every injected script calls.
        webView.addJavascriptInterface(new javascriptInterface(this), "javascriptInterface");

        // This client handles SSL errors and injects the click and AJAX handlers once each page
        // finishes.
        webView.setWebViewClient(new NotificationWebViewClient() { });

        webView.setWebChromeClient(new WebChromeClient() { });


        if(notificationId == -2) { //no id, load the url from the intent
            //Load base html and show progressdialog until content page finishes ajax.
            String content = "<html><head><meta charset=\"UTF-8\"><style>.notDate { float:right;font-size:12px; } h2 { font-size:18px; } h2, a { color:#d32e12 }</style>" + "<script type=\"text/javascript\"  src=\"https://www.notices.example/js/jquery-1.11.3.min.js\"></script></head><body>";
            content += getString(R.string.wait);
            content += "</body></html>";
            // The placeholder page shows only the wait text until the remote URL replaces it; with
            // nothing to browse, the hide button is removed and the WebView fills its parent.
            webView.loadDataWithBaseURL("http://www.notices.example", content, "text/html", "utf-8", null);
            hideButton.setVisibility(Button.GONE);
            webView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            String url = intent.getStringExtra("url");
            webView.loadUrl(url);

        } else {
            //DISPLAY
            showCurrent();
        }

    }

    /**
     * Must run after any change to position or the list, because it alone keeps the counter, hide
     * button and arrows in step with the rendered item; onCreate, onClick and hideCurrent all end
     * by calling it.
     */
    public void showCurrent()
    {
        SQLiteHelper sqLiteHelper = new SQLiteHelper(NotificationsWebviewActivity.this);
        try
        {
            // Clears the status-bar notification posted under the id R.string.app_name; failures
            // are only logged so rendering goes on.
            NotificationManager mNotificationManager = (NotificationManager) this.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.cancel(R.string.app_name);
        } catch (Exception ex){ex.printStackTrace();}
        if (notifications.size() > 1)
        {
            // The counter is one-based, so position 2 of 5 items reads "3/5"; with one or no
            // items, both the counter and the relativeLayout holding it are hidden.
            counterText.setText(String.valueOf(position + 1) + "/" + String.valueOf(notifications.size()));
            counterText.setVisibility(TextView.VISIBLE);
        }
        else
        {
            counterText.setVisibility(TextView.GONE);
            relativeLayout.setVisibility(RelativeLayout.GONE);
        }
        //markad as viewed
        if(position != -1) {
            //make sure position points to an element in the array.
            while (position + 1 > notifications.size() && position >= 0) {
                // For example, if the lookup in onCreate left position at 3 in a 3-item list, one
                // step brings it to 2.
                position--;
            }
            Integer id = notifications.get(position).id;
            Integer flag = notifications.get(position).flag;
            Integer status = notifications.get(position).status;

            // Only a notification that needs a click and has not reached STATUS_CLICKED keeps the
            // hide button, labelled "later"; for any other notification the button is hidden.
            if (flag.intValue() == KylookNotification.FLAG_NEEDCLICK && status.intValue() < KylookNotification.STATUS_CLICKED)
                hideButton.setText(R.string.later);
            else
            {
                hideButton.setText(R.string.close);
                hideButton.setVisibility(Button.GONE);
            }


            if (!viewedIds.contains(id))
            {
                // Only a NEW notification moves to STATUS_VIEWED, and each id at most once for
                // this activity; refreshMainCounters tells other screens to recount.
                if(status.equals(KylookNotification.STATUS_NEW)) {
                    SQLiteOperations.updateNotificationStatus(id, KylookNotification.STATUS_VIEWED, sqLiteHelper.getDB());
                    sqLiteHelper.closeDatabase();
                    viewedIds.add(id);
                    Globals.refreshMainCounters = true;
                }
            }

            // Prev is hidden on the first item and next on the last; in a 3-item list, position 1
            // shows both.
            if (notifications.size() == 1) {
                prevButton.setVisibility(ImageButton.GONE);
                nextButton.setVisibility(ImageButton.GONE);

            } else {
                if (position == 0) {
                    prevButton.setVisibility(ImageButton.GONE);
                } else {
                    prevButton.setVisibility(ImageButton.VISIBLE);
                }
                if (position == notifications.size() - 1) {
                    nextButton.setVisibility(ImageButton.GONE);
                } else {
                    nextButton.setVisibility(ImageButton.VISIBLE);
                }
            }
        }


        String content;
        if(position != -1) {
            content = "<html><head><meta charset=\"UTF-8\"><style>.notDate { float:right;font-size:12px; } h2 { font-size:18px; } h2, a { color:#d32e12 }</style>" + "<script type=\"text/javascript\"  src=\"https://www.notices.example/js/jquery-1.11.3.min.js\"></script></head><body>";
            // The timestamp is formatted as dd/MM/yyyy HH:mm and floated right by the notDate
            // style; title and message go into the HTML exactly as stored.
            content += "<div class='notDate'>" + com.welviren.kcode.classes.Utils.getDate(notifications.get(position).ts, "dd/MM/yyyy HH:mm") + "</div>";
            content += "<h2>" + notifications.get(position).title + "</h2>";
            content += "<div>" + notifications.get(position).message + "</div>";
        }
        else
        {
            content = "<html><head><meta charset=\"UTF-8\"><style>.notDate { float:right;font-size:12px; } h2 { font-size:18px; } h2, a { color:#d32e12 }</style>" + "<script type=\"text/javascript\"  src=\"https://www.notices.example/js/jquery-1.11.3.min.js\"></script></head><body>";
            content += "<h2>" + "Notifications is empty" + "</h2>";
        }
        content += "</body></html>";
        // The base URL lets relative references in a message resolve against that host, and each
        // page includes the jQuery script that the injected handlers need.
        webView.loadDataWithBaseURL("http://www.notices.example", content, "text/html", "utf-8", null);
    }

    /**
     * Removes the shown item from the in-memory list only. It finishes the activity when nothing
     * is left, otherwise keeps position in range and re-renders; with 3 items at position 2, the
     * removal leaves 2 items, so position becomes 1.
     */
    public void hideCurrent()
    {
        if (notifications.size() > 0) {
            if (position + 1 <= notifications.size())  {
                notifications.remove(notifications.get(position.intValue())); //remove current notification;
                if (notifications.size() == 0)
                {
                    finish();
                }
                else
                {
                    if (position + 1 > notifications.size()) //if we removed the last value, go back 1.
                    {
                        position = notifications.size() - 1;
                    }
                    showCurrent();
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        // Both globals are reset whenever the screen leaves the foreground, before the base class
        // stops.
        Globals.newNotification = false;
        showingNotifications = false;
        super.onStop();
    }

    /**
     * Its annotated methods are the ones page scripts can call through the "javascriptInterface"
     * name, and each acts on the owning activity's fields.
     */
    public class javascriptInterface
    {
         NotificationsWebviewActivity activity;
        private javascriptInterface(NotificationsWebviewActivity activity){
            this.activity = activity;
        }
        @JavascriptInterface
        public void ajaxBegin( )
        {
            // A new non-cancelable dialog is built for each AJAX start jQuery reports; it stays up
            // until ajaxFinish or onPageFinished dismisses it.
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setTitle(getString(R.string.loading));
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.setMessage(getString(R.string.loading));
            activity.progressDialog.show();
        }
        @JavascriptInterface
        public void ajaxFinish()
        {
            // Relies on ajaxBegin having set progressDialog first.
            activity.progressDialog.dismiss();
        }
        @JavascriptInterface
        public void saveAndClose()
        {
            // Shows the saved toast, waits five seconds, dismisses any open dialog and closes the
            // screen. An exception from the sleep or the dismiss, including a null dialog, is
            // swallowed so finish still runs.
            Toast.makeText(getApplicationContext(), R.string.saved_successfully, Toast.LENGTH_SHORT).show();
            try {
                Thread.sleep(5000);
                activity.progressDialog.dismiss();
            }
            catch (Exception ex){}
            activity.finish();
        }
        @JavascriptInterface
        public void cancel()
        {
            // Bound to elements with class returnToApp; closes the screen without changing any
            // status.
            activity.finish();
        }
        @JavascriptInterface
        public void aClick()
        {
            // Bound to every link on the page. It marks the shown notification clicked only if it
            // needs a click and was not already recorded here, and does nothing in URL mode, where
            // position is -1.
            SQLiteHelper sqLiteHelper = new SQLiteHelper(activity);
            if(position != -1)
            {
                Integer id = notifications.get(position).id;
                Integer flag = notifications.get(position).flag;
                if (!clickedIds.contains(id) && flag.equals(KylookNotification.FLAG_NEEDCLICK)) {

                    SQLiteOperations.updateNotificationStatus(id, KylookNotification.STATUS_CLICKED, sqLiteHelper.getDB());
                    sqLiteHelper.closeDatabase();
                    clickedIds.add(id);
                    Globals.refreshMainCounters = true;
                }
            }
        }

    }

    class NotificationWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            //SSL errors are only accepted in debug builds
            int app_flags = getApplicationInfo().flags;
            // Certificate errors are let through only when Constants.DEBUG is set or the installed
            // app is debuggable; otherwise the load is cancelled.
            boolean isDebug = (app_flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (Constants.DEBUG || isDebug) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }

        /**
         * Runs after every load, including the locally built pages, binding handlers through
         * javascript: URLs; they take effect only on pages that have jQuery loaded as $.
         */
        public void onPageFinished(WebView webView, String urlf)
        {
            // ajaxStart and ajaxComplete drive the loading dialog, returnToApp and saveAndClose
            // close the screen, and any link reports a click.
            webView.loadUrl("javascript:$(document).ajaxStart(function (event, request, settings) { javascriptInterface.ajaxBegin(); });");
            webView.loadUrl("javascript:$(document).ajaxComplete(function (event, request, settings) { javascriptInterface.ajaxFinish(); });");
            webView.loadUrl("javascript:$('.returnToApp').click(function (event, request, settings) { javascriptInterface.cancel(); });");
            webView.loadUrl("javascript:$('#saveAndClose').click(function (event, request, settings) { javascriptInterface.saveAndClose(); });");
            webView.loadUrl("javascript:$('a').click(function (event, request, settings) { javascriptInterface.aClick(); });");
            // Also closes a dialog left open if the page finished before ajaxComplete fired.
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Prev and next move only within bounds but re-render even at an edge; hide drops the
        // current item; the top close button finishes the activity.
        switch (v.getId())
        {
            case R.id.notPrevButton:
                if (position > 0)
                {
                    position--;
                }
                showCurrent();
                break;
            case R.id.notNextButton:
                if (position + 1 < notifications.size())
                {
                    position++;
                }
                showCurrent();
                break;
            case R.id.notHideButton:
                hideCurrent();
                break;
            case R.id.notCloseTop:
                finish();
                break;
        }
    }

    public void onResume()
    {
        super.onResume();
        // Forwarding the lifecycle lets the WebView pause and resume along with the activity.
        webView.onResume();
    };

    public void onPause()
    {
        super.onPause();
        webView.onPause();
    }


}
