/*
 * Enumerates chat control actions and converts them between wire strings, digit codes and the
 * API's ActionType.
 */
package com.tellanix.uim.call.model;

import com.tellanix.uim.manager.api.models.ActionType;

public enum ChatAction {
  Unknown,
  CreateRoom,
  UpdateRoom,
  DeleteRoom,
  PerusedMessage,
  ContactList,
  DeleteMessage,
  RequestRTC,
  AddContact,
  DeleteContact;

  /**
   * RequestRTC and Unknown have no case here, so both become ActionType.Unknown.
   */
  public ActionType toActionType() {
    switch (this) {
      case CreateRoom: return ActionType.CreateRoom;
      case UpdateRoom: return ActionType.UpdateRoom;
      case DeleteRoom: return ActionType.DeleteRoom;
      case PerusedMessage: return ActionType.PerusedMessage;
      case ContactList: return ActionType.ContactList;
      case DeleteMessage: return ActionType.DeleteMessage;
      case AddContact: return ActionType.AddContact;
      case DeleteContact: return ActionType.DeleteContact;
    }
    return ActionType.Unknown;
  }

  /**
   * Each constant serializes to a digit code from "0" to "9", and fromString accepts the same
   * digits back, so every code round-trips; "0" falls to the default branch there and still yields
   * Unknown.
   */
  public String toString() {
    switch (this) {
      case CreateRoom: return "1";
      case UpdateRoom: return "2";
      case DeleteRoom: return "3";
      case PerusedMessage: return "4";
      case ContactList: return "5";
      case DeleteMessage: return "6";
      case RequestRTC: return "7";
      case AddContact: return "8";
      case DeleteContact: return "9";
      case Unknown: return "0";
      default: return "0";
    }
  }
  /**
   * Matching ignores case because the input is lowercased first, so "CREATE_ROOM" or
   * "Invite-Group" both give CreateRoom; unrecognized text returns Unknown, and a null argument
   * throws NullPointerException.
   */
  public static ChatAction fromString(String actionType) {
    switch (actionType.toLowerCase()) {

      // Several aliases map to one action; for example "create_room", "1" and "invite-group" all
      // yield CreateRoom.
      case "create_room": case "1": case "invite-group":
        return CreateRoom;
      case "update_room": case "2":
        return UpdateRoom;
      case "delete_room": case "3":
        return DeleteRoom;
      case "perused_message": case "4":
        return PerusedMessage;
      case "update_contactlist": case "5":
        return ContactList;
      case "delete_message": case "6": case "remove-message":
        return DeleteMessage;
      case "request_rtc":
      case "7":
      case "rtc":
        return RequestRTC;
      case "8":
      case "add_contact":
        return AddContact;
      case "9":
      case "delete_contact":
        return DeleteContact;
      default: return Unknown;
    }
  }
}
