/**
 * Models one building on the map, driven by a SpriteData template whose type picks one of eight
 * behaviour families: 0, 1, 2, 3, 4, 5, 8 and 13. The shared entry points (advance, setState,
 * canInteract, actionCodeFor, performAction, tryNotify, refresh and release) each switch on that
 * type into the family's block of methods further down. The state field mixes each family's small
 * state numbers with shared codes: 11000 to 11002 for a staged countdown, 13000 and 13002 for a
 * running build or upgrade, and 13001 and 13003 for the waiting states that isWaiting reports.
 * Timers are absolute times from Game.timeAfter, and pauseStart freezes them. The constructor adds
 * the building to static per-type and per-kind tallies and registers it with Engine; destroy
 * undoes both, so the counts stay balanced only when each created unit is destroyed once.
 */
class Unit extends Actor {
    /**
     * The record that every building number is read from through get(n) and getAt(n). upgrade
     * replaces it with the next level's record, while type and kind3 keep the values copied at
     * construction.
     */
    SpriteData template;
    /**
     * Copied from template.type at construction and used by every dispatching switch. A type other
     * than 0, 1, 2, 3, 4, 5, 8 or 13 matches none of the cases, so it gets only the shared
     * behaviour.
     */
    int type;
    /**
     * Template field 1. It indexes kindTallies, so it must be below 25; a negative value is simply
     * not counted. It also feeds the tile layer in computeLayer and picks the event code in
     * notifyChanged.
     */
    int kind3;
    /**
     * Either a family's own small state number or one of the shared codes of 10000 and up; isBusy,
     * isPrepping and inCountdown read only the shared ones.
     */
    int state;
    /**
     * Absolute time, from nowWith, at which the current timed state ends, compared with now() each
     * frame. buy and complete set it to 0, which makes it due on the next check.
     */
    long timer;
    /**
     * Time at which the clock was frozen, or 0 while it runs. resume and updatePauseState add the
     * frozen span to timer, so the time left is kept across the freeze.
     */
    long pauseStart;
    /**
     * A slot of -1 means none. Any slot above -1 makes pickIcon choose move mode 2.
     */
    int slot;
    /**
     * Status icon actor drawn over the building. setOverlay creates it on first use and, on -1,
     * only releases its handle and detaches its sprite, so the same actor is reused.
     */
    Actor overlay;
    /**
     * Links a type 5 pad (group 168) and the unit placed on it. pairWith sets both directions,
     * setPartner only this side, and setPairState(0) and tapTwo clear it.
     */
    Unit partner;
    /**
     * Bit set read by hasFlag3. Bit 1 stops the type tick and most overlay changes, 2 and 4 hold
     * the placement test result, 8 marks applied upkeep or bonus, 16 blocks taps, 32 comes from
     * markEmpty, 128 forces icon 2, 256 is set by loseVisitor, and 4096 is set by buy.
     */
    int flags3;
    /**
     * Live counts per building type, kept by addTally with +1 from the constructor and -1 from
     * destroy. Types without a counter here are not counted.
     */
    static int tallyZero;
    static int tallyOne;
    static int tallyFour;
    static int tallyEight;
    static int tallyTwo;
    static int tallyThree;
    static int tallyFive;
    static int tallyThirteen;
    /**
     * Live counts per kind3, 25 entries. It stays null until resetKindCounts runs, so no unit with
     * a non-negative kind3 can be constructed before that.
     */
    static int[] kindTallies;
    /**
     * Set in release while the building has slot sprites, so that the right-hand chain is drawn
     * after the type's own drawing. It is cleared at the end of every release call.
     */
    static boolean drawing;
    /**
     * Set by interact when a path (group 175) gets action -1, and cleared only by resetTemplates.
     */
    static boolean refunded = false;
    /**
     * Chance thresholds indexed by stock in adjustStock. Stock 0 compares the roll with 100 and
     * stock 1 with 7; the index is clamped to 0 or 1 before use.
     */
    public static final int[] thresholds = { 100, 7 };
    /**
     * Result of the last refreshNeighbours scan, shared by all units. It is null when the scan
     * found nothing.
     */
    static Unit[] neighbours;
    /**
     * Group codes that make a building a wall for matchesAnyGroup. Fence (167) and path (175) are
     * tested first everywhere, so a template in either of those groups is never handled as a wall.
     */
    static final int[] overlayCodes = { 170, 178, 174, 173 };
    /**
     * Remembers whether the group 180 overlay last showed the running icon (24), so that tickFive
     * redraws it only when Events.isRunning changes.
     */
    static boolean awayFlag;

    /**
     * Returns null when Game.lookup has no template at (tileX, tileY), so callers must check the
     * result before using it.
     */
    public static Unit createAt(int uid, int x, int y, int tileX, int tileY, int param, boolean flag) {
        SpriteData spec = Game.lookup(tileX, tileY);
        if (spec == null) {
            return null;
        }
        return create(uid, x, y, spec, param, flag);
    }

    /**
     * Looks the template up by id through QuestFlow instead of by coordinates. An unknown id gives
     * null and no unit is built.
     */
    public static Unit createById(int uid, int x, int y, int id, int param, boolean flag) {
        SpriteData spec = QuestFlow.itemById(id);
        if (spec == null) {
            return null;
        }
        return create(uid, x, y, spec, param, flag);
    }

    /**
     * Gives the same lookup and result as createAt.
     */
    public static Unit createFrom(int uid, int x, int y, int tileX, int tileY, int param, boolean flag) {
        SpriteData spec = Game.lookup(tileX, tileY);
        if (spec == null) {
            return null;
        }
        return create(uid, x, y, spec, param, flag);
    }

    /**
     * Every factory ends here; it adds nothing to the constructor.
     */
    public static Unit create(int uid, int x, int y, SpriteData template, int param, boolean flag) {
        return new Unit(uid, x, y, template, param, flag);
    }

    /**
     * Construction order matters: the template and the counted type and kind come first, then the
     * Engine handle, then reset enters the start state, and initOverlay runs last.
     */
    public Unit(int uid, int x, int y, SpriteData template, int param, boolean flag) {
        this.kind = 0;
        this.uid = uid;
        this.template = template;
        // type and kind3 are copied once. A later template swap in upgrade updates neither them
        // nor the tallies.
        this.type = template.type;
        this.kind3 = template.get(1);
        addTally(this.type, 1);
        addKindCount(this.kind3, 1);
        // The handle Engine returns is what setState checks before refreshing, what updateIdle
        // compares with the player's queued target, and what destroy unregisters.
        this.handle = Engine.register(this);
        // reset reads the template and enters the start state through advance, so it has to come
        // after the fields above are set.
        reset(x, y, param, flag);
        // Runs after reset because a start state may allocate params. The fence, path or wall
        // registration then writes Board's slot into params[0], which destroy later passes back to
        // the matching remove call.
        initOverlay();
    }

    /**
     * Puts the building into its starting state at (x, y). `flag` sets or clears flag bit 1, and a
     * negative `param` becomes 10000, the code advance reads as the type's default start. Slot and
     * partner links are cleared first.
     */
    public void reset(int x, int y, int param, boolean flag) {
        this.partner = null;
        this.slot = -1;
        this.layer = 1;
        // Frames are loaded without layout here; layoutSprites runs once after the state has been
        // entered.
        reloadFrames(false);
        setMoveMode(pickIcon());
        setPosition(x, y);
        if (flag) {
            addFlag2(1);
        } else {
            clearFlag2(1);
        }
        // Example: a saved state of -1 becomes 10000, so startDefaultOne, startDefaultTwo and the
        // like choose the start state.
        if (param < 0) {
            param = 10000;
        }
        // The same flag goes to advance. When it is true the footprint tiles are not placed and
        // the overlay ends hidden.
        advance(param, flag);
        layoutSprites();
        computeBoundsOnce(true);
        // Cleared last, so a new building never starts with a walker action attached.
        // actionCodeFor compares this field with its argument.
        this.owner = null;
    }

    static SpriteData[] templatesFor(int id) {
        return QuestFlow.getTemplates(id);
    }

    /**
     * addFlag2, clearFlag2 and hasFlag3 all work on flags3 with a mask, so several bits can change
     * at once, as deselect does with mask 6 (bits 2 and 4).
     */
    public final void addFlag2(int flag) {
        flags3 |= flag;
    }

    public final void clearFlag2(int flag) {
        flags3 &= ~flag;
    }

    public final boolean hasFlag3(int flag) {
        return (flags3 & flag) != 0;
    }

    /**
     * Returns move mode 2 while an animation is attached, slot sprites exist, bit 128 is set or a
     * slot is held; otherwise it returns template field 14. tryNotify, tickFour and deselect call
     * it to return to the template's own mode once those conditions end.
     */
    public int pickIcon() {
        int icon;
        if (this.sprite != null && this.animIndex > -1 || hasSlotSprite() || hasFlag3(128) || this.slot > -1) {
            icon = 2;
        } else {
            icon = this.template.get(14);
        }
        return icon;
    }

    /**
     * Returns the placement-result bit that tryNotify adds to flags3: 2 when Town.canPlace accepts
     * the current spot, 4 when it refuses, and 0 when `flag` is false.
     */
    public int overlayIndex(boolean flag) {
        if (flag) {
            return Town.canPlace(this) ? 2 : 4;
        }
        return 0;
    }

    /**
     * Returns {0, field 3, field 4, field 5, field 6}. Index 1 is the sheet, 2 the still frame, 3
     * the animation and 4 the palette, in the order applyFrames takes them. A null template gives
     * null.
     */
    static int[] buildFrameSet(int id, SpriteData spec) {
        if (spec != null) {
            return new int[] { 0, spec.get(3), spec.get(4), spec.get(5), spec.get(6) };
        }
        return null;
    }

    /**
     * Zeroes only the eight per-type counters; kindTallies is rebuilt separately by
     * resetKindCounts.
     */
    static void resetTallies() {
        tallyZero = 0;
        tallyOne = 0;
        tallyTwo = 0;
        tallyFour = 0;
        tallyEight = 0;
        tallyThree = 0;
        tallyFive = 0;
        tallyThirteen = 0;
    }

    /**
     * delta is +1 from the constructor and -1 from destroy. A type without a counter falls through
     * the switch unchanged.
     */
    static void addTally(int type, int delta) {
        switch (type) {
            case 0:
                tallyZero += delta;
                break;
            case 1:
                tallyOne += delta;
                break;
            case 2:
                tallyTwo += delta;
                break;
            case 3:
                tallyThree += delta;
                break;
            case 4:
                tallyFour += delta;
                break;
            case 5:
                tallyFive += delta;
                break;
            case 8:
                tallyEight += delta;
                break;
            case 13:
                tallyThirteen += delta;
                break;
        }
    }

    /**
     * Allocates 25 zeroed counters, one for each kind value from 0 to 24.
     */
    static void resetKindCounts() {
        Unit.kindTallies = new int[25];
        for (int i = 0; i < Unit.kindTallies.length; i++) {
            Unit.kindTallies[i] = 0;
        }
    }

    /**
     * kind must be below 25 to fit the array. Negative kinds are skipped, so buildings without a
     * kind are not counted.
     */
    static void addKindCount(int kind, int delta) {
        if (kind > -1) {
            Unit.kindTallies[kind] += delta;
        }
    }

    /**
     * Re-enters the type's default start state (10000) with the footprint placed again. It runs
     * when a wait is skipped and after the last countdown stage.
     */
    void skipToEnd() {
        advance(10000, false);
    }

    /**
     * Moves the building to `target`. A countdown stage (11000 to 11002) is stored and shown
     * directly; any other value goes to the type's start method, where 10000 means the default
     * state and any other value is entered as the type's own state. Afterwards 13000 or 13002
     * starts a build or upgrade through GameState. With `flag` false the footprint is placed
     * first; with it true the overlay ends hidden.
     */
    void advance(int target, boolean flag) {
        if (!flag) {
            updateSprite(true);
        }
        // Example: 11001 is stored as the state, and startOrder shows frame 1 of sheet 9.
        if (inCountdownRange(target)) {
            this.state = target;
            startOrder();
            refresh(true);
        } else {
            // Build and upgrade codes also pass through here. For example, startOneState(13000)
            // resets params and stores 13000 through setStateOne before GameState is called below.
            switch (this.type) {
                case 0:
                    if (target == 10000) actionAFirst();
                    else startFirstState(target);
                    break;
                case 1:
                    if (target == 10000) startDefaultOne();
                    else startOneState(target);
                    break;
                case 2:
                    if (target == 10000) startDefaultTwo();
                    else startTwoState(target);
                    break;
                case 3:
                    if (target == 10000) startDefaultThree();
                    else startThreeState(target);
                    break;
                case 4:
                    if (target == 10000) startDefaultFour();
                    else startFourState(target);
                    break;
                case 5:
                    if (target == 10000) startDefaultFive();
                    else startFiveState(target);
                    break;
                case 8:
                    if (target == 10000) startDefaultEight();
                    else startEightState(target);
                    break;
                case 13:
                    if (target == 10000) startDefaultThirteen();
                    else startThirteenState(target);
                    break;
            }
            showInfo();
        }
        // These codes run after the type's start step has entered its state, so GameState acts on
        // a building whose frames and params are already set.
        if (target == 13000) {
            GameState.beginBuild(this, true);
        } else if (target == 13002) {
            GameState.beginUpgrade(this, true);
        }
        // Callers passing true see no overlay until a later refresh chooses one.
        if (flag) {
            setOverlay(-1);
        }
    }

    /**
     * Type 5 first gets its two-entry link params. Then a fence, path or wall registers with Board
     * and keeps the returned slot in params[0]. The group tests are exclusive and are checked in
     * the order fence, path, wall, the same order destroy uses to undo them.
     */
    void initOverlay() {
        switch (this.type) {
            case 5:
                initSpriteState();
                break;
        }
        if (this.template.matchesGroup(167)) {
            this.params[0] = Board.addFence(this);
        } else if (this.template.matchesGroup(175)) {
            this.params[0] = Board.addPath(this);
        } else if (this.template.matchesAnyGroup(Unit.overlayCodes)) {
            this.params[0] = Board.addWall(this);
        }
    }

    boolean inCountdown() {
        return inCountdownRange(this.state);
    }

    // States 11000 to 11002 are the countdown stages.
    static boolean inCountdownRange(int value) {
        // The upper bound is exclusive. The 11003 reached by advanceStage after stage 11002 is
        // therefore outside the range, which is how the last stage is detected.
        return value >= 11000 && value < 11003;
    }

    /**
     * Returns the tile layer code the footprint is marked with, not kind3 itself.
     */
    public int getKind() {
        return computeLayer(this.template, this.kind3);
    }

    /**
     * Until feature 0 is unlocked in both Game and Session, everything is layer 2 except fences
     * and kinds 14 and 15, which get 1; after unlocking, layerFor decides. Example: kind 16 gives
     * 2 before unlocking and 0 after.
     */
    static int computeLayer(SpriteData spec, int kind) {
        if (!Game.unlocked[0] && !Session.isUnlocked(0)) {
            if (!spec.matchesGroup(167) && kind != 14 && kind != 15) {
                return 2;
            }
            return 1;
        }
        return layerFor(spec, kind);
    }

    /**
     * Marks (`flag` true) or clears a footprint of field 13 by field 12 tiles at the building's
     * tile, tagged with getKind's layer. A layer of 0, which layerFor gives to non-fence kinds 14
     * to 16, leaves the tiles alone.
     */
    void updateSprite(boolean flag) {
        int kind = getKind();
        if (kind != 0) {
            int height = this.template.get(12);
            int width = this.template.get(13);
            if (flag) {
                Town.placeTiles(Board.tileCol(this.posX, this.posY), Board.tileRow(this.posX, this.posY), width, height, kind);
            } else {
                Town.liftTiles(Board.tileCol(this.posX, this.posY), Board.tileRow(this.posX, this.posY), width, height, kind);
            }
        }
    }

    /**
     * Starts at 2; kinds 14 to 16 give 0, and a fence (group 167) overrides that with 1. Kind 13
     * then sets bit 0x20, so a kind 13 non-fence gives 2 | 0x20 = 34.
     */
    static int layerFor(SpriteData spec, int kind) {
        int layer = 2;
        if (kind == 14 || kind == 15 || kind == 16) {
            layer = 0;
        }
        if (spec.matchesGroup(167)) {
            layer = 1;
        }
        if (kind == 13) {
            layer |= 0x20;
        }
        return layer;
    }

