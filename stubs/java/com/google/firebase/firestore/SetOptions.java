// Stand-in: an in-memory replacement for the Firebase SDK, which Maven Central doesn't serve.
package com.google.firebase.firestore;

/** merge(): a set that keeps the document's other fields and creates it if absent. */
public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
