/*
 * Runs a two-panel file manager on the phone: it builds its LCDUI forms, alerts and menu canvases
 * only when first needed, and sends form commands (commandAction) and menu picks
 * (__commandActionMenu) to fileManager, passing the index of the active panel. File work reaches
 * the user through blocking prompts: Password_Input, Alert_Show and TextEditor_InicialTextBox show
 * a screen and wait on this object. commandAction then stores the answer in alertOk or
 * inputCancelled and calls notifyUser. The editorActive flag picks which canvas is restored and
 * which menu ids are matched. Forms that show model values are dropped after use, so they are
 * rebuilt with fresh values. A template list lets the user insert saved words into the text
 * prompt.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet is the command listener for every screen it builds, so commandAction tells them apart
 * by comparing the Displayable it receives.
 */
public class FtpMid extends MIDlet implements CommandListener {
    /**
     * Positions matter. __commandActionMenu handles index 6 (Свойства) and 8 (Выход) directly.
     * getLocalView hangs submenus on positions 0, 1, 2, 3, 4, 5 and 7.
     */
    private static final String[] menuMain = new String[]{"Соединение", "Действия", "Правка", "Шифровать", "Архиватор", "Текст.Редактор ", "Свойства", "MobyExplorer", "Выход"};
    /**
     * Position 1 (Удаленное) carries the profile submenu, so the connect switch handles only 0, 2
     * and 3.
     */
    private static final String[] menuConnect = new String[]{"Локальное", "Удаленное", "Разъединить", "Встр. Браузер"};
    private static final String[] profileNames = new String[]{"Профиль1      ", "Профиль2", "Профиль3"};
    /**
     * startApp replaces this with the profileNames array itself, not a copy. Titles written later
     * by loadProfileNames therefore land in that static array too.
     */
    private String[] profileTitles = new String[2];
    private static final String[] menuFileOps = new String[]{"Назад", "Удалить", "Переименовать", "Создать папку", "Обновить"};
    private static final String[] menuEditOps = new String[]{"Копировать", "Вставить", "Загрузить", "Как корневая", "Выделить все", "Отм. выделение"};
    private static final String[] menuCrypt = new String[]{"Зашифровать", "Расшифровать"};
    private static final String[] menuOpen = new String[]{"Открыть", "Создать", "Настройки"};
    private static final String[] menuHelp = new String[]{"Настройки", "Регистрация", "Помощь", "О программе"};
    private static final String[] menuNewFile = new String[]{"Новый файл", "HTML файл"};
    /**
     * This order is shared by the encoding submenu and the editor settings popup. The picked index
     * becomes kodirowka or the codepage passed to setEditorSettings.
     */
    private static final String[] encodingNames = new String[]{"Win1251", "UTF-8", "KOI8-R", "ISO-8", "Unicode"};
    private static final String[] menuArchive = new String[]{"Архивация", "Разархивация"};
    /**
     * Entry 0 is null, so "Новый файл" passes a null name to openTextEditor; "HTML файл" passes
     * the fixed name.
     */
    private static final String[] defaultFileNames = new String[]{null, "new_file.html"};
    /**
     * Positions 0 to 4 and 6 are handled in the editor branch of __commandActionMenu. Position 5
     * carries the appearance submenu built in getEditorView.
     */
    private static final String[] menuEditor = new String[]{"Изменить", "Сохранить", "Сохранить как", "Зашифровать", "Во весь экран", "Оформление", "Закрыть"};
    private static final String[] editorPropertyNames = new String[]{"Цвет фона", "Цвет текста", "Тип шрифта", "Стиль шрифта", "Размер шрифта"};
    private static final String[] colorNames = new String[]{"Черный", "Белый", "Серый", "Синий", "Оливки", "Золотой", "Розовый", "Серебро", "Красный", "Зеленый"};
    /**
     * Parallel to colorNames, so an index picked in either colour submenu is looked up here
     * directly; for example, item 3 (Синий) gives 0x191970.
     */
    private static final int[] colorValues = new int[]{0x000000, 0xFFFFFF, 0x5A5A5A, 0x191970, 0x6B8E23, 0xFFD700, 0xFF9DBF, 0xB0C4DE, 0x8B0000, 0xAFFF50};
    private static final String[] fontNames = new String[]{"System", "Proportional", "Mono Space"};
    /**
     * fontTypeValues, fontStyleValues and fontSizeValues are each parallel to their name array, so
     * each menu index maps straight to the matching Font constant.
     */
    private static final int[] fontTypeValues = new int[]{Font.FACE_SYSTEM, Font.FACE_PROPORTIONAL, Font.FACE_MONOSPACE};
    private static final String[] fontStyleNames = new String[]{"Обычный", "Жирный", "Курсив"};
    private static final int[] fontStyleValues = new int[]{Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC};
    private static final String[] fontSizeNames = new String[]{"Мелкий", "Средний", "Большой"};
    private static final int[] fontSizeValues = new int[]{Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    /**
     * Stays null when the FileConnection check in startApp fails; destroyApp tests for that.
     */
    private FtpExplorer fileManager;
    private TextCanvas localView;
    private TextCanvas editorView;
    private WrappedTextView textView;
    /**
     * One controller is reused for all progress displays; getProgressState retargets it to the bar
     * of whichever canvas is active.
     */
    private ProgressController progressState;
    private boolean started;
    /**
     * Two panels; the index into this array is the panel number that fileManager calls receive,
     * and panelModel.activePanel picks one of them.
     */
    private FilePanel[] panels = new FilePanel[2];
    private PanelModel panelModel;
    /**
     * Set by loadProfile to the server list in the model; saveProfile fills its fields from the
     * connection form.
     */
    private FtpServerList profile;
    /**
     * Answer from the confirm alert: true only for OK. Alert_Show returns it after waiting.
     */
    private boolean alertOk;
    /**
     * Answer from the password form or the text prompt: true for Back or Cancel, false for OK.
     */
    private boolean inputCancelled;
    /**
     * True while the about screen is up. Closing the info form then runs closeAboutScreen, and
     * startApp does not cover the screen with the file view.
     */
    private boolean aboutShown;
    /**
     * Chooses what OK on the error alert does: exit when true, return to the current screen when
     * false.
     */
    private boolean errorFatal;

    /**
     * Set when the FileConnection check fails. A fatal error then ends the MIDlet directly, since
     * no fileManager exists.
     */
    private boolean jsr75Missing;
    /**
     * Thread of the prompt now shown, set before it shows; an answer wakes only this thread.
     */
    private Thread waitThread;
    /**
     * Set by notifyUser and cleared before a prompt is shown, so an answer that comes before the
     * prompting thread waits is kept.
     */
    private boolean answered;
    /**
     * Entry whose properties form is open; applyPermissions compares the form with it and then
     * clears it.
     */
    private FileEntry selectedEntry;
    /**
     * True while the text editor canvas is shown. It switches menu dispatch, progress bar and
     * restoreCurrentScreen to the editor.
     */
    private boolean editorActive;
    /**
     * Largest text the prompt box accepts, as granted by TextBox.setMaxSize; 0 means not yet
     * asked.
     */
    private int maxEditSize = 0;

    /**
     * Starting values only; getLocalView replaces each with the id of the MenuItem it builds, and
     * __commandActionMenu compares incoming ids with these.
     */
    private int mainMenuId = 0;
    private int connectMenuId = 1;
    private int fileMenuId = 2;
    private int editMenuId = 3;
    private int cryptMenuId = 4;
    private int openMenuId = 5;
    private int helpMenuId = 6;
    private int newFileMenuId = 7;
    private int archiveMenuId = 8;
    /**
     * No initializer, so both stay 0 until getLocalView assigns real ids.
     */
    private int encodingMenuId;
    private int profileMenuId;
    /**
     * Ids of the editor menus. getEditorView rebuilds them each time a new editor canvas is made.
     * They are only matched while editorActive is true.
     */
    public int iEditFile = 0;
    public int iFonColor = 2;
    public int iTextColor = 3;
    public int iFontType = 4;
    public int iFontStyle = 5;
    public int iFontSize = 6;

    private Command okCommand;
    private Alert errorAlert;
    private Command backCommand;
    private Alert confirmAlert;
    private Form connectionForm;
    private TextField serverField;
    private TextField userField;
    private TextField passwordField;
    private ChoiceGroup anonymousGroup;
    private TextField portField;
    private Command cancelCommand;
    private TextBox templateBox;
    private Form infoForm;
    private StringItem infoItem;
    private Form settingsForm;
    private TextField cacheSizeField;
    private ChoiceGroup settingsGroup;
    private TextField anonPwdField;
    private Form propertiesForm;
    private StringItem propsItem;
    private ChoiceGroup permissionsGroup;
    private Form passwordForm;
    private TextField passwordInput;
    private Form editorForm;
    private ChoiceGroup encodingGroup;
    private TextField maxSizeField;
    /**
     * Cleared before a file is opened from the encoding submenu.
     */
    public static boolean blDubleClick;
    /**
     * Index into encodingNames chosen from the encoding submenu, stored before the file is opened.
     */
    public static int kodirowka;
    /**
     * True when the properties shown carry permission text; getInfoForm then adds the Правка
     * command.
     */
    public static boolean blChmod = false;
    /**
     * Set in the constructor to 0xB0C4DE, the same value as the Серебро colour.
     */
    public static int lColor;
    /**
     * Set elsewhere when a loaded file was too long; TextEditor_Show asks once and clears it.
     */
    public static boolean blOutMemoty = false;
    public static int byteOrderMark;
    /**
     * Slot chosen in the profile submenu; saveProfile passes it to saveEntry so the form writes
     * back to the same slot.
     */
    private int selectedProfileIndex;
    private Command editCommand;
    public String strChmod;
    private ChoiceGroup backupGroup;
    private Command templatesCommand;
    private Command newTemplateCommand;
    private Command deleteTemplateCommand;
    private Command readTemplateCommand;
    private List templateList;
    private Command writeTemplateCommand;
    /**
     * True while the prompt box is used to type a new template rather than to answer a prompt; it
     * decides what OK does on templateBox.
     */
    private boolean newTemplateMode;
    /**
     * Prompt box parked while the template list is shown, so a picked word can be inserted into it
     * and the prompt resumed.
     */
    private TextBox savedTemplateBox;
    /**
     * Caret of the parked prompt box, taken when the template list is opened;
     * insertSelectedTemplate inserts there.
     */
    private int caretPosition;
    /**
     * Set once the template names were handed to the editor under Shablon.shb.
     */
    public boolean blShablon_Save;
    /**
     * True while the user is choosing a file to read templates from; Menu_OpenFile then accepts
     * only .shb files.
     */
    public boolean blShablon_Read;

    public FtpMid() {
        lColor = 0xB0C4DE;
    }

    /**
     * Returns from the template list to the parked prompt box. clearTemplates runs after the box
     * is recovered because it nulls savedTemplateBox.
     */
    private void showTemplateEditor() {
        if (savedTemplateBox != null) {
            templateBox = savedTemplateBox;
        }
        clearTemplates();
        System.gc();
        Display.getDisplay(this).setCurrent(getTemplateBox());
    }

    /**
     * templateBox is null here after the Шаблоны command, so getTemplateBox builds a fresh box.
     * With newTemplateMode set, that box has no Шаблоны command.
     */
    private void startNewTemplate() {
        newTemplateMode = true;
        Display.getDisplay(this).setCurrent(getTemplateBox());
        getTemplateBox().setTitle("Новый шаблон");
        templateBox.setString("");
    }

    /**
     * Example: text "abcd" with caret 2 and word "XY" becomes "abXYcd". The parked box then
     * becomes the current prompt again, and its OK still answers the waiting prompt.
     */
    private void insertSelectedTemplate() {
        int index = templateList.getSelectedIndex();
        String word = templateList.getString(index);
        // MicroEmulator's TextBox.insert drops the char at the caret, so the text is put
        // together here.
        String text = savedTemplateBox.getString();
        savedTemplateBox.setString(text.substring(0, caretPosition) + word + text.substring(caretPosition));
        templateBox = savedTemplateBox;
        Display.getDisplay(this).setCurrent(getTemplateBox());
    }

    /**
     * Saves the names before dropping them; doing it the other way round would lose unsaved
     * template edits.
     */
    private void clearTemplates() {
        fileManager.saveTemplates("shablon", true);
        templateList = null;
        savedTemplateBox = null;
        LocalFileBrowser.templateNames = null;
    }

    /**
     * Splits newline-terminated text into template names and shows them. Example: "ab\ncd\n" gives
     * "ab" and "cd"; "ab\n\ncd\n" also keeps an empty name; "ab\ncd" gives "ab" and "cd" too.
     * Empty input gives an empty list.
     */
    public void Shablon_InicialVectorIsFile(String strTemplateNames) {
        // The shared vector is emptied rather than replaced when it exists, so every holder of it
        // sees the new names.
        if (LocalFileBrowser.templateNames != null)
            LocalFileBrowser.templateNames.removeAllElements();
        else
            LocalFileBrowser.templateNames = new Vector();
        int EndOfLine = 0;
        int iNamePosition = 0;
        String sName = "";
        String sz1 = strTemplateNames;
        // The last name may lack its newline.
        if (sz1.length() > 0 && !sz1.endsWith("\n")) sz1 = sz1 + "\n";
        try {
            // Each pass cuts the first line off sz1 until nothing is left. iNamePosition stays 0,
            // so each name runs from the start of what remains.
            while (sz1.length() > 0) {
                EndOfLine = sz1.indexOf("\n");
                sName = sz1.substring(iNamePosition, EndOfLine);
                LocalFileBrowser.templateNames.addElement(sName);
                sz1 = sz1.substring(EndOfLine + 1);
            }
            blShablon_Read = false;
            showTemplates();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * React to events in the user interface.
     */
    public void commandAction(Command c, Displayable d) {

        // Template list: SELECT inserts the highlighted word into the parked prompt; the other
        // commands edit, save or reload the list.
        if (d == templateList) {
            if (c == List.SELECT_COMMAND) {
                insertSelectedTemplate();
                return;
            }
            if (c == backCommand) {
                showTemplateEditor();
                return;
            }
            if (c == newTemplateCommand) {
                startNewTemplate();
                return;
            }
            if (c == deleteTemplateCommand) {
                int index = templateList.getSelectedIndex();
                deleteTemplate(index);
                return;
            }
            // Opens the editor on Shablon.shb, presumably with the current names, and then returns
            // to the list.
            if (c == writeTemplateCommand) {
                if (LocalFileBrowser.templateNames != null && LocalFileBrowser.templateNames.size() > 0) {
                    fileManager.openTextEditor("Shablon.shb", panelModel.activePanel);
                    blShablon_Save = true;
                    showTemplates();
                }
                return;
            }
            // Leaves editor mode and shows the local listing; the user then opens a .shb file,
            // which Menu_OpenFile checks because blShablon_Read is set.
            if (c == readTemplateCommand) {
                blShablon_Read = true;
                editorActive = false;
                restoreCurrentScreen();
                fileManager.openLocal(panelModel.activePanel);
                return;
            }
        } else
        if (d == confirmAlert) {
            if (c == backCommand) {
                alertOk = false;
                notifyUser();
                return;
            }
            if (c == cancelCommand) {
                alertOk = false;
                notifyUser();
                return;
            }
            if (c == okCommand) {
                alertOk = true;
                notifyUser();
                return;
            }
        } else
        if (d == connectionForm) {
            if (c == backCommand) {
                restoreCurrentScreen();
                return;
            }
            if (c == okCommand) {
                restoreCurrentScreen();
                saveProfile();
                loadProfileNames();
                getLocalView();
                return;
            }
        } else
        if (d == errorAlert) {
            if (c == okCommand) {
                if (errorFatal) {
                    Display.getDisplay(this).setCurrent(null);
                    if (jsr75Missing) {
                        dispose();
                    } else {
                        fileManager.close();
                    }
                } else {
                    restoreCurrentScreen();
                }
                return;
            }
        } else
        if (d == infoForm) {
            if (c == okCommand) {
                restoreCurrentScreen();
                // Properties closed without Правка: the next Переименовать renames.
                blChmod = false;
                if (aboutShown) {
                    closeAboutScreen();
                    return;
                }
            } else
            if (c == editCommand) {
                FileEntry entry = panels[panelModel.activePanel].getFocusedEntry();
                if (entry != null) {
                    fileManager.renameItem(entry, panelModel.activePanel);
                }
                return;
            }
        } else
        if (d == templateBox) {
            if (c == backCommand) {
                if (templateList == null) {
                    inputCancelled = true;
                    notifyUser();
                    return;
                }
                showTemplateEditor();
            } else
            if (c == cancelCommand) {
                if (templateList == null) {
                    inputCancelled = true;
                    notifyUser();
                    return;
                }
                showTemplateEditor();
            } else
            if (c == okCommand) {
                if (!newTemplateMode) {
                    inputCancelled = false;
                    notifyUser();
                    return;
                }
                addTemplate(templateBox.getString());
                showTemplates();
            } else
            if (c == templatesCommand) {
                inputCancelled = true;
                caretPosition = templateBox.getCaretPosition();
                savedTemplateBox = templateBox;
                templateBox = null;
                showTemplates();
            }
            // Reached by every command on the box that does not return early, so template mode
            // never outlives one command.
            blChmod = false;
            newTemplateMode = false;
            return;
        } else
        if (d == propertiesForm) {
            // Back and Cancel discard the checkbox changes; OK applies them.
            if (c == backCommand || c == cancelCommand) {
                applyPermissions(true);
                return;
            }
            if (c == okCommand) {
                applyPermissions(false);
                return;
            }
        } else
        if (d == passwordForm) {
            if (c == backCommand) {
                inputCancelled = true;
                notifyUser();
                return;
            }
            if (c == cancelCommand) {
                inputCancelled = true;
                notifyUser();
                return;
            }
            if (c == okCommand) {
                inputCancelled = false;
                notifyUser();
                return;
            }
        } else
        if (d == settingsForm) {
            if (c == backCommand) {
                applySettings(true);
                return;
            }
            if (c == cancelCommand) {
                applySettings(true);
                return;
            }
            if (c == okCommand) {
                applySettings(false);
                return;
            }
        } else
        if (d == editorForm) {
            if (c == backCommand) {
                applyOpenOptions(true);
                return;
            }
            if (c == cancelCommand) {
                applyOpenOptions(true);
                return;
            }
            if (c == okCommand) {
                applyOpenOptions(false);
                return;
            }
        }

    }

    private Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("OK", Command.OK, 1);
        }
        return okCommand;
    }

    private Command getTemplatesCommand() {
        if (templatesCommand == null) {
            templatesCommand = new Command("Шаблоны", Command.ITEM, 1);
        }
        return templatesCommand;
    }

    /**
     * Lower priority than OK and Back, so platforms that sort commands by priority list it after
     * them.
     */
    private Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Отмена", Command.CANCEL, 3);
        }
        return cancelCommand;
    }

    private Command getEditCommand() {
        if (editCommand == null) {
            editCommand = new Command("Правка", Command.BACK, 2);
        }
        return editCommand;
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Назад", Command.BACK, 2);
        }
        return backCommand;
    }

    /**
     * FOREVER timeout, so the alert stays until OK is pressed and commandAction decides the next
     * screen.
     */
    private Alert getErrorAlert() {
        if (this.errorAlert == null) {
            this.errorAlert = new Alert("Ошибка", "", null, AlertType.ALARM);
            this.errorAlert.addCommand(getOkCommand());
            this.errorAlert.setCommandListener(this);
            this.errorAlert.setTimeout(Alert.FOREVER);
        }
        return this.errorAlert;
    }

    /**
     * Three commands; Back and Cancel both answer false.
     */
    private Alert getConfirmAlert() {
        if (this.confirmAlert == null) {
            this.confirmAlert = new Alert("Подтвердите", "", null, AlertType.CONFIRMATION);
            this.confirmAlert.addCommand(getOkCommand());
            this.confirmAlert.addCommand(getCancelCommand());
            this.confirmAlert.addCommand(getBackCommand());
            this.confirmAlert.setCommandListener(this);
            this.confirmAlert.setTimeout(Alert.FOREVER);
        }
        return this.confirmAlert;
    }

    private Form getConnectionForm() {
        if (this.connectionForm == null) {
            this.connectionForm = new Form("Соединение",
                    new Item[]{
                            getServerField(),
                            getAnonymousGroup(),
                            getUserField(),
                            getPasswordField(),
                            getPortField()});
            this.connectionForm.addCommand(getOkCommand());
            this.connectionForm.addCommand(getBackCommand());
            this.connectionForm.setCommandListener(this);
        }
        return this.connectionForm;
    }

    private TextField getServerField() {
        if (this.serverField == null) {
            this.serverField = new TextField("Сервер:", "", 120, TextField.NON_PREDICTIVE);
        }
        return this.serverField;
    }

    private TextField getUserField() {
        if (this.userField == null) {
            this.userField = new TextField("Пользователь:", "", 120, TextField.ANY);
        }
        return this.userField;
    }

    private TextField getPasswordField() {
        if (this.passwordField == null) {
            this.passwordField = new TextField("Пароль:", "", 120, TextField.PASSWORD | TextField.NON_PREDICTIVE);
        }
        return this.passwordField;
    }

    private ChoiceGroup getAnonymousGroup() {
        if (this.anonymousGroup == null) {
            // A single checkbox; saveProfile stores it in profile.anonymous.
            this.anonymousGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[]{"Анонимно"}, new Image[]{
                    null});
            this.anonymousGroup.setSelectedFlags(new boolean[]{
                    false});
        }
        return this.anonymousGroup;
    }

    private TextField getPortField() {
        if (this.portField == null) {
            // Five characters fit port numbers up to 65535.
            this.portField = new TextField("Порт:\n", "21", 5, TextField.NUMERIC);
        }
        return this.portField;
    }

    /**
     * Built with the Шаблоны command unless a new template is being typed. The box is dropped
     * after each prompt, so it is usually built fresh.
     */
    private TextBox getTemplateBox() {
        if (this.templateBox == null) {
            this.templateBox = new TextBox("", "", 120, TextField.ANY);
            this.templateBox.addCommand(getOkCommand());
            if (!newTemplateMode) {
                this.templateBox.addCommand(getTemplatesCommand());
            } else {
                this.templateBox.removeCommand(getTemplatesCommand());
            }
            this.templateBox.addCommand(getCancelCommand());
            this.templateBox.addCommand(getBackCommand());
            this.templateBox.setCommandListener(this);
        }
        return this.templateBox;
    }

    /**
     * Whether Правка is shown is decided again on every call, not only when the form is built.
     * Callers must set blChmod before fetching the form.
     */
    private Form getInfoForm() {
        if (this.infoForm == null) {
            this.infoForm = new Form("", new Item[]{getInfoItem()});
            this.infoForm.addCommand(getOkCommand());
            this.infoForm.setCommandListener(this);
        }
        if (blChmod == true) {
            this.infoForm.addCommand(getEditCommand());
        } else {
            this.infoForm.removeCommand(getEditCommand());
        }
        return this.infoForm;
    }

    private StringItem getInfoItem() {
        if (this.infoItem == null) {
            this.infoItem = new StringItem("", "");
        }
        return this.infoItem;
    }

    private Form getSettingsForm() {
        if (this.settingsForm == null) {
            this.settingsForm = new Form("Настройки",
                    new Item[]{
                            getSettingsGroup(),
                            getAnonPwdField(),
                            getCacheSizeField()});
            this.settingsForm.addCommand(getOkCommand());
            this.settingsForm.addCommand(getBackCommand());
            this.settingsForm.addCommand(getCancelCommand());
            this.settingsForm.setCommandListener(this);
        }
        return this.settingsForm;
    }

    private TextField getCacheSizeField() {
        if (this.cacheSizeField == null) {
            // Two numeric digits, 0 to 99, so the value fits the byte cast in applySettings.
            this.cacheSizeField = new TextField("Размер кеша", "", 2, TextField.NUMERIC);
        }
        return this.cacheSizeField;
    }

    private ChoiceGroup getSettingsGroup() {
        if (this.settingsGroup == null) {
            // Item order 0, 1, 2 maps to passiveMode, showHidden and chmodAsNumber in both
            // fillSettingsForm and applySettings; keep the three in step.
            this.settingsGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[]{"Пассивный режим", "Показывать скрытые файлы", "CHMOD -как число"}, new Image[]{
                    null,
                    null,
                    null});
            this.settingsGroup.setSelectedFlags(new boolean[]{
                    false,
                    false,
                    false});
        }
        return this.settingsGroup;
    }

    private TextField getAnonPwdField() {
        if (this.anonPwdField == null) {
            this.anonPwdField = new TextField("Анонимный Pwd", "", 120, TextField.NON_PREDICTIVE);
        }
        return this.anonPwdField;
    }

    /**
     * Any exception while building the form is printed, and the field is returned as it stands,
     * which may be null.
     */
    private Form getPropertiesForm() {
        try {
            if (this.propertiesForm == null) {
                this.propertiesForm = new Form("Свойства",
                        new Item[]{getPropsItem(), getPermissionsGroup()});
                this.propertiesForm.addCommand(getOkCommand());
                this.propertiesForm.addCommand(getBackCommand());
                this.propertiesForm.addCommand(getCancelCommand());
                this.propertiesForm.setCommandListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return this.propertiesForm;
        }
        return this.propertiesForm;
    }

    private StringItem getPropsItem() {
        if (this.propsItem == null) {
            this.propsItem = new StringItem("", "");
        }
        return this.propsItem;
    }

    private ChoiceGroup getPermissionsGroup() {
        if (this.permissionsGroup == null) {
            // Item 0 mirrors attribute 2; item 1 shows the inverse of attribute 1 (see
            // applyPermissions).
            this.permissionsGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[]{"Скрытый", "Только чтение"}, new Image[]{
                    null,
                    null});
            this.permissionsGroup.setSelectedFlags(new boolean[]{
                    false,
                    false});
        }
        return this.permissionsGroup;
    }

    private Form getPasswordForm() {
        if (this.passwordForm == null) {
            this.passwordForm = new Form("Введите пароль",
                    new Item[]{getPasswordInput()});
            this.passwordForm.addCommand(getOkCommand());
            this.passwordForm.addCommand(getBackCommand());
            this.passwordForm.addCommand(getCancelCommand());
            this.passwordForm.setCommandListener(this);
        }
        return this.passwordForm;
    }

    private TextField getPasswordInput() {
        if (this.passwordInput == null) {
            this.passwordInput = new TextField("Пароль", "", 120, TextField.PASSWORD);
        }
        return this.passwordInput;
    }

    private Form getEditorForm() {
        if (this.editorForm == null) {
            this.editorForm = new Form("Текстовый Редактор", new Item[]{getEncodingGroup(), getBackupGroup(), getMaxSizeField()});
            this.editorForm.addCommand(getOkCommand());
            this.editorForm.addCommand(getBackCommand());
            this.editorForm.addCommand(getCancelCommand());
            this.editorForm.setCommandListener(this);
        }
        return this.editorForm;
    }

    private ChoiceGroup getBackupGroup() {
        if (this.backupGroup == null) {
            this.backupGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[]{"Автосохранение *.bak"}, new Image[]{
                    null});
        }
        return this.backupGroup;
    }

    private ChoiceGroup getEncodingGroup() {
        if (this.encodingGroup == null) {
            // The group starts empty and fillEncodingList appends the names each time the form is
            // opened.
            this.encodingGroup = new ChoiceGroup("Кодировка", Choice.POPUP, new String[0], new Image[0]);
            this.encodingGroup.setSelectedFlags(new boolean[0]);
        }
        return this.encodingGroup;
    }

    private TextField getMaxSizeField() {
        if (this.maxSizeField == null) {
            // Two digits of kilobytes; fillEncodingList fills it with maxFileSize divided by 1024.
            this.maxSizeField = new TextField("Макс. размер файла (Kb)", "", 2, TextField.NUMERIC);
        }
        return this.maxSizeField;
    }

    /**
     * Builds the file-view canvas and its menu tree only once. Each addChild places a submenu
     * under the parent item at the given position. The ids are copied out so __commandActionMenu
     * can tell the menus apart.
     */
    private TextCanvas getLocalView() {
        if (this.localView == null) {
            this.localView = new TextCanvas(this);
            MenuItem root;
            MenuItem mi;
            MenuItem fi;
            MenuItem ei;
            MenuItem ci;
            MenuItem oi;
            MenuItem hi;
            MenuItem nfi;
            MenuItem ai;
            MenuItem enc;
            MenuItem pi;
            this.localView.list = root = new MenuItem(menuMain, this.localView, this);
            root.addChild(mi = new MenuItem(menuConnect, this.localView, this), 0);
            root.addChild(fi = new MenuItem(menuFileOps, this.localView, this), 1);
            root.addChild(ei = new MenuItem(menuEditOps, this.localView, this), 2);
            root.addChild(ci = new MenuItem(menuCrypt, this.localView, this), 3);
            root.addChild(oi = new MenuItem(menuOpen, this.localView, this), 5);
            root.addChild(hi = new MenuItem(menuHelp, this.localView, this), 7);
            // Under Открыть/Создать: the new-file submenu hangs at position 1, and the encoding
            // submenu (added below at position 0) opens a file with the picked encoding.
            oi.addChild(nfi = new MenuItem(menuNewFile, this.localView, this), 1);
            root.addChild(ai = new MenuItem(menuArchive, this.localView, this), 4);
            enc = new MenuItem(encodingNames, this.localView, this);
            // The profile titles array is read here, which is why startApp fills it before the
            // canvas is first built.
            pi = new MenuItem(this.profileTitles, this.localView, this);
            mi.addChild(pi, 1);
            oi.addChild(enc, 0);

            this.mainMenuId = root.id;
            this.connectMenuId = mi.id;
            this.fileMenuId = fi.id;
            this.editMenuId = ei.id;
            this.cryptMenuId = ci.id;
            this.openMenuId = oi.id;
            this.helpMenuId = hi.id;
            this.newFileMenuId = nfi.id;
            this.archiveMenuId = ai.id;
            this.encodingMenuId = enc.id;
            this.profileMenuId = pi.id;
        }
        return this.localView;
    }

    /**
     * A new editor canvas gets new MenuItems, so the editor menu ids are reassigned on each build.
     * TextEditor_Close drops the canvas, and the next session rebuilds it.
     */
    private TextCanvas getEditorView() {
        if (this.editorView == null) {
            this.editorView = new TextCanvas(this);
            MenuItem root;
            MenuItem mi;
            MenuItem si;
            MenuItem ti;
            MenuItem ftm;
            MenuItem fsm;
            MenuItem sizeMenu;
            this.editorView.list = root = new MenuItem(menuEditor, this.editorView, this);
            // The appearance submenu sits on Оформление (position 5); its five children match the
            // editorPropertyNames order.
            root.addChild(mi = new MenuItem(editorPropertyNames, this.editorView, this), 5);
            mi.addChild(si = new MenuItem(colorNames, this.editorView, this), 0);
            mi.addChild(ti = new MenuItem(colorNames, this.editorView, this), 1);
            mi.addChild(ftm = new MenuItem(fontNames, this.editorView, this), 2);
            mi.addChild(fsm = new MenuItem(fontStyleNames, this.editorView, this), 3);
            mi.addChild(sizeMenu = new MenuItem(fontSizeNames, this.editorView, this), 4);
            this.iEditFile = root.id;
            this.iFonColor = si.id;
            this.iTextColor = ti.id;
            this.iFontType = ftm.id;
            this.iFontStyle = fsm.id;
            this.iFontSize = sizeMenu.id;
        }
        return this.editorView;
    }

    /**
     * Needs fileManager, so it can only be called after startApp has created it; it also builds
     * the editor canvas first.
     */
    private WrappedTextView getTextView() {
        if (this.textView == null) {
            this.textView = new WrappedTextView(getEditorView(), this, "", this.fileManager.model);
        }
        return this.textView;
    }

    /**
     * React to system event "startApp" by showing the splash screen,
     * then building the file panels or reporting a missing FileConnection API.
     */
    public void startApp() {
        // The flag keeps the panels from being rebuilt when the platform calls startApp again
        // after a pause.
        if (!this.started) {
            this.started = true;
            Canvas splash = new SplashCanvas("©"+" Example Studio");
            Display.getDisplay(this).setCurrent(splash);
            // serviceRepaints forces the splash to be painted before the slower set-up below runs
            // on this thread.
            splash.serviceRepaints();
            sleepMillis(20L);
            this.profileTitles = this.profileNames;
            if (Capabilities.isSupported()) {
                // Order matters: loadProfileNames reads fileManager.model, and the panels must be
                // registered with panelModel before openLocal(0) fills the first one.
                this.fileManager = new FtpExplorer(this);
                loadProfileNames();
                this.panelModel = new PanelModel(getLocalView());
                this.panels[0] = new FilePanel(this.panelModel, this);
                this.panels[1] = new FilePanel(this.panelModel, this);
                getLocalView().setCurrentPanel(this.panelModel);
                this.panelModel.addPanel(this.panels[0]);
                this.panelModel.addPanel(this.panels[1]);
                this.fileManager.openLocal(0);
                sleepMillis(100L);
                // If the about screen was raised during set-up, it is left up; closing it runs
                // closeAboutScreen.
                if (aboutShown == false) {
                    Display.getDisplay(this).setCurrent(getLocalView());
                }
            } else {
                // No panels are built; the fatal alert's OK then calls dispose.
                this.jsr75Missing = true;
                ErrorShow("Ваш телефон не поддерживает jsr75 FileConnection API, необходимые для работы MobyExplorera.\nВыход.", true);
            }
        }
    }

    /**
     * Reads the first three server entries. A non-empty element 2 replaces that slot's default
     * title, and an empty one keeps it. Any failure, such as fewer than three entries, stops the
     * loop and keeps the titles set so far.
     */
    private String[] loadProfileNames() {
        Vector entries = this.fileManager.model.servers.entries;
        try {
            String newName;
            for (int i = 0; i < 3; i++) {
                if (!(newName = (String) ((Object[]) entries.elementAt(i))[2]).equals("")) {
                    this.profileTitles[i] = newName;
                }
            }
        } catch (Exception e) {
        }
        return this.profileTitles;
    }

    private void openWithPlatform() {
        FileEntry[] entries;
        if (((entries = this.panels[this.panelModel.activePanel].getSelectedEntries()) == null) || (entries.length == 0)) {
            return;
        }
        try {
            String url = this.fileManager.getPanelPath(this.panelModel.activePanel);
            this.fileManager.midlet.platformRequest("file://0:" + url + entries[0].path);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Limits the page range sent to editPage to what the prompt box can hold. Example: a page from
     * 1000 to 1800 with a granted size of 500 becomes 1000 to 1500.
     */
    public void TextEditor_ChangeFileInicialValue() {
        int beginPos = getTextView().getPageStart();
        int endPos = getTextView().getPageEnd();
        if (maxEditSize == 0)
            maxEditSize = getTemplateBox().setMaxSize(500);
        if (endPos - beginPos > maxEditSize) {
            endPos = beginPos + maxEditSize;
        }
        fileManager.editPage(beginPos, endPos);
    }
  /**
   * Process menu selections by invoking the appropriate menu method.
   * @param itemIndex the selected item
   * @param menuId the menu the item belongs to
   */
    public void __commandActionMenu(int itemIndex, int menuId) {
        // While the editor is shown, only editor menus are matched and every path returns, so
        // file-view ids that happen to be equal are never reached.
        if (this.editorActive) {
            if (menuId == this.iEditFile) {
                switch (itemIndex) {
                    case 0:  // Изменить
                        TextEditor_ChangeFileInicialValue();
                        return;
                    case 1:  // Сохранить
                        this.fileManager.save(this.panelModel.activePanel, false, false);
                        return;
                    case 2:  // Сохранить как
                        this.fileManager.save(this.panelModel.activePanel, true, false);
                        return;
                    case 3:  // Зашифровать
                        this.fileManager.save(this.panelModel.activePanel, true, true);
                        return;
                    case 4:  // Во весь экран
                        getEditorView().toggleMenu();
                        return;
                    // Case 5 is not handled here because Оформление opens its submenu.
                    case 6:
                        TextEditor_Dispose();
                        return;
                }
                return;
            }
            if (menuId == this.iFonColor) {
                getTextView().setBackColor(colorValues[itemIndex]);
                return;
            }
            if (menuId == this.iTextColor) {
                getTextView().setTextColor(colorValues[itemIndex]);
                return;
            }
            if (menuId == this.iFontType) {
                try {
                    // Only the font face is chosen; the other two slots get -1. A failure from
                    // setFont is reported as a non-fatal error.
                    getTextView().setFont(fontTypeValues[itemIndex], -1, -1);
                    return;
                } catch (FtpException e) {
                    ErrorShow(e.getMessage());
                    return;
                }
            } else
            if (menuId == this.iFontStyle) {
                try {
                    getTextView().setFont(-1, fontStyleValues[itemIndex], -1);
                    return;
                } catch (FtpException e) {
                    ErrorShow(e.getMessage());
                    return;
                }
            } else
            if (menuId == this.iFontSize) {
                try {
                    getTextView().setFont(-1, -1, fontSizeValues[itemIndex]);
                    return;
                } catch (FtpException e) {
                    ErrorShow(e.getMessage());
                    return;
                }
            } else
            return;
        }
        if (menuId == this.mainMenuId) {
            switch (itemIndex) {
                // Cases 6 (Свойства) and 8 (Выход) are handled here; the other positions carry
                // submenus.
                case 6:
                    showFileProperties();
                    break;
                case 8:
                    // Exit clears the display first and then lets fileManager close the
                    // application.
                    Display.getDisplay(this).setCurrent(null);
                    this.fileManager.close();
                    break;
            }
            return;
        }
        if (menuId == this.profileMenuId) {
            // The slot is remembered before the form is shown so that saveProfile writes back to
            // the same slot.
            this.selectedProfileIndex = itemIndex;
            loadProfile(itemIndex);
            Display.getDisplay(this).setCurrent(getConnectionForm());
            return;
        }
        if (menuId == this.connectMenuId) {
            switch (itemIndex) {
                case 0:
                    this.fileManager.openLocal(this.panelModel.activePanel);
                    break;
                case 2:
                    this.fileManager.disconnect(this.panelModel.activePanel);
                    break;
                case 3:
                    openWithPlatform();
                    break;
            }
            return;
        }
        if (menuId == this.fileMenuId) {
            switch (itemIndex) {
                case 0:
                    this.fileManager.goUp(this.panelModel.activePanel);
                    break;
                case 1:
                    Delete_Object();
                    break;
                case 2:
                    // Same rename path as Правка on the info form; nothing happens when no entry
                    // has focus.
                    FileEntry entry = this.panels[this.panelModel.activePanel].getFocusedEntry();
                    if (entry != null) {
                        this.fileManager.renameItem(entry, this.panelModel.activePanel);
                    }
                    break;
                case 3:
                    this.fileManager.makeDirectory(this.panelModel.activePanel);
                    break;
                case 4:
                    this.fileManager.rescan(this.panelModel.activePanel);
                    break;
            }
            return;
        }
        if (menuId == this.editMenuId) {
            switch (itemIndex) {
                case 0:
                    FileEntry[] srcEntries = this.panels[this.panelModel.activePanel].getSelectedEntries();
                    if ((srcEntries != null) && (srcEntries.length != 0)) {
                        this.fileManager.copyToClipboard(srcEntries, this.panelModel.activePanel);
                    }
                    break;
                case 1:
                    this.fileManager.pasteFromClipboard(this.panelModel.activePanel);
                    break;
                // "Загрузить" copies the selected entries to the other panel instead of to the
                // clipboard.
                case 2:
                    srcEntries = this.panels[this.panelModel.activePanel].getSelectedEntries();
                    if ((srcEntries != null) && (srcEntries.length != 0)) {
                        this.fileManager.copyToOtherPanel(this.panelModel.activePanel, srcEntries);
                    }
                    break;
                case 3:
                    this.fileManager.setAsRoot(this.panelModel.activePanel);
                    break;
                case 4:
                    this.panels[this.panelModel.activePanel].setAllSelected(true);
                    break;
                case 5:
                    this.panels[this.panelModel.activePanel].setAllSelected(false);
                    break;
            }
            return;
        }
        if (menuId == this.cryptMenuId) {
            switch (itemIndex) {
                case 0:
                    cryptSelection(true);
                    break;
                case 1:
                    cryptSelection(false);
                    break;
            }
            return;
        }
        if (menuId == archiveMenuId) {
            switch (itemIndex) {
                case 0:
                    archiveSelection(true);
                    break;
                case 1:
                    archiveSelection(false);
                    break;
            }
            return;
        }
        if (menuId == encodingMenuId) {
            // The index follows the encodingNames order and is stored before the file is opened.
            // A fire whose opening failed may have left the default-codepage flag set.
            kodirowka = itemIndex;
            blDubleClick = false;
            Menu_OpenFile();
            return;
        }
        if (menuId == this.openMenuId) {
            switch (itemIndex) {
                // Only Настройки is handled; Открыть and Создать carry the encoding and new-file
                // submenus.
                case 2:
                    // The popup is filled before the form is shown; applyOpenOptions drops the
                    // group afterwards, so the names are not appended twice.
                    fillEncodingList();
                    Display.getDisplay(this).setCurrent(getEditorForm());
                    break;
            }
            return;
        }
        if (menuId == this.helpMenuId) {
            switch (itemIndex) {
                case 0:
                    fillSettingsForm();
                    Display.getDisplay(this).setCurrent(getSettingsForm());
                    break;
                case 1:
                    this.fileManager.showRegistration();
                    break;
                case 2:
                    this.fileManager.showHelp();
                    break;
                case 3:
                    this.fileManager.showAbout();
                    break;
            }
            return;
        }
        if (menuId == this.newFileMenuId) {
            // Index 0 passes a null name, index 1 "new_file.html".
            this.fileManager.openTextEditor(defaultFileNames[itemIndex], this.panelModel.activePanel);
        }
    }


    public void progressBarCancel() {
        this.fileManager.cancelProgress(getProgressState());
    }

    /**
     * The bar comes from the canvas now in use, so progress is drawn on the visible screen even
     * after a switch between editor and file view.
     */
    private ProgressController getProgressState() {
        ProgressBar bar = null;
        if (this.editorActive) bar = getEditorView().progressBar;
        else bar = getLocalView().progressBar;
        if (this.progressState == null) {
            this.progressState = new ProgressController(bar);
        } else {
            this.progressState.progressBar = bar;
        }
        return this.progressState;
    }

    /**
    // Copy data from these views into the appropriate objects.
    */
    private void saveProfile() {
        // Only called after loadProfile has set profile, since the connection form is opened from
        // the profile submenu.
        this.profile.host = getServerField().getString();
        this.profile.login = getUserField().getString();
        this.profile.password = getPasswordField().getString();
        try {
            int port;
            // Ports above 65535 and text that does not parse, such as an empty field, leave
            // profile.port as it was.
            if ((port = Integer.parseInt(getPortField().getString())) <= 65535) {
                this.profile.port = port;
            }
        } catch (NumberFormatException e) {
        }
        this.profile.anonymous = getAnonymousGroup().isSelected(0);
        // The panel is connected before the entry is stored, both with the values just copied.
        this.fileManager.connectPanel(this.profile, this.panelModel.activePanel);
        this.profile.saveEntry(this.selectedProfileIndex);
    }

    private void applySettings(boolean close) {
        // The file view is shown first, so a number error from below appears over it and OK
        // returns to it.
        Display.getDisplay(this).setCurrent(getLocalView());
        if (!close) {
            // settings is the model object itself, so the checkbox values and password are stored
            // even when the cache size then fails to parse; only setModel is skipped.
            AppSettings settings = this.fileManager.model;
            settings.passiveMode = getSettingsGroup().isSelected(0);
            settings.showHidden = getSettingsGroup().isSelected(1);
            settings.chmodAsNumber = getSettingsGroup().isSelected(2);
            settings.anonymousPassword = getAnonPwdField().getString();
            try {
                settings.cacheSize = (byte) Integer.parseInt(getCacheSizeField().getString());
                this.fileManager.setModel(settings);
            } catch (NumberFormatException e) {
                ErrorShow("Некорректное число");
            }
        }
        // The form and its items are dropped so fillSettingsForm works on fresh ones next time.
        this.cacheSizeField = null;
        this.settingsGroup = null;
        this.anonPwdField = null;
        this.settingsForm = null;
    }

    private void applyOpenOptions(boolean close) {
        Display.getDisplay(this).setCurrent(getLocalView());
        if (!close) {
            // The picked name and its index both come from the popup, whose order is
            // encodingNames.
            String charset = getEncodingGroup().getString(getEncodingGroup().getSelectedIndex());
            int codepage = getEncodingGroup().getSelectedIndex();
            try {
                // An empty or bad size field shows an error, and none of the options are passed
                // on.
                int newSize = Integer.parseInt(getMaxSizeField().getString());
                boolean backup = getBackupGroup().isSelected(0);
                this.fileManager.setEditorSettings(charset, newSize, codepage, backup);
            } catch (NumberFormatException e) {
                ErrorShow("Некорректное число");
            }
        }
        // Dropping the popup is needed because fillEncodingList appends all names on every
        // opening; a kept group would grow duplicates.
        this.maxSizeField = null;
        this.encodingGroup = null;
        this.editorForm = null;
        this.backupGroup = null;
    }

    private void applyPermissions(boolean close) {
        if (!close) {
            // Attribute 2 follows the Скрытый box, and attribute 1 is the inverse of Только
            // чтение. Example: a writable entry (attribute 1 true) with Только чтение now ticked
            // differs, so attribute 1 becomes false and applyAttributes runs. With no change,
            // fileManager is not called.
            if ((this.selectedEntry.getAttribute((byte) 2) != getPermissionsGroup().isSelected(0)) || (this.selectedEntry.getAttribute((byte) 1) != (!(getPermissionsGroup().isSelected(1))))) {
                this.selectedEntry.setAttribute((byte) 2, getPermissionsGroup().isSelected(0));
                this.selectedEntry.setAttribute((byte) 1, !(getPermissionsGroup().isSelected(1)));
                this.fileManager.applyAttributes(this.selectedEntry, this.panelModel.activePanel);
            }
        }
        // Form parts and the entry are dropped in every case, so the next opening builds them from
        // the next focused entry.
        this.permissionsGroup = null;
        this.propsItem = null;
        this.propertiesForm = null;
        this.selectedEntry = null;
        Display.getDisplay(this).setCurrent(getLocalView());
    }

    /**
     * true archives and false extracts, matching the menuArchive order.
     */
    private void archiveSelection(boolean flag) {
        FileEntry[] entries;
        if (((entries = this.panels[this.panelModel.activePanel].getSelectedEntries()) == null) || (entries.length == 0)) {
            return;
        }
        this.fileManager.archiveFiles(flag, entries, this.panelModel.activePanel);
    }


    public void Menu_OpenFile(){
        // Nothing happens without a focused entry. In template-reading mode, a name without the
        // .shb ending is refused with an error.
        if (panels[panelModel.activePanel].getFocusedEntry() != null) {
            String itemName = panels[panelModel.activePanel].getFocusedEntry().path;
                if (blShablon_Read && !itemName.endsWith(".shb")) {
                   ErrorShow("Файл " + itemName + " не является файлом шаблонов!");
                   return;
                }
                fileManager.openItem(panels[panelModel.activePanel].getFocusedEntry(), panelModel.activePanel);
        }
    }

    /**
     * Returns null without showing anything if loadTemplates does not fill templateNames.
     */
    private List showTemplates() {
        // Names are loaded lazily from the "shablon" store, and only when no list is in memory.
        if (LocalFileBrowser.templateNames == null)
            fileManager.loadTemplates("shablon");
        if (LocalFileBrowser.templateNames == null) return null;

        // The list and its commands are built once per template session; clearTemplates drops the
        // list so the next session builds it again.
        if (templateList == null) {
            newTemplateCommand = new Command("Новый", Command.OK, 1);
            deleteTemplateCommand = new Command("Удалить", Command.OK, 2);
            writeTemplateCommand = new Command("Записать", Command.OK, 6);
            readTemplateCommand = new Command("Читать", Command.OK, 7);

            templateList = new List("Шаблоны", List.IMPLICIT);
            templateList.addCommand(backCommand);
            templateList.addCommand(newTemplateCommand);
            templateList.addCommand(deleteTemplateCommand);
            templateList.addCommand(writeTemplateCommand);
            templateList.addCommand(readTemplateCommand);
        }
        // The list is refilled from the vector every time, so it shows deletions and additions
        // made since the last display.
        if (templateList.size() > 0) {
            templateList.deleteAll();
        }
        for (int i = 0; i < LocalFileBrowser.templateNames.size(); i++) {
            // append each name to the list
            templateList.append((String) LocalFileBrowser.templateNames.elementAt(i), null);
        }
        templateList.setCommandListener(this);

        Display.getDisplay(this).setCurrent(templateList);
        System.gc();
        return templateList;
    }

    private void deleteTemplate(int index) {
        // -1 means nothing is selected; out-of-range indexes are ignored and the list is simply
        // shown again.
        if (index != -1 && index < LocalFileBrowser.templateNames.size()) {
            LocalFileBrowser.templateNames.removeElementAt(index);
        }
        showTemplates();
    }

    private void addTemplate(String name) {
        // Empty text adds nothing. Without a loaded vector, or with null text, the method returns
        // at once.
        if (LocalFileBrowser.templateNames == null || name == null) return;
        if (name.length() > 0) {
            LocalFileBrowser.templateNames.addElement(name);
        }
    }

    /**
     * Called with loaded text, or with blChangeFileName true to rename the open file without
     * touching its text or the display.
     */
    public void TextEditor_Show(StringBuffer sbuf, String loadedFileName, boolean blChangeFileName) {
        if (blOutMemoty == true) {
            blOutMemoty = false;
            // The question blocks until answered; "no" leaves the editor unopened.
            if (Alert_Show("Слишком много строк в файле.\nОбрезать и открыть файл?") == false) return;
        }
        getTextView().fileName = loadedFileName;
        if (blChangeFileName == false) {
            try {
                // If setText fails, the user is asked whether to open anyway. "Yes" goes on to
                // show the editor with whatever text the view holds.
                getTextView().setText(sbuf);
            } catch (FtpException e) {
                e.printStackTrace();
                boolean result = Alert_Show(e.getMessage() + "\nОбрезать и открыть файл "+loadedFileName+"?");
                if (result == false) return;
            }
            // The text view is attached, and the menu visibility matched to model.editorFullScreen,
            // only when entering the editor, not on a reload while it is open.
            if (!editorActive) {
                getEditorView().setCurrentPanel(getTextView());
                if (getEditorView().isMenuHidden() != this.fileManager.model.editorFullScreen) {
                    getEditorView().toggleMenu();
                }
            }
            editorActive = true;
            Display.getDisplay(this).setCurrent(getEditorView());
            sleepMillis(10L);
            System.gc();
        }
    }

    /**
     * Dropping both views makes the next editor session start with a new canvas, new menu ids and
     * new text view.
     */
    public void TextEditor_Close() {
        this.editorActive = false;
        Display.getDisplay(this).setCurrent(getLocalView());
        this.textView = null;
        this.editorView = null;
    }

    /**
     * Each server entry is an Object array: 0 host, 2 user, 3 password, 4 port and 6 a Boolean for
     * anonymous login. The form fields are filled from the chosen slot.
     */
    private void loadProfile(int profile) {
        if (this.profile == null) {
            this.profile = this.fileManager.model.servers;
        }
        getServerField().setString((String) ((Object[]) this.profile.entries.elementAt(profile))[0]);

        getUserField().setString((String) ((Object[]) this.profile.entries.elementAt(profile))[2]);

        getPasswordField().setString((String) ((Object[]) this.profile.entries.elementAt(profile))[3]);

        getPortField().setString(String.valueOf(((Object[]) this.profile.entries.elementAt(profile))[4]));

        Boolean anonymous = (Boolean) ((Object[]) this.profile.entries.elementAt(profile))[6];

        getAnonymousGroup().setSelectedIndex(0, anonymous.booleanValue());
    }

    private void fillSettingsForm() {
        AppSettings settings = this.fileManager.model;
        getSettingsGroup().setSelectedIndex(0, settings.passiveMode);
        getSettingsGroup().setSelectedIndex(1, settings.showHidden);
        getSettingsGroup().setSelectedIndex(2, settings.chmodAsNumber);
        getAnonPwdField().setString(settings.anonymousPassword);
        getCacheSizeField().setString(String.valueOf(settings.cacheSize));
    }

    /**
     * Appends all names to the popup and selects the one equal to model.encodingName, or index 0
     * when none matches. Example: "KOI8-R" gives index 2.
     */
    private void fillEncodingList() {
        String[] items = encodingNames;
        AppSettings settings = this.fileManager.model;
        int selected = 0;
        int appended = 0;
        for (int i = 0; i <= items.length - 1; i++) {
            appended = getEncodingGroup().append(items[i], null);
            if (items[i].equals(settings.encodingName)) selected = appended;
        }
        getBackupGroup().setSelectedIndex(0, this.fileManager.model.autoBackup);
        getEncodingGroup().setSelectedIndex(selected, true);
        // Bytes shown as whole kilobytes: 65536 gives "64".
        String size = String.valueOf(this.fileManager.model.maxFileSize / 1024);
        getMaxSizeField().setString(size);
    }

    public void pauseApp() {        
    }

    /**
     * Destroy the MIDlet
     */
    public void dispose() {
        notifyDestroyed();
    }

    /**
     * Destroy the MIDlet
     * @param unconditional ignored
     */
    public void destroyApp(boolean unconditional) {
        // Without the FileConnection API no file manager was made.
        if (this.fileManager != null)
            this.fileManager.close();
    }

    /**
     * panelIndex is 0 or 1 and picks the panel to redraw.
     */
    public void refreshPanel(int panelIndex, FileEntry[] entries, String path) {
        this.panels[panelIndex].refresh(entries, path);
    }

    /**
     * Only a panel identical to panels[0] counts as panel 0; any other panel is treated as 1.
     * ParentDir works the same way.
     */
    public void changeDir(String path, FilePanel panel){
        if (panel == this.panels[0])
          this.fileManager.enterDirectory(0, path, false);
        else
          this.fileManager.enterDirectory(1, path, false);
    }


    public void ParentDir(FilePanel panel){
        if (panel == this.panels[0])
          this.fileManager.goUp(0);
        else
          this.fileManager.goUp(1);
    }


    /**
     * Nothing is removed when nothing is selected; otherwise all selected entries go to
     * removeFiles.
     */
    public final void Delete_Object() {
        FileEntry[] entries;
        if (((entries = this.panels[this.panelModel.activePanel].getSelectedEntries()) == null) || (entries.length == 0)) {
            return;
        }
        this.fileManager.removeFiles(entries, panelModel.activePanel);
    }

    public void ErrorShow(String msg, boolean fatal) {
        // Read later by the alert's OK handler, so it must be set before the alert can be
        // answered.
        this.errorFatal = fatal;
        getErrorAlert().setString(msg);
        // The alert's command listener decides what comes next: OK either restores the current
        // screen or exits on a fatal error. The one-argument setCurrent keeps the order of the
        // screen changes queued before it (MicroEmulator shows an alert with a next screen at once).
        Display.getDisplay(this).setCurrent(getErrorAlert());
    }

    public void ErrorShow(String msg) {
        ErrorShow(msg, false);
    }

    /**
     * Reuses the one info form, so a second call replaces the title and text shown. getInfoForm
     * adds or removes Правка according to blChmod.
     */
    public void InformShow(String title, String msg) {
        getInfoForm().setTitle(title);
        getInfoItem().setText(msg);
        Display.getDisplay(this).setCurrent(getInfoForm());
    }

    /**
     * Returns the shared controller, attached to the active canvas's bar, with the full-bar mode
     * set.
     */
    public ProgressController ProgressView(boolean fullBar) {
        ProgressController state = getProgressState();
        state.setFullBar(fullBar);
        return state;
    }

    /**
     * Units use steps of 1000 times 1024 and keep prec digits after the point by cutting, not
     * rounding. Examples: 1536 gives "1.5 Kb"; 2500000 gives 2.44140625, cut to "2.44 Mb"; 512
     * gives "512 Bytes".
     */
    private String formatSize(long bytes, int prec) {
        String sizeUnit = null;
        double num = bytes;
        if (bytes >= 1024000000L) {
            sizeUnit = " Gb";
            num = bytes / 1.024E09;
        } else
        if (bytes >= 1024000L) {
            sizeUnit = " Mb";
            num = bytes / 1.024E06;
        } else
        if (bytes >= 1024L) {
            sizeUnit = " Kb";
            num = bytes / 1024.0;
        } else {
            sizeUnit = " Bytes";
        }
        String strNumber;
        if (!sizeUnit.equals(" Bytes")) {
            strNumber = String.valueOf(num);
            int pos;
            if (((pos = strNumber.indexOf('.')) != -1) && (pos + prec + 1 < strNumber.length())) {
                {
                    strNumber = strNumber.substring(0, pos + prec + 1);
                }
            }
        } else {
            strNumber = String.valueOf(bytes);
        }
        return strNumber + sizeUnit;
    }

    public void refreshFavorites(int panel) {}

    /**
     * Shows one of two screens. Entries with attribute 5 get a read-only info form listing owner,
     * group and permissions; all others get the editable hidden/read-only form. A value of -1 from
     * getFreeSpace leaves out the free-space line.
     */
    private void showFileProperties() {
        if (this.panels[this.panelModel.activePanel].getFocusedEntry() == null) {
            return;
        }
        FileEntry focused = this.fileManager.loadEntryInfo(this.panels[this.panelModel.activePanel].getFocusedEntry(),this.panelModel.activePanel);
        long free = this.fileManager.getFreeSpace(this.panelModel.activePanel);
        this.selectedEntry = focused;
        StringBuffer msg = new StringBuffer().append("Имя: ").append(focused.path).append("\n").append("Тип: ");
        if (focused.isDirectory()) {
            msg.append("Папка");
        } else {
            msg.append("Файл");
        }
        msg.append("\n").
            append("Дата: ").
            append(focused.modified).
            append("\n").
            append("Размер: ").
            append(formatSize(focused.size, 2));
        if (free != -1L) {
            msg.append("\n").
                append("Доступно: ").
                append(formatSize(free, 2));
        }
        if (focused.getAttribute((byte) 5)) {
            if (focused.owner.length() != 0) {
                msg.append("\n").
                    append("Владелец: ").
                    append(focused.owner);
            }
            if (focused.group.length() != 0) {
                msg.append("\n").
                    append("Группа: ").
                    append(focused.group);
            }
            // strChmod keeps the encoded permission text, and blChmod is set before InformShow so
            // the form gets the Правка command.
            if (focused.permissions.length() != 0) {
                strChmod = this.fileManager.encodePermissions(focused.permissions, false);
                msg.append("\n").
                    append("Разрешения: ").
                    append(strChmod);
                    blChmod = true;
            }
            InformShow("Свойства", msg.toString());
            return;
        }
        // The checkboxes are set the same way applyPermissions reads them back: Только чтение
        // ticked when attribute 1 is false.
        getPropsItem().setText(msg.toString());
        getPermissionsGroup().setSelectedIndex(0, focused.getAttribute((byte) 2));
        getPermissionsGroup().setSelectedIndex(1, !focused.getAttribute((byte) 1));
        Display.getDisplay(this).setCurrent(getPropertiesForm());
    }

    /**
     * Setting the flag makes closing the info form run closeAboutScreen and keeps startApp from
     * covering the screen.
     */
    public void About_Show(String msg) {
        this.aboutShown = true;
        InformShow("О программе", msg);
    }

    private void closeAboutScreen() {
        this.aboutShown = false;
        this.fileManager.checkTrial();
    }

    /**
     * OK is removed while the message shows, so the user cannot dismiss it during the timeout. The
     * calling thread sleeps for timeout milliseconds, then OK is restored and the previous screen
     * returns.
     */
    public void Reg_NagScreen(String message, long timeout) {
        getInfoForm().removeCommand(getOkCommand());
        InformShow("Незарегистрированная", message);
        sleepMillis(timeout);
        getInfoForm().addCommand(getOkCommand());
        restoreCurrentScreen();
    }

    /**
     * true encrypts and false decrypts, matching the menuCrypt order.
     */
    private void cryptSelection(boolean flag) {
        FileEntry[] entries;
        if (((entries = this.panels[this.panelModel.activePanel].getSelectedEntries()) == null) || (entries.length == 0)) {
            return;
        }
        this.fileManager.cryptFiles(flag, entries,this.panelModel.activePanel);
    }

    /**
     * Blocking prompt; it returns true when cancelled. paswords[0], and paswords[1] when a confirm
     * field was added, are filled even on cancel. The form is dropped afterwards, so the confirm
     * field never carries over to the next call.
     */
    public boolean Password_Input(String title, String[] paswords, boolean blCryptPassword) {
        getPasswordForm().setTitle(title);
        getPasswordInput().setString("");
        TextField confirm = null;
        if (blCryptPassword) {
            confirm = new TextField("Подтвердите", "", 120, TextField.PASSWORD);
            getPasswordForm().append(confirm);
        }
        // answered is cleared and waitThread set before the form is shown, so an answer that
        // arrives at once is neither lost nor taken by another waiting thread.
        this.answered = false;
        this.waitThread = Thread.currentThread();
        Display.getDisplay(this).setCurrent(getPasswordForm());
        System.gc();
        waitForUser();
        restoreCurrentScreen();
        paswords[0] = getPasswordInput().getString();
        if (blCryptPassword)
           paswords[1] = confirm.getString();
        this.passwordInput = null;
        this.passwordForm = null;
        return this.inputCancelled;
    }

    /**
     * Blocking yes/no question; returns true only when OK was pressed. The caller must not be the
     * thread that delivers commandAction, or no answer could arrive.
     */
    public boolean Alert_Show(String msg) {
        getConfirmAlert().setString(msg);
        this.answered = false;
        this.waitThread = Thread.currentThread();
        Display.getDisplay(this).setCurrent(getConfirmAlert());
        waitForUser();
        restoreCurrentScreen();
        return this.alertOk;
    }

    /**
     * Blocking text prompt: returns the entered text, or null when cancelled.
     */
    public String TextEditor_InicialTextBox(String title, String text, boolean numeric) {
        getTemplateBox().setString("");
        int constraints = TextField.INITIAL_CAPS_SENTENCE;
        if (numeric) {
            constraints = TextField.NUMERIC;
        }
        // A box with other constraints is replaced by a fresh one, which then gets the wanted
        // constraints.
        if (getTemplateBox().getConstraints() != constraints) {
            this.templateBox = null;
            getTemplateBox().setConstraints(constraints);
        }
        getTemplateBox().setTitle(title);
        // The granted size is kept in maxEditSize, which TextEditor_ChangeFileInicialValue also
        // uses to limit a page.
        maxEditSize = getTemplateBox().setMaxSize(500);
        getTemplateBox().setString(text);
        this.answered = false;
        this.waitThread = Thread.currentThread();
        Display.getDisplay(this).setCurrent(getTemplateBox());
        System.gc();
        waitForUser();
        restoreCurrentScreen();
        String result;
        if (this.inputCancelled) {
            result = null;
        } else {
            result = getTemplateBox().getString();
        }
        // If the template list was used during the prompt, its names are saved and dropped once
        // the prompt ends.
        if (this.templateList != null) {
            clearTemplates();
        }
        // The box is dropped so the next prompt starts clean, with the Шаблоны command and default
        // constraints.
        this.templateBox = null;
        return result;
    }

    // Blocks the calling thread until a command handler calls notifyUser().
    private void waitForUser() {
        try {
            synchronized (this) {
                // Wakes for any notifyAll but only returns once an answer is set and this thread
                // is the one that showed the prompt.
                while (!this.answered || this.waitThread != Thread.currentThread()) {
                    wait();
                }
            }
            // Cleared only after a normal wake; an interrupt returns without waiting further and
            // leaves waitThread set.
            this.waitThread = null;
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sets the answer flag under the same lock that waitForUser holds while testing it, so the
     * wake-up cannot slip between its test and its wait.
     */
    private void notifyUser() {
        synchronized (this) {
            this.answered = true;
            notifyAll();
        }
    }

    private void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Shows whichever canvas matches editorActive; prompts and alerts call it after they finish.
     */
    private void restoreCurrentScreen() {
        if (this.editorActive) {
            Display.getDisplay(this).setCurrent(getEditorView());
        } else {
            Display.getDisplay(this).setCurrent(getLocalView());
        }
    }

    /**
     * Saves and drops loaded template names first, then has fileManager close the editor, passing
     * whether the editor menu is hidden.
     */
    public void TextEditor_Dispose() {
        if (LocalFileBrowser.templateNames != null && LocalFileBrowser.templateNames.size() > 0) {
            clearTemplates();
        }
        this.fileManager.closeEditor(getEditorView().isMenuHidden());
    }
}
