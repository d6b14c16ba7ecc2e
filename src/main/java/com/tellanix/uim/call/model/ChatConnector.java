/*
 * Connects the app to QuickBlox chat for the current server domain and returns a Task that
 * completes when login finishes or is skipped. A static lock lets only one attempt proceed at a
 * time; a caller that fails to get it, or finds no server domain, gets a task that succeeds at
 * once. When the domain's manager is not logged in, the steps run in order: initialize the SDK,
 * auto sign-up, store the alias, then log in with the API user's credentials. When it is logged
 * in, the method does nothing if a session and user id exist, and otherwise logs in with the
 * stored account credentials.
 */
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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ChatConnector {
  /**
   * Package-private because AutoSignUpContinuation logs under the same tag.
   */
  static String TAG = "QBConnector";
  /**
   * Shared by all connectors; tryLock makes a concurrent second attempt skip instead of waiting.
   */
  private static final ReentrantLock connectLock = new ReentrantLock();

  /**
   * Each call builds a fresh DefaultChatConnector, so the static lock, not the instance,
   * coordinates calls.
   */
  public static Task<Void> connect() {
    return new DefaultChatConnector().connectInternal();
  }

  protected Task<Void> connectInternal() {
    return this.doConnect();
  }

  // Configures the SDK and logs in to QuickBlox for the current server domain
  protected Task<Void> doConnect() {

    // Completed either synchronously below or later from a task listener.
    TaskCompletionSource completionSource = new TaskCompletionSource();
    // Non-blocking: if another thread holds the lock, isLocked is false and this call resolves
    // with success without connecting.
    boolean isLocked = connectLock.tryLock();
    ServerDomain serverDomain = RealmManager.getServerDomain(true,true);
    ErrorLogger.getInstance().logError(QBError.Login,"isLocked: " +  isLocked, TAG);
    if (isLocked && serverDomain != null) {
      try {
        if(!QuickbloxManagerBase.getOrCreate(serverDomain.getId()).isLoggedIn()){
          Log.i(TAG, "configureSDK");
          ErrorLogger.getInstance().logError(QBError.Login,"Start configureSDK" , TAG);
          // Each continuation rethrows the previous failure, so an error at any step skips the
          // later ones and reaches the final listener.
          QuickbloxManagerBase.getOrCreate(serverDomain.getId()).initialize().continueWithTask(result -> {
            ErrorLogger.getInstance().logError(QBError.Login,"configureSDK: " +  result.isSuccessful(), TAG);
            if (result.isSuccessful()) {
              ErrorLogger.getInstance().logError(QBError.Login,"Start autoSignUp" ,TAG);
              // The auto sign-up task's APIUser result goes to AutoSignUpContinuation next.
              return FriendPushNotifier.getDefaultInstance().autoSignUp();
            } else  {
              // if isFaulted then task Throw exception right away
              throw result.getException();
            }
          })
              .continueWithTask(new AutoSignUpContinuation(serverDomain))
              //-- Start loginQB when the API user is ready
              .continueWithTask(result -> {
                ErrorLogger.getInstance().logError(QBError.Login,"Start store api user for alias: " +  result.isSuccessful(), TAG);
                if(result.isSuccessful()) {
                  ErrorLogger.getInstance().logError(QBError.Login,"Start loginQB" ,TAG);
                  // This is the APIUser that AutoSignUpContinuation carries through.
                  APIUser apiUser = (APIUser) result.getResult();
                  return QuickbloxManagerBase.getOrCreate(serverDomain.getId())
                      .login(apiUser.getLogin(), apiUser.getRemotePW());
                } else {
                  // if isFaulted then task Throw exception right away
                  throw result.getException();
                }
              })
              .addOnCompleteListener((OnCompleteListener<Object>) result -> {
                ErrorLogger.getInstance().logError(QBError.Login,"LoginQB: " +  result.isSuccessful(), TAG);
                if(result.isSuccessful()) {
                  completionSource.setResult((Object) null);
                } else {
                  completionSource.setException(result.getException());
                }
              });
        } else {
          // A session together with a non-zero current user id counts as already connected, so
          // nothing more is done.
          if(QuickbloxManagerBase.getOrCreate(serverDomain.getId()).hasSession("connectToQB") && QuickbloxManagerBase.getOrCreate(serverDomain.getId()).getCurrentUserId() != 0) {
            ErrorLogger.getInstance().logError(QBError.Login,"Do nothing is loggedIn: " + QuickbloxManagerBase.getOrCreate().hasSession("connectToQB") , TAG);
            ErrorLogger.getInstance().logError(QBError.Login,"Do nothing is current user id is zero: " +  (QuickbloxManagerBase.getOrCreate().getCurrentUserId() == 0), TAG);
            completionSource.setResult((Object) null);
          } else {
            Log.i(TAG, "currentQBUserID() == 0");
            // With no account or password a login cannot be attempted, yet the returned task still
            // completes successfully.
            boolean canNotLogin = TextUtils.isEmpty(serverDomain.getAccount()) || TextUtils.isEmpty(serverDomain.getPassword());
            ErrorLogger.getInstance().logError(QBError.Login,"CanNotLogin: " +  canNotLogin, TAG);
            if (canNotLogin) {
              completionSource.setResult((Object) null);
            } else {
              //-- you already have api user ready
              ErrorLogger.getInstance().logError(QBError.Login,"Start loginQB" ,TAG);
              QuickbloxManagerBase.getOrCreate(serverDomain.getId())
                  .login(serverDomain.getAccount(), serverDomain.getPassword()).addOnCompleteListener((OnCompleteListener<Void>) result -> {
                ErrorLogger.getInstance().logError(QBError.Login,"LoginQB: " +  result.isSuccessful(), TAG);
                if(result.isSuccessful()) {
                  completionSource.setResult((Object) null);
                } else {
                  completionSource.setException(result.getException());
                }
              });
            }
          }
        }
      } catch (Exception ex) {
        // trySetException does not throw if the source was already completed before the exception.
        completionSource.trySetException(ex);
      } finally {
        // The lock is released once the chain has started, not when it finishes, so another
        // connect may begin while a login is still in flight.
        connectLock.unlock();
      }
    } else {
      // When only the server domain was null the lock is held here, so it must be released before
      // returning.
      if (isLocked) {
        connectLock.unlock();
      }
      // A skipped attempt is reported as success, not as failure.
      completionSource.setResult((Object) null);
    }
    return completionSource.getTask();
  }
}
