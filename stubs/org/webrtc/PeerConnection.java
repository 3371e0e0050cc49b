// Stand-in for the WebRTC native build (not served): a peer connection with an in-process
// transport.
//
// Offers and answers are SDP text built from the connection's state: ICE ufrag/pwd, one m=audio
// per transceiver with its direction (an answer's is the transceiver's intersected with the
// offer's), opus as payload 111 with an a=fmtp line, the audio-level, abs-send-time and
// transport-cc header extensions (an answer keeps those the offer kept) and m=application once a
// data channel exists. Setting a local description gathers one host candidate on 127.0.0.1 with
// a port that names this connection. Two connections pair, going CHECKING and then CONNECTED
// after a connectivity check round trip, once each holds the other's description (matching
// ufrag/pwd) and candidate. close() goes CLOSED and the far end DISCONNECTED. Media flows while
// connected: every captured chunk a sending transceiver carries reaches the far end's receiving
// side as one RTP packet (PCM payload in place of Opus), and getStats reports what flowed.
// What arrives on a receiver goes on out of every transceiver of the same factory that sends
// the receiver's track, as an SFU forwards it. A sending transceiver with stream ids writes
// a=msid:<stream id> <track id> lines; remote ones give onAddStream with that m-line's receiver
// track (and onRemoveStream when they go away). An ICE restart (IceRestart constraint, or a
// remote offer with new credentials) renews ufrag/pwd.
// Operations run in call order on the factory's signaling thread, where observers are called.
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
  public enum IceConnectionState {
    NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
  }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

  public enum SdpSemantics { UNIFIED_PLAN }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  /** Host candidates are gathered only with ALL. */
  public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

  public enum TcpCandidatePolicy { ENABLED, DISABLED }

  public enum CandidateNetworkPolicy { ALL, LOW_COST }

  public static class RTCConfiguration {
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
    public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
    public boolean enableDscp;
    public boolean audioJitterBufferFastAccelerate;
    /** Received audio waiting for playout is capped at this many packets. */
    public int audioJitterBufferMaxPackets = 50;
    public int audioJitterBufferMinDelayMs;
    public int audioJitterBufferMaxDelayMs;
    public int iceConnectionReceivingTimeout = -1;
    public Integer iceUnwritableTimeMs;
    public Integer iceUnwritableMinChecks;
    public Integer iceCheckMinInterval;
    public Integer stunCandidateKeepaliveIntervalMs;
    public Integer stableWritableConnectionPingIntervalMs;

    /** The in-process transport needs no STUN/TURN servers. */
    public RTCConfiguration(List<?> iceServers) {
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();
  }

  /** Guards the state of every connection, so that pairs change together. */
  static final Object LOCK = new Object();
  private static final String TAG = "PeerConnection";
  private static final String LOCALHOST = "127.0.0.1";
  private static final String URI_AUDIO_LEVEL = "urn:ietf:params:rtp-hdrext:ssrc-audio-level";
  private static final String URI_ABS_SEND_TIME =
      "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time";
  private static final String URI_TRANSPORT_CC =
      "http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01";
  private static final List<String> OFFERED_EXTMAPS = List.of(
      "1 " + URI_AUDIO_LEVEL, "2 " + URI_ABS_SEND_TIME, "3 " + URI_TRANSPORT_CC);
  private static final Pattern CANDIDATE_PORT =
      Pattern.compile("candidate:\\S+ \\d+ \\S+ \\d+ \\S+ (\\d+) typ ");
  private static final RtpTransceiver.RtpTransceiverInit RECV_ONLY =
      new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
  /**
   * Connections find each other only through this registry, never through sockets. A candidate's
   * port is just a key into it, so pairing works only between connections in one process, where
   * WebRTC would send UDP to the candidate's address.
   */
  private static final Map<Integer, PeerConnection> BY_PORT = new HashMap<>();
  private static int nextPort = 50000;

  final PeerConnectionFactory factory;
  private final RTCConfiguration config;
  private final Observer observer;
  private final int port;
  private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
  private int sdpVersion;

  // Everything below is guarded by LOCK.
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<DataChannel> dataChannels = new ArrayList<>();
  /** The m-line order once mids are assigned. */
  private final List<String> mids = new ArrayList<>();
  private String applicationMid;
  private int nextMid;
  private String ufrag = randomToken(4);
  private String pwd = randomToken(24);
  private Sdp local;
  private Sdp remote;
  private String gatheredUfrag;
  /** Set by a remote offer whose ICE credentials differ from the previous remote ones. */
  private boolean remoteIceRestart;
  private final Set<Integer> remotePorts = new LinkedHashSet<>();
  private PeerConnection peer;
  private int pairedPort = -1;
  private volatile IceConnectionState iceState = IceConnectionState.NEW;
  private SignalingState signalingState = SignalingState.STABLE;
  private volatile boolean audioPlayout = true;
  private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
  private final Map<String, AudioTrack> remoteTrackByMid = new HashMap<>();
  private final Map<String, Inbound> inbound = new LinkedHashMap<>();
  private long requestsSent;
  private long responsesReceived;
  private long responsesSent;
  private double currentRoundTripTime;
  private double totalRoundTripTime;
  long bytesSent;
  long bytesReceived;

  PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
    this.factory = factory;
    this.config = config != null ? config : new RTCConfiguration(List.of());
    this.observer = observer;
    synchronized (LOCK) {
      port = nextPort++;
      BY_PORT.put(port, this);
    }
  }

  public IceConnectionState iceConnectionState() {
    return iceState;
  }

  /** Received audio is played out (mixed into the device's playout) only while this is on. */
  public void setAudioPlayout(boolean playout) {
    audioPlayout = playout;
    factory.updatePlayout();
  }

  /** Recording in this build is started by JavaAudioDeviceModule.selfStartRecording. */
  public void setAudioRecording(boolean recording) {
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType) {
    return addTransceiver(mediaType,
        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV));
  }

  public RtpTransceiver addTransceiver(
      MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver transceiver;
    synchronized (LOCK) {
      checkOpen();
      transceiver = new RtpTransceiver(this, init);
      transceivers.add(transceiver);
    }
    renegotiationNeeded();
    return transceiver;
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel channel;
    boolean first;
    synchronized (LOCK) {
      checkOpen();
      channel = new DataChannel(this, label, DataChannel.State.CONNECTING);
      dataChannels.add(channel);
      first = applicationMid == null;
      openDataChannels();
    }
    if (first) {
      renegotiationNeeded();
    }
    return channel;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    factory.post(() -> {
      String sdp;
      synchronized (LOCK) {
        if (isClosed()) {
          sdp = null;
        } else {
          if (constraints != null && "true".equals(constraints.find("IceRestart"))
              && local != null) {
            ufrag = randomToken(4);
            pwd = randomToken(24);
          }
          boolean receiving = false;
          for (RtpTransceiver transceiver : transceivers) {
            receiving |= transceiver.direction.receives();
          }
          if (constraints != null && "true".equals(constraints.find("OfferToReceiveAudio"))
              && !receiving) {
            transceivers.add(new RtpTransceiver(this, RECV_ONLY));
          }
          for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid == null) {
              transceiver.mid = String.valueOf(nextMid++);
              mids.add(transceiver.mid);
            }
          }
          if (!dataChannels.isEmpty() && applicationMid == null) {
            applicationMid = String.valueOf(nextMid++);
            mids.add(applicationMid);
          }
          sdp = buildSdp(null);
        }
      }
      if (sdp == null) {
        sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
      } else {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
      }
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    factory.post(() -> {
      String sdp = null;
      synchronized (LOCK) {
        if (signalingState == SignalingState.HAVE_REMOTE_OFFER) {
          if (remoteIceRestart) {
            ufrag = randomToken(4);
            pwd = randomToken(24);
            remoteIceRestart = false;
          }
          sdp = buildSdp(remote);
        }
      }
      if (sdp == null) {
        sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState);
      } else {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
      }
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    factory.post(() -> {
      String error = null;
      String gather = null;
      String firstMid = null;
      synchronized (LOCK) {
        try {
          Sdp parsed = Sdp.parse(description.description);
          boolean offer = description.type == SessionDescription.Type.OFFER;
          expectState(offer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER,
              offer ? SignalingState.HAVE_LOCAL_OFFER : null);
          if (!offer && parsed.sections.size() != remote.sections.size()) {
            throw new IllegalArgumentException("Answer has " + parsed.sections.size()
                + " m-lines, the offer " + remote.sections.size());
          }
          local = parsed;
          ufrag = parsed.ufrag;
          pwd = parsed.pwd;
          setSignalingState(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
          if (!parsed.ufrag.equals(gatheredUfrag)
              && config.iceTransportsType == IceTransportsType.ALL) {
            gatheredUfrag = gather = parsed.ufrag;
            firstMid = parsed.sections.get(0).mid;
          }
          tryConnect();
          openDataChannels();
        } catch (IllegalArgumentException | IllegalStateException e) {
          error = e.getMessage();
        }
      }
      String failure = error;
      String candidateUfrag = gather;
      String candidateMid = firstMid;
      // Posted, so that the state changes queued above reach the observer first.
      factory.post(() -> {
        if (failure != null) {
          sdpObserver.onSetFailure(failure);
          return;
        }
        sdpObserver.onSetSuccess();
        if (candidateUfrag != null) {
          observer.onIceGatheringChange(IceGatheringState.GATHERING);
          observer.onIceCandidate(new IceCandidate(candidateMid, 0, "candidate:1 1 udp 2122260223 "
              + LOCALHOST + " " + port + " typ host generation 0 ufrag " + candidateUfrag));
          if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
          }
        }
      });
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    factory.post(() -> {
      String error = null;
      List<MediaStream> added = new ArrayList<>();
      List<MediaStream> removed = new ArrayList<>();
      synchronized (LOCK) {
        try {
          Sdp parsed = Sdp.parse(description.description);
          boolean offer = description.type == SessionDescription.Type.OFFER;
          expectState(offer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER,
              offer ? SignalingState.HAVE_REMOTE_OFFER : null);
          if (offer) {
            remoteIceRestart =
                remote != null && local != null && !parsed.ufrag.equals(remote.ufrag);
            associate(parsed);
          } else if (parsed.sections.size() != local.sections.size()) {
            throw new IllegalArgumentException("Answer has " + parsed.sections.size()
                + " m-lines, the offer " + local.sections.size());
          }
          remote = parsed;
          setSignalingState(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
          updateRemoteStreams(added, removed);
          tryConnect();
          openDataChannels();
        } catch (IllegalArgumentException | IllegalStateException e) {
          error = e.getMessage();
        }
      }
      String failure = error;
      factory.post(() -> {
        if (failure != null) {
          sdpObserver.onSetFailure(failure);
          return;
        }
        for (MediaStream stream : removed) {
          observer.onRemoveStream(stream);
        }
        for (MediaStream stream : added) {
          observer.onAddStream(stream);
        }
        sdpObserver.onSetSuccess();
      });
    });
  }

  /** Queues the candidate after earlier operations; false when it cannot be parsed or closed. */
  public boolean addIceCandidate(IceCandidate candidate) {
    // Only the port is read from the candidate line and the address is ignored. If no remote
    // description is in place when the queued task runs, the candidate is dropped with a warning,
    // though true was already returned; WebRTC refuses such a candidate.
    Matcher matcher = CANDIDATE_PORT.matcher(candidate.sdp);
    if (!matcher.find() || isClosed()) {
      return false;
    }
    int candidatePort = Integer.parseInt(matcher.group(1));
    factory.post(() -> {
      synchronized (LOCK) {
        if (remote == null) {
          Logging.w(TAG, "addIceCandidate: no remote description, candidate dropped");
          return;
        }
        remotePorts.add(candidatePort);
        tryConnect();
      }
    });
    return true;
  }

  public List<RtpReceiver> getReceivers() {
    List<RtpReceiver> receivers = new ArrayList<>();
    synchronized (LOCK) {
      for (RtpTransceiver transceiver : transceivers) {
        receivers.add(transceiver.getReceiver());
      }
    }
    return receivers;
  }

  /** Always calls back, with a report of what has flowed so far. */
  public void getStats(RTCStatsCollectorCallback callback) {
    Runnable task = () -> {
      RTCStatsReport report;
      synchronized (LOCK) {
        report = buildReport();
      }
      callback.onStatsDelivered(report);
    };
    if (!factory.post(task)) {
      task.run();
    }
  }

  public void close() {
    synchronized (LOCK) {
      if (isClosed()) {
        return;
      }
      setIceState(IceConnectionState.CLOSED);
      setSignalingState(SignalingState.CLOSED);
      BY_PORT.remove(port);
      for (DataChannel channel : new ArrayList<>(dataChannels)) {
        channel.closeLocked();
      }
      PeerConnection far = peer;
      peer = null;
      if (far != null) {
        far.peer = null;
        far.setIceState(IceConnectionState.DISCONNECTED);
        far.factory.post(far.factory::updatePlayout);
      }
    }
    factory.updatePlayout();
  }

  public void dispose() {
    // Only closes the connection and unregisters it. Its transceivers, receivers and their tracks
    // are left undisposed, while WebRTC's dispose also disposes its senders, receivers and
    // transceivers.
    close();
    synchronized (LOCK) {
      factory.peerConnections.remove(this);
    }
  }

  // ---- package internals ----

  boolean isClosed() {
    return iceState == IceConnectionState.CLOSED;
  }

  void renegotiationNeeded() {
    factory.post(observer::onRenegotiationNeeded);
  }

  /** Under LOCK. */
  boolean playsOut() {
    return audioPlayout && peer != null && isConnected();
  }

  /**
   * Under LOCK: one chunk out of every transceiver that sends a live local track (a captured
   * chunk, received null) or the received track it arrived on.
   */
  void sendAudio(MediaStreamTrack received, byte[] pcm, int sampleRate, int channels) {
    PeerConnection far = peer;
    if (far == null || !isConnected()) {
      return;
    }
    for (RtpTransceiver transceiver : transceivers) {
      RtpSender sender = transceiver.getSender();
      MediaStreamTrack track = sender.track();
      if (!(track instanceof AudioTrack) || !track.enabled() || track.isDisposed()
          || (received != null ? track != received
              : ((AudioTrack) track).source == null || ((AudioTrack) track).source.isDisposed())
          || !negotiated(transceiver.mid, true)) {
        continue;
      }
      int headerBytes = headerBytes(transceiver.mid);
      sender.sequenceNumber++;
      sender.rtpTimestamp += (long) (pcm.length / 2 / channels) * 48000 / sampleRate;
      sender.packetsSent++;
      sender.bytesSent += pcm.length;
      sender.headerBytesSent += headerBytes;
      bytesSent += headerBytes + pcm.length;
      if (far.negotiated(transceiver.mid, false)) {
        far.bytesReceived += headerBytes + pcm.length;
        far.inbound.computeIfAbsent(transceiver.mid, mid -> new Inbound(sender.ssrc))
            .onPacket(sender, pcm, sampleRate, channels, headerBytes,
                far.config.audioJitterBufferMaxPackets);
        MediaStreamTrack arrived = far.transceiver(transceiver.mid).getReceiver().track();
        for (PeerConnection next : far.factory.peerConnections) {
          next.sendAudio(arrived, pcm, sampleRate, channels);
        }
      }
    }
  }

  /** Under LOCK: adds what this connection received, at each remote track's volume, to mix. */
  void mixPlayout(int[] mix, int sampleRate, int channels) {
    if (!playsOut()) {
      return;
    }
    for (Map.Entry<String, Inbound> entry : inbound.entrySet()) {
      AudioTrack track = remoteTrackByMid.get(entry.getKey());
      double gain = track == null ? 1.0
          : track.enabled() && !track.isDisposed() ? track.volume() : 0.0;
      entry.getValue().mixInto(mix, sampleRate, channels, gain);
    }
  }

  // ---- private, under LOCK unless noted ----

  private boolean isConnected() {
    return iceState == IceConnectionState.CONNECTED || iceState == IceConnectionState.COMPLETED;
  }

  private void checkOpen() {
    if (isClosed()) {
      throw new IllegalStateException("PeerConnection is closed.");
    }
  }

  private void expectState(SignalingState expected, SignalingState alsoAllowed) {
    if (signalingState != expected && signalingState != alsoAllowed) {
      throw new IllegalStateException("Called in wrong state: " + signalingState);
    }
  }

  private void setIceState(IceConnectionState state) {
    iceState = state;
    factory.post(() -> observer.onIceConnectionChange(state));
  }

  private void setSignalingState(SignalingState state) {
    if (signalingState != state) {
      signalingState = state;
      factory.post(() -> observer.onSignalingChange(state));
    }
  }

  /** Gives each new m-line of a remote offer a receive-only transceiver. */
  private void associate(Sdp offer) {
    for (Section section : offer.sections) {
      if (!mids.contains(section.mid)) {
        mids.add(section.mid);
      }
      try {
        nextMid = Math.max(nextMid, Integer.parseInt(section.mid) + 1);
      } catch (NumberFormatException ignored) {
        // Non-numeric mids never collide with the numbers this side assigns.
      }
      if (section.application) {
        applicationMid = section.mid;
      } else if (transceiver(section.mid) == null) {
        // Transceivers from addTransceiver are never matched to a remote offer's m-line (JSEP);
        // they appear in this side's next offer.
        RtpTransceiver created = new RtpTransceiver(this, RECV_ONLY);
        created.mid = section.mid;
        transceivers.add(created);
      }
    }
  }

  private RtpTransceiver transceiver(String mid) {
    for (RtpTransceiver transceiver : transceivers) {
      if (mid.equals(transceiver.mid)) {
        return transceiver;
      }
    }
    return null;
  }

  /** True when both descriptions let this side send (or receive) on mid. */
  private boolean negotiated(String mid, boolean send) {
    Section mine = local != null ? local.section(mid) : null;
    Section theirs = remote != null ? remote.section(mid) : null;
    return mine != null && theirs != null && (send
        ? mine.direction.sends() && theirs.direction.receives()
        : mine.direction.receives() && theirs.direction.sends());
  }

  /** RTP header plus the negotiated one-byte header extensions. */
  private int headerBytes(String mid) {
    int extensions = local.section(mid).extmaps.size();
    return 12 + (extensions == 0 ? 0 : 4 + 4 * extensions);
  }

  private void updateRemoteStreams(List<MediaStream> added, List<MediaStream> removed) {
    Map<String, Section> announced = new LinkedHashMap<>();
    for (Section section : remote.sections) {
      if (section.streamId != null && !"-".equals(section.streamId)) {
        announced.putIfAbsent(section.streamId, section);
      }
    }
    for (Iterator<MediaStream> it = remoteStreams.values().iterator(); it.hasNext(); ) {
      MediaStream stream = it.next();
      if (!announced.containsKey(stream.getId())) {
        it.remove();
        remoteTrackByMid.values().removeAll(stream.audioTracks);
        removed.add(stream);
      }
    }
    for (Section section : announced.values()) {
      if (!remoteStreams.containsKey(section.streamId)) {
        MediaStream stream = new MediaStream(section.streamId);
        AudioTrack track = (AudioTrack) transceiver(section.mid).getReceiver().track();
        stream.audioTracks.add(track);
        remoteStreams.put(section.streamId, stream);
        remoteTrackByMid.put(section.mid, track);
        added.add(stream);
      }
    }
  }

  /** Pairs with the connection whose candidate and description this one holds, and vice versa. */
  private void tryConnect() {
    if (peer != null || isClosed() || local == null || remote == null) {
      return;
    }
    for (int candidatePort : remotePorts) {
      PeerConnection far = BY_PORT.get(candidatePort);
      if (far != null && far != this && far.peer == null && far.local != null
          && far.remote != null && far.remotePorts.contains(port)
          && far.local.ufrag.equals(remote.ufrag) && far.local.pwd.equals(remote.pwd)
          && local.ufrag.equals(far.remote.ufrag) && local.pwd.equals(far.remote.pwd)) {
        peer = far;
        far.peer = this;
        pairedPort = far.port;
        far.pairedPort = port;
        setIceState(IceConnectionState.CHECKING);
        far.setIceState(IceConnectionState.CHECKING);
        sendCheck();
        far.sendCheck();
        return;
      }
    }
  }

  /** A connectivity check: a request handled on the far end's thread, a response on ours. */
  private void sendCheck() {
    // Sends one check per pairing, so requestsSent and responsesReceived stop at one. WebRTC keeps
    // sending STUN checks and keepalives, so its counters and round-trip times keep changing.
    PeerConnection far = peer;
    long sentAt = System.nanoTime();
    requestsSent++;
    far.factory.post(() -> {
      synchronized (LOCK) {
        if (far.peer != this) {
          return;
        }
        far.responsesSent++;
      }
      factory.post(() -> onCheckResponse(far, sentAt));
    });
  }

  /** On the signaling thread, without LOCK. */
  private void onCheckResponse(PeerConnection far, long sentAt) {
    synchronized (LOCK) {
      if (peer != far) {
        return;
      }
      responsesReceived++;
      currentRoundTripTime = (System.nanoTime() - sentAt) / 1e9;
      totalRoundTripTime += currentRoundTripTime;
      setIceState(IceConnectionState.CONNECTED);
      openDataChannels();
    }
    factory.updatePlayout();
  }

  private void openDataChannels() {
    if (peer == null || !isConnected() || !peer.isConnected()
        || !negotiatedSctp() || !peer.negotiatedSctp()) {
      return;
    }
    openTwins(this, peer);
    openTwins(peer, this);
  }

  private boolean negotiatedSctp() {
    return applicationMid != null && local != null && remote != null
        && local.section(applicationMid) != null && remote.section(applicationMid) != null;
  }

  private static void openTwins(PeerConnection from, PeerConnection to) {
    for (DataChannel channel : from.dataChannels) {
      if (channel.twin == null && channel.state() == DataChannel.State.CONNECTING) {
        DataChannel twin = new DataChannel(to, channel.label(), DataChannel.State.OPEN);
        to.dataChannels.add(twin);
        channel.twin = twin;
        twin.twin = channel;
        channel.setStateLocked(DataChannel.State.OPEN);
        to.factory.post(() -> to.observer.onDataChannel(twin));
      }
    }
  }

  private String buildSdp(Sdp offer) {
    List<String> order = new ArrayList<>();
    if (offer == null) {
      order.addAll(mids);
    } else {
      for (Section section : offer.sections) {
        order.add(section.mid);
      }
    }
    // The text has no a=fingerprint line and no DTLS keying takes place, unlike WebRTC's
    // descriptions, which always carry a fingerprint.
    StringBuilder sdp = new StringBuilder()
        .append("v=0\r\n")
        .append("o=- ").append(sessionId).append(' ').append(++sdpVersion)
        .append(" IN IP4 ").append(LOCALHOST).append("\r\n")
        .append("s=-\r\nt=0 0\r\n")
        .append("a=group:BUNDLE ").append(String.join(" ", order)).append("\r\n")
        .append("a=msid-semantic: WMS\r\n");
    for (String mid : order) {
      Section theirs = offer != null ? offer.section(mid) : null;
      boolean application = mid.equals(applicationMid);
      int payloadType = theirs != null ? theirs.opusPayloadType : 111;
      sdp.append(application ? "m=application 9 UDP/DTLS/SCTP webrtc-datachannel"
          : "m=audio 9 UDP/TLS/RTP/SAVPF " + payloadType).append("\r\n")
          .append("c=IN IP4 0.0.0.0\r\n")
          .append("a=ice-ufrag:").append(ufrag).append("\r\n")
          .append("a=ice-pwd:").append(pwd).append("\r\n")
          .append("a=ice-options:trickle\r\n")
          .append("a=setup:").append(offer == null ? "actpass" : "active").append("\r\n")
          .append("a=mid:").append(mid).append("\r\n");
      if (application) {
        sdp.append("a=sctp-port:5000\r\n");
        continue;
      }
      List<String> extmaps = new ArrayList<>();
      for (String extmap : theirs != null ? theirs.extmaps : OFFERED_EXTMAPS) {
        String[] parts = extmap.split(" ");
        if (parts.length > 1 && List.of(URI_AUDIO_LEVEL, URI_ABS_SEND_TIME, URI_TRANSPORT_CC)
            .contains(parts[1])) {
          extmaps.add(extmap);
          sdp.append("a=extmap:").append(extmap).append("\r\n");
        }
      }
      RtpTransceiver.RtpTransceiverDirection direction = transceiver(mid).direction;
      if (theirs != null) {
        direction = RtpTransceiver.RtpTransceiverDirection.of(
            direction.sends() && theirs.direction.receives(),
            direction.receives() && theirs.direction.sends());
      }
      sdp.append("a=").append(direction.sdp).append("\r\n");
      if (direction.sends()) {
        RtpSender sender = transceiver(mid).getSender();
        MediaStreamTrack track = sender.track();
        for (String streamId : transceiver(mid).streamIds) {
          sdp.append("a=msid:").append(streamId).append(' ')
              .append(track != null ? track.id() : sender.id).append("\r\n");
        }
      }
      sdp.append("a=rtcp-mux\r\n")
          .append("a=rtpmap:").append(payloadType).append(" opus/48000/2\r\n");
      if (extmaps.stream().anyMatch(extmap -> extmap.endsWith(" " + URI_TRANSPORT_CC))) {
        sdp.append("a=rtcp-fb:").append(payloadType).append(" transport-cc\r\n");
      }
      sdp.append("a=fmtp:").append(payloadType).append(" minptime=10;useinbandfec=1\r\n");
    }
    return sdp.toString();
  }

  private RTCStatsReport buildReport() {
    long now = System.currentTimeMillis() * 1000;
    // The report holds only candidate, candidate-pair, RTP and data-channel entries; WebRTC's also
    // has transport, codec and media-source stats, among others.
    Map<String, RTCStats> report = new LinkedHashMap<>();
    String localId = "I" + port;
    if (gatheredUfrag != null) {
      add(report, now, "local-candidate", localId, candidateMembers(port));
    }
    for (int candidatePort : remotePorts) {
      add(report, now, "remote-candidate", "R" + candidatePort, candidateMembers(candidatePort));
    }
    if (pairedPort >= 0) {
      add(report, now, "candidate-pair", "CP" + port + "_" + pairedPort, members(
          "state", peer != null ? "succeeded" : "failed",
          "localCandidateId", localId, "remoteCandidateId", "R" + pairedPort,
          "nominated", peer != null,
          "requestsSent", requestsSent, "responsesReceived", responsesReceived,
          "responsesSent", responsesSent,
          "currentRoundTripTime", currentRoundTripTime, "totalRoundTripTime", totalRoundTripTime,
          "bytesSent", bytesSent, "bytesReceived", bytesReceived));
    }
    for (RtpTransceiver transceiver : transceivers) {
      RtpSender sender = transceiver.getSender();
      if (sender.packetsSent == 0) {
        continue;
      }
      add(report, now, "outbound-rtp", "OT" + sender.ssrc, members(
          "ssrc", sender.ssrc, "kind", "audio", "mid", transceiver.mid,
          "packetsSent", sender.packetsSent, "bytesSent", sender.bytesSent,
          "headerBytesSent", sender.headerBytesSent));
      // Read straight from the far connection's receive counters at this moment, where WebRTC
      // builds remote-inbound-rtp from the far end's RTCP receiver reports, which lag behind.
      Inbound far = peer != null ? peer.inbound.get(transceiver.mid) : null;
      if (far != null) {
        add(report, now, "remote-inbound-rtp", "RI" + sender.ssrc, members(
            "ssrc", sender.ssrc, "kind", "audio",
            "packetsLost", far.packetsLost(), "jitter", far.jitter / 48000));
      }
    }
    for (Map.Entry<String, Inbound> entry : inbound.entrySet()) {
      Inbound in = entry.getValue();
      add(report, now, "inbound-rtp", "IT" + in.ssrc, members(
          "ssrc", in.ssrc, "kind", "audio", "mid", entry.getKey(),
          "packetsReceived", in.packetsReceived, "bytesReceived", in.bytesReceived,
          "headerBytesReceived", in.headerBytesReceived, "packetsLost", in.packetsLost(),
          "jitter", in.jitter / 48000));
    }
    int index = 0;
    for (DataChannel channel : dataChannels) {
      add(report, now, "data-channel", "D" + index++, members(
          "label", channel.label(), "state", channel.state().name().toLowerCase(),
          "messagesSent", channel.messagesSent, "bytesSent", channel.bytesSent,
          "messagesReceived", channel.messagesReceived, "bytesReceived", channel.bytesReceived));
    }
    return new RTCStatsReport(now, report);
  }

  private static Map<String, Object> candidateMembers(int candidatePort) {
    return members("address", LOCALHOST, "ip", LOCALHOST, "port", candidatePort,
        "protocol", "udp", "candidateType", "host");
  }

  private static Map<String, Object> members(Object... keysAndValues) {
    Map<String, Object> members = new LinkedHashMap<>();
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      members.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return members;
  }

  private static void add(
      Map<String, RTCStats> report, long now, String type, String id, Map<String, Object> members) {
    report.put(id, new RTCStats(now, type, id, members));
  }

  private static String randomToken(int length) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder token = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      token.append(alphabet.charAt(ThreadLocalRandom.current().nextInt(alphabet.length())));
    }
    return token.toString();
  }

  /** Receive side of one mid: RTP counters, RFC 3550 jitter and the audio awaiting playout. */
  private static final class Inbound {
    final long ssrc;
    long firstSequence = -1;
    long highestSequence;
    long packetsReceived;
    long bytesReceived;
    long headerBytesReceived;
    /** In 48 kHz RTP timestamp units. */
    double jitter;
    long lastTransit;
    short[] pending = new short[0];
    int pendingLength;
    int pendingRate;
    int pendingChannels;

    Inbound(long ssrc) {
      this.ssrc = ssrc;
    }

    void onPacket(RtpSender sender, byte[] pcm, int sampleRate, int channels, int headerBytes,
        int maxPackets) {
      if (firstSequence < 0) {
        firstSequence = sender.sequenceNumber;
      }
      highestSequence = Math.max(highestSequence, sender.sequenceNumber);
      packetsReceived++;
      bytesReceived += pcm.length;
      headerBytesReceived += headerBytes;
      long arrival = System.nanoTime() / 1000 * 48 / 1000;
      long transit = arrival - sender.rtpTimestamp;
      if (packetsReceived > 1) {
        jitter += (Math.abs(transit - lastTransit) - jitter) / 16;
      }
      lastTransit = transit;

      short[] samples = new short[pcm.length / 2];
      ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
      if (sampleRate != pendingRate || channels != pendingChannels) {
        pendingLength = 0;
        pendingRate = sampleRate;
        pendingChannels = channels;
      }
      int capacity = Math.max(1, maxPackets) * samples.length;
      if (pending.length < capacity) {
        short[] grown = new short[capacity];
        System.arraycopy(pending, 0, grown, 0, pendingLength);
        pending = grown;
      }
      // With the default 50 packets of 480 samples, the cap is 24000. When a full buffer takes one
      // more packet, its oldest 480 samples are dropped here, where NetEq would flush its whole
      // packet buffer instead.
      int overflow = pendingLength + samples.length - capacity;
      if (overflow > 0) {
        System.arraycopy(pending, overflow, pending, 0, pendingLength - overflow);
        pendingLength -= overflow;
      }
      System.arraycopy(samples, 0, pending, pendingLength, samples.length);
      pendingLength += samples.length;
    }

    long packetsLost() {
      return firstSequence < 0 ? 0 : highestSequence - firstSequence + 1 - packetsReceived;
    }

    /** Resamples (nearest sample) and down/up-mixes pending audio into mix, then drops it. */
    void mixInto(int[] mix, int sampleRate, int channels, double gain) {
      if (pendingLength == 0) {
        return;
      }
      int outFrames = mix.length / channels;
      int available = pendingLength / pendingChannels;
      int used = (int) Math.min(available, (long) outFrames * pendingRate / sampleRate);
      for (int i = 0; i < outFrames; i++) {
        int source = (int) ((long) i * pendingRate / sampleRate);
        if (source >= used) {
          break;
        }
        int sum = 0;
        for (int c = 0; c < pendingChannels; c++) {
          sum += pending[source * pendingChannels + c];
        }
        int value = (int) (sum * gain / pendingChannels);
        for (int c = 0; c < channels; c++) {
          mix[i * channels + c] += value;
        }
      }
      int consumed = used * pendingChannels;
      System.arraycopy(pending, consumed, pending, 0, pendingLength - consumed);
      pendingLength -= consumed;
    }
  }

  /** The parts of an SDP the stand-in acts on. */
  private static final class Sdp {
    String ufrag;
    String pwd;
    final List<Section> sections = new ArrayList<>();

    Section section(String mid) {
      for (Section section : sections) {
        if (section.mid.equals(mid)) {
          return section;
        }
      }
      return null;
    }

    /**
     * Reads only ICE credentials, m-lines and a few a= lines and skips everything else, so
     * malformed lines that WebRTC's parser would reject get through. Parsing fails only when
     * credentials or an m= line are missing.
     */
    static Sdp parse(String text) {
      Sdp sdp = new Sdp();
      Section current = null;
      for (String raw : text == null ? new String[0] : text.split("\n")) {
        String line = raw.trim();
        if (line.startsWith("m=")) {
          current = new Section(line.startsWith("m=application"));
          sdp.sections.add(current);
        } else if (line.startsWith("a=ice-ufrag:")) {
          sdp.ufrag = sdp.ufrag != null ? sdp.ufrag : line.substring(12);
        } else if (line.startsWith("a=ice-pwd:")) {
          sdp.pwd = sdp.pwd != null ? sdp.pwd : line.substring(10);
        } else if (current == null) {
          continue;
        } else if (line.startsWith("a=mid:")) {
          current.mid = line.substring(6);
        } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
          current.direction = RtpTransceiver.RtpTransceiverDirection.fromSdp(line.substring(2));
        } else if (line.startsWith("a=extmap:")) {
          current.extmaps.add(line.substring(9));
        } else if (line.startsWith("a=msid:")) {
          current.streamId = line.substring(7).split(" ")[0];
        } else if (line.matches("a=rtpmap:\\d+ opus/.*")) {
          current.opusPayloadType = Integer.parseInt(line.substring(9, line.indexOf(' ')));
        }
      }
      if (sdp.ufrag == null || sdp.pwd == null || sdp.sections.isEmpty()) {
        throw new IllegalArgumentException(
            "Failed to parse SessionDescription: no ICE credentials or media section");
      }
      for (int i = 0; i < sdp.sections.size(); i++) {
        Section section = sdp.sections.get(i);
        section.mid = section.mid != null ? section.mid : String.valueOf(i);
      }
      return sdp;
    }
  }

  private static final class Section {
    final boolean application;
    String mid;
    RtpTransceiver.RtpTransceiverDirection direction =
        RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
    final List<String> extmaps = new ArrayList<>();
    String streamId;
    int opusPayloadType = 111;

    Section(boolean application) {
      this.application = application;
    }
  }
}
