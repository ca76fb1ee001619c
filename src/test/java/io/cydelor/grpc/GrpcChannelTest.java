package io.cydelor.grpc;

import com.intuit.karate.Json;

import greeter.GreeterServer;
import io.grpc.Server;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.graalvm.polyglot.PolyglotException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Each script runs through the example's run code, behind the licence, against the stand-in greeter.
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class GrpcChannelTest {

    /**
     * One greeter serves every test in the class; tests that need TLS start their own servers.
     */
    static Server greeter;

    @BeforeAll
    static void startGreeter() throws Exception {
        // Port 0 takes a free port, read back through getPort(). No cert, key or client CA means
        // plaintext.
        greeter = GreeterServer.start(0, null, null, null);
    }

    @AfterAll
    static void stopGreeter() {
        greeter.shutdownNow();
    }

    // the channel's config map, as `configure grpc = { ... }` gives it; a key in more overrides the same key before it
    static GrpcChannel channel(String more) {
        return new GrpcChannel(GrpcExample.config("{ host: '127.0.0.1', port: '" + greeter.getPort() + "',"
                + " proto: 'stubs/greeter.proto', protoRoots: ['stubs'], service: 'Greeter', " + more + " }"));
    }

    static Object run(String more, String script) {
        return GrpcExample.run(channel(more), script);
    }

    static void assertJson(String expected, Object actual) {
        // Both sides are compared as printed JSON, so their keys must come in the same order.
        assertEquals(Json.of(expected).toString(), Json.of(actual).toString());
    }

    @Test
    void unaryCallsSendJsonAsTheProtoRequestAndGiveTheRepliesAsJson() {
        // the request and reply types come from common.proto, found through protoRoots; an unknown key is only logged
        assertJson("[{ message: 'hello a', person: { name: 'a', times: 2, mood: 'HAPPY', tags: ['x', 'y'], scores: { p: 3 }, address: { city: 'c' } } },"
                + " { message: 'hello b', person: { name: 'b' } }]",
                run("method: 'SayHello', colour: 'red'", "session.send({ name: 'a', times: 2, mood: 'HAPPY', tags: ['x', 'y'], scores: { p: 3 }, address: { city: 'c' } });"
                        + " var first = session.pop(); session.send({ name: 'b' }); [first, session.pop()]"));
    }

    @Test
    void afterScenarioStopsEverySessionOfTheChannel() {
        GrpcChannel channel = channel("method: 'SayHello', count: 2");
        // the second session is never started: stopping it fails, and that is only logged
        List<GrpcConsumer> sessions = (List) GrpcExample.run(channel, "var idle = channel.init(runtime); session.send({ name: 'a' }); [session, idle]");
        assertNotSame(sessions.get(0), sessions.get(1));
        // afterScenario() has emptied the channel's list of consumers.
        assertTrue(channel.consumers.isEmpty());
        assertTrue(sessions.get(0).collect().size() <= 1); // at once, with what had arrived of the 2 it waited for
    }

    @Test
    void streamingSendsSeveralRequestsInOneCallAndCollectsCountReplies() {
        // SayAll replies only once its request stream completes, which the script brings about
        // with flush() before pop().
        assertJson("{ message: 'hello a, b' }", run("method: 'SayAll'",
                "session.stream = true; session.send({ name: 'a' }); session.send({ name: 'b' }); session.flush(); session.pop()"));
        // Chat answers each request, so count 2 makes collect() wait for both replies.
        assertJson("[{ message: 'hello a' }, { message: 'hello b' }]", run("method: 'Chat'",
                "session.stream = true; session.count = 2; session.send({ name: 'a' }); session.send({ name: 'b' }); session.flush(); session.collect()"));
        // SayHellos sends one reply per `times`, numbered from 1.
        assertJson("[{ message: 'hello a 1' }, { message: 'hello a 2' }, { message: 'hello a 3' }]", run("method: 'SayHellos'",
                "session.count = 3; session.send({ name: 'a', times: 3 }); session.collect()"));
        // a call that ends before count replies gives what came; replies that come while collect() takes the others wait for the next
        assertJson("[{ message: 'hello a 1' }, { message: 'hello a 2' }]", run("method: 'SayHellos'",
                "session.count = 3; session.send({ name: 'a', times: 2 }); session.collect()"));
        // 10000 replies need not all come in one collect(), so the script loops until the last one
        // arrives, then checks that none is missing or out of order.
        assertEquals(true, run("method: 'SayHellos'", "session.send({ name: 'a', times: 10000 }); var all = [];"
                + " while (!all.length || all[all.length - 1].message != 'hello a 10000') all = all.concat(session.collect());"
                + " all.length == 10000 && all.every((m, i) => m.message == 'hello a ' + (i + 1))"));
    }

    @Test
    void filterKeepsOnlyTheRepliesItReturnsTruthyFor() {
        // The filter is a JS function run on each reply: of the three, only the one ending in 2 is
        // kept.
        assertJson("[{ message: 'hello a 2' }]", run("method: 'SayHellos', filter: m => m.message.endsWith('2')",
                "session.send({ name: 'a', times: 3 }); session.collect()"));
    }

    @Test
    void metadataGoesOutAsHeadersAndResponseHeadersAndTrailersComeBack() {
        // trailers are merged when the call closes, just after the reply: the script waits for them
        Map<String, Object> metadata = (Map) run("method: 'SayHello', metadata: { 'x-echo': 'hi' }",
                "session.send({ name: 'a' }); session.pop(); while (!session.metadataResponse['x-echo-trailer']); session.metadataResponse");
        assertEquals("hi", metadata.get("x-echo-header"));
        assertEquals("hi", metadata.get("x-echo-trailer"));
    }

    @Test
    void anErrorStatusOrABadPortIsLoggedAndStopsTheSessionWithWhatArrived() {
        // An empty name makes the greeter fail the call with INVALID_ARGUMENT; the script gets an
        // empty list, not an exception.
        assertJson("[]", run("method: 'SayHello'", "session.send({ name: '' }); session.collect()"));
        // 'x' is no port number, so the session never connects and collects nothing.
        assertJson("[]", run("method: 'SayHello', port: 'x'", "session.send({ name: 'a' }); session.collect()"));
    }

    @Test
    void anUnknownMethodFailsTheSessionStart() {
        // The session starts inside the script's JS eval, so its failure reaches the test as a
        // PolyglotException.
        assertThrows(PolyglotException.class, () -> run("method: 'Nope'", "session.send({ name: 'a' })"));
    }

    @Test
    void trustCertVerifiesTheServerAndClientCertAndKeyAddTheClientsOwn() throws Exception {
        File cert = new File("src/test/resources/certs/server.crt");
        File key = new File("src/test/resources/certs/server.key");
        Server tls = GreeterServer.start(0, cert, key, null);
        // The client certificate serves as the server's client CA, so only that certificate is
        // accepted.
        Server mutual = GreeterServer.start(0, cert, key, new File("src/test/resources/certs/client.crt"));
        try {
            // The classpath: paths resolve against src/test/resources, which must be on the test
            // classpath.
            String trust = "method: 'SayHello', trustCert: 'classpath:certs/server.crt', port: ";
            String client = ", clientCert: 'classpath:certs/client.crt', clientKey: 'classpath:certs/client.key'";
            String script = "session.send({ name: 'a' }); session.collect()";
            assertJson("[{ message: 'hello a', person: { name: 'a' } }]", run(trust + tls.getPort(), script));
            assertJson("[{ message: 'hello a', person: { name: 'a' } }]", run(trust + mutual.getPort() + client, script));
            assertJson("[]", run(trust + mutual.getPort(), script)); // refused without the client's certificate
        } finally {
            tls.shutdownNow();
            mutual.shutdownNow();
        }
    }

}
