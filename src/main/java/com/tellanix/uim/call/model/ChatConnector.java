package com.tellanix.uim.call.model;

import android.text.TextUtils;
import android.util.Log;

import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.errors.ErrorLogger;
import com.tellanix.uim.errors.QBError;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;

import e.h.a.b.h.c_2;
import e.h.a.b.h.h_2;
import e.h.a.b.h.i_2;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ChatConnector {
  static String TAG = "QBConnector";
  private static final ReentrantLock connectLock = new ReentrantLock();

  /**
   * Each call builds a new connector, but the lock is static, so it is shared by all instances.
   */
  public static h_2<Void> connect() {
    return new DefaultChatConnector().connectInternal();
  }

  protected h_2<Void> connectInternal() {
    return this.doConnect();
  }

  // Configures the SDK and logs in to QuickBlox for the current server domain
  protected h_2<Void> doConnect() {

    i_2 completionSource = new i_2();
    // tryLock does not wait: if another thread holds the lock, this call returns at once without
    // logging in.
    boolean isLocked = connectLock.tryLock();
    ServerDomain serverDomain = RealmManager.getServerDomain(true,true);
    ErrorLogger.getInstance().logError(QBError.Login,"isLocked: " +  isLocked, TAG);
    // Without the lock or a server domain, completionSource receives null and no login is
    // attempted.
    if (isLocked && serverDomain != null) {
      try {
        // Not busy: configure the SDK, auto sign up, store the alias, then log in with the API
        // user's login and remote password. Each step runs only if the previous one satisfied e().
        if(!QuickbloxManagerBase.getOrCreate(serverDomain.getId()).isLoggedIn()){
          Log.i(TAG, "configureSDK");
          ErrorLogger.getInstance().logError(QBError.Login,"Start configureSDK" , TAG);
          QuickbloxManagerBase.getOrCreate(serverDomain.getId()).initialize().b(result -> {
            ErrorLogger.getInstance().logError(QBError.Login,"configureSDK: " +  result.e(), TAG);
            if (result.e()) {
              ErrorLogger.getInstance().logError(QBError.Login,"Start autoSignUp" ,TAG);
              return FriendPushNotifier.getDefaultInstance().autoSignUp();
            } else  {
              // if isFaulted then task Throw exception right away
              throw result.a();
            }
          })
              .b(new AutoSignUpContinuation(serverDomain))
              //-- Start loginQB when the API user is ready
              .b(result -> {
                ErrorLogger.getInstance().logError(QBError.Login,"Start store api user for alias: " +  result.e(), TAG);
                if(result.e()) {
                  ErrorLogger.getInstance().logError(QBError.Login,"Start loginQB" ,TAG);
                  APIUser apiUser = result.b();
                  return QuickbloxManagerBase.getOrCreate(serverDomain.getId())
                      .login(apiUser.getLogin(), apiUser.getRemotePW());
                } else {
                  // if isFaulted then task Throw exception right away
                  throw result.a();
                }
              })
              .a((c_2<Object>) result -> {
                ErrorLogger.getInstance().logError(QBError.Login,"LoginQB: " +  result.e(), TAG);
                if(result.e()) {
                  completionSource.a((Object) null);
                } else {
                  completionSource.a(result.a());
                }
              });
        } else {
          // Busy and already logged in with a nonzero user id: no login is started.
          if(QuickbloxManagerBase.getOrCreate(serverDomain.getId()).hasSession("connectToQB") && QuickbloxManagerBase.getOrCreate(serverDomain.getId()).getCurrentUserId() != 0) {
            ErrorLogger.getInstance().logError(QBError.Login,"Do nothing is loggedIn: " + QuickbloxManagerBase.getOrCreate().hasSession("connectToQB") , TAG);
            ErrorLogger.getInstance().logError(QBError.Login,"Do nothing is current user id is zero: " +  (QuickbloxManagerBase.getOrCreate().getCurrentUserId() == 0), TAG);
          } else {
            Log.i(TAG, "currentQBUserID() == 0");
            // A missing account or password ends the call with null, so no login is tried and no
            // error is reported.
            boolean canNotLogin = TextUtils.isEmpty(serverDomain.getAccount()) || TextUtils.isEmpty(serverDomain.getPassword());
            ErrorLogger.getInstance().logError(QBError.Login,"CanNotLogin: " +  canNotLogin, TAG);
            if (canNotLogin) {
              completionSource.a((Object) null);
            } else {
              //-- you already have api user ready
              ErrorLogger.getInstance().logError(QBError.Login,"Start loginQB" ,TAG);
              QuickbloxManagerBase.getOrCreate(serverDomain.getId())
                  .login(serverDomain.getAccount(), serverDomain.getPassword()).a((c_2<Void>) result -> {
                ErrorLogger.getInstance().logError(QBError.Login,"LoginQB: " +  result.e(), TAG);
                if(result.e()) {
                  completionSource.a((Object) null);
                } else {
                  completionSource.a(result.a());
                }
              });
            }
          }
        }
      } catch (Exception ex) {
      } finally {
        // Runs once the chain is scheduled, so the lock covers only this synchronous setup, not
        // the login that follows.
        connectLock.unlock();
      }
    } else {
      // Unlock only if tryLock succeeded; unlocking a ReentrantLock the thread does not hold
      // throws IllegalMonitorStateException.
      if (isLocked) {
        connectLock.unlock();
      }
      completionSource.a((Object) null);
    }
    return completionSource.a();
  }
}
