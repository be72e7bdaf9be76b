/*
 * Hosts the Capacitor bridge using only inherited behavior, with no overrides.
 */
package com.valvilio.player;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