    /**
     * Decides whether a tap may reach the building. The shared refusals come first: inactive in
     * GameState, blocked, flag 16, and on screen 2 a busy building or partner or an attached
     * walker action. State 12000 always refuses. After that the type decides, and types without a
     * case refuse.
     */
    public boolean canInteract() {
        if (!GameState.isActive(this)) return false;
        if (isBlocked()) return false;
        if (hasFlag3(16)) return false;
        if (Game.screen == 2) {
            if (isBusy() || (this.partner != null && this.partner.isBusy())) return false;
            if (this.owner != null) return false;
        }
        switch (this.state) {
            case 12000: return false;
        }
        switch (this.type) {
            case 0: return canDo();
            case 1: return canInteractB();
            case 2: return canInteractTypeTwo();
            case 3: return canInteractTypeThree();
            case 4: return canInteractTypeFour();
            case 5: return canInteractTypeFive();
            case 8: return canInteractTypeEight();
            case 13: return canInteractTypeThirteen();
            default: return false;
        }
    }

    /**
     * The null argument makes actionCodeFor require that no walker action is attached.
     */
    int actionCode() {
        return actionCodeFor(null);
    }

    /**
     * Returns the code that interact and performAction's callers act on. It is -4 when `args` is
     * not the attached walker action (compared by reference). While busy, waiting or counting down
     * it is the balance check's result. Otherwise it is the type's own code, or -3 for types
     * without one.
     */
    int actionCodeFor(int[] args) {
        if (this.owner != args) {
            return -4;
        }
        if (isBusy()) return fallbackAction();
        if (isWaiting()) return fallbackAction();
        if (inCountdown()) return fallbackAction();
        int code = -3;
        switch (this.type) {
            case 0: code = actionA(); break;
            case 1: code = actionB(); break;
            case 2: code = actionTypeTwo(); break;
            case 3: code = actionTypeThree(); break;
            case 4: code = actionTypeFour(); break;
            case 5: code = actionFive(args); break;
            case 8: code = actionEight(); break;
            case 13: code = actionD(); break;
        }
        // On screen 9 a building marked empty (bit 32) answers 12, unless the type already
        // reported a shortage of balance 7 (code 7).
        if (code != 7 && Game.screen == 9 && hasFlag3(32)) {
            return 12;
        }
        return code;
    }

    /**
     * Returns -1 when the action balance covers getRange(), otherwise the id of the short balance:
     * 7 on screen 9, 5 in energy mode. Example: range 1 with amount(7) at 0 on screen 9 gives 7,
     * which doCommand turns into shortage type 0.
     */
    public int fallbackAction() {
        if (Game.screen == 9) {
            return GameState.amount(7) >= getRange() ? -1 : 7;
        }
        if (Game.energyMode) {
            return GameState.amount(5) >= getRange() ? -1 : 5;
        }
        return -1;
    }

    /**
     * Passes through only -4, -3, -2 and 12. Every other code, shortage ids included, becomes -1.
     */
    int filterAction() {
        int code = actionCode();
        switch (code) {
            case -4:
            case -3:
            case -2:
            case 12:
                return code;
            default:
                return -1;
        }
    }

    public void onConfig(int[] args) {
        performAction(args);
    }

    /**
     * Carries out a walker's action on the building and charges for it. In args[9], bit 2 finishes
     * a running build or upgrade on the spot and bit 1 says the finish was paid in currency 1. The
     * action cost then comes from balance 7 on screen 9, from balance 5 elsewhere except screen
     * 17, or from another walker's retries.
     */
    public void performAction(int[] args) {
        // The range is read before the action, so the charge matches the state the walker arrived
        // at. Opening a menu instead of acting sets it to 0.
        int range = getRange();
        if (Game.tutorialMode) {
            Utils.pause(500);
        }
        if (isBusy()) {
            // Without bit 2, a busy building only opens menu 7 focused on itself and charges
            // nothing.
            if ((args[9] & 2) == 0) {
                Town.cancelAction();
                Board.openMenu(0);
                Game.focusedObject = this;
                Board.openMenu(7);
                range = 0;
            } else {
                // Completes the timer the state names, then settles the payment: bit 1 takes one
                // unit of currency 1, otherwise the pending record goes to Game.grantItem with
                // template field 20.
                switch (this.state) {
                    case 13000: GameState.finishBuild(this, false); break;
                    case 13002: GameState.finishUpgrade(this, false); break;
                }
                if ((args[9] & 1) != 0) {
                    Game.addCurrency(1, -1, false);
                    Session.track(621, -1, 0);
                } else {
                    if (Game.pendingRecord != null) {
                        Game.grantItem(Game.pendingRecord, this.template.get(20));
                    }
                    Session.track(621, 0, 0);
                }
                // The effect shows template field 20 with code 2, and resumeState then returns the
                // building to its type's working state.
                Actor.spawnVariants(this, new int[][] { { 2, this.template.get(20) } }, true, true);
                resumeState();
            }
        } else if (hasPendingInput() && (args[9] & 2) == 0) {
            Town.cancelAction();
            Board.openMenu(0);
            Game.focusedObject = this;
            Board.openMenu(11);
            range = 0;
        } else if (isWaiting()) {
            skipToEnd();
        } else if (inCountdown()) {
            advanceStage();
            Actor.spawnVariants(this, new int[][] { { (Game.screen == 9) ? 8 : 2, 1 } }, true, true);
        } else {
            switch (this.type) {
                case 0: tapZero(); break;
                case 1: tapOne(); break;
                case 2: tapTwo(); break;
                case 3: tapThree(); break;
                case 4: tapFour(); break;
                case 5: tapFive(args); break;
                case 8: tapEight(); break;
                case 13: tapThirteen(); break;
            }
        }
        // Charging depends on who owns the action: the player pays from a balance, another walker
        // loses retries, and an action without an owner costs nothing.
        MobileEntity entity = Town.ownerOf(this.owner);
        if (entity == Game.player) {
            if (Game.screen == 9) {
                GameState.addAmount(7, -range);
                markEmpty();
                // The extra reward needs rewards switched on, a real charge (range above 0) and
                // stat 7 still at 0.
                if (Game.rewardsEnabled && range > 0 && Game.stats[7] == 0) {
                    Actor.spawnVariants(this, new int[][] { { 1, 3 }, { 0, 0 } }, true, Game.screen != 9);
                }
            } else if (Game.screen != 17) {
                GameState.addAmount(5, -range);
            }
        } else if (entity != null) {
            entity.retries -= range;
        }
        // Always cleared, so a later actionCodeFor with the same non-null args answers -4.
        this.owner = null;
    }

    /**
     * Sets bit 32 only on screen 9 or when the visit target is not 1, and never for kinds 13 and
     * 18, type 3 or group 181. actionCodeFor then answers 12 on screen 9.
     */
    public void markEmpty() {
        if ((Game.screen == 9 || Game.visitTarget != 1) && this.kind3 != 13 && this.kind3 != 18 && this.type != 3 && !this.template.matchesGroup(181)) {
            addFlag2(32);
        }
    }

    /**
     * Only type 4 has an entry step. initAll calls this on every unit once the map's units exist.
     */
    public void onEnterState() {
        switch (this.type) {
            case 4: enterFour(); break;
        }
    }

    /**
     * Price shown for text keys 3 and 14. Type 0 uses field 26 plus progress times field 27, type
     * 1 uses fields 27 and 28, and others give 0. Example: field 26 = 10, field 27 = 5 and
     * progress 2 give 20.
     */
    public int costRange() {
        switch (this.type) {
            case 0: return costWith(26, 27);
            case 1: return costWith(27, 28);
            default: return 0;
        }
    }

    /**
     * Spawns the effects for a delivery. Row 0 is the visual code (8 on screen 9, 2 for the
     * player's own action, -1 otherwise) with count 1. Row 1 carries the goods of `kind`, capped
     * at the free room in that store.
     */
    public void applyDelivery(int kind, int amount) {
        int[][] actions = new int[2][2];
        if (Game.screen == 9) {
            actions[0][0] = 8;
        } else if (Town.ownerOf(this.owner) == Game.player) {
            actions[0][0] = 2;
        } else {
            actions[0][0] = -1;
        }
        actions[0][1] = 1;
        // Example: capacity 50, amount 45 and a delivery of 10 give 5. A full store gives a count
        // of 0 or less, and row 1 then stays {0, 0}.
        int count = (amount < (GameState.capacity(kind) - GameState.amount(kind))) ? amount : (GameState.capacity(kind) - GameState.amount(kind));
        if (count > 0) {
            actions[1][0] = kind;
            actions[1][1] = count;
        }
        // The time bonus applies only to the player's own deliveries at home. Every other delivery
        // is reported to Session.trackHarvest with the capped count and gets no bonus.
        int bonus = 0;
        if (Game.rewardsEnabled) {
            bonus = timeBonus(this.template);
        }
        if (Town.ownerOf(this.owner) != Game.player || !Board.isHome()) {
            Session.trackHarvest(kind, count);
            bonus = 0;
        }
        Actor.spawnVariantsWithBonus(this, actions, true, Game.screen != 9, bonus);
    }

    /**
     * Only type 1 templates get a bonus, based on field 25 in minutes: 720 or more give 7, 60 or
     * more give 5, and anything shorter gives 3. Example: 90 minutes is 5,400,000 ms, which gives
     * 5. The long literal keeps the product from overflowing.
     */
    static int timeBonus(SpriteData spec) {
        if (spec.type != 1) return 0;
        long time = spec.get(25) * 60000L;
        if (time >= 43200000) return 7;
        if (time >= 3600000) return 5;
        return 3;
    }

    /**
     * Forwards event `value` with parameter 1. Callers here send 2 (buy), 30 (bumpProgress) and 84
     * (adjustStock).
     */
    public void onTick(int value) {
        notifyEvent(value, 1);
    }

    /**
     * Drops some events before GameState records them: 6 while in state 2, 7 and 11 during the
     * countdown, and 20 until Session holds item 1253.
     */
    public void notifyEvent(int value, int param) {
        switch (value) {
            case 6: if (this.state == 2) return; break;
            case 7:
            case 11: if (inCountdown()) return; break;
            case 20: if (Session.indexOfItem(1253) == -1) return; break;
        }
        GameState.triggerRecordEvent(value, this.template, this, param);
    }

    public void triggerEvent(int kind) {
        Session.trigger(kind, this.template, this);
    }

    /**
     * Waiting covers 13001 and 13003 for every type, plus each type's own waiting state: state 2
     * for types 0 and 4, state 3 for types 1 and 8, and state 1 for type 13. Types 2, 3 and 5 wait
     * only in the shared states.
     */
    public boolean isWaiting() {
        if (isPrepping()) return true;
        switch (this.type) {
            case 0: return this.state == 2;
            case 1: return this.state == 3;
            case 4: return this.state == 2;
            case 8: return this.state == 3;
            case 13: return this.state == 1;
            default: return false;
        }
    }

    /**
     * Puts the building into its type's waiting state, then zeroes the progress of types 0 and 1.
     * Type 3 has no case here and keeps its state.
     */
    public void finishTask() {
        switch (this.type) {
            case 0: finishZero(); break;
            case 1: finishOne(); break;
            case 2: finishTwo(); break;
            case 4: finishFour(); break;
            case 5: finishFive(); break;
            case 8: finishEight(); break;
            case 13: finishThirteen(); break;
        }
        resetProgress();
    }

    /**
     * Moves the countdown one stage on and reports whether it was the last. Example: 11000 becomes
     * 11001, event 12 is posted, stage 1's frame is shown, and false is returned. 11002 becomes
     * 11003: the default state is entered, onComplete runs, event 14 is posted, and true is
     * returned.
     */
    public boolean advanceStage() {
        ++this.state;
        // refresh runs before the range check. At 11003 it no longer sees a countdown and takes
        // the type's overlay path.
        refresh(false);
        if (this.state >= 11003) {
            showInfo();
            skipToEnd();
            onComplete();
            Game.post(14, this);
            return true;
        }
        Game.post(12, this);
        startOrder();
        return false;
    }

    /**
     * While waiting, input is pending when template field 18 is positive. At the first stage
     * (11000) it is pending when any of template links 0 to 2 is above -1. At later stages it
     * never is.
     */
    public boolean hasPendingInput() {
        if (isWaiting()) return this.template.get(18) > 0;
        if (this.state == 11000) {
            for (int i = 0; i < 3; ++i) {
                if (this.template.getAt(0 + i) > -1) return true;
            }
        }
        return false;
    }

    /**
     * For each of links 0 to 2 that names a record in table 12, the amount in fields 15 to 17 is
     * taken from balance 4 for group 1053 records, or otherwise passed with the record to
     * Game.grantItem. Links with no record are skipped.
     */
    public void chargeCosts() {
        for (int i = 0; i < 3; ++i) {
            SpriteData spec = Game.lookup(12, this.template.getAt(0 + i));
            int cost = this.template.get(15 + i);
            if (spec != null) {
                if (spec.matchesGroup(1053)) {
                    GameState.addAmount(4, -cost);
                } else {
                    Game.grantItem(spec, cost);
                }
            }
        }
    }

    /**
     * Only types 0, 1 and 8 show an effect when the countdown ends.
     */
    void onComplete() {
        switch (this.type) {
            case 0: showGainZero(); break;
            case 1: showLossOne(); break;
            case 8: showLossEight(); break;
        }
    }

    // A building's frame (GameLogic.runFrame ticks Game.objects) is its tryNotify, which runs its sprite too.
    void tick(int ticks) {
        tryNotify(ticks);
    }

    /**
     * Per-frame update. While the building is focused on screens 1, 2 or 16, its placement bit is
     * refreshed. If its slot is visible, the overlay follows it, and then the building either
     * stops at flag 1, runs its build timer while busy, or runs its type tick. Off screen only the
     * overlay is hidden. The sprite and slot sprites update afterwards unless an early return
     * skipped them.
     */
    void tryNotify(int flag) {
        if ((Game.screen == 2 || Game.screen == 1 || Game.screen == 16) && Game.focusedObject == this) {
            int overlay = overlayIndex(true);
            addFlag2(overlay);
            // overlayIndex(true) is 2 or 4, so at most one of the two stale bits is removed.
            if ((overlay & 0x2) != 0x0 && hasFlag3(4)) {
                clearFlag2(4);
            } else if ((overlay & 0x4) != 0x0 && hasFlag3(2)) {
                clearFlag2(2);
            }
        }
        if (isVisible2()) {
            if (this.overlay != null) this.overlay.syncToOwner();
            // A frozen building (bit 1) skips its type tick and the sprite updates below.
            if (hasFlag3(1)) return;
            if (isBusy()) {
                updateIdle(flag);
                return;
            }
            // Away from home only types 4 and 5 tick. State 12000 stops ticking for every type.
            if (this.state != 12000 && (Board.isHome() || this.type == 4 || this.type == 5)) {
                switch (this.type) {
                    case 0: tickZero(flag); break;
                    case 1: tickOne(flag); break;
                    case 2: tickTwo(flag); break;
                    case 3: tickThree(flag); break;
                    case 4: tickFour(flag); break;
                    case 5: tickFive(flag); break;
                    case 8: tickEight(flag); break;
                    case 13: tickThirteen(flag); break;
                }
            }
            // Shows the overlay again after an off-screen frame hid it. Bit 4096 from buy lasts
            // only until the first visible frame.
            if (this.overlay != null) this.overlay.removeFlag(1);
            if (hasFlag3(4096)) clearFlag2(4096);
        } else if (this.overlay != null) {
            this.overlay.addFlag(1);
        }
        if (this.sprite != null) {
            this.sprite.update(flag);
        }
        if (hasSlotSprite()) {
            for (int i = 0; i < Actor.spriteSlots[this.slotIndex].length; ++i) {
                if (Actor.spriteSlots[this.slotIndex] != null) {
                    Actor.spriteSlots[this.slotIndex][i].tryNotify(flag);
                }
            }
            if (this.moveMode != 2) {
                setMoveMode(2);
            }
        } else if (this.moveMode == 2 && this.type != 4) {
            setMoveMode(pickIcon());
        }
    }

    /**
     * Runs each frame while a build or upgrade is running.
     */
    void updateIdle(int flag) {
        long now = now();
        // In the tutorial the timer is pushed 61 seconds ahead whenever GameState no longer
        // schedules it, and the finishing branch below is not reached.
        if (Game.tutorialMode) {
            if (!GameState.isScheduled(this.timer)) {
                this.timer = nowWith(61000L);
            }
        } else if (allowsTimer() && now >= this.timer) {
            // queuedAction[6] is compared with this building's handle. While the player's queued
            // action targets the building, the timer is left to that action instead of finishing
            // here.
            if (Game.player.queuedAction == null || Game.player.queuedAction[6] != this.handle) {
                switch (this.state) {
                    case 13000: GameState.finishBuild(this, true); break;
                    case 13002: GameState.finishUpgrade(this, true); break;
                }
                Audio.playSound(35, false);
            }
            // With bit 8 set and 256 clear, collect reverses the type's upkeep or bonus.
            if (hasFlagSet()) {
                collect();
            }
        }
        if (hasSlotSprite()) {
            for (int i = 0; i < Actor.spriteSlots[this.slotIndex].length; ++i) {
                if (Actor.spriteSlots[this.slotIndex] != null) {
                    Actor.spriteSlots[this.slotIndex][i].tryNotify(flag);
                }
            }
        }
    }

