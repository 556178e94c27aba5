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
public final class PageSelectController extends BaseScreen
	implements CommandListener, ScreenCallback
{
	/**
	 * Set only while a command is being handled. The error log in the catch block reads its
	 * parent, row and action for that case.
	 */
	private MenuState state = null; // состояние, полученное по последней команде.
	// начальные значения полей ввода ширины и высоты.
	private String widthText = "", heightText = "";
	// выбранный размер картинки ("ШxВ" или "def").
	private String selectedPage = null;
	// загрузчик картинки.
	private PageLoader pageLoader;
	/** открыт через beginFirstRun(): вместо возврата показывается меню. */
	private boolean firstRun = false;
	/** только выбрать размер и вернуть его, без загрузки. */
	private boolean deferred = false;

	/** экран, куда следует вернуться. */
	private byte returnTarget;

	/**
	 * Every Navigator.goBack call in this class returns to this target.
	 */
	public final void setReturnTarget (byte target)
	{
		this.returnTarget = target;
	}

	/**
	 * Nothing in this class clears the flag. Once it is set, choosing a size returns a type 0
	 * route entry to the return target and no picture is loaded.
	 */
	public final void enableDeferred ()
	{
		this.deferred = true;
	}

	/**
	 * firstRun stays set, so leaving the settings or the size list goes back to this menu instead
	 * of the return target.
	 */
	public final void beginFirstRun ()
	{
		this.firstRun = true;
		this.goTo (SCREEN_MENU);
	}

	/**
	 * Выбирает размер из маршрута или из настроек и переходит к загрузке.
	 *
	 * @param routeInfo данные маршрута или null.
	 */
	public final void handleData (byte[] routeInfo)
	{
		// Cleared so that a size from an earlier call is never reused. When it stays null, the
		// loading screen takes the first list entry.
		this.selectedPage = null;

		if (routeInfo != null)
		{
			// Ищем в маршруте запись с типом 0: тип (1 байт), длина (2 байта), строка.
			String source = null;
			// Each record is a type byte, a 2-byte length, then that many bytes. For example, a
			// record of length 4 takes 7 bytes, so the next one starts at offset + 7.
			short offset = 0;
			while (offset < routeInfo.length)
			{
				short length = (short) ByteUtil.readShort (routeInfo, offset + 1);
				if (0 == routeInfo[offset])
				{
					source = ByteUtil.readString (routeInfo, offset + 3, length);
					break;
				}
				offset += length + 3;
			}
			// If no record has type 0, the value stays null.
			this.selectedPage = source;

			if (this.deferred)
			{
				Navigator.goBack (null, this.returnTarget, ByteUtil.route ((byte) 0, this.selectedPage, null));
				return;
			}

			this.goTo (SCREEN_LOADING);
		}
		else
		{
			// Flag 38 tells whether a default size is saved, and string 39 holds it. Both are
			// written only by the settings screen.
			if (Preferences.getFlag ((short) 38))
			{
				// Ищем сохранённый размер в списке.
				String selectedPage = Preferences.getString ((short) 39);
				Vector pages = ByteUtil.split (Settings2.getSetting ((short) 13));

				// After the loop, matchIndex equals pages.size() when the saved size is not in the
				// list.
				int matchIndex;
				for (matchIndex = 0; matchIndex < pages.size()
					&& !((String) pages.elementAt (matchIndex)).equals (selectedPage); matchIndex++) { }

				if (matchIndex < pages.size()) // Сохранённый размер найден в списке.
				{
					this.selectedPage = selectedPage;

					if (this.deferred)
					{
						Navigator.goBack (null, this.returnTarget, ByteUtil.route ((byte) 0, this.selectedPage, null));
						return;
					}

					this.goTo (SCREEN_LOADING);
					return;
				}

				// If the saved size was removed from the list, the first entry is used. An empty
				// list falls through to the manual choice.
				if (pages.size() > 0)
				{
					this.selectedPage = (String) pages.elementAt (0); // Первый размер в списке.
					if (this.deferred)
					{
						Navigator.goBack (null, this.returnTarget, ByteUtil.route ((byte) 0, this.selectedPage, null));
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

	public final void goTo (byte screenId)
	{
		this.processScreen (screenId, null, null);
	}

	/**
	 * This method both opens screens and handles their commands. A screenId of -1 means a command
	 * for the current screen. The screen blocks are separate ifs, but screenId does not change
	 * inside them, so only one block runs per call.
	 */
	private void processScreen (byte screenId, Command _command, Displayable _displayable)
	{
		// true - экран открывается, false - обрабатывается команда с текущего экрана.
		boolean showing = (screenId != -1);
		if (showing)
		{
			BaseScreen.setCurrent (screenId);
		}
		else
		{
			screenId = BaseScreen.currentId();
			// A null state means there is nothing to handle.
			this.state = BaseScreen.resolve ((byte) 0, _command, _displayable, 0);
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
					BaseScreen.showScreen (new Form (Strings.get ((short) 8)));

					// выбор размера по умолчанию.
					ChoiceGroup item1 = new ChoiceGroup (Strings.get ((short) 100), Choice.POPUP);
					Vector pages = ByteUtil.split (Settings2.getSetting ((short) 13));
					// Entry 0 means "no default", so list entry i is at choice index i + 1. The
					// matching code adds 1 and the saving code subtracts 1.
					item1.append (Strings.get ((short) 47), null);
					for (int i = 0; i < pages.size(); i++)
					{
						item1.append ((String) pages.elementAt (i), null);
					}
					if (Preferences.getFlag ((short) 38))
					{
						// Ищем сохранённый размер в списке.
						String selectedPage = Preferences.getString ((short) 39);

						int matchIndex;
						for (matchIndex = 0; matchIndex < pages.size()
							&& !((String) pages.elementAt (matchIndex)).equals (selectedPage); matchIndex++) { }

						if (matchIndex < pages.size()) // Сохранённый размер найден в списке.
						{
							item1.setSelectedIndex (matchIndex + 1, true);
						}
						else if (pages.size() > 0) // Первый размер в списке.
						{
							item1.setSelectedIndex (1, true);
						}
					}
					BaseScreen.addItem (item1);

					// Флажок предпросмотра картинки перед возвратом.
					ChoiceGroup item2;
					(item2 = new ChoiceGroup (Strings.get ((short) 99), Choice.MULTIPLE))
						.append ("", null);
					// Flag 37 is stored inverted. A checked box clears flag 37, and the loading
					// screen then goes to the preview instead of returning at once.
					item2.setSelectedIndex (0, !Preferences.getFlag ((short) 37));
					BaseScreen.addItem (item2);

					BaseScreen.addCommand ((short) 22, Command.OK);
					BaseScreen.addCommand ((short) 16, Command.BACK);
				}
				else
				{
					if (this.state.action == 22)
					{
						// сохраняем выбранные настройки.
						ChoiceGroup item1 = (ChoiceGroup) BaseScreen.getItem (0);
						int savedPage = item1.getSelectedIndex();
						if (savedPage == 0)
						{
							Preferences.setFlag ((short) 38, false);
						}
						else
						{
							Preferences.setFlag ((short) 38, true);
							// The list is read again here, so savedPage - 1 matches only if the
							// list has not changed since the form was built.
							Vector choiceList = ByteUtil.split (Settings2.getSetting ((short) 13));
							Preferences.setString ((short) 39,
								(String) choiceList.elementAt (savedPage - 1));
						}

						ChoiceGroup dithering = (ChoiceGroup) BaseScreen.getItem (1);
						Preferences.setFlag ((short) 37, ! dithering.isSelected (0));
					}

					if (this.firstRun)
					{
						this.goTo (SCREEN_MENU);
						BaseScreen.putCommand (8, SCREEN_MENU);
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
					BaseScreen.showScreen (new List (Strings.get ((short) 8), List.IMPLICIT));
					BaseScreen.addOption ((short) 9);
					BaseScreen.addOption ((short) 8);
					BaseScreen.addCommand ((short) 16, Command.BACK);
				}
				else if (this.state.action == 16)
				{
					Navigator.goBack ((short) this.returnTarget);
				}
				else if (this.state.parent == 8)
				{
					this.goTo (SCREEN_SETTINGS);
				}
				else if (this.state.parent == 9)
				{
					this.goTo (SCREEN_SIZE_LIST);
				}
			}
			// список размеров для выбора.
			if (screenId == SCREEN_SIZE_LIST)
			{
				if (showing)
				{
					// When request returns true, the list is not built on this call.
					if (Controller.current.request ((byte) 15, SCREEN_SIZE_LIST, this, (byte) 33))
					{
						return;
					}
					Controller.current.pendingIndex = -1;

					BaseScreen.showScreen (new List (Strings.get ((short) 9), List.IMPLICIT));

					Vector pages = ByteUtil.split (Settings2.getSetting ((short) 13));
					for (int i = 0; i < pages.size(); i++)
					{
						String currentPage = (String) pages.elementAt (i);
						// Every entry adds exactly one row, "def" included, so state.row can index
						// the stored list directly.
						if (currentPage.equals ("def"))
						{
							BaseScreen.addOption ((short) 10);
						}
						else
						{
							BaseScreen.addChoice (currentPage, (short) -1);
						}
					}

					BaseScreen.addCommand ((short) 16, Command.BACK);
					BaseScreen.addCommand ((short) 12);
					BaseScreen.addCommand ((short) 42);
					BaseScreen.addCommand ((short) 13);
				}
				else
				{
					// A plain row selection (action -1) during the first run is turned into the
					// edit action.
					if (this.firstRun && this.state.action == -1 && this.state.row != -1)
					{
						// При первом запуске выбор строки открывает её для правки.
						this.state.action = 42;
					}

					// Cleared so that the add command opens empty fields. Only the edit command
					// fills them.
					heightText = widthText = "";
					if (this.state.action == 16)
					{
						if (this.firstRun)
						{
							this.goTo (SCREEN_MENU);
							BaseScreen.putCommand (9, SCREEN_MENU);
						}
						else
						{
							Navigator.goBack (this.returnTarget);
						}
					}
					else if (this.state.action == 12)
					{
						this.goTo (SCREEN_SIZE_INPUT);
					}
					else if (this.state.action == 42)
					{
						String pageName = (String) ByteUtil.split (Settings2.getSetting ((short) 13))
							.elementAt (this.state.row);

						// The entry is split at its first "x": "320x240" gives width "320" and
						// height "240". An entry with no "x", such as "def", opens with empty
						// fields.
						int x = pageName.indexOf ("x");
						if (x != -1)
						{
							widthText = pageName.substring (0, x);
							heightText = pageName.substring (x + 1);
						}
						this.goTo (SCREEN_SIZE_INPUT);
					}
					else if (this.state.action == 13 || this.state.row != -1)
					{
						// Удаление строки или выбор: выбранная строка переносится в начало списка.
						Vector pages = ByteUtil.split (Settings2.getSetting ((short) 13));
						String selectedPage = (String) pages.elementAt (this.state.row);
						pages.removeElementAt (this.state.row);
						if (this.state.action != 13)
						{
							pages.insertElementAt (selectedPage, 0);
						}

						// The list is stored as one joined string under key 13.
						Preferences.setString ((short) 13, ByteUtil.join (pages));

						if (this.state.action == 13)
						{
							this.goTo (SCREEN_SIZE_LIST);
						}
						else
						{
							if (this.deferred)
							{
								Navigator.goBack (null, this.returnTarget, ByteUtil.route ((byte) 0, this.selectedPage, null));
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
					BaseScreen.showScreen (new Form (Strings.get ((short) 9)));
					// Decimal fields, up to 255 characters each.
					BaseScreen.addItem (new TextField (Strings.get ((short) 17), widthText, 255, TextField.DECIMAL));
					BaseScreen.addItem (new TextField (Strings.get ((short) 18), heightText, 255, TextField.DECIMAL));

					// This is a substring search over the whole stored list string.
					if (Settings2.getSetting ((short) 13).indexOf ("def") == -1)
					{
						// Подсказка, пока в списке нет размера "def".
						BaseScreen.addItem (new StringItem ("", Strings.get ((short) 75)));
					}
					BaseScreen.addCommand ((short) 14, Command.OK);
					BaseScreen.addCommand ((short) 16, Command.BACK);
				}
				else
				{
					if (this.state.action == 14)
					{
						// Both values must be positive, or both zero. Any other pair shows an
						// alert and returns, so the form stays open.
						if ((BaseScreen.getValue (0) > 0 && BaseScreen.getValue (1) > 0)
							|| (BaseScreen.getValue (0) == 0 && BaseScreen.getValue (1) == 0))
						{
							// Нули в обоих полях означают размер по умолчанию.
							String pageName = BaseScreen.getText (0) + "x" + BaseScreen.getText (1);
							if (BaseScreen.getValue (0) == 0 && BaseScreen.getValue (1) == 0)
							{
								pageName = "def";
							}
							// A trailing space separates entries in the stored string, so
							// "320x240" is stored as "320x240 ".
							pageName += " ";

							// Новый размер ставится в начало списка без повторов.
							if (Settings2.getSetting ((short) 13).indexOf (pageName) != -1)
							{
								// An existing copy is removed first, so adding a size again only
								// moves it to the front.
								Preferences.setString ((short) 13,
									ByteUtil.replace (Settings2.getSetting ((short) 13), pageName, ""));
							}
							Preferences.setString ((short) 13,
								pageName + Settings2.getSetting ((short) 13));
							// Особое значение ширины включает настройку 26.
							if (BaseScreen.getText (0).equals (Integer.toString (24041974)))
							{
								Preferences.setFlag ((short) 26, true);
							}

						}
						else
						{
							Base.showAlert (Strings.get ((short) 49));
							BaseScreen.close();
							return;
						}
					}
					this.goTo (SCREEN_SIZE_LIST);
				}
			}
			// Загрузка картинки.
			if (screenId == SCREEN_LOADING)
			{
				if (showing)
				{
					if (Controller.current.requestText ((byte) 23, SCREEN_LOADING, this,
						ByteUtil.replaceChar (Strings.get ((short) 52), '1', Strings.get ((short) 56))
						)
					)
					{
						return;
					}
					Controller.current.pendingIndex = -1;

					// With an empty list, elementAt throws here. The outer catch logs the error.
					if (this.selectedPage == null)
					{
						Vector pages = ByteUtil.split (Settings2.getSetting ((short) 13));
						this.selectedPage = (String) pages.elementAt (0);
					}

					// Для "def" размеры остаются нулевыми.
					short maxWidth = 0, maxHeight = 0;
					if (!this.selectedPage.equals ("def"))
					{
						int x = this.selectedPage.indexOf ("x");
						maxWidth = (short) ByteUtil.parseInt (this.selectedPage.substring (0,x));
						maxHeight = (short) ByteUtil.parseInt (this.selectedPage.substring (x + 1));
					}
					this.pageLoader = new PageLoader (this, maxWidth, maxHeight);
					BaseScreen.showScreen (this.pageLoader.getView());
					BaseScreen.bindCommand ((short) 16);
				}
				else
				{
					if (this.state.action == 16)
					{
						if (this.pageLoader.data != null)
						{
							// Без предпросмотра картинка возвращается сразу.
							if (!Preferences.getFlag ((short) 37))
							{
								this.goTo (SCREEN_VIEWER);
							}
							else
							{
								Navigator.goBack (this.pageLoader.data, this.returnTarget,
									ByteUtil.route ((byte) 0, this.selectedPage, null));
								this.pageLoader = null;
							}
						}
						else
						{
							// Загрузить не удалось - показываем сообщение об ошибке.
							String error = this.pageLoader.error;
							// A null or empty error falls back to the generic text 19.
							error = (error != null && error.length() > 0) ? "Exception: " + error : null;
							Controller.current.showMessage ((byte) 3, this,
								Strings.get ((short) 20) + " \n" + ((error != null && error.length() > 0)
								? error
								: Strings.get ((short) 19)));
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
					// decodeImage returns null on any failure. The form with message 98 is then
					// shown instead of the canvas.
					Image decodedImage = ImageViewCanvas.decodeImage (this.pageLoader.data);
					if (decodedImage != null)
					{
						this.viewer = new ImageViewCanvas();
						ImageViewCanvas canvas = this.viewer;
						int length = this.pageLoader.data.length;
						canvas.sourceImage = decodedImage;
						canvas.imageWidth = canvas.sourceImage.getWidth();
						canvas.imageHeight = canvas.sourceImage.getHeight();
						canvas.fileSize = length;
						canvas.listener = this;
						canvas.repaint();
						BaseScreen.showScreen (canvas);
					}
					else
					{
						BaseScreen.showScreen (new Form (Strings.get ((short) 4)));
						BaseScreen.addItem (new StringItem ("", Strings.get ((short) 98)));
					}
					BaseScreen.addCommand ((short) 30, Command.OK);
					BaseScreen.addCommand ((short) 15, Command.CANCEL);
					BaseScreen.bindCommand ((short) 97);
				}
				else
				{
					// Вернуть загруженную картинку.
					if (this.state.action == 30)
					{
						// The image references are released before leaving the screen so their
						// memory can be reclaimed.
						if (this.viewer != null)
						{
							this.viewer.releaseImages();
						}
						this.viewer = null;
						Navigator.goBack (this.pageLoader.data, this.returnTarget,
							ByteUtil.route ((byte) 0, this.selectedPage, null));
						this.pageLoader = null;
					}

					// Вернуться без картинки.
					if (this.state.action == 15)
					{
						if (this.viewer != null)
						{
							this.viewer.releaseImages();
						}
						this.viewer = null;
						Navigator.goBack (this.returnTarget);
						this.pageLoader = null;
					}

					// Показ картинки в полном размере.
					if (this.state.action == 96)
					{
						// Commands 96 and 97 each replace themselves with the other, so only one
						// toggle is on screen at a time.
						BaseScreen.removeCommand ((short) 96);
						BaseScreen.addCommand ((short) 97);
						if (this.viewer != null && this.viewer.scaledReady)
						{
							this.viewer.scaledReady = false;
							this.viewer.repaint();
						}
						BaseScreen.close();
					}

					// Показ уменьшенной картинки.
					if (this.state.action == 97)
					{
						BaseScreen.removeCommand ((short) 97);
						BaseScreen.addCommand ((short) 96);
						if (this.viewer != null && !this.viewer.scaledReady)
						{
							this.viewer.scaledReady = true;
							this.viewer.repaint();
						}
						BaseScreen.close();
					}
				}
			}

			if (showing)
			{
				BaseScreen.setCallback (this);
			}
		}
		catch (Throwable e)
		{
			// The log tag holds the screen id and, for a command, its parent:row:action.
			ErrorLog.report ("APBP" + screenId + (showing ? "" : ":" + this.state.parent + ":"
				+ this.state.row + ":" + this.state.action), e);
		}
	}

	private final static byte SCREEN_SIZE_LIST = 3;
	private final static byte SCREEN_SIZE_INPUT = 51;
	private final static byte SCREEN_LOADING = 52;
	private final static byte SCREEN_VIEWER = 53;
	private final static byte SCREEN_MENU = 54;
	private final static byte SCREEN_SETTINGS = 55;

	private ImageViewCanvas viewer = null;

	/** Обработка команд текущего экрана. */
	public final void commandAction (Command _command, Displayable _displayable)
	{
		this.processScreen ((byte) -1, _command, _displayable);
	}
}
