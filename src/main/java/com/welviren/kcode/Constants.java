/*
 * Holds process-wide settings for the client: service endpoints and XMPP connection values,
 * several of them overridable through JVM system properties read once when the class initializes.
 * It also holds feature switches, batch sizes, the names of remote service methods, integer
 * operation codes and notification states. All fields are static and most are not final, so any
 * code may reassign them at runtime and every reader then sees the new value. The XMPP port list
 * is parsed from a property by a private helper, which runs twice during initialization to fill
 * both the single default port and the full list.
 */
package com.welviren.kcode;

public class Constants {
	/**
	 * Both separators are concatenations of string literals, so each is one compile-time constant
	 * string; they differ only in the middle piece.
	 */
	public static String SEPARATOR="ää"+"ëë"+"ñS0"+"ñ"+"çç"+"ää";
	public static String SEPARATOR1="ää"+"ëë"+"ññ"+"çç"+"ää";
	/**
	 * Read once when the class loads; setting the kcode.server_namespace property later has no
	 * effect unless the field itself is reassigned, and the same holds for the other
	 * System.getProperty fields.
	 */
	public static String SERVER_NAMESPACE=System.getProperty("kcode.server_namespace", "https://service.example/");
	public static String SERVER_NAMESPACE_SSL=System.getProperty("kcode.server_namespace_ssl", "https://service.example/");
	public static String WEB_SECURE_URL = System.getProperty("kcode.web_secure_url", "https://service.example");
	/**
	 * Unlike the neighbouring endpoint fields, these strings take no system property and stay
	 * fixed unless reassigned in code.
	 */
	public static String SHORT_NAMESPACE="service.example/ServiceApi.wsdl";
	public static String SHORT_POST_NAMESPACE="ServiceApi.php";
	public static String WSDL_DESCRIPTOR="https://service.example/ServiceApi.wsdl";
	public static String WSDL_DESCRIPTOR_SSL="https://service.example/ServiceApi.wsdl";
	public static String XMPP_HOST=System.getProperty("kcode.xmpp_host", "203.0.113.10");
	public static String XMPP_HOST_SSL=System.getProperty("kcode.xmpp_host_ssl", "service.example");
	public static String XMPP_TOKEN_PASS="<xmpp-token-pass>";
	public static String XMPP_SERVER_USER=System.getProperty("kcode.xmpp_server_user", "boss1@203.0.113.10");
	/**
	 * Starts at 0 and is not derived from the port list.
	 */
	public static int XMPP_CURRENT_PORT=0;
	/**
	 * Takes the first entry of the parsed list, so with the default property value it is 5222.
	 */
	public static int XMPP_PORT=ports()[0];
	public static int MAX_TAM_LOTE_INIT=40;
	public static int MAX_TAM_LOTE=100;
    public static final int TAM_PHOTO=96;
	public static String XMPP_INTENT="com.welviren.kcode.action.updateui";
	public static String XMPP_INTENT_ADD="com.welviren.kcode.action.addedcontact";
	
	/**
	 * A boxed Boolean, so using it in a condition unboxes it; if null were assigned, such reads
	 * would throw NullPointerException.
	 */
	public static Boolean DEBUG=false;
	public static boolean SSL=false;
	public static boolean MULTIACCOUNTS=true;
	public static boolean NOXMPP_MESSAGE = false;
	public static boolean CHOOSE_ACCOUNT = true;
	/**
	 * A second call to ports() builds a separate array, so changing an element here does not
	 * change XMPP_PORT.
	 */
	public static int[] XMPP_PORTS=ports();
	
	/**
	 * The XMPP ports, from the setting kcode.xmpp_ports (comma-separated) when it is given.
	 */
	private static int[] ports() {
		// Splits on commas and trims each entry, so "5222, 5224" gives [5222, 5224]; an empty
		// value or a non-numeric entry makes Integer.parseInt throw, which fails initialization of
		// the whole class.
		String[] given = System.getProperty("kcode.xmpp_ports", "5222,5224,5225").split(",");
		int[] ports = new int[given.length];
		for (int i = 0; i < given.length; i++) {
			ports[i] = Integer.parseInt(given[i].trim());
		}
		return ports;
	}

	public static String[] LANGUAGES={"en","es","de"};
	
	public static int START_LOADING=0;
	public static int STOP_LOADING=1;
	
