/*
 * Stand-in for the iFlytek speech cloud SDK: the result of a take, an XML string that
 * com.iflytek.ise.result.xml.XmlResultParser reads.
 */
package com.iflytek.cloud;

public class EvaluatorResult {

    private final String resultString;

    public EvaluatorResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
