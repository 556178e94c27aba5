/*
 * Drives a snapshot module as a state machine over mode codes: options form 55, menu 54, size list
 * 3, size form 51, capture 52 and viewer 53. Each step goes through showState. A mode number
 * builds that mode's screen, while commandAction passes -1 so the current mode's block reads the
 * result of UiController.processEvent and usually moves on by calling showState again. Sizes are a
 * word list in setting 13 made of "WxH" entries and "def". Record 37 is the direct-save flag, and
 * record 38 marks that record 39 holds a default size. selectedPage, loader and imageView carry
 * the size, the capture and the viewer from one mode to the next.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ui.Base;

public final class ScreenFlow extends UiController implements CommandListener, Screen {
    // результат обработки последней команды
    private SelectionResult state = null;

    // значения полей формы ввода размера
    private String pageWidth = "";
    /**
     * Pre-fill for the size form; cleared in the list handler and filled when an entry is edited.
     */
    private String pageHeight = "";

    // выбранный размер ("ШxВ" или "def")
    private String selectedPage = null;

    // текущий захват снимка
    private SnapshotCapture loader;

    // экраны открыты из меню, возврат идёт в меню
    private boolean returning = false;

    // код модуля
    private byte module;

    // просмотр полученного снимка
    private ImageViewCanvas imageView = null;

    /**
     * The module is passed to Navigator when leaving, exiting or saving a snapshot.
     */
    public final void setModule(byte module) {
        this.module = module;
    }

    // открывает меню в режиме возврата
    public final void openOptions() {
        returning = true;
        showState((byte) 54, null, null);
    }

    // выбирает размер из записи или из настроек и начинает захват
    public final void openEditor(byte[] data) {
        selectedPage = null;

        // With saved record data, the size comes from the tag 0 field; if there is none,
        // selectedPage stays null and capture falls back to the first list entry.
        if (data != null) {
            String pageName = null;
            // поля записи: тег, длина (2 байта), данные
            short offset = 0;
            while (offset < data.length) {
                short length = (short) Bytes.readShort(data, offset + 1);
                if (0 == data[offset]) {
                    pageName = Bytes.fromUtfBytes(data, offset + 3, length);
                    break;
                }
                // A field with another tag is skipped by its length plus the three header bytes;
                // length 4 moves offset on by 7.
                offset += length + 3;
            }
            selectedPage = pageName;

            showState((byte) 52, null, null);
            return;
        }

        // размер по умолчанию из настроек
        if (RecordStorage.hasValue((short) 38)) {
            String pageList = RecordStorage.getString((short) 39);
            Vector tokens = Bytes.splitWords(DeviceInfo.getSetting((short) 13));

            int i = 0;
            // i ends equal to the list size when the stored size is not found.
            for (; i < tokens.size(); i++) {
                if (((String) tokens.elementAt(i)).equals(pageList)) {
                    break;
                }
            }

            // сохранённый размер есть в списке
            if (i < tokens.size()) {
                selectedPage = pageList;
                showState((byte) 52, null, null);
            } else {
                // список пуст - переход к выбору размера
                if (tokens.size() <= 0) {
                    showState((byte) 3, null, null);
                    return;
                }

                // иначе берётся первый размер из списка
                selectedPage = (String) tokens.elementAt(0);
                showState((byte) 52, null, null);
            }
        } else {
            showState((byte) 3, null, null);
        }
    }

    /**
     * Lets callers enter any mode directly, building its screen as on a first entry.
     */
    public final void onModeChanged(byte mode) {
        showState(mode, null, null);
    }


    /**
     * Builds the screen for mode, or handles a command on the current screen when mode is -1. The
     * mode blocks are separate ifs on the local mode. A block that moves on calls showState
     * recursively and leaves its own mode value unchanged, so only one block runs per call.
     */
    private void showState(byte mode, Command command, Displayable displayable) {
        // mode == -1: обработка команды текущего экрана
        boolean firstEntry = true;
        if (mode == -1) {
            firstEntry = false;
            mode = UiController.getMode();
            // A null result means there is nothing to act on, so the command is ignored.
            state = UiController.processEvent((byte) 0, command, displayable, 0);
            if (state == null) {
                return;
            }
        } else {
            UiController.setState(mode);
        }


        try {
            if (mode == 55) {
                if (firstEntry) {
                    UiController.setCurrentDisplayable(new Form(TextResources.getText((short) 8)));

                    // The first popup entry (text 47) means no default, so list entry i appears at
                    // popup index i + 1.
                    ChoiceGroup pageFilter = new ChoiceGroup(TextResources.getText((short) 100), Choice.POPUP);
                    Vector pageNames = Bytes.splitWords(DeviceInfo.getSetting((short) 13));
                    pageFilter.append(TextResources.getText((short) 47), null);
                    for (int i = 0; i < pageNames.size(); i++) {
                        pageFilter.append((String) pageNames.elementAt(i), null);
                    }

                    if (RecordStorage.hasValue((short) 38)) {
                        String firstPage = RecordStorage.getString((short) 39);
                        int i = 0;
                        for (; i < pageNames.size(); i++) {
                            if (((String) pageNames.elementAt(i)).equals(firstPage)) {
                                break;
                            }
                        }
                        // Restores the stored default; if it is no longer in the list, the first
                        // real size is selected instead.
                        if (i < pageNames.size()) {
                            pageFilter.setSelectedIndex(i + 1, true);
                        } else if (pageNames.size() > 0) {
                            pageFilter.setSelectedIndex(1, true);
                        }
                    }
                    UiController.appendItem(pageFilter);

                    ChoiceGroup previewChoice = new ChoiceGroup(TextResources.getText((short) 99), Choice.MULTIPLE);
                    previewChoice.append("", null);
                    // The single blank checkbox is ticked when record 37 is not set, and saving
                    // stores the inverse.
                    previewChoice.setSelectedIndex(0, !RecordStorage.hasValue((short) 37));
                    UiController.appendItem(previewChoice);

                    UiController.addCommandWithType((short) 22, 4);
                    UiController.addCommandWithType((short) 16, 2);
                } else {
                    // Only command 22 saves; any other command moves on without saving.
                    if (state.commandKey == 22) {
                        ChoiceGroup mainPageChoice = (ChoiceGroup) UiController.getItem(0);
                        int selected = mainPageChoice.getSelectedIndex();
                        if (selected == 0) {
                            RecordStorage.saveBoolean((short) 38, false);
                        } else {
                            // запоминает размер по умолчанию
                            RecordStorage.saveBoolean((short) 38, true);
                            Vector vector = Bytes.splitWords(DeviceInfo.getSetting((short) 13));
                            // selected - 1 maps back to the list, so popup index 2 stores the
                            // second size.
                            RecordStorage.saveString((short) 39, (String) vector.elementAt(selected - 1));
                        }

                        ChoiceGroup capturePageToSlotSel = (ChoiceGroup) UiController.getItem(1);
                        RecordStorage.saveBoolean((short) 37, !capturePageToSlotSel.isSelected(0));
                    }

                    // Options opened from the menu return to it with the options entry selected;
                    // otherwise mode 53 follows.
                    if (returning) {
                        showState((byte) 54, null, null);
                        UiController.selectItemByCode(8, (byte) 54);
                    } else {
                        showState((byte) 53, null, null);
                    }
                }
            }

            if (mode == 54) {
                if (firstEntry) {
                    UiController.setCurrentDisplayable(new List(TextResources.getText((short) 8), List.IMPLICIT));

                    // пункты меню
                    UiController.appendListItem((short) 9);
                    UiController.appendListItem((short) 8);

                    UiController.addCommandWithType((short) 16, 2);
                } else {
                    // Command 16 leaves to the module list; entries 8 and 9 open options or the
                    // size list.
                    if (state.commandKey == 16) {
                        Navigator.showModules(module);
                    } else if (state.selectedKey == 8) {
                        // показывает опции
                        showState((byte) 55, null, null);
                    } else {
                        // переход к выбору размера
                        if (state.selectedKey == 9) {
                            showState((byte) 3, null, null);
                        }
                    }
                }
            }

            if (mode == 3) {
                if (firstEntry) {
                    // A true result means ScreenController handled this step, so nothing is built
                    // here.
                    if (ScreenController.instance.openCoded((byte) 15, (byte) 3, this, (byte) 33)) {
                        return;
                    }
                    ScreenController.instance.currentPage = -1;

                    // список размеров
                    UiController.setCurrentDisplayable(new List(TextResources.getText((short) 9), List.IMPLICIT));

                    Vector vector = Bytes.splitWords(DeviceInfo.getSetting((short) 13));
                    for (int i = 0; i < vector.size(); i++) {
                        String string = (String) vector.elementAt(i);
                        // "def" is a magic string meaning same as screen
                        if (string.equals("def")) {
                            UiController.appendListItem((short) 10);
                        } else {
                            UiController.appendTextItem(string, (short) -1);
                        }
                    }

                    UiController.addCommandWithType((short) 16, 2);
                    UiController.addCommand((short) 12);
                    UiController.addCommand((short) 42);
                    UiController.addCommand((short) 13);
                } else {
                    // в режиме возврата выбор пункта без команды означает правку
                    if (returning && state.commandKey == -1 && state.selectedIndex != -1) {
                        state.commandKey = 42;
                    }

                    // сбрасывает значения формы
                    pageHeight = "";
                    pageWidth = "";

                    // Command 16 returns to the menu in return mode, otherwise it leaves through
                    // Navigator with the module.
                    if (state.commandKey == 16) {
                        if (returning) {
                            showState((byte) 54, null, null);
                            UiController.selectItemByCode(9, (byte) 54);
                        } else {
                            Navigator.leaveModule(module);
                        }
                    } else if (state.commandKey == 12) {
                        // форма нового размера
                        showState((byte) 51, null, null);
                    } else if (state.commandKey == 42) {
                        // форма с выбранным размером
                        Vector vector = Bytes.splitWords(DeviceInfo.getSetting((short) 13));
                        // The list was built from the same setting, so selectedIndex matches it;
                        // "320x240" fills width "320" and height "240", while "def" has no "x" and
                        // leaves both empty.
                        String string = (String) vector.elementAt(state.selectedIndex);
                        int separator = string.indexOf("x");
                        if (separator != -1) {
                            pageWidth = string.substring(0, separator);
                            pageHeight = string.substring(separator + 1);
                        }

                        showState((byte) 51, null, null);
                    } else if (state.commandKey == 13 || state.selectedIndex != -1) {
                        Vector vector = Bytes.splitWords(DeviceInfo.getSetting((short) 13));
                        String string = (String) vector.elementAt(state.selectedIndex);

                        vector.removeElementAt(state.selectedIndex);
                        if (state.commandKey != 13) {

                            // перемещение размера в начало списка
                            vector.insertElementAt(string, 0);
                        }
                        // сохраняет список
                        RecordStorage.saveString((short) 13, Bytes.joinWords(vector));

                        // After a delete the list is rebuilt; after a pick the flow goes on to
                        // capture.
                        if (state.commandKey == 13) {
                            showState((byte) 3, null, null);
                        } else {
                            // захват с выбранным размером
                            showState((byte) 52, null, null);
                        }
                    }
                }
            }

            if (mode == 51) {
                if (firstEntry) {
                    UiController.setCurrentDisplayable(new Form(TextResources.getText((short) 9)));

                    // ширина
                    UiController.appendItem(new TextField(TextResources.getText((short) 17), pageWidth, 255, TextField.DECIMAL));
                    // высота
                    UiController.appendItem(new TextField(TextResources.getText((short) 18), pageHeight, 255, TextField.DECIMAL));

                    // подсказка, если размера по умолчанию нет в списке
                    if (DeviceInfo.getSetting((short) 13).indexOf("def") == -1) {
                        UiController.appendItem(new StringItem("", TextResources.getText((short) 75)));
                    }

                    UiController.addCommandWithType((short) 14, 4);
                    UiController.addCommandWithType((short) 16, 2);
                } else {
                    if (state.commandKey == 14) {
                        // оба поля больше нуля или оба равны нулю
                        if ((UiController.getIntItem(0) > 0 && UiController.getIntItem(1) > 0) || (UiController.getIntItem(0) == 0 && UiController.getIntItem(1) == 0)) {

                            // Both zero stands for the screen size and is stored as "def"; 320 and
                            // 240 give "320x240".
                            String additionalPage = UiController.getTextFieldValue(0) + "x" + UiController.getTextFieldValue(1);
                            if (UiController.getIntItem(0) == 0 && UiController.getIntItem(1) == 0) {
                                additionalPage = "def";
                            }

                            // элементы списка разделены пробелами
                            additionalPage = additionalPage + " ";

                            // remove this if it already exists
                            if (DeviceInfo.getSetting((short) 13).indexOf(additionalPage) != -1) {
                                // Putting a space in front of both the list and the entry lets
                                // only a whole entry match; substring(1) then drops the space that
                                // was added.
                                RecordStorage.saveString((short) 13, Bytes.replaceAll(" " + DeviceInfo.getSetting((short) 13), " " + additionalPage, " ").substring(1));
                            }

                            // The new entry goes first, so it becomes the first choice.
                            RecordStorage.saveString((short) 13, additionalPage + DeviceInfo.getSetting((short) 13));

                            // особое значение ширины включает флаг 26
                            String val = UiController.getTextFieldValue(0);

                            if (val.equals(Integer.toString(24041974))) {
                                RecordStorage.saveBoolean((short) 26, true);
                            }
                        } else {
                            // Invalid input returns before the move to the size list, so the form
                            // stays on screen.
                            Base.showAlert(TextResources.getText((short) 49));
                            UiController.resetSelectionPending();
                            return;
                        }
                    }

                    // Both save and cancel end at the size list.
                    showState((byte) 3, null, null);
                }
            }

            if (mode == 52) {
                if (firstEntry) {
                    String message = TextResources.getText((short) 52);
                    message = Bytes.replaceChar(message, '1', TextResources.getText((short) 56));

                    // As in mode 3, a true result from openPage means that page handled this step.
                    if (ScreenController.instance.openPage((byte) 23, (byte) 52, this, message)) {
                        return;
                    }
                    ScreenController.instance.currentPage = -1;

                    if (selectedPage == null) {
                        selectedPage = (String) Bytes.splitWords(DeviceInfo.getSetting((short) 13)).elementAt(0);
                    }

                    // для "def" размер остаётся нулевым
                    short x = 0;
                    short y = 0;

                    if (!selectedPage.equals("def")) {
                        int separator = selectedPage.indexOf("x");

                        // "320x240" gives x 320 and y 240, narrowed to short.
                        x = (short) Bytes.parseIntOrDefault(selectedPage.substring(0, separator));
                        y = (short) Bytes.parseIntOrDefault(selectedPage.substring(separator + 1));
                    }

                    // запуск захвата снимка
                    loader = new SnapshotCapture(this, x, y);
                    UiController.setCurrentDisplayable(loader.open());

                    // The handler below treats command 16 as the end of the capture and checks
                    // loader.image.
                    UiController.registerHiddenCommand((short) 16);
                } else {
                    if (state.commandKey == 16) {
                        if (loader.image != null) {
                            // без опции прямого сохранения показывает снимок
                            if (!RecordStorage.hasValue((short) 37)) {
                                showState((byte) 53, null, null);
                            } else {
                                // The saved record holds selectedPage under tag 0, the same layout
                                // openEditor reads back.
                                Navigator.save(loader.image, module, Bytes.appendTagged((byte) 0, selectedPage, null));

                                loader = null;
                            }
                        } else {
                            // Shows "Exception: " plus lastError when that is non-empty; otherwise
                            // text 19 follows text 20.
                            String error = loader.lastError != null && loader.lastError.length() > 0 ? "Exception: " + loader.lastError : null;
                            ScreenController.instance.showInfo((byte) 3, this, TextResources.getText((short) 20) + " \n" + (error != null && error.length() > 0 ? error : TextResources.getText((short) 19)));
                            loader = null;
                        }
                    }
                }
            }

            if (mode == 53) {
                if (firstEntry) {
                    // просмотр снимка
                    imageView = new ImageViewCanvas();
                    // If loadImage fails, a form with text 98 replaces the viewer, but the same
                    // commands are still added.
                    if (imageView.loadImage(loader.image)) {
                        imageView.listener = this;
                        imageView.repaint();
                        UiController.setCurrentDisplayable(imageView);
                    } else {
                        UiController.setCurrentDisplayable(new Form(TextResources.getText((short) 4)));
                        UiController.appendItem(new StringItem("", TextResources.getText((short) 98)));
                    }
                    UiController.addCommandWithType((short) 30, 4);
                    UiController.addCommandWithType((short) 15, 3);
                    // ImageViewCanvas.run also sends command 97 after scaling, which brings the
                    // command pair below into line with the scaled view.
                    UiController.registerHiddenCommand((short) 97);
                } else {
                    // Save and leave both release the viewer's images before moving on; save
                    // records selectedPage under tag 0, as mode 52 does.
                    if (state.commandKey == 30) {
                        imageView.release();
                        imageView = null;

                        Navigator.save(loader.image, module, Bytes.appendTagged((byte) 0, selectedPage, null));
                        loader = null;
                    }
                    if (state.commandKey == 15) {
                        imageView.release();
                        imageView = null;

                        Navigator.leaveModule(module);
                        loader = null;
                    }
                    // Commands 96 and 97 replace each other: 96 shows the original with scrolling,
                    // and 97 shows the scaled copy; the canvas repaints only if its flag changes.
                    if (state.commandKey == 96) {
                        UiController.removeCommand((short) 96);
                        UiController.addCommand((short) 97);
                        if (imageView.scaled) {
                            imageView.scaled = false;
                            imageView.repaint();
                        }
                        UiController.resetSelectionPending();
                    }
                    if (state.commandKey == 97) {
                        UiController.removeCommand((short) 97);
                        UiController.addCommand((short) 96);
                        if (!imageView.scaled) {
                            imageView.scaled = true;
                            imageView.repaint();
                        }
                        UiController.resetSelectionPending();
                    }
                }
            }

            // New screens get this object as their listener, so their commands reach showState
            // through commandAction.
            if (firstEntry) {
                UiController.setCommandListener(this);
            }

        } catch (Throwable e) {
            // For example, "APBP3:9:2:13" is mode 3 with key 9, index 2 and command 13; on a first
            // entry only the mode is added.
            String stateId = "APBP" + mode + (firstEntry ? "" :
                    (":" + state.selectedKey + ":" + state.selectedIndex + ":" + state.commandKey));
            Log.error(stateId, e);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Every command enters showState with -1 and is handled by the current mode.
        showState((byte) -1, command, displayable);
    }

}
