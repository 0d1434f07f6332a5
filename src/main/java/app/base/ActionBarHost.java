package app.base;

/**
 * Implemented by an activity that hosts the main screen's fragments, so each fragment can put its
 * own title in the host's action bar.
 */
public interface ActionBarHost {
    void setActionBarTitle(String title);
}