    /**
     * Only types 1 and 8 pause. The clock freezes when the idle building lacks the funds it needs
     * (getCost during the countdown, 0 otherwise) and resumes when they return. Example: frozen at
     * 1,000,000 and resumed at 1,030,000, a timer due at 1,050,000 moves to 1,080,000.
     */
    void updatePauseState() {
        if (!hasTimer()) return;
        if (this.pauseStart == 0L) {
            if (!isBusy() && !isWaiting() && Session.lacksFunds(inCountdown() ? getCost() : 0)) {
                this.pauseStart = now();
                refresh(true);
            }
        } else if (!isBusy() && !isWaiting() && !Session.lacksFunds(inCountdown() ? getCost() : 0)) {
            // The whole frozen span is added, so the time left is the same as when the freeze
            // began.
            long elapsed = now() - this.pauseStart;
            this.timer += elapsed;
            this.pauseStart = 0L;
            refresh(true);
        }
    }

    /**
     * Progress lives in params[0] for types 0 and 1 only. Other types always report 0 because
     * their params[0] holds something else.
     */
    int getProgress() {
        switch (this.type) {
            case 0: return this.params[0];
            case 1: return this.params[0];
            default: return 0;
        }
    }

    void resetProgress() {
        switch (this.type) {
            case 0: this.params[0] = 0; break;
            case 1: this.params[0] = 0; break;
        }
    }

    /**
     * Progress times field i1. Example: progress 3 and field 30 = 4 give 12.
     */
    int scaledCost(int i, int i1) {
        return getProgress() * this.template.get(i1);
    }

    /**
     * Base field `i` plus the progress share, a price that grows linearly per level. Example:
     * field 29 = 6, field 30 = 4 and progress 2 give 14.
     */
    int costWith(int i, int i1) {
        return this.template.get(i) + scaledCost(i, i1);
    }

    /**
     * The same formula one level ahead: field i plus (progress + 1) times field i1.
     */
    int costPlus(int i, int i1) {
        return this.template.get(i) + (getProgress() + 1) * this.template.get(i1);
    }

    /**
     * Reads one of three consecutive fields chosen by progress, capped at the third. Type 0 reads
     * fields 31 to 33 and type 1 reads 30 to 32; other types have no cap (Integer.MAX_VALUE).
     * Example: type 0 at progress 5 reads field 33.
     */
    int maxHold() {
        int index = -1;
        switch (this.type) {
            case 0: index = 31; break;
            case 1: index = 30; break;
        }
        if (index < 0) return Integer.MAX_VALUE;
        return this.template.get(index + ((getProgress() < 2) ? getProgress() : 2));
    }

    /**
     * maxHold over 8, rounded up: 20 gives 3. With no cap, 2147483647 / 8.0 rounds up to
     * 268435456.
     */
    int holdTicks() {
        return (int)Math.ceil(maxHold() / 8.0);
    }

    /**
     * Type 0 settles upkeep through payWaitCost before its level rises. Both types then send event
     * 30.
     */
    void bumpProgress() {
        switch (this.type) {
            case 0:
                payWaitCost();
                ++this.params[0];
                break;
            case 1: ++this.params[0]; break;
        }
        onTick(30);
    }

    /**
     * True only at exactly progress 3.
     */
    boolean isThirdPhase() {
        return getProgress() == 3;
    }

    /**
     * Same as buy but without the floating price text.
     */
    public boolean tryBuy() {
        return buy(false);
    }

    /**
     * Hurries the building along and always returns true. At home the timer becomes 0 and priceOf
     * is paid from currency 1, logging either the workshop's recipe record or the purchase. Away
     * the timer only moves 30 minutes earlier, effect 8 is spawned, and nothing is charged. Bit
     * 4096 is set for one visible frame.
     */
    public boolean buy(boolean flag) {
        addFlag2(4096);
        if (Board.isHome()) {
            this.timer = 0L;
            int amount = priceOf();
            Game.addCurrency(1, -amount, false);
            if (flag) {
                // A price of exactly 1 uses text 18461; any other price uses 18440.
                int i = (amount == 1) ? 18461 : 18440;
                Actor.createEffect(Game.player.posX + 25, Game.player.posY - 60, i, amount, Engine.fontIndex(0), 0, 6, 0, -30, 3);
            }
            SpriteData spec = targetRecord();
            if (spec != null) {
                Session.consume(spec);
                Game.logItemEvent(631, spec);
            } else {
                Game.logPurchase(this.template, amount);
                Session.track(631, -amount, 0);
            }
            onTick(2);
        } else {
            // 1,800,000 ms is 30 minutes.
            this.timer -= 1800000L;
            Actor.spawnVariants(this, new int[][] { { 8, 1 } }, true, false);
            Game.logPurchase(this.template, 0);
            Session.track(622, 0, 0);
        }
        return true;
    }

    /**
     * A workshop (template type 8) making a recipe in state 1 costs the recipe's field 23.
     * Everything else uses basePrice. This reads template.type, not the copied type field.
     */
    int priceOf() {
        switch (this.template.type) {
            case 8:
                if (this.state == 1 && this.params[0] >= 0) {
                    return targetRecord().get(23);
                }
                break;
        }
        return basePrice(this.template);
    }

    /**
     * Type 0 uses field 34, type 1 field 33, and types 2 and 4 field 26. Other types give 0, which
     * keeps isForSale false for them.
     */
    static int basePrice(SpriteData spec) {
        switch (spec.type) {
            case 0: return spec.get(34);
            case 1: return spec.get(33);
            case 2:
            case 4: return spec.get(26);
            default: return 0;
        }
    }

    /**
     * Shows countdown stage (state - 11000) as a still frame of sheet 9, with no animation and
     * palette 0, and lays out the sprites.
     */
    public void startOrder() {
        int width = this.template.get(13);
        int height = this.template.get(12);
        applyFrames(9, 0 + (this.state - 11000), -1, 0, true);
        showInfo();
    }

    /**
     * Shows frame 0 of sheet 107 whatever argument is passed.
     */
    public void showBusyFrame(int i) {
        int width = this.template.get(13);
        int height = this.template.get(12);
        int i2;
        int i3 = i2 = 0;
        this.spriteIndex = 107;
        setFrameIndex(i2);
    }

    /**
     * Applies the template's sheet, frame, animation and palette from buildFrameSet. With `flag`
     * set the sprites are laid out as well.
     */
    public void reloadFrames(boolean flag) {
        int[] frames = buildFrameSet(this.type, this.template);
        if (frames != null) {
            applyFrames(frames[1], frames[2], frames[3], frames[4], flag);
        }
    }

    /**
     * An animation (altFrame above -1) takes precedence over a still frame; with neither, both the
     * frame and the sprite are detached. Example: (9, 1, -1, 0, true) shows frame 1 of sheet 9
     * with palette 0.
     */
    public void applyFrames(int spriteIdx, int frame, int altFrame, int color, boolean flag) {
        this.spriteIndex = spriteIdx;
        if (altFrame > -1) {
            attachAnim(spriteIdx, altFrame, -1, true);
        } else if (frame > -1) {
            setFrameIndex(frame);
        } else {
            setFrameIndex(-1);
            attachSprite(-1, -1);
        }
        this.colorIndex = color;
        if (flag) {
            layoutSprites();
        }
    }

    /**
     * Entry point for outside state changes. Codes of 10000 and up are shared; lower codes go to
     * the type's own setter, and types 3 and 5 ignore them. 13001 and 13003 are not stored:
     * finishTask moves the building into its type's waiting state. 13000 and 13002 start a timer
     * of GameState.buildDuration, or a stopped clock when allowsTimer is false. Any other code is
     * stored as it is.
     */
    public void setState(int newState) {
        if (newState >= 10000) {
            switch (newState) {
                case 13001:
                case 13003:
                    finishTask();
                    // Type 2 keeps the frame finishTwo chose; every other type shows the busy
                    // frame.
                    if (this.type != 2) {
                        showBusyFrame(newState);
                        break;
                    }
                    break;
                case 13000:
                case 13002:
                    // A type 0 entering a build or upgrade keeps at most 2 stock. For example,
                    // stock 4 is adjusted by -2, which can trigger adjustStock's events.
                    if (this.type == 0 && this.params != null && getStock() > 2) {
                        adjustStock(2 - getStock());
                    }
                    // allowsTimer is false for type 3 and in the tutorial. Then timer and
                    // pauseStart are both 0, and updateIdle has no timer to finish.
                    if (allowsTimer()) {
                        if (Game.tutorialMode) {
                            this.timer = nowWith(600000L);
                            this.state = newState;
                            break;
                        }
                        this.timer = nowWith(GameState.buildDuration(this.template));
                        this.state = newState;
                        break;
                    }
                    else {
                        this.pauseStart = 0L;
                        this.timer = 0L;
                        this.state = newState;
                        break;
                    }
                default:
                    this.state = newState;
                    break;
            }
            // The refresh needs a registered handle. After destroy sets the handle to -1 the state
            // still changes, but no overlay is chosen.
            if (this.handle > -1) {
                refresh(false);
            }
        } else {
            switch (this.type) {
                case 0: setStateZero(newState); break;
                case 1: setStateOne(newState); break;
                case 2: setStateTwo(newState); break;
                case 4: setStateFour(newState); break;
                case 8: setStateEight(newState); break;
                case 13: setStateThirteen(newState); break;
            }
        }
    }

    /**
     * Returns a waiting building to work. Type 0 goes to state 1 and type 1 to state 0. Type 2
     * goes to 1 if it shows the template's ready frame, otherwise 0. Type 4 goes to 1, type 8 to
     * its recipe if one is set, and types 3 and 13 to 0. Type 5 is unchanged.
     */
    public void resumeState() {
        switch (this.type) {
            case 0: setStateZero(1); break;
            case 1: setStateOne(0); break;
            case 2:
                int[] frames = buildFrameSet(this.type, this.template);
                if (this.frame == frames[2]) {
                    setStateTwo(1);
                    break;
                }
                setStateTwo(0);
                break;
            case 3: setStateThree(0); break;
            case 4: setStateFour(1); break;
            case 8:
                if (this.params[0] != -1) {
                    setStateArg(1, this.params[0]);
                    break;
                }
                setStateEight(0);
                break;
            case 13: setStateThirteen(0); break;
        }
    }

    /**
     * Chooses the overlay: none while busy, icon 5 while waiting, 6 or 15 during the countdown,
     * and otherwise the type's chooser. With `flag` true the chooser runs even while bit 1 is set.
     * Type 3 has no chooser and keeps its current overlay.
     */
    public void refresh(boolean flag) {
        if (isBusy()) {
            clearOverlay();
        } else if (isWaiting()) {
            showWaiting();
        } else if (inCountdown()) {
            showReady();
        } else {
            switch (this.type) {
                case 0:
                    selectOverlayA(flag);
                    break;
                case 1:
                    selectOverlayB(flag);
                    break;
                case 2:
                    selectOverlayC(flag);
                    break;
                case 4:
                    selectOverlayD(flag);
                    break;
                case 5:
                    selectOverlayE(flag);
                    break;
                case 8:
                    selectOverlayF(flag);
                    break;
                case 13:
                    selectOverlayG(flag);
                    break;
            }
        }
    }

    /**
     * Shows overlay sprite `index` over the building. The aura actor is created on first use, and
     * its handle is registered again after a hide. -1 hides it by releasing the handle and
     * detaching the sprite while keeping the actor.
     */
    public void setOverlay(int index) {
        if (this.overlay == null && index > -1) {
            this.overlay = Actor.createAura(72, 0, 0, this);
        }
        if (index > -1) {
            if (this.overlay.handle < 0) {
                this.overlay.registerHandle();
            }
            this.overlay.syncToOwner();
            this.overlay.attachSprite(index, -1);
            // A sprite that is neither playing nor paused is restarted, so a newly chosen icon
            // animates.
            if (!this.overlay.isPlaying() && !this.overlay.isPaused()) {
                this.overlay.sprite.restart();
            }
        } else {
            if (this.overlay == null) {
                return;
            }
            if (this.overlay.handle >= 0) {
                this.overlay.releaseHandle();
            }
            this.overlay.attachSprite(-1, -1);
        }
    }

    public void clearOverlay() {
        setOverlay(-1);
    }

    public void showWaiting() {
        setOverlay(5);
    }

    /**
     * Icon 15 replaces 6 when a timed building cannot pay getCost, the same condition under which
     * updatePauseState freezes its clock during the countdown.
     */
    public void showReady() {
        int index = 6;
        if (hasTimer() && Session.lacksFunds(getCost())) {
            index = 15;
        }
        setOverlay(index);
    }

    /**
     * Draws the building. While it is focused on screens 1, 2 or 16 and `flag` is false, its
     * placement frame is drawn green or red according to bit 2. The type's drawing is passed
     * offsets of 0.
     */
    public void release(boolean flag) {
        int dragX = 0;
        int dragY = 0;
        if (!flag && (Game.screen == 2 || Game.screen == 1 || Game.screen == 16) && Game.focusedObject == this) {
            drawHighlight(hasFlag3(2));
        }
        if ((Game.focusedObject == this && hasFlag3(1)) || (Game.screen == 2 && Game.focusedObject == this)) {
            if (!flag) {
            }
        }
        // Slot sprites frame the type's drawing: the left chain before it and the right chain
        // after it. Sheet 9 (the countdown frames) uses a 2 by 2 size; other sheets use the
        // template's size.
        if (hasSlotSprite()) {
            Unit.drawing = true;
            if (this.spriteIndex == 9) {
                drawChainSpan(2, 2);
            } else {
                drawChainSpan(this.template.get(13), this.template.get(12));
            }
        }
        switch (this.type) {
            case 0: drawZero(flag, dragX, dragY); break;
            case 1: drawOne(flag, dragX, dragY); break;
            case 2: drawTwo(flag, dragX, dragY); break;
            case 3: drawThree(flag, dragX, dragY); break;
            case 4: drawFour(flag, dragX, dragY); break;
            case 5: drawFive(flag, dragX, dragY); break;
            case 8: drawEight(flag, dragX, dragY); break;
            case 13: drawThirteen(flag, dragX, dragY); break;
        }
        if (Unit.drawing) {
            if (this.spriteIndex == 9) {
                drawRightChain(2, 2);
            } else {
                drawRightChain(this.template.get(13), this.template.get(12));
            }
        }
        Unit.drawing = false;
    }

    /**
     * Sets the sheet's palette, then draws either the attached animation at the screen position
     * (only when `flag` is false) or the still frame offset by (i, i2). With `flag` the frame is
     * drawn raw; without it, the frame is drawn relative to the screen.
     */
    void drawBase(boolean flag, int i, int i2) {
        if (Game.sprites[this.spriteIndex] != null) {
            Game.sprites[this.spriteIndex].setPalette(this.colorIndex);
        }
        if (this.sprite != null && this.animIndex > -1) {
            if (!flag) {
                this.sprite.moveTo(screenX, screenY);
                this.sprite.draw();
            }
        } else if (this.spriteIndex >= 0) {
            if (flag) {
                drawRaw(Game.sprites[this.spriteIndex], this.frame, this.posX + i, this.posY + i2, 0, false);
            } else {
                drawAtScreen(Game.sprites[this.spriteIndex], this.frame, this.posX + i, this.posY + i2, 0, false);
            }
        }
    }

    /**
     * Info panel texts by key. Keys 3 and 14 give the cost range. Key 15 gives the absolute value
     * of status 1 as a time, plus the absolute getCost during the countdown. Key 6 gives the stage
     * paired with 3 through formatPair. Other keys give null.
     */
    public String getText(int i) {
        switch (i) {
            case 3:
            case 14: return new StringBuffer().append("").append(costRange()).toString();
            case 15:
                if (inCountdown()) {
                    return Render.formatTime(((Game.statusValues[1] < 0) ? (-Game.statusValues[1]) : Game.statusValues[1]) + ((getCost() < 0) ? (-getCost()) : getCost()));
                }
                return Render.formatTime((Game.statusValues[1] < 0) ? (-Game.statusValues[1]) : Game.statusValues[1]);
            // Example: state 11001 passes the pair (1, 3).
            case 6: return MenuScreenController.formatPair(this.state - 11000, 3);
            default: return null;
        }
    }

    /**
     * Key 14 on a type 0 gives 46 minus stock, so stock 2 gives 44. Everything else gives -1.
     */
    public int getAltCount(int i) {
        switch (i) {
            case 14: if (this.type == 0) return 46 - getStock(); break;
        }
        return -1;
    }

