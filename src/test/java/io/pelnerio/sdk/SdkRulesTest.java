/*
 * Checks three rules directly, without a server: what Config.Builder accepts, how EventQueue caps
 * and orders its stored events, and how DeviceSignals.normalizeCid cleans a cid value.
 */
package io.pelnerio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the SDK's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class SdkRulesTest {

  @Test
  public void configBuilderRefusesMissingKeyAppIdOrEndpoint() {
    // Blank and null keys don't count, so with no other key the build throws.
    assertThrows(IllegalArgumentException.class,
        () -> new Config.Builder().appKey("  ").appKey(null).appId("a").build());
    assertThrows(IllegalArgumentException.class, () -> new Config.Builder().appKey("k").build());
    assertThrows(IllegalArgumentException.class,
        () -> new Config.Builder().appKey("k").appId("a").endpoint("").build());
    // An endpoint may be left out but not set empty, and keys are trimmed.
    assertEquals("k", new Config.Builder().appKey(" k ").appId("a").build().appKeys[0]);
  }

  @Test
  public void eventQueueKeepsAtMost1000() throws Exception {
    EventQueue q = new EventQueue(RuntimeEnvironment.getApplication());
    List<String> stored = new ArrayList<>();
    for (int i = 0; i < 1000; i++) stored.add("{\"n\":" + i + "}");
    q.requeue(stored);
    // A full queue drops its oldest to take a new event.
    assertFalse(q.add(new JSONObject().put("n", 1000)));
    assertEquals(1000, q.size());
    // {n:0}, the oldest, was dropped for n:1000; 999 events remain after this take.
    assertEquals("{\"n\":1}", q.take(1).get(0));
    // Requeued events go first; over the cap the newest stored ones are cut.
    q.requeue(Arrays.asList("{\"n\":-1}", "{\"n\":0}"));
    List<String> all = q.take(2000);
    assertEquals(1000, all.size());
    assertEquals("{\"n\":-1}", all.get(0));
    assertEquals("{\"n\":999}", all.get(999));
    // take(2000) emptied the queue, so this add drops nothing and returns true.
    assertTrue(q.add(new JSONObject().put("n", 1)));
  }

  @Test
  public void normalizeCid() {
    for (String none : new String[] {null, " ", "null", "${CID}", "$(CID)"}) {
      assertEquals("", DeviceSignals.normalizeCid(none));
    }
    assertEquals("cid:abc", DeviceSignals.normalizeCid(" abc "));
    assertEquals("cid:abc", DeviceSignals.normalizeCid("cid:abc"));
    assertEquals("cid:abc", DeviceSignals.normalizeCid("pelnerio://cid/abc"));
  }
}
