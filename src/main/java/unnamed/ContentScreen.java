/*
 * Drives a text-entry module as a state machine built around one handle method. A state number
 * builds a screen: editor 3, options list 1, prefix or suffix editor 51, history list 52, history
 * detail 53, template or tag list 54, entry title 55 and entry text 56. Commands come back through
 * commandAction as state -1, and the current mode and selection then pick the branch. The draft
 * lives in RecordStorage record 33 and the prefix and suffix in records 31 and 32; sending keeps a
 * dated copy in the history store and passes the joined text to Navigator.save. States 54 to 56
 * share activeStore, listKey, selectedRecord, entryTitle and entryText, so these are set before
 * those states are built.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ui.Base;

public final class ContentScreen extends UiController implements CommandListener, Screen {
   /**
    * Result of the last processEvent call, read by every command branch and by the error log.
    */
   private SelectionResult selection = null;
   private byte module;
   private byte listKey;
   private boolean exitOnBack = false;
   /**
    * Options item 85 or 86 picked in state 1; signatureRecordKey turns it into record 31 or 32,
    * which the editor joins before or after the text on send.
    */
   private short signatureKey;
   private Store historyStore;
   private Store templateStore;
   private Store tagStore;
   /**
    * Points at templateStore or tagStore, chosen by editor command 91 or 92, and used by states 54
    * to 56.
    */
   private Store activeStore;
   /**
    * Caret of the editor text box, captured on every editor command; while it is -1, insert
    * commands replace the draft instead of splicing into it.
    */
   private int caretPosition = -1;
   /**
    * Record id being viewed or edited; -1 marks a new template or tag entry and is passed as the
    * record id to writeRecord when it is saved.
    */
   private int selectedRecord;
   private String entryTitle;
   private String entryText;

   /**
    * closeStores releases all three stores when the module is left from the editor or from the
    * options list.
    */
   public ContentScreen() {
      this.historyStore = new Store("TH");
      this.templateStore = new Store("TB");
      this.tagStore = new Store("TT");
   }

   private void closeStores() {
      this.historyStore.closeStore();
      this.templateStore.closeStore();
      this.tagStore.closeStore();
   }

   public final void setModule(byte module) {
      this.module = module;
   }

   public final void onModeChanged(byte state) {
      this.handle(state, null, null);
   }

   public final void openOptions() {
      this.exitOnBack = true;
      this.handle((byte)1, null, null);
   }

   public final void openEditor(byte[] payload) {
      this.handle((byte)3, null, null);
   }

   // builds the screen for a state, or handles a command when state is -1
   private void handle(byte state, Command command, Displayable displayable) {
      // building is true when a screen is constructed and false when a command is processed; it
      // picks which half of each state block runs and whether the listener is registered at the
      // end.
      boolean building = true;
      if (state == -1) {
         building = false;
         state = UiController.getMode();
         // In command mode the state is the mode currently shown, and a null selection means there
         // is nothing to act on.
         this.selection = UiController.processEvent((byte)0, command, displayable, 0);
         if (this.selection == null) {
            return;
         }
      } else {
         // The state is recorded before building, so getMode reports it when commands for this
         // screen arrive.
         UiController.setState(state);
      }

      try {
         String text;
         if (state == 3) {
            if (building) {
               // The editor always reloads the draft from record 33, so any branch that rewrites
               // that record and then rebuilds state 3 shows the new text.
               UiController.setCurrentDisplayable(new TextBox(TextResources.getText((short)29), RecordStorage.getString((short)33), 100000, TextField.ANY));
               UiController.addCommandWithType((short)30, 4);
               UiController.addCommandWithType((short)16, 2);
               // The history command is offered only when at least one history record exists.
               if (this.historyStore.count() > 0) {
                  UiController.addCommandWithType((short)88, 8);
               }

               UiController.addCommandWithType((short)91, 8);
               UiController.addCommandWithType((short)92, 8);
               UiController.addCommandWithType((short)87, 8);
               UiController.addCommandWithType((short)8, 8);
            } else {
               text = UiController.getTextBoxText();
               // Every editor command first saves the draft and caret, so a trip to history,
               // options or the lists keeps both the text and the insert point.
               RecordStorage.saveString((short)33, text);
               this.caretPosition = ((TextBox)UiController.getCurrentDisplayable()).getCaretPosition();
               if (this.selection.commandKey == 30) {
                  // An empty draft shows an alert and resets the pending selection without sending
                  // anything.
                  if (text == null || text.length() == 0) {
                     Base.showAlert(TextResources.getText((short)49));
                     UiController.resetSelectionPending();
                     return;
                  }

                  // The history copy holds only the typed text behind the date-time and a space,
                  // without the prefix and suffix.
                  this.historyStore.writeRecord(-1, -1, Bytes.stringToBytes(Bytes.currentDateTime() + " " + text));
                  String extra;
                  // Records 31 and 32 are joined to the text with CRLF only when they are
                  // non-empty; for example, prefix "Hi" and text "x" give "Hi", CRLF, "x".
                  if ((extra = RecordStorage.getString((short)31)).length() > 0) {
                     text = extra + "\r\n" + text;
                  }

                  if ((extra = RecordStorage.getString((short)32)).length() > 0) {
                     text = text + "\r\n" + extra;
                  }

                  byte[] encoded = Bytes.toUtfBytes(text);
                  // The first two bytes of the encoded form are dropped and only the rest is
                  // passed to Navigator.save.
                  byte[] body = new byte[encoded.length - 2];
                  System.arraycopy(encoded, 2, body, 0, encoded.length - 2);
                  Navigator.save(body, this.module, null);
               }

               // These are separate ifs, but they all test the same commandKey against different
               // codes, so at most one of them runs per command.
               if (this.selection.commandKey == 16) {
                  this.closeStores();
                  Navigator.leaveModule(this.module);
               }

               if (this.selection.commandKey == 88) {
                  this.handle((byte)52, null, null);
               }

               if (this.selection.commandKey == 8) {
                  this.handle((byte)1, null, null);
               }

               if (this.selection.commandKey == 87) {
                  // Clearing the draft before the rebuild gives an empty editor.
                  RecordStorage.saveString((short)33, "");
                  this.handle((byte)3, null, null);
               }

               if (this.selection.commandKey == 91 || this.selection.commandKey == 92) {
                  // Command 91 selects templates and 92 tags; the command code is kept as listKey,
                  // which titles the list and turns on the tag-only behaviour.
                  this.activeStore = this.templateStore;
                  if (this.selection.commandKey == 92) {
                     this.activeStore = this.tagStore;
                  }

                  this.listKey = (byte)this.selection.commandKey;
                  this.handle((byte)54, null, null);
               }
            }
         }

         if (state == 1) {
            if (building) {
               UiController.setCurrentDisplayable(new List(TextResources.getText((short)8), List.IMPLICIT));
               UiController.appendListItem((short)85);
               UiController.appendListItem((short)86);
               UiController.addCommandWithType((short)16, 2);
            } else if (this.selection.commandKey == 16) {
               // exitOnBack is only set by openOptions, so back from here returns to the editor
               // unless the module opened on this list.
               if (this.exitOnBack) {
                  this.closeStores();
                  Navigator.showModules(this.module);
               } else {
                  this.handle((byte)3, null, null);
               }
            } else if (this.selection.selectedKey == 85 || this.selection.selectedKey == 86) {
               // The chosen item is kept so that state 51 edits the matching record and the item
               // can be reselected on return.
               this.signatureKey = this.selection.selectedKey;
               this.handle((byte)51, null, null);
            }
         }

         if (state == 51) {
            if (building) {
               // Edits record 31 or 32, chosen through signatureKey, with room for up to 8000
               // characters.
               UiController.setCurrentDisplayable(new TextBox(TextResources.getText(this.signatureKey), RecordStorage.getString(this.signatureRecordKey()), 8000, TextField.ANY));
               UiController.addCommandWithType((short)22, 4);
               UiController.addCommandWithType((short)16, 2);
            } else {
               if (this.selection.commandKey == 22) {
                  // Only command 22 stores the text; any other command returns to the list without
                  // saving.
                  RecordStorage.saveString(this.signatureRecordKey(), UiController.getTextBoxText());
               }

               this.handle((byte)1, null, null);
               // Reselecting after the rebuild puts the focus back on the item that was just
               // edited.
               UiController.selectItemByCode(this.signatureKey, (byte)1);
            }
         }

         if (state == 52) {
            if (building) {
               UiController.setCurrentDisplayable(new List(TextResources.getText((short)88), List.IMPLICIT));
               Hashtable labels = new Hashtable();
               // records receives the record keys as strings; labels maps each key to the full
               // stored text, date-time prefix included, which becomes the item label.
               Vector records = this.historyStore.listRecords(labels, 30);
               if (records.size() == 0) {
                  // With no history left, for example after the last record is deleted, the screen
                  // falls back to the editor.
                  this.handle((byte)3, null, null);
                  return;
               }

               for(int index = 0; index < records.size(); ++index) {
                  int recordId = Bytes.parseIntOrDefault((String)records.elementAt(index));
                  UiController.appendImageListItem((String)labels.get(records.elementAt(index)), recordId, null);
               }

               UiController.addCommandWithType((short)16, 2);
               UiController.addCommandWithType((short)89, 8);
               UiController.addCommandWithType((short)90, 8);
               UiController.addCommandWithType((short)13, 8);
            } else if (this.selection.commandKey == 16) {
               this.handle((byte)3, null, null);
            } else if (this.selection.selectedKey == -1) {
               // A command given with no item selected is ignored.
               UiController.resetSelectionPending();
            } else {
               // history records start with an 18-character prefix before the text
               if (this.selection.commandKey == 89) {
                  text = this.historyStore.readRecord(this.selection.selectedKey).substring(18);
                  String current = RecordStorage.getString((short)33);
                  // Insert splices the record text into the draft at the saved caret: draft "Hello
                  // world", caret 5 and text "X" give "HelloX world". With no caret, or a draft
                  // now shorter than the caret, the record text replaces the draft.
                  if (this.caretPosition != -1 && current.length() >= this.caretPosition) {
                     text = current.substring(0, this.caretPosition) + text + current.substring(this.caretPosition);
                  }

                  RecordStorage.saveString((short)33, text);
                  this.handle((byte)3, null, null);
               } else if (this.selection.commandKey == 90) {
                  // Command 90 replaces the whole draft with the record text.
                  RecordStorage.saveString((short)33, this.historyStore.readRecord(this.selection.selectedKey).substring(18));
                  this.handle((byte)3, null, null);
               } else if (this.selection.commandKey == 13) {
                  this.historyStore.deleteRecord(this.selection.selectedKey);
                  this.handle((byte)52, null, null);
               } else {
                  // Selecting an item with no command opens the detail view of that record.
                  this.selectedRecord = this.selection.selectedKey;
                  this.handle((byte)53, null, null);
               }
            }
         }

         if (state == 53) {
            if (building) {
               UiController.setCurrentDisplayable(new Form(TextResources.getText((short)88)));
               // The date-time prefix becomes the item label and the rest of the record becomes
               // the body.
               UiController.appendItem(new StringItem(this.historyStore.readRecord(this.selectedRecord).substring(0, 18), this.historyStore.readRecord(this.selectedRecord).substring(18)));
               UiController.addCommandWithType((short)16, 2);
               UiController.addCommandWithType((short)89, 8);
               UiController.addCommandWithType((short)90, 8);
               UiController.addCommandWithType((short)13, 8);
            } else {
               if (this.selection.commandKey == 16) {
                  this.handle((byte)52, null, null);
               }

               if (this.selection.commandKey == 89) {
                  text = this.historyStore.readRecord(this.selectedRecord).substring(18);
                  String current = RecordStorage.getString((short)33);
                  // Same caret splice as in the history list.
                  if (this.caretPosition != -1 && current.length() >= this.caretPosition) {
                     text = current.substring(0, this.caretPosition) + text + current.substring(this.caretPosition);
                  }

                  RecordStorage.saveString((short)33, text);
                  this.handle((byte)3, null, null);
               }

               if (this.selection.commandKey == 13) {
                  this.historyStore.deleteRecord(this.selectedRecord);
                  this.handle((byte)52, null, null);
               }

               if (this.selection.commandKey == 90) {
                  RecordStorage.saveString((short)33, this.historyStore.readRecord(this.selectedRecord).substring(18));
                  this.handle((byte)3, null, null);
               }
            }
         }

         if (state == 54) {
            if (building) {
               // When tags are opened straight from the editor, openCoded gets the first chance to
               // take over; if it returns true nothing is built here, otherwise currentPage is
               // reset to -1 and the list is built.
               if (this.listKey == 92 && UiController.getPreviousMode() == 3) {
                  if (ScreenController.instance.openCoded((byte)35, (byte)54, this, (byte)95)) {
                     return;
                  }

                  ScreenController.instance.currentPage = -1;
               }

               UiController.setCurrentDisplayable(new List(TextResources.getText(this.listKey), List.IMPLICIT));
               Hashtable labels = new Hashtable();
               Vector records = this.activeStore.listRecords(labels, 30);
               if (records.size() == 0) {
                  if (this.listKey == 92) {
                     // fill the empty tag store with the default tags of the current language
                     Hashtable tags = TextResources.loadTexts("tags_" + DeviceInfo.getLanguage());

                     // Codes are read from 99 downward and stop at the first missing one, so the
                     // default tags must be numbered without gaps down from 99.
                     for(int code = 99; tags.containsKey(Integer.toString(code)); --code) {
                        String tag;
                        int markerPos;
                        // Only tags containing "<" are stored, and the index of that marker
                        // becomes the title length: "ab<c>" is stored as "02ab<c>", giving title
                        // "ab" and text "<c>".
                        if ((markerPos = (tag = (String)tags.get(Integer.toString(code))).indexOf("<")) != -1) {
                           tag = Bytes.padTwoDigits(markerPos) + tag;
                           this.activeStore.writeRecord(-1, code, Bytes.stringToBytes(tag));
                        }
                     }

                     // Rebuilding state 54 lists the tags just written.
                     this.handle((byte)54, null, null);
                     return;
                  }

                  // An empty template store opened from the editor goes straight to the title form
                  // for a new entry.
                  if (UiController.getPreviousMode() == 3) {
                     this.selectedRecord = -1;
                     this.entryText = "";
                     this.entryTitle = "";
                     this.handle((byte)55, null, null);
                     return;
                  }
               }

               for(int index = 0; index < records.size(); ++index) {
                  int recordId = Bytes.parseIntOrDefault((String)records.elementAt(index));
                  String entry = (String)labels.get(records.elementAt(index));
                  // two-digit title length, then the title, then the text
                  int titleEnd = Bytes.parseIntOrDefault(entry.substring(0, 2)) + 2;
                  // Each item shows the title and text joined by " - ", so "02ab<c>" appears as
                  // "ab - <c>".
                  UiController.appendImageListItem(entry.substring(2, titleEnd) + " - " + entry.substring(titleEnd), recordId, null);
               }

               UiController.addCommandWithType((short)16, 2);
               UiController.addCommandWithType((short)93, 8);
               // Insert and delete are offered only when entries exist, and replace is offered
               // only for templates.
               if (records.size() > 0) {
                  UiController.addCommandWithType((short)89, 4);
                  if (this.listKey != 92) {
                     UiController.addCommandWithType((short)90, 8);
                  }

                  UiController.addCommandWithType((short)13, 8);
               }
            } else {
               if (this.selection.commandKey == 16) {
                  this.handle((byte)3, null, null);
                  return;
               }

               if (this.selection.commandKey == 93) {
                  this.selectedRecord = -1;
                  this.entryText = "";
                  this.entryTitle = "";
                  this.handle((byte)55, null, null);
               } else if (this.selection.selectedKey != -1) {
                  this.selectedRecord = this.selection.selectedKey;
                  String entry = this.activeStore.readRecord(this.selection.selectedKey);
                  // Any action on an item first decodes it into entryTitle and entryText and sets
                  // selectedRecord, which the title form and the rewrites below rely on.
                  int titleEnd = Bytes.parseIntOrDefault(entry.substring(0, 2)) + 2;
                  this.entryTitle = entry.substring(2, titleEnd);
                  this.entryText = entry.substring(titleEnd);
                  if (this.selection.commandKey == 89) {
                     text = this.entryText;
                     String current = RecordStorage.getString((short)33);
                     if (this.caretPosition != -1 && current.length() >= this.caretPosition) {
                        text = current.substring(0, this.caretPosition) + text + current.substring(this.caretPosition);
                     }

                     RecordStorage.saveString((short)33, text);
                     this.handle((byte)3, null, null);
                     // After the insert, the entry is written back to its own record in the same
                     // length-prefixed format.
                     this.activeStore.writeRecord(this.selectedRecord, -1, Bytes.stringToBytes(Bytes.padTwoDigits(this.entryTitle.length()) + this.entryTitle + this.entryText));
                  } else if (this.selection.commandKey == 90) {
                     RecordStorage.saveString((short)33, this.entryText);
                     this.handle((byte)3, null, null);
                     this.activeStore.writeRecord(this.selectedRecord, -1, Bytes.stringToBytes(Bytes.padTwoDigits(this.entryTitle.length()) + this.entryTitle + this.entryText));
                  } else if (this.selection.commandKey == 13) {
                     // The rebuild after a delete lists what remains; deleting the last tag makes
                     // the rebuild load the default tags again.
                     this.activeStore.deleteRecord(this.selection.selectedKey);
                     this.handle((byte)54, null, null);
                  } else {
                     // Selecting an item without a command opens it for editing, starting with its
                     // title.
                     this.handle((byte)55, null, null);
                  }
               }
            }
         }

         if (state == 55) {
            if (building) {
               UiController.setCurrentDisplayable(new Form(TextResources.getText(this.listKey)));
               // The title is capped at 30 characters, which keeps its length within the two-digit
               // prefix.
               UiController.appendItem(new TextField(TextResources.getText((short)94), this.entryTitle, 30, TextField.ANY));
               UiController.addCommandWithType((short)82, 4);
               UiController.addCommandWithType((short)16, 2);
            } else {
               if (this.selection.commandKey == 16) {
                  this.handle((byte)54, null, null);
                  // Reselects the entry that was open once the list is rebuilt.
                  UiController.selectItemByCode(this.selectedRecord, (byte)54);
               }

               if (this.selection.commandKey == 82) {
                  // An empty title is refused with an alert, and the selection is reset.
                  if (UiController.getTextFieldValue(0).length() == 0) {
                     Base.showAlert(TextResources.getText((short)49));
                     UiController.resetSelectionPending();
                     return;
                  }

                  this.entryTitle = UiController.getTextFieldValue(0);
                  this.handle((byte)56, null, null);
               }
            }
         }

         if (state == 56) {
            if (building) {
               // The text box starts from entryText, which is empty for a new entry.
               UiController.setCurrentDisplayable(new TextBox(TextResources.getText((short)29), this.entryText, 8000, TextField.ANY));
               UiController.addCommandWithType((short)22, 4);
               UiController.addCommandWithType((short)16, 2);
            } else {
               if (this.selection.commandKey == 16) {
                  this.handle((byte)55, null, null);
               }

               if (this.selection.commandKey == 22) {
                  if (UiController.getTextBoxText().length() == 0) {
                     Base.showAlert(TextResources.getText((short)49));
                     UiController.resetSelectionPending();
                     return;
                  }

                  this.entryText = UiController.getTextBoxText();
                  // Saves the two-digit title length, the title and the text into selectedRecord;
                  // for example, title "Hi" and text "yo" are stored as "02Hiyo".
                  this.activeStore.writeRecord(this.selectedRecord, -1, Bytes.stringToBytes(Bytes.padTwoDigits(this.entryTitle.length()) + this.entryTitle + this.entryText));
                  this.handle((byte)54, null, null);
               }
            }
         }

         if (building) {
            // Only a build registers this object as command listener; command handling gets its
            // listener from the nested handle call that builds the next screen.
            UiController.setCommandListener(this);
            return;
         }
      } catch (Throwable error) {
         // Failures are logged with the state and, in command mode, with the selected key, index
         // and command key.
         Log.error("ATBP" + state + (building ? "" : ":" + this.selection.selectedKey + ":" + this.selection.selectedIndex + ":" + this.selection.commandKey), error);
      }

   }

   /**
    * Maps options item 85 to record 31 and 86 to record 32; any other key gives -1.
    */
   private byte signatureRecordKey() {
      switch(this.signatureKey) {
      case 85:
         return 31;
      case 86:
         return 32;
      default:
         return -1;
      }
   }

   /**
    * Every command from any screen built here enters handle as state -1.
    */
   public final void commandAction(Command command, Displayable displayable) {
      this.handle((byte)-1, command, displayable);
   }
}
