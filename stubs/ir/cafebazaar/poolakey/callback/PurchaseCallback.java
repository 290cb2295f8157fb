// Stand-in for the Bazaar billing library (Poolakey), which no registry serves: listeners of a purchase flow.
package ir.cafebazaar.poolakey.callback;

import ir.cafebazaar.poolakey.entity.PurchaseInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Outcomes fire only through succeed, cancel, fail or failToBegin, each calling the listener last
 * set for it; a listener never set is skipped.
 */
public class PurchaseCallback {

    private Function1<? super PurchaseInfo, Unit> succeed;
    private Function0<Unit> canceled;
    private Function1<? super Throwable, Unit> failed;
    private Function1<? super Throwable, Unit> beginFailed;

    public void purchaseSucceed(Function1<? super PurchaseInfo, Unit> block) {
        succeed = block;
    }

    public void purchaseCanceled(Function0<Unit> block) {
        canceled = block;
    }

    public void purchaseFailed(Function1<? super Throwable, Unit> block) {
        failed = block;
    }

    public void failedToBeginFlow(Function1<? super Throwable, Unit> block) {
        beginFailed = block;
    }

    /** Called by Payment with the outcome. */
    public void succeed(PurchaseInfo info) {
        if (succeed != null) {
            succeed.invoke(info);
        }
    }

    public void cancel() {
        if (canceled != null) {
            canceled.invoke();
        }
    }

    public void fail(Throwable t) {
        if (failed != null) {
            failed.invoke(t);
        }
    }

    public void failToBegin(Throwable t) {
        if (beginFailed != null) {
            beginFailed.invoke(t);
        }
    }
}
