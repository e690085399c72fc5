// Stand-in for the app's servers, started in-process for the tests and the start: the web service
// (SoapService on com.sun.net.httpserver at 127.0.0.1) over one Model, and the XMPP server with its
// boss (standin.Xmpp). It points the app's Constants at them through the kcode.* system properties.
package standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/** One per class loader; call start() before the app's Constants class is first used. */
public class KCodeServer {

	private static KCodeServer running;

	private final Model model = new Model();
	private final HttpServer http;
	private final String base;
	/** The XMPP server and its boss, or null when standin.Xmpp is not there. */
	private final Object xmpp;

	private KCodeServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		http.createContext("/", new SoapService(model, base));
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "kcode-soap");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		System.setProperty("kcode.server_namespace", base);
		System.setProperty("kcode.web_secure_url", base.substring(0, base.length() - 1));
		System.setProperty("kcode.xmpp_host", "localhost");
		System.setProperty("kcode.xmpp_host_ssl", "127.0.0.1");
		System.setProperty("kcode.xmpp_server_user", "boss1@localhost");
		xmpp = startXmpp(model);
		if (System.getProperty("kcode.xmpp_ports") == null) {
			// no XMPP server: a free port nothing listens on, so the app never reaches the fixed one
			try (ServerSocket s = new ServerSocket(0)) {
				System.setProperty("kcode.xmpp_ports", String.valueOf(s.getLocalPort()));
			}
		}
	}

	/** standin.Xmpp.start(model) when that class is there. */
	private static Object startXmpp(Model model) {
		Class<?> type;
		try {
			type = Class.forName("standin.Xmpp");
		} catch (ClassNotFoundException e) {
			return null;
		}
		try {
			return type.getMethod("start", Model.class).invoke(null, model);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("the XMPP server did not start", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the servers once and sets the kcode.* properties; later calls give the same one. */
	public static synchronized KCodeServer start() {
		if (running == null) {
			try {
				running = new KCodeServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return running;
	}

	public Model model() {
		return model;
	}

	/** The service's base address, http://127.0.0.1:port/ (SOAP at base + "ServiceApi.php"). */
	public String base() {
		return base;
	}

	/** The standin.Xmpp that start() made, or null. */
	public Object xmpp() {
		return xmpp;
	}
}
