/*
 * Stand-in for the app's XMPP server. It runs Debian's prosody (the config is kept in stubs/prosody)
 * on a free port of 127.0.0.1, with a TLS certificate for localhost/127.0.0.1 made at start, points
 * the javax.net.ssl.trustStore settings at a trust store holding that certificate, makes the device
 * accounts with prosodyctl, and connects the boss (standin.Boss) that speaks for the server.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class Xmpp {
	/** The XMPP domain, the host name in the certificate. */
	public static final String DOMAIN = "localhost";
	/** The TCP host the app connects to. */
	public static final String HOST = "127.0.0.1";
	/** The node of the server's own account, which the devices write to. */
	public static final String BOSS_NODE = "boss1";
	private static final String TRUST_STORE = "kcode-truststore.p12";

	private static Xmpp running;

	private final Path dir;
	private final Path config;
	private final int port;
	private Process prosody;
	private Boss boss;

	private Xmpp(Path dir, int port) {
		this.dir = dir;
		this.config = dir.resolve("prosody.cfg.lua");
		this.port = port;
	}

	/**
	 * Starts prosody on a free port with the certificate, sets the app's XMPP settings
	 * (kcode.xmpp_host, kcode.xmpp_host_ssl, kcode.xmpp_server_user, kcode.xmpp_ports) and the trust
	 * store settings (javax.net.ssl.trustStore, trustStorePassword, trustStoreType), makes the boss
	 * the model's pusher and connects it. Once per class loader; prosody stops at JVM exit.
	 */
	public static synchronized Xmpp start(Model model) {
		if (running != null) {
			return running;
		}
		try {
			Path dir = Files.createTempDirectory("kcode-xmpp");
			Xmpp xmpp = new Xmpp(dir, freePort());
			Runtime.getRuntime().addShutdownHook(new Thread(xmpp::stop, "prosody-stop"));
			xmpp.makeCertificate();
			xmpp.writeConfig();
			System.setProperty("kcode.xmpp_host", DOMAIN);
			System.setProperty("kcode.xmpp_host_ssl", HOST);
			System.setProperty("kcode.xmpp_server_user", BOSS_NODE + "@" + DOMAIN);
			System.setProperty("kcode.xmpp_ports", String.valueOf(xmpp.port));
			xmpp.startProsody();
			String bossPassword = Long.toHexString(new SecureRandom().nextLong());
			xmpp.setPassword(BOSS_NODE, bossPassword);
			xmpp.boss = new Boss(model, xmpp);
			model.pusher = xmpp.boss;
			xmpp.boss.connect(bossPassword);
			running = xmpp;
			return xmpp;
		} catch (Exception e) {
			throw new IllegalStateException("The XMPP stand-in did not start", e);
		}
	}

	/** The c2s port prosody listens on (127.0.0.1). */
	public int port() {
		return port;
	}

	/** The boss, the server's side of every device's conversation. */
	public Boss boss() {
		return boss;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
			return s.getLocalPort();
		}
	}

	/*
	 * A self-signed certificate for localhost (SAN DNS:localhost, IP:127.0.0.1) made with the JDK's
	 * keytool; its key and certificate are written as PEM for prosody, and the certificate alone into
	 * the trust store that the javax.net.ssl settings name. One per JVM: the TLS provider may keep the
	 * first trust store it reads (Conscrypt, which Robolectric installs, does), so a start in another
	 * class loader takes the certificate of the first.
	 */
	private void makeCertificate() throws Exception {
		String known = System.getProperty("javax.net.ssl.trustStore");
		if (known != null && known.endsWith(TRUST_STORE) && Files.exists(Paths.get(known))) {
			Path first = Paths.get(known).getParent();
			Files.copy(first.resolve("localhost.key"), dir.resolve("localhost.key"));
			Files.copy(first.resolve("localhost.crt"), dir.resolve("localhost.crt"));
			return;
		}
		char[] pass = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
		Path keyStore = dir.resolve("localhost.p12");
		run(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", DOMAIN, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + DOMAIN, "-ext", "SAN=dns:" + DOMAIN + ",ip:" + HOST,
				"-storetype", "PKCS12", "-keystore", keyStore.toString(),
				"-storepass", new String(pass), "-keypass", new String(pass)));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			ks.load(in, pass);
		}
		PrivateKey key = (PrivateKey) ks.getKey(DOMAIN, pass);
		Certificate cert = ks.getCertificate(DOMAIN);
		writePem(dir.resolve("localhost.key"), "PRIVATE KEY", key.getEncoded());
		writePem(dir.resolve("localhost.crt"), "CERTIFICATE", cert.getEncoded());
		Files.delete(keyStore);

		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry(DOMAIN, cert);
		Path trustStore = dir.resolve(TRUST_STORE);
		try (OutputStream out = Files.newOutputStream(trustStore)) {
			trust.store(out, pass);
		}
		System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(pass));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	private static void writePem(Path file, String type, byte[] der) throws IOException {
		String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
		Files.write(file, ("-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n")
				.getBytes(StandardCharsets.US_ASCII));
	}

	private void writeConfig() throws IOException {
		Path kept = Paths.get(System.getProperty("user.dir"), "stubs", "prosody");
		String template = new String(Files.readAllBytes(kept.resolve("prosody.cfg.lua")), StandardCharsets.UTF_8);
		Files.write(config, template.replace("@DIR@", dir.toString()).replace("@KEPT@", kept.toString())
				.replace("@PORT@", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));
		// mod_groups: a public group holding the boss, so it is in every account's roster
		Files.write(dir.resolve("groups.txt"), ("[+boss]\n" + BOSS_NODE + "@" + DOMAIN + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private void startProsody() throws Exception {
		prosody = new ProcessBuilder("prosody", "--config", config.toString(), "-F")
				.redirectErrorStream(true).redirectOutput(dir.resolve("prosody.out").toFile()).start();
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(HOST, port), 500);
				return;
			} catch (IOException notYet) {
				if (!prosody.isAlive() || System.currentTimeMillis() > end) {
					throw new IOException("prosody did not start: " + log());
				}
				Thread.sleep(50);
			}
		}
	}

	/** Makes the account node@localhost, or gives it the new password; the running prosody sees it at once. */
	synchronized void setPassword(String node, String password) {
		try {
			run(Arrays.asList("prosodyctl", "--config", config.toString(), "register", node, DOMAIN, password));
		} catch (Exception e) {
			throw new IllegalStateException("prosodyctl register " + node + " failed", e);
		}
	}

	private void run(List<String> command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
			throw new IOException(command.get(0) + " failed: " + out);
		}
	}

	/** prosody's log so far, for failure messages. */
	public String log() {
		try {
			return new String(Files.readAllBytes(dir.resolve("prosody.log")), StandardCharsets.UTF_8)
					+ new String(Files.readAllBytes(dir.resolve("prosody.out")), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/* Stops the boss and prosody and removes the temporary directory; run at JVM exit. */
	private void stop() {
		if (boss != null) {
			boss.disconnect();
		}
		if (prosody != null) {
			prosody.destroy();
			try {
				if (!prosody.waitFor(5, TimeUnit.SECONDS)) {
					prosody.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				prosody.destroyForcibly();
			}
		}
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			// left behind in the temporary directory
		}
	}
}
