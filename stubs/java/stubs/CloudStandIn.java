/*
 * STAND-IN for the cloud relay and its sign-in service (https://oath2.<host> and
 * https://dlm.<host>), which can't be had here. A plain HTTPS server on 127.0.0.1 with a
 * self-signed certificate for oath2.localhost and dlm.localhost, made by keytool; the caller's JVM
 * finds those names through -Djdk.net.hosts.file=stubs/hosts and trusts the certificate through
 * -Djavax.net.ssl.trustStore, so that BusCom.setBaseUrl("localhost:PORT") works with its own URLs.
 *
 *   java stubs.CloudStandIn PORT GATEWAY_URL KEYSTORE_DIR
 *
 * It keeps users, tokens and uuids in memory. /slbus/api takes the account calls wrapped in
 * "cmd"; /slbus/login, /getaccesstoken and /grantaccess take them flat; /slbus/dlmcmd/ checks
 * access_token and dlm_access_token and hands the "cmd" payload on to the gateway stand-in,
 * replying with "data" as an object, or 502 Bad Gateway when the gateway can't be reached.
 */
package stubs;

import com.main.NetworkCommunication;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudStandIn {

	static final String PASSWORD = "standin";

	private final String gatewayUrl;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> accessTokens = new HashMap<>();
	private final Set<String> dlmTokens = new HashSet<>();
	private final Map<String, String> uuids = new HashMap<>();
	private final Map<String, String> otps = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final NetworkCommunication network = new NetworkCommunication();
	private HttpsServer server;

	public CloudStandIn(String gatewayUrl) {
		this.gatewayUrl = gatewayUrl;
	}

	public static void main(String[] args) throws Exception {
		new CloudStandIn(args[1]).start(Integer.parseInt(args[0]), new File(args[2]));
	}

	/**
	 * Makes, if missing, the server's key store (cloud.p12) and a trust store holding its
	 * certificate (trust.p12) in dir, with keytool; returns the trust store.
	 */
	public static File makeStores(File dir) throws IOException, InterruptedException {
		File keys = new File(dir, "cloud.p12");
		File cert = new File(dir, "cloud.crt");
		File trust = new File(dir, "trust.p12");
		if (!trust.exists()) {
			dir.mkdirs();
			keytool("-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=oath2.localhost", "-ext", "SAN=dns:oath2.localhost,dns:dlm.localhost", "-keystore",
					keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
			keytool("-exportcert", "-alias", "cloud", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file",
					cert.getPath());
			keytool("-importcert", "-noprompt", "-alias", "cloud", "-file", cert.getPath(), "-keystore",
					trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
		}
		return trust;
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
			throw new IOException("keytool failed: " + String.join(" ", args));
		}
	}

	public int start(int port, File dir) throws Exception {
		makeStores(dir);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "cloud.p12"))) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			if ("/slbus/dlmcmd/".equals(path)) {
				String reply = command(new JSONObject(body));
				GatewayStandIn.reply(ex, reply == null ? 502 : 200,
						reply == null ? "<html><head><title>502 Bad Gateway</title></head></html>" : reply);
			} else {
				JSONObject request = new JSONObject(body);
				GatewayStandIn.reply(ex, 200, account("/slbus/api".equals(path) ? request.getJSONObject("cmd") : request, path)
						.toString());
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private static JSONObject fail(String msg) {
		return new JSONObject().put("status", false).put("msg", msg);
	}

	/** The account calls, by their key in a wrapped request or by the path of a flat one. */
	synchronized JSONObject account(JSONObject request, String path) {
		String call = request.keySet().stream().filter(k -> request.opt(k) instanceof JSONObject).findFirst()
				.orElse(path.substring(path.lastIndexOf('/') + 1));
		JSONObject args = request.optJSONObject(call, request);
		String user = args.optString("user");
		switch (call) {
		case "signUp":
			if (user.isEmpty() || passwords.containsKey(user)) {
				return fail("User exists or is empty");
			}
			passwords.put(user, args.getString("password"));
			return new JSONObject().put("status", "success").put("msg", "User created");
		case "login":
		case "authSI":
			if (!args.optString("password").equals(passwords.get(user))) {
				return fail("Invalid User");
			}
			String accessToken = token(32);
			accessTokens.put(accessToken, user);
			return new JSONObject().put("status", true).put("access_token", accessToken).put("devices",
					args.optString("devices", "online"));
		case "getAccessToken":
		case "getaccesstoken":
			String owner = accessTokens.get(args.optString("access_token"));
			if (owner == null) {
				return fail("Invalid User");
			}
			String renewed = token(32);
			accessTokens.put(renewed, owner);
			return new JSONObject().put("access_token", renewed).put("grant_type", args.getString("grant_type"));
		case "grantAccess":
		case "grantaccess":
			if (!accessTokens.containsKey(args.optString("access_token"))
					|| !accessTokens.get(args.optString("access_token")).equals(uuids.get(args.optString("uuid")))) {
				return fail("Invalid User");
			}
			String dlmToken = token(16);
			dlmTokens.add(dlmToken);
			return new JSONObject().put("status", "success").put("dlm_access_token", dlmToken);
		case "manageUuid":
			if (!accessTokens.containsKey(args.optString("access_token"))) {
				return fail("Invalid User");
			}
			if ("remove".equals(args.optString("action"))) {
				uuids.remove(args.getString("uuid"));
			} else {
				uuids.put(args.getString("uuid"), accessTokens.get(args.getString("access_token")));
			}
			return new JSONObject().put("status", "success").put("uuid", args.getString("uuid"));
		case "checkUuid":
			return new JSONObject().put("status", uuids.containsKey(args.optString("uuid")));
		case "requestOtp":
			String otp = String.format("%06d", random.nextInt(1000000));
			otps.put(user, otp);
			return new JSONObject().put("status", "success").put("otp", otp);
		case "registerWithOtp":
			if (user.isEmpty() || !args.optString("otp").equals(otps.remove(user))) {
				return fail("Invalid OTP");
			}
			passwords.put(user, args.getString("password"));
			return new JSONObject().put("status", "success").put("msg", "User registered");
		default:
			return new JSONObject().put("status", "fail").put("reason", "Not Found: " + call);
		}
	}

	/** A cloud command: checks both tokens and hands "cmd" on; null when the gateway is not reached. */
	private String command(JSONObject request) {
		synchronized (this) {
			if (!accessTokens.containsKey(request.optString("access_token"))) {
				return fail("Invalid User").toString();
			}
			if (!dlmTokens.contains(request.optString("dlm_access_token"))) {
				return new JSONObject().put("status", "fail").put("reason", "Invalid access token").toString();
			}
		}
		JSONObject forward = new JSONObject().put("cmd", request.getJSONObject("cmd")).put("uuid", request.optString("uuid"));
		String reply = network.sendRequestToServer(gatewayUrl + "/slbus/dlmcmd/", forward.toString());
		try {
			JSONObject answer = new JSONObject(reply);
			if (answer.has("data")) {
				answer.put("data", new JSONObject(answer.getString("data")));
			}
			return answer.toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
