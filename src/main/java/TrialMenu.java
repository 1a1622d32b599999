/*
 * Shows a trial prompt that can cap how many times the app starts, counting starts in the one-byte
 * record "pc". The constructor reads the link, timeout and use limit from app properties and
 * counts this start; buildScreens then makes one screen per state. On the call after a state
 * change, update shows screens[state], and on later calls it routes that screen's actions.
 * checkOption may switch state between calls, and the next update shows the matching screen.
 * Finishing resets state, leaves the trial and drops the screens so their text is rebuilt with the
 * current count.
 */
import javax.microedition.lcdui.Image;

public final class TrialMenu implements Runnable {
// <editor-fold defaultstate="collapsed" desc="Constants">
    static final int STATE_BEGIN = 0;
    static final int STATE_DENY = 1;
    static final int STATE_CONTINUE = 2;
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="Fields">
    MenuScreen currentScreen;
    private MenuScreen[] screens;
    private String linkUrl;
    /**
     * The state also indexes screens, so it must stay between 0 and 2.
     */
    int state = STATE_BEGIN;
    int extraTime;
    int timeoutMillis;
    boolean finished;
    private int useCount;
    private int maxUses;
    private boolean linkEnabled;
    boolean hasLink;
    boolean exiting;
// </editor-fold>

    public TrialMenu() {
        linkUrl = Platform.getAppProperty(10);
        hasLink = linkUrl != null;
        linkEnabled = !"nolink".equals(linkUrl);
        String param;
        if ((param = Platform.getAppProperty(11)) != null) {
            // Property 11 is given in seconds, so "30" becomes 30000.
            timeoutMillis = Integer.parseInt(param) * 1000;
        }
        if ((param = Platform.getAppProperty(12)) != null) {
            maxUses = Integer.parseInt(param);
            // A limit of 0 turns counting off, so the record is neither read nor written.
            if (maxUses != 0) {
                byte[] data;
                if ((data = Platform.readRecord("pc")) != null) {
                    // The count lives in one signed byte, so it is held at 127 below: past that
                    // it would wrap to -128 and the check below would pass again.
                    useCount = data[0];
                } else {
                    // On the first start there is no record, so useCount stays 0 and becomes 1
                    // below.
                    data = new byte[1];
                }
                useCount = Math.min(useCount + 1, 127);
                data[0] = (byte) useCount;
                Platform.writeRecord("pc", data, 1);
                // With maxUses 3, the fourth start stores 4 and opens on the deny screen.
                if (useCount > maxUses) {
                    state = STATE_DENY;
                }
            }
        }
    }

    public final boolean checkOption(int key) {
        if (!hasLink) {
            return false;
        }
        if (key == 2) {
            Platform.resetTrial();
            // Key 2 works out the state again from the stored count instead of always going back
            // to the first screen.
            if (useCount > maxUses) {
                state = STATE_DENY;
            } else {
                state = STATE_BEGIN;
            }
            return true;
        }
        if (key == 4) {
            finished = false;
            state = STATE_CONTINUE;
            return true;
        }
        return false;
    }

    public final int update(int key) {
        // Without a link property the prompt is skipped by returning 2 at once, which matches
        // getStatus.
        if (!hasLink) {
            return 2;
        }
        if (exiting) {
            // Nothing should happen while we wait for the app to close
            return 0;
        }
        int exitState = 0;
        if (screens == null) {
            buildScreens();
        }
        // When state does not match the shown screen (the first call, or after checkOption), this
        // call only switches and shows it, and input is read from the next call.
        if (currentScreen != null && currentScreen == screens[state]) {
            int[] action;
            if ((action = currentScreen.handleInput(key)) != null) {
                // Actions 1 and 5 both finish with 4, while 24 (open link) and 6 (quit) end in
                // destroyApp below.
                if (action[1] == 1) {
                    finished = true;
                    exitState = 4;
                } else if (action[1] == 24) {
                    GameHost.openLink(linkUrl);
                    exiting = true;
                } else if (action[1] == 5) {
                    finished = true;
                    exitState = 4;
                } else if (action[1] == 6) {
                    exiting = true;
                }
            }
        } else {
            currentScreen = screens[state];
            currentScreen.show();
        }
        if (exitState != 0) {
            // Clearing screens makes the next entry rebuild the text with the current useCount.
            state = STATE_BEGIN;
            Platform.leaveTrial();
            currentScreen = null;
            screens = null;
        }
        if (exiting) {
            try {
                GameHost.game.destroyApp(false);
            } catch (Exception exception) {
            }
        }
        return exitState;
    }

