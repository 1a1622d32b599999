public final class CityData {
    public static int[][][][] cityLevels;
    public static int[] cityDefaults;
}
