/*
 * Sends asynchronous POST requests with OkHttp and exposes each reply as a Task resolved with the
 * parsed JSON object. get and fetchParameters post a form built by signParams, which adds
 * timestamp, pin, device id and login to the caller's fields and appends an MD5 signature.
 * createSession instead posts a JSON body to an endpoint it is given rather than to the base URL.
 * execute is the shared step that enqueues the call and completes the TaskCompletionSource from
 * OkHttp's callback thread.
 */
package com.briteria.uimtoolkit;

import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

class ApiClient
{
	private OkHttpClient client;
	private String baseUrl = null;
	/**
	 * Kept unless a non-empty pin is passed to the four-argument constructor.
	 */
	private String pin = "****";
	private String deviceId = null;
	private String login = null;

	/**
	 * Leaves baseUrl null, so only createSession, which takes its own endpoint, builds a usable
	 * URL.
	 */
	ApiClient() {
		this.initClient();
	}

	ApiClient(String deviceId, String baseUrl, String login, String pin) {
		this.deviceId = deviceId;
		this.baseUrl = baseUrl;
		this.login = login;
        if (!this.baseUrl.startsWith("http")) {
            this.baseUrl = String.format("https://%s", this.baseUrl);
        }

        if (!TextUtils.isEmpty(deviceId))
        {
            this.deviceId = deviceId;
        }
        if (!TextUtils.isEmpty(pin))
        {
            this.pin = pin;
        }

        initClient();
	}

	private void initClient()
	{
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Only the connect timeout is set, to three seconds; read and write timeouts keep OkHttp
		// defaults.
		builder.connectTimeout(3, TimeUnit.SECONDS);

		this.client = builder.build();

	}

	private void execute(Request request, final TaskCompletionSource<JSONObject> callback) {
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				callback.setException(e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The HTTP status is not checked: any body that parses as a JSON object resolves
				// the task, an empty body fails it with "Empty response", and a body that is not a
				// JSON object fails it with the JSONException.
				Response resp = response;
				try {
					String json = resp.body().string();
					if (TextUtils.isEmpty(json)) {
						callback.setException(new Exception("Empty response"));
					}
					else {
						JSONObject obj = new JSONObject(json);
						callback.setResult(obj);
					}
				} catch (JSONException | IOException e) {
					callback.setException(e);
				}
			}
		});
	}

	public Task<JSONObject> get(String method)
	{
		// The request is a POST despite the method name; "ttime" carries the current time in
		// seconds and is signed along with the common fields.
		com.google.common.collect.ImmutableMap<String, String> query = com.google.common.collect.ImmutableMap.of("ttime", String.valueOf(new Date().getTime() / 1000));
		FormBody headers = buildRequest(signParams(query));

		Request.Builder builder = new Request.Builder();
		builder.url(String.format("%s%s", this.baseUrl, method));
		builder.post(headers);

		Request request = builder.build();

		final TaskCompletionSource<JSONObject> result = new TaskCompletionSource<>();

		execute(request, result);

		return result.getTask();
	}

	public Task<JSONObject> fetchParameters(String configPath, String locale, String topic)
	{
		com.google.common.collect.ImmutableMap<String, String> query = com.google.common.collect.ImmutableMap.of(
				"locale", locale,
				"deviceModel", Build.MODEL,
				"topic", topic
		);
		FormBody headers = buildRequest(signParams(query));

		Request.Builder builder = new Request.Builder();
		builder.url(String.format("%s%s", this.baseUrl, configPath));
		builder.post(headers);

		Request request = builder.build();

		final TaskCompletionSource<JSONObject> result = new TaskCompletionSource<>();
		execute(request, result);

		return result.getTask();
	}

	public Task<JSONObject> createSession(String endPoint, JSONObject authObject)
	{
		final MediaType JSON = MediaType.get("application/json; charset=utf-8");

		RequestBody body = RequestBody.create(JSON, authObject.toString());
		Request.Builder builder = new Request.Builder();
		// The path is appended to the given endpoint, not to baseUrl.
		builder.url(String.format("%s%s", endPoint, "/session.json"));
		builder.header("Content-Type", "application/json; charset=utf-8");
		builder.post(body);

		Request request = builder.build();

        final TaskCompletionSource<JSONObject> result = new TaskCompletionSource<>();
        execute(request, result);

		return result.getTask();
	}

	private FormBody buildRequest(Map<String, String> params) {
		FormBody.Builder builder = new FormBody.Builder();
		// Keys come out in the TreeMap's sorted order, so the form fields appear in the same order
		// as the signed values.
		for (String key: params.keySet()) {
			builder.add(key, params.get(key));
		}

		return builder.build();
	}

	private Map<String, String> signParams(com.google.common.collect.ImmutableMap<String, String> params)
	{
		// Orders keys by String.compareTo, so uppercase letters and "_" sort before lowercase
		// letters.
		TreeMap<String, String> result = new TreeMap<>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		result.put("timestamp", String.valueOf(new Date().getTime() / 1000));
		result.put("pin", this.pin);

		if (!TextUtils.isEmpty(this.deviceId)) {
			result.put("_deviceID", this.deviceId);
		}

		if (!TextUtils.isEmpty(this.login)) {
			result.put("login", this.login);
		}

		if (params != null) {
			// Caller fields are added last, so a caller key equal to "timestamp", "pin", "login"
			// or "_deviceID" replaces the common value.
			result.putAll(params);
		}

		// Signature over all values joined in key order
		String signString = Joiner.on("#").join(result.values());

		// Hex MD5 of the joined string's bytes in the platform default charset. Example for
		// fetchParameters: keys sort as _deviceID, deviceModel, locale, login, pin, timestamp,
		// topic, and their values are joined by "#" in that order; "_a" is added afterwards, so it
		// is not part of its own input.
		result.put("_a", com.google.common.hash.Hashing.md5().hashBytes(signString.getBytes()).toString());

		return result;
	}
}
