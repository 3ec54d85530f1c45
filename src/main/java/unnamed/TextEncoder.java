package unnamed;

/**
 * Spells a name as the phone keys that type it, so smart input can match key presses to names.
 */
public final class TextEncoder {
    /** Letters of keys 0..9, Russian. */
    static final String[] CYRILLIC = {" 0", ".,-1", "абвг2", "деёжз3", "ийкл4", "мноп5", "рсту6",
        "фхцч7", "шщъы8", "ьэюя9"};
    /** Letters of keys 0..9, Latin (the alternative input). */
    static final String[] LATIN = {" 0", ".,-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7",
        "tuv8", "wxyz9"};

    /** One byte a character: its key 0..9, or -1 when no key types it. */
    public static byte[] encode(String name, boolean latin) {
        String[] keys = latin ? LATIN : CYRILLIC;
        byte[] out = new byte[name.length()];
        for (int i = 0; i < out.length; i++) {
            char c = Character.toLowerCase(name.charAt(i));
            out[i] = -1;
            for (byte k = 0; k < keys.length; k++) {
                if (keys[k].indexOf(c) >= 0) {
                    out[i] = k;
                    break;
                }
            }
        }
        return out;
    }
}
