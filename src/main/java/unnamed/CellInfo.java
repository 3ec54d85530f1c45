package unnamed;

/**
 * The mobile network cell the phone is in.
 */
public final class CellInfo {
    public int cellId;
    public int lac;
    public int operatorId;
    public int countryCode;
}
