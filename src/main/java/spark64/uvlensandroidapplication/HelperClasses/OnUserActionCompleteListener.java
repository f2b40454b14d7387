/*
 * Callback for account operations: success passes the user and an action code, and failure passes
 * the action code and an error code.
 */
package spark64.uvlensandroidapplication.HelperClasses;

import com.google.firebase.auth.FirebaseUser;

public interface OnUserActionCompleteListener {
     int ACCOUNT_CHANGED = 3;
     int ACCOUNT_DELETED = 2;
     int SIGNED_IN = 0;
     int SIGNED_OUT = 1;

    public void actionComplete(FirebaseUser user, int actionType);
    public void actionFailed(int actionType, int errorCode);

}
