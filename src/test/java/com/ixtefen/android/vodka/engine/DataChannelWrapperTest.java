/*
 * Runs DataChannelWrapper over a real data channel between two local WebRTC peer connections, one
 * standing for the SDK and one for the server. The helpers turn WebRTC's callbacks into blocking
 * steps. A dynamic-proxy observer forwards ICE candidates and incoming data channels to a queue
 * that next() drains by type. The create and set helpers wrap the asynchronous SDP calls in
 * futures, so the offer and answer exchange runs in strict order. Once the server end sees the
 * channel, the test sends PING and PONG frames built by message() and checks the echoed bytes and
 * the delay the wrapper works out.
 */
package com.ixtefen.android.vodka.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import prototcp.Signalingservice.ESignaling.DataChannelProto;

/** DataChannelWrapper on the SDK end of a connected data channel; the test plays the server end. */
@RunWith(RobolectricTestRunner.class)
public class DataChannelWrapperTest {
  /**
   * The command byte of a frame is the protocol enum's number narrowed to a byte.
   */
  private static final byte PING = (byte) DataChannelProto.DataChannelProto_BOUNCE_BACK_PING.getNumber();
  private static final byte PONG = (byte) DataChannelProto.DataChannelProto_BOUNCE_BACK_PONG.getNumber();

  @Test
  public void pingsAreBouncedAndOnlyTheLatestPongSetsTheDelay() throws Exception {
    PeerConnectionFactory factory;
    try {
      factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    } catch (IllegalStateException notInitialized) {
      // Initialized here only if no engine did it before, so its field trials stay.
      PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
          .builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
      factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }
    BlockingQueue<Object> sdkEvents = new LinkedBlockingQueue<>();
    BlockingQueue<Object> serverEvents = new LinkedBlockingQueue<>();
    // An empty ICE server list leaves only local candidates, which is enough for two peers in one
    // process.
    PeerConnection sdk = factory.createPeerConnection(new PeerConnection.RTCConfiguration(List.of()), observer(sdkEvents));
    PeerConnection server = factory.createPeerConnection(new PeerConnection.RTCConfiguration(List.of()), observer(serverEvents));
    // The channel is created before the offer so the offer describes it and the server side
    // receives it as an incoming data channel.
    DataChannel sdkChannel = sdk.createDataChannel("dataChannel", new DataChannel.Init());
    SessionDescription offer = create(sdk::createOffer);
    set(sdk::setLocalDescription, offer);
    set(server::setRemoteDescription, offer);
    SessionDescription answer = create(server::createAnswer);
    set(server::setLocalDescription, answer);
    set(sdk::setRemoteDescription, answer);
    // Only the first candidate each way is passed on; one working pair is enough to connect
    // locally.
    server.addIceCandidate(next(sdkEvents, IceCandidate.class));
    sdk.addIceCandidate(next(serverEvents, IceCandidate.class));
    DataChannel serverChannel = next(serverEvents, DataChannel.class);
    BlockingQueue<byte[]> serverReceived = new LinkedBlockingQueue<>();
    // Frames are copied out of the buffer as they arrive, so the test can compare exact bytes
    // later.
    serverChannel.registerObserver(new DataChannel.Observer() {
      @Override public void onBufferedAmountChange(long previousAmount) {}
      @Override public void onStateChange() {}
      @Override public void onMessage(DataChannel.Buffer buffer) {
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        serverReceived.add(bytes);
      }
    });

    // The two null arguments are passed straight through; this test only needs the ping and pong
    // handling.
    DataChannelWrapper wrapper = new DataChannelWrapper(sdkChannel, null, null);
    wrapper.start();
    try {
      // A peer's ping goes back unchanged except for its command byte.
      byte[] ping = message(PING, 9, 1000);
      serverChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(ping), true));
      byte[] echoed = serverReceived.poll(5, TimeUnit.SECONDS);
      assertNotNull(echoed);
      // The expected frame is the sent one with only the command byte turned into PONG.
      ping[0] = PONG;
      assertArrayEquals(ping, echoed);

      // Half the round trip of the pong for the latest sequence (1 before any ping) is the delay.
      long now = System.currentTimeMillis();
      serverChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(message(PONG, 5, now - 20000)), true));
      // If the stale pong for sequence 5 counted, the delay would be 20000 / 2 = 10 s; the pong
      // for sequence 1 sent 400 ms ago gives 400 / 2 = 200 ms, which the check below expects as
      // 0.2.
      serverChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(message(PONG, 1, now - 400)), true));
      // Polls for up to 50 * 100 ms = 5 s, since the pong is handled on another thread and the
      // delay stays 0 until then.
      for (int i = 0; i < 50 && wrapper.getDelay() == 0; i++) {
        Thread.sleep(100);
      }
      assertEquals(0.2, wrapper.getDelay(), 0.1);
    } finally {
      wrapper.stop();
      factory.dispose();
    }
  }

  /** command byte, sender id length and bytes, sequence, send time. */
  private static byte[] message(byte command, long seq, long sentAt) {
    // 1 + 4 + 3 + 8 + 8 = 24 bytes, written in ByteBuffer's default big-endian order.
    return ByteBuffer.allocate(1 + 4 + 3 + 8 + 8).put(command).putInt(3).put("srv".getBytes())
        .putLong(seq).putLong(sentAt).array();
  }

  private static PeerConnection.Observer observer(BlockingQueue<Object> events) {
    // The proxy returns null from every Observer method and keeps only the calls whose first
    // argument is an ICE candidate or a data channel.
    return (PeerConnection.Observer) Proxy.newProxyInstance(PeerConnection.Observer.class.getClassLoader(),
        new Class<?>[] {PeerConnection.Observer.class}, (proxy, method, args) -> {
          if (args != null && (args[0] instanceof IceCandidate || args[0] instanceof DataChannel)) {
            events.add(args[0]);
          }
          return null;
        });
  }

  /**
   * Skips events of other types; when a 5 s poll comes back empty, event is null and the assertion
   * fails.
   */
  private static <T> T next(BlockingQueue<Object> events, Class<T> type) throws InterruptedException {
    Object event;
    while ((event = events.poll(5, TimeUnit.SECONDS)) != null && !type.isInstance(event)) {
      // other callbacks are not needed here
    }
    assertNotNull(event);
    return type.cast(event);
  }

  /**
   * Turns createOffer or createAnswer into a blocking call; a creation failure completes the
   * future with an AssertionError, which get rethrows wrapped.
   */
  private static SessionDescription create(BiConsumer<SdpObserver, MediaConstraints> call) throws Exception {
    CompletableFuture<SessionDescription> result = new CompletableFuture<>();
    call.accept(new SdpObserverAdapter() {
      @Override public void onCreateSuccess(SessionDescription description) { result.complete(description); }
      @Override public void onCreateFailure(String error) { result.completeExceptionally(new AssertionError(error)); }
    }, new MediaConstraints());
    return result.get(5, TimeUnit.SECONDS);
  }

  /**
   * Blocks until a set-description call reports success, failing on error or after 5 s.
   */
  private static void set(BiConsumer<SdpObserver, SessionDescription> call, SessionDescription description) throws Exception {
    CompletableFuture<Void> result = new CompletableFuture<>();
    call.accept(new SdpObserverAdapter() {
      @Override public void onSetSuccess() { result.complete(null); }
      @Override public void onSetFailure(String error) { result.completeExceptionally(new AssertionError(error)); }
    }, description);
    result.get(5, TimeUnit.SECONDS);
  }
}
