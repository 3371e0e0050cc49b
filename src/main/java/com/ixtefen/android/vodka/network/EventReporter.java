/*
 * Builds telemetry payloads for auth, signaling login, channel join, voice connect and voice
 * quality events, and posts each one encrypted to the configured report endpoints. The constructor
 * decides once whether reporting is active. It keeps the URL list and token only when net configs
 * exist, reporting is enabled, at least one address is present and the token is non-empty; on any
 * other path both are left empty. Each logEvent method serializes its typed payload to JSON, wraps
 * it with an event type and passes it to reportEvent. reportEvent drops the event when the
 * reporter is not initialized and otherwise queues sendLogEvent on the network thread, which tries
 * the URLs in order until one accepts.
 */
package com.ixtefen.android.vodka.network;

import android.os.Build;

import com.ixtefen.android.vodka.model.EventType;
import com.ixtefen.android.vodka.model.VodkaAuthPayload;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaJoinPayload;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.VodkaPayload;
import com.ixtefen.android.vodka.model.VodkaSignalingLoginPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceConnectPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceQualityPayload;
import com.ixtefen.android.vodka.utils.EncryptionUtil;
import com.ixtefen.android.vodka.utils.LogSanitizer;
import com.ixtefen.android.vodka.utils.SystemInfoUtils;
import com.ixtefen.android.vodka.utils.ThreadUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

/** Reports Vodka events to the remote server. */
public class EventReporter {
    /**
     * Appended to every base address, so a base "X" is posted to as "X/LogEvent".
     */
    private static final String LOG_EVENT_PATH = "/LogEvent";
    /**
     * The X-GA header pair is sent on every report request, matching the pair HttpClient sends on
     * login.
     */
    private static final String HEADER_X_GA = "X-GA";
    private static final String HEADER_X_GA_VALUE = "v1 1";
    /**
     * Gson instances are thread-safe, so this one static instance serves both caller threads and
     * the network thread.
     */
    private static final Gson gson = new Gson();
    private static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");
    private final String accountId;
    private final String region;
    private final String appKey;
    private final String sdkVersion;
    private final String authUrl;
    /**
     * Holds an immutable copy of the report addresses; it is empty whenever reporting is disabled,
     * which makes isInitialized false.
     */
    private final List<String> eventReportUrls;
    private final String token;

    public EventReporter(
            VodkaNetConfigs netConfigs,
            String token,
            String accountId,
            String region,
            String appKey,
            String sdkVersion,
            String authUrl) {
        // Null identity strings become "" so every payload built below receives non-null values
        // for these fields.
        this.accountId = emptyIfNull(accountId);
        this.region = emptyIfNull(region);
        this.appKey = emptyIfNull(appKey);
        this.sdkVersion = emptyIfNull(sdkVersion);
        this.authUrl = emptyIfNull(authUrl);

        // Defaults to an empty list so that every rejecting branch below leaves the reporter
        // disabled without repeating the assignment.
        List<String> localEventReportUrls = Collections.emptyList();
        if (netConfigs == null) {
            Timber.e("netConfigs is null, cannot create event reporter");
            // Reassigns the parameter rather than the field so the single assignment to the final
            // token field after the branches still works.
            token = "";
        } else if (!netConfigs.isEventReportEnable()) {
            Timber.d("eventReport is disabled, event reporter will not start");
            token = "";
        } else {
            List<String> addresses = netConfigs.getEventReportAddresses();
            if (addresses.isEmpty()) {
                Timber.e("eventReportAddress is null, cannot create event reporter");
                token = "";
            } else if (token == null || token.isEmpty()) {
                Timber.d("eventReport token is empty, cannot create event reporter");
                token = "";
            } else {
                // The copy keeps later changes to the config's list from reaching the reporter,
                // and the unmodifiable wrapper keeps the list the network thread reads from
                // changing.
                localEventReportUrls = Collections.unmodifiableList(new ArrayList<>(addresses));
            }
        }

        // Both final fields are assigned once here, after the branches, so every path sets them.
        eventReportUrls = localEventReportUrls;
        this.token = token;
    }

    /**
     * responseCode is sent as text, so 200 becomes "200"; platform, OS release, model and CPU
     * details are filled in from the device.
     */
    public void logEventVodkaAuth(int responseCode, long authTime) {
        VodkaAuthPayload payload = new VodkaAuthPayload(
                accountId,
                region,
                appKey,
                sdkVersion,
                "Android",
                Build.VERSION.RELEASE,
                Build.MODEL,
                authUrl,
                authTime,
                String.valueOf(responseCode),
                SystemInfoUtils.getCpuArchitecture(),
                SystemInfoUtils.getNumberOfCores());
        // The typed payload becomes a JSON string inside VodkaPayload; sendLogEvent serializes
        // that wrapper again before encrypting it.
        reportEvent(new VodkaPayload(EventType.VodkaAuth, gson.toJson(payload)));
    }

    public void logEventSignalingLogin(
            String channelId,
            String serverAddr,
            int serverPort,
            long loginTime,
            int retryCount,
            boolean isSuccess) {
        // isSuccess is sent as the string "true" or "false" rather than as a boolean.
        VodkaSignalingLoginPayload payload = new VodkaSignalingLoginPayload(
                accountId,
                channelId,
                region,
                appKey,
                serverAddr,
                serverPort,
                retryCount,
                loginTime,
                isSuccess ? "true" : "false");
        reportEvent(new VodkaPayload(EventType.VodkaSignalingLogin, gson.toJson(payload)));
    }

