/*
 * A relation item of a card whose type is a numeric string code from 1 to 14, translated to web
 * relation names, localized labels and XML. toTypeWeb and setFromTypeWeb are inverses for the
 * fourteen names; an unknown name is stored as "0", which toTypeWeb maps to null, and the XML
 * methods then write the free-text label instead.
 */
package com.welviren.kcode.classes;

import android.content.Context;
import android.text.TextUtils;

import com.kylook.R;

public class RelationClass extends ItemClass{
	
	private String value="";
	private String label="";
	
	public RelationClass(){
		setTable("table_relations");
	}
	
	
	
	/**
	 * A null type reads as "1" here, but as "0" in toTypeAndroid.
	 */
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
		
		// Replaces a null label with "", so callers never get null from here.
		if (label == null) setLabel("");
		
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	

	public String toTypeAndroid() {
	
		return (type==null)?"0":type;
	}

	/**
	 * The Android code is stored as given; only null is turned into "0".
	 */
	public void fromTypeAndroid(String type) {
		
		if (type == null)this.type = "0";
		else if (type.equals("0")) this.type="0";
		else this.type = type;
		
	}

	@Override
	public String toTypeWeb() {
		
		// A null type is written back to the field as "0", so calling this changes the object.
		// Text that is not a number keeps en_type at 1, so "abc" gives "assistant", while "0" or
		// "15" gives null.
		if (type == null)type = "0";
		
		int en_type=1;
		
		try{
			en_type = Integer.parseInt(type);
		}catch (NumberFormatException err){
		}
		
		switch (en_type){
		
			case 1: return "assistant";
			case 2: return "brother";
			case 3: return "child";
			case 4: return "domestic_partner";
			case 5: return "father";
			case 6: return "friend";
			case 7: return "manager";
			case 8: return "mother";
			case 9: return "parent";
			case 10: return "partner";
			case 11: return "referred_by";
			case 12: return "relative";
			case 13: return "sister";
			case 14: return "spouse";
			
			default: return null;
			
		}
		
	}

	@Override
	public void setFromTypeWeb(String type) {
		
		// Matching ignores case, so "Spouse" gives "14"; any name not listed gives "0".
		type = type.toLowerCase();
		
		
		
		if (type.equalsIgnoreCase("spouse")) this.type="14";
		else if (type.equalsIgnoreCase("child")) this.type="3";
		else if (type.equalsIgnoreCase("mother")) this.type="8";
		else if (type.equalsIgnoreCase("father")) this.type="5";
		else if (type.equalsIgnoreCase("parent")) this.type="9";
		else if (type.equalsIgnoreCase("brother")) this.type="2";
		else if (type.equalsIgnoreCase("sister")) this.type="13";
		else if (type.equalsIgnoreCase("friend")) this.type="6";
		else if (type.equalsIgnoreCase("relative")) this.type="12";
		else if (type.equalsIgnoreCase("manager")) this.type="7";
		else if (type.equalsIgnoreCase("assistant")) this.type="1";
		else if (type.equalsIgnoreCase("referred_by")) this.type="11";
		else if (type.equalsIgnoreCase("partner")) this.type="10";
		else if (type.equalsIgnoreCase("domestic_partner")) this.type="4";
		else this.type = "0";
		
		
	}

	@Override
	public String typeToString(Context context) {

		// Unlike toTypeWeb, a null type is not replaced: parseInt(null) throws
		// NumberFormatException, which is caught, so a null type shows the assistant label.
		int en_type=1;
		
		try{
			en_type = Integer.parseInt(type);
		}catch (NumberFormatException err){
		}
		
		switch (en_type){
		
		case 1: return context.getString(R.string.TypeASSISTANT);
		case 2: return context.getString(R.string.TypeBROTHER);
		case 3: return context.getString(R.string.TypeCHILD);
		case 4: return context.getString(R.string.TypeDOMESTICPARTNER);
		case 5: return context.getString(R.string.TypeFATHER);
		case 6: return context.getString(R.string.TypeFRIEND);
		case 7: return context.getString(R.string.TypeMANAGER);
		case 8: return context.getString(R.string.TypeMOTHER);
		case 9: return context.getString(R.string.TypePARENT);
		case 10: return context.getString(R.string.TypePARTNER);
		case 11: return context.getString(R.string.TypeREFERREDBY);
		case 12: return context.getString(R.string.TypeRELATIVE);
		case 13: return context.getString(R.string.TypeSISTER);
		case 14: return context.getString(R.string.TypeSPOUSE);
		
			default: return null;
			
		}
	}

	
	/**
	 * Uses the web name when the code has one, else the free-text label, and HTML-encodes both the
	 * type and the value.
	 */
	public String toXml() {
		
		String type = toTypeWeb();
		
		if (type == null) type = getLabel();
		
		StringBuilder sb = new StringBuilder();
		sb.append("<otro>\n");
		sb.append("<tipo>").append(
				escapeXml(type)).append(
				"</tipo>\n");
		sb.append("<valor>").append(
				escapeXml(getValue())).append(
				"</valor>\n");
		sb.append("</otro>\n");
		return sb.toString();
	}

	private static String escapeXml(String text) {
		if (text == null) return null;
		return TextUtils.htmlEncode(text);
	}

	/**
	 * Same element layout and type choice as toXml; only the quoting of the text differs.
	 */
	public String toXmlCdata() {

		String type = toTypeWeb();
		
		if (type == null) type = getLabel();
		
		StringBuilder sb = new StringBuilder();
		sb.append("<otro>\n");
		// CDATA keeps markup characters in the label and value intact, while toXml escapes them.
		sb.append("<tipo><![CDATA[").append(
				type).append(
				"]]></tipo>\n");
		sb.append("<valor><![CDATA[").append(
				getValue()).append(
				"]]></valor>\n");
		sb.append("</otro>\n");
		return sb.toString();
	}

	
}
