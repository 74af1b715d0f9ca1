/*
 * Launches the Capacitor bridge activity with no added behaviour of its own.
 */
package com.solnonix.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
