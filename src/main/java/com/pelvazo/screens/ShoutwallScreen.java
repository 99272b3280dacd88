/*
 * Shows the posts for one track and lets the user add one. show() displays shoutwall.xml over the
 * results model and starts a ShoutwallTask, and onEvent appends each returned record to that model
 * under "results". newpost opens a popup naming the artist and track, and submit sends the text
 * with a ShoutwallPoster. On a successful post, a local record with the handle "Anonymous" is
 * appended so the new text shows without a reload. pendingMessage carries the text from submit to
 * that event, and every event ends with a screen refresh.
 */
package com.pelvazo.screens;

import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;

import com.pelvazo.app.AppManager;
import com.pelvazo.model.RecordBinding;
import com.pelvazo.media.Track;
import com.pelvazo.remote.ShoutwallPoster;
import com.pelvazo.remote.ShoutwallTask;
import appkit.j2me.base.tasks.ResultRecord;
import appkit.j2me.base.tasks.TaskEvent;
import appkit.j2me.base.tasks.TaskListener;
import appkit.j2me.base.tasks.TaskRunner;

/**
 * Shoutwall screen
 */
public final class ShoutwallScreen extends BaseScreen implements TaskListener {
    /** Selected track */
    private Track track;
    
    /** The posts from other users */
    private ParamMap results;

    /** The new post popup */
    private PopupBox popup3;
    
    /** The post that is currently pending */
    private String pendingMessage;
    
    /**
     * The results model is made here, before show(), because the view is loaded on it and the task
     * results are added to this same instance.
     */
    public ShoutwallScreen(Track track) {
        this.track = track;
        this.results = new ParamMap();
    }
    
    public final void show() {
        view = AppManager.loadScreen("shoutwall.xml", results);
        view.display();
        
        // The task starts after the view is displayed, so the list fills in later through onEvent.
        TaskRunner.execute(new ShoutwallTask(track), this);
    }

    public final boolean handleCommand(Object command, Object[] data) {
        if("newpost".equals(command)) {
            ParamMap model = new ParamMap();
            model.setValue("artist.name", track.artist);
            model.setValue("track.name", track.title);
            
            popup3 = UiHelper.showPopup("", -1,
                    UiHelper.loadWidget("shoutwall_post_pop.xml", model), null, null,
                    "cancel", null, null);
            AppManager.refreshScreen();
            
            return false;
        }
        
        if("submit".equals(command)) {
            // Empty or all-space text keeps the popup open and shows a hint. A second submit
            // before the first post completes replaces pendingMessage, so the local record uses
            // the latest text.
            pendingMessage = (String) data[0];
            
            if(pendingMessage == null || pendingMessage.trim().length() == 0) {
                UiHelper.showMessage(UiHelper.getMessage("enter_something_shoutwall"));
                return false;
            }
            
            if (popup3 != null)
                popup3.close();
            
            ShoutwallPoster poster = new ShoutwallPoster(track, pendingMessage);
            
            TaskRunner.execute(poster, this);
            return false;
        }
        
        return true;
    }
    
    public final void onEvent(TaskEvent event) {
        // Events from tasks of any other type only trigger the refresh at the end.
        if(event.getTask() instanceof ShoutwallTask) {
            switch(event.getCode()) {
                case 100:
                    // A null or empty list shows the first-post message and adds nothing.
                    ShoutwallTask task = (ShoutwallTask) event.getTask();
                    ResultRecord[] songs = task.getSongs();
                    
                    if(songs == null || songs.length == 0) {
                        UiHelper.showMessage(UiHelper.getMessage("shoutwall_firstpost"));
                        break;
                    }
                    
                    for(int i = 0; i < songs.length; i++) {
                        results.addItem("results", new RecordBinding(songs[i]));
                    }
                    break;
                // Codes 200, 300, 600 and 700 are handled the same way for both tasks.
                case 200:
                    AppManager.handleTaskEvent(event);
                    break;
                case 300:
                    UiHelper.showMessage(UiHelper.getMessage("timeout.alert"));
                    break;
                case 600:
                    AppManager.showLoading();
                    break;
                case 700:
                    AppManager.hideLoading();
                    break;
            }
        }
        else if(event.getTask() instanceof ShoutwallPoster) {
            switch(event.getCode()) {
                case 100:
                    ShoutwallPoster task = (ShoutwallPoster) event.getTask();
                    // Only a posted message is added locally and clears pendingMessage; on failure
                    // the text is kept.
                    if(task.isPosted()) {
                        ResultRecord anonShout = new ResultRecord();
                        anonShout.put("handle", "Anonymous");
                        anonShout.put("message_text", pendingMessage);
                        results.addItem("results", new RecordBinding(anonShout));
                        pendingMessage = null;
                        UiHelper.showMessage(UiHelper.getMessage("message_posted"));
                    }
                    else {
                        UiHelper.showMessage(UiHelper.getMessage("message_not_posted"));
                    }
                    break;
                case 200:
                    AppManager.handleTaskEvent(event);
                    break;
                case 300:
                    UiHelper.showMessage(UiHelper.getMessage("timeout.alert"));
                    break;
                case 600:
                    AppManager.showLoading();
                    break;
                case 700:
                    AppManager.hideLoading();
                    break;
            }
        }

        // Re-focuses the screen back
        AppManager.refreshScreen();
    }
}
