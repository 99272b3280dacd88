/*
 * Edits the Facebook and Twitter account settings kept in AppManager's settings store. show copies
 * the stored values into a fresh ParamMap for the blip_settings.xml view. The save commands
 * validate the form fields and write them back one key at a time. fb_code asks the platform to
 * open an authorization URL taken from the same settings.
 */
package com.pelvazo.screens;

import uikit.j2me.widgets.controls.CheckBox;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;
import appkit.j2me.base.midlet.MidletHolder;
import com.pelvazo.app.AppManager;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class SocialSettingsScreen extends BaseScreen {

	/**
	 * Rebuilt on every show, so it reflects the store at that moment.
	 */
	private ParamMap settings;
	
	@Override
	public void show() {
	
		settings = new ParamMap();
		
		String prop = AppManager.getSettings().get("facebook.username");
		// Only keys present in the store go into the map, so the view sees missing values as
		// absent rather than as null entries.
		if (prop != null){
			settings.put("facebook.username", prop);
		}
		prop = AppManager.getSettings().get("facebook.password");
		if (prop != null){
			settings.put("facebook.password", prop);
		}
		prop = AppManager.getSettings().get("facebook.uid");
		if (prop != null){
			settings.put("facebook.uid", prop);
		}
		prop = AppManager.getSettings().get("facebook.enabled");
		if (prop != null){
			settings.put("facebook.enabled", prop);
		}	
		
		prop = AppManager.getSettings().get("twitter.username");
		if (prop != null){
			settings.put("twitter.username", prop);
		}
		prop = AppManager.getSettings().get("twitter.password");
		if (prop != null){
			settings.put("twitter.password", prop);
		}
		prop = AppManager.getSettings().get("twitter.enabled");
		if (prop != null){
			settings.put("twitter.enabled", prop);
		}
		
		view = AppManager.loadView("/xml/blip_settings.xml", settings);
		view.display();	
	}

	public boolean handleCommand(Object commandName, Object[] params) {
		if ("fb_code".equals(commandName)){
			try {
				MIDlet m = (MIDlet) MidletHolder.getMidlet();
				// platformRequest returns true when the MIDlet must exit before the request can be
				// served, so only then is the user asked whether to close the app; on false
				// nothing is shown.
				if (m.platformRequest(AppManager.getSettings().get("facebook_auth1.wap.url"))) {
					UiHelper.showAlert(
							UiHelper.getText("browser.launch"), PopupBox.YES | PopupBox.NO, "browser_closeapp", "");
				}
			} catch (ConnectionNotFoundException e) {
				AppManager.repaint();					
				UiHelper.showMessage(
						UiHelper.getText("browser.launch.fail"));
			}
			return false;
			
		} else if ("fb_save".equals(commandName)){
			// Expects exactly email, password, code and the enabled CheckBox in that order; any
			// other count or a null field gets the validation message.
			if (params.length == 4 && params[0] != null && params[1] != null && params[2] != null && params[3] != null) {
				String email = ((String)params[0]).trim();
				String pass = ((String)params[1]).trim();
				String code = ((String)params[2]).trim();
				CheckBox checkbox = (CheckBox)params[3];
				
				// Limits apply after trimming: email and password need at least four characters,
				// the code at least two; for example a code of "7" is rejected.
				if (email.length() < 4 || pass.length() < 4 || code.length() < 2){
					UiHelper.showMessage(UiHelper.getText("fb.validemail_pass_code"));
					return false;
				}	
				
				AppManager.getSettings().set("facebook.username", email, true);
                AppManager.getSettings().set("facebook.password", pass, true);
				AppManager.getSettings().set("facebook.uid", code, true);
				// isChecked()+"" stores the flag as "true" or "false".
				AppManager.getSettings().set("facebook.enabled", checkbox.isChecked()+"", true);
				
				UiHelper.showMessage(
						UiHelper.getText("fb.settings_saved"));
															
			} else {
				UiHelper.showMessage(UiHelper.getText("fb.validemail_pass_code"));
			}
			
		} else if ("twit_save".equals(commandName)){
			// Same pattern with three fields: username, password and the CheckBox.
			if (params.length == 3 && params[0] != null && params[1] != null && params[2] != null) {
				String username = ((String)params[0]).trim();
				String pass = ((String)params[1]).trim();
				CheckBox checkbox = (CheckBox)params[2];
				
				if (username.length() < 4 || pass.length() < 4){
					UiHelper.showMessage(UiHelper.getText("twit.enter_valid_user_pass"));
					return false;
				}	
				
				AppManager.getSettings().set("twitter.username", username, true);
                AppManager.getSettings().set("twitter.password", pass, true);
				AppManager.getSettings().set("twitter.enabled", checkbox.isChecked()+"", true);
				
				UiHelper.showMessage(
						UiHelper.getText("twit.settings_saved"));
															
			} else {
				UiHelper.showMessage(UiHelper.getText("twit.enter_name_pass"));
			}
		} else
			return true;
		
		// Both save branches end here, so fb_save and twit_save return false, as fb_code does;
		// other names return true.
		return false;
	}

}
