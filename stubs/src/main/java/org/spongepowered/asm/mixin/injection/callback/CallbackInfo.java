// Stand-in for Mixin's CallbackInfo: only what Sanctuary calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        if (!cancellable) {
            // Throws IllegalStateException here; Mixin throws its own CancellationException.
            throw new IllegalStateException("Cannot cancel " + name + ": it is not cancellable");
        }
        cancelled = true;
    }
}
