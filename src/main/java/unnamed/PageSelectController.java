/*
 * Lets the user pick a picture size from a space-separated list kept in setting 13, capture a
 * picture at that size, optionally preview it, and hand the result back through Navigator to
 * returnTarget. goTo and commandAction both go through processScreen: a screen id builds that
 * screen, while -1 handles a command from the current screen using the SelectionResult from
 * UiController.processEvent. openEditor picks the size from route data, from the saved default
 * (keys 38 and 39) or from the head of the list, and otherwise shows the list. The deferred flag
 * returns the chosen size, tagged 0, without loading anything, and firstRun sends back and save
 * actions to the menu. setModule must be called before any screen is shown, because every
 * Navigator call uses returnTarget.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ui.Base;

/**
 * Выбор размера загружаемой картинки, её загрузка и просмотр.
 * Список размеров хранится в настройках, "def" означает размер по умолчанию.
 */
public final class PageSelectController extends UiController
	implements CommandListener, Screen
{
	/**
	 * Read only by the command branches and the catch log; when processEvent returns null,
	 * processing stops and the old value is kept.
	 */
	private SelectionResult state = null; // состояние, полученное по последней команде.
	// начальные значения полей ввода ширины и высоты.
	private String widthText = "", heightText = "";
	// выбранный размер картинки ("ШxВ" или "def").
	private String selectedPage = null;
	// загрузчик картинки.
	private SnapshotCapture pageLoader;
	/** открыт через openOptions(): вместо возврата показывается меню. */
	private boolean firstRun = false;
	/** только выбрать размер и вернуть его, без загрузки. */
	private boolean deferred = false;

	/** экран, куда следует вернуться. */
	private byte returnTarget;

	/**
	 * Every Navigator call in this class returns to this target.
	 */
	public final void setModule (byte target)
	{
		this.returnTarget = target;
	}

	public final void enableDeferred ()
	{
		// Each path that would open the loading screen then saves the size tagged 0 to
		// returnTarget and stops instead.
		this.deferred = true;
	}

	public final void openOptions ()
	{
		// Set before goTo so the menu, list and settings handlers already see it.
		this.firstRun = true;
		this.goTo (SCREEN_MENU);
	}

	/**
	 * Выбирает размер из маршрута или из настроек и переходит к загрузке.
	 *
	 * @param routeInfo данные маршрута или null.
	 */
	public final void openEditor (byte[] routeInfo)
	{
		// Cleared so a size from an earlier call is not reused; a null here makes the loading
		// screen take the first list entry.
		this.selectedPage = null;

		if (routeInfo != null)
		{
			// Ищем в маршруте запись с типом 0: тип (1 байт), длина (2 байта), строка.
			String source = null;
			// Each record is one type byte, two length bytes and length bytes of UTF text, so a
			// record of type 1 with length 2 takes 5 bytes and the next type byte is at offset 5.
			short offset = 0;
			while (offset < routeInfo.length)
			{
				short length = (short) Bytes.readShort (routeInfo, offset + 1);
				if (0 == routeInfo[offset])
				{
					source = Bytes.fromUtfBytes (routeInfo, offset + 3, length);
					break;
				}
				offset += length + 3;
			}
			// Stays null when no type 0 record exists, and the loading screen then falls back to
			// the list head.
			this.selectedPage = source;

			if (this.deferred)
			{
				Navigator.save (null, this.returnTarget, Bytes.appendTagged ((byte) 0, this.selectedPage, null));
				return;
			}

			this.goTo (SCREEN_LOADING);
		}
		else
		{
			// Key 38 flags that a default size was saved in settings, and key 39 holds that size.
			if (RecordStorage.hasValue ((short) 38))
			{
				// Ищем сохранённый размер в списке.
				String selectedPage = RecordStorage.getString ((short) 39);
				Vector pages = Bytes.splitWords (DeviceInfo.getSetting ((short) 13));

				// After the loop matchIndex equals pages.size() when the saved size is not in the
				// list.
				int matchIndex;
				for (matchIndex = 0; matchIndex < pages.size()
					&& !((String) pages.elementAt (matchIndex)).equals (selectedPage); matchIndex++) { }

				if (matchIndex < pages.size()) // Сохранённый размер найден в списке.
				{
					this.selectedPage = selectedPage;

					if (this.deferred)
					{
						Navigator.save (null, this.returnTarget, Bytes.appendTagged ((byte) 0, this.selectedPage, null));
						return;
					}

					this.goTo (SCREEN_LOADING);
					return;
				}

				// The saved size was removed from the list, so the first entry is used; with an
				// empty list the user picks from the list screen.
				if (pages.size() > 0)
				{
					this.selectedPage = (String) pages.elementAt (0); // Первый размер в списке.
					if (this.deferred)
					{
						Navigator.save (null, this.returnTarget, Bytes.appendTagged ((byte) 0, this.selectedPage, null));
						return;
					}

					this.goTo (SCREEN_LOADING);
					return;
				}
			}

			// Пользователь выбирает размер из списка сам.
			this.goTo (SCREEN_SIZE_LIST);
		}
	}

	public final void onModeChanged (byte screenId)
	{
		// Only reopens the given screen; no extra state is kept.
		this.goTo (screenId);
	}

	public final void goTo (byte screenId)
	{
		this.processScreen (screenId, null, null);
	}

	/**
	 * Each screen block is a separate if on the local screenId, so a goTo made inside a handler
	 * runs the new screen fully, and the later blocks are then skipped because the ids differ.
	 */
	private void processScreen (byte screenId, Command _command, Displayable _displayable)
	{
		// true - экран открывается, false - обрабатывается команда с текущего экрана.
		boolean showing = (screenId != -1);
		if (showing)
		{
			UiController.setState (screenId);
		}
		else
		{
			// In command mode the screen is the one last recorded by setState when it was shown.
			screenId = UiController.getMode();
			this.state = UiController.processEvent ((byte) 0, _command, _displayable, 0);
			if (this.state == null)
			{
				return;
			}
		}
		try
		{
			// настройки: размер по умолчанию и предпросмотр.
			if (screenId == SCREEN_SETTINGS)
			{
				if (showing)
				{
					// Item 0 is a popup whose index 0 is the no-default entry (text 47) and whose
					// indexes 1 to n mirror the size list; item 1 is the preview check box.
					UiController.setCurrentDisplayable (new Form (TextResources.getText ((short) 8)));

					// выбор размера по умолчанию.
					ChoiceGroup item1 = new ChoiceGroup (TextResources.getText ((short) 100), Choice.POPUP);
					Vector pages = Bytes.splitWords (DeviceInfo.getSetting ((short) 13));
					item1.append (TextResources.getText ((short) 47), null);
					for (int i = 0; i < pages.size(); i++)
					{
						item1.append ((String) pages.elementAt (i), null);
					}
					if (RecordStorage.hasValue ((short) 38))
					{
						// Ищем сохранённый размер в списке.
						String selectedPage = RecordStorage.getString ((short) 39);

						int matchIndex;
						for (matchIndex = 0; matchIndex < pages.size()
							&& !((String) pages.elementAt (matchIndex)).equals (selectedPage); matchIndex++) { }

						if (matchIndex < pages.size()) // Сохранённый размер найден в списке.
						{
							// Shifted by one for the leading entry: with list "640x480 def" and
							// saved "def", matchIndex is 1 and popup index 2 is selected.
							item1.setSelectedIndex (matchIndex + 1, true);
						}
						else if (pages.size() > 0) // Первый размер в списке.
						{
							// The saved size is gone, so the first real size is shown and pressing
							// OK saves it.
							item1.setSelectedIndex (1, true);
						}
					}
					UiController.appendItem (item1);

					// Флажок предпросмотра картинки перед возвратом.
					ChoiceGroup item2;
					(item2 = new ChoiceGroup (TextResources.getText ((short) 99), Choice.MULTIPLE))
						.append ("", null);
					// Checked while key 37 is not set; saving stores the inverse, so a checked box
					// means the loading screen shows the viewer.
					item2.setSelectedIndex (0, !RecordStorage.hasValue ((short) 37));
					UiController.appendItem (item2);

					UiController.addCommandWithType ((short) 22, Command.OK);
					UiController.addCommandWithType ((short) 16, Command.BACK);
				}
				else
				{
					if (this.state.commandKey == 22)
					{
						// сохраняем выбранные настройки.
						ChoiceGroup item1 = (ChoiceGroup) UiController.getItem (0);
						// Index 0 clears the default flag; any other index maps back to list entry
						// savedPage - 1, reading setting 13 again.
						int savedPage = item1.getSelectedIndex();
						if (savedPage == 0)
						{
							RecordStorage.saveBoolean ((short) 38, false);
						}
						else
						{
							RecordStorage.saveBoolean ((short) 38, true);
							Vector choiceList = Bytes.splitWords (DeviceInfo.getSetting ((short) 13));
							RecordStorage.saveString ((short) 39,
								(String) choiceList.elementAt (savedPage - 1));
						}

						ChoiceGroup dithering = (ChoiceGroup) UiController.getItem (1);
						RecordStorage.saveBoolean ((short) 37, ! dithering.isSelected (0));
					}

					// On the first-run menu the settings row (code 8) is highlighted again;
					// otherwise the viewer opens.
					if (this.firstRun)
					{
						this.goTo (SCREEN_MENU);
						UiController.selectItemByCode (8, SCREEN_MENU);
					}
					else
					{
						this.goTo (SCREEN_VIEWER);
					}
				}
			}
			// меню первого запуска.
			if (screenId == SCREEN_MENU)
			{
				if (showing)
				{
					// Row 9 opens the size list, row 8 opens settings, and back returns to the
					// module list for returnTarget.
					UiController.setCurrentDisplayable (new List (TextResources.getText ((short) 8), List.IMPLICIT));
					UiController.appendListItem ((short) 9);
					UiController.appendListItem ((short) 8);
					UiController.addCommandWithType ((short) 16, Command.BACK);
				}
				else if (this.state.commandKey == 16)
				{
					Navigator.showModules ((short) this.returnTarget);
				}
				else if (this.state.selectedKey == 8)
				{
					this.goTo (SCREEN_SETTINGS);
				}
				else if (this.state.selectedKey == 9)
				{
					this.goTo (SCREEN_SIZE_LIST);
				}
			}
			// список размеров для выбора.
			if (screenId == SCREEN_SIZE_LIST)
			{
				if (showing)
				{
					// When openCoded returns true it has taken over the display, so the list is
					// not built.
					if (ScreenController.instance.openCoded ((byte) 15, SCREEN_SIZE_LIST, this, (byte) 33))
					{
						return;
					}
					ScreenController.instance.currentPage = -1;

					UiController.setCurrentDisplayable (new List (TextResources.getText ((short) 9), List.IMPLICIT));

					Vector pages = Bytes.splitWords (DeviceInfo.getSetting ((short) 13));
					for (int i = 0; i < pages.size(); i++)
					{
						String currentPage = (String) pages.elementAt (i);
						// Every entry adds exactly one row, "def" included, so state.selectedIndex can index
						// the stored list directly.
						if (currentPage.equals ("def"))
						{
							UiController.appendListItem ((short) 10);
						}
						else
						{
							UiController.appendTextItem (currentPage, (short) -1);
						}
					}

					UiController.addCommandWithType ((short) 16, Command.BACK);
					UiController.addCommand ((short) 12);
					UiController.addCommand ((short) 42);
					UiController.addCommand ((short) 13);
				}
				else
				{
					// On first run a plain row pick becomes the edit command, so rows are edited
					// rather than loaded.
					if (this.firstRun && this.state.commandKey == -1 && this.state.selectedIndex != -1)
					{
						// При первом запуске выбор строки открывает её для правки.
						this.state.commandKey = 42;
					}

					heightText = widthText = "";
					if (this.state.commandKey == 16)
					{
						if (this.firstRun)
						{
							this.goTo (SCREEN_MENU);
							UiController.selectItemByCode (9, SCREEN_MENU);
						}
						else
						{
							Navigator.leaveModule (this.returnTarget);
						}
					}
					else if (this.state.commandKey == 12)
					{
						this.goTo (SCREEN_SIZE_INPUT);
					}
					else if (this.state.commandKey == 42)
					{
						// The entry is split at its first "x": "640x480" gives width "640" and
						// height "480"; "def" has no "x", so both fields stay empty.
						String pageName = (String) Bytes.splitWords (DeviceInfo.getSetting ((short) 13))
							.elementAt (this.state.selectedIndex);

						int x = pageName.indexOf ("x");
						if (x != -1)
						{
							widthText = pageName.substring (0, x);
							heightText = pageName.substring (x + 1);
						}
						this.goTo (SCREEN_SIZE_INPUT);
					}
					else if (this.state.commandKey == 13 || this.state.selectedIndex != -1)
					{
						// Удаление строки или выбор: выбранная строка переносится в начало списка.
						Vector pages = Bytes.splitWords (DeviceInfo.getSetting ((short) 13));
						// With list "a b c", picking index 2 saves "c a b", while deleting index 1
						// saves "a c".
						String selectedPage = (String) pages.elementAt (this.state.selectedIndex);
						pages.removeElementAt (this.state.selectedIndex);
						if (this.state.commandKey != 13)
						{
							pages.insertElementAt (selectedPage, 0);
						}

						// The saved order keeps the last used size first, and the fallbacks in
						// openEditor and the loading screen then pick it.
						RecordStorage.saveString ((short) 13, Bytes.joinWords (pages));

						if (this.state.commandKey == 13)
						{
							this.goTo (SCREEN_SIZE_LIST);
						}
						else
						{
							if (this.deferred)
							{
								Navigator.save (null, this.returnTarget, Bytes.appendTagged ((byte) 0, selectedPage, null));
								return;
							}

							this.goTo (SCREEN_LOADING);
						}
					}
				}
			}
			// ввод ширины и высоты.
			if (screenId == SCREEN_SIZE_INPUT)
			{
				if (showing)
				{
					UiController.setCurrentDisplayable (new Form (TextResources.getText ((short) 9)));
					// Fields start from widthText and heightText, so an edit shows the stored
					// values and an add shows empty ones.
					UiController.appendItem (new TextField (TextResources.getText ((short) 17), widthText, 255, TextField.DECIMAL));
					UiController.appendItem (new TextField (TextResources.getText ((short) 18), heightText, 255, TextField.DECIMAL));

					// Text 75 is shown only while no entry of the list contains "def".
					if (DeviceInfo.getSetting ((short) 13).indexOf ("def") == -1)
					{
						// Подсказка, пока в списке нет размера "def".
						UiController.appendItem (new StringItem ("", TextResources.getText ((short) 75)));
					}
					UiController.addCommandWithType ((short) 14, Command.OK);
					UiController.addCommandWithType ((short) 16, Command.BACK);
				}
				else
				{
					if (this.state.commandKey == 14)
					{
						// Both fields positive or both zero are accepted; anything else shows
						// alert 49 and stays on the form without leaving it.
						if ((UiController.getIntItem (0) > 0 && UiController.getIntItem (1) > 0)
							|| (UiController.getIntItem (0) == 0 && UiController.getIntItem (1) == 0))
						{
							// Нули в обоих полях означают размер по умолчанию.
							String pageName = UiController.getTextFieldValue (0) + "x" + UiController.getTextFieldValue (1);
							if (UiController.getIntItem (0) == 0 && UiController.getIntItem (1) == 0)
							{
								pageName = "def";
							}
							// The trailing space makes the name a word with its separator, ready
							// to be put in front of the stored list.
							pageName += " ";

							// Новый размер ставится в начало списка без повторов.
							if (DeviceInfo.getSetting ((short) 13).indexOf (pageName) != -1)
							{
								// An existing copy is removed first: "def 640x480 " with name "def
								// " becomes " def 640x480 ", then " 640x480 " after the
								// replacement, then "640x480 " after substring(1), and the next
								// line makes it "def 640x480 ".
								RecordStorage.saveString ((short) 13,
									Bytes.replaceAll (" " + DeviceInfo.getSetting ((short) 13), " " + pageName, " ").substring (1));
							}
							RecordStorage.saveString ((short) 13,
								pageName + DeviceInfo.getSetting ((short) 13));
							// Особое значение ширины включает настройку 26.
							if (UiController.getTextFieldValue (0).equals (Integer.toString (24041974)))
							{
								// This exact width also sets flag 26; the size entry is still
								// saved.
								RecordStorage.saveBoolean ((short) 26, true);
							}

						}
						else
						{
							Base.showAlert (TextResources.getText ((short) 49));
							UiController.resetSelectionPending();
							return;
						}
					}
					// Both a valid OK and back return to the list, which is rebuilt from the saved
					// setting.
					this.goTo (SCREEN_SIZE_LIST);
				}
			}
			// Загрузка картинки.
			if (screenId == SCREEN_LOADING)
			{
				if (showing)
				{
					// The title is text 52 with '1' replaced by text 56; when openPage returns
					// true it has taken over the display.
					if (ScreenController.instance.openPage ((byte) 23, SCREEN_LOADING, this,
						Bytes.replaceChar (TextResources.getText ((short) 52), '1', TextResources.getText ((short) 56))
						)
					)
					{
						return;
					}
					ScreenController.instance.currentPage = -1;

					// Reached when openEditor found no size, for example a route without a type 0
					// record.
					if (this.selectedPage == null)
					{
						Vector pages = Bytes.splitWords (DeviceInfo.getSetting ((short) 13));
						this.selectedPage = (String) pages.elementAt (0);
					}

					// Для "def" размеры остаются нулевыми.
					short maxWidth = 0, maxHeight = 0;
					// "def" keeps both limits at 0; "640x480" gives 640 and 480, cast to short.
					if (!this.selectedPage.equals ("def"))
					{
						int x = this.selectedPage.indexOf ("x");
						maxWidth = (short) Bytes.parseIntOrDefault (this.selectedPage.substring (0,x));
						maxHeight = (short) Bytes.parseIntOrDefault (this.selectedPage.substring (x + 1));
					}
					this.pageLoader = new SnapshotCapture (this, maxWidth, maxHeight);
					UiController.setCurrentDisplayable (this.pageLoader.open());
					// The hidden back command is how the capture result is handed to this
					// controller.
					UiController.registerHiddenCommand ((short) 16);
				}
				else
				{
					// With an image, a set key 37 returns it at once, otherwise the preview opens;
					// without an image an error screen is shown and the loader is dropped.
					if (this.state.commandKey == 16)
					{
						if (this.pageLoader.image != null)
						{
							// Без предпросмотра картинка возвращается сразу.
							if (!RecordStorage.hasValue ((short) 37))
							{
								this.goTo (SCREEN_VIEWER);
							}
							else
							{
								Navigator.save (this.pageLoader.image, this.returnTarget,
									Bytes.appendTagged ((byte) 0, this.selectedPage, null));
								this.pageLoader = null;
							}
						}
						else
						{
							// Загрузить не удалось - показываем сообщение об ошибке.
							String error = this.pageLoader.lastError;
							// A non-empty error is shown as "Exception: " plus the text; otherwise
							// text 19 follows title text 20.
							error = (error != null && error.length() > 0) ? "Exception: " + error : null;
							ScreenController.instance.showInfo ((byte) 3, this,
								TextResources.getText ((short) 20) + " \n" + ((error != null && error.length() > 0)
								? error
								: TextResources.getText ((short) 19)));
							this.pageLoader = null;
						}
					}
				}
			}
			// просмотр картинки или сообщение, что её не удалось показать.
			if (screenId == SCREEN_VIEWER)
			{
				if (showing)
				{
					// loadImage returns false on any failure. The form with message 98 is then
					// shown instead of the canvas.
					this.viewer = new ImageViewCanvas();
					// Uses the image left by the loading screen, so pageLoader must still be set
					// when this screen opens.
					if (this.viewer.loadImage (this.pageLoader.image))
					{
						ImageViewCanvas canvas = this.viewer;
						canvas.listener = this;
						canvas.repaint();
						UiController.setCurrentDisplayable (canvas);
					}
					else
					{
						UiController.setCurrentDisplayable (new Form (TextResources.getText ((short) 4)));
						UiController.appendItem (new StringItem ("", TextResources.getText ((short) 98)));
					}
					// Command 30 returns the image, 15 leaves without it, and hidden 97 turns on
					// the scaled view.
					UiController.addCommandWithType ((short) 30, Command.OK);
					UiController.addCommandWithType ((short) 15, Command.CANCEL);
					UiController.registerHiddenCommand ((short) 97);
				}
				else
				{
					// Вернуть загруженную картинку.
					if (this.state.commandKey == 30)
					{
						// The canvas is released before the image is handed back, and the loader
						// is dropped after the save.
						if (this.viewer != null)
						{
							this.viewer.release();
						}
						this.viewer = null;
						Navigator.save (this.pageLoader.image, this.returnTarget,
							Bytes.appendTagged ((byte) 0, this.selectedPage, null));
						this.pageLoader = null;
					}

					// Вернуться без картинки.
					if (this.state.commandKey == 15)
					{
						if (this.viewer != null)
						{
							this.viewer.release();
						}
						this.viewer = null;
						Navigator.leaveModule (this.returnTarget);
						this.pageLoader = null;
					}

					// Показ картинки в полном размере.
					if (this.state.commandKey == 96)
					{
						// Commands 96 and 97 swap with each other, so only the opposite view is
						// offered; repaint runs only when the mode actually changes.
						UiController.removeCommand ((short) 96);
						UiController.addCommand ((short) 97);
						if (this.viewer != null && this.viewer.scaled)
						{
							this.viewer.scaled = false;
							this.viewer.repaint();
						}
						// Keeps the viewer open after a view toggle instead of treating it as a
						// finished selection.
						UiController.resetSelectionPending();
					}

					// Показ уменьшенной картинки.
					if (this.state.commandKey == 97)
					{
						UiController.removeCommand ((short) 97);
						UiController.addCommand ((short) 96);
						if (this.viewer != null && !this.viewer.scaled)
						{
							this.viewer.scaled = true;
							this.viewer.repaint();
						}
						UiController.resetSelectionPending();
					}
				}
			}

			if (showing)
			{
				// Set after any screen is built, so the new displayable sends its commands to
				// commandAction.
				UiController.setCommandListener (this);
			}
		}
		catch (Throwable e)
		{
			// The log tag holds the screen id and, for commands, selectedKey, selectedIndex and
			// commandKey.
			Log.error ("APBP" + screenId + (showing ? "" : ":" + this.state.selectedKey + ":"
				+ this.state.selectedIndex + ":" + this.state.commandKey), e);
		}
	}

	/**
	 * Screen ids must differ from each other and from -1, which processScreen treats as a command
	 * from the current screen.
	 */
	private final static byte SCREEN_SIZE_LIST = 3;
	private final static byte SCREEN_SIZE_INPUT = 51;
	private final static byte SCREEN_LOADING = 52;
	private final static byte SCREEN_VIEWER = 53;
	private final static byte SCREEN_MENU = 54;
	private final static byte SCREEN_SETTINGS = 55;

	/**
	 * Exists only while the viewer screen is open and is cleared on return (30) or cancel (15).
	 */
	private ImageViewCanvas viewer = null;

	/** Обработка команд текущего экрана. */
	public final void commandAction (Command _command, Displayable _displayable)
	{
		// -1 makes processScreen read the current screen from UiController and handle the command
		// there.
		this.processScreen ((byte) -1, _command, _displayable);
	}
}
