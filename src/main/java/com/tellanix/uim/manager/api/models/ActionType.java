/*
 * Translates action type strings to constants and back. raw accepts several spellings per
 * constant, case-insensitively, while toString emits one of them, so raw(t.toString()) gives back
 * t. A parsed string may still be rewritten: create_room becomes CreateRoom and goes back out as
 * creation.
 */
package com.tellanix.uim.manager.api.models;

public enum ActionType {
    Unknown,
    CreateRoom,
    UpdateRoom,
    DeleteRoom,
    PerusedMessage,
    ContactList,
    AddContact,
    DeleteMessage,
    DeleteContact,
    InviteRoom;

    public static ActionType raw(String name) {
        // A null name throws NullPointerException here, before any case is tried.
        switch (name.toLowerCase()) {
            case "invite_room":
                return InviteRoom;
            case "delete_contact":
                return DeleteContact;
            case "add_contact":
                return AddContact;
            case "delete_message":
            case "deletemessage":
                return DeleteMessage;
            case "update_contactlist":
            case "contactlist":
                return ContactList;
            case "perused_message":
            case "readed":
                return PerusedMessage;
            case "delete":
            case "delete_room":
                return DeleteRoom;
            case "update":
            case "update_room":
                return UpdateRoom;
            case "creation":
            case "create_room":
                return CreateRoom;
        }
        // Any string that matches no case, including unknown itself, falls back to Unknown here.
        return Unknown;
    }

    public String toString() {
        switch (this) {
            case InviteRoom:
                return "invite_room";
            case DeleteContact:
                return "delete_contact";
            case AddContact:
                return "add_contact";
            case DeleteMessage:
                // The outgoing spelling drops the underscore that delete_message carries on input.
                return "deletemessage";
            case ContactList:
                return "contactlist";
            case PerusedMessage:
                // Sent as readed even when parsed from perused_message.
                return "readed";
            case DeleteRoom:
                return "delete";
            case UpdateRoom:
                return "update";
            case CreateRoom:
                return "creation";
        }
        return "unknown";
    }
}
