/*
 * Runnable that switches the activity to tab 0, sets the given text as LaTeX in the keyboard
 * fragment and, when withRefresh is true, then shows its clarify message.
 */
package com.ixnerel.ixnerel;

class DisplayTask implements Runnable {
    final MainActivity.CameraFragment owner;
    final MainActivity activity;
    final String text;
    final boolean withRefresh;

    DisplayTask(final MainActivity.CameraFragment owner, final MainActivity activity,
                final String text, final boolean withRefresh) {
        this.owner = owner;
        this.activity = activity;
        this.text = text;
        this.withRefresh = withRefresh;
    }

    @Override
    public void run() {
        activity.selectTab(0);
        final MainActivity.KeyboardFragment keyboardFragment = activity.getKeyboardFragment();
        keyboardFragment.setLatex(text);
        // Runs only after the text has been set; with withRefresh false the text is shown on its
        // own.
        if (withRefresh) keyboardFragment.showClarifyMessage();
    }
}
