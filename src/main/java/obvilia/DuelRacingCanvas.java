package obvilia;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DuelRacingCanvas extends FullCanvas implements Runnable {
  /**
   * Cycles 0 to 3, one step per tick; drawCrash uses it as the quarter-turn rotation of the
   * tumbling car.
   */
  private int frameTick = 0;
  /**
   * Bottom edge of the crashing car on screen. crashStep moves it up while crashTick is positive
   * and down once crashTick goes negative, so the car rises and falls back.
   */
  private int dropY = 0;
  /**
   * Per-tick vertical step of the crash arc. It is decremented before use, so it gives the arc
   * both its lift and its fall.
   */
  private int crashTick = 0;
  /**
   * Sideways push added to lateral on each crash step: +4 when the car left the road on the left,
   * -4 otherwise.
   */
  private int fallAccel = 0;
  private boolean tallScreen = false;
  /**
   * Race screen that resumeGame restarts after a pause: 4 for the countdown, 5 for free racing, 16
   * for a duel.
   */
  private int resumeScreen = 0;
  /**
   * Set by hideNotify and cleared by showNotify. While set, run() skips tick(), so the game does
   * not advance.
   */
  private boolean hidden = false;
  /**
   * Number of selectable levels per part, in partNames order. Tune-up clamps tuneLevels[part] to
   * 0..partLevels[part]-1, which keeps the level inside the price rows that loadCar builds (two
   * prices for muffler, wing and brake, three for engine).
   */
  public static final int[] partLevels = {2, 2, 3, 2};
  public static final String[] garageItems = {"Start", "Tune up", "Buy new car"};
  public static final String[] partNames = {"Muffler", "Wing", "Engine", "Brake"};
  public static final String[] statNames = {"Accel", "Max spd", "Turning", "Brake"};
  private int resultPage = 0;
  private DuelRacingMIDlet midlet;
  private Display display;
  private SoundPlayer sound;
  private BitmapFont font;
  private Image carImage;
  private Image[] rivalImages;
  private Image bgImage;
  private Image lampImage;
  private Image gaugeImage;
  private Image meterNumImage;
  private Image battleNumImage;
  private Image smokeImage;
  private Image tunnelImage;
  private Image readyImage;
  private Image playerFrontImage;
  private Image baseFrontImage;
  private Image topbarImage;
  private Image menuImage;
  private Image mapImage;
  private Image splashImage;
  private Image logoImage;
  private Image energyImage;
  private Image trackbarImage;
  private Image arrowsImage;
  private Image partsImage;
  private Image windowsImage;
  private Image dialogImage;
  private Image portraitImage;
  private Image[] teamLogos;
  private Image nameImage;
  private Image headlightImage;
  private Image curveImage;
  private Image nextCarImage;
  private Image wingsImage;
  public boolean soundOn = true;
  public boolean vibrationOn = true;
  private boolean fenceOn = true;
  /**
   * Held-key flags. keyPressed sets them and keyReleased clears them, and updatePlayer reads them
   * once per tick. Steering also counts as throttle in updatePlayer.
   */
  private boolean steerLeft = false;
  private boolean steerRight = false;
  private boolean accelHeld = false;
  private boolean brakeHeld = false;
  /**
   * Set by keyReleased once no driving key is held, and cleared by pressing accelerate. While it
   * is set, updatePlayer applies coasting drag.
   */
  private boolean idle = false;
  /**
   * True while key 0 is held during a race. The player car draws flashing headlights while it is
   * set.
   */
  private boolean challenging = false;
  private boolean smokeFlip = false;
  private boolean raceStarted = false;
  private boolean canScrollUp = false;
  private boolean canScrollDown = false;
  private byte stage = 0;
  /**
   * Counts race ticks and stops at 89985, so it cannot overflow.
   */
  private int timer = 0;
  private int lastKey = 0;
  /**
   * Only element 0 of this array and of roadColorsB is read. drawRoad alternates between the two
   * per row, using (stripePhase + row) parity, to draw the moving stripes.
   */
  private static final int[] roadColorsA = {-10320472, -865349, -3354477};
  private static final int[] roadColorsB = {-8809048, -2704957, -4605038};
  /**
   * Element 0 is the sky fill, and elements 1 and 2 are the ends of the ground gradient.
   */
  private final int[] sceneryColors = {-14338189, -12687479, -9989998};
  /**
   * Player's sideways offset from the road centre. updatePlayer clamps it to ±80, and at more than
   * ±70 it brakes the car or, above speed 1300, crashes it.
   */
  private int lateral = 0;
  /**
   * Player heading in the same units as roadCurve. The difference steerPos - roadCurve is how far
   * the car points off the road direction: it drives lateral drift and shifts the drawn road the
   * other way. Steering keys keep it within ±30 of roadCurve.
   */
  private int steerPos = 0;
  /**
   * Running sum of roadCurves over the steps passed. A curve therefore raises or lowers it every
   * step, and the player has to steer steerPos after it.
   */
  private int roadCurve = 0;
  /**
   * Sprite pose: 0 straight, 1 or 2 turning left (first tick or held), 3 or 4 turning right. Poses
   * below 3 index activeCar.frames directly, and 3 and 4 reuse frames 1 and 2 mirrored.
   */
  private byte steerState = 0;
  /**
   * Player's step index on the track, 0..trackLength-1. The player is drawn on step roadPos + 1,
   * which is why gaps and collisions compare against roadPos + 1.
   */
  private int roadPos = 0;
  /**
   * Thousandths of a step toward the next roadPos. Each tick adds speed, and each full 1000 moves
   * roadPos on by one.
   */
  private int progressFrac = 0;
  /**
   * Player speed in thousandths of a step per tick. Capped by maxSpeeds at the current top-speed
   * level, and not allowed below 0.
   */
  private int speed = 0;
  /**
   * Values 0 to 2 mean the player drives base-car variant carLevel, whose sprite sheet is record
   * carRecordIds[carLevel]. Values above 2 mean the player's own car in record 5.
   */
  private int carLevel = 0;
  private byte menuIndex = 0;
  /**
   * Curvature per track step, filled by buildRoad from the straight and curve pairs. Values run
   * from -2 to 2, and the sign gives the direction.
   */
  private byte[] roadCurves;
  /**
   * Height change per track step, set by buildRoad only where a hill pattern applies and 0
   * elsewhere.
   */
  private byte[] roadHills;
  private byte lap = 1;
  /**
   * Number of steps in the lap. Every track index wraps modulo this value.
   */
  private int trackLength = 0;
  /**
   * Curve about to begin, from -2 to 2, where ±2 marks a sharp curve. Set by updatePlayer ten
   * steps ahead of the curve.
   */
  private byte curveSign = 0;
  /**
   * Zero means no sign. drawRaceHud shows the sign while the value is 1 to 14 and counts it up
   * once per paint, so a sign stays for 14 painted frames.
   */
  private int curveSignTimer = 0;
  /**
   * Indexed by the acceleration level 0 to 9. Dividing by (speed + 100) makes the gain per tick
   * shrink as speed rises.
   */
  private final int[] engineForce = {3600, 3800, 4200, 5000, 6000, 7600, 9000, 10600, 11800, 13000};
  /**
   * Indexed by the top-speed level 0 to 9. These are the caps on speed, and updatePlayer also uses
   * the same entry as the stripe period in subDist.
   */
  private final int[] maxSpeeds = {1300, 1380, 1440, 1520, 1600, 1680, 1760, 1840, 1940, 2000};
  private int carCount = 3;
  /**
   * Parallel per-car arrays of length carCount, created in initRaceCars. Index i is one rival car,
   * and its sprite sheet is rivalImages[carImageIndex[i]].
   */
  private byte[] carImageIndex;
  private byte[] carFrame;
  /**
   * Step index and speed of each rival, in the same units as roadPos and speed.
   */
  private int[] carPos;
  private int[] carSpeed;
  private int[] carMaxSpeed;
  /**
   * Speed that updateCars steers each rival toward, computed fresh each tick by computeCarTarget.
   */
  private int[] carTargetSpeed;
  private int[] carSpare;
  private int[] carAccel;
  /**
   * Lane position in which -100 is the left road edge and +100 the right edge, since drawRoad maps
   * lane to (lane + 100) / 200 of the road width. Values beyond ±100 put the car off the tarmac.
   */
  private int[] carLane;
  /**
   * Screen x of each rival, written by drawRoad. updatePlayer and pickOpponent read it, so
   * collision and challenge tests use the position from the last paint.
   */
  private int[] carScreenX;
  /**
   * Thousandths of a step toward each rival's next carPos, which works like progressFrac for the
   * player.
   */
  private int[] carFrac;
  /**
   * Alternating entry and exit step indices of the tunnels, written by buildRoad. drawRoad reads
   * them in pairs (mark, mark + 1).
   */
  private int[] tunnelMarks;
  private byte raceStep = 0;
  /**
   * Ticks since the current screen set it to 0. Used for splash, dialog and download timeouts, for
   * blinking, and for the 'Press 0' hint.
   */
  private int stateTicks = 0;
  /**
   * Zero means idle. pickOpponent sets it to 1, tick counts it up, and once it passes 12 (about
   * one second) the rival dialog opens.
   */
  private int challengeTimer = 0;
  private RecordStorage records;
  private final String[] menuItems = {"Start Game", "Download", "Settings", "Record", "Instructions", "About", "Exit Game"};
  private final String[] pauseItems = {"Resume", "Settings", "Find Opponent", "Back to Title"};
  private final String[] opponentNames = {"Katy", "Joy", "LanGE"};
  private int scrollY = 0;
  private int textFlags = 0;
  private int settingsIndex = 0;
  private int pauseIndex = 0;
  private int settingsReturn = 0;
  /**
   * Record ids of the three rival car sprite sheets. Index carLevel also selects the base-car
   * sheet when carLevel is 0 to 2.
   */
  private static final byte[] carRecordIds = {7, 8, 9};
  /**
   * Screen state dispatched by tick, paint and keyPressed: 0 splash, 2 buy car, 3 start-point map,
   * 4 duel countdown, 5 free race, 8 pause, 9 title menu, 10 help, 11 about, 12 settings, 13
   * record, 16 duel, 17 garage, 18 tune-up, 19 rival dialog, 20 result, 21 team select, 22
   * download confirm, 23 overwrite confirm, 24 and 28 downloading, 25 download done, 26 connection
   * failed, 27 coming soon, 29 crash, 30 buy part.
   */
  private int screen = 0;
  /**
   * Screen that was active when crash() ran. tick case 29 uses it to continue the duel during the
   * animation and to pick which screen to return to.
   */
  private int crashReturn = 0;
  private int pauseReturn = 0;
  /**
   * Duel health, from 1000 down to 0. updateFight drains whoever is behind, and the duel ends when
   * either value reaches 0.
   */
  private int myHealth = 0;
  private int rivalHealth = 0;
  private int opponentIndex = 0;
  /**
   * Chosen start point 0 to 3 (shown as A to D). Starting the race puts roadPos at that quarter of
   * the lap.
   */
  private int startPoint = 0;
  /**
   * Map scroll centre. updateMapOffset eases it toward the selected start point's coordinates, and
   * drawMap centres its viewport on it.
   */
  private int mapX = 0;
  private int mapY = 0;
  private int garageIndex = 0;
  private int partIndex = 0;
  private int partScroll = 0;
  /**
   * Level previewed on the tune-up screen for each part. It is copied from installedLevels
   * whenever the cursor changes part or the screen opens, so an unbought preview is discarded.
   */
  private int[] tuneLevels = new int[4];
  /**
   * True while the buy-car Yes/No box is open. In that mode left and right toggle confirmYes
   * instead of changing the car.
   */
  private boolean confirmMode = false;
  private int confirmScroll = 0;
  private boolean confirmYes = false;
  /**
   * dialogStarted turns true after the first paint of the rival dialog, and dialogDone turns true
   * once its text has nothing left below. keyPressed case 19 needs both before a key moves on to
   * the race.
   */
  private boolean dialogStarted = false;
  private boolean dialogDone = false;
  private int dialogSkips = 0;
  private int dialogScroll = 0;
  /**
   * Duel length in ticks. At 12 ticks per second, the 708-tick limit in tick is 59 seconds.
   */
  private int raceTicks = 0;
  private int totalDistance = 0;
  private int bonusPts = 0;
  private int money = 0;
  /**
   * Money figure shown on screen. tick moves it toward money a few points per frame, so changes
   * count up or down visibly.
   */
  private int moneyShown = 0;
  private int teamCount = 0;
  private int teamIndex = 0;
  /**
   * Cursor on the team screen, 0..teamCount. The extra value teamCount is the 'check for new team'
   * slot.
   */
  private int selectedTeam = 0;
  private int shopIndex = 0;
  /**
   * playerCar is the car kept in record 2 and baseCar the base car in record 3. activeCar is
   * whichever of the two the player drives, and its stats and frames feed physics and drawing.
   */
  private CarConfig playerCar = null;
  private CarConfig baseCar = null;
  private CarConfig activeCar = null;
  /**
   * Installed level per part (muffler, wing, engine, brake). applyPart adds it to the car stats,
   * and a level of 1 on muffler or wing draws that part on the sprite.
   */
  private int[] installedLevels = null;
  private String[][] teamPlayers = null;
  private String[] teamLabels = null;
  /**
   * defeated[team][player] records which of a team's three drivers the player has beaten. It
   * decides locks, boss access and the marks on the team screen.
   */
  private boolean[][] defeated = null;
  private int shopCount = 0;
  /**
   * Toggled once per paint by the car and buy-part drawers, which makes headlights and previewed
   * stat blocks blink.
   */
  private boolean flicker = false;
  /**
   * Set by drawRoad to 48 - baseX, the road's horizontal offset from screen centre. updateCars
   * moves cars that drop behind to the side given by its sign.
   */
  private int camOffset = 0;
  private int introTicks = 0;
  public int downloadState = 0;
  public int downloadProgress = 0;
  /**
   * Distance accumulated toward the next stripe flip. Each time it reaches maxSpeeds at the
   * current level, stripePhase toggles, so the stripes scroll in step with speed.
   */
  private int subDist = 0;
  private int stripePhase = 0;
  private int dialogVariant = 0;
  private boolean timeOver = false;
  private int newTeamCount = 0;
  /**
   * Number of ticks during which keyPressed ignores input. Most screen changes set it to 2 so a
   * held key does not also act on the new screen; tick lowers it by one per tick down to 0.
   */
  private int inputLock = 0;
  /**
   * Steps to the nearest rival ahead, shown as 'Nm' during free racing.
   */
  private int distanceLeft = 0;
  private int winCount = 0;
  private int loseCount = 0;
  private int totalMeters = 0;
  private int savedCarLevel = 0;
  /**
   * Source rectangles (x, y, width, height) inside the sprite sheets named in their field names.
   * GraphicsUtil.drawRegion copies such a rectangle to the screen.
   */
  private static final Region backdropRegion = new Region(0, 0, 120, 70);
  private final Region[] smokeRegions = {new Region(0, 0, 13, 5), new Region(13, 0, 16, 5)};
  private static final Region timerBarRegion = new Region(0, 8, 95, 9);
  private static final Region splashRegion = new Region(0, 0, 92, 36);
  private static final Region logoRegion = new Region(0, 0, 77, 31);
  private final Region[] lampRegions = {new Region(25, 6, 15, 25), new Region(0, 0, 24, 42)};
  private static final Region tunnelRegion = new Region(2, 1, 41, 18);
  private static final Region headlightRegion = new Region(0, 0, 16, 17);
  private final Region[] curveSignRegions = {new Region(0, 0, 15, 15), new Region(16, 0, 15, 15)};
  private static final Region gaugeRegion = new Region(9, 17, 13, 11);
  private static final Region dialogBoxRegion = new Region(0, 0, 94, 41);
  private final Region[] portraitRegions = {new Region(0, 0, 30, 29), new Region(30, 0, 30, 29), new Region(60, 0, 30, 29)};
  /**
   * Countdown frames. drawCountdown shows index 5 first, then 3, 2 and 1, and index 4 after 48
   * ticks.
   */
  private final Region[] countdownRegions = {new Region(78, 21, 16, 8), new Region(0, 0, 15, 14), new Region(17, 0, 18, 14),
      new Region(39, 0, 18, 14), new Region(61, 0, 38, 14), new Region(0, 17, 75, 14)};
  private static final Region energyHeaderRegion = new Region(30, 0, 16, 8);
  private final Region[] healthBarRegions = {new Region(0, 0, 30, 7), new Region(2, 7, 27, 3)};
  private static final Region trackbarRegion = new Region(0, 4, 81, 4);
  private final Region[] trackMarkerRegions = {new Region(83, 1, 7, 6), new Region(82, 7, 14, 6)};
  public static final Region nextCarRegion = new Region(0, 0, 104, 7);
  /**
   * Bar pieces in the topbar sheet: 0 header, 1 and 2 panels, 3 an empty region, 4 footer. Many
   * layouts measure their positions from these heights.
   */
  private final Region[] barRegions = {new Region(0, 0, 96, 10), new Region(0, 10, 81, 10), new Region(0, 21, 70, 9),
      new Region(0, 0, 0, 0), new Region(0, 30, 96, 10)};
  private final Region[] mapBarRegions = {new Region(0, 51, 128, 12), new Region(0, 63, 128, 12), new Region(0, 75, 128, 12)};
  private static final Region mapRegion = new Region(0, 0, 127, 87);
  private final Region[] sideArrowRegions = {new Region(32, 9, 8, 11), new Region(40, 9, 8, 11)};
  private final Region[] scrollArrowRegions = {new Region(31, 2, 8, 5), new Region(40, 2, 8, 5)};
  private static final Region selectArrowRegion = new Region(17, 21, 7, 9);
  private final Region[] mapPointRegions = {new Region(31, 23, 7, 7), new Region(40, 24, 7, 7)};
  private final Region[] statBlockRegions = {new Region(1, 21, 7, 9), new Region(7, 21, 7, 9)};
  private final Region[] partIconRegions = {new Region(0, 0, 16, 16), new Region(16, 0, 16, 16), new Region(32, 0, 16, 16),
      new Region(48, 0, 16, 16)};
  private final Region[] partLevelRegions = {new Region(0, 17, 19, 7), new Region(19, 17, 19, 17), new Region(38, 17, 19, 17)};
  private static final Region partCursorRegion = new Region(64, 0, 18, 18);
  private final Region[] levelCursorRegions = {new Region(82, 0, 2, 7), new Region(85, 0, 2, 7)};
  private static final Region confirmBoxRegion = new Region(0, 0, 96, 54);
  private static final Region progressBoxRegion = new Region(0, 55, 93, 50);
  private static final Region logoBoxRegion = new Region(0, 0, 32, 23);
  private final Region[] defeatedMarkRegions = {new Region(64, 14, 9, 9), new Region(74, 14, 9, 9)};
  /**
   * Indexed [wingType][pose], where the pose is 0 straight, 1 turning or 2 sharp turning, matching
   * activeCar.frames 0 to 2.
   */
  private final Region[][] wingRegions = {{new Region(0, 0, 31, 6), new Region(35, 0, 31, 6), new Region(72, 0, 27, 6)},
      {new Region(4, 10, 16, 4), new Region(23, 10, 16, 4), new Region(40, 10, 15, 4)},
      {new Region(2, 16, 24, 3), new Region(28, 16, 19, 3), new Region(49, 16, 19, 3)}};
  private static final Region mufflerRegion = new Region(60, 11, 4, 2);

  /**
   * Sets up a fresh game: one team of the three built-in opponents, the player's own car in
   * playerCar, the V6 as baseCar, no parts and 200 money. These values are kept unless
   * loadSavedState can read stored ones over them.
   */
  private void initDefaults() {
    teamCount = 1;
    teamIndex = 0;
    // carLevel 3 (above 2) means the player starts in playerCar, with its sprite sheet in record
    // 5.
    carLevel = 3;
    savedCarLevel = 3;
    teamLabels = new String[]{"11 RE"};
    playerCar = new CarConfig();
    playerCar.name = teamLabels[0];
    playerCar.stats = new int[]{2, 2, 2, 1};
    playerCar.price = 1200;
    // The third price of muffler, wing and brake is 0 because those parts have only two levels
    // (partLevels). saveCar writes only two prices for them.
    int[] mufflerPrices = {130, 300, 0};
    int[] wingPrices = {140, 300, 0};
    int[] enginePrices = {100, 450, 650};
    int[] brakePrices = {100, 150, 0};
    playerCar.partPrices = new int[4][3];
    playerCar.partPrices[0] = mufflerPrices;
    playerCar.partPrices[1] = wingPrices;
    playerCar.partPrices[2] = enginePrices;
    playerCar.partPrices[3] = brakePrices;
    playerCar.wingType = 2;
    // Offsets of the wing and muffler overlays, one for each of the three poses, measured from
    // each frame's origin in the sprite sheet.
    playerCar.wingX = new int[]{-1, 34, 34};
    playerCar.wingY = new int[]{3, 3, 3};
    playerCar.mufflerType = 0;
    playerCar.mufflerX = new int[]{7, 39, 39};
    playerCar.mufflerY = new int[]{13, 13, 13};
    // Six frames: 0 to 2 are the player poses (straight, turning, turning), and 3 to 5 are smaller
    // sprites.
    playerCar.frames = new Region[]{new Region(0, 0, 22, 16), new Region(23, 0, 30, 16), new Region(23, 0, 30, 16),
        new Region(56, 8, 12, 8), new Region(56, 8, 12, 8), new Region(56, 8, 12, 8)};
    baseCar = createV6Car();
    defeated = new boolean[][]{{false, false, false}};
    installedLevels = new int[]{0, 0, 0, 0};
    teamPlayers = new String[1][];
    teamPlayers[0] = opponentNames;
    money = 200;
  }

  /**
   * Builds the built-in base car. restoreDefaultTeam uses it again to reset record 3, so its field
   * layout has to match what saveCar writes and loadCar reads.
   */
  private CarConfig createV6Car() {
    CarConfig carConfig = new CarConfig();
    carConfig.name = "V6";
    carConfig.stats = new int[]{3, 3, 2, 1};
    carConfig.price = 1250;
    int[] mufflerPrices = {230, 400, 0};
    int[] wingPrices = {240, 410, 0};
    int[] enginePrices = {530, 770, 1200};
    int[] brakePrices = {100, 150, 0};
    carConfig.partPrices = new int[4][3];
    carConfig.partPrices[0] = mufflerPrices;
    carConfig.partPrices[1] = wingPrices;
    carConfig.partPrices[2] = enginePrices;
    carConfig.partPrices[3] = brakePrices;
    carConfig.wingType = 1;
    carConfig.wingX = new int[]{2, 37, 37};
    carConfig.wingY = new int[]{3, 3, 3};
    carConfig.mufflerType = 0;
    carConfig.mufflerX = new int[]{6, 39, 39};
    carConfig.mufflerY = new int[]{12, 12, 12};
    carConfig.frames = new Region[]{new Region(0, 0, 20, 15), new Region(22, 0, 29, 15), new Region(22, 0, 29, 15),
        new Region(53, 7, 11, 8), new Region(53, 7, 11, 8), new Region(53, 7, 11, 8)};
    return carConfig;
  }

  /**
   * Order matters here: initDefaults fills every field, createSaveData writes those defaults only
   * when the store has no records, and loadSavedState then overwrites them from the store. If
   * loading throws, the defaults stay in place. The game thread starts last, once the splash is
   * loaded.
   */
  DuelRacingCanvas(DuelRacingMIDlet midlet, Display display) {
    this.midlet = midlet;
    this.display = display;
    // This branch only ever assigns false, so tallScreen stays at its initial false.
    if (getHeight() != 128) {
      tallScreen = false;
    }
    sound = new SoundPlayer();
    records = new RecordStorage("N30_EN_EURORACING");
    initDefaults();
    if (records.getRecordCount() == 0) {
      createSaveData();
    }
    try {
      loadSavedState();
    } catch (Exception e) {
    }
    openSplash();
    new Thread(this).start();
  }

  /**
   * Reads back settings, both cars and installed parts, then picks activeCar with the same
   * carLevel rule used elsewhere (0 to 2 base car, otherwise the player's car).
   */
  private void loadSavedState() {
    loadSettings();
    playerCar = loadCar(2);
    baseCar = loadCar(3);
    loadInstalledParts();
    if (carLevel < 3) {
      activeCar = baseCar;
    } else {
      activeCar = playerCar;
    }
  }

  /**
   * Record layout: 1 settings, 2 player car, 3 base car, 4 installed parts, 5 player sprite sheet,
   * 6 player front view, 7 to 9 rival sheets, 10 base-car front view, 11 rival portraits. Team
   * logos for downloaded teams go in record 12 and up.
   */
  private void createSaveData() {
    saveSettings();
    saveCar(playerCar, 2);
    saveCar(baseCar, 3);
    saveInstalledParts();
    records.writeBytes(readChickenImage(), 5);
    records.writeBytes(readPlayerFrontImage(), 6);
    for (int i = 0; i < 3; i++) {
      records.writeBytes(readRivalCarImage(i), carRecordIds[i]);
    }
    records.writeBytes(readBaseFrontImage(), 10);
    records.writeBytes(readRivalPortraits(), 11);
  }

  /**
   * Reads the four part levels from record 4. Exactly four tokens are consumed, so the '*' padding
   * after the last '/' is never parsed.
   */
  private void loadInstalledParts() {
    Enumeration tokens = GraphicsUtil.split(records.readString(4), '/');
    installedLevels = new int[4];
    installedLevels[0] = nextInt(tokens);
    installedLevels[1] = nextInt(tokens);
    installedLevels[2] = nextInt(tokens);
    installedLevels[3] = nextInt(tokens);
  }

  /**
   * Parses record 1 in exactly the field order saveSettings writes. teamCount, read part way
   * through, sets how many name and defeated rows follow, so a count that does not match the
   * record makes nextElement or parseInt throw.
   */
  private void loadSettings() {
    Enumeration tokens = GraphicsUtil.split(records.readString(1), '/');
    soundOn = nextString(tokens).equals("1");
    vibrationOn = nextString(tokens).equals("1");
    fenceOn = nextString(tokens).equals("1");
    carLevel = nextInt(tokens);
    savedCarLevel = nextInt(tokens);
    money = nextInt(tokens);
    teamCount = nextInt(tokens);
    teamIndex = nextInt(tokens);
    winCount = nextInt(tokens);
    loseCount = nextInt(tokens);
    totalMeters = nextInt(tokens);
    teamPlayers = new String[teamCount][3];
    for (int team = 0; team < teamCount; team++) {
      for (int player = 0; player < 3; player++) {
        teamPlayers[team][player] = nextString(tokens);
      }
    }
    defeated = new boolean[teamCount][3];
    for (int team = 0; team < teamCount; team++) {
      for (int player = 0; player < 3; player++) {
        defeated[team][player] = nextString(tokens).equals("1");
      }
    }
  }

  /**
   * Mirror of saveCar. The price rows come back with lengths 2, 2, 3 and 2, matching partLevels,
   * so indexing a level above partLevels[part] - 1 would go out of bounds.
   */
  private CarConfig loadCar(int recordId) {
    Enumeration tokens = GraphicsUtil.split(records.readString(recordId), '/');
    CarConfig car = new CarConfig();
    car.name = tokens.nextElement().toString();
    car.stats = new int[4];
    car.stats[0] = nextInt(tokens);
    car.stats[1] = nextInt(tokens);
    car.stats[2] = nextInt(tokens);
    car.stats[3] = nextInt(tokens);
    car.price = nextInt(tokens);
    car.partPrices = new int[][]{{nextInt(tokens), nextInt(tokens)}, {nextInt(tokens), nextInt(tokens)},
        {nextInt(tokens), nextInt(tokens), nextInt(tokens)}, {nextInt(tokens), nextInt(tokens)}};
    car.wingType = nextInt(tokens);
    car.wingX = new int[3];
    car.wingY = new int[3];
    for (int i = 0; i < 3; i++) {
      car.wingX[i] = nextInt(tokens);
      car.wingY[i] = nextInt(tokens);
    }
    car.mufflerType = nextInt(tokens);
    car.mufflerX = new int[3];
    car.mufflerY = new int[3];
    for (int i = 0; i < 3; i++) {
      car.mufflerX[i] = nextInt(tokens);
      car.mufflerY[i] = nextInt(tokens);
    }
    car.frames = new Region[6];
    for (int i = 0; i < 6; i++) {
      car.frames[i] = new Region(nextInt(tokens), nextInt(tokens), nextInt(tokens), nextInt(tokens));
    }
    return car;
  }

  /**
   * Throws NumberFormatException on a non-numeric token. The constructor catches it around
   * loadSavedState.
   */
  private int nextInt(Enumeration tokens) {
    return Integer.parseInt(tokens.nextElement().toString());
  }

  private String nextString(Enumeration tokens) {
    return tokens.nextElement().toString();
  }

  private byte[] readChickenImage() {
    return GraphicsUtil.readAll(getClass().getResourceAsStream("/chicken.png"));
  }

  /**
   * Index 0, 1 and 2 give "/car0a.png", "/car0b.png" and "/car0c.png", because 'a' + index is cast
   * back to a char.
   */
  private byte[] readRivalCarImage(int index) {
    return GraphicsUtil.readAll(getClass().getResourceAsStream("/car0" + (char) ('a' + index) + ".png"));
  }

  private byte[] readPlayerFrontImage() {
    return GraphicsUtil.readAll(getClass().getResourceAsStream("/carfr0.png"));
  }

  private byte[] readBaseFrontImage() {
    return GraphicsUtil.readAll(getClass().getResourceAsStream("/carfront0.png"));
  }

  /**
   * Values are '/'-separated with a trailing '/'. No name may contain '/', or loadSettings would
   * split it. loadSettings reads back teamCount rows, so teamCount rows are written, although
   * fetchTeamList may have grown teamPlayers and defeated beyond them.
   */
  private void saveSettings() {
    // Field order: three flags as 1 or 0, then carLevel, savedCarLevel, money, teamCount,
    // teamIndex, winCount, loseCount, totalMeters, then teamCount rows of three names and
    // teamCount rows of three defeated flags.
    int recordId = 1;
    String data = (soundOn ? "1" : "0") + "/" + (vibrationOn ? "1" : "0") + "/" + (fenceOn ? "1" : "0") + "/" + carLevel
        + "/" + savedCarLevel + "/" + money + "/" + teamCount + "/" + teamIndex + "/" + winCount + "/" + loseCount + "/"
        + totalMeters + "/";
    for (int team = 0; team < teamCount; team++) {
      for (int player = 0; player < 3; player++) {
        data += teamPlayers[team][player] + "/";
      }
    }
    for (int team = 0; team < teamCount; team++) {
      for (int player = 0; player < 3; player++) {
        data += (defeated[team][player] ? "1" : "0") + "/";
      }
    }
    // records are padded to at least 40 characters
    for (int length = data.length(); length < 40; length++) {
      data += "*";
    }
    records.writeString(data, recordId);
  }

  /**
   * Writes name, four stats, price, nine part prices (2, 2, 3, 2 per part), wingType, three wing
   * x/y pairs, mufflerType, three muffler x/y pairs and six frames of four ints. Any change here
   * has to be matched in loadCar and in the value layout installTeam expects.
   */
  private void saveCar(CarConfig car, int recordId) {
    String data = car.name + "/" + car.stats[0] + "/" + car.stats[1] + "/" + car.stats[2] + "/" + car.stats[3] + "/"
        + car.price + "/" + car.partPrices[0][0] + "/" + car.partPrices[0][1] + "/" + car.partPrices[1][0] + "/"
        + car.partPrices[1][1] + "/" + car.partPrices[2][0] + "/" + car.partPrices[2][1] + "/" + car.partPrices[2][2] + "/"
        + car.partPrices[3][0] + "/" + car.partPrices[3][1] + "/" + car.wingType + "/";
    for (int i = 0; i < 3; i++) {
      data += car.wingX[i] + "/" + car.wingY[i] + "/";
    }
    data += car.mufflerType + "/";
    for (int i = 0; i < 3; i++) {
      data += car.mufflerX[i] + "/" + car.mufflerY[i] + "/";
    }
    for (int i = 0; i < 6; i++) {
      data += car.frames[i].x + "/" + car.frames[i].y + "/" + car.frames[i].width + "/" + car.frames[i].height + "/";
    }
    for (int length = data.length(); length < 40; length++) {
      data += "*";
    }
    records.writeString(data, recordId);
  }

  /**
   * Record 4 holds the four installed part levels in muffler, wing, engine, brake order.
   */
  private void saveInstalledParts() {
    int recordId = 4;
    String data = installedLevels[0] + "/" + installedLevels[1] + "/" + installedLevels[2] + "/" + installedLevels[3] + "/";
    for (int length = data.length(); length < 40; length++) {
      data += "*";
    }
    records.writeString(data, recordId);
  }

  private byte[] readRivalPortraits() {
    return GraphicsUtil.readAll(getClass().getResourceAsStream("/enemy0.png"));
  }

  /**
   * Clears the player's road and steering state and the duel step counters, including roadPos.
   * Rival car arrays, healths and money are not touched.
   */
  private void resetRaceState() {
    stage = 0;
    lateral = 0;
    steerPos = 0;
    roadCurve = 0;
    steerState = 0;
    progressFrac = 0;
    speed = 0;
    curveSign = 0;
    curveSignTimer = 0;
    raceStep = 0;
    stateTicks = 0;
    timer = 0;
    lap = 1;
    roadPos = 0;
  }

  /**
   * Releases every image reference held by the canvas, so a following load starts from an empty
   * set. The sub-unloaders overlap, and several of them null font.
   */
  private void unloadAllImages() {
    unloadSplashImages();
    unloadRaceImages();
    unloadGarageImages();
    unloadMapImages();
    unloadDialogImages();
    unloadHudImages();
    unloadTeamImages();
  }

  /**
   * Decodes a PNG stored as raw bytes in the given record. Failures are not caught here, so they
   * reach the caller.
   */
  private Image loadRecordImage(int recordId) {
    byte[] data = records.readBytes(recordId);
    return Image.createImage(data, 0, data.length);
  }

  /**
   * Loads the race sprites. A failure stops the remaining loads in the try, and those images stay
   * null; several draw paths check for null before drawing.
   */
  private void loadRaceImages() {
    try {
      // The same carLevel rule as loadSavedState: above 2 the player's own sheet in record 5,
      // otherwise the base-car sheet stored for that variant.
      if (carLevel > 2) {
        carImage = loadRecordImage(5);
      } else {
        carImage = loadRecordImage(carRecordIds[carLevel]);
      }
      // Without tallScreen the wing and muffler overlays are drawn at paint time from wingsImage.
      // With tallScreen they are baked into carImage once by buildCarImage.
      if (!tallScreen) {
        wingsImage = Image.createImage("/wings.png");
      } else {
        carImage = buildCarImage(carImage);
      }
      rivalImages = new Image[3];
      rivalImages[0] = loadRecordImage(carRecordIds[0]);
      rivalImages[1] = loadRecordImage(carRecordIds[1]);
      rivalImages[2] = loadRecordImage(carRecordIds[2]);
      bgImage = Image.createImage("/bg_n40.png");
      lampImage = Image.createImage("/lamp.png");
      curveImage = Image.createImage("/curve.png");
      // The gauge and the curve signs come from the same sheet, so both fields refer to one image.
      gaugeImage = curveImage;
      meterNumImage = Image.createImage("/meternum.png");
      smokeImage = Image.createImage("/smoke.png");
      tunnelImage = Image.createImage("/tunnel.png");
      readyImage = Image.createImage("/ready.png");
      headlightImage = Image.createImage("/headlight.png");
      nextCarImage = Image.createImage("/nextcar_m.png");
      font = new BitmapFont(null, "/fontwhite.png");
    } catch (Exception e) {
    }
  }

  private void unloadRaceImages() {
    carImage = null;
    if (rivalImages != null) {
      rivalImages[0] = null;
      rivalImages[1] = null;
      rivalImages[2] = null;
      rivalImages = null;
    }
    wingsImage = null;
    bgImage = null;
    lampImage = null;
    gaugeImage = null;
    meterNumImage = null;
    smokeImage = null;
    tunnelImage = null;
    readyImage = null;
    headlightImage = null;
    nextCarImage = null;
    font = null;
  }

  /**
   * Duel images: the full race set, then the energy bars, duel digits, track bar and the
   * pre-rendered name plate. buildNameImage replaces font with a white-only font as a side effect.
   */
  private void loadHudImages() {
    loadRaceImages();
    try {
      readyImage = null;
      energyImage = Image.createImage("/energy.png");
      battleNumImage = Image.createImage("/battlenum.png");
      trackbarImage = Image.createImage("/trackbar.png");
      nameImage = buildNameImage();
    } catch (Exception e) {
    }
  }

  /**
   * Same HUD loads as loadHudImages without reloading the race set. startFight uses it when coming
   * from the countdown, where the race images are already loaded.
   */
  private void reloadHudImages() {
    try {
      readyImage = null;
      energyImage = Image.createImage("/energy.png");
      battleNumImage = Image.createImage("/battlenum.png");
      trackbarImage = Image.createImage("/trackbar.png");
      nameImage = buildNameImage();
    } catch (Exception e) {
    }
  }

  private void unloadHudImages() {
    unloadRaceImages();
    energyImage = null;
    trackbarImage = null;
    battleNumImage = null;
    nameImage = null;
  }

  /**
   * teamLogos gets one slot per team, but only team 0's logo is loaded here. drawTeamScreen loads
   * the others when they are first shown.
   */
  private void loadTeamImages() {
    try {
      teamLogos = new Image[teamCount];
      teamLogos[0] = Image.createImage("/teamlogo0.png");
      windowsImage = Image.createImage("/windows.png");
      arrowsImage = Image.createImage("/arrows.png");
      topbarImage = Image.createImage("/topbar.png");
      menuImage = Image.createImage("/menustuff.png");
      font = new BitmapFont("/fontblack.png", "/fontwhite.png");
    } catch (Exception e) {
    }
  }

  private void unloadTeamImages() {
    teamLogos = null;
    windowsImage = null;
    arrowsImage = null;
    topbarImage = null;
    menuImage = null;
    font = null;
  }

  /**
   * Garage, tune-up and menu images, including the player's front view from record 6.
   */
  private void loadGarageImages() {
    try {
      windowsImage = Image.createImage("/windows.png");
      partsImage = Image.createImage("/parts.png");
      arrowsImage = Image.createImage("/arrows.png");
      playerFrontImage = loadRecordImage(6);
      topbarImage = Image.createImage("/topbar.png");
      menuImage = Image.createImage("/menustuff.png");
      font = new BitmapFont("/fontblack.png", "/fontwhite.png");
    } catch (Exception e) {
    }
  }

  /**
   * Like the garage set but without menustuff or the front view. drawBuyCar and drawGarage load
   * the front views they need themselves.
   */
  private void loadShopImages() {
    try {
      windowsImage = Image.createImage("/windows.png");
      partsImage = Image.createImage("/parts.png");
      arrowsImage = Image.createImage("/arrows.png");
      topbarImage = Image.createImage("/topbar.png");
      font = new BitmapFont("/fontblack.png", "/fontwhite.png");
    } catch (Exception e) {
    }
  }

  private void unloadGarageImages() {
    windowsImage = null;
    partsImage = null;
    arrowsImage = null;
    playerFrontImage = null;
    baseFrontImage = null;
    topbarImage = null;
    menuImage = null;
    mapImage = null;
    font = null;
  }

  private void loadMapImages() {
    try {
      partsImage = Image.createImage("/parts.png");
      arrowsImage = Image.createImage("/arrows.png");
      topbarImage = Image.createImage("/topbar.png");
      menuImage = Image.createImage("/menustuff.png");
      mapImage = Image.createImage("/map.png");
      font = new BitmapFont("/fontblack.png", "/fontwhite.png");
    } catch (Exception e) {
    }
  }

  private void unloadMapImages() {
    partsImage = null;
    arrowsImage = null;
    topbarImage = null;
    menuImage = null;
    mapImage = null;
    font = null;
  }

  /**
   * Splash and title menu images. The road pieces are included because the title menu draws the
   * road behind itself.
   */
  private void loadSplashImages() {
    try {
      splashImage = Image.createImage("/splash.png");
      logoImage = Image.createImage("/funmobile.png");
      bgImage = Image.createImage("/bg_n40.png");
      lampImage = Image.createImage("/lamp.png");
      tunnelImage = Image.createImage("/tunnel.png");
      arrowsImage = Image.createImage("/arrows.png");
      topbarImage = Image.createImage("/topbar.png");
      font = new BitmapFont("/fontblack.png", "/fontwhite.png");
    } catch (Exception e) {
    }
  }

  /**
   * Releases only the splash picture and font. The road images loaded with the splash stay
   * referenced until another unloader nulls them.
   */
  private void unloadSplashImages() {
    splashImage = null;
    font = null;
  }

  /**
   * Called without unloading, so the race sprites remain for the road behind the dialog. Backdrop,
   * ready and lamp images are swapped for 1x1 blanks, and the font is black-only.
   */
  private void loadDialogImages() {
    try {
      bgImage = Image.createImage(1, 1);
      readyImage = Image.createImage(1, 1);
      lampImage = Image.createImage(1, 1);
      dialogImage = Image.createImage("/dialogbox.png");
      portraitImage = loadRecordImage(11);
      font = new BitmapFont("/fontblack.png", null);
    } catch (IOException e) {
    }
  }

  private void unloadDialogImages() {
    unloadRaceImages();
    dialogImage = null;
    portraitImage = null;
    font = null;
  }

  /**
   * Needs trackLength, so it must run after buildRoad. Every rival takes its limits from baseCar's
   * stats, capped at level 9. Car 0 is given +100 top speed and +1500 acceleration. With the V6
   * stats {3, 3, 2, 1}: max speed 1520 - 250 = 1270 (1370 for car 0), acceleration 5000 (6500 for
   * car 0).
   */
  private void initRaceCars() {
    carFrame = new byte[carCount];
    carImageIndex = new byte[carCount];
    carPos = new int[carCount];
    carSpeed = new int[carCount];
    carMaxSpeed = new int[carCount];
    carTargetSpeed = new int[carCount];
    carLane = new int[carCount];
    carScreenX = new int[carCount];
    carFrac = new int[carCount];
    carAccel = new int[carCount];
    carSpare = new int[carCount];
    for (int i = 0; i < carCount; i++) {
      carImageIndex[i] = (byte) i;
      carPos[i] = GraphicsUtil.random(trackLength);
      // Starting lane is -120 + random(240), so some cars can start beyond the ±100 road edges.
      carLane[i] = -120 + GraphicsUtil.random(240);
      int speedLevel = baseCar.stats[1];
      if (speedLevel > 9) {
        speedLevel = 9;
      }
      carMaxSpeed[i] = maxSpeeds[speedLevel] - 250;
      carSpeed[i] = 0;
      int accelLevel = baseCar.stats[0];
      if (accelLevel > 9) {
        accelLevel = 9;
      }
      carAccel[i] = engineForce[accelLevel];
    }
    carMaxSpeed[0] += 100;
    carAccel[0] += 1500;
  }

  /**
   * Builds the lap from three tables. The road table is read in segments of four ints, a straight
   * pair then a curve pair, so segment s covers indices 4s to 4s+3. Tunnel and hill entries name a
   * segment and an offset into it.
   */
  private void buildRoad() {
    int roadIndex = 0;
    int tunnelIndex = 0;
    int hillIndex = 0;
    trackLength = 0;
    // pairs of (curve, length)
    int[] roadPatterns = {0, 40, 1, 10, 0, 25, 1, 18, 0, 40, 1, 12, 0, 30, -1, 12, 0, 25, 1, 10, 0, 15, 2, 15, 0, 30, 1, 18,
        0, 70, -1, 12, 0, 25, -1, 13, 0, 40, -1, 15, 0, 60, 1, 8, 0, 30, -1, 13, 0, 35, -1, 10, 0, 15, -1, 13,
        0, 30, 2, 13, 0, 25, 1, 10, 0, 70, 1, 10, 0, 30, 1, 14, 0, 15, 1, 12, 0, 35, -1, 12, 0, 30, -1, 8, 0,
        60, 1, 10, 0, 40, 1, 10, 0, 25, 1, 13, 0, 30, 1, 15, 0, 10, -1, 10, 0, 50, 1, 8, 0, 40, -1, 8, 0, 45, 1,
        8, 0, 25, -2, 15, 0, 30, 2, 15, 0, 10, -1, 8, 0, 30, 0, 20};
    // pairs of (segment, offset)
    int[] tunnelPatterns = {1, 10, 2, 20, 15, 20, 21, 10, 26, 10, 27, 10};
    // groups of (segment, height, offset, length)
    int[] hillPatterns = {1, -1, 10, 40, 2, -4, 30, 20, 2, 1, 50, 30, 5, -1, 0, 20, 6, -2, 10, 30, 6, 1, 40, 20, 8, 1, 20,
        30, 9, -2, 0, 30, 10, 2, 0, 30, 13, -5, 30, 30, 15, -2, 15, 20, 16, 1, 5, 30, 17, -2, 10, 20, 18, -1,
        10, 20, 19, -1, 60, 10, 23, -3, 10, 20, 24, 3, 10, 20, 25, -2, 10, 20, 26, 2, 10, 20, 26, -1, 35, 40,
        30, 1, 10, 10};
    // Each tunnel entry yields one mark, and the marks alternate entry and exit.
    tunnelMarks = new int[tunnelPatterns.length / 2];
    // First pass: adds up the pair lengths to get trackLength. When the current index belongs to
    // the next tunnel entry's segment, it records the mark, takes the length back off and revisits
    // the same pair (i -= 2), so the mark is the length through that segment's opening straight
    // plus the offset. Example: segment 1's straight ends at 40 + 10 + 25 = 75, so offset 10 gives
    // mark 85.
    for (int i = 1; i < roadPatterns.length; i += 2) {
      boolean isTunnelPattern = false;
      trackLength += roadPatterns[i];
      if (tunnelIndex * 2 < tunnelPatterns.length && i / 4 == tunnelPatterns[tunnelIndex * 2]) {
        tunnelMarks[tunnelIndex] = trackLength + tunnelPatterns[tunnelIndex * 2 + 1];
        tunnelIndex++;
        isTunnelPattern = true;
      }
      if (isTunnelPattern) {
        trackLength -= roadPatterns[i];
        i -= 2;
      }
    }
    roadCurves = new byte[trackLength];
    roadHills = new byte[trackLength];
    // Second pass over the pairs. When a hill entry names the current segment, its height is
    // written over its offset range measured from roadIndex, and the same pair is revisited for
    // further hills in that segment. Otherwise the pair's curve value is written for its length. A
    // hill range may run past its segment, because hills go into their own array.
    for (int i = 0; i < roadPatterns.length; i += 2) {
      if (hillIndex * 4 < hillPatterns.length && hillPatterns[hillIndex * 4] == i / 4) {
        for (int j = roadIndex + hillPatterns[hillIndex * 4 + 2]; j < roadIndex + hillPatterns[hillIndex * 4 + 2]
            + hillPatterns[hillIndex * 4 + 3]; j++) {
          roadHills[j] = (byte) hillPatterns[hillIndex * 4 + 1];
        }
        hillIndex++;
        i -= 2;
      } else {
        for (int j = 0; j < roadPatterns[i + 1]; j++) {
          roadCurves[roadIndex++] = (byte) roadPatterns[i];
        }
      }
    }
  }

  /**
   * A frame budget of 83 ms gives about 12 ticks per second, which is why timings elsewhere divide
   * ticks by 12. The loop sleeps only for the time left over, so a slow tick is not made up, and
   * the loop never exits.
   */
  public void run() {
    int frameTime = 83;
    while (true) {
      long start = System.currentTimeMillis();
      if (!hidden) {
        tick();
      }
      int elapsed = (int) (System.currentTimeMillis() - start);
      if (elapsed < frameTime) {
        try {
          Thread.sleep(frameTime - elapsed);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * One game step: a per-screen update, then for free racing (and the race part of a crash) the
   * player physics, then the counters every screen shares.
   */
  private void tick() {
    // cases that break out of "handled" skip the race update below
    handled: {
      switch (screen) {
        case 0:
          // After 36 ticks (about three seconds) the splash hands over to the title menu.
          if (stateTicks > 36) {
            openMainMenu();
            repaint();
          }
          break handled;
        case 1:
          if (stateTicks > 0) {
            if (soundOn && sound != null) {
              sound.playEffect();
              sound.playMenuTune();
            }
            openMainMenu();
          }
          repaint();
          break handled;
        case 2:
        // Moves the shown money toward money by at most 173 per tick. Example: a gap of 400 closes
        // as 173, 173, 54.
        case 18: {
          int step = 173;
          if (moneyShown < money) {
            int diff = money - moneyShown;
            moneyShown += diff < step ? diff : step;
          } else if (moneyShown > money) {
            int diff = moneyShown - money;
            moneyShown -= diff < step ? diff : step;
          }
          repaint();
          break handled;
        }
        case 3:
          // The start-point map scrolls and keeps rival cars moving, so their markers on the map
          // advance.
          updateMapOffset();
          updateCars();
          repaint();
          break handled;
        case 4:
          // During the countdown updateRival eases both cars into position side by side. After 60
          // ticks the duel starts with full health.
          updateRival();
          if (introTicks > 60) {
            resetFightStats();
            startFight();
          }
          introTicks++;
          repaint();
          break handled;
        case 5:
          break;
        case 8:
        case 10:
        case 11:
        case 12:
        case 13:
        case 17:
        case 21:
        case 22:
          repaint();
          break handled;
        case 9:
          stripePhase = 1 - stripePhase;
          repaint();
          break handled;
        case 16:
          // The duel runs until a health reaches 0 or 708 ticks pass. updateFight applies damage,
          // then moves the player.
          timeOver = raceTicks >= 708;
          if (rivalHealth > 0 && myHealth > 0 && !timeOver) {
            updateFight();
            raceTicks++;
            break handled;
          }
          finishFight();
          break handled;
        case 19:
          // After 60 ticks the dialog makes the same choice as a key press: the countdown, or a
          // free race when the first driver still refuses.
          if (stateTicks > 60) {
            if (opponentIndex != 0) {
              startCountdown();
            } else if (isBossLocked()) {
              startRace();
            } else {
              startCountdown();
            }
          }
          updateRival();
          repaint();
          break handled;
        case 20: {
          int step = 17;
          // Result money only starts counting on the last page, 17 per tick.
          if (resultPage >= 3) {
            if (moneyShown < money) {
              int diff = money - moneyShown;
              moneyShown += diff < step ? diff : step;
            } else if (moneyShown > money) {
              int diff = moneyShown - money;
              moneyShown -= diff < step ? diff : step;
            }
          }
          repaint();
          break handled;
        }
        case 24:
          // After 1440 ticks (two minutes) on the downloading screen, it gives up and shows the
          // connection failure.
          if (stateTicks > 1440) {
            openConnectFailed();
          }
          break handled;
        case 27:
          break handled;
        case 29:
          // The crash animation runs while the car is at or above its resting height. During a
          // duel the fight keeps updating; in a free race control falls through to the race update
          // below. Once the car lands, speed is zeroed and the interrupted mode restarts.
          if (dropY <= 65 - activeCar.frames[0].height) {
            crashStep();
            if (crashReturn == 16) {
              updateFight();
              raceTicks++;
              break handled;
            }
            break;
          }
          speed = 0;
          if (crashReturn == 5) {
            startRace();
            break handled;
          }
          startFight();
          break handled;
        default:
          repaint();
          break handled;
      }
      // Failures in the race update are swallowed, so one bad frame does not end the game thread.
      try {
        updatePlayer();
        computeNearestDistance();
      } catch (Exception e) {
      }
      timer++;
      if (timer > 89985) {
        timer = 89985;
      }
      if (challengeTimer > 0) {
        challengeTimer++;
      }
      // About one second after a rival is picked, the challenge dialog opens.
      if (challengeTimer > 12) {
        openRivalDialog();
        challengeTimer = 0;
      }
    }
    // Shared counters: the input lock drains, and stateTicks and frameTick advance, for every
    // screen.
    if (--inputLock < 0) {
      inputLock = 0;
    }
    stateTicks++;
    if (++frameTick > 3) {
      frameTick = 0;
    }
    // Blocks until the repaint requested above has been painted, so each tick is drawn before the
    // next tick begins.
    serviceRepaints();
  }

  /**
   * Looks five steps ahead of the car. Level 0 means all straight, 1 a gentle curve (±1) and 2 a
   * sharp one (|curve| ≥ 2). The target is the car's top speed minus random(200) times that level,
   * minus random(750), so cars slow more before sharp curves and vary from tick to tick.
   */
  private int computeCarTarget(int car) {
    int curveLevel = 0;
    int brakeRange = 200;
    for (int ahead = 0; ahead < 5; ahead++) {
      int pos = (carPos[car] + ahead) % trackLength;
      if (roadCurves[pos] > -2 && roadCurves[pos] < 2) {
        if ((roadCurves[pos] == -1 || roadCurves[pos] == 1) && curveLevel < 1) {
          curveLevel = 1;
        }
      } else {
        curveLevel = 2;
      }
    }
    return carMaxSpeed[car] - GraphicsUtil.random(brakeRange) * curveLevel - GraphicsUtil.random(750);
  }

  /**
   * Lines the challenged rival up beside the player for the dialog and countdown. The player eases
   * toward speed 400, and the rival aims slower than the player when ahead, 400 when one step
   * ahead and faster when level or behind. The heading straightens one unit per tick.
   */
  private void updateRival() {
    int[] levels = new int[4];
    for (int i = 0; i < 4; i++) {
      levels[i] = activeCar.stats[i];
    }
    for (int i = 0; i < 4; i++) {
      levels = applyPart(levels, i, installedLevels[i]);
    }
    for (int i = 0; i < 4; i++) {
      levels[i] = levels[i] > 9 ? 9 : levels[i];
    }
    // A gap beyond ±1000 steps is taken to have wrapped around the lap, so it is moved back into
    // range by one trackLength.
    int gap = carPos[opponentIndex] - (roadPos + 1);
    if (gap > 1000) {
      gap -= trackLength;
    } else if (gap < -1000) {
      gap += trackLength;
    }
    int playerTarget = 400;
    int rivalTarget;
    if (gap > 1) {
      rivalTarget = speed - 150;
    } else if (gap == 1) {
      rivalTarget = 400;
    } else {
      rivalTarget = speed + 150;
    }
    if (speed < playerTarget) {
      // Change per tick is 6000 / (speed + 100) + 5: from 0 that is 65, and near 400 it is 20.
      speed += 6000 / (speed + 100) + 5;
    } else if (speed > playerTarget) {
      speed -= 6000 / (speed + 100) + 5;
    }
    if (carSpeed[opponentIndex] < rivalTarget) {
      carSpeed[opponentIndex] += 6000 / (carSpeed[opponentIndex] + 100) + 5;
    } else if (carSpeed[opponentIndex] > rivalTarget) {
      carSpeed[opponentIndex] -= 6000 / (carSpeed[opponentIndex] + 100) + 5;
    }
    progressFrac += speed;
    subDist += speed;
    while (progressFrac >= 1000) {
      progressFrac -= 1000;
      roadPos++;
    }
    if (subDist >= maxSpeeds[levels[1]]) {
      subDist -= maxSpeeds[levels[1]];
      stripePhase = 1 - stripePhase;
    }
    if (steerPos < roadCurve) {
      steerPos++;
    } else if (steerPos > roadCurve) {
      steerPos--;
    } else {
      steerState = 0;
    }
    updateCars();
  }

  /**
   * Targets are the four start-point coordinates drawMap uses. Each axis moves 4 pixels while more
   * than 10 away and 1 pixel when closer, so the map slides quickly and then settles.
   */
  private void updateMapOffset() {
    int[] targetX = {18, 19, 103, 99};
    int[] targetY = {69, 9, 6, 77};
    int slowStep = 1;
    int fastStep = 4;
    if (mapX > targetX[startPoint]) {
      if (mapX > targetX[startPoint] + 10) {
        mapX -= fastStep;
      } else {
        mapX -= slowStep;
      }
    } else if (mapX < targetX[startPoint]) {
      if (mapX < targetX[startPoint] - 10) {
        mapX += fastStep;
      } else {
        mapX += slowStep;
      }
    }
    if (mapY > targetY[startPoint]) {
      if (mapY > targetY[startPoint] + 10) {
        mapY -= fastStep;
      } else {
        mapY -= slowStep;
      }
    } else if (mapY < targetY[startPoint]) {
      if (mapY < targetY[startPoint] - 10) {
        mapY += fastStep;
      } else {
        mapY += slowStep;
      }
    }
  }

  /**
   * lead is how many steps the player is ahead of the opponent, with the same wrap rule as
   * updateRival. The trailing driver loses 5 health per tick when more than 10 steps behind, 2
   * when 6 to 10 behind and 1 when 1 to 5 behind. Example: a lead of 7 costs the rival 2 per tick,
   * and a lead above 10 drains 1000 health in 200 ticks (about 17 seconds).
   */
  private void updateFight() {
    int lead = roadPos + 1 - carPos[opponentIndex];
    if (lead > 1000) {
      lead -= trackLength;
    } else if (lead < -1000) {
      lead = trackLength + lead;
    }
    if (lead > 10) {
      rivalHealth -= 5;
    } else if (lead > 5) {
      rivalHealth -= 2;
    } else if (lead > 0) {
      rivalHealth--;
    }
    if (lead < -10) {
      myHealth -= 5;
    } else if (lead < -5) {
      myHealth -= 2;
    } else if (lead < 0) {
      myHealth--;
    }
    if (rivalHealth < 0) {
      rivalHealth = 0;
    }
    if (myHealth < 0) {
      myHealth = 0;
    }
    updatePlayer();
  }

  /**
   * One tick of player physics: effective levels, steering, throttle and brakes, moving the
   * rivals, advancing along the road, collisions and off-road checks.
   */
  private void updatePlayer() {
    int crashLimit = 70;
    int lateralLimit = 80;
    // Effective levels are the car stats plus installed parts, each capped at 9 so they index the
    // ten-entry speed and force tables.
    int[] levels = new int[4];
    for (int i = 0; i < 4; i++) {
      levels[i] = activeCar.stats[i];
    }
    for (int i = 0; i < 4; i++) {
      levels = applyPart(levels, i, installedLevels[i]);
    }
    for (int i = 0; i < 4; i++) {
      levels[i] = levels[i] > 9 ? 9 : levels[i];
    }
    if (steerLeft) {
      if (steerState != 1 && steerState != 2) {
        steerState = 1;
      } else {
        steerState = 2;
      }
      // The heading moves one unit per tick, with an extra unit whenever steerPos lands on a
      // multiple of 11 - turning. Example: turning 2 gives 9, so about one tick in nine steers
      // twice as far. The ±30 limit is measured against roadCurve, so it follows the road.
      if (steerPos - roadCurve > -30) {
        steerPos--;
        if (steerPos % (11 - levels[2]) == 0) {
          steerPos--;
        }
      }
    } else if (steerRight) {
      if (steerState != 3 && steerState != 4) {
        steerState = 3;
      } else {
        steerState = 4;
      }
      if (steerPos - roadCurve < 30) {
        steerPos++;
        if (steerPos % (11 - levels[2]) == 0) {
          steerPos++;
        }
      }
    } else if (steerState == 4) {
      steerState = 3;
    } else if (steerState == 2) {
      steerState = 1;
    } else {
      steerState = 0;
    }
    // Throttle and steering both keep speed at least 450 and below the top-speed cap.
    if (accelHeld || steerLeft || steerRight) {
      if (speed < 450) {
        speed = 450;
      }
      if (speed > maxSpeeds[levels[1]]) {
        speed = maxSpeeds[levels[1]];
      }
    }
    if (!accelHeld && !steerLeft && !steerRight) {
      if (brakeHeld) {
        // Braking removes 20 + 8 times the brake level each tick. Example: brake 1 removes 28.
        speed -= 20 + 8 * levels[3];
      }
    } else {
      if (speed < 450) {
        speed = 450;
      }
      // Example: engine level 2 (4200) at speed 450 adds 4200 / 550 + 5 = 12 per tick.
      speed += engineForce[levels[0]] / (speed + 100) + 5;
      if (speed > maxSpeeds[levels[1]]) {
        speed = maxSpeeds[levels[1]];
      }
    }
    if (speed < 0) {
      speed = 0;
    }
    // Steering above half the top speed costs 5 per tick. Coasting or braking adds drag of 7000 /
    // (speed + 1), which is strong at low speed (about 69 at 100) and small at high speed (about 6
    // at 1000).
    if (!idle && !brakeHeld) {
      if ((steerLeft || steerRight) && speed > maxSpeeds[levels[1]] / 2) {
        speed -= 5;
      }
    } else {
      speed -= 7000 / (speed + 1);
    }
    // Rivals move inside the player update, so rivals and player advance by the same number of
    // ticks.
    updateCars();
    if (speed < 0) {
      speed = 0;
    }
    progressFrac += speed;
    subDist += speed;
    if (subDist >= maxSpeeds[levels[1]]) {
      subDist -= maxSpeeds[levels[1]];
      stripePhase = 1 - stripePhase;
    }
    // Runs once for each whole step the player advances this tick.
    while (progressFrac >= 1000) {
      progressFrac -= 1000;
      roadPos++;
      totalDistance++;
      totalMeters++;
      // Without steering, drift grows with speed: a heading error of 10 at speed 1200 moves
      // lateral 15 per step. While steering, the drift is a fixed 1.5 times the error.
      if (!steerLeft && !steerRight) {
        lateral += (steerPos - roadCurve) * speed / 800;
      } else {
        lateral += (steerPos - roadCurve) * 3 / 2;
      }
      if (roadPos + 1 > trackLength) {
        roadPos = 0;
      }
      // Adds the curvature of the step the player now stands on, so the road turns away from the
      // current heading.
      roadCurve += roadCurves[(roadPos + 1) % trackLength];
      if (lateral > lateralLimit) {
        lateral = lateralLimit;
      } else if (lateral < -lateralLimit) {
        lateral = -lateralLimit;
      }
      // announce a curve that begins 10 steps ahead
      int nearPos = (roadPos + 9) % trackLength;
      int farPos = (roadPos + 10) % trackLength;
      // Compares steps 9 and 10 ahead to find where a curve starts. Checks run from sharp to
      // gentle, and continue skips the rest once one matches.
      if (roadCurves[farPos] <= -2 && roadCurves[nearPos] > -2) {
        curveSign = -2;
        curveSignTimer = 1;
        continue;
      }
      if (roadCurves[farPos] < 0 && roadCurves[nearPos] >= 0) {
        curveSign = -1;
        curveSignTimer = 1;
        continue;
      }
      if (roadCurves[farPos] >= 2 && roadCurves[nearPos] < 2) {
        curveSign = 2;
        curveSignTimer = 1;
        continue;
      }
      if (roadCurves[farPos] > 0 && roadCurves[nearPos] <= 0) {
        curveSign = 1;
        curveSignTimer = 1;
      }
    }
    // A rival on the player's step whose last drawn x overlaps the player sprite at x 48 counts as
    // a hit. A closing speed above 1000 crashes the player. Otherwise the faster car drops to 50
    // below the other's speed, and the slower car is pushed 200 thousandths of a step forward and
    // gains 50.
    for (int car = 0; car < carCount; car++) {
      if (carPos[car] == roadPos + 1
          && GraphicsUtil.overlaps(48, playerCar.frames[0].width, carScreenX[car], playerCar.frames[0].width)) {
        if (speed - carSpeed[car] > 1000) {
          crash();
        }
        if (vibrationOn && sound != null) {
          sound.vibrate();
        }
        if (soundOn && sound != null && !sound.isPlaying()) {
          sound.playEffect();
        }
        if (speed > carSpeed[car]) {
          speed = carSpeed[car] - 50;
          if (speed < 0) {
            speed = 0;
          }
          carFrac[car] += 200;
          while (carFrac[car] > 1000) {
            carFrac[car] -= 1000;
            carPos[car]++;
            if (carPos[car] + 1 > trackLength) {
              carPos[car] = 0;
            }
          }
          carSpeed[car] += 50;
        } else {
          carSpeed[car] = speed - 50;
          if (carSpeed[car] < 0) {
            carSpeed[car] = 0;
          }
          progressFrac += 200;
          while (progressFrac > 1000) {
            progressFrac -= 1000;
            roadPos++;
            if (roadPos + 1 > trackLength) {
              roadPos = 0;
            }
          }
          speed += 50;
        }
      }
    }
    // More than 70 units off centre above speed 1300 crashes the car.
    if ((lateral > crashLimit || lateral < -crashLimit) && speed > 1300) {
      if (soundOn && sound != null && !sound.isPlaying()) {
        sound.playEffect();
      }
      if (sound != null && vibrationOn) {
        sound.vibrate();
      }
      crash();
    }
    // Because lateralLimit - 10 is 70, this applies from the same offset as the crash test, at any
    // speed above 200, and removes a twentieth of the speed per tick. Example: speed 1000 drops to
    // 950.
    if ((lateral > lateralLimit - 10 || lateral < -lateralLimit + 10) && speed > 200) {
      if (vibrationOn && sound != null) {
        sound.vibrate();
      }
      if (soundOn && sound != null && !sound.isPlaying()) {
        sound.playEffect();
      }
      speed -= speed / 20;
    }
    repaint();
  }

  /**
   * Moves every rival by its own speed, then adjusts the speeds. In free racing (screen 5) every
   * rival is held at 350. During the dialog and countdown the challenged rival is left to
   * updateRival, and all other cases chase computeCarTarget. Slowing down uses acceleration plus
   * 300, so cars brake harder than they accelerate.
   */
  private void updateCars() {
    for (int car = 0; car < carCount; car++) {
      carFrac[car] += carSpeed[car];
      while (carFrac[car] >= 1000) {
        carFrac[car] -= 1000;
        carPos[car]++;
        if (carPos[car] + 1 > trackLength) {
          carPos[car] = 0;
        }
      }
      if (screen == 5) {
        carSpeed[car] = 350;
      } else if (screen != 19 && screen != 4 || opponentIndex != car) {
        carTargetSpeed[car] = computeCarTarget(car);
        if (carSpeed[car] > carTargetSpeed[car]) {
          carSpeed[car] -= (carAccel[car] + 300) / (carSpeed[car] + 100) + 5;
        } else {
          carSpeed[car] += carAccel[car] / (carSpeed[car] + 100) + 5;
        }
        if (carSpeed[car] > carMaxSpeed[car]) {
          carSpeed[car] = carMaxSpeed[car];
        }
        if (carSpeed[car] < 0) {
          carSpeed[car] = 0;
        }
      }
      // Rivals within 30 steps behind the player are moved to a lane at or beyond the road edge,
      // on the side chosen by camOffset's sign.
      if (carPos[car] > roadPos - 30 && carPos[car] < roadPos + 1) {
        if (camOffset > 0) {
          carLane[car] = -70 - GraphicsUtil.random(50);
        } else {
          carLane[car] = 70 + GraphicsUtil.random(50);
        }
      }
    }
  }

  /**
   * The arrows and the soft keys come as FullCanvas's key codes, KEY_SOFTKEY3 being select. lastKey
   * is stored at the end so two-key sequences such as 7 then * can be detected. Keys dropped by
   * inputLock do not update it.
   */
  protected void keyPressed(int keyCode) {
    // Dropped keys return here, before lastKey is stored.
    if (inputLock != 0) {
      return;
    }
    switch (screen) {
      case 1:
        if (soundOn && sound != null) {
          sound.playEffect();
          sound.playMenuTune();
        }
        openMainMenu();
        break;
      // Buy-car screen. Select opens a Yes/No box only when money covers the price and, for base
      // cars (index 0 to 2), the current team is fully beaten. Select again with Yes charges the
      // price, switches car and clears all installed parts.
      case 2:
        switch (keyCode) {
          case KEY_SOFTKEY2:
            if (confirmMode) {
              confirmMode = false;
              break;
            }
            openGarage();
            break;
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5: {
            // Index 3, which exists only when shopCount is 4, is the player's own downloaded car.
            // Lower indices are the base-car variants.
            int price = shopIndex > 2 ? playerCar.price : baseCar.price;
            if (confirmMode) {
              if (!confirmYes) {
                confirmMode = false;
                break;
              }
              confirmYes = true;
              confirmMode = false;
              money -= price;
              if (shopIndex == 3) {
                activeCar = playerCar;
                // Going back to the player's car restores the variant remembered in savedCarLevel.
                // A base car sets carLevel to its index, which later picks its sprite record.
                carLevel = savedCarLevel;
              } else {
                activeCar = baseCar;
                carLevel = shopIndex;
              }
              installedLevels = new int[4];
              saveSettings();
              saveInstalledParts();
              break;
            }
            if (shopIndex <= 2 && !isTeamCleared(teamIndex) || money < price) {
              break;
            }
            confirmYes = true;
            confirmMode = true;
            break;
          }
          case KEY_RIGHT_ARROW:
          case KEY_NUM6:
            if (confirmMode) {
              confirmYes = !confirmYes;
              break;
            }
            if (++shopIndex >= shopCount) {
              shopIndex = 0;
            }
            break;
          case KEY_LEFT_ARROW:
          case KEY_NUM4:
            if (confirmMode) {
              confirmYes = !confirmYes;
              break;
            }
            if (--shopIndex < 0) {
              shopIndex = shopCount - 1;
            }
            break;
          case KEY_DOWN_ARROW:
          case KEY_NUM8:
            if (confirmMode && (textFlags & 2) == 2) {
              confirmScroll++;
            }
            break;
          case KEY_STAR:
            // Pressing 7 then * on this screen adds 5000 money.
            if (lastKey == KEY_NUM7) {
              money += 5000;
            }
            break;
          default:
            break;
        }
        break;
      case 3:
        switch (keyCode) {
          case KEY_SOFTKEY2:
            openGarage();
            break;
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5:
            resetRaceState();
            // Example: start point C (2) puts the player at half the lap.
            roadPos = trackLength * startPoint / 4;
            startRace();
            break;
          case KEY_RIGHT_ARROW:
          case KEY_NUM6:
            if (++startPoint > 3) {
              startPoint = 0;
            }
            break;
          case KEY_LEFT_ARROW:
          case KEY_NUM4:
            if (--startPoint < 0) {
              startPoint = 3;
            }
            break;
          default:
            break;
        }
        break;
      case 4:
        // Only throttle and brake respond during the countdown, so the player cannot steer before
        // the start.
        switch (keyCode) {
          case KEY_DOWN_ARROW:
          case KEY_NUM8:
            idle = false;
            accelHeld = false;
            brakeHeld = true;
            break;
          case KEY_UP_ARROW:
          case KEY_NUM2:
            brakeHeld = false;
            idle = false;
            accelHeld = true;
            break;
          default:
            break;
        }
        break;
      case 5:
      case 16:
        switch (keyCode) {
          case KEY_SOFTKEY2:
          case KEY_SOFTKEY1:
            openPause();
            break;
          case KEY_RIGHT_ARROW:
            steerLeft = false;
            steerRight = true;
            break;
          case KEY_LEFT_ARROW:
            steerRight = false;
            steerLeft = true;
            break;
          case KEY_DOWN_ARROW:
          case KEY_NUM8:
            accelHeld = false;
            brakeHeld = true;
            break;
          case KEY_UP_ARROW:
          case KEY_NUM2:
          case KEY_NUM5:
            brakeHeld = false;
            accelHeld = true;
            idle = false;
            break;
          case KEY_POUND:
            if (lastKey == KEY_NUM7) {
              rivalHealth = 0;
            }
            break;
          // Key 0 lights the headlights. In free racing it also calls pickOpponent to choose a car
          // ahead, but only when no steering key is held.
          case KEY_NUM0:
            if (!steerLeft && !steerRight) {
              challenging = true;
              if (screen == 5) {
                pickOpponent();
              }
            }
            break;
          case KEY_NUM4:
            steerRight = false;
            steerLeft = true;
            break;
          case KEY_NUM6:
            steerLeft = false;
            steerRight = true;
            break;
          default:
            break;
        }
        break;
      case 8:
        switch (keyCode) {
          case KEY_SOFTKEY2:
            resumeGame();
            break;
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5:
            // Pause entries: 0 Resume, 1 Settings, 2 Find Opponent (back to the start-point map),
            // 3 Back to Title. The last two save settings first.
            if (pauseIndex == 0) {
              resumeGame();
              break;
            }
            if (pauseIndex == 1) {
              openSettings();
              break;
            }
            if (pauseIndex == 2) {
              saveSettings();
              openMap();
              break;
            }
            saveSettings();
            openMainMenu();
            break;
          case KEY_DOWN_ARROW:
          case KEY_NUM9:
            if (++pauseIndex > pauseItems.length - 1) {
              pauseIndex = 0;
            }
            break;
          case KEY_UP_ARROW:
          case KEY_NUM2:
            if (--pauseIndex < 0) {
              pauseIndex = pauseItems.length - 1;
            }
            break;
          default:
            break;
        }
        break;
      case 9:
        switch (keyCode) {
          case KEY_SOFTKEY2:
            midlet.exit();
            break;
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5:
            switch (menuIndex) {
              case 0:
                openGarage();
                break;
              case 1:
                openTeamSelect();
                break;
              case 2:
                openSettings();
                break;
              case 3:
                openRecord();
                break;
              case 4:
                openHelp();
                break;
              case 5:
                openAbout();
                break;
              case 6:
                midlet.exit();
                break;
              default:
                break;
            }
            break;
          case KEY_DOWN_ARROW:
          case KEY_NUM8:
            if (++menuIndex >= menuItems.length) {
              menuIndex = 0;
            }
            break;
          case KEY_UP_ARROW:
          case KEY_NUM2:
            if (--menuIndex < 0) {
              menuIndex = (byte) (menuItems.length - 1);
            }
            break;
          case KEY_POUND:
            // On the title menu, 7 then # clears and 7 then * marks all three drivers of the
            // current team as beaten.
            if (lastKey == KEY_NUM7) {
              defeated[teamIndex][0] = false;
              defeated[teamIndex][1] = false;
              defeated[teamIndex][2] = false;
            }
            break;
          case KEY_STAR:
            if (lastKey == KEY_NUM7) {
              defeated[teamIndex][0] = true;
              defeated[teamIndex][1] = true;
              defeated[teamIndex][2] = true;
            }
            break;
          default:
            break;
        }
        break;
      case 10:
      case 11:
        switch (keyCode) {
          case KEY_SOFTKEY2:
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5:
            openMainMenu();
            break;
          case KEY_DOWN_ARROW:
          case KEY_NUM8:
            if (canScrollDown) {
              scrollY++;
            }
            break;
          case KEY_UP_ARROW:
          case KEY_NUM2:
            if (canScrollUp) {
              scrollY--;
            }
            break;
          default:
            break;
        }
        break;
      case 12:
        switch (keyCode) {
          case KEY_SOFTKEY2:
          case KEY_NUM5:
            saveSettings();
            // Settings returns to pause when opened from there, and otherwise to the title menu.
            // Changes are saved on leaving.
            if (settingsReturn == 8) {
              openPause();
              break;
            }
            openMainMenu();
            break;
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_RIGHT_ARROW:
          case KEY_LEFT_ARROW:
          case KEY_NUM4:
          case KEY_NUM6:
            // Rows: 0 vibration, 1 sound, 2 fence. Each key listed toggles the selected row.
            if (settingsIndex == 0) {
              vibrationOn = !vibrationOn;
              break;
            }
            if (settingsIndex == 1) {
              soundOn = !soundOn;
              break;
            }
            if (settingsIndex == 2) {
              fenceOn = !fenceOn;
            }
            break;
          case KEY_DOWN_ARROW:
          case KEY_NUM9:
            if (++settingsIndex >= 2) {
              settingsIndex = 2;
            }
            break;
          case KEY_UP_ARROW:
          case KEY_NUM2:
            if (--settingsIndex < 0) {
              settingsIndex = 0;
            }
            break;
          default:
            break;
        }
        break;
      case 13:
        switch (keyCode) {
          case KEY_SOFTKEY2:
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5:
            openMainMenu();
            break;
          case KEY_DOWN_ARROW:
          case KEY_NUM8:
            if (canScrollDown) {
              scrollY++;
            }
            break;
          case KEY_UP_ARROW:
          case KEY_NUM2:
            if (canScrollUp) {
              scrollY--;
            }
            break;
          default:
            break;
        }
        break;
      case 17:
        switch (keyCode) {
          case KEY_SOFTKEY2:
            openMainMenu();
            break;
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5:
            switch (garageIndex) {
              case 0:
                openMap();
                break;
              case 1:
                openTuneUp();
                break;
              case 2:
                openBuyCar();
                break;
              default:
                break;
            }
            break;
          case KEY_DOWN_ARROW:
          case KEY_NUM8:
            if (++garageIndex >= garageItems.length) {
              garageIndex = garageItems.length - 1;
            }
            break;
          case KEY_UP_ARROW:
          case KEY_NUM2:
            if (--garageIndex < 0) {
              garageIndex = 0;
            }
            break;
          default:
            break;
        }
        break;
      case 18:
        switch (keyCode) {
          case KEY_SOFTKEY2:
            openGarage();
            break;
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5: {
            // Select opens the buy-part screen only when the previewed level is above the
            // installed one and money covers that level's listed price.
            int extra = tuneLevels[partIndex] - installedLevels[partIndex];
            if (money >= activeCar.partPrices[partIndex][tuneLevels[partIndex]] && extra > 0) {
              openBuyPart();
            }
            break;
          }
          case KEY_RIGHT_ARROW:
          case KEY_NUM6:
            if (++tuneLevels[partIndex] > partLevels[partIndex] - 1) {
              tuneLevels[partIndex] = partLevels[partIndex] - 1;
            }
            break;
          case KEY_LEFT_ARROW:
          case KEY_NUM4:
            if (--tuneLevels[partIndex] < 0) {
              tuneLevels[partIndex] = 0;
            }
            break;
          case KEY_DOWN_ARROW:
          case KEY_NUM8:
            if (confirmMode) {
              if ((textFlags & 2) == 2) {
                confirmScroll++;
              }
            } else {
              if (++partIndex >= partNames.length) {
                partIndex = partNames.length - 1;
              }
              // Keeps the two visible rows (partScroll and the row after it) around partIndex.
              if (partScroll + 2 <= partIndex && ++partScroll > partIndex) {
                partScroll = partIndex - 1;
              }
            }
            // Changing part discards any unbought preview.
            tuneLevels[0] = installedLevels[0];
            tuneLevels[1] = installedLevels[1];
            tuneLevels[2] = installedLevels[2];
            tuneLevels[3] = installedLevels[3];
            break;
          case KEY_UP_ARROW:
          case KEY_NUM2:
            if (--partIndex < 0) {
              partIndex = 0;
            }
            if (partScroll > partIndex && --partScroll < 0) {
              partScroll = 0;
            }
            tuneLevels[0] = installedLevels[0];
            tuneLevels[1] = installedLevels[1];
            tuneLevels[2] = installedLevels[2];
            tuneLevels[3] = installedLevels[3];
            break;
          case KEY_STAR:
            if (lastKey == KEY_NUM7) {
              money += 1000;
            }
            break;
          default:
            break;
        }
        break;
      case 19:
        switch (keyCode) {
          case KEY_SOFTKEY2:
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_DOWN_ARROW:
          case KEY_NUM5:
          case KEY_NUM8:
            // The first keys, before the dialog has been drawn, are only counted. Later keys
            // scroll the text until it is finished, and after that they start the duel or fall
            // back to free racing.
            if (!dialogStarted) {
              dialogSkips++;
              break;
            }
            if (!dialogDone) {
              dialogScroll++;
              break;
            }
            if (opponentIndex != 0) {
              startCountdown();
              break;
            }
            if (isBossLocked()) {
              startRace();
              break;
            }
            startCountdown();
            break;
          default:
            break;
        }
        break;
      case 20:
        switch (keyCode) {
          case KEY_SOFTKEY2:
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5:
            // Pages 0 to 2 show distance, time and bonus. A key on page 3 keeps the page at 3 and
            // returns to free racing.
            if (++resultPage > 3) {
              resultPage = 3;
              startRace();
            }
            break;
          default:
            break;
        }
        break;
      case 21:
        switch (keyCode) {
          case KEY_SOFTKEY2:
            openMainMenu();
            break;
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5:
            if (!isTeamLocked(selectedTeam)) {
              selectTeam();
            }
            break;
          case KEY_DOWN_ARROW:
          case KEY_NUM8:
            // The cursor may reach teamCount, the slot used to check for a new team.
            if (++selectedTeam > teamCount) {
              selectedTeam = teamCount;
            }
            break;
          case KEY_UP_ARROW:
          case KEY_NUM2:
            if (--selectedTeam < 0) {
              selectedTeam = 0;
            }
            break;
          default:
            break;
        }
        break;
      case 22:
        switch (keyCode) {
          case KEY_SOFTKEY2:
            openMainMenu();
            break;
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5:
            if (confirmYes) {
              openTeamSelect();
              break;
            }
            openMainMenu();
            break;
          case KEY_RIGHT_ARROW:
          case KEY_LEFT_ARROW:
          case KEY_NUM4:
          case KEY_NUM6:
            confirmYes = !confirmYes;
            break;
          default:
            break;
        }
        break;
      case 23:
        switch (keyCode) {
          case KEY_SOFTKEY2:
            openTeamSelect();
            break;
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5:
            if (confirmYes) {
              downloadTeam();
              break;
            }
            openTeamSelect();
            break;
          case KEY_RIGHT_ARROW:
          case KEY_LEFT_ARROW:
          case KEY_NUM4:
          case KEY_NUM6:
            confirmYes = !confirmYes;
            break;
          case KEY_DOWN_ARROW:
          case KEY_NUM8:
            if ((textFlags & 2) == 2) {
              confirmScroll++;
            }
            break;
          case KEY_UP_ARROW:
          case KEY_NUM2:
            if ((textFlags & 1) == 1) {
              confirmScroll--;
            }
            break;
          default:
            break;
        }
        break;
      case 25:
        openMainMenu();
        break;
      case 26:
        openMainMenu();
        break;
      case 27:
        openTeamSelect();
        break;
      case 30:
        switch (keyCode) {
          case KEY_SOFTKEY2:
            openTuneUp();
            break;
          case KEY_SOFTKEY1:
          case KEY_SOFTKEY3:
          case KEY_NUM5: {
            // The listed price of the target level is charged in full, and installedLevels jumps
            // straight to that level.
            int extra = tuneLevels[partIndex] - installedLevels[partIndex];
            if (money >= activeCar.partPrices[partIndex][tuneLevels[partIndex]] && extra > 0) {
              money -= activeCar.partPrices[partIndex][tuneLevels[partIndex]];
              installedLevels[partIndex] = tuneLevels[partIndex];
              saveSettings();
              saveInstalledParts();
              openTuneUp();
            }
            break;
          }
          default:
            break;
        }
        break;
      default:
        break;
    }
    lastKey = keyCode;
  }

  /**
   * Picks the first rival 1 to 4 steps ahead whose last drawn x is on screen. challengeTimer then
   * opens the dialog about a second later.
   */
  private void pickOpponent() {
    for (int car = 0; car < carCount; car++) {
      if (carPos[car] > roadPos + 1 && carPos[car] < roadPos + 1 + 5 && carScreenX[car] > 0 && carScreenX[car] < 96) {
        opponentIndex = car;
        challengeTimer = 1;
        break;
      }
    }
  }

  /**
   * Clears the matching held-key flag, then sets idle once nothing is held, so updatePlayer
   * applies coasting drag.
   */
  protected void keyReleased(int keyCode) {
    switch (keyCode) {
      case KEY_RIGHT_ARROW:
        steerRight = false;
        break;
      case KEY_LEFT_ARROW:
        steerLeft = false;
        break;
      case KEY_DOWN_ARROW:
      case KEY_NUM8:
        brakeHeld = false;
        break;
      case KEY_UP_ARROW:
      case KEY_NUM2:
      case KEY_NUM5:
        accelHeld = false;
        break;
      case KEY_NUM0:
        challenging = false;
        break;
      case KEY_NUM4:
        steerLeft = false;
        break;
      case KEY_NUM6:
        steerRight = false;
        break;
      default:
        break;
    }
    if (!idle && !steerLeft && !steerRight && !accelHeld && !brakeHeld) {
      idle = true;
    }
  }

  /**
   * Centring helpers for the 96 by 65 play area.
   */
  private int centerX(int width) {
    return (96 - width) / 2;
  }

  private int centerY(int height) {
    return (65 - height) / 2;
  }

  /**
   * Full health for both drivers and a 100-point win bonus. finishFight sets the bonus to 0 on a
   * loss.
   */
  private void resetFightStats() {
    myHealth = 1000;
    rivalHealth = 1000;
    raceTicks = 0;
    totalDistance = 0;
    bonusPts = 100;
    timeOver = false;
  }

  /**
   * Duel HUD: elapsed time, names, two health bars and a track bar showing the gap between the
   * cars.
   */
  private void drawFightHud(Graphics g) {
    GraphicsUtil.drawRegion(g, battleNumImage, 0, 0, timerBarRegion);
    // Time comes from raceTicks at 12 ticks per second. Example: 150 ticks gives 0 minutes, 12
    // seconds and 150000 / 12 % 1000 = 500 thousandths.
    int[] time = new int[3];
    time[0] = raceTicks / 12 / 60;
    time[1] = raceTicks / 12 % 60;
    time[2] = raceTicks * 1000 / 12 % 1000;
    int[] digits = new int[3];
    digits[0] = time[0];
    int digitW = 6;
    int digitH = 7;
    int minuteX = 40;
    int digitY = 0;
    // Each digit is drawn by clipping a one-digit window and shifting the digit strip left by
    // digit times width, so only that glyph shows.
    GraphicsUtil.clip(g, minuteX, digitY, digitW, digitH);
    if (battleNumImage != null) {
      g.drawImage(battleNumImage, minuteX - digitW * digits[0], digitY, 0);
    }
    digits[0] = time[1] / 10;
    digits[1] = time[1] % 10;
    for (int i = 0; i < 2; i++) {
      int x = 50 + i * 7;
      GraphicsUtil.clip(g, x, digitY, digitW, digitH);
      if (battleNumImage != null) {
        g.drawImage(battleNumImage, x - digitW * digits[i], digitY, 0);
      }
    }
    digits[0] = time[2] / 100;
    digits[1] = time[2] / 10 % 10;
    digits[2] = time[2] % 10;
    for (int i = 0; i < 3; i++) {
      int x = 68 + i * 7;
      GraphicsUtil.clip(g, x, digitY, digitW, digitH);
      if (battleNumImage != null) {
        g.drawImage(battleNumImage, x - digitW * digits[i], digitY, 0);
      }
    }
    GraphicsUtil.drawRegion(g, energyImage, centerX(energyHeaderRegion.width), 16, energyHeaderRegion);
    int nameX = 0;
    int nameY = 9;
    int nameW = 35;
    int nameH = 7;
    GraphicsUtil.clip(g, nameX, nameY, nameW, nameH);
    if (tallScreen) {
      font.drawString(g, "Domin", nameX, nameY, 0);
    } else if (nameImage != null) {
      g.drawImage(nameImage, nameX, nameY, 0);
    }
    int rivalNameY = 9;
    if (tallScreen) {
      int rivalNameX = 125;
      GraphicsUtil.clip(g, rivalNameX, rivalNameY, nameW, nameH);
      font.drawString(g, teamPlayers[teamIndex][opponentIndex], rivalNameX, rivalNameY, 2);
    } else {
      int rivalNameX = 62;
      GraphicsUtil.clip(g, rivalNameX, rivalNameY, nameW, nameH);
      if (nameImage != null) {
        // The name plate holds the player's name in its upper half and the rival's in its lower
        // half (see buildNameImage). Drawing it 7 pixels higher under this clip shows the lower
        // half.
        g.drawImage(nameImage, rivalNameX, rivalNameY - nameH, Graphics.TOP | Graphics.LEFT);
      }
    }
    GraphicsUtil.drawRegion(g, energyImage, 5, 17, healthBarRegions[0]);
    GraphicsUtil.drawRegion(g, energyImage, 62, 17, healthBarRegions[0]);
    // Health maps to a 27-pixel bar and keeps at least 2 pixels while above 0. Example: 500 health
    // gives 13 pixels.
    int barW = 27;
    int myBar = myHealth * barW / 1000;
    if (myBar < 2 && myHealth > 0) {
      myBar = 2;
    }
    int rivalBar = rivalHealth * barW / 1000;
    if (rivalBar < 2 && rivalHealth > 0) {
      rivalBar = 2;
    }
    Region bar = healthBarRegions[1];
    // Each bar is drawn as its left half from the left end of the source strip and its right half
    // from the right end, so both end caps stay visible at any length. The rival bar is
    // right-aligned and gives the odd pixel to its right half.
    GraphicsUtil.drawImagePart(g, energyImage, 7, 18, bar.x, bar.y, myBar / 2, bar.height);
    GraphicsUtil.drawImagePart(g, energyImage, 7 + myBar / 2, 18, bar.x + bar.width - myBar / 2, bar.y, myBar / 2, bar.height);
    GraphicsUtil.drawImagePart(g, energyImage, 64 + (barW - rivalBar), 18, bar.x, bar.y, rivalBar / 2, bar.height);
    GraphicsUtil.drawImagePart(g, energyImage, 64 + (barW - rivalBar) + rivalBar / 2, 18,
        bar.x + bar.width - rivalBar / 2 - rivalBar % 2, bar.y, rivalBar / 2 + rivalBar % 2, bar.height);
    GraphicsUtil.drawRegion(g, trackbarImage, centerX(trackbarRegion.width), 29, trackbarRegion);
    // The rival marker is drawn at the gap from the centre. A gap beyond half the bar (40) pins it
    // at that edge and moves the player marker the other way by the excess. Example: gap 50 puts
    // the rival at +40 and the player at -10.
    int markerShift = 0;
    int behind = carFrac[opponentIndex] - progressFrac < 0 ? 1 : 0;
    int gap = carPos[opponentIndex] - (roadPos + 1) - behind;
    if (gap > 1000) {
      gap -= trackLength;
    } else if (gap < -1000) {
      gap += trackLength;
    }
    int half = trackbarRegion.width / 2;
    if (gap >= half) {
      markerShift = half - gap;
      if (markerShift < -half) {
        markerShift = -half;
      }
      gap = half;
    } else if (gap < -half) {
      markerShift = -half - gap;
      if (markerShift > half) {
        markerShift = half;
      }
      gap = -half;
    }
    GraphicsUtil.drawRegion(g, trackbarImage, centerX(trackMarkerRegions[1].width) + gap, 32, trackMarkerRegions[1]);
    GraphicsUtil.drawRegion(g, trackbarImage, centerX(trackMarkerRegions[0].width) + markerShift, 24, trackMarkerRegions[0]);
  }

  /**
   * Smallest forward distance to any rival. A car that is behind is counted as a lap ahead, and
   * behind takes off a step when the car's fraction is below the player's.
   */
  private void computeNearestDistance() {
    int nearest = trackLength;
    for (int car = 0; car < 3; car++) {
      int behind = carFrac[car] - progressFrac < 0 ? 1 : 0;
      int gap = carPos[car] - roadPos - behind;
      if (gap < 0) {
        gap = (trackLength - roadPos + carPos[car]) % trackLength;
      }
      if (gap < nearest) {
        nearest = gap;
      }
    }
    distanceLeft = nearest;
  }

  /**
   * Free racing shows the next-car distance and duels show the duel HUD. Both also show the
   * speedometer and any curve sign.
   */
  private void drawRaceHud(Graphics g) {
    if (screen == 16) {
      drawFightHud(g);
    } else if (screen == 5) {
      GraphicsUtil.drawRegion(g, nextCarImage, 10, 3, nextCarRegion);
      font.drawString(g, "" + distanceLeft + "m", 60, 12, 2);
    }
    GraphicsUtil.drawRegion(g, gaugeImage, 78, 49, gaugeRegion);
    g.setColor(11141120);
    // The needle arc starts at -150 degrees and turns one degree for every 10 units of speed.
    g.fillArc(81, 51, 9, 9, -speed * 200 / 1000 / 2 - 150, 20);
    // Displayed speed is speed × 343 / 2000. Example: 1520 shows 260.
    int shownSpeed = speed * 343 / 1000 / 2;
    if (speed != 0 && GraphicsUtil.random(5) == 0) {
      shownSpeed += GraphicsUtil.random(1);
    }
    int[] digits = new int[3];
    digits[0] = shownSpeed % 10;
    digits[1] = shownSpeed / 10 % 10;
    digits[2] = shownSpeed / 100 % 10;
    int x = 78;
    int y = 58;
    int digitW = 5;
    int digitH = 6;
    GraphicsUtil.clip(g, x, y, digitW, digitH);
    if (meterNumImage != null) {
      g.drawImage(meterNumImage, x - digits[2] * digitW, y, Graphics.TOP | Graphics.LEFT);
    }
    x += digitW;
    GraphicsUtil.clip(g, x, y, digitW, digitH);
    if (meterNumImage != null) {
      g.drawImage(meterNumImage, x - digits[1] * digitW, y, Graphics.TOP | Graphics.LEFT);
    }
    x += digitW;
    GraphicsUtil.clip(g, x, y, digitW, digitH);
    if (meterNumImage != null) {
      g.drawImage(meterNumImage, x - digits[0] * digitW, y, Graphics.TOP | Graphics.LEFT);
    }
    if (curveSignTimer > 0 && curveSignTimer < 15) {
      int signX = centerX(curveSignRegions[0].width);
      int signY = 25;
      if (curveSign == -2) {
        GraphicsUtil.drawRegionMirrored(g, curveImage, signX, signY, curveSignRegions[1]);
      } else if (curveSign == -1) {
        GraphicsUtil.drawRegionMirrored(g, curveImage, signX, signY, curveSignRegions[0]);
      } else if (curveSign == 1) {
        GraphicsUtil.drawRegion(g, curveImage, signX, signY, curveSignRegions[0]);
      } else if (curveSign == 2) {
        GraphicsUtil.drawRegion(g, curveImage, signX, signY, curveSignRegions[1]);
      }
      curveSignTimer++;
    }
  }

  /**
   * Tunnel face tiles are 71 by 52 and arranged around the mouth centre. A tile is drawn only when
   * it overlaps the screen horizontally and starts above its bottom edge.
   */
  private void drawTunnelTile(Graphics g, int column, int row, int centerX, int baseY, int height) {
    int x = centerX + 71 * column;
    int y = baseY - height + 52 * row;
    if (x + 71 >= 0 && x < getWidth() && y < getHeight() && tunnelImage != null) {
      g.drawImage(tunnelImage, x, y - 20, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * When tallScreen is set, the 96 by 65 game area is moved 16 pixels down and black bands are
   * painted above and below it.
   */
  protected void paint(Graphics g) {
    if (tallScreen) {
      g.translate(0, 16);
    }
    switch (screen) {
      case 0:
        GraphicsUtil.drawRegion(g, logoImage, centerX(logoRegion.width), centerY(logoRegion.height), logoRegion);
        break;
      case 2:
        try {
          drawBuyCar(g);
        } catch (Exception e) {
        }
        break;
      case 3:
        drawMap(g);
        break;
      case 4:
        drawCountdown(g);
        break;
      case 5:
      case 16:
      case 29:
        try {
          // Draw failures are swallowed so one bad frame does not stop painting. The hint shows
          // for the first 60 ticks of the screen.
          drawRoad(g);
          if (stateTicks < 60) {
            font.drawString(g, "Press 0", 48, 32, 1);
            font.drawString(g, "to challenge", 48, 42, 1);
            font.drawString(g, "a car", 48, 52, 1);
          }
        } catch (Exception e) {
        }
        break;
      case 8:
        drawPause(g);
        break;
      case 9:
        try {
          drawRoad(g);
          drawMainMenu(g);
        } catch (Exception e) {
        }
        break;
      case 10:
        drawHelp(g);
        break;
      case 11:
        drawAbout(g);
        break;
      case 12:
        drawSettings(g);
        break;
      case 13:
        drawRecord(g);
        break;
      case 17:
        drawGarage(g);
        break;
      case 18:
        drawTuneUp(g);
        break;
      case 19:
        drawRoad(g);
        try {
          drawRivalDialog(g);
        } catch (Exception e) {
        }
        break;
      case 20:
        drawResult(g);
        break;
      case 21:
      case 23:
        drawTeamScreen(g);
        break;
      case 22:
        drawDownloadConfirm(g);
        break;
      case 24:
      case 28:
        GraphicsUtil.clip(g, 0, 0, 96, 65);
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        if (font != null) {
          font.useWhite();
          font.drawText(g, "downloading...", 48, 32, 0, 0, 96, 0, 65, 1);
        }
        break;
      case 25: {
        String title = "Download";
        String message = "Done";
        GraphicsUtil.clip(g, 0, 0, 96, 65);
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        drawProgress(g, title, message, 100);
        drawFooter(g, "", "Back", false, false);
        break;
      }
      case 26:
        GraphicsUtil.clip(g, 0, 0, 96, 65);
        g.setColor(16777215);
        g.fillRect(0, 0, 96, 65);
        font.useBlack();
        font.drawText(g, "Failed to connect", 48, 32, 0, 0, 96, 0, 65, 1);
        break;
      case 27:
        drawComingSoon(g);
        break;
      case 30:
        drawBuyPart(g);
        break;
      default:
        break;
    }
    if (tallScreen) {
      g.translate(0, -16);
      g.setColor(0);
      GraphicsUtil.clip(g, 0, 0, 96, 16);
      g.fillRect(0, 0, 96, 16);
      g.setClip(0, 81, 96, 16);
      g.fillRect(0, 81, 96, 16);
    }
  }

  /**
   * Scrollable text page. drawText returns bit 1 when text is hidden above and bit 2 when text is
   * hidden below, and those bits drive the footer arrows.
   */
  private void drawTextPage(Graphics g, String title, String text) {
    String leftLabel = "";
    String rightLabel = "Back";
    int top = drawHeader(g, title);
    GraphicsUtil.fillGradient(g, 0, top, 96, 65 - top, -13255789, -15897736, 10);
    int x = 2;
    int y = 14;
    int flags = font.drawText(g, text, x, y, scrollY, x, 96 - x, y, 65 - barRegions[4].height - 2, 0);
    canScrollUp = (flags & 1) == 1;
    canScrollDown = (flags & 2) == 2;
    drawFooter(g, leftLabel, rightLabel, canScrollUp, canScrollDown);
  }

  /**
   * Draws the title bar and returns its height, which callers use as the top of their content.
   */
  private int drawHeader(Graphics g, String title) {
    GraphicsUtil.drawRegion(g, topbarImage, 0, 0, barRegions[0]);
    GraphicsUtil.drawRegion(g, arrowsImage, 5, 0, selectArrowRegion);
    font.useBlack();
    font.drawText(g, title, 5 + selectArrowRegion.width, 2, 0, 0, 96, 0, 96, 0);
    font.useWhite();
    return barRegions[0].height;
  }

  private void drawFooter(Graphics g, String leftLabel, String rightLabel, boolean showUp, boolean showDown) {
    Region bar = barRegions[4];
    GraphicsUtil.drawRegion(g, topbarImage, centerX(bar.width), 65 - bar.height, bar);
    font.useBlack();
    font.drawString(g, leftLabel, 4, 65 - bar.height + 3, 0);
    font.drawString(g, rightLabel, 92, 65 - bar.height + 3, 2);
    font.useWhite();
    // Scroll arrows show for 4 ticks out of every 16, so they blink.
    if (showUp && stateTicks / 4 % 4 == 0) {
      Region arrow = scrollArrowRegions[0];
      int x = 1;
      int y = 65 - barRegions[4].height - arrow.height - 1;
      GraphicsUtil.drawRegion(g, arrowsImage, x, y, arrow);
    }
    if (showDown && stateTicks / 4 % 4 == 0) {
      Region arrow = scrollArrowRegions[1];
      int x = 96 - arrow.width - 1;
      int y = 65 - barRegions[4].height - arrow.height - 1;
      GraphicsUtil.drawRegion(g, arrowsImage, x, y, arrow);
    }
  }

  /**
   * Returns a new array with one part's level added: muffler to top speed, wing to turning, engine
   * to both acceleration and top speed, brake to braking. Each value is capped at 9. Example:
   * stats {2, 2, 2, 1} with engine 2 become {4, 4, 2, 1}.
   */
  private int[] applyPart(int[] levels, int part, int level) {
    int[] result = new int[4];
    for (int i = 0; i < 4; i++) {
      result[i] = levels[i];
    }
    if (part == 0) {
      result[1] += level;
    } else if (part == 1) {
      result[2] += level;
    } else if (part == 2) {
      result[0] += level;
      result[1] += level;
    } else {
      result[3] += level;
    }
    for (int i = 0; i < 4; i++) {
      result[i] = result[i] > 9 ? 9 : result[i];
    }
    return result;
  }

  /**
   * Nine blocks per stat. Blocks up to the current level are lit, and blocks the chosen part would
   * add blink with flicker.
   */
  private void drawBuyPart(Graphics g) {
    String title = "Tune up";
    String buyLabel = "Buy";
    String backLabel = "Back";
    int y = drawHeader(g, title);
    GraphicsUtil.fillGradient(g, 0, y, 96, 65, -1118482, -6900556, 10);
    Region block = statBlockRegions[0];
    int barX = 48;
    y += 5;
    int blockW = block.width;
    int blockH = block.height;
    int[] levels = new int[4];
    for (int i = 0; i < 4; i++) {
      levels[i] = activeCar.stats[i];
    }
    for (int i = 0; i < 4; i++) {
      levels = applyPart(levels, i, installedLevels[i]);
    }
    // preview stays all zeros when nothing extra is chosen, so no blocks blink.
    int[] preview = new int[4];
    int extra = tuneLevels[partIndex] - installedLevels[partIndex];
    if (extra > 0) {
      preview = applyPart(levels, partIndex, extra);
    }
    for (int stat = 0; stat < 4; stat++) {
      for (int step = 0; step < 9; step++) {
        boolean lit;
        if (step < levels[stat]) {
          lit = true;
        } else if (step < preview[stat]) {
          lit = flicker;
        } else {
          lit = false;
        }
        GraphicsUtil.drawRegion(g, arrowsImage, barX + step * blockW, y + blockH * stat, statBlockRegions[lit ? 0 : 1]);
      }
    }
    int labelX = 1;
    y++;
    for (int stat = 0; stat < 4; stat++) {
      font.drawText(g, statNames[stat], labelX, y, 0, 0, 96, 0, 65, 0);
      y += block.height;
    }
    flicker = !flicker;
    drawFooter(g, buyLabel, backLabel, false, false);
  }

  /**
   * Shows two parts starting at partIndex. Each row has its level boxes, a bracket at the
   * installed level and a blinking arrow at the previewed level. Buy shows only when that purchase
   * would be accepted.
   */
  private void drawTuneUp(Graphics g) {
    String title = "Tune Up";
    String buyLabel = "Buy";
    String backLabel = "Back";
    String pointsLabel = "PTS";
    GraphicsUtil.fillGradient(g, 0, 0, 96, 65, -1118482, -6900556, 10);
    drawHeader(g, title);
    int extra = tuneLevels[partIndex] - installedLevels[partIndex];
    int x = 2;
    int rowY = 16;
    for (int part = partIndex; part < partNames.length && part < partIndex + 2; part++) {
      GraphicsUtil.drawRegion(g, partsImage, x, rowY, partIconRegions[part]);
      if (partIndex == part) {
        GraphicsUtil.drawRegion(g, partsImage, x - 1, rowY - 1, partCursorRegion);
      }
      font.drawText(g, partNames[part], x + 30, rowY, 0, 0, 96, 0, 65, 0);
      for (int level = 0; level < partLevels[part]; level++) {
        GraphicsUtil.drawRegion(g, partsImage, x - 5 + 30 + 22 * level, rowY + 10, partLevelRegions[level]);
      }
      font.drawText(g, "" + activeCar.partPrices[part][tuneLevels[part]], 60, rowY + 20, 0, 0, 96, 0, 65, 2);
      font.drawText(g, pointsLabel, 65, rowY + 20, 0, 0, 96, 0, 65, 0);
      int cursorX = x - 5 + 30 + 22 * installedLevels[part] - 1;
      int cursorY = rowY + 10;
      GraphicsUtil.drawRegion(g, partsImage, cursorX, cursorY, levelCursorRegions[0]);
      GraphicsUtil.drawRegion(g, partsImage, cursorX + partLevelRegions[0].width, cursorY, levelCursorRegions[1]);
      if (part == partIndex && stateTicks / 2 % 2 == 0) {
        int arrowX = x - 5 + 30 + 22 * tuneLevels[part] - 1;
        GraphicsUtil.drawRegion(g, arrowsImage, arrowX - selectArrowRegion.width, cursorY - 1, selectArrowRegion);
      }
      rowY += 35;
    }
    int barY = 47;
    GraphicsUtil.drawRegion(g, topbarImage, 1, barY, barRegions[2]);
    int labelX = 2;
    barY++;
    font.drawText(g, pointsLabel, labelX, barY, 0, 0, 96, 0, 65, 0);
    font.drawText(g, "" + moneyShown, 67, barY, 0, 0, 96, 0, 65, 2);
    canScrollUp = partIndex > 0;
    canScrollDown = partIndex < partNames.length - 1;
    drawFooter(g, money >= activeCar.partPrices[partIndex][tuneLevels[partIndex]] && extra > 0 ? buyLabel : "", backLabel,
        canScrollUp, canScrollDown);
  }

  /**
   * The first driver refuses while the other two are unbeaten. The third refusal names driver 1
   * until driver 1 is beaten, then driver 2.
   */
  private void drawRivalDialog(Graphics g) {
    String[] challenges = {"You cannot pass me", "Lets have some fun", "Go to hell"};
    String[] refusals = {"You are too weak boy", "Go home kid",
        "Go and ask " + teamPlayers[teamIndex][defeated[teamIndex][1] ? 2 : 1] + " for a lesson"};
    GraphicsUtil.drawRegion(g, dialogImage, 1, 1, dialogBoxRegion);
    font.drawText(g, teamPlayers[teamIndex][opponentIndex], 6, 3, 0, 0, 96, 0, 65, 0);
    GraphicsUtil.drawRegion(g, portraitImage, 5, 13, portraitRegions[opponentIndex]);
    String message;
    if (isBossLocked()) {
      message = refusals[dialogVariant];
    } else {
      message = challenges[dialogVariant];
    }
    int x = 34;
    int y = 15;
    // The dialog counts as finished once nothing is left below the text box (bit 2 clear).
    textFlags = font.drawText(g, message, x, y, dialogScroll, x, x + 58, y, y + 24, 0);
    dialogDone = (textFlags & 2) == 0;
    dialogStarted = true;
  }

  // the team's first driver only races once the other two are beaten
  private boolean isBossLocked() {
    return opponentIndex == 0 && (!defeated[teamIndex][1] || !defeated[teamIndex][2]);
  }

  /**
   * A tie counts as a win, because only lower health than the rival shows 'You lose'.
   */
  private void drawResult(Graphics g) {
    int seconds = raceTicks / 12 % 60;
    int minutes = raceTicks / 12 / 60;
    String title = "Result";
    String leftLabel = resultPage >= 3 ? "Back" : "Next";
    String rightLabel = "";
    String pointsLabel = "PTS";
    String winText = "You win";
    String loseText = "You lose";
    String[] pages = {"Total Distance:\n " + totalDistance + "m",
        "Total Time:\n " + (timeOver ? "TimeOver" : minutes + "'" + seconds + "\"") + "\n\n",
        "Bonus:\n " + bonusPts,
        "Total PTS earned:"};
    g.setColor(0);
    GraphicsUtil.clip(g, 0, 0, 96, 65);
    g.fillRect(0, 0, 96, 65);
    int top = drawHeader(g, title);
    GraphicsUtil.fillGradient(g, 0, top, 96, 65 - top, -13255789, -15897736, 10);
    String outcome;
    if (myHealth < rivalHealth) {
      outcome = loseText;
    } else {
      outcome = winText;
    }
    font.drawText(g, outcome, 48, 14, 0, 0, 96, 0, 65, 1);
    if (resultPage < 3) {
      int x = 4;
      int y = 30;
      font.drawText(g, pages[resultPage], x, y, 0, x, x + 95, y, y + 75, 0);
    } else {
      int x = 4;
      int y = 30;
      font.drawText(g, pages[resultPage], x, y, 0, x, x + 95, y, y + 75, 0);
      GraphicsUtil.drawRegion(g, topbarImage, 1, 45, barRegions[2]);
      font.drawText(g, pointsLabel, 3, 46, 0, 0, 96, 0, 65, 0);
      int moneyX = barRegions[2].width - 3;
      font.drawText(g, "" + moneyShown, moneyX, 46, 0, 0, 96, 0, 65, 2);
    }
    drawFooter(g, leftLabel, rightLabel, false, false);
  }

  private void drawDownloadConfirm(Graphics g) {
    String title = "Download Team";
    String infoTitle = "Info";
    String message = "Connect to the Internet.\n\n Are you sure?";
    String leftLabel = "";
    String rightLabel = "Back";
    int top = drawHeader(g, title);
    GraphicsUtil.fillGradient(g, 0, top, 96, 65 - top - 10, -13255789, -15897736, 10);
    drawConfirm(g, infoTitle, message, confirmYes, 0);
    drawFooter(g, leftLabel, rightLabel, false, false);
  }

  /**
   * Team screen, also used under the overwrite confirm (screen 23). Logos of teams other than the
   * selected one are released, and the selected logo is loaded when needed, team 0 from the jar
   * and others from record 12 + team - 1.
   */
  private void drawTeamScreen(Graphics g) {
    int x = 0;
    String title = "Download";
    String selectLabel = "Select";
    String backLabel = "Back";
    String currentLabel = "Current Team";
    String lockedLabel = "Locked";
    String teamLabel = "Team";
    String checkLabel = "Check for new team";
    int y = drawHeader(g, title);
    GraphicsUtil.fillGradient(g, 0, y, 96, 65 - y, -13255789, -15897736, 10);
    y += 6;
    font.drawText(g, teamLabel + " " + (selectedTeam + 1), 3, y, 0, 0, 96, 0, 65, 0);
    y++;
    for (int team = 1; team < teamCount; team++) {
      if (team != selectedTeam) {
        teamLogos[team] = null;
      }
    }
    // The extra slot past the last team shows a placeholder logo and names.
    if (selectedTeam >= teamCount) {
      Region box = logoBoxRegion;
      g.setColor(0);
      GraphicsUtil.clip(g, x + 3, y + 11, box.width, box.height);
      g.fillRect(x + 3, y + 11, box.width, box.height);
      font.drawString(g, "?", x + 3 + box.width / 2 - 2, y + 11 + box.height / 2 - 3, 1);
      x += 41;
      y += 7;
      for (int player = 0; player < 3; player++) {
        font.drawText(g, "?????", x, y, 0, 0, 96, 0, 65, 0);
        GraphicsUtil.drawRegion(g, menuImage, x + 40, y - 1, defeatedMarkRegions[0]);
        y += 10;
      }
      String status = isTeamLocked(selectedTeam) ? lockedLabel : checkLabel;
      font.drawText(g, status, 48, 84, 0, 0, 96, 0, 65, 1);
    } else {
      if (teamLogos[selectedTeam] == null) {
        if (selectedTeam == 0) {
          try {
            teamLogos[0] = Image.createImage("/teamlogo0.png");
          } catch (IOException e) {
          }
        } else {
          teamLogos[selectedTeam] = loadRecordImage(12 + selectedTeam - 1);
        }
      }
      GraphicsUtil.drawRegion(g, teamLogos[selectedTeam], x + 3, y + 9, logoBoxRegion);
      x += 41;
      y += 7;
      for (int player = 0; player < 3; player++) {
        font.drawText(g, teamPlayers[selectedTeam][player], x, y, 0, 0, 96, 0, 65, 0);
        GraphicsUtil.drawRegion(g, menuImage, x + 40, y - 1, defeatedMarkRegions[defeated[selectedTeam][player] ? 1 : 0]);
        y += 10;
      }
      if (selectedTeam == teamIndex || isTeamLocked(selectedTeam)) {
        String status = selectedTeam == teamIndex ? currentLabel : lockedLabel;
        font.drawText(g, status, 48, 84, 0, 0, 96, 0, 65, 1);
      }
    }
    switch (screen) {
      case 23:
        drawConfirm(g, "Confirm", "This will erase the old one\n\nAre you sure?", confirmYes, scrollY);
        break;
      default:
        break;
    }
    String leftLabel;
    if (selectedTeam != teamIndex && !isTeamLocked(selectedTeam)) {
      leftLabel = selectLabel;
    } else {
      leftLabel = "";
    }
    canScrollUp = selectedTeam > 0;
    // Down stays possible up to the extra slot at teamCount.
    canScrollDown = selectedTeam < teamCount - 1 + 1;
    if (screen == 23) {
      canScrollUp = false;
      canScrollDown = false;
    }
    drawFooter(g, leftLabel, backLabel, canScrollUp, canScrollDown);
  }

  /**
   * Team 0 is open from the start. Each later team opens once all three drivers of the team before
   * it are beaten.
   */
  private boolean isTeamLocked(int team) {
    if (team <= 0) {
      return false;
    }
    return !isTeamCleared(team - 1);
  }

  /**
   * Garage: car name, current menu entry, and the front view of the car being driven.
   */
  private void drawGarage(Graphics g) {
    String title = "Garage";
    String selectLabel = "Select";
    String backLabel = "Back";
    int y = drawHeader(g, title);
    GraphicsUtil.fillGradient(g, 0, y, 96, 65, -13255789, -15897736, 10);
    y++;
    CarConfig car;
    if (carLevel > 2) {
      car = playerCar;
    } else {
      car = baseCar;
    }
    font.drawText(g, car.name, 2, 13, 0, 0, 128, 0, 128, 0);
    Region bar = barRegions[1];
    int boxW = 96;
    int boxH = 12;
    int boxX = (96 - boxW) / 2;
    int boxY = y + (bar.height + 23);
    g.setColor(0);
    GraphicsUtil.clip(g, boxX, boxY, boxW, boxH);
    g.fillRoundRect(boxX, boxY, boxW, boxH, 2, 2);
    font.drawText(g, garageItems[garageIndex], 48, boxY + 3, 0, 0, 128, 0, 128, 1);
    drawFooter(g, selectLabel, backLabel, garageIndex > 0, garageIndex < 2);
    g.setColor(0);
    g.drawLine(0, 70, 96, 70);
    int frame = carLevel;
    Image front;
    // Only one front view is kept at a time: loading one releases the other.
    if (carLevel > 2) {
      if (playerFrontImage == null) {
        baseFrontImage = null;
        playerFrontImage = loadRecordImage(6);
      }
      front = playerFrontImage;
      frame = savedCarLevel % 3;
    } else {
      if (baseFrontImage == null) {
        playerFrontImage = null;
        baseFrontImage = loadRecordImage(10);
      }
      front = baseFrontImage;
    }
    int width = front.getWidth();
    int height = front.getHeight();
    int frontY = barRegions[0].height + 2;
    // A front image narrower than 90 pixels is one picture. A wider one is three frames side by
    // side, picked by the variant.
    if (front.getWidth() < 90) {
      GraphicsUtil.drawImagePart(g, front, centerX(width), frontY, 0, 0, width, height);
    } else {
      int frameW = width / 3;
      GraphicsUtil.drawImagePart(g, front, centerX(frameW), frontY, frameW * frame, 0, frameW, height);
    }
  }

  private void drawRecord(Graphics g) {
    String title = "Record";
    String leftLabel = "";
    String rightLabel = "Back";
    String text = "\nTotal Win:\n  " + winCount + "\n\nTotal Lose:\n  " + loseCount + "\n\nTotal Distance:\n  " + totalMeters
        + "m";
    int top = drawHeader(g, title);
    GraphicsUtil.fillGradient(g, 0, top, 96, 65 - top, -13255789, -15897736, 10);
    int x = 2;
    int y = 14;
    int flags = font.drawText(g, text, x, y, scrollY, x, 96 - x, y, 53, 1);
    canScrollUp = (flags & 1) == 1;
    canScrollDown = (flags & 2) == 2;
    drawFooter(g, leftLabel, rightLabel, canScrollUp, canScrollDown);
  }

  private void drawPause(Graphics g) {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    String title = "Pause";
    String selectLabel = "Select";
    String backLabel = "Back";
    int top = drawHeader(g, title);
    GraphicsUtil.fillGradient(g, 0, top, 96, 65 - top, -13255789, -15897736, 10);
    int barW = 94;
    int barH = 10;
    int barX = centerX(barW);
    // The highlight bar moves 10 pixels per item, starting at y 13.
    int barY = 13 + barH * pauseIndex;
    GraphicsUtil.clip(g, 0, 0, 96, 65);
    dg.fillPolygon(new int[]{barX, barX + barW, barX + barW, barX}, 0, new int[]{barY, barY, barY + barH, barY + barH}, 0, 4,
        -1426063361);
    for (int i = 0; i < pauseItems.length; i++) {
      font.drawText(g, pauseItems[i], 48, 14 + i * 10, 0, 0, 96, 0, 65, 1);
    }
    font.drawText(g, "select", 0, 121, 0, 0, 128, 0, 128, 0);
    font.drawText(g, "back", 127, 121, 0, 0, 200, 0, 128, 2);
    drawFooter(g, selectLabel, backLabel, false, false);
  }

  private void drawSettings(Graphics g) {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    String title = "Settings";
    String selectLabel = "Select";
    String okLabel = "OK";
    int top = drawHeader(g, title);
    GraphicsUtil.fillGradient(g, 0, top, 96, 65 - top, -13255789, -15897736, 10);
    int barW = 94;
    int barH = 10;
    int barX = centerX(barW);
    int barY = 18 + barH * settingsIndex;
    GraphicsUtil.clip(g, 0, 0, 96, 65);
    dg.fillPolygon(new int[]{barX, barX + barW, barX + barW, barX}, 0, new int[]{barY, barY, barY + barH, barY + barH}, 0, 4,
        -1426063361);
    font.drawText(g, "Vibration", 2, 20, 0, 0, 128, 0, 118, 0);
    font.drawText(g, vibrationOn ? "On" : "Off", 75, 20, 0, 0, 128, 0, 118, 0);
    font.drawText(g, "Sound", 2, 30, 0, 0, 128, 0, 118, 0);
    font.drawText(g, soundOn ? "On" : "Off", 75, 30, 0, 0, 128, 0, 118, 0);
    font.drawText(g, "Show Fence", 2, 40, 0, 0, 128, 0, 118, 0);
    font.drawText(g, fenceOn ? "On" : "Off", 75, 40, 0, 0, 128, 0, 118, 0);
    drawFooter(g, selectLabel, okLabel, false, false);
  }

  private void drawAbout(Graphics g) {
    drawTextPage(g, "About",
        "examplesoft\nDuel Racing\nv.1.1.1\n\nProgram by examplesoft.\nexamplesoft 2004.\nAll rights reserved.");
  }

  private void drawHelp(Graphics g) {
    drawTextPage(g, "Help",
        "challenge other drivers on the road to win money and upgrade your car.\n\nkey 2 / 5 / up :\n   Accelerate\n\nkey 1 / 4 :\n   Turn left\n\nkey 3 / 6 :\n   Turn Right\n\nkey 8 / down :\n   Brake\n\nkey 0 :\n   Challenge other car");
  }

  private void drawMainMenu(Graphics g) {
    String selectLabel = "Select";
    String exitLabel = "Exit";
    GraphicsUtil.drawRegion(g, splashImage, centerX(splashRegion.width), 1, splashRegion);
    int y = 43;
    font.useWhite();
    font.drawText(g, menuItems[menuIndex], 48, y, 0, 0, 96, 0, 65, 1);
    Region up = scrollArrowRegions[0];
    GraphicsUtil.drawRegion(g, arrowsImage, centerX(up.width), y - up.height - 1, up);
    Region down = scrollArrowRegions[1];
    GraphicsUtil.drawRegion(g, arrowsImage, centerX(down.width), y + 8, down);
    drawFooter(g, selectLabel, exitLabel, false, false);
  }

  /**
   * Splits the lap into 12 equal parts and returns the part containing pos. Example: trackLength
   * 1200 and pos 250 gives 250 < 300, so part 2. A pos at or beyond trackLength gives 0.
   */
  private int segmentOf(int pos) {
    int segment = 0;
    for (int i = 0; i < 12; i++) {
      if (pos < trackLength * (i + 1) / 12) {
        segment = i;
        break;
      }
    }
    return segment;
  }

  /**
   * The map viewport is centred on (mapX, mapY). The four start points are marked, the selected
   * one in a second style, and one rival marker with its name cycles through the three cars every
   * 12 ticks.
   */
  private void drawMap(Graphics g) {
    int[] pointX = {18, 19, 103, 99};
    int[] pointY = {69, 9, 6, 77};
    int[] segmentX = {31, 18, 22, 38, 63, 89, 110, 103, 113, 83, 63, 40};
    int[] segmentY = {60, 39, 22, 23, 6, 7, 22, 45, 66, 63, 74, 77};
    String title = "Start";
    String selectLabel = "Select";
    String backLabel = "Back";
    int top = barRegions[0].height;
    int viewW = 96;
    int viewH = 65 - barRegions[1].height - mapBarRegions[1].height - top;
    GraphicsUtil.fillGradient(g, 0, top, viewW, viewH, -1118482, -5714483, 10);
    GraphicsUtil.drawImagePart(g, mapImage, 0, top, mapRegion.x - viewW / 2 + mapX, mapRegion.y - viewH / 2 + mapY, viewW, viewH);
    for (int point = 0; point < 4; point++) {
      Region mark = mapPointRegions[startPoint == point ? 1 : 0];
      GraphicsUtil.drawRegion(g, arrowsImage, 0 - mark.width / 2 + pointX[point] + viewW / 2 - mapX,
          top - mark.height / 2 + viewH / 2 + pointY[point] - mapY, mark);
    }
    int car = stateTicks / 12 % 3;
    int segment = segmentOf(carPos[car]);
    Region mark = mapPointRegions[0];
    int markX = 0 - mark.width / 2 + segmentX[segment] + viewW / 2 - mapX;
    int markY = top - mark.height / 2 + viewH / 2 + segmentY[segment] - mapY;
    GraphicsUtil.drawRegion(g, arrowsImage, markX, markY, mark);
    markY -= 7;
    if (markX > 0 && markX < 96 && markY > 0 && markY < 96) {
      try {
        font.drawString(g, teamPlayers[teamIndex][car], markX, markY, 1);
      } catch (Exception e) {
      }
    }
    GraphicsUtil.clip(g, 0, drawHeader(g, title), mapBarRegions[0].width, mapBarRegions[0].height);
    int bottomH = barRegions[1].height + mapBarRegions[1].height;
    g.setColor(0);
    GraphicsUtil.clip(g, 0, 65 - bottomH, 96, bottomH);
    g.fillRect(0, 65 - bottomH, 96, bottomH);
    char pointName = (char) ('A' + startPoint);
    font.drawText(g, "Point " + pointName, 48, 65 - barRegions[1].height - mapBarRegions[1].height + 3, 0, 0, 96, 0, 96, 1);
    drawFooter(g, selectLabel, backLabel, false, false);
    int arrowY = 65 - barRegions[1].height - mapBarRegions[1].height;
    GraphicsUtil.drawRegion(g, arrowsImage, 4, arrowY, sideArrowRegions[0]);
    Region rightArrow = sideArrowRegions[1];
    GraphicsUtil.drawRegion(g, arrowsImage, 92 - rightArrow.width, arrowY, rightArrow);
  }

  /**
   * Shop page. The shown car is the base car for indices 0 to 2, in the frame matching the index,
   * and the player's car for index 3. Buy shows only when the purchase would be allowed.
   */
  private void drawBuyCar(Graphics g) {
    String title = "Buy car";
    String buyLabel = "Buy";
    String backLabel = "Back";
    String pointsLabel = "PTS";
    String confirmTitle = "Confirm";
    String confirmText = "Are you sure?";
    int top = 0;
    GraphicsUtil.fillGradient(g, 0, top, 96, 55, -13255789, -15897736, 5);
    Image front;
    if (shopIndex > 2) {
      if (playerFrontImage == null) {
        baseFrontImage = null;
        playerFrontImage = loadRecordImage(6);
      }
      front = playerFrontImage;
    } else {
      if (baseFrontImage == null) {
        playerFrontImage = null;
        baseFrontImage = loadRecordImage(10);
      }
      front = baseFrontImage;
    }
    int width = front.getWidth();
    int height = front.getHeight();
    int frontX = 50;
    int frontY = 12;
    if (front.getWidth() < 90) {
      GraphicsUtil.drawImagePart(g, front, frontX, frontY, 0, 0, width, height);
    } else {
      int frameW = width / 3;
      if (shopIndex > 2) {
        GraphicsUtil.drawImagePart(g, front, frontX, frontY, frameW * (savedCarLevel % 3), 0, frameW, height);
      } else {
        GraphicsUtil.drawImagePart(g, front, frontX, frontY, frameW * shopIndex, 0, frameW, height);
      }
    }
    boolean locked = false;
    try {
      if (shopIndex <= 2 && !isTeamCleared(teamIndex)) {
        locked = true;
        font.drawString(g, "locked", 73, 24, 1);
      }
    } catch (Exception e) {
      System.out.println("paintbuycar " + e);
    }
    int barY = 47;
    GraphicsUtil.drawRegion(g, topbarImage, 0, barY, barRegions[2]);
    int labelX = 3;
    barY++;
    font.drawText(g, pointsLabel, labelX, barY, 0, 0, 96, 0, 65, 0);
    font.drawText(g, "" + moneyShown, 67, barY, 0, 0, 96, 0, 65, 2);
    int headerBottom = drawHeader(g, title);
    GraphicsUtil.drawRegion(g, topbarImage, 0, headerBottom, barRegions[3]);
    CarConfig car = baseCar;
    if (shopIndex > 2) {
      car = playerCar;
    }
    font.useWhite();
    font.drawString(g, car.name, 2, 24, 0);
    font.useWhite();
    font.drawText(g, car.price + " PTS", 3, 33, 0, 0, 96, 0, 65, 0);
    int arrowY = 10;
    GraphicsUtil.drawRegion(g, arrowsImage, 2, arrowY, sideArrowRegions[0]);
    GraphicsUtil.drawRegion(g, arrowsImage, 14, arrowY, sideArrowRegions[1]);
    drawFooter(g, money >= car.price && !locked ? buyLabel : "", backLabel, false, false);
    if (confirmMode) {
      drawConfirm(g, confirmTitle, confirmText, confirmYes, confirmScroll);
    }
  }

  /**
   * Frames change every 12 ticks. The duel itself starts in tick after 60 ticks.
   */
  private void drawCountdown(Graphics g) {
    drawRoad(g);
    Region region;
    if (introTicks > 48) {
      region = countdownRegions[4];
    } else if (introTicks > 36) {
      region = countdownRegions[1];
    } else if (introTicks > 24) {
      region = countdownRegions[2];
    } else if (introTicks > 12) {
      region = countdownRegions[3];
    } else {
      region = countdownRegions[5];
    }
    GraphicsUtil.drawRegion(g, readyImage, centerX(region.width), 30, region);
  }

  private void drawGround(Graphics g, int top) {
    GraphicsUtil.fillGradientDirected(g, 0, top, 96, 65 - top, sceneryColors[1], sceneryColors[2], 3, false);
  }

  private void drawSky(Graphics g, int height) {
    g.setColor(sceneryColors[0]);
    g.fillRect(0, 0, 96, height);
  }

  /**
   * Draws the road as 10 rows of trapezoids, row 1 nearest with half-width 41 and row 10 farthest
   * with half-width 5 (40 / row + 1). Curve and hill accumulate row by row, then two far-to-near
   * passes draw the scene.
   */
  private void drawRoad(Graphics g) {
    Region region = null;
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    boolean lampPending = false;
    boolean tunnelEntry = false;
    boolean inTunnel = false;
    boolean tunnelExit = false;
    int[] carBaseX = new int[carCount];
    int lampLeftX = 0;
    int lampRightX = 0;
    int lampY = 0;
    int lampRow = 0;
    int mouthLeft = 0;
    int mouthRight = 0;
    int mouthY = 0;
    int mouthHeight = 0;
    int[] roadX = new int[4];
    int[] roadY = new int[4];
    int[] edgeX = new int[4];
    int horizonX = 48;
    int horizonY = 37;
    int hill = 0;
    int half = 4;
    // Starts from the heading error, so the road bends the opposite way to the car's steering.
    int curve = 0 - (steerPos - roadCurve);
    // accumulate curve and hill up to the horizon
    for (int row = 1; row < 11; row++) {
      half = 40 / row + 1;
      curve += roadCurves[(roadPos + row) % trackLength];
      hill += roadHills[(roadPos + row) % trackLength];
      if (row != 1) {
        horizonX += curve;
        horizonY = (horizonY * 15 + hill) / 15;
      }
    }
    // The near-road centre moves opposite to lateral, so the car stays centred and the road slides
    // under it.
    int baseX = horizonX - lateral - curve;
    camOffset = 48 - baseX;
    int baseY = 32;
    int nearLeft = baseX - half * 2 + curve;
    int nearRight = baseX + half * 2 + curve;
    int nearY = baseY + half + hill;
    int nearYRight = baseY + half + hill;
    int edgeLeft = baseX - half * 2 * 12 / 10 + curve;
    int edgeRight = baseX + half * 2 * 12 / 10 + curve;
    int prevLeft = nearLeft;
    int prevRight = nearRight;
    int prevY = nearY;
    int groundY = nearY;
    int skyLine = groundY;
    int scanHill = hill;
    int scanCurve = curve;
    int scanY = baseY;
    int scanX = baseX;
    int scanRowY = nearY;
    int scanLeft = nearLeft;
    int scanRight = nearRight;
    int tunnelX = 0;
    int tunnelRow = 0;
    boolean findingSkyLine = true;
    // first pass: find the sky line and any tunnel in view
    for (int row = 10; row > 0; row--) {
      scanCurve -= roadCurves[(roadPos + row) % trackLength];
      scanHill -= roadHills[(roadPos + row) % trackLength];
      int rowHalf = 40 / row + 1;
      int rowY = scanY + rowHalf + scanHill;
      if (findingSkyLine && rowY >= scanRowY) {
        skyLine = scanRowY;
        findingSkyLine = false;
      }
      for (int mark = 0; mark < tunnelMarks.length; mark += 2) {
        if (roadPos + row == tunnelMarks[mark]) {
          tunnelEntry = true;
          mouthLeft = scanLeft;
          mouthRight = scanRight;
          mouthY = scanRowY;
          mouthHeight = rowHalf;
          tunnelRow = row;
        } else if (roadPos + row >= tunnelMarks[mark] + 10 && roadPos + row <= tunnelMarks[mark + 1] - 10) {
          inTunnel = true;
        } else if (roadPos + row == tunnelMarks[mark + 1]) {
          tunnelExit = true;
          mouthLeft = scanLeft;
          mouthRight = scanRight;
          mouthY = scanRowY;
          mouthHeight = rowHalf;
          tunnelRow = row;
        }
      }
      scanRowY = rowY;
      scanLeft = scanX - rowHalf * 2 * 12 / 10 + scanCurve;
      scanRight = scanX + rowHalf * 2 * 12 / 10 + scanCurve;
      scanX -= scanCurve;
      scanY = (scanY * 15 - scanHill) / 15;
    }
    // Everything below is drawn 5 pixels lower. translate(0, -5) after the loop restores the
    // origin.
    drawSky(g, skyLine + 5);
    g.translate(0, 5);
    // Deep in a tunnel the whole view is filled dark and the tunnel arch sprite is drawn near the
    // front. At an exit the outside is drawn only inside the exit mouth.
    if (inTunnel) {
      g.setColor(-12445166);
      GraphicsUtil.clip(g, 0, -5, getWidth(), getHeight());
      g.fillRect(0, -5, getWidth(), getHeight());
      tunnelX = edgeLeft - 7;
      g.setColor(16777215);
      if (nearY - 19 < skyLine) {
        region = tunnelRegion;
        GraphicsUtil.drawRegion(g, tunnelImage, tunnelX, nearY - region.height, region);
      }
    } else {
      if (tunnelExit) {
        g.setColor(-12445166);
        GraphicsUtil.clip(g, 0, -5, getWidth(), getHeight());
        g.fillRect(0, -5, getWidth(), getHeight());
        GraphicsUtil.clip(g, mouthLeft, mouthY - mouthHeight, mouthRight - mouthLeft, mouthHeight);
      } else {
        GraphicsUtil.clip(g, 0, -5, getWidth(), getHeight());
      }
      region = backdropRegion;
      // The backdrop scrolls with the heading and is wrapped into 0..120. It is drawn anchored
      // left and anchored right at the same x, so two copies cover the width.
      int bgX = -steerPos;
      int tileW = region.width;
      while (bgX > tileW) {
        bgX -= tileW;
      }
      while (bgX < 0) {
        bgX += tileW;
      }
      int bgY = groundY - region.height;
      if (screen != 19 && bgImage != null) {
        g.drawImage(bgImage, bgX, bgY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bgImage, bgX, bgY, Graphics.TOP | Graphics.RIGHT);
      }
      drawGround(g, skyLine);
    }
    boolean firstRow = true;
    int prevHalf = 4;
    int[] polyX = new int[4];
    int[] polyY = new int[4];
    // At a tunnel entry the mouth is filled dark as a quad. Otherwise the quad is all zeros and
    // fills nothing.
    if (tunnelEntry) {
      polyX[0] = mouthLeft;
      polyX[1] = mouthLeft;
      polyX[2] = mouthRight;
      polyX[3] = mouthRight;
      polyY[0] = mouthY;
      polyY[1] = mouthY - mouthHeight;
      polyY[2] = mouthY - mouthHeight;
      polyY[3] = mouthY;
    }
    dg.fillPolygon(polyX, 0, polyY, 0, 4, -12445166);
    // second pass: draw the road from far to near
    for (int row = 10; row > 0; row--) {
      curve -= roadCurves[(roadPos + row) % trackLength];
      hill -= roadHills[(roadPos + row) % trackLength];
      int rowHalf = 40 / row + 1;
      roadX[0] = nearLeft;
      roadX[1] = baseX - rowHalf * 2 + curve;
      roadX[2] = baseX + rowHalf * 2 + curve;
      roadX[3] = nearRight;
      roadY[0] = nearY;
      roadY[1] = baseY + rowHalf + hill;
      roadY[2] = baseY + rowHalf + hill;
      roadY[3] = nearYRight;
      edgeX[0] = edgeLeft;
      edgeX[1] = baseX - rowHalf * 2 * 12 / 10 + curve;
      edgeX[2] = baseX + rowHalf * 2 * 12 / 10 + curve;
      edgeX[3] = edgeRight;
      boolean visible = false;
      if (roadY[1] >= roadY[0]) {
        visible = true;
        if (firstRow) {
          firstRow = false;
        }
        if (tunnelExit && row > tunnelRow) {
          GraphicsUtil.clip(g, mouthLeft, mouthY - mouthHeight, mouthRight - mouthLeft, mouthHeight);
        } else {
          GraphicsUtil.clip(g, 0, 0, getWidth(), getHeight());
        }
        dg.fillPolygon(edgeX, 0, roadY, 0, 4, -14466723);
        // Rows alternate stripe colours and are shaded darker with distance (8 per row).
        dg.fillPolygon(roadX, 0, roadY, 0, 4,
            GraphicsUtil.shadeColor((stripePhase + row) % 2 == 0 ? roadColorsA[0] : roadColorsB[0], -8 * row));
        // Lamps stand every 15 steps outside tunnels. Only the last lamp found is kept and drawn
        // when the car loop reaches its row.
        if (!inTunnel && !tunnelExit && (roadPos + row) % 15 == 0 && (!tunnelEntry || row <= tunnelRow)) {
          lampRow = row;
          lampPending = true;
          lampLeftX = baseX - rowHalf * 2 * 12 / 10 + curve;
          lampRightX = baseX + rowHalf * 2 * 12 / 10 + curve;
          lampY = roadY[1];
        }
        // Inside tunnel spans, wall lights are drawn every 4 steps on both sides: a lighter outer
        // band, then a solid inner band.
        if ((inTunnel || tunnelExit && row < tunnelRow || tunnelEntry && row > tunnelRow) && (roadPos + row) % 4 == 0) {
          polyX[0] = edgeX[1] - rowHalf / 15 - 10;
          polyX[1] = edgeX[1] - rowHalf / 15 - 10;
          polyX[2] = edgeX[0] + rowHalf / 15 - 10;
          polyX[3] = edgeX[0] + rowHalf / 15 - 10;
          polyY[0] = roadY[1] - rowHalf * 12 / 10 - rowHalf / 15;
          polyY[1] = roadY[1] - rowHalf + rowHalf / 15;
          polyY[2] = roadY[0] - prevHalf + rowHalf / 15;
          polyY[3] = roadY[0] - prevHalf * 12 / 10 - rowHalf / 15;
          if (polyX[1] < polyX[2] && polyX[3] < tunnelX) {
            dg.fillPolygon(polyX, 0, polyY, 0, 4, -24318);
          }
          polyX[0] = edgeX[2] + rowHalf / 15 + 10;
          polyX[1] = edgeX[2] + rowHalf / 15 + 10;
          polyX[2] = edgeX[3] - rowHalf / 15 + 10;
          polyX[3] = edgeX[3] - rowHalf / 15 + 10;
          if (polyX[1] > polyX[2] && polyX[3] > tunnelX + tunnelRegion.width + 7) {
            dg.fillPolygon(polyX, 0, polyY, 0, 4, -24318);
          }
          polyX[0] = edgeX[1] - 10;
          polyX[1] = edgeX[1] - 10;
          polyX[2] = edgeX[0] - 10;
          polyX[3] = edgeX[0] - 10;
          polyY[0] = roadY[1] - rowHalf * 12 / 10;
          polyY[1] = roadY[1] - rowHalf;
          polyY[2] = roadY[0] - prevHalf;
          polyY[3] = roadY[0] - prevHalf * 12 / 10;
          if (polyX[1] < polyX[2] && polyX[3] < tunnelX) {
            dg.fillPolygon(polyX, 0, polyY, 0, 4, -256);
          }
          polyX[0] = edgeX[2] + 10;
          polyX[1] = edgeX[2] + 10;
          polyX[2] = edgeX[3] + 10;
          polyX[3] = edgeX[3] + 10;
          if (polyX[1] > polyX[2] && polyX[3] > tunnelX + tunnelRegion.width + 7) {
            dg.fillPolygon(polyX, 0, polyY, 0, 4, -256);
          }
        }
      }
      // The tunnel face is drawn once at the entry row: tiles above the mouth, then left and right
      // of it, each clipped so the face stays outside the opening.
      if (tunnelEntry && row == tunnelRow) {
        int mouthCenter = (mouthLeft + mouthRight) / 2;
        if (mouthLeft < getWidth()) {
          GraphicsUtil.clip(g, mouthLeft, mouthY - mouthHeight * 2 > 12 ? mouthY - mouthHeight * 2 : 12, mouthRight - mouthLeft,
              mouthHeight);
          for (int column = -1; column >= -2; column--) {
            for (int tileRow = -1; tileRow >= -2; tileRow--) {
              drawTunnelTile(g, column, tileRow, mouthCenter, mouthY, mouthHeight);
            }
          }
          for (int column = 0; column <= 1; column++) {
            for (int tileRow = -1; tileRow >= -2; tileRow--) {
              drawTunnelTile(g, column, tileRow, mouthCenter, mouthY, mouthHeight);
            }
          }
        }
        if (mouthLeft - mouthHeight < getWidth()) {
          GraphicsUtil.clip(g, mouthLeft - mouthHeight, mouthY - mouthHeight * 2 > 12 ? mouthY - mouthHeight * 2 : 12,
              mouthHeight, mouthHeight * 2);
          for (int column = -1; column >= -2; column--) {
            for (int tileRow = -1; tileRow >= -3; tileRow--) {
              drawTunnelTile(g, column, tileRow, mouthCenter, mouthY, 0);
            }
          }
        }
        if (mouthRight < getWidth()) {
          GraphicsUtil.clip(g, mouthRight, mouthY - mouthHeight * 2 > 12 ? mouthY - mouthHeight * 2 : 12, mouthHeight,
              mouthHeight * 2);
          for (int column = 0; column <= 1; column++) {
            for (int tileRow = -1; tileRow >= -3; tileRow--) {
              drawTunnelTile(g, column, tileRow, mouthCenter, mouthY, 0);
            }
          }
        }
        tunnelEntry = false;
      }
      // Each rival is drawn on the row of its step, moved toward the previous, nearer row by its
      // fraction relative to the player. Lane -100..100 maps across the road width, and the result
      // becomes carScreenX for collision and challenge tests.
      for (int car = 0; car < carCount; car++) {
        int pos = carPos[car];
        int frac = carFrac[car] - progressFrac;
        if (frac < 0) {
          frac += 1000;
          pos--;
        }
        int yShift = (prevY - roadY[1]) * frac / 1000;
        int laneX = roadX[0] + (roadX[3] - roadX[0]) * (carLane[car] + 100) / 200;
        int xShift = (prevLeft + (prevRight - prevLeft) * (carLane[car] + 100) / 200 - laneX) * frac / 1000;
        carBaseX[car] = roadX[0] + (roadX[3] - roadX[0]) * (carLane[car] + 100) / 200;
        carScreenX[car] = carBaseX[car] + xShift;
        if (visible) {
          if (row == lampRow) {
            if (lampPending && screen != 19) {
              if (lampRow > 6) {
                region = lampRegions[0];
              } else {
                region = lampRegions[1];
              }
              lampLeftX -= region.width;
              lampY -= region.height;
              if (lampImage != null) {
                GraphicsUtil.drawRegion(g, lampImage, lampLeftX, lampY, region);
                GraphicsUtil.drawRegionMirrored(g, lampImage, lampRightX, lampY, region);
              }
            }
            lampPending = false;
          }
          if (screen != 9) {
            // Rivals use frames 5, 3 or 0 by distance. This draw also runs when carFrame is not 0,
            // reusing whatever region was last assigned.
            Region[] frames = baseCar.frames;
            if (pos == (roadPos + row) % trackLength) {
              if (row > 6) {
                if (carFrame[car] == 0) {
                  region = frames[5];
                }
              } else if (row > 1) {
                if (carFrame[car] == 0) {
                  region = frames[3];
                }
              } else if (carFrame[car] == 0) {
                region = frames[0];
              }
              GraphicsUtil.drawRegion(g, rivalImages[carImageIndex[car]], carScreenX[car] - region.width / 2,
                  roadY[1] - region.height + yShift, region);
            }
          }
        }
      }
      // The fence is drawn when enabled (always on the title menu), except inside tunnels and on
      // rows hidden by a tunnel mouth.
      if ((fenceOn || screen == 9) && !inTunnel && (!tunnelExit || row - 1 >= tunnelRow) && (!tunnelEntry || row <= tunnelRow)) {
        drawFence(g, row, edgeX, roadY, rowHalf, prevHalf);
      }
      // The far edge of this row becomes the near edge of the next row, farther away.
      nearLeft = roadX[1];
      nearRight = roadX[2];
      nearY = roadY[1];
      nearYRight = roadY[2];
      edgeLeft = edgeX[1];
      edgeRight = edgeX[2];
      baseX -= curve;
      baseY = (baseY * 15 - hill) / 15;
      prevHalf = rowHalf;
      prevLeft = roadX[0];
      prevRight = roadX[3];
      prevY = roadY[1];
    }
    g.translate(0, -5);
    if (screen != 9) {
      if (screen == 29) {
        drawCrash(g);
      } else {
        if (!tallScreen) {
          drawPlayerCar(g);
        } else {
          drawPlayerCarSimple(g);
        }
        drawSmoke(g);
        GraphicsUtil.clip(g, 0, 0, getWidth(), getHeight());
        drawRaceHud(g);
      }
    }
  }

  /**
   * Draws low rails 3 pixels outside each road edge, shaded darker with distance, then narrow
   * posts clipped to 5-pixel strips 10 pixels in from each rail.
   */
  private void drawFence(Graphics g, int row, int[] edgeX, int[] roadY, int rowHalf, int prevHalf) {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    int[] postX = new int[4];
    int[] postY = new int[4];
    postX[0] = edgeX[1] - 3;
    postX[1] = edgeX[1] - 3;
    postX[2] = edgeX[0] - 3;
    postX[3] = edgeX[0] - 3;
    postY[0] = roadY[1] - rowHalf * 12 / 10 / 5;
    postY[1] = roadY[1] - rowHalf / 10;
    postY[2] = roadY[0] - prevHalf / 10;
    postY[3] = roadY[0] - prevHalf * 12 / 10 / 5;
    GraphicsUtil.clip(g, 0, 0, getWidth(), getHeight());
    dg.fillPolygon(postX, 0, postY, 0, 4, GraphicsUtil.shadeColor(-73281, -row * 8));
    postX[0] = edgeX[2] + 3;
    postX[1] = edgeX[2] + 3;
    postX[2] = edgeX[3] + 3;
    postX[3] = edgeX[3] + 3;
    GraphicsUtil.clip(g, 0, 0, getWidth(), getHeight());
    dg.fillPolygon(postX, 0, postY, 0, 4, GraphicsUtil.shadeColor(-73281, -row * 8));
    postX[0] = edgeX[1] - 3;
    postX[1] = edgeX[1] - 3;
    postX[2] = edgeX[0] - 3;
    postX[3] = edgeX[0] - 3;
    postY[0] = roadY[1] - rowHalf * 12 / 10 / 5;
    postY[1] = roadY[1];
    postY[2] = roadY[0];
    postY[3] = roadY[0] - prevHalf * 12 / 10 / 5;
    GraphicsUtil.clip(g, postX[1] + 10, postY[0], 5, 50);
    dg.fillPolygon(postX, 0, postY, 0, 4, -73281);
    postX[0] = edgeX[2] + 3;
    postX[1] = edgeX[2] + 3;
    postX[2] = edgeX[3] + 3;
    postX[3] = edgeX[3] + 3;
    GraphicsUtil.clip(g, postX[1] - 10, postY[0], 5, 50);
    dg.fillPolygon(postX, 0, postY, 0, 4, -73281);
  }

  /**
   * Smoke appears at the inner rear wheel while steering and alternates between two frames each
   * paint.
   */
  private void drawSmoke(Graphics g) {
    int y = 65 - smokeRegions[1].height;
    if (steerRight) {
      if (smokeFlip) {
        Region region = smokeRegions[1];
        int x = 36 - region.width;
        GraphicsUtil.drawRegionMirrored(g, smokeImage, x, y, region);
      } else {
        Region region = smokeRegions[0];
        int x = 36 - region.width;
        GraphicsUtil.drawRegionMirrored(g, smokeImage, x, y, region);
      }
    } else if (steerLeft) {
      int x = 60;
      if (smokeFlip) {
        GraphicsUtil.drawRegion(g, smokeImage, x, y, smokeRegions[1]);
      } else {
        GraphicsUtil.drawRegion(g, smokeImage, x, y, smokeRegions[0]);
      }
    }
    smokeFlip = !smokeFlip;
  }

  /**
   * The car spins a quarter turn each tick. On odd quarter turns the sprite is sideways, so width
   * and height swap when centring.
   */
  private void drawCrash(Graphics g) {
    Region frame = new Region(activeCar.frames[0].x, activeCar.frames[0].y, activeCar.frames[0].width,
        activeCar.frames[0].height - 1);
    int x;
    int y;
    if (frameTick != 0 && frameTick != 2) {
      x = 48 - frame.height / 2;
      y = dropY - frame.width;
    } else {
      x = 48 - frame.width / 2;
      y = dropY - frame.height;
    }
    GraphicsUtil.drawRegionRotated(g, carImage, x, y, frame, frameTick);
  }

  private void openBuyPart() {
    screen = 30;
    repaint();
  }

  /**
   * Starts the crash animation, doing nothing if one is already running. With random(500) = 0 the
   * lift is 8 × 700 / 1000 = 5. The car then rises 4, 3, 2, 1 and 0, falls 1, 2, 3, 4 and 5, and
   * lands after 10 steps, 5 pixels below its resting height. Held controls are cleared so the car
   * is not driving when play resumes.
   */
  private void crash() {
    if (screen == 29) {
      return;
    }
    dropY = 65 - activeCar.frames[0].height;
    crashTick = 8 * (700 + GraphicsUtil.random(500)) / 1000;
    if (lateral < 0) {
      fallAccel = 4;
    } else {
      fallAccel = -4;
    }
    steerLeft = false;
    steerRight = false;
    brakeHeld = false;
    accelHeld = false;
    idle = false;
    crashReturn = screen;
    screen = 29;
  }

  /**
   * While the car tumbles, the heading straightens 3 units per tick without overshooting
   * roadCurve, and the car slides sideways by fallAccel.
   */
  private void crashStep() {
    crashTick--;
    if (steerPos - roadCurve < 0) {
      steerPos += 3;
      if (steerPos - roadCurve > 0) {
        steerPos = roadCurve;
      }
    } else if (steerPos - roadCurve > 0) {
      steerPos -= 3;
      if (steerPos - roadCurve < 0) {
        steerPos = roadCurve;
      }
    }
    lateral += fallAccel;
    dropY -= crashTick;
  }

  /**
   * Player car for the tallScreen layout. Parts are already baked into carImage there, so only the
   * pose is drawn, mirrored for poses 3 and 4.
   */
  private void drawPlayerCarSimple(Graphics g) {
    if (challenging && flicker) {
      Region region = headlightRegion;
      int leftX = centerX(region.width);
      int y = 65 - activeCar.frames[0].height - region.height + 8;
      GraphicsUtil.drawRegion(g, headlightImage, leftX, y, region);
      int rightX = centerX(region.width);
      System.out.println("shit");
      GraphicsUtil.drawRegion(g, headlightImage, rightX, y, region);
    }
    if (steerState < 3) {
      Region frame = activeCar.frames[steerState];
      GraphicsUtil.drawRegion(g, carImage, centerX(frame.width), 65 - frame.height, frame);
    } else {
      Region frame = activeCar.frames[steerState - 2];
      GraphicsUtil.drawRegionMirrored(g, carImage, centerX(frame.width), 65 - frame.height, frame);
    }
    flicker = !flicker;
  }

  /**
   * Completes any pending paint of the race before its images are released. The return screen is
   * kept in pauseReturn, and resumeGame uses resumeScreen.
   */
  public void openPause() {
    inputLock = 2;
    serviceRepaints();
    unloadAllImages();
    loadGarageImages();
    if (soundOn && sound != null) {
      sound.playEffect();
      sound.playMenuTune();
    }
    pauseIndex = 0;
    pauseReturn = screen;
    screen = 8;
  }

  private void openRecord() {
    inputLock = 2;
    serviceRepaints();
    if (teamLogos == null) {
      unloadAllImages();
      loadGarageImages();
    }
    selectedTeam = 0;
    screen = 13;
  }

  private void openSettings() {
    inputLock = 2;
    serviceRepaints();
    if (topbarImage == null) {
      unloadAllImages();
      loadGarageImages();
    }
    scrollY = 0;
    settingsReturn = screen;
    screen = 12;
    if (soundOn && sound != null) {
      sound.playEffect();
      sound.playMenuTune();
    }
  }

  private void openHelp() {
    inputLock = 2;
    serviceRepaints();
    if (topbarImage == null) {
      unloadAllImages();
      loadGarageImages();
    }
    scrollY = 0;
    screen = 10;
    if (soundOn && sound != null) {
      sound.playEffect();
      sound.playMenuTune();
    }
  }

  private void openAbout() {
    inputLock = 2;
    serviceRepaints();
    if (topbarImage == null) {
      unloadAllImages();
      loadGarageImages();
    }
    scrollY = 0;
    screen = 11;
    if (soundOn && sound != null) {
      sound.playEffect();
      sound.playMenuTune();
    }
  }

  /**
   * Each visit rebuilds the road and rival cars and resets the race state, so the title screen
   * shows a fresh road behind it and a new game starts clean.
   */
  private void openMainMenu() {
    inputLock = 2;
    serviceRepaints();
    if (splashImage == null) {
      unloadAllImages();
      loadSplashImages();
    }
    resetRaceState();
    buildRoad();
    initRaceCars();
    stateTicks = 0;
    screen = 9;
    if (soundOn && sound != null) {
      sound.playTitle();
    }
  }

  private void openSplash() {
    inputLock = 2;
    serviceRepaints();
    if (splashImage == null) {
      unloadAllImages();
      loadSplashImages();
    }
    screen = 0;
  }

  /**
   * A fourth entry (the player's own car) is offered only when it differs from the base car by
   * name.
   */
  private void openBuyCar() {
    inputLock = 2;
    serviceRepaints();
    unloadAllImages();
    loadShopImages();
    if (playerCar.name.equals(baseCar.name)) {
      shopCount = 3;
    } else {
      shopCount = 4;
    }
    shopIndex = 0;
    moneyShown = money;
    screen = 2;
  }

  private void openGarage() {
    inputLock = 2;
    serviceRepaints();
    unloadAllImages();
    loadShopImages();
    screen = 17;
    if (soundOn && sound != null) {
      sound.playEffect();
      sound.playMenuTune();
    }
  }

  private void openTuneUp() {
    inputLock = 2;
    serviceRepaints();
    if (playerFrontImage == null) {
      unloadAllImages();
      loadGarageImages();
    }
    tuneLevels[0] = installedLevels[0];
    tuneLevels[1] = installedLevels[1];
    tuneLevels[2] = installedLevels[2];
    tuneLevels[3] = installedLevels[3];
    moneyShown = money;
    stateTicks = 0;
    screen = 18;
  }

  /**
   * Race position is not reset here, so a race resumed after a pause, crash or result continues
   * from the same spot.
   */
  private void startRace() {
    inputLock = 2;
    serviceRepaints();
    unloadAllImages();
    try {
      loadRaceImages();
    } catch (Exception e) {
    }
    screen = 5;
    resumeScreen = 5;
    raceStarted = true;
  }

  private void startCountdown() {
    serviceRepaints();
    unloadAllImages();
    loadRaceImages();
    introTicks = 0;
    screen = 4;
    resumeScreen = 4;
  }

  private void openMap() {
    inputLock = 2;
    serviceRepaints();
    if (mapImage == null) {
      unloadAllImages();
      loadMapImages();
    }
    confirmScroll = 0;
    screen = 3;
    if (soundOn && sound != null) {
      sound.playEffect();
      sound.playMenuTune();
    }
  }

  /**
   * A 20-tick input lock, about 1.7 seconds, keeps held driving keys from skipping the dialog.
   * dialogVariant indexes the three message arrays in drawRivalDialog.
   */
  private void openRivalDialog() {
    inputLock = 20;
    serviceRepaints();
    if (dialogImage == null) {
      loadDialogImages();
    }
    dialogVariant = GraphicsUtil.random(2);
    dialogStarted = false;
    dialogScroll = 0;
    stateTicks = 0;
    screen = 19;
  }

  private void startFight() {
    if (screen == 4) {
      reloadHudImages();
    } else {
      unloadAllImages();
      loadHudImages();
    }
    resultPage = 0;
    screen = 16;
    resumeScreen = 16;
  }

  /**
   * Settles a duel. The loser gets no bonus. Money earned is bonus × (team index + 1) + seconds
   * raced + distance / 10. Example: a win on team 0 after 600 ticks and 800 steps earns 100 + 50 +
   * 80 = 230.
   */
  private void finishFight() {
    inputLock = 2;
    serviceRepaints();
    if (topbarImage == null) {
      unloadAllImages();
      loadGarageImages();
    }
    moneyShown = money;
    if (myHealth < rivalHealth) {
      bonusPts = 0;
      loseCount++;
      if (soundOn && sound != null) {
        sound.playLose();
      }
    } else {
      defeated[teamIndex][opponentIndex] = true;
      winCount++;
      if (soundOn && sound != null) {
        sound.playWin();
      }
    }
    money += bonusPts * (teamIndex + 1) + raceTicks / 12 + totalDistance / 10;
    saveSettings();
    screen = 20;
  }

  /**
   * Shows the busy screen and flushes the paint before the blocking network check. Selecting the
   * extra slot fetches the team list and offers the download only if the server has more teams.
   */
  private void selectTeam() {
    inputLock = 2;
    screen = 28;
    repaint();
    serviceRepaints();
    if (selectedTeam == teamIndex) {
      openTeamSelect();
    } else if (selectedTeam == teamCount) {
      if (!isTeamLocked(selectedTeam)) {
        if (fetchTeamList()) {
          if (newTeamCount > selectedTeam) {
            openOverwriteConfirm();
          } else {
            openComingSoon();
          }
        } else {
          openConnectFailed();
        }
      }
    } else {
      openOverwriteConfirm();
    }
  }

  private void openTeamSelect() {
    inputLock = 2;
    serviceRepaints();
    unloadAllImages();
    loadTeamImages();
    if (soundOn && sound != null) {
      sound.playEffect();
      sound.playMenuTune();
    }
    confirmYes = true;
    selectedTeam = 0;
    screen = 21;
  }

  /**
   * Restarts whichever race screen was running, reloading that screen's images.
   */
  private void resumeGame() {
    switch (resumeScreen) {
      case 4:
        startCountdown();
        break;
      case 5:
        startRace();
        break;
      case 16:
        startFight();
        break;
      default:
        break;
    }
  }

  /**
   * Draws 'downloading...' once, then drops the font during the transfer. Team 0 is rebuilt from
   * the built-in resources; other teams come from TeamData, and a failed fetch shows the
   * connection error.
   */
  private void downloadTeam() {
    inputLock = 2;
    serviceRepaints();
    unloadAllImages();
    try {
      font = new BitmapFont(null, "/fontwhite.png");
    } catch (Exception e) {
    }
    stateTicks = 0;
    screen = 24;
    repaint();
    serviceRepaints();
    font = null;
    if (selectedTeam == 0) {
      restoreDefaultTeam();
    } else {
      TeamData teamData = new TeamData("n30");
      if (teamData.fetchTeam(selectedTeam) < 0) {
        openConnectFailed();
        return;
      }
      installTeam(teamData.getValues(), teamData.getNames(), teamData.getImages());
    }
    inputLock = 2;
    openDownloadDone();
  }

  /**
   * When the player drives a base car, its sheet, front view and config are first copied into the
   * player slots (records 5, 6 and 2) and carLevel moves above 2, so the player keeps that car.
   * Records 1, 2, 4 and 12 up are rewritten unchanged from the saved copy, while 3 and 7 to 11 are
   * reset to the built-in V6 and images. saved is indexed by record id, so slot 0 is unused.
   */
  private void restoreDefaultTeam() {
    if (carLevel <= 2) {
      byte[] carData = records.readBytes(carRecordIds[carLevel]);
      records.writeBytes(carData, 5);
      byte[] frontData = records.readBytes(10);
      records.writeBytes(frontData, 6);
      byte[] carConfigData = records.readBytes(3);
      records.writeBytes(carConfigData, 2);
      carLevel += 3;
    }
    savedCarLevel = carLevel;
    int recordCount = records.getRecordCount();
    byte[][] saved = new byte[recordCount + 1][];
    for (int id = 1; id <= recordCount; id++) {
      saved[id] = records.readBytes(id);
    }
    records.writeBytes(saved[1], 1);
    records.writeBytes(saved[2], 2);
    saveCar(createV6Car(), 3);
    records.writeBytes(saved[4], 4);
    for (int i = 0; i < 3; i++) {
      records.writeBytes(readRivalCarImage(i), carRecordIds[i]);
    }
    records.writeBytes(readBaseFrontImage(), 10);
    records.writeBytes(readRivalPortraits(), 11);
    for (int id = 12; id <= recordCount; id++) {
      records.writeBytes(saved[id], id);
    }
    teamIndex = selectedTeam;
    playerCar = loadCar(2);
    baseCar = loadCar(3);
    saveSettings();
    inputLock = 2;
  }

  private void openDownloadDone() {
    inputLock = 2;
    serviceRepaints();
    unloadAllImages();
    loadTeamImages();
    sound = new SoundPlayer();
    screen = 25;
  }

  /**
   * Values layout: index 0 skipped, then 4 stats, price, 9 part level ids and 6 frames of 4 ints
   * (38 values). The cursor then skips twice that many, to 39 + 76 = 115, where 9 part entries of
   * 9 ints each follow: part, level id, price and three x/y pairs.
   */
  private void installTeam(int[] values, String[] names, byte[][] images) {
    int index = 0;
    if (carLevel <= 2) {
      byte[] carData = records.readBytes(carRecordIds[carLevel]);
      records.writeBytes(carData, 5);
      byte[] frontData = records.readBytes(10);
      records.writeBytes(frontData, 6);
      byte[] carConfigData = records.readBytes(3);
      records.writeBytes(carConfigData, 2);
      carLevel += 3;
    }
    savedCarLevel = carLevel;
    index++;
    CarConfig car = new CarConfig();
    car.stats = new int[4];
    car.partPrices = new int[4][3];
    int[][] partLevelIds = new int[4][3];
    car.frames = new Region[6];
    int start = index;
    car.stats[0] = values[index++];
    car.stats[1] = values[index++];
    car.stats[2] = values[index++];
    car.stats[3] = values[index++];
    car.price = values[index++];
    partLevelIds[0][0] = values[index++];
    partLevelIds[0][1] = values[index++];
    partLevelIds[1][0] = values[index++];
    partLevelIds[1][1] = values[index++];
    partLevelIds[2][0] = values[index++];
    partLevelIds[2][1] = values[index++];
    partLevelIds[2][2] = values[index++];
    partLevelIds[3][0] = values[index++];
    partLevelIds[3][1] = values[index++];
    for (int i = 0; i < 6; i++) {
      car.frames[i] = new Region(values[index++], values[index++], values[index++], values[index++]);
    }
    int cursor = index + (index - start) * 2;
    car.wingType = partLevelIds[1][1];
    for (int entry = 0; entry < 9; entry++) {
      int part = values[cursor++];
      int levelId = values[cursor++];
      int price = values[cursor++];
      int x0 = values[cursor++];
      int y0 = values[cursor++];
      int x1 = values[cursor++];
      int y1 = values[cursor++];
      int x2 = values[cursor++];
      int y2 = values[cursor++];
      int level = 0;
      // Each entry sets the price of the level whose id matches. Muffler and wing entries also
      // replace the overlay offsets, so the last matching entry for a part decides them.
      while (level < 3) {
        if (partLevelIds[part][level] != levelId) {
          level++;
          continue;
        }
        car.partPrices[part][level] = price;
        if (part == 0) {
          car.mufflerX = new int[]{x0, x1, x2};
          car.mufflerY = new int[]{y0, y1, y2};
        } else if (part == 1) {
          car.wingX = new int[]{x0, x1, x2};
          car.wingY = new int[]{y0, y1, y2};
        }
        break;
      }
    }
    saveCar(car, 3);
    // Image order: 0 portraits, 1 base-car front view, 2 team logo (stored only for a new team), 3
    // to 5 rival sheets.
    records.writeBytes(images[0], 11);
    images[0] = null;
    records.writeBytes(images[1], 10);
    images[1] = null;
    if (selectedTeam >= teamCount) {
      records.writeBytes(images[2], 12 + selectedTeam - 1);
    }
    images[2] = null;
    records.writeBytes(images[3], carRecordIds[0]);
    images[3] = null;
    records.writeBytes(images[4], carRecordIds[1]);
    images[4] = null;
    records.writeBytes(images[5], carRecordIds[2]);
    images[5] = null;
    saveSettings();
    // names 0 to 2 are the drivers and names 3 is the car name.
    car.name = names[3];
    saveCar(car, 3);
    if (carLevel < 3) {
      carLevel += 3;
    }
    // Downloading the slot past the last team adds a team and makes it current.
    if (selectedTeam >= teamCount) {
      teamCount = selectedTeam + 1;
    }
    teamIndex = selectedTeam;
    String[][] players = new String[teamCount][3];
    System.arraycopy(teamPlayers, 0, players, 0, teamCount);
    teamPlayers = players;
    boolean[][] cleared = new boolean[teamCount][3];
    System.arraycopy(defeated, 0, cleared, 0, teamCount);
    for (int i = 0; i < 3; i++) {
      teamPlayers[teamIndex][i] = names[i];
    }
    playerCar = loadCar(2);
    baseCar = loadCar(3);
    saveSettings();
    downloadState = 0;
  }

  private void openOverwriteConfirm() {
    inputLock = 2;
    confirmScroll = 0;
    screen = 23;
  }

  private void openComingSoon() {
    inputLock = 2;
    confirmScroll = 0;
    screen = 27;
    repaint();
  }

  private void openConnectFailed() {
    inputLock = 2;
    if (font == null) {
      unloadAllImages();
      loadGarageImages();
    }
    screen = 26;
  }

  /**
   * Returns false for a team index outside defeated, because the index exception is caught.
   * isTeamLocked relies on this for the extra slot.
   */
  private boolean isTeamCleared(int team) {
    boolean cleared = false;
    try {
      cleared = defeated[team][0] && defeated[team][1] && defeated[team][2];
    } catch (Exception e) {
    }
    return cleared;
  }

  private void drawProgress(Graphics g, String title, String message, int percent) {
    if (percent > 100) {
      percent = 100;
    } else if (percent < 0) {
      percent = 0;
    }
    Region box = progressBoxRegion;
    int x = centerX(box.width);
    int y = 4;
    GraphicsUtil.drawRegion(g, windowsImage, x, y, box);
    x += 8;
    y += 4;
    font.useBlack();
    font.drawText(g, title, x, y, 0, 0, 96, 0, 65, 0);
    font.useWhite();
    int textX = 48;
    y += 22;
    textFlags = font.drawString(g, message, textX, y, 1);
  }

  /**
   * Yes/No box. The arrow points at Yes when yesSelected is true and at No otherwise.
   */
  private void drawConfirm(Graphics g, String title, String message, boolean yesSelected, int scroll) {
    drawMessageBox(g, title, message, yesSelected, scroll, true);
  }

  private void drawMessageBox(Graphics g, String title, String message, boolean yesSelected, int scroll,
      boolean withButtons) {
    String yesLabel = "Yes";
    String noLabel = "No";
    Region box = confirmBoxRegion;
    int x = centerX(box.width);
    int y = 11;
    GraphicsUtil.drawRegion(g, windowsImage, x, y, box);
    x += 8;
    y += 4;
    font.useBlack();
    font.drawText(g, title, x, y, 0, 0, 96, 0, 65, 0);
    font.useWhite();
    x--;
    y += 15;
    int textW = box.width - 4;
    textFlags = font.drawText(g, message, x, y, confirmScroll, x, x + textW, y, y + 22, 0);
    int arrowX = 87;
    int arrowY = 40;
    if ((textFlags & 2) == 2) {
      GraphicsUtil.drawRegion(g, arrowsImage, arrowX, arrowY, scrollArrowRegions[1]);
    }
    if (withButtons) {
      int yesX = 20;
      int buttonY = 47;
      font.drawText(g, yesLabel, yesX, buttonY, 0, 0, 96, 0, 65, 0);
      font.drawText(g, noLabel, 60, buttonY, 0, 0, 96, 0, 65, 0);
      Region arrow = selectArrowRegion;
      int cursorX = yesSelected ? 20 - arrow.width : 60 - arrow.width;
      GraphicsUtil.drawRegion(g, arrowsImage, cursorX, buttonY, arrow);
    }
  }

  /**
   * Pre-renders both duel names on a transparent 35 by 14 image: the player at the top left and
   * the rival right-aligned at the bottom. drawFightHud shows one half at each side.
   */
  private Image buildNameImage() {
    font = new BitmapFont(null, "/fontwhite.png");
    font.useWhite();
    Image image = DirectUtils.createImage(35, 14, 0);
    Graphics g = image.getGraphics();
    font.drawText(g, "Domin", 0, 0, 0, 0, 96, 0, 65, 0);
    font.drawText(g, teamPlayers[teamIndex][opponentIndex], 33, 7, 0, -96, 96, -65, 65, 2);
    return image;
  }

  // bakes the installed wing and muffler into the car sprite sheet
  private Image buildCarImage(Image source) {
    // Produces a copy of the sheet with the wing overlays at level 1 and a pair of muffler sprites
    // per pose at level 1 drawn on. A missing wings.png leaves wings null.
    Image wings = null;
    try {
      wings = Image.createImage("/wings.png");
    } catch (Exception e) {
    }
    Image result = DirectUtils.createImage(source.getWidth(), source.getHeight(), 0);
    Graphics g = result.getGraphics();
    g.drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
    if (installedLevels[1] == 1) {
      int wingType = activeCar.wingType;
      for (int i = 0; i < 3; i++) {
        GraphicsUtil.drawRegion(g, wings, activeCar.wingX[i], activeCar.wingY[i], wingRegions[wingType][i]);
      }
    }
    if (installedLevels[0] == 1) {
      for (int i = 0; i < 3; i++) {
        Region region = mufflerRegion;
        int x = activeCar.mufflerX[i];
        int y = activeCar.mufflerY[i];
        GraphicsUtil.drawRegion(g, wings, x, y, region);
        GraphicsUtil.drawRegion(g, wings, activeCar.mufflerX[i] + mufflerRegion.width, y, region);
      }
    }
    return result;
  }

  private void drawComingSoon(Graphics g) {
    drawMessageBox(g, "Coming soon", "Thank you for playing.", false, 0, false);
    drawFooter(g, "", "back", false, false);
  }

  /**
   * values[0] is the highest team index, so the count is one more. defeated, teamPlayers and
   * teamLabels are grown to that count with the existing rows kept. The new rows stay null and
   * false until installTeam fills them.
   */
  private boolean fetchTeamList() {
    TeamData teamData = new TeamData("n30");
    if (teamData.fetchIndex() < 0) {
      return false;
    }
    int[] values = teamData.getValues();
    newTeamCount = values[0] + 1;
    String[][] players = new String[newTeamCount][3];
    String[] labels = new String[newTeamCount];
    boolean[][] cleared = new boolean[newTeamCount][3];
    System.arraycopy(defeated, 0, cleared, 0, defeated.length);
    defeated = cleared;
    System.arraycopy(teamPlayers, 0, players, 0, teamPlayers.length);
    teamPlayers = players;
    System.arraycopy(teamLabels, 0, labels, 0, teamLabels.length);
    teamLabels = labels;
    return true;
  }

  /**
   * Going to the background during free racing opens pause, and tick stops until showNotify.
   */
  protected void hideNotify() {
    hidden = true;
    if (screen == 5) {
      openPause();
    }
  }

  protected void showNotify() {
    hidden = false;
  }

  /**
   * Player car without tallScreen: the pose sprite, then the level-1 wing and muffler overlays
   * placed from the car's per-pose offsets. Mirrored poses measure those offsets from the frame's
   * right edge.
   */
  private void drawPlayerCar(Graphics g) {
    if (challenging && flicker) {
      Region region = headlightRegion;
      int leftX = centerX(region.width) - 10;
      int y = 65 - activeCar.frames[0].height - region.height + 9;
      GraphicsUtil.drawRegion(g, headlightImage, leftX, y, region);
      int rightX = centerX(region.width) + 10;
      GraphicsUtil.drawRegion(g, headlightImage, rightX, y, region);
    }
    if (steerState < 3) {
      Region frame = activeCar.frames[steerState];
      int carX = centerX(frame.width);
      int carY = 65 - frame.height;
      GraphicsUtil.drawRegion(g, carImage, carX, carY, frame);
      if (installedLevels[1] == 1) {
        int wingType = activeCar.wingType;
        int originX = carX - frame.x;
        Region wing = wingRegions[wingType][steerState];
        int wingX = originX + activeCar.wingX[steerState];
        int wingY = carY + activeCar.wingY[steerState];
        GraphicsUtil.drawRegion(g, wingsImage, wingX, wingY, wing);
      }
      if (installedLevels[0] == 1) {
        Region mufflerFrame = activeCar.frames[steerState];
        int originX = centerX(mufflerFrame.width) - mufflerFrame.x;
        int originY = 65 - mufflerFrame.height;
        int mufflerType = activeCar.mufflerType;
        byte state = steerState;
        Region muffler = mufflerRegion;
        int mufflerX = originX + activeCar.mufflerX[state];
        int mufflerY = originY + activeCar.mufflerY[state];
        // Each muffler type draws two pipes one pixel apart, and type 1 starts 19 pixels further
        // right.
        switch (mufflerType) {
          case 0: {
            GraphicsUtil.drawRegion(g, wingsImage, mufflerX, mufflerY, muffler);
            int secondX = mufflerX + (mufflerRegion.width + 1);
            GraphicsUtil.drawRegion(g, wingsImage, secondX, mufflerY, muffler);
            break;
          }
          case 1: {
            mufflerX += 19;
            GraphicsUtil.drawRegion(g, wingsImage, mufflerX, mufflerY, muffler);
            int secondX = mufflerX + (mufflerRegion.width + 1);
            GraphicsUtil.drawRegion(g, wingsImage, secondX, mufflerY, muffler);
            break;
          }
          case 2: {
            GraphicsUtil.drawRegion(g, wingsImage, mufflerX, mufflerY, muffler);
            int secondX = mufflerX + (mufflerRegion.width + 1);
            GraphicsUtil.drawRegion(g, wingsImage, secondX, mufflerY, muffler);
            break;
          }
          default:
            break;
        }
      }
    } else {
      Region frame = activeCar.frames[steerState - 2];
      int carX = centerX(frame.width);
      int carY = 65 - frame.height;
      GraphicsUtil.drawRegionMirrored(g, carImage, carX, carY, frame);
      if (installedLevels[1] == 1) {
        int rightEdge = carX + (frame.width + frame.x);
        int wingType = activeCar.wingType;
        Region wing = wingRegions[wingType][steerState - 2];
        int wingX = rightEdge - (activeCar.wingX[steerState - 2] + wing.width);
        int wingY = carY + activeCar.wingY[steerState - 2];
        GraphicsUtil.drawRegionMirrored(g, wingsImage, wingX, wingY, wing);
      }
      if (installedLevels[0] == 1) {
        Region mufflerFrame = activeCar.frames[steerState - 2];
        int originX = centerX(mufflerFrame.width) + mufflerFrame.x;
        int originY = 65 - mufflerFrame.height;
        int state = steerState - 2;
        int mufflerType = activeCar.mufflerType;
        int rightEdge = originX + activeCar.frames[state].width;
        Region muffler = mufflerRegion;
        int mufflerX = rightEdge - (activeCar.mufflerX[state] + muffler.width);
        int mufflerY = originY + activeCar.mufflerY[state];
        switch (mufflerType) {
          case 0: {
            GraphicsUtil.drawRegion(g, wingsImage, mufflerX, mufflerY, muffler);
            int secondX = mufflerX - (mufflerRegion.width + 1);
            GraphicsUtil.drawRegion(g, wingsImage, secondX, mufflerY, muffler);
            break;
          }
          case 1: {
            GraphicsUtil.drawRegion(g, wingsImage, mufflerX, mufflerY, muffler);
            int secondX = mufflerX - (mufflerRegion.width + 1);
            GraphicsUtil.drawRegion(g, wingsImage, secondX, mufflerY, muffler);
            break;
          }
          case 2: {
            GraphicsUtil.drawRegion(g, wingsImage, mufflerX, mufflerY, muffler);
            int secondX = mufflerX - (mufflerRegion.width + 1);
            GraphicsUtil.drawRegion(g, wingsImage, secondX, mufflerY, muffler);
            break;
          }
          default:
            break;
        }
      }
    }
    flicker = !flicker;
  }
}
