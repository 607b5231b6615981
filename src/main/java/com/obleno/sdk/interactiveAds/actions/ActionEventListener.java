/*
 * Callback contract through which actions report intermediate status strings and their completion.
 */
package com.obleno.sdk.interactiveAds.actions;

import com.obleno.sdk.csapi.adinfo.vo.interactive.ActionEvent;

public interface ActionEventListener {
    void onActionStatus(String status, ActionEvent action);
    void onActionFinished(InteractiveAction finishedAction);

}
