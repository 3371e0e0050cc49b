/*
 * Bridges the game's request for an announcement list into AnnouncementManager and reports every
 * callback back to Unity as a message. The integer type from the game is matched against the
 * AnnouncementType values. Each lifecycle event is forwarded with an empty success result. The
 * final result carries either the list or the error code and message.
 */
package com.ixtefen.gmsdkunity;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.announcement.AnnouncementListCallback;
import com.ixtefen.sdk.android.announcement.AnnouncementManager;
import com.ixtefen.sdk.android.announcement.model.AnnouncementList;
import com.ixtefen.sdk.android.announcement.model.AnnouncementType;

/**
 * The announcement flow for the game: each event of a request reaches it through
 * SdkUnity.sendToGame under its MsgType tag, the outcome as OnAnnouncementRequestFinished.
 */
public class AnnouncementDelegate {

  /**
   * The final message's body: resultCode and message from the base, plus the list when the request
   * succeeded.
   */
  public static class AnnouncementRequestResult extends BaseResult {
    public AnnouncementList data;
  }

  /** @param announcementType an AnnouncementType value: 0 navigable, 1 independent, 2 splash */
  public void showAnnouncementList(int serverId, String region, String language, int announcementType) {
    SdkUnity.log("showAnnouncementList() called with: serverId = [" + serverId + "], region = [" + region
        + "], language = [" + language + "], announcementType = [" + announcementType + "]");
    AnnouncementType type = null;
    // Scans all constants and keeps the last one whose value matches; with no match, type stays
    // null.
    for (AnnouncementType candidate : AnnouncementType.values()) {
      if (candidate.getValue() == announcementType) {
        type = candidate;
      }
    }
    AnnouncementManager.INSTANCE.showAnnouncementList(
        SdkUnity.getGameActivity(), serverId, region, language, type,
        new AnnouncementListCallback() {
          @Override
          public void onStartRequestAnnouncementList() {
            SdkUnity.sendToGame(MsgType.OnStartRequestAnnouncementsList, new BaseResult());
          }

          @Override
          public void onRequestCancelled() {
            SdkUnity.sendToGame(MsgType.OnRequestAnnouncementCancelled, new BaseResult());
          }

          @Override
          public void onDialogShown() {
            SdkUnity.sendToGame(MsgType.OnAnnouncementDialogShown, new BaseResult());
          }

          @Override
          public void onDialogClosed() {
            SdkUnity.sendToGame(MsgType.OnAnnouncementDialogClosed, new BaseResult());
          }

          @Override
          public boolean shouldOverrideUrlLoading(String url) {
            // Always answers false, so the game is never consulted about links opened in the
            // dialog.
            return false;
          }

          @Override
          public void onResult(Result<AnnouncementList> result) {
            AnnouncementRequestResult requestResult = new AnnouncementRequestResult();
            // A failed result is never unwrapped, since unwrap would throw; its error fills
            // resultCode and message instead, leaving data null.
            if (result.isSuccess()) {
              requestResult.data = result.unwrap();
            } else {
              requestResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnAnnouncementRequestFinished, requestResult);
          }
        });
  }
}
