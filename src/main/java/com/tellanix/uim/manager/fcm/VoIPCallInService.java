/*
 * Handles incoming-call work in a short-lived Android service. Three static helpers each send an
 * Intent carrying one action string, and onStartCommand dispatches on that action. The Connect
 * action opens the chat connection and stops once its task completes. The domain action finds the
 * realm for the receiving user and, when that realm has no session, hands off to
 * AccountActivateIntentService. The CallIn action opens CallInActivity. Each handled action ends
 * in stopSelf, so the service lives only as long as one request.
 */
package com.tellanix.uim.manager.fcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.tellanix.uim.App;
import com.tellanix.uim.FeatureFlags;
import com.tellanix.uim.activity.CallInActivity;
import com.tellanix.uim.errors.ApiError;
import com.tellanix.uim.errors.ErrorLogger;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ChatConnector;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.service.AccountActivateIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.Locale;

public class VoIPCallInService extends Service{

	/* Start for connect chat */
	public static void startConnect(Context context) {
	    // Logs the start under the Receive_VOIP code, then sends the plain Connect action with no
	    // extras.
	    ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "Start VoIPCallInService", "");
		android.content.Intent intent = new android.content.Intent(context, VoIPCallInService.class);
		intent.setAction("com.tellanix.uim.manager.fcm.action.Connect");
		context.startService(intent);
	}

	/**
	 * Packs the caller, receiver and session ids as extras that the domain branch of
	 * onStartCommand reads back under the same keys; the receiver id is what selects the realm.
	 */
	public static void startDomainConnect(Context context,String caller_id, Integer receiver_id,String rtc_session_id) {
		ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "Start VoIPCallInService",
				String.format(Locale.getDefault(),"callerId:%s, receiverId:%s, sessionId:%s", caller_id, String.valueOf(receiver_id), rtc_session_id));
		android.content.Intent intent = new android.content.Intent(context, VoIPCallInService.class);
		intent.putExtra("key_caller_id", caller_id);
		intent.putExtra("key_receiver_id", receiver_id);
		intent.putExtra("key_rtc_session_id", rtc_session_id);
		intent.setAction("com.tellanix.uim.manager.fcm.action.Connect.Domain");
		context.startService(intent);
	}

	/* Start for Handle CallIn Activity */
	public static void startCallIn(Context context,String realmIdentifier) {
		// The realm identifier is passed unchanged to CallInActivity under the same extra key.
		android.content.Intent intent = new android.content.Intent(context, VoIPCallInService.class);
		intent.setAction("com.tellanix.uim.manager.fcm.action.CallIn");
		intent.putExtra("key_realm_identifier",realmIdentifier);
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only driven through startService.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no action, so nothing is dispatched and only the default result is
		// returned.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		final String action = intent.getAction();
		if ("com.tellanix.uim.manager.fcm.action.Connect".equals(action)) {
			// stopSelf runs in the completion listener whether the connect task succeeded or
			// failed, so the service stays alive until the attempt ends.
			ChatConnector.connect().addOnCompleteListener(new OnCompleteListener<Void>(){
				@Override
				public void onComplete(Task<Void> task) {
					stopSelf();
				}
			});
		} else if ("com.tellanix.uim.manager.fcm.action.Connect.Domain".equals(action)) {
			// When the receiver id extra is absent this reads -1, and that value is then used for
			// the realm lookup.
			Integer receiverId =intent.getIntExtra("key_receiver_id", -1);
			String callerId = intent.getStringExtra("key_caller_id");
			String rtcSessionId = intent.getStringExtra("key_rtc_session_id");
			String realmIdentifier = RealmManager.getDefault().getRealmIdentifier(receiverId);

			ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "VoIPCallInService",String.format(Locale.getDefault(),
					"receiverId: %s, realmIdentifier is: %s",String.valueOf(receiverId),realmIdentifier));

			QuickbloxManagerBase manager = QuickbloxManagerBase.getOrCreate(realmIdentifier);
			boolean isLogged = manager.hasSession("VoIPCallInService");
			// Account activation starts only when a realm identifier was found and its manager
			// reports no session; an empty identifier or an existing session just logs and stops.
			if(!TextUtils.isEmpty(realmIdentifier) && !isLogged) {

				if(FeatureFlags.offlineModeEnabled) {
					// callerId must be a decimal number string, because Long.parseLong throws
					// NumberFormatException otherwise.
					RealmManager.forRealm(realmIdentifier).saveCallRecord(rtcSessionId, Long.parseLong(callerId), false, new Date());
				}
				App.shared().setRTCSessionChecked(false);
				ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "VoIPCallInService","Start AccountActivateIntentService");
				// The activation service receives only the realm identifier; the caller and
				// session ids are not forwarded.
				Intent intent1 = new Intent(this, AccountActivateIntentService.class);
				intent1.putExtra("key_realm_identifier", realmIdentifier);
				this.startService(intent1);
				stopSelf();
			}else{
				ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "VoIPCallInService",String.format(Locale.getDefault(),"isLogged: %s", String.valueOf(isLogged)));

				stopSelf();
			}
		} else if ("com.tellanix.uim.manager.fcm.action.CallIn".equals(action)) {
			Intent in = new Intent(this, CallInActivity.class);
			in.putExtra("key_realm_identifier", intent.getStringExtra("key_realm_identifier"));
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
			// context rather than from an Activity.
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(in);
			stopSelf();
		}

		// Every path returns the base class's start mode; an action matching none of the three
		// strings does nothing else.
		return super.onStartCommand(intent, flags, startId);
	}
}
