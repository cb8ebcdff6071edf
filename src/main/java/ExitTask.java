class ExitTask implements Runnable {
  // Calls the console once a second for as long as the canvas flag stays set.
  public void run() {
    while (true) {
      // The loop ends once keyHeld reads false; an interrupted sleep just checks again.
      if (GameLoopCanvas.instance.keyHeld) {
        DebugConsole.finishLaunch();
        try {
          Thread.sleep(1000L);
          continue;
        } catch (Exception exception) {
          continue;
        } 
      } 
      break;
    } 
  }
}
