/*
 * Draws the app shell's overlays from one ShellState snapshot: a splash or error screen that fades
 * in and out, a disclosure dialog, and one of two update dialogs chosen by the update's toPlay
 * flag. ShellUi only reads state and reports choices through callbacks, with true meaning accept
 * and false meaning decline or dismiss. A dialog therefore closes only when the caller changes the
 * state. SplashScreen runs a staggered entrance animation in coroutines and shows either a spinner
 * or the error with a retry button. Small composables supply the labels and dialog text.
 */
package net.taldario.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.taldario.app.R
import net.taldario.app.update.AppUpdater

// Lớp phủ của shell: splash/lỗi, hộp thoại disclosure và hộp thoại cập nhật.
@Composable
fun ShellUi(
    s: ShellState,
    onRetry: () -> Unit,
    onDisclosure: (Boolean) -> Unit,
    onApkUpdate: (Boolean) -> Unit,
) {
    // Splash hiện khi đang khởi động hoặc có lỗi; ẩn đi bằng fade.
    val over = s.splash || s.error != null

    // Entry takes 160 ms and exit takes 420 ms. While the exit fade runs, SplashScreen stays
    // composed, so its touch-blocking box is still in place until the fade ends.
    AnimatedVisibility(
        visible = over,
        enter = fadeIn(animationSpec = tween(160)),
        exit = fadeOut(animationSpec = tween(420, easing = FastOutSlowInEasing)),
    ) {
        SplashScreen(error = s.error, onRetry = onRetry)
    }

    // A tap outside the dialog, back, and the muted button all report false. Only the confirm
    // button reports true.
    if (s.overlayDisclosure) {
        AlertDialog(
            onDismissRequest = { onDisclosure(false) },
            confirmButton = {
                TextButton(onClick = { onDisclosure(true) }) { ContinueButton() }
            },
            dismissButton = {
                TextButton(onClick = { onDisclosure(false) }) { LaterMutedButton() }
            },
            title = { StoreBubbleTitle() },
            text = { CameraBubbleInfo() },
            containerColor = Color.White,
        )
    }

    // Bản cập nhật qua Google Play.
    val play = s.apkUpdate?.takeIf { it.toPlay }
    // Both update dialogs read the same s.apkUpdate and split on toPlay, so at most one of them
    // can appear at a time.
    if (play != null) {
        // A forced update ignores outside taps and back, and it gets no dismiss button. Continuing
        // is then the only way to leave the dialog.
        AlertDialog(
            onDismissRequest = { if (!play.forced) onApkUpdate(false) },
            confirmButton = {
                TextButton(onClick = { onApkUpdate(true) }) { SwitchNowButton() }
            },
            dismissButton = if (play.forced) null else {
                { TextButton(onClick = { onApkUpdate(false) }) { LaterButton() } }
            },
            title = { PlayStoreNotice() },
            text = { PlayStoreMigrationText() },
            containerColor = Color.White,
        )
    }

    // Bản cập nhật cài trực tiếp (APK); nút bấm nằm trong phần nội dung.
    val u: AppUpdater.SideloadUpdate? = s.apkUpdate?.takeIf { !it.toPlay }
    if (u != null) {
        // The required confirmButton slot gets EmptyBlock because the actions live inside the text
        // column. In the title, a versionName of "1.4" is appended after a space; a blank
        // versionName leaves the heading alone.
        AlertDialog(
            onDismissRequest = { if (!u.forced) onApkUpdate(false) },
            confirmButton = { EmptyBlock() },
            title = {
                Text(
                    text = "Có bản mới" + if (!u.versionName.isBlank()) " " + u.versionName else "",
                    color = Ink,
                    fontWeight = FontWeight.ExtraBold,
                )
            },
            text = {
                Column(Modifier.fillMaxWidth()) {
                    // isBlank also treats whitespace-only notes as empty, so those fall back to
                    // the default sentence.
                    Text(
                        text = if (!u.notes.isBlank()) u.notes else "Đã có bản cập nhật mới cho PTG VN.",
                        color = Ink,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                    // This extra line and the hidden "later" button below appear only for forced
                    // updates, and the line sits between the notes and the button.
                    if (u.forced) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = "Cần cập nhật để tiếp tục dùng app.",
                            color = Mute,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // A full-width, 48 dp, flat button that reports true. It is the only accept
                    // action in this dialog.
                    Button(
                        onClick = { onApkUpdate(true) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Primary, contentColor = Color.White),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                    ) {
                        ReloadNewVersionButton()
                    }
                    // This follows the same forced check as onDismissRequest, so a forced update
                    // offers no way to report false.
                    if (!u.forced) {
                        TextButton(
                            onClick = { onApkUpdate(false) },
                            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                        ) {
                            LaterPlainButton()
                        }
                    }
                }
            },
            containerColor = Color.White,
        )
    }
}

/**
 * Full-screen splash that shows the logo and title, then either a spinner or the error text with a
 * retry button.
 */
@Composable
private fun SplashScreen(error: String?, onRetry: () -> Unit) {
    // The values are remembered so recomposition keeps the animation progress. Each value starts
    // at its hidden or offset value: scale 0.92 and alpha 0.
    val logoScale = remember { Animatable(0.92f) }
    val logoAlpha = remember { Animatable(0f) }
    val titleAlpha = remember { Animatable(0f) }
    // Applied below as the title's bottom padding in dp, shrinking from 10 to 0.
    val titleY = remember { Animatable(10f) }
    val subAlpha = remember { Animatable(0f) }

    // Logo hiện trước, rồi tiêu đề, cuối cùng là dòng phụ.
    LaunchedEffect(Unit) {
        // launch returns at once, so the logo fade and the scale overshoot run concurrently from
        // time zero.
        launch { logoAlpha.animateTo(1f, tween(520, easing = FastOutSlowInEasing)) }
        launch {
            // The logo overshoots to 1.02 over 580 ms, then settles to 1 over 280 ms, finishing at
            // about 860 ms.
            logoScale.animateTo(1.02f, tween(580, easing = FastOutSlowInEasing))
            logoScale.animateTo(1f, tween(280, easing = FastOutSlowInEasing))
        }
        // The delays are what stagger the steps. The title block starts at 180 ms.
        delay(180)
        launch {
            // These two run in sequence inside one coroutine: the title fades from 180 to 600 ms,
            // then slides until about 1020 ms.
            titleAlpha.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
            titleY.animateTo(0f, tween(420, easing = FastOutSlowInEasing))
        }
        // The subtitle starts at 180 + 90 = 270 ms and is fully visible at about 750 ms.
        delay(90)
        launch { subAlpha.animateTo(1f, tween(480, easing = FastOutSlowInEasing)) }
    }
    // The gradient is rebuilt on each recomposition. Its three stops run top to bottom.
    val grad = Brush.verticalGradient(listOf(Color(0xFFF7F7F8), Color(0xFFFFFFFF), Color(0xFFF2F2F7)))
    // indication = null means taps on the blocking layer show no ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(grad)
            // Chặn chạm xuyên xuống lớp bên dưới khi splash còn hiện.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painterResource(R.drawable.ic_launcher_fg),
                contentDescription = null,
                modifier = Modifier
                    .size(96.dp)
                    .scale(logoScale.value)
                    .alpha(logoAlpha.value),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(26.dp))
            Text(
                "PTG VN",
                modifier = Modifier.alpha(titleAlpha.value).padding(bottom = titleY.value.dp),
                color = Ink,
                fontSize = 28.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = (-0.4).sp,
            )
            Text(
                "Thông báo shop Play Together",
                modifier = Modifier.alpha(subAlpha.value),
                color = Mute,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(36.dp))
            // Any non-null error swaps the spinner for the message, shown as given, and a retry
            // button that calls onRetry directly.
            if (error != null) {
                Text(
                    error,
                    modifier = Modifier.padding(horizontal = 32.dp),
                    color = Mute,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(14.dp))
                // An Int argument to RoundedCornerShape is a percentage, so 50 gives a pill-shaped
                // button.
                Button(onClick = onRetry, shape = RoundedCornerShape(50)) {
                    RetryButton()
                }
            } else {
                // Passing subAlpha makes the spinner fade in together with the subtitle line.
                IosSpinner(subAlpha.value)
            }
        }
    }
}

