// Stand-in for the voice service's TCP signaling server (part of VoiceServer): frames as the SDK's
// SignalingClient writes and reads them (a type byte, then a big-endian length and an EncryptionUtil
// payload; a heartbeat is the bare byte), channels with their members, JOIN answered by the server's
// own stand-in PeerConnection with its ICE candidates, each member's audio forwarded on the stream
// offered to the others that have not muted it and are among its receivers, relays of
// join/leave/mute/unmute/report and speaking status to the members they concern, heartbeat echo,
// kicks, and data-channel PING bounced back as PONG.
package com.ixtefen.voiceserver;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.ixtefen.android.vodka.utils.EncryptionUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import protocommon.Common;
import prototcp.Signalingservice;
import prototcp.Signalingservice.ESignaling;

final class Signaling {
  private static final int HEARTBEAT = Common.EProtocol.Proto.HEARTBEAT.getNumber();
  private static final int INIT = Common.EProtocol.Proto.INIT.getNumber();
  private static final int ACCOUNT = Common.EProtocol.Proto.ACCOUNT.getNumber();
  private static final int SIGNALING = Common.EProtocol.Proto.SIGNALING.getNumber();
  private static final int JOIN_FULL = 2;

  private final VoiceServer server;
  private final ServerSocket serverSocket;
  /** Made at the first join: in-process, the SDK has initialized the engine by then. */
  private PeerConnectionFactory factory;
  /** Members of each channel in join order; guarded by this. */
  private final Map<String, List<Client>> channels = new LinkedHashMap<>();
  private final List<Client> clients = new ArrayList<>();
  volatile int capacity = 16;
  /** How many of the next JOIN answers go out without the server's SDP. */
  volatile int joinsWithoutSdp;

  Signaling(VoiceServer server) throws IOException {
    this.server = server;
    serverSocket = new ServerSocket(0, 50, InetAddress.getByName(VoiceServer.HOST));
  }

  int port() {
    return serverSocket.getLocalPort();
  }

