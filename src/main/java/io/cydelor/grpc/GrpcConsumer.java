/*
 * Script-facing object for one gRPC session: it exposes a fixed set of members to the JavaScript
 * engine, takes configuration through putMember and hands out send, start, collect, pop, stop and
 * flush as callables. The first send creates the GrpcClient. Replies come back on the network
 * thread through receive, which keeps those passing the filter and completes a future once count
 * of them have arrived, or when the call completes or stop runs. collect blocks on that future,
 * then copies the batch and resets the list, the future and its counter under the object's lock.
 */
package io.cydelor.grpc;

import com.intuit.karate.Json;
import com.intuit.karate.graal.JsArray;
import com.intuit.karate.graal.JsEngine;
import com.intuit.karate.graal.JsFunction;
import com.intuit.karate.graal.JsValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcConsumer implements ProxyObject {

    private static final Logger logger = LoggerFactory.getLogger(GrpcConsumer.class);

    private static final String PROTO = "proto";
    private static final String PROTO_ROOTS = "protoRoots";
    private static final String SERVICE = "service";
    private static final String METHOD = "method";
    private static final String FILTER = "filter";
    private static final String COUNT = "count";
    private static final String COLLECT = "collect";
    private static final String START = "start";
    private static final String SEND = "send";
    private static final String STOP = "stop";
    private static final String POP = "pop";
    private static final String CONFIG = "config";
    private static final String STREAM = "stream";
    private static final String FLUSH = "flush";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String CLIENT_CERT = "clientCert";
    private static final String CLIENT_KEY = "clientKey";
    private static final String TRUST_CERT = "trustCert";
    private static final String METADATA = "metadata";
    private static final String METADATA_RESPONSE = "metadataResponse";

    /**
     * hasMember and getMemberKeys answer only from this list.
     */
    private static final String[] KEYS = new String[]{PROTO, PROTO_ROOTS, SERVICE, METHOD, FILTER, COUNT, COLLECT, START, SEND, STOP, POP, CONFIG, STREAM, FLUSH
        , HOST, PORT, CLIENT_CERT, CLIENT_KEY, TRUST_CERT, METADATA, METADATA_RESPONSE};
    private static final Set<String> KEY_SET = new HashSet(Arrays.asList(KEYS));
    private static final JsArray KEY_ARRAY = new JsArray(KEYS);

    final Map<String, Object> config;

    /**
     * The map is applied through putMember, so each key behaves exactly like a script assignment
     * and unknown keys are logged and ignored.
     */
    public GrpcConsumer(Map<String, Object> config) {
        this.config = config;
        config(config);
    }

    String proto;
    List<String> protoRoots;

    String host;
    int port;
    String service;
    String method;
    boolean stream;
    /**
     * Number of accepted replies that completes a pending collect; 1 unless count is set.
     */
    int messageCount = 1;

    String clientCert;
    String clientKey;
    String trustCert;

    Map<String, String> metadataRequest;
    /**
     * Written by GrpcClient from response headers and trailers, and readable by scripts as
     * metadataResponse.
     */
    Map<String, String> metadataResponse;

    private JsFunction.Executable shouldConsume;

    private boolean started;

    private GrpcClient client;

    private final List<Object> results = new ArrayList();
    private CompletableFuture<List<Object>> resultsFuture = new CompletableFuture();
    int collected; // how many times collect() has taken the results

    /**
     * Set by start from the current scenario engine; until then it is null, so logging methods
     * depend on start having run.
     */
    com.intuit.karate.Logger LOGGER;

    /**
     * Each call builds a new GrpcClient with its own channel; send calls it only before the first
     * send.
     */
    public Void start() {
        started = true;
        LOGGER = GrpcChannel.logger();
        client = new GrpcClient(this);
        return null;
    }

    public Void send(Object payload) {
        if (!started) {
            start();
        }
        Map<String, Object> map = (Map) payload;
        String json = Json.of(map).toString();
        LOGGER.debug(">> {}", json);
        client.send(json);
        return null;
    }

    /**
     * Runs for each reply. With count 2, the first accepted reply leaves the future pending and
     * the second completes it with both; a third arriving before collect copies the list joins the
     * same batch.
     */
    public synchronized int receive(Object raw) {
        Map<String, Object> message = Json.of(raw).asMap();
        if (shouldConsume(message)) {
            LOGGER.debug("<< {}", raw);
            results.add(message);
            if (results.size() >= messageCount) {
                resultsFuture.complete(results);
            }
        } else {
            LOGGER.debug("<< ignoring: {}", raw);
        }
        // The count returned is the number of collects done when this reply was handled, and the
        // client passes it back to completed.
        return collected;
    }

    /**
     * Completes the future with whatever has arrived, so a waiting collect returns even with fewer
     * than count replies.
     */
    public synchronized Void stop() {
        client.close();
        resultsFuture.complete(results);
        return null;
    }
    
    /**
     * Without a filter every reply is kept; otherwise the filter runs on the global JS engine and
     * its result is judged by JavaScript truthiness.
     */
    protected boolean shouldConsume(Object message) {
        if (shouldConsume == null) {
            return true;
        }
        JsEngine je = JsEngine.global();
        Object result = shouldConsume.execute(je, message);
        return JsValue.isTruthy(result);
    }
    
    private void setFilter(Value value) {
        shouldConsume = (JsFunction.Executable) value.asProxyObject();
    }

    public void setCount(int messageCount) {
        this.messageCount = messageCount;
    }

    /**
     * Blocks until count replies have been accepted, the call has completed, or stop has run.
     */
    public List<Object> collect() {
        try {
            List<Object> list = resultsFuture.get();
            List<Object> clone;
            synchronized (this) { // replies arrive on the network thread meanwhile
                clone = new ArrayList(list);
                // A fresh future and an empty list start the next batch, while the copy returned
                // stays as it was.
                resultsFuture = new CompletableFuture();
                results.clear();
                // Raising collected lets completed see that this collect already took the call's
                // last reply.
                collected++;
            }
            GrpcChannel.logger().debug("<< collect {}", clone);
            return clone;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // a call closed normally: collect() gets what arrived, unless it took the call's last reply already
    synchronized void completed(int lastCollected) {
        // Example: a reply arrives while collected is 0, so the client holds 0; if collect then
        // runs, collected becomes 1, and completed(0) leaves the new future pending instead of
        // completing it with an empty list.
        if (lastCollected == collected) {
            resultsFuture.complete(results);
        }
    }

    public Object pop() {
        // Returns the first message of the batch and drops the rest; an empty batch throws
        // IndexOutOfBoundsException.
        return collect().get(0);
    }

    public Void config(Map<String, Object> map) {
        map.forEach((k, v) -> putMember(k, Value.asValue(v)));
        return null;
    }

    /**
     * Ends the request side of the current call, which is how a client stream is finished in
     * stream mode.
     */
    public Void flush() {
        client.flush();
        return null;
    }

    /**
     * Actions are returned as functional interfaces that scripts can call; keys that only
     * configure, such as host or count, read back as null.
     */
    @Override
    public Object getMember(String key) {
        switch (key) {
            case SEND:
                return (Consumer<Object>) this::send;
            case START:
                return (Callable<Void>) this::start;
            case COLLECT:
                return (Callable<List>) this::collect;
            case POP:
                return (Callable<Object>) this::pop;
            case STOP:
                return (Callable<Void>) this::stop;
            case FLUSH:
                return (Callable<Void>) this::flush;
            case METADATA_RESPONSE:
                return metadataResponse;
            default:
                return null;
        }
    }

    @Override
    public void putMember(String key, Value value) {
        switch (key) {
            case FILTER:
                setFilter(value);
                break;
            case COUNT:
                setCount(value.asInt());
                break;
            case PROTO:
                proto = value.asString();
                break;
            case PROTO_ROOTS:
                // The value must be a host object, expected to be a Java list of paths.
                protoRoots = value.asHostObject();
                break;
            case SERVICE:
                service = value.asString();
                break;
            case METHOD:
                method = value.asString();
                break;
            case CONFIG:
                // A nested config map is applied key by key through putMember again.
                config(value.asHostObject());
                break;
            case STREAM:
                stream = value.asBoolean();
                break;

            case HOST:
                host = value.asString();
                break;
            case PORT:
                try {
                    // Going through the string form accepts both 50051 and "50051"; a value that
                    // does not parse is logged and the earlier port is kept.
                    String portString = value.as(Object.class).toString(); // will respect the type, even if string
                    port = Integer.parseInt(portString);
                } catch (Exception e) {
                    GrpcChannel.logger().error("port config failed: {}", e.getMessage());
                }
                break;
            case CLIENT_CERT:
                clientCert = value.asString();
                break;
            case CLIENT_KEY:
                clientKey = value.asString();
                break;
            case TRUST_CERT:
                trustCert = value.asString();
                break;
            case METADATA:
                // Converted to a Java map whose entries become request headers when a call is
                // opened.
                metadataRequest = (Map<String, String>) JsValue.toJava(value);
                break;

            default:
                logger.warn("put not supported on session object: {} - {}", key, value);
        }
    }

    @Override
    public Object getMemberKeys() {
        return KEY_ARRAY;
    }

    @Override
    public boolean hasMember(String key) {
        return KEY_SET.contains(key);
    }

}
