/*
 * Keeps the app's foreground link to the buoy. A daemon thread receives UDP datagrams on APP_PORT
 * and hands each one to PacketRouter, whose callbacks land here as setup items, positions, auth
 * replies and dive log records. Intent actions arriving in onStartCommand launch sends on the IO
 * scope, each built by buildPacket and sent from a fresh socket bound through
 * PacketRouter.socketBinder, which the Wi-Fi callback keeps current. Results reach the UI only as
 * package-local broadcasts, and the last status line is kept for replay.
 */
package com.example.uwisviewer.net

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.example.uwisviewer.R
import com.example.uwisviewer.export.DeviceLogStore
import com.example.uwisviewer.track.TrackLogger
import com.example.uwisviewer.wire.DiveLogListener
import com.example.uwisviewer.wire.DiverDirectory
import com.example.uwisviewer.wire.IndexComparator
import com.example.uwisviewer.wire.PacketRouter
import com.example.uwisviewer.wire.PacketRouterHelpers
import com.example.uwisviewer.wire.SetupStore
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.time.Instant
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Top of the unsigned 32-bit range: as a dive log end time it means no upper bound, and masking a
 * Long with it keeps only its low 32 bits.
 */
internal const val UINT32_MAX: Long = 0xFFFF_FFFFL

// Device types
private const val DEVICE_TYPE_PC: Int = 0x4

// Flags
internal const val ACK_REQ: Int = 0x1

@Volatile
private var setupAckWaitStartedAtMs: Long = 0L

/**
 * Shared nonce source; buildPacket draws below Int.MAX_VALUE, so a default nonce is never
 * negative.
 */
private val nonceRandom = SecureRandom()

/* ============================== Unix time ============================== */

private fun nowUnix(): Int = (System.currentTimeMillis() / 1000L).toInt()

/** sum32 over bytes[4..end), unsigned sum → truncate to 32-bit */
internal fun sum32SkipFirst4(bytes: ByteArray): Int {
    // Sums in a Long and masks after each add so the total wraps like an unsigned 32-bit sum; each
    // byte counts as 0..255, so 0xFF adds 255, not -1.
    var acc = 0L
    for (i in 4 until bytes.size) {
        acc = (acc + (bytes[i].toInt() and 0xFF)) and 0xFFFF_FFFFL
    }
    return acc.toInt()
}

/** Header: checksum(4) + unix time(4) + nonce(4) + length(2) + flags(1) + type(1), then payload */
internal fun buildPacket(
    type: Int,
    flags: Int = 0,
    payload: ByteArray = ByteArray(0),
    nonce: Int = nonceRandom.nextInt(Int.MAX_VALUE)
): ByteArray {
    val buffer = ByteBuffer.allocate(payload.size + PacketRouter.HEADER_LEN).order(ByteOrder.BIG_ENDIAN)
    buffer.putInt(0) // checksum, filled in below
    buffer.putInt(nowUnix())
    buffer.putInt(nonce)
    buffer.putShort(payload.size.toShort())
    buffer.put(flags.toByte())
    buffer.put(type.toByte())
    buffer.put(payload)
    val bytes = buffer.array()
    // Summing starts after the checksum slot, so the checksum never covers itself; it is stored
    // big-endian, e.g. sum 0x0102A0B3 gives bytes 01 02 A0 B3.
    val sum = sum32SkipFirst4(bytes)
    bytes[0] = (sum ushr 24).toByte()
    bytes[1] = (sum ushr 16).toByte()
    bytes[2] = (sum ushr 8).toByte()
    bytes[3] = sum.toByte()
    return bytes
}

private val PREFS_RANGE = "uwis_range_prefs"
private val KEY_START_H = "range_start_h"
private val KEY_END_H = "range_end_h"
private val KEY_END_LATEST = "range_end_latest"
private val KEY_MAX_PKT = "range_max_pkt"

