package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ui.Base;

/* Main menu and its sub-screens, keyed by mode number. */
public final class ScreenController extends UiController implements CommandListener {

	/**
	 * Set by the constructor, so it holds the most recently created controller.
	 */
	public static ScreenController instance;
	public byte currentPage;
    public short selectedId;
    /**
     * Index of the next stored message to show. It starts at 0 and moves forward one message per
     * return to the main menu.
     */
    private short messageIndex;
    private String title;
    private String text;
    private byte savedCode;
    private byte alertVariant;
    private UiController parent;
    private SelectionResult state;
    
    public ScreenController() {
    	this.messageIndex = 0;
    	this.currentPage = -1;
    	this.state = null;
    	instance = this;
    }

    public final void onModeChanged(byte mode) {
        dispatch(mode, null, null);
    }

    /**
     * Builds the screen for a mode when mode is 0 or more. When mode is -1, it handles an event on
     * the current mode's screen using the state from processEvent. A null state means the event
     * needs no handling here.
     */
    public final void dispatch(byte mode, Command cmd, Displayable displayable) {
    	boolean init = true;
    	if (mode == -1) {
    		init = false;
    		mode = UiController.getMode();
    		state = processEvent((byte)0, cmd, displayable, 0);
            if (state == null) {
            	return;
            }
        } else {
        	setState(mode);
        }
    	
    	try {
            
            // Before the menu is built, a pending message, an exit, or a one-time prompt can each
            // take over the screen and return early.
            if (mode == 0) {
                if (init) {
                    RequestStore.reset();
                    
                    if (showPendingMessageIfAny(mode)) {
                    	return;
                    }
                    
                    if (RecordStorage.hasValue((short)17)) {
                        Base.exit();
                        return;
                    }
                    
                    if (getPreviousMode() == -1) {
                        // Shows the page 21 prompt once while it has no stored value. Resetting
                        // currentPage afterwards lets it be shown again on a later entry.
                        if (openCoded((byte)21, (byte)0, this, (byte)41)) {
                        	return;
                        }
                    	
                        currentPage = -1;
                    }
                    
                    setCurrentDisplayable(new List(TextResources.getText((short)1), List.IMPLICIT));
                    
                    final String lastReport = RequestStore.load();
                    if (lastReport != null) {
                        appendListItemFromPath(new StringBuffer().append(TextResources.getText((short)39)).append(" ").append(lastReport).toString(), 39, "rep");
                    }

                    appendListItemWithImage((short)44, "act");
                    appendListItemWithImage((short)43, "serv");
                    if (TaskQueue.hasItems()) {
                        // The item with key 31 is listed only while TaskQueue has items.
                        appendListItemWithImage((short)31, "up");
                    }

                    appendListItemWithImage((short)7, "com");
                    appendListItemWithImage((short)8, "opt");
                    appendListItemWithImage((short)2, "exit");
                    if (RecordStorage.hasValue((short)26)) {
                        appendListItemFromPath("Debug", 60, "");
                    }
                } else {
                	// handle the selected menu item
                    if (state.selectedKey == 39) {
                        RequestStore.send();
                    }
                    
                    if (state.selectedKey == 44) {
                    	this.dispatch((byte)6, null, null);
                    }
                    
                    if (state.selectedKey == 43) {
                    	this.dispatch((byte)5, null, null);
                    }

                    if (state.selectedKey == 31) {
                    	FlowController2.show();
                    }

                    if (state.selectedKey == 7) {
                        this.dispatch((byte)4, null, null);
                    }

                    if (state.selectedKey == 8) {
                        this.dispatch((byte)1, null, null);
                    }
                    
                    if (state.selectedKey == 2) {
                        if (TaskQueue.hasFirstQueueItems()) {
                            // Leaving asks for confirmation on screen 9 while first-queue items
                            // remain. Otherwise the program exits at once.
                            this.dispatch((byte)9, null, null);
                        } else {
                            Base.exit();
                        }
                    }

                    if (state.selectedKey == 60) {
                        DebugScreen debug = new DebugScreen();
                        debug.navigate((byte)3, null, null);
                    }
                }
                
            }
            
            // Options menu
            if (mode == 1) {
                if (init) {
                    setCurrentDisplayable(new List(TextResources.getText((short)8), List.IMPLICIT));
                    appendListItemWithImage((short)83, "act");
                    appendListItemWithImage((short)43, "serv");
                    addCommandWithType((short)16, 2);
                } else {
                    // Back returns to the main menu and reselects the item that opened this
                    // screen, key 8. Modes 11, 12, 4, 5, 6 and 9 do the same with their own keys.
                    if (state.commandKey == 16) {
                        dispatch((byte)0, null, null);
                        selectItemByCode(8, (byte)0);
                    } else {
                        if (state.selectedKey == 83) {
                            dispatch((byte)12, null, null);
                        }

                        if (state.selectedKey == 43) {
                            dispatch((byte)11, null, null);
                        }
                    }
                }
            }

            // Service list opened from the options menu
            if (mode == 11) {
                if (init) {
                    setCurrentDisplayable(new List(TextResources.getText((short)43), List.IMPLICIT));
                    FlowController.prepareList(this);
                    addCommandWithType((short)16, 2);
                } else {
                    if (state.commandKey == 16) {
                        dispatch((byte)1, null, null);
                        selectItemByCode(43, (byte)1);
                    } else {
                        short value = state.selectedKey;
                        // Cache key is "<id>_0", so selectedKey 5 gives "5_0". Each service builds
                        // its AccountForm once and reuses it afterwards.
                        String key = new StringBuffer().append(value).append("_").append(0).toString();
                        
                        AccountForm screen = null;
                        if (!FlowController.values.containsKey(key)) {
                            screen = new AccountForm(FlowController.values, value);
                            FlowController.values.put(key, screen);
                        } else {
                            screen = (AccountForm)FlowController.values.get(key);
                        }

                        screen.newAccount = true;
                    	screen.dispatch((byte)1, null, null);
                    }

                }
            }

            // Action list opened from the options menu
            if (mode == 12) {
                if (init) {
                    setCurrentDisplayable(new List(TextResources.getText((short)83), List.IMPLICIT));
                    Navigator.showMenu(this);
                    addCommandWithType((short)16, 2);
                } else {
                    if (state.commandKey == 16) {
                        dispatch((byte)1, null, null);
                        selectItemByCode(83, (byte)1);
                    } else {
                        Navigator.openScreen(state.selectedKey);
                    }

                }
            }


            // Information message
            if (mode == 7) {
                if (init) {
                    setCurrentDisplayable(new Form(title));
                    appendItem(new StringItem("", text));
                    addCommandWithType((short)14, 4);
                } else {
                    if (state.commandKey == 14) {
                        resetState();
                        FlowController.showNextItem();
                    }

                }
            }

            // Show Alert mode
            if (mode == 2) {
                if (init) {
                    setCurrentDisplayable(new Form(title));
                    appendItem(new StringItem("", text));

                    // alertVariant chooses the extras on this screen. 1 adds no checkbox, 2 adds a
                    // checkbox that marks the page as seen, and 3 adds a checkbox that drops the
                    // shown message.
                    if (alertVariant == 2) {
                        ChoiceGroup chgGrp = new ChoiceGroup("", Choice.MULTIPLE);
                        chgGrp.append(TextResources.getText((short)34), null);
                        appendItem(chgGrp);
                    }

                    // This must use the same condition as the event branch. Otherwise getItem(1)
                    // would find no ChoiceGroup.
                    if (alertVariant == 3 && !RecordStorage.hasValue((short)17)) {
                        ChoiceGroup chgGrp = new ChoiceGroup("", Choice.MULTIPLE);
                        chgGrp.append(TextResources.getText((short)13), null);
                        appendItem(chgGrp);
                    }

                    addCommandWithType((short)14, 4);
                } else {
                    // Item 0 is the text, so the checkbox is always item 1. The checkboxes are
                    // read on any event, before the command key is tested.
                    if (alertVariant == 2) {
                        ChoiceGroup chgGrp = (ChoiceGroup)getItem(1);
                        if (chgGrp.isSelected(0)) {
                            // Storing "O" under the page id makes its stored string non-empty, so
                            // openPage will not show that prompt again.
                            RecordStorage.saveString(selectedId, "O");
                        }
                    }

                    if (alertVariant == 3 && !RecordStorage.hasValue((short)17)) {
                        ChoiceGroup chgGrp = (ChoiceGroup)getItem(1);
                        if (chgGrp.isSelected(0)) {
                            // Drops the message just shown and steps the index back by one. The
                            // next message is then read at the same index.
                            Messages.remove(selectedId, null, null);
                            --messageIndex;
                        }
                    }

                    if (state.commandKey == 14) {
                        // savedCode and parent are copied first because resetState clears them
                        // before control returns to the caller.
                        byte tmpMode = savedCode;
                        UiController screen = parent;
                        resetState();
                        screen.onModeChanged(tmpMode);
                    }

                }
            }


            // Connection setup mode
            if (mode == 4) {
                if (init) {
                    // Shows the page 20 prompt once while it has no stored value. Confirming it
                    // comes back here through onModeChanged(4).
                    if (openCoded((byte)20, (byte)4, this, (byte)32)) {
                    	return;
                    }
                    
                    currentPage = -1;
                    setCurrentDisplayable(new Form(TextResources.getText((short)7)));
                    appendItem(new StringItem(TextResources.getText((short)40), ""));

                    // Item order matters: 0 is the text, 1 is this choice and 2 is the address
                    // field. The save handler reads items 1 and 2 by position.
                    ChoiceGroup chg = new ChoiceGroup(TextResources.getText((short)26), Choice.POPUP);
                    chg.append(TextResources.getText((short)4), null);
                    chg.append(TextResources.getText((short)27), null);
                    chg.append(TextResources.getText((short)28), null);
                    int typeIndex = RecordStorage.getInt((short)30);
                    // The stored index must be between 0 and 2. Any other value throws, and the
                    // throw is caught and logged below.
                    chg.setSelectedIndex(typeIndex, true);

                    appendItem(chg);
                    appendItem(new TextField(TextResources.getText((short)25), 
                    		RecordStorage.getString((short)14), 255, TextField.ANY));
                    addCommandWithType((short)82, 4);
                    addCommandWithType((short)16, 2);
                } else {
                    if (state.commandKey == 82) {
                        RecordStorage.saveInt((short)30, ((ChoiceGroup)getItem(1)).getSelectedIndex());
                        RecordStorage.saveString((short)14, getTextFieldValue(2));
                        dispatch((byte)10, null, null);
                    }

                    if (state.commandKey == 16) {
                        dispatch((byte)0, null, null);
                        selectItemByCode(7, (byte)0);
                    }

                }
            }

            // Message text entry
            if (mode == 10) {
                if (init) {
                    setCurrentDisplayable(new TextBox(TextResources.getText((short)7), 
                    		RecordStorage.getString((short)28), 8000, TextField.ANY));
                    addCommandWithType((short)30, 4);
                    addCommandWithType((short)16, 2);
                } else {
                    if (state.commandKey == 30) {
                        String feedback = getTextBoxText();
                        // Empty text keeps the user on this screen and shows an alert.
                        if (feedback.length() == 0) {
                        	Base.showAlert(TextResources.getText((short)49));
                            resetSelectionPending();
                            return;
                        }

                        // Payload is "<choice index>\n<field 14>\n<text>". For example, index 1,
                        // "abc" and "hi" give "1\nabc\nhi".
                        Session2.submit((byte)0, Bytes.stringToBytes(
                        		new StringBuffer().append(RecordStorage.getInt((short)30)).append("\n").append(RecordStorage.getString((short)14)).append("\n").append(feedback).toString()), null);
                        byte[] data = Bytes.appendTagged((byte)12, "1", null);
                        Session2.addService((short)0, data, Integer.toString(0));

                        // Mode 8 later reselects menu item 7 from selectedId.
                        selectedId = 7;
                        dispatch((byte)8, null, null);
                    }

                    if (state.commandKey == 16) {
                        dispatch((byte)4, null, null);
                    }

                }
            }

            // Service list with multiple selection
            if (mode == 5) {
                if (init) {
                    setCurrentDisplayable(new List(TextResources.getText((short)43), List.MULTIPLE));
                    FlowController.prepareList(this);
                    addCommandWithType((short)47, 4);
                    addCommand((short)45);
                    addCommand((short)8);
                    // Offers close while a session is open. Otherwise it offers back.
                    if (Session2.isOpen()) {
                        addCommandWithType((short)15, 3);
                    } else {
                        addCommandWithType((short)16, 2);
                    }
                } else {
                    if (state.commandKey == 15) {
                        Session2.reset();
                        dispatch((byte)0, null, null);
                    } else if (state.commandKey == 16) {
                        dispatch((byte)0, null, null);
                        selectItemByCode(43, (byte)0);
                    } else {
                        // A null result means nothing is ticked, and the screen stays with an
                        // alert.
                        short[] ids = getSelectedKeys(state);
                        if (ids == null) {
                            Base.showAlert(TextResources.getText((short)53));
                            resetSelectionPending();
                        } else {
                            if (state.commandKey == 47) {
                                FlowController.start(ids, false);
                            }

                            if (state.commandKey == 45) {
                                // Command 45 only stores the selection and resets the position.
                                // Commands 47 and 8 start the flow right away, differing only in
                                // the flag passed.
                                FlowController.ids = ids;
                                FlowController.position = 0;
                                FlowController.showNextItem();
                            }

                            if (state.commandKey == 8) {
                                FlowController.start(ids, true);
                            }
                        }
                    }

                }
            }

            // Action list
            if (mode == 6) {
                if (init) {
                    setCurrentDisplayable(new List(TextResources.getText((short)44), List.IMPLICIT));
                    Navigator.showMenu(this);
                    if (Session2.isReady()) {
                        addCommandWithType((short)15, 3);
                    } else {
                        addCommandWithType((short)16, 2);
                    }
                } else {
                    if (state.commandKey == 15) {
                        Session2.reset();
                        dispatch((byte)0, null, null);
                    } else if (state.commandKey == 16) {
                        dispatch((byte)0, null, null);
                        selectItemByCode(44, (byte)0);
                    } else {
                        Navigator.openScreenMode(state.selectedKey, (byte)3);
                    }

                }
            }

            // After sending: return to the main menu
            if (mode == 8) {
                if (init) {
                    // Label 52 has '1' replaced by label 57. The prompt is shown only once while
                    // page 25 has no stored value.
                    if (openPage((byte)25, (byte)8, this, Bytes.replaceChar(TextResources.getText((short)52), '1', TextResources.getText((short)57)))) {
                    	return;
                    }

                    currentPage = -1;
                    Session2.enqueue();
                    // Returns to the main menu. Item 39 is selected while a request is active, and
                    // otherwise the item saved in selectedId.
                    if (!RequestStore.isActive()) {
                        dispatch((byte)0, null, null);
                        selectItemByCode(selectedId, (byte)0);
                        // This return skips setCommandListener, which the nested dispatch(0) has
                        // already done.
                        return;
                    } else {
                        dispatch((byte)0, null, null);
                        selectItemByCode(39, (byte)0);
                        return;
                    }
                }

            } 
            // Exit mode
            else if (mode == 9) {
                if (init) {
                    setCurrentDisplayable(new Form(TextResources.getText((short)64)));
                    appendItem(new StringItem("", TextResources.getText((short)67)));
                    addCommandWithType((short)65, 4);
                    addCommandWithType((short)66, 3);
                } else {
                    if (state.commandKey == 65) {
                        Base.exit();
                    }

                    if (state.commandKey == 66) {
                        dispatch((byte)0, null, null);
                        // Cancel returns to the main menu with the exit item, key 2, selected.
                        selectItemByCode(2, (byte)0);
                    }

                }
            } 
            
        	// The listener is attached only when a screen is built, since events reuse the screen
        	// already shown.
        	if (init) {
            setCommandListener(this);
        	}

    	} catch (Throwable e) {
    		// Every failure is logged and swallowed. Event failures add the selected key, index
    		// and command to the mode.
    		Log.error(new StringBuffer().append("PGBP").append(mode).
    				append((init) ? "" : new StringBuffer().append(":").append(state.selectedKey).append(":").append(state.selectedIndex).append(":")
						.append(state.commandKey).toString()).toString(), e);
    	}
    }

