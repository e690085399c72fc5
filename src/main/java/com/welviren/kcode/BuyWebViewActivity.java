/*
 * Runs the purchase of a kcode passed in by intent: starts an in-app billing request, waits for
 * the billing observer to report the outcome, then confirms the purchase with the server through a
 * background SOAP call and records the kcode in the stored profile. A pending-buy preference is
 * set once billing reports the item purchased and is cleared only when the server answers "OK". If
 * it is set when the activity is created, billing is skipped and confirmation runs at once. The
 * observer is registered with ResponseHandler in onCreate and onStart and unregistered in onStop.
 * Each outcome ends in a dialog that retries, finishes, or moves on according to login state.
 */
package com.welviren.kcode;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.inappbilling.BillingService;
import com.welviren.kcode.inappbilling.Consts;
import com.welviren.kcode.inappbilling.PurchaseObserver;
import com.welviren.kcode.inappbilling.ResponseHandler;
import com.welviren.kcode.login.RegisterIdActivity;
import com.welviren.kcode.login.RegisterPassActivity;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.ButtonsBar;

public class BuyWebViewActivity extends KylookBaseActivity {

	static class KCodeProduct {
		public String kcode;
		public int nameResId;
		public ProductManagement management;
		public KCodeProduct(String kcode, int nameResId, ProductManagement management) {
			this.kcode = kcode;
			this.nameResId = nameResId;
			this.management = management;
		}
	}
	enum ProductManagement {
		MANAGED,
		UNMANAGED
	}
	/**
	 * Only PRODUCTS[0].kcode is read, as the billing product id; the specific kcode the user
	 * picked is sent only to the server during confirmation.
	 */
	private static final KCodeProduct[] PRODUCTS = {
			new KCodeProduct("kcode", R.string.kcode_, ProductManagement.UNMANAGED),
	};

	ButtonsBar	buttonsBar;
	TextView	statusView;

	private BillingService billingService;
	private KCodePurchaseObserver purchaseObserver;
	private Handler handler;

	/**
	 * The kcode and token come from the launching intent and are passed to
	 * SoapServices.kcodeBuySuccess; oldKcodeFlag is handed on to registration as "ISOLD".
	 */
	String purchasedKcode=null;
	String buyToken=null;
	String oldKcodeFlag=null;
	boolean purchaseConfirmed  = false;

