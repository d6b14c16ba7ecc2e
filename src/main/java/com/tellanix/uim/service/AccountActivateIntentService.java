/*
 * Handles one intent on the IntentService worker thread to bring the chat connection to a given
 * realm. A shared App flag lets only the first intent through; later ones are logged and dropped.
 * When the intent names a realm that QuickbloxManagerBase is not connected to, it disconnects,
 * sets that realm as the preset and then connects through ChatConnector, chained as Tasks.
 * Otherwise it only logs the realm and the connection state.
 */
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

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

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

        // Set before the intent checks, so even a null or empty intent uses up the one pass.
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
        // A null identifier, or one already connected, skips the reconnect and falls through to
        // the logging below.
        if(realmIdentifier != null && !QuickbloxManagerBase.isConnectedTo(realmIdentifier)) {
            ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "AccountActivateIntentService",  "Start disconnect all");
            // The continuation runs after disconnect whether it succeeded or failed, since the
            // task result is not checked. Task callbacks given without an executor run on the main
            // thread.
            QuickbloxManagerBase.getOrCreate().disconnect().continueWithTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) {
                    ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "AccountActivateIntentService",  String.format(Locale.getDefault(), "Start set preset with realmIdentifier:%s", realmIdentifier));
                    RealmManager.setPreset(realmIdentifier, true);
                    final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
                    // Returns an already completed task so the chain moves straight on to the
                    // completion listener.
                    source.setResult((Void) null);
                    return source.getTask();
                }
            }).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "AccountActivateIntentService",  String.format(Locale.getDefault(), "Start set preset with realmIdentifier:%s done", realmIdentifier));
                    // Connects after the preset step even if that step threw, because onComplete
                    // fires for any outcome.
                    ChatConnector.connect();
                }
            });
            return;
        }

        ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "AccountActivateIntentService",  String.format(Locale.getDefault(), "realmIdentifier:%s", realmIdentifier));
        ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "AccountActivateIntentService",  String.format(Locale.getDefault(), "is Logged:%s", String.valueOf(QuickbloxManagerBase.isConnectedTo(realmIdentifier))));

    }
}
