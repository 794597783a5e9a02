/*
 * Shared dark palette and small Compose building blocks used across the screens. They cover a
 * styled text field with an optional show/hide toggle, a red hint line, a page header, a section
 * label, a tappable row, and the membership line.
 */
package com.valnorix.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * App colors as ARGB; Bg and Cyan also feed the theme set in MainActivity.
 */
val Bg = Color(0xFF0B1426)
val Muted = Color(0xFF8A97B1)
val Cyan = Color(0xFF3FD8F2)
val White = Color.White
val Good = Color(0xFF4ADE80)
val Bad = Color(0xFFFF6B6B)

/**
 * A password field masks its text unless visible; onToggleVisible adds the show/hide toggle.
 */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text,
    visible: Boolean = false,
    onToggleVisible: (() -> Unit)? = null
) {
    // Masking applies only to the Password keyboard type and only while hidden, so visible has no
    // effect on other types. The trailing toggle appears only when onToggleVisible is given.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(icon, null) },
        trailingIcon = onToggleVisible?.let { toggle -> { TextButton(onClick = toggle) { Text(if (visible) "隐藏" else "显示", color = Cyan) } } },
        visualTransformation = if (keyboardType == KeyboardType.Password && !visible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = White,
            unfocusedTextColor = White,
            focusedBorderColor = Cyan,
            unfocusedBorderColor = Muted.copy(alpha = .4f),
            focusedLabelColor = Cyan,
            unfocusedLabelColor = Muted,
            focusedLeadingIconColor = Cyan,
            unfocusedLeadingIconColor = Muted,
        ),
    )
}

@Composable
fun InputHint(text: String) {
    // Indented to line up under a text field; used for the live validation hints.
    Text(text, Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp), color = Bad, fontSize = 11.sp)
}

@Composable
fun Header(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, top = 20.dp, end = 20.dp)) {
        // An empty title or subtitle is skipped, but a blank one of spaces is still drawn.
        if (title.isNotEmpty()) Text(title, color = White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (subtitle.isNotEmpty()) Text(subtitle, color = Muted, fontSize = 12.sp)
    }
}

@Composable
fun Section(title: String) {
    Text(title, Modifier.padding(start = 20.dp, top = 18.dp, bottom = 6.dp), color = Muted, fontSize = 12.sp)
}

@Composable
fun Simple(title: String, onClick: () -> Unit) {
    // The whole row, padding included, is the tap target because clickable comes before padding.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 15.dp)) {
        Text(title, Modifier.weight(1f), color = White, fontSize = 14.sp)
        Text("›", color = Muted, fontSize = 16.sp)
    }
}

/**
 * Null or blank means no membership; otherwise the date string is shown as received.
 */
fun membershipText(expiresAt: String?): String =
    if (expiresAt.isNullOrBlank()) "未开通会员" else "会员有效期至 $expiresAt"
