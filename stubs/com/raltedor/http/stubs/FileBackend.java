/*
 * Stand-in back end for the example and the file tests: not part of the library. A small HTTP
 * server on 127.0.0.1 at a free port that serves the bytes of the files in a folder it is given,
 * and answers a multipart upload with each part's field name, file name and byte count, computed
 * from the request it received.
 */
package com.raltedor.http.stubs;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

public final class FileBackend extends Dispatcher {

    private final File folder;

    private FileBackend(File folder) {
        this.folder = folder;
    }

    /** Starts the back end on 127.0.0.1 at a free port; its URL is server.url("/"). */
    public static MockWebServer start(File folder) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new FileBackend(folder));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            if ("POST".equals(request.getMethod())) {
                List<Map<String, Object>> reply = new ArrayList<>();
                for (Part part : parts(request)) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("field", part.field);
                    entry.put("fileName", part.fileName);
                    entry.put("bytes", part.body.length);
                    reply.add(entry);
                }
                return new MockResponse().setBody(JSON.toJSONString(reply));
            }
            File file = new File(folder, request.getRequestUrl().pathSegments().get(0));
            if (!file.isFile()) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException | RuntimeException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    /** One part of a multipart body as it arrived. */
    public static final class Part {
        public final String headers;
        public final String field;
        public final String fileName;
        public final byte[] body;

        Part(String headers, byte[] body) {
            this.headers = headers;
            this.field = attribute(headers, "name");
            this.fileName = attribute(headers, "filename");
            this.body = body;
        }

        private static String attribute(String headers, String name) {
            Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
            return matcher.find() ? matcher.group(1) : null;
        }
    }

    /** The parts of a multipart request, read from a copy of its body. */
    public static List<Part> parts(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps every byte to one char, so the parts' bytes come back unchanged.
        String body = request.getBody().clone().readString(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        for (String chunk : body.split(Pattern.quote("\r\n" + boundary))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = chunk.substring(chunk.indexOf("\r\n") + 2, split);
                parts.add(new Part(headers, chunk.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1)));
            }
        }
        return parts;
    }
}
