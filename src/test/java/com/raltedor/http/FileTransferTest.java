/*
 * Runs the DownloadFile, UploadFile and UploadFiles builders against a MockWebServer under
 * Robolectric. The tests check the delivered bytes, the multipart parts as FileBackend parses
 * them, the progress events and the loading dialog's events. setUp points HttpManager's static
 * settings at the server before each test, and tearDown turns off the logger and header
 * interceptor, because those settings are shared by every test. Progress events are stored as
 * {bytes, total, done} arrays in a copy-on-write list, since the listener may run on threads other
 * than the test thread.
 */
package com.raltedor.http;

import static com.raltedor.http.TestSupport.await;
import static com.raltedor.http.TestSupport.json;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.raltedor.http.TestSupport.Callback;
import com.raltedor.http.TestSupport.Dialog;
import com.raltedor.http.stream.download.DownloadFile;
import com.raltedor.http.stream.listener.ProgressListener;
import com.raltedor.http.stream.upload.UploadFile;
import com.raltedor.http.stream.upload.UploadFiles;
import com.raltedor.http.stubs.FileBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /**
     * A Retrofit interface: download puts the name into the path, upload posts one part, and
     * uploadAll posts one part per map entry.
     */
    public interface FileApi {
        @GET("{name}")
        Observable<Response<ResponseBody>> download(@Path("name") String name);

        @Multipart
        @POST("upload")
        Observable<JSONObject> upload(@Part MultipartBody.Part file);

        @Multipart
        @POST("upload")
        Observable<JSONObject> uploadAll(@PartMap Map<String, RequestBody> files);
    }

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own server and
     * progress list.
     */
    private final MockWebServer server = new MockWebServer();
    private final List<long[]> progress = new CopyOnWriteArrayList<>();
    /**
     * Done is stored as 1 or 0 so that each event fits in one long array.
     */
    private final ProgressListener listener = (bytes, total, done) -> progress.add(new long[]{bytes, total, done ? 1 : 0});

    @Before
    public void setUp() throws Exception {
        server.start();
        HttpManager.Operation.setBaseUrl(server.url("/").toString());
        HttpManager.Operation.setConverterFactory(Retrofit2ConverterFactory.create());
        // Adds the header "App: demo" to every request; operationSettingsReachTheServices checks
        // that the server received it.
        HttpManager.Operation.setRequestHeader(chain -> chain.proceed(chain.request().newBuilder().header("App", "demo").build()));
    }

    @After
    public void tearDown() throws Exception {
        HttpManager.Operation.setShowLogger(false);
        HttpManager.Operation.setRequestHeader(null);
        server.shutdown();
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the data repeatable for a given size while keeping it
        // non-uniform.
        new Random(size).nextBytes(data);
        return data;
    }

    private File file(String name, byte[] data) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Progress grew to the whole size, with the real total, and was done at the end. */
    private void assertProgress(long size, Dialog dialog) {
        // The last event must report the whole size, with that same size as the total, and done
        // set.
        long[] last = progress.get(progress.size() - 1);
        assertEquals(asList(size, size, 1L), asList(last[0], last[1], last[2]));
        // From event to event the byte count never goes down and the total stays equal to the
        // size.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i)[0] >= progress.get(i - 1)[0]);
            assertEquals(size, progress.get(i)[1]);
        }
        // More than two events shows the bytes moved in several chunks rather than all at once.
        assertTrue(progress.size() > 2);
        // The dialog's maximum is the size in KiB, truncated, and its progress is the same value
        // rounded; for example, 1536 bytes would give a maximum of 1 and a progress of 2.
        assertEquals(size / 1024, dialog.max);
        assertEquals(Math.round(size / 1024.0), dialog.progress);
    }

    @Test
    public void downloadFileDeliversBytesAndProgress() throws Exception {
        // 300 × 1024 = 307200 bytes, large enough to arrive in several reads.
        byte[] data = bytes(300 * 1024);
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        Dialog dialog = new Dialog();
        Callback<Response<ResponseBody>> callback = new Callback<>();

        DownloadFile.Builder.download(FileApi.class).responseService(api -> api.download("big.bin"))
                .progressListener(listener).loadable(dialog).callback(callback).toSubscribe();
        // The dialog is dismissed when the download ends, so waiting for that event waits for the
        // whole transfer.
        await(dialog::dismissed);

        assertArrayEquals(data, callback.items.get(0).body().bytes());
        assertEquals("/big.bin", server.takeRequest().getPath());
        assertProgress(data.length, dialog);
        // No title or content was set, so these are the builder's default dialog texts.
        assertEquals(asList("show", "title:文件下载", "content:文件下载中，请稍候……", "dismiss"), dialog.events);

        // A second download with no dialog and no listener checks that the filter receives the raw
        // response, with status code 200.
        server.enqueue(new MockResponse().setBody("small"));
        List<String> filtered = new CopyOnWriteArrayList<>();
        DownloadFile.Builder.download(FileApi.class).responseService(api -> api.download("small.txt"))
                .filter(response -> filtered.add(response.code() + "")).toSubscribe();
        await(() -> !filtered.isEmpty());
        assertEquals(asList("200"), filtered);
    }

    @Test
    public void uploadFileSendsOnePartWithItsBytes() throws Exception {
        byte[] data = bytes(200 * 1024);
        File photo = file("photo.jpg", data);
        server.enqueue(json("saved"));
        Dialog dialog = new Dialog();
        Callback<JSONObject> callback = new Callback<>();

        // A path to a file that does not exist makes toSubscribe return null without sending a
        // request, so the one queued response is still there for the next upload.
        assertNull(UploadFile.Builder.<JSONObject, FileApi>upload(FileApi.class, null).filePath(photo.getPath() + ".missing")
                .requestService(FileApi::upload).callback(callback).toSubscribe());
        // "avatar" becomes the part's field name and "image/jpeg" its Content-Type, as the
        // assertions below check.
        UploadFile.Builder.<JSONObject, FileApi>upload(FileApi.class, null).filePath(photo.getPath())
                .fileParams("avatar").fileType("image/jpeg").requestService(FileApi::upload)
                .progressListener(listener).loadable(dialog).callback(callback).toSubscribe();
        await(dialog::dismissed);

        assertEquals("saved", callback.items.get(0).getString("v"));
        List<FileBackend.Part> parts = FileBackend.parts(server.takeRequest());
        assertEquals(1, parts.size());
        assertEquals(asList("avatar", "photo.jpg"), asList(parts.get(0).field, parts.get(0).fileName));
        assertTrue(parts.get(0).headers.contains("Content-Type: image/jpeg"));
        assertArrayEquals(data, parts.get(0).body);
        // The upload total is the length of the whole multipart body, with boundaries and part
        // headers, so it is larger than the file itself.
        long total = progress.get(0)[1];
        assertTrue(total > data.length);
        assertProgress(total, dialog);
    }

    @Test
    public void uploadFilesSendsEveryFileAsAPart() throws Exception {
        byte[] first = bytes(3000);
        byte[] second = bytes(5000);
        server.enqueue(json("saved"));
        Callback<JSONObject> callback = new Callback<>();

        // Calling files twice adds both files; the assertions expect each part under the field
        // name "files".
        UploadFiles.Builder.<JSONObject, FileApi>uploadFiles(FileApi.class, null)
                .files(file("a.txt", first)).files(file("b.png", second)).requestService(FileApi::uploadAll)
                .progressListener(listener).callback(callback).toSubscribe();
        await(() -> !callback.items.isEmpty());

        List<FileBackend.Part> parts = FileBackend.parts(server.takeRequest());
        // The parts are sorted by file name, so the checks do not depend on the order of the
        // parts.
        parts.sort((x, y) -> x.fileName.compareTo(y.fileName));
        assertEquals(asList("files", "a.txt", "files", "b.png"),
                asList(parts.get(0).field, parts.get(0).fileName, parts.get(1).field, parts.get(1).fileName));
        assertArrayEquals(first, parts.get(0).body);
        assertArrayEquals(second, parts.get(1).body);
        // With two files in one request, only the final done flag is checked, not per-file totals.
        assertEquals(1, progress.get(progress.size() - 1)[2]);
    }

    @Test
    public void operationSettingsReachTheServices() throws Exception {
        // Turns the body logger on for this test only; tearDown turns it off again.
        HttpManager.Operation.setShowLogger(true);
        server.enqueue(new MockResponse().setBody("hello"));
        Callback<Response<ResponseBody>> callback = new Callback<>();

        DownloadFile.Builder.download(FileApi.class).responseService(api -> api.download("settings.txt"))
                .callback(callback).toSubscribe();
        await(() -> !callback.items.isEmpty());

        assertEquals("demo", server.takeRequest().getHeader("App"));
        // Robolectric's ShadowLog captures Log.d output; the logger writes the request line as
        // "--> GET" followed by the full URL.
        assertTrue(ShadowLog.getLogsForTag("HttpManager").stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.equals("--> GET " + server.url("/settings.txt"))));
    }
}
