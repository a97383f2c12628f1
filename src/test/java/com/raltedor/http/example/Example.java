/*
 * Runs the library end to end against FileBackend. A 3000-line report is written to a temporary
 * folder, and HttpManager is pointed at a server that serves that folder. DownloadFile then
 * fetches the report, printing progress, and its callback saves the body as downloaded-report.txt.
 * UploadFile posts that copy as a multipart part and gets back a JSON list describing the parts.
 * Each callback sets an AtomicReference that TestSupport.await waits on, so the upload starts only
 * after the copy is on disk, and the server is shut down in finally even if a step fails.
 */
package com.raltedor.http.example;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.raltedor.http.HttpManager;
import com.raltedor.http.TestSupport;
import com.raltedor.http.core.HttpCallback;
import com.raltedor.http.stream.download.DownloadFile;
import com.raltedor.http.stream.upload.UploadFile;
import com.raltedor.http.stubs.FileBackend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;

/**
 * The library used as an app would use it: set up HttpManager, download a file with progress,
 * upload it back and print the server's reply. The server is the stand-in back end in stubs/.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * download returns the raw Response so the callback can write the body's bytes itself; the
     * upload reply parses into a JSONArray with one object per part, holding its field, file name
     * and byte count.
     */
    public interface Backend {
        @GET("{name}")
        Observable<Response<ResponseBody>> download(@Path("name") String name);

        @Multipart
        @POST("upload")
        Observable<JSONArray> upload(@Part MultipartBody.Part file);
    }

    @Test
    public void downloadThenUploadBack() throws Exception {
        File folder = Files.createTempDirectory("example").toFile();
        StringBuilder text = new StringBuilder();
        for (int line = 1; line <= 3000; line++) {
            text.append("line ").append(line).append(" of the example's report\n");
        }
        // The text is ASCII, so the byte count written equals the text.length() that is printed.
        Files.write(new File(folder, "report.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("wrote report.txt, " + text.length() + " bytes, in " + folder);

        MockWebServer backend = FileBackend.start(folder);
        try {
            // The requests below name only relative paths, so this base URL decides which server
            // they reach.
            HttpManager.Operation.setBaseUrl(backend.url("/").toString());
            HttpManager.Operation.setConverterFactory(Retrofit2ConverterFactory.create());

            File copy = new File(folder, "downloaded-report.txt");
            AtomicReference<Object> downloaded = new AtomicReference<>();
            DownloadFile.Builder.download(Backend.class)
                    .responseService(service -> service.download("report.txt"))
                    .progressListener((progress, total, done) ->
                            System.out.println("download: " + progress + " of " + total + " bytes" + (done ? ", done" : "")))
                    .callback(new HttpCallback<Response<ResponseBody>>() {
                        @Override
                        public void onSuccessful(Response<ResponseBody> response) {
                            try {
                                // bytes() reads the whole body into memory. An IOException is
                                // stored in downloaded instead, so the await below still ends and
                                // the failure shows in the printout.
                                Files.write(copy.toPath(), response.body().bytes());
                                downloaded.set(copy);
                            } catch (IOException e) {
                                downloaded.set(e);
                            }
                        }
                    })
                    .toSubscribe();
            // Waits until the download callback has stored either the saved file or the exception.
            TestSupport.await(() -> downloaded.get() != null);
            System.out.println("saved as " + downloaded.get());

            AtomicReference<JSONArray> reply = new AtomicReference<>();
            // The explicit type arguments fix the reply type as JSONArray and the service as
            // Backend, which the method reference Backend::upload needs.
            UploadFile.Builder.<JSONArray, Backend>upload(Backend.class, null)
                    .filePath(copy.getPath())
                    .fileType("text/plain")
                    .requestService(Backend::upload)
                    .progressListener((progress, total, done) ->
                            System.out.println("upload: " + progress + " of " + total + " bytes" + (done ? ", done" : "")))
                    .callback(new HttpCallback<JSONArray>() {
                        @Override
                        public void onSuccessful(JSONArray parts) {
                            reply.set(parts);
                        }
                    })
                    .toSubscribe();
            // Only a success sets reply, so a failed upload leaves it null and await fails after
            // ten seconds.
            TestSupport.await(() -> reply.get() != null);
            System.out.println("server replied: " + reply.get());
        } finally {
            backend.shutdown();
        }
    }
}
