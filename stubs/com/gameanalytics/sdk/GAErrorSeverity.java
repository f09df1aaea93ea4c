// Stand-in for the GameAnalytics SDK's GAErrorSeverity: the severities of an error event.
package com.gameanalytics.sdk;

public enum GAErrorSeverity {
    Warning, Error, Critical
}
