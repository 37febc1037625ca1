// Stand-in for com.google.firebase.firestore.FieldValue (firebase-firestore): the sentinel that
// update() takes for a server-side change. Only increment is here; the local store adds it to the
// stored number when it writes, as the service does (a missing or non-numeric field becomes the operand).
package com.google.firebase.firestore;

public abstract class FieldValue {
    FieldValue() {
    }

    public static FieldValue increment(long l) {
        return new Increment(l);
    }

    public static FieldValue increment(double l) {
        return new Increment(l);
    }

    /** The value to store in place of the old one. */
    abstract Object apply(Object old);

    private static final class Increment extends FieldValue {
        private final Number operand;

        Increment(Number operand) {
            this.operand = operand;
        }

        @Override
        Object apply(Object old) {
            if (!(old instanceof Long || old instanceof Double)) {
                return operand;
            }
            if (old instanceof Long && operand instanceof Long) {
                return (Long) old + (Long) operand;
            }
            return ((Number) old).doubleValue() + operand.doubleValue();
        }
    }
}
