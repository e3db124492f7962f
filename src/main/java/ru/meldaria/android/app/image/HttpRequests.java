package ru.meldaria.android.app.image;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import mobi.melmevia.bm.contract.TimestampProvider;

/**
 * Builds the requests of DeviceApi on the host it is given. The system property "server.&lt;host&gt;"
 * (for example -Dserver.api.service.example=http://127.0.0.1:8090) points a host at another address.
 */
final class HttpRequests {

	static final String API_VERSION_HEADER = "X-Api-Version";
	static final String TIMESTAMP_HEADER = "X-Timestamp";

	private HttpRequests() {
	}

	static HttpPost buildPost(String host, String path, int version, TimestampProvider timestamp, String json) {
		HttpPost request = new HttpPost(baseUrl(host) + path);
		request.setHeader(API_VERSION_HEADER, String.valueOf(version));
		if (timestamp != null) {
			request.setHeader(TIMESTAMP_HEADER, String.valueOf(timestamp.getTimestamp()));
		}
		request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return request;
	}

	static HttpGet buildGet(String host, String pathWithQuery) {
		return new HttpGet(baseUrl(host) + pathWithQuery);
	}

	private static String baseUrl(String host) {
		return System.getProperty("server." + host, "http://" + host);
	}

}