    /**
     * Green (0x00FF00) when the spot fits and red (0xFF0000) when it does not. Type 3 gets an
     * extra outline frame, and on screen 4 the filled quad and its corners are not drawn.
     */
    public void drawHighlight(boolean flag) {
        int width = this.template.get(13);
        int height = this.template.get(12);
        if (this.type == 3) {
            int color;
            if (flag) {
                color = 65280;
            } else {
                color = 16711680;
            }
            Render.drawFrame(this.posX, this.posY, width, height, 2, 2, color);
        }
        int color;
        if (flag) {
            color = 65280;
        } else {
            color = 16711680;
        }
        if (Game.screen != 4) GameState.drawTexturedQuad(this.posX, this.posY, width, height, 0, 0, 5, color);
        if (Game.screen != 4) GameState.drawFrameCorners(this.posX, this.posY, width, height, 0, 0);
    }

    /**
     * Sets only this side of the link; pairWith sets both sides.
     */
    public void setPartner(Unit other) {
        this.partner = other;
    }

    /**
     * Icon for the building: 60 while building, 87 while upgrading, 7 while counting down or
     * waiting, and otherwise the type's own icon. Types without a case give 0.
     */
    public int getIconId() {
        switch (this.state) {
            case 13000: return 60;
            case 13002: return 87;
            default:
                if (inCountdown() || isWaiting()) return 7;
                switch (this.type) {
                    case 0: return getIdle();
                    case 1: return getIdleB();
                    case 2: return getIconTypeTwo();
                    case 3: return getIconTypeThree();
                    case 4: return getIconTypeFour();
                    case 5: return getIconB();
                    case 8: return getIconC();
                    case 13: return getIconD();
                }
                return 0;
        }
    }

    public int getKindCost() {
        return kindCost(this.kind3);
    }

    /**
     * Kinds 0 and 3 give 11, kind 1 gives 28, and every other kind gives -100.
     */
    static int kindCost(int kind) {
        switch (kind) {
            case 0:
            case 3: return 11;
            case 1: return 28;
            default: return -100;
        }
    }

    /**
     * The larger footprint side times `i`, halved by the shift. Example: a 3 by 2 building with i
     * = 10 gives 30 >> 1 = 15.
     */
    int sizeScale(int i) {
        int width = this.template.get(13);
        int height = this.template.get(12);
        return (width > height ? width : height) * i >> 1;
    }

    /**
     * Removes the building. `flag` redraws it first, and `flag2` clears its footprint tiles. Then
     * the overlay is hidden, the handle is unregistered and set to -1, the fence, path or wall
     * slot in params[0] is returned, and both tallies drop by one. tapTwo clears its pairing
     * before calling this.
     */
    public void destroy(boolean flag, boolean flag2) {
        if (flag) {
            showInfo();
        }
        if (flag2) {
            int height = this.template.get(12);
            int width = this.template.get(13);
            Town.clearTiles(Board.tileCol(this.posX, this.posY), Board.tileRow(this.posX, this.posY), width, height, 0);
        }
        setOverlay(-1);
        Engine.unregister(this.handle);
        this.handle = -1;
        // Uses the same exclusive group order as initOverlay, so each unit returns exactly the
        // slot it registered.
        if (this.template.matchesGroup(167)) {
            Board.removeFence(this.params[0]);
        } else if (this.template.matchesGroup(175)) {
            Board.removePath(this.params[0]);
        } else if (this.template.matchesAnyGroup(Unit.overlayCodes)) {
            Board.removeWall(this.params[0]);
        }
        addTally(this.type, -1);
        addKindCount(this.kind3, -1);
    }

    /**
     * No bonus for group 171 or for an idle workshop (type 8, state 0); otherwise Town.bonusFor
     * decides.
     */
    public int getBonus(int i) {
        if (this.template.matchesGroup(171) || (this.type == 8 && this.state == 0)) return 0;
        return Town.bonusFor(i);
    }

    /**
     * What an action costs in the action balance. It is 1 while counting down, busy or waiting. It
     * is 0 for type 3, for type 5 in groups 171, 168, 181 or 180, and for a type 8 outside state
     * 2. Every other case costs 1. A cost of 0 makes fallbackAction report -1 whenever the balance
     * is not negative.
     */
    public int getRange() {
        if (inCountdown() || isBusy() || isWaiting()) return 1;
        switch (this.type) {
            case 3: return 0;
            case 5:
                if (this.template.matchesGroup(171) || this.template.matchesGroup(168) || this.template.matchesGroup(181)) return 0;
                if (this.template.matchesGroup(180)) return 0;
                break;
            case 8: if (this.state == 2) return 1; return 0;
        }
        return 1;
    }

    /**
     * False for type 3 and throughout the tutorial. setState then starts no build timer, and
     * updateIdle never finishes one.
     */
    boolean allowsTimer() {
        return this.type != 3 && !Game.tutorialMode;
    }

    /**
     * Visible and idle, excluding a type 2 in its state 2.
     */
    boolean isInteractable() {
        return isVisible2() && !isBusy() && !isWaiting() && !inCountdown() && (this.type != 2 || this.state != 2);
    }

    boolean isBusy() {
        switch (this.state) {
            case 13000:
            case 13002:
                return true;
            default:
                return false;
        }
    }

    /**
     * 13001 and 13003, which isWaiting counts as waiting for every type.
     */
    boolean isPrepping() {
        switch (this.state) {
            case 13001:
            case 13003:
                return true;
            default:
                return false;
        }
    }

    /**
     * Posts an event by kind: 19 for kinds 0 and 1; for kind 3, 32 on a type 1 and 20 otherwise;
     * 21 for kind 17. Other kinds post nothing. interact calls this after every tap that is not
     * blocked.
     */
    public void notifyChanged() {
        switch (this.kind3) {
            case 0:
            case 1: Game.post(19, this); break;
            case 3:
                if (this.type == 1) {
                    Game.post(32, this);
                    break;
                }
                Game.post(20, this);
                break;
            case 17: Game.post(21, this); break;
        }
    }

    /**
     * True when the footprint leaves the town area or when Game.isAreaBlocked reports it blocked
     * with argument 4.
     */
    public boolean isBlocked() {
        int height = this.template.get(12);
        int width = this.template.get(13);
        return !Town.isInside(Board.tileCol(this.posX, this.posY), Board.tileRow(this.posX, this.posY), width, height) || Game.isAreaBlocked(Board.tileCol(this.posX, this.posY), Board.tileRow(this.posX, this.posY), width, height, 4);
    }

    /**
     * Rectangle test in tiles with exclusive far edges. Example: a 2 by 2 building at column 5
     * overlaps a 1-wide box at x = 6 but not at x = 7.
     */
    boolean overlaps(int x, int y, int w, int h) {
        int bx = Board.tileCol(this.posX, this.posY);
        int by = Board.tileRow(this.posX, this.posY);
        int rx = this.template.get(13);
        int ry = this.template.get(12);
        if (bx + rx > x && x + w > bx && by + ry > y && y + h > by) return true;
        return false;
    }

    int bitFor() {
        return bitMask(this.kind3);
    }

    /**
     * One bit per kind, so kind 3 gives 8. Kinds are below 25, so the bit fits in an int.
     */
    static int bitMask(int kind) {
        return 1 << kind;
    }

    /**
     * Unlinks a fence, path or wall from its neighbours by clearing the bits on both sides, and
     * redraws them.
     */
    public void toggleOne() {
        if (this.template.matchesGroup(167)) {
            linkFences(false, true);
        } else if (this.template.matchesGroup(175)) {
            linkPaths(false, true);
        } else if (this.template.matchesAnyGroup(Unit.overlayCodes)) {
            linkWalls(false, true);
        }
    }

    /**
     * Links the building into the map. Fences, paths and walls set neighbour bits on both sides
     * and redraw both. A type 3 makes collectors recount, first around the cursor and then around
     * itself, and a collector recounts its own neighbours. Finally the move mode is recomputed.
     */
    public void refreshAll() {
        if (this.template.matchesGroup(167)) {
            linkFences(true, true);
        } else if (this.template.matchesGroup(175)) {
            linkPaths(true, true);
        } else if (this.template.matchesAnyGroup(Unit.overlayCodes)) {
            linkWalls(true, true);
        }
        // A type 3 changes what the collectors near it count, so they recount at both spots.
        if (this.type == 3) {
            refreshNeighbours(Game.cursorX, Game.cursorY);
            refreshNeighboursAt();
        } else if (isCollector()) {
            updateNeighbourCount();
        }
        setMoveMode(pickIcon());
    }

    /**
     * Requires a maximum-level template, in group 168, 175 or 167, or with field 7 equal to 6, or
     * with kind (field 1) 2, 6, 22 or 24.
     */
    public boolean isUpgradable() {
        return GameState.isMaxLevel(this.template) && (this.template.matchesGroup(168) || this.template.matchesGroup(175) || this.template.matchesGroup(167) || this.template.get(7) == 6 || this.template.get(1) == 2 || this.template.get(1) == 6 || this.template.get(1) == 24 || this.template.get(1) == 22);
    }

    /**
     * Only type 1 counts neighbours; refreshNeighbours uses this to decide which units to update.
     */
    public boolean isCollector() {
        switch (this.type) {
            case 1: return true;
            default: return false;
        }
    }

    public int neighbourCount() {
        return countNear(this.posX, this.posY);
    }

    /**
     * Sums template field 22 over every unit that Game.findUnits reports with filter 20971584 in
     * the area collectUnitsAt scans around (x, y). No matches gives 0.
     */
    public int countNear(int x, int y) {
        Unit[] units = collectUnitsAt(x, y, 20971584);
        int total = 0;
        for (int i = 0; units != null && i < units.length; ++i) {
            total += units[i].template.get(22);
        }
        return total;
    }

    /**
     * Kind rules come first and ignore the state: kind 6 allows it unless the group is 171 or 180,
     * kind 12 only for fences and paths, and kinds 13 to 18 never. Other kinds refuse while
     * counting down or busy, and a workshop also refuses while making a recipe (state 1).
     */
    public boolean canUpgrade() {
        switch (this.kind3) {
            case 6: return !this.template.matchesGroup(171) && !this.template.matchesGroup(180);
            case 12: return this.template.matchesGroup(167) || this.template.matchesGroup(175);
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18: return false;
        }
        // Reached only by kinds without a rule of their own above.
        if (inCountdown() || isBusy()) {
            return false;
        }
        switch (this.type) {
            case 8: return this.state != 1;
        }
        return true;
    }

    /**
     * Bit 8 without bit 256. loseVisitor reverts the upkeep and sets 256, so a building whose
     * upkeep is already reverted is left out.
     */
    public boolean hasFlagSet() {
        return hasFlag3(8) && !hasFlag3(256);
    }

    /**
     * Reverses what the type added while counted. Types 2, 3, 4 and 5 have nothing to reverse.
     */
    public void collect() {
        switch (this.type) {
            case 0: revertUpkeepZero(); break;
            case 1: revertUpkeepOne(); break;
            case 8: revertUpkeepEight(); break;
            case 13: revertBonusThirteen(); break;
        }
    }

    /**
     * Type 1 uses field 29 and type 8 uses field 22, the same fields their upkeep moves. This is
     * the cost checked for the countdown's funds.
     */
    public int getCost() {
        switch (this.type) {
            case 1: return this.template.get(29);
            case 8: return this.template.get(22);
            default: return 0;
        }
    }

    // paid for on its finish panel (menu 60, MenuScreen.handleShopAction): its work is done at once, its time up
    // (as buy does for cash), and its next frame ends it as its time's end does
    void complete() {
        this.timer = 0L;
    }

    // the texts its finish panel shows (MenuScreen.applyStats): its name and its template's two lines f19, f20
    int getFirstStat() {
        return this.template.get(2);
    }

    int getSecondStat() {
        return this.template.get(19);
    }

    int getThirdStat() {
        return this.template.get(20);
    }

    /**
     * Types 1 and 8 have a clock that updatePauseState freezes when funds run short.
     */
    public boolean hasTimer() {
        switch (this.type) {
            case 1:
            case 8: return true;
            default: return false;
        }
    }

    /**
     * Ready and at home. Type 13 applies or withdraws its bonus only when this holds.
     */
    public boolean canInteract2() {
        return Board.isHome() && isReady();
    }

    public boolean isReady() {
        return !inCountdown() && isVisible2() && !isBusy() && !isWaiting();
    }

    public void startIdle() {
    }

    public void clearHook() {
    }

    /**
     * Handles a tap. A blocked building flashes its slot. An empty group 168 pad on screen 0
     * without a walker action starts placement. Otherwise the building either opens the size
     * dialog or takes the normal path: funds dialog, share, event dialog, or the action code.
     * notifyChanged runs after every path except the blocked one.
     */
    public void interact() {
        if (isBlocked()) {
            Board.flashSlot(getSlot());
            return;
        }
        // Sound 12 plays and placement starts with this pad focused.
        if (this.template.matchesGroup(168) && this.state == 0 && Game.screen == 0 && this.owner == null) {
            Audio.playSound(12, false);
            Game.focusedObject = this;
            Game.beginPlacement(true, 1, 1);
        } else if (!isTwoReady() && !isFourIdle() || !Board.isHome() || isBusy() || Game.stats[3] + this.template.get(23) <= Game.statLimits[3]) {
            if (hasTimer() && !isBusy() && !isWaiting() && Session.lacksFunds(inCountdown() ? getCost() : 0)) {
                Game.closeMenus();
                Audio.playSound(12, false);
                MenuScreen.setRange(1, -Game.statusValues[1]);
                Board.setDialogMode(2);
                Board.showDialog(19);
            } else if (this.template.matchesGroup(171) && GameState.isActive(this)) {
                Game.post(3, this);
                openShare();
            } else if (this.template.matchesGroup(180)) {
                Audio.playSound(12, false);
                Board.setDialogMode(2);
                Board.showDialog(27);
            } else {
                // -2 opens menu 6 at home and plans a walker action away. -1 plans a walker action
                // and, for a path, sets refunded. Any other code goes to doCommand.
                int code = actionCode();
                switch (code) {
                    default: doCommand(code); break;
                    case -2:
                        if (Board.isHome()) {
                            Game.focusedObject = this;
                            Board.openMenu(6);
                            break;
                        }
                        Game.player.planItemAction(this, 0);
                        break;
                    case -1:
                        if (this.template.matchesGroup(175)) {
                            Unit.refunded = true;
                        }
                        Game.player.planItemAction(this, 0);
                        break;
                }
            }
        } else {
            Game.closeMenus();
            Audio.playSound(12, false);
            MenuScreen.setRange(0, -(Game.statLimits[3] - Game.stats[3] - this.template.get(23)));
            Board.setDialogMode(2);
            Board.showDialog(19);
        }
        notifyChanged();
    }

    /**
     * Turns an action code into feedback. Codes 0 and 1 show tips. Codes 2, 4, 7, 10 and 12 set
     * Game.shortageType to 3, 1, 0, 2 and 5 and play sound 17. Codes 3 and 5 open shortage dialog
     * 18. Every other code, including -1 to -4, does nothing.
     */
    public static void doCommand(int code) {
        int flag = 0;
        switch (code) {
            case 0: QuestFlow.showTip(0); break;
            case 1: QuestFlow.showTip(1); break;
            case 2: flag = 1; Game.shortageType = 3; break;
            case 4: flag = 1; Game.shortageType = 1; break;
            case 7: flag = 1; Game.shortageType = 0; break;
            case 10: flag = 1; Game.shortageType = 2; break;
            case 12: flag = 1; Game.shortageType = 5; break;
            case 3:
                Dialogs.showShortage(3);
                Board.setDialogMode(2);
                Board.showDialog(18);
                break;
            case 5:
                Dialogs.showShortage(5);
                Board.setDialogMode(2);
                Board.showDialog(18);
                break;
        }
        if (flag != 0) {
            Audio.playSound(17, false);
        }
    }

    /**
     * Every clock value comes from Game.timeAfter, so timers stay comparable with now().
     */
    static long now() {
        return nowWith(0L);
    }

    static long nowWith(long offset) {
        return Game.timeAfter(offset);
    }

    /**
     * Gives 0 when template field 14, the mode pickIcon falls back to, is 0, and 1 otherwise.
     */
    static int hasCost(Unit unit) {
        if (unit.template.get(14) == 0) return 0;
        return 1;
    }

    public int getSlot() {
        return Board.slotAt(this.posX, this.posY);
    }

    /**
     * Visible means Board reports the slot under the building's position as visible. Off-screen
     * buildings skip their type tick in tryNotify.
     */
    public boolean isVisible2() {
        return Board.isSlotVisible(getSlot());
    }

    /**
     * Type 0's default start is state 1.
     */
    void actionAFirst() {
        startFirstState(1);
    }

    /**
     * Rebuilds params, loads the frames and enters state `i`. The upkeep is applied once, marked
     * by bit 8, when the building is not frozen, not counting down and visible; otherwise tickZero
     * applies it once the building is ready.
     */
    void startFirstState(int i) {
        resetSlotValues();
        reloadFrames(true);
        setStateZero(i);
        if (!hasFlag3(1) && !inCountdown() && isVisible2() && !hasFlag3(8)) {
            applyUpkeepZero();
            addFlag2(8);
        }
    }

