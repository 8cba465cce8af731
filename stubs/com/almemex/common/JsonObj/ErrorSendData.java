package com.almemex.common.JsonObj;

/**
 * Stand-in for the crash-report SDK's error record, which no registry serves. ErrorReport only
 * holds one; nothing is filled or sent.
 */
public class ErrorSendData {
}
