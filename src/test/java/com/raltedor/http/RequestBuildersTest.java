/*
 * Robolectric tests for the request builders: HttpHelper, JsonHelper, TokenHelper, NestingHelper,
 * and the Concat, Merge and Zip helpers for two to four calls. All of them run against a
 * MockWebServer through TestSupport's api. Each builder is configured with chained calls and
 * started by toSubscribe. Results and errors go to the callbacks and loading dialog given to the
 * builder, and the tests wait for those before asserting. The echo-based tests rely on the server
 * answering each path with its name as "v", and "fail" with HTTP 500, as their assertions expect.
 * The last test checks that a builder missing a required part returns null and sends nothing.
 */
package com.raltedor.http;

import static com.raltedor.http.TestSupport.await;
import static com.raltedor.http.TestSupport.json;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.raltedor.http.TestSupport.Callback;
import com.raltedor.http.TestSupport.Dialog;
import com.raltedor.http.core.HttpHelper;
import com.raltedor.http.core.concat.Concat2Helper;
import com.raltedor.http.core.concat.Concat3Helper;
import com.raltedor.http.core.concat.Concat4Helper;
import com.raltedor.http.core.json.JsonHelper;
import com.raltedor.http.core.merge.Merge2Helper;
import com.raltedor.http.core.merge.Merge3Helper;
import com.raltedor.http.core.merge.Merge4Helper;
import com.raltedor.http.core.nesting.NestingHelper;
import com.raltedor.http.core.token.TokenHelper;
import com.raltedor.http.core.zip.Zip2Helper;
import com.raltedor.http.core.zip.Zip3Helper;
import com.raltedor.http.core.zip.Zip4Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.HttpException;

import rx.Observable;
import rx.functions.Action1;

@RunWith(RobolectricTestRunner.class)
public class RequestBuildersTest {

