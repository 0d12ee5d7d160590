package com.example.uwisviewer.wire

/**
 * Every constructor property is a mutable var that counts toward equals and hashCode, so changing
 * one breaks lookup while the object is a hash key.
 */
data class MasterSetupModel(

    var longitudeMaster: Int? = null,
    var latitudeMaster: Int? = null,

    var longitudeSlave1: Int? = null,
    var latitudeSlave1: Int? = null,

    var longitudeSlave2: Int? = null,
    var latitudeSlave2: Int? = null,

    var waterTempCentiCelsius: Int = 0,

    var slave1Serial: String? = null,
    var slave2Serial: String? = null,

    var numDivers: Int = 0,
    var numStaticMarks: Int = 0,
    var numDynamicMarks: Int = 0,

    var saltPpt: Int = 0,

    // raw System Options value
    var systemOptions: Int = 0,

    var diverMaxSpeed: Int = 0
) {
    // Kept outside the constructor, so it takes no part in equals, hashCode, toString or copy
    var rawBasePayload: ByteArray? = null
}