    /**
     * Type 0 params: [0] progress; [1] uid of the assigned visitor, -1 for none; [2] stock,
     * starting at 0 for uid 311 and 1 otherwise; [3] levels removed by loseVisitor that
     * payWaitCost still has to pay back.
     */
    void resetSlotValues() {
        this.params = new int[] { 0, -1, (this.uid == 311) ? 0 : 1, 0 };
    }

    /**
     * State 0 waits field 28 minutes and state 1 one hour. State 2 shows the busy frame, and any
     * other state keeps the timer at now. Example: field 28 = 5 gives 300,000 ms.
     */
    void setStateZero(int i) {
        this.timer = now();
        switch (i) {
            case 0: this.timer = nowWith((long)(this.template.get(28) * 60000)); break;
            case 1: this.timer = nowWith(3600000L); break;
            case 2: showBusyFrame(i); break;
        }
        this.state = i;
        selectOverlayA(false);
    }

    /**
     * In state 0 the end of the timer leads to state 1. In state 1 each hour that ends takes one
     * stock and starts a new hour. The upkeep is applied once the building is ready.
     */
    void tickZero(int flag) {
        long now = now();
        switch (this.state) {
            case 0:
                if (now >= this.timer) {
                    setStateZero(1);
                    break;
                }
                break;
            case 1:
                if (now >= this.timer) {
                    adjustStock(-1);
                    setStateZero(1);
                    break;
                }
                break;
        }
        if (isReady() && !hasFlag3(8)) {
            applyUpkeepZero();
            addFlag2(8);
        }
    }

    public boolean canDo() {
        return true;
    }

    /**
     * A tap in state 1 becomes state 3, which handlePhaseA then delivers. Away from home, state 0
     * buys time, and state 2 restarts the building.
     */
    void tapZero() {
        switch (this.state) {
            case 1: setStateZero(3); break;
        }
        handlePhaseA();
    }

    void handlePhaseA() {
        switch (this.state) {
            case 0: if (!Board.isHome()) tryBuy(); break;
            case 2: restartZero(); break;
            case 3: deliverZero(); break;
        }
    }

    /**
     * At home, stock rises by one, and for the player's own action the level price (field 26 plus
     * progress times field 27) is taken from the balance named by field 25.
     */
    void deliverZero() {
        Game.post(15, this);
        if (Board.isHome()) {
            adjustStock(1);
            if (this.owner != null && Town.ownerOf(this.owner) == Game.player) {
                GameState.addAmount(this.template.get(25), -costWith(26, 27));
            }
        }
        // Delivers goods of kind field 22 worth field 23 plus progress times field 24. Kind 0 is
        // also tracked, as 623 away and 618 at home. State 0 then starts.
        int kind = this.template.get(22);
        int cost = costWith(23, 24);
        applyDelivery(kind, cost);
        if (kind == 0) {
            if (!Board.isHome()) {
                Session.track(623, 0, cost);
            } else {
                Session.track(618, 0, cost);
            }
        }
        setStateZero(0);
    }

    /**
     * Hidden unless the state has an icon: away state 0 shows 13, state 1 shows 14 at home and 0
     * away, and state 2 shows 5. While frozen it returns early unless `flag` forces the choice.
     */
    void selectOverlayA(boolean flag) {
        if (!flag && hasFlag3(1)) return;
        int i = -1;
        switch (this.state) {
            case 0: if (!Board.isHome()) i = 13; break;
            case 1: i = (Board.isHome() ? 14 : 0); break;
            case 2: i = 5; break;
        }
        setOverlay(i);
    }

    void drawZero(boolean flag, int i, int i2) {
        drawBase(flag, i, i2);
    }

    int getIdle() {
        switch (this.state) {
            case 0: if (!Board.isHome()) return 2; break;
            case 1: return 9;
            case 2: return 56;
        }
        return 0;
    }

    /**
     * In state 1 at home, a balance (field 25) short of the level price returns that balance id,
     * which doCommand reports. States 1 and 2, and state 0 away, fall back on the action-balance
     * check. Everything else gives -2.
     */
    int actionA() {
        switch (this.state) {
            case 0:
                if (!Board.isHome()) {
                    return fallbackAction();
                }
                break;
            case 1:
                if (Board.isHome() && GameState.amount(this.template.get(25)) < costWith(26, 27)) {
                    return this.template.get(25);
                }
                return fallbackAction();
            case 2: return fallbackAction();
        }
        return -2;
    }

    /**
     * Only type 0 with params has stock; anything else reads 0.
     */
    public int getStock() {
        if (this.type == 0 && this.params != null) {
            return this.params[2];
        }
        return 0;
    }

    /**
     * Changes stock by `i` and clamps it to 0..4. Rising through 4 (say 3 to 4) sends event 84 and
     * restores the upkeep a lost visitor took, once nothing is owed. Falling below 4 sends event
     * 83.
     */
    void adjustStock(int i) {
        this.params[2] += i;
        if (i > 0) {
            if (this.params[2] >= 4 && this.params[2] - i < 4) {
                onTick(84);
                if (hasFlag3(256) && this.params[3] == 0) {
                    applyUpkeepZero();
                    clearFlag2(256);
                }
            }
        } else if (i < 0) {
            if (this.params[2] < 4 && this.params[2] - i >= 4) {
                notifyEvent(83, -1);
            }
            // Falling to 1 or less with no visitor assigned rolls against thresholds: stock 0
            // compares with 100, stock 1 with 7. On success, a Session visitor is given to an idle
            // worker, or else to Town's next worker.
            if (this.params[2] <= 1 && this.params[1] < 0 && DebugConsole.random(0, 100) < Unit.thresholds[(0 > getStock()) ? 0 : getStock()]) {
                SpriteData spec = Session.randomVisitor(Game.currentLevel);
                if (spec != null) {
                    MobileEntity entity = Session.idleWorker();
                    if (entity == null) {
                        entity = Town.nextWorker();
                    }
                    if (entity != null) {
                        entity.setTimedDef(spec, this);
                        setGroup(entity);
                    }
                }
            }
        }
        // Clamp to 0..4: for example, 6 becomes 4 and -2 becomes 0.
        this.params[2] = ((0 > ((this.params[2] < 4) ? this.params[2] : 4)) ? 0 : ((this.params[2] < 4) ? this.params[2] : 4));
    }

    /**
     * Stores the visitor's uid in params[1], or -1 for none. adjustStock assigns a new visitor
     * only while this is negative.
     */
    void setGroup(MobileEntity entity) {
        if (entity == null) {
            this.params[1] = -1;
        } else {
            this.params[1] = entity.uid;
        }
    }

    /**
     * Reverts the upkeep, marks it with bit 256 and, if the building has levels, moves one level
     * from progress into params[3]. payWaitCost pays that level back later.
     */
    void loseVisitor() {
        setGroup(null);
        revertUpkeepZero();
        addFlag2(256);
        if (getProgress() > 0) {
            --this.params[0];
            ++this.params[3];
        }
    }

    /**
     * Enters waiting state 2, empties the stock and removes the counted upkeep.
     */
    void finishZero() {
        setStateZero(2);
        adjustStock(-getStock());
        revertUpkeepZero();
        clearFlag2(8);
    }

    void restartZero() {
        setStateZero(1);
    }

    /**
     * Adds the level's upkeep (field 29 plus progress times field 30) to stats 0 and 1. If stat 1
     * then exceeds Town's limit, Town.nextWorker and applyLimit are called.
     */
    void applyUpkeepZero() {
        int cost = costWith(29, 30);
        GameState.adjustStat(0, cost);
        GameState.adjustStat(1, cost);
        if (Town.isOverLimit(Game.statusValues[1])) {
            Town.nextWorker();
            Town.applyLimit(Game.statusValues[1]);
        }
    }

    /**
     * Adds only the progress share (progress times field 30), with the same limit check.
     */
    void addScaledUpkeep() {
        int scaled = scaledCost(29, 30);
        GameState.adjustStat(0, scaled);
        GameState.adjustStat(1, scaled);
        if (Town.isOverLimit(Game.statusValues[1])) {
            Town.nextWorker();
            Town.applyLimit(Game.statusValues[1]);
        }
    }

    /**
     * Takes the full level upkeep off both stats and shows it with text 18447.
     */
    void revertUpkeepZero() {
        int cost = costWith(29, 30);
        GameState.adjustStat(0, -cost);
        GameState.adjustStat(1, -cost);
        Actor.createEffect(this.posX, this.posY + 10, 18447, cost, Engine.fontIndex(0), 0, 3, 0, -30, 3);
    }

    /**
     * While levels are owed, one is paid back, and the last one restores the full upkeep and
     * clears 256. Otherwise one level's share (field 30) is added to both stats.
     */
    void payWaitCost() {
        if (this.params[3] > 0) {
            --this.params[3];
            if (this.params[3] == 0) {
                applyUpkeepZero();
                clearFlag2(256);
            }
        } else {
            int waitCost = this.template.get(30);
            GameState.adjustStat(0, waitCost);
            GameState.adjustStat(1, waitCost);
        }
    }

    /**
     * Sets Game.bonusActive and shows the level upkeep with text 18446.
     */
    void showGainZero() {
        Game.bonusActive = true;
        int cost = costWith(29, 30);
        Actor.createEffect(this.posX, this.posY + 10, 18446, cost, Engine.fontIndex(0), 0, 3, 0, -30, 3);
    }

    void startDefaultOne() {
        startOneState(2);
    }

    /**
     * Type 1 params: [0] progress and [1] the neighbour percentage from updateNeighbourCount. The
     * upkeep is applied once, as for type 0.
     */
    void startOneState(int i) {
        this.params = new int[] { 0, 0 };
        reloadFrames(true);
        setStateOne(i);
        if (!hasFlag3(1) && !inCountdown() && isVisible2() && !hasFlag3(8)) {
            applyUpkeepOne();
            addFlag2(8);
        }
        updateNeighbourCount();
    }

    /**
     * State 1 waits field 25 minutes, state 3 shows the busy frame, and other states keep the
     * timer at now.
     */
    void setStateOne(int i) {
        this.timer = now();
        switch (i) {
            case 1: this.timer = nowWith((long)(this.template.get(25) * 60000)); break;
            case 3: showBusyFrame(i); break;
        }
        this.state = i;
        selectOverlayB(false);
    }

    /**
     * While GameState reports no production, the timer is pushed field 25 minutes plus one second
     * ahead every frame, so state 1 cannot end until production resumes. Example: field 25 = 2
     * keeps it 121,000 ms away.
     */
    void tickOne(int flag) {
        if (!GameState.isProducing(this)) {
            this.timer = nowWith((long)(this.template.get(25) * 60000)) + 1000L;
        }
        switch (this.state) {
            case 1:
                if (now() >= this.timer) {
                    setStateOne(2);
                    break;
                }
                break;
        }
        if (isReady() && !hasFlag3(8)) {
            applyUpkeepOne();
            addFlag2(8);
        }
    }

    public boolean canInteractB() {
        return true;
    }

    /**
     * State 0 becomes 4 (collectOne) and state 2 becomes 5 (deliverOne). handlePhaseOne then acts
     * on the new state.
     */
    void tapOne() {
        switch (this.state) {
            case 0: setStateOne(4); break;
            case 2: setStateOne(5); break;
        }
        handlePhaseOne();
    }

    void handlePhaseOne() {
        switch (this.state) {
            case 1: if (!Board.isHome()) tryBuy(); break;
            case 3: resetOne(); break;
            case 4: collectOne(); break;
            case 5: deliverOne(); break;
        }
    }

    /**
     * Starts production in state 1. For the player's own action, the level price (fields 27 and
     * 28) is taken from the balance in field 26. Effect 8 is spawned on screen 9 and effect 2
     * elsewhere.
     */
    void collectOne() {
        setStateOne(1);
        Game.post(15, this);
        int cost = costWith(27, 28);
        if (this.owner != null && Town.ownerOf(this.owner) == Game.player) {
            GameState.addAmount(this.template.get(26), -cost);
        }
        int[][] actions = new int[1][2];
        if (Game.screen == 9) {
            actions[0][0] = 8;
        } else {
            actions[0][0] = 2;
        }
        actions[0][1] = 1;
        Actor.spawnVariants(this, actions, true, Game.screen != 9);
    }

    /**
     * Delivers field 22's goods in the amount costWithNeighbours(23, 24). Kind 0 is tracked as 623
     * away and 617 at home. Event 17 is posted, and state 0 follows.
     */
    void deliverOne() {
        int kind = this.template.get(22);
        int total = costWithNeighbours(23, 24);
        applyDelivery(kind, total);
        if (kind == 0) {
            if (!Board.isHome()) {
                Session.track(623, 0, total);
            } else {
                Session.track(617, 0, total);
            }
        }
        Game.post(17, this);
        setStateOne(0);
    }

    /**
     * A stalled Session shows 15 in every state. Otherwise state 0 shows 3 at home or in the
     * tutorial, state 1 shows 13 away, state 2 shows 0, and state 3 shows 5.
     */
    void selectOverlayB(boolean flag) {
        if (!flag && hasFlag3(1)) return;
        int i = -1;
        if (Session.isStalled()) {
            i = 15;
        } else {
            switch (this.state) {
                case 0: if (Game.tutorialMode || Board.isHome()) i = 3; break;
                case 1: if (!Board.isHome()) i = 13; break;
                case 2: i = 0; break;
                case 3: i = 5; break;
            }
        }
        setOverlay(i);
    }

    void drawOne(boolean flag, int i, int i2) {
        drawBase(flag, i, i2);
    }

    int getIdleB() {
        switch (this.state) {
            case 0: return 9;
            case 1: if (!Board.isHome()) return 2; break;
            case 2: return 8;
            case 3: return 56;
        }
        return 0;
    }

    /**
     * In state 0, screen 9 outside the tutorial gives -3, a shortfall in field 26's balance
     * returns that id, and otherwise the balance check applies. At home state 1 gives -2.
     */
    int actionB() {
        switch (this.state) {
            case 0: if (!Game.tutorialMode && Game.screen == 9) return -3; if (GameState.amount(this.template.get(26)) < costWith(27, 28)) return this.template.get(26); return fallbackAction();
            case 1: if (!Board.isHome()) return fallbackAction(); break;
            case 2: return fallbackAction();
            case 3: return fallbackAction();
        }
        return -2;
    }

    void finishOne() {
        setStateOne(3);
    }

    void resetOne() {
        setStateOne(0);
    }

    /**
     * Type 1 lowers stat 1 by field 29, the opposite sign to type 0's upkeep. revertUpkeepOne adds
     * it back.
     */
    void applyUpkeepOne() {
        GameState.adjustStat(1, -this.template.get(29));
    }

    void revertUpkeepOne() {
        int cost = this.template.get(29);
        GameState.adjustStat(1, cost);
        Actor.createEffect(this.posX, this.posY + 10, 18448, cost, Engine.fontIndex(0), 0, 3, 0, -30, 3);
    }

    void showLossOne() {
        Game.bonusActive = false;
        int cost = this.template.get(29);
        Actor.createEffect(this.posX, this.posY + 10, 18449, cost, Engine.fontIndex(0), 0, 3, 0, -30, 3);
    }

    /**
     * Stores countNear's total in params[1]. costWithNeighbours adds it as a percentage.
     */
    public void updateNeighbourCount() {
        if (this.params != null) {
            this.params[1] = neighbourCount();
        }
    }

    // Adds the neighbour percentage stored in params[1], rounded half up.
    int costWithNeighbours(int i, int i2) {
        // Example: cost 37 and params[1] = 15 give 555. The remainder 55 is at least 50, so 655 /
        // 100 adds 6, giving 43.
        int cost = costWith(i, i2);
        int total = cost * this.params[1];
        if (total % 100 >= 50) {
            total += 100;
        }
        return cost + total / 100;
    }

    void startDefaultThree() {
        startThreeState(0);
    }

    /**
     * Enters the state, then makes the collectors around the building recount, since this building
     * affects their totals.
     */
    void startThreeState(int i) {
        reloadFrames(true);
        setStateThree(i);
        refreshNeighboursAt();
    }

    void setStateThree(int i) {
        this.state = i;
    }

    void tickThree(int flag) {
    }

    void drawThree(boolean flag, int i, int i2) {
        drawBase(flag, i, i2);
    }

    public boolean canInteractTypeThree() {
        return true;
    }

    public Unit[] unitsInRange(int i) {
        return collectUnitsAt(this.posX, this.posY, i);
    }

    /**
     * Scans a box two tiles wider than this template's footprint on each side. Example: a 2 by 2
     * footprint at tile (10, 10) scans 6 by 6 tiles from (8, 8). Returns null, not an empty array,
     * when nothing matches filter `i`.
     */
    public Unit[] collectUnitsAt(int x, int y, int i) {
        int startCol = Board.tileCol(x, y) - 2;
        int startRow = Board.tileRow(x, y) - 2;
        int cols = this.template.get(13) + 4;
        int rows = this.template.get(12) + 4;
        Unit[] found = new Unit[cols * rows];
        int count = Game.findUnits(startCol, startRow, cols, rows, i, found);
        if (count <= 0) {
            return null;
        }
        Unit[] trimmed = new Unit[count];
        System.arraycopy(found, 0, trimmed, 0, count);
        return trimmed;
    }