    /**
     * A fresh server for each test instance, so request counts and queued responses never carry
     * over between tests.
     */
    private final MockWebServer server = new MockWebServer();
    private TestSupport.Api api;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The api is bound to this test's server URL, so every observable it returns calls that
        // server.
        api = TestSupport.api(server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Tags each result with the slot it was delivered to; a result of "b" delivered to slot 2
     * becomes "2:b", which lets a test check both which callback ran and in what order.
     */
    private static Action1<JSONObject> into(List<String> results, int n) {
        return json -> results.add(n + ":" + json.getString("v"));
    }

    /** Each subscription's failure reached the caller's callback as the server's HTTP error. */
    private static void assertFailedWith(int code, int subscriptions, Callback<?> callback) throws Exception {
        await(() -> callback.errors.size() == subscriptions);
        for (Throwable e : callback.errors) {
            assertEquals(code, ((HttpException) e).code());
        }
    }

    @Test
    public void httpHelperRetriesThenDeliversOnMainThreadWithDialog() throws Exception {
        // The first response is a 500 and the second succeeds, so retryCount(1) has exactly one
        // retry to reach the success.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(json("one"));
        Dialog dialog = new Dialog();
        Callback<JSONObject> callback = new Callback<>();
        List<String> seen = new ArrayList<>();

        HttpHelper.Builder.builder(api.get("one")).loadable(dialog).dialogTitle("标题")
                .before(() -> seen.add("before")).filter(json -> seen.add("filter:" + json.getString("v")))
                .retryCount(1).callback(callback).toSubscribe();
        await(dialog::dismissed);

        assertEquals("one", callback.items.get(0).getString("v"));
        assertTrue(callback.onMainThread);
        assertEquals(2, server.getRequestCount());
        // "before" is recorded twice, once for the failed attempt and once for the retry, while
        // the filter runs only on the successful result.
        assertEquals(asList("before", "before", "filter:one"), seen);
        // Only the first three dialog events and the last one are fixed; any events in between are
        // not checked.
        assertEquals(asList("show", "title:标题", "content:加载中，请稍候……"), dialog.events.subList(0, 3));
        assertEquals("dismiss", dialog.events.get(dialog.events.size() - 1));
    }

    @Test
    public void jsonHelperSendsParamsWithRequestType() throws Exception {
        server.enqueue(json("ok"));
        Callback<JSONObject> callback = new Callback<>();

        // The observable given to jsonRequest is null here; the request comes from requestService,
        // which receives the body built from the params and the request type.
        JsonHelper.Builder.<JSONObject>jsonRequest(null).jsonParams("{\"name\":\"张三\"}")
                .requestType("text/json; charset=utf-8").requestService(api::post).callback(callback).toSubscribe();
        await(() -> !callback.items.isEmpty());

        RecordedRequest request = server.takeRequest();
        // The JSON text, including the non-ASCII name, reaches the server unchanged in UTF-8.
        assertEquals("{\"name\":\"张三\"}", request.getBody().readUtf8());
        assertEquals("text/json; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals("ok", callback.items.get(0).getString("v"));
    }

    @Test
    public void tokenHelperRefreshesTokenAndRebuildsAction() throws Exception {
        // The token path returns "new", and any other path succeeds only when its token header is
        // "new"; otherwise it gets a 401.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/token")) {
                    return json("new");
                }
                boolean fresh = "new".equals(request.getHeader("token"));
                return fresh ? json("done") : new MockResponse().setResponseCode(401);
            }
        });
        Callback<JSONObject> callback = new Callback<>();

        // The first action, sent with the token "old", gets a 401; the helper then fetches a token
        // and calls tokenFilter, which rebuilds the action with the new value.
        TokenHelper.Builder.builder(api.get("action", "old"), api.get("token"))
                .tokenFilter(token -> api.get("action", token.getString("v"))).callback(callback).toSubscribe();
        await(() -> !callback.items.isEmpty());

        assertEquals("done", callback.items.get(0).getString("v"));
        // The server saw the requests in this order: the old action, the token request, then the
        // action with the new token.
        assertEquals("old", server.takeRequest().getHeader("token"));
        assertEquals("/token", server.takeRequest().getPath());
        assertEquals("new", server.takeRequest().getHeader("token"));
    }

    @Test
    public void tokenHelperPassesOnTheErrorAfterTheLastRetry() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every action gets a 401, so refreshing the token never helps.
                return request.getPath().equals("/token") ? json("new") : new MockResponse().setResponseCode(401);
            }
        });
        Callback<JSONObject> callback = new Callback<>();

        // With retryCount(1): the action, one token request and one more action make three
        // requests, and then the 401 reaches the callback.
        TokenHelper.Builder.builder(api.get("action"), api.get("token")).retryCount(1).callback(callback).toSubscribe();

        assertFailedWith(401, 1, callback);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void nestingHelperBuildsSecondRequestFromFirstResult() throws Exception {
        server.setDispatcher(TestSupport.echo());
        Callback<JSONObject> callback = new Callback<>();

        // The second observable passed to builder is never requested; nestingCall builds the
        // second call from the first result, so only "first" and "first-second" reach the server.
        NestingHelper.Builder.builder(api.get("first"), api.get("unused"))
                .nestingCall(first -> api.get(first.getString("v") + "-second")).callback(callback).toSubscribe();
        await(() -> !callback.items.isEmpty());

        assertEquals("first-second", callback.items.get(0).getString("v"));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void concatHelpersDeliverEachResultInOrder() throws Exception {
        server.setDispatcher(TestSupport.echo());
        List<String> two = new ArrayList<>();
        List<String> three = new ArrayList<>();
        List<String> four = new ArrayList<>();
        Dialog d2 = new Dialog();
        Dialog d3 = new Dialog();
        Dialog d4 = new Dialog();

        // With concat, the results come back in argument order, so the lists are compared without
        // sorting.
        Concat2Helper.Builder.builder(api.get("a"), api.get("b"))
                .result1(into(two, 1)).result2(into(two, 2)).loadable(d2).toSubscribe();
        Concat3Helper.Builder.builder(api.get("a"), api.get("b"), api.get("c"))
                .result1(into(three, 1)).result2(into(three, 2)).result3(into(three, 3)).loadable(d3).toSubscribe();
        Concat4Helper.Builder.builder(api.get("a"), api.get("b"), api.get("c"), api.get("d"))
                .result1(into(four, 1)).result2(into(four, 2)).result3(into(four, 3)).result4(into(four, 4))
                .loadable(d4).toSubscribe();
        await(() -> d2.dismissed() && d3.dismissed() && d4.dismissed());

        assertEquals(asList("1:a", "2:b"), two);
        assertEquals(asList("1:a", "2:b", "3:c"), three);
        assertEquals(asList("1:a", "2:b", "3:c", "4:d"), four);

        // Each group shares one callback, and "fail" sits in a different position in each, so
        // three 500 errors are expected whichever call fails.
        Callback<Object> failed = new Callback<>();
        Concat2Helper.Builder.builder(api.get("fail"), api.get("b")).callback(failed).toSubscribe();
        Concat3Helper.Builder.builder(api.get("a"), api.get("fail"), api.get("c")).callback(failed).toSubscribe();
        Concat4Helper.Builder.builder(api.get("a"), api.get("b"), api.get("c"), api.get("fail")).callback(failed).toSubscribe();
        assertFailedWith(500, 3, failed);
    }

    @Test
    public void mergeHelpersDeliverEachResultThenCloseDialog() throws Exception {
        server.setDispatcher(TestSupport.echo());
        List<String> two = new ArrayList<>();
        List<String> three = new ArrayList<>();
        List<String> four = new ArrayList<>();
        Dialog d2 = new Dialog();
        Dialog d3 = new Dialog();
        Dialog d4 = new Dialog();

        Merge2Helper.Builder.builder(api.get("a"), api.get("b"))
                .result1(into(two, 1)).result2(into(two, 2)).loadable(d2).toSubscribe();
        Merge3Helper.Builder.builder(api.get("a"), api.get("b"), api.get("c"))
                .result1(into(three, 1)).result2(into(three, 2)).result3(into(three, 3)).loadable(d3).toSubscribe();
        Merge4Helper.Builder.builder(api.get("a"), api.get("b"), api.get("c"), api.get("d"))
                .result1(into(four, 1)).result2(into(four, 2)).result3(into(four, 3)).result4(into(four, 4))
                .loadable(d4).toSubscribe();
        await(() -> d2.dismissed() && d3.dismissed() && d4.dismissed());

        // With merge, the order of results is not fixed, so the lists are sorted before comparing.
        Collections.sort(two);
        Collections.sort(three);
        Collections.sort(four);
        assertEquals(asList("1:a", "2:b"), two);
        assertEquals(asList("1:a", "2:b", "3:c"), three);
        assertEquals(asList("1:a", "2:b", "3:c", "4:d"), four);

        Callback<Object> failed = new Callback<>();
        Merge2Helper.Builder.builder(api.get("fail"), api.get("b")).callback(failed).toSubscribe();
        Merge3Helper.Builder.builder(api.get("a"), api.get("fail"), api.get("c")).callback(failed).toSubscribe();
        Merge4Helper.Builder.builder(api.get("a"), api.get("b"), api.get("c"), api.get("fail")).callback(failed).toSubscribe();
        assertFailedWith(500, 3, failed);
    }

    @Test
    public void zipHelpersCombineOneResultOfEach() throws Exception {
        server.setDispatcher(TestSupport.echo());
        Callback<String> two = new Callback<>();
        Callback<String> three = new Callback<>();
        Callback<String> four = new Callback<>();
        Dialog d4 = new Dialog();

        // Zip takes one result from each call and combines them in argument order, so "a" and "b"
        // give "ab".
        Zip2Helper.Builder.builder(api.get("a"), api.get("b"), String.class)
                .result((a, b) -> a.getString("v") + b.getString("v")).callback(two).toSubscribe();
        Zip3Helper.Builder.builder(api.get("a"), api.get("b"), api.get("c"), String.class)
                .result((a, b, c) -> a.getString("v") + b.getString("v") + c.getString("v")).callback(three).toSubscribe();
        Zip4Helper.Builder.builder(api.get("a"), api.get("b"), api.get("c"), api.get("d"), String.class)
                .result((a, b, c, d) -> a.getString("v") + b.getString("v") + c.getString("v") + d.getString("v"))
                .loadable(d4).callback(four).toSubscribe();
        // The wait needs all three zipped results and the fourth dialog's dismissal, because the
        // dialog may close after the callback runs.
        await(() -> two.items.size() + three.items.size() + four.items.size() == 3 && d4.dismissed());

        assertEquals(asList("ab"), two.items);
        assertEquals(asList("abc"), three.items);
        assertEquals(asList("abcd"), four.items);
    }

    @Test
    public void buildersWithoutObservableOrCallbackReturnNull() {
        Observable<JSONObject> o = api.get("a");
        Callback<JSONObject> callback = new Callback<>();
        Callback<String> text = new Callback<>();

        // A null observable, or no callback at all, makes toSubscribe return null.
        assertNull(HttpHelper.Builder.<JSONObject>builder(null).callback(callback).toSubscribe());
        assertNull(HttpHelper.Builder.builder(o).toSubscribe());
        // The JsonHelper checks in turn: no callback, empty params, no requestService, and a
        // requestService that returns null; each one yields null.
        assertNull(JsonHelper.Builder.jsonRequest(o).jsonParams("{}").requestService(api::post).toSubscribe());
        assertNull(JsonHelper.Builder.jsonRequest(o).jsonParams("").requestService(api::post).callback(callback).toSubscribe());
        assertNull(JsonHelper.Builder.jsonRequest(o).jsonParams("{}").callback(callback).toSubscribe());
        assertNull(JsonHelper.Builder.jsonRequest(o).jsonParams("{}").requestService(body -> null).callback(callback).toSubscribe());
        // TokenHelper and NestingHelper need both of their observables and a callback.
        assertNull(TokenHelper.Builder.<JSONObject, JSONObject>builder(o, null).callback(callback).toSubscribe());
        assertNull(TokenHelper.Builder.builder(o, o).toSubscribe());
        assertNull(NestingHelper.Builder.<JSONObject, JSONObject>builder(o, null).callback(callback).toSubscribe());
        assertNull(NestingHelper.Builder.builder(o, o).toSubscribe());
        // A null observable in any position makes the Concat and Merge builders return null.
        assertNull(Concat2Helper.Builder.builder(o, null).toSubscribe());
        assertNull(Concat3Helper.Builder.builder(o, o, null).toSubscribe());
        assertNull(Concat4Helper.Builder.builder(o, o, o, null).toSubscribe());
        assertNull(Merge2Helper.Builder.builder(null, o).toSubscribe());
        assertNull(Merge3Helper.Builder.builder(o, null, o).toSubscribe());
        assertNull(Merge4Helper.Builder.builder(o, o, null, o).toSubscribe());
        // The Zip builders return null without a callback, without a result class, or with a null
        // observable.
        assertNull(Zip2Helper.Builder.builder(o, o, String.class).toSubscribe());
        assertNull(Zip2Helper.Builder.builder(o, o, null).callback(null).toSubscribe());
        assertNull(Zip3Helper.Builder.builder(o, null, o, String.class).callback(text).toSubscribe());
        assertNull(Zip4Helper.Builder.builder(o, o, o, o, String.class).toSubscribe());
        // Retrofit observables send their request only when subscribed, so a count of zero shows
        // that none of these builders subscribed.
        assertEquals(0, server.getRequestCount());
    }
}
