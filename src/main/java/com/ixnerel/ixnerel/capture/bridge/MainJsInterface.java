/*
 * Exposes main-screen actions to JavaScript in a WebView, forwarding to MainActivity and the
 * SessionState singleton. The question to edit is read from SessionState, which
 * SolutionJsInterface fills in. updateMenu posts its work to the UI thread through
 * MainMenuUpdater; the other methods run on the calling thread.
 */
package com.ixnerel.ixnerel.capture.bridge;

import android.webkit.JavascriptInterface;

import com.ixnerel.ixnerel.MainActivity;
import com.ixnerel.ixnerel.capture.session.SessionState;
import com.ixnerel.ixnerel.logging.Logger;

public class MainJsInterface {

    final static String logTag = "DBG_"+MainJsInterface.class.getName();

    MainActivity activity;

    public MainJsInterface (MainActivity mainActivity) {
        activity = mainActivity;
    }

    /**
     * Returns the current question.
     */
    @JavascriptInterface
    public String getQuestion () {
        // activity.getQuestion is called twice, once for the log line and once for the return
        // value.
        Logger.debug(logTag, "getQuestion ["+activity.getQuestion()+"]");
        return activity.getQuestion();
    }

    /**
     * Returns the question stored for editing.
     */
    @JavascriptInterface
    public String getQuestionToEdit () {
        Logger.debug(logTag, "getQuestionToEdit ["+SessionState.getInstance().getQuestionToEdit()+"]");
        // Returns the last question stored through SolutionJsInterface.setQuestionToEdit, or an
        // empty string if none has been stored.
        return SessionState.getInstance().getQuestionToEdit();
    }

    /**
     * Opens the solution for the given question.
     * @param questionString question to solve
     */
    @JavascriptInterface
    public void getSolution (String questionString) {
        Logger.debug(logTag, "getSolution ["+questionString+"]");
        // Unlike getSolutionInLatex, this passes an empty phrasing text and false as the third
        // argument.
        activity.openSolution(questionString, "", false, false);
    }

    @JavascriptInterface
    public void getSolutionInLatex (String questionString, String phrasingText) {
        Logger.debug(logTag, "getSolutionInLatex ["+questionString+"] ["+phrasingText+"]");
        activity.openSolution(questionString, phrasingText, true, false);
    }

    /**
     * Reloads the keyboard fragment.
     */
    @JavascriptInterface
    public void reload () {
        Logger.debug(logTag, "reload");
        // Reloads the keyboard fragment's WebView from this background call without switching to
        // the UI thread.
        activity.getKeyboardFragment().reloadWebView();
    }

    /**
     * Stores the user level.
     * @param level new level
     */
    @JavascriptInterface
    public void setUserLevel (int level) {
        Logger.debug(logTag, "setUserLevel ["+level+"]");
        SessionState.getInstance().setLevel(level);
    }

    @JavascriptInterface
    public void updateMenu (boolean visible) {
        Logger.debug(logTag, "updateMenu ["+visible+"]");
        // The menu has to be changed on the UI thread, so the update is handed to runOnUiThread.
        activity.runOnUiThread(new MainMenuUpdater(this, visible));
    }

}
