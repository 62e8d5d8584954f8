// Stand-in: an in-memory replacement for the Firebase SDK, which Maven Central doesn't serve.
package com.google.firebase.auth;

/** A signed-in user. */
public abstract class FirebaseUser {
    public abstract String getUid();
}
