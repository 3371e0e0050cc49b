// Stand-in for the sign-in service's session states (the service is not served): a login goes
// CREATED, OPENING, then OPENED or OPEN_FAILED; a logout leaves the session CLOSED.
package com.ixtefen.sdk.android.login.model;

public enum LoginSessionStatus {
  CREATED,
  OPENING,
  OPENED,
  OPEN_FAILED,
  CLOSED
}
