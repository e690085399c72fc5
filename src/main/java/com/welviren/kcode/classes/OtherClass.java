package com.welviren.kcode.classes;

/**
 * "Other" item stored in "table_others": an instant-messaging address, kept in Android as an Im
 * row. The type uses the shared codes (0 custom, 1 home, 3 work, 7 other), so ItemClass's
 * mappings to web names and display strings apply; a custom type shows its label.
 */
public class OtherClass extends ItemClass{
	private String value = "";
	private String label = "";
	
	public OtherClass() {
		super();
		setTable("table_others");
	}
	
	public String getType() {
		return (this.type==null)?"1":this.type;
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
	
	public String toTypeAndroid(){
		// Android Im types: 0 custom, 1 home, 2 work, 3 other. Internal "3" becomes "2" and "7"
		// becomes "3"; null and unknown codes go out as "3" (other).
		if(this.type==null) return "3";
		else if(this.type.equals("0")) return "0";
		else if(this.type.equals("1")) return "1";
		else if(this.type.equals("3")) return "2";
		else return "3";
	}
	
	public void fromTypeAndroid(String type){
		if(type==null) this.type = "7";
		else if(type.equals("0")) this.type = "0";
		else if(type.equals("1")) this.type = "1";
		else if(type.equals("2")) this.type = "3";
		else this.type = "7";
	}
	
	public String toXml(){
		// With no web name the label is sent as the type.
		String tipo = toTypeWeb();
		if(tipo==null) tipo = getLabel();
		return 	"<otro>\n"+
				"<tipo>"+tipo+"</tipo>\n"+
				"<valor>"+getValue()+"</valor>\n"+
				"</otro>\n";
	}
	
	public String toXmlCdata(){
		String tipo = toTypeWeb();
		if(tipo==null) tipo = getLabel();
		return 	"<otro>\n"+
				"<tipo><![CDATA["+tipo+"]]></tipo>\n"+
				"<valor><![CDATA["+getValue()+"]]></valor>\n"+
				"</otro>\n";
	}
}
