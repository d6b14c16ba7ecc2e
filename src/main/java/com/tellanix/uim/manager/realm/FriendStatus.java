/*
 * Converts friend states to and from integer codes and lowercase names. toCode and fromCode
 * round-trip every constant, UnKnown included, because 99 and any other unmapped code decode to
 * UnKnown.
 */
package com.tellanix.uim.manager.realm;

public enum FriendStatus {
    Me,
    Contact,
    Pending,
    Invite,
    Member,
    Favorite,
    UnKnown;

    /**
     * Codes do not follow declaration order: Favorite is 4 though it is declared after Member,
     * which is 98, so stored values must use this code and not ordinal().
     */
    public int toCode(){
        switch (this){
            case Me:
                return 0;
            case Contact:
                return 1;
            case Pending:
                return 2;
            case Invite:
                return 3;
            case Favorite:
                return 4;
            case Member:
                return 98;
        }
        return 99;
    }

    /**
     * Any code outside 0 to 4 and 98, such as 5 or -1, yields UnKnown.
     */
    public static FriendStatus fromCode(int status){
        switch (status){
            case 0:
                return FriendStatus.Me;
            case 1:
                return FriendStatus.Contact;
            case 2:
                return FriendStatus.Pending;
            case 3:
                return FriendStatus.Invite;
            case 4:
                return FriendStatus.Favorite;
            case 98:
                return FriendStatus.Member;
        }
        return FriendStatus.UnKnown;
    }

    /**
     * UnKnown maps to "unknown"; this enum has no method that parses these names back.
     */
    @Override
    public String toString() {
        switch (this){
            case Me:
                return "me";
            case Contact:
                return "contact";
            case Pending:
                return "pending";
            case Invite:
                return "invite";
            case Favorite:
                return "favorite";
            case Member:
                return "member";
        }
        return "unknown";
    }

}
