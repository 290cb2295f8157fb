// Stand-in for the Bazaar billing library (Poolakey), which no registry serves: listeners of a purchase query.
package ir.cafebazaar.poolakey.callback;

import ir.cafebazaar.poolakey.entity.PurchaseInfo;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class PurchaseQueryCallback {

    private Function1<? super List<PurchaseInfo>, Unit> succeed;
    private Function1<? super Throwable, Unit> failed;

    public void querySucceed(Function1<? super List<PurchaseInfo>, Unit> block) {
        succeed = block;
    }

    public void queryFailed(Function1<? super Throwable, Unit> block) {
        failed = block;
    }

    /** Called by Payment with the outcome. */
    public void succeed(List<PurchaseInfo> purchases) {
        if (succeed != null) {
            succeed.invoke(purchases);
        }
    }

    public void fail(Throwable t) {
        if (failed != null) {
            failed.invoke(t);
        }
    }
}