  void start() {
    Thread acceptor = new Thread(() -> {
      while (!serverSocket.isClosed()) {
        try {
          Client client = new Client(serverSocket.accept());
          synchronized (this) {
            clients.add(client);
          }
          client.start();
        } catch (IOException e) {
          return;
        }
      }
    }, "VoiceServerAccept");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  void stop() {
    try {
      serverSocket.close();
    } catch (IOException ignored) {
    }
    List<Client> all;
    synchronized (this) {
      all = new ArrayList<>(clients);
    }
    for (Client client : all) {
      client.close(ESignaling.LeaveReason.LeaveReason_DISCONNECTED);
    }
    synchronized (this) {
      if (factory != null) {
        factory.dispose();
      }
    }
  }

  synchronized List<String> members(String channelId) {
    List<String> ids = new ArrayList<>();
    for (Client member : channels.getOrDefault(channelId, List.of())) {
      ids.add(member.accountId);
    }
    return ids;
  }

  boolean kick(String accountId, int command) {
    Client client = find(accountId);
    if (client == null) {
      return false;
    }
    client.send(ACCOUNT, command, 0, ByteString.EMPTY);
    client.close(ESignaling.LeaveReason.LeaveReason_KICKED);
    return true;
  }

  boolean state(String accountId, boolean microphone) {
    Client client = find(accountId);
    return client != null && (microphone ? client.microphoneOpen : client.speakerMuted);
  }

  boolean drop(String accountId) {
    Client client = find(accountId);
    if (client != null) {
      client.close(ESignaling.LeaveReason.LeaveReason_DISCONNECTED);
    }
    return client != null;
  }

  private synchronized Client find(String accountId) {
    for (Client client : clients) {
      if (accountId.equals(client.accountId)) {
        return client;
      }
    }
    return null;
  }

  private synchronized List<Client> others(Client client) {
    List<Client> others = new ArrayList<>();
    if (client.channelId != null) {
      for (Client member : channels.getOrDefault(client.channelId, List.of())) {
        if (member != client) {
          others.add(member);
        }
      }
    }
    return others;
  }

  private synchronized PeerConnectionFactory factory() {
    if (factory == null) {
      factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }
    return factory;
  }

  private static String streamId(String accountId) {
    return "server-sfu-sid-" + accountId;
  }

  /** Runs one asynchronous SDP step of a stand-in PeerConnection and waits for its result. */
  private static SessionDescription sdp(String step, Consumer<SdpObserver> call) throws IOException {
    CompletableFuture<SessionDescription> result = new CompletableFuture<>();
    call.accept(new SdpObserver() {
      @Override
      public void onCreateSuccess(SessionDescription description) {
        result.complete(description);
      }

      @Override
      public void onSetSuccess() {
        result.complete(null);
      }

      @Override
      public void onCreateFailure(String error) {
        result.completeExceptionally(new IOException(step + ": " + error));
      }

      @Override
      public void onSetFailure(String error) {
        result.completeExceptionally(new IOException(step + ": " + error));
      }
    });
    try {
      return result.get(5, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new IOException(step + " failed", e);
    }
  }

  /** One TCP connection; after INIT it speaks for one account, after JOIN it is a channel member. */
  private final class Client {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    volatile String accountId;
    volatile String channelId;
    private PeerConnection peerConnection;
    /** What arrives from this member, which its stream on the others' connections sends on. */
    private volatile org.webrtc.MediaStreamTrack received;
    private final Map<String, org.webrtc.RtpTransceiver> streams = new LinkedHashMap<>();
    /** Candidates gathered while a description is on its way to the client; null when none is. */
    private List<IceCandidate> heldCandidates;
    private boolean offerPending;
    private boolean offerAgain;
    private boolean closed;
    volatile boolean microphoneOpen;
    volatile boolean speakerMuted;
    /** Whom this member has muted, and who may hear it (null: everyone); gone when it leaves. */
    private final Set<String> muted = ConcurrentHashMap.newKeySet();
    private volatile Set<String> receivers;

    Client(Socket socket) throws IOException {
      this.socket = socket;
      in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      out = new DataOutputStream(socket.getOutputStream());
    }

    void start() {
      Thread reader = new Thread(this::read, "VoiceServerClient");
      reader.setDaemon(true);
      reader.start();
    }

    private void read() {
      try {
        while (true) {
          int type = in.read();
          if (type < 0) {
            break;
          }
          if (type == HEARTBEAT) {
            if (accountId != null) {
              write(HEARTBEAT, null);
            }
            continue;
          }
          byte[] payload = new byte[in.readInt()];
          in.readFully(payload);
          byte[] plain = EncryptionUtil.decrypt(payload);
          if (type == INIT) {
            accountId = server.accountForToken(new String(plain, StandardCharsets.UTF_8));
            if (accountId == null) {
              break;
            }
          } else if (type == SIGNALING && accountId != null) {
            Common.ProtoReq request = Common.ProtoReq.parseFrom(plain);
            try {
              handle(request.getCmd(), request.getData());
            } catch (IOException e) {
              // A request that cannot be carried out is dropped; the connection stays.
              System.err.println("voice server: cmd " + request.getCmd() + " of " + accountId + " failed: " + e);
            }
          }
        }
      } catch (Exception e) {
        // A broken or closed connection ends the session like a close.
      }
      close(ESignaling.LeaveReason.LeaveReason_NORMAL);
    }

    private void handle(int cmd, ByteString data) throws IOException {
      switch (ESignaling.Proto.forNumber(cmd) == null ? ESignaling.Proto.Proto_UNKNOWN : ESignaling.Proto.forNumber(cmd)) {
        case Proto_JOIN_Channel:
          join(Signalingservice.JoinChannelReq.parseFrom(data));
          break;
        case Proto_TRICKLE: {
          Common.ICECandidateInit init = Signalingservice.TrickleReq.parseFrom(data).getIceCandidateInit();
          PeerConnection pc = peerConnection;
          if (pc != null) {
            pc.addIceCandidate(new IceCandidate(init.getSdpMid(), init.getSdpMLineIndex(), init.getCandidate()));
          }
          break;
        }
        case Proto_UPDATE_SDP: {
          hold();
          SessionDescription answer = answer(Signalingservice.UpdateSDPReq.parseFrom(data).getOffer().getSdp());
          notify(ESignaling.Proto.Proto_UPDATE_SDP, 0, Signalingservice.UpdateSDPResp.newBuilder()
              .setAnswer(description(Common.EVoiceService.SDP.SDP_ANSWER, answer.description)).build());
          release();
          break;
        }
        case Proto_SERVER_UPDATE_SDP:
          answered(Signalingservice.UpdateSDPReq.parseFrom(data).getOffer().getSdp());
          break;
        case Proto_CHANGE_MICROPHONE_STATUS:
          microphoneOpen = Signalingservice.ChangeMicrophoneStatusReq.parseFrom(data).getIsOpen();
          break;
        case Proto_CHANGE_SPEAKER_MUTE_STATUS:
          speakerMuted = Signalingservice.ChangeSpeakerMuteStatusReq.parseFrom(data).getIsMute();
          break;
        case Proto_MUTE: {
          List<String> ids = Signalingservice.ChannelMuteReq.parseFrom(data).getAccountIdsList();
          muted.addAll(ids);
          for (Client other : others(this)) {
            forward(other);
          }
          relayTo(ids, ESignaling.Proto.Proto_OTHER_MUTE,
              Signalingservice.OtherMuteNfy.newBuilder().setAccountId(accountId).build());
          break;
        }
        case Proto_UNMUTE: {
          List<String> ids = Signalingservice.ChannelUnMuteReq.parseFrom(data).getAccountIdsList();
          muted.removeAll(ids);
          for (Client other : others(this)) {
            forward(other);
          }
          relayTo(ids, ESignaling.Proto.Proto_OTHER_UNMUTE,
              Signalingservice.OtherUnMuteNfy.newBuilder().setAccountId(accountId).build());
          break;
        }
        case Proto_SET_RECEIVER: {
          // As the SDK's speaking-status receivers: empty ids and this member's own drop out, and
          // "all" or nobody left means everyone.
          Signalingservice.SetReceiverReq request = Signalingservice.SetReceiverReq.parseFrom(data);
          Set<String> named = new HashSet<>(request.getAccountIdsList());
          named.remove("");
          named.remove(accountId);
          receivers = request.getIsAll() || named.isEmpty() ? null : named;
          for (Client other : others(this)) {
            other.forward(this);
          }
          break;
        }
        case Proto_REPORT:
          relayTo(Signalingservice.ChannelReportReq.parseFrom(data).getAccountIdsList(), ESignaling.Proto.Proto_REPORTED,
              Signalingservice.ReportedNty.newBuilder().setReporter(accountId).build());
          break;
        case Proto_SYNC_SPEAKING_STATUS: {
          Signalingservice.SyncSpeakingStatusReq status = Signalingservice.SyncSpeakingStatusReq.parseFrom(data);
          relayTo(status.getChannelMatesList(), ESignaling.Proto.Proto_OTHER_SYNC_SPEAKING_STATUS,
              Signalingservice.OtherSyncSpeakingStatusNty.newBuilder()
                  .setAccountId(accountId).setIsSpeaking(status.getIsSpeaking()).build());
          break;
        }
        default:
          // Metrics are accepted and dropped.
          break;
      }
    }

    private void join(Signalingservice.JoinChannelReq request) throws IOException {
      String channel = request.getChannelId();
      List<Client> earlier = new ArrayList<>();
      synchronized (Signaling.this) {
        List<Client> members = channels.computeIfAbsent(channel, key -> new ArrayList<>());
        for (Client member : members) {
          if (member != this && member.accountId.equals(accountId)) {
            earlier.add(member);
          }
        }
        if (members.size() - earlier.size() >= capacity) {
          notify(ESignaling.Proto.Proto_JOIN_Channel, JOIN_FULL,
              Signalingservice.JoinChannelResp.newBuilder().setChannelId(channel).build());
          return;
        }
        // A rejoin of the same account (a reconnect) replaces its old connection without a leave.
        members.removeAll(earlier);
        members.add(this);
        channelId = channel;
      }
      for (Client old : earlier) {
        old.channelId = null;
        old.close(ESignaling.LeaveReason.LeaveReason_NORMAL);
      }
      List<Client> others = others(this);
      synchronized (this) {
        if (peerConnection != null) {
          peerConnection.close();
        }
        heldCandidates = new ArrayList<>();
        peerConnection = factory().createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new Observer(this));
      }
      SessionDescription answer = answer(request.getOffer().getSdp());
      // The offer's first m-line is the member's audio.
      received = peerConnection.getReceivers().get(0).track();
      Signalingservice.ChannelInfo.Builder info = Signalingservice.ChannelInfo.newBuilder();
      for (String member : members(channel)) {
        info.addAccountIds(member);
        info.addAccountInfos(Common.VoiceAccountInfo.newBuilder()
            .setAccountId(member).setPlatform(server.platforms.getOrDefault(member, "")));
      }
      Signalingservice.JoinChannelResp.Builder resp = Signalingservice.JoinChannelResp.newBuilder()
          .setChannelId(channel)
          .setChannelInfo(info);
      if (joinsWithoutSdp-- <= 0) {
        resp.setAnswer(description(Common.EVoiceService.SDP.SDP_ANSWER, answer.description));
      }
      notify(ESignaling.Proto.Proto_JOIN_Channel, 0, resp.build());
      release();
      if (earlier.isEmpty()) {
        Signalingservice.OtherJoinChannelNty joined = Signalingservice.OtherJoinChannelNty.newBuilder()
            .setAccountId(accountId).setPlatform(server.platforms.getOrDefault(accountId, "")).build();
        for (Client other : others) {
          other.notify(ESignaling.Proto.Proto_OTHER_JOIN_CHANNEL, 0, joined);
        }
      }
      for (Client other : others) {
        other.streamChanged(this, true);
        // An answer cannot add m-lines, so the members already there come in the next offer.
        streamChanged(other, true);
      }
    }

    /** Sets the client's offer on the server's connection and answers it. */
    private SessionDescription answer(String offer) throws IOException {
      PeerConnection pc = peerConnection;
      if (pc == null) {
        throw new IOException("no connection to answer on");
      }
      sdp("set offer", observer -> pc.setRemoteDescription(observer, new SessionDescription(SessionDescription.Type.OFFER, offer)));
      SessionDescription answer = sdp("create answer", observer -> pc.createAnswer(observer, new MediaConstraints()));
      sdp("set answer", observer -> pc.setLocalDescription(observer, answer));
      return answer;
    }

    /** One stream per other member, so the client hears each of them apart (SFU): it forwards what the member sends. */
    private void addStream(Client member) {
      org.webrtc.RtpTransceiver transceiver = peerConnection.addTransceiver(org.webrtc.MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
          new org.webrtc.RtpTransceiver.RtpTransceiverInit(
              org.webrtc.RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, List.of(streamId(member.accountId))));
      streams.put(member.accountId, transceiver);
      forward(member);
    }

    /** Sends the member's audio on its stream here while this client has not muted it and is among its receivers. */
    private synchronized void forward(Client member) {
      org.webrtc.RtpTransceiver stream = streams.get(member.accountId);
      Set<String> allowed = member.receivers;
      if (stream != null) {
        boolean hears = !muted.contains(member.accountId) && (allowed == null || allowed.contains(accountId));
        stream.getSender().setTrack(hears ? member.received : null, false);
      }
    }

    /** Adds or stops a member's stream on this client's connection and offers the change. */
    private void streamChanged(Client member, boolean added) throws IOException {
      synchronized (this) {
        if (peerConnection == null || closed) {
          return;
        }
        if (added) {
          addStream(member);
        } else if (streams.containsKey(member.accountId)) {
          streams.remove(member.accountId).setDirection(org.webrtc.RtpTransceiver.RtpTransceiverDirection.INACTIVE);
        }
        if (offerPending) {
          offerAgain = true;
          return;
        }
        offerPending = true;
      }
      offer();
    }

    private void offer() throws IOException {
      PeerConnection pc = peerConnection;
      hold();
      SessionDescription offer = sdp("create offer", observer -> pc.createOffer(observer, new MediaConstraints()));
      sdp("set offer", observer -> pc.setLocalDescription(observer, offer));
      notify(ESignaling.Proto.Proto_SERVER_UPDATE_SDP, 0, Signalingservice.UpdateSDPReq.newBuilder()
          .setOffer(description(Common.EVoiceService.SDP.SDP_OFFER, offer.description)).build());
      release();
    }

    /** The client's answer to a server offer; a change queued meanwhile is offered next. */
    private void answered(String answer) throws IOException {
      PeerConnection pc = peerConnection;
      if (pc == null) {
        return;
      }
      sdp("set answer", observer -> pc.setRemoteDescription(observer, new SessionDescription(SessionDescription.Type.ANSWER, answer)));
      synchronized (this) {
        offerPending = offerAgain;
        offerAgain = false;
      }
      if (offerPending) {
        offer();
      }
    }

    /** Candidates gathered from here on wait until the description they belong to has been sent. */
    private synchronized void hold() {
      if (heldCandidates == null) {
        heldCandidates = new ArrayList<>();
      }
    }

    private void release() {
      List<IceCandidate> held;
      synchronized (this) {
        held = heldCandidates == null ? List.of() : heldCandidates;
        heldCandidates = null;
      }
      for (IceCandidate candidate : held) {
        trickle(candidate);
      }
    }

    void candidate(IceCandidate candidate) {
      synchronized (this) {
        if (heldCandidates != null) {
          heldCandidates.add(candidate);
          return;
        }
      }
      trickle(candidate);
    }

    private void trickle(IceCandidate candidate) {
      notify(ESignaling.Proto.Proto_TRICKLE, 0, Signalingservice.TrickleReq.newBuilder()
          .setIceCandidateInit(Common.ICECandidateInit.newBuilder()
              .setCandidate(candidate.sdp)
              .setSdpMid(candidate.sdpMid)
              .setSdpMLineIndex(candidate.sdpMLineIndex))
          .build());
    }

    /** Sends to those of the given accounts that are in this client's channel, never to itself. */
    private void relayTo(List<String> accountIds, ESignaling.Proto cmd, MessageLite content) {
      for (Client other : others(this)) {
        if (accountIds.contains(other.accountId)) {
          other.notify(cmd, 0, content);
        }
      }
    }

    void notify(ESignaling.Proto cmd, int ret, MessageLite content) {
      send(SIGNALING, cmd.getNumber(), ret, content.toByteString());
    }

    void send(int protocol, int cmd, int ret, ByteString content) {
      Common.MessageNotify message = Common.MessageNotify.newBuilder()
          .setProtocol(protocol).setRet(ret).setCmd(cmd).setContent(content).build();
      try {
        write(protocol, EncryptionUtil.encrypt(message.toByteArray()));
      } catch (Exception e) {
        // The reader notices the broken connection and closes it.
      }
    }

    private void write(int type, byte[] payload) throws IOException {
      synchronized (out) {
        out.writeByte(type);
        if (payload != null) {
          out.writeInt(payload.length);
          out.write(payload);
        }
        out.flush();
      }
    }

    /** Closes the connection; a member leaving its channel is announced to the others. */
    void close(ESignaling.LeaveReason reason) {
      PeerConnection pc;
      synchronized (this) {
        if (closed) {
          return;
        }
        closed = true;
        pc = peerConnection;
        peerConnection = null;
      }
      try {
        socket.close();
      } catch (IOException ignored) {
      }
      boolean left;
      synchronized (Signaling.this) {
        clients.remove(this);
        List<Client> members = channelId == null ? null : channels.get(channelId);
        left = members != null && members.remove(this);
      }
      if (pc != null) {
        pc.close();
        pc.dispose();
      }
      if (!left) {
        return;
      }
      Signalingservice.OtherLeaveChannelNty leave = Signalingservice.OtherLeaveChannelNty.newBuilder()
          .setAccountId(accountId).setReason(reason).build();
      for (Client other : others(this)) {
        other.notify(ESignaling.Proto.Proto_OTHER_LEAVE_CHANNEL, 0, leave);
        try {
          other.streamChanged(this, false);
        } catch (IOException ignored) {
          // That member's own connection is going away too.
        }
      }
    }
  }

  private static Common.RTCSessionDescription description(Common.EVoiceService.SDP type, String sdp) {
    return Common.RTCSessionDescription.newBuilder().setType(type).setSdp(sdp).build();
  }

  /** The server end of one client's connection: candidates go out by TRICKLE, PINGs come back as PONGs. */
  private static final class Observer implements PeerConnection.Observer {
    private final Client client;

    Observer(Client client) {
      this.client = client;
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
      client.candidate(candidate);
    }

    @Override
    public void onDataChannel(DataChannel channel) {
      channel.registerObserver(new DataChannel.Observer() {
        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onStateChange() {
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
          ByteBuffer data = buffer.data;
          byte[] bytes = new byte[data.remaining()];
          data.get(bytes);
          if (bytes.length > 0 && bytes[0] == ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PING.getNumber()) {
            bytes[0] = (byte) ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PONG.getNumber();
            channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), true));
          }
        }
      });
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState state) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }
  }
}
