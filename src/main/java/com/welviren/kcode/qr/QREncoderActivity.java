/*
 * Shows the user's own profile as a QR code, in one of two forms. The first is the app URL
 * followed by the code of a chosen visibility. The second is a vCard built from a custom card held
 * in Globals. The spinner lists active visibilities plus a final custom entry, and the chosen
 * position is kept in preferences as the QR index. refreshQrCode reads that index or the custom
 * card on every resume, builds the text, and onResumeFromBackground renders it into a bitmap with
 * ZXing.
 */
package com.welviren.kcode.qr;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.classes.UrlClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.widgets.MainBar;
import com.welviren.kcode.widgets.NoDefaultSpinner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class QREncoderActivity extends KylookBaseActivity {
	
	// Built-in QrCode Generator
	QRCodeWriter qrWriter; 
	/**
	 * Placeholder only; onCreate replaces it with 250dp in pixels.
	 */
	private int qrSize = 400;
	String qrText = "";
	private static int foregroundColor = Color.BLACK;
	private static int backgroundColor = Color.WHITE;
	
	// UI elements and state
	private ProfileClass myProfile;
	ImageView qrImageView;
	NoDefaultSpinner visibilitySpinner;
	/**
	 * Swallows the first onItemSelected, which reports the initial selection rather than a user
	 * choice.
	 */
	boolean ignoreNextSelection = true;
	private List<Integer> visibilityIndexes = new ArrayList<Integer>(); 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast); 
		setContentView(R.layout.qrencoder);
		
		//Fix the QR image size at 250dp
		qrSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
		
		this.qrImageView = (ImageView)findViewById(R.id.qrImageView);
		
		//Config MainBar
		cfgBar();
		
		//QRCode Generator
		qrWriter = new QRCodeWriter();
		
		//Visibility Spinner
		visibilitySpinner = (NoDefaultSpinner) findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		myProfile = Globals.getMyProfileClone(getBaseContext());
		
		// visibilityIndexes maps a spinner position to a visibility's index in getVisibility(),
		// and only active visibilities are listed. Position visibilityIndexes.size() is the extra
		// custom entry.
		int index = 0;
		for (VisibilityClass vis : myProfile.getVisibility()) {
			if (vis.isActive()) {
				visibilityIndexes.add(index); 
				adapter.add(vis.getKcode());
			}
			index++;
		}
		// This custom entry sits at position visibilityIndexes.size().
		adapter.add(getString(R.string.select_custom_data_to_show));

		visibilitySpinner.setAdapter(adapter);

		int qrIndex = PreferencesHelper.getQrIndex(getBaseContext());
		// Valid positions run from 0 to size, with the custom entry included. A stored index
		// beyond that, left over from a profile with more active visibilities, is ignored.
		if (qrIndex < visibilityIndexes.size()+1) {
			visibilitySpinner.setSelection(qrIndex);
		}
		
		visibilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View v, int position, long id) {
				if (ignoreNextSelection) {
					// Without this, opening the screen would rewrite the preference and, for the
					// custom entry, launch the chooser at once.
					ignoreNextSelection = false;
				} else {
					PreferencesHelper.setQrIndex(getBaseContext(), position);
					if (position < visibilityIndexes.size()) {
						myProfile.setActual(visibilityIndexes.get(position)); 
						// Clears the custom card so refreshQrCode takes the visibility branch
						// instead of rebuilding the old vCard.
						Globals.setQrCard(getBaseContext(), null);
						refreshQrCode();
					} else {
						// The chooser decides what to show; when it returns, onResume calls
						// refreshQrCode.
						Intent startQRActivity = new Intent(QREncoderActivity.this, QRChooserActivity.class);
						startActivity(startQRActivity);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView arg0) {
				Intent startQRActivity = new Intent(QREncoderActivity.this, QRChooserActivity.class);
				startActivity(startQRActivity);
			}
		});
		
	}
	
	protected void cfgBar() {
		final MainBar mainBar = (MainBar) findViewById(R.id.mainBar);
		Resources r = getResources();

		mainBar.addButton(r.getDrawable(R.drawable.btn_qr_camera), new View.OnClickListener() {
           public void onClick(View v) {
        	   mainBar.setSelectedButton(0);
        	   Intent startQRActivity = new Intent(QREncoderActivity.this.getBaseContext(), QRDecoderActivity.class);
        	   startActivity(startQRActivity);
        	   // Finishing this screen keeps the encoder and decoder from stacking on the back
        	   // stack.
        	   finish();
           }
        });
		
		// A null listener marks this screen's own button, which is preselected just below.
		mainBar.addButton(r.getDrawable(R.drawable.btn_qr), null);
		
		mainBar.setSelectedButton(1);
		showBackButton();
	}

	@Override
	protected void onResume()  {
		super.onResume();
		this.refreshQrCode();
	}
	
	private void refreshQrCode() {
		try {
			// A custom card takes priority over whatever spinner index is stored.
			if (Globals.getQrCard(getBaseContext()) != null) {
				this.qrText = this.qrVCARDtoString(Globals.getQrCard(getBaseContext()));
				Bitmap qr = this.onResumeFromBackground();
				this.qrImageView.setImageBitmap(qr);			
			} else {
				int qrIndex = PreferencesHelper.getQrIndex(getBaseContext());
				if (qrIndex < visibilityIndexes.size()) {
					this.myProfile.setActual(visibilityIndexes.get(qrIndex));
					showQrFromText(getString(R.string.url_kylook) + this.myProfile.getVisibilityActual(getBaseContext()).getKcode());
				} else if (qrIndex == visibilityIndexes.size()){
					showQrFromText(getString(R.string.url_kylook) + this.myProfile.getVisibilityActual(getBaseContext()).getKcode());
				}
			}
		} catch (WriterException e) {}
	}
	
	private void showQrFromText(String text) {
		try {
			this.qrText = text;
			Bitmap qr = this.onResumeFromBackground();
			this.qrImageView.setImageBitmap(qr);			
		} catch (WriterException e) {}
	}
	
	/**
	 * Encodes qrText as UTF-8 so non-ASCII names survive the encoding. The QR code is requested at
	 * qrSize in both dimensions, and the matrix dimensions are then read back from the result.
	 */
	Bitmap onResumeFromBackground() throws WriterException {
		BitMatrix result;
		Hashtable<EncodeHintType,Object> hints = new Hashtable<EncodeHintType,Object>(2);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		result = qrWriter.encode(this.qrText, BarcodeFormat.QR_CODE, this.qrSize, this.qrSize, hints);
		
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Uses row-major layout: at width 500, module (3, 2) lands at 2*500+3 = 1003.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? foregroundColor : backgroundColor;
			}
		}
	    
	    // ARGB_8888 stores Color ints directly, so setPixels can copy the array as is.
	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	    return bitmap;
	}
    
    /**
     * Builds a MECARD by concatenating fields in a fixed order with no escaping. Given nombre
     * "Ann" and every other argument "", it yields
     * "MECARD:N:Ann;ORG:;TEL:;URL:;EMAIL:;ADR:;NOTE:;;". A null argument appears as the text
     * "null", per Java string concatenation.
     */
    public String qrMECARDtoString(String nombre, String organizacion, String telefono, String web, String email, String direccion, String notas){
    	String textoQr = "MECARD:";
    	
    	textoQr += "N:";
    	textoQr += nombre;
    	textoQr += ";";
    	
		textoQr += "ORG:";
		textoQr += organizacion;
		textoQr += ";";
		
		textoQr += "TEL:";
		textoQr += telefono;
		textoQr += ";";
		
		textoQr += "URL:";
		textoQr += web;
		textoQr += ";";
		
		textoQr += "EMAIL:";
		textoQr += email;
		textoQr += ";";

		textoQr += "ADR:";
		textoQr += direccion;
		textoQr += ";";
		
		textoQr += "NOTE:";
		textoQr += notas;
		textoQr += ";;";
		
    	return textoQr;
    }
    
    /**
     * Builds a version 2.1 vCard with one line per field, separated by "\n". Each address, email,
     * URL and phone is labelled by its localized type, falling back to its own label when
     * typeToString returns null.
     */
    public String qrVCARDtoString(LxCard myProfile){
    	String textoQr = "BEGIN:VCARD\n";
    	textoQr += "VERSION:2.1\n";
    	// Writes the given name and the family name joined by a single space.
    	textoQr += "N:" + myProfile.getName() + " " + myProfile.getFamilyName() + "\n";
    	if(((myProfile.getOrgs()!=null) && (myProfile.getOrgs().size()>0))){
    		// Only the first organization is written, as both the TITLE and the ORG line.
    		textoQr += "TITLE:" + ((OrgClass) myProfile.getOrgs().get(0)).getJob() + "\n";
    		textoQr += "ORG:" + ((OrgClass) myProfile.getOrgs().get(0)).getOrganization() + "\n";
    	}
    	
    	String label = null;
    	if(myProfile.getAddresses()!=null){
    	    for(AddressClass adr : myProfile.getAddresses()){
    	    	// label is reassigned on every iteration, so no value carries over between
    	    	// entries.
    	    	label = adr.typeToString(getBaseContext());
    	    	if (label==null){
    	    		label = adr.getLabel();    	    		
    	    	}
    	    	
    		    textoQr+= "ADR;" + label + ":" + adr.getAddressFormated() + "\n";
    	    }
    	}    
    	
    	if(myProfile.getEmails()!=null){
    	    for(EmailClass mail : myProfile.getEmails()){
    	    	label = mail.typeToString(getBaseContext());
    	    	if (label==null){
    	    		label = mail.getLabel();
    	    	}
    	    	
    		    textoQr+= "EMAIL;" + label + ":" + mail.getValue()+ "\n";
    	    }
    	}
    	
    	if(myProfile.getUrls()!=null){
    	    for(UrlClass emailUrl : myProfile.getUrls()){
    	    	label = emailUrl.typeToString(getBaseContext());
    	    	if (label==null){
    	    		label = emailUrl.getLabel();
    	    	}
    	    	
    		    textoQr+= "URL;" + label + ":" + emailUrl.getValue()+ "\n";
    	    }
    	}
    	
    	if(myProfile.getPhones()!=null){
    	    for(PhoneClass tel : myProfile.getPhones()){
    	    	label = tel.typeToString(getBaseContext());
    	    	if (label==null){
    	    		label = tel.getLabel();
    	    	}
    	    	
    		    textoQr+= "TEL;" + label + ":" + tel.getValue()+ "\n";
    	    }
    	}
    	
    	// The NOTE line has the same URL-plus-id form that QRDecoderContactActivity extracts a
    	// code from.
    	if(!myProfile.getKylookId().equals("")) {
            textoQr+= "NOTE:" + getString(R.string.url_kylook) + myProfile.getKylookId() + "\n";
    	}
    	
    	textoQr += "END:VCARD";

    	return textoQr;
    }
	
	
}
