/*
 * Runs as a task continuation after auto sign-up. On success it stores the returned API user's
 * alias against the server domain and hands the same task on. On failure it rethrows the task's
 * exception, so the chain fails.
 */
package com.tellanix.uim.call.model;

import com.tellanix.uim.errors.ErrorLogger;
import com.tellanix.uim.errors.QBError;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.ServerDomain;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class AutoSignUpContinuation implements Continuation {

  private final ServerDomain serverDomain;

  public AutoSignUpContinuation(ServerDomain serverDomain) {
    this.serverDomain = serverDomain;
  }

  public final Object then(Task task) throws Exception {
    ErrorLogger.getInstance().logError(QBError.Login,"AutoSignUp: " +  task.isSuccessful(), ChatConnector.TAG);
    if (task.isSuccessful()) {
      ErrorLogger.getInstance().logError(QBError.Login,"Start store api user for alias" ,ChatConnector.TAG);
      // The result is cast to APIUser, so the preceding task must yield one.
      RealmManager.saveAlias(serverDomain.getId(), ((APIUser)task.getResult()).getAlias());
      // Returning the task itself, not its result, lets the next continuation read the APIUser
      // through getResult.
      return task;
    } else  {
      // if isFaulted then task Throw exception right away
      throw task.getException();
    }
  }
}
