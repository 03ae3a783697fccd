package fr.beldelin.wear.watch.framework.utils;

/**
 * The app's analytics events. Analytics is not rebuilt here: each event is logged.
 */
public class Firebase {

  private static final Firebase INSTANCE = new Firebase();

  public static Firebase getInstance() {
    return INSTANCE;
  }

  /**
   * Only writes the event to the debug log, under the tag Firebase.
   */
  public void logEvent(String category, String action) {
    Logger.d("Firebase", "event " + category + ": " + action);
  }
}
