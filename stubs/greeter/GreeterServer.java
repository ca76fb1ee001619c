// Stand-in for the user's own gRPC service (not to be had here): a greeter on 127.0.0.1 that computes
// every answer from its requests, plain or over TLS (with a client CA it requires a client certificate).
// Start: GreeterServer <port, 0 for a free one> [<cert> <key> [<client CA>]]
package greeter;

import common.Common.Person;
import greeter.GreeterOuterClass.HelloReply;
import io.grpc.ForwardingServerCall;
import io.grpc.InsecureServerCredentials;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerCredentials;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class GreeterServer extends GreeterGrpc.GreeterImplBase implements ServerInterceptor {

    public static Server start(int port, File cert, File key, File clientCa) throws Exception {
        ServerCredentials credentials = InsecureServerCredentials.create();
        if (cert != null) {
            TlsServerCredentials.Builder tls = TlsServerCredentials.newBuilder().keyManager(cert, key);
            if (clientCa != null) {
                tls.trustManager(clientCa).clientAuth(TlsServerCredentials.ClientAuth.REQUIRE);
            }
            credentials = tls.build();
        }
        GreeterServer greeter = new GreeterServer();
        return NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port), credentials)
                .addService(ServerInterceptors.intercept(greeter, greeter)).build().start();
    }

    public static void main(String[] args) throws Exception {
        File[] files = new File[3];
        for (int i = 1; i < args.length; i++) {
            files[i - 1] = new File(args[i]);
        }
        Server server = start(Integer.parseInt(args[0]), files[0], files[1], files[2]);
        System.out.println("greeter listening on 127.0.0.1:" + server.getPort());
        server.awaitTermination();
    }

    private static Metadata.Key<String> key(String name) {
        return Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER);
    }

    private static HelloReply reply(String message) {
        return HelloReply.newBuilder().setMessage(message).build();
    }

    // the request header x-echo comes back as the response header x-echo-header and the trailer x-echo-trailer
    @Override
    public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
        String echo = headers.get(key("x-echo"));
        return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<Q, R>(call) {
            @Override
            public void sendHeaders(Metadata responseHeaders) {
                if (echo != null) {
                    responseHeaders.put(key("x-echo-header"), echo);
                }
                super.sendHeaders(responseHeaders);
            }

            @Override
            public void close(Status status, Metadata trailers) {
                if (echo != null) {
                    trailers.put(key("x-echo-trailer"), echo);
                }
                super.close(status, trailers);
            }
        }, headers);
    }

    @Override
    public void sayHello(Person request, StreamObserver<HelloReply> responseObserver) {
        if (request.getName().isEmpty()) {
            responseObserver.onError(Status.INVALID_ARGUMENT.withDescription("name is empty").asRuntimeException());
            return;
        }
        responseObserver.onNext(reply("hello " + request.getName()).toBuilder().setPerson(request).build());
        responseObserver.onCompleted();
    }

    @Override
    public void sayHellos(Person request, StreamObserver<HelloReply> responseObserver) {
        for (int i = 1; i <= request.getTimes(); i++) {
            responseObserver.onNext(reply("hello " + request.getName() + " " + i));
        }
        responseObserver.onCompleted();
    }

    @Override
    public StreamObserver<Person> sayAll(StreamObserver<HelloReply> responseObserver) {
        List<String> names = new ArrayList<>();
        return new StreamObserver<Person>() {
            @Override
            public void onNext(Person request) {
                names.add(request.getName());
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
                responseObserver.onNext(reply("hello " + String.join(", ", names)));
                responseObserver.onCompleted();
            }
        };
    }

    @Override
    public StreamObserver<Person> chat(StreamObserver<HelloReply> responseObserver) {
        return new StreamObserver<Person>() {
            @Override
            public void onNext(Person request) {
                responseObserver.onNext(reply("hello " + request.getName()));
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
                responseObserver.onCompleted();
            }
        };
    }

}
