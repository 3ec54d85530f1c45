package unnamed;

/**
 * Device key codes and the soft-key labels of every action.
 */
public final class KeyCodes {
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int selectKey = -5;
    public static int clearKey = -8;
    public static int clearKeyAlt = 127;
    /** Keys that answer a two-button dialog: the joystick's left and right, and delete. */
    public static int left = 2;
    public static int right = 5;
    public static int rightAlt = 65544;
    /** Forces keys to be found by their names whatever the key profile. */
    public static boolean detectByName;
    /** ImageCache.getColor(levelColorBase + line id) is that line's colour. */
    public static final int levelColorBase = 256;

    /** Row action - 65535: the long label, then the short one. */
    public static final String[][] labels = {
        {"", ""},                                   // 65535 no action
        {"Меню", "Меню"},                           // 65536 several left actions
        {"OK", "OK"},                               // 65537
        {"Назад", "Назад"},                         // 65538
        {"Выход", "Выход"},                         // 65539
        {"Подробная схема", "Схема"},               // 65540
        {"Общая схема", "Обзор"},                   // 65541
        {"Изменить", "Измен."},                     // 65542
        {"Выбрать", "Выбрать"},                     // 65543
        {"Стереть", "Стереть"},                     // 65544
        {"Показать на схеме", "На схеме"},          // 65545
        {"Да", "Да"},                               // 65546
        {"Нет", "Нет"},                             // 65547
        {"Развернуть", "Развер."},                  // 65548
        {"Настройки", "Настройки"},                 // 65549
        {"Помощь", "Помощь"},                       // 65550
        {"Главное меню", "Меню"},                   // 65551
        {"Отсюда", "Отсюда"},                       // 65552
        {"Сюда", "Сюда"},                           // 65553
        {"Проложить маршрут", "Маршрут"},           // 65554
        {"Описание маршрута", "Описание"},          // 65555
        {"Варианты маршрута", "Варианты"},          // 65556
        {"Сбросить", "Сбросить"},                   // 65557
        {"Поиск станции", "Поиск"},                 // 65558
        {"Обновить", "Обновить"},                   // 65559
        {"Маршрут", "Маршрут"},                     // 65560 several right actions
        {"Скачать", "Скачать"},                     // 65561
        {"Отмена", "Отмена"},                       // 65562
        {"Найти", "Найти"},                         // 65563
        {"Перейти", "Перейти"},                     // 65564
        {"О программе", "О прогр."},                // 65565
        {"Ещё", "Ещё"},                             // 65566
    };
}
