// Stand-in for Mixin's CallbackInfoReturnable: only what Sanctuary calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    public void setReturnValue(R returnValue) {
        cancel();
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public boolean getReturnValueZ() {
        return returnValue != null && (Boolean) returnValue;
    }

    public double getReturnValueD() {
        // Accepts any Number, where Mixin casts to Double.
        return returnValue == null ? 0.0D : ((Number) returnValue).doubleValue();
    }
}
