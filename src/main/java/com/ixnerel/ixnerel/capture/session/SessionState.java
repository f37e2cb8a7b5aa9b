/*
 * Holds the process-wide user level and question to edit, shared by the JavaScript bridges through
 * a lazily created singleton. Both fields start at 0 and an empty string.
 */
package com.ixnerel.ixnerel.capture.session;

public class SessionState {

    private int level;
    private String questionToEdit;

    public SessionState () {
        level = 0;
        questionToEdit = "";
    }

    /**
     * The holder class is loaded only on the first getInstance call, which creates the single
     * instance in a thread-safe way.
     */
    private static class InstanceHolder {
        public static SessionState instance = new SessionState();
    }

    public static SessionState getInstance () {
        return InstanceHolder.instance;
    }

    public void setLevel (int level) {
        this.level = level;
    }

    public void setQuestionToEdit (String question) {
        questionToEdit = question;
    }

    public String getQuestionToEdit () {
        return questionToEdit;
    }

    public int getLevel () {
        return level;
    }

}
