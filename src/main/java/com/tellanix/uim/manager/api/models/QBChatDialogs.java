/*
 * Builds QuickBlox QBChatDialog objects from a JSON array of dialog records. The constructor walks
 * the array once and skips entries that are not JSON objects. For each record it runs a fixed
 * series of private parsers, and each parser reads one key and calls one setter on the same new
 * QBChatDialog. Missing or empty strings leave that dialog field unset, while missing numbers
 * become zero. The finished list is kept in qbChatDialogs and returned by getQbChatDialogs.
 */
package com.tellanix.uim.manager.api.models;

import android.text.TextUtils;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class QBChatDialogs {

    /**
     * JSON keys read from each dialog record; each parser method below reads exactly one of them.
     */
    private final String key_id = "_id";
    private final String key_create_at = "created_at";
    private final String key_last_message = "last_message";
    private final String key_last_message_date_sent = "last_message_date_sent";
    private final String key_last_message_user_id = "last_message_user_id";
    private final String key_name = "name";
    private final String key_occupants_ids = "occupants_ids";
    private final String key_photo = "photo";
    private final String key_type = "type";
    private final String key_updated_at = "updated_at";
    private final String key_user_id = "user_id";
    private final String key_unread_messages_count = "unread_messages_count";

    private List<QBChatDialog> qbChatDialogs;

    /**
     * A null array gives an empty list rather than null, so callers can iterate the result without
     * a check; null or non-object entries are dropped, so the list can be shorter than the array.
     */
    public QBChatDialogs(JSONArray jasonArray) {
        this.qbChatDialogs = new ArrayList<>();
        if (jasonArray != null) {
            int length = jasonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject qbChatDialogJson = jasonArray.optJSONObject(i);

                if (qbChatDialogJson != null){
                    QBChatDialog qbChatDialog = new QBChatDialog();
                    parserId(qbChatDialogJson, qbChatDialog);
                    parserCreateAt(qbChatDialogJson, qbChatDialog);
                    parserLastMessageBody(qbChatDialogJson, qbChatDialog);
                    parserLastMessageDateSent(qbChatDialogJson, qbChatDialog);
                    parserLastMessageUserId(qbChatDialogJson, qbChatDialog);
                    parserDialogName(qbChatDialogJson, qbChatDialog);
                    parserOccupantsIds(qbChatDialogJson, qbChatDialog);
                    parserPhoto(qbChatDialogJson, qbChatDialog);
                    parserType(qbChatDialogJson, qbChatDialog);
                    parserUpdateAt(qbChatDialogJson, qbChatDialog);
                    parserUserId(qbChatDialogJson, qbChatDialog);
                    parserUnReads(qbChatDialogJson, qbChatDialog);
                    this.qbChatDialogs.add(qbChatDialog);
                }
            }
        }
    }

    public List<QBChatDialog> getQbChatDialogs() {
        // Returns the internal list itself, so changes the caller makes to it show up in later
        // calls.
        return qbChatDialogs;
    }

    private void parserId(JSONObject jsonObject, QBChatDialog qbChatDialog) {
        // optString returns an empty string for a missing key, so the emptiness check leaves the
        // dialog id unset rather than setting it to empty.
        String id = jsonObject.optString(key_id);
        if (TextUtils.isEmpty(id)) {
            return;
        }
        qbChatDialog.setDialogId(id);
    }

    private void parserCreateAt(JSONObject jsonObject, QBChatDialog qbChatDialog){
        // isNull is true both for an absent key and for an explicit JSON null; checking it first
        // stops optString from turning a JSON null into the text "null".
        if (jsonObject.isNull(key_create_at)){
            return;
        }

        String created_at = jsonObject.optString(key_create_at);
        if (TextUtils.isEmpty(created_at)) {
            return;
        }
        try {
            // The pattern needs seconds precision followed by a numeric zone offset; any other
            // shape, such as one with fractional seconds, throws inside parse and the catch leaves
            // createdAt unset.
            DateTimeFormatter p1 = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
            DateTime d1 = DateTime.parse(created_at, p1);
            qbChatDialog.setCreatedAt(d1.toDate());
        } catch (Exception ignored) {
        }
    }

    private void parserLastMessageBody(JSONObject jsonObject, QBChatDialog qbChatDialog) {
        // The JSON null check keeps the literal text "null" out of the last message; an empty
        // string still passes through and is set.
        if (jsonObject.isNull(key_last_message)){
            return;
        }
        String messageBody = jsonObject.optString(key_last_message);
        qbChatDialog.setLastMessage(messageBody);
    }

    private void parserLastMessageDateSent(JSONObject jsonObject, QBChatDialog qbChatDialog) {
        // optLong returns 0 when the key is missing or unreadable, so a dialog with no messages
        // gets a sent date of 0.
        long messageDateSent = jsonObject.optLong(key_last_message_date_sent);
        qbChatDialog.setLastMessageDateSent(messageDateSent);
    }

    private void parserLastMessageUserId(JSONObject jsonObject, QBChatDialog qbChatDialog) {
        // A missing or non-numeric sender id becomes 0.
        int messageUserId = jsonObject.optInt(key_last_message_user_id);
        qbChatDialog.setLastMessageUserId(messageUserId);
    }

    private void parserDialogName(JSONObject jsonObject, QBChatDialog qbChatDialog) {
        String dialogName = jsonObject.optString(key_name);
        if (TextUtils.isEmpty(dialogName)) {
            return;
        }
        qbChatDialog.setName(dialogName);
    }

    private void parserOccupantsIds(JSONObject jsonObject, QBChatDialog qbChatDialog) {
        // optJSONArray returns null when the key is absent or not an array, which leaves occupants
        // unset; a non-numeric element becomes 0 through optInt.
        JSONArray jsonArray = jsonObject.optJSONArray(key_occupants_ids);
        if (jsonArray == null) {
            return;
        }
        List<Integer> occupantsIds = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            occupantsIds.add(jsonArray.optInt(i));
        }
        qbChatDialog.setOccupantsIds(occupantsIds);
    }

    private void parserPhoto(JSONObject jsonObject, QBChatDialog qbChatDialog) {
        if (jsonObject.isNull(key_photo)){
            return;
        }

        String dialogPhoto = jsonObject.optString(key_photo);
        if (TextUtils.isEmpty(dialogPhoto)) {
            return;
        }
        qbChatDialog.setPhoto(dialogPhoto);
    }

    private void parserType(JSONObject jsonObject, QBChatDialog qbChatDialog) {
        if (jsonObject.isNull(key_type)){
            return;
        }

        // The -1 fallback marks a missing or non-numeric type, so only a readable integer code
        // reaches QBDialogType.parseByCode.
        int dialogTypeByCode = jsonObject.optInt(key_type, -1);
        if (dialogTypeByCode == -1) {
            return;
        }
        qbChatDialog.setType(QBDialogType.parseByCode(dialogTypeByCode));
    }

    private void parserUpdateAt(JSONObject jsonObject, QBChatDialog qbChatDialog){
        if (jsonObject.isNull(key_updated_at)){
            return;
        }

        String updated_at = jsonObject.optString(key_updated_at);
        if (TextUtils.isEmpty(updated_at)) {
            return;
        }

        try {
            // Uses the same pattern as createdAt; a value that does not match leaves updatedAt
            // unset.
            DateTimeFormatter p1 = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
            DateTime d1 = DateTime.parse(updated_at, p1);
            qbChatDialog.setUpdatedAt(d1.toDate());
        } catch (Exception ignored) {
        }
    }

    private void parserUserId(JSONObject jsonObject, QBChatDialog qbChatDialog) {
        // A missing owner id becomes 0.
        int userId = jsonObject.optInt(key_user_id);
        qbChatDialog.setUserId(userId);
    }

    private void parserUnReads(JSONObject jsonObject, QBChatDialog qbChatDialog) {
        // A missing unread count becomes 0.
        int unReadMessageCount = jsonObject.optInt(key_unread_messages_count);
        qbChatDialog.setUnreadMessageCount(unReadMessageCount);
    }
}
