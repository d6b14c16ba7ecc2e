package com.briteria.uimtoolkit;

import android.content.res.Resources;
import android.text.TextUtils;

import com.briteria.uimtoolkit.login.LoginConfig;
import com.briteria.uimtoolkit.login.LoginException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import e.h.a.b.h.a;
import e.h.a.b.h.c_2;
import e.h.a.b.h.h_2;
import e.h.a.b.h.i_2;
import e.h.b.d.f_2;
import e.h.b.d.g_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a login in four steps: look up the device bound to the login, compare it with the config,
 * fetch parameters, then create a session with signed credentials.
 */
public class AuthService {
    private static h_2<String> queryDeviceId(LoginConfig param) {
        final i_2<String> result = new i_2<>();

        ApiClient client = new ApiClient(param.getDeviceId(), param.getHost(), param.getLogin(), param.getPin());
        // Signed with the config's device id, login and pin.
        client.get("/rest/mobile/queryDeviceIDByLogin")
                .a(new c_2<JSONObject>() {
                    @Override
                    public void onComplete(h_2<JSONObject> task) {
                        // When task.a() is non-null, no body is parsed.
                        if (task.a() != null) {
                            result.b(task.a());
                        } else {
                            ApiResponse<DeviceIdResponse> response = new ApiResponse<>(task.b(), DeviceIdResponse.class);
                            if (response.isSuccess()) {
                                result.a(response.getData().getDeviceId());
                            } else {
                                Exception error = new Resources.NotFoundException(response.getMessage());
                                result.a(error);
                            }
                        }
                    }
                });

        return result.a();
    }

    private static h_2<Parameters> fetchParameters(LoginConfig param) {
        final i_2<Parameters> result = new i_2<>();

        ApiClient client = new ApiClient(param.getDeviceId(), param.getHost(), param.getLogin(), param.getPin());
        client.fetchParameters(param.getConfigPath(), param.getLocale(), param.getTopic())
                .a(new c_2<JSONObject>() {
                    @Override
                    public void onComplete(h_2<JSONObject> task) {
                        if (task.a() != null) {
                            result.b(task.a());
                        } else {
                            ApiResponse<Parameters> response = new ApiResponse<>(task.b(), Parameters.class);
                            if (response.isSuccess()) {
                                result.a(response.getData());
                            } else {
                                Exception error = new Resources.NotFoundException(response.getMessage());
                                result.a(error);
                            }
                        }
                    }
                });

        return result.a();
    }

    public static h_2<Boolean> verifyLogin(final LoginConfig param) {
        final i_2<Boolean> result = new i_2<>();

        queryDeviceId(param)
                .b(new a<String, h_2<Parameters>>() {
                    @Override
                    public h_2<Parameters> then(h_2<String> task) throws Exception {
                        // Rethrowing passes an earlier failure down the chain, so the later steps
                        // do not run.
                        if (task.a() != null) {
                            throw task.a();
                        }

                        String deviceId = task.b();

                        // The login must not be bound to a different device
                        if (TextUtils.equals(deviceId, param.getDeviceId())
                                || (deviceId == null)
                                || (deviceId.isEmpty())) {
                            return fetchParameters(param);
                        } else {

                            throw new DeviceMismatchException("");
                        }
                    }
                })
                .b(new a<Parameters, h_2<Boolean>>() {
                    @Override
                    public h_2<Boolean> then(h_2<Parameters> task) throws Exception {
                        if (task.a() != null) {
                            throw task.a();
                        }

                        Parameters parameters = task.b();

                        // Reached only after the device check has passed.
                        return loginWithCredentials(parameters, param.getLogin(), param.getPassword());
                    }
                })
        .a(new c_2<Boolean>() {
            @Override
            public void onComplete(h_2<Boolean> task) {
                if (task.a() != null) {
                    result.a(task.a());
                }
                else {
                    // Reaching here means no step threw.
                    result.a(true);
                }
            }
        });

        return result.a();
    }

    private static h_2<Boolean> loginWithCredentials(Parameters parameters, String username, String password) {
        final i_2<Boolean> result = new i_2<>();

        Random random = new SecureRandom();
        // nextInt(89999999) gives 0 to 89999998, so the nonce runs from 10000000 to 99999998 and
        // always has eight digits.
        int nonce = random.nextInt(89999999) + 10000000;
        long timeStamp = (new Date().getTime() / 1000);


        byte[] secretKey = parameters.getAuthSecret().getBytes(StandardCharsets.UTF_8);
        // Field names appear in alphabetical order. The same nonce and timestamp are sent in the
        // body below, and the key is the UTF-8 bytes of authSecret.
        String stringToSign = String.format(Locale.getDefault(),
                "application_id=%s&auth_key=%s&nonce=%d&timestamp=%d&user[login]=%s&user[password]=%s",
                parameters.getAppId(), parameters.getAuthKey(), nonce, timeStamp, username, password);

        f_2 hmac = g_2.a(secretKey).a();
        hmac.a(stringToSign, StandardCharsets.UTF_8);

        String signature = hmac.a().toString();

        JSONObject authObject = new JSONObject();
        JSONObject user = new JSONObject();
        try {
            user.put("login", username);
            user.put("password", password);

            authObject.put("user", user);
            authObject.put("application_id", parameters.getAppId());
            authObject.put("auth_key", parameters.getAuthKey());
            // Sent as strings, using the same values that went into stringToSign.
            authObject.put("timestamp", String.valueOf(timeStamp));
            authObject.put("nonce", String.valueOf(nonce));
            authObject.put("signature", signature);

            // createSession takes the full endpoint, so the client needs no baseUrl.
            ApiClient client = new ApiClient();
            h_2<JSONObject> task = client.createSession(parameters.getApiEndpoint(), authObject);
            task.a(new c_2<JSONObject>() {
                @Override
                public void onComplete(h_2<JSONObject> task) {
                    if (task.a() != null) {
                        result.a(task.a());
                    }
                    else {
                        ErrorResponse errorResponse = new ErrorResponse(task.b());
                        // A body with no errors field counts as success.
                        if (errorResponse.getErrors().size() == 0) {
                            result.b(true);
                        }
                        else {
                            LoginException error = new LoginException(errorResponse.getErrorMessage());
                            result.a(error);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            result.a(e);
        }

        return result.a();
    }
}
