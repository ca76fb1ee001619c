package io.cydelor.grpc;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GrpcChannelFactoryTest {

    @Test
    void refusesWithoutGrpcInTheLicenceThenFailsFast() {
        GrpcChannelFactory factory = new GrpcChannelFactory();
        assertEquals("### grpc not in license entitlements", assertThrows(RuntimeException.class, () -> factory.create(null, Map.of())).getMessage());
        // After one refusal, a second create fails at once with this other message.
        assertEquals("### license check failed", assertThrows(RuntimeException.class, () -> factory.create(null, Map.of())).getMessage());
    }

}
