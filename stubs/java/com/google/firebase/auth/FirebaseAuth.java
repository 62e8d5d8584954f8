// Stand-in: an in-memory replacement for the Firebase SDK, which Maven Central doesn't serve.
package com.google.firebase.auth;

/** The sign-in service. Nothing here signs anyone in, so there is never a current user. */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    /** Nobody is signed in, so there is nothing to end. */
    public void signOut() {
    }
}
