/*
 * Exposes solution-screen actions to JavaScript in a WebView. It closes the solution through
 * SolutionActivity and stores a question in SessionState, where MainJsInterface.getQuestionToEdit
 * later reads it.
 */
package com.ixnerel.ixnerel.capture.bridge;

import android.webkit.JavascriptInterface;

import com.ixnerel.ixnerel.SolutionActivity;
import com.ixnerel.ixnerel.capture.session.SessionState;
import com.ixnerel.ixnerel.logging.Logger;

public class SolutionJsInterface {

    final static String logTag = "DBG_"+SolutionJsInterface.class.getName();

    SolutionActivity activity;

    public SolutionJsInterface (SolutionActivity solutionActivity) {
        activity = solutionActivity;
    }

    /**
     * Closes the solution view.
     */
    @JavascriptInterface
    public void closeSolution () {
        Logger.debug(logTag, "closeSolution");
        activity.exitSolution();
    }

    /**
     * Stores the question in the singleton SessionState for editing.
     * @param questionString question to store
     */
    @JavascriptInterface
    public void setQuestionToEdit (String questionString) {
        Logger.debug(logTag, "setQuestionToEdit ["+questionString+"]");
        // This overwrites any earlier stored question; null is stored as given.
        SessionState.getInstance().setQuestionToEdit(questionString);
    }



}
