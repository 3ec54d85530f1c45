/*
 * Runs the application's full-screen canvas as a state machine. The constructor starts a startup
 * thread that prepares fonts, settings and the client id, then marks the canvas loaded. Each
 * processFrame call enters a pending state through enterState, hands soft-key presses to the open
 * menu or screen, and then updates that menu or screen. Key events are mapped by mapKeyCode and
 * stored under keyLock, so each press is exposed through activeKey for one frame and then cleared.
 * paint draws either the splash logo with the version or the current screen with a two-button
 * soft-key panel at the bottom. Screens steer the flow only through setState, setKeys and
 * setKeyActions; frameLock keeps state switches apart from painting.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

/**
 * Navigation, key and layout state is static and reached by screens through static calls such as
 * setState, getActiveKey and isKeyHeld; the instance fields only track startup flags and the last
 * size that was applied.
 */
public final class MetroCanvas extends Canvas implements Runnable {

    // ширина экрана
    public static int screenWidth;
    // высота экрана
    public static int screenHeight;
    
    // Высота нижней панели меню.
    public static int panelHeight;
             
    /**
     * Either null or a non-empty array without null entries or 65535 actions, as produced by
     * removeEmptyKeys or KeyBinding.keysFor.
     */
    private static KeyBinding[] leftKeys;
    /**
     * Same rules as leftKeys, for the right soft key.
     */
    private static KeyBinding[] rightKeys;

    // номер текущего состояния
    private static int lastState;
    // номер следующего состояния
    private static int nextState;

    // номер предыдущего состояния
    private static int previousState;
    
    static final int STATE_UPDATE_MENU = 43;

    // состояние, в которое экраны возвращаются по умолчанию (карта)
    private static int defaultState = 4;

    // текущий экран
    private static BaseScreen currentScreen;

    private static final int STATE_CITY_UPDATE_INFO = 46;
    private static final int STATE_NEWS = 32;    
    /**
     * Pop-up soft-key menu. While it is non-null it gets updates and painting instead of
     * currentScreen, and getSoftKeyAction reports fixed codes for both keys.
     */
    private static KeyMenu currentMenu;
    
    /**
     * Top edge of the soft-key panel; every screen is built with it as its available height.
     */
    static int panelY;
    
    /**
     * Taken by processFrame, paint and the resize path, so a state switch never runs in the middle
     * of drawing a frame.
     */
    private static final Object frameLock = new Object();
    /**
     * Guards the size fields and panel geometry that sizeChanged writes and paint compares.
     */
    private static Object sizeLock = new Object();
    /**
     * Set by hideNotify; while true, processFrame does nothing and returns true.
     */
    private static boolean hidden;
    /**
     * Set once the splash strings are prepared; paint shows the version text only after that.
     */
    private volatile boolean splashReady;
    /**
     * Set when the startup thread ends, even after a failure. Until then key presses are ignored
     * and the splash is not left.
     */
    private volatile boolean loaded;
    /**
     * Milliseconds a key must stay down before it repeats every frame: 600 on most screens, 50 on
     * the map, and 600 again while a soft-key menu opens.
     */
    private static int repeatDelay;
    /**
     * Value given back to repeatDelay when a soft-key menu closes or the bindings change;
     * enterState sets it for each state.
     */
    private static int repeatDelayDefault;
    
    /**
     * sizeChanged ignores calls until the startup thread sets this, because the panel height
     * depends on the font prepared there.
     */
    private volatile boolean sizeReady;

    /**
     * Size last applied by sizeChanged. It is reset to 0 when the font has no line height yet, so
     * the next call with the same size is not skipped.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;

    
    /**
     * Номера состояний
     */
    private static final int STATE_NONE = -1;
    private static final int STATE_SPLASH = 0;
    static final int STATE_MAIN_MENU = 3;
    static final int STATE_SETTINGS = 2;
    private static final int STATE_FIRST_CITY_CHOICE = 9;
    static final int STATE_MAP = 4;
    static final int STATE_PICK_FROM = 10;
    static final int STATE_PICK_TO = 11;
    static final int STATE_PICK_FROM_LINE = 12;
    static final int STATE_PICK_TO_LINE = 13;
    static final int STATE_PICK_FROM_STATION = 14;
    static final int STATE_PICK_TO_STATION = 15;
    static final int STATE_ROUTE_VARIANTS = 16;
    static final int STATE_ROUTE_DETAILS = 17;
    private static final int STATE_UPDATE_CHECK = 18;
    static final int STATE_EXIT_CHECK = 19;
    static final int STATE_EXIT = 20;

    static final int STATE_ROUTE_OPTION_MENU = 22;

    static final int STATE_SEARCH = 23;
    static final int STATE_SEARCH_LINE = 24;
    static final int STATE_SEARCH_STATION = 25;
    
    static final int STATE_MAP_LOADER = 26;
    static final int STATE_MAP_DOWNLOAD_CHECK = 27;
    private static final int STATE_OFFER_MAP_UPDATE = 70;
    private static final int STATE_UPDATE_MAP = 71;
    static final int STATE_UP_TO_DATE = 33;
    static final int STATE_DOWNLOAD_UPDATE = 28;
    static final int STATE_OFFER_APP_UPDATE = 30;
    private static final int STATE_JUST_DOWNLOAD = 31;

    static final int STATE_ABOUT = 35;
    static final int STATE_ASK_SMART_INPUT = 36;
    private static final int STATE_SMART_INPUT_ON = 37;
    private static final int STATE_SMART_INPUT_OFF = 38;
    
    /**
     * Time the splash state was entered; the splash lasts at least 2500 ms from here.
     */
    private static long startTime;
    
