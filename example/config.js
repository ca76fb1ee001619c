{ host: '127.0.0.1', port: 50051, proto: 'stubs/greeter.proto', protoRoots: ['stubs'], service: 'Greeter', method: 'SayHello' }
