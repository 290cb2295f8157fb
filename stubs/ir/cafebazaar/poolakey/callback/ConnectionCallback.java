// Stand-in for the Bazaar billing library (Poolakey), which no registry serves: listeners of a connect.
package ir.cafebazaar.poolakey.callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class ConnectionCallback {

    private Function0<Unit> succeed;
    private Function1<? super Throwable, Unit> failed;

    public void connectionSucceed(Function0<Unit> block) {
        succeed = block;
    }

    public void connectionFailed(Function1<? super Throwable, Unit> block) {
        failed = block;
    }

    /** Called by Payment with the outcome. */
    public void succeed() {
        if (succeed != null) {
            succeed.invoke();
        }
    }

    public void fail(Throwable t) {
        if (failed != null) {
            failed.invoke(t);
        }
    }
}
