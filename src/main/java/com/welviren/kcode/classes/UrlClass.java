/*
 * A URL item of a card whose type is a numeric string code: 1, 2, 3, 7 and 21 stand for the web
 * names personal, homepage, work, other and blog, and "0" marks a custom type whose text is the
 * label. The code is also translated to a separate Android code set, to localized labels and to
 * XML.
 */
package com.welviren.kcode.classes;

import android.content.Context;
import android.text.TextUtils;

import com.kylook.R;

public class UrlClass extends ItemClass {

	private String value = "";
	private String label = "";
	
	public UrlClass(){
		setTable("table_urls");
	}
	
	
	public String getType() {
		return (this.type==null)?"1":this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getLabel() {
		
		if (label == null) setLabel("");
		
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Translates to Android codes, e.g. "21" gives "2" and "2" gives "1". "0" stays "0" only when
	 * a label is present; otherwise, like null or an unknown code, it becomes "3".
	 */
	public String toTypeAndroid() {
		
		if (type==null)
			return "3";
		if  (type.equals("1")) return "3" ;// PROFILE
		else if (type.equals("2")) return "1" ;// HOMEPAGE
		else if (type.equals("3")) return "5" ;// WORK
		else if (type.equals("7")) return "7" ;// OTHER
		else if (type.equals("21")) return "2" ;// BLOG
		else if (type.equals("0") && !TextUtils.isEmpty(label)) return "0";
		else return "3";
		
		
	}

	/**
	 * Android codes 3 and 4 both map to "1", so a round trip is lossy: "4" comes back from
	 * toTypeAndroid as "3".
	 */
	public void fromTypeAndroid(String type) {
		if (type == null)this.type = "1";
		else if (type.equals("1")) this.type="2";
		else if (type.equals("3")) this.type="1";
		else if (type.equals("4")) this.type="1";
		else if (type.equals("2")) this.type="21";
		else if (type.equals("5")) this.type="3";
		else if (type.equals("7")) this.type="7";
		else if (type.equals("0")) this.type = "0";
		else this.type = "1";
		
	}

	@Override
	public String toTypeWeb() {
		
		// A null or non-numeric type makes parseInt throw, which is caught, leaving en_type at 1,
		// so the result is "personal"; the field itself is not changed.
		int en_type=1;
		
		try{
			en_type = Integer.parseInt(type);
		}catch (NumberFormatException err){
		}
		
		switch (en_type){
		
			case 1: return "personal";
			case 2: return "homepage";
			case 3: return "work";
			case 7: return "other"; // OTHER
			case 21: return "blog"; // BLOG
			default: return null;
			
		}
		
	}

	@Override
	public void setFromTypeWeb(String type) {
		
		type = type.toLowerCase();
		
		// Matching ignores case because of the lowercasing; an unknown name is stored as "0", the
		// custom type.
		if (type.equals("personal")) this.type="1";
		else if (type.equals("homepage")) this.type="2";
		else if (type.equals("work")) this.type="3";
		else if (type.equals("other")) this.type="7";
		else if (type.equals("blog")) this.type="21";
		else this.type = "0";
		
		
	}

	@Override
	public String typeToString(Context context) {

		int en_type=1;
		
		try{
			en_type = Integer.parseInt(type);
		}catch (NumberFormatException err){
		}
		
		switch (en_type){
		
		case 1: return context.getString(R.string.TypePERSONAL);
		case 2: return context.getString(R.string.TypeHOMEPAGE);
		case 3: return context.getString(R.string.TypeWORK);
		case 7: return context.getString(R.string.TypeOTHER);
		case 21: return context.getString(R.string.TypeBLOG);
		
			default: return null;
			
		}
	}

	/**
	 * The type falls back from web name to label to "other", so type "0" with an empty label is
	 * sent as "other"; only the value is HTML-encoded.
	 */
	public String toXml() {
		
		String type = toTypeWeb();
		
		if (type == null) type = getLabel();
		
		if (type == null || type.isEmpty()) type = "other";
		
		StringBuilder sb = new StringBuilder();
		sb.append("<url>\n");
		sb.append("<tipo>").append(
				type).append(
				"</tipo>\n");
		sb.append("<valor>").append(
				TextUtils.htmlEncode(String.valueOf(getValue()))).append(
				"</valor>\n");
		sb.append("</url>\n");
		return sb.toString();
	}

	/**
	 * Picks the type the same way as toXml, but wraps type and value in CDATA instead of encoding
	 * the value.
	 */
	public String toXmlCdata() {
		String type = toTypeWeb();
		
		if (type == null) type = getLabel();
		
		if (type == null || type.isEmpty()) type = "other";
		
		StringBuilder sb = new StringBuilder();
		sb.append("<url>\n");
		sb.append("<tipo><![CDATA[").append(
				type).append(
				"]]></tipo>\n");
		sb.append("<valor><![CDATA[").append(
				getValue()).append(
				"]]></valor>\n");
		sb.append("</url>\n");
		
		return sb.toString();

	}
}
