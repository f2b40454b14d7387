/*
 * Keeps a signed-in user's settings in step between the user's node in the Firebase Realtime
 * Database and the app's default SharedPreferences. Sign-in starts in doLogin through FirebaseUI,
 * and the result comes back through onActivityResult, which calls connectToAccountSettings. That
 * method reads the node once, copies its quiz results and flags into preferences and notifies the
 * update listeners. It also registers a preference listener that writes later local edits back to
 * the database. The isConnected flag records whether that listener belongs registered, so pause
 * and resume follow it, while logout and account deletion unregister the listener and clear the
 * flag.
 */
package spark64.uvlensandroidapplication.HelperClasses;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import spark64.uvlensandroidapplication.Activities.MainActivity;
import spark64.uvlensandroidapplication.R;
import spark64.uvlensandroidapplication.S;

/**
 * Holds one shared instance per process. It keeps the MainActivity passed on the latest call to
 * getInstance or prepare, so a recreated activity replaces the destroyed one.
 */
public class UserManager {

    /**
     * Called after each settings read, with a null user when the database node has no value.
     */
    public interface OnUserSettingsUpdatedListener {
        void onUpdate(UVLensUser user);
    }
    /**
     * Receives one boolean per checkUserHasDataSaved call.
     */
    public interface OnCheckedUserHasDataListener {
        void onComplete(boolean hasData);
    }

    /**
     * Used as the Context for preferences, toasts and FirebaseUI, and replaced on every prepare
     * call.
     */
    private MainActivity activity;
    private FirebaseAuth mAuth;
    /**
     * Only logs sign-in changes; resume adds it and pause removes it.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Set by doLogin and used by onActivityResult and by the settings read when a login is
     * pending.
     */
    private OnUserActionCompleteListener loginListener = null;

    private ArrayList<OnUserSettingsUpdatedListener> updateListeners = new ArrayList<>();

    /**
     * True from the moment the settings read starts and the preference listener is registered,
     * until logout, deletion or a cancelled read.
     */
    private boolean isConnected = false;
    private boolean hasData = false;

    private static UserManager instance;

    /**
     * Mirrors local preference edits to the signed-in user's node. Quiz answers are kept locally
     * as strings and written as integers under the skin-info child, so a stored "3" becomes the
     * number 3. The three boolean keys go straight under the user node, and any other key is
     * ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Without a user there is no node path, so the edit stays local.
            if (getUser() == null) return;

            DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(S.UVLensFirebase.DB.USER_TABLE)
                    .child(getUser().getUid());

            switch (key) {
                case S.Names.GENDER:
                case S.Names.SKIN:
                case S.Names.HAIR:
                case S.Names.EYES:
                case S.Names.FRECKLES:
                case S.Names.SKIN_RESPONSE:
                case S.Names.TAN_FREQUENCY:
                case S.Names.TAN_DEPTH:
                case S.Names.FACE_SENSITIVITY:
                    // A missing key writes 0 because of the "0" default.
                    ref.child(S.UVLensFirebase.DB.SKIN_INFO).child(key).setValue(Integer.parseInt(prefs.getString(key, "0")));
                    break;
                case S.Names.TEMP_IN_F:
                case S.Names.SHOW_UV_INDEX:
                case S.Names.ACCEPTED_PRIVACY:
                    ref.child(key).setValue(prefs.getBoolean(key, false));
                    break;
            }
        }
    };
    /**
     * Kept so that pause can detach the pending read.
     */
    private ValueEventListener readListener;

