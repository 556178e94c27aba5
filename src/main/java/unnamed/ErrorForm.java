/*
 * Shows an error log as a form. Each new ErrorForm adds a numbered entry to the front of text
 * shared by all instances, so the form lists every error since the last OK, newest first. OK
 * clears that text, while NotShow keeps it and calls Base.hideErrors; both return through
 * Base.showPrevious.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import ui.Base;

public final class ErrorForm implements CommandListener {
    private Command ok;
    private Command notShow;
    private static String message = "";
    private static short count = 0;
    private Form form;
    
    public ErrorForm(final String s) {
        // Example: errors A then B give 1: B, a blank line, then 0: A. count grows by one per
        // instance and is never reset.
        ErrorForm.message = new StringBuffer().append(ErrorForm.count).append(": ").append(s).append(" \n").append(" \n").append(ErrorForm.message).toString();
        (this.form = new Form("Error codes")).append(new StringItem("", ErrorForm.message));
        this.ok = new Command("OK", Command.OK, 1);
        this.form.addCommand(this.ok);
        this.notShow = new Command("NotShow", Command.ITEM, 2);
        this.form.addCommand(this.notShow);
        ++ErrorForm.count;
    }
    
    public final Form getForm() {
        // Sets this instance as listener on each call, so the form must be obtained here for its
        // commands to work.
        this.form.setCommandListener(this);
        return this.form;
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.notShow) {
            Base.showPrevious(null, "OK");
            Base.hideErrors();
        }
        if (command == this.ok) {
            ErrorForm.message = "";
            Base.showPrevious(null, "OK");
        }
    }
}
