/*
 * Rewrites SDP text for the audio path: it builds Opus fmtp key/value pairs from a
 * VodkaNetConfigs, serializes them or merges them into an existing a=fmtp line, and removes
 * a=extmap and a=rtcp-fb lines for header extensions the config turns off. buildOpusFmtpValues
 * feeds either serializeFmtpValues or modifyFMTP. stripDisabledRtpHeaderExtensions first derives
 * the disabled URI set, then maps it to feedback tokens, then filters the SDP line by line.
 * summarizeAudioExtmap only reads SDP and produces a one-line view of the audio extmap entries for
 * logs. No state is kept between calls.
 */
package com.ixtefen.android.vodka.utils;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class SDPModifyUtil {

    /**
     * Header-extension URIs, compared exactly with the URI token of an a=extmap line; each one is
     * tied to one config flag in collectDisabledExtensionUris.
     */
    static final String EXT_URI_AUDIO_LEVEL =
            "urn:ietf:params:rtp-hdrext:ssrc-audio-level";
    static final String EXT_URI_ABS_SEND_TIME =
            "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time";
    static final String EXT_URI_TRANSPORT_CC =
            "http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01";


    /**
     * Returns an insertion-ordered map so the serialized output keeps this key order; a null
     * config yields an empty map, which serializeFmtpValues turns into "" and modifyFMTP treats as
     * nothing to do.
     */
    public static Map<String, String> buildOpusFmtpValues(VodkaNetConfigs config) {
        Map<String, String> kv = new LinkedHashMap<>();
        if (config == null) {
            return kv;
        }
        kv.put("ptime", String.valueOf(config.getAudioPtime()));
        kv.put("maxplaybackrate", String.valueOf(config.getAudioOpusMaxPlaybackRate()));
        kv.put("maxaveragebitrate", String.valueOf(config.getAudioOpusMaxAverageBitRate()));
        kv.put("complexity", String.valueOf(config.getAudioOpusComplexity()));
        // A value of -1 leaves signaltype out entirely rather than writing it.
        int signalType = config.getAudioOpusSignalType();
        if (signalType != -1) {
            kv.put("signaltype", String.valueOf(signalType));
        }
        kv.put("useinbandfec", String.valueOf(config.getAudioOpusUseInbandFec()));
        kv.put("usedtx", String.valueOf(config.getAudioOpusUseDtx()));
        kv.put("sprop-stereo", String.valueOf(config.getAudioOpusSpropStereo()));
        kv.put("stereo", String.valueOf(config.getAudioOpusStereo()));
        return kv;
    }


    /**
     * Joins entries as key=value with ';' and no spaces, in map iteration order, e.g. {ptime=20,
     * stereo=1} gives "ptime=20;stereo=1"; null or empty input gives "".
     */
    public static String serializeFmtpValues(Map<String, String> keyValues) {
        if (keyValues == null || keyValues.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : keyValues.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Existing parameters keep their position with matching values replaced, and keys not already
     * present are appended in map order. Every output line is trimmed and ends with "\n", so CRLF
     * input comes back as LF and a final newline is always added. Example: "a=fmtp:111
     * minptime=10;useinbandfec=1" with {useinbandfec=0, stereo=1} becomes "a=fmtp:111
     * minptime=10;useinbandfec=0;stereo=1".
     */
    public static String modifyFMTP(String sdp, int payloadType, Map<String, String> keyValues) {
        if (sdp == null || sdp.isEmpty()) {
            Timber.e("modifyFMTP: sdp is null or empty");
            return sdp;
        }
        if (keyValues == null || keyValues.isEmpty()) {
            Timber.w("modifyFMTP: keyValues is null or empty");
            return sdp;
        }

        // The trailing space keeps payload 11 from matching a line for payload 111.
        String targetPrefix = String.format("a=fmtp:%s ", payloadType);
        StringBuilder modified = new StringBuilder();

        String[] lines = sdp.split("\n");
        for (String line : lines) {
            String trimmedLine = line.trim();

            if (trimmedLine.startsWith(targetPrefix)) {

                String currentFmtpParams = trimmedLine.length() > targetPrefix.length()
                        ? trimmedLine.substring(targetPrefix.length()).trim()
                        : "";

                List<String> paramList = new LinkedList<>();
                // Records keys already replaced in place; every key missing from here is appended
                // afterwards, so each supplied key ends up in the line.
                Map<String, Boolean> processedKeys = new HashMap<>();


                if (!currentFmtpParams.isEmpty()) {
                    String[] existingParams = currentFmtpParams.split(";");
                    for (String existingParam : existingParams) {
                        String param = existingParam.trim();
                        String newParam = null;

                        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                            String searchKey = entry.getKey();
                            // Matching on "key=" keeps a key from matching a longer key, e.g.
                            // "stereo=" does not match "sprop-stereo=1"; if the line repeats a
                            // key, each copy is replaced.
                            if (param.startsWith(searchKey + "=")) {
                                newParam = searchKey + "=" + entry.getValue();
                                processedKeys.put(searchKey, true);
                                break;
                            }
                        }

                        // Unmatched parameters pass through unchanged and in their original order.
                        paramList.add(newParam != null ? newParam : param);
                    }
                }


                for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!processedKeys.containsKey(key)) {
                        paramList.add(key + "=" + value);
                    }
                }


                String modifiedParams = paramList.isEmpty() ? "" : String.join(";", paramList);
                trimmedLine = targetPrefix + modifiedParams;
            }

            // Lines are written trimmed whether or not they were changed.
            modified.append(trimmedLine).append("\n");
        }
        return modified.toString();
    }


    /**
     * Returns sdp unchanged when it is null or empty, config is null, or every extension flag is
     * enabled.
     */
    public static String stripDisabledRtpHeaderExtensions(String sdp, VodkaNetConfigs config) {
        if (sdp == null || sdp.isEmpty() || config == null) {
            return sdp;
        }
        Set<String> disabled = collectDisabledExtensionUris(config);
        if (disabled.isEmpty()) {
            return sdp;
        }
        Set<String> disabledFbTokens = collectDisabledRtcpFb(disabled);
        return stripExtmapAndRtcpFb(sdp, disabled, disabledFbTokens);
    }

    /**
     * Each disabled flag adds its URI; an empty result means there is nothing to strip.
     */
    private static Set<String> collectDisabledExtensionUris(VodkaNetConfigs config) {
        Set<String> disabled = new HashSet<>();
        if (!config.isAudioRtpExtensionAudioLevelEnabled()) {
            disabled.add(EXT_URI_AUDIO_LEVEL);
        }
        if (!config.isAudioRtpExtensionAbsSendTimeEnabled()) {
            disabled.add(EXT_URI_ABS_SEND_TIME);
        }
        if (!config.isAudioRtpExtensionTransportCcEnabled()) {
            disabled.add(EXT_URI_TRANSPORT_CC);
        }
        return disabled;
    }

    /**
     * Maps disabled extension URIs to the RTCP feedback tokens whose
     * {@code a=rtcp-fb:<pt> <token>} lines should be dropped too:
     * transport-cc for the transport-wide CC URI, goog-remb for abs-send-time.
     */
    private static Set<String> collectDisabledRtcpFb(Set<String> disabledUris) {
        if (disabledUris.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> tokens = new HashSet<>();
        if (disabledUris.contains(EXT_URI_TRANSPORT_CC)) {
            tokens.add("transport-cc");
        }
        if (disabledUris.contains(EXT_URI_ABS_SEND_TIME)) {
            tokens.add("goog-remb");
        }
        return tokens;
    }

    /**
     * Matching ignores which m= section a line is in, so video lines for the same URIs or tokens
     * are dropped too. Kept lines are copied raw, untrimmed, so their spacing and any "\r"
     * survive.
     */
    private static String stripExtmapAndRtcpFb(
            String sdp,
            Set<String> disabledUris,
            Set<String> disabledFbTokens) {
        StringBuilder out = new StringBuilder(sdp.length());
        String[] lines = sdp.split("\n");
        int removed = 0;
        for (String raw : lines) {
            String trimmed = raw.trim();
            boolean drop = isExtmapLineForUris(trimmed, disabledUris)
                    || isRtcpFbLineForTokens(trimmed, disabledFbTokens);
            if (drop) {
                removed++;
                continue;
            }
            out.append(raw).append('\n');
        }
        if (removed > 0) {
            Timber.d("stripDisabledRtpHeaderExtensions: dropped %d SDP line(s) "
                    + "for disabled extensions: %s", removed, disabledUris);
        }
        // Don't introduce a trailing newline if the input didn't end with one.
        int len = out.length();
        if (len > 0 && out.charAt(len - 1) == '\n' && !sdp.endsWith("\n")) {
            out.deleteCharAt(len - 1);
        }
        return out.toString();
    }


    public static String summarizeAudioExtmap(String sdp) {
        if (sdp == null || sdp.isEmpty()) {
            return "<empty>";
        }
        StringBuilder out = new StringBuilder();
        boolean inAudio = false;
        boolean sawAudio = false;
        int count = 0;
        String[] lines = sdp.split("\n");
        for (String raw : lines) {
            String trimmed = raw.trim();
            if (trimmed.startsWith("m=")) {
                boolean isAudio = trimmed.startsWith("m=audio");
                if (isAudio) sawAudio = true;

                // Leaving audio ends the scan, so extmap lines in any later section, a later audio
                // one included, are never listed.
                if (inAudio && !isAudio) {
                    break;
                }
                inAudio = isAudio;
                continue;
            }
            if (inAudio && trimmed.startsWith("a=extmap:")) {
                String body = trimmed.substring("a=extmap:".length());
                if (count > 0) {
                    out.append("  ");
                }
                out.append('[').append(body).append(']');
                count++;
            }
        }
        if (!sawAudio) {
            return "<no audio m-line>";
        }
        if (count == 0) {
            return "<none>";
        }
        return out.toString();
    }

    /**
     * True when {@code trimmedLine} is an {@code a=extmap:<id>[/direction] <URI>}
     * line whose URI matches one of {@code disabledUris}.
     */
    private static boolean isExtmapLineForUris(String trimmedLine, Set<String> disabledUris) {
        if (!trimmedLine.startsWith("a=extmap:")) {
            return false;
        }
        // The URI is the token after the first space: "a=extmap:3/sendrecv urn:x attr" yields
        // "urn:x", with the id/direction before it and attributes after it ignored.
        int firstSpace = trimmedLine.indexOf(' ');
        if (firstSpace < 0) {
            return false;
        }
        String rest = trimmedLine.substring(firstSpace + 1).trim();
        int space = rest.indexOf(' ');
        String uri = (space >= 0) ? rest.substring(0, space) : rest;
        return disabledUris.contains(uri);
    }

    /**
     * Uses the same token rule, so "a=rtcp-fb:111 transport-cc" and the wildcard form "a=rtcp-fb:*
     * goog-remb" both yield their feedback token.
     */
    private static boolean isRtcpFbLineForTokens(String trimmedLine, Set<String> disabledFbTokens) {
        if (disabledFbTokens.isEmpty() || !trimmedLine.startsWith("a=rtcp-fb:")) {
            return false;
        }
        int firstSpace = trimmedLine.indexOf(' ');
        if (firstSpace < 0) {
            return false;
        }
        String rest = trimmedLine.substring(firstSpace + 1).trim();
        int space = rest.indexOf(' ');
        String token = (space >= 0) ? rest.substring(0, space) : rest;
        return disabledFbTokens.contains(token);
    }

}