    /**
     * Короткие нажатия
     */
    private static volatile int activeKey = 0;
    /**
     * Guards pressedKey, previousKey, keyHoldState and the soft-key bindings across the event
     * thread and the frame loop.
     */
    private static final Object keyLock = new Object();
    /**
     * Latest mapped key recorded by setKeyPressed; 0 means none.
     */
    private static int pressedKey = 0;
    /**
     * Non-zero once a press has its release half recorded; processFrame clears the press at the
     * end of the frame only when this is set.
     */
    private static int previousKey = 0;
    /**
     * Состояние изменения клавиш 0-нет, 1-короткое нажатие, 2- длинное
     * нажатие
     */
    private static int keyHoldState = 0;
    /**
     * Raw platform code of the last press, replayed by processFrame while the key is held.
     */
    private static int lastKey;
    /**
     * Time the last press finished being handled; repeat starts once a key stays down longer than
     * repeatDelay after it.
     */
    private static long lastKeyTime;
    
    /**
     * The first processFrame enters the splash, because lastState is STATE_NONE and nextState is
     * STATE_SPLASH. panelY here is only a 10-pixel guess until sizeChanged measures the font. The
     * startup thread is started last, after every field it reads has been set.
     */
    public MetroCanvas() {
        setFullScreenMode(true);
        lastState = STATE_NONE;
        nextState = STATE_SPLASH;
        // Clears both soft-key bindings, so no buttons are drawn before a screen sets its own.
        MetroCanvas.setKeys(null, null);
        hidden = false;
        splashReady = false;
        loaded = false;        
        screenWidth = getWidth();
        screenHeight = getHeight();
        panelY = screenHeight - 10;
        
        repeatDelay = 600;
                
        new Thread(this).start();
    }

    /**
     * Runs once on the startup thread. Each stage catches its own exceptions and errors, so a
     * failure in one stage still lets loaded become true and the splash move on.
     */
    public final void run() {
        try {
            // Three parallel arrays: each string is paired with the colour and the byte flag at
            // the same index.
            BitmapFont.prepareStrings(new String[]{
                        "КакпроехтьОД",
                        "ВСхематроНсйкиПщьАвняздчлуфыбю",
                        "ВыбратьНзд",
                        "Версия20."
                    }, new int[]{0x000000, 0x000000, 0xffffff, 0xa947},
                new byte[]{1, 0, 1, 1});

            // From here on, paint may draw the version text on the splash.
            splashReady = true;

            try {
                // Failures are ignored so the stages below still run.
                BrowserUtil.init();
            } catch (Exception e) {
            } catch (Error e) {
            }

            // The resource is read only when clientId is still -1. A missing or non-numeric resource
            // leaves it at -1.
            try {
                if (BrowserUtil.clientId == -1) {
                    BrowserUtil.clientId = Integer.parseInt(BrowserUtil.readResource("/clid.txt"));
                }
            } catch (Exception e) {
            }

            // Must come before the call below, or sizeChanged would return without measuring
            // anything.
            sizeReady = true;
            // Computes panelHeight and panelY now that the font's line height is known.
            sizeChanged(getWidth(), getHeight());

            ProgressTracker.setMode(ProgressTracker.getMode());
        } catch (Exception e) {
        } catch (Error e) {
        }
        
        // Set even if a stage above failed; keyPressed and the splash timeout both wait for it.
        loaded = true;
        try {
            BrowserUtil.startTask(0);
        } catch (Exception e) {
        } catch (Error e) {
        }        
    }

    /**
     * Called by the platform, by the startup thread and by paint when it sees a new size. It acts
     * only after sizeReady is set and only when the size really changed. The panel is the font
     * line height plus 3: a 16-pixel line gives 19, so a 320-pixel-high screen gets panelY 301.
     */
    protected final void sizeChanged(int w, int h) {
       if (sizeReady && (w != lastWidth || h != lastHeight)) {
            synchronized (sizeLock) {
                lastWidth = w;
                lastHeight = h;
                screenWidth = w;  
                screenHeight = h;
                int lineHeight = BitmapFont.lineHeight();
                panelHeight = lineHeight + 3;
                // A zero line height means the font is not ready. A fixed 22-pixel panel (0 + 3 +
                // 19) is used, and the stored size is cleared so the next call measures again.
                if (lineHeight == 0) {
                    panelHeight += 19;              
                    lastHeight = 0;
                    lastWidth = 0;
                }
                panelY = screenHeight - panelHeight;
            }
            
            // After a resize, the current state is rebuilt with the new dimensions. lastState is
            // set to previousState so that enterState copies it straight back, and the "previous
            // state" is unchanged by the rebuild.
            synchronized (frameLock) {
                // The splash and STATE_NONE have no screen to rebuild.
                if (lastState!=STATE_SPLASH && lastState!=STATE_NONE) {
                    nextState = lastState;
                    lastState = previousState;
                    enterState();
                }
            }
        }
    }

