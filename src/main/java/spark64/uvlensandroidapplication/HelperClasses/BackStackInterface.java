package spark64.uvlensandroidapplication.HelperClasses;

/**
 * Implemented by every screen that owns a BackStack. getCurrentChild() returns null when no nested
 * screen is showing.
 */
public interface BackStackInterface {
    BackStack getBackStack();
    BackStackInterface getCurrentChild();

    /**
     * Take the user back to the view with this ID
     * @param toBack the id of the resource to display
     */
    void goBack(int toBack);
    /**
     * Called when the current backstack is empty, so control has to passed up to the parent
     */
    void superBackPressed();
}
