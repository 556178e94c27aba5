/*
 * Drives one screen at a time through static state: the current displayable, a mode byte, and
 * parallel vectors that map each command and list entry to a numeric key stored as a decimal
 * string. Callers set the mode with setState, which clears that state, then set the displayable,
 * add commands and items, and call setCommandListener, which shows the screen and turns on
 * listening. Events then go to processEvent, which turns the chosen command or entries back into
 * keys. It latches handled, so only the first result counts until resetSelectionPending or the
 * next mode change.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ui.Base;

public class UiController {
    /**
     * Created on first use by appendListItemFromPath and never cleared by reset.
     */
    private static Hashtable imageCache = null;
    private static byte mode;
    /**
     * Mode in effect before the last setState; -1 until the first change.
     */
    private static byte previousMode = -1;
    private static Displayable current;
    /**
     * Set once processEvent returns a result; later events get null until it is cleared.
     */
    private static boolean handled;
    /**
     * True only after setCommandListener. reset turns it off, so each new screen needs that call
     * again.
     */
    private static boolean listening;
    /**
     * Keys for list entries, kept in the same order as the entries on current.
     */
    private static Vector itemKeys;
    /**
     * commandKeys and commands are parallel: index i of one matches index i of the other.
     */
    private static Vector commandKeys;
    private static Vector commands;
    /**
     * Priority for the next Command, counting up from 0 so earlier commands rank higher; reset
     * returns it to 0.
     */
    private static byte commandPriority;
    
    public UiController() {
        // Constructing an instance clears all shared static state.
        reset();
    }
    
    public static byte getMode() {
        return UiController.mode;
    }
    
    /**
     * When current is not null it must be a TextBox, or the cast throws.
     */
    public static String getTextBoxText() {
        if (UiController.current != null) {
            return ((TextBox)UiController.current).getString();
        }
        return "";
    }
    
    public static Displayable getCurrentDisplayable() {
        return UiController.current;
    }
    
    /**
     * Clears the screen state but keeps previousMode and imageCache.
     */
    private static void reset() {
        UiController.mode = -1;
        UiController.current = null;
        UiController.listening = false;
        UiController.handled = false;
        UiController.commands = null;
        UiController.commandKeys = null;
        UiController.itemKeys = null;
        UiController.commandPriority = 0;
    }
    
    public static void appendItem(final Item item) {
        if (UiController.current instanceof Form) {
            ((Form)UiController.current).append(item);
        }
    }
    
    public static int getIntItem(final int n) {
        // Parses item n's text with Bytes.parseIntOrDefault. A missing item, or one that is not a
        // TextField, gives an empty string to parse.
        return Bytes.parseIntOrDefault(getTextFieldValue(n));
    }
    
    public static String getTextFieldValue(final int n) {
        if (UiController.current instanceof Form && ((Form)UiController.current).size() > n && ((Form)UiController.current).get(n) instanceof TextField) {
            return ((TextField)((Form)UiController.current).get(n)).getString();
        }
        return "";
    }
    
    public static Item getItem(final int n) {
        if (UiController.current instanceof Form && ((Form)UiController.current).size() > n) {
            return ((Form)UiController.current).get(n);
        }
        return null;
    }
    
    public static void setCommandListener(final CommandListener commandListener) {
        // Shows current before attaching the listener. current must not be null, or this throws.
        Base.setCurrent(UiController.current);
        UiController.current.setCommandListener(commandListener);
        UiController.listening = true;
    }
    
    public static void setCurrentDisplayable(Displayable d) {
        UiController.current = d;
    }
    
    public static void setState(final byte b) {
        processEvent((byte)2, null, null, b);
    }
    
    public static byte getPreviousMode() {
        return UiController.previousMode;
    }
    
    public static void addCommand(final short n) {
        addCommand(n, Command.ITEM, false);
    }
    
    public static void registerHiddenCommand(final short n) {
        addCommand(n, Command.ITEM, true);
    }
    
    public static void addCommandWithType(final short n, final int n2) {
        addCommand(n, n2, false);
    }
    
    /**
     * A hidden command is recorded in both vectors, so findCommand and removeCommand can reach it,
     * but it is not added to current. The type passes through DeviceInfo.adjustCommandType first.
     * Nothing happens when no displayable is current.
     */
    private static void addCommand(final short n, int b, final boolean b2) {
        try {
            if (UiController.current == null) {
                return;
            }
            final Command command = new Command(TextResources.getText(n), DeviceInfo.adjustCommandType(b), UiController.commandPriority++);
            if (!b2) {
                UiController.current.addCommand(command);
            }
            if (UiController.commandKeys == null) {
                UiController.commandKeys = new Vector();
            }
            UiController.commandKeys.addElement(Integer.toString(n));
            if (UiController.commands == null) {
                UiController.commands = new Vector();
            }
            UiController.commands.addElement(command);
            
        }
        catch (Throwable t) {
            Log.error("UICI", t);
        }
    }
    
    /**
     * Here n serves as both the Command type and the recorded key, and the type is not adjusted
     * per vendor. A value that is not a valid Command type throws in the constructor and is
     * logged.
     */
    public static void addLabeledCommand(final String s, final short n) {
        try {
            if (UiController.current == null) {
                return;
            }
            final Command command = new Command(s, n, UiController.commandPriority++);
            UiController.current.addCommand(command);
            if (UiController.commandKeys == null) {
                UiController.commandKeys = new Vector();
            }
            UiController.commandKeys.addElement(Integer.toString(n));
            if (UiController.commands == null) {
                UiController.commands = new Vector();
            }
            UiController.commands.addElement(command);
        }
        catch (Throwable t) {
            Log.error("UICI2", t);
        }
    }
    
    /**
     * Linear search for the first entry whose key equals n, so with duplicate keys the earliest
     * command wins. Returns null when nothing matches or nothing has been added.
     */
    public static Command findCommand(final short n) {
        final Vector commands = UiController.commands;
        final Vector commandKeys = UiController.commandKeys;
        if (commands != null && commandKeys != null) {
            short n2 = 0;
            while (n2 < commands.size() && n != Bytes.parseIntOrDefault((String)commandKeys.elementAt(n2))) {
                ++n2;
            }
            if (n2 < commandKeys.size()) {
                return (Command)commands.elementAt(n2);
            }
        }
        return null;
    }
    
    public static void removeCommand(final short n) {
        // Passes current as the displayable so processEvent takes its removal branch. An unknown
        // key changes nothing.
        processEvent((byte)1, null, UiController.current, n);
    }
    
    public static void appendListItem(final short n) {
        appendImageListItem(TextResources.getText(n), n, null);
    }
    
    public static void appendListItemWithImage(final short n, final String s) {
        appendListItemFromPath(TextResources.getText(n), n, s);
    }
    
    /**
     * Images are cached by name for the life of the class and never evicted; a missing one is
     * looked for again next time.
     */
    public static void appendListItemFromPath(final String s, final int n, final String s2) {
        Image image = null;
        if (s2 != null && s2.length() > 0) {
            if (UiController.imageCache == null) {
                UiController.imageCache = new Hashtable();
            }
            if (UiController.imageCache.containsKey(s2)) {
                image = (Image)UiController.imageCache.get(s2);
            } else {
                image = Bytes.loadImage(s2);
                if (image != null) UiController.imageCache.put(s2, image);
            }
        }
        appendImageListItem(s, n, image);
    }
    
    public static void appendTextItem(final String s, final short n) {
        appendImageListItem(s, n, null);
    }
    
    /**
     * Acts only on a List. Each entry's key is appended with the entry, so entry i maps to element
     * i of itemKeys.
     */
    public static void appendImageListItem(final String s, final int n, final Image image) {
        if (UiController.current instanceof List) {
            ((List)UiController.current).append(s, image);
            if (UiController.itemKeys == null) {
                UiController.itemKeys = new Vector();
            }
            UiController.itemKeys.addElement(Integer.toString(n));
        }
    }
    
    /**
     * Inserts at the top of both the list and itemKeys, which keeps their indexes aligned.
     */
    public static void insertListItem(final String s, final short n) {
        if (UiController.current instanceof List) {
            ((List)UiController.current).insert(0, s, null);
            if (UiController.itemKeys == null) {
                UiController.itemKeys = new Vector();
            }
            UiController.itemKeys.insertElementAt(Integer.toString(n), 0);
        }
    }
    
    /**
     * Event type 2 switches mode, and type 1 removes command n. Otherwise it reports the selected
     * command and list entries. After one result, later events are ignored until resetSelectionPending or a
     * mode change.
     */
    public static synchronized SelectionResult processEvent(byte b, final Command command, final Displayable displayable, final int n) {
        try {
            // Mode change: remember the previous mode and start over
            if (b == 2) {
                // The call goes on after the mode switch, but reset has turned listening off, so
                // it returns null.
                UiController.previousMode = UiController.mode;
                reset();
                UiController.mode = (byte)n;
            }
            
            // Remove the command registered under key n
            if (b == 1 && displayable == UiController.current) {
                // n2 starts at the size, which means not found, and setting i past the end stops
                // the loop at the first match. If no command was ever added, commands is null and
                // the throw is logged.
                short n2 = (short)UiController.commands.size();
                for (int i = 0; i < UiController.commands.size(); ++i) {
                    if (n == Bytes.parseIntOrDefault((String)UiController.commandKeys.elementAt(i))) {
                        n2 = (short)i;
                        i = UiController.commands.size() + 1;
                    }
                }
                if (n2 < UiController.commandKeys.size()) {
                    UiController.current.removeCommand((Command)UiController.commands.elementAt(n2));
                    UiController.commandKeys.removeElementAt(n2);
                    UiController.commands.removeElementAt(n2);
                }
                return null;
            }
            // Nothing more is reported once a result has been given, or when the event comes from
            // another displayable.
            if (UiController.handled || displayable != UiController.current) {
                return null;
            }
            
            SelectionResult selectionResult = null;

            // Handle command selection
            if (UiController.listening && command != null && displayable != null && UiController.commandKeys != null && UiController.commands != null) {
                // Commands are matched by identity, and the key at the same index becomes
                // commandKey.
                short n3 = (short)UiController.commands.size();
                for (int n4 = 0; n4 < UiController.commands.size(); ++n4) {
                    if (command == UiController.commands.elementAt(n4)) {
                        n3 = (short)n4;
                        n4 = UiController.commands.size() + 1;
                    }
                }
                if (n3 < UiController.commandKeys.size()) {
                    (selectionResult = new SelectionResult()).commandKey = (short)Bytes.parseIntOrDefault((String)UiController.commandKeys.elementAt(n3));
                    UiController.handled = true;
                }
            }
            
            // Handle list selection
            if (UiController.listening && displayable instanceof List && displayable != null && ((List)displayable).size() > 0) {
                short selectedIndex;
                // getSelectedIndex returns -1 for a MULTIPLE list, so that case reads the
                // selection flags instead.
                if ((selectedIndex = (short)((List)displayable).getSelectedIndex()) != -1) {
                    if (selectedIndex >= 0 && selectedIndex < ((List)displayable).size()) {
                        if (selectionResult == null) {
                            selectionResult = new SelectionResult();
                        }
                        selectionResult.selectedIndex = selectedIndex;
                        selectionResult.selectedItemKey = Bytes.parseIntOrDefault((String)UiController.itemKeys.elementAt(selectedIndex));
                        selectionResult.selectedKey = (short)selectionResult.selectedItemKey;
                        UiController.handled = true;
                    }
                } else {
                    // Example: entries with keys 5, 7 and 9 and flags true, false, true give
                    // selectedKeys 5 and 9. When no flag is set, nothing is latched.
                    final boolean[] array = new boolean[((List)displayable).size()];
                    final short n5;
                    if ((n5 = (short)((List)displayable).getSelectedFlags(array)) != 0) {
                        if (selectionResult == null) {
                            selectionResult = new SelectionResult();
                        }
                        selectionResult.selectedKeys = new short[n5];
                        short n6 = 0;
                        for (short n7 = 0; n7 < ((List)displayable).size(); ++n7) {
                            if (array[n7]) {
                                selectionResult.selectedKeys[n6] = (short)Bytes.parseIntOrDefault((String)UiController.itemKeys.elementAt(n7));
                                ++n6;
                            }
                        }
                        UiController.handled = true;
                    }
                }
            }
            return selectionResult;
        }
        catch (Throwable t) {
            Log.error("UIAP", t);
            return null;
        }
    }
    
    public static void resetSelectionPending() {
        // Must be called before the next event is accepted after a result, unless setState runs
        // first.
        UiController.handled = false;
    }
    
    public void onModeChanged(final byte b) {
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
    }
    
    public static void selectItemByCode(final int n, final byte b) {
        try {
            // Acts only while mode equals b and current is a List. It selects the first entry
            // whose key is n, and an unknown key changes nothing.
            if (UiController.mode == b && UiController.current instanceof List && UiController.itemKeys != null) {
                short n2 = (short)UiController.itemKeys.size();
                for (int i = 0; i < UiController.itemKeys.size(); ++i) {
                    if (Bytes.parseIntOrDefault((String)UiController.itemKeys.elementAt(i)) == n) {
                        n2 = (short)i;
                        i = UiController.itemKeys.size() + 1;
                    }
                }
                if (n2 < UiController.itemKeys.size()) {
                    ((List)UiController.current).setSelectedIndex(n2, true);
                }
            }
        }
        catch (Throwable t) {
            Log.error("UISL", t);
        }
    }
    
    public static void selectItems(final short[] array, final byte b) {
        // On a MULTIPLE list every matching entry ends up selected. On an exclusive or implicit
        // list each call replaces the last, so the final key wins.
        for (int i = 0; i < array.length; ++i) {
            selectItemByCode(array[i], b);
        }
    }
    
    public static short[] getSelectedKeys(final SelectionResult selectionResult) {
        // Returns the multi-select keys if present, or else the single key in a one-element array,
        // so 4 becomes {4}. A result that holds only a command gives null.
        if (selectionResult.selectedKeys != null) {
            return selectionResult.selectedKeys;
        }
        if (selectionResult.selectedKey != -1) {
            final short[] selectedKeys = new short[1];
            selectedKeys[0] = selectionResult.selectedKey;
            return selectedKeys;
        }
        return null;
    }
}
