/*
 * Loads the user's pending contact requests from the SOAP service and shows them in a multi-choice
 * list inside an AlertDialog, so the checked ones can be accepted or rejected. onCreateDialog
 * builds the dialog and its views, and onActivityCreated starts GetRequestTask, which fills the
 * shared requests list and wraps it in a RequestAdapter. Accept and reject, started from the
 * layout buttons or from the dialog buttons that refreshButtons rewires when a checkbox changes,
 * run AsyncTasks. These call the service once per checked row, remove the handled items from
 * requests and refresh the adapter. Accept and reject rely on adapter, which exists only after
 * GetRequestTask has finished successfully.
 */
package com.welviren.kcode.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.webservices.JsonRequestResponse;
import com.welviren.kcode.webservices.SoapServices;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FragmentRequestDialog extends DialogFragment {

    /**
     * Multi-choice list, set in onActivityCreated; its checked positions pick the requests to act
     * on.
     */
    ListView listView;
    /**
     * Shared list of pending requests, replaced by GetRequestTask on a background thread and
     * trimmed by every accept or reject task.
     */
    List<JsonRequestResponse> requests;
    /**
     * Built on the same list object as requests, so removing items from requests and calling
     * notifyDataSetChanged updates the rows.
     */
    RequestAdapter adapter;
    TextView emptyText;
    Button rejectButton,acceptButton;
    /**
     * Dialog built in onCreateDialog; refreshButtons swaps the handlers on its two buttons.
     */
    AlertDialog dialog;

    /**
     * Initial negative-button action: closes the dialog and opens NotificationsRequestActivity
     * with the "Requests" extra set to true.
     */
    DialogInterface.OnClickListener showAllListener =new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent = new Intent(getActivity(),NotificationsRequestActivity.class);
            intent.putExtra("Requests", true);
            startActivity(intent);
        }
    };

    DialogInterface.OnClickListener laterListener = new  DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Installed directly on the dialog button by refreshButtons, which replaces AlertDialog's own
     * handler that dismisses automatically, so it has to call dialog.dismiss itself.
     */
    View.OnClickListener showAllClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            dialog.dismiss();
            Intent intent = new Intent(getActivity(),NotificationsRequestActivity.class);
            intent.putExtra("Requests", true);
            startActivity(intent);
        }
    };

    View.OnClickListener laterClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            dialog.dismiss();
        }
    };

    /**
     * Put on the dialog's negative button by refreshButtons while at least one row is checked;
     * confirms every checked request.
     */
    View.OnClickListener acceptAllClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The sparse array maps list positions to checked state and can keep false entries for
            // rows that were unchecked again; it is null when the list has no choice mode.
            final SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
            if(checkedItems== null) return;

            // Counts every entry, false ones included. If row 2 is checked and then unchecked,
            // size is 1, the task still runs and confirms nothing, and it reports "OK".
            final int checkedCount = checkedItems.size();

            AsyncTask<Void, JsonRequestResponse, String> task=new AsyncTask<Void, JsonRequestResponse, String>() {
                // Holds only the requests the server accepted, so a failure partway through still
                // removes the ones already handled.
                List<JsonRequestResponse> processed = new ArrayList<JsonRequestResponse>();
                @Override
                protected String doInBackground(Void... voids) {
                    return runInBackground(voids);
                }

                @Override
                protected void onPostExecute(String s) {
                    handleResult(s);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                }

                // Stops at the first service exception and returns "" as the failure marker;
                // requests after that one stay untouched.
                protected String runInBackground(Void... voids) {
                    for(int i =0;i<checkedCount;i++){
                        int key = checkedItems.keyAt(i);
                        if (!checkedItems.valueAt(i)) continue;
                        // The key is a list position, read through the adapter, so the list must
                        // not change between the check and this lookup.
                        JsonRequestResponse kc = (JsonRequestResponse)adapter.getItem(key);
                        try {
                            // Sends the requester's user_id. The logged-in username is passed both
                            // as the login and as the last argument.
                            SoapServices.confirmExternalRequest(Globals.getUsername(getActivity()), Globals.getPassword(getActivity()), kc.user_id, Globals.getUsername(getActivity()));
                            processed.add(kc);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return "";
                        }
                    }
                    return "OK";
                }

                // Runs on the UI thread. Globals and the shared list change before the isAdded
                // check, so they are updated even if the fragment has been detached.
                protected void handleResult(String result) {
                    super.onPostExecute(result);

                    Globals.lastExternalRequestTs = 0;
                    Globals.refreshMainCounters = true;

                    // Removal uses equals on JsonRequestResponse; the adapter shows the change
                    // because it shares this list.
                    for(JsonRequestResponse u : processed){
                        requests.remove(u);
                    }
                    adapter.notifyDataSetChanged();
                    // Stops here when the fragment is detached, because getString, getActivity and
                    // the views need an attached fragment.
                    if (!isAdded()) return;
                    refreshButtons();
                    // The dialog closes on success and on error alike; the toast and the
                    // visibility changes below come after it.
                    dialog.dismiss();
                    if(result.equals("")){
                        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                    }else{
                        // Shows the list and both layout buttons while requests remain; otherwise
                        // shows the no-results text and hides them.
                        if(requests!=null && requests.size()>0){
                            listView.setVisibility(ListView.VISIBLE);
                            emptyText.setVisibility(TextView.GONE);
                            rejectButton.setVisibility(View.VISIBLE);
                            acceptButton.setVisibility(View.VISIBLE);
                        }else{
                            emptyText.setText(getString(R.string.no_results));
                            rejectButton.setVisibility(View.GONE);
                            acceptButton.setVisibility(View.GONE);
                            listView.setVisibility(ListView.GONE);
                            emptyText.setVisibility(TextView.VISIBLE);
                        }
                    }
                }

                @Override
                protected void onPreExecute() {
                    emptyText.setText(getString(R.string.loading));
                }
            };
            if (checkedCount > 0)
                task.execute();
        }
    };

    /**
     * Reject counterpart of acceptAllClickListener. It sends request_id instead of user_id, leaves
     * Globals alone and does not change the layout buttons' visibility.
     */
    View.OnClickListener rejectAllClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            final SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
            if(checkedItems== null) return;

            final int checkedCount = checkedItems.size();

            // As with accept, a non-empty sparse array may hold only false entries, in which case
            // nothing is rejected and "OK" is returned.
            if (checkedCount > 0)
                new AsyncTask<Void, JsonRequestResponse, String>() {
                    List<JsonRequestResponse> processed = new ArrayList<JsonRequestResponse>();
                    @Override
                    protected String doInBackground(Void... voids) {
                        return runInBackground(voids);
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        handleResult(s);
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                    }

                    protected String runInBackground(Void... voids) {
                        for(int i =0;i<checkedCount;i++){
                            int key = checkedItems.keyAt(i);
                            if (!checkedItems.valueAt(i)) continue;
                            JsonRequestResponse kc = (JsonRequestResponse)adapter.getItem(key);
                            try {
                                // Rejection is keyed by the request's id rather than the sender's
                                // user id.
                                SoapServices.rejectExternalRequest(Globals.getUsername(getActivity()), Globals.getPassword(getActivity()), kc.request_id);
                                processed.add(kc);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return "";
                            }
                        }
                        return "OK";
                    }

                    protected void handleResult(String result) {
                        super.onPostExecute(result);
                        for(JsonRequestResponse u : processed){
                            requests.remove(u);
                        }
                        adapter.notifyDataSetChanged();
                        if (!isAdded()) return;
                        refreshButtons();
                        dialog.dismiss();
                        if(result.equals("")){
                            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                        }else{
                            if(requests!=null && requests.size()>0){
                                listView.setVisibility(ListView.VISIBLE);
                                emptyText.setVisibility(TextView.GONE);
                            }else{
                                emptyText.setText(getString(R.string.no_results));
                                listView.setVisibility(ListView.GONE);
                                emptyText.setVisibility(TextView.VISIBLE);
                            }
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        emptyText.setText(getString(R.string.loading));
                        super.onPreExecute();
                    }
                }.execute();
        }
    };

    /**
     * The retained instance keeps fields such as requests across configuration changes, but
     * onCreateDialog still runs again and rebuilds the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater =  LayoutInflater.from(getActivity());
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view =  inflater.inflate(R.layout.notification_fragment_list_dialog, null);
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyText = (TextView) view.findViewById(android.R.id.empty);
        rejectButton = (Button) view.findViewById(R.id.btnReject);
        acceptButton = (Button) view.findViewById(R.id.btnAccept);

        // The layout's accept and reject buttons start hidden; the task result handlers make them
        // visible again.
        rejectButton.setVisibility(View.GONE);
        acceptButton.setVisibility(View.GONE);

        // The negative button starts as "show all" and the positive as "later"; refreshButtons may
        // change both later.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.new_contact_request)
                    .setView(view)
                    .setNegativeButton(getString(R.string.show_all), showAllListener)
                    .setPositiveButton(getString(R.string.later), laterListener);
        dialog = dialogBuilder.create();
        // Keeps a stray tap outside the dialog from closing it while requests load or are
        // processed.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * DialogFragment has already called onCreateDialog by this point, so listView and the buttons
     * are set. Multi-choice mode is needed for getCheckedItemPositions to return a non-null array.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        super.onActivityCreated(savedInstanceState);

        // A new load starts each time the hosting activity is created, refilling requests and
        // building a new adapter.
        new GetRequestTask().execute();

        // Rejects from the layout button. Unlike the dialog-button version, it dismisses only on
        // success, so on error the dialog stays open with the toast.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                if(checkedItems== null) return;

                final int checkedCount = checkedItems.size();

                if (checkedCount > 0)
                    new AsyncTask<Void, JsonRequestResponse, String>() {
                        List<JsonRequestResponse> processed = new ArrayList<JsonRequestResponse>();

                        @Override
                        protected String doInBackground(Void... voids) {
                            return runInBackground(voids);
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            handleResult(s);
                        }

                        @Override
                        protected void onCancelled() {
                            super.onCancelled();
                        }

                        protected String runInBackground(Void... voids) {
                            for(int i =0;i<checkedCount;i++){
                                int key = checkedItems.keyAt(i);
                                if (!checkedItems.valueAt(i)) continue;
                                JsonRequestResponse kc = (JsonRequestResponse)adapter.getItem(key);
                                try {
                                    // The same per-item rejection as in rejectAllClickListener;
                                    // the first exception ends the loop.
                                    SoapServices.rejectExternalRequest(Globals.getUsername(getActivity()), Globals.getPassword(getActivity()), kc.request_id);
                                    processed.add(kc);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return "";
                                }
                            }
                            return "OK";
                        }

                        protected void handleResult(String result) {
                            super.onPostExecute(result);

                            for(JsonRequestResponse u : processed){
                                requests.remove(u);
                            }
                            adapter.notifyDataSetChanged();
                            if (!isAdded()) return;
                            if(result.equals("")){
                                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                            }else{
                                // DialogFragment.dismiss closes the dialog and removes the
                                // fragment, unlike dialog.dismiss in the dialog-button handlers.
                                dismiss();
                                if(requests!=null && requests.size()>0){
                                    listView.setVisibility(ListView.VISIBLE);
                                    emptyText.setVisibility(TextView.GONE);
                                }else{
                                    emptyText.setText(getString(R.string.no_results));
                                    listView.setVisibility(ListView.GONE);
                                    emptyText.setVisibility(TextView.VISIBLE);
                                }
                            }
                        }

                        @Override
                        protected void onPreExecute() {
                            emptyText.setText(getString(R.string.loading));
                            super.onPreExecute();
                        }
                    }.execute();
            }
        });

        // Confirms from the layout button; it raises refreshMainCounters but, unlike
        // acceptAllClickListener, leaves lastExternalRequestTs unchanged.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                if(checkedItems== null) return;

                final int checkedCount = checkedItems.size();

                AsyncTask<Void, JsonRequestResponse, String> task=new AsyncTask<Void, JsonRequestResponse, String>() {
                    List<JsonRequestResponse> processed = new ArrayList<JsonRequestResponse>();
                    @Override
                    protected String doInBackground(Void... voids) {
                        return runInBackground(voids);
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        handleResult(s);
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                    }

                    protected String runInBackground(Void... voids) {
                        for(int i =0;i<checkedCount;i++){
                            int key = checkedItems.keyAt(i);
                            if (!checkedItems.valueAt(i)) continue;
                            JsonRequestResponse kc = (JsonRequestResponse)adapter.getItem(key);
                            try {
                                // Same confirmation call as in acceptAllClickListener, once per
                                // checked row.
                                SoapServices.confirmExternalRequest(Globals.getUsername(getActivity()), Globals.getPassword(getActivity()), kc.user_id, Globals.getUsername(getActivity()));
                                processed.add(kc);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return "";
                            }
                        }
                        return "OK";
                    }

                    protected void handleResult(String result) {
                        super.onPostExecute(result);

                        Globals.refreshMainCounters = true;
                        for(JsonRequestResponse u : processed){
                            requests.remove(u);
                        }
                        adapter.notifyDataSetChanged();
                        if (!isAdded()) return;
                        if(result.equals("")){
                            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                        }else{
                            dismiss();
                            if(requests!=null && requests.size()>0){
                                listView.setVisibility(ListView.VISIBLE);
                                emptyText.setVisibility(TextView.GONE);
                            }else{
                                emptyText.setText(getString(R.string.no_results));
                                listView.setVisibility(ListView.GONE);
                                emptyText.setVisibility(TextView.VISIBLE);
                            }
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        emptyText.setText(getString(R.string.loading));
                    }
                };
                // The task is built even when nothing is checked, but it runs only when the sparse
                // array has entries.
                if (checkedCount > 0)
                    task.execute();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    // Switches the dialog buttons between accept/reject and show all/later depending on the selection
    private void refreshButtons(){
        if(listView.getCheckedItemPositions().indexOfValue(true)>=0){
            Button button = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            button.setText(getString(R.string.accept));
            button.setOnClickListener(acceptAllClickListener);
            button.invalidate();

            button = dialog.getButton(Dialog.BUTTON_POSITIVE);
            button.setText(getString(R.string.reject));
            button.setOnClickListener(rejectAllClickListener);
            button.invalidate();
        }else{
            Button button = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            button.setText(getString(R.string.show_all));
            button.setOnClickListener(showAllClickListener);
            button.invalidate();

            button = dialog.getButton(Dialog.BUTTON_POSITIVE);
            button.setText(getString(R.string.later));
            button.setOnClickListener(laterClickListener);
            button.invalidate();
        }
    }

    /**
     * Caches a row's child views so findViewById runs only once per inflated row view.
     */
    public class ViewHolder {
        TextView nameText;
        TextView dateText;
        ImageView editImage;
        ImageView photoImage;
        CheckBox checkBox;
    }


    /**
     * ArrayAdapter built on the list it is given, which here is the fragment's requests list.
     */
    public  class RequestAdapter extends ArrayAdapter<JsonRequestResponse> {

        public RequestAdapter(Context context, int resource, int textViewResourceId, List<JsonRequestResponse> objects) {
            super(context, resource, textViewResourceId, objects);
        }


        /**
         * Reuses convertView when the ListView offers one; a new row is inflated and given a
         * holder only when it is null.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;


            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.notification_requests_line, parent, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.editText);
                holder.editImage = (ImageView) convertView.findViewById(R.id.imageEdit);
                holder.photoImage = (ImageView) convertView.findViewById(R.id.image);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
                holder.dateText = (TextView) convertView.findViewById(R.id.txtDate);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final JsonRequestResponse user = this.getItem(position);

            holder.nameText.setText(user.user_name);

            // date_request is read as "yyyy-MM-dd HH:mm:ss" in Madrid time and shown in the
            // device's default short format; if parsing fails, the raw string is shown.
            SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            inFmt.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));

            try {
                Date date = inFmt.parse(user.date_request);
                holder.dateText.setText(DateFormat.getInstance().format(date));
            } catch (Exception e) {
                holder.dateText.setText(user.date_request);
                e.printStackTrace();
            }

            // The listener is replaced on each bind of a recycled row, and every checkbox change
            // updates the dialog buttons through refreshButtons.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    refreshButtons();
                }
            });

            // INVISIBLE rather than GONE keeps the image's space, so rows with and without a photo
            // line up.
            Bitmap bitmap = user.getPhoto();
            if (bitmap != null) {
                holder.editImage.setImageBitmap(bitmap);
                holder.editImage.setVisibility(View.VISIBLE);
            } else {
                holder.editImage.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

    }

    /**
     * Fetches the pending requests into the fragment's shared list and then sets up the adapter
     * and views on the UI thread.
     */
    public class GetRequestTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Replaces requests from the background thread; the adapter is only created in
                // onPostExecute, after this assignment. The -1 argument is passed as given.
                requests = SoapServices.getExternalRequests(Globals.getUsername(getActivity()), Globals.getPassword(getActivity()), new Long(-1L));
                return "OK";
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips every view update when the task was cancelled or the fragment is no longer
            // attached.
            if (!isCancelled() && isAdded()) {
                try {
                    if (result.equals("")) {
                        Toast.makeText(getActivity(), R.string.problem_conection, Toast.LENGTH_SHORT).show();
                    } else {
                        if (requests != null) {
                            // A new adapter is created on each load and wraps the returned list
                            // itself, so later removals from requests show in the list.
                            adapter = new RequestAdapter(getActivity(), R.layout.notification_requests_line, R.id.editText, requests);
                            if (listView != null)
                                listView.setAdapter(adapter);
                        }
                        if (requests != null && requests.size() > 0) {
                            listView.setVisibility(ListView.VISIBLE);
                            emptyText.setVisibility(TextView.GONE);
                        } else {
                            emptyText.setText(getString(R.string.no_results));
                            listView.setVisibility(ListView.GONE);
                            emptyText.setVisibility(TextView.VISIBLE);
                            // An empty result closes the dialog straight away, since there is
                            // nothing to accept or reject.
                            dismiss();
                        }
                    }
                } catch (Exception e) {
                    // errors while updating the view are ignored
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading text until onPostExecute either hides it or replaces it with the
            // no-results message.
            emptyText.setText(getString(R.string.loading));
            super.onPreExecute();
        }

    }
}
