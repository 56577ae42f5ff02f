/*
 * Stand-in for the social services that these machines can't reach: api.twitter.com (OAuth 1.0a
 * request token, authorize, access token; statuses/update), Twitpic's upload and Facebook (the
 * login dialog that hands back an access token; the Graph API's photo post). One HTTPS server on
 * 127.0.0.1:443: stubs/hosts points the host names here, and the keystore that the build makes
 * (target/social-services.p12, javax.net.ssl.trustStore) is both its key and the JVM's trust.
 * It issues its own tokens, accepts only those and keeps what was posted.
 */
package social;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SocialServices implements HttpHandler {

	private static SocialServices running;
	private final SecureRandom random = new SecureRandom();
	/** Twitter request tokens with their callback URL, and the verifier that the user's approval gave. */
	private final Map<String, String> callbacks = new ConcurrentHashMap<>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<>();
	private final Set<String> twitterTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> facebookTokens = ConcurrentHashMap.newKeySet();
	/** What the user posted: tweets, Twitpic images, Facebook photos (their multipart fields). */
	public final List<String> tweets = new CopyOnWriteArrayList<>();
	public final List<byte[]> twitpics = new CopyOnWriteArrayList<>();
	public final List<Map<String, byte[]>> facebookPhotos = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		start();
	}

	/** Starts the server once, with the key of the JVM's trust store. */
	public static synchronized SocialServices start() throws Exception {
		if (running == null) {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				store.load(in, password);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			running = new SocialServices();
			server.createContext("/", running);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		return running;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> query = fields(exchange.getRequestURI().getRawQuery(), "&");
		Map<String, String> oauth = fields(exchange.getRequestHeaders().getFirst("Authorization"), ",");
		String token = oauth.get("oauth_token");
		int status = 200;
		String answer = "";
		String location = null;
		switch (exchange.getRequestURI().getPath()) {
		case "/oauth/request_token":
			token = issue();
			callbacks.put(token, oauth.get("oauth_callback"));
			answer = "oauth_token=" + token + "&oauth_token_secret=" + issue() + "&oauth_callback_confirmed=true";
			break;
		case "/oauth/authorize":
			// The user approves at once: back to the callback with the token and a verifier.
			token = query.get("oauth_token");
			if (callbacks.containsKey(token)) {
				verifiers.put(token, issue());
				status = 302;
				location = callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifiers.get(token);
			} else {
				status = 401;
			}
			break;
		case "/oauth/access_token":
			if (token != null && verifiers.containsKey(token) && verifiers.remove(token).equals(oauth.get("oauth_verifier"))) {
				callbacks.remove(token);
				token = issue();
				twitterTokens.add(token);
				answer = "oauth_token=" + token + "&oauth_token_secret=" + issue();
			} else {
				status = 401;
				answer = "Invalid request token";
			}
			break;
		case "/1.1/statuses/update.json":
			String tweet = fields(new String(body, UTF_8), "&").get("status");
			if (!twitterTokens.contains(token)) {
				status = 401;
				answer = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}";
			} else if (tweets.contains(tweet)) {
				status = 403;
				answer = "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}";
			} else {
				tweets.add(tweet);
				answer = "{\"id\":" + tweets.size() + "}";
			}
			break;
		case "/api/2/upload.json":
			// OAuth echo: the Twitter credentials come in their own header.
			if (twitterTokens.contains(fields(exchange.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization"), ",").get("oauth_token"))) {
				twitpics.add(parts(exchange, body).get("media"));
				answer = "{\"id\":\"" + twitpics.size() + "\",\"url\":\"http://twitpic.com/" + twitpics.size() + "\"}";
			} else {
				status = 401;
			}
			break;
		case "/v2.2/dialog/oauth":
			// The user logs in at once: back to the redirect URI with a fresh token.
			token = issue();
			facebookTokens.add(token);
			status = 302;
			location = query.get("redirect_uri") + "#access_token=" + token + "&expires_in=5183999";
			break;
		case "/v2.2/me/photos":
			if (facebookTokens.contains(query.get("access_token"))) {
				facebookPhotos.add(parts(exchange, body));
				answer = "{\"id\":\"" + facebookPhotos.size() + "\"}";
			} else {
				status = 400;
				answer = "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";
			}
			break;
		default:
			status = 404;
		}
		if (location != null) {
			exchange.getResponseHeaders().set("Location", location);
		}
		byte[] out = answer.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private String issue() {
		return new BigInteger(128, random).toString(36);
	}

	/** Fields of a query, a form or an OAuth header: name=value or name="value", decoded. */
	private static Map<String, String> fields(String text, String separator) {
		Map<String, String> fields = new HashMap<>();
		if (text != null) {
			for (String field : text.replaceFirst("^OAuth ", "").split(separator)) {
				String[] pair = field.trim().split("=", 2);
				if (pair.length == 2) {
					fields.put(pair[0], URLDecoder.decode(pair[1].replace("\"", ""), UTF_8));
				}
			}
		}
		return fields;
	}

	/** The parts of a multipart body, by their names. */
	private static Map<String, byte[]> parts(HttpExchange exchange, byte[] body) {
		String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
		Map<String, byte[]> parts = new HashMap<>();
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		for (String part : new String(body, ISO_8859_1).split("\r?\n?--" + Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			Matcher matcher = name.matcher(part);
			if (start > 0 && matcher.find() && matcher.start() < start) {
				parts.put(matcher.group(1), part.substring(start + 4).getBytes(ISO_8859_1));
			}
		}
		return parts;
	}
}
