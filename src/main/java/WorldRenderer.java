import javax.microedition.lcdui.Graphics;

public final class WorldRenderer {
// <editor-fold defaultstate="collapsed" desc="Constants">
    public static final int TILE_SIZE_FP = 48 << 12;
    // Background fill colours, only the first one is used
    private static final int[] COLORS = new int[]{
        0x76275F,
        0x4654BF,
        0x472307
    };
    /**
     * Camera speeds are in tiles per second, 12-bit fixed point; this minimum is 6 tiles per
     * second.
     */
    private static final int MIN_SPEED = 6 << 12;// 24576;
    // Used to calculate the camera speed
    private static final int SPEED_FACTOR = 2 << 12;// 8192;
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="Fields">
    // Bit mask of the directions to scroll in (1, 2, 4, 8)
    private static int pendingDirections = 0;
    /**
     * Camera position in tiles, 12-bit fixed point; Y may go negative to show rows under the top
     * view.
     */
    private static int targetX = 0;
    private static int targetY = 0;
    // The X and Y the camera moves to when limits are enabled
    private static int limitX = 0;
    private static int limitY = 0;
    // Remember if limits are enabled on the map
    private static boolean clampEnabled = false;
    // The current screen render offset in pixels
    // The screen renderer will take this offset into account when drawing
    // Offsets are measured from the top left corner of the screen
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int[] tileIds =
            new int[]{
                327738, 327739, 327740, 327741, 327742, 327743, 327744, 327745, 327746, 327747, 327748, 327749,
                327750, 327751, 327752, 327753, 327754, 327755, 327756, 327757, 327758, 327759, 327760, 327761,
                327762, 327763, 327764, 327765, 327766, 327767, 327768, 327769, 327770, 327771, 327772, 327773,
                327774, 327775, 327776, 327777, 327778, 327779, 327780, 327781, 327782, 327783, 327784, 327785,
                327786, 327787, 327788, 327789, 327790, 327791, 327792, 327793, 327794, 327795, 327796, 327797,
                327798, 327799, 327800, 327801, 327802, 327803, 327804, 327805, 327806, 327807, 327808, 327809,
                327810, 327811, 327812, 327813, 327814, 327815, 327816, 327817, 327818, 327819, 327820, 327821,
                327822, 327823, 327824, 327825,
                -1, -1, -1, -1
            };
    private static AnimSprite[] tileImages;
// </editor-fold>

    public static void render(Graphics graphics, CityEffect[] effects,
            Actor[] actors, Overlay[] overlays) {
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        int mapW = MapData.getWidth();
        int mapH = MapData.getHeight();
        // Fill the background with the appropriate color
        graphics.setColor(COLORS[0]);
        graphics.fillRect(0, 0, screenW, screenH);
        // Render the visible tiles
        for (int x = 0; x < mapW; x++) {
            for (int y = 0; y < mapH; y++) {
                // Determine the screen coordinates of this tile
                int screenX = x * 48 - offsetX;
                int screenY = y * 48 - offsetY;
                // Determine whether the target tile is on screen
                if (screenX + 48 >= 0
                        && screenX <= screenW
                        && screenY + 48 >= 0
                        && screenY <= screenH) {
                    if (MapData.isRevealed(x, y)) {
                        // A missing tile image is logged and the tile is left undrawn.
                        if (tileImages[MapData.getTileId(x, y)] == null) {
                            System.out.println("Tile is null = " + MapData.getTileId(x, y) + "  x = " + x + "  y = " + y);
                        } else {
                            tileImages[MapData.getTileId(x, y)].draw(graphics, screenX, screenY);
                        }
                    }
                }
            }
        }
        // Draw order: overlays, effect layer 0, units mixed with running type 9 effects, then
        // layers 1 and 2.
        renderOverlays(graphics, overlays);
        renderLayer(graphics, effects, 0);
        renderUnits(graphics, actors, effects, 0);
        renderLayer(graphics, effects, 1);
        renderLayer(graphics, effects, 2);
    }

