/*
 * Gives each API failure kind a fixed error code string of the form ERR_API_ plus a number.
 * Because toString returns that code rather than the constant name, logs and string concatenation
 * show the code. Codes follow declaration order from 001 to 022, with Receive_VOIP set apart at
 * 099.
 */
package com.tellanix.uim.errors;

public enum ApiError {
    Params_Get,
    Check_Version,
    Login,
    Signup,
    AutoSignUp,
    Contacts,
    PreviewWebLink,
    EditProfile,
    UpdatePushToken,
    SendPush_Message,
    SendPush_Data,
    Action_Add,
    Action_Del,
    Action_Get,
    Data_Set,
    Data_Get,
    Config_Set,
    Create_Message,
    Retrieve_Dialogs,
    Retrieve_Messages,
    SendPush_Sync_Message,
    UploadFile,
    Receive_VOIP;

    /**
     * Adding a constant needs a matching case here, or it falls through to the fallback code.
     */
    public String getCode() {
        switch (this) {
            case Params_Get: return "ERR_API_001";
            case Check_Version: return "ERR_API_002";
            case Login: return "ERR_API_003";
            case Signup: return "ERR_API_004";
            case AutoSignUp: return "ERR_API_005";
            case Contacts: return "ERR_API_006";
            case PreviewWebLink: return "ERR_API_007";
            case EditProfile: return "ERR_API_008";
            case UpdatePushToken: return "ERR_API_009";
            case SendPush_Message: return "ERR_API_010";
            case SendPush_Data: return "ERR_API_011";
            case Action_Add: return "ERR_API_012";
            case Action_Del: return "ERR_API_013";
            case Action_Get: return "ERR_API_014";
            case Data_Set: return "ERR_API_015";
            case Data_Get: return "ERR_API_016";
            case Config_Set: return "ERR_API_017";
            case Create_Message: return "ERR_API_018";
            case Retrieve_Dialogs: return "ERR_API_019";
            case Retrieve_Messages: return "ERR_API_020";
            case SendPush_Sync_Message: return "ERR_API_021";
            case UploadFile: return "ERR_API_022";
            case Receive_VOIP: return "ERR_API_099";
        }
        // No current constant reaches this line, but Java still requires a return after a switch
        // statement, even one that covers every enum value.
        return "ERR_API_Undefine";
    }

    @Override
    public String toString() {
        return this.getCode();
    }
}
