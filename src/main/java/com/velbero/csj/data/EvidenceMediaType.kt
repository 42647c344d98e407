package com.velbero.csj.data

enum class EvidenceMediaType { PHOTO, VIDEO, AUDIO, SCREEN }
