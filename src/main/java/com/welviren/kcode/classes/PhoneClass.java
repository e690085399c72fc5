package com.welviren.kcode.classes;

/**
 * Phone item stored in "table_phones". Its type codes are the Android Phone.TYPE codes (0 custom,
 * 1 home, 2 mobile, 3 work ... 20 MMS), so ItemClass's mappings to web names and display strings
 * apply as they are. place is the extra "lugar" of the web XML.
 */
public class PhoneClass extends ItemClass{
	private String place = "";
	private String value = "";
	private String label = "";
	
	public PhoneClass() {
		super();
		setTable("table_phones");
	}
	
	public String getType() {
		if(this.type!=null) return this.type;
		else return "1";
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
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
	
	public String toTypeAndroid(){
		// The codes are the Android ones, so a code from 0 to 20 passes through. Null, non-numeric
		// or other codes give "1" (home), as ItemClass reads them.
		try{
			int i = Integer.parseInt(this.type);
			if(i>=0 && i<=20) return String.valueOf(i);
		}catch(NumberFormatException e){}
		return "1";
	}
	
	public void fromTypeAndroid(String type){
		try{
			int i = Integer.parseInt(type);
			this.type = (i>=0 && i<=20)?String.valueOf(i):"1";
		}catch(NumberFormatException e){
			this.type = "1";
		}
	}
	
	public String toXml(){
		// lugar and tipo carry the same value: the web type, or the label when it has none.
		String tipo = toTypeWeb();
		if(tipo==null) tipo = getLabel();
		return 	"<tel>\n"+
				"<lugar>"+tipo+"</lugar>\n"+
				"<tipo>"+tipo+"</tipo>\n"+
				"<valor>"+getValue()+"</valor>\n"+
				"</tel>\n";
	}
	
	public String toXmlCdata(){
		String tipo = toTypeWeb();
		if(tipo==null) tipo = getLabel();
		return 	"<tel>\n"+
				"<lugar><![CDATA["+tipo+"]]></lugar>\n"+
				"<tipo><![CDATA["+tipo+"]]></tipo>\n"+
				"<valor><![CDATA["+getValue()+"]]></valor>\n"+
				"</tel>\n";
	}
}
