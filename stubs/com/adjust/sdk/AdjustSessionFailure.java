// Stand-in for the Adjust SDK's AdjustSessionFailure: what a session-failed listener is given (the
// project only logs it).
package com.adjust.sdk;

public class AdjustSessionFailure {
}
