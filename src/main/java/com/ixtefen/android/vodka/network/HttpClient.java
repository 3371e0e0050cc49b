/*
 * Performs the major login. It builds a protobuf login request from the config, the user id and a
 * fixed set of device descriptors, encrypts it and posts it to the configured server URL. A
 * successful response body is decrypted, parsed, fed into this client's netConfigs instance, and
 * its voice service address is split into host and port. Results that get as far as an HTTP
 * response carry an error code, a message, the HTTP status and the elapsed time. Any exception is
 * turned into a MAJOR_LOGIN_FAILED result that carries only a code and a message.
 */
package com.ixtefen.android.vodka.network;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.LoginResponseResult;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.utils.EncryptionUtil;
import com.ixtefen.android.vodka.utils.LogSanitizer;
import com.ixtefen.android.vodka.utils.SystemInfoUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import protocommon.Common.SDK.EParamFilterType;
import protocommon.Common.SDK.ParamFilterValue;

import protohttp.Http.CSMajorLoginReq;
import protohttp.Http.CSMajorLoginResp;

import timber.log.Timber;

/**
 * Handles HTTP requests to the major server.
 */
public class HttpClient {

    private static final String HEADER_X_GA = "X-GA";
    private static final String HEADER_X_GA_VALUE = "v1 1";

    /**
     * Supplies the app key, app secret, server id, region and server URL for every login.
     */
    private final VodkaConfig config;
    private final String sdkVersion;
    /**
     * Created once per client and handed to callers inside LoginResponseData, so each later
     * successful login updates the same object those callers already hold.
     */
    private final VodkaNetConfigs netConfigs = new VodkaNetConfigs();

    public HttpClient(VodkaConfig config, String sdkVersion) {
        this.config = config;
        this.sdkVersion = sdkVersion;
    }

