/*
 * Base for ad actions: it holds the event and an optional listener, and gives subclasses helpers
 * to report status and completion, each skipped when no listener is set.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.content.Context;

import com.obleno.sdk.csapi.adinfo.vo.interactive.ActionEvent;

public abstract class InteractiveAction {

    public abstract void execute(Context c);

    ActionEvent action;

    ActionEventListener listener;

    public InteractiveAction(ActionEvent action){
        this.action = action;
    }

    public ActionEvent getAction() {
        return action;
    }

    void notifyListener(InteractiveAction finishedAction) {
        if(listener != null){
            listener.onActionFinished(finishedAction);
        }
    }


    public void setListener(ActionEventListener listener) {
        this.listener = listener;
    }

    void reportStatus(String status){
        if(listener != null){
            listener.onActionStatus(status, action);
        }
    }

    /**
     * Reports the status and then completion, in that order, for actions that end immediately.
     */
    void finishWithStatus(String status){
        reportStatus(status);
        notifyListener(this);
    }

}
