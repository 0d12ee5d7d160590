package com.example.uwisviewer.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MapsSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("Maps settings: basemap choice and custom maps")
    }
}
