/*
 * Picks the Material colour scheme for the app: wallpaper-based dynamic colours on Android 12 and
 * later unless dynamicColor is false, otherwise the stock dark or light scheme. The status colours
 * stay fixed whatever the scheme.
 */
package com.galnono.waterquality.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// Status colours: good, borderline, bad. Dark enough to read as text on a light surface.
val phGreen = Color(0xFF2E7D32)
val phYellow = Color(0xFFE65100)
val phRed = Color(0xFFC62828)

@Composable
fun WaterQualityTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Build.VERSION_CODES.S is Android 12, the first release with dynamic colour; older
        // releases fall through to the stock schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(LocalContext.current) else dynamicLightColorScheme(LocalContext.current)
        darkTheme -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
