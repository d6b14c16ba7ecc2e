package com.tellanix.uim.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tellanix.uim.App;
import com.tellanix.uim.errors.ApiError;
import com.tellanix.uim.errors.ErrorLogger;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ChatConnector;
import com.tellanix.uim.manager.realm.RealmManager;

import e.h.a.b.h.a;
import e.h.a.b.h.c_2;
import e.h.a.b.h.h_2;
import e.h.a.b.h.i_2;

import java.util.Locale;

public class AccountActivateIntentService extends IntentService {

    public AccountActivateIntentService() {
        super("IntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(App.shared().isRTCSessionChecked()){
            ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "AccountActivateIntentService", "isRTCSessionChecked true");
            return;
        }

        App.shared().setRTCSessionChecked(true);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager!=null) {
            notificationManager.cancel(999);
        }


        if(intent == null || intent.getExtras() == null){
            ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "AccountActivateIntentService",  "intent is null or intent.getExtras is null");
            return;
        }

        final String realmIdentifier =  intent.getStringExtra("key_realm_identifier");
        if(realmIdentifier != null && !QuickbloxManagerBase.isConnectedTo(realmIdentifier)) {
            ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "AccountActivateIntentService",  "Start disconnect all");
            QuickbloxManagerBase.getOrCreate().disconnect().b(new a<Void, h_2<Void>>() {
                @Override
                public h_2<Void> then(h_2<Void> task) {
                    ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "AccountActivateIntentService",  String.format(Locale.getDefault(), "Start set preset with realmIdentifier:%s", realmIdentifier));
                    RealmManager.setPreset(realmIdentifier, true);
                    final i_2<Void> source = new i_2<>();
                    source.a((Void) null);
                    return source.a();
                }
            }).a(new c_2<Void>() {
                @Override
                public void onComplete(h_2<Void> task) {
                    ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "AccountActivateIntentService",  String.format(Locale.getDefault(), "Start set preset with realmIdentifier:%s done", realmIdentifier));
                    ChatConnector.connect();
                }
            });
            return;
        }

        ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "AccountActivateIntentService",  String.format(Locale.getDefault(), "realmIdentifier:%s", realmIdentifier));
        ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "AccountActivateIntentService",  String.format(Locale.getDefault(), "is Logged:%s", String.valueOf(QuickbloxManagerBase.isConnectedTo(realmIdentifier))));

    }
}
