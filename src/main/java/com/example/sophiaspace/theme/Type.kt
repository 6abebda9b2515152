package com.example.sophiaspace.theme

import androidx.compose.material3.Typography

// Material's default type scale; the screens set their own sizes where they need bigger text.
val SophiaSpaceTypography = Typography()
