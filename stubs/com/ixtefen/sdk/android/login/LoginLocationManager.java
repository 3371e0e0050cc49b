// Stand-in for the sign-in service's location manager (the service is not served): recommends the
// region whose servers suit the given locale's country, or the default region for a country with
// no servers of its own; a locale without a country is refused.
package com.ixtefen.sdk.android.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.login.model.RecommendedServerInfo;
import com.ixtefen.sdk.android.model.CommonError;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LoginLocationManager {
  /** Regions with servers; the first is the default. */
  private static final List<String> REGIONS = Arrays.asList("SG", "TW", "TH", "VN", "ID", "BR");

  public static void getRecommendedServer(
      Context context, Locale locale, Callback<RecommendedServerInfo> callback) {
    String country = locale.getCountry();
    Result<RecommendedServerInfo> result =
        country.isEmpty()
            ? new Result.Failure<>(CommonError.INVALID_PARAMETERS)
            : new Result.Success<>(
                new RecommendedServerInfo(REGIONS.contains(country) ? country : REGIONS.get(0)));
    new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
  }
}
