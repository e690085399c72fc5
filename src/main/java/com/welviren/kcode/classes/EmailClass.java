/*
 * Holds one e-mail address and its label, stored under "table_emails", maps its type code to and
 * from Android codes, and writes it as an email XML element.
 */
package com.welviren.kcode.classes;

public class EmailClass extends ItemClass{
	private String value = "";	
	private String label = "";
	
	public EmailClass() {
		super();
		setTable("table_emails");
	}
		
	
	public String getType() {
		if(this.type!=null) return this.type;
		else return "1";
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}	
	public String getLabel() {		
		if(label==null) label = "";
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}	
	/**
	 * The type must not be null here. Internal 2 maps to Android "4", 7 to "3" and 3 to "2"; any
	 * other code becomes "1".
	 */
	public String toTypeAndroid(){
		if(this.type.equals("0")) return "0";
		else if(this.type.equals("1")) return "1";
		else if(this.type.equals("2")) return "4";
		else if(this.type.equals("7")) return "3";
		else if(this.type.equals("3")) return "2";
		else return "1";
	}
	
	/**
	 * Reverses toTypeAndroid, so internal "7" goes to "3" and back to "7", while an unlisted
	 * internal code such as "5" comes back as "1".
	 */
	public void fromTypeAndroid(String type){
		if(type.equals("0")) this.type = "0";
		else if(type.equals("1")) this.type = "1";
		else if(type.equals("4")) this.type = "2";
		else if(type.equals("3")) this.type = "7";
		else if(type.equals("2")) this.type = "3";
		else this.type = "1";
	}
	
	public String toXml(){
		String tipo = toTypeWeb();
	    if(tipo==null) tipo = getLabel();	    
		String value = getValue();		
		// Apostrophes in the address are sent as the numeric entity "&#39;".
		value = escapeXml(value).replaceAll("'", "&#39;");		
		return 	"<email label=\""+escapeXml(getLabel())+"\">\n"+
		        "<tipo>"+escapeXml(tipo)+"</tipo>\n"+
		        "<valor>"+value+"</valor>\n"+		 		       
	            "</email>\n";
	}
	
	public String toXmlCdata(){
		String tipo = toTypeWeb();	    
	    if(tipo==null) tipo = getLabel();
		String value = getValue();		
		value = value.replaceAll("'", "&#39;");
		return 	"<email label=\""+escapeXml(getLabel())+"\">\n"+
		        "<tipo><![CDATA["+tipo+"]]></tipo>\n"+
		        "<valor><![CDATA["+value+"]]></valor>\n"+		 		       
	            "</email>\n";	    
	}
	
	/**
	 * "&" is replaced first so the entities added by the later replacements are not escaped again;
	 * apostrophes are left alone, which is why toXml replaces them itself.
	 */
	private static String escapeXml(String s){
		if(s==null) return s;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
}