    /**
     * Переход в состояние
     */
    private static void enterState() {
        // Every transition closes any soft-key menu, drops pending keys and sets the repeat delays
        // back to 600 ms before the new screen is chosen.
        currentMenu = null;
        resetKeys();
        repeatDelay = 600;
        repeatDelayDefault = 600;
        try {
            
            // Must be set before the switch: STATE_EXIT_CHECK passes previousState as the
            // alternative to STATE_EXIT.
            previousState = lastState;
            
            // Each case either builds currentScreen and breaks, so that init runs and lastState
            // becomes nextState, or changes nextState and returns. A return leaves lastState
            // alone, so the next processFrame enters whatever nextState then holds. A state with
            // no case gets an error screen showing its number.
            switch (nextState) {
                case STATE_SPLASH:
                    startTime = System.currentTimeMillis();
                    try {
                        // If reading the property throws, a fixed version string is used instead.
                        App.version = App.instance.getAppProperty("MIDlet-Version");
                    } catch (Exception e) {
                        App.version = "2.04";
                    }
                    break;                
                case STATE_MAIN_MENU:
                    currentScreen = new MainMenu(screenWidth, panelY, defaultState);                  
                    break;
                case STATE_SETTINGS:
                    // Stored so that later update and download screens come back to settings.
                    UpdateCheckScreen.returnState=STATE_SETTINGS;
                    currentScreen = new SettingsMenu(screenWidth, panelY, defaultState);
                    break;                
                case STATE_UPDATE_MENU:
                    currentScreen = new UpdatePeriodMenu(screenWidth, panelY);
                    break;
                case STATE_ABOUT:
                    currentScreen = new IconLabel("<b>О программе</b><br/><b><font color=\"#00A947\">Версия 2.04 (317)</font></b><br/>от 4 февраля 2011 года<br/><br/><font color=\"#939393\">© 2009 Компас</font><br/><font color=\"#939393\">Для расчета маршрутов использованы данные программы MMetro © Иван Петров</font>", screenWidth, panelY, defaultState);
                    break;
                    
                case STATE_ASK_SMART_INPUT:
                    currentScreen = new ActionPairScreen("Умный ввод",	
                             "Использовать умный ввод для поиска станций?",
                             screenWidth, panelY,                             
                             STATE_SMART_INPUT_ON,
                             STATE_SMART_INPUT_OFF
                    );
                    break;                
                case STATE_SMART_INPUT_ON:
                    // Stores the choice, saves the settings and goes back to settings without
                    // building a screen.
                    BrowserUtil.smartInput = true;
                    nextState = STATE_SETTINGS;
                    BrowserUtil.save(true);
                    return;
                case STATE_SMART_INPUT_OFF:
                    BrowserUtil.smartInput = false;
                    nextState = STATE_SETTINGS;
                    BrowserUtil.save(true);
                    return;
                    
                case 58:
                    // The finally block sets nextState to STATE_EXIT whether or not opening the
                    // page throws, so both paths end in exit.
                    try {
                        BrowserUtil.openUrl("http://m.metro.example/metro/index.xhtml?default=true");
                    } catch (Exception e) {
                        return;
                    } finally {
                        nextState = STATE_EXIT;
                    }
                    return;
                    
                case 1:
                    currentScreen = new TextScreen(
                            "Помощь",
                            "<b>Первый старт</b><br/>" +
                            "При первом запуске приложение предложит выбрать город, схема метро которого в дальнейшем будет загружаться по умолчанию. Выбрать другой город можно в меню \"Настройки\".<br/><br/>" +
                            "<b>Работа со схемой</b><br/>" +
                            "Чтобы задать маршрут на схеме, при помощи джойстика укажите нужную станцию и нажмите на кнопку \"Маршрут\". После того как старт и финиш будут выбраны, программа предложит оптимальный маршрут проезда." +
                            " Чтобы задать начальную и конечную станции из списка, выберите \"Задать маршрут\" (в меню \"Маршрут\" или кнопкой \"#\"). " +
                            "Для быстрого поиска станции на схеме нажмите \"*\" или выберите \"Поиск станции\" в меню \"Маршрут\".<br/><br/>" +
                            "<b>Настройки</b><br/>" +
                            "1) \"Город\" – выбор города для работы с маршрутом;<br/>" +
                            "2) \"Показывать маршрутов\" - установка максимального числа вариантов маршрутов;<br/>" +
                            "3) \"Умный ввод\" - автоматическая подстановка букв из названий станций по нажатию цифровых кнопок;<br/>" +
                            "4) \"Период обновления\" - период напоминаний о проверке обновлений программы;<br/>" +
                            "5) \"Обновить приложение\" - поиск обновлений для текущей версии <font color=\"#FF0000\">К</font>омпас.Метро.<br/><br/>" +
                            "<b>Горячие клавиши</b><br/>" +
                            "\"0\" - Выход из приложения;<br/>" +
                            "\"#\" - Задать маршрут;<br/>" +
                            "\"*\" - Поиск станции для главного окна или выбор линии в окне выбора станции" +
                            "<br/><br/>" +
                            "Расчет времени проезда доступен для схем метро Москвы, Санкт-Петербурга, Киева, Харькова и Екатеринбурга. " +
                            "Для Казани, Нижнего Новгорода, Новосибирска, Самары, Днепропетровска доступны только схемы, без возможности " +
                            "расчета времени." +
                            "<br/><br/>В подсчете общего времени учитывается только время проезда между станциями и " +
                            "перехода с линии на линию. Время спуска по эскалатору при входе в метро и подъема при выходе не учитывается." +
                            "<br/>",
                            0,
                            0,
                            screenWidth,
                            panelY,
                            defaultState);
                    break;                    
                case STATE_MAP:
                    // On the map, held keys repeat after 50 ms instead of 600.
                    repeatDelay = 50;
                    repeatDelayDefault = 50;
                    currentScreen = new Cleaner(screenWidth, panelY);
                    break;
                case STATE_FIRST_CITY_CHOICE:
                    // Stored so that later map download and update screens return to this
                    // first-run city choice.
                    UpdateCheckScreen.returnState = STATE_FIRST_CITY_CHOICE;
                    currentScreen = new StationPickScreen(screenWidth, panelY, STATE_EXIT);
                    break;
                case 21:
                    UpdateCheckScreen.returnState = 21;
                    currentScreen = new StationPickScreen(screenWidth, panelY, STATE_SETTINGS);
                    break;
                case STATE_PICK_FROM:
                    currentScreen = new LineChooser(screenWidth, panelY, STATE_MAP, 1);
                    break;
                case STATE_PICK_TO:
                    currentScreen = new LineChooser(screenWidth, panelY, STATE_PICK_FROM, 0);
                    break;
                case STATE_PICK_TO_LINE:
                    currentScreen = new LineChoiceScreen(screenWidth, panelY, STATE_PICK_TO, 0);
                    break;
                case STATE_PICK_FROM_LINE:
                    currentScreen = new LineChoiceScreen(screenWidth, panelY, STATE_PICK_FROM, 1);
                    break;
                case STATE_PICK_FROM_STATION:
                    currentScreen =new StationMenu(screenWidth, panelY,
                            STATE_PICK_FROM_LINE, 1);
                    break;
                case STATE_SEARCH_LINE:
                    currentScreen = new LineChoiceScreen(screenWidth, panelY,
                            STATE_SEARCH, 2);
                    break;
                case STATE_PICK_TO_STATION:
                    currentScreen = new StationMenu(screenWidth, panelY,
                            STATE_PICK_TO_LINE, 0);
                    break;
                case STATE_ROUTE_OPTION_MENU:
                    currentScreen = new RouteCountMenu(screenWidth, panelY);
                    break;
                case STATE_ROUTE_VARIANTS:
                    currentScreen = new VariantMenu(screenWidth, panelY);
                    break;
                case STATE_ROUTE_DETAILS:
                    currentScreen = new RouteDetailsScreen(screenWidth, panelY);
                    break;                    
                case STATE_UPDATE_CHECK:
                    currentScreen = new UpdateCheckScreen("Обновление",
                            "Проверить наличие новой версии программы?",
                            screenWidth,
                            panelY);
                    break;
                case STATE_EXIT_CHECK:
                	currentScreen = new ActionPairScreen("Выход", "Выйти из программы?", screenWidth, panelY, STATE_EXIT, previousState);
                    break;
                case STATE_EXIT:
                	// Only sets App.exitRequested; no new screen is built, so the screen already
                	// shown stays current.
                	App.exitRequested=true;
                    break;

                case STATE_SEARCH:
                    currentScreen = new LineChooser(screenWidth, panelY,
                            STATE_MAP, 2);
                    break;

                case STATE_SEARCH_STATION:
                    currentScreen = new StationMenu(screenWidth, panelY,
                            STATE_SEARCH_LINE, 2);
                    break;
                    
                case STATE_MAP_DOWNLOAD_CHECK:
                    currentScreen = new ActionPairScreen(
                            "Скачать",
                            "Подключиться к Интернету?",
                            screenWidth,
                            panelY,
                            STATE_MAP_LOADER,
                            UpdateCheckScreen.returnState
                        );
                    break;

                case STATE_OFFER_MAP_UPDATE:
                    currentScreen = new ActionPairScreen(
                            "Обновления",
                            "Выпущено обновление выбранной схемы метро. Обновить карту?",
                            screenWidth,
                            panelY,
                            STATE_UPDATE_MAP,
                            UpdateCheckScreen.returnState
                        );
                    break;
                        
                case STATE_MAP_LOADER:
                    currentScreen = new MapLoader(screenWidth, panelY, UpdateCheckScreen.returnState);
                    break;                    
                case STATE_DOWNLOAD_UPDATE:
                    currentScreen = new ActionPairScreen(
                            "Обновления",
                            "Подключиться к Интернету?",
                            screenWidth,
                            panelY,
                            29,
                            UpdateCheckScreen.returnState
                        );
                    break;
                case 29:
                    currentScreen = new MapLoader(screenWidth, panelY, UpdateCheckScreen.returnState);
                    break;
                case STATE_OFFER_APP_UPDATE:
                    try {
                        // The version is parsed as a whole number and split into major and minor
                        // parts, e.g. "215" shows as "2.15". A version that does not parse skips
                        // this dialog and goes straight to the follow-up state chosen in the catch
                        // block.
                        int v = Integer.parseInt(((MapLoader.getUpdateInfo()).version));
                        // Declining goes to unseen news first, then to pickMapUpdateState when the
                        // update info is dirty, and otherwise back to returnState. The up-to-date
                        // and failure screens below use the same order.
                        currentScreen = new ActionPairScreen(
                            "Обновления",
                            "Для скачивания доступна новая версия приложения.<br/>"
                            + "Вы желаете обновить вашу версию приложения до версии "
                            + (v / 100) + "." + (v % 100 < 10 ? "0" : "") + (v % 100) + "?",
                            screenWidth,
                            panelY,
                            STATE_JUST_DOWNLOAD,
                            (MapLoader.getUpdateInfo()).hasUnseenNews() ? STATE_NEWS :
                                (MapLoader.getUpdateInfo()).dirty ? pickMapUpdateState() : UpdateCheckScreen.returnState 
                        );
                    } catch (Exception e) {
                        nextState = (MapLoader.getUpdateInfo()).dirty ? pickMapUpdateState() : UpdateCheckScreen.returnState;
                        return;
                    }
                    break;
                case STATE_JUST_DOWNLOAD:
                    // Opens the download page with the current version appended, then exits.
                    BrowserUtil.openUrl("http://m.metro.example/metro/?ver=" + App.version + "&dl=1");
                    nextState = STATE_EXIT;
                    return;
                case STATE_NEWS:
                    Option opt;
                    // An empty url gives a news screen with one follow-up. Otherwise state 34 is
                    // also passed, and its case opens that url and exits.
                    if ((opt = MapLoader.getUpdateInfo()).url.equals("")) {
                        currentScreen = new TextScreen(
                                "Новости",
                                opt.news,
                                0, 0, screenWidth, panelY,
                                (MapLoader.getUpdateInfo()).dirty ? pickMapUpdateState() : UpdateCheckScreen.returnState
                        );
                    } else {
                        currentScreen = new TextScreen(
                                "Новости",
                                opt.news,
                                0, 0, screenWidth, panelY,
                                34,
                                (MapLoader.getUpdateInfo()).dirty ? pickMapUpdateState() : UpdateCheckScreen.returnState,
                                65564,
                                65538
                        );
                    }
                    BrowserUtil.save(true);
                    break;
                case STATE_UP_TO_DATE:
                    currentScreen = new TextScreen(
                        "Обновления",
                        "У Вас установлена последняя версия <font color=\"#FF0000\">К</font>омпас.Метро.",
                        0,
                        0,
                        screenWidth,
                        panelY,
                        (MapLoader.getUpdateInfo()).hasUnseenNews() ? STATE_NEWS :
                            (MapLoader.getUpdateInfo()).dirty ? pickMapUpdateState() : UpdateCheckScreen.returnState,
                        -1,
                        65537,
                        65535
                    );
                    break;
                case 34:
                    BrowserUtil.openUrl((MapLoader.getUpdateInfo()).url);
                    nextState = STATE_EXIT;
                    return;
                    
                case 59:
                    currentScreen = new TextScreen("Обновления", "Не удалось получить информацию о последней версии <font color=\"#FF0000\">К</font>омпас.Метро.",
                            0, 0, screenWidth, panelY, (MapLoader.getUpdateInfo()).hasUnseenNews() ? STATE_NEWS : (MapLoader.getUpdateInfo()).dirty ? pickMapUpdateState() : UpdateCheckScreen.returnState, -1, 65537, 65535
                    );
                    break;
                    
                case 53:
                    currentScreen = new TextScreen(
                            "Ошибка!",
                            "Связь с базовой станцией потеряна.",
                            0, 0, screenWidth, panelY,
                            STATE_MAP
                        );
                    break;
                case 57:
                    // processFrame picks this state for screens larger than 40000 pixels. It
                    // passes state 58, which opens the download page and exits, and STATE_EXIT.
                    currentScreen = new TextScreen(
                            "Ошибка!",
                            "К сожалению, эта версия программы не подходит для Вашего телефона. Пожалуйста, перейдите на страницу загрузки Компас.Метро и загрузите версию для телефонов с высоким разрешением экрана.",
                            0, 0, screenWidth, panelY,
                            58,
                            STATE_EXIT,
			    65564,
			    65539
                        );
                    break;

                case STATE_UPDATE_MAP:
                    // Starts loading the current city and returns without a screen, so lastState
                    // stays as it was.
                    MapLoader.loadCity(CityData.getCurrent());
                    return;
                case STATE_CITY_UPDATE_INFO:
                    currentScreen = new TextScreen(
                         "Обновления",
                         "Список городов был обновлен.",
                         0,
                         0,
                         screenWidth,
                         panelY,
                         UpdateCheckScreen.returnState,
                         -1,
                         65537,
                         65535
                    );
                    break;
                default:
                    currentScreen = new TextScreen("Ошибка!",
                            "under construction " + nextState,
                            0, 0, screenWidth, panelY, defaultState);
                    break;
            }
            // currentScreen is null only before any screen has been built, as on the splash.
            if (currentScreen != null) {
                currentScreen.init();
            }
            // Marks the transition done. An exception thrown earlier skips this line, so
            // processFrame retries the same state on the next frame.
            lastState = nextState;
        } catch (Exception e) {
        }
    }
    
