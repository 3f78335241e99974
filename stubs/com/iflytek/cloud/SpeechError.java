/*
 * Stand-in for the iFlytek speech cloud SDK: an evaluation error with its description.
 */
package com.iflytek.cloud;

public class SpeechError {

    private final String description;

    public SpeechError(String description) {
        this.description = description;
    }

    public String getErrorDescription() {
        return description;
    }
}