	/**
	 * Method-name strings, all lowercase identifiers; a few constants (GET_MY_PAYRATE,
	 * SET_KCODES_ACTIVE, SET_DEVICE_CONTACTS_ACCOUNTS) lack the _METHOD suffix the others carry.
	 */
	public static String GET_KCODES_METHOD="getkcodes";
	public static String GET_MASTER_ACCOUNTS_METHOD="getmasteraccounts";
	public static String GET_DUPLICATIONS_METHOD="getduplications";
	public static String GET_GROUPS_METHOD="usergroups";
	public static String GET_GROUP_CONTACTS_METHOD="usergroupcontacts";
	public static String CREATE_GROUP_METHOD="creategroup";
	public static String DELETE_GROUP_METHOD="deletegroup";
	public static String DELETE_GROUP_CONTACTS_METHOD="deletegroupcontact";
	public static String ADD_GROUP_CONTACTS_METHOD="addgroupcontact";
	public static String UPDATE_GROUP_METHOD="updategroup";
	public static String GET_SIM_STATUS_METHOD="getsimstatus";
	public static String SET_SIM_STATUS_METHOD="setsimstatus";
	public static String GET_PRIVACY_METHOD="getprivacy";
	public static String CHANGE_PRIVACY_METHOD="changeprivacy";
	public static String IS_KCODE_FREE_METHOD="iskcodefree";
	public static String ADD_CONTACT_METHOD="addcontact";
	public static String CREATE_REQUEST_METHOD="createrequest";
	public static String CREATE_USER_CANCEL_METHOD="createusercancel";
	public static String GET_MY_REQUESTS_METHOD="getmyrequests";
	public static String DELETE_MY_REQUEST_METHOD="deletemyrequest";
	public static String GET_MY_PAYRATE="getmypayrate";
	public static String CHANGE_PASSWORD_METHOD="changepassword";
	public static String CONFIRM_REQUEST_METHOD="confirmrequest";
	public static String GET_COM_STATUS_METHOD="comstatus";
	public static String KCODE_BUY_SUCCESS_METHOD="kcodebuysuccess";
	public static String GLOBAL_SEARCH_METHOD="globalsearch";
	public static String LOGIN_METHOD="login";
	public static String VALIDATE_USER_METHOD="validateuser";
	public static String LOGOUT_METHOD="logout";
	public static String GET_HELPS_METHOD="gethelp";
	public static String UPDATE_PROFILE_METHOD="updateprofile";
	public static String DEVICE_COMMENT_METHOD="getdevicecomment";
	public static String DEVICE_ACTIVE_METHOD="getdeviceactive";
	public static String DEVICE_LOG_METHOD="devicelog";
	public static String DEVICE_REMOVE_METHOD="deviceremove";
	public static String SET_DEVICE_COMMENT_METHOD="setdevicecomment";
	public static String CREATE_USER_METHOD="createuser";
	public static String KCODE_RESERVATION_METHOD="kcodereservation";
	public static String CHANGE_CODE_METHOD="changecode";
	public static String GET_PROFILE_METHOD="getprofile";
	public static String SET_USER_FEEDBACK_METHOD="setuserfeedback";
	public static String SUGGESTED_KCODES_METHOD="suggestedkcodes";
	public static String SET_KCODES_ACTIVE="setkcodesactive";
	public static String GET_DEVICE_GROUPS_METHOD="devicegroups";
	public static String GET_SUGGESTIONS_METHOD="getsuggestions";
	public static String GET_EXIST_REQUEST_METHOD="getexistrequest";
	public static String BATCH_IN_PROCESS_METHOD="batchinprocess";
	public static String PROCESS_DEVICE_ACCOUNTS_METHOD = "processdeviceaccounts";
	public static String SET_CULTURE_METHOD="setculture";
	public static String SET_DEVICE_CONTACTS_ACCOUNTS="setdevicecontactsaccounts";
	public static String GET_EXTERNAL_REQUESTS_METHOD = "getexternalrequests";
	public static String REJECT_EXTERNAL_REQUEST_METHOD = "rejectexternalrequest";
	public static String GET_IS_IN_MY_ADDRESSBOOK_METHOD = "getisinmyaddressbook";

	/**
	 * Operation codes as final ints: 0 to 19 run consecutively, then values jump to 30–32, 40–42,
	 * 50–51, 60–62 and 65, and they are not declared in numeric order (PASSWORDUPDATE at 40
	 * follows REFRESHMASTERACCOUNTS at 65). As compile-time constants they can serve as switch
	 * case labels, so a new code must not reuse an existing value.
	 */
	public static final int ERROR=0;
	public static final int ALTA=1;
	public static final int BAJA=2;
	public static final int MODIFICACION=3;
	public static final int CONTACTOOK=4;
	public static final int ALTACONTACTOWEB=5;
	public static final int RECEPCIONOK=6;
	public static final int MODIFICADOCONTACTOWEB=7;
	public static final int BAJACONTACTOWEB=8;
	public static final int ALTAIDCONTACTO=9;
	public static final int SINCRONIZAR=10;
	public static final int SOLICITARID=11;
	public static final int DEVOLVERID=12;
	public static final int DEVOLVERNOID=13;
	public static final int PRIVACITYUPDATE=14;
	public static final int PROFILEUPDATE=15;
	public static final int GROUPSUPDATE=16;
	public static final int DEVICEOPERATION=17;
	public static final int DEVICEONOFF=18;
	public static final int REQUESTUPDATE=19;
	public static final int OPERATIONOK=30;
	public static final int DEVICEONOFFOK=31;
	public static final int ONDEVICEONOFF=32;
	public static final int SENDMESSAGE=50;
	public static final int SENDMESSAGEOK=51;
	public static final int BATCHPROCESS=60;
	public static final int BATCHPROCESSOK=61;
	public static final int BATCHDELETE=62;
	public static final int REFRESHMASTERACCOUNTS=65;
	public static final int PASSWORDUPDATE=40;
	public static final int PASSWORDOK=41;
	public static final int UPDATEKCODES=42;
	
	/**
	 * Three notification states, 0, 1 and 2, also final so they work as switch labels.
	 */
	public static final int NOTIFICATION_UNREAD=0;
	public static final int NOTIFICATION_READ=1;
	public static final int NOTIFICATION_CLICK=2;
	
	
}
