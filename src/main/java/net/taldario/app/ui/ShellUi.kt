package net.taldario.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import M2.c_2

import y0.l_2

import z.Q_2

/**
 * The RowScope receiver means these buttons can only be called from Row content. PlayStoreNotice
 * and the text blocks below take no receiver.
 */
@Composable
internal fun RowScope.ContinueButton() {
    Q_2.b("Tiếp tục", fontWeight = l_2.l)
}

@Composable
internal fun RowScope.LaterPlainButton() {
    Q_2.b("Để sau")
}

/**
 * This makes the same call as LaterPlainButton. Only LaterMutedButton changes the colour and
 * weight.
 */
@Composable
internal fun RowScope.LaterButton() {
    Q_2.b("Để sau")
}

@Composable
internal fun RowScope.LaterMutedButton() {
    Q_2.b("Để sau", color = Mute, fontWeight = l_2.e)
}

@Composable
internal fun RowScope.SwitchNowButton() {
    Q_2.b("Chuyển ngay", fontWeight = l_2.l)
}

@Composable
internal fun RowScope.ReloadNewVersionButton() {
    Q_2.b("Tải bản mới", fontSize = c_2.r(16), fontWeight = l_2.l)
}

@Composable
internal fun RowScope.RetryButton() {
    Q_2.b("Thử lại", fontWeight = l_2.l)
}

@Composable
internal fun PlayStoreNotice() {
    Q_2.b("PTG VN đã có trên CH Play", fontWeight = l_2.l)
}

@Composable
internal fun PlayStoreMigrationText() {
    // The "\n\n" breaks split the text into separate paragraphs.
    Q_2.b(
        "Chuyển sang bản CH Play để được cập nhật tự động và an toàn hơn.\n\nBấm Chuyển ngay → xác nhận Gỡ cài đặt bản hiện tại → bấm Cài đặt trên CH Play. Đăng nhập lại bằng cùng tài khoản Google, thỏi vàng, gói hội viên và cài đặt vẫn còn nguyên.",
        color = Ink,
        fontSize = c_2.r(14),
    )
}

@Composable
internal fun StoreBubbleTitle() {
    Q_2.b("Bong bóng cửa hàng", fontWeight = l_2.l)
}

@Composable
internal fun CameraBubbleInfo() {
    Q_2.b(
        "PTG VN sẽ hiện một viên nhỏ quanh camera ở đầu màn hình khi vật phẩm yêu thích của bạn đang bán, kèm đếm ngược đến đợt hàng mới. Chạm để xem chi tiết; nhấn giữ để ẩn tới đợt sau.\n\nAndroid cần bạn cấp quyền “Hiển thị trên các ứng dụng khác”. PTG VN chỉ dùng quyền này cho bong bóng, không đọc nội dung ứng dụng khác, và bạn có thể tắt bất cứ lúc nào trong Tài khoản.",
        color = Ink,
        fontSize = c_2.r(14),
    )
}

/**
 * This emits nothing, so calling it adds no UI.
 */
@Composable
internal fun EmptyBlock() = Unit
