package com.qualator.boostbus.routecenter;

/**
 * A call written as an object: its class carries @ActorProtocol (an actor method) or @Protocol (a
 * module), its public @Parameter fields are the arguments.
 */
public interface ProtocolCall {
}
