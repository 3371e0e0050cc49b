// Stand-in for the sign-in service's server recommendation (the service is not served): the
// region whose servers suit the player's locale.
package com.ixtefen.sdk.android.login.model;

public class RecommendedServerInfo {
  public final String region;

  public RecommendedServerInfo(String region) {
    this.region = region;
  }
}
