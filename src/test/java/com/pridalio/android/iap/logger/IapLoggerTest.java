package com.pridalio.android.iap.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pridalio.android.iap.logger.internal.api.CollectorRealUrl;
import com.pridalio.android.iap.logger.internal.log.DefaultLogger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.collector.LogCollectorServer;

@RunWith(RobolectricTestRunner.class)
public class IapLoggerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LogCollectorServer.stop();
    }

    @Test
    public void logsAtEachLevelReachTheCollector() throws Exception {
        CollectorRealUrl.setBaseUrl(LogCollectorServer.start() + "/");
        IapLogger.initialize(app);
        Map<String, Object> options = new HashMap<>();
        options.put("paymentSeq", "P1");
        options.put("os", "mine");
        IapLogger.i("T", "S", "info", options);
        IapLogger.d("T", "S", "debug", null);
        IapLogger.e("T", "S", "error", null);
        List<JSONObject> logs = received(3);
        List<String> levels = new ArrayList<>();
        for (JSONObject log : logs) {
            levels.add(log.getString("logLevel") + " " + log.getString("body"));
            assertEquals("YOUR_PROJECT_KEY", log.getString("projectName"));
            assertEquals("v2", log.getString("logVersion"));
            assertEquals("ANDROID", log.getString("os"));
            assertEquals(app.getPackageName(), log.getString("appId"));
            assertTrue(log.getLong("sendTime") >= log.getLong("createTime"));
            assertTrue(log.has("transactionID") && log.has("lncBulkIndex") && log.has("deviceModel"));
        }
        Collections.sort(levels);
        assertEquals("[DEBUG debug, ERROR error, INFO info]", levels.toString());
        for (JSONObject log : logs) {
            if (log.getString("body").equals("info")) {
                assertEquals("P1", log.getString("paymentSeq"));
            }
        }
    }

    @Test
    public void unreachableBatchIsStoredAndSentOnReconnect() throws Exception {
        CollectorRealUrl.setBaseUrl(LogCollectorServer.start());
        LogCollectorServer.stop();
        DefaultLogger logger = logger("stored");
        File dir = new File(app.getFilesDir(), "toast/iap/log/stored");

        logger.log(log("first"), null);
        waitFor(() -> storedLength(dir) > 0);
        long first = storedLength(dir);
        // The second log is appended to the same file, which must still read back whole.
        logger.log(log("second"), null);
        waitFor(() -> storedLength(dir) > first);
        assertEquals(1, dir.list((d, name) -> name.endsWith(".log")).length);

        CollectorRealUrl.setBaseUrl(LogCollectorServer.start());
        connectivityChanged();
        List<JSONObject> logs = received(2);
        assertEquals("first", logs.get(0).getString("body"));
        assertEquals("second", logs.get(1).getString("body"));
        waitFor(() -> storedLength(dir) == 0);
    }

    @Test
    public void rejectedBatchIsDroppedNotResent() throws Exception {
        String url = LogCollectorServer.start();
        CollectorRealUrl.setBaseUrl(url + "/unknown");
        DefaultLogger logger = logger("rejected");
        logger.log(log("rejected"), null);
        waitFor(() -> LogCollectorServer.requestCount() == 1);

        CollectorRealUrl.setBaseUrl(url);
        connectivityChanged();
        logger.log(log("accepted"), null);
        List<JSONObject> logs = received(1);
        assertEquals("accepted", logs.get(0).getString("body"));
        assertEquals(2, LogCollectorServer.requestCount());
        assertEquals(0, storedLength(new File(app.getFilesDir(), "toast/iap/log/rejected")));
    }

    private DefaultLogger logger(String projectKey) {
        return new DefaultLogger(app, new LoggerConfiguration.Builder().setProjectKey(projectKey).build());
    }

    private static LogObject log(String message) {
        return new LogObject.Builder().setLogType("T").setLogSource("S").setLogLevel(LogLevel.INFO)
                .setLogMessage(message).build();
    }

    private void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long storedLength(File dir) {
        long length = 0;
        File[] files = dir.listFiles((d, name) -> name.endsWith(".log"));
        for (File file : files == null ? new File[0] : files) {
            length += file.length();
        }
        return length;
    }

    private static List<JSONObject> received(int count) throws Exception {
        waitFor(() -> LogCollectorServer.received().size() >= count);
        List<JSONObject> logs = new ArrayList<>();
        for (String log : LogCollectorServer.received()) {
            logs.add(new JSONObject(log));
        }
        assertEquals(count, logs.size());
        return logs;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