// Vòng xoay kiểu iOS: vòng nền xám và một cung 90° quay liên tục.
@Composable
private fun IosSpinner(alpha: Float) {
    // The infinite transition keeps recomposing the spinner for as long as it is on screen.
    val t = rememberInfiniteTransition(label = "spin")
    // A linear 0 to 360 sweep over 900 ms gives constant speed. The restart from 360 back to 0 is
    // the same angle, so no jump is visible.
    val angle by t.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "ang",
    )
    Canvas(modifier = Modifier.size(28.dp).alpha(alpha)) {
        // The stroke width is converted to pixels inside the draw scope, so it follows screen
        // density.
        val lw = 2.5.dp.toPx()
        // The full grey track is drawn first so the darker arc paints on top of it.
        drawArc(
            color = Color(0xFFC7C7CC),
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            style = Stroke(width = lw, cap = StrokeCap.Round),
        )
        // Compose measures arc angles clockwise from 3 o'clock. At 450 ms the angle is 180, so the
        // arc spans 180° to 270°.
        drawArc(
            color = Color(0xFF8E8E93),
            startAngle = angle,
            sweepAngle = 90f,
            useCenter = false,
            style = Stroke(width = lw, cap = StrokeCap.Round),
        )
    }
}

/**
 * Each label is a RowScope extension, so it can only be called from row-scoped content such as the
 * lambdas of Button and TextButton.
 */