    private static void renderOverlays(Graphics graphics, Overlay[] overlays) {
        // Render all the overlays
        for (int i = 0; i < overlays.length; i++) {
            Overlay overlay = overlays[i];
            // Convert the map coordinates to screen coordinates
            int screenX = MapData.toPixel(overlay.getX()) - offsetX;
            int screenY = MapData.toPixel(overlay.getY()) - offsetY;
            AnimSprite image;
            // Check if we have a valid image and if it's on screen
            if ((image = TileFactory.getOverlaySprite(overlay)) != null
                    && Overlay.inView(image, screenX, screenY)) {
                // Use the second variant when labels are shown or the overlay has a priority
                if (image.getFrameCount() > 1 && (Options.showLabels() || overlay.priority > -1)) {
                    image.setFrame(1);
                } else {
                    image.setFrame(0);
                }
                image.draw(graphics, screenX, screenY);
            }
        }

    }

    private static void renderUnits(Graphics graphics, Actor[] actors,
            CityEffect[] effects, int mode) {
        // Running type 9 effects are merged with the units by Y: an effect is drawn before every
        // unit with a larger tile Y, so the drawn order matches depth.
        int nextShow = findNextShow(effects, 0);
        int depth = Integer.MAX_VALUE;
        if (nextShow > -1) {
            depth = effects[nextShow].getDepth();
        }
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                Actor actor;
                if ((actor = actors[i]) != null) {
                    // This relies on the actors being in ascending tile Y order and the effects in
                    // ascending depth order.
                    while (depth < actor.getY()) {
                        effects[nextShow].draw(graphics, 0);
                        if ((nextShow = findNextShow(effects, nextShow + 1)) > -1) {
                            depth = effects[nextShow].getDepth();
                        } else {
                            depth = Integer.MAX_VALUE;
                        }
                    }
                    {
                        int unitState = actor.getMode();
                        if (unitState != 0) {
                            int objType = actor.getKind();
                            int count = actor.getCount();
                            // Convert the map coordinates to screen coordinates
                            final int screenX = MapData.toPixel(actor.getX()) - offsetX;
                            final int screenY = MapData.toPixel(actor.getY()) - offsetY;
                            // Draw the health/production bar
                            if (unitState != 4
                                    && objType != 7) {
                                int x = screenX - 12;
                                int y = screenY + 5;
                                int value = actor.getBarValue(true);
                                // The bar flashes green for satisfied visitors and red otherwise
                                int color = 0;
                                // Over 500 ms the bar fades from grey to green or red and back; at
                                // 125 ms it is halfway between grey and the colour.
                                if (actor.flashTimer < 500) {
                                    if (actor.satisfied) {
                                        color = 0x00FF00;
                                    } else {
                                        color = 0xFF0000;
                                    }
                                    if (actor.flashTimer < 250) {
                                        color = MathUtil.lerpColor(0x808080, color, actor.flashTimer, 0, 250);
                                    } else {
                                        color = MathUtil.lerpColor(color, 0x808080, actor.flashTimer, 250, 500);
                                    }
                                } else {
                                    // default
                                    color = 0x808080;
                                }
                                ImageLoader.drawBar(graphics, x, y, value, color, 0x00FF00);
                            }
                            AnimSprite model = TileFactory.getActorSprite(actor);
                            int transition = 0;
                            // Remember to always check if a sprite is in view
                            if (Actor.inView(model, screenX, screenY)) {
                                // First update the sprite and then draw it
                                model.setFrame(actor.getFrame());
                                transition = model.getSpan();
                                // In mode 4 the model is drawn for the first span counts; after
                                // that the icon 1 takes over and runs from frame 0.
                                if (objType == 7 || unitState != 4 || count < transition) {
                                    // In state 4 the sprite is only drawn while count is below the span
                                    model.draw(graphics, screenX, screenY);
                                }
                            }
                            {
                                int iconState = 0;
                                AnimSprite icon = null;
                                // Pick the icon drawn on top of the unit
                                if (unitState == 4) {
                                    if (objType != 7 && count >= transition) {
                                        icon = TileFactory.getIcon(1);
                                        iconState = count - transition;
                                    }
                                } else {
                                    if (actor.isHeld()) {
                                        if (actor.building.isFarm()) {
                                            icon = TileFactory.getIcon(4);
                                        } else if (actor.building.isMine()) {
                                            icon = TileFactory.getIcon(6);
                                        } else if (actor.building.isPort()) {
                                            icon = TileFactory.getIcon(5);
                                        }
                                    } else if (actor.isUnserved()) {
                                        icon = TileFactory.getIcon(2);
                                    }
                                    iconState = actor.getCount();
                                }
                                // Make sure its in view
                                if (icon != null && Actor.inView(icon, screenX, screenY)) {
                                    icon.setFrame(iconState);
                                    icon.draw(graphics, screenX, screenY);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Effects not yet drawn, with depths past the last unit, go on top of all units.
        for (; nextShow > -1; nextShow = findNextShow(effects, nextShow + 1)) {
            effects[nextShow].draw(graphics, 0);
        }
    }

    private static int findNextShow(CityEffect[] effects, int start) {
        int found = -1;
        // Returns the index of the first running type 9 effect at or after start, or -1 if there
        // is none.
        while (start < effects.length) {
            CityEffect effect;
            if ((effect = effects[start]) != null && effect.getType() == 9
                    && !effect.isDone()) {
                found = start;
                break;
            }
            start++;
        }
        return found;
    }

    private static void renderLayer(Graphics graphics, CityEffect[] effects, int mode) {
        // Render all the effects we've spawned
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                // Effects of type 9 that are still running are drawn with the units
                if (effects[i] != null && (effects[i].getType() != 9
                        || effects[i].isDone())) {
                    effects[i].draw(graphics, mode);
                }
            }
        }
    }

    public static void update(int time, int hasInfo) {
        if (time >= 0) {
            // While the target is valid and clamping is on, each frame the camera moves toward the
            // limit point; a negative limit X means no target.
            if (limitX >= 0 && limitY >= -getViewHeight() && clampEnabled) {
                // Limited movement - move the camera to the appropriate location
                if (limitX > targetX) {
                    addDirection(2);
                }
                if (limitX < targetX) {
                    addDirection(1);
                }
                if (limitY > targetY) {
                    addDirection(8);
                }
                if (limitY < targetY) {
                    addDirection(4);
                }
            }
            // We don't have to update the camera position if pendingDirections == 0
            if (pendingDirections == 0) {
                return;
            }
        }
        int mapW = MapData.getWidth();
        int mapH = MapData.getHeight();
        // Screen width in tiles, fixed point: a 240-pixel screen gives 240/48 = 5 tiles, or 5 <<
        // 12.
        int visibleTiles = (int) (((long) (Platform.getWidth() << 12) << 12) / TILE_SIZE_FP);
        int viewableTiles = visibleTiles;
        int viewHeight = (int) (((long) (Platform.getHeight() << 12) << 12) / TILE_SIZE_FP);
        int viewableHeight = viewHeight;
        int statusHeight = getViewHeight();
        int bounds = mapW << 12;
        int boundsY = mapH << 12;
        if (hasInfo != 0) {
            // Extend the scrollable height by the height of view 3
            boundsY += (int) (((long) (GameState.sprites[3].getHeight() << 12) << 12) / TILE_SIZE_FP);
        }
        int boundsX = bounds - viewableTiles;
        int boundsMaxY = boundsY - viewableHeight;
        int distance = 0;
        // The distance is needed to determine the speed of the camera
        if (clampEnabled) {
            distance = MathUtil.approxDistance(Math.abs(targetX - limitX), Math.abs(targetY - limitY));
        }
        // Scroll step for this frame
        int offset = 0;
        // At 3 tiles of distance the speed is max(6, 6) = 6 tiles per second; over 40 ms that is
        // 0.24 tiles.
        offset = Math.max(MIN_SPEED, (int) ((long) distance * SPEED_FACTOR >> 12));
        offset *= time;
        offset /= 1000;
        if ((pendingDirections & 1) != 0) {
            targetX -= offset;
            // Clamping to the limit keeps the move from passing the target.
            if (limitX >= 0 && clampEnabled) {
                targetX = Math.max(limitX, targetX);
            }
        }
        if ((pendingDirections & 2) != 0) {
            targetX += offset;
            if (limitX >= 0 && clampEnabled) {
                targetX = Math.min(limitX, targetX);
            }
        }
        if ((pendingDirections & 4) != 0) {
            targetY -= offset;
            if (limitY >= -statusHeight && clampEnabled) {
                targetY = Math.max(limitY, targetY);
            }
        }
        if ((pendingDirections & 8) != 0) {
            targetY += offset;
            if (limitY >= -statusHeight && clampEnabled) {
                targetY = Math.min(limitY, targetY);
            }
        }
        pendingDirections = 0;
        // A map narrower than the screen is centred with a negative offset, so 4 tiles on a 5-tile
        // screen give -0.5 tiles.
        if (bounds <= viewableTiles) {
            targetX = -(viewableTiles - bounds) >> 1;
        } else if (targetX < 0) {
            targetX = 0;
        } else if (targetX > boundsX) {
            targetX = boundsX;
        }
        // Y may go up to the height of view 0 above the map, so the map starts under that view.
        if (boundsY + statusHeight <= viewableHeight) {
            targetY = -(viewableHeight - statusHeight - boundsY) >> 1;
            targetY -= statusHeight;
        } else if (targetY < -statusHeight) {
            targetY = -statusHeight;
        } else if (targetY > boundsMaxY) {
            targetY = boundsMaxY;
        }
        // Turns tiles into pixels: 2.5 tiles (10240) times 48 gives 120 pixels.
        offsetX = (int) ((long) targetX * TILE_SIZE_FP >> 12) >> 12;
        offsetY = (int) ((long) targetY * TILE_SIZE_FP >> 12) >> 12;
    }

    private static int getViewHeight() {
        // Height of view 0 in tiles, 12-bit fixed point, the same way as the screen width.
        return (int) (((long) (GameState.sprites[0].getHeight() << 12) << 12) / TILE_SIZE_FP);
    }

    public static void reset() {
        limitX = 0;
        limitY = 0;
        targetX = 0;
        targetY = 0;
        offsetX = 0;
        offsetY = 0;
        update(-1, -1);
    }

    public static void setLimits(int limitX, int limitY, boolean clampEnabled) {
        int statusHeight = getViewHeight();
        if (limitX >= 0 && limitY >= 0) {
            // Turns a tile into a camera origin that centres it: on a 240-pixel screen tile 10
            // gives 10 - 2 = 8, shifted to fixed point.
            limitX = Math.max(0, limitX - ((Platform.getWidth() / 48) >> 1));
            limitX <<= 12;
            // Only a point with both coordinates >= 0 is converted; a negative one is stored
            // unchanged and turns off the move toward the limit.
            limitY = Math.max(-statusHeight, (limitY - ((Platform.getHeight() / 48) >> 1)) << 12);
        }
        WorldRenderer.limitX = limitX;
        WorldRenderer.limitY = limitY;
        WorldRenderer.clampEnabled = clampEnabled;
    }

    public static void addDirection(int mask) {
        pendingDirections |= mask;
    }

    public static int getOffsetX() {
        return offsetX;
    }

    public static int getOffsetY() {
        return offsetY;
    }

    public static void loadTiles() {
        tileImages = ImageLoader.loadSprites(tileIds);
    }
}
