package io.pelnerio.sdk;

import android.app.Application;

import io.pelnerio.stub.IngestServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app uses it, against the ingest stand-in on 127.0.0.1. Run by name:
 * mvn -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class SdkExample {

  @Test
  public void run() throws Exception {
    IngestServer server = new IngestServer("demo-app", Collections.singleton("demo-key"), 0);
    try {
      Pelnerio sdk = Pelnerio.init(RuntimeEnvironment.getApplication(), new Config.Builder()
          .appKey("demo-key").appId("demo-app").endpoint(server.endpoint()).build());
      Map<String, Object> props = new HashMap<>();
      props.put("plan", "premium");
      props.put("months", 12);
      sdk.track("screen_view");
      sdk.identify("user-42");
      sdk.track("purchase", props, 9.99, "USD");
      sdk.flushNow();
      // Uploads run on the SDK's own thread: wait (at most 20 s) until the purchase is in.
      List<JSONObject> batches = server.batches();
      for (long end = System.currentTimeMillis() + 20000;
          !batches.toString().contains("\"purchase\"") && System.currentTimeMillis() < end;
          batches = server.batches()) {
        Thread.sleep(50);
      }
      System.out.println("ingest stand-in at " + server.endpoint() + " accepted " + batches.size() + " batches:");
      for (JSONObject batch : batches) System.out.println(batch.toString(2));
    } finally {
      server.stop();
    }
  }
}