    /**
     * Offers a map update when a city is selected and its saved data version is older than the
     * known one, for example saved 3 against 4. With no city (a negative index) or equal versions,
     * the city-list notice is shown instead.
     */
    private static int pickMapUpdateState() {
        int ci;
        if ((ci = CityData.getCurrent()) >= 0) {
            if (CityData.getSavedVersion(ci) < CityData.getVersion(ci)) {
                return STATE_OFFER_MAP_UPDATE;
            }
        }
        
        return STATE_CITY_UPDATE_INFO;        
    }

    /**
     * Runs one frame: enter a pending state, replay a held key, dispatch soft keys, move the
     * splash on or update the menu or screen, then clear the key handled in this frame. Returns
     * hidden; while hidden it does nothing else.
     */
    public final boolean processFrame() {
        if (!hidden) {
            synchronized (frameLock) {
                try {
                    if (lastState != nextState) {
                        enterState();
                    }

                    int oldKey;

                    // A press counts as held once it has stayed down longer than repeatDelay, for
                    // example over 600 ms on most screens. From then on, every frame replays the
                    // raw key through handleKey as a new press, until keyReleased or resetKeys.
                    if (keyHoldState == 1 && System.currentTimeMillis() - lastKeyTime > repeatDelay) {
                        keyHoldState = 2;
                    }
                    if (keyHoldState == 2) {
                        handleKey(lastKey);
                    }

                    synchronized (keyLock) {
                        // Exposes the pending key for this frame; screens read it through
                        // getActiveKey during update.
                        activeKey = pressedKey;
                        oldKey = previousKey;

                        // A soft-key press either opens the menu of that side's bindings or
                        // delivers an action, and is then consumed.
                        softKeys:
                        if (activeKey == KeyCodes.leftSoftKey || activeKey == KeyCodes.rightSoftKey) {
                            int action;
                            boolean left = activeKey == KeyCodes.leftSoftKey;
                            // getSoftKeyAction reports 65536 (left) and 65560 (right) when a side
                            // has several bindings, so this press opens a menu listing that side's
                            // bindings.
                            if ((action = getSoftKeyAction(left)) == 65536
                                || action == 65560)
                            {
                                synchronized (keyLock) {
                                    repeatDelay = 600;
                                    if (currentMenu == null) {
                                        currentMenu = new KeyMenu(left ? leftKeys : rightKeys, left);
                                    }
                                }
                            } else if (action != 65535) {
                                // While a menu is open, the right key reports 65538 and closes the
                                // menu without acting. The left key runs the entry selected in the
                                // menu.
                                if (currentMenu != null) {
                                    repeatDelay = repeatDelayDefault;
                                    if (action == 65538) {
                                        currentMenu = null;
                                        activeKey = 0;
                                        break softKeys;
                                    }
                                    action = currentMenu.getSelectedAction();
                                    currentMenu = null;
                                }
                                if (action != 65535 && currentScreen != null) {
                                    try {
                                        currentScreen.handleAction(action);
                                    } catch (Exception e) {
                                    } catch (Error e) {
                                    }
                                }
                            }
                            // Consumed here, so the screen's update never sees a soft-key press.
                            resetKeys();
                        }
                    }

                    if (lastState == STATE_SPLASH) {
                        // The splash lasts at least 2500 ms and until loading finishes. Screens
                        // over 40000 pixels (e.g. 240×320 = 76800) then get the incompatibility
                        // message. A stored city goes to the update check when one is due and to
                        // chooseMapDetail otherwise. Anything else goes to the first city choice.
                        if (loaded && System.currentTimeMillis() - startTime >= 2500) {
                            nextState = getWidth() * getHeight() > 40000 ? 57 :
                                !App.forceCityChoice && CityData.getCurrent() >= 0 ? (App.updateDue ? STATE_UPDATE_CHECK : chooseMapDetail()) : STATE_FIRST_CITY_CHOICE;
                        }
                    } else if (currentMenu != null) {
                        // An open menu receives updates instead of the screen.
                        currentMenu.update();
                    } else if (currentScreen != null) {
                        currentScreen.update();
                    }

                    // сброс обработанных нажатий
                    synchronized (keyLock) {
                        // Only a press recorded before this frame began (oldKey) is cleared. A
                        // newer press that arrived during the frame stays in pressedKey for the
                        // next frame.
                        if (oldKey != 0) {
                            if (pressedKey == oldKey) {
                                pressedKey = 0;
                            }
                            activeKey = 0;
                            previousKey = 0;
                        }
                    }

                    // Keys pressed on the outgoing screen are dropped, so the next screen starts
                    // with no pending press.
                    if (lastState != nextState) {
                        resetKeys();
                    }
                } catch (Exception x) {
                } catch (Error x) {
                }
            }
        }
        return hidden;
    }

