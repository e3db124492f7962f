package ru.meldaria.android.app.image;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.ObjectMapper;

import mobi.melmevia.bm.contract.TimestampProvider;
import mobi.melmevia.bm.contract.TimestampedExtras;
import mobi.melmevia.bm.model.DeviceRecord;
import mobi.melmevia.bm.model.DeviceSettings;
import mobi.melmevia.bm.model.Handle;
import mobi.melmevia.bm.model.TimestampedRecord;
import mobi.melmevia.bm.model.UserRecord;
import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.ServiceEndpoint;
import ru.meldaria.io.StreamUtils;

/**
 * Класс доступа к серверному API устройства
 *
 */
public class DeviceApi {

	private static final byte[] EMPTY_BYTES = new byte[0];
	private static final String TAG = FormatUtils.logTag(DeviceApi.class);
	private MeldariaApplication application;
	/**
	 * Guards lazy creation of the shared mapper; clientLock does the same for httpClient.
	 */
	private static Object mapperLock = new Object();
	private static Object clientLock = new Object();
	private static Object lock = new Object();
	private static Object lock2 = new Object();
	/**
	 * A single client shared by all instances and threads, created on first use.
	 */
	private static HttpClient httpClient;
	private static ObjectMapper mapper;
	/**
	 * Pulls the first h1 text out of an HTML error page to use as the exception message.
	 */
	private static final Pattern h1Pattern = Pattern.compile("<h1>(.+)</h1>", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches content types that begin with text/html, for example "text/html; charset=UTF-8".
	 */
	private static final Pattern htmlContentTypePattern = Pattern.compile("^text/html.*");
	private static AtomicInteger requestCounter = new AtomicInteger(1);
	private static Sentinel firstSentinel = new Sentinel();
	private static Sentinel secondSentinel = new Sentinel();
	private static Sentinel thirdSentinel = new Sentinel();
	private static Sentinel fourthSentinel = new Sentinel();
	private TimestampProvider timeSource;

	/**
	 * Создать экземпляр класса
	 *
	 * @param application Приложение
	 */
	public DeviceApi(MeldariaApplication application) {
		this.application = application;
		// With a null application, timeSource stays null; the static calls do not depend on it.
		if (null != application) {
			// Starts from the timestamp stored under "a" by the last successful signIn, or 7 if
			// none is stored.
			long timestamp = PreferenceManager.getDefaultSharedPreferences(this.application).getLong("a", 7L);
			this.timeSource = new TimestampProvider() {
				@Override
				public final long getTimestamp() {
					return timestamp;
				}
			};
		}
	}

	/**
	 * Выполнить вход в систему с отправкой данных устройства
	 *
	 * @return Код результата
	 * @throws Throwable
	 */
	public final int signIn() throws Throwable {
		int resultCode;
		long userId = this.application.loadLong("$user-id$", 0L);
		long deviceId = this.application.loadLong("$device-id$", 0L);
		HttpClient client = getHttpClient();
		UserRecord user = new UserRecord();
		user.setUserId(userId);
		user.setMobileAgentId(deviceId);
		Map<String, Object> properties = new HashMap<>();
		// Each property is sent only when its version is newer than the application's memory
		// version, which a successful sign-in bumps.
		if (this.application.getVersionFor("enable-energy-saving-mode") > this.application.getMemoryVersion()) {
			properties.put("enable-energy-saving-mode", this.application.loadBooleanDefault("enable-energy-saving-mode"));
		}
		if (this.application.getVersionFor("watchdog-service-start-delay-in-seconds") > this.application.getMemoryVersion()) {
			properties.put("watchdog-service-start-delay-in-seconds", this.application.loadIntDefault("watchdog-service-start-delay-in-seconds"));
		}
		user.setProperties(properties);
		String path = ServiceEndpoint.BMK_SERVICE_SIGNIN.path;

		ObjectMapper objectMapper = getMapper();
		String payload = objectMapper.writeValueAsString(user);

		// Uses the stored timestamp until a response supplies a new one.
		HttpPost request = HttpRequests.buildPost("api.service.example", path, 9, this.timeSource, payload);

		HttpResponse httpResponse = client.execute(request);
		HttpEntity entity = httpResponse.getEntity();
		if (null == entity) {
			// A response without a body is reported as MODE_SECONDARY - 1.
			resultCode = ModeConstants.MODE_SECONDARY - 1;
		} else {
			String stringBody = readStream(entity.getContent());

			boolean containsHtml = false;
			if (entity != null) {
				Header contentType = entity.getContentType();
				if (contentType != null) {
					String text = contentType.getValue();
					Matcher contentMatcher = htmlContentTypePattern.matcher(text);
					containsHtml = contentMatcher.matches();
				}
			}
			// An HTML reply is treated as a server error page and thrown with its h1 text, or an
			// empty message.
			if (containsHtml) {
				Matcher matcher = h1Pattern.matcher(stringBody);
				String message = matcher.find() ? matcher.group(1) : "";
				throw new RuntimeException(message);
			}
			// A JSON body of null deserializes to null and takes the same failure code as a
			// missing body.
			TimestampedExtras responseBody = objectMapper.readValue(stringBody, TimestampedRecord.class);
			if (responseBody == null) {
				resultCode = ModeConstants.MODE_SECONDARY - 1;
			} else {
				// The server timestamp replaces the time source and is persisted under "a" so the
				// next DeviceApi starts from it.
				long stamp = responseBody.getTimestamp();
				this.timeSource = new TimestampProvider() {
					@Override
					public final long getTimestamp() {
						return stamp;
					}
				};
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.application);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("a", stamp);
				editor.commit();
				preferences.edit().commit();
				responseBody.getExtras();
				this.application.bumpMemoryVersion();
				// Success is reported as MODE_PRIMARY - 1.
				resultCode = ModeConstants.MODE_PRIMARY - 1;
			}
		}

		return resultCode;
	}

