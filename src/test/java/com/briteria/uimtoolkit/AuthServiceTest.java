/*
 * Tests AuthService.verifyLogin against a CompanyServer that is started before each test and
 * stopped after it, with one user, alice, bound to a device id. Each test builds a LoginConfig for
 * alice and runs the login task, pumping the main looper until the task ends. It then checks the
 * task's outcome and the server's session and pin records. The last test posts straight to a
 * signed endpoint to show that the server refuses a request whose signature does not match.
 */
package com.briteria.uimtoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briteria.uimtoolkit.login.LoginConfig;
import com.briteria.uimtoolkit.login.LoginException;
import com.google.android.gms.tasks.Task;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stand_in.server.Backend;
import stand_in.server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {
    private CompanyServer server;
    private Backend.User alice;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, so the tests reach the server only through
        // server.url().
        server = CompanyServer.start(new Backend(), 0);
        alice = server.backend.createUser("alice", "secret", "Alice");
        // The mismatch test depends on this binding: any other device id is refused while it is
        // set.
        alice.deviceId = "a.device-1";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private LoginConfig config(String deviceId, String password) {
        // Only the device id and the password change between tests. The screen-locker password is
        // what the first test expects to find stored as alice's pin.
        LoginConfig config = new LoginConfig(server.url(), "/rest/mobile/init2", "en-US", "com.tellanix.uim");
        config.setDeviceId(deviceId);
        config.setScreenLockerPassword("1234");
        config.setAccount("alice");
        config.setPassword(password);
        return config;
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round, which gives a
     * task about 10 s. Idling lets work posted to the main looper run, so the task can complete.
     */
    private static <T> Task<T> await(Task<T> task) throws InterruptedException {
        for (int i = 0; i < 1000 && !task.isComplete(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("task did not finish", task.isComplete());
        return task;
    }

    @Test
    public void verifyLoginSucceedsOnTheBoundDeviceOrAnUnboundAccount() throws Exception {
        Task<Boolean> task = await(AuthService.verifyLogin(config("a.device-1", "secret")));
        assertTrue(task.isSuccessful());
        // One session on the server shows that the login reached it. The pin equals the config's
        // screen-locker password, 1234.
        assertEquals(1, server.backend.sessions.size());
        assertEquals("1234", alice.pin);

        // An empty deviceId leaves the account unbound, so a different device may then sign in.
        alice.deviceId = "";
        assertTrue(await(AuthService.verifyLogin(config("a.device-2", "secret"))).isSuccessful());
    }

    // Digits of the device's locale stay out of the signature, and a menu item without a name
    // still lets the parameters parse
    @Test
    public void verifyLoginSucceedsUnderArabicDigitsWithANamelessMenuItem() throws Exception {
        server.backend.sdk.chatMenu.put("attach", new JSONArray().put(new JSONObject().put("type", "sys").put("url", "photo")));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            assertTrue(await(AuthService.verifyLogin(config("a.device-1", "secret"))).isSuccessful());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void verifyLoginRefusesAnAccountBoundToAnotherDevice() throws Exception {
        Task<Boolean> task = await(AuthService.verifyLogin(config("a.device-2", "secret")));
        assertTrue(task.getException() instanceof DeviceMismatchException);
        // A refused device leaves no session behind.
        assertTrue(server.backend.sessions.isEmpty());
    }

    @Test
    public void verifyLoginRefusesAWrongPassword() throws Exception {
        Task<Boolean> task = await(AuthService.verifyLogin(config("a.device-1", "wrong")));
        assertTrue(task.getException() instanceof LoginException);
        // The server's refusal reaches the caller as a LoginException carrying the message
        // Unauthorized.
        assertEquals("Unauthorized", task.getException().getMessage());
    }

    @Test
    public void aRequestWithAWrongSignatureIsRefused() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/rest/mobile/queryDeviceIDByLogin").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("login=alice&pin=****&timestamp=1&ttime=1&_a=0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        }
        // The _a value does not match these fields, so the server answers 403 before doing any
        // lookup.
        assertEquals(403, connection.getResponseCode());
        try (InputStream in = connection.getErrorStream()) {
            // The \A delimiter makes the whole error body a single token. Its status flag must be
            // false.
            assertFalse(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getBoolean("status"));
        }
    }
}
