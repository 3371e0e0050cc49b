/*
 * Plays the signaling server on a loopback socket against a real SignalingClient, reading and
 * writing the wire frames directly. A frame is a protocol type byte; non-heartbeat frames add a
 * big-endian int length and an EncryptionUtil-encrypted payload, while heartbeats are the type
 * byte alone. The test checks the INIT token frame and the heartbeat handshake. It then checks
 * that a frame with a bad length is skipped, that a member-join notice and a mute request come
 * through, and that an account command kicks the client off. The Recorder turns the callbacks the
 * test cares about into strings on a queue, which next() reads with a timeout.
 */
package com.ixtefen.android.vodka.network;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.ByteString;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.ixtefen.android.vodka.utils.EncryptionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import protocommon.Common;
import prototcp.Signalingservice;

/** The signaling frames as a server sees them, written and read by SignalingClient itself. */
@RunWith(RobolectricTestRunner.class)
public class SignalingClientFramingTest {
  private static final int HEARTBEAT = Common.EProtocol.Proto.HEARTBEAT.getNumber();
  private static final int SIGNALING = Common.EProtocol.Proto.SIGNALING.getNumber();

  private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

  @Test
  public void framesCarryTheTokenRequestsAndServerMessages() throws Exception {
    // Port 0 picks a free port and backlog 1 is enough for the one client.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      SignalingClient client = new SignalingClient("127.0.0.1", server.getLocalPort(), "tok-123",
          new VodkaNetConfigs(), new Recorder(), "ch", null);
      // Connecting blocks, so it runs on its own thread while this thread accepts and plays the
      // server.
      new Thread(client::connectToSignalingServer).start();
      try (Socket socket = server.accept()) {
        // A read timeout makes a missing frame fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());

        // INIT: type byte, length, the encrypted token; then heartbeats are bare type bytes.
        assertEquals(Common.EProtocol.Proto.INIT.getNumber(), in.read());
        assertEquals("tok-123", new String(EncryptionUtil.decrypt(readPayload(in)), StandardCharsets.UTF_8));
        assertEquals(HEARTBEAT, in.read());
        // The client reports connected only after this heartbeat reply, so the test waits for that
        // event here.
        out.write(HEARTBEAT);
        assertEquals("connected", next());

        // A frame with an impossible length is skipped; the next frame is still read.
        out.write(SIGNALING);
        // A zero length after the type byte is the frame that must be dropped without breaking the
        // stream.
        out.writeInt(0);
        // Command 7 on the signaling protocol carries the member-join notice, which the client
        // passes to onMemberJoin with account and platform.
        send(out, SIGNALING, 7, Signalingservice.OtherJoinChannelNty.newBuilder()
            .setAccountId("u2").setPlatform("ios").build().toByteString());
        assertEquals("join u2 ios", next());

        // The empty account id is dropped, so the mute request lists only u2.
        client.muteMember(Arrays.asList("u2", ""));
        Common.ProtoReq req = readSignalingRequest(in);
        assertEquals(Signalingservice.ESignaling.Proto.Proto_MUTE.getNumber(), req.getCmd());
        assertEquals(List.of("u2"), Signalingservice.ChannelMuteReq.parseFrom(req.getData()).getAccountIdsList());

        // Any account-protocol command ends the session; 1..5 map to SDK codes.
        send(out, Common.EProtocol.Proto.ACCOUNT.getNumber(), 1, ByteString.EMPTY);
        // Account command 1 reaches the callback as the multi-login error code.
        assertEquals("kickoff " + ErrorCode.ACCOUNT_MULTI_LOGIN.getCode(), next());
      } finally {
        // Shutdown runs even when an assertion fails, so the client thread does not outlive the
        // test.
        client.shutdown("test");
      }
    }
  }

  private String next() throws InterruptedException {
    String event = events.poll(5, TimeUnit.SECONDS);
    // A timeout comes back as text, so assertEquals shows the mismatch instead of comparing
    // against null.
    return event != null ? event : "timeout";
  }

  private static byte[] readPayload(DataInputStream in) throws Exception {
    byte[] payload = new byte[in.readInt()];
    in.readFully(payload);
    return payload;
  }

  private static Common.ProtoReq readSignalingRequest(DataInputStream in) throws Exception {
    int type;
    // Heartbeats keep coming while the test waits, so they are read past until the next signaling
    // frame.
    while ((type = in.read()) == HEARTBEAT) {
      // heartbeats keep coming; skip them
    }
    assertEquals(SIGNALING, type);
    return Common.ProtoReq.parseFrom(EncryptionUtil.decrypt(readPayload(in)));
  }

  private static void send(DataOutputStream out, int type, int cmd, ByteString content) throws Exception {
    // Server messages are a MessageNotify holding protocol, command and content, encrypted as a
    // whole before the type byte and length are written.
    byte[] payload = EncryptionUtil.encrypt(Common.MessageNotify.newBuilder()
        .setProtocol(type).setCmd(cmd).setContent(content).build().toByteArray());
    out.write(type);
    out.writeInt(payload.length);
    out.write(payload);
    out.flush();
  }

  private class Recorder implements SignalingClient.SignalingCallback {
    @Override public void onTcpConnected() { events.add("connected"); }
    @Override public void onLeave() {}
    @Override public void onInitFailed(ErrorCode errorCode, String errorMessage) { events.add("initFailed " + errorCode); }
    @Override public void onKickoff(int code, String message) { events.add("kickoff " + code); }
    @Override public void onJoinResponse(BaseResult baseError, Signalingservice.JoinChannelResp joinResp) {}
    @Override public void onTcpError(ErrorCode errorCode, String errorMessage) { events.add("error " + errorCode); }
    @Override public void onUpdateSdpFailure(ErrorCode errorCode, String errorMessage) {}
    @Override public void onNewIceCandidate(IceCandidate iceCandidate) {}
    @Override public void onUpdateSdpResponse(Signalingservice.UpdateSDPResp resp) {}
    @Override public void onServerUpdatedSdpReq(Signalingservice.UpdateSDPReq req) {}
    @Override public void onMemberJoin(String account, String platform) { events.add("join " + account + " " + platform); }
    @Override public void onMemberLeave(String account, int reason) {}
    @Override public void onMuted(String operator) {}
    @Override public void onUnMuted(String operator) {}
    @Override public void onMemberSpeakingStatusChanged(String account, boolean isSpeaking) {}
    @Override public void onStartReconnect() {}
    @Override public void onReconnectResult(ReconnectResult reconnectResult) {}
    @Override public void onBeforeReconnectRetry() {}
    @Override public void onReported(String reporter) {}
    @Override public void onMute(List<String> userIds) {}
    @Override public void onUnMute(List<String> userIds) {}
  }
}
