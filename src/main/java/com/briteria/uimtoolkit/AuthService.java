/*
 * Verifies a login in three asynchronous steps chained with Task continuations: ask the server
 * which device the login is bound to, fetch the app parameters, then create a session with a
 * signed credential request. Each step builds its own ApiClient and wraps the JSON reply in
 * ApiResponse or ErrorResponse; a failed step ends the chain, and verifyLogin's task carries that
 * exception. A reply with a false status becomes Resources.NotFoundException with the server
 * message, a device mismatch becomes DeviceMismatchException and session errors become
 * LoginException.
 */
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

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthService {
    /**
     * Resolves with the "deviceID" string from the reply's data object; DeviceIdResponse uses
     * optString, so a login with no bound device gives an empty string rather than null.
     */
    private static Task<String> queryDeviceId(LoginConfig param) {
        final TaskCompletionSource<String> result = new TaskCompletionSource<>();

        ApiClient client = new ApiClient(param.getDeviceId(), param.getHost(), param.getLogin(), param.getPin());
        client.get("/rest/mobile/queryDeviceIDByLogin")
                .addOnCompleteListener(new OnCompleteListener<JSONObject>() {
                    @Override
                    public void onComplete(Task<JSONObject> task) {
                        // A transport or parsing failure from ApiClient is passed through
                        // unchanged.
                        if (task.getException() != null) {
                            result.trySetException(task.getException());
                        } else {
                            ApiResponse<DeviceIdResponse> response = new ApiResponse<>(task.getResult(), DeviceIdResponse.class);
                            if (response.isSuccess()) {
                                result.setResult(response.getData().getDeviceId());
                            } else {
                                // The server's "msg" text becomes the exception message.
                                Exception error = new Resources.NotFoundException(response.getMessage());
                                result.setException(error);
                            }
                        }
                    }
                });

        return result.getTask();
    }

    /**
     * Resolves with a Parameters built from the reply's data object, requested with the config
     * path, locale and topic from the config.
     */
    private static Task<Parameters> fetchParameters(LoginConfig param) {
        final TaskCompletionSource<Parameters> result = new TaskCompletionSource<>();

        ApiClient client = new ApiClient(param.getDeviceId(), param.getHost(), param.getLogin(), param.getPin());
        client.fetchParameters(param.getConfigPath(), param.getLocale(), param.getTopic())
                .addOnCompleteListener(new OnCompleteListener<JSONObject>() {
                    @Override
                    public void onComplete(Task<JSONObject> task) {
                        if (task.getException() != null) {
                            result.trySetException(task.getException());
                        } else {
                            ApiResponse<Parameters> response = new ApiResponse<>(task.getResult(), Parameters.class);
                            if (response.isSuccess()) {
                                result.setResult(response.getData());
                            } else {
                                Exception error = new Resources.NotFoundException(response.getMessage());
                                result.setException(error);
                            }
                        }
                    }
                });

        return result.getTask();
    }

    /**
     * Resolves with true only when every step succeeds; otherwise fails with the exception of the
     * first step that failed.
     */
    public static Task<Boolean> verifyLogin(final LoginConfig param) {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();

        queryDeviceId(param)
                .continueWithTask(new Continuation<String, Task<Parameters>>() {
                    @Override
                    public Task<Parameters> then(Task<String> task) throws Exception {
                        // Rethrowing fails the returned task, and the next continuation rethrows
                        // it again, so the first failure reaches the final listener unchanged.
                        if (task.getException() != null) {
                            throw task.getException();
                        }

                        String deviceId = task.getResult();

                        // The login must not be bound to a different device
                        if (TextUtils.equals(deviceId, param.getDeviceId())
                                || (deviceId == null)
                                || (deviceId.isEmpty())) {
                            // Reached when the ids match or the server reports no device (null or
                            // empty); the null test precedes isEmpty, so that call never sees
                            // null. Any other id takes the else branch and fails the chain with
                            // DeviceMismatchException.
                            return fetchParameters(param);
                        } else {

                            throw new DeviceMismatchException("");
                        }
                    }
                })
                .continueWithTask(new Continuation<Parameters, Task<Boolean>>() {
                    @Override
                    public Task<Boolean> then(Task<Parameters> task) throws Exception {
                        if (task.getException() != null) {
                            throw task.getException();
                        }

                        Parameters parameters = task.getResult();

                        // Session creation uses the fetched appId, authKey, authSecret and
                        // apiEndpoint with the config's login and password.
                        return loginWithCredentials(parameters, param.getLogin(), param.getPassword());
                    }
                })
        .addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // The Boolean from loginWithCredentials is not read; success of the chain alone
                // yields true.
                if (task.getException() != null) {
                    result.setException(task.getException());
                }
                else {
                    result.setResult(true);
                }
            }
        });

        return result.getTask();
    }

    /**
     * Builds an HMAC-SHA1 signed session request and resolves true when the reply lists no errors.
     */
    private static Task<Boolean> loginWithCredentials(Parameters parameters, String username, String password) {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();

        Random random = new SecureRandom();
        // nextInt(89999999) gives 0 to 89999998, so the nonce runs from 10000000 to 99999998 and
        // always has eight digits.
        int nonce = random.nextInt(89999999) + 10000000;
        long timeStamp = (new Date().getTime() / 1000);


        byte[] secretKey = parameters.getAuthSecret().getBytes(StandardCharsets.UTF_8);
        // Fields appear in alphabetical order of their names; Locale.US keeps %d in ASCII digits.
        // The body below repeats the same nonce and timestamp, so both are computed once above and
        // reused.
        String stringToSign = String.format(Locale.US,
                "application_id=%s&auth_key=%s&nonce=%d&timestamp=%d&user[login]=%s&user[password]=%s",
                parameters.getAppId(), parameters.getAuthKey(), nonce, timeStamp, username, password);

        Hasher hmac = Hashing.hmacSha1(secretKey).newHasher();
        hmac.putString(stringToSign, StandardCharsets.UTF_8);

        // The signature is the lowercase hex form of the HMAC, keyed with the auth secret's UTF-8
        // bytes.
        String signature = hmac.hash().toString();

        JSONObject authObject = new JSONObject();
        JSONObject user = new JSONObject();
        try {
            user.put("login", username);
            user.put("password", password);

            authObject.put("user", user);
            authObject.put("application_id", parameters.getAppId());
            authObject.put("auth_key", parameters.getAuthKey());
            authObject.put("timestamp", String.valueOf(timeStamp));
            authObject.put("nonce", String.valueOf(nonce));
            authObject.put("signature", signature);

            // The default client has no base URL; createSession posts to the endpoint from the
            // parameters plus "/session.json".
            ApiClient client = new ApiClient();
            Task<JSONObject> task = client.createSession(parameters.getApiEndpoint(), authObject);
            task.addOnCompleteListener(new OnCompleteListener<JSONObject>() {
                @Override
                public void onComplete(Task<JSONObject> task) {
                    if (task.getException() != null) {
                        result.setException(task.getException());
                    }
                    else {
                        ErrorResponse errorResponse = new ErrorResponse(task.getResult());
                        // A reply with no "errors" entry counts as success; otherwise the errors,
                        // joined by commas, become the LoginException message.
                        if (errorResponse.getErrors().size() == 0) {
                            result.trySetResult(true);
                        }
                        else {
                            LoginException error = new LoginException(errorResponse.getErrorMessage());
                            result.setException(error);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // Thrown by JSONObject.put; the task then fails without any request being sent.
            result.setException(e);
        }

        return result.getTask();
    }
}
