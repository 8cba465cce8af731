/*
 * Holds one error report: sent error data, log text, version string and id.
 */
package com.almemex.Collector;

import com.almemex.common.JsonObj.ErrorSendData;

public class ErrorReport {

    public ErrorSendData ErrorData;
    public String LogData;
    public String mUrQAVersion;
    public long mId;
}
