// Stand-in for the Bazaar billing library (Poolakey), which no registry serves: how purchases are checked.
package ir.cafebazaar.poolakey.config;

public abstract class SecurityCheck {

    private SecurityCheck() {
    }

    public static final class Disable extends SecurityCheck {
        public static final Disable INSTANCE = new Disable();

        private Disable() {
        }
    }

    public static final class Enable extends SecurityCheck {
        private final String rsaPublicKey;

        public Enable(String rsaPublicKey) {
            this.rsaPublicKey = rsaPublicKey;
        }
    }
}
