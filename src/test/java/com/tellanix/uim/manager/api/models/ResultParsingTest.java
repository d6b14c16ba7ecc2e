/*
 * Checks that Result, built from a JSON answer and a model class, turns the server's
 * status/msg/data shape into a typed value. A true status yields an APIUser read from the data
 * object; a false status keeps the message but leaves data null.
 */
package com.tellanix.uim.manager.api.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The company server's status/msg/data answers, parsed the way the API clients read them. */
@RunWith(RobolectricTestRunner.class)
public class ResultParsingTest {

    @Test
    public void successfulAnswerBuildsTheUserFromItsData() throws Exception {
        JSONObject json = new JSONObject("{\"status\":true,\"msg\":\"ok\",\"data\":{\"login\":\"u1\","
                + "\"remoteID\":\"42\",\"remotePW\":\"pw\",\"deviceID\":\"a.dev\",\"full_name\":\"Ann\",\"alias\":\"1001\"}}");
        // The class argument tells Result which model to build from the data object.
        Result<APIUser> result = new Result<>(json, APIUser.class);
        assertTrue(result.getStatus());
        APIUser user = result.getData();
        assertEquals("u1", user.getLogin());
        assertEquals("42", user.getRemoteID());
        assertEquals("a.dev", user.getDeviceID());
        assertEquals("1001", user.getAlias());
        // no _notify_sound key: sound stays on
        assertTrue(user.isNotifiSound());
    }

    @Test
    public void failedAnswerLeavesDataEmpty() throws Exception {
        // The data object is present here, so a null below comes from the false status, not from a
        // missing key.
        JSONObject json = new JSONObject("{\"status\":false,\"msg\":\"wrong password\",\"data\":{\"login\":\"u1\"}}");
        Result<APIUser> result = new Result<>(json, APIUser.class);
        assertFalse(result.getStatus());
        assertEquals("wrong password", result.getMsg());
        assertNull(result.getData());
    }
}
