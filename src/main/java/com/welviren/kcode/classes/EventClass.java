/*
 * Holds one dated contact event, stored under "table_events", with a label and a type code mapped
 * to and from Android codes and web names. Its XML output writes the date as year-month-day, and
 * clone copies the Date so the copy does not share it.
 */
package com.welviren.kcode.classes;

import android.content.Context;
import android.util.Log;

import com.kylook.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

public class EventClass extends ItemClass{
	private Date value = null;
	public String label = "";
	
	public EventClass() {
		super();
		setTable("table_events");
	}
	
	public String getType() {
		if(this.type!=null) return this.type;
		else return "1";
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getValue() {
		return value;
	}
	public void setValue(Date value) {
		this.value = value;
	}
	public String getLabel() {
		if(label==null) label = "";
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String toTypeAndroid(){
		if(this.type==null) return "0";
		if(this.type.equals("0")) return "0";
		else if(this.type.equals("1")) return "1";
		else if(this.type.equals("2")) return "2";		
		else return "0";
	}
	
	public void fromTypeAndroid(String type){
		if(type==null) this.type = "0";
		else if(type.equals("0")) this.type = "0";
		else if(type.equals("1")) this.type = String.valueOf(1);
		else if(type.equals("2")) this.type = "2";		
		else this.type = "0";
	}
	
	@Override
	public String toTypeWeb(){
		// Calling this stores "0" in a null type, so the object changes; only code 1 has a web
		// name, "anniversary", and every other code gives null so the label is used instead.
		if(this.type==null) this.type="0";
		int i = 1;
		try{
			i = Integer.parseInt(this.type);
			
		}
		catch(NumberFormatException e){
			
		}
		switch(i){
		case 1:
			return "anniversary";
		default:
			return null;
			
	}
	}
	
	@Override
	public void setFromTypeWeb(String type){
		type = type.toLowerCase();
		if(type.equalsIgnoreCase("anniversary")) this.type = String.valueOf(1);
		else this.type = "0";		
	}

	@Override
	public String typeToString(Context c){
		// Falls back to 0 when the type is null or non-numeric, which returns null; code 2 shows
		// the generic "other" string.
		int i = 0;
		try{
			i = Integer.parseInt(this.type);
			
		}
		catch(NumberFormatException e){
			
		}
		switch(i){
		case 1:
			return c.getString(R.string.TypeANNYVERSARY);		
		case 2:
			return c.getString(R.string.TypeOTHER);
		default:
			return null;
			
	    }
    }
	
	@Override
	public Object clone(){
		EventClass ev = null;
		try{
			// Returns null instead of a copy when value is null or cloning throws, with the
			// exception only logged, so callers must check the result.
			if(this!=null && this.value!=null){
				ev = (EventClass)super.clone();
				ev.setValue((Date)this.value.clone());
			}
		}catch(Exception e){
			Log.d("Kylook/ContactsManager", "Excepcion clonando evento.");
		}
		
		return ev;
	}
	
	public String toXml(){
		String tipo = toTypeWeb();
	    if(tipo==null) tipo = getLabel();
		// format needs a non-null value; the pattern uses the default time zone and pads month and
		// day to two digits.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");		
		String value = df.format(getValue());
		return 	"<event label=\""+getLabel()+"\">\n"+
		        "<tipo>"+tipo+"</tipo>\n"+
		        "<valor>"+value+"</valor>\n"+		 		       
	            "</event>\n";
	}
	
	public String toXmlCdata(){
		String tipo = toTypeWeb();
	    if(tipo==null) tipo = getLabel();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String value = df.format(getValue());
		return 	"<event label=\""+StringEscapeUtils.escapeXml10(getLabel())+"\">\n"+
		        "<tipo><![CDATA["+tipo+"]]></tipo>\n"+
		        "<valor><![CDATA["+value+"]]></valor>\n"+		 		       
	            "</event>\n";	    
	}
}