    /**
     * Переход
     */
    public static void setState(int n) {
        // Only records the target; the switch happens on the next processFrame. Several calls
        // within one frame overwrite each other, and the last one wins.
        nextState = n;
    }

    /**
     * Установка клавишных функций
     */
    public static void setKeys(KeyBinding[] l, KeyBinding[] r) {
        // New bindings close any open menu, drop pending keys and restore the screen's repeat
        // delay before both sides are filtered.
        synchronized (keyLock) {
            if (currentMenu != null) {
                currentMenu = null;
                resetKeys();
                repeatDelay = repeatDelayDefault;
            }
            leftKeys = removeEmptyKeys(l);
            rightKeys = removeEmptyKeys(r);
        }
    }

    
    public static void setKeyActions(int l, int r) {
        synchronized (keyLock) {
            if (currentMenu != null) {
                currentMenu = null;
                resetKeys();
                repeatDelay = repeatDelayDefault;
            }
            // Same as setKeys, but builds each side from a single action code.
            leftKeys = KeyBinding.keysFor(l);
            rightKeys = KeyBinding.keysFor(r);
        }
    }    
    
    private static KeyBinding[] removeEmptyKeys(KeyBinding[] keys) {
        // Returns null for a null or empty array, or for one whose entries are all null or have
        // action 65535. Otherwise the usable bindings are kept in order, so [a, null, b] becomes
        // [a, b]. When nothing is dropped, the same array is returned.
        if (keys == null || keys.length == 0) {
            return null;
        }
        int n = 0;
        for (int i = 0; i < keys.length; ++i) {
            if (keys[i] != null && keys[i].action != 65535) {
            	n = n + 1;
            }
        }
        
        if (n == 0) {
            return null;
        }
        if (n != keys.length) {
            KeyBinding[] kept = new KeyBinding[n];
            for (int i = 0, j = 0; i < keys.length; ++i) {
                if (keys[i] != null && keys[i].action != 65535) {
                    kept[j++] = keys[i];
                }
            }
            keys = kept;
        }
        
        return keys;
    }

