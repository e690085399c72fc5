/*
 * Runs a multi-step rating prompt built from Android alert dialogs and reports the answer to the
 * server in the background. createDialogFeedback asks for one of four ratings; the first two
 * choices lead to a store-rating prompt and the last two to a form with four problem check boxes
 * and free text. Each step writes into shared instance fields (rating, feedbackType, problemFlags,
 * comment, showProgress) before sendFeedback packs them into a Feedback object and starts
 * ReportBossTask. That task calls the SOAP service off the main thread and, on success, marks
 * feedback as sent and may open the store page or a thank-you dialog. Cancelling either follow-up
 * dialog returns to the first one.
 */
package com.welviren.kcode;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.kylook.R;
import com.welviren.kcode.classes.Feedback;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.webservices.SoapServices;

/**
 * Registers itself as the listener of the four problem check boxes, so onCheckedChanged can enable
 * or disable the form's positive button.
 */
public class FeedbackClass implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Set true by the OK buttons of the rating prompt and the problem form; it decides whether the
	 * task shows a progress dialog and a failure toast. Once set, it stays true for this instance.
	 */
	private boolean showProgress = false;
	Context context;
	CheckBox optionCheckBox1;
	CheckBox optionCheckBox2;
	CheckBox optionCheckBox3;
	CheckBox optionCheckBox4;
	AlertDialog alertDialog1;
	EditText text;
	/**
	 * The chosen list position plus one, 1 to 4, or 0 when nothing was picked, because
	 * getCheckedItemPosition then returns -1.
	 */
	int rating = 0;
	/**
	 * Records which button ended the flow. It is 0 when the first dialog is closed with its
	 * positive button or cancelled, 10 or 15 from the rating prompt, and 20 or 25 from the problem
	 * form; onPostExecute acts only on 15 and 25.
	 */
	int feedbackType = 0;
	// Bit mask of the checked problem boxes (1, 2, 4, 8)
	int problemFlags = 0;
	String comment = "";

	public FeedbackClass(Context context) {
		super();
		this.context = context;
	}

	public void createDialogFeedback() {

		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(R.string.what_do_you_think);
		ad.setSingleChoiceItems(
				new CharSequence[] { context.getString(R.string.love_it),
						context.getString(R.string.it_s_ok),
						context.getString(R.string.not_happy),
						context.getString(R.string.really_dislike) }, -1,
				new DialogInterface.OnClickListener() {
					// Picking any item enables the positive button, which starts disabled.
					public void onClick(DialogInterface dialog, int item) {
						((AlertDialog) dialog).getButton(
								DialogInterface.BUTTON_POSITIVE)
								.setEnabled(true);
					}
				});
		ad.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// With no item picked, selected is -1, rating becomes 0 and the default
						// branch opens no follow-up dialog.
						int selected = ((AlertDialog) dialog).getListView()
								.getCheckedItemPosition();
						rating = selected + 1;
						// Positions 0 and 1 (love_it, it_s_ok) lead to the store-rating prompt;
						// positions 2 and 3 lead to the problem form.
						switch (selected) {
						case 0:
							showRateAppDialog();
							dialog.dismiss();
							break;
						case 1:
							showRateAppDialog();
							dialog.dismiss();
							break;
						case 2:
							showBadFeedbackDialog();
							dialog.dismiss();
							break;
						case 3:
							showBadFeedbackDialog();
							dialog.dismiss();
							break;
						default:
							break;
						}

					}
				});

		ad.setPositiveButton(R.string.not_now,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						int selected = ((AlertDialog) dialog).getListView()
								.getCheckedItemPosition();
						rating = selected + 1;
						// Type 0 sends the rating along with whatever problemFlags and comment
						// earlier steps left in the fields.
						feedbackType = 0;
						sendFeedback();

					}
				});

		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {

				// Cancelling, for example with Back, sends the same report as the positive button.
				int selected = ((AlertDialog) arg0).getListView()
						.getCheckedItemPosition();
				rating = selected + 1;
				feedbackType = 0;
				sendFeedback();

			}
		});

		AlertDialog dialog = ad.create();
		dialog.show();

		// Must follow show(), since getButton only returns the button once the dialog exists;
		// disabling it forces a pick before it can be used.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

	}

	private void showBadFeedbackDialog() {

		// The inflated views are kept in fields because the listeners and hasFeedbackInput read
		// them later.
		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.alertbox_bad_feedback, null);
		optionCheckBox1 = (CheckBox) dialogView.findViewById(R.id.cb0);
		optionCheckBox2 = (CheckBox) dialogView.findViewById(R.id.cb1);
		optionCheckBox3 = (CheckBox) dialogView.findViewById(R.id.cb2);
		optionCheckBox4 = (CheckBox) dialogView.findViewById(R.id.cb3);
		text = (EditText) dialogView.findViewById(R.id.txtFeedback);

		optionCheckBox1.setOnCheckedChangeListener(this);
		optionCheckBox2.setOnCheckedChangeListener(this);
		optionCheckBox3.setOnCheckedChangeListener(this);
		optionCheckBox4.setOnCheckedChangeListener(this);

		text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Re-evaluated after every edit so the positive button follows whether any box is
				// checked or any text is present.
				if (hasFeedbackInput()) {
					alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE)
							.setEnabled(true);

				} else {
					alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE)
							.setEnabled(false);
				}

			}

		});

		AlertDialog.Builder ad = new AlertDialog.Builder(context);

		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling stores the flags and text in the fields but sends nothing, then
				// reopens the first dialog; a later send from there includes them.
				problemFlags = (optionCheckBox4.isChecked() ? 8 : 0)
						+ (optionCheckBox3.isChecked() ? 4 : 0)
						+ (optionCheckBox2.isChecked() ? 2 : 0)
						+ (optionCheckBox1.isChecked() ? 1 : 0);

				comment = text.getText().toString();
				createDialogFeedback();
			}

		});

		ad.setTitle(R.string.your_feedback);
		ad.setView(dialogView);
		ad.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showProgress = true;
						// Box 1 adds 1, box 2 adds 2, box 3 adds 4 and box 4 adds 8, so boxes 1
						// and 3 checked give 5.
						problemFlags = (optionCheckBox4.isChecked() ? 8 : 0)
								+ (optionCheckBox3.isChecked() ? 4 : 0)
								+ (optionCheckBox2.isChecked() ? 2 : 0)
								+ (optionCheckBox1.isChecked() ? 1 : 0);

						comment = text.getText().toString();
						dialog.dismiss();
						// Type 25 makes onPostExecute show the thank-you dialog after a successful
						// send.
						feedbackType = 25;
						showProgress = true;
						sendFeedback();

					}
				});
		ad.setPositiveButton(R.string.not_now,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						problemFlags = (optionCheckBox4.isChecked() ? 8 : 0)
								+ (optionCheckBox3.isChecked() ? 4 : 0)
								+ (optionCheckBox2.isChecked() ? 2 : 0)
								+ (optionCheckBox1.isChecked() ? 1 : 0);

						comment = text.getText().toString();
						// Type 20 sends the same data, with progress UI only if showProgress was
						// set earlier.
						feedbackType = 20;
						sendFeedback();

					}
				});
		alertDialog1 = ad.create();
		alertDialog1.show();
		// Stays disabled until a check box or the text watcher finds input.
		alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
				false);

	}

	/**
	 * Copies the current fields into a new Feedback, logs its JSON form and runs a fresh task; an
	 * AsyncTask instance can execute only once, so each send needs a new one.
	 */
	private void sendFeedback() {

		Feedback feedback = new Feedback(rating, feedbackType, problemFlags,
				comment);

		Gson gson = new Gson();
		Log.d("FEEDBACK", gson.toJson(feedback, Feedback.class));
		new ReportBossTask().execute(feedback);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Relies on alertDialog1, which showBadFeedbackDialog creates right after attaching this
		// listener to the boxes.
		if (hasFeedbackInput()) {
			alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
					true);

		} else {
			alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
					false);
		}

	}

	private boolean hasFeedbackInput() {

		// True if any of the four boxes is checked or the text is non-empty; whitespace alone
		// counts as input, because TextUtils.isEmpty only checks length.
		return optionCheckBox1.isChecked() || optionCheckBox2.isChecked()
				|| optionCheckBox3.isChecked() || optionCheckBox4.isChecked()
				|| !TextUtils.isEmpty(text.getText().toString());

	}

	private void showFeedbackSentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.feedback_sent);
		builder.setMessage(R.string.thank_you_for_your_time_we_really_appreciate_your_feedback);
		builder.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();

	}
    private void showRateAppDialog()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(R.string.please_rate_our_app);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				createDialogFeedback();
			}
		});
		builder.setMessage(context
				.getString(R.string.we_really_appreciate_your_feedback)
				+ "\n\n"
				+ context.getString(R.string.let_other_users_know));
		builder.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showProgress = true;
						// Type 15 makes onPostExecute open the store page if the server accepts
						// the report.
						feedbackType = 15;
						sendFeedback();
					}
				});
		builder.setPositiveButton(R.string.not_now,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Type 10 sends without progress UI unless showProgress was already set.
						feedbackType = 10;
						sendFeedback();

					}
				});
		builder.create().show();
    }
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
	 * The task reads the outer showProgress and feedbackType when those callbacks run, not when
	 * the task is created.
	 */
	public class ReportBossTask extends AsyncTask<Feedback, Void, Boolean> {
		ProgressDialog progressDialog;
		boolean connectionFailed = false;

		@Override
		protected void onPreExecute() {
			if (showProgress) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setTitle(R.string.loading);
				progressDialog.setMessage(context
						.getString(R.string.loading));
				progressDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Feedback... params) {

			try {
				// Only an exact "OK" reply counts as success; a ConnectionException becomes false
				// and sets connectionFailed.
				String response = SoapServices.setUserFeedback(context,
						Globals.getUsername(context),
						Globals.getPassword(context), params[0]);
				if (response.equals("OK"))
					return true;
				else
					return false;

			} catch (ConnectionException e) {
				connectionFailed = true;
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (showProgress && progressDialog != null)
				progressDialog.dismiss();

			// Any false result, whether a refused reply or a connection failure, shows the
			// connection toast, but only when showProgress is set.
			if (!result && showProgress)
				if (context != null)
					Toast.makeText(context,
							R.string.problem_with_internet_connection,
							Toast.LENGTH_LONG).show();

			if (result) {
				// Stored in preferences to record that feedback was sent.
				PreferencesHelper.setSendedFeedback(context, true);
				// Rating request accepted: open the app's store page
				if (feedbackType == 15) {
					Uri uri = Uri.parse("market://details?id="
							+ context.getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					if (context.getPackageManager()
							.queryIntentActivities(intent, 0).size() > 0) {
						context.startActivity(intent);

					} else {
						Toast.makeText(context,
								"Install Google Play last version.",
								Toast.LENGTH_LONG).show();
					}

				}
				if (feedbackType == 25) {
					showFeedbackSentDialog();
				}

			}

			super.onPostExecute(result);
		}

	}

}
