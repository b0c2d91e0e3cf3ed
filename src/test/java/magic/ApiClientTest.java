package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    public static class Item {
        String name;
        int count;
    }

    private LocalApiServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalApiServer();
        // ApiClient is a process-wide object: undo an init made by an earlier test.
        Field f = ApiClient.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.set(null, false);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Completes with the parsed data, or exceptionally with "errorNo errorMsg". */
    private static class Result<T> extends CompletableFuture<T> implements ApiCallback<T> {
        @Override
        public void onSuccess(T response) {
            complete(response);
        }

        @Override
        public void onFailure(int errorNo, String errorMsg) {
            completeExceptionally(new Exception(errorNo + " " + errorMsg));
        }

        String failure() throws Exception {
            try {
                get(10, TimeUnit.SECONDS);
                throw new AssertionError("no failure");
            } catch (java.util.concurrent.ExecutionException e) {
                return e.getCause().getMessage();
            }
        }
    }

    // ApiClient reads the data type from the callback class's first interface.
    private static class ItemResult extends Result<Item> implements ApiCallback<Item> {
    }

    private static class BodyResult extends Result<String> implements StringCallback {
    }

    private static class ListResult extends Result<List<Item>> implements ApiCallback<List<Item>> {
    }

    @Test
    public void postReachesServerPlainAndEncrypted() throws Exception {
        ApiClient.INSTANCE.init(RuntimeEnvironment.getApplication());
        Item sent = new Item();
        sent.name = "log";
        sent.count = 3;
        server.respond(0, "", sent);

        ItemResult typed = new ItemResult();
        ApiClient.INSTANCE.post(server.url("/api/plain"), Map.of("k", "v"), null, false, typed);
        Item item = typed.get(10, TimeUnit.SECONDS);
        assertEquals("log", item.name);
        assertEquals(3, item.count);
        JsonObject request = server.requests.poll(10, TimeUnit.SECONDS);
        assertEquals("v", request.get("k").getAsString());
        assertEquals("android", request.get("plat").getAsString());
        assertTrue(request.get("screen_size").getAsString().matches("\\d+x\\d+")); // DeviceInfo

        BodyResult whole = new BodyResult();
        ApiClient.INSTANCE.post(server.url("/api/aes"), Map.of("k", "w"), null, true, whole);
        JsonObject body = JsonParser.parseString(whole.get(10, TimeUnit.SECONDS)).getAsJsonObject();
        assertEquals(0, body.get("error_no").getAsInt());
        assertEquals("log", body.getAsJsonObject("data").get("name").getAsString());
        assertEquals("w", server.requests.poll(10, TimeUnit.SECONDS).get("k").getAsString());
    }

    @Test
    public void listDataParsesIntoItems() throws Exception {
        ApiClient.INSTANCE.init(RuntimeEnvironment.getApplication());
        Item sent = new Item();
        sent.name = "log";
        server.respond(0, "", List.of(sent));

        ListResult list = new ListResult();
        ApiClient.INSTANCE.post(server.url("/api/list"), Map.of(), null, false, list);
        assertEquals("log", list.get(10, TimeUnit.SECONDS).get(0).name);
    }

    @Test
    public void failuresReachOnFailure() throws Exception {
        ItemResult early = new ItemResult();
        ApiClient.INSTANCE.post(server.url("/api"), Map.of(), null, false, early);
        assertTrue(early.isDone()); // at once, on the caller's thread
        assertTrue(early.failure().startsWith("-4 "));

        ApiClient.INSTANCE.init(RuntimeEnvironment.getApplication());
        server.respond(7, "quota exceeded", null);
        ItemResult refused = new ItemResult();
        ApiClient.INSTANCE.post(server.url("/api"), Map.of(), null, true, refused);
        assertEquals("7 quota exceeded", refused.failure());

        // A body that can't be made into JSON (Gson refuses NaN) fails before anything is sent.
        ItemResult unsent = new ItemResult();
        ApiClient.INSTANCE.post(server.url("/api"), Map.of("ratio", Double.NaN), null, false, unsent);
        assertTrue(unsent.failure().startsWith("-1 "));
    }

    /** A log record handed on in a Parcel keeps every field. */
    @Test
    public void sceneRecordKeepsItsFieldsThroughAParcel() {
        SceneRecord record = new SceneRecord();
        record.activity = "Main";
        record.sessionId = "s1";
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SceneRecord copy = SceneRecord.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("Main", copy.activity);
        assertEquals("s1", copy.sessionId);
    }
}