    public final void run() {
    }

    public final void buildScreens() {
        String body = Platform.getText(65542);
        String prompt;
        if (maxUses > 0) {
            // Gives the number of starts left, counting this one: maxUses 5 and useCount 2 gives
            // 4, and useCount 8 gives -2.
            body += "\\n" + Platform.format(Platform.getText(65543), new String[]{"" + (maxUses - useCount + 1)});
            if (useCount > maxUses) {
                prompt = Platform.getText(65544);
            } else {
                prompt = Platform.getText(65545);
            }
        } else {
            prompt = Platform.getText(65545);
        }
        String revealedBody;
        String denyPrompt;
        // Label 24 is the link action on the deny and continue screens; without it, those screens
        // show text 65547 instead.
        if (linkEnabled) {
            Platform.setLabel(24, 65546, 0);
            revealedBody = prompt + "\\n" + Platform.getText(34);
            denyPrompt = Platform.getText(38);
        } else {
            denyPrompt = Platform.getText(65547);
            revealedBody = prompt + "\\n" + denyPrompt;
        }
        screens = new MenuScreen[3];
        String title = Platform.getText(65548);
        screens[STATE_BEGIN] = new MenuScreen();
        screens[STATE_BEGIN].setup(1, 2, 0);
        screens[STATE_BEGIN].setTitle(title, (Image) null, 1);
        screens[STATE_BEGIN].addItem(1, 1, body, (Image[]) null, 0);
        // Action 1 is left unset here, so only action 0, which finishes through update, ends this
        // screen.
        screens[STATE_BEGIN].actions[0] = 1;
        screens[STATE_BEGIN].layout(Platform.getWidth(), Platform.getHeight(), false);

        screens[STATE_DENY] = new MenuScreen();
        screens[STATE_DENY].setup(1, 2, 0);
        screens[STATE_DENY].setTitle(title, (Image) null, 1);
        screens[STATE_DENY].addItem(1, 1, revealedBody, (Image[]) null, 0);
        if (linkEnabled) {
            screens[STATE_DENY].actions[0] = 24;
        }
        screens[STATE_DENY].actions[1] = 6;
        screens[STATE_DENY].layout(Platform.getWidth(), Platform.getHeight(), false);

        screens[STATE_CONTINUE] = new MenuScreen();
        screens[STATE_CONTINUE].setup(1, 2, 0);
        screens[STATE_CONTINUE].setTitle(title, (Image) null, 1);
        screens[STATE_CONTINUE].addItem(1, 1, denyPrompt, (Image[]) null, 0);
        if (linkEnabled) {
            screens[STATE_CONTINUE].actions[0] = 24;
        }
        // Once past the limit, the continue screen can only quit; otherwise action 5 lets the app
        // go on.
        if (useCount > maxUses) {
            screens[STATE_CONTINUE].actions[1] = 6;
        } else {
            screens[STATE_CONTINUE].actions[1] = 5;
        }
        screens[STATE_CONTINUE].layout(Platform.getWidth(), Platform.getHeight(), false);

    }

    public final String getLabel() {
        if (!hasLink) {
            return null;
        }
        return Platform.getText(37);
    }

    public final int getStatus() {
        // Returns 4 when a link is set and 2 otherwise.
        if (hasLink) {
            return 4;
        }
        return 2;
    }
}