    public void refreshNeighboursAt() {
        refreshNeighbours(this.posX, this.posY);
    }

    /**
     * Keeps the result in the shared neighbours field and makes each collector in it recount.
     */
    public void refreshNeighbours(int x, int y) {
        Unit[] units = collectUnitsAt(x, y, 8);
        Unit.neighbours = units;
        for (int i = 0; units != null && i < units.length; ++i) {
            if (units[i].isCollector()) {
                units[i].updateNeighbourCount();
            }
        }
    }

    /**
     * Group 1293 with a first value set (params[0] above -1) allows the action (-1); everything
     * else gives -3.
     */
    public int actionTypeThree() {
        if (this.template.matchesGroup(1293) && this.params != null && this.params[0] > -1) {
            return -1;
        }
        return -3;
    }

    public int getIconTypeThree() {
        if (this.template.matchesGroup(1293)) {
            return 86;
        }
        return 0;
    }

    /**
     * Group 94 opens dialog 25. Group 1293 opens dialog 29 once setValues has created params.
     */
    public void tapThree() {
        if (this.template.matchesGroup(94)) {
            Board.openMenu(0);
            Board.setDialogMode(2);
            Board.showDialog(25);
        } else if (this.template.matchesGroup(1293) && this.params != null) {
            openThreeMenu();
        }
    }

    public void openThreeMenu() {
        Board.openMenu(0);
        Game.focusedObject = this;
        Board.setDialogMode(2);
        Board.showDialog(29);
    }

    /**
     * Creates params on first use. The fourth value is stored through setFourthValue.
     */
    public void setValues(int a, int b, int c, int d) {
        if (this.params == null) {
            this.params = new int[4];
        }
        this.params[0] = a;
        this.params[1] = b;
        this.params[2] = c;
        setFourthValue(d);
    }

    public void setFourthValue(int value) {
        this.params[3] = value;
    }

    public int getFirstValue() {
        return this.params[0];
    }

    public int getThirdValue() {
        return this.params[2];
    }

    public int getFourthValue() {
        return this.params[3];
    }

    void startDefaultTwo() {
        startTwoState(0);
    }

    void startTwoState(int i) {
        reloadFrames(true);
        setStateTwo(i);
    }

    /**
     * State 0 waits field 24 minutes and shows the frame two before the ready frame. State 1 waits
     * field 25 minutes on the ready frame (buildFrameSet index 2). State 2 shows the frame after
     * it with no timer. Example: with ready frame 10, the states show 8, 10 and 11.
     */
    void setStateTwo(int i) {
        this.timer = now();
        switch (i) {
            case 0:
                this.timer = nowWith((long)(this.template.get(24) * 60000));
                int[] frames = buildFrameSet(this.type, this.template);
                this.spriteIndex = frames[1];
                setFrameIndex(frames[2] - 2);
                showInfo();
                break;
            case 1:
                this.timer = nowWith((long)(this.template.get(25) * 60000));
                frames = buildFrameSet(this.type, this.template);
                this.spriteIndex = frames[1];
                setFrameIndex(frames[2]);
                showInfo();
                break;
            case 2:
                frames = buildFrameSet(this.type, this.template);
                this.spriteIndex = frames[1];
                setFrameIndex(frames[2] + 1);
                showInfo();
                break;
        }
        this.state = i;
        selectOverlayC(false);
    }

    /**
     * In state 0 the building moves to state 1 once the timer passes; until then it keeps one of
     * the two frames before the ready frame. In state 1, the end of the timer completes the
     * pairing and moves to state 2.
     */
    void tickTwo(int i) {
        long now = now();
        switch (this.state) {
            case 0:
                if (now >= this.timer) {
                    setStateTwo(1);
                    break;
                }
                int base = buildFrameSet(this.type, this.template)[2] - 2;
                for (int i2 = 1; i2 >= 0; --i2) {
                    if (now > i2 * this.timer / 2L) {
                        if (this.frame != base + i2) {
                            setFrameIndex(base + i2);
                            showInfo();
                        }
                        return;
                    }
                }
                break;
            case 1:
                if (now >= this.timer) {
                    completePairing(true);
                    setStateTwo(2);
                    break;
                }
                break;
        }
    }

    public boolean canInteractTypeTwo() {
        if (Game.screen == 4) return false;
        return true;
    }

    /**
     * State 1 delivers field 22's goods of field 23 and removes the unit. State 2 spawns field 10
     * with code 0 and removes it. Both need a partner, whose pad is freed with state 0 first. Away
     * from home, state 0 buys time.
     */
    void tapTwo() {
        switch (this.state) {
            case 0:
                if (!Board.isHome()) {
                    tryBuy();
                    break;
                }
                break;
            case 1:
                applyDelivery(this.template.get(22), this.template.get(23));
                this.partner.setPairState(0);
                setPartner(null);
                destroy(true, false);
                Game.post(16, this);
                break;
            case 2:
                Actor.spawnVariants(this, new int[][] { { 0, this.template.get(10) } }, true, false);
                this.partner.setPairState(0);
                setPartner(null);
                destroy(true, false);
                break;
        }
    }

    void selectOverlayC(boolean flag) {
        if (!flag && hasFlag3(1)) return;
        int i = -1;
        switch (this.state) {
            case 0: if (!Board.isHome()) i = 13; break;
            case 1: i = 20; break;
        }
        setOverlay(i);
    }

    void drawTwo(boolean flag, int i, int i2) {
        drawBase(flag, i, i2);
    }

    int getIconTypeTwo() {
        switch (this.state) {
            case 0: if (!Board.isHome()) return 2; break;
            case 1: return 6;
            case 2: return 6;
        }
        return 0;
    }

    /**
     * Only state 0 at home answers -2. Everything else, states 1 and 2 included, goes through the
     * balance check.
     */
    int actionTypeTwo() {
        switch (this.state) {
            case 0: if (!Board.isHome()) return fallbackAction(); return -2;
        }
        return fallbackAction();
    }

    void finishTwo() {
        setStateTwo(2);
    }

    boolean isTwoReady() {
        return this.type == 2 && this.state == 1;
    }

    void startDefaultFour() {
        startFourState(1);
    }

    /**
     * Type 4 params: [0] uses left, from field 24. [1] the total drawCounter shows, which is field
     * 24, or for kind 13 field 24 of record (4, 114). [2] effect time left, counted down in
     * tickFour.
     */
    void startFourState(int i) {
        reloadFrames(true);
        this.params = new int[3];
        this.params[0] = this.template.get(24);
        if (this.kind3 == 13) {
            SpriteData spec = Game.lookup(4, 114);
            this.params[1] = spec.get(24);
        } else {
            this.params[1] = this.template.get(24);
        }
        this.params[2] = 0;
        setStateFour(i);
    }

    /**
     * State 1 waits field 25 minutes. State 3 destroys the building and clears its tiles before
     * the state is stored.
     */
    void setStateFour(int i) {
        this.timer = now();
        switch (i) {
            case 1: this.timer = nowWith((long)(this.template.get(25) * 60000)); break;
            case 3: destroy(true, true); break;
        }
        this.state = i;
        selectOverlayD(false);
    }

    /**
     * At home, state 1 ends in state 0. While params[2] counts down by `i` the move mode stays 2,
     * and pickIcon's mode returns once it reaches 0. Example: 3500 counted down 100 at a time
     * lasts 35 frames.
     */
    void tickFour(int i) {
        switch (this.state) {
            case 1:
                if (Board.isHome() && now() >= this.timer) {
                    setStateFour(0);
                    break;
                }
                break;
        }
        if (this.params[2] > 0) {
            this.params[2] -= i;
            if (this.params[2] > 0 && this.moveMode != 2) {
                setMoveMode(2);
            } else if (this.params[2] <= 0) {
                int icon = pickIcon();
                if (this.moveMode != icon) {
                    setMoveMode(icon);
                }
            }
        }
    }

    public boolean canInteractTypeFour() {
        return true;
    }

    /**
     * Starts the 3500 effect countdown. Kind 13 also attaches sprite 1 or 21 depending on the uses
     * left.
     */
    void startEffectFour() {
        this.params[2] = 3500;
        switch (this.kind3) {
            case 13: attachEffectFour(); break;
        }
        setMoveMode(2);
    }

    /**
     * Away in state 1 the tap buys time. Otherwise a use is spent, the goods are delivered, and
     * the building is removed at 0 uses (a kind 13 is replaced by record (4, 146)). Otherwise it
     * waits again when field 25 is positive, or stays ready. Kinds 17 and 13 post events 2 and 1.
     */
    void tapFour() {
        switch (this.state) {
            case 1:
                if (!Board.isHome()) {
                    tryBuy();
                    break;
                }
                break;
            default:
                // A field 24 of -1 leaves params[0] at -1, so it never reaches 0 and the building
                // is never used up.
                if (this.template.get(24) != -1) {
                    --this.params[0];
                }
                applyDelivery(this.template.get(22), this.template.get(23));
                if (this.params[0] == 0) {
                    setStateFour(3);
                    if (this.kind3 == 13) {
                        SpriteData spec = Game.lookup(4, 146);
                        create(this.uid, this.posX, this.posY, spec, 1, false);
                        break;
                    }
                    break;
                } else {
                    switch (this.kind3) {
                        case 13: checkFourUpgrade(); break;
                    }
                    if (this.template.get(25) > 0) {
                        setStateFour(1);
                        break;
                    }
                    setStateFour(0);
                    break;
                }
        }
        switch (this.kind3) {
            case 17: Game.post(2, this); break;
            case 13: Game.post(1, this); break;
        }
    }

    void enterFour() {
        switch (this.kind3) {
            case 13: resetFrameFour(); break;
        }
    }

    /**
     * A kind 13 at exactly 3 uses left is removed and replaced by record (4, 150) at the same
     * place and uid, started in state 1.
     */
    void checkFourUpgrade() {
        if (this.kind3 == 13 && this.params[0] == 3) {
            setStateFour(3);
            SpriteData spec = Game.lookup(4, 150);
            create(this.uid, this.posX, this.posY, spec, 1, false);
        }
        resetFrameFour();
    }

    /**
     * Removes this unit and returns a new one from record (4, 146) with the same uid and position,
     * started in state 1.
     */
    Unit replaceFour() {
        setStateFour(3);
        SpriteData spec = Game.lookup(4, 146);
        return create(this.uid, this.posX, this.posY, spec, 1, false);
    }

    void resetFrameFour() {
        setFrameIndex(this.template.get(4));
        layoutSprites();
    }

    /**
     * Three or fewer uses left show sprite 1; more show sprite 21.
     */
    void attachEffectFour() {
        if (this.params[0] <= 3) {
            attachSprite(1, -1);
        } else {
            attachSprite(21, -1);
        }
    }

    void selectOverlayD(boolean flag) {
        if (!flag && hasFlag3(1)) return;
        int i = -1;
        switch (this.state) {
            case 0: if (this.kind3 == 2) i = 2; break;
            case 1: if (!Board.isHome()) i = 13; break;
        }
        setOverlay(i);
    }

    void drawFour(boolean flag, int i, int i2) {
        drawBase(flag, i, i2);
        drawCounter();
    }

    /**
     * Only when the total is above 1 and the effect is running: params[0] and params[1] are paired
     * by formatPair and drawn at the current frame's vertical offset in font 0.
     */
    void drawCounter() {
        if (this.params[1] > 1 && this.params[2] > 0) {
            int frame = currentFrame();
            Game.sprites[this.spriteIndex].selectFrame(frame);
            int offset = Game.sprites[this.spriteIndex].frameOffsetY(frame);
            int y = this.screenY + offset;
            Game.sprites[Engine.fontIndex(0)].setPalette(0);
            Game.sprites[Engine.fontIndex(0)].drawString(GameLoopCanvas.currentGraphics, MenuScreenController.formatPair(this.params[0], this.params[1]), this.screenX, y, 33);
        }
    }

    int getIconTypeFour() {
        int i = 0;
        switch (this.state) {
            case 0: switch (this.kind3) {
                case 13: return 10;
                case 2: return 31;
                case 14:
                case 15:
                case 16:
                case 17: return 5;
                case 18: return 59;
            }
            break;
            case 1: if (!Board.isHome()) return 2; break;
        }
        return i;
    }

    int actionTypeFour() {
        switch (this.state) {
            case 1: if (!Board.isHome()) return fallbackAction(); return -2;
        }
        return fallbackAction();
    }

    /**
     * Kind 13 is replaced instead of waiting. The new unit takes over the slot and recomputes its
     * move mode, since a held slot forces mode 2.
     */
    void finishFour() {
        if (this.kind3 == 13) {
            Unit child = replaceFour();
            child.slot = this.slot;
            child.setMoveMode(child.pickIcon());
        } else {
            setStateFour(2);
        }
    }

    boolean isFourIdle() {
        return this.kind3 == 2 && this.state == 0;
    }

    /**
     * Fences, paths and walls of type 5 start with [0] = -1, which initOverlay then overwrites
     * with the Board slot, and [1] = 0, no neighbour bits.
     */
    void initSpriteState() {
        if (this.template.matchesGroup(167)) {
            this.params = new int[2];
            this.params[0] = -1;
            this.params[1] = 0;
        } else if (this.template.matchesGroup(175)) {
            this.params = new int[2];
            this.params[0] = -1;
            this.params[1] = 0;
        } else if (this.template.matchesAnyGroup(Unit.overlayCodes)) {
            this.params = new int[2];
            this.params[0] = -1;
            this.params[1] = 0;
        }
    }

    /**
     * Pads (168) and paths (175) start in state 0. Other type 5 buildings pass -1, which their
     * start ignores.
     */
    void startDefaultFive() {
        if (this.template.matchesGroup(168)) {
            startFiveState(0);
        } else if (this.template.matchesGroup(175)) {
            startFiveState(0);
        } else {
            startFiveState(-1);
        }
    }

    /**
     * A pad sets its pair state and a path its cooldown state. The first group 180 building
     * started while not frozen switches the event system on, guarded by Game.eventStarted so this
     * happens once.
     */
    void startFiveState(int i) {
        reloadFrames(true);
        if (this.template.matchesGroup(168)) {
            setPairState(i);
        } else if (this.template.matchesGroup(175)) {
            setCooldownState(i);
        } else if (this.template.matchesGroup(180) && !hasFlag3(1) && !Game.eventStarted) {
            Game.eventStarted = true;
            Events.setActive(true);
        }
        refresh(false);
    }

    /**
     * Group 180 shows 24 while an event runs and 25 otherwise, recording which in awayFlag. A path
     * shows 23 during its cooldown (state 1). Group 181 shows 27 when gifts wait and 26 when none
     * do.
     */
    void selectOverlayE(boolean flag) {
        if (!flag && hasFlag3(1)) return;
        int i = -1;
        if (this.template.matchesGroup(180)) {
            if (Events.isRunning()) {
                i = 24;
                Unit.awayFlag = true;
            } else {
                i = 25;
                Unit.awayFlag = false;
            }
        } else if (this.template.matchesGroup(175)) {
            if (this.state == 1) {
                i = 23;
            }
        } else if (this.template.matchesGroup(181)) {
            i = (Session.hasGifts(Game.visitTarget) ? 27 : 26);
        }
        setOverlay(i);
    }

    /**
     * A pad first reports any balance shortage. Its record comes from `args` or, with null args,
     * from the focused object's template. A top-level record gives -1; otherwise field 8 = 0 or 1
     * selects that tip code. Group 171 or 181 gives -1, a path cooling down at home -1, group 180
     * -1, and the rest -3.
     */
    int actionFive(int[] args) {
        if (this.template.matchesGroup(171) || this.template.matchesGroup(181)) return -1;
        if (this.template.matchesGroup(168)) {
            if (fallbackAction() != -1) return fallbackAction();
            SpriteData spec = (args == null) ? Game.focusedObject.template : Town.recordOf(args);
            if (GameState.isMaxLevel(spec)) return -1;
            switch (spec.get(8)) {
                case 0: return 0;
                case 1: return 1;
            }
        } else if (this.template.matchesGroup(175)) {
            if (this.state == 1 && Board.isHome()) {
                return -1;
            }
        } else if (this.template.matchesGroup(180)) {
            return -1;
        }
        return -3;
    }

