package com.valnorix.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Account header, help links and logout button of the Mine page.
@Composable
internal fun LazyItemScope.MineItem(session: UserSession, scope: CoroutineScope, context: Context, logout: () -> Unit, leavingState: MutableState<Boolean>, openH5: (String, String) -> Unit) {
  // Delegating to the caller's MutableState keeps the logout flag outside this item, so it
  // survives recomposition and the caller can read or reset it.
  var leaving by leavingState
  Header("", "")
  // The renewal button appears only when showRenewal is true and renewalUrl is non-null. The null
  // check lets renewalUrl pass to openH5 as a non-null String. The cyan line under the email is
  // the expiry time formatted by membershipText.
  Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 24.dp), verticalAlignment = Alignment.CenterVertically) { Image(painterResource(R.drawable.valnorix_logo), null, Modifier.size(52.dp).clip(CircleShape).border(1.dp, Cyan.copy(.24f), CircleShape)); Spacer(Modifier.width(14.dp)); Column(Modifier.weight(1f)) { Text(session.nickname, color = White, fontSize = 17.sp, fontWeight = FontWeight.Bold); Text(session.email, color = Muted, fontSize = 9.sp); Spacer(Modifier.height(3.dp)); Text(membershipText(session.membershipExpiresAt), color = Cyan, fontSize = 10.sp) }; if (session.showRenewal && session.renewalUrl != null) Text("立即续费", Modifier.clip(RoundedCornerShape(18.dp)).background(Brush.horizontalGradient(listOf(Cyan, Color(0xFF78A8FF)))).clickable(onClick={ openH5("会员续费", session.renewalUrl) }).padding(horizontal = 13.dp, vertical = 8.dp), color = Bg, fontSize = 10.sp, fontWeight = FontWeight.Bold)
  }
  // A faint white divider at 8% opacity separates the account header from the help section.
  HorizontalDivider(Modifier.padding(horizontal = 20.dp), color = Color.White.copy(.08f)); Section("帮助与支持")
  // A link whose title exactly equals the about entry opens the update check instead of its URL.
  // For example, an entry with that title and any URL shows the version label and ignores the URL.
  // On tap, context must be a ComponentActivity, or the cast throws.
  session.helpLinks.forEach { if (it.title=="关于飞豆加速器") Simple("关于飞豆加速器 v1.0.1", { AppUpdater.check(context as ComponentActivity, true) }) else Simple(it.title, { openH5(it.title,it.url) }) }
  // leaving is set before the coroutine starts, so the button disables at once and a second tap
  // cannot start another logout.
  TextButton(
    onClick={
        leaving = true
        scope.launch {
          // The VPN service is stopped before the session is cleared.
          KernelVpnService.stop(context)
          SessionStore.clear()
          // logout runs only if both steps above return normally. If either throws, leaving stays
          // true and the button stays disabled.
          logout()
        }
    },
    enabled = !leaving,
    modifier = Modifier.fillMaxWidth().padding(20.dp),
  ) { Text(if (leaving) "正在安全退出" else "退出当前账号", color = if (leaving) Good else Bad, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}
