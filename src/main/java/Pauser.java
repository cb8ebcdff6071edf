// The game's animation players and tile layers. For now: the players' clock, which a pause stops.
class Pauser {
  // ms the animations have run before the clock last stopped
  static long clockMs;

  // system time the clock runs from; -1 while it is stopped
  static long clockStart = System.currentTimeMillis();

  // the game is paused (GameLoopCanvas.pause): the clock stands still, so animations go on where they
  // were when the game resumes instead of jumping over the time spent paused
  static void onPause() {
    if (clockStart >= 0L) {
      clockMs += System.currentTimeMillis() - clockStart;
      clockStart = -1L;
    }
  }
}
