package com.ixtefen.android.vodka.engine

import com.ixtefen.android.vodka.audio.AudioManager
import com.ixtefen.android.vodka.utils.ThreadUtil
import java.math.BigInteger
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.webrtc.RTCStats
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import timber.log.Timber

/**
 * WebRTC quality monitor utility class
 *
 * Responsibilities:
 * - Periodically retrieve WebRTC stats information
 * - Parse voice quality-related data (sent/resent/received/lost packets, jitter, jitter buffer, playout delay, RTT, etc.)
 * - Compute packet loss rate
 * - Forward quality data to EventReporter
 */
class WebRTCQualityMonitor(
    private val peerConnectionStats: PeerConnectionStats?,
    private val webRTCEngine: WebRTCEngine?,
    private val audioManager: AudioManager?
) {
    // Scheduled stats collection task
    private var monitoringFuture: ScheduledFuture<*>? = null
    private var startTime: Long = 0
    private var packetLossRate: Float = 0f
    private var jitterMs: Double = 0.0
    @Volatile private var cumulativeBytesSent: Long = 0
    @Volatile private var cumulativeBytesReceived: Long = 0

    // Voice server endpoint — updated from WebRTC stats when available.
    // @Volatile ensures safe cross-thread reads.
    @Volatile private var voiceServerIP: String = ""
    @Volatile private var voiceServerPort: Int = 0

    // Stats collector callback
    private val statsCollector = RTCStatsCollectorCallback { report ->
        parseAndSendQualityData(report)
    }

    /**
     * Start monitoring - begin periodically collecting WebRTC stats
     */
    fun startMonitoring() {
        // Cancelling any earlier task first means calling this twice never leaves two collectors
        // running on the same schedule.
        stopMonitoring()

        val engine = webRTCEngine ?: return
        if (!engine.shouldCollectVoiceQualityStats()) {
            Timber.d("WebRTC quality monitor skipped because quality stats reporting is disabled")
            return
        }

        // Set only once collection actually starts. While it is 0, elapsed seconds read 0 and both
        // byte averages return 0.
        startTime = System.currentTimeMillis()

        val intervalMs = engine.audioQualityUploadInterval
        // The first collection runs after one full interval, not immediately, so nothing is
        // reported before `intervalMs` has passed.
        monitoringFuture = ThreadUtil.scheduleTask({
            peerConnectionStats?.getStatsSafely(statsCollector)
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Get the current packet loss rate (percentage)
     */
    fun getPacketLossRate(): Float = packetLossRate

    /**
     * Get the current jitter
     */
    fun getJitter(): Float = jitterMs.toFloat()

    /**
     * Update voice server endpoint from WebRTC stats callback or external resolution.
     */
    fun updateVoiceServerEndpoint(ip: String?, port: Int) {
        // A blank IP or a non-positive port leaves the stored value alone, so a report missing
        // either never erases a known endpoint.
        if (!ip.isNullOrBlank()) voiceServerIP = ip
        if (port > 0) voiceServerPort = port
    }

    /**
     * Get current voice server IP.
     */
    fun getVoiceServerIp(): String = voiceServerIP

    /**
     * Get current voice server port.
     */
    fun getVoiceServerPort(): Int = voiceServerPort

    fun getAvgSendBytesPerSecond(): Long {
        val elapsed = monitoringElapsedSeconds
        if (elapsed <= 0) return 0L
        return cumulativeBytesSent / elapsed
    }

    fun getAvgReceiveBytesPerSecond(): Long {
        val elapsed = monitoringElapsedSeconds
        if (elapsed <= 0) return 0L
        return cumulativeBytesReceived / elapsed
    }

    /**
     * Integer division drops partial seconds. For example, 2500 ms gives 2 s, and 48000 bytes over
     * 6 s gives 8000 B/s. Under one second, the callers return 0 instead of dividing by zero.
     */
    private val monitoringElapsedSeconds: Long
        get() = if (startTime > 0) (System.currentTimeMillis() - startTime) / 1000 else 0

    /**
     * Stop monitoring and release resources
     */
    fun stopMonitoring() {
        // Passing `true` interrupts a collection that is in progress.
        monitoringFuture?.cancel(true)
        monitoringFuture = null
    }

    /**
     * Parse WebRTC stats report and forward to EventReporter
     *
     * WebRTC Stats types handled:
     * - outbound-rtp: data about locally sent RTP packets (outgoing voice)
     * - remote-inbound-rtp: reports the receiver's quality for outgoing voice
     * - inbound-rtp: data about received RTP packets (incoming voice)
     * - candidate-pair: contains RTT information
     * - remote-candidate: remote address and port
     */
    private fun parseAndSendQualityData(report: RTCStatsReport) {
        val parseStartTime = System.currentTimeMillis()

        // outbound-rtp fields (packets we send)
        var packetsSent: Long = 0
        var retransmittedPacketsSent: Long = 0
        var totalPacketSendDelay: Double = 0.0

        // inbound-rtp fields (packets we receive)
        jitterMs = 0.0
        var totalPlayoutDelay: Double = 0.0
        var jitterBufferDelay: Double = 0.0

        // candidate-pair fields (network path)
        var currentRoundTripTime: Double = 0.0
        var totalRoundTripTime: Double = 0.0

        var packetsReceived: Long = 0
        var packetsLost: Long = 0

        var bytesReceived: Long = 0
        var headerBytesSent: Long = 0
        var headerBytesReceived: Long = 0

        // The nominated pair is the one in use; its remote candidate is the voice server.
        var selectedRemoteCandidateId = ""
        val remoteCandidates = mutableMapOf<String, RTCStats>()

        // Iterate through all stats entries
        for (stats in report.statsMap.values) {
            when (stats.type) {
                "outbound-rtp" -> {
                    packetsSent = getLongFromStats(stats, "packetsSent")
                    retransmittedPacketsSent = getLongFromStats(stats, "retransmittedPacketsSent")
                    totalPacketSendDelay = getDoubleFromStats(stats, "totalPacketSendDelay")
                    headerBytesSent = getLongFromStats(stats, "headerBytesSent")
                    // `bytesSent` is a running total, so dividing it by elapsed monitoring time
                    // gives an average rate. With several outbound-rtp entries, the last one wins.
                    cumulativeBytesSent = getLongFromStats(stats, "bytesSent")
                }
                "remote-inbound-rtp" -> {
                    // Receiver side report for our outgoing audio; the value is currently unused.
                    getLongFromStats(stats, "packetsLost")
                }
                "candidate-pair" -> if (stats.members["nominated"] == true) {
                    currentRoundTripTime = getDoubleFromStats(stats, "currentRoundTripTime")
                    totalRoundTripTime = getDoubleFromStats(stats, "totalRoundTripTime")
                    selectedRemoteCandidateId = stats.members["remoteCandidateId"] as? String ?: ""
                }
                "inbound-rtp" -> {
                    packetsReceived = getLongFromStats(stats, "packetsReceived")
                    packetsLost = getLongFromStats(stats, "packetsLost")
                    jitterMs = getDoubleFromStats(stats, "jitter")
                    totalPlayoutDelay = getDoubleFromStats(stats, "totalPlayoutDelay")
                    jitterBufferDelay = getDoubleFromStats(stats, "jitterBufferDelay")
                    headerBytesReceived = getLongFromStats(stats, "headerBytesReceived")
                    // Summed across all inbound-rtp entries, whereas the other inbound fields keep
                    // only the last entry seen.
                    bytesReceived += getLongFromStats(stats, "bytesReceived")
                }
                "remote-candidate" -> remoteCandidates[stats.id] = stats
            }
        }
        remoteCandidates[selectedRemoteCandidateId]?.let { stats ->
            // The selected pair's remote-candidate carries the remote IP:port.
            // We override with real values, if they are there.
            val address = stats.members["address"] as? String ?: ""
            // Only a boxed Int is accepted. Any other type gives 0, which the update below
            // ignores.
            val port = (stats.members["port"] as? Int) ?: 0
            updateVoiceServerEndpoint(address, port)
        }
        // Published once after the loop, so readers of the average never see a partly summed
        // total.
        cumulativeBytesReceived = bytesReceived

        // Calculate packet loss rate
        val totalPackets = packetsReceived + packetsLost
        // For example, 95 received and 5 lost gives 5 / 100 × 100 = 5.0%. With no packets, the
        // rate is 0 instead of NaN.
        packetLossRate = if (totalPackets > 0) {
            (packetsLost.toFloat() / totalPackets) * 100f
        } else {
            0f
        }

        // Log quality data
        Timber.d("[WebRTCQualityMonitor] Voice Quality - Sent: %d, Resent: %d, Received: %d, Lost: %d, Loss Rate: %s%%",
            packetsSent, retransmittedPacketsSent, packetsReceived, packetsLost, packetLossRate)

        // Log RTP header overhead as average bytes per packet
        Timber.d(
            "[RtpHdrBytes] Out: %dB / %d pkt = %s B/pkt   In: %dB / %d pkt = %s B/pkt",
            headerBytesSent, packetsSent, formatAvgBytesPerPacket(headerBytesSent, packetsSent),
            headerBytesReceived, packetsReceived, formatAvgBytesPerPacket(headerBytesReceived, packetsReceived),
        )

        val audioRouteFields = getAudioRouteFields()

        // Send data to EventReporter on the network thread.
        // totalPacketSendDelay: cumulative outbound send delay in seconds (from outbound-rtp)
        // jitter: receiver-side interarrival jitter in seconds (from inbound-rtp)
        // totalPlayoutDelay: cumulative playout delay in seconds (from inbound-rtp)
        // jitterBufferDelay: cumulative jitter buffer delay in seconds (from inbound-rtp)
        // currentRoundTripTime: current network RTT in seconds (from candidate-pair)
        // totalRoundTripTime: cumulative network RTT in seconds (from candidate-pair)
        ThreadUtil.runOnNetworkThread {
            // The IP, port, loss rate and jitter fields are read when this task runs, not when it
            // is posted, so they may reflect a later report.
            val engine = webRTCEngine ?: return@runOnNetworkThread
            engine.eventReporter?.logEventVoiceQuality(
                engine.logChannelId ?: "",
                voiceServerIP, voiceServerPort,
                retransmittedPacketsSent, packetsSent, packetLossRate,
                totalPacketSendDelay, jitterMs,
                totalPlayoutDelay, jitterBufferDelay,
                currentRoundTripTime, totalRoundTripTime, engine.bbDelay,
                audioRouteFields[0], audioRouteFields[1]
            )
        }
        // This covers parsing, logging and the audio-route query only. The network-thread report
        // runs asynchronously and is not timed.
        val totalParseMs = System.currentTimeMillis() - parseStartTime
        if (totalParseMs > SLOW_STEP_LOG_THRESHOLD_MS) {
            Timber.w("WebRTC quality stats parse/report took %d ms", totalParseMs)
        }
    }

    /**
     * Query the current audio route as a two-element field pair.
     * Returns the `"unknown"` pair when the route is unavailable, incomplete or the query fails.
     */
    private fun getAudioRouteFields(): Array<String> {
        return try {
            val result = audioManager?.getAudioRouteFields() ?: unknownAudioRouteFields()
            // Both entries must be present and non-empty, which keeps the callers' indexes 0 and 1
            // valid.
            if (result.size < 2 || result[0].isNullOrEmpty() || result[1].isNullOrEmpty()) {
                unknownAudioRouteFields()
            } else {
                result
            }
        } catch (e: Exception) {
            Timber.w(e, "Failed to query audio route info")
            unknownAudioRouteFields()
        }
    }

    /**
     * Returns one shared array. Changing its contents would alter every later "unknown" result.
     */
    private fun unknownAudioRouteFields(): Array<String> = UNKNOWN_AUDIO_ROUTE_FIELDS

    /**
     * Formats total/packets as a 1-decimal avg bytes/packet string; "n/a" when no packets used.
     */
    private fun formatAvgBytesPerPacket(bytes: Long, packets: Long): String =
        if (packets <= 0) "n/a" else "%.1f".format(bytes.toDouble() / packets.toDouble())

    /**
     * Safely extract a Long value from RTCStats
     * @param stats RTCStats object
     * @param key the key to extract
     * @return the Long value, or 0 if not found
     */
    private fun getLongFromStats(stats: RTCStats, key: String): Long {
        // A missing key or an unparsable string gives 0. A BigInteger outside the Long range keeps
        // only its low 64 bits.
        return when (val value = stats.members[key]) {
            is Long -> value
            is BigInteger -> value.toLong()
            is Int -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    /**
     * Safely extract a Double value from RTCStats.
     * Values below 0.001 are normalized to exactly 0.
     */
    private fun getDoubleFromStats(stats: RTCStats, key: String): Double {
        val value = when (val raw = stats.members[key]) {
            is Double -> raw
            is Float -> raw.toDouble()
            is Long -> raw.toDouble()
            is BigInteger -> raw.toDouble()
            is Int -> raw.toDouble()
            is String -> raw.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
        // Negative values are also clamped to 0. For example, 0.0004 s becomes 0.0.
        return if (value < 0.001) 0.0 else value
    }

    companion object {
        private const val LOG_STATS_DETAIL = false
        private const val LOG_VERBOSE_STATS = false
        private const val SLOW_STEP_LOG_THRESHOLD_MS = 300L
        private val UNKNOWN_AUDIO_ROUTE_FIELDS = arrayOf("unknown", "unknown")
    }
}
