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

import e.h.a.b.h.h_2;
import e.h.a.b.h.i_2;
import m.a0;
import m.d0;
import m.e0;
import m.f0;
import m.f_2;
import m.g_2;
import m.t;
import m.y;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests whose parameters are signed in signParams.
 */
class ApiClient
{
	private a0 client;
	private String baseUrl = null;
	/**
	 * Used when no pin is supplied.
	 */
	private String pin = "****";
	private String deviceId = null;
	private String login = null;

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
		a0.a builder = new a0.a();
		builder.a(3, TimeUnit.SECONDS);

		this.client = builder.a();

	}

	private void execute(d0 request, final i_2<JSONObject> callback) {
		client.a(request).a(new g_2() {
			@Override
			public void a(f_2 call, IOException e) {
				callback.a(e);
			}

			@Override
			public void a(f_2 call, f0 response) {
				f0 resp = response;
				// An empty body is reported as a failure rather than an empty object. Malformed
				// JSON is reported with its JSONException.
				String json = resp.a().p();
				try {
					if (TextUtils.isEmpty(json)) {
						callback.a(new Exception("Empty response"));
					}
					else {
						JSONObject obj = new JSONObject(json);
						callback.a(obj);
					}
				} catch (JSONException e) {
					callback.a(e);
				}
			}
		});
	}

	public h_2<JSONObject> get(String method)
	{
		// Seconds since the epoch.
		com.google.common.collect.a0<String, String> query = com.google.common.collect.a0.a("ttime", String.valueOf(new Date().getTime() / 1000));
		t headers = buildRequest(signParams(query));

		d0.a builder = new d0.a();
		builder.b(String.format("%s%s", this.baseUrl, method));
		builder.a(headers);

		d0 request = builder.a();

		final i_2<JSONObject> result = new i_2<>();

		execute(request, result);

		return result.a();
	}

	public h_2<JSONObject> fetchParameters(String configPath, String locale, String topic)
	{
		com.google.common.collect.a0<String, String> query = com.google.common.collect.a0.a(
				"locale", locale,
				"deviceModel", Build.MODEL,
				"topic", topic
		);
		t headers = buildRequest(signParams(query));

		d0.a builder = new d0.a();
		builder.b(String.format("%s%s", this.baseUrl, configPath));
		builder.a(headers);

		d0 request = builder.a();

		final i_2<JSONObject> result = new i_2<>();
		execute(request, result);

		return result.a();
	}

	public h_2<JSONObject> createSession(String endPoint, JSONObject authObject)
	{
		final y JSON = y.a("application/json; charset=utf-8");

		e0 body = e0.a(JSON, authObject.toString());
		d0.a builder = new d0.a();
		// Built from the given endpoint rather than baseUrl, and the body does not go through
		// signParams.
		builder.b(String.format("%s%s", endPoint, "/session.json"));
		builder.a("Content-Type", "application/json; charset=utf-8");
		builder.a(body);

		d0 request = builder.a();

        final i_2<JSONObject> result = new i_2<>();
        execute(request, result);

		return result.a();
	}

	private t buildRequest(Map<String, String> params) {
		t.a builder = new t.a();
		for (String key: params.keySet()) {
			builder.a(key, params.get(key));
		}

		return builder.a();
	}

	private Map<String, String> signParams(com.google.common.collect.a0<String, String> params)
	{
		// Keys sort in natural String order, so "_deviceID" comes before the lowercase keys. For
		// example, _deviceID=D, login=L, pin=P, timestamp=T and ttime=S join as "D#L#P#T#S".
		TreeMap<String, String> result = new TreeMap<>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		// Defaults go in first, so caller parameters with the same key replace them.
		result.put("timestamp", String.valueOf(new Date().getTime() / 1000));
		result.put("pin", this.pin);

		if (!TextUtils.isEmpty(this.deviceId)) {
			result.put("_deviceID", this.deviceId);
		}

		if (!TextUtils.isEmpty(this.login)) {
			result.put("login", this.login);
		}

		if (params != null) {
			result.putAll(params);
		}

		// Signature over all values joined in key order
		String signString = Joiner.on("#").join(result.values());

		// _a is added after the join, so it is not part of the signed string. getBytes uses the
		// platform default charset.
		result.put("_a", e.h.b.d.g_2.a().a(signString.getBytes()).toString());

		return result;
	}
}
