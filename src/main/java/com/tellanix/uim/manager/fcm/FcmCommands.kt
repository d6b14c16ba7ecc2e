/*
 * Defines the push command names carried in a message payload and converts between them and their
 * lowercase text. parse lowercases its input with the root locale and matches it exactly, accepts
 * both "invite_room" and "inviteroom" for InviteRoom, and maps anything else to Unknown. toString
 * gives each command's text back, and parse of that text returns the same command.
 */
package com.tellanix.uim.manager.fcm

import java.util.Locale

/**
 * Holds the push commands, reached as FcmCommands.PushCommand.
 */
object FcmCommands {
public enum class PushCommand {
    Badge,
    Chat,
    VoIP,
    InviteRoom,
    InviteFriend,
    InviteFriendAccept,
    Pass,
    MissCall,
    SyncMessage,
    RetrieveDialogs,
    Unknown;

    /**
     * Only Unknown reaches the else branch. InviteRoom returns "inviteroom", which parse accepts
     * alongside "invite_room".
     */
    override fun toString(): String {
        when(this) {
            PushCommand.Badge -> {
                return "badge"
            }
            PushCommand.Chat -> {
                return "chat"
            }
            PushCommand.VoIP -> {
                return "voip"
            }
            PushCommand.InviteRoom -> {
                return "inviteroom"
            }
            PushCommand.InviteFriend -> {
                return "invite_friend"
            }
            PushCommand.InviteFriendAccept -> {
                return "invite_friend_accept"
            }
            PushCommand.MissCall -> {
                return "miss_call"
            }
            PushCommand.SyncMessage -> {
                return "sync_message"
            }
            PushCommand.Pass -> {
                return "pass"
            }
            PushCommand.RetrieveDialogs -> {
                return "retrieve_dialogs"
            }
            else -> {
                return "unknown"
            }
        }
    }

    public companion object {
        /**
         * Lets Java callers use PushCommand.parse without going through the companion.
         */
        @JvmStatic
        public fun parse(str: String): PushCommand {
            // Lowercasing with Locale.ROOT makes "VOIP" and "VoIP" both match "voip" whatever the
            // device language is.
            val convFrom = str.lowercase(Locale.ROOT)
            if (convFrom == "badge") {
                return PushCommand.Badge
            } else if (convFrom == "chat") {
                return PushCommand.Chat
            } else if (convFrom == "voip") {
                return PushCommand.VoIP
            } else if (convFrom == "invite_room") {
                return PushCommand.InviteRoom
            } else if (convFrom == "inviteroom") {
                return PushCommand.InviteRoom
            } else if (convFrom == "invite_friend") {
                return PushCommand.InviteFriend
            } else if (convFrom == "invite_friend_accept") {
                return PushCommand.InviteFriendAccept
            } else if (convFrom == "miss_call") {
                return PushCommand.MissCall
            } else if (convFrom == "sync_message") {
                return PushCommand.SyncMessage
            } else if (convFrom == "pass") {
                return PushCommand.Pass
            } else if (convFrom == "retrieve_dialogs") {
                return PushCommand.RetrieveDialogs
            }
            // Empty or unrecognised text ends up here. This includes the "" that the messaging
            // service passes when "cmd" is missing.
            return PushCommand.Unknown
        }
    }
}
}
