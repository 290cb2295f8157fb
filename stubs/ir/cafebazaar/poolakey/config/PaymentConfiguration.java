// Stand-in for the Bazaar billing library (Poolakey), which no registry serves: the payment settings.
package ir.cafebazaar.poolakey.config;

public class PaymentConfiguration {

    private final SecurityCheck localSecurityCheck;
    private final boolean shouldSupportSubscription;

    public PaymentConfiguration(SecurityCheck localSecurityCheck, boolean shouldSupportSubscription) {
        this.localSecurityCheck = localSecurityCheck;
        this.shouldSupportSubscription = shouldSupportSubscription;
    }
}
