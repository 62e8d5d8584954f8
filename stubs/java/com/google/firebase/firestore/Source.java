// Stand-in: an in-memory replacement for the Firebase SDK, which Maven Central doesn't serve.
package com.google.firebase.firestore;

/** Where a read comes from; the in-memory store is both server and cache. */
public enum Source { DEFAULT, SERVER, CACHE }
