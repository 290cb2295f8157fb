/*
 * Runs the SDK end to end under Robolectric: each test calls Pelnerio.init with a Config pointing
 * at an IngestServer on a local port, drives it as an app would, waits for the SDK's upload thread
 * through the reflected ioExecutor, and then looks for events and diagnostics in the batches the
 * server accepted. fresh() clears both singletons and starts a new server before every test, and
 * stop() shuts it down after.
 */
package io.pelnerio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.android.installreferrer.api.InstallReferrerClient;

import io.pelnerio.stub.IngestServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The SDK's jobs, through Pelnerio as an app calls it, against the ingest stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class PelnerioTest {
  private IngestServer server;

  @Before
  public void fresh() throws Exception {
    // Both are process singletons, but each test gets a new Application: start without them.
    field(Pelnerio.class, "instance").set(null, null);
    field(Diagnostics.class, "instance").set(null, null);
    // Accepts app-1 with key-1 only; tests that restart the server reuse server.port() because the
    // SDK's endpoint was fixed at init.
    server = new IngestServer("app-1", Collections.singleton("key-1"), 0);
    // A static field: reset so one test's referrer doesn't leak into the next.
    InstallReferrerClient.referrer = null;
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void initSendsInstallWithDevice() throws Exception {
    InstallReferrerClient.referrer = "utm_source=news";
    Pelnerio p = init("key-1");
    assertTrue(p.isReady());
    // init already drained, so the install batch has arrived and is the only one.
    assertEquals(1, server.batches().size());
    JSONObject batch = server.batches().get(0);
    JSONObject install = batch.getJSONArray("events").getJSONObject(0);
    assertEquals("install", install.getString("name"));
    assertEquals(batch.getString("session_id"), install.getString("sid"));
    JSONObject device = batch.getJSONObject("device");
    assertFalse(device.getString("install_id").isEmpty());
    assertEquals(35, device.getInt("sdk_int"));
    assertTrue(device.getString("screen").matches("\\d+x\\d+"));
    assertEquals("utm_source=news", device.getString("referrer"));
  }

  @Test
  public void trackIdentifyAndResetReachServer() throws Exception {
    Pelnerio p = init("key-1");
    Map<String, Object> props = new HashMap<>();
    props.put("plan", "gold");
    props.put("months", 3);
    p.identify("u-7");
    p.track("purchase", props, 4.5, "USD");
    // reset() clears the user, so the next event goes out without user_id.
    p.reset();
    p.track("logout");
    p.flushNow();
    drain();
    JSONObject buy = named("purchase");
    assertEquals("gold", buy.getJSONObject("props").getString("plan"));
    assertEquals(3, buy.getJSONObject("props").getInt("months"));
    assertEquals(4.5, buy.getDouble("value"), 0);
    assertEquals("USD", buy.getString("currency"));
    assertEquals("u-7", buy.getString("user_id"));
    assertFalse(named("logout").has("user_id"));
  }

  @Test
  public void identifiedUserSurvivesARestart() throws Exception {
    init("key-1").identify("u-9");
    // stop() then fresh() mimic a restart within one test: the singletons go, but the same
    // Application, and what the SDK stored there, stays.
    stop();
    fresh();
    Pelnerio p = init("key-1");
    p.track("again");
    p.flushNow();
    drain();
    assertEquals("u-9", named("again").getString("user_id"));
  }

  @Test
  public void disablingClearsQueueAndStopsUploads() throws Exception {
    Pelnerio p = init("key-1");
    p.track("dropped");
    p.setEnabled(false);
    p.track("later");
    p.flushNow();
    drain();
    // Still just the install batch: nothing queued went out while disabled.
    assertEquals(1, server.batches().size());
    p.setEnabled(true);
    p.track("resumed");
    p.flushNow();
    drain();
    assertNull(named("dropped"));
    assertNull(named("later"));
    assertNotNull(named("resumed"));
  }

  @Test
  public void crashWhileOfflineIsSentLater() throws Exception {
    Thread.UncaughtExceptionHandler outer = Thread.getDefaultUncaughtExceptionHandler();
    // Replaced before init and put back in finally, so whatever default handler the SDK sets
    // doesn't outlive this test.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
    try {
      Pelnerio p = init("key-1");
      int port = server.port();
      server.stop();
      // Thrown while the server is down, so the crash report can only go out after the restart
      // below.
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
      server = new IngestServer("app-1", Collections.singleton("key-1"), port);
      p.flushNow();
      drain();
      // Index 0 because the new server has accepted nothing before this flush.
      assertEquals("crash", server.batches().get(0).getJSONArray("diagnostics").getJSONObject(0).getString("kind"));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(outer);
    }
  }

  @Test
  public void refusedKeyGivesWayToNext() throws Exception {
    // wrong is refused by the server, so the install reaches it only through key-1, tried next.
    init("wrong", "key-1");
    assertNotNull(named("install"));
  }

  @Test
  public void retryableFailureKeepsBatchRefusedOneIsDropped() throws Exception {
    Pelnerio p = init("wrong");
    assertTrue(server.batches().isEmpty());
    // With its one key refused, the install is logged as rejected and never accepted.
    assertTrue(ShadowLog.getLogsForTag("pelnerio").stream().anyMatch(l -> l.msg.startsWith("ingest rejected")));
    int port = server.port();
    server.stop();
    p.track("kept");
    // Fails to connect, which counts as retryable: kept stays queued until the server is back.
    p.flushNow();
    drain();
    server = new IngestServer("app-1", Collections.singleton("wrong"), port);
    p.flushNow();
    drain();
    assertNotNull(named("kept"));
    // The refused install was dropped, not kept for the retry.
    assertNull(named("install"));
  }

  @Test
  public void diagnosticsGoOutWithFlush() throws Exception {
    Pelnerio p = init("key-1");
    Diagnostics.error("boot", new IllegalStateException("bad state"));
    Diagnostics.mtproto("messages.getHistory", 420, "FLOOD_WAIT_3", "wifi", 2, 150);
    // 20 ticks of poll are reported as a loop and 19 of calm are not, so the threshold lies
    // between them.
    for (int i = 0; i < 20; i++) Diagnostics.tick("poll");
    for (int i = 0; i < 19; i++) Diagnostics.tick("calm");
    Diagnostics.retry("upload", 3);
    p.flushNow();
    drain();
    // Batch 1, since batch 0 is the install from init.
    JSONArray diag = server.batches().get(1).getJSONArray("diagnostics");
    List<String> kinds = new ArrayList<>();
    for (int i = 0; i < diag.length(); i++) kinds.add(diag.getJSONObject(i).getString("kind"));
    assertEquals(List.of("error", "mtproto", "loop", "retry"), kinds);
    assertTrue(diag.getJSONObject(0).getString("stack").contains("IllegalStateException: bad state"));
    assertEquals(420, diag.getJSONObject(1).getInt("error_code"));
    assertEquals(2, diag.getJSONObject(1).getInt("dc"));
    assertEquals("poll", diag.getJSONObject(2).getString("name"));
    assertEquals(20, diag.getJSONObject(2).getInt("count"));
    // The retry attempt arrives in props as a string.
    assertEquals("3", diag.getJSONObject(3).getJSONObject("props").getString("attempt"));
  }

  @Test
  public void activityStartAndStopGiveOpenAndBackground() throws Exception {
    Pelnerio p = init("key-1");
    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    // No flushNow: the open and background events reach the server with only a drain.
    activity.pause().stop();
    drain();
    String sid = named("app_open").getString("sid");
    assertEquals(sid, named("app_background").getString("sid"));
    p.track("after");
    p.flushNow();
    drain();
    // Events after going to the background get a new session id.
    assertNotEquals(sid, named("after").getString("sid"));
  }

  private Pelnerio init(String... keys) throws Exception {
    Config.Builder b = new Config.Builder().appId("app-1").endpoint(server.endpoint()).debug(true);
    // Keys are added in order, and the SDK tries them in that order, as refusedKeyGivesWayToNext
    // shows.
    for (String k : keys) b.appKey(k);
    Pelnerio p = Pelnerio.init(RuntimeEnvironment.getApplication(), b.build());
    // Waits for the install upload that init starts.
    drain();
    return p;
  }

  /** Waits (bounded) until the SDK's upload thread has done all the work handed to it so far. */
  private static void drain() throws Exception {
    ((ExecutorService) field(Pelnerio.class, "ioExecutor").get(Pelnerio.get()))
        .submit(() -> {}).get(20, TimeUnit.SECONDS);
  }

  private static Field field(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** The event of that name in any accepted batch, or null. */
  private JSONObject named(String name) throws Exception {
    for (JSONObject batch : server.batches()) {
      JSONArray events = batch.getJSONArray("events");
      for (int i = 0; i < events.length(); i++) {
        if (events.getJSONObject(i).getString("name").equals(name)) return events.getJSONObject(i);
      }
    }
    return null;
  }
}