	public class kcodeBuyTask	extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			// An empty result also covers a thrown exception, because doInBackground swallows it
			// and returns its initial "". Codes "0", "1" and "2" map to specific messages, and any
			// other value besides "OK" just closes the progress dialog.
			if(result.equals("")){
				dialogoErrorVuelveAIntentarlo(getString(R.string.problem_conection));
				return;
			}else if(result.equals("0")){
				dialogoErrorVuelveAIntentarlo(getString(R.string.error));
				return;
			}else if(result.equals("1")){
				dialogoErrorVuelveAIntentarlo(getString(R.string.error_kcode_is_not_reserved));
				return;
			}else if(result.equals("2")){
				dialogoErrorVuelveAIntentarlo(getString(R.string.error_yetvalided));
				return;
			}else if(result.equals("OK")){
				
				// On success the kcode is added to a clone of the stored profile, which is then
				// saved back, and the pending flag is cleared so the next creation starts a fresh
				// billing request.
				VisibilityClass visibilityClassToAdd=new VisibilityClass();
				visibilityClassToAdd.setKcode(purchasedKcode);
				ProfileClass newProfile=Globals.getMyProfileClone(getBaseContext());
				newProfile.getVisibility().add(visibilityClassToAdd);
				Globals.setMyProfile(getBaseContext(),newProfile);
				PreferencesHelper.setPendingBuy(getBaseContext(),false);
				AlertDialog.Builder builder = new AlertDialog.Builder(BuyWebViewActivity.this);
				builder.setTitle(R.string.comprado_kcode)
				.setMessage(getString(R.string.has_comprado_el_kcode_)+purchasedKcode+getString(R.string._satisfactoriamente_))
				.setCancelable(false)
				.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// A logged-in user returns to KCodeActivity, clearing the activities above
						// it; otherwise registration continues with the purchased kcode and the
						// old-kcode flag.
						if(PreferencesHelper.isLogged(getBaseContext())){
							Intent myIntent = new Intent(BuyWebViewActivity.this, KCodeActivity.class);
							myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(myIntent);
						}else{// Register without login
							Intent myIntent = new Intent(BuyWebViewActivity.this, RegisterPassActivity.class);
							myIntent.putExtra("KCODE", purchasedKcode);
							myIntent.putExtra("ISOLD",oldKcodeFlag);
							startActivity(myIntent);
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

			super.onPostExecute(result);
		}

		/**
		 * Shows the server error appended to the message and offers a retry or leaving for later;
		 * leaving keeps the pending flag set, so the next creation of this activity goes straight
		 * to confirmation again without a new payment.
		 */
		public void dialogoErrorVuelveAIntentarlo(String error){
			AlertDialog.Builder builder = new AlertDialog.Builder(BuyWebViewActivity.this);
			builder.setTitle(R.string.problema_confirmando_compra)
			.setMessage(getString(R.string.ha_habido_un_error_al_confirmar_la_compra_del_kcode_)+purchasedKcode+getString(R.string._con_el_servidor_de_kylook_reinicia_el_proceso_y_no_tendr_s_que_volver_a_realizar_pago_alguno_para_conseguir_tu_kcode_)+error)
			.setCancelable(false)
			.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// A new task instance is needed because an AsyncTask can be executed only
					// once.
					new kcodeBuyTask().execute();
				}
			}).setCancelable(false)
			.setPositiveButton(R.string.finish_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					if(PreferencesHelper.isLogged(getBaseContext())){
						Intent myIntent = new Intent(BuyWebViewActivity.this, KCodeActivity.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(myIntent);
					}else{// Register without login
						Intent myIntent = new Intent(BuyWebViewActivity.this, RegisterIdActivity.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(myIntent);

					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BuyWebViewActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Void... params) {	
			String result="";
			try {
				result=SoapServices.kcodeBuySuccess(purchasedKcode,buyToken);
			} catch (Exception e) {
			}
			return result;
		}


	}
	@Override
	 public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.buykcode);
		buttonsBar=(ButtonsBar)findViewById(R.id.btnsBar);
		// Both the kcode and the token must be present for confirmation.
		purchasedKcode=getIntent().getStringExtra("KCODE_COMPRAR");
		buyToken=getIntent().getStringExtra("TOKEN_COMPRAR");
		oldKcodeFlag=getIntent().getStringExtra("ISOLD");
		if(purchasedKcode==null || buyToken==null ){
			finish();
		}
		
		statusView=(TextView)findViewById(R.id.txtStatus);
		statusView.setText(getString(R.string.iniciando_compra_));
		// A pending buy means billing already succeeded, so the billing setup below is skipped.
		if(PreferencesHelper.getPendingBuy(getBaseContext()))
			onResumeFromBackground();
		else {
			handler = new Handler();
			purchaseObserver = new KCodePurchaseObserver(handler);
			billingService = new BillingService();
			billingService.setContext(this);
			// Check if billing is supported.
			ResponseHandler.register(purchaseObserver);
			// A false return from either call only shows a toast; the activity stays open.
			if (!billingService.checkBillingSupported()) {
				Toast.makeText(getBaseContext(), "Billing is not available",
						Toast.LENGTH_SHORT).show();
			
			}
			if (!billingService.requestPurchase(PRODUCTS[0].kcode, null)) {
				Toast.makeText(getBaseContext(), "Billing is not available",
						Toast.LENGTH_SHORT).show();
			}
				
		}
		Resources res = getResources();
		buttonsBar.addLeftButton(getString(R.string.back),res.getDrawable(R.drawable.button_back),new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	
	}
	/**
	 * The flag is set before the server call, so if confirmation fails or the process ends, the
	 * next creation of this activity retries confirmation.
	 */
	private void onResumeFromBackground() {
		PreferencesHelper.setPendingBuy(getBaseContext(),true);
		statusView.setText(getString(R.string.confirmando_compra_en_servidor_kylook_));
		new kcodeBuyTask().execute();
	}
	@Override
	protected void onStart() {
		super.onStart();
		ResponseHandler.register(purchaseObserver);
	}
	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(purchaseObserver);
	}
	public void logProductActivity(String productId, String productState) {
	}
	/**
	 * Turns billing callbacks into activity actions: a purchased item starts server confirmation,
	 * while a cancellation, refund or failed request shows the cancelled dialog.
	 */
	public class KCodePurchaseObserver extends PurchaseObserver {

		public KCodePurchaseObserver(Handler handler) {
			super(BuyWebViewActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {

			Log.i("PurchaseObserver", "supported: " + supported);
			if (!supported) {
				Toast.makeText(getBaseContext(), R.string.no_soportado_billing, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {

			Log.i("PurchaseObserver", "onPurchaseStateChange() itemId: "
					+ itemId + " " + purchaseState);

			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t"
						+ developerPayload);
			}

			// States other than PURCHASED, CANCELED and REFUNDED are only logged.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				purchaseConfirmed=true;
				onResumeFromBackground();
			} else if(purchaseState==Consts.PurchaseState.CANCELED || purchaseState==Consts.PurchaseState.REFUNDED){
				showCancelledDialog();
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Log.d("PurchaseObserver", request.mProductId + ": " + responseCode);
			// RESULT_OK only means the request was delivered; the purchase outcome arrives later
			// through onPurchaseStateChange.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i("PurchaseObserver",
						"purchase was successfully sent to server");
				logProductActivity(request.mProductId, "sending purchase request");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				showCancelledDialog();
				Log.i("PurchaseObserver", "user canceled purchase");
				logProductActivity(request.mProductId, "dismissed purchase dialog");
			} else {
				showCancelledDialog();
				Log.i("PurchaseObserver", "purchase failed");
				logProductActivity(request.mProductId, "request purchase returned " + responseCode);
			}
		}


		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d("PurchaseObserver", "completed RestoreTransactions request");
			} else {
				Log.d("PurchaseObserver", "RestoreTransactions error: "
						+ responseCode);
			}
		}


	}
	/**
	 * Both the status line and the dialog name the kcode; accepting finishes the activity, so the
	 * user must start again to buy.
	 */
	private void showCancelledDialog(){
		statusView.setText( getString(R.string.no_se_ha_realizado_la_compra_de_)+purchasedKcode+".");
		AlertDialog.Builder builder = new AlertDialog.Builder(BuyWebViewActivity.this);
		builder.setTitle(R.string.operaci_n_de_compra_cancelada)
		.setMessage( getString(R.string.no_se_ha_realizado_la_compra_de_)+purchasedKcode+".")
		.setCancelable(false)
		.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	
}