    public void logEventJoinChannel(String channelId, int joinResult) {
        VodkaJoinPayload payload = new VodkaJoinPayload(
                accountId,
                channelId,
                region,
                appKey,
                joinResult);
        reportEvent(new VodkaPayload(EventType.VodkaJoin, gson.toJson(payload)));
    }

    public void logEventVoiceConnect(
            String channelId,
            String voiceServerIp,
            int voiceServerPort,
            long connectTime,
            VodkaConnectState state) {
        // state is converted with getValue before it goes into the payload.
        VodkaVoiceConnectPayload payload = new VodkaVoiceConnectPayload(
                accountId,
                channelId,
                region,
                appKey,
                0,
                voiceServerIp,
                voiceServerPort,
                connectTime,
                state.getValue());
        reportEvent(new VodkaPayload(EventType.VodkaVoiceConnect, gson.toJson(payload)));
    }

    public void logEventVoiceQuality(
            String channelId,
            String voiceServerIp,
            int voiceServerPort,
            long rtpPacketResent,
            long rtpPacketSent,
            float packetLossRate,
            double totalPacketSendDelay,
            double jitter,
            double totalPlayoutDelay,
            double jitterBufferDelay,
            double currentRoundTripTime,
            double totalRoundTripTime,
            double bbDelay,
            String audioRoute,
            String audioRouteDetail) {
        // All measurements are passed through unchanged together with the reporter's account,
        // region and app key.
        VodkaVoiceQualityPayload payload = new VodkaVoiceQualityPayload(
                accountId,
                channelId,
                region,
                appKey,
                rtpPacketResent,
                rtpPacketSent,
                packetLossRate,
                voiceServerIp,
                voiceServerPort,
                totalPacketSendDelay,
                jitter,
                totalPlayoutDelay,
                jitterBufferDelay,
                currentRoundTripTime,
                totalRoundTripTime,
                bbDelay,
                audioRoute,
                audioRouteDetail);
        reportEvent(new VodkaPayload(EventType.VodkaVoiceQuality, gson.toJson(payload)));
    }

    /**
     * Because the URL list and token are final and immutable, a reporter that was disabled at
     * construction drops every event for its whole lifetime.
     */
    private void reportEvent(VodkaPayload payload) {
        if (payload == null || !isInitialized()) {
            return;
        }
        // Sending is moved to the network thread so logEvent callers return without waiting on
        // HTTP.
        ThreadUtil.runOnNetworkThread(() -> sendLogEvent(payload, eventReportUrls, token));
    }

    /**
     * Both values are fixed at construction, so this result never changes for a given instance.
     */
    public boolean isInitialized() {
        return !eventReportUrls.isEmpty() && !token.isEmpty();
    }

    /**
     * Tries each URL in list order and stops at the first successful response, giving failover
     * across report servers.
     */
    private void sendLogEvent(VodkaPayload payload, List<String> eventUrls, String token) {
        try {
            // Serialization and encryption happen once, and the same encrypted bytes are reused
            // for every URL attempt.
            String jsonString = gson.toJson(payload);
            // Only the event type and the length of the inner payload are logged, never the
            // payload contents.
            Timber.d(
                    "Sending LogEvent: eventType=%s, payloadLength=%d",
                    payload.getEventType(),
                    payload.getPayload() == null ? 0 : payload.getPayload().length());
            byte[] encryptedData = EncryptionUtil.encryptJson(jsonString);
            Timber.d("Encrypted LogEvent bytes: %d", encryptedData.length);
            for (String eventUrl : eventUrls) {
                Timber.d("Sending LogEvent to URL: %s", LogSanitizer.redactSensitiveLog(eventUrl));
                String url = eventUrl + LOG_EVENT_PATH;
                // The body is marked as JSON even though its bytes are encrypted.
                RequestBody requestBody = RequestBody.create(encryptedData, JSON);
                Request request = new Request.Builder()
                        .url(url)
                        .header(HEADER_X_GA, HEADER_X_GA_VALUE)
                        .header("Authorization", "bearer " + token)
                        .post(requestBody)
                        .build();
                // try-with-resources closes each response before the next URL is tried, including
                // on failure.
                try (Response response = HttpWrapper.execute(request)) {
                    if (response.isSuccessful()) {
                        Timber.d("LogEvent response: %s", response.code());
                        // Returning here skips the remaining URLs and the final all-failed log
                        // line.
                        return;
                    } else {
                        Timber.w("LogEvent request failed, switch to next URL: eventType=%s, code=%d",
                                payload.getEventType(),
                                response.code());
                    }
                } catch (IOException e) {
                    Timber.w("LogEvent request failed, switch to next URL: eventType=%s, error=%s",
                            payload.getEventType(),
                            LogSanitizer.redactSensitiveLog(e.getMessage()));
                }
            }
            // Reached only after every URL returned a non-2xx code or threw an IOException.
            Timber.e("LogEvent request failed after all URLs tried: eventType=%s", payload.getEventType());
        } catch (Exception e) {
            // Catches encryption failures and any non-IO error; nothing is rethrown or retried, so
            // the event is lost.
            Timber.e("Failed to send log event:%s, error=%s", payload.getEventType(), redactedExceptionMessage(e));
        }
    }

    /**
     * Yields the exception's simple class name, followed by the redacted message when there is
     * one; an IOException with a null message gives just "IOException".
     */
    private static String redactedExceptionMessage(Exception e) {
        String message = e.getLocalizedMessage();
        if (message == null) {
            return e.getClass().getSimpleName();
        }
        return e.getClass().getSimpleName() + ": " + LogSanitizer.redactSensitiveLog(message);
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
