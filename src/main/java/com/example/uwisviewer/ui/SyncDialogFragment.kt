/*
 * Shows a dialog that asks a foreground service for setup data and authentication, then turns the
 * service's broadcast replies into a status line and a scrolling log. Two receivers are registered
 * in onResume and removed in onPause, and they parse status and auth broadcasts. Status lines go
 * through postLog or postLogRaw into a bounded channel. A coroutine started in onCreateDialog
 * drains that channel only while the fragment is at least STARTED, masks dotted addresses, and
 * appends each line to the list adapter. Buttons send setup, editor and password requests, and
 * authInFlight links a password attempt to the next auth broadcast.
 */
package com.example.uwisviewer.ui

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.R
import com.example.uwisviewer.net.UwisForegroundService
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class SyncDialogFragment : DialogFragment() {

    private lateinit var rvSyncLog: RecyclerView
    private lateinit var logAdapter: SyncLogAdapter

    private lateinit var btnRequestSetup: Button
    private lateinit var btnSystemSetupEditor: Button

    private lateinit var etPassword: EditText
    private lateinit var btnAuth: Button

    private lateinit var tvStatus: TextView

    private val hexRegex = Regex("0x[0-9A-Fa-f]+")

    // ---- Status receiver ----
    private val statusReceiver = object : BroadcastReceiver() {
        // Matches the "status" extra by exact value or by prefix, and ignores a missing extra or
        // any string that matches no branch. Each SETUP_ branch takes the text after the first
        // colon, so "SETUP_DIVER: 3 found" logs "3 found".
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val s = intent?.getStringExtra("status") ?: return
            when {
                s == "AUTH_OK" || s == "AUTH_FAIL" -> {
                    tvStatus.setText(if (s == "AUTH_OK") R.string.auth_ok else R.string.auth_failed)
                }
                s.startsWith("SETUP_START") -> postLog(R.string.sync_started)

                s.startsWith("SETUP_DIVER") -> {
                    // With no colon, or nothing after it, substringAfter yields "" and the line
                    // shows "OK" instead, so a bare "SETUP_DIVER" logs "OK".
                    val info = s.substringAfter(':', "").trim().ifEmpty { "OK" }
                    postLog(R.string.sync_received_diver, info)
                }
                s.startsWith("SETUP_ALARM") -> {
                    val info = s.substringAfter(':', "").trim().ifEmpty { "OK" }
                    postLog(R.string.sync_received_alarm, info)
                }
                s.startsWith("SETUP_GENERIC") -> {
                    val info = s.substringAfter(':', "").trim().ifEmpty { "OK" }
                    postLog(R.string.sync_received_generic, info)
                }

                // Show STATIC/DYNAMIC mark lines
                s.startsWith("SETUP_STATIC") -> {
                    // Here an empty payload is not replaced by "OK", so formatMarkLine receives ""
                    // and returns an empty name.
                    val raw = s.substringAfter(':', "").trim()
                    postLog(R.string.sync_received_static, formatMarkLine(raw))
                }
                s.startsWith("SETUP_DYNAMIC") -> {
                    val raw = s.substringAfter(':', "").trim()
                    postLog(R.string.sync_received_dynamic, formatMarkLine(raw))
                }

                s.startsWith("SETUP_FINISH_OK") -> {
                    tvStatus.setText(R.string.sync_finished_ok)
                    postLog(R.string.sync_finished_ok)
                }
                s.startsWith("SETUP_FINISH_FAIL") -> {
                    // A detail is appended in parentheses only when present: "SETUP_FINISH_FAIL:
                    // timeout" logs the fail text plus " (timeout)", while a bare
                    // "SETUP_FINISH_FAIL" logs the fail text alone. postLogRaw is used because the
                    // suffix is built here rather than by a format string.
                    val detail = s.substringAfter(':', "").trim()
                    tvStatus.setText(R.string.sync_finished_fail)
                    postLogRaw(getString(R.string.sync_finished_fail) +
                            if (detail.isNotEmpty()) " (${detail})" else "")
                }
                // Accepts either the code or the full sentence, and the sentence is compared
                // ignoring case.
                s == "ALARM_AUTH_REQUIRED" ||
                        s.equals("Alarm not sent: authentication required", true) -> {
                    tvStatus.setText(R.string.auth_required_to_send_alarm)
                }
            }
        }
    }

    // ---- Auth receiver ----
    private val authReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // Only the "UWIS_AUTH" action is handled, and the level extra defaults to 0 and is
            // only logged.
            if (intent == null || intent.action != "UWIS_AUTH") return
            val ok = intent.getBooleanExtra("auth_success", false)
            val level = intent.getIntExtra("auth_level", 0)
            // A failed reply reads as "failed" only when this dialog started the attempt.
            // Otherwise, for example after the query sent in onResume, it reads as "required".
            val textRes = when {
                ok -> R.string.auth_ok
                authInFlight -> R.string.auth_failed
                else -> R.string.auth_required
            }
            tvStatus.setText(textRes)
            // Cleared after every auth broadcast, so only the first reply after pressing the
            // button is treated as that attempt's answer.
            authInFlight = false
            Log.d("UWIS/UI", "AUTH broadcast received: ${getString(textRes)} (level=$level)")
        }
    }
    private var authInFlight = false

    // ---- Central logging stream ----
    private data class SyncLogEntry(val ts: Long, val text: String)
    /**
     * Holds at most 64 lines, and trySend in the helpers does not wait, so a line sent while the
     * buffer is full is not queued. Lines sent while the consumer is stopped wait here until it
     * resumes.
     */
    private val logQueue = Channel<String>(capacity = 64)

    private val ipRegex = Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")

    /**
     * Keeps the text before " (" as the name, plus the number after "depth=" when it is followed
     * by optional spaces and "m". Without " (" the whole trimmed string is the name, and without a
     * depth match only the name is returned, so "CH04 Slow" stays "CH04 Slow".
     */
    private fun formatMarkLine(raw: String): String {
        // Input like: "CH04 Slow (5567 ms, depth=31.13 m)" -> "CH04 Slow (depth 31.13 m)"
        val name = raw.substringBefore(" (", raw).trim().ifEmpty { raw.trim() }
        val depth = Regex("depth=([0-9]+(?:\\.[0-9]+)?)\\s*m").find(raw)?.groupValues?.getOrNull(1)
        return if (!depth.isNullOrBlank()) "$name (depth $depth m)" else name
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = layoutInflater.inflate(R.layout.dialog_sync, null, false)

        // Log RV
        rvSyncLog = content.findViewById(R.id.rvSyncLog)
        logAdapter = SyncLogAdapter()
        rvSyncLog.adapter = logAdapter
        rvSyncLog.layoutManager = LinearLayoutManager(requireContext())

        // Start consuming queued lines -> UI (lifecycle aware)
        lifecycleScope.launch {
            // The loop is cancelled when the fragment drops below STARTED and restarted on the
            // next start, so the views are touched only while visible and unread lines stay in the
            // channel.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                for (raw in logQueue) {
                    val clean = raw.replace(ipRegex) { "0x**.**.**.**" }
                    // The timestamp is taken when the line is displayed, not when it was sent, and
                    // the adapter shows only the text.
                    logAdapter.append(SyncLogEntry(System.currentTimeMillis(), clean))
                    rvSyncLog.scrollToPosition(logAdapter.itemCount - 1)
                }
            }
        }

        // Setup buttons
        btnRequestSetup = content.findViewById(R.id.btnRequestSetup)
        btnSystemSetupEditor = content.findViewById(R.id.btnSystemSetupEditor)

        // Password + auth
        etPassword = content.findViewById(R.id.etPassword)
        btnAuth = content.findViewById<Button>(R.id.btnAuth)

        tvStatus = content.findViewById(R.id.tvStatus)

        // Unlike the other lookups, this throws IllegalStateException when the layout lacks the
        // close button.
        val btnClose = content.findViewById<ImageButton>(R.id.btnClose)
            ?: error("Missing @id/btnClose in dialog_sync")
        btnClose.setOnClickListener { dismiss() }

        btnRequestSetup.setOnClickListener {
            // Clears only the adapter, so lines already waiting in the channel still appear after
            // the new start line.
            logAdapter.clear()

            tvStatus.setText(R.string.sync_started)
            postLog(R.string.sync_started)

            UwisForegroundService.requestSetup(requireContext())
            Toast.makeText(requireContext(), getString(R.string.sending_request_setup), Toast.LENGTH_SHORT).show()
        }

        btnSystemSetupEditor.setOnClickListener {
            SystemSetupEditorDialogFragment().show(parentFragmentManager, "systemSetupEditor")
        }

        // Authenticate via service (credential sent to service; service will query)
        btnAuth.setOnClickListener {
            val pwd = etPassword.text?.toString().orEmpty()
            // An empty password shows a prompt and sends nothing, leaving authInFlight unchanged.
            if (pwd.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.give_password), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Set before the service call so the resulting auth broadcast is labelled as a failed
            // attempt rather than as required.
            authInFlight = true
            val i = Intent(requireContext(), UwisForegroundService::class.java).apply {
                action = "ACTION_DO_AUTH"
                putExtra("EXTRA_AUTH_PASSWORD", pwd)
                putExtra("EXTRA_AUTH_LEVEL_REQ", 0)
            }
            requireContext().startService(i)
            tvStatus.setText(R.string.authenticating)
        }

        // The dialog is built from the custom view alone with no built-in buttons, so btnClose is
        // the explicit way to dismiss it.
        return AlertDialog.Builder(requireContext())
            .setView(content)
            .create()
    }

    override fun onResume() {
        super.onResume()

        fun register(rcv: BroadcastReceiver, action: String) {
            val filter = IntentFilter(action)
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
            ContextCompat.registerReceiver(requireContext(), rcv, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }

        // Both receivers are registered before the queries below are sent, so their replies can be
        // received.
        register(statusReceiver, "UWIS_STATUS")
        register(authReceiver, "UWIS_AUTH")

        // initial tiny status while we request fresh info
        tvStatus.setText(R.string.checking_status)

        // Kick an auth+status query to show current state on open
        requireContext().startService(
            Intent(requireContext(), UwisForegroundService::class.java)
                .setAction("UWIS_QUERY_AUTH")
        )
        requireContext().startService(
            Intent(requireContext(), UwisForegroundService::class.java)
                .setAction("UWIS_QUERY_STATUS")
        )
    }

    override fun onPause() {
        super.onPause()
        // Each unregister is wrapped because unregistering a receiver that is not registered
        // throws, and the failure is discarded.
        runCatching { requireContext().unregisterReceiver(statusReceiver) }
        runCatching { requireContext().unregisterReceiver(authReceiver) }
    }

    // ---- helpers ----
    private fun postLog(@StringRes resId: Int, vararg args: Any) {
        val txt = getString(resId, *args)
        // The formatted line is queued rather than added to the list here, so receivers never
        // touch the adapter; the consumer in onCreateDialog does.
        logQueue.trySend(txt)
    }
    private fun postLogRaw(txt: String) {
        logQueue.trySend(txt)
    }

    // ---- Simple adapter for text lines ----
    private class SyncLogAdapter : RecyclerView.Adapter<SyncLogAdapter.VH>() {
        /**
         * Changed only by append and clear, each of which issues the matching notify call so the
         * view stays in step.
         */
        private val items = mutableListOf<SyncLogEntry>()

        class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val tv = TextView(parent.context).apply {
                setPadding(0, 6, 0, 6)
            }
            return VH(tv)
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.tv.text = items[position].text
        }
        override fun getItemCount(): Int = items.size

        fun append(entry: SyncLogEntry) {
            items.add(entry)
            notifyItemInserted(items.size - 1)
        }
        fun clear() {
            // Skips the notification when the list is empty. n is read before clearing, so the
            // removed range matches what the view holds, for example positions 0 to 4 for five
            // lines.
            if (items.isEmpty()) return
            val n = items.size
            items.clear()
            notifyItemRangeRemoved(0, n)
        }
    }
}
