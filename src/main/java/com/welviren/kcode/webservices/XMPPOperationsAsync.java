package com.welviren.kcode.webservices;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kylook.R;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.KylookNotification;
import com.welviren.kcode.NotificationsWebviewActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.GroupClass;
import com.welviren.kcode.classes.GroupsHelper;
import com.welviren.kcode.classes.InfoAccount;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.MessageClass;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.classes.ProfileHelper;
import com.welviren.kcode.contacts.ContactOperations;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.exceptions.DeletedAccountException;
import com.welviren.kcode.storage.BatchOperationDataSource;
import com.welviren.kcode.storage.GroupsDataSource;
import com.welviren.kcode.storage.Peticion;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.storage.QueueDataSource;
import com.welviren.kcode.storage.RemoveClass;
import com.welviren.kcode.storage.SQLiteHelper;
import com.welviren.kcode.storage.SQLiteOperations;
import com.welviren.kcode.storage.StorageHelper;

import java.lang.reflect.Type;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.sasl.provided.SASLDigestMD5Mechanism;
import org.jivesoftware.smack.sasl.provided.SASLPlainMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class XMPPOperationsAsync {

	 private static String TAG = "KYLOOK XMPP SERVICE:";
	 
	 public static final String ACTION_RESETSYNC = "com.kylook.actions.RESETSYNC";
	 public static String ACTION_CONNECTING = "com.kylook.action.connecting";
	 public static String ACTION_ONLINE = "com.kylook.action.connected";
	 public static String ACTION_OFFLINE = "com.kylook.action.disconnected";
	 public static String ACTION_NEWREQUEST = "com.kylook.action.newrequest";
	 
	 // Manages setup and teardown of the asmack connection.
	 static AbstractXMPPConnection conn;
	 public Long lastPing = Long.valueOf(0);
	 public boolean invalidConnection = false;
	 
	 Cursor cur;
	 
	 boolean sync = true;
	 Context context;
	 
	 boolean isListeningNetwork = false;
	 
	 private Timer autoUpdate;
	 
	 //settings para SMACK
	 XMPPTCPConnectionConfiguration.Builder conf;
	 
	 /** Indicates how many times a reconnection has been attempted after a 
	  * connection loss.
	  */
	 private int mCurrentRetryCount = 0;
	 
	 /** The Runnable that will attempt a reconnection. */
	 ReconnectRunnable mReconnectRunnable = null;
	 /** The Handler that will prompt the Reconnection attempt. */
	 Handler mReconnectHandler = null;
	 
	 Runnable mRetryDispatchMessagesRunnable = null;
	 Handler mRetryDispatchMessagesHandler = new Handler();
	 
	 //listeners que necesitamos para poder quitarlos
	 StanzaListener xmppListener = null;
	 ConnectionListener mConnectionListener = null;
	 PingManager mPingManager = null;
	 
	 private long reconnectionTime = 0L;
	 
	 PingFailedListener myPingListener = new PingFailedListener() {
		 @Override
		 public void pingFailed() {
			 lastPing = Long.valueOf(-1);
			 messagePingFailed();
		 }	 
	 };
	 
	 Thread threadSinchronize;
	 
	 //para los retrys con el boss.
	 private QueueDataSource queueDataSource;
	 //manejamos los batchoperations
	 private BatchOperationDataSource batchOperationsDS;
	 
	 
    /** The receiver that waits for connectivity state changes. */
	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        	if(!isRunning(context)){
        		return;
        	}
        		
        	Globals.nTry = 0;
        	Globals.showingXmppMesage = 0L;
        	
        	// get the connectivity state
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        
             // not connected - close the connection if necessary
            if (null == networkInfo || !networkInfo.isConnected() || (isFailover && isConnected())){
            	if(autoUpdate != null)
					autoUpdate.cancel();
            	Log.i(TAG, "network unavailable - closing connection");
				Constants.NOXMPP_MESSAGE = false;
				
		        if(conn != null && conn.isConnected()){
		        	conn.disconnect();
		        }
				intent.setAction(ACTION_OFFLINE);
				context.sendBroadcast(intent);
				noConnectivity = true;
            }
            
            // start connection if the network is available but the session is not
            if(!noConnectivity && !isConnected()){
				if(System.currentTimeMillis() - Globals.lastFailConnect > 5000){
					Constants.XMPP_CURRENT_PORT = 0;
					Log.i(TAG, "network available and not connected - connecting");
					_onStart();
				}
				else{
					Log.d("Kylook/ContactsManager", "OMITIENDO CONEXION, ULTIMO INTENTO < 5 SEG");
				}
			}
        }
    };
    
    //para la sinc con boss.
    boolean enableSinc = false;
    int contReintentos = 0;
    boolean executingError = false;

    public XMPPOperationsAsync(Context context){
    	this.context = context;
        queueDataSource = new QueueDataSource(context);	
        batchOperationsDS = new BatchOperationDataSource(context);

    }
    
    public void _onStartWithoutSync() {
    	sync = false;
    	_onStartBase();
    }
    public void _onStart() {
    	sync = true;
    	lastPing = Long.valueOf(0);
		_onStartBase();
    }
    
    private void _onStartBase() {
		mCurrentRetryCount = 0;        
		
		mRetryDispatchMessagesRunnable = new Runnable() {
			public void run() {
				dispatchPendingMessages();
			}
		};
		
        if (!isConnected()) {

			if (mReconnectHandler == null) {
				mReconnectHandler = new Handler();
			}

			if (mReconnectRunnable == null) {
				mReconnectRunnable = new ReconnectRunnable();
			}
			
			Thread newThread = new Thread(mReconnectRunnable);
			newThread.run();
		}
    }
 
    /* Reconecta y vuelve a autenticar una conexion marcada como invalida. */
	private boolean reconnectInvalidConnection(){
   	 
    	try{
    		String username = Globals.getUsername(context);
    		String password = Globals.getPassword(context);
    		
    		String USER = username + Globals.getGID(context) + "@" + Constants.XMPP_HOST;
    		String PASSWORD = password + Constants.XMPP_TOKEN_PASS;

    		Globals.nTry = 0;
    		
    		if(!conn.isConnected()){
    			conn.connect();
    		}else{
    			Log.d("XMPP", "Already Connected");
    		}

    		if(!conn.isAuthenticated()){
    			conn.login(USER, PASSWORD, Resourcepart.fromOrNull(JidCreate.from("Android" + "_" + Utils.getApkVersion(context))));
    		}else{
    			Log.d("XMPP", "Already Authenticated");
    		}
    		initSynchronization();
    		
    	}catch(XMPPException xe){
    		if(!(xe.getMessage().indexOf("SASL authentication") == -1))
    			Log.e(XMPPOperationsAsync.TAG, "Nombre de usuario o contraseña erroneos.");
    		else{
    			xe.printStackTrace();
    			maybeStartReconnect();
	    	}

    		return true;
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    		maybeStartReconnect();
    		return false;
    	}
    	
    	return true;
    }

    
    public void messagePingFailed(){
    	clearConn();
    }
    
    public boolean connect(){     
    	if (Build.VERSION.SDK_INT > 8){
    	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    	    StrictMode.setThreadPolicy(policy);   
    	}    

    	Globals.nTry = 0;
    	
    	String username = Globals.getUsername(context);
    	String password = Globals.getPassword(context);
    	
		String USER = username + Globals.getGID(context) + "@" + Constants.XMPP_HOST;
		String PASSWORD = password + Constants.XMPP_TOKEN_PASS;
    	
    	if(username == null || password == null || username.isEmpty() || password.isEmpty()){
    		onDestroy();
    		
    		return false;
    	}
    	
    	if(conf == null || conn == null){
    		SASLAuthentication.registerSASLMechanism(new SASLPlainMechanism());
    		SASLAuthentication.registerSASLMechanism(new SASLDigestMD5Mechanism());

    		ReconnectionManager.setEnabledPerDefault(true);
			
    		conf = XMPPTCPConnectionConfiguration.builder();
    		conf.setHost(Constants.XMPP_HOST_SSL);

			try {
				conf.setXmppDomain(JidCreate.domainBareFrom(Constants.XMPP_HOST));
			} catch (XmppStringprepException e) {
				e.printStackTrace();
			}

			conf.setUsernameAndPassword(USER, PASSWORD);
			
			int port = Constants.XMPP_PORTS[Constants.XMPP_CURRENT_PORT];

			
			conf.setPort(port);
			
			conf.setCompressionEnabled(true);
			conf.setSendPresence(true);
			conf.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		
			conf.allowEmptyOrNullUsernames();
			conf.setConnectTimeout(9000);
    		
			conn = null;
    	}
    	
		// realizamos la conexion con el servidor
		// agregamos un listener para los mensajes recibidos con el connection, siendo myPacketListener el procesador de los mismos
    	if (conn== null){
    		conn = new XMPPTCPConnection(conf.build());
    		
    		xmppListener = new myPacketListener();
    		
    		mConnectionListener = new ConnectionListener() {
    			@Override
    			public void connected(XMPPConnection connection) {
    				lastPing = System.currentTimeMillis();
    				invalidConnection = false;
    				//notificamos el cambio al icono de la barra.
    				Intent intent = new Intent();
    				intent.setAction(ACTION_ONLINE);
    				context.sendBroadcast(intent);
    				//imprimimos algunos logs para el monitoreo de estados.
    				Log.d(TAG, "XMPP IS connected!");
    				//registramos el ping listener
    				mPingManager = PingManager.getInstanceFor(conn);
    				mPingManager.setPingInterval((Constants.DEBUG ? 6 : 60) * 10);
    				mPingManager.registerPingFailedListener(myPingListener);
    				//reseteamos el update de groups.
    				Globals.groupsUpdateTs = 0L;
    				
    			}
    			@Override
    			public void authenticated(XMPPConnection connection, boolean resumed){
    				invalidConnection = false;
					Log.d(TAG, "XMPP IS authenticated!");
					//reseteamos el update de groups.
					Globals.groupsUpdateTs = 0L;
    			}			
    			@Override
    			public void connectionClosed() {
    				try {
						mPingManager.unregisterPingFailedListener(myPingListener);
					} catch (Exception e) {}
    				invalidConnection = true;
    				Intent intent = new Intent();
					intent.setAction(ACTION_OFFLINE);
					context.sendBroadcast(intent);
    				Log.d(TAG, "XMPP IS connectionClosed!");
    			}
    			@Override
    			public void connectionClosedOnError(Exception error){
    				try {
						mPingManager.unregisterPingFailedListener(myPingListener);
    				} catch (Exception e) {}   			    
    			    try
                    {
                        if(error
                                .getCause()
                                .getMessage()
                                .equalsIgnoreCase("Signature was not verified"))
                        {
                            Log.d(TAG,
                                    "XMPP SSL SIGNTAURE NOT SUPPORTED");
                        }
                    }
                    catch (Exception e)
                    {
                    }
    			    Intent intent = new Intent();
					intent.setAction(ACTION_OFFLINE);
					context.sendBroadcast(intent);
					Log.d(TAG, "XMPP IS connectionClosedOnError!");
    			}
    			
                public void reconnectionSuccessful() {
					invalidConnection = false;

					//reseteamos el update de groups.
					Globals.groupsUpdateTs = 0L;
                    Log.d(TAG, "XMPP IS reconnectionSuccessful!");
                }

                public void reconnectingIn(int seconds) {
					reconnectionTime = System.currentTimeMillis() + seconds * 1000;

                    Log.d(TAG, "XMPP IS reconnectingIn " + seconds + " SECONDS");
                }

                public void reconnectionFailed(Exception e) {
                    try
                    {
                        if(e.getMessage().contains("java.net.SocketTimeoutException"))
                        {
                                       Log.d(TAG, "INVALID PORT");
                                       lastPing = Long.valueOf(-1);
                                       messagePingFailed();
                        }else{
                        	lastPing = Long.valueOf(0);
                        }
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                    
                    Log.d(TAG, "XMPP IS reconnectionFailed!");
                }
			};
    		
			conn.addAsyncStanzaListener(xmppListener, null);
			conn.addConnectionListener(mConnectionListener);

	    	try
			{
	    		if(!conn.isConnected()){
	    			conn.connect();
	    		}else{
	    			Log.d("XMPP", "Already Connected");
	    		}
	    		
	    		if(!conn.isAuthenticated()){
	    			conn.login(USER, PASSWORD, Resourcepart.fromOrNull("Android" + "_" + Utils.getApkVersion(context)));
	    		}else{
	    			Log.d("XMPP", "Already Authenticated");
	    		}
	    		
	    		initSynchronization();
	    		return true;
	    		
			}catch(XMPPException xe){
	    		Intent intent = new Intent();
				intent.setAction(ACTION_OFFLINE);
	    		if(!(xe.getMessage().indexOf("SASL authentication") == -1))
	    			Log.e(XMPPOperationsAsync.TAG, "Nombre de usuario o contraseña erroneos.");
	    		else{
	    			xe.printStackTrace();
	    			maybeStartReconnect();
		    	}
	    		
	    		return true;
	    	}
			catch (SmackException xme)
			{
			    Intent intent = new Intent();
		        intent.setAction(ACTION_OFFLINE);
		        
		        // se prueba el siguiente puerto de la lista
	            Constants.XMPP_CURRENT_PORT++;
	            if(Constants.XMPP_CURRENT_PORT >= Constants.XMPP_PORTS.length){
	                Constants.XMPP_CURRENT_PORT = 0;
	                conf = null;
	                if(xme.getMessage().contains("java.net.SocketTimeoutException")){
	                	Log.d(TAG, "INVALID PORT");
	                	Globals.lastFailConnect = System.currentTimeMillis();
	                	Globals.showingXmppMesage = System.currentTimeMillis();
	                	lastPing = Long.valueOf(-1);
	                }
	                return false;
	            }
	            
	            //se reinicia el loop
	            conf = null;
	            return connect();
			}
			catch (Exception ne) {
				ne.printStackTrace();
				maybeStartReconnect();
				return false;
			}
		}

    	Boolean connected = conn.isConnected();
    	Boolean authenticated = conn.isAuthenticated();
    	if (connected && authenticated) {
    		Log.d(TAG, "Conectado!");
    		initSynchronization();
    	} else {
    		if (invalidConnection) {
    			return reconnectInvalidConnection();
    		}
    		Log.d(TAG, "Esperando por reconexion Smack");
    		try {
    			final Handler handlerReconnect = new Handler();
    			// Espera a que Smack reconecte, revisando de nuevo al menos cada 5 segundos.
    			new Runnable() {
    				@Override
    				public void run() {
    					Boolean isConn = conn.isConnected();
    					Boolean isAuth = conn.isAuthenticated();
    					if (isConn && isAuth) {
    						Log.d(TAG, "Conectado!");
    						initSynchronization();
    					} else {
    						Long delay = reconnectionTime - System.currentTimeMillis() + 5000L;
    						Long wait = delay < 5000L ? Long.valueOf(5000L) : delay;
    						handlerReconnect.postDelayed(this, wait);
    					}
    				}
    			}.run();
    		} catch (Exception e) {
    			Log.e("Kylook/ContactsManager", "Error reconectando!!!", e);
    			return false;
    		}
    	}
    	return true;
    }
	
	
	public synchronized void initSynchronization()
	{
	    if (!PreferencesHelper.getSyncInicial(context))
	    {
	        Intent intent = new Intent();
	        intent.setAction(Constants.XMPP_INTENT_ADD);
	        intent.putExtra("CONNECTION_OK", true);
	        context.sendBroadcast(intent);
	    }
	    if (sync)
	    {
            // check batch operation.
            checkBatchOperation();
            // send pending messages.
            dispatchPendingMessages();
	    }
        // check profile updates.
        if (PreferencesHelper.getUpdateContactPending(context))
        {
            Log.d("Update", "Updating my profile");
            ProfileClass myProfile = Globals.getMyProfileClone(context);
            if (myProfile != null && myProfile.getCard() != null)
            {
                Bitmap myPicture = StorageHelper.getPicture(context,
                        Integer.toString(myProfile.getCard().getId()),
                        96,
                        StorageHelper.MODE.INTERNAL);
                ProfileHelper.updateProfile(context, myProfile, myPicture);
            }
        }
        // start sync if necessary.
        if ((PreferencesHelper.isLogged(context) && PreferencesHelper
                .getSyncInicial(context)) && sync)
        {
            sincronizar();
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_ONLINE);
        context.sendBroadcast(intent);
        Log.d(TAG, "Conectados al servidor xmpp");
        mCurrentRetryCount = 0;
    }
	
    public void sincronizar() 
	{
		if (checkComunication().equals("OK"))
		{
			String USER = Globals.getUsername(context);		
			Log.d(TAG, "Mensaje de sincronización hacia BOSS enviado.");
			String messageXML = 10 + Constants.SEPARATOR + USER + Constants.SEPARATOR + Globals.getGID(context);				
			 					
			try {
			     Message mensaje = new Message(JidCreate.from(Constants.XMPP_SERVER_USER), Message.Type.chat);	
				 mensaje.setBody(messageXML);
				 conn.sendStanza(mensaje);
			}catch (Exception pe){
				 //encolamos el mensaje porque no se pudo enviar
				MessageClass messageToQueue = new MessageClass();
				messageToQueue.setCod_op(10);
				SQLiteHelper db = Globals.getDbManager(context);
				db.addMessage(messageToQueue);
			}
		}
	}
    
    
    public void checkBatchOperation() {

    	final Handler handlerBO = new Handler();
    	
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				BatchOperationDataSource.BatchOperation currentBO = batchOperationsDS.getFirstBatchOperation();
				if (currentBO != null) {
					
					String result = null;
					try {
						result = SoapServices.isBatchInProcess(context, Globals.getUsername(context), Globals.getPassword(context), String.valueOf(currentBO.idBatchOperation));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(result != null){
						if(result.equals("0")){
							Log.d(TAG, "No hay batch operations en curso.");
							// La anterior se ha terminado, lanzo el siguiente.
							BatchOperationDataSource.setSended(context, false);
							sendNextBatchOperation();
							return;
						}else if(result.equals("1")){
							Log.d(TAG, "Batch operation en curso.");
							return;
						}
					}
					
					Log.d(TAG, "Batch operation se volverá a checkear en 5000ms.");
					handlerBO.postDelayed(this, 5000L);
				} else {
					Log.d(TAG, "No hay batch operations pendientes.");
				}

			}
		};
		myRunnable.run();
	}

    public void sendNextBatchOperation() {
		BatchOperationDataSource.BatchOperation nextBO = batchOperationsDS.getFirstBatchOperation();
		if (nextBO != null && !BatchOperationDataSource.getSended(context)) {
			sendBatchOperation(nextBO);
		}
	}
    
    private void sendBatchOperation(BatchOperationDataSource.BatchOperation nextBO){
    	
		if (isConnected() && PreferencesHelper.getSyncked(context)){   
			try{
				Message mensaje = new Message(JidCreate.from(Constants.XMPP_SERVER_USER), Message.Type.chat);
				mensaje.setBody(nextBO.peticion);
				conn.sendStanza(mensaje);
				BatchOperationDataSource.setSended(context, true);
				Globals.lastBatchSend = System.currentTimeMillis();
				Log.d(TAG, "Enviado batch operation id="+ nextBO.idBatchOperation);
			} catch (Exception pe) {
				maybeStartReconnect();
			}
		}else{
			maybeStartReconnect();	
		}
    }
    
	public void addBatchOperation(List<String> messagesToBoss){

		if(Globals.isLogout){
			return;	
		}
		
		if (messagesToBoss == null || messagesToBoss.isEmpty()) {
			return;
		}
		
		String USER = Globals.getUsername(context);

		Long idBatchOperation = System.currentTimeMillis();
		
		String files = "";
		for (int i = 0; i < messagesToBoss.size(); i++) {
			if (i == 0) {
				files += messagesToBoss.get(i);
			} else {
				files += Constants.SEPARATOR1 + messagesToBoss.get(i);
			}
		}

		String mensajexml = 60 + Constants.SEPARATOR + USER + Constants.SEPARATOR + Globals.getGID(context) + Constants.SEPARATOR + idBatchOperation + Constants.SEPARATOR + files;

		batchOperationsDS.addBatchOperation(idBatchOperation, mensajexml);
		
		Log.d(TAG, "Añadido batch operation id=" + idBatchOperation + " de tamaño " + messagesToBoss.size());

		sendNextBatchOperation();
	}




	/**
	 * Enviamos el contacto hacia el BOSS para que lo de de alta...
	 * @param lxCard
	 */
    public void altaContacto(LxCard lxCard)
    {
    	lxCard.setVersion(Utils.getEuropeMadridTimestamp());
        Log.d("CONTACTLXCARD", "LXCARD ENVIADO: " + lxCard.toXML(context, true));
    	//enviamos para que lo de de alta
    	String messagePeticionAltaContacto = getAltaContactoPeticion(context, lxCard);
    	
        // si hay conexion continuamos sigue la sincronizacion
        if (isConnected() && PreferencesHelper.getSyncked(context)){
    		try{
    			Message mensaje = new Message(JidCreate.from(Constants.XMPP_SERVER_USER), Message.Type.chat);
    			mensaje.setBody(messagePeticionAltaContacto);
    			conn.sendStanza(mensaje);
    			Log.d(TAG, "Contacto NUEVO enviado hacia BOSS.");
    		}catch (Exception pe){
    			//encolamos el mensaje porque no se pudo enviar
    			addMessageQueue(1, (long)lxCard.getId(), null, messagePeticionAltaContacto);
    		}
    	}else{
    		//encolamos el mensaje porque no se pudo enviar
    		addMessageQueue(1, (long)lxCard.getId(), null, messagePeticionAltaContacto);
    		maybeStartReconnect();
    	}
    }
    
    public static String getAltaContactoPeticion(Context context, LxCard lxCard) {
        String USER = Globals.getUsername(context);
        String xml = lxCard.toXML(context, true);
        if (xml.isEmpty())
        {
            Log.d("Kylook/ContactsManager", "WARNING: xml is empty!"); 
        }
        String messagePeticionAltaContacto = 1 + Constants.SEPARATOR + USER + Constants.SEPARATOR + Globals.getGID(context) + Constants.SEPARATOR + lxCard.getId() + Constants.SEPARATOR + xml;
        return messagePeticionAltaContacto;
    }

	public void addMessageQueue(Integer operation, Long idDisp, String idWeb, String xml){
		
		if(idDisp == null || Globals.isLogout){
			Log.d(TAG, "[addMessageQueue] Error, idDisp = null, xml=" + xml);
			return;
		}
		
		//encolamos el mensaje porque no se pudo enviar
		MessageClass messageToQueue = new MessageClass();
		messageToQueue.setCod_op(operation);
		messageToQueue.setIdDisp(idDisp);
		messageToQueue.setIdWeb(idWeb);
		messageToQueue.setXml(xml);	
		SQLiteHelper db = Globals.getDbManager(context);
		db.addMessage(messageToQueue);
		Log.d(TAG, "Operación encolada. (operation: "+ operation +" XML: " + xml);
	}
    
    public void modificarContacto(LxCard lxCard, boolean extraFields){
    	lxCard.setVersion(Utils.getEuropeMadridTimestamp());
    	//id de kylook
    	if(lxCard.getIdWeb().equals("0")){
    		addMessageQueue(3, (long)lxCard.getId(), lxCard.getIdWeb(), lxCard.toXML(context, extraFields));
    		return;
    	}
    	String messagePeticionModificarContacto = getModificarContactoPeticion(context, lxCard, extraFields);
    	
    	if(isConnected() && PreferencesHelper.getSyncked(context)){
    		try{
    			Message mensaje = new Message(JidCreate.from(Constants.XMPP_SERVER_USER), Message.Type.chat);
    			mensaje.setBody(messagePeticionModificarContacto);
    			conn.sendStanza(mensaje);
    			Log.d(TAG, "Contacto MODIFICADO enviado hacia BOSS.");
    		}
			catch (Exception pe)
            {
				addMessageQueue(3, (long)lxCard.getId(), lxCard.getIdWeb(), lxCard.toXML(context, extraFields));
    		}
    	}else{
    		addMessageQueue(3, (long)lxCard.getId(), lxCard.getIdWeb(), lxCard.toXML(context, extraFields));
    		maybeStartReconnect();
    	}
    }

    public static String getModificarContactoPeticion(Context context, LxCard lxCard, boolean extraFields) {
        String USER = Globals.getUsername(context);
        String messagePeticionAltaContacto = 3 + Constants.SEPARATOR + USER + Constants.SEPARATOR + Globals.getGID(context) + Constants.SEPARATOR + lxCard.getIdWeb() + Constants.SEPARATOR + lxCard.getId() + Constants.SEPARATOR + lxCard.toXML(context, extraFields);
        
        return messagePeticionAltaContacto;
    }
    
    public void borrarContacto(LxCard lxCard){
    	//id de kylook
    	if(lxCard.getIdWeb().equals("0")){
    		addMessageQueue(2, (long)lxCard.getId(), lxCard.getIdWeb(), "");
    		return;
    	}
    	String messagePeticionBorrarContacto = getBorrarContactoPeticion(context, lxCard);
    	
    	if(isConnected() && PreferencesHelper.getSyncked(context)){
    		try{
    			Message mensaje = new Message(JidCreate.from(Constants.XMPP_SERVER_USER), Message.Type.chat);
    			mensaje.setBody(messagePeticionBorrarContacto);
    			conn.sendStanza(mensaje);
    			Log.d(TAG, "Contacto BORRADO enviado hacia BOSS.");
    		}
			catch (Exception pe){
				removePacketSended(String.valueOf(lxCard.getId()));
                addMessageQueue(2, (long)lxCard.getId(), lxCard.getIdWeb(), messagePeticionBorrarContacto);
    		}
    	}else{
    		addMessageQueue(2, (long)lxCard.getId(), lxCard.getIdWeb(), messagePeticionBorrarContacto);
    		maybeStartReconnect();
    	}
    }

    public static String getBorrarContactoPeticion(Context context, LxCard lxCard) {
        String USER = Globals.getUsername(context);
        String messagePeticionBorrarContacto = 2 + Constants.SEPARATOR + USER + Constants.SEPARATOR + Globals.getGID(context) + Constants.SEPARATOR + lxCard.getIdWeb() + Constants.SEPARATOR + lxCard.getId();
        return messagePeticionBorrarContacto;
    }
    
    public void confirm(int operation, int idWeb, int idDisp){
    	
    	String GID = Globals.getGID(context);    	
		
		String mensaje = 6 + Constants.SEPARATOR + operation + Constants.SEPARATOR + idWeb + Constants.SEPARATOR + idDisp + Constants.SEPARATOR + GID;
		Globals.removeContactFromConfirm(idDisp);

		if(isConnected()){
			try{
			    Message messageToBoss = new Message(JidCreate.from(Constants.XMPP_SERVER_USER), Message.Type.chat);
			    messageToBoss.setBody(mensaje);
			    conn.sendStanza(messageToBoss);
			    sincronizarEnCasoNecesario();
			} catch (Exception pe) {
			    pe.printStackTrace();
			    addMessageQueue(6, (long)idDisp, String.valueOf(idWeb), mensaje);
			}
		}else{
			addMessageQueue(6, (long)idDisp, String.valueOf(idWeb), mensaje);
		}

    }

	public void startSync(){
		sincronizar();
	}	
	
    /**
     * Dispatcher que envia los mensajes pendinets.
     */
	public synchronized void dispatchPendingMessages(){
		if(!PreferencesHelper.getSyncked(context)){
			return;
		}
        // Verificamos si en algun momento se ha encolado algun mensaje que no se mando porque SMACK
        // no lo pudo llegar a enviar... Esto solo para los packets de sinc o tareas que usan
        // Smack.
        dispatchPendingMessagesSended();

        if (isConnected()){
        	try {
        		GroupsHelper.dispatchPendingMessages(context);
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        }

		SQLiteHelper db =  Globals.getDbManager(context);
		List<MessageClass> listMessages = db.getMessages();
		Log.d(TAG, "Mensajes Pendientes (al iniciar): "+listMessages.size());
        
		List<String> listMessagesBoss = new ArrayList<String>();
		boolean[] visited = new boolean[listMessages.size()];
		MessageClass currentMessage;
		int i = 0;
		for (Iterator<MessageClass> iterator = listMessages.iterator(); iterator.hasNext(); i++)
		{
			currentMessage = iterator.next();
			if (visited[i])
			{
				continue;
			}
			if (listMessagesBoss.size() == 100)
			{
				addBatchOperation(listMessagesBoss);
				listMessagesBoss.clear();
			}
			int operation = currentMessage.getCod_op();
			if (operation != 1 && operation != 3 && operation != 2)
			{
				// El resto de operaciones se envian tal cual.
			    String messageBoss = currentMessage.getXml();
				if(!TextUtils.isEmpty(messageBoss))
				{
				    listMessagesBoss.add(messageBoss);
				}
				db.deleteMessage((int)currentMessage.get_id());
				continue;
			}
			LxCard lxCard = db.getContact((int) currentMessage.getIdDisp());
			if (lxCard == null && operation != 1)
			{
				db.deleteMessagesUseless((int) currentMessage.getIdDisp());
				// Ignoramos todos los mensajes que sean diferentes a KO, OK o borrar Contacto.
				ignoreMessagesUseless(i, (int) currentMessage.getIdDisp(), listMessages, visited);
			}
			switch (operation)
			{
			case 1: // Contacto Nuevo
				if (lxCard == null)
				{
					db.deleteAllMessagesWithId((int) currentMessage.getIdDisp());
					// Ignoramos todos los mensajes relacionados con la id (excepto los que sean OK y KO)
					ignoreAllMessagesWithId(i, (int) currentMessage.getIdDisp(), listMessages, visited);
				}
				else if (getLastModificationAndDeleteOthers(i, (int) currentMessage.getIdDisp(), listMessages, visited) == null)
				{
					// Si no hay modificaciones, enviamos la peticion tal cual.
					listMessagesBoss.add(currentMessage.getXml());
					db.deleteMessage((int) currentMessage.get_id());
				}
				else
				{
					String USER = Globals.getUsername(context);
					String mensajexml = 1 + Constants.SEPARATOR + USER + Constants.SEPARATOR + Globals.getGID(context) + Constants.SEPARATOR + currentMessage.getIdDisp() + Constants.SEPARATOR
							+ lxCard.toXML(context, true);
					listMessagesBoss.add(mensajexml);
					db.deleteMessage((int) currentMessage.get_id());
				}
				break;
			case 2: // Borrar Contacto
				//id de kylook
				if (currentMessage.getIdWeb() != null && !currentMessage.getIdWeb().equals("0") && isConnected())
				{
					String USER = Globals.getUsername(context);	
					String mensajexml = 2 + Constants.SEPARATOR + USER + Constants.SEPARATOR + Globals.getGID(context) + Constants.SEPARATOR + currentMessage.getIdWeb() + Constants.SEPARATOR + currentMessage.getIdDisp();
					listMessagesBoss.add(mensajexml);
					db.deleteMessage((int) currentMessage.get_id());
				}
				break;
			case 3: // Modificar Contacto
				if (lxCard != null && !lxCard.getIdWeb().equals("0") && isConnected())
				{
					MessageClass lastModification = getLastModificationAndDeleteOthers(i, lxCard.getIdWeb(), listMessages, visited);
					if (lastModification != null)
					{
						String USER = Globals.getUsername(context);							
						String lxCardXML = lxCard.toXML(context, true);
						String mensajexml = 3 + Constants.SEPARATOR + USER + Constants.SEPARATOR + Globals.getGID(context) + Constants.SEPARATOR + lastModification.getIdWeb() + Constants.SEPARATOR
								+ lastModification.getIdDisp() + Constants.SEPARATOR + lxCardXML;
						listMessagesBoss.add(mensajexml);
						db.deleteMessage((int) lastModification.get_id());
					}
				}
				break;
			default:
				break;
			}
		}
		
		if (listMessagesBoss.size() > 0){
			addBatchOperation(listMessagesBoss);
		}

		Log.d(TAG, "Mensajes Pendientes (al finalizar): "+listMessages.size());
		if (listMessages.size() > 0){
		    Log.d(TAG, "Dispatch Messages retry in " + 150000);
		    mRetryDispatchMessagesHandler.postDelayed(mRetryDispatchMessagesRunnable, 150000);
		}else if (listMessages.size() == 0){
		    Log.d(TAG, "Dispatch Messages retry in " + 600000);
			mRetryDispatchMessagesHandler.postDelayed(mRetryDispatchMessagesRunnable, 600000);
		}

	}

	/**
	 * 
	 * @param i Indicamos desde donde debe analizar la lista.
	 * @param idWeb
	 * @param list mensajes sobre los que se esta iterando
	 * @param visited todos los mensajes visitados durante toda la función
	 * @return devuelve el ultimo mensaje modificado de la lista
	 */
	private MessageClass getLastModificationAndDeleteOthers(int i, String idWeb, List<MessageClass> list, boolean[] visited){
		ArrayList<MessageClass> modificadoMessages = new ArrayList<MessageClass>();
		SQLiteHelper db = Globals.getDbManager(context);
		for (; i < list.size(); i++)
		{
			MessageClass currentMessage = list.get(i);
			if (currentMessage.getIdWeb().equals(idWeb) && currentMessage.getCod_op() == 3)
			{
			    visited[i] = true;
				modificadoMessages.add(currentMessage);
			}
		}
		if (modificadoMessages.size() > 1)
		{
            for (int j = 0; j < modificadoMessages.size() - 1; j++)
            {
                db.deleteMessage((int) modificadoMessages.get(j).get_id());
            }
		}
		if (modificadoMessages.size() > 0)
		{
			return modificadoMessages.get(modificadoMessages.size() - 1);
		}
		return null;
	}
	
	/**
	 * 
	 * @param i Indicamos desde donde debe analizar la lista.
	 * @param idDisp
	 * @param list mensajes sobre los que se esta iterando
	 * @param visited todos los mensajes visitados durante toda la función
	 * @return devuelve el ultimo mensaje modificado de la lista
	 */
	private MessageClass getLastModificationAndDeleteOthers(int i, int idDisp, List<MessageClass> list, boolean[] visited) {
		ArrayList<MessageClass> modificadoMessages = new ArrayList<MessageClass>();
		SQLiteHelper db = Globals.getDbManager(context);
        for (; i < list.size(); i++)
        {
            MessageClass currentMessage = list.get(i);
            if (currentMessage.getIdDisp() == idDisp && currentMessage.getCod_op() == 3)
            {
                visited[i] = true;
                modificadoMessages.add(currentMessage);
            }
        }
        if (modificadoMessages.size() > 0)
        {
            // Se borran todos los modificados, incluido el último.
            for (int j = 0; j < modificadoMessages.size(); j++)
            {
                db.deleteMessage((int) modificadoMessages.get(j).get_id());
            }
        }
		if (modificadoMessages.size() > 0)
		{
			return modificadoMessages.get(modificadoMessages.size() - 1);
		}
		return null;
	}

    private void ignoreAllMessagesWithId(int i, int idDisp, List<MessageClass> list, boolean[] visited) {
        for (; i < list.size(); i++)
        {
            MessageClass currentMessage = list.get(i);
            if (currentMessage.getIdDisp() == idDisp)
            {
                if (currentMessage.getCod_op() != 9 && currentMessage.getCod_op() != 4 && currentMessage.getCod_op() != 6)
                {
                    visited[i] = true;
                }
            }
        }
    }

    private void ignoreMessagesUseless(int i, int idDisp, List<MessageClass> list, boolean[] visited) {
        for (; i < list.size(); i++)
        {
            MessageClass currentMessage = list.get(i);
            if (currentMessage.getIdDisp() == idDisp)
            {
                if (currentMessage.getCod_op() != 2 && currentMessage.getCod_op() != 9 && currentMessage.getCod_op() != 4 && currentMessage.getCod_op() != 6)
                {
                    visited[i] = true;
                }
            }
        }
    }

    /**
     * Metodo que procesa el "Contacto OK" que obtuvo respuesta del boss
     * @param params
     */
    public void contactoOK(String[] params){
    	try{
    		confirm(Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]));
    		
        	int idWeb = Integer.parseInt(params[2]);
    		int idDisp = Integer.parseInt(params[3]);
    		Globals.getDbManager(context).saveIdWeb(idDisp, idWeb);

            dispatchPendingMessages();
    	}catch (NumberFormatException e){
    		Log.e(TAG, "Format operation Exception: " + e.getMessage());
    	}	
    }
    
    /**
     * Metodo que procesa el "Contacto Repe" que obtuvo respuesta del boss
     * @param params
     */
    public void devolverId(String[] params) {
    	
    	int idWeb = -1;
    	int idDisp = Integer.parseInt(params[3]);
    	try{
    		idWeb = Integer.parseInt(params[2]);
    		
    		confirm(Integer.parseInt(params[1]), Integer.parseInt(params[2]), idDisp);
    		
    		synchronized (ContactsManager.class) {
	    		if (params[2].equals("-1")){
	    			Log.d(TAG, "Contacto vacío eliminado.");
	    			eliminarContactoLocal(idDisp);
	    		} else {
		    		int idContactoRepe = Globals.getDbManager(context).isContactRepe(params[2], idDisp);
		    		if (idContactoRepe!=-1){//hay un contacto repetido, por lo que eliminamos el existente.
		    			if (idDisp!=idContactoRepe){ //Si el id devuelto tiene de local no tenemos que borrar el contacto repe.
		    				Log.d(TAG, "Contacto repetido eliminado.");
			    			LxCard oldContact = Globals.getDbManager(context).getContact(idContactoRepe);
			    			LxCard newContact = Globals.getDbManager(context).getContact(idDisp);
			    			
			    			newContact.checkForGps(oldContact.getAddresses());
		    				
		    				oldContact.deleteLocal(context);
		    			}
		    		}
		    		
		            Globals.getDbManager(context).saveIdWeb(idDisp, idWeb);
	    		}
    		}
        }catch (NumberFormatException e){
 			Log.e(TAG, "Format operation Exception: " + e.getMessage());
 		}	
    }

    /**
     * Borrado del contacto local.
     * @param idDisp
     */
	private void eliminarContactoLocal(int idDisp) {
		LxCard contact = Globals.getDbManager(context).getContact(idDisp);
		contact.deleteLocal(context);
	}

	/**
     * Alta de contacto desde otro dispositivo
     * @param params
     */
    public void altaContactoWeb(String[] params) {
    	 		
 		String xml = null;
 		LxCard lxCard = null;
 		try{                    
             synchronized (ContactsManager.class) {
     			xml = params[4];
    		
        		Log.d(TAG, "Contacto ALTA WEB: " + xml);
            	lxCard = LxCard.fromXML(xml);
            	lxCard.setIdWeb(params[2]);
            	   
            	if(lxCard != null)
            	{
            	    SQLiteHelper sqlHelper = Globals.getDbManager(context);
                    if (!sqlHelper.existsContact(lxCard)){
                        sqlHelper.addContact(lxCard);
                        if (lxCard.isHasImage()){
                            StorageHelper.savePicture(context,
                                    "contact" + lxCard.getId(),
                                    lxCard.getImage(),
                                    StorageHelper.MODE.INTERNAL);
                        }
                        Globals.lastSearch = Constants.SEPARATOR;
                        int result = ContactsManager.addContact(context, lxCard, false);
                        if (result == -1 && lxCard.toNative){
                            lxCard.toNative = false;
                            sqlHelper.addOrUpdateContact(lxCard);
                        }
                    } else {
                        lxCard = sqlHelper.getContactWeb(params[2]);
                    }
            	}
             }
     	}catch (Exception e) {
            sendReportError(1, "Exception Alta Contacto: " +e.getMessage()+"\nEl contacto tiene el siguiente xml:\n" + xml);
     		Log.e(TAG, "Exception Alta Contacto: " +e.getMessage());
     		e.printStackTrace();
     		return;
     	}

        String GID = Globals.getGID(context);
        String mensaje = 9 + Constants.SEPARATOR 
		              + Integer.parseInt(params[1]) + Constants.SEPARATOR
		              + Integer.parseInt(params[2]) + Constants.SEPARATOR
		              + lxCard.getId() + Constants.SEPARATOR 
		              + GID;
 		if(isConnected()){        
 			try {
 				// RESPONDEMOS EN UN paquete TIPO 9 para devolverle la petición al BOSS
 				Message messageToBoss = new Message(JidCreate.from(Constants.XMPP_SERVER_USER), Message.Type.chat);
 				messageToBoss.setBody(mensaje);
 				conn.sendStanza(messageToBoss);
 			} catch (Exception pe) {
 			    addMessageQueue(9, (long)lxCard.getId(), params[2], mensaje);
 			}
 		}else{
 			addMessageQueue(9, (long)lxCard.getId(), params[2], mensaje);
 		}
    }


    public void modificadoContactoWeb(String[] params) 
    {
        String xml = null;
        LxCard lxCardRemote = null;
        LxCard lxCardLocal = null;
        try
        {
            SQLiteHelper sqlHelper = Globals.getDbManager(context);
            xml = params[4];
            lxCardRemote = LxCard.fromXML(xml);
            lxCardLocal = sqlHelper.getContactWeb(params[2]);
            String xmlLocal = lxCardLocal.toXML(context, true);
            
            lxCardRemote.setId(lxCardLocal.getId());
            lxCardRemote.setIdRawContact(lxCardLocal.getIdRawContact());
            lxCardRemote.setContactVersion(lxCardLocal.getContactVersion());
                
            lxCardRemote.setAccountName(lxCardLocal.getAccountName());
            lxCardRemote.setAccountType(lxCardLocal.getAccountType());
            lxCardRemote.setAccountRawId(lxCardLocal.getAccountRawId());
            lxCardRemote.setNumberAccounts(lxCardLocal.getNumberAccounts());
            lxCardRemote.setAccountContactVersion(lxCardLocal.getAccountContactVersion());
            if (Boolean.valueOf(ContactsManager.areEqualsImages(xmlLocal, lxCardRemote.toXML(context, lxCardRemote.getImage())))) {				
				lxCardRemote.setImageChanged(false);			
			}
			
			if(!lxCardRemote.isImageChanged()){
				lxCardRemote.setHasImage(lxCardLocal.isHasImage());
				lxCardRemote.setImageEncoding(lxCardLocal.getImageEncoding());
				lxCardRemote.setImageType(lxCardLocal.getImageType());				
			}
                
            if(lxCardRemote != null)
            {
                List<RemoveClass> lRemoves = sqlHelper.getRemoves(lxCardRemote);    				    				
            
                sqlHelper.addOrUpdateContactFromZero(lxCardRemote, lRemoves);
                
                if (lxCardRemote.isImageChanged() && lxCardRemote.isHasImage()){
                    StorageHelper.savePicture(context,
                            "contact" + lxCardRemote.getId(),
                            lxCardRemote.getImage(),
                            StorageHelper.MODE.INTERNAL);
                }
                
                Globals.lastSearch = Constants.SEPARATOR;
                
                Integer idRawContact = lxCardLocal.getIdRawContact();
                if (!lxCardLocal.toNative && lxCardRemote.toNative){    					
                    lxCardLocal.toNative = true;
                    Boolean added = false;
                    if (idRawContact != -1)
                    {
                        added = ContactOperations.getAllContact(context.getContentResolver(),
                                idRawContact.toString(),
                                (LxCard) lxCardLocal.clone(),
                                false);
                    }
                    if (!added)
                    {
                        lxCardRemote.setIdRawContact(-1);
                        ContactsManager.addContact(context, lxCardRemote, false);
                    }
                    sqlHelper.updateContactAccount(lxCardRemote);
                }
                else if (lxCardLocal.toNative && lxCardRemote.toNative)
                {						
                    //ACTUALIZAMOS EL CONTACTO DE LA AGENDA
                    ContactsManager.updateContact(context, lxCardRemote, lRemoves);
                }
                else if (lxCardLocal.toNative && !lxCardRemote.toNative)
                {    						
                    //ELIMINAMOS DE LA AGENDA EL CONTACTO NATIVO DE KYLOOK.
                    lxCardRemote.deleteNative(context, false);    						
                }    					    				

            }
        }
        catch (Exception e)
        {
            sendReportError(1, "Exception Modificación Contacto: " +e.getMessage()+"\nEl contacto tiene el siguiente xml:\n" + xml);
            Log.e(TAG, "Exception Modificado Contacto web: " +e.getMessage());
        }	
        if (lxCardRemote != null && lxCardRemote.getId() != -1){
            // RESPONDEMOS "Contacto OK"
            enviarContactoOK(params[1], params[2], String.valueOf(lxCardRemote.getId()));
        }else{
            enviarMensajeError(params[1], params);
        }
    }
    
    /**
     * Borrado de contacto desde otro dispositivo
     * @param params
     */
	public void bajaContactoWeb(String[] params) {
		//ENVIAMOS EL OK AL WEBSERVICE DE QUE EL BOSS BAJÓ EL CONTACTO EN EL DESTINO
		enviarContactoOK(params[1], null, null);
		
		//luego... eliminamos el contacto en local 
		try{
			synchronized (ContactsManager.class) {
				SQLiteHelper sqlHelper = Globals.getDbManager(context);
				LxCard lxcard = sqlHelper.getContact(Integer.valueOf(params[3]));
				lxcard.deleteLocal(context);	
			}
		}catch (Exception e) {
			Log.e(TAG, "Exception Baja Contacto Web: " +e.getMessage());
		}
		
	}

	

	public void enviarContactoOK(String operation, String partWebResp, String partDisResp) 
	{
        String mensaje = 4 + Constants.SEPARATOR + operation + Constants.SEPARATOR + partWebResp
                + Constants.SEPARATOR + partDisResp;

        if (isConnected())
        {
            try
            {
                Message mensajeSingle = new Message(JidCreate.from(Constants.XMPP_SERVER_USER),
                        Message.Type.chat);
                mensajeSingle.setBody(mensaje);
                conn.sendStanza(mensajeSingle);
            }
            catch (Exception pe)
            {
                addMessageQueue(4, (long) Integer.parseInt(partDisResp), partWebResp, mensaje);
            }
        }
        else
        {
            addMessageQueue(4, (long) Integer.parseInt(partDisResp), partWebResp, mensaje);
        }
	}
	
	public void enviarMensajeError(String operation, String[] originalMessage) 
	{
		String xml = "";
		if(originalMessage.length > 0){
			for(int i=0; i<originalMessage.length; i++){
				if(i==originalMessage.length-1)
					xml += originalMessage[i];
				else
					xml += originalMessage[i] + Constants.SEPARATOR;
			}
		}
		String mensaje = 0 + Constants.SEPARATOR + operation + Constants.SEPARATOR + xml;
        if (isConnected())
        {
            try
            {
                Message mensajeSingle = new Message(JidCreate.from(Constants.XMPP_SERVER_USER),
                        Message.Type.chat);
                mensajeSingle.setBody(mensaje);
                conn.sendStanza(mensajeSingle);
            } catch (Exception pe) {}
        }
	}

    /**
     * Check the state of the network connection
     * 
     * @return True if there is a connection false if not
     */
    private boolean hasConnection()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        }
        if (!activeNetwork.isConnected()) {
            return false;
        }
        if (!activeNetwork.isAvailable()) {
            return false;
        }
        
        return true;
    }

    public void initConnection(){
    	Constants.NOXMPP_MESSAGE = false;
    	
    	if(!isListeningNetwork){
		     // register for network connectivity broadcasts  
        	 context.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));  
        	 isListeningNetwork = true;
    	}
    	
        if (!PreferencesHelper.getSyncked(context)) {
        	Log.e(TAG, "no sync available");
        	maybeStartReconnect();
			return;
		}
    	
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (null == activeNetwork || !activeNetwork.isAvailable()) {
			Log.e(TAG, "connection request, but no network available");
			return;
		}

		// verificando la conectividad a internet.
		if(!Globals.isInternetAvailable()){
			Log.e(TAG, "connection request, but no internet available");
			return;
		}
		
		if(!connect()){
			if(!PreferencesHelper.getSyncInicial(context))
            {
                Intent intentFail = new Intent();
                intentFail.setAction(ACTION_OFFLINE);
                context.sendBroadcast(intentFail);
            }
		}
    }

    public boolean isConnected(){
    	if(conn != null){
    		if ((conn.isConnected() && conn.isAuthenticated())){
        		return true;
        	}else{
        		return false;
        	}
    	}
    	
    	return false;
    }
    
    public boolean pingOk() {
		PingManager pingManager = PingManager.getInstanceFor(conn);
		boolean isPingOk = false;
		try {
			isPingOk = pingManager.pingMyServer();
		} catch (SmackException.NotConnectedException e) {
			Log.e("XMPPERROR", e.getMessage(), e);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		return isPingOk;
	}

    public static boolean isRunning(Context context) {
    	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	manager.getRunningServices(Integer.MAX_VALUE);
	    // El servicio siempre se considera en ejecucion.
	    return true;
	}
    
    public synchronized void clearConn()
	{
		try
        {
            Globals.nTry = 0;
            conn.disconnect();
            Globals.groupsUpdateTs = 0L;
        }
        catch (Exception e)
        {
            Log.e("XMPP ERROR", e.getMessage(), e);
        }
	}

    public void onDestroy()
    {    
        try
        {
            try
            {
                context.unregisterReceiver(mNetworkReceiver);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            isListeningNetwork = false;
            if (conn != null && conn.isConnected())
            {
                conn.disconnect();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        conf = null;
        Log.d(TAG, "XMPP Services Destroyed");
    }
    
    private void processBatchDelete(JsonBatchOperationResponse jsonResponse) 
    {
        
    	String[] contacts = jsonResponse.contacts.split(",");
    	int toNative = jsonResponse.toNative;
    	
    	SQLiteHelper sQLiteHelper = Globals.getDbManager(context);
    	for (String contact : contacts) {
    		try{
				synchronized (ContactsManager.class) {
					LxCard lxcard = sQLiteHelper.getContactWeb(contact);
		    		lxcard.deleteNative(context, toNative == 1 ? true : false);
		    		if (toNative == 0){
		    			lxcard.toNative = false;
						lxcard.setNumberAccounts(0);
						sQLiteHelper.updateContactAccount(lxcard);
		    		}
				}
	    	}catch(Exception e){
	    		Log.e(TAG, "Exception processBatchDelete : " +e.getMessage());
	    	}
		}	
	}
    
    private void processBatchUpdate(JsonBatchOperationResponse jsonResponse) {
    	
    	String[] contacts = jsonResponse.contacts.split(",");
    	int toNative = jsonResponse.toNative;
    	
    	SQLiteHelper sQLiteHelper = Globals.getDbManager(context);
    	for (String contact : contacts) {
	    	try{
	             synchronized (ContactsManager.class) {
	             		LxCard lxCard = sQLiteHelper.getContactWeb(contact);
	                 	
	                 	Globals.lastSearch = Constants.SEPARATOR;
	                 	
	                 	Integer idRawContact = lxCard.getIdRawContact();
	                 	if (!lxCard.toNative && toNative == 1){    					
	                 		lxCard.toNative = true;
	                 		Boolean added = false;
	                 		if (idRawContact != -1)
	                 		{
	                 		    added = ContactOperations.getAllContact(context
	                 		            .getContentResolver(),
	                 		            idRawContact.toString(),
	                 		            (LxCard) lxCard.clone(),
	                 		            false);
	                 		}
	                 		if (!added)
	                 		{
	                 		    lxCard.setIdRawContact(-1);
	                 		    ContactsManager.addContact(context, lxCard, false);
	                 		}
	                 		sQLiteHelper.updateContactAccount(lxCard);
						} else if (lxCard.toNative && toNative == 1) {						
							//ACTUALIZAMOS EL CONTACTO DE LA AGENDA
							Boolean added = false;
							if (idRawContact != -1)
                            {
                                added = ContactOperations.getAllContact(context
                                        .getContentResolver(),
                                        idRawContact.toString(),
                                        (LxCard) lxCard.clone(),
                                        false);
                            }
                            if (!added)
                            {
                                lxCard.setIdRawContact(-1);
                                ContactsManager.addContact(context, lxCard, false);
                            }
						}else if (lxCard.toNative && toNative == 0){						
								
							//ELIMINAMOS DE LA AGENDA EL CONTACTO NATIVO DE KYLOOK.
							lxCard.toNative = false;
							lxCard.setNumberAccounts(0);
							sQLiteHelper.updateContactAccount(lxCard);
							lxCard.deleteNative(context, false);
						}	    				
				}
	    	}catch(Exception e){
	    		Log.e(TAG, "Exception processBatchDelete : " +e.getMessage());
	    	}
    	}
	}
    	
	private void sendRecepcionOK(int messageId)
	{
        String mensaje = 6 + Constants.SEPARATOR + messageId + Constants.SEPARATOR
                + Globals.getGID(context);

        if (isConnected())
        {
            try
            {
                Message mensajeSingle = new Message(JidCreate.from(Constants.XMPP_SERVER_USER),
                        Message.Type.chat);
                mensajeSingle.setBody(mensaje);
                conn.sendStanza(mensajeSingle);
            }
            catch (Exception pe)
            {
                addMessageQueue(6, null, null, mensaje);
            }
        }
        else
        {
            addMessageQueue(6, null, null, mensaje);
        }
	}
	
    public void updateOnDeviceOnOff(boolean disactivate)
    {
        String safemode = disactivate ? "1" : "0";
        String mensaje = 32 + Constants.SEPARATOR + Globals.getUsername(context)
                + Constants.SEPARATOR + Globals.getGID(context) + Constants.SEPARATOR + safemode;
        if (isConnected())
        {
            try
            {
                Message mensajeSingle = new Message(JidCreate.from(Constants.XMPP_SERVER_USER),
                        Message.Type.chat);
                mensajeSingle.setBody(mensaje);
                conn.sendStanza(mensajeSingle);
            }
            catch (Exception pe)
            {
                addMessageQueue(32, -1L, null, mensaje);
            }
        }
        else
        {
            addMessageQueue(32, -1L, null, mensaje);
        }
    }

	private void updatePrivacitys(String JSON)
	{
	    ProfileHelper.getProfileAndVisibilities(context);
	}
	
    private void updateProfile(String JSON)
    {
        ProfileHelper.getProfileAndVisibilities(context);
    }
	
	@SuppressWarnings("unchecked")
	private void updateGroups(String JSON){
		
		ArrayList<JsonGroupXmppResponse> listJsonGroupResponse = new ArrayList<JsonGroupXmppResponse>();
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<JsonGroupXmppResponse>>(){}.getType();
		listJsonGroupResponse = (ArrayList<JsonGroupXmppResponse>) gson.fromJson(JSON, type);
		
		if (proccessUpdateGroups(listJsonGroupResponse)){
            Globals.groupsUpdateTs = System.currentTimeMillis();
        }
	}
	
    private Boolean proccessUpdateGroups(ArrayList<JsonGroupXmppResponse> listJsonGroupResponse)
    {
        Boolean somethingChanged = false;
        for (JsonGroupXmppResponse jsonGroupResponse : listJsonGroupResponse)
        {
            Integer kylookId = Integer.valueOf(jsonGroupResponse.id);
            GroupsDataSource groupsDataSource = new GroupsDataSource(context);
            GroupClass group = groupsDataSource.getGroupByIdWeb(kylookId);

            if (jsonGroupResponse.active != null)
            {
                if (jsonGroupResponse.active.equals("0") && group != null)
                {
                    // Eliminamos
                    try
                    {
                        groupsDataSource.deleteGroup(group);
                        somethingChanged = true;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if (jsonGroupResponse.active.equals("1"))
                {
                    try
                    {
                        Boolean changed = true;
                        if (group != null && group.getName() != null
                                && group.equals(jsonGroupResponse.name))
                        {
                            changed = false;
                        }
                        else if (group == null)
                        {
                            group = new GroupClass();
                            group.setId(-1);
                            group.setIdWeb(kylookId);
                        }
                        if (changed)
                        {
                            // Look for group modifications.
                            group.setName(jsonGroupResponse.name);
                            groupsDataSource.addOrUpdateGroup(group);
                            somethingChanged = true;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            
            if (jsonGroupResponse.contacts != null
                    && !jsonGroupResponse.contacts.isEmpty())
            {
                // Contactos a borrar o añadir.
                String[] contacts = jsonGroupResponse.contacts.split(",");
                List<Integer> contactsList = new ArrayList<Integer>();
                for (String contact : contacts)
                {
                    contactsList.add(Integer.valueOf(contact));
                }
                
                if (!contactsList.isEmpty())
                {
                    if (jsonGroupResponse.deleted == null)
                    {
                        groupsDataSource.addContactsToGroup(group, contactsList);
                        somethingChanged = true;
                    }
                    else
                    {
                        groupsDataSource.deleteContactsFromGroup(group, contactsList);
                        somethingChanged = true;
                    }
                }
            }
        }
        return somethingChanged;
    }

	private void deleteSettings(){
		onDestroy();
		ContactsManager.reiniciarApp(context);
	}

    private void deleteAllContacts()
    {
        synchronized (ContactsManager.class)
        {
            SQLiteHelper sQLiteHelper = Globals.getDbManager(context);
            List<LxCard> contacts = sQLiteHelper.getMyContacts(true);
            for (LxCard lxCard : contacts)
            {
                lxCard.deleteLocal(context);
            }
            contacts = sQLiteHelper.getMyContacts(false);
            for (LxCard lxCard : contacts)
            {
                lxCard.deleteLocal(context);
            }
        }
    }

    private synchronized void sincronizarEnCasoNecesario()
    {
        if (!PreferencesHelper.getSyncInicial(context))
        {
            if (! enableSinc)
            {
                if (cur != null) cur.close();

                Intent intent = new Intent();
                intent.setAction(Constants.XMPP_INTENT_ADD);
                intent.putExtra("ABORTED", true);
                context.sendBroadcast(intent);
            }
            else
            {
                PreferencesHelper.setContactosConfirmados(context, PreferencesHelper.getContactosConfirmados(context) + 1);
                Log.d(TAG, "Contactos Confirmados = " + PreferencesHelper.getContactosConfirmados(context) + ", Contactos Iniciales = " + PreferencesHelper.getContactosIniciales(context));
                int contactosConfirmados = PreferencesHelper.getContactosConfirmados(context);
                int contactosIniciales = PreferencesHelper.getContactosIniciales(context);

                if (Globals.allContactsSended && Globals.contactForConfirm.isEmpty())
                {
                    PreferencesHelper.setSyncIncial(context, true);
                }

                Intent intent = new Intent();
                intent.setAction(Constants.XMPP_INTENT_ADD);
                int porcentaje = (contactosIniciales == 0) ? 0 : (int) ( (float) contactosConfirmados / contactosIniciales * 100);

                if (porcentaje > 100 || (Globals.allContactsSended && Globals.contactForConfirm.isEmpty())) {
                    porcentaje = 100;
                }
                
                intent.putExtra("PORCENTAJE", porcentaje);

    			if ((Globals.allContactsSended && Globals.contactForConfirm.isEmpty()) || porcentaje == 100) {
    				PreferencesHelper.setSyncIncial(context, true);
    				context.sendBroadcast(intent);
    			}else{
    				context.sendBroadcast(intent);
    			}
            }
        }
    }
	

	public class DisconnectThreadAndReconnect implements Runnable {
		Intent intent;
		
		public DisconnectThreadAndReconnect(Intent intent){
			this.intent = intent;
		}
        public void run() {
            if (!PreferencesHelper.getSyncInicial(context))
            {
                Intent intentFail = new Intent();
                intentFail.setAction(Constants.XMPP_INTENT_ADD);
                intentFail.putExtra("CONNECTION_KO", true);
                context.sendBroadcast(intentFail);
            }
        }
    }

	
	public void sinchronize(){
		threadSinchronize = new Thread() {
			public void run() {
				enableSinc = true;
				
				int nContact = 0;
				Globals.isLogout = false;
				cur = getAllContacts();
				if(cur != null && cur.getCount() != 0) {
					int currentCursorPosition = cur.getPosition();
					ArrayList<Integer> tmpList = new ArrayList<Integer>();
					ArrayList<Integer> excludedList = new ArrayList<Integer>();
					try {
						ArrayList<JsonContactsAccountsResponse> accountsList = new ArrayList<JsonContactsAccountsResponse>();
						while(cur.moveToNext()) {
							String aux = null;
							
							int contactId = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID));
							
							if(tmpList.contains(contactId) || excludedList.contains(contactId)){
								continue;
							}
							
							aux = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName._ID));
							Account account = ContactOperations.getContactAccount(context.getContentResolver(), aux);
							
							Boolean isSim = false;
							
							if (account != null){
								Boolean found = false;
								String accountName = account.name;
								String accountType = account.type;								
								for(int i = 0; i < accountsList.size(); i++){
									JsonContactsAccountsResponse currentAccount = accountsList.get(i);
									if (currentAccount.account.equals(accountName) && currentAccount.type.equals(accountType))
									{
										found = true;
										currentAccount.contacts++;
										accountsList.set(i, currentAccount);
									}
								}
								if (!found)
								{
									accountsList.add(new JsonContactsAccountsResponse(accountName, 1, accountType));
								}

								if (Globals.isSimAccount(accountType)){
									isSim = true;
									if (Globals.readFromSim == null){ // Preguntar al boss.
										String simStatus = SoapServices.getSimStatus(Globals.getUsername(context), Globals.getPassword(context), Globals.getGID(context), context);
										if(simStatus != null && simStatus.equals("1")){ // Ya ha sido un líder
											Globals.readFromSim = false;
										}else{
											Globals.readFromSim = true;
										}										
									}
								}
							}
							
							if((account != null && account.type != null && account.type.equals("com.google") && ContactOperations.isUnassigned(context.getContentResolver(), contactId)) || (Globals.readFromSim != null && isSim && !Globals.readFromSim) ){        																							
								excludedList.add(contactId);
							}else{
								tmpList.add(contactId);
							}
							
							Intent intentADD = new Intent();
			                intentADD.setAction(Constants.XMPP_INTENT_ADD);
			                
							String statusStr = context.getString(R.string.analizing_contacts) + " " + tmpList.size();
								
							if(!excludedList.isEmpty()){
								statusStr +=" ("+context.getString(R.string.excluded)+ ": "+excludedList.size()+")";
							}
			                
			                intentADD.putExtra("STATUS", statusStr);
			                
			                context.sendBroadcast(intentADD);
						}
						if (!accountsList.isEmpty()){
							try {
								 SoapServices.setDeviceContactsAccounts(context, Globals.getUsername(context), Globals.getPassword(context), accountsList);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch(Exception e){
						e.printStackTrace();				
					}
					
					nContact = tmpList.size();
					cur.moveToPosition(currentCursorPosition);
                    PreferencesHelper.setContactosIniciales(context, nContact);

                    if (nContact > 0)
                    {
                        sinchronizeNext(nContact, excludedList);
                    }
				}
				
				if(nContact == 0){
					Globals.allContactsSended = true;
					sincronizarEnCasoNecesario();
				}
			}
		};
		threadSinchronize.start();
	}
	
	public void abortSinchronize(){
		enableSinc = false;
	}
	
	private Cursor getAllContacts()
	{
		String accountType = PreferencesHelper.getAccountType(context);
		String accountName = PreferencesHelper.getAccountName(context);
		
		String[] PROJECTION = new String[] {ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE};
		
	    String excludeLocalSelection  = null;	    
	    List<String> excludeArgs = new ArrayList<String>();
	    String localSelection = ContactsManager.getLocalSelection(context);
	    ArrayList<JsonAccountResponse> lMasterAccounts;
	    lMasterAccounts = ContactsManager.getMasterAccounts(context);
	    for (JsonAccountResponse jsonAccountResponse : lMasterAccounts)
        {
	        String currentAccount = jsonAccountResponse.account;
  	        if("0".equals(jsonAccountResponse.flag)){	
  	        	if (excludeLocalSelection == null)
  	  	        {
  	  	            excludeLocalSelection = ContactsContract.RawContacts.ACCOUNT_NAME + " <> ?";
  	  	        }
  	  	        else
  	  	        {
  	  	            excludeLocalSelection += " AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " <> ?";
  	  	        }  
  	        	excludeArgs.add(String.valueOf(currentAccount));
  	        }
        }
	    
		String selection = "";
		if(excludeLocalSelection != null)
			selection = ContactsContract.RawContacts.DELETED + " <> 1 AND (" + excludeLocalSelection + ")";
		else
			selection =  ContactsContract.RawContacts.DELETED + " <> 1";		
		
		ContentResolver resolver = context.getContentResolver();

		return resolver.query(ContactsContract.RawContacts.CONTENT_URI, PROJECTION, selection, excludeArgs.toArray(new String[excludeArgs.size()]), ContactsContract.RawContacts.CONTACT_ID + " ASC");		
	}

	private Cursor getAllContactsV1()
	{
		String accountType = PreferencesHelper.getAccountType(context);
		String accountName = PreferencesHelper.getAccountName(context);
		
		String[] PROJECTION = new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE};
		
		String localSelection = ContactsManager.getLocalSelection(context);
		String selection = localSelection + " OR " + ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL OR " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = NULL"; 
		
		
		if(Constants.MULTIACCOUNTS)
			selection = ContactsContract.RawContacts.DELETED + " <> 1";
		else{
			if(accountType != null)
				selection = selection.trim().equals("")?(ContactsContract.RawContacts.ACCOUNT_NAME + " = '" + accountName + "' AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = '" + accountType + "' AND " + ContactsContract.RawContacts.DELETED + " <>1"):("((" + ContactsContract.RawContacts.ACCOUNT_NAME + " = '" + accountName + "' AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = '" + accountType + "') OR (" + selection + ")) AND " + ContactsContract.RawContacts.DELETED + " <>1");		
			else{
				String auxSelection = ContactsManager.getLocalSelection(context);
				selection = auxSelection.trim().equals("")?ContactsContract.RawContacts.DELETED + " <>" + "1":(auxSelection + " AND " + ContactsContract.RawContacts.DELETED + " <>1");		
			}
		}
		
		ContentResolver resolver = context.getContentResolver();

		Cursor cur = resolver.query(ContactsContract.RawContacts.CONTENT_URI, PROJECTION, selection, null, null);		
		
		return cur;
	}
	
	public void sinchronizeNext(Integer totCon, ArrayList<Integer> excludedList){
		ContentResolver cr = context.getContentResolver();
		List<String> listMessagesBoss = new ArrayList<String>();

		int nContact = 0;
		// Contactos acumulados en el lote actual.
		int lotCount = 0;
		
		String currentDisplayName = "";
		LxCard lxCard = new LxCard();
		ArrayList<InfoAccount> infoAccounts = new ArrayList<InfoAccount>();
		boolean contactChanged = false;
		boolean endsList = false;
		
		// Cargar la imagen desde los lotes.
		Bitmap bitmap = null;
		
		boolean moreRows = cur.moveToNext();
		int idContact;
		int lastIdContact = -1;
		String _id;
		
		long readTime = 0;
		long writeTime = 0;

		while (moreRows)
		{
			try{
				idContact = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID));
				
				if(excludedList.contains(idContact)){
					Log.d("KYLOOK", "CONTACTO EXCLUIDO: "+idContact);
				}else{
					// Fin de la ejecución.
					if(!enableSinc){
						
						if(cur != null)
							cur.close();
						
						Intent intent = new Intent();
						intent.setAction(Constants.XMPP_INTENT_ADD);
						intent.putExtra("ABORTED", true);
						context.sendBroadcast(intent);
						return;
					}
					
					_id = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName._ID));

					// Cambio de contacto (o fin de la lista): damos de alta el contacto acumulado.
					if (idContact != lastIdContact || endsList) {
						if (lastIdContact != -1){
							if (!lxCard.unassigned) {
								boolean pictureSaved = false;
								int accountIdContact = lxCard.getAccountRawId();
								lxCard.toNative = true;
								int sizeTmp = 0;
								
								try {
									String tmpDisplayName = lxCard.getDisplayName();
									ArrayList<InfoAccount> addedAccounts = new ArrayList<InfoAccount>();
									
									for (InfoAccount infoAccount : infoAccounts) {
										if (!ContactsManager.isValidAccount(infoAccount.getAccountName(), infoAccount.getAccountType(), context)) {
											// Cuenta no valida: solo se actualiza el nombre si difiere.
											if (!infoAccount.displayName.equals(tmpDisplayName)) {
												ContactsManager.updateNamesSecondaryAccount(context, lxCard, infoAccount, null);
											}
											continue;
										}
										
										boolean alreadyExists = false;
										for (InfoAccount infoAccountAux : addedAccounts) {
											if (infoAccountAux.getAccountName().equals(infoAccount.getAccountName()) 
													&& infoAccountAux.getAccountType().equals(infoAccount.getAccountType())) {
												alreadyExists = true;
												if (infoAccount.getAccountIdContact() != infoAccountAux.getAccountIdContact()){
													List<InfoAccount> infoAccountsAux = new ArrayList<InfoAccount>();
													infoAccountsAux.add(infoAccount);
													ContactsManager.deleteContactSecondariesContactsAll(context, infoAccountsAux);
												}
												break;
											}								
										}								

										if (!alreadyExists) {
											sizeTmp++;
											
											if (sizeTmp == 1) {
												accountIdContact = infoAccount.getAccountIdContact();
												
												lxCard.setAccountType(infoAccount.getAccountType());
												lxCard.setAccountName(infoAccount.getAccountName());
												lxCard.setAccountRawId(accountIdContact);
												lxCard.setNumberAccounts(1);
												Globals.getDbManager(context).addOrUpdateContact(lxCard);
											}else{
												Globals.getDbManager(context).addContactExtraAccount(lxCard, infoAccount);										
											}										
											addedAccounts.add(infoAccount);
										}
									}
									
									if (sizeTmp == 0) {
										lxCard.setAccountType("com.kylook.account");
										lxCard.setAccountName(Globals.getUsername(context));
										lxCard.setAccountContactVersion(0);
										lxCard.setAccountRawId(0);
										lxCard.setNumberAccounts(0);
										Globals.getDbManager(context).addOrUpdateContact(lxCard);
									} else if (sizeTmp > 1) {
										lxCard.setNumberAccounts(sizeTmp);
										Globals.getDbManager(context).updateNumberAccounts(lxCard.getId(), sizeTmp);
									}
								} catch (CursorIndexOutOfBoundsException e) {
									throw e;
								} catch (Exception e) {
									if (cur != null)
										cur.close();
									e.printStackTrace();
									Log.e("KCODE", e.getMessage());
									return;
								}
								
								if (bitmap != null){
									boolean saved = StorageHelper.savePicture(context, "contact"
											+ Integer.toString(lxCard.getId()),
											bitmap,
											StorageHelper.MODE.INTERNAL);
									pictureSaved = true;
									if(!saved && cur != null){
										cur.close();
										return;
									}
									bitmap = null;
								}
								
								try {
									ContactsManager.addContact(context, lxCard, false);
									ContactsManager.aggregateContacts(context, lxCard.getIdRawContact(), accountIdContact);
									if (contactChanged || (sizeTmp > 1 && pictureSaved)) {
										for (InfoAccount secondaryAccount : lxCard.getAccounts(context)) {
											ContactsManager.updateContactSecondaryAccount(context, lxCard, secondaryAccount, null);
										}
									}
								} catch (DeletedAccountException e) {
									e.printStackTrace();
								}
								
								Log.d("Kylook Debug", "Alta contacto Sync");
								anadirAltaInicial(listMessagesBoss, lxCard);
								lotCount++;
								if(lotCount == Constants.MAX_TAM_LOTE_INIT){
									lotCount = 0;
									addBatchOperation(listMessagesBoss);
									listMessagesBoss.clear();
								}							
								nContact++;
							}
							
							Intent intent = new Intent();
							intent.setAction(Constants.XMPP_INTENT_ADD);
							if (Globals.allContactsSended && Globals.contactForConfirm.isEmpty()) {
								intent.putExtra("PORCENTAJE", 100);
							} else {
								intent.putExtra("STATUS", context.getString(R.string.loading_contacts) + " " + nContact + "/" + totCon);
							}
							context.sendBroadcast(intent);
						}

						contactChanged = false;
						currentDisplayName = ContactsManager.getCurrentDisplayName(idContact, context);
						lxCard = new LxCard();
						lxCard.setAccountRawId(-1);
						infoAccounts = new ArrayList<InfoAccount>();
						bitmap = null;
				    }
					
					if (endsList){
						break;
					}
					
					LxCard lxCardTemp = new LxCard();
					ContactOperations.getAllContact(cr, _id, lxCardTemp, true);
					boolean hasPhoto = false;
					boolean firstAccount = lxCard.getAccountRawId() == -1;

					if (firstAccount || !lxCard.isHasImage()) {
						bitmap = ContactOperations.getPhoto(cr, _id);
						if (bitmap != null){ 
							lxCardTemp.setHasImage(true);
							hasPhoto = true;
						}
					}
					if (!hasPhoto && !lxCardTemp.hasData()){
						lxCardTemp.deleteLocal(context);
						Log.d("Kylook/ContactsManager", "OMITIENDO CONTACTO VACIO O SIN GRUPOS!"); 
					}else{
						if (firstAccount){
							lxCard = (LxCard) lxCardTemp.clone();
						}

						// Unimos las cuentas del contacto.
						int accountRawId = Integer.parseInt(_id);
						
						int version = 0;
						try
						{
							version = cur.getInt(cur.getColumnIndex(ContactsContract.RawContacts.VERSION));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						Account account = ContactOperations.getContactAccount(cr, _id);
						if (account == null)
						{
							account = new Account("null", "null");
						}
						
						InfoAccount infoAccount = new InfoAccount(account.name, account.type, accountRawId, version);
						
						if (ContactOperations.isSynced(account.type, _id, cr)) {
							infoAccount.displayName = lxCardTemp.getDisplayName();
							infoAccounts.add(infoAccount);
							lxCardTemp.setAccountRawId(accountRawId);

							if (!firstAccount) {
								LxCard lxCardWithRepetitions = (LxCard) lxCard.clone();
								lxCardTemp = lxCard.mergeWithoutRepetitions(lxCardTemp, false);
								lxCardTemp.setAccountName(account.name);
								lxCardTemp.setAccountType(account.type);
								if (!lxCardTemp.getDisplayName().equals(currentDisplayName)){ // Arreglar el bug de displayName
									if (lxCardWithRepetitions.getDisplayName().equals(currentDisplayName))
									{
										lxCardTemp.setPrefix(lxCardWithRepetitions.getPrefix());
										lxCardTemp.setFamilyName(lxCardWithRepetitions.getFamilyName());
										lxCardTemp.setName(lxCardWithRepetitions.getName());
										lxCardTemp.setSecondName(lxCardWithRepetitions.getSecondName());
										lxCardTemp.setNameExt(lxCardWithRepetitions.getDisplayName());
										lxCardTemp.setSufix(lxCardWithRepetitions.getSufix());
									}
								}
								if (!contactChanged && !lxCardTemp.toXML(context, false).equals(lxCard.toXML(context, false))){
									contactChanged = true;
									lxCard = lxCardTemp;
								}
							} else {
								lxCard = (LxCard) lxCardTemp.clone();
								lxCard.setAccountType(account.type);
								lxCard.setAccountName(account.name);
							}
							// Unimos la imagen del contacto.
							if (firstAccount || !lxCard.isHasImage()){
								lxCard.setHasImage(lxCardTemp.isHasImage());
								lxCard.setImage(lxCardTemp.getImage());
								lxCard.setImageEncoding(lxCardTemp.getImageEncoding());
								lxCard.setImageType(lxCardTemp.getImageType());
							}
						}
						lastIdContact = idContact;
					}
				}
				
				// Avanzamos el cursor; la ultima fila se vuelve a procesar para dar de alta el contacto pendiente.
				if(!cur.isLast()){
					cur.moveToNext();
				}else{
					endsList = true;
					if(excludedList.contains(idContact)){
						moreRows = false;
					}
				}
				
			} catch (CursorIndexOutOfBoundsException e) {
				moreRows = false;
			}
		}

		Log.d("Kylook Debug", "TIEMPO MEDIO Lectura en cuenta Kylook: "	+ readTime + "ms");
		Log.d("Kylook Debug", "TIEMPO MEDIO Escritura en cuenta Kylook: "+ writeTime + "ms");

		if (listMessagesBoss.size() > 0) {
			addBatchOperation(listMessagesBoss);
			listMessagesBoss.clear();
		}
		
		Globals.allContactsSended = true;
		
		if(cur != null)
			cur.close();		
	}

	private void devolverMensajeError(String[] params){
		if(params.length > 1){
			try{
				int recepcionId = Integer.parseInt(params[1]);
				sendRecepcionOK(recepcionId);
			} catch (NumberFormatException e) {}
			sendReportError(1, "Mensaje de tipo: " + params[0] + " e ID = " + params[1] + " con número de parámetros incorrecto.");
		}
	}
	
	/**
	 * Añadir a la lista el alta inicial como operacion.
	 * @param listMessagesBoss
	 * @param lxCard
	 */
	private void anadirAltaInicial(List<String> listMessagesBoss, LxCard lxCard)
	{
	    lxCard.setVersion(Utils.getEuropeMadridTimestamp());
		String USER = Globals.getUsername(context);
		String mensajexml = 1 + Constants.SEPARATOR + USER + Constants.SEPARATOR	+ Globals.getGID(context)
				            + Constants.SEPARATOR + lxCard.getId() + Constants.SEPARATOR + lxCard.toXML(context, true);
		listMessagesBoss.add(mensajexml);
		if (!Globals.contactForConfirm.contains(lxCard.getId())) {
			Globals.contactForConfirm.add(lxCard.getId());
		}
	}
	
	/**
	 * Encolamos el packet que se acaba de enviar, en caso de que la conexion xmpp se corte
	 * el mensaje se enviara la proxima vez que se levante la conexion.
	 * @param id
	 * @param packet
	 */
	public void enqueuePacketSended(int id, Message packet){
		Peticion peticion = new Peticion(packet);
		peticion.id = id;
		queueDataSource.addMessageSended(peticion);
	}
	
	public void removePacketSended(String id){
		queueDataSource.deleteMessageSended(id);
	}
	
	public void dispatchPendingMessagesSended()
    {
		if (!isConnected()){ 
			return;
		}
			
        List<Peticion> peticiones = queueDataSource.getMessagesSendeds();
        for (Peticion pet : peticiones)
        {
        	checkComunication();
        	if(pet.count + 1 > 4){
        		sendReportError();
        		queueDataSource.deleteMessageSended(String.valueOf(pet.id));
        	}
            try
            {
            	queueDataSource.updateSendedMessage(String.valueOf(pet.id), pet.count + 1);
                conn.sendStanza(pet.getPacket());
            }
            catch (Exception e) { 
            	return;
            }
        }
    }

    public class myPacketListener implements StanzaListener
    {
        @Override
        public void processStanza(Stanza paquete) {
        	Message mensaje;
			try{
        		mensaje = (Message) paquete;
        	}catch(ClassCastException cc){
        		Log.d("Kylook/ContactsManager", "omitiendo paquete de presencia");
        		return;
        	}
            
        	if(Globals.isLogout)
                return;
        	
            if (mensaje != null && mensaje.getBody() != null)
            {
                String message = mensaje.getBody().toString();
                String[] params = message.split(Constants.SEPARATOR);
                
				if(params == null || params.length <= 0)
					return;
				
				int operation = -1;
				try{
					operation = Integer.parseInt(params[0]);
				}catch (NumberFormatException e){
					Log.e(TAG, "Format operation Exception: " + e.getMessage());
					return;
				}
				
                switch (operation)
                {
                    case 0://ERROR MESSAGE
                        Log.d(TAG, "ERROR MESSAGE XMPP");
                        if(params.length != 3)
                        	return;
                        String idMessage = params[2];
                        Log.e(TAG, "ERROR MESSAGE XMPP WITH ID = " + idMessage + ".");
                        break;
                    case 4: // Contacto Subido
                        Log.d(TAG, "Contacto Subido");
                        if(params.length != 4 && params.length != 3){
                        	devolverMensajeError(params);
                        }else{
                        	// limpia de la cola el packet enviado, se supone que todo anduvo ok.
                        	removePacketSended(params[3]);
                        	contactoOK(params);
                        }
                        Globals.lastSearch = Constants.SEPARATOR;
                        break;
                        
                    case 5: // Alta/Modificar Contacto Web
                        int web = Integer.parseInt(params[3]);
                        if (web == 0){
                            Log.d(TAG, "Nuevo Contacto Web");
                            altaContactoWeb(params);
                        }
                        else
                        {
                            Log.d(TAG, "Modificado Contacto Web");
                            modificadoContactoWeb(params);
                        }
                        break;
                    case 8: // Eliminar Contacto Web
                        Log.d(TAG, "Baja Contacto Web");
                        bajaContactoWeb(params);
                        break;
                    case 7: // Modificar Contaco Web
                        Log.d(TAG, "Modificado Contacto Web");
                        modificadoContactoWeb(params);
                        break;
                    case 12: // Devolver Id referente a contacto existente.
                        Log.d(TAG, "Contacto Ya existente");
                        if(params.length != 4){
                        	devolverMensajeError(params);
                        }else{
                        	devolverId(params);
                        }
                        Globals.lastSearch = Constants.SEPARATOR;
                        break;
                    case 14: // Privacitys
                        int recepcionIdPrivacitys = 0;
                        try
                        {
                        	if(params.length > 1){
                        		recepcionIdPrivacitys = Integer.parseInt(params[1]);
                        		sendRecepcionOK(recepcionIdPrivacitys);
                        	}
                        	
                        }
                        catch (NumberFormatException e)
                        {
                        	break; // No sigo si no ponen numero.
                        }    
                        if(params.length != 3)
                        	break;
                        
                        String json = params[2];
                        updatePrivacitys(json);
                        break;
                    case 15: // Profile
                        int recepcionIdProfile = 0;
                        try
                        {
                            if(params.length > 1){
                                recepcionIdProfile = Integer.parseInt(params[1]);
                                sendRecepcionOK(recepcionIdProfile);
                            }
                            
                        }catch (NumberFormatException nfe){
                        	break; // No sigo si no ponen numero.
                        }
                        if(params.length != 4)
                        	break;
                        
                        String profileCategoryId = params[3];
                        updateProfile(profileCategoryId);
                        break;
                    case 16: // Groups
                        int recepcionIdGroups = 0;
                        try
                        {
                            if(params.length > 1){
                                recepcionIdGroups = Integer.parseInt(params[1]);
                                sendRecepcionOK(recepcionIdGroups);
                            }
                            
                        }catch (NumberFormatException nfe){
                        	break; // No sigo si no ponen numero.
                        }    
                        
                        if(params.length != 3)
                        	break;
                        updateGroups(params[2]);
                        break;
                    case 17: // DEVICE OPERATION
                        Log.d(TAG, "DEVICE OPERATION");
                        if (params.length != 3)
                        {
                            return;
                        }
                        int groupID;
                        int operso;
                        try
                        {
                            groupID = Integer.parseInt(params[1]);
                            operso = Integer.parseInt(params[2]);
                            if (operso == 1)
                            {
                                Globals.isLogout = true;
                                ContactsManager.deleteAllContacts(context);
                            }
                            if (operso == 0 || operso == 1)
                            {
                                Globals.isLogout = true;
                                String messageRespuesta = 30 + Constants.SEPARATOR + groupID
                                        + Constants.SEPARATOR
                                        + new Timestamp((new Date()).getTime()).toString()
                                        + Constants.SEPARATOR + operso + Constants.SEPARATOR
                                        + Globals.getGID(context);

                                Message mensajeRespuesta = new Message(JidCreate
                                        .from(Constants.XMPP_SERVER_USER), Message.Type.chat);
                                mensajeRespuesta.setBody(messageRespuesta);
                                try
                                {
                                    if (isConnected())
                                    {
                                        conn.sendStanza(mensajeRespuesta);
                                        
                                        final PingManager pingManager = PingManager.getInstanceFor(conn);
                                        pingManager.setPingInterval(100000);
                                        
                                        conn.disconnect();
                                    }
                                }
                                catch (Exception pe)
                                {
                                    addMessageQueue(30, null, null, messageRespuesta);
                                }
                                if (operso == 1)
                                    SoapServices.logout(context,
                                            Globals.getUsername(context),
                                            Globals.getPassword(context));
                                deleteSettings();
                            }
                        }
                        catch (NumberFormatException nfe)
                        {
                            return; // No sigo si no ponen numero.
                        }
                        catch (Exception e)
                        {
                            return;
                        }
                        break;
                    case 18: // HABILITAR/DESHABILITAR LA SINCRO.
                        Log.d(TAG, "DEVICE OPERATION");
                        if(params.length != 3)
                        	break;
                        try{
    	                    groupID = Integer.parseInt(params[1]); 
    	                    operso = Integer.parseInt(params[2]); 
    	                    
    	                    String messageRespuesta = 31 + Constants.SEPARATOR + groupID + Constants.SEPARATOR + (new Date()).toString() + Constants.SEPARATOR + operso + Constants.SEPARATOR + Globals.getGID(context);
    				  
    	                    if(isConnected()){
                        		try {
        	                    	Message mensajeRespuesta = new Message(JidCreate.from(Constants.XMPP_SERVER_USER), Message.Type.chat);
        	                    	mensajeRespuesta.setBody(messageRespuesta);
        	                    	conn.sendStanza(mensajeRespuesta);
        	                    } catch (Exception pe) {
        	                        addMessageQueue(31, null, null, messageRespuesta);
        	                    }
                        	}else{
                        		addMessageQueue(31, null, null, messageRespuesta);
                        	}
    	                    
    	                    if(operso == 0){
    	                    	Globals.newNotification = true;
    	                    }
    	                    
                            Constants.NOXMPP_MESSAGE = false;
    	                    
    	                    Globals.nTry = 0;
    	                    
    	                	stopSyncWithDevice(operso);
                        }catch(NumberFormatException nfe){
                        	break; // No sigo si no ponen numero.
                        }
                        
                        break;
                    case 19: //PIDE ACTUALIZAR LAS SOLICITUDES
                        Log.d(TAG, "REQUEST UPDATE");
                        try
                        {
                            if(params.length > 1){
                                int recepcionId = Integer.parseInt(params[1]);
                                sendRecepcionOK(recepcionId);
                            }
                            if (params.length != 3)
                            {
                                break;
                            }
                            int typ = Integer.parseInt(params[2]);
                            if (typ == 1 || typ == 2)
                            {
                                notifyNewsRequests(typ);
                            }
                        }catch(NumberFormatException nfe){
                        	break; // No sigo si no ponen numero.
                        }
                        

                        break;
                    case 31:// UPDATE SAFEMODE MESSAGE
                        try
                        {
                            if(params.length > 1){
                                int recepcionId = Integer.parseInt(params[1]);
                                sendRecepcionOK(recepcionId);
                            }
                            
                        }catch(NumberFormatException nfe){
                        	break; // No sigo si no ponen numero.
                        }                    
                        if(params.length != 4)
                        	break;
                        
                        String safemodeStatus = params[3];
                        if (safemodeStatus.equals("1")){
                    		((XMPPService)context).restartXMPP();
                    	}
                        break;
                    case 40: // CHANGE PASSWORD
                        Log.d(TAG, "PASSWORD CHANGED");
                        if(params.length != 3)
                        	break;
                        try{
                            int code = Integer.parseInt(params[1]);
                            String newPassword = params[2];
                            String password = 41 + Constants.SEPARATOR + code + Constants.SEPARATOR + newPassword + Constants.SEPARATOR + Globals.getGID(context);
                            // si hay conexion continuamos sigue la sincronizacion
                            if(isConnected()){
                            	try{
        	                    	mensaje = new Message(JidCreate.from(Constants.XMPP_SERVER_USER), Message.Type.chat);
        	                    	mensaje.setBody(password);
        	                    	conn.sendStanza(mensaje);
        	                    	
        	                    	Globals.setPassword(context, newPassword);
            	        		} catch (Exception pe) {}
                            }
                        }catch(NumberFormatException nfe){
                        	break; // No sigo si no ponen numero.
                        }
                        break;
                    case 42: // GET NEW KCODES
                        Log.d(TAG, "KCODES CHANGED");
                        if(params.length != 3)
                            break;
                        try
                        {
                            Integer.parseInt(params[1]);
                            
                            String json2 = params[2];
                            String kCodesAck = 6 + Constants.SEPARATOR + params[1]
                                    + Constants.SEPARATOR + Globals.getGID(context);

                            // si hay conexion continuamos sigue la sincronizacion
                            if(isConnected()){
                                try{
                                    mensaje = new Message(JidCreate.from(Constants.XMPP_SERVER_USER), Message.Type.chat);
                                    mensaje.setBody(kCodesAck);
                                    conn.sendStanza(mensaje);
                                    
                                    ArrayList<JsonKCodeResponse> listJsonKCode;
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<ArrayList<JsonKCodeResponse>>(){}.getType();
                                    listJsonKCode = (ArrayList<JsonKCodeResponse>) gson.fromJson(json2, type);
                                    
                                    ProfileClass profileClone = Globals.getMyProfileClone(context);
                                    profileClone.processUpdateKcodes(listJsonKCode, context);
                                } catch (Exception pe) {}
                            }
                        }catch(NumberFormatException nfe){
                            break; // No sigo si no ponen numero.
                        }
                        break;
                    case 50://NOTIFICATION
                        Log.d(TAG, "MESSAGE RECEIVED");
                        if(params.length != 3)
                        	return;
                        
                        int notificationID = Integer.parseInt(params[1]);
                        String JSONReceived = params[2];
                        
                        String type = "ERROR";
                        try{
                            Gson gson = new Gson();
                            Type jsonMessageType = new TypeToken<JsonMessage>(){}.getType();
                            JsonMessage jsonMessage = (JsonMessage) gson.fromJson(JSONReceived, jsonMessageType);
                            if (jsonMessage != null)
                            {
                                type = jsonMessage.type;
                                if ("GETUSERFEEDBACK_MAIN".equals(jsonMessage.type)){
                                	PreferencesHelper.setBossFeedback(context, true);
                        			break;
                                }

                                SQLiteHelper sQLiteHelper = Globals.getDbManager(context);
                                Integer idNotification = SQLiteOperations
                                        .getNoticationIdByMessage(jsonMessage.message,
                                                sQLiteHelper.getDB());
                                
                                Long miliDate = System.currentTimeMillis();
                                if (jsonMessage.date != null) {
									try {
										miliDate = jsonMessage.date.getTime();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
                                Integer newIdNotification = SQLiteOperations.addOrUpdateNotification(idNotification,
                                        jsonMessage.title,
                                        jsonMessage.message,
                                        jsonMessage.type,
                                        miliDate,
                                        KylookNotification.STATUS_NEW,
                                        sQLiteHelper.getDB());
                                if (idNotification == -1)
                                {// NO ESTABA ENTINCES, NUEVA NOTIFICACIÓN
                                    Globals.refreshMainCounters = true;
                                    NotificationCompat.Builder mBuilder =
                                            new NotificationCompat.Builder(context)
                                            .setSmallIcon(R.drawable.icon_kylook)
                                            .setContentTitle(jsonMessage.title)
                                            .setContentText(Html.fromHtml(jsonMessage.message));
                                    Intent resultIntent = new Intent(context, NotificationsWebviewActivity.class);

                                    resultIntent.putExtra("id", newIdNotification);
                                    mBuilder.setAutoCancel(true);

                                    Globals.newNotification = true;
                                    PendingIntent resultPendingIntent =
                                            PendingIntent.getActivity(context,
                                                    0,
                                                    resultIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
                                    mBuilder.setContentIntent(resultPendingIntent);
                                    NotificationManager mNotificationManager =
                                            (NotificationManager) context
                                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                                    // It mBuilds the notification and issues it.
                                    mNotificationManager.notify(R.string.app_name,
                                            mBuilder.getNotification());
                                }
                            }
                        } catch(Exception e)
                        {
                            Log.d(TAG, "Error parseando mensaje: " + e.getMessage());
                        } finally {
                            
                            String responseJSON = 51 + Constants.SEPARATOR + notificationID
                                    + Constants.SEPARATOR + type;

                            // si hay conexion continuamos sigue la sincronizacion
                            if(isConnected()){
                                try{
                                    mensaje = new Message(JidCreate.from(Constants.XMPP_SERVER_USER), Message.Type.chat);
                                    mensaje.setBody(responseJSON);
                                    conn.sendStanza(mensaje);
                                } catch (Exception pe) {
                                    addMessageQueue(51, null, null, responseJSON);
                                }
                            }else{
                                addMessageQueue(51, null, null, responseJSON);
                            }
                        }
                        break;
                    case 61:// OPERACION BATCH OK.
                        String mensajexml = 6 + Constants.SEPARATOR + params[1]
                                + Constants.SEPARATOR + Globals.getGID(context);
                        // si hay conexion continuamos sigue la sincronizacion
                        if (isConnected())
                        {
                            try
                            {
                                mensaje = new Message(JidCreate
                                        .from(Constants.XMPP_SERVER_USER), Message.Type.chat);
                                mensaje.setBody(mensajexml);
                                conn.sendStanza(mensaje);

                            }
                            catch (Exception pe)
                            {
                                addMessageQueue(6, null, null, mensajexml);
                            }
                        }
                        else
                        {
                            addMessageQueue(6, null, null, mensajexml);
                        }
                        BatchOperationDataSource.setSended(context, false);
                        Log.d(TAG, "Batch operation con id = " + params[3] + " terminado.");
                        batchOperationsDS.deleteBatchOperation(Long.valueOf(params[3]));

                        sendNextBatchOperation();
                        break;
                    case 62:// RESULTADO DE BATCH OPERATION
                    	int id = Integer.valueOf(params[1]);
                    	sendRecepcionOK(id);
                    	String json62 = params[2];
                    	Gson g62 = new Gson();
                    	Type type62 = new TypeToken<JsonBatchOperationResponse>(){}.getType();
    					JsonBatchOperationResponse jsonResponse = g62.fromJson(json62, type62);
    					
    					if(jsonResponse.operation==0){
    						processBatchDelete(jsonResponse);
    					}
    					if(jsonResponse.operation==1){
    						processBatchUpdate(jsonResponse);
    					}
                    	break;
                    case 65: // MASTER ACCOUNTS

                        ArrayList<JsonAccountResponse> lAccounts;
                        Gson gson = new Gson();
                        Type typeAc = new TypeToken<ArrayList<JsonAccountResponse>>() {}
                                .getType();
                        lAccounts = (ArrayList<JsonAccountResponse>) gson
                                .fromJson(params[3], typeAc);

                        ContactsManager.setMasterAccounts(lAccounts);

                        break;
                        default:
                    
                    	break;
                }                
            }
        }
    }
    
    private void notifyNewsRequests(int typ)
    {
        if (typ == 1)
        {
            PreferencesHelper.setRequestDialogShow(context, true);
            Intent i = new Intent();
            i.setAction(ACTION_NEWREQUEST);
            context.sendBroadcast(i);

            // update counters and such on start activity.
            Globals.refreshMainCounters = true;
        }
    }

	private void maybeStartReconnect() 
    {
		// Actualmente no hace nada.
    }
	
	public class ReconnectRunnable implements Runnable
    {
        @Override
        public void run() {
            Log.d(TAG, "Intentando volver a conectar...");
            Globals.nTry = 0;

            if (!PreferencesHelper.getSyncked(context))
            {
                Log.d(TAG, "Checkeando si la sinc XMPP está activada...");
                String estado = Globals.getCurrentDeviceActive(context, false);
                if (estado != null && estado.equals("1"))
                {
                    Log.d(TAG, "La sync XMPP está activa");
                    PreferencesHelper.setSyncked(context, true);
                }
            }

            XMPPOperationsAsync.this.initConnection();
        }
    }
	
	private String checkComunication(){
		String statusReponseText = "OK";
		// SOLO CHEQUEO DESPUES DE LA SINC INICIAL. 
		if(!PreferencesHelper.getSyncInicial(context)){
			return statusReponseText;
		}
		JsonComStatusResponse status = null;
		
		try {
			status = SoapServices.getComStatus(Globals.getUsername(context), Globals.getPassword(context), Globals.getGID(context));
			
			if(status != null && !TextUtils.isEmpty(status.STATUS)){
				
				statusReponseText = status.STATUS;
				
				if(status.STATUS.equals("OK") || status.STATUS.equals("UPGRADEREQUIRED")){
					Log.d("CHECKCOM", "Termina WAIT OK!!");
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					boolean wasNotOk = prefs.getBoolean("WAITING", false);
					prefs.edit().putBoolean("WAITING", false).commit();
					
					// Habilito la sincro.
					if(wasNotOk){
						stopSyncWithDevice(1);
					}
					
				} else if(status.STATUS.equals("WAIT")){
					Log.d("CHECKCOM", "Empieza WAIT de "+status.DELAY+" secs");
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					boolean wasAlreadyNotOk = prefs.getBoolean("WAITING", false);
					prefs.edit().putBoolean("WAITING", true).commit();
					
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							checkComunication();
							Log.d("CHECKCOM", "Termina WAIT");
						}
					}, (status.DELAY) * 1000);
					
					// Si no estaba mal entonces recien lo bloqueo. De esta manera evitamos borrar archivos cada vez.
					if(!wasAlreadyNotOk){
						stopSyncWithDevice(0);
					}
					
				}else if(status.STATUS.equals("UPDATEREQUIRED")){
					Log.d("CHECKCOM", "UPDATEREQUIRED");
					PreferenceManager
						.getDefaultSharedPreferences(context)
						.edit()
						.putBoolean("UPDATEREQUIRED", true)
						.commit();
					Intent intentli = new Intent(context, KCodeActivity.class);
					intentli.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentli.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
					context.startActivity(intentli);
				}else if(status.STATUS.equals("RESETSYNC")){
					Log.d("CHECKCOM", "RESETSYNC");
					onDestroy();
					PreferencesHelper.setSyncIncial(context, false);
					
					Intent intentli = new Intent(context, KCodeActivity.class);			
					intentli.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentli.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentli.setAction(ACTION_RESETSYNC);
					
					context.startActivity(intentli);
				}else if(status.STATUS.equals("REMOVEDEVICE")){
					Log.d("CHECKCOM", "REMOVEDEVICE");
					ContactsManager.reiniciarApp(context);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return statusReponseText;
	}

	private void sendReportError()
	{
		if (!executingError){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Long lastErrorTime = prefs.getLong("LAST_ERROR_TM", System.currentTimeMillis());
			
			if(System.currentTimeMillis() - lastErrorTime > 86400000L){
				executingError = true;

				Runnable myRunnable = new Runnable() {
					public void run() {
						JsonErrorMessage jsonErrorMessage = new JsonErrorMessage();
						jsonErrorMessage.type = 1;
						jsonErrorMessage.ts = System.currentTimeMillis()/1000;
						jsonErrorMessage.count = 0;
						jsonErrorMessage.text = "Baja enviada más de 5 veces.\nPACKAGES INSTALLEDS:\n";
						List<ApplicationInfo> appsInstalleds = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
						for(ApplicationInfo appInfo : appsInstalleds){
							jsonErrorMessage.text += appInfo.packageName+"\n";
						}
						try {
							String res = SoapServices.setDeviceLog(context, Globals.getUsername(context), Globals.getPassword(context), jsonErrorMessage);
							if(res.equals("OK")){
								PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_ERROR_TM", System.currentTimeMillis()).commit();
							}

						} catch (ConnectionException e) {
							e.printStackTrace();
						}
						executingError = false;
					}
				};
				Thread newThread = new Thread(myRunnable);	
				newThread.start();
			}
		}
	}
                
    private void sendReportError(final int type, final String text)
    {
        final Runnable myRunnable = new Runnable() {
            public void run() {
                JsonErrorMessage jsonErrorMessage = new JsonErrorMessage();
                jsonErrorMessage.type = type;
                jsonErrorMessage.ts = System.currentTimeMillis() / 1000;
                jsonErrorMessage.count = 0;
                jsonErrorMessage.text = text;
                try
                {
                    String res = SoapServices.setDeviceLog(context,
                            Globals.getUsername(context),
                            Globals.getPassword(context),
                            jsonErrorMessage);
                    if (res.equals("OK"))
                    {
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit()
                                .putLong("LAST_ERROR_TM",
                                        System.currentTimeMillis())
                                .commit();
                    }

                }
                catch (ConnectionException e)
                {
                    e.printStackTrace();
                    executingError = false;
                }
            }
        };
        Thread newThread = new Thread(myRunnable);
        newThread.start();
    }

    private void stopSyncWithDevice(int i){
    	Boolean isLogged = PreferencesHelper.getSyncked(context);
    	boolean syncked = (i==0)?false:true;
    	if(syncked != isLogged){
    		PreferencesHelper.setSyncked(context, syncked);
    	}
    	
    	if(i==0){
    		clearConn();
    	}
    }
}
