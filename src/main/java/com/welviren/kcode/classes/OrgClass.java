package com.welviren.kcode.classes;

/**
 * Organisation item stored in "table_orgs": the company and the job title. It has no type or
 * label; Android gets it as an Organization row of TYPE_CUSTOM.
 */
public class OrgClass extends ItemClass{
	private String organization = "";
	private String job = "";
	
	public OrgClass() {
		super();
		setTable("table_orgs");
	}
	
	public String getOrganization() {
		return organization;
	}
	public void setOrganization(String organization) {
		this.organization = organization;
	}
	public String getJob() {
		return job;
	}
	public void setJob(String job) {
		this.job = job;
	}
	
	public String toXml(){
		return 	"<org>\n"+
				"<compania>"+getOrganization()+"</compania>\n"+
				"<cargo>"+getJob()+"</cargo>\n"+
				"</org>\n";
	}
	
	public String toXmlCdata(){
		return 	"<org>\n"+
				"<compania><![CDATA["+getOrganization()+"]]></compania>\n"+
				"<cargo><![CDATA["+getJob()+"]]></cargo>\n"+
				"</org>\n";
	}
}