/**
 * The link to the buoy: listens for its UDP packets on APP_PORT, feeds PacketRouter, and sends the
 * app's requests (protocol in PacketRouter's KDoc). Intent actions it handles:
 * ACTION_REQUEST_SETUP (requestSetup), ACTION_SEND_SETUPS (send the stored setups, then read them
 * back: SETUP_SEND_OK / SETUP_SEND_FAIL), ACTION_START_DIVE / ACTION_END_DIVE (answered by the status
 * line "DIVE_STATUS: started|ended"), ACTION_REQUEST_ALARM (EXTRA_ALARM_ID, EXTRA_ALARM_RECIPIENTS
 * IntArray of diver ids, EXTRA_ALARM_ALL; needs authentication, else "ALARM_AUTH_REQUIRED"),
 * ACTION_DO_AUTH, UWIS_QUERY_AUTH, UWIS_QUERY_STATUS, UWIS_LICENSE_CHANGED, and the device-log actions
 * UWIS_START_LOG_CAPTURE, UWIS_REQ_DEVICE_LOG, UWIS_STOP_LOG_CAPTURE, UWIS_QUERY_DIVELOG_STATUS.
 * Every send goes to EXTRA_TARGET_IP when given, else to the buoy address setting (pref_buoy_ip).
 */
class UwisForegroundService : Service(), PacketRouter.Listener, DiveLogListener {

    /**
     * Setup-request state, also read and cleared by awaitSetupRequestTimeout on the main looper,
     * by IO coroutines and by the router callbacks, hence volatile.
     */
    @Volatile internal var requestSetupInProgress = false
    @Volatile internal var requestSetupStartedAtMs = 0L
    @Volatile internal var verifyAfterSend = false
    @Volatile internal var verifyTargetIp: String? = null

    /**
     * SupervisorJob keeps one failed send from cancelling the others; onDestroy cancels the whole
     * scope, including a pending setup timeout on the main scope.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Timers run on the main looper
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var timeoutJob: Job? = null
    private var rxSocket: DatagramSocket? = null
    private var wifiCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Last status line, replayed on UWIS_QUERY_STATUS and checked by requestDeviceLog for a send
     * failure.
     */
    @Volatile private var lastStatus: String? = null
    @Volatile private var authenticated = false
    @Volatile private var authLevel = 0
    /**
     * True from a capture start until its stop or the dive log end; dive log records are dropped
     * while it is false.
     */
    @Volatile private var capturing = false
    @Volatile private var diveLogState = "Idle"
    @Volatile private var buoyVisible = false

