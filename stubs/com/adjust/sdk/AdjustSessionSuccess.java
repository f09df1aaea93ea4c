// Stand-in for the Adjust SDK's AdjustSessionSuccess: what a session-succeeded listener is given
// (the project only logs it).
package com.adjust.sdk;

public class AdjustSessionSuccess {
}