    /**
     * Performs major login request to the server.
     *
     * @param userId User ID
     * @return LoginResponseResult containing error code, message, and response data
     */
    public LoginResponseResult majorLogin(String userId) {
        String region = config.getRegion();
        try {
            CSMajorLoginReq.Builder requestBuilder = CSMajorLoginReq.newBuilder();
            requestBuilder.setAppKey(config.getAppKey());
            requestBuilder.setAppSecret(config.getAppSecret());
            requestBuilder.setServerId(config.getServerId());
            requestBuilder.setAccountId(userId);
            requestBuilder.setRegion(region);
            // Device and SDK descriptors travel as typed filter values alongside the credentials.
            requestBuilder.addAllFilterValues(createParamFilterValueList());

            CSMajorLoginReq request = requestBuilder.build();
            // The app secret passes through redact before it is logged.
            Timber.d(
                    "MajorLogin Request: appKey=%s, appSecret=%s, accountId=%s, region=%s, serverId=%d, "
                            + "filterValueCount=%d",
                    request.getAppKey(),
                    LogSanitizer.redact(request.getAppSecret()),
                    request.getAccountId(),
                    request.getRegion(),
                    request.getServerId(),
                    request.getFilterValuesCount());

            // Encrypt request data
            byte[] encryptedData = EncryptionUtil.encrypt(request.toByteArray());
            // Sent as an octet stream because the body is the encrypted protobuf bytes.
            RequestBody body =
                    RequestBody.create(encryptedData, MediaType.parse("application/octet-stream"));

            // Build HTTP request
            Request httpRequest =
                    new Request.Builder()
                            .url(config.getServerUrl())
                            .header(HEADER_X_GA, HEADER_X_GA_VALUE)
                            .post(body)
                            .build();

            // Timing starts just before the call, so the elapsed time includes the network round
            // trip plus decryption and parsing.
            long startTime = System.currentTimeMillis();
            try (Response response = HttpWrapper.execute(httpRequest)) {
                Timber.d("MajorLogin Response: %s", LogSanitizer.redactSensitiveLog(response.toString()));

                if (response.isSuccessful()) {
                    // Parse response
                    if (response.body() == null) {
                        // A 2xx response with no body is still reported as a login failure.
                        long endTime = System.currentTimeMillis();
                        return new LoginResponseResult(
                                ErrorCode.MAJOR_LOGIN_FAILED,
                                "Response body is null",
                                null,
                                response.code(),
                                endTime - startTime);
                    }

                    // A decryption or parse failure throws to the outer catch, which returns
                    // MAJOR_LOGIN_FAILED without an HTTP code.
                    byte[] responseData = EncryptionUtil.decrypt(response.body().bytes());
                    CSMajorLoginResp majorLoginResp = CSMajorLoginResp.parseFrom(responseData);

                    Timber.d(
                            "MajorLogin Success: token=%s, voiceServiceAddress=%s, serverTimestamp=%d, valueCount=%d",
                            LogSanitizer.redact(majorLoginResp.getToken()),
                            LogSanitizer.redactSensitiveLog(majorLoginResp.getVoiceServiceAddress()),
                            majorLoginResp.getServerTimestamp(),
                            majorLoginResp.getValuesCount());

                    // This update happens before the address check, so netConfigs reflects this
                    // response even when that check then rejects it.
                    netConfigs.updateData(majorLoginResp);

                    // Build response result
                    String[] serverAddrInfo = majorLoginResp.getVoiceServiceAddress().split(":");
                    // The address must split into exactly two parts; "host:5000" gives host and
                    // "5000", while a value with no colon or with extra colons is rejected.
                    if (serverAddrInfo.length != 2) {
                        long endTime = System.currentTimeMillis();
                        return new LoginResponseResult(
                                ErrorCode.INVALID_PARAMETER,
                                "Invalid server address format. Expected format: <IP>:<Port>",
                                null,
                                response.code(),
                                endTime - startTime);
                    }

                    String token = majorLoginResp.getToken();
                    String serverAddr = serverAddrInfo[0];
                    // A non-numeric port throws NumberFormatException, which the outer catch turns
                    // into MAJOR_LOGIN_FAILED.
                    int serverPort = Integer.parseInt(serverAddrInfo[1]);

                    Timber.i(
                            "Vodka init successful, signaling service address: %s, port: %d",
                            LogSanitizer.redactSensitiveLog(serverAddr), serverPort);
                    Timber.d("Vodka init net configs: %s", LogSanitizer.redactSensitiveLog(netConfigs.toString()));

                    long endTime = System.currentTimeMillis();
                    return new LoginResponseResult(
                            ErrorCode.SUCCESS,
                            "suc",
                            new LoginResponseData(serverAddr, serverPort, token, netConfigs),
                            response.code(),
                            endTime - startTime);
                } else {
                    long endTime = System.currentTimeMillis();
                    // Any non-2xx status maps to INVALID_PARAMETER; for example 403 with message
                    // "Forbidden" gives "Request failed: 403 - Forbidden".
                    return new LoginResponseResult(
                            ErrorCode.INVALID_PARAMETER,
                            "Request failed: " + response.code() + " - " + response.message(),
                            null,
                            response.code(),
                            endTime - startTime);
                }
            }
        } catch (Exception e) {
            Timber.e("MajorLogin request failed: %s", redactedExceptionMessage(e));
            // Uses the two-argument result, so no HTTP code or duration is attached, and the
            // message may be null.
            return new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, e.getLocalizedMessage());
        }
    }

    /** Creates list of parameter filter values for the major login request. */
    private List<ParamFilterValue> createParamFilterValueList() {
        // Builds nine entries in a fixed order; the region is read from the config again here
        // rather than reusing majorLogin's local copy.
        List<ParamFilterValue> valueList = new ArrayList<>();

        valueList.add(
                createParamFilterValue(
                        EParamFilterType.EParamFilterType_REGION, config.getRegion()));
        valueList.add(
                createParamFilterValue(
                        EParamFilterType.EParamFilterType_SYSTEM_VERSION,
                        SystemInfoUtils.getAndroidVersion()));
        valueList.add(
                createParamFilterValue(
                        EParamFilterType.EParamFilterType_CPU_ARC,
                        SystemInfoUtils.getCpuArchitecture()));
        valueList.add(
                createParamFilterValue(
                        EParamFilterType.EParamFilterType_CPU_CHIP, SystemInfoUtils.getCpuModel()));
        valueList.add(
                createParamFilterValue(
                        EParamFilterType.EParamFilterType_PHONE_COMPANY,
                        SystemInfoUtils.getPhoneManufacturer()));
        valueList.add(
                createParamFilterValue(
                        EParamFilterType.EParamFilterType_PHONE_MODEL,
                        SystemInfoUtils.getPhoneModel()));
        // Spaces in the device identifier become underscores, so "ab cd" is sent as "ab_cd".
        valueList.add(
                createParamFilterValue(
                        EParamFilterType.EParamFilterType_DEVICE_ID,
                        SystemInfoUtils.getDeviceIdentifier().replace(' ', '_')));
        valueList.add(
                createParamFilterValue(
                        EParamFilterType.EParamFilterType_SDK_VERSION, sdkVersion));
        valueList.add(
                createParamFilterValue(
                        EParamFilterType.EParamFilterType_SDK_PLATFORM,
                        SystemInfoUtils.getPlatform()));

        return valueList;
    }

    /** Creates a ParamFilterValue with the given type and value. */
    private ParamFilterValue createParamFilterValue(EParamFilterType type, String value) {
        // Each entry pairs one filter type with its string value.
        return ParamFilterValue.newBuilder().setParamFilterType(type).setValue(value).build();
    }

    /**
     * Same formatting as in EventReporter: the simple class name, plus the redacted message when
     * it is not null.
     */
    private static String redactedExceptionMessage(Exception e) {
        String message = e.getLocalizedMessage();
        if (message == null) {
            return e.getClass().getSimpleName();
        }
        return e.getClass().getSimpleName() + ": " + LogSanitizer.redactSensitiveLog(message);
    }
}
