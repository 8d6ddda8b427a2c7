package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Auth (no registry here serves it; a sign-in service): only the members the
 * SDK calls. It refuses every sign-in unless a test's own call to setStandInAccount has chosen the
 * account that the provider's sign-in screen would return.
 */
public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private static FirebaseUser standInAccount;
    private FirebaseUser currentUser;
    private String token;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** For a test only: the account the next sign-ins return; null refuses them. */
    public static synchronized void setStandInAccount(String uid, String displayName) {
        standInAccount = uid == null ? null : new FirebaseUser(uid, displayName);
    }

    public synchronized Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        if (standInAccount == null) {
            return Tasks.forException(new IllegalStateException("sign-in with " + provider.getProviderId() + " refused"));
        }
        currentUser = standInAccount;
        token = UUID.randomUUID().toString();
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public synchronized Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        if (currentUser == null) {
            return Tasks.forException(new IllegalStateException("no user signed in"));
        }
        return Tasks.forResult(new GetTokenResult(token));
    }

    public synchronized void signOut() {
        currentUser = null;
        token = null;
    }
}
