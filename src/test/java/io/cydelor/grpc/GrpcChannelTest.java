package io.cydelor.grpc;

import com.intuit.karate.Json;

import greeter.GreeterServer;
import io.grpc.Server;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Each script runs through the example's run code, behind the licence, against the stand-in greeter.
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class GrpcChannelTest {

    static Server greeter;

    @BeforeAll
    static void startGreeter() throws Exception {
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
        assertTrue(channel.consumers.isEmpty());
        assertTrue(sessions.get(0).collect().size() <= 1); // at once, with what had arrived of the 2 it waited for
    }

}
