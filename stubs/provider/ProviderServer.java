// Stand-in for the provider's login, key, password and art servers: a small in-memory server on this machine.
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProviderServer {

	private static class Account {
		volatile String password;
		final String clientId = UUID.randomUUID().toString();
		final byte[] keys;

		Account(String password, byte[] keys) {
			this.password = password;
			this.keys = keys;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	private final int httpsPort, httpPort;
	private final String gateway, keystorePath, keystorePassword;
	private HttpsServer https;
	private HttpServer http;
	private ExecutorService executor;
	private byte[] background, logo;

	public ProviderServer(int httpsPort, int httpPort, String gateway, String keystorePath, String keystorePassword) {
		this.httpsPort = httpsPort;
		this.httpPort = httpPort;
		this.gateway = gateway;
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
	}

	public void start() throws Exception {
		background = png(64, 64, 0xBBDEFB);
		logo = png(32, 32, 0xFF9800);

		char[] pass = keystorePassword.toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystorePath)) {
			store.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		executor = Executors.newCachedThreadPool();
		https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.setExecutor(executor);
		https.createContext("/androidlogin.cgi", ex -> reply(ex, 200, login(form(ex))));
		https.createContext("/getkeys.cgi", this::getKeys);
		https.createContext("/background.png", ex -> reply(ex, 200, background));
		https.createContext("/logo.png", ex -> reply(ex, 200, logo));
		http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.setExecutor(executor);
		http.createContext("/updatepassword.cgi", ex -> reply(ex, 200, updatePassword(form(ex))));
		https.start();
		http.start();
	}

	public void stop() {
		if (https != null) https.stop(0);
		if (http != null) http.stop(0);
		if (executor != null) executor.shutdownNow();
	}

	public int getHttpsPort() {
		return https.getAddress().getPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** Creates an account; false when the name is taken. */
	public boolean addAccount(String name, String password) {
		return accounts.putIfAbsent(name, new Account(password, makeKeys())) == null;
	}

	private String login(Map<String, String> form) {
		String name = form.getOrDefault("userName", ""), password = form.getOrDefault("passWord", "");
		if (name.isEmpty() || password.isEmpty())
			return "message=Name and password are required.";
		Account account;
		if ("new".equals(form.get("mode"))) {
			if (!addAccount(name, password))
				return "message=Scrambl3 name is taken.";
			account = accounts.get(name);
		} else {
			account = accounts.get(name);
			if (account == null)
				return "message=Unknown Scrambl3 name.";
			if (!account.password.equals(password))
				return "message=Wrong password.";
		}
		System.out.println("ProviderServer: login of " + name + ".");
		return "message=Login Successful&status=0&clientId=" + account.clientId + "&userName=" + name
				+ "&sessionId=" + UUID.randomUUID() + "&gateway=" + gateway;
	}

	private String updatePassword(Map<String, String> form) {
		Account account = accounts.get(form.getOrDefault("userName", ""));
		String newPassword = form.getOrDefault("newPassword", "");
		if (account == null)
			return "message=Unknown Scrambl3 name.";
		if (newPassword.isEmpty())
			return "message=New password is empty.";
		synchronized (account) {
			if (!account.password.equals(form.get("passWord")))
				return "message=Wrong password.";
			account.password = newPassword;
		}
		return "message=Password changed successfully.";
	}

	private void getKeys(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		Account account = null;
		if (query != null && query.startsWith("user="))
			account = accounts.get(URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8));
		if (account == null)
			reply(ex, 404, "Unknown user.");
		else
			reply(ex, 200, account.keys);
	}

	// Six entries, each a decimal length, '\n', then that many bytes: an RSA key pair (public, private),
	// the user's EC private key as PKCS#8 PEM, and three random session keys.
	private byte[] makeKeys() {
		try {
			KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
			rsa.initialize(2048, random);
			KeyPair pair = rsa.generateKeyPair();
			KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
			ec.initialize(256, random);
			String pem = "-----BEGIN PRIVATE KEY-----\n"
					+ Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(ec.generateKeyPair().getPrivate().getEncoded())
					+ "\n-----END PRIVATE KEY-----\n";
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[][] entries = {pair.getPublic().getEncoded(), pair.getPrivate().getEncoded(),
					pem.getBytes(StandardCharsets.US_ASCII), new byte[32], new byte[32], new byte[32]};
			for (int i = 0; i < entries.length; i++) {
				if (i >= 3)
					random.nextBytes(entries[i]);
				out.write((entries[i].length + "\n").getBytes(StandardCharsets.US_ASCII));
				out.write(entries[i]);
			}
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		for (String part : body.split("&")) {
			String[] pair = part.split("=", 2);
			if (pair.length == 2)
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		reply(ex, code, (text + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < width * height; i++)
			image.setRGB(i % width, i / width, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new HashMap<String, String>();
		List<String> seeds = new ArrayList<String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--account"))
				seeds.add(args[i + 1]);
			else
				opts.put(args[i], args[i + 1]);
		}
		ProviderServer server = new ProviderServer(Integer.parseInt(opts.getOrDefault("--https-port", "8443")),
				Integer.parseInt(opts.getOrDefault("--http-port", "8080")), opts.getOrDefault("--gateway", "127.0.0.1"),
				opts.getOrDefault("--keystore", "target/provider.p12"), opts.getOrDefault("--storepass", "changeit"));
		for (String seed : seeds) {
			String[] pair = seed.split(":", 2);
			server.addAccount(pair[0], pair[1]);
		}
		server.start();
		System.out.println("ProviderServer: HTTPS on port " + server.getHttpsPort() + ", HTTP on port " + server.getHttpPort() + ".");
		System.out.println("Set service_provider = localhost:" + server.getHttpsPort());
		System.out.println("Set password_server = " + server.gateway + ":" + server.getHttpPort());
	}
}
