/*
 * Runs every non-game screen of the MIDlet (title, splash, menus, link carousel, trial and score
 * screens) and the in-game screen, choosing per call by an integer screen or menu id. setScreen
 * records the active screen and starts its music. updateScreen advances that screen and returns -1
 * to stay or another value to move on, and paintScreen draws it. The key, pointer and command
 * handlers route input to the matching carousel, menu, score table or in-game state. Round state
 * lives in one SettingsStore plus static game classes, and language, volume and the links flag
 * persist in a four-byte settings record.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Backdrop {
   private DCLux midlet;
   private SettingsStore level;
   private AnimSprite titleAnim;
   private AnimSprite splashAnim;
   private Image splashImage;
   /**
    * Remaining splash time in ms. Screen 26 counts it down, and a fire key or tap sets it to 0 to
    * end the splash early.
    */
   private int timeLeft = 5000;
   private AnimSprite topBanner;
   private AnimSprite bottomBanner;
   private MenuScreen currentMenu;
   /**
    * Screen id stored by setScreen; updateCurrentScreen uses it to decide which menu content to
    * rebuild.
    */
   private int screenId;
   /**
    * Set by requestResume and consumed by the next updateScreen call, which either returns 11 from
    * live play or only restarts the screen's music.
    */
   private boolean resumePending;
   private int elapsedTicks;
   /**
    * Set when the link carousel ends by opening a link. While it is true, updateMusic and
    * setScreen leave the music alone for any move that involves screen 29.
    */
   private static boolean linkOpened;
   private boolean linksVisited;
   /**
    * Screen left by the last setScreen call; updateMusic compares it with 29.
    */
   private static int lastScreenId;
   /**
    * Stays -1 until a language is known. The platform property, a single available language, the
    * settings record, or commands 49 and 53 set it.
    */
   private int languageIndex = -1;
   // game actions that have to be entered in this order to unlock the cheats
   private static final int[] cheatCode;
   private boolean cheatUnlocked;
   /**
    * Ring buffer of the last cheatCode.length game actions pressed on screen 0, created on first
    * use; cheatIndex counts every press and picks the slot.
    */
   private int[] cheatHistory;
   private int cheatIndex;
   private MenuScreen helpDialog;
   /**
    * Milliseconds until helpDialog is disposed, counted down at the end of updateScreen.
    */
   private int helpTimer;
   private boolean hasInfo;
   private boolean hasLinks;
   /**
    * True when the trial menu status is 4. It is refreshed whenever a trial screen finishes, and
    * it swaps the label of item 0 in menu 3 for text 25.
    */
   private boolean demoMode = false;
   private LevelMenu scoreTable;
   private TrialMenu menuScreen;
   /**
    * True only while screen 33 is active; with it set, a quiet in-game tick skips the forced
    * repaint.
    */
   private boolean inputLocked;
   private boolean optionAEnabled;
   private boolean optionBEnabled;
   /**
    * When set, the next updateScreen call only clears it and returns -1.
    */
   private boolean skipNextKey;
   private boolean firstRunDone;
   private String lockedLabel;
   public static int selectedSlot;
   /**
    * Set by the reset commands; the entry steps of screens 0 and 40 run the wipe only while it is
    * set.
    */
   private boolean resetPending = false;
   /**
    * Returned by isLocked and cleared by the reset sequence.
    */
   private static boolean levelLoaded = false;
   /**
    * Locale slot that receives text 14 whenever the language changes; the constructor passes it to
    * initTextResource.
    */
   public static int languageCodeSlot = 990;
   private boolean scoreWarning = false;
   /**
    * Fade level shifted left by 9, so one level is 512 units. The game tick subtracts elapsed ms
    * from it, and getFadeLevel shifts it back, clamped to 0..100.
    */
   private static int fadeAmount;
   /**
    * Countdown in ms between applyFade calls while a fade drains; it is set back to 2000 after
    * each call.
    */
   private static int fadeTicks;
   /**
    * Track last requested by updateMusic, or -1 for silence. Setting it to -1 forces the next
    * music request to start playback even when the track is the same.
    */
   private static int lastTrack = -1;
   /**
    * Selects one of four in-game tracks in updateMusic. setGameMode changes it, and the reset
    * sequence sets it back to 0.
    */
   private static int gameMode = 0;
   // command id that the city screens treat as Back
   public static final int backKey = 5;

   /**
    * Builds the game store and city manager from the three fonts, reads app properties and the
    * trial status, then settles the language. Property 7 takes the platform's language index, a
    * single available language means index 0, and a saved settings record overrides both and also
    * restores the volume and the links flag.
    */
   public Backdrop(DCLux midlet, BitmapFont regularFont, BitmapFont largeFont, BitmapFont smallFont) {
      this.midlet = midlet;
      this.level = new SettingsStore(regularFont, largeFont, smallFont);
      this.hasLinks = Platform.getAppProperty(5) != null;
      this.hasInfo = Platform.getAppProperty(23) != null;
      this.scoreTable = Platform.getLevelMenu();
      this.menuScreen = Platform.getTrialMenu();
      this.demoMode = this.menuScreen.getStatus() == 4;
      if(this.demoMode) {
         SettingsStore.enableDemo();
      }

      try {
         new BitmapFont(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
      } catch (IOException e) {
         // ignored
      }

      CityManager.initialize(regularFont, smallFont, largeFont);
      lastTrack = -1;
      if(Platform.getAppProperty(7) != null) {
         this.languageIndex = Platform.getLanguageIndex();
      } else if(Platform.getLanguages().length == 1) {
         this.languageIndex = 0;
      }

      byte[] settings;
      if((settings = Platform.readRecord("settings")) != null) {
         this.languageIndex = settings[0];
         this.midlet.setLanguage(this.languageIndex);
         Platform.setVolume(settings[1]);
         this.linksVisited = settings[3] == 1;
      }

      Platform.initTextResource(languageCodeSlot, 14, 2);
   }

   public static boolean isLocked() {
      return levelLoaded;
   }

   /**
    * Uses the same status-4 test that sets demoMode in the constructor, but queries
    * Platform.getTrialMenu() on every call.
    */
   public static boolean isFullVersion() {
      if(Platform.getTrialMenu().getStatus() == 4) {
         return true;
      }

      return false;
   }

   private void initHelpDialog() {
      // The dialog covers three quarters of each screen dimension and is centred. On 240x320 it is
      // 180x240 at (30, 40). It closes 2000 ms later through helpTimer in updateScreen.
      int width = Platform.getWidth() - (Platform.getWidth() >> 2);
      int height = Platform.getHeight() - (Platform.getHeight() >> 2);
      int x = Platform.getWidth() - width >> 1;
      int y = Platform.getHeight() - height >> 1;
      this.helpTimer = 2000;
      this.helpDialog = new MenuScreen();
      this.helpDialog.setup(1, 1, 3);
      this.helpDialog.addItem(0, 1, Platform.getText(46), (Image[])null, -1);
      this.helpDialog.actions[0] = 1;
      this.helpDialog.setStyle(4);
      this.helpDialog.setBounds(x, y, width, height);
   }

   /**
    * Clearing lastTrack makes the music request on the next tick play even when the track has not
    * changed.
    */
   public final void requestResume() {
      this.resumePending = true;
      lastTrack = -1;
   }

   /**
    * Rebuilds the menu content owned by the current screen and stores the screen size in
    * SettingsStore, which the game screen uses to clear its background. Screens 27, 34 and 37
    * rebuild the score table, 29 resets the link carousel, and 30 to 32, 35 and 36 rebuild the
    * trial menu. Screens 26 and 28 rebuild nothing.
    */
   public final void updateCurrentScreen() {
      if(this.screenId != 26) {
         if(this.screenId != 27 && this.screenId != 37 && this.screenId != 34) {
            if(this.screenId != 28) {
               if(this.screenId == 29) {
                  LinkCarousel.reset();
               } else if(this.screenId == 32 || this.screenId == 30 || this.screenId == 35 || this.screenId == 36 || this.screenId == 31) {
                  this.menuScreen.buildScreens();
               }
            }
         } else {
            this.scoreTable.buildScreens();
         }
      }

      int width = Platform.getWidth();
      int height = Platform.getHeight();
      SettingsStore.screenWidth = width;
      SettingsStore.screenHeight = height;
   }

   /**
    * Advances the screen screenId by delta ms. It returns -1 to stay, and any other value
    * asks the caller to change screen. The in-game screen returns 11, 13, 14 or 15 as round
    * results.
    */
   public final int updateScreen(int screenId, int delta) {
      // setScreen resets elapsedTicks to 0, so it holds the time spent on the current screen.
      this.elapsedTicks += delta;
      // Repaint is skipped only for an in-game tick in state 0 with no dialog while the game
      // screen holds input. Every other screen and state forces a repaint.
      if(screenId != 33 || this.level.state != 0 || DialogBox.visible || !this.inputLocked) {
         GameHost.repaintNeeded = true;
      }

      if(this.skipNextKey) {
         this.skipNextKey = false;
         return -1;
      } else {
         if(this.resumePending) {
            this.resumePending = false;
            // A resume that arrives during live play (state 0, no dialog, start not pending, or any
            // time in campaign 7) returns 11, the same result as command 9. Otherwise it only
            // restarts the music for the current screen.
            if(screenId == 33 && !DialogBox.visible && (this.level.state == 0 && !this.level.startPending || CityManager.getCampaign() == 7)) {
               return 11;
            }

            updateMusic(screenId, this.level.state);
         }

         switch(screenId) {
         // The main menu animates both banners and loads the hint text once, whenever CityManager
         // has none yet.
         case 0:
            this.topBanner.update(delta);
            this.bottomBanner.update(delta);
            if(CityManager.getHint() == null) {
               CityManager.loadHintText();
            }
            break;
         case 17:
            if(this.scoreWarning) {
               this.scoreWarning = false;
            }
            break;
         case 25:
            // The finished check runs before update, so the tick that completes the animation
            // still returns -1 and the following tick returns -2.
            if(this.titleAnim.isFinished()) {
               return -2;
            }

            this.titleAnim.update(delta);
            break;
         case 26:
            // A skip sets timeLeft to 0, so any positive delta on the next tick makes it negative
            // and ends the splash.
            this.splashAnim.update(delta);
            this.timeLeft -= delta;
            if(this.timeLeft < 0) {
               return -2;
            }
            break;
         case 27:
            if(this.scoreTable.update(delta) != 0) {
               return -3;
            }
            break;
         case 28:
         case 29: {
            // LinkCarousel.page is the page wanted and shownPage the page on screen. Pages 0 and
            // up hold links, -1 is the error page and -2 the confirm page. While the two differ, a
            // tick shows the wanted page, and later ticks feed it input. linkResult 1 means a link
            // was opened and 2 means the carousel was left without one. Either value tears the
            // carousel down, and a carousel with no links leaves with 2 at once.
            GameHost.repaintNeeded = true;
            int linkResult = 0;
            LinkCarousel.time += delta;
            int outcome;
            if(LinkCarousel.links.length == 0) {
               outcome = 2;
            } else {
               MenuScreen page = null;
               if(LinkCarousel.page >= 0) {
                  page = LinkCarousel.pages[LinkCarousel.page];
               } else if(LinkCarousel.page == -1) {
                  page = LinkCarousel.errorPage;
               } else if(LinkCarousel.page == -2) {
                  page = LinkCarousel.confirmPage;
               }

               if(LinkCarousel.activePage != null && LinkCarousel.activePage == page) {
                  int[] action;
                  if((action = LinkCarousel.activePage.handleInput(delta)) != null) {
                     // On the confirm page any action goes back to the link page it came from; on
                     // the error page any action leaves the carousel.
                     if(LinkCarousel.shownPage < 0) {
                        if(LinkCarousel.shownPage == -2) {
                           LinkCarousel.page = LinkCarousel.lastPage;
                        } else {
                           linkResult = 2;
                        }
                     } else if(action[1] == LinkCarousel.openCommand) {
                        // A link equal to "nolink" moves to the confirm page and remembers the
                        // page to return to. A link that GameHost cannot open moves to the error
                        // page.
                        if((LinkCarousel.currentLink = LinkCarousel.links[LinkCarousel.shownPage]).equals("nolink")) {
                           LinkCarousel.lastPage = LinkCarousel.shownPage;
                           LinkCarousel.page = -2;
                        } else if(GameHost.openLink(LinkCarousel.currentLink)) {
                           linkResult = 1;
                        } else {
                           LinkCarousel.page = -1;
                        }
                     } else {
                        linkResult = 2;
                     }
                  }
               } else {
                  LinkCarousel.shownPage = LinkCarousel.page;
                  LinkCarousel.activePage = page;
                  page.show();
               }

               // The page objects and arrows are dropped here. The next entry to screens 28 or 29
               // calls LinkCarousel.reset in its entry step 1.
               if(linkResult != 0) {
                  LinkCarousel.shownPage = 0;
                  LinkCarousel.page = 0;
                  Platform.cleanup();
                  LinkCarousel.activePage = null;
                  LinkCarousel.pages = null;
                  LinkCarousel.errorPage = null;
                  LinkCarousel.confirmPage = null;
                  LinkCarousel.leftArrow = null;
                  LinkCarousel.rightArrow = null;
               }

               outcome = linkResult;
            }

            if(outcome != 0) {
               // Only outcome 1 sets linkOpened; updateMusic then skips music changes around
               // screen 29.
               linkOpened = outcome == 1;
               return -3;
            }
            break;
         }
         case 30:
         case 31:
         case 32:
         case 35:
         case 36:
            int status;
            // A nonzero status from the trial menu ends these screens. Status 4 turns demoMode on
            // and any other nonzero status turns it off. Screen 32 returns -3 and the others
            // return -2.
            if((status = this.menuScreen.update(delta)) != 0) {
               this.demoMode = status == 4;
               if(screenId == 32) {
                  return -3;
               }

               return -2;
            }
            break;
         case 33: {
            // One call either applies a pending state change or handles input and advances the
            // round, never both in the same call. The labelled block is left early with result 11
            // for command 9, and with 13, 14 or 15 when a round ends; otherwise the result is -1.
            SettingsStore game = this.level;
            int result;
            tick: {
               // A pending state first runs the entry work for that state and then becomes the
               // current state. Keys and command are cleared, so a press made in the old state
               // does not act in the new one.
               if(game.nextState != -1) {
                  switch(game.nextState) {
                  case 0:
                     // Entering play starts Options if it is not active and selects the first
                     // building whose effect type is 5, or index 0 when there is none.
                     if(!Options.isActive()) {
                        Options.start();
                        int selected = 0;
                        for(int index = 0; index < game.buildingCount; ++index) {
                           if(game.effects[index] != null && game.effects[index].getType() == 5) {
                              selected = index;
                              break;
                           }
                        }

                        game.select(selected);
                     }

                     updateMusic(33, 0);
                     break;
                  case 1:
                     // The panel target is a centre computed from getBounds values of building 0.
                     // The cursor starts at that target only when it has no position yet, which is
                     // a negative coordinate.
                     GameState.targetX = game.getBounds(0, 0) + game.getBounds(0, 16) / 2;
                     GameState.targetY = game.getBounds(0, 8) + game.getBounds(0, 24) / 2;
                     if(GameState.cursorX < 0 || GameState.cursorY < 0) {
                        GameState.cursorX = GameState.targetX;
                        GameState.cursorY = GameState.targetY;
                     }

                     if(GameState.mode != 1) {
                        GameState.setMode(1);
                     }
                     break;
                  case 6:
                     WorldRenderer.setLimits(-1, -1, false);
                     break;
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                  case 12:
                  case 13:
                     // States 8 to 13 use the same number as a GameState mode, and setMode runs
                     // only when the mode differs.
                     if(GameState.mode != game.nextState) {
                        GameState.setMode(game.nextState);
                     }
                     break;
                  default:
                     break;
                  }

                  game.state = game.nextState;
                  if(game.state == 0) {
                     game.select(game.selectedIndex);
                  }

                  game.nextState = -1;
                  game.resetCommand();
                  game.resetKeys();
               } else {
                  // Set when back closed a dialog. Clearing the keys here, one tick later,
                  // discards any key bits collected since that press.
                  if(game.resetKeysPending) {
                     game.resetKeys();
                     game.resetKeysPending = false;
                  }

                  if(game.command != -1) {
                     int command = game.command;
                     game.resetCommand();
                     // Command 9 comes from a type-3 event with key code 9 in handleKeyState; it
                     // ends the tick with result 11.
                     if(command == 9) {
                        result = 11;
                        break tick;
                     }
                  }

                  game.tickAccumulator += delta;
                  // Example: a delta of 6 with nothing accumulated waits, and the next delta of 6
                  // makes 12 and runs a 12 ms step. After a 900 ms stall the step is capped at
                  // 250, and the rest is dropped because the accumulator is zeroed rather than
                  // reduced.
                  if(game.tickAccumulator >= 10) {
                     int elapsed;
                     if((elapsed = game.tickAccumulator) > 250) {
                        elapsed = 250;
                     }

                     game.tickAccumulator = 0;
                     // Key bits: 1, 2, 4 and 8 come from the game actions KEY_NUM4, KEY_NUM6,
                     // KEY_NUM2 and KEY_NUM8, 16 is fire, 32 is back, and 64 is the info key (key
                     // 0 or the HUD icon). pressedKeys collects presses since the last step and is
                     // cleared after handling; heldKeys follows key down and key up.
                     if(game.heldKeys != 0 || game.pressedKeys != 0) {
                        if(game.state != 1 && game.state != 2 && game.state != 3 && game.state != 4 && game.state != 5
                              && game.state != 7 && game.state != 8 && game.state != 9 && game.state != 10
                              && game.state != 11 && game.state != 12 && game.state != 13 && game.state != 6) {
                           // Any state outside 1 to 13 reaches this branch, but only state 0
                           // reacts. Only the first matching branch of this chain runs per step,
                           // in the order info, back, fire, left, right, up, down. pressedKeys is
                           // then cleared, so other keys pressed in the same step are dropped.
                           // Back acts here only while a dialog is open.
                           if(game.state == 0) {
                              if((game.pressedKeys & 64) != 0) {
                                 // The info key opens a help dialog. Campaign 7 has its own text,
                                 // and other campaigns show the goal for building type 1, 2 or 3
                                 // with Economy.target filled in. Building type 0 shows nothing.
                                 if(CityManager.getCampaign() == 7 && !DialogBox.visible) {
                                    DialogBox.show(113, null, new String[]{Platform.getText(55)}, null, 2);
                                    DialogBox.setModal(true);
                                    GameState.markHint(2048, true);
                                 } else if(Economy.buildingType != 0) {
                                    if(Economy.buildingType == 1 && !DialogBox.visible) {
                                       String goal = Platform.format(Platform.getText(174), new String[]{Economy.target + ""});
                                       DialogBox.show(107, null, new String[]{Platform.format(Platform.getText(93), new String[]{goal})}, null, 1);
                                       DialogBox.setModal(true);
                                       GameState.markHint(4194304, false);
                                    } else if(Economy.buildingType == 2 && !DialogBox.visible) {
                                       String goal = Platform.format(Platform.getText(175), new String[]{Economy.target + ""});
                                       DialogBox.show(107, null, new String[]{Platform.format(Platform.getText(93), new String[]{goal})}, null, 1);
                                       DialogBox.setModal(true);
                                       GameState.markHint(4194304, false);
                                    } else if(Economy.buildingType == 3 && !DialogBox.visible) {
                                       String goal = Platform.format(Platform.getText(176), new String[]{Economy.target + ""});
                                       DialogBox.show(107, null, new String[]{Platform.format(Platform.getText(93), new String[]{goal})}, null, 1);
                                       DialogBox.setModal(true);
                                       GameState.markHint(4194304, false);
                                    }
                                 }
                              } else if((game.pressedKeys & 32) != 0 && DialogBox.visible) {
                                 DialogBox.visible = false;
                                 game.resetKeysPending = true;
                              } else if(!DialogBox.visible && (game.pressedKeys & 16) != 0) {
                                 // Fire acts on the selected building only while time remains and
                                 // move mode is off. A ready type-5 effect enters move mode and
                                 // shows the state-13 tutorial unless flag 2097152 is set, and any
                                 // other ready effect switches to mode 1. An effect that is not
                                 // ready shows the state-11 tutorial unless flag 65536 is set.
                                 int selectedIndex = game.selectedIndex;
                                 CityEffect effect;
                                 if((effect = game.effects[selectedIndex]) != null && game.timeLeft > 0 && !game.moveMode) {
                                    if(effect.isReady()) {
                                       if(effect.getType() == 5) {
                                          game.moveMode = true;
                                          effect.setMode(0);
                                          if(CityManager.getCampaign() != 7) {
                                             GameState.markHint(8192, false);
                                          }

                                          if(!CityManager.hasFlag(2097152) && game.state != 13) {
                                             game.nextState = 13;
                                             DialogBox.show(14, null, new String[]{Platform.getText(210)}, null, 1);
                                             DialogBox.setModal(true);
                                          }
                                       } else {
                                          effect.setMode(1);
                                          GameState.hideMessage(false);
                                       }
                                    } else if(!CityManager.hasFlag(65536) && game.state != 11) {
                                       game.nextState = 11;
                                       DialogBox.show(11, null, new String[]{Platform.getText(212)}, null, 4);
                                       DialogBox.setModal(true);
                                    }
                                 }

                                 game.pressedKeys &= ~16;
                              } else if(!DialogBox.visible && (game.pressedKeys & 1) != 0) {
                                 // In move mode a direction ends the move. It sets the game mode
                                 // that SettingsStore.getModeFor gives for that direction (0 for
                                 // left, 3 for right, 2 for up, 1 for down) with fade 100. Outside
                                 // move mode the selection moves to the neighbouring building.
                                 if(game.moveMode) {
                                    setGameMode(SettingsStore.getModeFor(0), 100);
                                    game.effects[game.selectedIndex].setMode(1);
                                    if(CityManager.getCampaign() != 7) {
                                       GameState.markHint(8192, false);
                                    }

                                    game.moveMode = false;
                                 } else {
                                    game.select(game.selectedIndex = game.findLeft(game.selectedIndex, false, false, true));
                                 }
                              } else if(!DialogBox.visible && (game.pressedKeys & 2) != 0) {
                                 if(game.moveMode) {
                                    setGameMode(SettingsStore.getModeFor(3), 100);
                                    game.effects[game.selectedIndex].setMode(1);
                                    if(CityManager.getCampaign() != 7) {
                                       GameState.markHint(8192, false);
                                    }

                                    game.moveMode = false;
                                 } else {
                                    game.select(game.selectedIndex = game.findRight(game.selectedIndex, false, false, true));
                                 }
                              } else if(!DialogBox.visible && (game.pressedKeys & 4) != 0) {
                                 if(game.moveMode) {
                                    setGameMode(SettingsStore.getModeFor(2), 100);
                                    game.effects[game.selectedIndex].setMode(1);
                                    if(CityManager.getCampaign() != 7) {
                                       GameState.markHint(8192, false);
                                    }

                                    game.moveMode = false;
                                 } else {
                                    game.select(game.selectedIndex = game.findUp(game.selectedIndex, false, false, true));
                                 }
                              } else if(!DialogBox.visible && (game.pressedKeys & 8) != 0) {
                                 if(game.moveMode) {
                                    setGameMode(SettingsStore.getModeFor(1), 100);
                                    game.effects[game.selectedIndex].setMode(1);
                                    if(CityManager.getCampaign() != 7) {
                                       GameState.markHint(8192, false);
                                    }

                                    game.moveMode = false;
                                 } else {
                                    game.select(game.findDown(game.selectedIndex, false, false, true));
                                 }
                              }
                           }
                        } else {
                           // In panel states the info key opens the help for that state; states 6
                           // and 8 to 13 have no help text here.
                           if((game.pressedKeys & 64) != 0 && !DialogBox.visible) {
                              if(game.state == 1) {
                                 DialogBox.show(108, null, new String[]{Platform.getText(94)}, null, 1);
                                 DialogBox.setModal(true);
                              } else if(game.state == 2) {
                                 DialogBox.show(109, null, new String[]{CityEffect.getDescription(GameState.selection, 0)}, null, 1);
                                 DialogBox.setModal(true);
                              } else if(game.state == 3) {
                                 DialogBox.show(114, null, new String[]{Platform.getText(205)}, null, 1);
                                 DialogBox.setModal(true);
                              } else if(game.state == 4) {
                                 DialogBox.show(110, null, new String[]{Platform.getText(95)}, null, 1);
                                 DialogBox.setModal(true);
                              } else if(game.state == 5) {
                                 DialogBox.show(111, null, new String[]{Platform.getText(96)}, null, 2);
                                 DialogBox.setModal(true);
                              } else if(game.state == 7) {
                                 DialogBox.show(112, null, new String[]{Platform.getText(97)}, null, 2);
                                 DialogBox.setModal(true);
                              }
                           }

                           // Fire and back go to GameState.handleKey as 0 and 5. Back closes an
                           // open dialog instead.
                           if((game.pressedKeys & 16) != 0) {
                              GameState.handleKey(0);
                           }

                           if((game.pressedKeys & 32) != 0) {
                              if(DialogBox.visible) {
                                 DialogBox.visible = false;
                                 game.resetKeysPending = true;
                              } else {
                                 GameState.handleKey(5);
                              }
                           }

                           // State 6 scrolls the world in the pressed direction, and a held key
                           // repeats it on every step.
                           if(game.state == 6) {
                              if((game.heldKeys & 4) != 0 || (game.pressedKeys & 4) != 0) {
                                 WorldRenderer.addDirection(4);
                                 game.pressedKeys &= ~4;
                              }

                              if((game.heldKeys & 8) != 0 || (game.pressedKeys & 8) != 0) {
                                 WorldRenderer.addDirection(8);
                                 game.pressedKeys &= ~8;
                              }

                              if((game.heldKeys & 1) != 0 || (game.pressedKeys & 1) != 0) {
                                 WorldRenderer.addDirection(1);
                                 game.pressedKeys &= ~1;
                              }

                              if((game.heldKeys & 2) != 0 || (game.pressedKeys & 2) != 0) {
                                 WorldRenderer.addDirection(2);
                                 game.pressedKeys &= ~2;
                              }
                           } else {
                              // The other panel states pass directions to GameState.handleKey as 1
                              // left, 2 right, 3 up and 4 down, repeating while the key is held.
                              if((game.pressedKeys & 1) != 0 || (game.heldKeys & 1) != 0) {
                                 GameState.handleKey(1);
                              }

                              if((game.pressedKeys & 2) != 0 || (game.heldKeys & 2) != 0) {
                                 GameState.handleKey(2);
                              }

                              if((game.pressedKeys & 4) != 0 || (game.heldKeys & 4) != 0) {
                                 GameState.handleKey(3);
                              }

                              if((game.pressedKeys & 8) != 0 || (game.heldKeys & 8) != 0) {
                                 GameState.handleKey(4);
                              }
                           }
                        }

                        game.pressedKeys = 0;
                     }

                     // Entry step 10 sets startPending, and the first step of the round handles
                     // it. Campaign 7 asks for the in-game track (state 0), and other campaigns
                     // ask for state 1, which updateMusic does not count as in-game.
                     if(game.startPending) {
                        game.startPending = false;
                        if(CityManager.getCampaign() == 7) {
                           updateMusic(33, 0);
                        } else {
                           updateMusic(33, 1);
                        }

                        game.resetKeys();
                     }

                     // setScreen sets musicPending on entry; here it plays the track for the
                     // current state.
                     if(game.musicPending) {
                        updateMusic(33, game.state);
                        game.musicPending = false;
                     }

                     if(GameState.isAnimating()) {
                        GameState.advanceMessage(elapsed);
                     }

                     // An open dialog freezes the round: only the dialog advances, and the round
                     // timer does not run.
                     if(DialogBox.visible) {
                        DialogBox.update(elapsed);
                     } else if(game.state == 0) {
                        // A play step runs in this order: the world, the whole task queue, the
                        // fade, GameState and the round timer, Options, then every effect and
                        // actor, the overlays and the touch-hold timer.
                        WorldRenderer.update(elapsed, game.state);
                        while(TaskQueue.processNext()) {
                        }

                        // The fade drains by elapsed ms, and applyFade runs every 2000 ms or when
                        // the fade reaches 0. Level 100 from a move (51200 units) lasts about 51 s
                        // of play.
                        if(fadeAmount > 0) {
                           fadeAmount -= elapsed;
                           if((fadeTicks -= elapsed) <= 0 || fadeAmount <= 0) {
                              fadeAmount = Math.max(0, fadeAmount);
                              fadeTicks = 2000;
                              applyFade();
                           }
                        }

                        GameState.update(elapsed);
                        game.timeLeft -= elapsed;
                        // The one-second warning: nextState 9 shows it, and timeLeft is set to 999
                        // so that a step which jumped past zero does not end the round behind the
                        // dialog. Unless flag 4096 is set, the check runs again whenever play
                        // resumes below 1000 ms.
                        if(game.timeLeft < 1000 && !CityManager.hasFlag(4096) && game.state != 9) {
                           game.nextState = 9;
                           DialogBox.show(10, null, new String[]{Platform.getText(207)}, null, 2);
                           DialogBox.setModal(true);
                           game.timeLeft = 999;
                        }

                        // Campaign 7 has no clock. The round ends once Economy.getRemaining()
                        // reaches 0, and until then an expired timer restarts at 60000.
                        if(CityManager.getCampaign() == 7) {
                           if(Economy.getRemaining() <= 0) {
                              if(game.timeLeft > 0) {
                                 game.timeLeft = 0;
                              }
                           } else if(game.timeLeft <= 0) {
                              game.timeLeft = 60000;
                           }
                        }

                        // Once time is out, Options.finish is called while Options is active. The
                        // result comes only when more than 1700 ms have passed since zero and
                        // Options reports it is finished: 15 for campaign 7, 14 for stage 0,
                        // otherwise 13.
                        if(game.timeLeft <= 0) {
                           if(Options.isActive()) {
                              Options.finish(game.actors);
                           }

                           if(-game.timeLeft > 1700 && Options.isFinished(game.actors)) {
                              result = CityManager.getCampaign() == 7 ? 15 : CityManager.getStage() == 0 ? 14 : 13;
                              break tick;
                           }

                           // time runs four times faster once it is over
                           elapsed <<= 2;
                        }

                        // The quadrupled elapsed value after timeout reaches only Options,
                        // effects, actors, overlays and the touch hold. timeLeft has already
                        // dropped by the unscaled step, so the 1700 ms grace runs at normal speed.
                        Options.update(elapsed, game.actors, game);
                        game.refreshActors(game.actors, false);
                        game.refreshEffects(game.effects, true);
                        // Effects and actors are updated in pairs by index, effect before actor,
                        // across the longer of the two arrays, with bounds checks on the shorter
                        // one. Entry step 0 creates both with 64 entries.
                        if(game.effects.length > game.actors.length) {
                           for(int i = 0; i < game.effects.length; ++i) {
                              if(game.effects[i] != null) {
                                 game.effects[i].update(elapsed, game.actors);
                              }

                              if(i < game.actors.length && game.actors[i] != null) {
                                 game.actors[i].update(elapsed, game.actors);
                              }
                           }
                        } else {
                           for(int i = 0; i < game.actors.length; ++i) {
                              if(i < game.effects.length && game.effects[i] != null) {
                                 game.effects[i].update(elapsed, game.actors);
                              }

                              if(game.actors[i] != null) {
                                 game.actors[i].update(elapsed, game.actors);
                              }
                           }
                        }

                        for(int i = 0; i < game.overlays.length; ++i) {
                           game.overlays[i].update(elapsed);
                        }

                        if(GameState.touchHold > 0) {
                           GameState.touchHold -= elapsed;
                        }

                        // While GameState holds button bounds, the world is limited to them and
                        // updated a second time in the same step.
                        if(GameState.buttonBounds != null) {
                           WorldRenderer.setLimits(GameState.buttonBounds[0], GameState.buttonBounds[1], true);
                           WorldRenderer.update(elapsed, game.state);
                        }
                     } else if(game.state == 1 || game.state == 2 || game.state == 3 || game.state == 4 || game.state == 5
                           || game.state == 7 || game.state == 8 || game.state == 9 || game.state == 10 || game.state == 11
                           || game.state == 12 || game.state == 13 || game.state == 6) {
                        // Panel states process one task per step, and GameState.update returns the
                        // state it wants next. Leaving state 1 for play starts the stage: it sets
                        // the budget and saves game data, shows the city title outside campaign 7,
                        // and moves the world once in direction 4.
                        WorldRenderer.update(elapsed, game.state);
                        TaskQueue.processNext();
                        int panelState;
                        if((panelState = GameState.update(elapsed)) != game.state) {
                           game.nextState = panelState;
                           if(panelState == 0 && game.state == 1) {
                              game.refreshEffects(game.effects, true);
                              game.beginPlay(game.stageIndex);
                              CityManager.setCityBudget(CityManager.getCampaign(), 0, game.effects, true);
                              CityManager.saveGameData();
                              if(CityManager.getCampaign() != 7) {
                                 CityManager.showTitle(CityManager.getCityName(CityManager.getCampaign(), false));
                              }

                              WorldRenderer.addDirection(4);
                              WorldRenderer.update(1, panelState);
                           }
                        }
                     }
                  }
               }

               result = -1;
            }

            // Results 13 and 14 close the Economy round. Result 15 records a high score unless
            // cheats are on. The table index is (selected city + 1) % 8, so city 7 uses table 0.
            if(result != 14 && result != 13) {
               if(result == 15 && !this.cheatUnlocked) {
                  int table = (CityManager.getSelectedCity() + 1) % 8;
                  int[] entry = new int[]{Economy.getScore(false)};
                  LevelMenu.levelInfo[LevelMenu.STATE_LEVELID] = table;
                  int[] info = LevelMenu.levelInfo;
                  int rank = 6;
                  int[] score = new int[1];
                  for(int i = 0; i < entry.length; ++i) {
                     score[i] = entry[i];
                  }

                  int position;
                  // Only a score above the fifth entry qualifies. Trace with stored 100, 80, 60,
                  // 40, 20 and a new 50: rows 4 and 3 move down and rank drops from 6 to 4, then
                  // 50 goes into row 3, so the 1-based position 4 is stored in info[4]. A score
                  // that does not qualify stores -1.
                  if(score[0] > LevelMenu.highScores[table][4][0]) {
                     // shift lower scores down and insert the new one
                     for(int row = 4; row >= 0; --row) {
                        if(score[0] > LevelMenu.highScores[table][row][0]) {
                           LevelMenu.highScores[table][row + 1] = LevelMenu.highScores[table][row];
                           --rank;
                           if(row == 0) {
                              LevelMenu.highScores[table][row] = score;
                              break;
                           }
                        }

                        if(score[0] <= LevelMenu.highScores[table][row][0]) {
                           LevelMenu.highScores[table][row + 1] = score;
                           break;
                        }
                     }

                     LevelMenu.saveScores();
                     position = rank;
                  } else {
                     position = -1;
                  }

                  info[4] = position;
               }
            } else {
               Economy.finish();
            }

            return result;
         }
         case 34:
         case 37:
            // Screens 34 and 37 return -2 here, while screen 27 returns -3 for the same update
            // result.
            if(this.scoreTable.update(delta) != 0) {
               return -2;
            }
            break;
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
            // City screens 41 to 45 hand both the update and its result to CityManager.
            return CityManager.updateScreen(delta, screenId);
         default:
            break;
         }

         if(this.helpTimer > 0) {
            this.helpTimer -= delta;
            if(this.helpTimer <= 0 && this.helpDialog != null) {
               this.helpDialog.dispose();
               this.helpDialog = null;
            }
         }

         return -1;
      }
   }

   public final void paintScreen(int screenId, Graphics context) {
      // Most menu-like screens paint their background through paintMenuBackground, while the
      // title, splash and game screens first fill the screen with one colour. Anchor 3 (HCENTER |
      // VCENTER) centres the splash image.
      switch(screenId) {
      case 25:
         context.setColor(16777215);
         context.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
         this.titleAnim.draw(context, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
         return;
      case 26:
         context.setColor(16777215);
         context.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
         this.splashAnim.draw(context, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
         context.drawImage(this.splashImage, Platform.getWidth() >> 1, Platform.getHeight() >> 1, 3);
         return;
      case 27:
      case 34:
      case 37:
         this.paintMenuBackground(context, screenId);
         if(this.scoreTable.currentScreen != null) {
            this.scoreTable.currentScreen.paint(context, 0, 0);
         }
         return;
      case 28:
      case 29:
         this.paintMenuBackground(context, screenId);
         if(LinkCarousel.shownPage < 0) {
            if(LinkCarousel.shownPage == -1) {
               LinkCarousel.errorPage.paint(context, 0, 0);
            }

            if(LinkCarousel.shownPage == -2) {
               LinkCarousel.confirmPage.paint(context, 0, 0);
            }
            return;
         }

         // With several pages, the page is shifted right by the arrow width plus 5 to leave room
         // for the left arrow. The arrows bounce 0 to 4 px, one pixel per 120 ms, in a 600 ms
         // cycle. Anchors 6 and 10 are LEFT | VCENTER and RIGHT | VCENTER.
         if(LinkCarousel.activePage != null) {
            int offset = 0;
            if(LinkCarousel.pageCount > 1) {
               offset = LinkCarousel.rightArrow.getWidth() + 5;
            }

            LinkCarousel.activePage.paint(context, offset, 0);
            if(LinkCarousel.shownPage > -1 && LinkCarousel.pageCount > 1) {
               int bounce = LinkCarousel.time / 120 % 5;
               context.drawImage(LinkCarousel.leftArrow, 5 - bounce, Platform.getHeight() / 2, 6);
               context.drawImage(LinkCarousel.rightArrow, Platform.getWidth() - 5 + bounce, Platform.getHeight() / 2, 10);
            }
         }
         break;
      case 30:
      case 31:
      case 32:
      case 35:
      case 36:
         this.paintMenuBackground(context, screenId);
         if(this.menuScreen.hasLink && this.menuScreen.currentScreen != null) {
            this.menuScreen.currentScreen.paint(context, 0, 0);
         }
         return;
      case 33: {
         SettingsStore game = this.level;
         context.setColor(16777215);
         context.fillRect(0, 0, SettingsStore.screenWidth, SettingsStore.screenHeight);
         // In play the HUD gets the remaining time clamped at 0, or -1 in campaign 7, which has no
         // clock. After timeout the first timeout line is drawn as a ticker, raised above the
         // centre by the font height plus 2 for each wrapped line. With 2 lines and a 12 px font
         // that is 28 px, and the ticker is driven by the time past zero.
         if(game.state == 0) {
            WorldRenderer.render(context, game.effects, game.actors, game.overlays);
            GameState.paintDialog(context, null, null, null, CityManager.getCampaign() != 7 ? Math.max(0, game.timeLeft) : -1, Economy.getScore(false), 1, true, -1);
            if(game.timeLeft <= 0) {
               int y = Platform.getHeight() / 2 - game.timeoutLines.length * (SettingsStore.smallFont.getHeight() + 2);
               GameState.paintTicker(context, game.timeoutLines[0], y, -game.timeLeft);
            }
         } else if(game.state == 1 || game.state == 2 || game.state == 3 || game.state == 4 || game.state == 5 || game.state == 7
               || game.state == 8 || game.state == 9 || game.state == 10 || game.state == 11 || game.state == 12
               || game.state == 13 || game.state == 6) {
            WorldRenderer.render(context, game.effects, null, game.overlays);
            GameState.paint(context);
         }

         // Only one overlay is drawn, in this priority: dialog, running message, the beginner hint
         // for campaign 0 with city total level below 3 while more than a second remains, or the
         // campaign 7 hint until flag 2048 is set. In panel states the beginner hint appears only
         // after 3000 ms.
         if(DialogBox.visible) {
            DialogBox.paint(context);
         } else if(GameState.isAnimating() && (game.state != 0 || game.timeLeft > 1000)) {
            GameState.paintMessage(context);
         } else if(game.timeLeft > 1000 && CityManager.getCampaign() == 0 && CityManager.getCityTotalLevel(0) < 3) {
            int top = GameState.sprites[31].getHeight();
            if(game.state == 0 && !CityManager.hasFlag(4194304) && CityManager.hasFlag(16384)) {
               GameState.paintTicker(context, CityManager.getHint(), top + 4, game.timeLimit - game.timeLeft);
            } else if((game.state == 3 || game.state == 2 || game.state == 4 || game.state == 1 || game.state == 7
                  || game.state == 5) && GameState.elapsedTicks > 3000) {
               GameState.paintTicker(context, CityManager.getHint(), top + 4, GameState.elapsedTicks - 3000);
            }
         } else if(CityManager.getCampaign() == 7 && !CityManager.hasFlag(2048)) {
            int top = GameState.sprites[31].getHeight();
            GameState.paintTicker(context, CityManager.getHint(), top + 4, game.timeLimit - game.timeLeft);
         }

         // The HUD icon drawn here covers the same area that handlePointerEvent tests for the info
         // key, and both skip state 6 and open dialogs.
         if(!DialogBox.visible && game.state != 6) {
            int top = GameState.sprites[31].getHeight();
            CityManager.drawHudIcon(context, Platform.getWidth(), top + 4);
         }
         return;
      }
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
         CityManager.paintScreen(context, screenId);
         return;
      default:
         break;
      }

   }

   /**
    * Input locking and saving happen before the music request. lastScreenId is written before
    * updateMusic, so that call already sees the screen being left. Leaving screens 4 or 10, whose
    * menus edit the volume, saves the settings record.
    */
   public final void setScreen(int previousScreen, int newScreen, MenuScreen menu) {
      switch(newScreen) {
      case 0:
         this.inputLocked = false;
         if(previousScreen == 29) {
            menu.addFlag(8);
         }
         break;
      case 4:
      case 10:
         this.inputLocked = false;
         break;
      case 33:
         this.inputLocked = true;
         this.level.musicPending = true;
         break;
      default:
         break;
      }

      if(previousScreen == 4 || previousScreen == 10) {
         this.saveSettings();
      }

      lastScreenId = previousScreen;
      // Entering the in-game screen does not change the music here. The game tick starts it once
      // startPending or musicPending is handled.
      if(!linkOpened || previousScreen != 29) {
         if(newScreen != 33) {
            updateMusic(newScreen, 1);
         }
      }

      this.currentMenu = menu;
      this.screenId = newScreen;
      this.elapsedTicks = 0;
   }

   /**
    * type 0 is a key press, 1 a release and 3 a command event whose keyCode is a command id, as
    * the in-game branch uses them; other screens act only on the types they test.
    */
   public final void handleKeyState(int screenId, int keyCode, int type) {
      int gameAction = Platform.getGameAction(keyCode);
      boolean fireKey = type == 0 && gameAction == Canvas.KEY_NUM5 || type == 3 && Platform.getCommandType(keyCode) == 0;
      switch(screenId) {
      case 0:
         // The cheat sequence is read only when app property 16 is present.
         if(type == 0 && Platform.getAppProperty(16) != null) {
            if(this.cheatHistory == null) {
               this.cheatHistory = new int[cheatCode.length];
            }

            // Each action is stored at cheatIndex mod N, then the N slots are compared oldest
            // first, starting just after the newest. With N = 10, the tenth press (cheatIndex 9)
            // compares slots 0 to 9 with cheatCode[0..9]. Unfilled slots hold 0, which no
            // cheatCode entry equals, so fewer than ten presses never match.
            this.cheatHistory[this.cheatIndex % cheatCode.length] = gameAction;
            boolean mismatch = false;

            for(int i = 0; i < cheatCode.length && !mismatch; ++i) {
               if(this.cheatHistory[(this.cheatIndex + i + 1) % cheatCode.length] != cheatCode[i]) {
                  mismatch = true;
               }
            }

            if(!mismatch) {
               this.cheatUnlocked = true;
               SettingsStore.cheatsEnabled = true;
               this.initHelpDialog();
            }

            ++this.cheatIndex;
         }
         break;
      case 8:
         if(type == 0 && (gameAction == Canvas.KEY_NUM2 || gameAction == Canvas.KEY_NUM8)) {
            int selected = this.currentMenu.selectedIndex;
            Platform.setLocaleValue(0, Platform.getLanguages()[selected][1]);
            return;
         }
         break;
      case 25:
         // Case 25 falls through into case 26, and the screenId test there keeps the splash reset
         // from running for the title.
         if(fireKey) {
            this.titleAnim.setFrame(this.titleAnim.getFrameCount() - 1);
         }
      case 26:
         if(screenId == 26 && fireKey) {
            this.splashAnim.setTime(this.splashAnim.getDuration());
            this.timeLeft = 0;
            return;
         }
         break;
      case 27:
      case 34:
      case 37:
         if(this.scoreTable.currentScreen != null) {
            this.scoreTable.currentScreen.keyEvent(keyCode, type);
         }
         return;
      case 28:
      case 29:
         if(LinkCarousel.activePage != null) {
            if(LinkCarousel.pages != null) {
               int action = 0;
               if(type == 0) {
                  action = Platform.getGameAction(keyCode);
               }

               // Left and right wrap through the link pages, and updateScreen shows the new page
               // on its next tick. The key is still passed to the page afterwards.
               if(LinkCarousel.shownPage >= 0) {
                  if(action == Canvas.KEY_NUM4) {
                     if(--LinkCarousel.page < 0) {
                        LinkCarousel.page = LinkCarousel.pages.length - 1;
                     }
                  } else if(action == Canvas.KEY_NUM6 && ++LinkCarousel.page > LinkCarousel.pages.length - 1) {
                     LinkCarousel.page = 0;
                  }
               }
            }

            LinkCarousel.activePage.keyEvent(keyCode, type);
         }
         return;
      case 30:
      case 31:
      case 32:
      case 35:
      case 36:
         if(this.menuScreen.hasLink && !this.menuScreen.exiting) {
            if(this.menuScreen.currentScreen != null) {
               this.menuScreen.currentScreen.keyEvent(keyCode, type);
            }
            return;
         }
         return;
      case 33:
      case 38:
      case 39:
      case 40:
         // For commands, id 9 becomes the pending command that the game tick reads. Ids 0, 1, 20,
         // 201 and 202 act as fire, and 5 and 11 act as back; each is set as both held and
         // pressed. No branch here clears those held bits again.
         if(type != 0 && type != 1) {
            if(type == 3) {
               if(keyCode == 9) {
                  this.level.command = keyCode;
                  return;
               }

               int bits = 0;
               if(keyCode == 0 || keyCode == 1 || keyCode == 20 || keyCode == 201 || keyCode == 202) {
                  bits = 16;
               }

               if(keyCode == 5 || keyCode == 11) {
                  bits = 32;
               }

               this.level.heldKeys |= bits;
               this.level.pressedKeys |= bits;
            }

            return;
         }

         int action = Platform.getGameAction(keyCode);
         int bit = 0;
         // Directions are forwarded to an open dialog as well as recorded as bits; fire is only
         // recorded.
         switch(action) {
         case Canvas.KEY_NUM2:
            if(DialogBox.visible) {
               DialogBox.keyEvent(keyCode, type);
            }

            bit = 4;
            break;
         case Canvas.KEY_NUM4:
            if(DialogBox.visible) {
               DialogBox.keyEvent(keyCode, type);
            }

            bit = 1;
            break;
         case Canvas.KEY_NUM5:
            bit = 16;
            break;
         case Canvas.KEY_NUM6:
            if(DialogBox.visible) {
               DialogBox.keyEvent(keyCode, type);
            }

            bit = 2;
            break;
         case Canvas.KEY_NUM8:
            if(DialogBox.visible) {
               DialogBox.keyEvent(keyCode, type);
            }

            bit = 8;
            break;
         default:
            break;
         }

         // A release clears only the held bit; pressedKeys keeps the press until the next step
         // uses it.
         if(type != 0) {
            this.level.heldKeys &= ~bit;
            return;
         }

         this.level.heldKeys |= bit;
         this.level.pressedKeys |= bit;
         // Cheat keys: 7 adds 30 s outside campaign 7. 9 cuts the remaining time to a quarter, or
         // grants an Economy bonus in campaign 7. 1 adds money or gold. 3, in play outside
         // campaign 7, adds points and bonus 20 times for building type minus 1.
         if(SettingsStore.cheatsEnabled) {
            if(keyCode == Canvas.KEY_NUM7 && CityManager.getCampaign() != 7) {
               this.level.timeLeft += 30000;
            }

            if(keyCode == Canvas.KEY_NUM9) {
               if(CityManager.getCampaign() == 7) {
                  Economy.grantBonus();
               } else {
                  this.level.timeLeft /= 4;
               }
            }

            if(keyCode == Canvas.KEY_NUM1) {
               if(CityManager.getCampaign() == 7) {
                  Economy.addMoney(1000, false);
               } else {
                  CityManager.earnGold(10000);
               }
            }

            if(keyCode == Canvas.KEY_NUM3 && this.level.state == 0 && CityManager.getCampaign() != 7) {
               for(int i = 0; i < 20; ++i) {
                  Economy.addPoints(Economy.buildingType - 1);
                  Economy.addBonus(Economy.buildingType - 1);
               }
            }
         }

         // Key 0 raises the info bit 64, which the tick turns into a help dialog.
         if(keyCode == Canvas.KEY_NUM0) {
            this.level.pressedKeys |= 64;
            return;
         }

         return;
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
         CityManager.handleKey(type, keyCode);
         return;
      default:
         break;
      }

   }

   public final void handlePointerEvent(int winId, int x, int y, int action) {
      switch(winId) {
      case 8:
         if(action == 0) {
            int selected = this.currentMenu.selectedIndex;
            Platform.setLocaleValue(0, Platform.getLanguages()[selected][1]);
            return;
         }
         break;
      case 25:
         if(action == 0) {
            this.titleAnim.setFrame(this.titleAnim.getFrameCount() - 1);
            return;
         }
         break;
      case 26:
         if(action == 0) {
            this.splashAnim.setTime(this.splashAnim.getDuration());
            this.timeLeft = 0;
            return;
         }
         break;
      case 27:
      case 34:
      case 37:
         if(this.scoreTable.currentScreen != null) {
            this.scoreTable.currentScreen.pointerEvent(x, y, action);
         }
         return;
      case 28:
      case 29:
         if(LinkCarousel.activePage != null) {
            // Taps in a band 30 px around the arrows' vertical position flip pages with
            // wrap-around. Within the arrow width plus 35 px of the left edge goes back, and the
            // same margin at the right edge goes forward. Other taps go to the page.
            if(action == 0 && LinkCarousel.shownPage > -1 && LinkCarousel.links.length > 1 && y > Platform.getHeight() / 2 - 30
                  && y <= Platform.getHeight() / 2 + LinkCarousel.leftArrow.getHeight() + 30) {
               if(x <= LinkCarousel.leftArrow.getWidth() + 5 + 30) {
                  if(--LinkCarousel.page < 0) {
                     LinkCarousel.page = LinkCarousel.pages.length - 1;
                  }
                  return;
               }

               if(x >= Platform.getWidth() - LinkCarousel.rightArrow.getWidth() - 5 - 30) {
                  if(++LinkCarousel.page > LinkCarousel.pages.length - 1) {
                     LinkCarousel.page = 0;
                  }
                  return;
               }
            }

            LinkCarousel.activePage.pointerEvent(x, y, action);
         }
         return;
      case 30:
      case 31:
      case 32:
      case 35:
      case 36:
         if(this.menuScreen.hasLink && !this.menuScreen.exiting) {
            if(this.menuScreen.currentScreen != null) {
               this.menuScreen.currentScreen.pointerEvent(x, y, action);
            }
            return;
         }

         return;
      case 33: {
         SettingsStore game = this.level;
         if(DialogBox.visible) {
            DialogBox.pointerEvent(x, y, action);
            return;
         }

         if(action == 0) {
            int top = GameState.sprites[31].getHeight();
            top += 4;
            // The info icon's hit box is a square of getHudWidth at the right edge, starting 4 px
            // below sprite 31, where paintScreen draws the icon.
            if(x > Platform.getWidth() - CityManager.getHudWidth() && y >= top && y <= top + CityManager.getHudWidth() && !DialogBox.visible && game.state != 6) {
               game.pressedKeys |= 64;
               return;
            }
         }

         if(game.state == 0) {
            if(action == 0) {
               if(!game.moveMode) {
                  int top = GameState.sprites[31].getHeight();
                  // A screen point becomes a tile by adding the scroll offset and dividing by 48,
                  // so x 100 with offset 44 is tile 3. Taps over the top bar, left of or above
                  // tile 1, or beyond map size minus 1 skip the building test and go to dragging.
                  int tileX = (x + WorldRenderer.getOffsetX()) / 48;
                  int tileY = (y + WorldRenderer.getOffsetY()) / 48;
                  if(y > top && tileX >= 1 && tileX <= MapData.getWidth() - 1 && tileY >= 1 && tileY <= MapData.getHeight() - 1) {
                     GameState.buttonBounds = null;

                     for(int i = 0; i < game.buildingCount; ++i) {
                        CityEffect effect;
                        if((effect = game.effects[i]) != null && effect.isSelectable()) {
                           int effectX = MapData.toTile(effect.getX());
                           int effectY = MapData.toTile(effect.getY());
                           // larger buildings can be hit from further away
                           int radius = effect.getType() != 3 && effect.getType() != 4 && effect.getType() != 1
                                 ? effect.getType() != 0 && effect.getType() != 5 ? 0 : 1 : 2;
                           if(tileX >= effectX - radius && tileX <= effectX + radius && tileY >= effectY - radius && tileY <= effectY + radius) {
                              // A second tap on the selected building while touchHold is still
                              // positive acts as fire. A first tap selects the building and starts
                              // a 1000 ms hold, which the game tick runs down.
                              if(game.selectedIndex == i && GameState.touchHold > 0) {
                                 game.pressedKeys |= 16;
                                 GameState.touchHold = 0;
                                 return;
                              }

                              game.select(i);
                              GameState.touchHold = 1000;
                              return;
                           }
                        }
                     }
                  }

                  GameState.handleDrag(x, y, action);
                  return;
               }

               // In move mode the four arrows are 72 px square hit boxes centred at offsets from
               // arrowPosition: up (+22, -40), right (+88, +21), left (-44, +24) and down (+22,
               // +86). A hit sets the direction bit that the tick uses to end the move.
               GameState.buttonBounds = null;
               if(SettingsStore.arrowPosition != null) {
                  if(x <= SettingsStore.arrowPosition[0] + 22 + 36 && x >= SettingsStore.arrowPosition[0] + 22 - 36 && y <= SettingsStore.arrowPosition[1] - 40 + 36 && y >= SettingsStore.arrowPosition[1] - 40 - 36) {
                     game.pressedKeys |= 4;
                     System.out.println("Selected up!");
                     return;
                  }

                  if(x <= SettingsStore.arrowPosition[0] + 88 + 36 && x >= SettingsStore.arrowPosition[0] + 88 - 36 && y <= SettingsStore.arrowPosition[1] + 21 + 36 && y >= SettingsStore.arrowPosition[1] + 21 - 36) {
                     game.pressedKeys |= 2;
                     System.out.println("Selected right!");
                     return;
                  }

                  if(x <= SettingsStore.arrowPosition[0] - 44 + 36 && x >= SettingsStore.arrowPosition[0] - 44 - 36 && y <= SettingsStore.arrowPosition[1] + 24 + 36 && y >= SettingsStore.arrowPosition[1] + 24 - 36) {
                     game.pressedKeys |= 1;
                     System.out.println("Selected left!");
                     return;
                  }

                  if(x <= SettingsStore.arrowPosition[0] + 22 + 36 && x >= SettingsStore.arrowPosition[0] + 22 - 36 && y <= SettingsStore.arrowPosition[1] + 86 + 36 && y >= SettingsStore.arrowPosition[1] + 86 - 36) {
                     game.pressedKeys |= 8;
                     System.out.println("Selected down!");
                     return;
                  }
               }
            }
         } else {
            GameState.handleTouch(game.state, x, y, action);
         }

         return;
      }
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
         CityManager.handlePointer(winId, x, y, action);
         break;
      default:
         break;
      }
   }

   /**
    * Flags 48, 55 and 56 are always on, and 52, 53, 57 and unknown ids always off. Flag 54 stays
    * on until CityManager flag 1 is set.
    */
   public final boolean queryFlag(int flagId) {
      switch(flagId) {
      case 46:
         // Flag 46 stays true until a language has been chosen. isScreenAvailable uses the same -1 test
         // to lock menu 8 after that.
         if(this.languageIndex == -1) {
            return true;
         }

         return false;
      case 47:
         return this.optionAEnabled;
      case 48:
         return true;
      case 49:
         return this.optionBEnabled;
      case 50:
         return this.menuScreen.checkOption(3);
      case 51:
         return this.menuScreen.checkOption(5);
      case 52:
         return false;
      case 53:
         return false;
      case 54:
         if(!CityManager.hasFlag(1)) {
            return true;
         }

         return false;
      case 55:
         return true;
      case 56:
         return true;
      case 57:
         return false;
      default:
         return false;
      }
   }

   public final void paintWithMenu(int menuId, Graphics context, MenuScreen menu) {
      // Menus of style 4 or 5 are centred boxes (see layoutMenu) and get the plain backdrop; other
      // menus get their screen's background. On menu 0 the help dialog is drawn on top until
      // helpTimer disposes it.
      if(isAnimatedMenu(menu)) {
         paintBackdrop(context);
      } else {
         this.paintMenuBackground(context, menuId);
      }

      menu.paint(context);
      if(menuId == 0 && this.helpDialog != null) {
         this.helpDialog.paint(context);
      }

   }

   private void paintMenuBackground(Graphics context, int menuId) {
      // Menus 0 and 6 add the top and bottom banners, drawn at the horizontal centre at y 0 and at
      // the screen height.
      if(menuId != 0 && menuId != 6) {
         paintBackdrop(context);
      } else {
         paintBackdrop(context);
         this.topBanner.draw(context, Platform.getWidth() / 2, 0);
         this.bottomBanner.draw(context, Platform.getWidth() / 2, Platform.getHeight());
      }

   }

   public static void paintBackdrop(Graphics context) {
      // The backdrop is two vertical gradients, the top third and the rest. For height 320 the
      // bands are 106 and 215 rows, so the second ends one row below the screen and integer
      // division leaves no gap.
      MenuScreen.fillGradient(context, 0, 0, Platform.getWidth(), Platform.getHeight() / 3, 9997871, 13090937, 4);
      MenuScreen.fillGradient(context, 0, Platform.getHeight() / 3, Platform.getWidth(), 2 * Platform.getHeight() / 3 + 2, 13090937, 16776402, 4);
   }

   public final void handleCommand(int cmd) {
      // Command ids come from menu items. Several only set state that other code reads later: 2
      // marks links visited, which decides which item of menu 0 shows; 5 to 9 store the selected
      // row in selectedSlot, which Economy.start uses; and the reset ids set resetPending.
      switch(cmd) {
      case 2:
         this.linksVisited = true;
         return;
      case 3:
         // The help dialog opens only the first time; later uses keep cheats on without opening it
         // again.
         if(!this.cheatUnlocked) {
            this.initHelpDialog();
         }

         this.cheatUnlocked = true;
         SettingsStore.cheatsEnabled = true;
         break;
      case 4:
         GameHost.instance.quitRequested = true;
         return;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         selectedSlot = this.currentMenu.selectedIndex;
         return;
      case 10:
         CityManager.setCampaign(7);
         CityManager.setBuildingType(0);
         this.level.start(CityManager.getCampaign());
         return;
      case 16:
         this.level.finish();
         return;
      case 17:
      case 18:
      case 45:
      case 46: {
         // Command 46 reads value slot 1 and the others read slot 3, the slots that loadMenuValue
         // fills for menus 4 and 10. A sound plays at the new level, and the record is saved at
         // once.
         int valueIndex = cmd == 46 ? 1 : 3;
         Platform.setVolume(this.currentMenu.values[valueIndex]);
         Platform.playSound(65546, 1);
         this.saveSettings();
         return;
      }
      case 19:
      case 20:
      case 47:
      case 48:
      case 50:
         this.resetPending = true;
         return;
      case 21:
         DialogBox.visible = false;
         if(CityManager.getCampaign() != 7) {
            CityManager.startStage(CityManager.getStage(), CityManager.getCampaign());
            return;
         }
         break;
      case 22:
         if(CityManager.getCampaign() == 7) {
            Economy.endRound();
         } else if(this.level.timeLeft > 500) {
            this.level.timeLeft = 500;
         }

         this.level.finish();
         return;
      case 26:
         this.level.start(CityManager.getCampaign());
         return;
      case 32:
      case 33:
         return;
      case 34:
         return;
      case 35:
         // Commands 35 to 42 select city 7 and then cities 0 to 6.
         CityManager.selectCity(7);
         return;
      case 36:
         CityManager.selectCity(0);
         return;
      case 37:
         CityManager.selectCity(1);
         return;
      case 38:
         CityManager.selectCity(2);
         return;
      case 39:
         CityManager.selectCity(3);
         return;
      case 40:
         CityManager.selectCity(4);
         return;
      case 41:
         CityManager.selectCity(5);
         return;
      case 42:
         CityManager.selectCity(6);
         return;
      case 43:
         DialogBox.show(5, null, new String[]{Platform.getText(44)}, null, 3);
         DialogBox.setModal(true);
         return;
      case 49:
         this.languageIndex = this.currentMenu.selectedIndex;
         // Texts, fonts and the settings record are reloaded only when the language really
         // changed. GameState.mode is set to -1 so the next setMode call rebuilds the panel texts in
         // the new language.
         if(this.languageIndex != Platform.getLanguageIndex()) {
            this.midlet.setLanguage(this.languageIndex);
            this.saveSettings();
            Platform.setLocaleValue(languageCodeSlot, Platform.getText(14));
            CityManager.reloadTexts();
            CityManager.reloadFonts();
            GameState.mode = -1;
            return;
         }
         break;
      case 51:
         setSoundLevel(true);
         return;
      case 52:
         setSoundLevel(false);
         return;
      case 53:
         // Command 53, sent by menu 8, always applies the chosen language; command 49, from menu
         // 9, applies it only when it changed.
         this.languageIndex = this.currentMenu.selectedIndex;
         this.midlet.setLanguage(this.languageIndex);
         Platform.setLocaleValue(languageCodeSlot, Platform.getText(14));
         this.saveSettings();
         return;
      default:
         break;
      }

   }

   /**
    * Returns the text for a menu item and fills placeholders with live values; anything not
    * handled below falls back to text labelId. Locked city entries use text 159.
    */
   public final String getLabel(int menuId, int labelId, int index) {
      if(menuId == 3) {
         if(index == 0 && this.demoMode) {
            labelId = 25;
         }
      } else if(menuId == 15) {
         if(index == 0) {
            if(CityManager.getCampaign() == 7) {
               return Platform.format(Platform.getText(60), new String[]{Economy.getScore(false) + ""});
            }

            // Seconds left are truncated and clamped: 12999 ms shows 12, and a negative time shows
            // 0.
            return Platform.format(Platform.getText(labelId), new String[]{Economy.getScore(false) + "", Math.max(0, this.level.timeLeft / 1000) + ""});
         }

         if(index == 2) {
            // Shows the amount still missing before the balance reaches the target.
            return Platform.format(Platform.getText(labelId), new String[]{Economy.target - Economy.getBalance(false) + ""});
         }
      } else if(menuId == 0) {
         if(index == 0) {
            return this.menuScreen.getLabel();
         }

         if(index != 13 && index == 4) {
            return Platform.getText(33);
         }
      } else if(menuId == 20) {
         int progress;
         if(index == 0) {
            return Platform.getText(labelId);
         }

         // Cities 0 to 6 show their label only at total level 9 or more; setMenuOptionItem locks
         // the same items below 9.
         if(index == 1) {
            progress = CityManager.getCityTotalLevel(0);
            if(progress >= 9) {
               return Platform.getText(labelId);
            }

            return Platform.getText(159);
         }

         if(index == 2) {
            progress = CityManager.getCityTotalLevel(1);
            if(progress >= 9) {
               return Platform.getText(labelId);
            }

            return Platform.getText(159);
         }

         if(index == 3) {
            progress = CityManager.getCityTotalLevel(2);
            if(progress >= 9) {
               return Platform.getText(labelId);
            }

            return Platform.getText(159);
         }

         if(index == 4) {
            progress = CityManager.getCityTotalLevel(3);
            if(progress >= 9) {
               return Platform.getText(labelId);
            }

            return Platform.getText(159);
         }

         if(index == 5) {
            progress = CityManager.getCityTotalLevel(4);
            if(progress >= 9) {
               return Platform.getText(labelId);
            }

            return Platform.getText(159);
         }

         if(index == 6) {
            progress = CityManager.getCityTotalLevel(5);
            if(progress >= 9) {
               return Platform.getText(labelId);
            }

            return Platform.getText(159);
         }

         if(index == 7) {
            progress = CityManager.getCityTotalLevel(6);
            if(progress >= 9) {
               return Platform.getText(labelId);
            }

            return Platform.getText(159);
         }
      } else if(labelId != -2 || (menuId != 4 || index != 3) && (menuId != 10 || index != 4)) {
         if(labelId == 35) {
            if(this.hasInfo) {
               return Platform.format(Platform.getText(labelId), new String[]{Platform.getInfoText()});
            }
         } else {
            if(labelId == 49) {
               return Platform.format(Platform.getText(labelId), new String[]{LevelMenu.highScores[(CityManager.getSelectedCity() + 1) % 8][0][0] + ""});
            }

            if(labelId == 52) {
               return Platform.format(Platform.getText(labelId), new String[]{Economy.getScore(false) + ""});
            }

            if(labelId == 227) {
               String template = Platform.getText(labelId);
               // Each "\\n\\n" in the source is a backslash and an n, twice, not newline
               // characters. Unlocking cities 1 and 2 appends more effect descriptions.
               String text = "" + CityEffect.getDescription(0, 0);
               text = text + "\\n\\n" + CityEffect.getDescription(7, 0);
               if(CityManager.isCityUnlocked(1)) {
                  text = text + "\\n\\n" + CityEffect.getDescription(4, 0);
                  text = text + "\\n\\n" + CityEffect.getDescription(6, 0);
                  text = text + "\\n\\n" + CityEffect.getDescription(9, 0);
               }

               if(CityManager.isCityUnlocked(2)) {
                  text = text + "\\n\\n" + CityEffect.getDescription(3, 0);
                  text = text + "\\n\\n" + CityEffect.getDescription(2, 0);
                  text = text + "\\n\\n" + CityEffect.getDescription(1, 0);
                  text = text + "\\n\\n" + CityEffect.getDescription(8, 0);
               }

               return Platform.format(template, new String[]{text});
            }

            if(menuId == 16 && labelId == 48) {
               // City 7 always shows its name; other cities show it only at total level 9.
               if(CityManager.getSelectedCity() == 7) {
                  return Platform.getText(CityManager.cityNameIds[CityManager.getSelectedCity()]);
               }

               if(CityManager.getCityTotalLevel(CityManager.getSelectedCity()) == 9) {
                  return Platform.getText(CityManager.cityNameIds[CityManager.getSelectedCity()]);
               }

               return Platform.getText(159);
            }
         }
      }

      return Platform.getText(labelId);
   }

   /**
    * Only phase 2 does anything: it copies the current volume into the value slot that the volume
    * commands read, slot 1 for menu 4 and slot 3 for menu 10.
    */
   public final void loadMenuValue(int menuId, MenuScreen menu, int phase) {
      if(phase != 0) {
         if(phase == 2) {
            int volume = Platform.getVolume();
            switch(menuId) {
            case 4:
               menu.values[1] = volume;
               return;
            case 10:
               menu.values[3] = volume;
               return;
            case 21:
               return;
            default:
            }
         }
      }

   }

   public final boolean isScreenAvailable(int menuId) {
      // Menus 8 and 9 list the languages, so both are hidden when only one language exists.
      if(menuId == 8 || menuId == 9) {
         if(menuId == 8 && this.languageIndex != -1) {
            return false;
         }

         if(Platform.getLanguages().length == 1) {
            return false;
         }
      }

      return true;
   }

   /**
    * Only group 1 matches, and there only options 0 and 2.
    */
   public static boolean isMatchingOption(int option, int group) {
      if(group == 1) {
         if(option == 0 || option == 2) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Step counts per loading group, paired with runLoadStep. Group 0 has one step until
    * firstRunDone is set, group 3 has six, group 4 has twenty (only some used), and group 7 has
    * one.
    */
   public final int getLoadStepCount(int group) {
      switch(group) {
      case 0:
         if(this.firstRunDone) {
            return 0;
         }

         return 1;
      case 3:
         return 6;
      case 4:
         return 20;
      case 5:
      case 6:
         return 0;
      case 7:
         return 1;
      default:
         return 0;
      }
   }

   public final void runLoadStep(int group, int step) {
      switch(group) {
      case 0:
         if(!this.firstRunDone) {
            this.firstRunDone = true;
            return;
         }
         break;
      // Steps 0 and 2 read the two options, and steps 1 and 3 build the matching menus only when
      // that option was on.
      case 3:
         if(step == 0) {
            this.optionAEnabled = this.menuScreen.checkOption(2);
            return;
         }

         if(step == 1) {
            if(this.optionAEnabled) {
               this.menuScreen.buildScreens();
               return;
            }
            break;
         }

         if(step == 2) {
            this.optionBEnabled = this.scoreTable.handleKey(2);
            return;
         }

         if(step == 3) {
            if(this.optionBEnabled) {
               this.scoreTable.buildScreens();
               return;
            }
            break;
         }

         if(step != 4 && step == 5) {
            return;
         }
         break;
      case 4:
         if(step == 0) {
            // Group 4 loads assets: the title animation, then splash, banners and splash image,
            // GameState sprites, HUD layout, saved game data, and finally the least-built city as
            // the campaign.
            this.titleAnim = new AnimSprite(ImageSource.load(262152), false);
            return;
         }

         if(step == 1) {
            this.splashAnim = new AnimSprite(ImageSource.load(262147, false), false);
            this.splashImage = Platform.loadImage(65544);
            this.topBanner = new AnimSprite(ImageSource.load(262149, false), true);
            this.bottomBanner = new AnimSprite(ImageSource.load(262148, false), true);
            return;
         }

         if(step != 2 && step != 3) {
            if(step == 4) {
               GameState.loadSprites();
               return;
            }

            if(step == 5) {
               CityManager.initHudLayout();
               return;
            }

            if(step != 6) {
               if(step == 7) {
                  CityManager.loadGameData();
                  return;
               }

               if(step == 8) {
                  CityManager.setCampaign(CityManager.findLeastBuiltCity());
                  return;
               }
            }
         }
         break;
      case 7:
         // Loads the locked-item label once; onScreenExit for menu 7 drops it again.
         if(step == 0 && this.lockedLabel == null) {
            this.lockedLabel = Platform.getText(159);
         }
         break;
      default:
         break;
      }

   }

   public final void onScreenExit(int menuId) {
      switch(menuId) {
      case 0:
         return;
      case 4:
         // Leaving menu 4 frees the title animation and, if it is still held, the splash
         // animation.
         this.titleAnim.dispose();
         this.titleAnim = null;
         if(this.splashAnim != null) {
            this.splashAnim.dispose();
            this.splashAnim = null;
            return;
         }
         break;
      case 7:
         this.lockedLabel = null;
         break;
      default:
         break;
      }

   }

   /**
    * Step counts for runEntryStep per screen. The game screen needs 20 steps until its store is
    * ready; once entry step 10 sets ready, later entries run no steps.
    */
   public final int getEntryStepCount(int screenId) {
      switch(screenId) {
      case 0:
         return 5;
      case 27:
      case 28:
      case 29:
      case 32:
      case 40:
         return 100;
      case 33:
         if(this.level.ready) {
            return 0;
         }

         return 20;
      default:
         return 0;
      }
   }

   public static int getFrameDelay(int screenId) {
      switch(screenId) {
      case 4:
         return 40;
      case 33:
         return 60;
      default:
         return 75;
      }
   }

   /**
    * Pausing stops the sound and clears lastTrack so that the next music request plays again;
    * unpausing only asks GameHost to resume.
    */
   public static void setPaused(boolean paused) {
      if(paused) {
         Platform.stopSound();
         lastTrack = -1;
         return;
      }

      GameHost.instance.resume();
   }

   /**
    * For screen 33 the steps build a round in order: arrays; counters and Economy; map and saved
    * buildings; clearing; tiles; binding GameState; sprites; preparation and income; the timer;
    * Options; the first state and dialog; and final resets. Steps 3 and 8 do nothing.
    */
   public final void runEntryStep(int screenId, int step) {
      switch(screenId) {
      case 0:
      case 40:
         // Screens 0 and 40 carry out a pending reset over steps 0 to 3: scores are zeroed and
         // saved, the game is reset, campaign and gameMode go back to 0, and then the slot and
         // flags are cleared.
         if(this.resetPending) {
            if(step == 0) {
               // The reset sequence runs only when one of the reset commands set resetPending.
               // Step 3 clears the flag, so the wipe happens once per request.
               for(int table = 0; table < LevelMenu.levelInfo[LevelMenu.FIELD_LEVEL_COUNT]; ++table) {
                  for(int row = 0; row < 5; ++row) {
                     for(int column = 0; column < LevelMenu.levelInfo[1]; ++column) {
                        LevelMenu.highScores[table][row][column] = 0;
                     }
                  }
               }

               LevelMenu.saveScores();
            }

            if(step == 1) {
               CityManager.resetGame();
            }

            if(step == 2) {
               CityManager.setCampaign(0);
               gameMode = 0;
            }

            if(step == 3) {
               selectedSlot = 0;
               levelLoaded = false;
               this.resetPending = false;
               return;
            }
         }
         break;
      case 27:
         if(step == 1) {
            this.scoreTable.handleKey(0);
            this.scoreTable.buildScreens();
            return;
         }
         break;
      case 28:
      case 29:
         if(step == 1) {
            LinkCarousel.reset();
            return;
         }

         if(step == 2) {
            this.saveSettings();
            return;
         }
         break;
      case 32:
         if(step == 1) {
            this.menuScreen.checkOption(4);
            this.menuScreen.buildScreens();
            return;
         }
         break;
      case 33: {
         SettingsStore game = this.level;
         if(step == 0) {
            game.nextState = -1;
            game.actors = new Actor[64];
            game.effects = new CityEffect[64];
            game.overlays = new Overlay[0];
            return;
         }

         if(step == 1) {
            // Ten counters and ten ranges, each set to 15, then Economy is initialised for the
            // current campaign and stage.
            game.counters = new int[10][10];
            game.ranges = new int[10][2];

            for(int i = 0; i < 10; ++i) {
               game.setCounter(i, 15);
               game.setRange(i, 15);
            }

            Economy.init(CityManager.getCampaign(), CityManager.getStage(), CityManager.getStageConfig(CityManager.getCampaign(), CityManager.getStage()));
            return;
         }

         if(step == 2) {
            // Loads the map from stream 65537, by selected city in campaign 7 or by stage index
            // otherwise, then replaces the buildings with a saved record if one exists. Any
            // exception ends the step quietly and keeps whatever was already loaded.
            try {
               DataInputStream stream = Platform.openStream(65537);
               if(CityManager.getCampaign() == 7) {
                  game.load(stream, CityManager.getSelectedCity());
               } else {
                  game.load(stream, game.stageIndex);
               }

               stream.close();
               int stage = game.stageIndex;
               // Stage 7 with city 7 sets fixed levels by index mod 10 (3 and 6 get level 2, 2 and
               // 5 get level 1, type-5 effects are left alone) and reads no record. Stage 7 with
               // any other city reads that city's record.
               if(stage == 7) {
                  if(CityManager.getSelectedCity() == 7) {
                     for(int i = 0; i < game.buildingCount; ++i) {
                        CityEffect effect;
                        if((effect = game.effects[i]) != null && effect.getType() != 5) {
                           if(i % 10 != 3 && i % 10 != 6) {
                              if(i % 10 == 2 || i % 10 == 5) {
                                 effect.setLevel(1);
                              }
                           } else {
                              effect.setLevel(2);
                           }
                        }
                     }

                     return;
                  }

                  stage = CityManager.getSelectedCity();
               }

               String recordName = "rmslevel" + stage;
               byte[] data;
               if((data = Platform.readRecord(recordName)) != null && data.length > 0) {
                  // Buildings are removed from the highest index down before the saved ones are
                  // added.
                  for(int i = game.buildingCount - 1; i >= 0; --i) {
                     game.removeEffect(i);
                  }

                  // each saved entry takes five bytes after the count
                  byte count = data[0];
                  // Entry bytes are type, column, row, level, and a flag passed to addEffect as a
                  // boolean; a count of 2 needs 11 bytes.
                  for(int i = 0; i < count; ++i) {
                     byte type = data[1 + i * 5];
                     byte column = data[1 + i * 5 + 1];
                     byte row = data[1 + i * 5 + 2];
                     byte effectLevel = data[1 + i * 5 + 3];
                     int index = game.addEffect(type, column, row, false, data[1 + i * 5 + 4] != 0);
                     game.effects[index].setLevel(effectLevel);
                  }
               }

               return;
            } catch (Exception e) {
               return;
            }
         }

         if(step == 4) {
            game.clear();
            return;
         }

         if(step == 5) {
            WorldRenderer.loadTiles();
            return;
         }

         if(step == 6) {
            GameState.setLevel(game);
            return;
         }

         if(step == 7) {
            // TileFactory is reset first, gets the tile sprites before build, and gets the icon
            // sprites after it.
            TileFactory.reset();
            int[] tileIds = new int[]{393298, 393299, 393297, 393296, 393302, 393301, 393300, 393305, 393306, 393304, 393303, 393309, 393308, 393307, 393310, 393311, 393313, 393312, 393314, 393316, 393315, 393317, 393318, 393320, 393319, 393321, 393323, 393322, 393324, 393325};
            TileFactory.tiles = ImageLoader.loadSprites(tileIds);
            TileFactory.build();
            TileFactory.icons = ImageLoader.loadSprites(new int[]{-1, 524312, 524313, -1, 524314, 524315, 524316, 327876, 393221, 393222, 393223, 327873, 327874, 327875, 393224, 393225, 393226, 393217, 393218, 393219, 327877, 393216, 327861, 327860, 327862, 327863, 327864, 327865, 393227, -1, 393228, 393229, 393238, 393239, 393237, 393236, 393234, 393235, 393232, 393233, 393230, 393231, -1});
            return;
         }

         if(step != 8) {
            if(step == 9) {
               game.prepare(0);
               CityManager.setCityIncome(Economy.currentCity, 0, game.effects, false);
               return;
            }

            if(step == 10) {
               game.ready = true;
               game.startPending = true;
               // timeLimit is the level table's time value plus 999 ms, so a 60000 limit starts at
               // 60999, and whole-second displays such as menu 15 read 60 for the first second.
               game.timeLimit = CityData.cityLevels[Economy.currentCity][Economy.buildingType][Economy.buildingLevel][4];
               game.timeLimit += 999;
               game.timeLeft = game.timeLimit;
               return;
            }

            if(step == 11) {
               Options.init(CityManager.getCampaign(), CityManager.getStage(), CityManager.getStageConfig(CityManager.getCampaign(), CityManager.getStage()));
               GameState.hideMessage(false);
               return;
            }

            if(step == 12) {
               // Flag bit 2 << campaign records that a campaign's intro was seen: campaign 0 tests
               // 2 and campaign 3 tests 16. When unseen, the intro dialog for that campaign opens
               // without being modal and the round starts in state 8. Otherwise campaign 7 starts
               // in play with the chosen slot, and campaigns 0 to 6 start in panel state 1.
               if(!CityManager.hasFlag(2 << CityManager.getCampaign())) {
                  game.nextState = 8;
                  String[] texts = new String[1];
                  int campaign = CityManager.getCampaign();
                  texts[0] = Platform.getText(new int[]{189, 190, 195, 200, 201, 202, 203, 51}[campaign]);
                  DialogBox.show(9, null, texts, null, 1);
                  DialogBox.setModal(false);
                  return;
               }

               if(CityManager.getCampaign() == 7) {
                  game.nextState = 0;
                  Economy.start(selectedSlot);
                  return;
               }

               if(CityManager.getCampaign() < 7) {
                  game.nextState = 1;
                  return;
               }
               break;
            }

            if(step == 13) {
               // The timeout text is wrapped at ten screen widths. Selection starts at -1 and the
               // fade at 0.
               game.timeoutLines = MenuScreen.wrapText(Platform.getText(92), SettingsStore.smallFont, Platform.getWidth() * 10);
               game.moveMode = false;
               game.selectedIndex = -1;
               setFadeLevel(0);
               WorldRenderer.reset();
               if(CityManager.getCampaign() != 7) {
                  CityManager.showTitle(CityManager.getCityName(CityManager.getCampaign(), false));
               }
            }
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Enabling keeps the current volume, or uses 3 when the volume is 0; disabling sets 0.
    */
   private static void setSoundLevel(boolean enabled) {
      int volume = Platform.getVolume();
      if(enabled) {
         if(volume == 0) {
            volume = 3;
         }
      } else {
         volume = 0;
      }

      Platform.setVolume(volume);
   }

   /**
    * Chooses a track by screen and, for the game screen, by state and gameMode; -1 stops the
    * sound. A track equal to lastTrack is not restarted. In-game states are 0 and 9 to 13, plus 8
    * only in campaign 7, because && binds tighter than ||. Other states get the menu track.
    */
   public static void updateMusic(int screenId, int state) {
      // While linkOpened is set, every call that involves screen 29 as the new or the last
      // screen is ignored. This keeps music from starting around an opened link.
      if(!linkOpened || screenId != 29 && lastScreenId != 29) {
         int track = -1;
         switch(screenId) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 5:
         case 18:
         case 19:
         case 23:
         case 27:
            track = 65545;
            break;
         case 16:
         case 17:
         case 20:
         case 21:
         case 22:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
            track = 65545;
            break;
         case 25:
            track = -1;
            break;
         case 26:
            track = 65545;
            break;
         case 33:
            if(state == -1) {
               track = -1;
               break;
            }

            boolean inGame = state == 0 || state == 10 || state == 9 || state == 13 || state == 11 || state == 12 || state == 8 && CityManager.getCampaign() == 7;
            if(!inGame) {
               track = 65545;
            } else if(gameMode == 0) {
               track = 131072;
            } else if(gameMode == 1) {
               track = 131073;
            } else if(gameMode == 2) {
               track = 196608;
            } else if(gameMode == 3) {
               track = 196609;
            }
            break;
         default:
            break;
         }

         if(track == -1) {
            Platform.stopSound();
         } else if(track != lastTrack) {
            Platform.playSound(track, -1);
         }

         lastTrack = track;
      }
   }

   /**
    * Stores the level in 512ths: level 100 becomes 51200, the highest value getFadeLevel reports
    * back as 100.
    */
   private static void setFadeLevel(int value) {
      fadeAmount = value << 9;
      applyFade();
   }

   public static int getFadeLevel() {
      return Math.max(0, Math.min(51200, fadeAmount)) >> 9;
   }

   /**
    * The level (fadeAmount >> 9) ramps three values in turn: the first over levels 0 to 5, the
    * second over 5 to 35 and the third over 35 to 65, each up to 127. Level 20 gives 127, 127 * 15
    * / 30 = 63, and 0.
    */
   private static void applyFade() {
      if(fadeAmount <= 0) {
         setChannelLevel(4, 0);
         setChannelLevel(5, 0);
         setChannelLevel(6, 0);
      } else {
         int value;
         if((value = fadeAmount >> 9) < 5) {
            setChannelLevel(4, value * 127 / 5);
            setChannelLevel(5, 0);
            setChannelLevel(6, 0);
         } else if(value < 35) {
            setChannelLevel(4, 127);
            setChannelLevel(5, 127 * (value - 5) / 30);
            setChannelLevel(6, 0);
         } else if(value < 65) {
            setChannelLevel(4, 127);
            setChannelLevel(5, 127);
            setChannelLevel(6, 127 * (value - 35) / 30);
         } else {
            setChannelLevel(4, 127);
            setChannelLevel(5, 127);
            setChannelLevel(6, 127);
         }
      }

   }

   private static void setChannelLevel(int channel, int level) {
      level = Math.max(0, Math.min(level, 127));
   }

   public static int getGameMode() {
      return gameMode;
   }

   /**
    * The music changes only when the mode changes, but every call resets the fade.
    */
   public static void setGameMode(int mode, int fade) {
      if(gameMode != mode) {
         gameMode = mode;
         updateMusic(33, 0);
      }

      setFadeLevel(fade);
   }

   /**
    * The record is 4 bytes: language index, volume, one unused zero byte, and the links flag as 0
    * or 1. The constructor reads back bytes 0, 1 and 3, so the layout must change in both places
    * together.
    */
   private void saveSettings() {
      byte[] settings;
      (settings = new byte[4])[0] = (byte)this.languageIndex;
      settings[1] = (byte)Platform.getVolume();
      // The flag is stored as exactly 0 or 1, and the constructor sets it only for 1.
      settings[3] = (byte)(this.linksVisited?1:0);
      Platform.writeRecord("settings", settings, 1);
   }

   public final void setSkipNextKey() {
      this.skipNextKey = true;
   }

   /**
    * Styles 4 and 5 are the centred, content-sized menus; the help dialog uses style 4.
    */
   private static boolean isAnimatedMenu(MenuScreen menu) {
      return menu.style == 4 || menu.style == 5;
   }

   /**
    * Decides whether a menu item is added at all, since the item setters skip disabled items.
    * Unlisted menus and items are enabled.
    */
   private boolean isItemEnabled(int menuId, int item) {
      switch(menuId) {
      case 0:
      case 22:
         if(item == 9) {
            return false;
         }

         if(item == 1) {
            // Items 1 and 8 of menu 0 are alternatives: with links present, item 1 shows until
            // linksVisited is set, and item 8 after that.
            if(this.hasLinks && !this.linksVisited) {
               return true;
            }

            return false;
         }

         if(item == 8) {
            if(this.hasLinks && this.linksVisited) {
               return true;
            }

            return false;
         }

         if(item == 4) {
            if(Platform.getText(33) != null) {
               return true;
            }

            return false;
         }

         if(item == 0) {
            if(this.menuScreen.getLabel() != null) {
               return true;
            }

            return false;
         }

         if(item == 13) {
            return false;
         }

         if(item == 6) {
            return false;
         }

         if(item == 11) {
            return this.hasInfo;
         }

         if(item == 2) {
            return true;
         }

         if(item == 3) {
            return true;
         }

         if(item == 5) {
            return false;
         }
         break;
      case 2:
         if(item == 3) {
            return true;
         }

         if(item == 0) {
            return true;
         }

         if(item == 4) {
            return false;
         }
         break;
      case 3:
         if(item == 1) {
            return false;
         }
         break;
      case 4:
         if(item == 0) {
            return false;
         }

         if(item == 1) {
            return true;
         }

         if(item == 2) {
            return false;
         }

         if(item == 4) {
            if(Platform.getLanguages().length > 1) {
               return true;
            }

            return false;
         }

         if(item == 3) {
            return false;
         }
         break;
      case 10:
         if(item == 2) {
            return false;
         }

         if(item == 3) {
            return true;
         }

         if(item == 5) {
            return false;
         }

         if(item == 4) {
            return false;
         }

         if(item == 1) {
            return true;
         }
         break;
      case 15:
         if(item == 1) {
            // Items 1 and 2 of menu 15 are alternatives depending on whether the balance has
            // reached the target; neither shows for building type 0.
            if(Economy.buildingType != 0 && Economy.getBalance(false) >= Economy.target) {
               return true;
            }

            return false;
         }

         if(item == 2) {
            if(Economy.buildingType != 0 && Economy.getBalance(false) < Economy.target) {
               return true;
            }

            return false;
         }
         break;
      case 17:
         if(item == 1) {
            if(Economy.getScore(false) > 0) {
               int score = Economy.getScore(false);
               int table = (CityManager.getSelectedCity() + 1) % 8;
               // Checking item 1 of menu 17 also sets scoreWarning, which the next tick of screen 17
               // clears. A tie with the top score counts as a new best.
               if(score >= LevelMenu.highScores[table][0][0]) {
                  this.scoreWarning = true;
                  return true;
               }
            }

            this.scoreWarning = false;
            return false;
         }
         break;
      case 20:
         if(item == 5 || item == 6 || item == 7) {
            return true;
         }
         break;
      default:
         break;
      }

      return true;
   }

   public final void setMenuItem(int menuId, MenuScreen menu, int rows, int columns, int style) {
      // Menus 8 and 9 list the languages, one item each named by languages[i][0], sending command
      // 53 from menu 8 and 49 from menu 9. The language count is passed in the second setup
      // position instead of columns.
      if(menuId != 8 && menuId != 9) {
         menu.setup(rows, columns, style);
      } else {
         String[][] languages = Platform.getLanguages();
         menu.setup(rows, languages.length, style);
         int command = menuId == 8?53:49;

         for(int i = 0; i < languages.length; ++i) {
            menu.addItem(i, 0, languages[i][0], (Image[])null, command);
         }
      }

   }

   public final void setMenuText(MenuScreen menu, String text, AnimSprite sprite, int style) {
      menu.setTitle(sprite == null ? text : null, (Image)null, style);
      menu.hasTitleSprite = menu.hasTitleSprite || sprite != null;
      menu.titleSprite = sprite;
   }

   public static void setMenuImage(MenuScreen menu, String text, Image image, int style) {
      menu.setTitle(image == null ? text : null, image, style);
   }

   public final void setMenuSlot(MenuScreen menu, int value, int slot) {
      menu.actions[slot] = value;
   }

   public final void setMenuOptionItem(int menuId, MenuScreen menu, int item, int column, String text, AnimSprite sprite, Image[] images, int command) {
      // Items of menu 21 after the first are always locked and labelled with lockedLabel. Item 1
      // of menu 0 gets a six-frame timing table of 300 ms frames with 1000 on the fifth. City
      // items of menu 20 lock below total level 9 unless cheats are on.
      if(this.isItemEnabled(menuId, item)) {
         if(menuId == 21 && item > 0) {
            menu.locked[item] = 1;
            text = this.lockedLabel;
         }

         if(sprite != null) {
            menu.addItem(item, column, text, sprite, command);
         } else {
            menu.addItem(item, column, text, images, command);
         }

         if(menuId == 0 && item == 1) {
            int[] timings = new int[]{300, 300, 300, 300, 1000, 300};
            // The timings array is created on first use with one slot per item.
            if(menu.timings == null) {
               menu.timings = new int[menu.itemCount][];
            }

            menu.timings[item] = timings;
            return;
         }

         if(menuId == 20 && !this.cheatUnlocked && item > 0 && CityManager.getCityTotalLevel(item - 1) < 9) {
            menu.locked[item] = 1;
         }

      }
   }

   public final void setMenuOptionItem(int menuId, MenuScreen menu, int item, String text, AnimSprite iconSprite, Image[] icons, String[] choices, AnimSprite valueSprite, Image[] valueIcons, int command) {
      if(this.isItemEnabled(menuId, item)) {
         if(iconSprite != null || valueSprite != null) {
            menu.setChoiceItem(item, text, null, choices, null, command);
            // The value column keeps the widest value sprite seen so far.
            menu.valueWidths[item] = Math.max(menu.valueWidths[item], valueSprite != null?valueSprite.getWidth():0);
            menu.iconSprites[item] = iconSprite;
            menu.valueSprites[item] = valueSprite;
            return;
         }

         menu.setChoiceItem(item, text, icons, choices, valueIcons, command);
      }

   }

   public final void setMenuIconItem(int menuId, MenuScreen menu, int item, String text, AnimSprite sprite, Image[] icons, int first, int second, int third) {
      if(this.isItemEnabled(menuId, item)) {
         if(sprite != null) {
            menu.setIconItem(item, text, null, first, second, third);
            menu.iconSprites[item] = sprite;
            return;
         }

         menu.setIconItem(item, text, icons, first, second, third);
      }

   }

   public static void setMenuItem(MenuScreen menu, int style) {
      menu.setStyle(style);
   }

   /**
    * Menus that are not animated take the whole screen at (0, 0). Animated menus are laid out
    * twice: first at screen width with unlimited height to find the widest item, then at the
    * fitted width to get the height, and are then centred. a - b >> 1 groups as (a - b) >> 1.
    */
   public final void layoutMenu(MenuScreen menu) {
      int width = Platform.getWidth();
      int height = Platform.getHeight();
      int x = 0;
      int y = 0;
      if(isAnimatedMenu(menu)) {
         int screenWidth = Platform.getWidth();
         int screenHeight = Platform.getHeight();
         menu.layout(screenWidth, Integer.MAX_VALUE, true);
         int titleWidth = 0;
         if(!menu.hideTitle) {
            titleWidth = Math.max(0, menu.titleWidth + menu.titlePadding);
         }

         int itemWidth = 0;

         for(int i = 0; i < menu.itemCount; ++i) {
            // Takes the third of each item's four itemRects values. The menu width leaves out the
            // unused part of the available width but never drops below the title width plus
            // padding.
            itemWidth = Math.max(itemWidth, menu.itemRects[(i << 2) + 2]);
         }

         int menuWidth = Math.max(titleWidth, menu.totalWidth - (menu.availableWidth - itemWidth));
         if(menu.hasBorder) {
            menuWidth += menu.borderWidth << 1;
         }

         width = menuWidth;
         menu.layout(width, screenHeight, true);
         int contentHeight = Math.min(menu.visibleHeight, menu.maxHeight);
         if(menu.layoutType == 1) {
            int hasIcons = 0;
            int i = menu.itemCount;
            while(--i >= 0) {
               // hasIcons becomes 1 at the first item with an icon and stays 1.
               hasIcons = hasIcons == 0 && menu.icons[i] == null ? 0 : 1;
            }

            if(hasIcons != 0) {
               // round up to whole icon rows
               int step = menu.iconHeight + 2;
               int snapped;
               // Example: icon height 30 gives a step of 32, and a content height of 100 becomes
               // 128.
               if((snapped = contentHeight / step * step) < contentHeight) {
                  snapped += step;
               }

               contentHeight = snapped;
            }
         } else if(menu.layoutType == 0) {
            // Rounds down to whole rows: row height 20 turns 95 into 80.
            int rowHeight = menu.rowHeight;
            contentHeight = contentHeight / rowHeight * rowHeight;
         }

         // The menu height swaps the full visible height for the snapped content height, plus the
         // border on both sides.
         int menuHeight = menu.totalHeight - (menu.visibleHeight - contentHeight);
         if(menu.hasBorder) {
            menuHeight += menu.borderWidth << 1;
         }

         height = menuHeight;
         x = screenWidth - width >> 1;
         y = screenHeight - height >> 1;
      }

      menu.setBounds(x, y, width, height);
   }

   public static boolean allowsInterrupt(int screenId) {
      switch(screenId) {
      case 7:
      case 8:
      case 25:
      case 26:
         return false;
      default:
         return true;
      }
   }

   public final void paintScreen(Graphics context, int progress) {
      // Draws the loading bar only when CityManager.drawLoadProgress returns true. On 240 x 320
      // the bar is 120 x 10 at (60, 155), and at 50 % the fill is (120 - 4) * 50 / 100 = 58 px
      // inside a 2 px margin.
      if(CityManager.drawLoadProgress(context, progress, false)) {
         int width = Platform.getWidth();
         int height = Platform.getHeight();
         paintBackdrop(context);
         int barWidth = width >> 1;
         int barHeight = Math.max(height >> 6, 10);
         int x = width - barWidth >> 1;
         int y = height - barHeight >> 1;
         int filled = (barWidth - 4) * progress / 100;
         context.setColor(0);
         context.drawRect(x, y, barWidth - 1, barHeight - 1);
         context.setColor(6653369);
         context.fillRect(x + 2, y + 2, filled, barHeight - 4);
      }

   }

   static {
      // Ten entries, so cheatHistory holds the last ten actions.
      cheatCode = new int[]{54, 52, 52, 52, 56, 50, 52, 51, 50, 56};
      linkOpened = false;
   }
}