    // Setup items of the running request by type, and the (id, payload hash) pairs a read-back must show
    private val received = mutableMapOf<Int, MutableList<Pair<Int, ByteArray>>>()
    /**
     * Replaced as a whole by each upload; the read-back that follows is compared against it.
     */
    @Volatile private var expected: Map<Int, List<Pair<Int, Int>>> = emptyMap()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before the notification posted by startForeground can use it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Buoy link active")
            .build()
        // Required soon after startForegroundService, which requestSetup uses to start this
        // service.
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)

        // Listeners are registered before the receive thread starts, so every routed packet finds
        // this service.
        PacketRouter.addListener(this)
        PacketRouter.diveLogListener = this
        bindBuoyWifi()
        // If the port is taken, no receive thread starts: sends still work, but no replies arrive.
        rxSocket = runCatching { DatagramSocket(APP_PORT) }
            .onFailure { Log.e(TAG, "Cannot listen on UDP $APP_PORT", it) }.getOrNull()
        rxSocket?.let { s -> thread(isDaemon = true, name = "uwis-rx") { receiveLoop(s) } }
    }

    override fun onDestroy() {
        PacketRouter.removeListener(this)
        if (PacketRouter.diveLogListener === this) PacketRouter.diveLogListener = null
        wifiCallback?.let { cb -> runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) } }
        rxSocket?.close()
        io.cancel()
        main.cancel()
        super.onDestroy()
    }

    private fun receiveLoop(s: DatagramSocket) {
        // One buffer is reused for every datagram; copyOf(dp.length) gives the router its own
        // array of the received length, which the next receive cannot overwrite.
        val buf = ByteArray(2048)
        while (!s.isClosed) {
            val dp = DatagramPacket(buf, buf.size)
            // Any receive error ends the loop for good, including the one thrown when onDestroy
            // closes the socket.
            try { s.receive(dp) } catch (_: Exception) { break }
            PacketRouter.route(buf.copyOf(dp.length))
        }
    }

    // Sends go out through the buoy's Wi-Fi network while one is up
    private fun bindBuoyWifi() {
        // While a Wi-Fi network is up, every send binds its socket to it, so buoy packets leave
        // over Wi-Fi even when another network is the default; once it is lost, sends use the
        // default route.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { PacketRouter.socketBinder = NetworkSocketBinder(network) }
            override fun onLost(network: Network) { PacketRouter.socketBinder = null }
        }
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        // If registration throws, wifiCallback stays null and onDestroy has nothing to unregister.
        runCatching { getSystemService(ConnectivityManager::class.java).registerNetworkCallback(request, cb) }
            .onSuccess { wifiCallback = cb }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Resolved for every intent from the extra or the address setting; with a null intent, as
        // after a sticky restart, no branch matches and nothing is sent.
        val target = intent?.getStringExtra(EXTRA_TARGET_IP) ?: buoyAddress(this)
        when (intent?.action) {
            ACTION_REQUEST_SETUP -> io.launch { startSetupRequest(target) }
            ACTION_SEND_SETUPS -> io.launch { sendSetupsToBuoyNow(target) }
            "ACTION_DO_AUTH" -> io.launch {
                sendAuthRequestToBuoy(
                    intent.getStringExtra("EXTRA_AUTH_PASSWORD").orEmpty(), target,
                    intent.getIntExtra("EXTRA_AUTH_LEVEL_REQ", 0)
                )
            }
            "UWIS_QUERY_AUTH" -> sendAuthState()
            "UWIS_QUERY_STATUS" -> lastStatus?.let { sendStatus(it) }
            "UWIS_LICENSE_CHANGED" -> Log.i(TAG, "Licence changed")
            "UWIS_QUERY_DIVELOG_STATUS" -> setDiveLogState(diveLogState)
            "UWIS_START_LOG_CAPTURE" -> {
                capturing = true
                broadcast(Intent("UWIS_DIVELOG_RESET"))
                setDiveLogState("Capturing")
            }
            "UWIS_STOP_LOG_CAPTURE" -> {
                capturing = false
                setDiveLogState("Idle")
            }
            "UWIS_REQ_DEVICE_LOG" -> io.launch { requestDeviceLog(intent, target) }
            // Start and end dive carry no payload; the buoy's answer comes back through
            // onDiveStatus.
            ACTION_START_DIVE -> io.launch { sendToBuoy(0x30, ByteArray(0), target) }
            ACTION_END_DIVE -> io.launch { sendToBuoy(0x31, ByteArray(0), target) }
            // Checked before launching, against the state last set by onAuthReply.
            ACTION_REQUEST_ALARM ->
                if (!authenticated) sendStatus("ALARM_AUTH_REQUIRED")
                else io.launch { sendToBuoy(0x40, alarmRequestPayload(intent), target) }
        }
        return START_STICKY
    }

    internal fun sendStatus(status: String) {
        lastStatus = status
        broadcast(Intent("UWIS_STATUS").putExtra("status", status))
    }

    private fun broadcast(intent: Intent) = sendBroadcast(intent.setPackage(packageName))

    private fun sendAuthState() =
        broadcast(Intent("UWIS_AUTH").putExtra("auth_success", authenticated).putExtra("auth_level", authLevel))

    private fun setDiveLogState(state: String) {
        diveLogState = state
        broadcast(Intent("UWIS_DIVELOG_STATUS").putExtra("EXTRA_DIVELOG_STATE", state))
    }

    private fun sendToBuoy(type: Int, payload: ByteArray, targetIp: String) {
        try {
            // Flags 0: unlike the dive log and auth requests, these packets ask for no
            // acknowledgement, and a failure is only logged, never reported as a status line.
            val pkt = buildPacket(type, 0, payload)
            DatagramSocket().use { s ->
                PacketRouter.socketBinder?.invoke(s)
                s.send(DatagramPacket(pkt, pkt.size, InetSocketAddress(InetAddress.getByName(targetIp), BUOY_PORT)))
            }
        } catch (e: Exception) {
            Log.e(TAG, "TX type $type to $targetIp failed", e)
        }
    }

    /* ============================== Setups ============================== */

    private fun startSetupRequest(targetIp: String) {
        synchronized(received) { received.clear() }
        requestSetupInProgress = true
        requestSetupStartedAtMs = System.currentTimeMillis()
        // A new request replaces any running timeout, so only the latest request can time out.
        timeoutJob?.cancel()
        timeoutJob = main.launch { awaitSetupRequestTimeout() }
        // During a verification read-back the UI sees only the final SETUP_SEND_* line, not the
        // start line or the per-item lines.
        if (!verifyAfterSend) sendStatus("SETUP_START")
        // The answer is expected through onSetupItem and onSetupEnd while requestSetupInProgress
        // stays set.
        sendToBuoy(0x20, ByteArray(0), targetIp)
    }

    override fun onSetupItem(type: Int, id: Int, payload: ByteArray, summary: String) {
        if (!requestSetupInProgress) return
        // Duplicates are kept: the same id twice gives two entries and counts twice in onSetupEnd.
        synchronized(received) { received.getOrPut(type) { mutableListOf() }.add(id to payload) }
        if (!verifyAfterSend) sendStatus("${SETUP_LINES[type]}: $summary")
    }

    override fun onSetupEnd(itemCount: Int) {
        if (!requestSetupInProgress) return
        // Clearing the flag and cancelling the timer first means a late timeout finds the flag
        // false and reports nothing.
        requestSetupInProgress = false
        requestSetupStartedAtMs = 0L
        timeoutJob?.cancel()
        // The copy is taken under the lock, so items for a newer request cannot change what is
        // judged here.
        val got = synchronized(received) { received.mapValues { it.value.toList() } }
        val count = got.values.sumOf { it.size }
        when {
            // A read-back is judged only by content; its item count is not compared with
            // itemCount.
            verifyAfterSend -> {
                verifyAfterSend = false
                verifyTargetIp = null
                sendStatus(
                    if (snapshotMatchesExpected(got.mapValues { hashPairs(it.value) }, expected)) "SETUP_SEND_OK"
                    else "SETUP_SEND_FAIL: read-back differs from the sent setups"
                )
            }
            // For example, if the buoy announces 12 items but 11 arrived, the status reads
            // received 11 of 12 items and nothing is stored.
            count != itemCount -> sendStatus("SETUP_FINISH_FAIL: received $count of $itemCount items")
            else -> {
                // Only a complete set replaces the stored setups; the general setup takes the
                // first 0x21 payload, or null when none came.
                SetupStore.replaceAllSetups(
                    this, got[0x21]?.firstOrNull()?.second, got[0x22].orEmpty(), got[0x23].orEmpty(),
                    got[0x24].orEmpty(), got[0x25].orEmpty()
                )
                sendStatus("SETUP_FINISH_OK")
            }
        }
    }

    /** Sends every stored setup (after "setup upload begin"), then reads them back to verify. */
    internal fun sendSetupsToBuoyNow(targetIp: String) {
        // The general setup is one item with id 0, or no item when none is stored.
        val setups = mapOf(
            0x21 to listOfNotNull(SetupStore.loadGeneralPayload(this)?.let { 0 to it }),
            0x22 to SetupStore.loadDiverPayloads(this),
            0x23 to SetupStore.loadStaticMarkPayloads(this),
            0x24 to SetupStore.loadDynamicMarkPayloads(this),
            0x25 to SetupStore.loadAlarmPayloads(this)
        )
        // Set before anything is sent, so the read-back's onSetupEnd never compares against the
        // previous upload.
        expected = setups.mapValues { clonePairs(hashPairs(it.value)) }
        sendToBuoy(0x26, ByteArray(0), targetIp)
        // Items are sent one packet each, in the order IndexComparator gives the (type, index)
        // pairs.
        setups.flatMap { (type, items) -> items.indices.map { type to it } }
            .sortedWith(IndexComparator<Int>())
            .forEach { (type, i) -> sendToBuoy(type, setups.getValue(type)[i].second, targetIp) }
        // Set before startSetupRequest, so it suppresses SETUP_START and the per-item lines and
        // makes onSetupEnd verify instead of store.
        verifyAfterSend = true
        verifyTargetIp = targetIp
        startSetupRequest(targetIp)
    }

    /**
     * Payloads are reduced to contentHashCode, so equal bytes always give equal hashes; the id
     * stays alongside.
     */
    private fun hashPairs(items: List<Pair<Int, ByteArray>>): List<Pair<Int, Int>> =
        items.map { it.first to it.second.contentHashCode() }

    internal fun clonePairs(pairs: List<Pair<Int, Int>>): List<Pair<Int, Int>> =
        pairs.sortedWith(IndexComparator<Int>())

    /** Same general setup and, per kind, the same (id, payload hash) pairs. */
    internal fun snapshotMatchesExpected(
        got: Map<Int, List<Pair<Int, Int>>>,
        want: Map<Int, List<Pair<Int, Int>>>
    ): Boolean = got[0x21].orEmpty() == want[0x21].orEmpty() &&
        listOf(0x22, 0x23, 0x24, 0x25).all { type -> clonePairs(got[type].orEmpty()) == clonePairs(want[type].orEmpty()) }

    /* ============================== Buoy events ============================== */

    override fun onDiverInfo(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, reliable: Boolean) {
        // Fixes that fail the plausibility check are not logged at all.
        if (!PacketRouterHelpers.isReasonableFix(lon, lat)) return
        TrackLogger.logAcceptedFix(
            diverId, DiverDirectory.getAlias(diverId) ?: "", lat, lon, depthMeters, System.currentTimeMillis()
        )
    }

    override fun onBuoyInfo(buoyIndex: Int, lon: Double, lat: Double) {
        // Only the first buoy info broadcasts UWIS_BUOY_VISIBLE; the position itself is unused
        // here.
        if (buoyVisible) return
        buoyVisible = true
        broadcast(Intent("UWIS_BUOY_VISIBLE"))
    }

    override fun onAuthReply(ok: Boolean, level: Int) {
        authenticated = ok
        // A failed reply also resets the level to 0; both the status line and the auth broadcast
        // go out.
        authLevel = if (ok) level else 0
        sendStatus(if (ok) "AUTH_OK" else "AUTH_FAIL")
        sendAuthState()
    }

    override fun onDiveStatus(diving: Boolean) = sendStatus("DIVE_STATUS: " + if (diving) "started" else "ended")

    private fun alarmRequestPayload(intent: Intent): ByteArray {
        // Bit n-1 stands for diver id n, lowest bit first, so id 10 sets bit 1 of byte 1. Ids
        // outside 1..MASK_LEN*8 are skipped, and EXTRA_ALARM_ALL sets every bit first.
        val mask = ByteArray(PacketRouter.MASK_LEN)
        if (intent.getBooleanExtra(EXTRA_ALARM_ALL, false)) mask.fill(0xFF.toByte())
        intent.getIntArrayExtra(EXTRA_ALARM_RECIPIENTS)?.filter { it in 1..mask.size * 8 }?.forEach {
            mask[(it - 1) / 8] = (mask[(it - 1) / 8].toInt() or (1 shl ((it - 1) % 8))).toByte()
        }
        // The payload is the alarm id's low byte followed by the mask: 1 + MASK_LEN bytes.
        return byteArrayOf(intent.getIntExtra(EXTRA_ALARM_ID, 0).toByte()) + mask
    }

    /* ============================== Device log ============================== */

    private suspend fun requestDeviceLog(intent: Intent, targetIp: String) {
        // Waits in 100 ms steps until onSetupEnd or the 25 s timeout clears the flag, then gives
        // up unless capture is still on.
        if (intent.getBooleanExtra("EXTRA_FORCE_SETUP_FIRST", false)) {
            startSetupRequest(targetIp)
            while (requestSetupInProgress) delay(100)
            if (!capturing) return // stopped meanwhile
        }
        setDiveLogState("RequestSent")
        // The range saved by DeviceLogRangeSheet (hours back from now; 0 = from the start), else the extras
        val range = getSharedPreferences(PREFS_RANGE, MODE_PRIVATE)
        val nowS = System.currentTimeMillis() / 1000L
        // A stored start hour decides the source: if it is present, all range values come from the
        // preferences and the intent's range extras are ignored.
        if (range.contains(KEY_START_H)) {
            // Hours are cut to whole numbers: a stored 2.0 gives a start of nowS - 7200, and 0
            // asks from the beginning.
            val startH = range.getFloat(KEY_START_H, 0f).toLong()
            sendRequestDiveLogToBuoy(
                if (startH == 0L) 0L else nowS - startH * 3600,
                if (range.getBoolean(KEY_END_LATEST, true)) UINT32_MAX
                else nowS - range.getFloat(KEY_END_H, 0f).toLong() * 3600,
                range.getInt(KEY_MAX_PKT, 0), targetIp
            )
        } else {
            sendRequestDiveLogToBuoy(
                intent.getLongExtra("EXTRA_DIVELOG_START_UTC", 0L),
                intent.getLongExtra("EXTRA_DIVELOG_END_UTC", UINT32_MAX),
                intent.getIntExtra("EXTRA_MAX_PACKET_SIZE", 0), targetIp
            )
        }
        // sendRequestDiveLogToBuoy reports failure only through the status line, so the state is
        // derived from that prefix.
        if (lastStatus?.startsWith("RequestDiveLog failed") == true) setDiveLogState("Error")
    }

    override fun onDiveLogHeader(deviceUnixSeconds: Long, headerPayload: ByteArray) {
        Log.i(TAG, "Dive log header, device time $deviceUnixSeconds")
    }

    override fun onDiveLogRecord(tsUtc: Instant, entryType: Int, payload: ByteArray) {
        if (!capturing) return
        DeviceLogStore.add(exportLogItem(tsUtc, entryType, payload))
        // The state is broadcast once when records start, not for every record.
        if (diveLogState != "Receiving") setDiveLogState("Receiving")
    }

    override fun onDiveLogEnded() {
        if (!capturing) return
        capturing = false
        setDiveLogState("Ended")
        broadcast(Intent("UWIS_DIVELOG_ENDED"))
    }

    companion object {
        /** The buoy's UDP port, and the app's own, where the buoy sends its replies and stream. */
        const val BUOY_PORT = 50000
        const val APP_PORT = 50001
        const val DEFAULT_BUOY_IP = "192.168.117.1"

        const val EXTRA_TARGET_IP = "EXTRA_TARGET_IP"
        const val ACTION_REQUEST_SETUP = "UWIS_REQUEST_SETUP"
        const val ACTION_SEND_SETUPS = "UWIS_SEND_SETUPS"
        const val ACTION_START_DIVE = "UWIS_START_DIVE"
        const val ACTION_END_DIVE = "UWIS_END_DIVE"
        const val ACTION_REQUEST_ALARM = "UWIS_REQUEST_ALARM"
        const val EXTRA_ALARM_ID = "EXTRA_ALARM_ID"
        const val EXTRA_ALARM_RECIPIENTS = "EXTRA_ALARM_RECIPIENTS"
        const val EXTRA_ALARM_ALL = "EXTRA_ALARM_ALL"

        private const val CHANNEL_ID = "uwis_link"
        private const val TAG = "UWIS/Service"
        private val SETUP_LINES = mapOf(
            0x21 to "SETUP_GENERIC", 0x22 to "SETUP_DIVER", 0x23 to "SETUP_STATIC",
            0x24 to "SETUP_DYNAMIC", 0x25 to "SETUP_ALARM"
        )

        /** The buoy address setting (pref_buoy_ip). */
        fun buoyAddress(context: Context): String =
            PreferenceManager.getDefaultSharedPreferences(context).getString("pref_buoy_ip", null)
                ?.trim()?.ifEmpty { null } ?: DEFAULT_BUOY_IP

        /**
         * Uses startForegroundService because onCreate puts the service in the foreground; without
         * a target, onStartCommand falls back to buoyAddress.
         */
        fun requestSetup(context: Context, targetIp: String? = null) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, UwisForegroundService::class.java).setAction(ACTION_REQUEST_SETUP)
                    .apply { targetIp?.let { putExtra(EXTRA_TARGET_IP, it) } }
            )
        }
    }
}