    /**
     * Each group keeps its display current: a pad returns to move mode field 14 when not focused,
     * a path ends its cooldown when the timer passes, group 180 follows Events.isRunning through
     * awayFlag, and group 181 follows whether gifts wait.
     */
    void tickFive(int flag) {
        if (this.template.matchesGroup(168)) {
            if ((Game.screen != 4 || this.partner != null || this.moveMode == 2) && Game.focusedObject != this && Game.screen != 4 && this.moveMode != this.template.get(14)) {
                setMoveMode(this.template.get(14));
            }
        } else if (this.template.matchesGroup(175)) {
            if (this.state == 1 && now() >= this.timer) {
                setCooldownState(0);
                selectOverlayE(false);
            }
        } else if (this.template.matchesGroup(180)) {
            if ((Events.isRunning() && !Unit.awayFlag) || (!Events.isRunning() && Unit.awayFlag)) {
                selectOverlayE(false);
            }
        } else if (this.template.matchesGroup(181)) {
            switch (this.overlay.animIndex) {
                case 26:
                    if (Session.hasGifts(Game.visitTarget)) {
                        selectOverlayE(false);
                        break;
                    }
                    break;
                case 27:
                    if (!Session.hasGifts(Game.visitTarget)) {
                        selectOverlayE(false);
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * On screen 2 a pad is not drawn while its partner is focused. On screen 4 a pad without a
     * partner is drawn with the green highlight.
     */
    void drawFive(boolean flag, int i, int i2) {
        if (this.template.matchesGroup(168)) {
            if (Game.screen == 2 && Game.focusedObject != null && this.partner == Game.focusedObject) {
                return;
            }
            drawBase(flag, i, i2);
            if (Game.screen == 4 && this.partner == null) {
                drawHighlight(true);
            }
        } else if (this.template.matchesGroup(180)) {
            updateScreenPos();
            drawBase(flag, i, i2);
        } else {
            drawBase(flag, i, i2);
        }
    }

    /**
     * A pad starts pairing and group 171 opens sharing. At home, a path without item 1253 starts
     * that quest and opens menu 17; with it, the path returns to state 0, spawns an event at its
     * position and adds Session counter 1. Group 181 collects gifts.
     */
    void tapFive(int[] args) {
        if (this.template.matchesGroup(168)) {
            startPairing(args);
        } else if (this.template.matchesGroup(171)) {
            openShare();
        } else if (this.template.matchesGroup(175)) {
            if (Board.isHome()) {
                if (Session.indexOfItem(1253) == -1) {
                    Town.cancelAction();
                    MenuRenderer.startQuest(Game.lookup(12, 1253));
                    Board.openMenu(17);
                } else {
                    setCooldownState(0);
                    selectOverlayE(false);
                    Events.spawnAt(this.posX, this.posY);
                    Session.addCounter(1, 0);
                }
            }
        } else if (this.template.matchesGroup(181)) {
            // A filled gift slot is summed and removed and then checked again; an empty slot moves
            // k on; the loop stops after slot 1 or when no gifts remain. Example: gifts of 5 in
            // slot 0 and 3 in slot 1 give 8, spawned as effect 8.
            int total = 0;
            int k = 0;
            while (k < 2 && Session.giftCount(Game.visitTarget) > 0) {
                if (Session.hasGift(Game.visitTarget, k)) {
                    total += Session.giftValue(Game.visitTarget, k);
                    Session.removeGift(Game.visitTarget, k);
                } else {
                    ++k;
                }
            }
            if (total > 0) {
                Actor.spawnVariants(this, new int[][] { { 8, total } }, true, false);
                if (!Board.isHome()) {
                    Session.sendThanks(Game.visitTarget);
                }
            } else {
                Audio.playSound(12, false);
                Board.setDialogMode(2);
                Board.showDialog(25);
            }
        }
    }

    /**
     * Each group is tappable on its own screens. A pad also counts on screen 1 while it is the
     * focus. Type 5 buildings outside these groups are tappable on screens 1 to 3.
     */
    boolean canInteractTypeFive() {
        if (this.template.matchesGroup(168)) {
            if (Game.screen == 0 || Game.screen == 2 || Game.screen == 3 || Game.screen == 4 || (Game.screen == 1 && Game.focusedObject == this)) {
                return true;
            }
        } else if (this.template.matchesGroup(171)) {
            if (Game.screen == 0 || Game.screen == 9 || Game.screen == 2) {
                return true;
            }
        } else if (this.template.matchesGroup(175) || this.template.matchesGroup(181)) {
            if (Game.screen == 0 || Game.screen == 9 || Game.screen == 2 || Game.screen == 3 || Game.screen == 1) {
                return true;
            }
        } else if (this.template.matchesGroup(180)) {
            if (Game.screen == 0 || Game.screen == 2 || Game.screen == 3 || Game.screen == 1) {
                return true;
            }
        } else if (Game.screen == 2 || Game.screen == 3 || Game.screen == 1) {
            return true;
        }
        return false;
    }

    void finishFive() {
    }

    /**
     * true leaves this unit in pair state 2; false frees it (state 0).
     */
    void completePairing(boolean flag) {
        showInfo();
        if (flag) {
            setPairState(2);
        } else {
            setPairState(0);
        }
    }

    /**
     * Pads use sheet 77: frame 0 when free, frame 1 when occupied (1) or done (2). State 0 also
     * removes Actor flag 1 and the partner link.
     */
    void setPairState(int i) {
        switch (i) {
            case 0:
                removeFlag(1);
                setPartner(null);
                this.spriteIndex = 77;
                setFrameIndex(0);
                break;
            case 1:
                this.spriteIndex = 77;
                setFrameIndex(1);
                break;
            case 2:
                this.spriteIndex = 77;
                setFrameIndex(1);
                break;
        }
        this.state = i;
    }

    /**
     * On a free pad, event 29 is posted, and a unit built from the record in `args` at the pad's
     * position with a fresh id is paired with it, setting Game.placing. With no record nothing is
     * paired. A done pad (state 2) is freed.
     */
    void startPairing(int[] args) {
        switch (this.state) {
            case 0:
                Game.post(29, this);
                SpriteData spec = Town.recordOf(args);
                if (spec == null) {
                    break;
                }
                pairWith(create(Actor.nextId(), this.posX, this.posY, spec, 0, false));
                Game.placing = true;
                break;
            case 2:
                setPairState(0);
                break;
        }
    }

    boolean isPairIdle() {
        return this.state == 0;
    }

    /**
     * Links both ways, marks the pad occupied, and sets Actor flag 1 on it, which setPairState(0)
     * removes.
     */
    void pairWith(Unit unit) {
        unit.setPartner(this);
        setPartner(unit);
        setPairState(1);
        addFlag(1);
    }

    int getIconB() {
        if (this.template.matchesGroup(168)) {
            switch (this.state) {
                case 0: return 28;
                case 2: return 6;
            }
        }
        if (this.template.matchesGroup(175)) {
            return 20;
        }
        if (this.template.matchesGroup(181)) {
            return 85;
        }
        return 0;
    }

    /**
     * Plays sound 25 and sleeps 20 ms on the calling thread, ignoring interruption. In the
     * tutorial, away from home, it opens event screen 1 with Game.visitInfo; outside the tutorial
     * it opens dialog 13.
     */
    void openShare() {
        Audio.playSound(25, false);
        try {
            Thread.sleep(20L);
        } catch (Exception ex) {}
        if (Game.tutorialMode) {
            if (!Board.isHome()) {
                Events.open(1, Game.visitInfo);
            }
        } else {
            Board.setDialogMode(2);
            Board.showDialog(13);
        }
    }

    void setFenceBit(int i) {
        this.params[1] |= (1 << i);
    }

    void clearFenceBit(int i) {
        this.params[1] &= ~(1 << i);
    }

    /**
     * The frame is the four direction bits, 0 to 15. Example: neighbours above and to the right
     * (bits 0 and 1) give frame 3.
     */
    static int fenceFrame(int i) {
        return 0 + (i & 0xF);
    }

    /**
     * Each fence's own pass sees all its neighbours, so its frame is complete without redrawing
     * the neighbours.
     */
    static void relinkFences() {
        for (int i = 0; i < Game.fenceUnits.length; ++i) {
            Unit unit = Game.fenceUnits[i];
            if (unit != null) {
                unit.linkFences(true, false);
            }
        }
    }

    // Neighbour bits: 0 above, 1 right, 2 below, 3 left.
    void linkFences(boolean flag, boolean flag2) {
        int tileCol = Board.tileCol(this.posX, this.posY);
        int tileRow = Board.tileRow(this.posX, this.posY);
        int width = this.template.get(13);
        int height = this.template.get(12);
        // Neighbours are matched at exact offsets of this fence's own size, so fences of different
        // sizes do not join. Each match sets the direction bit here and the opposite bit on the
        // neighbour.
        Unit[] units = new Unit[8];
        for (int i = 0; i < Game.fenceUnits.length; ++i) {
            if (Game.fenceUnits[i] != null && Game.fenceUnits[i] != this) {
                Unit other = Game.fenceUnits[i];
                int otherCol = Board.tileCol(other.posX, other.posY);
                int otherRow = Board.tileRow(other.posX, other.posY);
                if (tileCol == otherCol && tileRow - height == otherRow) {
                    units[0] = other;
                    if (flag) {
                        setFenceBit(0);
                        other.setFenceBit(2);
                    } else {
                        clearFenceBit(0);
                        other.clearFenceBit(2);
                    }
                } else if (tileCol == otherCol && tileRow + height == otherRow) {
                    units[2] = other;
                    if (flag) {
                        setFenceBit(2);
                        other.setFenceBit(0);
                    } else {
                        clearFenceBit(2);
                        other.clearFenceBit(0);
                    }
                } else if (tileRow == otherRow && tileCol - width == otherCol) {
                    units[3] = other;
                    if (flag) {
                        setFenceBit(3);
                        other.setFenceBit(1);
                    } else {
                        clearFenceBit(3);
                        other.clearFenceBit(1);
                    }
                } else if (tileRow == otherRow && tileCol + width == otherCol) {
                    units[1] = other;
                    if (flag) {
                        setFenceBit(1);
                        other.setFenceBit(3);
                    } else {
                        clearFenceBit(1);
                        other.clearFenceBit(3);
                    }
                }
            }
        }
        // The frame follows this fence's bits. `flag2` also redraws each neighbour whose bit
        // changed.
        setFrameIndex(fenceFrame(this.params[1]));
        showInfo();
        if (flag2) {
            if (units[0] != null) {
                units[0].setFrameIndex(fenceFrame(units[0].params[1]));
                units[0].showInfo();
            }
            if (units[2] != null) {
                units[2].setFrameIndex(fenceFrame(units[2].params[1]));
                units[2].showInfo();
            }
            if (units[1] != null) {
                units[1].setFrameIndex(fenceFrame(units[1].params[1]));
                units[1].showInfo();
            }
            if (units[3] != null) {
                units[3].setFrameIndex(fenceFrame(units[3].params[1]));
                units[3].showInfo();
            }
        }
    }

    public void startCooldown() {
        setCooldownState(1);
        selectOverlayE(false);
    }

    /**
     * State 1 runs a three-minute cooldown (180,000 ms); state 0 sets no timer.
     */
    void setCooldownState(int i) {
        switch (i) {
            case 1: this.timer = nowWith(180000L); break;
        }
        this.state = i;
    }

    void setPathBit(int i) {
        this.params[1] |= (1 << i);
    }

    void clearPathBit(int i) {
        this.params[1] &= ~(1 << i);
    }

    /**
     * The frame is all eight neighbour bits, 0 to 255. Example: up, right and the up-right corner
     * (bits 0, 1 and 4) give 1 + 2 + 16 = 19.
     */
    static int pathFrame(int i) {
        return i & 0xFF;
    }

    static void relinkPaths() {
        for (int i = 0; i < Game.pathUnits.length; ++i) {
            Unit unit = Game.pathUnits[i];
            if (unit != null) {
                unit.linkPaths(true, false);
            }
        }
    }

    // Like linkFences, plus diagonal bits 4 to 7.
    void linkPaths(boolean flag, boolean flag2) {
        int tileCol = Board.tileCol(this.posX, this.posY);
        int tileRow = Board.tileRow(this.posX, this.posY);
        int width = this.template.get(13);
        int height = this.template.get(12);
        // Corner bits run clockwise from up-right: 4 up-right, 5 down-right, 6 down-left, 7
        // up-left. The neighbour gets the opposite corner: 4 pairs with 6, and 5 with 7.
        Unit[] units = new Unit[8];
        for (int i = 0; i < Game.pathUnits.length; ++i) {
            if (Game.pathUnits[i] != null && Game.pathUnits[i] != this) {
                Unit other = Game.pathUnits[i];
                int otherCol = Board.tileCol(other.posX, other.posY);
                int otherRow = Board.tileRow(other.posX, other.posY);
                if (tileCol == otherCol && tileRow - height == otherRow) {
                    units[0] = other;
                    if (flag) {
                        setPathBit(0);
                        other.setPathBit(2);
                    } else {
                        clearPathBit(0);
                        other.clearPathBit(2);
                    }
                } else if (tileCol == otherCol && tileRow + height == otherRow) {
                    units[2] = other;
                    if (flag) {
                        setPathBit(2);
                        other.setPathBit(0);
                    } else {
                        clearPathBit(2);
                        other.clearPathBit(0);
                    }
                } else if (tileRow == otherRow && tileCol - width == otherCol) {
                    units[3] = other;
                    if (flag) {
                        setPathBit(3);
                        other.setPathBit(1);
                    } else {
                        clearPathBit(3);
                        other.clearPathBit(1);
                    }
                } else if (tileRow == otherRow && tileCol + width == otherCol) {
                    units[1] = other;
                    if (flag) {
                        setPathBit(1);
                        other.setPathBit(3);
                    } else {
                        clearPathBit(1);
                        other.clearPathBit(3);
                    }
                } else if (tileCol + width == otherCol && tileRow - height == otherRow) {
                    units[4] = other;
                    if (flag) {
                        setPathBit(4);
                        other.setPathBit(6);
                    } else {
                        clearPathBit(4);
                        other.clearPathBit(6);
                    }
                } else if (tileCol + width == otherCol && tileRow + height == otherRow) {
                    units[5] = other;
                    if (flag) {
                        setPathBit(5);
                        other.setPathBit(7);
                    } else {
                        clearPathBit(5);
                        other.clearPathBit(7);
                    }
                } else if (tileCol - width == otherCol && tileRow + height == otherRow) {
                    units[6] = other;
                    if (flag) {
                        setPathBit(6);
                        other.setPathBit(4);
                    } else {
                        clearPathBit(6);
                        other.clearPathBit(4);
                    }
                } else if (tileCol - width == otherCol && tileRow - height == otherRow) {
                    units[7] = other;
                    if (flag) {
                        setPathBit(7);
                        other.setPathBit(5);
                    } else {
                        clearPathBit(7);
                        other.clearPathBit(5);
                    }
                }
            }
        }
        int low = pathFrame(this.params[1]);
        if (low > -1) {
            setFrameIndex(low);
            showInfo();
        }
        if (flag2) {
            if (units[0] != null) {
                units[0].setFrameIndex(pathFrame(units[0].params[1]));
                units[0].showInfo();
            }
            if (units[2] != null) {
                units[2].setFrameIndex(pathFrame(units[2].params[1]));
                units[2].showInfo();
            }
            if (units[1] != null) {
                units[1].setFrameIndex(pathFrame(units[1].params[1]));
                units[1].showInfo();
            }
            if (units[3] != null) {
                units[3].setFrameIndex(pathFrame(units[3].params[1]));
                units[3].showInfo();
            }
            if (units[4] != null) {
                units[4].setFrameIndex(pathFrame(units[4].params[1]));
                units[4].showInfo();
            }
            if (units[7] != null) {
                units[7].setFrameIndex(pathFrame(units[7].params[1]));
                units[7].showInfo();
            }
            if (units[5] != null) {
                units[5].setFrameIndex(pathFrame(units[5].params[1]));
                units[5].showInfo();
            }
            if (units[6] != null) {
                units[6].setFrameIndex(pathFrame(units[6].params[1]));
                units[6].showInfo();
            }
        }
    }

    void setWallBit(int i) {
        this.params[1] |= (1 << i);
    }

    void clearWallBit(int i) {
        this.params[1] &= ~(1 << i);
    }

    /**
     * Offset from the template's base frame (field 4). Example: base 40 with neighbours right and
     * left (bits 1 and 3) gives 50.
     */
    static int wallFrame(SpriteData spec, int i) {
        return spec.get(4) + (i & 0xF);
    }

    static void relinkWalls() {
        for (int i = 0; i < Game.wallUnits.length; ++i) {
            Unit unit = Game.wallUnits[i];
            if (unit != null) {
                unit.linkWalls(true, false);
            }
        }
    }

    void linkWalls(boolean flag, boolean flag2) {
        int tileCol = Board.tileCol(this.posX, this.posY);
        int tileRow = Board.tileRow(this.posX, this.posY);
        int width = this.template.get(13);
        int height = this.template.get(12);
        Unit[] units = new Unit[8];
        for (int i = 0; i < Game.wallUnits.length; ++i) {
            if (Game.wallUnits[i] != null && Game.wallUnits[i] != this) {
                // Walls join only walls with the very same template record.
                if (Game.wallUnits[i].template == this.template) {
                    Unit other = Game.wallUnits[i];
                    int otherCol = Board.tileCol(other.posX, other.posY);
                    int otherRow = Board.tileRow(other.posX, other.posY);
                    if (tileCol == otherCol && tileRow - height == otherRow) {
                        units[0] = other;
                        if (flag) {
                            setWallBit(0);
                            other.setWallBit(2);
                        } else {
                            clearWallBit(0);
                            other.clearWallBit(2);
                        }
                    } else if (tileCol == otherCol && tileRow + height == otherRow) {
                        units[2] = other;
                        if (flag) {
                            setWallBit(2);
                            other.setWallBit(0);
                        } else {
                            clearWallBit(2);
                            other.clearWallBit(0);
                        }
                    } else if (tileRow == otherRow && tileCol - width == otherCol) {
                        units[3] = other;
                        if (flag) {
                            setWallBit(3);
                            other.setWallBit(1);
                        } else {
                            clearWallBit(3);
                            other.clearWallBit(1);
                        }
                    } else if (tileRow == otherRow && tileCol + width == otherCol) {
                        units[1] = other;
                        if (flag) {
                            setWallBit(1);
                            other.setWallBit(3);
                        } else {
                            clearWallBit(1);
                            other.clearWallBit(3);
                        }
                    }
                }
            }
        }
        setFrameIndex(wallFrame(this.template, this.params[1]));
        showInfo();
        if (flag2) {
            if (units[0] != null) {
                units[0].setFrameIndex(wallFrame(units[0].template, units[0].params[1]));
                units[0].showInfo();
            }
            if (units[2] != null) {
                units[2].setFrameIndex(wallFrame(units[2].template, units[2].params[1]));
                units[2].showInfo();
            }
            if (units[1] != null) {
                units[1].setFrameIndex(wallFrame(units[1].template, units[1].params[1]));
                units[1].showInfo();
            }
            if (units[3] != null) {
                units[3].setFrameIndex(wallFrame(units[3].template, units[3].params[1]));
                units[3].showInfo();
            }
        }
    }

    void startDefaultEight() {
        startEightState(0);
    }

    /**
     * params[0] holds the recipe's record id in table 12, or -1 for none. Upkeep is applied when
     * visible and not counting down, and only if neither bit 1 nor bit 8 is set (mask 9), so a
     * frozen workshop never applies it.
     */
    void startEightState(int i) {
        this.params = new int[] { -1 };
        reloadFrames(true);
        setStateEight(i);
        if (!inCountdown() && isVisible2() && !hasFlag3(9)) {
            applyUpkeepEight();
            addFlag2(8);
        }
    }

    void setStateEight(int i) {
        setStateArg(i, -1);
    }

    /**
     * State 0 clears the recipe. State 1 with a recipe stores it and waits the recipe's field 22
     * minutes. State 2 with a recipe stores it. State 3 shows the busy frame. An arg of -1 leaves
     * params[0] as it was.
     */
    void setStateArg(int i, int arg) {
        this.timer = now();
        switch (i) {
            case 3: showBusyFrame(i); break;
            case 0: this.params[0] = -1; break;
            case 1:
                if (arg != -1) {
                    this.params[0] = arg;
                    this.timer = nowWith((long)(targetRecord().get(22) * 60000));
                    break;
                }
                break;
            case 2:
                if (arg != -1) {
                    this.params[0] = arg;
                    break;
                }
                break;
        }
        this.state = i;
        selectOverlayF(false);
    }

    /**
     * State 1 moves to state 2 when its timer passes, keeping the recipe. The upkeep check from
     * startEightState repeats every frame.
     */
    void tickEight(int flag) {
        switch (this.state) {
            case 1:
                if (now() >= this.timer) {
                    setStateArg(2, this.params[0]);
                    break;
                }
                break;
        }
        if (!inCountdown() && isVisible2() && !hasFlag3(9)) {
            applyUpkeepEight();
            addFlag2(8);
        }
    }

    void drawEight(boolean flag, int i, int i2) {
        drawBase(flag, i, i2);
    }

    /**
     * A stalled Session shows 15. Otherwise state 1 shows 13, state 3 shows 5, and state 2 shows
     * 10 for group 165 and 9 for others.
     */
    void selectOverlayF(boolean flag) {
        if (!flag && hasFlag3(1)) return;
        int i = -1;
        if (Session.isStalled()) {
            i = 15;
        } else {
            switch (this.state) {
                case 1: i = 13; break;
                case 3: i = 5; break;
                case 2: if (this.template.matchesGroup(165)) i = 10; else i = 9; break;
            }
        }
        setOverlay(i);
    }

    public boolean canInteractTypeEight() {
        return true;
    }

    /**
     * State 0 opens recipe dialog 12 for this building. State 1 away buys time. State 2 spawns the
     * recipe's item and returns to state 0. State 3 resumes the recipe.
     */
    public void tapEight() {
        switch (this.state) {
            case 0:
                Game.focusedObject = this;
                Board.setDialogMode(2);
                Board.showDialog(12);
                break;
            case 1: if (!Board.isHome()) tryBuy(); break;
            case 2:
                SpriteData spec = targetRecord();
                Actor.spawnRow(this, new int[] { Actor.idOf(spec) }, true);
                setStateEight(0);
                break;
            case 3: resumeEight(); break;
        }
    }

    /**
     * State 1 gives -2 at home and the balance check away. States 2 and 3 use the balance check.
     * Idle gives -3 on screen 9 and -1 elsewhere.
     */
    public int actionEight() {
        if (this.state == 1) {
            if (!Board.isHome()) {
                return fallbackAction();
            }
            return -2;
        } else if (this.state == 3) {
            return fallbackAction();
        } else if (this.state == 2) {
            return fallbackAction();
        } else if (Game.screen == 9) {
            return -3;
        } else {
            return -1;
        }
    }

    public int getIconC() {
        switch (this.state) {
            case 1:
                if (!Board.isHome()) {
                    return 2;
                }
                break;
            case 3: return 56;
            case 2: return 63;
            case 0: return 62;
        }
        return 0;
    }

    /**
     * The recipe record (table 12, id params[0]) of a type 8 building. It is null for other types
     * or when no recipe is set.
     */
    SpriteData targetRecord() {
        if (this.type == 8 && this.params != null && this.params[0] >= 0) {
            return Game.lookup(12, this.params[0]);
        }
        return null;
    }

    void finishEight() {
        setStateEight(3);
    }

    void resumeEight() {
        if (this.params[0] != -1) {
            setStateArg(1, this.params[0]);
        } else {
            setStateEight(0);
        }
    }

    void applyUpkeepEight() {
        GameState.adjustStat(1, -this.template.get(22));
    }

    void revertUpkeepEight() {
        int cost = this.template.get(22);
        GameState.adjustStat(1, cost);
        Actor.createEffect(this.posX, this.posY + 10, 18448, cost, Engine.fontIndex(0), 0, 3, 0, -30, 3);
    }

    void showLossEight() {
        Game.bonusActive = false;
        int cost = this.template.get(22);
        Actor.createEffect(this.posX, this.posY + 10, 18449, cost, Engine.fontIndex(0), 0, 3, 0, -30, 3);
    }

    void startDefaultThirteen() {
        startThirteenState(0);
    }

    void startThirteenState(int i) {
        reloadFrames(true);
        setStateThirteen(i);
        if (!hasFlag3(1)) {
        }
    }

    /**
     * applyStateThirteen runs before the new state is stored. The overlay is always recomputed,
     * even while frozen.
     */
    void setStateThirteen(int i) {
        applyStateThirteen(i);
        this.state = i;
        selectOverlayG(true);
    }

    /**
     * Re-applies the current state every frame, so the bonus follows canInteract2 as the building
     * becomes ready or leaves home.
     */
    void tickThirteen(int i) {
        applyStateThirteen(this.state);
    }

    /**
     * State 1 withdraws a counted bonus (bit 8) and shows the busy frame. State 0 adds the bonus
     * once, when not frozen, not counting down and ready at home.
     */
    void applyStateThirteen(int i) {
        switch (i) {
            case 1: if (canInteract2() && hasFlag3(8)) {
                revertBonusThirteen();
                clearFlag2(8);
            } showBusyFrame(i); break;
            case 0: if (!hasFlag3(1) && !inCountdown() && canInteract2() && !hasFlag3(8)) {
                applyBonusThirteen();
                addFlag2(8);
            } break;
        }
    }

    void drawThirteen(boolean flag, int i, int i2) {
        drawBase(flag, i, i2);
    }

    void selectOverlayG(boolean flag) {
        if (!flag && hasFlag3(1)) return;
        int i = -1;
        switch (this.state) {
            case 1: i = 5; break;
        }
        setOverlay(i);
    }

    public boolean canInteractTypeThirteen() {
        return true;
    }

    public int actionD() {
        switch (this.state) {
            case 1: return fallbackAction();
        }
        return -3;
    }

    public int getIconD() {
        switch (this.state) {
            case 1: return 56;
        }
        return 0;
    }

    /**
     * Only the waiting state 1 reacts, returning to state 0.
     */
    public void tapThirteen() {
        switch (this.state) {
            case 1: resetThirteen(); break;
        }
    }

    void finishThirteen() {
        setStateThirteen(1);
    }

    void resetThirteen() {
        setStateThirteen(0);
    }

    /**
     * Adds field 23 to the bonus that field 22 names; revertBonusThirteen subtracts the same
     * amount.
     */
    void applyBonusThirteen() {
        GameState.adjustBonus(this.template.get(22), this.template.get(23));
    }

    void revertBonusThirteen() {
        GameState.adjustBonus(this.template.get(22), -this.template.get(23));
    }

    // ---- worldB: what the map, the menus and the walkers ask of a building ----

    // the map's buildings: at most this many (Game.units, places given by Engine.register)
    static final int MAX_UNITS = 512;

    // what a walker applied to the building (GameLogic2.assignUnitToTarget): [1] the group of the item, -1 none
    int[] attrs = {-1, -1};

    // A map's buildings are about to be created (GameController.loadStage): none stands, none is counted.
    static void resetAll() {
        // The kind counters must exist before any unit is constructed, because addKindCount writes
        // into them.
        resetTallies();
        resetKindCounts();
        Game.units = new Unit[MAX_UNITS];
    }

    // The state the buildings of a map share starts over.
    static void resetTemplates() {
        // Dropping neighbours leaves no unit from the previous map reachable through it.
        neighbours = null;
        refunded = false;
        awayFlag = false;
        drawing = false;
    }

    // The map's buildings are all created: each enters its state, the roads, fences and walls join their
    // neighbours (linkAll), and in the town each building looks round for its neighbours (placeAll).
    static void initAll() {
        for (int i = 0; i < Game.units.length; i++) {
            if (Game.units[i] != null) {
                Game.units[i].onEnterState();
            }
        }
    }

    /**
     * Each piece's own pass sees all its neighbours, so its frame is complete without redrawing
     * them.
     */
    static void linkAll() {
        relinkFences();
        relinkPaths();
        relinkWalls();
    }

    static void placeAll() {
        for (int i = 0; i < Game.units.length; i++) {
            if (Game.units[i] != null) {
                Game.units[i].refreshAll();
            }
        }
    }

    // The building is no more the one the player works on (GameLogic.changeScreen): its placement marks go,
    // it takes its own icon again and, with `redraw`, is drawn anew; unless `keep` it loses the focus.
    void deselect(boolean redraw, boolean keep) {
        // Mask 6 removes both placement bits, 2 and 4.
        clearFlag2(6);
        setMoveMode(pickIcon());
        if (!keep && Game.focusedObject == this) {
            Game.focusedObject = null;
        }
        if (redraw) {
            showInfo();
        }
    }

    // The walker's action on the building was dropped (QuestManager.disposeSprite): the building is free
    // again and the action's marker goes.
    void dispose() {
        this.owner = null;
        Actor.freeSlot(this.slotIndex);
        this.slotIndex = -1;
    }

    // a walker carries out an action on the building
    boolean isWorking() {
        return this.owner != null;
    }

    // the walker drops the action it carries out on the building
    void stopWork() {
        MobileEntity entity = Town.ownerOf(this.owner);
        if (entity != null) {
            entity.removeAction(this.owner);
        }
        this.owner = null;
    }

    // The building is lifted to be moved (QuestManager.resumeSprite): its clock stops and its overlay goes.
    void suspend() {
        // An earlier freeze start is kept, so lifting the building twice does not lose time.
        if (this.pauseStart == 0L) {
            this.pauseStart = now();
        }
        setOverlay(-1);
    }

    // It stands again (QuestManager.restartSprite, moveSprite; World.deselect): its clock goes on from where
    // it stopped and it shows its state.
    void resume() {
        // Example: frozen at 10,000 and resumed at 25,000, a timer due at 40,000 moves to 55,000.
        if (this.pauseStart != 0L) {
            this.timer += now() - this.pauseStart;
            this.pauseStart = 0L;
        }
        refresh(true);
    }

    void setAttr(int index, int value) {
        this.attrs[index] = value;
    }

    int getLinkedIndex() {
        return this.attrs[1];
    }

    // the construction is over (no stage waits for goods, no build timer runs)
    boolean isBuilt() {
        return !inCountdown() && this.state != 13000;
    }

    // roads, fences and walls are laid one after the other: another of the same can follow this one
    boolean hasNext() {
        return this.template.matchesGroup(167) || this.template.matchesGroup(175) || this.template.matchesAnyGroup(Unit.overlayCodes);
    }

    // the building, built and idle, can be sold back for its price (GameController.drawPriceTags)
    boolean isForSale() {
        return isBuilt() && !isBusy() && priceOf() > 0;
    }

    // a working building the town's disasters may break (GameController.killRandomUnits: finishTask puts it
    // in its waiting state until it is repaired, resumeState)
    boolean isEligible() {
        return isReady() && (this.type == 0 || this.type == 1 || this.type == 8 || this.type == 13);
    }

    // the next level's template (template link 3), null at the top level
    SpriteData getUpgradeDef() {
        if (GameState.isMaxLevel(this.template)) {
            return null;
        }
        return Game.lookup(this.template.type, this.template.getAt(3));
    }

    // The upgrade is bought (the building panel's upgrade button): its cost is paid in balance 1, the building
    // takes the next level's template and its upgrade timer starts; refused (false) at the top level or when
    // short. A saved upgrade comes back unpaid through advance(13002).
    boolean upgrade(boolean refresh) {
        SpriteData next = getUpgradeDef();
        // The payment is attempted only when a next level exists. A false result leaves the
        // template unchanged.
        if (next == null || !QuestFlow.addResource(1, -next.get(21))) {
            return false;
        }
        // Only the template changes. type, kind3 and the tallies keep the values set at
        // construction.
        this.template = next;
        GameState.beginUpgrade(this, refresh);
        return true;
    }

    // what the upgrade costs: the next level's build price (template field 21, paid in balance 1)
    int getUpgradeCost() {
        SpriteData next = getUpgradeDef();
        return next == null ? 0 : next.get(21);
    }

    // the building's level in its upgrade chain, 1 the first: the templates whose link 3 leads to this one
    int getUpgradeLevel() {
        // Walks the chain backwards by looking for a template whose link 3 names the current
        // group. Example: with A → B → C, starting at C it finds B (level 2), then A (level 3),
        // and stops when nothing links to A. Capping the level at the template count ends a chain
        // that loops.
        SpriteData[] all = QuestFlow.getTemplates(this.template.type);
        int level = 1;
        int id = this.template.group;
        boolean found = true;
        while (found && all != null && level <= all.length) {
            found = false;
            for (int i = 0; i < all.length; i++) {
                if (all[i] != null && all[i].getDataSize() >= 4 && all[i].getAt(3) == id) {
                    id = all[i].group;
                    level++;
                    found = true;
                    break;
                }
            }
        }
        return level;
    }

    // the animation the building plays while idle (template field 5), -1 none
    int idleAnimation() {
        return buildFrameSet(this.type, this.template)[3];
    }

    /**
     * A value of -1 or below leaves the current sprite as it is.
     */
    void setAnimation(int anim) {
        if (anim > -1) {
            attachAnim(this.spriteIndex, anim, -1, true);
        }
    }

    // An animation of the effects sheet plays once over the building (the placing dust, GameController).
    void playAnim(int anim) {
        // Nothing plays while the effects sheet is not loaded.
        if (Game.effectSprite != null) {
            GameLogic.addEffect(new Effect(this.posX, this.posY, Game.effectSprite, anim, 0, 1));
        }
    }

    // The recipe a workshop (type 8) makes: it starts making it, or with null stops (MenuRenderer).
    void setRecipe(SpriteData recipe) {
        // The recipe's group becomes params[0], the id that targetRecord looks up in table 12.
        if (recipe == null) {
            setStateEight(0);
        } else {
            setStateArg(1, recipe.group);
        }
    }
}