    /**
     * Private, so prepare is the only way to create the instance.
     */
    private UserManager(MainActivity parent) {
        this.activity = parent;
        this.mAuth = FirebaseAuth.getInstance();
        this.mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d(S.ACTIVITY_TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d(S.ACTIVITY_TAG, "onAuthStateChanged:signed_out");
                }
            }
        };
    }
    public static UserManager getInstance(MainActivity parent) {
        UserManager.prepare(parent);
        return instance;
    }
    /**
     * On the first call it creates the instance and, if a user is already signed in, connects with
     * loginPending false, so no sign-in callback fires. Later calls only swap the activity.
     */
    public static void prepare(MainActivity parent) {
        if (UserManager.instance == null) {
            UserManager.instance = new UserManager(parent);
            if (instance.isLoggedIn()) {
                instance.connectToAccountSettings(false);
            }
        }
        UserManager.instance.activity = parent;
    }

    /**
     * ArrayList allows duplicates, so a listener added twice is called twice per update.
     */
    public void addOnUpdateListener(OnUserSettingsUpdatedListener listener) {
        updateListeners.add(listener);
    }

    /**
     * Reports false when nobody is signed in, the user node is absent or the read is cancelled.
     */
    public void checkUserHasDataSaved(final OnCheckedUserHasDataListener callback) {
        // Anonymous users count as signed out here because isLoggedIn excludes them.
        if (!isLoggedIn()) {
            callback.onComplete(false);
            return;
        }
        // A single read: true only when the node exists and has a skin-info child.
        FirebaseDatabase.getInstance().getReference().child("users/" + mAuth.getCurrentUser().getUid()).
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            boolean hasData = dataSnapshot.hasChild(S.UVLensFirebase.DB.SKIN_INFO);
                            callback.onComplete(hasData);
                        } else {
                            callback.onComplete(false);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        callback.onComplete(false);
                    }
                });
    }

    boolean loginPending = false;
    /**
     * Connects at most once until isConnected is cleared by logout, account deletion or a cancelled
     * read. When already connected, only the loginPending field changes.
     */
    public void connectToAccountSettings(boolean loginPending) {
        // Stored even when no connection is made, which lets an earlier pending login stay pending
        // or be cleared.
        this.loginPending = loginPending;
        if (isLoggedIn() && !isConnected) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            readUserInfo(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Null when the node does not exist.
                    UVLensUser user = dataSnapshot.getValue(UVLensUser.class);
                    // Listeners still hear about the missing profile, but loginPending stays set
                    // and the login listener is not called.
                    if (user == null) {
                        for (OnUserSettingsUpdatedListener listener : updateListeners) {
                            listener.onUpdate(user);
                        }
                        return;
                    }
                    HashMap<String, Integer> quiz = user.getQuizResults();
                    SharedPreferences.Editor editor = prefs.edit();
                    // Each quiz value is stored as its string form, for example 2 becomes "2",
                    // which the preference listener parses back with parseInt.
                    if (quiz != null) {
                        for (HashMap.Entry<String, Integer> entry : quiz.entrySet()) {
                            editor.putString(entry.getKey(), entry.getValue() + "");
                        }
                    }
                    editor.putBoolean(S.Names.TEMP_IN_F, user.temp_in_fahrenheit);
                    editor.putBoolean(S.Names.SHOW_UV_INDEX, user.show_uv_index);
                    editor.putBoolean(S.Names.ACCEPTED_PRIVACY, user.accepted_privacy);

                    // commit writes synchronously, so listeners notified next see the new values.
                    editor.commit();

                    for (OnUserSettingsUpdatedListener listener : updateListeners) {
                        listener.onUpdate(user);
                    }
                    // Tells a connection made after sign-in apart from one made at startup. Only
                    // the first kind reports SIGNED_IN, and only once.
                    if (UserManager.this.loginPending) {
                        if (loginListener != null) {
                            loginListener.actionComplete(mAuth.getCurrentUser(), OnUserActionCompleteListener.SIGNED_IN);
                        }
                        UserManager.this.loginPending = false;
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // The next call reads the settings again.
                    isConnected = false;
                }
            });

            // Registered right away, before the read returns.
            prefs.registerOnSharedPreferenceChangeListener(sharedPrefsListener);

            isConnected = true;
        }
    }

    /**
     * Needs a signed-in user, because the path is built from the current user's id.
     */
    public void deleteUserInfo() {
        FirebaseDatabase.getInstance().getReference().child(S.UVLensFirebase.DB.USER_TABLE)
                .child(mAuth.getCurrentUser().getUid()).removeValue();
    }

    public void doDeleteAccount(final OnUserActionCompleteListener callback) {
        // The node is removed first, while the current user's id is still available, before AuthUI
        // deletes the account.
        deleteUserInfo();
        AuthUI.getInstance()
                .delete(activity)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            if (callback != null)
                                callback.actionComplete(null, OnUserActionCompleteListener.ACCOUNT_DELETED);
                            Toast.makeText(activity, "Your account has been successfully deleted.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (callback != null)
                                callback.actionFailed(OnUserActionCompleteListener.ACCOUNT_DELETED, 0);
                            Toast.makeText(activity, "Deleting account failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Done at once, without waiting for the deletion result.
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
        isConnected = false;
    }

    /**
     * The listener is replaced even when a user is already signed in; in that case no sign-in
     * screen opens and no callback follows.
     */
    public void doLogin(final @NonNull OnUserActionCompleteListener loginListener) {
        this.loginListener = loginListener;
        if (!isLoggedIn()) {
            // onActivityResult matches this request code to finish the sign-in.
            activity.startActivityForResult(
                    AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(
                            Arrays.asList(
                                    new AuthUI.IdpConfig.EmailBuilder().build(),
                                    new AuthUI.IdpConfig.GoogleBuilder().build(),
                                    new AuthUI.IdpConfig.FacebookBuilder().build()))
                            .setLogo(R.drawable.logo_white_scaled_for_firebaseui)
                            .setTheme(R.style.FirebaseUITheme)
                            .setTosUrl("http://www.sunapp.example/license.html")
                            .setPrivacyPolicyUrl("http://www.sunapp.example/privacy.html")
                            .build(), S.IntentId.FIREBASE_UI_SIGN_IN);
        }
    }
    public void doLogout(final OnUserActionCompleteListener callback) {
        AuthUI.getInstance().signOut(activity).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The callback runs before the local settings are cleared.
                if (callback != null)
                    callback.actionComplete(null, OnUserActionCompleteListener.SIGNED_OUT);

                // Removes the quiz, sunscreen, privacy and start-page keys; the temperature-unit
                // and UV-index flags are kept.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(S.Names.GENDER);
                editor.remove(S.Names.SKIN);
                editor.remove(S.Names.HAIR);
                editor.remove(S.Names.EYES);
                editor.remove(S.Names.FRECKLES);
                editor.remove(S.Names.SKIN_RESPONSE);
                editor.remove(S.Names.TAN_FREQUENCY);
                editor.remove(S.Names.TAN_DEPTH);
                editor.remove(S.Names.FACE_SENSITIVITY);
                editor.remove(S.Names.SPF);
                editor.remove(S.Names.ACTIVITY);
                editor.remove(S.Names.WATER_RESISTANCE);
                editor.remove(S.Names.REMINDER);
                editor.remove(S.Names.SUNSCREEN_MAX);
                editor.remove(S.Names.SUNSCREEN_TIME);
                editor.remove(S.Names.ACCEPTED_PRIVACY);
                editor.remove("completed_my_skin_start_page");
                editor.commit();

                Toast.makeText(activity, activity.getText(R.string.logged_out),
                        Toast.LENGTH_SHORT).show();
            }
        });
        // Unregistered before sign-out completes, so the removals above are not forwarded by the
        // preference listener.
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
        isConnected = false;
    }

    public FirebaseUser getUser() {
        return mAuth.getCurrentUser();
    }

    /**
     * Anonymous Firebase users are treated as not logged in.
     */
    public boolean isLoggedIn() {
        return (UserManager.this.mAuth.getCurrentUser() != null) &&
                !(UserManager.this.mAuth.getCurrentUser().isAnonymous());
    }

    /**
     * Ignores other request codes, and sign-in results when doLogin has not set a listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (S.IntentId.FIREBASE_UI_SIGN_IN == requestCode && loginListener != null) {
            // -1 is Activity.RESULT_OK; any other code is passed to actionFailed.
            if (resultCode == -1) {
                // The privacy flag is written before the read starts.
                FirebaseDatabase.getInstance().getReference().child(S.UVLensFirebase.DB.USER_TABLE)
                        .child(mAuth.getCurrentUser().getUid()).child("accepted_privacy")
                        .setValue(true);
                // Passing true makes the read report SIGNED_IN to the login listener once the
                // settings arrive.
                connectToAccountSettings(true);

            } else {
                loginListener.actionFailed(OnUserActionCompleteListener.SIGNED_IN, resultCode);
            }
        }
    }

    public void pause() {
        if (mAuthListener != null)
            mAuth.removeAuthStateListener(mAuthListener);
        // Needs a current user to rebuild the node path; otherwise the listener reference is kept.
        if (readListener != null && mAuth.getCurrentUser() != null) {
            FirebaseDatabase.getInstance().getReference().child(S.UVLensFirebase.DB.USER_TABLE)
                    .child(mAuth.getCurrentUser().getUid()).removeEventListener(readListener);
            readListener = null;
        }

        // Registration only exists while connected, so this mirrors resume.
        if (isConnected)
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
    }

    /**
     * Replaces any earlier readListener with this one; it fires once and needs a signed-in user.
     */
    public void readUserInfo(ValueEventListener eventListener) {
        readListener = eventListener;
        FirebaseDatabase.getInstance().getReference().child(S.UVLensFirebase.DB.USER_TABLE)
                .child(mAuth.getCurrentUser().getUid())
                .addListenerForSingleValueEvent(readListener);
    }

    public void removeOnUpdateListener(OnUserSettingsUpdatedListener listener) {
        updateListeners.remove(listener);
    }

    /**
     * Re-registers the preference listener only when a connection was made, pairing with pause.
     */
    public void resume() {
        mAuth.addAuthStateListener(mAuthListener);

        if (isConnected)
            PreferenceManager.getDefaultSharedPreferences(activity)
                .registerOnSharedPreferenceChangeListener(sharedPrefsListener);
    }

    /**
     * Replaces the whole skin-info child with the given map.
     */
    public void writeQuizInfo(String userId, HashMap<String, Integer> map) {
        Log.wtf("quizInfo", map.toString());
        FirebaseDatabase.getInstance().getReference().child(S.UVLensFirebase.DB.USER_TABLE)
                .child(userId).child(S.UVLensFirebase.DB.SKIN_INFO).setValue(map);
    }

    /**
     * Overwrites the entire user node, so fields absent from the user object are removed.
     */
    public void writeUserInfo(String userId, UVLensUser user) {
        FirebaseDatabase.getInstance().getReference().child(S.UVLensFirebase.DB.USER_TABLE)
                .child(userId).setValue(user);
    }
}
