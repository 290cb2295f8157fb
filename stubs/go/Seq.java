// Stand-in for the gomobile runtime's go.Seq: only the reference table the bound classes use.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {

    /** A Java object that stands for a Go object, known by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    private static final class Ref {
        final Proxy obj;
        int count;

        Ref(Proxy obj) {
            this.obj = obj;
        }
    }

    private static final Map<Integer, Ref> refs = new HashMap<>();

    private Seq() {}

    /** Records the proxy that stands for refnum. */
    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        refs.put(refnum, new Ref(obj));
    }

    /** Counts one more reference to refnum handed out. */
    public static synchronized void incGoRef(int refnum, Proxy obj) {
        Ref ref = refs.get(refnum);
        if (ref == null) {
            ref = new Ref(obj);
            refs.put(refnum, ref);
        }
        ref.count++;
    }
}
