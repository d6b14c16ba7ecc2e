/*
 * Converts message types to and from the lowercase strings stored in a message's type field;
 * fromString reverses toString for every constant.
 */
package com.tellanix.uim.manager.realm;

public enum MessageType {
    UnKnown,
    Text, // 纯文字
    Url, // text上有url
    Image, // 图片消息
    Audio, // 语音消息
    Video, // 视屏消息
    Call, // 呼叫
    WebView, // 普通webview url
    WebViewApp,
    GlobalDate,
    Sticker,
    Other;


    /**
     * Multi-word types use underscores, as in webview_app and global_date; AppRealmMigration
     * compares stored types against these strings.
     */
    @Override
    public String toString(){
        switch (this){
            case Text:
                return "text";
            case Url:
                return "url";
            case Image:
                return "image";
            case Audio:
                return "audio";
            case Video:
                return "video";
            case Call:
                return "call";
            case WebView:
                return "webview";
            case WebViewApp:
                return "webview_app";
            case GlobalDate:
                return "global_date";
            case Sticker:
                return "sticker";
            case Other:
                return "other";

        }
        return "unknown";
    }

    /**
     * type must be non-null, because toLowerCase is called on it. Matching ignores case, so
     * "IMAGE" gives Image. "unknow", "unknown" (which toString produces for UnKnown) and any other
     * unmatched string all return UnKnown.
     */
    public static MessageType fromString(String type){
        switch (type.toLowerCase()) {
            case "text":
                return MessageType.Text;
            case "url":
                return MessageType.Url;
            case "image":
                return MessageType.Image;
            case "audio":
                return MessageType.Audio;
            case "video":
                return MessageType.Video;
            case "call":
                return MessageType.Call;
            case "webview":
                return MessageType.WebView;
            case "webview_app":
                return MessageType.WebViewApp;
            case "global_date":
                return MessageType.GlobalDate;
            case "other":
                return  MessageType.Other;
            case "sticker":
                return MessageType.Sticker;
            case "unknow":
                return MessageType.UnKnown;
            default:
                return MessageType.UnKnown;
        }
    }
}
