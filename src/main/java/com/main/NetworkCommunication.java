package com.main;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Sends BusCom's requests over HTTP(S) and returns the reply's text, whatever its status, so that
 * callers can look for "502 Bad Gateway" or "Not Found" in it. A URL without a scheme, such as the
 * bare gateway address, is sent as http://.
 */
public class NetworkCommunication {

	/**
	 * Limits only the connection setup. Each request gets its own 30-second limit in send.
	 */
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	public NetworkCommunication() {
	}

	/** Sends a GET to url. */
	public String sendRequestToServer(String url) {
		return send(HttpRequest.newBuilder(toUri(url)).GET());
	}

	/** Sends a POST of the JSON body to url. */
	public String sendRequestToServer(String url, String body) {
		return send(HttpRequest.newBuilder(toUri(url)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	private static URI toUri(String url) {
		return URI.create(url.contains("://") ? url : "http://" + url);
	}

	private String send(HttpRequest.Builder request) {
		try {
			// The body is returned for every status code, so an error page reaches the caller as
			// text.
			return client.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			e.printStackTrace();
			// A timeout, refused connection or interrupt gives "" instead of an exception. An
			// unparsable URL still throws from toUri.
			return "";
		}
	}
}
