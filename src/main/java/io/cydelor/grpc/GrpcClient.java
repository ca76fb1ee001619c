/*
 * Drives one gRPC method for a GrpcConsumer without generated stubs. The constructor opens a
 * channel, plaintext or TLS, parses the consumer's proto file and builds a method descriptor whose
 * messages are DynamicMessage of the rpc's request and response types. send turns a JSON string
 * into a request, opens a bidirectional call through initCall when none is open, and writes to it;
 * flush half-closes that call. Replies are printed back to JSON for caller.receive, and response
 * headers and trailers are copied into caller.metadataResponse. Completion goes back through
 * caller.completed and errors through caller.stop, while close silences both.
 */
package io.cydelor.grpc;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.util.JsonFormat;
import com.intuit.karate.FileUtils;
import com.intuit.karate.resource.Resource;
import com.intuit.karate.resource.ResourceUtils;
import com.squareup.wire.schema.internal.parser.ProtoFileElement;
import com.squareup.wire.schema.internal.parser.RpcElement;
import com.squareup.wire.schema.internal.parser.ServiceElement;

import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;
import io.grpc.TlsChannelCredentials;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GrpcClient {

    private final GrpcConsumer caller;
    private final ManagedChannel channel;

    private final MethodDescriptor<DynamicMessage, DynamicMessage> methodDescriptor;
    private final Descriptors.Descriptor requestDescriptor;

    /**
     * The open call and its request stream; call is null between calls, and initCall opens a new
     * one when it finds null.
     */
    private ClientCall<DynamicMessage, DynamicMessage> call;
    private StreamObserver<DynamicMessage> requestObserver;
    
    /**
     * Set by close; from then on onNext and onError neither log nor stop the consumer, since
     * shutdownNow makes any open call fail.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);    

    /**
     * Any failure while building the channel or resolving the proto is logged and rethrown
     * unchecked.
     */
    public GrpcClient(GrpcConsumer caller) {
        this.caller = caller;
        try {
            // With no certificate configured the channel is plaintext; either a trust cert or a
            // client cert switches it to TLS.
            if (caller.trustCert == null && caller.clientCert == null) {
                channel = ManagedChannelBuilder.forAddress(caller.host, caller.port)
                        .usePlaintext()
                        .build();
            } else {
                TlsChannelCredentials.Builder credsBuilder = TlsChannelCredentials.newBuilder();
                // Without a trust cert the TLS builder keeps its default trust settings.
                if (caller.trustCert != null) {
                    Resource trustCertResource = ResourceUtils.getResource(FileUtils.WORKING_DIR, caller.trustCert);
                    caller.LOGGER.debug("using trust cert: {}", trustCertResource);
                    credsBuilder.trustManager(trustCertResource.getFile());
                }
                // clientKey is read only here, when clientCert is set, and both resolve against
                // the working directory like the trust cert.
                if (caller.clientCert != null) {
                    Resource clientCertResource = ResourceUtils.getResource(FileUtils.WORKING_DIR, caller.clientCert);
                    Resource clientKeyResource = ResourceUtils.getResource(FileUtils.WORKING_DIR, caller.clientKey);
                    caller.LOGGER.debug("using client cert: {}, key: {}", clientCertResource, clientKeyResource);
                    credsBuilder.keyManager(clientCertResource.getFile(), clientKeyResource.getFile());
                }
                channel = Grpc.newChannelBuilderForAddress(caller.host, caller.port, credsBuilder.build())
                        .build();
            }
            caller.LOGGER.debug("connected: {}", channel);
            caller.LOGGER.debug(">> {}", caller.service + "/" + caller.method);
            ProtobufSchema schema = ProtobufUtils.toSchema(caller.proto, caller.protoRoots);
            ProtoFileElement element = schema.rawSchema();
            String packageName = element.getPackageName();
            // get() throws when no service or rpc matches the configured names, and the catch
            // below reports it.
            ServiceElement serviceElement = element.getServices().stream().filter(service -> service.getName().equals(caller.service)).findFirst().get();
            RpcElement rpcElement = serviceElement.getRpcs().stream().filter(rpc -> rpc.getName().equals(caller.method)).findFirst().get();
            requestDescriptor = schema.toDescriptor(rpcElement.getRequestType());
            Descriptors.Descriptor responseDescriptor = schema.toDescriptor(rpcElement.getResponseType());
            // Type UNKNOWN lets one descriptor serve unary and streaming rpcs alike, since every
            // call below runs as a bidirectional stream. The full name is package.Service/Method:
            // package shop, service Cart and method Add give shop.Cart/Add, and without a package
            // it is Cart/Add.
            methodDescriptor = MethodDescriptor.<DynamicMessage, DynamicMessage>newBuilder()
                    .setType(MethodDescriptor.MethodType.UNKNOWN)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(packageName == null ? caller.service : packageName + "." + caller.service, caller.method))
                    .setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(requestDescriptor)))
                    .setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(responseDescriptor)))
                    .build();
        } catch (Exception e) {
            caller.LOGGER.error("|| error: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns at once while a call is open, so several sends in stream mode share one call;
     * otherwise builds the request headers and opens a new call.
     */
    private void initCall() {
        if (call != null) {
            return;
        }
        Metadata headers = new Metadata();
        if (caller.metadataRequest != null && !caller.metadataRequest.isEmpty()) {
            for (Map.Entry<String, String> entry : caller.metadataRequest.entrySet()) {
                // Each metadata entry goes out as an ASCII header; with this marshaller,
                // Metadata.Key.of rejects names ending in -bin.
                Metadata.Key<String> key = Metadata.Key.of(entry.getKey(), Metadata.ASCII_STRING_MARSHALLER);
                headers.put(key, entry.getValue());
            }
        }
        // Wraps the response listener so headers and trailers are copied into
        // caller.metadataResponse and then passed on unchanged.
        ClientInterceptor metadataCaptureInterceptor = new ClientInterceptor() {
            @Override
            public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
                    MethodDescriptor<ReqT, RespT> method,
                    CallOptions callOptions,
                    Channel next) {
                return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
                    @Override
                    public void start(Listener<RespT> responseListener, Metadata headers) {
                        ClientCall.Listener<RespT> wrappedListener = new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
                            @Override
                            public void onHeaders(Metadata headers) {
                                // Capture headers response
                                Map<String, String> headerMap = new LinkedHashMap<>();
                                for (String key : headers.keys()) {
                                    // Skip binary-only headers - only capture ASCII string headers
                                    if (!key.endsWith("-bin")) {
                                        Metadata.Key<String> metaKey = Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER);
                                        String value = headers.get(metaKey);
                                        if (value != null) {
                                            headerMap.put(key, value);
                                        }
                                    }
                                }
                                if (!headerMap.isEmpty()) {
                                    caller.LOGGER.debug("<< response headers: {}", headerMap);
                                }
                                // Store headers response for collection when gRPC response arrives
                                caller.metadataResponse = headerMap;
                                // By now metadataResponse has been replaced with this call's
                                // headers, dropping entries from any earlier call.
                                super.onHeaders(headers);
                            }

                            @Override
                            public void onClose(Status status, Metadata trailers) {
                                // Capture trailers response
                                if (trailers != null) {
                                    Map<String, String> trailerMap = new HashMap<>();
                                    for (String key : trailers.keys()) {
                                        // Skip binary-only headers - only capture ASCII string headers
                                        if (!key.endsWith("-bin")) {
                                            Metadata.Key<String> metaKey = Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER);
                                            String value = trailers.get(metaKey);
                                            if (value != null) {
                                                trailerMap.put(key, value);
                                            }
                                        }
                                    }
                                    // Merge trailers with headers (trailers can override headers with same name)
                                    if (caller.metadataResponse == null) {
                                        // metadataResponse is still null when no headers have been
                                        // stored, for example when the call closes without sending
                                        // headers.
                                        caller.metadataResponse = new LinkedHashMap<>();
                                    }
                                    if (!trailerMap.isEmpty()) {
                                        caller.LOGGER.debug("<< response trailers: {}", trailerMap);
                                    }
                                    // Trailers overwrite headers of the same name: headers {a=1,
                                    // b=2} and trailers {b=3} leave {a=1, b=3}.
                                    caller.metadataResponse.putAll(trailerMap);
                                }
                                // Forwarding the close lets the stub deliver onCompleted or
                                // onError to the observer below.
                                super.onClose(status, trailers);
                            }
                        };
                        super.start(wrappedListener, headers);
                    }
                };
            }
        };
        // The first interceptor attaches the request headers and the second captures the response
        // metadata.
        Channel interceptedChannel = ClientInterceptors.intercept(
                channel,
                MetadataUtils.newAttachHeadersInterceptor(headers),
                metadataCaptureInterceptor
        );
        // CallOptions.DEFAULT sets no deadline, so a call waits until the server closes it or the
        // channel is shut down.
        call = interceptedChannel.newCall(methodDescriptor, CallOptions.DEFAULT);
        // Every rpc, unary included, runs as a bidirectional stream; the returned observer writes
        // requests onto this call.
        requestObserver = ClientCalls.asyncBidiStreamingCall(call, new StreamObserver<DynamicMessage>() {
            int lastCollected = caller.collected; // caller.collected when the call began or its last reply came
            @Override
            public void onNext(DynamicMessage response) {
                try {
                    String json = JsonFormat.printer().print(response);
                    // receive returns the consumer's collect count at the moment this reply was
                    // stored, which completed uses later.
                    lastCollected = caller.receive(json);
                } catch (Exception e) {
                    // Failures after close are expected from shutdownNow and stay silent.
                    if (!closed.get()) {
                        caller.LOGGER.error("<< error: {}", e.getMessage());
                        caller.stop();
                    }
                }                
            }
            @Override
            public void onError(Throwable t) {
                // Reports the cause's message when there is one, otherwise the throwable's own.
                String message = t.getCause() == null ? t.getMessage() : t.getCause().getMessage();
                if (!closed.get()) {
                    caller.LOGGER.error("<< error: {}", message);
                    caller.stop();
                }                
            }
            @Override
            public void onCompleted() {                
                call = null; // one shot for normal-completion (e.g. unary, client or server streaming)
                caller.completed(lastCollected);
            }
        });
    }

    /**
     * closed is set before shutdownNow so that the errors the shutdown raises on an open call are
     * not logged or turned into another stop.
     */
    public void close() {
        closed.set(true);
        channel.shutdownNow();
    }

    public void send(Object payload) {
        DynamicMessage.Builder builder = DynamicMessage.newBuilder(requestDescriptor);
        try {
            // The default parser rejects fields the request type does not define; the error is
            // rethrown unchecked before any call is opened.
            JsonFormat.parser().merge(payload.toString(), builder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        DynamicMessage request = builder.build();
        initCall();
        requestObserver.onNext(request);
        // In stream mode the request side stays open until flush, so several sends share one call;
        // otherwise each send half-closes at once and the next send opens a new call.
        if (!caller.stream) { // for unary always flush
            flush();
        }
    }
    
    public void flush() {        
        // Half-closes only the request side; replies keep arriving and the call ends later through
        // onCompleted.
        requestObserver.onCompleted();
        call = null; // observer will re-start ! 
    }

}