    /**
     * Получение текущего состояния
     */
    public static int getState() {
        // Reports the state last entered, not a target set through setState that has not been
        // entered yet.
        return lastState;
    }

    /**
     * рисование
     */
    public final void paint(Graphics g) {
        try {
            // Holds sizeLock and then frameLock. A size change noticed here is applied first, so a
            // rebuilt screen is drawn at the new size.
            synchronized (sizeLock) {
                if (getWidth() != screenWidth || getHeight() != screenHeight) {
                    sizeChanged(getWidth(), getHeight());
                }
                
                synchronized (frameLock) {
                    try {                     
                        // Every state after the splash draws the screen and the panel; the splash
                        // and STATE_NONE draw the logo instead.
                        if (lastState > STATE_SPLASH) {
                            if (currentScreen != null) {
                                currentScreen.paint(g);
                            }           
                        
                            // Each soft key gets just under half the width. Example: width 176
                            // gives wdt 86 and rightX 89. The left key starts at x = -1, so its
                            // left border is off-screen, and the right key's border ends at x = 175.
                            final int wdt = screenWidth / 2 - 2;
                            final int rightX = screenWidth - wdt - 1;
                            
                            final int lk = getSoftKeyAction(true);
                            final int rk = getSoftKeyAction(false);
                        
                            // A side uses its long label only if that label fits with 2 pixels to
                            // spare. With wdt 86, for example, the long label must measure under
                            // 84.
                            boolean leftLong = BitmapFont.measureWidth(getKeyLabel(lk, true), (byte) 1) < wdt - 2;
                            boolean rightLong = BitmapFont.measureWidth(getKeyLabel(rk, true), (byte) 1) < wdt - 2;
                            
                            final String ltxt = getKeyLabel(lk, leftLong);
                            final String rtxt = getKeyLabel(rk, rightLong);
                        
                            // The clip keeps the white fill and the buttons inside the bottom
                            // strip.
                            g.setClip(0, panelY, screenWidth, panelHeight);
                            g.setColor(0xffffff);
                            g.fillRect(0, panelY, screenWidth, panelHeight);
                                                        
                            // A side with action 65535 is left as plain white.
                            if (lk != 65535) {
                                drawSoftKey(g, ltxt, -1, panelY, wdt, panelHeight, 0);
                            }
                            if (rk != 65535) {
                                drawSoftKey(g, rtxt, rightX, panelY, wdt, panelHeight, 1);
                            }
                        
                            if (currentMenu != null) {
                                // The menu may draw over the whole screen, so the clip is widened
                                // again.
                                g.setClip(0, 0, screenWidth, screenHeight);
                                currentMenu.paint(g);
                            }
                            
                        } else {                        
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0xffffff);
                            g.fillRect(0, 0, screenWidth, screenHeight);

                            Image image = ImageCache.get(14);
                            // Records whether a logo was drawn, which decides where the version
                            // text goes.
                            boolean hasLogo = false;
                            if (image != null) {
                                g.drawImage(image, screenWidth/2, 
                                    screenHeight/2 - 10, Graphics.HCENTER | Graphics.VCENTER);
                                hasLogo = true;
                            }
                        
                            if (splashReady && App.version != null) {
                                final String versionText = "Версия " + App.version;
                                final int textWidth = BitmapFont.measureWidth(
                                    versionText, (byte) 1
                                );

                                // Centred, then shifted 2 pixels to the right.
                                final int x = (screenWidth - textWidth) / 2 + 2;
                                int y;
                                if (hasLogo) {
                                    // Puts the text 6 pixels below the logo, which is centred 10
                                    // pixels above the middle. On a 320-high screen with a 60-high
                                    // logo, the logo ends at 180 and the text starts at (320 + 60)
                                    // / 2 + 2 − 10 + 4 = 186.
                                    y = (screenHeight + image.getHeight()) / 2 + 2 - 10;    
                                    y += 4;
                                } else {
                                    // Without a logo, the text sits on the last line of the
                                    // screen.
                                    y = screenHeight - BitmapFont.lineHeight();
                                }

                                BitmapFont.drawString(g, versionText,
                                    x, y, 0xa947, (byte) 1);
                            }                            
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } catch (Error e) {
        }
    }
    
    private static String getKeyLabel(int action, boolean longLabel) {
        // Rows start at action 65535, which is row 0. Column 0 holds the long label and column 1
        // the short one.
        return KeyCodes.labels[action - 65535][longLabel ? 0 : 1];
    }

    private static void drawSoftKey(Graphics g, String label, int x, int y, int wdt, int hgt, int side) {
        // Draws a black outer frame, a light inner frame and a dark line on the right edge, then
        // fills the inside green. Left text starts 5 pixels in; right text ends 3 pixels before
        // the button's edge.
        final int GRAD_BACK = 0x028D03;
        
        final int outerColor;
        final int innerColor;
        final int shadowColor;
        
        outerColor = 0x000000;
        innerColor = 0xa4c5a5;
        shadowColor = 0x015901;
                
        g.setColor(outerColor);
        g.drawRect(x, y, wdt, hgt);
        g.setColor(innerColor);
        g.drawRect(x + 1, y + 1, wdt - 2, hgt - 1);
        g.setColor(shadowColor);
        g.drawLine(x + wdt - 1, y + 1, x + wdt - 1, y + hgt - 1);
        g.setColor(GRAD_BACK);
        g.fillRect(x + 2, y + 2, wdt - 3, hgt - 2);

        if (side == 0) {
            BitmapFont.drawString(g, label, x + 5, y + 1, 0xffffff, (byte) 1);
        } else if (side == 1) {
            BitmapFont.drawString(g, label, x + wdt - BitmapFont.measureWidth(label, (byte) 1) - 3, y + 1, 0xffffff, (byte) 1);
        }        
    }
    
    public static int chooseMapDetail() {
        // The first argument is true at 60000 pixels or more (e.g. 240×250), or when the current
        // city has no overview.
        Cleaner.requestMode(
            (screenWidth * screenHeight >= 60000 || !CityData.hasOverview(CityData.getCurrent())), false
        );

        // Screens of at most 25600 pixels (e.g. 160×160) go straight to route picking when the
        // current city is available. Everything else opens the map.
        if (screenWidth * screenHeight <= 25600 && CityData.isAvailable(CityData.getCurrent())) {
            return STATE_PICK_FROM;
        } else {
            return STATE_MAP;
        }
    }

    public final void keyPressed(int key) {
        // Presses arriving before loading finishes are ignored.
        if (!loaded) {
            return;
        }
        
        try {
            // Cyrillic letter codes А–я never start key repeat, so a typed letter is not replayed.
            // Every other key repeats once held.
            if ((key >= 0x0410 && key <= 0x042f) || (key >= 0x0430 && key <= 0x044f)) {
                keyHoldState = 0;
            } else {
                keyHoldState = 1;
            }
            lastKey = key;
            // lastKeyTime is set only after handling, so repeat timing is counted from the end of
            // handling.
            handleKey(key);
            lastKeyTime = System.currentTimeMillis();
        } catch (Exception x) {
        } catch (OutOfMemoryError x) {
            // On out of memory, browser memory and the image cache are released; the press itself
            // is lost.
            try {
                BrowserUtil.freeMemory();
                ImageCache.clear();
            } catch (Exception x1) {
            } catch (Error x1) {
            }
        } catch (Error x) {
        }
    }

    public final void keyReleased(int key) {
        // Stops repeat only. A press already recorded is still delivered on the next frame.
        keyHoldState = 0;
    }

    private void handleKey(int code) {
        // Records the press and its release together, so every key acts as a single tap for the
        // next frame. An unmapped key (0) is dropped by setKeyPressed.
        int mappedKey = mapKeyCode(code);
        setKeyPressed(mappedKey, true);
        setKeyPressed(mappedKey, false);
    }

    public static void pressKey(int code) {
        // Takes an already-mapped code and skips mapKeyCode, so other code can inject key presses.
        setKeyPressed(code, true);
        setKeyPressed(code, false);
    }

    private static void setKeyPressed(int key, boolean on) {
        // 0 means no key and is ignored.
        if (key == 0) {
            return;
        }
        synchronized (keyLock) {
            if (on) {
                // A new press moves the previous, still unprocessed key into previousKey.
                previousKey = pressedKey;
                pressedKey = key;
                
                if (key == KeyCodes.leftSoftKey || key == KeyCodes.rightSoftKey) {
                    // Soft keys never repeat.
                    keyHoldState = 0;
                }
            } else {
                // The release marks the key so processFrame clears it after the frame, but only if
                // no other key has replaced it in the meantime.
                if (key == pressedKey) {
                    previousKey = key;
                }
            }
        }
    }

    /**
     * The clear or backspace key is redirected to the soft key whose action is in isBackAction's
     * set, checking right before left. The right key's several-bindings code 65560 and its
     * open-menu code 65538 are both in that set, so clear also closes an open menu. 65544 is
     * returned when neither side qualifies.
     */
    private static int getBackKey() {
        if (isBackAction(getSoftKeyAction(false))) {
            return KeyCodes.rightSoftKey;
        }
        if (isBackAction(getSoftKeyAction(true))) {
            return KeyCodes.leftSoftKey;
        }
        return 65544;
    }

    private static boolean isBackAction(int action) {
        // Actions that the clear or backspace key should trigger, checked by getBackKey.
        return action == 65538 || action == 65562 || action == 65539
                || action == 65547 || action == 65560 || action == 65558;
    }
    
    /**
     * Turns a platform code into an internal code: 8 for select, 1/6/2/5 for up/down/left/right,
     * the soft-key codes, the back key chosen by getBackKey, the character itself for text keys,
     * or else the game action (0 if none). Code 10 maps to select and code 8 to the back key
     * before any other check.
     */
    private int mapKeyCode(int code) {
        if (code == 10) {
            return 8;
        }
        if (code == 8) {
            return getBackKey();
        }

        // Names are used when the mode is 0 or less or when KeyCodes.detectByName is set.
        // Otherwise the configured soft, clear and select codes are compared, with soft-key codes
        // matched ignoring sign, so 6 matches −6.
        if (ProgressTracker.getMode() <= 0 || KeyCodes.detectByName) {
            // определение клавиши по её названию
            String keyName;
            try {
                keyName = getKeyName(code).toUpperCase();
            } catch (Exception e) {
                keyName = "";
            }

            // Order matters. Select names are checked before soft-key names, so a name containing
            // both maps to select. Soft-key names are checked before plain arrows, so a name such
            // as LEFT SOFT maps to the left soft key and not to left.
            if (keyName.indexOf("SELECT")!=-1 || keyName.indexOf("CENTER")!=-1 || keyName.indexOf("Центальная")!=-1
                    || keyName.indexOf("OK")!=-1 || keyName.indexOf("SEND")!=-1
                    || keyName.indexOf("FIRE")!=-1 || keyName.indexOf("START")!=-1
                    || keyName.indexOf("ENTER")!=-1 || keyName.indexOf("TRACKBALL")!=-1) {
                return 8;
            } else if (keyName.indexOf("SOFT") != -1 && keyName.indexOf("1") != -1 || keyName.indexOf("Левая")!=-1 ||
                    (keyName.indexOf("LEFT") != -1 &&
                    (keyName.indexOf("SOFT") != -1 || keyName.indexOf("SK") != -1)) ||
                     keyName.indexOf("LSK") != -1) {
                return KeyCodes.leftSoftKey;
            } else if (keyName.indexOf("SOFT") != -1 && (keyName.indexOf("2") != -1 || keyName.indexOf("4") != -1)
                    || (keyName.indexOf("Правая")!=-1 || keyName.indexOf("RIGHT") != -1) 
                    && (keyName.indexOf("SOFT") != -1 || keyName.indexOf("SK") != -1) || keyName.indexOf("RSK") != -1) {
                return KeyCodes.rightSoftKey;
            } else {
                // UP is checked before DOWN, LEFT and RIGHT. A name matching none of them falls
                // through to the character and game-action checks below.
                if (keyName.indexOf("CLEAR") != -1 || keyName.indexOf("BACKSPACE") != -1) {
                    return getBackKey();                                        
                }
                else if (keyName.indexOf("UP") != -1 || keyName.indexOf("NAVI-UP") != -1 || keyName.indexOf("UP ARROW") != -1) {
                    return 1;
                } else if (keyName.indexOf("DOWN") != -1 || keyName.indexOf("NAVI-DOWN") != -1 || keyName.indexOf("DOWN ARROW") != -1) {
                    return 6;
                } else if (keyName.indexOf("LEFT") != -1) {
                    return 2;
                } else if (keyName.indexOf("RIGHT") != -1) {
                    return 5;
                }
            }
        } else if (Math.abs(code) == Math.abs(KeyCodes.leftSoftKey)) {
            return KeyCodes.leftSoftKey;
        } else if (Math.abs(code) == Math.abs(KeyCodes.rightSoftKey)) {
            return KeyCodes.rightSoftKey;
        } else if (code == KeyCodes.clearKey || code == KeyCodes.clearKeyAlt) {
            return getBackKey();
        } else if (code == KeyCodes.selectKey || code == 10) {
            return 8;
        }

        // Обработка стандартных кодов
        int gameAction = 0;
        try {
            // Computed first, but a text key below returns its own code instead.
            gameAction = getGameAction(code);
        } catch (Exception e) {
        }

        // Text keys keep their own code so screens receive the character. The ranges are digits,
        // '#', '*', space, Latin letters and Cyrillic А–я.
        if (code >= '0' && code <= '9' || code == '#' || code == '*' || (code >= 'a' && code <= 'z') ||
                (code >= 'А' && code <= 'я') || (code >= 'A' && code <= 'Z') || code == ' ') {
            return code;
        }
        return gameAction;
    }
    
    public static int getActiveKey() {
        // Non-zero only during the frame that handles a press; screens read it from their update.
        return activeKey;
    }
    
    private static void resetKeys() {
        synchronized (keyLock) {
            // Stops repeat and drops any pending press.
            keyHoldState = 0;
                    
            if (pressedKey != 0) {
                previousKey = pressedKey = 0;
                activeKey = 0;
            }
        }
    }

    public static boolean isKeyHeld() {
        synchronized (keyLock) {
            // True once the current press has stayed down longer than repeatDelay, until release
            // or a reset.
            return keyHoldState == 2;
        }
    }

    private static int getSoftKeyAction(boolean leftKey) {
        // One code per side: 65535 with no binding, the binding's own action with one binding, and
        // 65536 (left) or 65560 (right) with several. An open menu overrides both sides with 65543
        // and 65538.
        int action = 65535;
        KeyBinding[] bindings = (leftKey ? leftKeys : rightKeys);
        // Safe to read bindings[0].action because removeEmptyKeys never stores an empty array or
        // a null entry.
        if (bindings != null && bindings.length > 0) {
            if (bindings.length == 1) {
                action = bindings[0].action;
            } else {
                action = (leftKey ? 65536 : 65560);
            }
        }
        if (currentMenu != null) {
            action = (leftKey ? 65543 : 65538);
        }
        return action;
    }

    public final void showNotify() {
        // Once loading is done, pending keys are dropped when the canvas is shown again;
        // processFrame then resumes.
        if (loaded) {
            resetKeys();
        }
        hidden = false;
    }

    public final void hideNotify() {
        // Pending keys are dropped so that a press made before hiding is not handled after the
        // canvas comes back.
        if (loaded) {
            resetKeys();
        }
        hidden = true;
    }
}
