package com.example.uwisviewer.track

fun buildKmlForSession(title: String, sessionId: SessionId?, keys: Set<DiverKey>): String {
    TODO("Logs screen: track exports, imports, autosave, user marks, device-log export, Wi-Fi line")
}

fun buildGpxForSession(title: String, sessionId: SessionId?, keys: Set<DiverKey>): String {
    TODO("Logs screen: track exports, imports, autosave, user marks, device-log export, Wi-Fi line")
}

fun buildCsvForSession(sessionId: SessionId?, keys: Set<DiverKey>): String {
    TODO("Logs screen: track exports, imports, autosave, user marks, device-log export, Wi-Fi line")
}
