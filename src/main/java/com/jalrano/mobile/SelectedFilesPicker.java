/*
 * Holds the state of one file-picker flow: the owning MainActivity, the Function3 callback to report
 * to, the outstanding request in pending and a volatile running flag. Work submitted to the
 * single-thread executor runs one task at a time, in submission order.
 */
package com.jalrano.mobile;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function3;

public final class SelectedFilesPicker {
    public Pending pending;
    /**
     * Volatile, so a write on one thread is seen by reads on other threads without locking.
     */
    public volatile boolean running;
    public final MainActivity activity;
    public final Function3 callback;
    public final ExecutorService executor;

    public SelectedFilesPicker(MainActivity activity, Function3 callback) {
        this.activity = activity;
        this.callback = callback;
        this.executor = Executors.newSingleThreadExecutor();
    }

    public static final class Companion {
    }

    // Identifier and accepted file extensions of an outstanding request.
    public static final class Pending {
        public final String id;
        public final Set<String> extensions;

        /**
         * Keeps the given set reference, so later changes to that set also change equals and
         * hashCode results.
         */
        public Pending(String id, Set<String> extensions) {
            this.id = id;
            this.extensions = extensions;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Pending)) {
                return false;
            }
            Pending pending = (Pending) other;
            if (!Objects.equals(id, pending.id)) {
                return false;
            }
            return Objects.equals(extensions, pending.extensions);
        }

        @Override
        public final int hashCode() {
            // Both fields must be non-null here, because hashCode is called on each of them.
            return extensions.hashCode() + id.hashCode() * 31;
        }

        @Override
        public final String toString() {
            return "Pending(id=" + id + ", extensions=" + extensions + ")";
        }
    }
}