    // Shows the next stored message, if there is one.
    private boolean showPendingMessageIfAny(byte mode) {
        // A null or empty result means no message is pending.
        String message = Messages.remove(messageIndex, null, "");
        if (message != null && message.length() > 0) {
            setTitleAndText(TextResources.getText((short)36), message);
            // Keeps the message index so that confirming mode 3 can drop this same message.
            selectedId = messageIndex;
            // The alert returns to this mode, usually the main menu, once it is confirmed.
            setSavedCode(mode, this);
            showAlert((byte)3);
            messageIndex++;
            return true;
        }
        return false;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        dispatch((byte)-1, cmd, displayable);
    }

    /**
     * Clears the alert context. selectedId is reset to -1 as well, so callers must read it before
     * calling this.
     */
    private void resetState() {
        alertVariant = -1;
        savedCode = -1;
        text = "";
        title = "";
        parent = null;
        selectedId = -1;
    }

    public final void setTitleAndText(String title, String text) {
        this.title = title;
        this.text = text;
    }

    /**
     * Stores the alert variant and shows alert screen 2 at once.
     */
    public final void showAlert(byte variant) {
        alertVariant = variant;
        dispatch((byte)2, null, null);
    }

    public final void setSavedCode(byte code, UiController parent) {
        savedCode = code;
        this.parent = parent;
    }

    public final void showInfo(byte code, UiController parent, String message) {
        setTitleAndText(TextResources.getText((short)4), message);
        setSavedCode(code, parent);
        showAlert((byte)1);
    }

    public final boolean openCoded(byte pageId, byte code, UiController parent, byte labelId) {
        return openPage(pageId, code, parent, TextResources.getText(labelId));
    }

    public final boolean openPage(byte pageId, byte code, UiController parent, String message) {
        // The prompt is shown only while the stored string for pageId is empty and the same page
        // was not just shown. Setting currentPage stops the prompt from reopening when the caller
        // re-enters after confirmation.
        if (currentPage != pageId && RecordStorage.getString(pageId).length() == 0) {
            currentPage = pageId;
            setTitleAndText(TextResources.getText((short)35), message);
            setSavedCode(code, parent);
            // Lets the alert's checkbox store its value under this page id.
            selectedId = pageId;
            showAlert((byte)2);
            return true;
        } else {
            return false;
        }
    }
    

}
