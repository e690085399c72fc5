/*
 * Holds the postal fields of one contact address, stored under the table name "table_address", and
 * converts its type code between internal, Android and web forms. The country is kept as a display
 * name: setCountry turns a known two-letter ISO code into the default-locale name, and
 * getCountryLocalized maps a name back to its code for export. getAddressFormated joins the
 * non-blank fields into one display string. toXml and toXmlCdata build an adr element, working out
 * the type and label together.
 */
package com.welviren.kcode.classes;

import android.content.Context;

import com.kylook.R;

import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

public class AddressClass extends ItemClass{
	private String apCorreos = "";
	private String dirExt = "";
	private String dir = "";
	private String loc = "";

	private String region = "";
	private String cp = "";
	private String country = "";
	private String label = "";
	private String gps = "";
	
	
	public AddressClass() {
		super();
		setTable("table_address");
	}
	
	/**
	 * Returns "1" while the inherited type is still null, without storing it; methods that read
	 * the field directly still see null.
	 */
	public String getType() {
		if(this.type!=null) return this.type;
		else return "1";
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getApCorreos() {
		return apCorreos;
	}
	public void setApCorreos(String apCorreos) {
		this.apCorreos = apCorreos;
	}
	public String getDirExt() {
		return dirExt;
	}
	public void setDirExt(String dirExt) {
		this.dirExt = dirExt;
	}
	public String getDir() {
		return dir;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getLoc() {
		return loc;
	}
	public void setLoc(String loc) {
		this.loc = loc;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public String getCp() {
		return cp;
	}
	public void setCp(String cp) {
		this.cp = cp;
	}
	
	public String getCountry() {
		return country;
	}
	public String getCountryLocalized(){
		return tryToParseCountry(country);
	}
	
	
	// Returns the ISO code of a country given its English or localized display name, or the input unchanged
	public static String tryToParseCountry(String country){
		// Each ISO code is tried against its English name and then its name in the default locale,
		// and the first match in list order wins, so "Spain" gives "ES" under any default locale.
		// A name that matches nothing, including null, comes back unchanged.
		for(String iso : Locale.getISOCountries()) {      		  
			  Locale l = new Locale("", iso);
			  if (l.getDisplayCountry(Locale.ENGLISH).toString().equals(country)) return iso;			  
			  if (l.getDisplayCountry(Locale.getDefault()).toString().equals(country)) return iso;
		}
		return country;
	}
	

	public void setCountry(String country) {
		// Only a string equal to one of the upper-case ISO codes is translated: "ES" becomes
		// "Spain" under an English default locale, while "es" or "ESP" are stored as given.
		if (country!=null && country.length() == 2) {
			for(String iso : Locale.getISOCountries()) {                
				  if (iso.equals(country)) {
					  Locale l = new Locale("", iso);
					  country = l.getDisplayCountry(Locale.getDefault()).toString();
					  break;
				  }
			}
		}
		this.country = country;
	}
	public String getLabel() {
		if(label!=null) return label;
		else return "";
	}
	public void setLabel(String label) {
		this.label = label;
	}	
	public String toTypeAndroid(){
		// Null or unknown types map to Android "3". Internal "2" becomes "2", "3" and "7" become "3".
		if(this.type==null) return "3";
		else{
			if(this.type.equals("0")) return "0";
			else if(this.type.equals("1")) return "1";
			else if(this.type.equals("2")) return "2";
			else if(this.type.equals("3")) return "3";
			else if(this.type.equals("7")) return "3";
			else return "3";
		}
	}	
	
	public void fromTypeAndroid(String type){
		// Inverse of toTypeAndroid. Android "2" becomes "2", "3" becomes "3", and null or unknown
		// becomes "3".
		if(type==null) this.type = "3";
		else{
			if(type.equals("0")) this.type = "0";
			else if(type.equals("1")) this.type = "1";
			else if(type.equals("2")) this.type = "2";
			else if(type.equals("3")) this.type = "3";
			else this.type = "3";
		}
	}
	
	/**
	 * Fields are appended in the order dir, dirExt, apCorreos, cp, loc, country, and a separator
	 * is added only when something precedes it, so blank leading fields leave no stray comma. The
	 * street extension follows after a space, gps goes on its own line, and region is never
	 * included. Example: dir "Main St 5", cp "28001", loc "Madrid" gives "Main St 5, 28001,
	 * Madrid".
	 */
	public String getAddressFormated() {		
		String cadena = "";
		if(dir!=null && !dir.trim().equals("")) cadena+=dir;
		if(dirExt!=null && !dirExt.trim().equals("")) cadena+=(cadena.isEmpty()?"":" ")+dirExt;
		if(apCorreos!=null && !apCorreos.trim().equals("")) cadena+=(cadena.isEmpty()?"":", ")+apCorreos;
		if(cp!=null && !cp.trim().equals("")) cadena+=(cadena.isEmpty()?"":", ")+cp;
		if(loc!=null && !loc.trim().equals("")) cadena+=(cadena.isEmpty()?"":", ")+loc;
		if(country!=null && !country.trim().equals("")) cadena+=(cadena.isEmpty()?"":", ")+country;
		if(gps!=null && !gps.trim().equals("")) cadena+=(cadena.isEmpty()?"":"\n")+gps;	
		
		return cadena;
	}

	@Override
	public String toTypeWeb(){
		
		// A null or non-numeric type makes parseInt throw, leaving the default 1, so it maps to
		// "home"; "0", "7" and any other number give null.
		int i = 1;
		try{
			i = Integer.parseInt(this.type);
			
		}
		catch(NumberFormatException e){
			
		}
		switch(i){
		case 1:
			return "home";
		case 2:
			return "work";
		case 3:
			return "other";
		default:
			return null;
			
	}
	}

	@Override
	public void setFromTypeWeb(String type){
		// Lower-casing first lets "Home" or "WORK" match; any other value, such as a custom label,
		// becomes "0". The argument must not be null.
		type = type.toLowerCase();
		if(type.equals("home")) this.type = "1";
		else if(type.equals("work")) this.type = "2";
		else if(type.equals("other")) this.type = "3";
		else this.type = "0";
	}

	@Override
	public String typeToString(Context c){
		// Parsing falls back to 1 as in toTypeWeb, so a null type shows the home text; codes other
		// than 1 to 3 return null.
		int i = 1;
		try{
			i = Integer.parseInt(this.type);			
		}catch(NumberFormatException e){			
		}
		switch(i){
		case 1:
			return c.getString(R.string.TypeHOME);
		case 2:
			return c.getString(R.string.TypeWORK);
		case 3:
			return c.getString(R.string.TypeOTHER);
		default:
			return null;
			
	}
	}

	public String getGps() {
		if(gps!=null) return gps;
		else return "";
	}
	public void setGps(String gps) {
		this.gps = gps;
	}
	
	public String toXml(){
		String tipo = toTypeWeb();
		String textLabel = getLabel();
		// The label attribute is overwritten by the web type name for home, work and other, so a
		// custom label survives only when toTypeWeb gives null, and tipo then takes the label
		// text. Example: type "0" with label "Cottage" gives label="Cottage" and tipo "Cottage".
		if(tipo!=null && (tipo.equals("home") || tipo.equals("work") || tipo.equals("other")))
			  textLabel = tipo;
		if(tipo==null && textLabel!=null) tipo = textLabel;
		// Only the street is wrapped in CDATA, after HTML entities are unescaped. The other fields
		// go in XML-escaped, and pais carries the ISO code when the name matches.
		String dir = getDir() == null || getDir().isEmpty()?"":"<![CDATA["+StringEscapeUtils.unescapeHtml4(getDir())+"]]>";
		return 	"<adr gps=\"" + StringEscapeUtils.escapeXml10(getGps()) + "\" label=\""+StringEscapeUtils.escapeXml10(textLabel)+"\">\n"+
		        "<tipo>"+StringEscapeUtils.escapeXml10(tipo)+"</tipo>\n"+
		        "<apCorreos>"+StringEscapeUtils.escapeXml10(getApCorreos())+"</apCorreos>\n"+
		        "<direccion>"+dir+"</direccion>\n"+		 
		        "<localidad>"+StringEscapeUtils.escapeXml10(getLoc())+"</localidad>\n"+
		        "<region>"+StringEscapeUtils.escapeXml10(getRegion())+"</region>\n"+
		        "<cp>"+StringEscapeUtils.escapeXml10(getCp())+"</cp>\n"+
		        "<pais>"+StringEscapeUtils.escapeXml10(getCountryLocalized())+"</pais>\n"+
		        "</adr>\n";
	}
	
	/**
	 * Works out type and label exactly as toXml, but puts each element value raw inside a CDATA
	 * section instead of escaping it; only the gps and label attributes are escaped, and the
	 * street is still HTML-unescaped.
	 */
	public String toXmlCdata(){
		String dir = "";
		String tipo = toTypeWeb();
		String textLabel = getLabel();
		if(tipo!=null && (tipo.equals("home") || tipo.equals("work") || tipo.equals("other")))
			  textLabel = tipo;
		if(tipo==null && textLabel!=null) tipo = textLabel;		
		
		dir = getDir() == null || getDir().isEmpty()?"":"<![CDATA["+StringEscapeUtils.unescapeHtml4(getDir())+"]]>";

		return 	"<adr gps=\"" + StringEscapeUtils.escapeXml10(getGps()) + "\" label=\""+StringEscapeUtils.escapeXml10(textLabel)+"\">\n"+
		        "<tipo><![CDATA["+tipo+"]]></tipo>\n"+
		        "<apCorreos><![CDATA["+getApCorreos()+"]]></apCorreos>\n"+
		        "<direccion>"+dir+"</direccion>\n"+		 
		        "<localidad><![CDATA["+getLoc()+"]]></localidad>\n"+
		        "<region><![CDATA["+getRegion()+"]]></region>\n"+
		        "<cp><![CDATA["+getCp()+"]]></cp>\n"+
		        "<pais><![CDATA["+getCountryLocalized()+"]]></pais>\n"+
		        "</adr>\n";	    
	}
	
	
}
