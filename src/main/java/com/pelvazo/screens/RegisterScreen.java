/*
 * Collects the registration fields, checks them locally, and runs a RegisterUserTask in the
 * background with this screen as its listener. A wait popup is shown before the task starts, and
 * onEvent closes it when the task reports a result.
 */
package com.pelvazo.screens;

import appkit.j2me.base.tasks.TaskListener;
import appkit.j2me.base.tasks.TaskEvent;
import appkit.j2me.base.tasks.TaskRunner;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;
import com.pelvazo.app.AppManager;
import com.pelvazo.remote.RegisterUserTask;

/**
 * Registration form; submits a new account and reports the outcome.
 */
public final class RegisterScreen extends BaseScreen implements TaskListener {

	private PopupBox waitDialog;
	
	@Override
	public void show() {
		view = AppManager.loadView("register.xml", (ParamMap) null);
	
		view.display(); 

	}

	public boolean handleCommand(Object commandName, Object[] params) {
		if ("submit".equals(commandName)) {
			// Fields arrive by position: 0, 1 and 3 need at least four characters, and 2 must
			// equal 1; for example a first field of "abc" fails with enter_valid_username.
			if (params[0] == null || params[1] == null || params[2] == null || params[3] == null) {
				UiHelper.showMessage(UiHelper.getText("fillout_all_fields"));
			} else if (((String) params[0]).length() < 4) {
				UiHelper.showMessage(UiHelper.getText("enter_valid_username"));
			} else if (((String) params[1]).length() < 4) {
				UiHelper.showMessage(UiHelper.getText("enter_valid_password"));
			} else if (((String) params[3]).length() < 4) {
				UiHelper.showMessage(UiHelper.getText("enter_valid_email"));
			} else if (!((String) params[1]).equals(params[2])) {
				UiHelper.showMessage(UiHelper.getText("password_dont_match"));
			} else {				
				waitDialog = UiHelper.showPopup(null, 
						-1, UiHelper.getText("registration.wait"), null, null, null, 
						null, null);
				
				// params[2] is passed where params[1] could be, since the two are equal by this
				// point.
				RegisterUserTask task = new RegisterUserTask((String) params[0], (String) params[3], (String) params[2]);
				TaskRunner.run(task, this);
			}
			
			// Returns false whether or not validation passed, so submit is always consumed here.
			return false;		
		} else {
			return true;
		}
		
	}

	public void onEvent(TaskEvent e) {
		// Event types not listed leave the wait popup open.
		switch (e.getType()) {
		case 100: {
			// registration succeeded
			waitDialog.close();
			AppManager.repaint();
			UiHelper.showAlert(UiHelper.getText("welcome.to.pelvazo"), PopupBox.OK,
					"home", null);
			break;
		}
		case 200: {
			// the server reported an error
			waitDialog.close();
			AppManager.repaint();
			UiHelper.showMessage(e.getError()
					.getMessage());
			AppManager.repaint();
			break;					
		}
		// Both types get the same generic failure message rather than the error text.
		case 300:
		case 400: {
			waitDialog.close();
			UiHelper.showMessage(UiHelper.getText("registration.failed"));
			AppManager.repaint();
			break;
		}
	
		}
		
	}
	
}
