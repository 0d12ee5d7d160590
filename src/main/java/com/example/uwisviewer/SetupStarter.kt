/*
 * Lets a caller ask the host to request the setups from a given address right away.
 */
package com.example.uwisviewer

interface SetupStarter { fun startSetupNow(targetIp: String) }
