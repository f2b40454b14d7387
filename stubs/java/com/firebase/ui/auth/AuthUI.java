// Stand-in for FirebaseUI Auth's AuthUI. The sign-in intent opens StandInSignInActivity, which
// signs in the user it is given; signOut and delete end the session of the Firebase Auth stand-in.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /**
     * This stub only signs the user out, whereas FirebaseUI's delete also deletes the Firebase
     * account.
     */
    public Task<Void> delete(Context context) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null)
            return Tasks.forException(new IllegalStateException("No user is signed in"));
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static class IdpConfig {
        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class GoogleBuilder extends EmailBuilder {
        }

        public static class FacebookBuilder extends EmailBuilder {
        }
    }

    public static class SignInIntentBuilder {
        private final Intent intent = new Intent(ACTION_SIGN_IN);

        /**
         * This stub ignores the provider list, whereas FirebaseUI offers sign-in with each listed
         * provider.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            intent.putExtra("logo", logo);
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            intent.putExtra("theme", theme);
            return this;
        }

        public SignInIntentBuilder setTosUrl(String url) {
            intent.putExtra("tos_url", url);
            return this;
        }

        public SignInIntentBuilder setPrivacyPolicyUrl(String url) {
            intent.putExtra("privacy_url", url);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