@Composable
internal fun RowScope.ContinueButton() {
    Text("Tiếp tục", fontWeight = FontWeight.Bold)
}

/**
 * Used by the sideload dialog's full-width "later" button.
 */
@Composable
internal fun RowScope.LaterPlainButton() {
    Text("Để sau")
}

/**
 * Used as the dismiss label in the Play update dialog.
 */
@Composable
internal fun RowScope.LaterButton() {
    Text("Để sau")
}

/**
 * The muted colour keeps declining visually weaker than the bold confirm label.
 */
@Composable
internal fun RowScope.LaterMutedButton() {
    Text("Để sau", color = Mute, fontWeight = FontWeight.Medium)
}

/**
 * Confirm label in the Play update dialog.
 */
@Composable
internal fun RowScope.SwitchNowButton() {
    Text("Chuyển ngay", fontWeight = FontWeight.Bold)
}

/**
 * At 16 sp, it is larger than the other labels to fill the 48 dp sideload button.
 */
@Composable
internal fun RowScope.ReloadNewVersionButton() {
    Text("Tải bản mới", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

/**
 * Label for the splash screen's error retry button.
 */
@Composable
internal fun RowScope.RetryButton() {
    Text("Thử lại", fontWeight = FontWeight.Bold)
}

/**
 * Used in the title slot, not a row, so it needs no RowScope receiver.
 */
@Composable
internal fun PlayStoreNotice() {
    Text("PTG VN đã có trên CH Play", fontWeight = FontWeight.Bold)
}

/**
 * The body has two paragraphs separated by a blank line.
 */
@Composable
internal fun PlayStoreMigrationText() {
    Text(
        "Chuyển sang bản CH Play để được cập nhật tự động và an toàn hơn.\n\nBấm Chuyển ngay → xác nhận Gỡ cài đặt bản hiện tại → bấm Cài đặt trên CH Play. Đăng nhập lại bằng cùng tài khoản Google, thỏi vàng, gói hội viên và cài đặt vẫn còn nguyên.",
        color = Ink,
        fontSize = 14.sp,
    )
}

/**
 * Title of the disclosure dialog.
 */
@Composable
internal fun StoreBubbleTitle() {
    Text("Bong bóng cửa hàng", fontWeight = FontWeight.Bold)
}

/**
 * Body of the disclosure dialog, with its two paragraphs separated by a blank line.
 */
@Composable
internal fun CameraBubbleInfo() {
    Text(
        "PTG VN sẽ hiện một viên nhỏ quanh camera ở đầu màn hình khi vật phẩm yêu thích của bạn đang bán, kèm đếm ngược đến đợt hàng mới. Chạm để xem chi tiết; nhấn giữ để ẩn tới đợt sau.\n\nAndroid cần bạn cấp quyền “Hiển thị trên các ứng dụng khác”. PTG VN chỉ dùng quyền này cho bong bóng, không đọc nội dung ứng dụng khác, và bạn có thể tắt bất cứ lúc nào trong Tài khoản.",
        color = Ink,
        fontSize = 14.sp,
    )
}

/**
 * Emits nothing. It only satisfies AlertDialog's required confirmButton slot.
 */
@Composable
internal fun EmptyBlock() = Unit
