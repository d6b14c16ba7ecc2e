/*
 * Turns a JSON array of chat message records into QuickBlox QBChatMessage objects. The constructor
 * builds one message for each JSON object in the array and runs a series of private parsers over
 * it. Some parsers call typed setters (id, dialog id, sender, recipient, send date, delivered and
 * read ids, body, attachments). Others copy raw strings into the message's custom properties under
 * the same JSON key names. Absent or empty strings are skipped and absent numbers become zero.
 * getMessages sorts the stored list by send date on each call and returns it.
 */
package com.tellanix.uim.manager.api.models;

import android.text.TextUtils;

import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QBChatMessages {
    /**
     * JSON keys; key_type and key_attachment_type share the value "type", but the first is read
     * from the message record and the second from each attachment object.
     */
    private final String key_id = "_id";
    private final String key_dialog_id = "chat_dialog_id";
    private final String key_create_at = "created_at";
    private final String key_date_sent = "date_sent";
    private final String key_date_sent_client = "date_sent_client";
    private final String key_delivered_ids = "delivered_ids";
    private final String key_message = "message";
    private final String key_read_ids = "read_ids";
    private final String key_recipient_id = "recipient_id";
    private final String key_resource_path = "resource_path";
    private final String key_sender_id = "sender_id";
    private final String key_type = "type";
    private final String key_updated_at = "updated_at";
    private final String key_uuid = "uuid";
    private final String key_read = "read";

    private final String key_attachments = "attachments";
    private final String key_attachment_type = "type";
    private final String key_attachment_id = "id";
    private final String key_media_data = "media_data";

    private List<QBChatMessage> qbChatMessages;

    /**
     * A null array gives an empty list rather than null, and entries that are not JSON objects are
     * dropped.
     */
    public QBChatMessages(JSONArray jasonArray) {
        this.qbChatMessages = new ArrayList<>();
        if (jasonArray != null) {
            int length = jasonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject qbChatMessageJson = jasonArray.optJSONObject(i);

                if (qbChatMessageJson != null){
                    QBChatMessage qbChatMessage = new QBChatMessage();
                    parserId(qbChatMessageJson, qbChatMessage);
                    parserDialogId(qbChatMessageJson, qbChatMessage);
                    parserCreateAt(qbChatMessageJson, qbChatMessage);
                    parserDateSent(qbChatMessageJson, qbChatMessage);
                    parserDateSentClient(qbChatMessageJson, qbChatMessage);
                    parserDeliveredIds(qbChatMessageJson, qbChatMessage);
                    parserBody(qbChatMessageJson, qbChatMessage);
                    parserReadIds(qbChatMessageJson, qbChatMessage);
                    parserRecipientId(qbChatMessageJson, qbChatMessage);
                    parserResourcePath(qbChatMessageJson, qbChatMessage);
                    parserSenderId(qbChatMessageJson, qbChatMessage);
                    parserType(qbChatMessageJson, qbChatMessage);
                    parserUpdateAt(qbChatMessageJson, qbChatMessage);
                    parserUUID(qbChatMessageJson, qbChatMessage);
                    parserRead(qbChatMessageJson, qbChatMessage);

                    parserMediaData(qbChatMessageJson, qbChatMessage);
                    parserAttachments(qbChatMessageJson, qbChatMessage);
                    this.qbChatMessages.add(qbChatMessage);
                }
            }
        }
    }

    public List<QBChatMessage> getMessages() {

        // Sorts the stored list in place on every call, so any reference returned earlier is
        // reordered too. Order is ascending by dateSent, e.g. dates 30, 10, 20 become 10, 20, 30.
        // Messages without date_sent hold 0 and come first. Collections.sort is stable, so
        // messages with equal dates keep their parsed order.
        Collections.sort(qbChatMessages, new Comparator<QBChatMessage>() {
            @Override
            public int compare(QBChatMessage o1, QBChatMessage o2) {
                // Long.compare avoids the overflow that subtracting two long timestamps into an
                // int result could cause.
                return Long.compare(o1.getDateSent(), o2.getDateSent());
            }
        });
        return qbChatMessages;
    }

    private void parserAttachments(JSONObject jsonObject, QBChatMessage qbChatMessage) {
        // With no attachments array, attachments stay unset; with an array present, a list is
        // always set, even an empty one when every entry is skipped.
        JSONArray jsonArray = jsonObject.optJSONArray(key_attachments);
        if (jsonArray == null) {
            return;
        }

        List<QBAttachment> qbAttachmentList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject attachmentObj = jsonArray.optJSONObject(i);
            if (attachmentObj == null){
                continue;
            }

            // An attachment is kept only if it has both a non-empty type and a non-empty id; only
            // those two values are copied into QBAttachment.
            String type = attachmentObj.optString(key_attachment_type);
            if (TextUtils.isEmpty(type)){
                continue;
            }

            String id = attachmentObj.optString(key_attachment_id);
            if (TextUtils.isEmpty(id)){
                continue;
            }
            QBAttachment qbAttachment = new QBAttachment(type);
            qbAttachment.setId(id);
            qbAttachmentList.add(qbAttachment);
        }

        qbChatMessage.setAttachments(qbAttachmentList);
    }

    private void parserId(JSONObject jsonObject, QBChatMessage qbChatMessage) {
        // An empty or missing id leaves the message id unset.
        String id = jsonObject.optString(key_id);
        if (TextUtils.isEmpty(id)) {
            return;
        }
        qbChatMessage.setId(id);
    }

    private void parserDialogId(JSONObject jsonObject, QBChatMessage qbChatMessage){
        // An empty or missing dialog id leaves the message's dialog unset.
        String chat_dialog_id = jsonObject.optString(key_dialog_id);
        if (TextUtils.isEmpty(chat_dialog_id)) {
            return;
        }
        qbChatMessage.setDialogId(chat_dialog_id);
    }

    private void parserCreateAt(JSONObject jsonObject, QBChatMessage qbChatMessage){
        String created_at = jsonObject.optString(key_create_at);
        if (TextUtils.isEmpty(created_at)) {
            return;
        }
    }

    private void parserDateSent(JSONObject jsonObject, QBChatMessage qbChatMessage) {
        // A missing date_sent becomes 0, which places the message first when getMessages sorts.
        long date_sent = jsonObject.optLong(key_date_sent);
        qbChatMessage.setDateSent(date_sent);
    }

    private void parserDateSentClient(JSONObject jsonObject, QBChatMessage qbChatMessage) {
        // The client send time is kept as a raw string property under "date_sent_client", not as a
        // typed date.
        String date_sent_client = jsonObject.optString(key_date_sent_client);
        if (TextUtils.isEmpty(date_sent_client)) {
            return;
        }
        qbChatMessage.setProperty(key_date_sent_client, date_sent_client);
    }

    private void parserDeliveredIds(JSONObject jsonObject, QBChatMessage qbChatMessage) {
        // A non-numeric entry in delivered_ids becomes 0 through optInt.
        JSONArray jsonArray = jsonObject.optJSONArray(key_delivered_ids);
        if (jsonArray == null) {
            return;
        }
        List<Integer> deliveredIds = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            deliveredIds.add(jsonArray.optInt(i));
        }
        qbChatMessage.setDeliveredIds(deliveredIds);
    }

    private void parserBody(JSONObject jsonObject, QBChatMessage qbChatMessage) {
        // The JSON null check keeps the literal text "null" out of the body, and an empty body
        // also leaves it unset.
        if (jsonObject.isNull(key_message)){
            return;
        }
        String message_body = jsonObject.optString(key_message);
        if (TextUtils.isEmpty(message_body)) {
            return;
        }
        qbChatMessage.setBody(message_body);
    }

    private void parserReadIds(JSONObject jsonObject, QBChatMessage qbChatMessage) {
        // Same handling as delivered ids: an absent array leaves read ids unset, and non-numeric
        // entries become 0.
        JSONArray jsonArray = jsonObject.optJSONArray(key_read_ids);
        if (jsonArray == null) {
            return;
        }
        List<Integer> readIds = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            readIds.add(jsonArray.optInt(i));
        }
        qbChatMessage.setReadIds(readIds);
    }

    private void parserRecipientId(JSONObject jsonObject, QBChatMessage qbChatMessage){
        // A missing recipient id becomes 0.
        int userId = jsonObject.optInt(key_recipient_id);
        qbChatMessage.setRecipientId(userId);
    }

    private void parserResourcePath(JSONObject jsonObject, QBChatMessage qbChatMessage) {
        String resourcePath = jsonObject.optString(key_resource_path);
        if (TextUtils.isEmpty(resourcePath)) {
            return;
        }
        // The resource path is stored as a custom property, not a typed field.
        qbChatMessage.setProperty(key_resource_path, resourcePath);
    }

    private void parserRead(JSONObject jsonObject, QBChatMessage qbChatMessage) {
    }

    private void parserSenderId(JSONObject jsonObject, QBChatMessage qbChatMessage){
        // A missing sender id becomes 0.
        int userId = jsonObject.optInt(key_sender_id);
        qbChatMessage.setSenderId(userId);
    }

    private void parserType(JSONObject jsonObject, QBChatMessage qbChatMessage) {
        // The message type is stored as a string property under "type"; the message's own typed
        // type is not set here.
        String type = jsonObject.optString(key_type);
        if (TextUtils.isEmpty(type)) {
            return;
        }
        qbChatMessage.setProperty(key_type, type);
    }

    private void parserUpdateAt(JSONObject jsonObject, QBChatMessage qbChatMessage){
        // updated_at is kept as its raw string in a property, with no date parsing.
        String updated_at = jsonObject.optString(key_updated_at);
        if (TextUtils.isEmpty(updated_at)) {
            return;
        }
        qbChatMessage.setProperty(key_updated_at, updated_at);
    }

    private void parserUUID(JSONObject jsonObject, QBChatMessage qbChatMessage) {
        // The uuid is stored as a property only when it is non-empty.
        String uuid = jsonObject.optString(key_uuid);
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        qbChatMessage.setProperty(key_uuid, uuid);
    }

    private void parserMediaData(JSONObject jsonObject, QBChatMessage qbChatMessage) {
        if (jsonObject.isNull(key_media_data)){
            return;
        }

        // If media_data holds a nested object or array, optString returns its JSON text, so
        // structured media data is stored as a serialized string property.
        String mediaData = jsonObject.optString(key_media_data);
        if (TextUtils.isEmpty(mediaData)) {
            return;
        }
        qbChatMessage.setProperty(key_media_data, mediaData);
    }
}
