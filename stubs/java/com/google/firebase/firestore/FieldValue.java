// Stand-in: an in-memory replacement for the Firebase SDK, which Maven Central doesn't serve.
package com.google.firebase.firestore;

/** Sentinels resolved when a write is applied: delete() removes the field, increment() adds. */
public final class FieldValue {
    private static final FieldValue DELETE = new FieldValue(0);
    private final double increment;

    private FieldValue(double increment) {
        this.increment = increment;
    }

    public static FieldValue delete() {
        return DELETE;
    }

    public static FieldValue increment(double operand) {
        return new FieldValue(operand);
    }

    boolean isDelete() {
        return this == DELETE;
    }

    /** The increment's result on the field's current value; a missing or non-numeric field becomes the operand. */
    Object applyTo(Object current) {
        return current instanceof Number ? ((Number) current).doubleValue() + increment : increment;
    }
}
