/*
 * The "Listen together" side panel. Out of a room it offers to host one or to join one by its
 * invite code; in a room it shows the code, the phase, the members (and, for the host, those
 * waiting to be let in, asking first and the room's door), the chat with a line to say something,
 * picks playing at once, voice (clips, talk, a call and its mute, talk mute, the room's clips) and
 * Leave. Everything goes through DesktopTogether; the room and the voice are read from its flows.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.together.RoomCode
import com.drameto.data.together.Together
import com.drameto.desktop.SidePanel
import com.drameto.desktop.together.DesktopTogether

/** Right-panel view of the Listen together room. */
@Composable
fun TogetherPanel() {
    val room by DesktopTogether.room.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PanelHeader(SidePanel.TOGETHER.label)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val r = room
            if (r == null || r.phase == Together.Phase.Ended) RoomStart(ended = r != null) else RoomView(r)
        }
    }
}

/** Host a room, or join one with a code; [ended] says the last room is over. */
@Composable
private fun RoomStart(ended: Boolean) {
    var name by remember { mutableStateOf(DesktopTogether.savedName) }
    var code by remember { mutableStateOf("") }
    if (ended) Text("The room has ended.", color = K.ink3, fontSize = 12.sp)
    DialogTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Your name") })
    PillButton("Start a room") { DesktopTogether.create(name) }
    DialogTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Invite code") })
    // A code that doesn't parse leaves the button doing nothing.
    val parsed = RoomCode.parse(code)
    PillButton("Join") { if (parsed != null) DesktopTogether.join(parsed, name) }
}

/** A room in progress: code, phase, members, waiting list (host), chat, Leave. */
@Composable
private fun RoomView(room: Together.Room) {
    Text(room.code.toString(), color = K.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text(
        when (room.phase) {
            Together.Phase.Connecting -> "Connecting…"
            Together.Phase.FindingHost -> "Looking for the host…"
            Together.Phase.Waiting -> "Waiting to be let in…"
            Together.Phase.Live -> if (room.hosting) "You're hosting" else "Listening along"
            Together.Phase.Ended -> "Ended"
        },
        color = K.ink3, fontSize = 12.sp,
    )
    Text(
        listOfNotNull(
            "${room.peers} relay" + if (room.peers == 1) "" else "s",
            "following".takeIf { room.following }, "closed to new joins".takeIf { !room.open },
        ).joinToString(" · "),
        color = K.ink3, fontSize = 12.sp,
    )
    if (room.hosting) {
        var ask by remember { mutableStateOf(DesktopTogether.askToJoin) }
        Chip("Ask before letting people in", ask) { ask = !ask; DesktopTogether.askToJoin = ask }
        Chip("Open to new joins", room.open) { DesktopTogether.setOpen(!room.open) }
    }
    val picksPlayNow by DesktopTogether.picksPlayNow.collectAsState()
    Chip("Picks play now", picksPlayNow) { DesktopTogether.setPicksPlayNow(!picksPlayNow) }
    Text("Members", color = K.ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    room.members.forEach { m ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(if (m.host) "${m.name} (host)" else m.name, color = K.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
            if (room.hosting && !m.host) TextButton({ DesktopTogether.remove(m.id) }) { Text("Remove") }
        }
    }
    if (room.hosting && room.waiting.isNotEmpty()) {
        Text("Asking to join", color = K.ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        room.waiting.forEach { m ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(m.name, color = K.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton({ DesktopTogether.approve(m.id) }) { Text("Let in") }
                TextButton({ DesktopTogether.reject(m.id) }) { Text("Decline") }
            }
        }
    }
    Text("Chat", color = K.ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    room.chat.forEach { line -> Text("${line.from}: ${line.text}", color = K.ink, fontSize = 13.sp) }
    var say by remember { mutableStateOf("") }
    DialogTextField(say, { say = it }, Modifier.fillMaxWidth(), placeholder = { Text("Say something") })
    PillButton("Send") { if (say.isNotBlank()) { DesktopTogether.say(say.trim()); say = "" } }
    Voice(room)
    PillButton("Leave") { DesktopTogether.leave() }
}

/** Voice in the room: a clip or live talk, a call with its mute, talk mute, and the room's clips. */
@Composable
private fun Voice(room: Together.Room) {
    val recording by DesktopTogether.recording.collectAsState()
    val inCall by DesktopTogether.inCall.collectAsState()
    val callMuted by DesktopTogether.callMuted.collectAsState()
    val speaking by DesktopTogether.speaking.collectAsState()
    val talkMuted by DesktopTogether.talkMuted.collectAsState()
    val playingClip by DesktopTogether.playingClip.collectAsState()
    Text("Voice", color = K.ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    when {
        inCall -> {
            Text(if (speaking) "In a call · speaking" else "In a call", color = K.ink3, fontSize = 12.sp)
            Chip("Mute my mic", callMuted) { DesktopTogether.setCallMuted(!callMuted) }
            PillButton("End call") { DesktopTogether.endCall() }
        }
        recording != null -> PillButton(if (recording == true) "Stop talking" else "Stop and send") { DesktopTogether.stopVoice() }
        else -> {
            PillButton("Record a clip") { DesktopTogether.startVoice(false) }
            PillButton("Talk") { DesktopTogether.startVoice(true) }
            PillButton("Start a call") { DesktopTogether.startCall() }
        }
    }
    Chip("Mute talk", talkMuted) { DesktopTogether.setTalkMuted(!talkMuted) }
    room.clips.forEach { c ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${c.from}: clip, ${c.durationMs / 1000} s" + if (playingClip == c.id) " · playing" else "",
                color = K.ink, fontSize = 13.sp, modifier = Modifier.weight(1f),
            )
            TextButton({ DesktopTogether.playClip(c) }) { Text("Play") }
        }
    }
}
