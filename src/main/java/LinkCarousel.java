import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The "more games" pages of screens 28 and 29, one per link of app property 5 (links separated by
 * spaces), paged left and right by Backdrop. A page's item and its left soft key open the link;
 * the link "nolink" opens confirmPage instead, and a link that fails opens errorPage.
 */
public final class LinkCarousel {
    public static String[] links;
    public static MenuScreen[] pages;
    public static MenuScreen errorPage;
    public static MenuScreen confirmPage;
    public static MenuScreen activePage;
    public static int pageCount;
    public static int page;
    public static int shownPage;
    public static int lastPage;
    public static int time;
    public static int openCommand = 1;
    public static String currentLink;
    public static Image leftArrow;
    public static Image rightArrow;

    public static void reset() {
        String property = Platform.getAppProperty(5);
        Vector found = new Vector();
        // A missing property gives no links and no pages; the end > i test drops the empty pieces
        // between repeated spaces.
        for (int i = 0; property != null && i < property.length(); ) {
            int end = property.indexOf(' ', i);
            if (end < 0) {
                end = property.length();
            }
            if (end > i) {
                found.addElement(property.substring(i, end));
            }
            i = end + 1;
        }
        links = new String[found.size()];
        found.copyInto(links);
        pageCount = links.length;
        leftArrow = ImageSource.box(10, 20, 0xE0);
        rightArrow = ImageSource.box(10, 20, 0xE0);
        // the pages leave room for the arrows on both sides when there is more than one
        int width = Platform.getWidth();
        // With 10 px arrows each side takes 15 px, so a 176 px screen leaves 146 px per page.
        int pageWidth = pageCount > 1 ? width - 2 * (rightArrow.getWidth() + 5) : width;
        pages = new MenuScreen[pageCount];
        for (int i = 0; i < pageCount; i++) {
            String text = "nolink".equals(links[i]) ? Platform.getText(41)
                    : Platform.format(Platform.getText(40), new String[]{links[i]});
            pages[i] = makePage(text, openCommand, pageWidth);
        }
        // These pages put backKey on their item and right soft key; the left key stays empty
        // unless backKey equals openCommand.
        errorPage = makePage(Platform.getText(43), Backdrop.backKey, width);
        confirmPage = makePage(Platform.getText(42), Backdrop.backKey, width);
        // Every reset starts over at the first page, with no page active and no link chosen.
        page = 0;
        shownPage = 0;
        lastPage = 0;
        activePage = null;
        currentLink = null;
        time = 0;
    }

    /** A page with the title, one entry with the text, and Back; the open command goes left. */
    private static MenuScreen makePage(String text, int command, int width) {
        MenuScreen menu = new MenuScreen();
        menu.setup(1, 1, 0);
        menu.setTitle(Platform.getText(39), null, 1);
        menu.addItem(0, 0, text, (Image[]) null, command);
        // Only pages that open a link get the open command on the left soft key; the right one is
        // always Back.
        if (command == openCommand) {
            menu.actions[0] = openCommand;
        }
        menu.actions[1] = Backdrop.backKey;
        menu.layout(width, Platform.getHeight(), false);
        return menu;
    }
}
