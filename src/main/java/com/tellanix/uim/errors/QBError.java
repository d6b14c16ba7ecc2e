/*
 * Maps each QBError constant to a fixed code from ERR_QB_000 to ERR_QB_007 in declaration order,
 * and toString returns that code so logs show it rather than the constant name.
 */
package com.tellanix.uim.errors;

public enum QBError {
    ConnectState,
    Params_Set,
    Login,
    EditProfile,
    Contacts,
    Chat,
    Call,
    SendPush_Message;

    public String getCode() {
        switch (this) {
            case ConnectState: return "ERR_QB_000";
            case Params_Set: return "ERR_QB_001";
            case Login: return "ERR_QB_002";
            case EditProfile: return "ERR_QB_003";
            case Contacts: return "ERR_QB_004";
            case Chat: return "ERR_QB_005";
            case Call: return "ERR_QB_006";
            case SendPush_Message: return "ERR_QB_007";
        }
        return "ERR_QB_Undefine";
    }

    @Override
    public String toString() {
        return this.getCode();
    }
}