	/**
	 * Created once under mapperLock and then shared by all calls.
	 */
	private static ObjectMapper getMapper() {
		ObjectMapper objectMapper;
		if (mapper != null) {
			objectMapper = mapper;
		} else {
			synchronized (mapperLock) {
				if (mapper != null) {
					return mapper;
				} else {
					mapper = new ObjectMapper();
				}
			}
			objectMapper = mapper;
		}

		return objectMapper;
	}

	private static HttpClient getHttpClient() {
		HttpClient client;
		if (httpClient != null)
			client = httpClient;
		else {
			synchronized (clientLock) {
				if (httpClient != null) {
					return httpClient;
				}
				httpClient = new DefaultHttpClient();
			}
			client = httpClient;
		}
		return client;
	}

	/**
	 * Joins lines with '\n' and adds no trailing newline, so "a\r\nb\n" becomes "a\nb". Returns
	 * null on an IOException.
	 */
	private static String readStream(InputStream inputStream) {
		BufferedReader reader = null;
		StringBuilder content = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			content = new StringBuilder();

			String line = reader.readLine();
			while (line != null) {
				content.append(line);
				line = reader.readLine();
				if (line != null) {
					content.append('\n');
				}
			}
		} catch (IOException ex) {
			Log.wtf(TAG, ex);
			content = null;
		}
		return content == null ? null : content.toString();
	}

	/**
	 * Any status outside 200–299 throws. No entity sets outcome to null and returns 0. An empty
	 * body leaves outcome untouched and returns the status, for example 204.
	 */
	public final int updateDevice(DeviceSettings data, AtomicReference<Handle> outcome) throws Throwable {
		int errorCode;
		final HttpClient client = getHttpClient();
		final ObjectMapper mapper = getMapper();
		final String content = mapper.writeValueAsString(data);
		final String endpoint = ServiceEndpoint.BMK_SERVICE_DEVICES_PUT.path;
		final HttpPost request = HttpRequests.buildPost("api.service.example", endpoint, 10, this.timeSource, content);
		final HttpResponse response = client.execute(request);
		final StatusLine status = response.getStatusLine();
		final int code = status.getStatusCode();
		if ((code < 200) || (code >= 300)) {
			throw new IllegalStateException("Failed response with code: " + code);
		}

		if (null == response.getEntity()) {
			outcome.set(null);
			errorCode = 0;
		} else {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			StreamUtils.copyStream(response.getEntity().getContent(), stream);
			final byte[] replica = stream.toByteArray();
			if (0 != replica.length) {
				Handle handle = mapper.readValue(replica, Handle.class);
				outcome.set(handle);
				errorCode = 0;
			} else {
				errorCode = code;
			}
		}

		return errorCode;
	}

	/**
	 * An empty map returns path unchanged. Otherwise, path "/d" with {identity0=1, identity1=2}
	 * gives "/d?identity0=1&identity1=2". Parameter order follows the map's iteration order.
	 */
	private static String appendQuery(String path, Map<String, ?> qm) {
		String url;
		if (!qm.isEmpty()) {
			final StringBuilder builder = new StringBuilder(path);
			builder.append('?');
			final int count = qm.size();
			int index = 1;
			for (Map.Entry<String, ?> entry : qm.entrySet()) {
				builder.append(entry.getKey()).append('=').append(entry.getValue());
				if (index < count) {
					builder.append('&');
				}
				index++;
			}
			url = builder.toString();
		} else {
			url = path;
		}
		return url;
	}

	/**
	 * Получить данные настроек устройства с сервера
	 *
	 * @param outcome Данные устройства
	 * @return Код результата
	 * @throws Throwable
	 */
	public final int fetchDevice(AtomicReference<DeviceSettings> outcome) throws Throwable {
		int errorCode;
		final HttpClient client = getHttpClient();
		final Map<String, Object> arguments = new HashMap<String, Object>(4);
		// The identity array must hold at least four values.
		final int[] ids = DeviceUtils.getIdentity(this.application);
		arguments.put("identity0", ids[0]);
		arguments.put("identity1", ids[1]);
		arguments.put("identity2", ids[2]);
		arguments.put("identity3", ids[3]);
		String path = ServiceEndpoint.BMK_SERVICE_DEVICES_GET.path;
		path = appendQuery(path, arguments);
		final HttpGet request = HttpRequests.buildGet("api.service.example", path);
		final HttpResponse response = client.execute(request);
		final StatusLine status = response.getStatusLine();
		final int code = status.getStatusCode();
		if ((code < 200) || (code >= 300)) {
			throw new IllegalStateException("Failed response with code: " + code);
		}

		// Same result rules as updateDevice: no entity gives a null outcome and 0, and an empty
		// body returns the HTTP status.
		if (null == response.getEntity()) {
			outcome.set(null);
			errorCode = 0;
		} else {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			StreamUtils.copyStream(response.getEntity().getContent(), stream);
			final byte[] replica = stream.toByteArray();
			if (0 != replica.length) {
				outcome.set(getMapper().readValue(replica, DeviceSettings.class));
				errorCode = 0;
			} else {
				errorCode = code;
			}
		}

		return errorCode;
	}

	/**
	 * Выполнить регистрацию устройства и получить данные с сервера
	 *
	 * @param ids Идентификаторы устройства
	 * @param outcome Данные об устройстве
	 * @return Код результата
	 * @throws Throwable
	 */
	public static int registerDevice(int[] ids, AtomicReference<DeviceRecord> outcome) throws Throwable {
		// Static and independent of any instance. ids must hold at least four values, sent as
		// identity0 to identity3.
		int errorCode;
		final HttpClient client = getHttpClient();
		final Map<String, Object> arguments = new HashMap<String, Object>(4);
		arguments.put("identity0", ids[0]);
		arguments.put("identity1", ids[1]);
		arguments.put("identity2", ids[2]);
		arguments.put("identity3", ids[3]);
		String path = ServiceEndpoint.BMK_SERVICE_DEVICES_REGISTER.path;
		path = appendQuery(path, arguments);
		final HttpGet request = HttpRequests.buildGet("api.service.example", path);
		final HttpResponse response = client.execute(request);
		final StatusLine status = response.getStatusLine();
		final int code = status.getStatusCode();
		if ((code < 200) || (code >= 300)) {
			throw new IllegalStateException("Failed response with code: " + code);
		}

		if (null == response.getEntity()) {
			outcome.set(null);
			errorCode = 0;
		} else {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			StreamUtils.copyStream(response.getEntity().getContent(), stream);
			final byte[] replica = stream.toByteArray();
			if (0 != replica.length) {
				outcome.set(getMapper().readValue(replica, DeviceRecord.class));
				errorCode = 0;
			} else {
				errorCode = code;
			}
		}

		return errorCode;
	}

	public static void touch() {
	}

	private static final class Sentinel {
	}

}
