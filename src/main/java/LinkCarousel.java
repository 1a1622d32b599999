import javax.microedition.lcdui.Image;

public final class LinkCarousel {
    public static void reset() {
    }
    public static int time;
    public static String[] links;
    public static int page;
    public static MenuScreen[] pages;
    public static MenuScreen errorPage;
    public static MenuScreen confirmPage;
    public static MenuScreen activePage;
    public static int shownPage;
    public static int lastPage;
    public static int openCommand;
    public static String currentLink;
    public static Image leftArrow;
    public static Image rightArrow;
    public static int pageCount;
}
