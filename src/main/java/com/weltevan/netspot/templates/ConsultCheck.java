/*
 * Holds an error string and a message string, both set once in the constructor and read back
 * through getters.
 */
package com.weltevan.netspot.templates;

public class ConsultCheck {
    String consultError;
    String consultMessage;

    public ConsultCheck(String consultError, String consultMessage) {
        this.consultError = consultError;
        this.consultMessage = consultMessage;
    }

    public String getConsultError() {
        return consultError;
    }

    public String getConsultMessage() {
        return consultMessage;
    }
}
